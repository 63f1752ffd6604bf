package com.zendesk.logger;

/**
 * Stand-in for the Zendesk SDK's logger, which no registry here serves: only holds the switch.
 */
public class Logger {

    private static boolean loggable;

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
