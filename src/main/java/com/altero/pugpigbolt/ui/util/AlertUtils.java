package com.altero.pugpigbolt.ui.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Simple OK alerts. Callers may be on any thread and may hold a finished activity or a plain
 * context, so the alert is posted to the main thread on the given activity if it is still live,
 * else on the foreground one; with neither, it is only logged.
 */
public final class AlertUtils {

    private AlertUtils() {
    }

    public static void presentAuthErrorAlert(Context context, String message) {
        present(context, StringUtils.getLocalisableString(R.string.alert_error_title), message);
    }

    public static void presentSuccessAlert(Context context, @StringRes int messageId) {
        // Success alerts have no title.
        present(context, null, StringUtils.getLocalisableString(messageId));
    }

    private static void present(Context context, String title, String message) {
        // The post happens even on the main thread. The screen is picked when the post runs, so a
        // context that has finished by then falls back to the foreground activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = context instanceof Activity && isLive((Activity) context) ? (Activity) context : App.foregroundActivity();
            // The foreground activity may be missing or already finishing. The message is then
            // only logged.
            if (activity == null || !isLive(activity)) {
                App.getLog().w("No screen for alert: %s", message);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    /**
     * A dialog shown on a finishing or destroyed activity would never be seen.
     */
    private static boolean isLive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
