package com.altero.pugpig.net;

/**
 * Called once per AsynchronousDownloader, on a worker thread: error is set when the request could
 * not be made; otherwise data is the body, whatever the HTTP status.
 */
public interface AsynchronousDownloadCompletionHandler
{
    /**
     * When the body cannot be read, response is set, data is null and error is set.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
