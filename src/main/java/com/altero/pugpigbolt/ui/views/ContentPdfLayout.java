/*
 * Shows a PDF story as bitmaps rendered from the first page of one PDF, or of two PDFs for a
 * spread. load() counts the URLs to fetch in pending. Each fetch() downloads a file, renders it to
 * a temporary cache file and posts the bitmap to the main thread, where the count goes down. When
 * pending reaches zero, the delegate is told the content is ready. onDestroy() stops any later
 * results from being applied.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a PDF story: the first page of its PDF, or two PDFs side by side as a spread, drawn with
 * the platform's PdfRenderer. The files are fetched through the app's downloader.
 */
public class ContentPdfLayout extends LinearLayout implements ContentView {
    /**
     * Every download result is applied to the views and to pending through this main-thread
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView leftPage;
    private ImageView rightPage;
    private ContentViewDelegate delegate;
    private Story leftStory;
    private Story rightStory;
    /**
     * Number of fetches still to finish, reset by each load(). Only the posted main-thread blocks
     * decrement it.
     */
    private int pending;
    /**
     * Once set by onDestroy, results posted later are dropped without touching the views or the
     * delegate.
     */
    private boolean destroyed;

    public ContentPdfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftPage = findViewById(R.id.pdf_page_left);
        rightPage = findViewById(R.id.pdf_page_right);
    }

    @Override
    public void setDelegate(ContentViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setContentUrl(String url, boolean isResourceIntensive) {
        // Single-page mode hides the right page and fits the left one. Spread mode shows the right
        // page but leaves the scale type as it is.
        rightPage.setVisibility(GONE);
        leftPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        load(url, null);
    }

    @Override
    public void setSpreadContentUrls(String leftUrl, String rightUrl) {
        rightPage.setVisibility(VISIBLE);
        load(leftUrl, rightUrl);
    }

    @Override
    public void setStory(Story story) {
        // A single story clears any right story left over from an earlier spread.
        leftStory = story;
        rightStory = null;
    }

    @Override
    public void setSpreadStories(Story leftStory, Story rightStory) {
        this.leftStory = leftStory;
        this.rightStory = rightStory;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onAuthChanged() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Fetches already running still finish, but their posted results stop at the destroyed
        // check.
        destroyed = true;
        delegate = null;
    }

    private void load(String leftUrl, String rightUrl) {
        // Both URLs present gives 2, only the left gives 1. With none, the delegate hears at once
        // that the content is ready.
        pending = (TextUtils.isEmpty(leftUrl) ? 0 : 1) + (TextUtils.isEmpty(rightUrl) ? 0 : 1);
        if (pending == 0) {
            ready();
            return;
        }
        if (!TextUtils.isEmpty(leftUrl)) fetch(leftUrl, leftPage, "left");
        if (!TextUtils.isEmpty(rightUrl)) fetch(rightUrl, rightPage, "right");
    }

    private void fetch(String url, ImageView page, String side) {
        App.getDownloader().download(App.getURLRewriter().noxyURL(url), (response, error) -> {
            Bitmap bitmap = null;
            if (response != null && response.isSuccessful() && response.body() != null) {
                try {
                    // The side and this view's hash code are in the file name, so the two sides
                    // and different layouts do not write the same file.
                    File file = new File(getContext().getCacheDir(), "pdf_page_" + side + "_" + hashCode() + ".pdf");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(response.body().bytes());
                    }
                    // Before layout the page has no size yet; the screen's size is used instead.
                    int width = page.getWidth() > 0 ? page.getWidth() : getResources().getDisplayMetrics().widthPixels;
                    int height = page.getHeight() > 0 ? page.getHeight() : getResources().getDisplayMetrics().heightPixels;
                    bitmap = render(file, width, height);
                    file.delete();
                } catch (IOException | RuntimeException e) {
                    App.getLog().w("PDF page %s not shown: %s", url, e.getMessage());
                }
            } else {
                // The log gives the error's message, or else the HTTP code of an unsuccessful
                // response, or else nothing.
                App.getLog().w("PDF page %s not loaded: %s", url, error != null ? error.getMessage() : (response != null ? response.code() : ""));
            }
            final Bitmap shown = bitmap;
            mainHandler.post(() -> {
                if (destroyed) return;
                // A failed page keeps whatever image it had before.
                if (shown != null) page.setImageBitmap(shown);
                // onContentReady fires only when the last outstanding side finishes, whether it
                // succeeded or not.
                if (--pending == 0) ready();
            });
        });
    }

    /** The first page of the PDF file, fitted into width x height. */
    static Bitmap render(File file, int width, int height) throws IOException {
        // try-with-resources closes the page, then the renderer, then the descriptor. The returned
        // bitmap stays valid after they close.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            // The page is fitted into the box without distortion. For example, a 612x792 page in
            // 1080x1920 gives min(1.765, 2.424) = 1.765, so the bitmap is 1080x1398.
            float scale = Math.min(width / (float) page.getWidth(), height / (float) page.getHeight());
            // A zero target size gives 0, and a zero page size with a positive target gives
            // infinity; both fall back to the page's own size.
            if (scale <= 0 || Float.isInfinite(scale)) scale = 1;
            // Each side is at least 1 pixel, since a bitmap cannot have zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                    Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // A new ARGB bitmap starts transparent, so it is filled with white before the page is
            // drawn on it.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    /**
     * Does nothing once onDestroy has cleared the delegate.
     */
    private void ready() {
        if (delegate != null) delegate.onContentReady();
    }
}
