/*
 * Turns a URLRequest into an OkHttp call and runs it on OkHttp's dispatcher threads. The
 * completion handler gets the status code and full body, or the exception, exactly once. A request
 * that OkHttp refuses to build is reported before the constructor returns, on the calling thread.
 */
package com.altero.pugpig.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sends a URLRequest as soon as it is made, and hands the outcome to its completion handler. */
public class AsynchronousDownloader
{
    /**
     * One client serves every download, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Body type used when the request sets no Content-Type header.
     */
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    public AsynchronousDownloader(URLRequest request, AsynchronousDownloadCompletionHandler handler)
    {
        Call call;
        try {
            Request.Builder builder = new Request.Builder().url(request.url);
            for (Map.Entry<String, String> header : request.headers.entrySet())
                builder.header(header.getKey(), header.getValue());
            if (!request.useCache)
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            String type = request.headers.get("Content-Type");
            RequestBody body = request.body == null ? null
                    : RequestBody.create(request.body, type != null ? MediaType.parse(type) : FORM);
            // OkHttp requires a body for POST, so a POST without one sends an empty form body.
            if (body == null && "POST".equals(request.method))
                body = RequestBody.create(new byte[0], FORM);
            builder.method(request.method, body);
            call = client.newCall(builder.build());
        } catch (RuntimeException e) {
            handler.run(null, null, e);
            return;
        }
        // Seconds become milliseconds for OkHttp's whole-call timeout, e.g. 30.0 gives 30000; zero
        // or less keeps the client's default.
        if (request.timeoutSeconds > 0)
            call.timeout().timeout((long) (request.timeoutSeconds * 1000), TimeUnit.MILLISECONDS);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.run(null, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                URLResponse urlResponse = new URLResponse(response.code());
                byte[] data;
                try {
                    data = response.body().bytes();
                } catch (IOException e) {
                    handler.run(urlResponse, null, e);
                    return;
                } finally {
                    // The response is closed whether or not its body could be read, and before the
                    // handler runs.
                    response.close();
                }
                handler.run(urlResponse, data, null);
            }
        });
    }
}
