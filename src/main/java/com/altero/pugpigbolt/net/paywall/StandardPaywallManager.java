package com.altero.pugpigbolt.net.paywall;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

/**
 * A protected story stays locked unless the user is entitled to its feed.
 */
public class StandardPaywallManager implements PaywallManager {

    protected final BoltConfig.Paywall paywall;

    public StandardPaywallManager(BoltConfig.Paywall paywall) {
        this.paywall = paywall;
    }

    @Override
    public boolean isLocked(Story story) {
        // A null story is never locked. Otherwise the story's own flag decides.
        return story != null && story.isLocked();
    }

    @Override
    public boolean isPaywallUnlocked(Story story) {
        // There is no meter here, so a protected story is never shown as unlocked.
        return false;
    }
}
