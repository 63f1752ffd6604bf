/*
 * Receives the audio module's debug and error log messages.
 */
package com.altero.pugpigaudio.analytics;

public interface AudioEventLogListener {
    void logD(String message);

    void logE(String message);
}
