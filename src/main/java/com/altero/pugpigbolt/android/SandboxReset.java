package com.altero.pugpigbolt.android;

import android.content.Context;

/**
 * The hook that runs at each start, before the config bundle loads, to clear stored data that a
 * start must not see. Nothing in this version of the app asks for a reset, so it clears nothing.
 */
public class SandboxReset
{
    private static final SandboxReset shared = new SandboxReset();

    public static SandboxReset sharedInstance()
    {
        return shared;
    }

    /**
     * Empty by design; any reset added here runs before the config bundle loads.
     */
    public void onApplicationCreate(Context context)
    {
    }
}
