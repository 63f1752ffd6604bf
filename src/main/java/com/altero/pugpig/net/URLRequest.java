/*
 * Holds the address, cache choice, timeout, method, headers and body of one HTTP request;
 * AsynchronousDownloader reads the package-private fields directly.
 */
package com.altero.pugpig.net;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** An HTTP request to be sent by AsynchronousDownloader. */
public class URLRequest
{
    final URL url;
    final boolean useCache;
    final float timeoutSeconds;
    String method = "GET";
    /**
     * Insertion-ordered; setting a header name again replaces its earlier value.
     */
    final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Null means no body; a POST then sends an empty form.
     */
    byte[] body;

    public URLRequest(URL url, boolean useCache, float timeoutSeconds)
    {
        this.url = url;
        this.useCache = useCache;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setHTTPMethod(String method)
    {
        this.method = method;
    }

    public void setHTTPHeaderField(String name, String value)
    {
        headers.put(name, value);
    }

    public void setHTTPBody(byte[] body)
    {
        this.body = body;
    }
}
