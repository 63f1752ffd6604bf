package com.altero.pugpig.net;

/** The status of a response that AsynchronousDownloader received. */
public class URLResponse
{
    private final int statusCode;

    /**
     * Only AsynchronousDownloader makes these, from the HTTP status code.
     */
    URLResponse(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public int statusCode()
    {
        return statusCode;
    }
}
