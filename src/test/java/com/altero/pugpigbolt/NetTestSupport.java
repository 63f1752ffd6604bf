package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/** Waits for the app's own start-up (Security's SecurityChecked, then runAsync) under Robolectric. */
public final class NetTestSupport {

    private NetTestSupport() {}

    public static void awaitAppReady() {
        // false maps to null so poll keeps waiting; a null result after 20 seconds fails.
        assertTrue("App did not become ready", poll(() -> App.isReady() ? true : null, 20000) != null);
    }

    /** Runs the main looper until the supplier gives a non-null value or the time is up. */
    public static <T> T poll(Supplier<T> value, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling runs start-up tasks posted to the main looper; the sleep gives background
            // threads time.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Checks once more after the deadline and returns that value, which may be null.
            if (result != null || System.currentTimeMillis() > end) return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with null.
                return null;
            }
        }
    }
}
