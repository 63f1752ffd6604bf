/*
 * Loads images for ImageViews on one background thread and hands them back on the main thread.
 * Each request reads every byte of the URI and decodes it at a power-of-two sample size chosen
 * from the target size. It then sets the bitmap and calls the completion through the main looper.
 * Requests run one at a time, in the order they are made.
 */
package com.altero.pugpigaudio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Loads the image (web, file or content URI) off the main thread, scaled down towards the
     * target size, sets it on the view and reports on the main thread whether it was loaded. The
     * placeholder, if any, shows while loading.
     */
    public static void applyBitmapToImageView(String uri, ImageView imageView, Size targetSize, @Nullable Drawable placeholder, @Nullable RunnableWith<Boolean> completion) {
        if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
        Context context = imageView.getContext().getApplicationContext();
        executor.execute(() -> {
            // Runs on the executor thread; only the block posted below touches the view.
            Bitmap bitmap = loadBitmap(context, uri, targetSize);
            mainHandler.post(() -> {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                if (completion != null) {
                    completion.run(bitmap != null);
                }
            });
        });
    }

    @Nullable
    private static Bitmap loadBitmap(Context context, String uri, Size targetSize) {
        byte[] data;
        try {
            data = read(context, uri);
        } catch (IOException | RuntimeException e) {
            // A bad URI, a failed connection or a missing file all end here as a null result, and
            // any placeholder stays shown.
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only reads the size into outWidth and outHeight and allocates no pixels; for
        // data that is not an image both are -1, so the loop stays at 1 and the final decode
        // returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles the sample while the halved image would still cover the target on both sides:
        // 2000x1500 for 400x300 goes to 2, then to 4 (500x375), and stops because 2000/8 = 250 <
        // 400. A target with a zero side keeps full size.
        while (targetSize.getWidth() > 0 && targetSize.getHeight() > 0
                && options.outWidth / (sample * 2) >= targetSize.getWidth()
                && options.outHeight / (sample * 2) >= targetSize.getHeight()) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off and this pass decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] read(Context context, String uri) throws IOException {
        String scheme = Uri.parse(uri).getScheme();
        InputStream in;
        // Web URLs are fetched with 15-second connect and read timeouts; any other scheme goes
        // through the content resolver.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (in == null) throw new IOException("No stream for " + uri);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole body is kept in memory, because the same bytes are decoded twice.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
