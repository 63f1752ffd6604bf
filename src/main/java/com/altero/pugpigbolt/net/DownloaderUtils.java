package com.altero.pugpigbolt.net;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloaderUtils {

    /**
     * The body text of a response, or null when there is no response or body. The response is
     * closed.
     */
    public static String getBodyFromResponse(Response response) throws IOException {
        if (response == null) return null;
        // try-with-resources closes the response even when string() throws.
        try (Response r = response) {
            ResponseBody body = r.body();
            // string() reads the whole body into memory.
            return body != null ? body.string() : null;
        }
    }
}
