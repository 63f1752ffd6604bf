package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

/**
 * Providers that run named commands (e.g. "zendesk_tickets"); true means handled.
 */
public interface CommandHandler {
    /**
     * Returns false for a command this provider does not handle.
     */
    boolean executeCommand(Activity activity, String command);
}
