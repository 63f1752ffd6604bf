package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.Story;

/**
 * Decides whether a story is shown behind the paywall. Both answers are free of side effects that
 * change them on a repeated call, because they are asked on every resume.
 */
public interface PaywallManager {

    /** True when the story must be hidden behind the paywall. */
    boolean isLocked(Story story);

    /** True when a protected story is readable without entitlement (the meter banner shows). */
    boolean isPaywallUnlocked(Story story);
}
