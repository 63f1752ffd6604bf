/*
 * Counts started activities so the app's activities are treated as one foreground or background
 * state, and reports that state through the given LocalBroadcastManager. When the last started
 * activity stops, onActivityStopped records the time. The next onActivityStarted that lifts the
 * count from zero compares the elapsed time against the timeout and broadcasts expiry before
 * foregrounding. Callbacks arrive only if the constructor could register with the Application.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.android.AppBroadcastReceiver;

/**
 * The reading session: the app's activities coming to the foreground send ApplicationForegrounded,
 * and coming back after more than SESSION_TIMEOUT_MS in the background first sends SessionExpired.
 */
public class Session implements Application.ActivityLifecycleCallbacks
{
    /**
     * 30 × 60 × 1000 = 1,800,000 ms. The comparison below is strict, so a gap of exactly thirty
     * minutes does not expire the session.
     */
    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

    private final LocalBroadcastManager broadcastManager;
    private int startedActivities;
    /**
     * -1 means the app has not been backgrounded yet, so the first start sends only
     * ApplicationForegrounded.
     */
    private long backgroundedAt = -1;

    public Session(Context context, LocalBroadcastManager broadcastManager)
    {
        this.broadcastManager = broadcastManager;
        // If the application context is not an Application, nothing is registered and this object
        // never broadcasts.
        Context application = context.getApplicationContext();
        if (application instanceof Application)
            ((Application) application).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity)
    {
        // The post-increment lets only the 0 → 1 transition continue. When the app moves from one
        // activity to another, the new one starts before the old one stops, so the count goes from
        // 1 to 2 and this returns.
        if (startedActivities++ > 0)
            return;
        // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes.
        // SessionExpired is always sent before ApplicationForegrounded.
        if (backgroundedAt >= 0 && SystemClock.elapsedRealtime() - backgroundedAt > SESSION_TIMEOUT_MS)
            AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
        AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity)
    {
        // The pre-decrement stamps the time only when the last started activity stops.
        if (--startedActivities == 0)
            backgroundedAt = SystemClock.elapsedRealtime();
    }

    @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}
    @Override public void onActivityResumed(@NonNull Activity activity) {}
    @Override public void onActivityPaused(@NonNull Activity activity) {}
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    @Override public void onActivityDestroyed(@NonNull Activity activity) {}
}
