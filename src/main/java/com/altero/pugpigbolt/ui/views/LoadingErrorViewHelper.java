/*
 * Holds the views of a loading error screen so callers can set its texts and retry action, and
 * shows it with a fade or hides it at once.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

/**
 * The title, message and retry button of a loading error view (layout view_loading_error), and
 * showing or hiding it.
 */
public class LoadingErrorViewHelper {
    private static final long FADE_MILLIS = 300;

    /**
     * Public so callers set the texts and the retry click listener themselves.
     */
    public final TextView title;
    public final TextView message;
    public final Button retryButton;
    private final View root;

    public LoadingErrorViewHelper(View errorRoot) {
        root = errorRoot;
        title = errorRoot.findViewById(R.id.loading_error_title);
        message = errorRoot.findViewById(R.id.loading_error_message);
        retryButton = errorRoot.findViewById(R.id.loading_error_retry);
    }

    public void hide() {
        // Cancelling first stops a running fade-in from continuing after the view is hidden.
        root.animate().cancel();
        root.setVisibility(View.GONE);
    }

    public void fadeIn() {
        root.animate().cancel();
        // Restarting from transparent makes every call fade in fully, even if the view was already
        // visible.
        root.setAlpha(0);
        root.setVisibility(View.VISIBLE);
        root.animate().alpha(1).setDuration(FADE_MILLIS).start();
    }
}
