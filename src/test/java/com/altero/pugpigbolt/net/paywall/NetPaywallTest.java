/*
 * Checks, under Robolectric, that the metered paywall manager lets readers through a set number of
 * locked stories per period, compared with the standard manager, which locks a locked story for a
 * reader without access. The test swaps the shared config's paywall parameters for metered ones
 * and builds stories through a small helper. It then ages the reads kept in shared preferences by
 * rewriting their timestamps. The stock parameters are put back in a finally block, so later tests
 * see the shared config unchanged.
 */
package com.altero.pugpigbolt.net.paywall;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class NetPaywallTest {

    /**
     * Shared-preferences key under which the metered manager keeps its reads as a JSON object,
     * each key mapped to a read time in milliseconds; the test reads and rewrites that object
     * directly.
     */
    private static final String READS_KEY = "com.altero.pugpigbolt.net.paywall.MeteredPaywallManager.reads";

    /**
     * Builds a story from a minimal entry whose paywall_locked flag decides whether it is
     * protected; annotate ties the entry to the premium feed and its URL.
     */
    private static Story story(String id, boolean locked) throws Exception {
        JSONObject entry = new JSONObject().put("id", id).put("url", id + ".html").put("paywall_locked", locked);
        return new Story(Story.annotate(entry, "premium", "https://localhost:8443/premium.json"));
    }

    @Test
    public void meteredPaywallLetsTotalMeterStoriesThroughWithinItsPeriod() throws Exception {
        awaitAppReady();
        BoltConfig.Paywall paywall = App.getConfig().paywall;
        BoltConfig.Paywall.PaywallParameters stock = paywall.parameters;
        // A meter of total 2 with an ISO-8601 reset period of one day: the first two distinct
        // locked stories get through, and the third is locked.
        paywall.parameters = new BoltConfig.Paywall.MeteredPaywallParameters(
                new JSONObject("{\"meter\":{\"total\":2,\"resetPeriod\":\"P1D\"}}"));
        try {
            Story free = story("free", false), s1 = story("s1", true), s2 = story("s2", true), s3 = story("s3", true);
            assertTrue("a protected story is locked for a reader without access", new StandardPaywallManager(paywall).isLocked(s1));
            assertFalse(new StandardPaywallManager(paywall).isLocked(free));

            MeteredPaywallManager metered = new MeteredPaywallManager(paywall);
            assertFalse(metered.isLocked(free));
            assertFalse(metered.isPaywallUnlocked(free));
            // s1 is the first metered read, so it is not locked, and isPaywallUnlocked reports
            // that only the meter let it through, unlike the free story.
            assertFalse(metered.isLocked(s1));
            assertTrue(metered.isPaywallUnlocked(s1));
            assertFalse(metered.isLocked(s2));
            // With s1 and s2 counted, the meter of 2 is spent, so s3 locks.
            assertTrue(metered.isLocked(s3));
            assertFalse(metered.isPaywallUnlocked(s3));
            // Stories already counted stay readable, also for a new manager (the count persists).
            assertFalse(new MeteredPaywallManager(paywall).isLocked(s1));
            assertTrue(new MeteredPaywallManager(paywall).isLocked(s3));

            // Reads older than the reset period no longer count.
            JSONObject reads = new JSONObject(App.getSharedPreferences().getString(READS_KEY, "{}"));
            for (Iterator<String> keys = reads.keys(); keys.hasNext(); ) {
                // Two days back (2 × 86,400,000 ms) is past the one-day reset period, so every
                // stored read stops counting.
                reads.put(keys.next(), System.currentTimeMillis() - 2 * 86400000L);
            }
            // commit writes synchronously, so the existing manager's next check sees the aged
            // reads.
            App.getSharedPreferences().edit().putString(READS_KEY, reads.toString()).commit();
            assertFalse(metered.isLocked(s3));
        } finally {
            paywall.parameters = stock;
        }
    }
}
