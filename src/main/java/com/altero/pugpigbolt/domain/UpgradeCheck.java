/*
 * Checks a published properties document for a newer configuration bundle and for a minimum
 * supported app build. schedulePropertiesUpdate waits briefly, then fetchProperties downloads the
 * properties JSON. It picks the target bundle version by configuration mode and hands it to
 * updateConfigBundleIfNecessary, which downloads, unzips, validates and activates that bundle. The
 * same response can name a minimum build for the current store, and showUpdateMessage prompts the
 * user when the installed version is older. The static isChecking flag stops overlapping checks
 * and is cleared once the properties request has finished.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpgradeCheck {

    /**
     * Set when a check is scheduled and cleared by fetchProperties, either on a missing URL or at
     * the end of the properties callback. The bundle download does not hold it.
     */
    private static boolean isChecking;

    public static void schedulePropertiesUpdate() {
        if (!isChecking) {
            isChecking = true;
            // new Handler() uses the calling thread's Looper, so this must be called from a thread
            // that has one. The delay is 1 s in configuration or debug mode and 15 s otherwise.
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchProperties();
                    }
                },
                App.isConfigurationModeActive() || AppUtils.isDebugMode() ? 1000 : 15000);
        }
    }

    private static void fetchProperties() {
        String updateUrl = App.getBoltPropertiesUrl();
        // Clearing the flag before returning lets a later schedulePropertiesUpdate try again.
        if (TextUtils.isEmpty(updateUrl)) {
            App.getLog().w("Failed config update check: No properties URL at %s?", updateUrl);
            isChecking = false;
            return;
        }

        // Retrieve the published config version.
        App.getDownloader().download(updateUrl, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception error) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            try {
                                // Configuration mode follows the newest published version; normal
                                // mode follows the version marked active.
                                String property = App.isConfigurationModeActive() ? "latest_version" : "active_version";

                                JSONObject json = JSONUtils.parse(responseBody.string());
                                // optInt gives 0 for a missing property, which starts a download
                                // only if the active version is below 0.
                                updateConfigBundleIfNecessary(json.optInt(property));

                                JSONObject required = json.optJSONObject("min_supported_build_versions");
                                if (required != null) {
                                    // An "amazon" target OS reads "min_build_version_amazonstore";
                                    // any other reads "min_build_version_googleplay".
                                    String key = "min_build_version_" + (App.getContext().getString(R.string.app_target_os).equals("amazon") ? "amazonstore" : "googleplay");

                                    String required_version = JSONUtils.string(required, key);

                                    // An empty value means no minimum is published for this store,
                                    // so no prompt is shown.
                                    if (!required_version.isEmpty()) {
                                        String local_version = App.getContext().getString(R.string.app_version_name);
                                        // A negative result means the installed version is the
                                        // lower one, e.g. local "2.1" against required "2.3" shows
                                        // the prompt.
                                        if (StringUtils.versionCompare(local_version, required_version) < 0) {
                                            showUpdateMessage(local_version, required_version);
                                        }
                                    }
                                }
                            } catch (IOException ex) {
                                // A failure reading the body is only logged; the flag is still
                                // cleared below.
                                App.getLog().w("Failed config update check: %s", ex);
                            }
                        }
                    }
                    // Closing the response releases its connection whether or not the body was
                    // used.
                    response.close();
                }
                // This runs for a null response too, so every finished callback re-enables
                // scheduling.
                isChecking = false;
            }
        });
    }

    /**
     * Nothing is downloaded unless the app allows configuration updates.
     */
    private static void updateConfigBundleIfNecessary(final int targetVersion) {
        if (!AppUtils.allowConfigUpdates()) {
            // Ignore server version for apps where we don't download the bundle at all.
            return;
        }
        int bundleVersion = BoltBundle.activeBundle.version;
        // A bundle version of 0 means no downloaded bundle is active, so the built-in config
        // version is compared. For example, bundle 0, config 12 and target 13 start a download.
        int activeVersion = bundleVersion == 0 ? App.getConfig().version : bundleVersion;
        if (targetVersion > activeVersion) {
            final String mode = App.isConfigurationModeActive() ? "latest" : "active";
            App.getLog().d("Configuration: updating %s to %d", mode, targetVersion);

            // Fetch the config bundle for the target version.
            App.getDownloader().download(App.getConfigurationUrlForVersion(targetVersion), new IRunnableWith2<Response, Exception>() {
                @Override
                public void run(Response response, Exception error) {
                    // The reason starts as "malformed response" and is cleared only after a
                    // successful unzip. A null response, failed status or missing body therefore
                    // all log that text, while a bundle that fails validation logs only the debug
                    // "rejected" line.
                    String reason = "malformed response";
                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    // Unzip the bundle into its versioned local directory.
                                    if (ZipUtils.unzip(responseBody.byteStream(), BoltBundle.getLocalBundleContainerPathForVersion(targetVersion))) {
                                        reason = null;
                                        App.getLog().d("Configuration: fetched %s v.%d", mode, targetVersion);
                                        // Test the new config bundle.
                                        if ((new BoltBundle(targetVersion)).validate()) {
                                            App.getLog().d("Configuration: marked good %s v.%d", mode, targetVersion);
                                            App.setActiveConfigurationVersion(targetVersion);
                                        } else {
                                            App.getLog().d("Configuration: rejected %s v.%d", mode, targetVersion);
                                        }
                                    } else {
                                        reason = "bad zip";
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception, from unzipping, validation or activation, replaces the
                        // reason with its description.
                        reason = ex.toString();
                    } finally {
                        // The response is closed on every path, including after an exception.
                        if (response != null) response.close();
                    }
                    if (reason != null) {
                        App.getLog().w("Configuration: updating %s to %d FAILED: %s", mode, targetVersion, reason);
                    }
                }
            });
        }
    }


    private static void showUpdateMessage(final String local_version, final String required_version) {
        // A dialog needs an activity's window; with no activity in front there is no prompt.
        final Context context = App.foregroundActivity();
        if (context != null) {
            // Dialogs must be built on the main thread; posting to the activity's main looper
            // makes this method callable from any thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A cancelable dialog can also be dismissed with the back button, with no
                        // action taken.
                        new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                .setTitle(StringUtils.getLocalisableString(R.string.version_nag_title))
                                .setMessage(StringUtils.getLocalisableString(R.string.version_nag_message, local_version, required_version))
                                .setCancelable(true)
                                .setPositiveButton(StringUtils.getLocalisableString(R.string.version_nag_update),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    // This opens the store page for the app's id. If
                                                    // nothing handles the market URI, startActivity
                                                    // throws, and the error is logged instead of
                                                    // crashing.
                                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.app_id))));
                                                } catch (Exception ex) {
                                                    App.getLog().w("Could not link to the store: %s", ex.getLocalizedMessage());
                                                }
                                            }
                                        })
                                .setNegativeButton(StringUtils.getLocalisableString(R.string.version_nag_later),
                                        new DialogInterface.OnClickListener() {
                                            // The "later" button only dismisses the dialog; the
                                            // prompt can appear again on the next check.
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        })
                                .show();
                    } catch (Exception ex) {
                        // Ignore errors (dialog not shown if failed)
                    }
                }
            });
        }
    }
}
