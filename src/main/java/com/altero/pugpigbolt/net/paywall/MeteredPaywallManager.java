package com.altero.pugpigbolt.net.paywall;

import android.content.SharedPreferences;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Iterator;

/**
 * A protected story the user is not entitled to is still readable while fewer than totalMeter
 * other protected stories were opened within resetPeriod (no period: reads never expire). The
 * first look at such a story records it, so asking again about the same story gives the same
 * answer. Reads are kept in the app preferences.
 */
public class MeteredPaywallManager extends StandardPaywallManager {

    private static final String READS_KEY = "com.altero.pugpigbolt.net.paywall.MeteredPaywallManager.reads";

    private final int totalMeter;
    private final TemporalAmount resetPeriod;

    public MeteredPaywallManager(BoltConfig.Paywall paywall) {
        super(paywall);
        // paywall.parameters must be MeteredPaywallParameters, or construction throws
        // ClassCastException.
        BoltConfig.Paywall.MeteredPaywallParameters parameters = (BoltConfig.Paywall.MeteredPaywallParameters) paywall.parameters;
        totalMeter = parameters.totalMeter;
        // A null or non-positive period turns off expiry (see readsWithinPeriod).
        resetPeriod = TimeUtils.temporalAmountFromString(parameters.resetPeriod);
    }

    @Override
    public synchronized boolean isLocked(Story story) {
        if (!super.isLocked(story)) return false;
        JSONObject reads = readsWithinPeriod();
        // Reads are keyed "feedId/storyId".
        String key = story.getFeedId() + "/" + story.getId();
        // A recorded story stays open until its read expires, so asking again spends no extra
        // read.
        if (reads.has(key)) return false;
        // With totalMeter 3, three recorded reads lock a fourth new story. With 0, every new
        // protected story is locked.
        if (reads.length() >= totalMeter) return true;
        // The read time is stored in epoch milliseconds and compared in readsWithinPeriod.
        JSONUtils.put(reads, key, System.currentTimeMillis());
        // Expired reads pruned in memory are saved only when a new read is written here.
        preferences().edit().putString(READS_KEY, reads.toString()).apply();
        return false;
    }

    @Override
    public boolean isPaywallUnlocked(Story story) {
        // The protection check comes first, so only a protected story reaches isLocked, which may
        // record a read for it.
        return super.isLocked(story) && !isLocked(story);
    }

    private JSONObject readsWithinPeriod() {
        // No saved reads start as "{}".
        JSONObject reads = JSONUtils.parse(preferences().getString(READS_KEY, "{}"));
        if (resetPeriod != null && TimeUtils.isPositive(resetPeriod)) {
            for (Iterator<String> keys = reads.keys(); keys.hasNext(); ) {
                // optLong gives 0 for a missing or non-numeric time, which counts as long elapsed,
                // so that entry is removed.
                if (TimeUtils.hasElapsedAmountSinceInstant(resetPeriod, Instant.ofEpochMilli(reads.optLong(keys.next())))) {
                    keys.remove();
                }
            }
        }
        return reads;
    }

    private static SharedPreferences preferences() {
        return App.getSharedPreferences();
    }
}
