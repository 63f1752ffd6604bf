package com.altero.pugpig.util;

import java.util.UUID;

/** A random id made on first use and kept in the app's settings, so it lasts as long as the install. */
public class DeviceIdentity
{
    private static final String KEY = "com.altero.pugpig.deviceIdentity";

    /**
     * Synchronized so two first calls cannot make two different ids. apply writes in the
     * background, but later reads see the new value at once.
     */
    public static synchronized String deviceIdentity()
    {
        String id = UserDefaults.settings.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            UserDefaults.settings.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
