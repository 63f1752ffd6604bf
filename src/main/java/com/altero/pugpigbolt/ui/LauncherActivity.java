/*
 * Routes each launch of the app. onCreate picks a deep link from notification extras, then the
 * intent data, then the static futureDeepLink, and lets auth consume web-auth redirects first. It
 * then shows either a one-time Lottie animation or a themed spinner, and waits for App readiness
 * through startAppWhenReady. startApp runs fixed gates in order: forced login, onboarding,
 * analytics consent, pending deep link, and finally opening TabContainerActivity and finishing.
 * Each gate screen leads back to startApp, through onActivityResult or the auth listener, so every
 * gate is re-checked from the top until all pass.
 */
package com.altero.pugpigbolt.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;

public class LauncherActivity extends GooglePlayServicesUpdateBaseActivity {
    /**
     * Extras key whose boolean value marks a launch from a notification; when set, the string
     * under NOTIFICATION_CAMPAIGN is sent to analytics as the opened campaign.
     */
    public static String FROM_NOTIFICATION = "com.altero.pugpigbolt.ui.LauncherActivity.FROM_NOTIFICATION";
    public static String NOTIFICATION_CAMPAIGN = "com.altero.pugpigbolt.ui.LauncherActivity.NOTIFICATION_CAMPAIGN";

    /**
     * Static, so it lives as long as the process and not just this activity; the animation
     * therefore plays at most once per process, even across new launcher instances.
     */
    private static boolean hasSeenLaunchAnimation = false;
    /**
     * Link parked for a later launch; the next onCreate that has no link of its own takes it and
     * clears it, so it is used once.
     */
    public static Uri futureDeepLink = null;

    /**
     * Link to open once startApp has passed the login, onboarding and consent gates; startApp
     * clears it before handling so a repeat call does not reopen it.
     */
    private Uri pendingDeepLink = null;
    /**
     * Guards against adding the auth listener again each time startApp hits the login gate.
     */
    private boolean listeningForAuthChanges = false;
    /**
     * True only while a forced login screen is awaited; the auth listener checks it so that only
     * that login restarts startApp, and clears it first so the restart happens once.
     */
    private boolean expectingForcedLoginResponse = false;

    /**
     * Only set when the app was not ready at start; onDestroy unregisters it if present.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();

            if(extras != null && extras.getBoolean(FROM_NOTIFICATION)) {
                App.getAnalytics().trackNotificationOpen(extras.getString(NOTIFICATION_CAMPAIGN));
            }

            // Notification extras take priority over the intent's data URI as the deep link
            // source.
            pendingDeepLink = AppFirebaseMessagingService.processLaunchNotification(extras);

            // If there is no deep link from launch extras, use the intent url
            if(pendingDeepLink == null) {
                pendingDeepLink = getIntent() != null ? getIntent().getData() : null;
            }
        }

        // If nothing pending, see if future link waiting
        if(pendingDeepLink == null && futureDeepLink != null) {
            pendingDeepLink = futureDeepLink;
            futureDeepLink  = null;
        }

        // Check if this was a redirect from a web auth url
        if(App.getAuth().consumedWebAuthRedirectUrl(this, pendingDeepLink)) return;

        // If opened in non-root activity, and not to do anything, just drop back to it
        if(!isTaskRoot() && pendingDeepLink == null) {
            // Not the task root and nothing to open means an existing activity sits beneath;
            // finishing simply reveals it instead of restarting the app.
            finish();
            return;
        }

        // configure layout
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Display cutout mode only exists from API 28 (P), so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Check if should show interstitial
        if(!hasSeenLaunchAnimation && App.getTheme().getInterstitial_ad_type() == BoltTheme.InterstitialAdTypes.lottie) {
            // Set before playing, so a relaunch during or after the animation takes the spinner
            // branch.
            hasSeenLaunchAnimation = true;

            LottieAnimationView animationView = new LottieAnimationView(this);
            animationView.setClipToCompositionBounds(false);
            animationView.setScaleType(ImageView.ScaleType.CENTER);
            animationView.setBackgroundColor(App.getTheme().getInterstitial_ad_background_colour());
            // The animation JSON is read from the active bundle at the theme's URL and cached
            // under the key "interstitial_ad".
            animationView.setAnimationFromJson(
                BoltBundle.activeBundle.getFileAsString(App.getTheme().getInterstitial_ad_animation_url()),
                "interstitial_ad"
            );
            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    LauncherActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The animation is shown once per process, so its cached composition
                            // is dropped before moving on.
                            LottieCompositionCache.getInstance().clear();
                            startAppWhenReady();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });

            setContentView(animationView);
            animationView.playAnimation();
        }
        else {
            // Default interstitial allow setting loading background
            FrameLayout loadingView = new FrameLayout(this);
            loadingView.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());

            ProgressBar spinner = new ProgressBar(this);
            // Spinner colour contrasts with the background: white (luminance 1.0) gives black, and
            // a dark navy (luminance about 0.02) gives white.
            spinner.setIndeterminateTintList(ColorStateList.valueOf(
                    ColorUtils.calculateLuminance(App.getTheme().getTimeline_backgroundColour()) > 0.5
                            ? Color.BLACK
                            : Color.WHITE
            ));
            spinner.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ));
            loadingView.addView(spinner);

            setContentView(loadingView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));

            // No animation to wait for, so readiness is checked straight away.
            startAppWhenReady();
        }
    }

    // when the app is open as singleTask and we then click a deep link notification
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this launch and not the first
        // one.
        setIntent(intent);

        // Just process and go. Animation state should still be valid, and essential plumbing should be complete
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.getBoolean(FROM_NOTIFICATION)) {
            App.getAnalytics().trackNotificationOpen(extras.getString(NOTIFICATION_CAMPAIGN));
        }
        // As in onCreate, a link from notification extras takes priority over the intent data URI.
        Uri deepLink = AppFirebaseMessagingService.processLaunchNotification(extras);
        if (deepLink == null) deepLink = intent != null ? intent.getData() : null;
        // A web-auth redirect is handed to auth and goes no further; any other link, or null,
        // replaces the pending one.
        if(!App.getAuth().consumedWebAuthRedirectUrl(this, deepLink)) {
            pendingDeepLink = deepLink;

            // With no link, a required login whose session needs restarting is cleared and the
            // gates run again, which relaunches the login screen.
            if(pendingDeepLink == null && App.getAuth().requiresLogin() && WebLoginProviderManagementActivity.loginNeedsRestart()) {
                WebLoginProviderManagementActivity.clearSession();
                startApp();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        // Removes the listener that startApp registers under this hashCode; this runs whether or
        // not one was ever added.
        App.getAuth().removeOnAuthChanged(hashCode());

        super.onDestroy();
    }

    // when we return here from onboarding or analytics consent, continue starting the app
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These match the codes startApp uses for onboarding (4352) and consent (4353). The result
        // code is ignored: startApp re-checks each gate, so a screen still not marked shown is
        // launched again.
        if (requestCode == 4352 ||
            requestCode == 4353) {
            startApp();
        }
    }

    /**
     * Starts at once if the app is ready; otherwise startApp waits for the AppIsReady local
     * broadcast.
     */
    private void startAppWhenReady(){
        if(App.isReady()){
            startApp();
        } else {
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastActions = new HashMap<>();
            broadcastActions.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle data) {
                    startApp();
                }
            });

            // Kept so onDestroy can unregister it.
            localBroadcastReceiver = AppBroadcastReceiver.register(this, broadcastActions);
        }
    }

    private void startApp() {
        // Gates run in a fixed order and each returns early, so only one gate screen is open at a
        // time and a later startApp call resumes from the top.
        if (App.getAuth().requiresLogin()) {
            expectingForcedLoginResponse = true;
            App.getAuth().launchLoginActivity(this, PugpigAuthorisation.AuthSessionType.requiredAuth);

            // Do post-login housekeeping if not already done
            if (!listeningForAuthChanges) {
                listeningForAuthChanges = true;
                // Keyed by this activity's hashCode, which is the key onDestroy uses to remove it.
                App.getAuth().addOnAuthChanged(hashCode(), (result) -> {
                    // Restart if we got logged in while waiting for a forced login response
                    if (App.getAuth().isAuthorised() && expectingForcedLoginResponse) {
                        expectingForcedLoginResponse = false;
                        startApp();
                    }
                });
            }

            return;
        }
        else if(!App.getConfig().helpScreens.isEmpty() && !OnboardingActivity.hasShownOnboarding()) {
            // The result comes back to onActivityResult with 4352, which calls startApp again.
            startActivityForResult(new Intent(this, OnboardingActivity.class), 4352);
            return;
        }
        else if(App.getAnalytics().isConsentEnabled() && !AnalyticsConsentActivity.hasShown()) {
            Intent intent = new Intent(this, AnalyticsConsentActivity.class);
            // Consent must be answered here; the result returns with 4353.
            intent.putExtra(AnalyticsConsentActivity.REQUIRE_RESPONSE, true); // Forced consent if showing here
            startActivityForResult(intent, 4353);
            return;
        }
        else if(pendingDeepLink != null) {
            // If the link is handled, the launcher stops here without opening tabs; if not, it
            // falls through to the tab container.
            boolean handled = App.handleDeepLink(this, pendingDeepLink, true);
            pendingDeepLink = null;
            if (handled) return;
        }

        // Reached when every gate passes and no deep link consumed the launch.
        startActivity(new Intent(this, TabContainerActivity.class));

        // Disable transition animation for the new TabContainerActivity
        overridePendingTransition(0, 0);

        // Removes the launcher from the back stack so Back from the tabs does not return to it.
        finish();
    }
}
