package com.altero.pugpigbolt;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Starts the app: App gets the Application itself and the authority of the FileProvider that
 * Share uses (declared in AndroidManifest.xml). WorkManager (editions, BoltWorker) initialises on
 * demand from the configuration given here when no start-up provider has done it.
 */
public class BoltApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any other component, so App is set up before anything reads it.
        App.INSTANCE.init(this, getPackageName() + ".fileprovider");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Implementing the provider is what lets WorkManager initialise on first use with this
        // default configuration.
        return new Configuration.Builder().build();
    }
}
