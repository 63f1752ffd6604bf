/*
 * Connects the Zendesk support SDK to the app. The constructor initialises Zendesk and Support,
 * and executeCommand opens the ticket list or help centre screens. The user's name and email
 * arrive through setUserInfo and are copied into shared preferences by setIdentityIfNeeded.
 * authenticateUser then builds an anonymous Zendesk identity from the stored values once per
 * process, tracked by the static authenticated flag. As an activity lifecycle listener, the class
 * also recolours the toolbars of Zendesk support screens when they start.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.zendesk.logger.Logger;

import java.util.List;
import java.util.Map;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

public class AnalyticsZendesk extends AnalyticsProvider implements CommandHandler, AnalyticsUserInfo, Application.ActivityLifecycleCallbacks {

    /**
     * The latest name and email from setUserInfo; they reach Zendesk only through shared
     * preferences.
     */
    private String name;
    private String email;

    /**
     * These are static so isAvailable and authenticateUser can read them without an instance.
     * available becomes true once any instance is constructed, and neither flag is reset here.
     */
    private static boolean available;
    private static boolean authenticated;

    public AnalyticsZendesk(BoltConfig.ZendeskConfig config) {
        super(config);

        // Any positive logLevel turns on Zendesk logging; zero or a negative value leaves logging
        // untouched.
        if ((config.logLevel > 0)) {
            Logger.setLoggable(true);
        }

        // Support is initialised from the Zendesk instance, so Zendesk has to be initialised
        // first.
        Zendesk.INSTANCE.init(App.getContext(), config.url, config.appId, config.clientId);
        Support.INSTANCE.init(Zendesk.INSTANCE);

        available = true;

        // Toolbar theming happens only when App's context is an Application; otherwise no
        // lifecycle callbacks are registered.
        if (App.getContext() instanceof Application)
        {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void setUserInfo(Map<String, String> customAnalyticsDimensions, Map<String, List<String>> customTagDimensions) {
        name = UserDimension.stringValue("http://schema.pugpig.com/user/name", customAnalyticsDimensions);
        email = UserDimension.stringValue("http://schema.pugpig.com/user/email", customAnalyticsDimensions);
    }

    private void setIdentityIfNeeded()
    {
        if(available &&  !authenticated) {
            SharedPreferences preferences = App.getSharedPreferences();

            // Details are saved only while no complete identity has been recorded and both values
            // are known. With an email but no name, nothing is written and authenticateUser uses
            // whatever was stored earlier.
            if (!preferences.getBoolean("pp_zendesk_authenticated", false) &&
                 name  != null && email != null) {
                preferences
                    .edit()
                    .putString("pp_zendesk_username", name)
                    .putString("pp_zendesk_email", email)
                    .apply();
            }
            // This runs even when nothing was saved, so the identity may come from older or null
            // stored values.
            authenticateUser();
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /** Sets the Zendesk identity from the stored name and email, once per process. */
    public static void authenticateUser()
    {
        // Nothing happens unless the constructor has run.
        if(available &&  !authenticated) {
            SharedPreferences preferences = App.getSharedPreferences();
            // The identity is built from the stored values, which may be null.
            String name = preferences.getString("pp_zendesk_username", null);
            String email = preferences.getString("pp_zendesk_email", null);

            Identity identity = new AnonymousIdentity.Builder()
                .withNameIdentifier(name)
                .withEmailIdentifier(email)
                .build();
            Zendesk.INSTANCE.setIdentity(identity);

            // Marked only once a name and email are stored, so later user info can still be saved.
            preferences
                .edit()
                .putBoolean("pp_zendesk_authenticated", name != null && email != null)
                .apply();

            // The flag is set whether or not a name and email were present, which stops any
            // further identity update in this process.
            authenticated = true;

            App.getLog().i("Zendesk setting identity to %s / %s", name == null? "(null)" : name, email == null? "(null)" : email);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void sendEvent(String category, String action, @Nullable Analytics.AnalyticsParam label, Map<String, String> customParameters) {
    }

    @Override
    public void setScreen(@NonNull Activity activity, @NonNull String screenName, Map<String, String> customParameters) {
    }

    @Override
    public boolean executeCommand(Activity activity, String command) {

        // Returns true only for the ticket and help centre commands while Zendesk is available;
        // "zendesk_chat" and unknown commands return false.
        if (available) {
            switch(command) {
                case "zendesk_tickets": {
                    // The identity is set before the Zendesk screen opens.
                    setIdentityIfNeeded();
                    RequestListActivity.builder().show(activity);
                    return true;
                }

                case "zendesk_helpdesk": {
                    setIdentityIfNeeded();
                    HelpCenterActivity.builder().show(activity);
                    return true;
                }

                case "zendesk_chat": {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Tints each menu icon and the navigation icon with the theme's Zendesk icon colour, and sets
     * the title colour and background colour from the theme.
     */
    private void themeToolbar(Toolbar toolbar) {

        Menu menu = toolbar.getMenu();

        final int colour = App.getTheme().getZendesk_toolbar_icon_colour();
        final int backgroundColour = App.getTheme().getZendesk_toolbar_background_colour();

        if(menu != null) {
            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem menuItem = menu.getItem(i);
                Drawable unwrappedDrawable = menuItem.getIcon();
                if (unwrappedDrawable != null)
                {
                    menuItem.setIcon(App.getTheme().getTintedDrawable(unwrappedDrawable, colour));
                }
            }
        }

        // Theme navigation back header
        Drawable toolbarArrow = toolbar.getNavigationIcon();
        toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(toolbarArrow, colour));

        toolbar.setTitleTextColor(colour);
        toolbar.setBackgroundColor(backgroundColour);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

        // Theme the toolbars of Zendesk support screens by looking them up by resource name
        Package appPackage = activity.getClass().getPackage();
        // Only activities in the zendesk.support package are handled, and the cast requires each
        // of them to be an AppCompatActivity.
        if (appPackage != null && appPackage.getName().startsWith("zendesk.support")) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            String toolbarName = null;

            // Each supported screen has its own toolbar view name; other Zendesk activities are
            // not themed.
            if (activity instanceof HelpCenterActivity) { toolbarName = "support_toolbar"; }
            else if (activity instanceof RequestActivity) { toolbarName = "activity_request_toolbar"; }
            else if (activity instanceof RequestListActivity) { toolbarName = "request_list_toolbar"; }

            if (toolbarName != null) {
                // The toolbar ID is looked up by name at run time in the app package's resources.
                int resourceId = activity.getResources().getIdentifier(toolbarName, "id", activity.getPackageName());
                Toolbar toolbar = activity.findViewById(resourceId);

                if (toolbar != null) {
                    // Posted so that theming runs after onActivityStarted returns rather than
                    // during the callback.
                    toolbar.post(() -> themeToolbar(toolbar));
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
