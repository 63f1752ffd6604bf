/*
 * Builds its rows in code from the tab's menu JSON: a ScrollView over a vertical LinearLayout of
 * TextViews, one row per item that passes the dark-mode availability check. A tap on the dark mode
 * row cycles the stored setting and applies it at once. A tap on any other row asks intentForField
 * for the item's screen and starts it. intentForField and showVersionInfo are static and take
 * their context or activity as arguments, so they depend only on App state and not on a fragment
 * instance.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.SettingsContentActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The settings tab: one row per item of the tab's "menu" parameter ({name, type}). An item with a
 * page of its own (a settings page of the config) opens it; the dark mode item switches the
 * night mode in place.
 */
public class SettingsFragment extends Fragment {
    static final String TAB_NAME = "TAB_NAME";
    static final String TYPE_DARKMODE = "darkmode";
    /**
     * Tapping dark mode steps through this order and wraps around: follow system, then off, then
     * on, then follow system again.
     */
    private static final int[] DARKMODE_CYCLE = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};

    /**
     * Read from the arguments in onCreateView; used for the config lookup and for analytics screen
     * names.
     */
    private String tabName;

    public static SettingsFragment create(String tabName) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME, tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The screen of a settings item, or null for an item that has none (e.g. dark mode). The
     * account types open their screens, as the app's /c/ links do; another item opens the
     * config's settings page of the same key, with deepLink's query passed on.
     */
    public static @Nullable Intent intentForField(String name, String tabName, String type, Context context, @Nullable Uri deepLink) {
        // Dark mode and unnamed items never open a screen.
        if (TYPE_DARKMODE.equals(type) || TextUtils.isEmpty(name)) return null;
        Auth auth = App.getAuth();
        switch (type) {
            // Sign-in is offered only when the reader is not authorised by a third party.
            case "signin": return auth.isAuthorisedByThirdParty() ? null : auth.getLoginIntent(context);
            case "register": return auth.getLinkSubscriptionIntent(context);
            case "voucher": return auth.getVoucherCodeIntent(context);
            // Subscribe opens only when a store purchase is possible; otherwise no screen is
            // opened and no page lookup follows.
            case "subscribe": return auth.isEligibleForStoreSubscriptionPurchase() ? new Intent(context, SubscribeActivity.class) : null;
            // Any other type falls through to the settings page whose key equals the item's name.
            default:
        }
        for (BoltConfig.SettingsConfig page : App.getConfig().settings) {
            // The first page whose key matches and which has a URL is used.
            if (name.equals(page.key) && !TextUtils.isEmpty(page.url)) {
                Uri.Builder url = Uri.parse(page.url).buildUpon();
                if (deepLink != null && !TextUtils.isEmpty(deepLink.getEncodedQuery())) {
                    // The deep link's encoded query replaces the page URL's own query. For
                    // example, a page query a=1 and a link query b=2 give b=2.
                    url.encodedQuery(deepLink.getEncodedQuery());
                }
                Intent intent = new Intent(context, SettingsContentActivity.class);
                intent.setData(url.build());
                intent.putExtra("SETTINGS_KEY", name);
                intent.putExtra("TAB_NAME", tabName);
                return intent;
            }
        }
        // Reached when no page matches or the matching page has no URL.
        return null;
    }

    /** Shows the app's version, its content and web view versions and its configuration. */
    public static void showVersionInfo(Activity activity) {
        // No dialog is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;
        // Locale.US keeps the numbers in ASCII digits whatever the device locale is.
        String info = String.format(Locale.US, "%s %s (%d)\nConfiguration %d\nWeb %s\n%s",
                activity.getString(R.string.app_id), activity.getString(R.string.app_version_name), App.getVersionCode(),
                App.activeConfigurationVersion(), App.getBoltWebVersion(), WebViewHelper.getWebVersion(activity));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_version_title)
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabName = getArguments() != null ? getArguments().getString(TAB_NAME) : null;
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);

        BoltConfig.CustomTab tab = tabName != null ? App.getConfig().tab(tabName) : null;
        // A tab that is not found, or has no menu array, gives an empty list.
        JSONArray menu = tab != null ? tab.parameters.optJSONArray("menu") : null;
        for (int i = 0; menu != null && i < menu.length(); i++) {
            JSONObject item = menu.optJSONObject(i);
            // Entries that are not objects are skipped; a missing name or type becomes an empty
            // string.
            if (item == null) continue;
            String name = item.optString("name", "");
            String type = item.optString("type", "");
            // The dark mode row is left out entirely when the config does not offer dark mode.
            if (TYPE_DARKMODE.equals(type) && !App.getConfig().darkModeIsAvailable()) continue;
            list.addView(row(context, name, type));
        }

        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", tabName), null, null);
    }

    private TextView row(Context context, String name, String type) {
        TextView row = new TextView(context);
        int padding = Display.dpToPixels(16);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTag(name);
        row.setText(label(name, type));
        // Passes the row itself so the dark mode branch can relabel it in place.
        row.setOnClickListener(v -> onItemClicked(row, name, type));
        return row;
    }

    private static String label(String name, String type) {
        // The title is the localised "settings_" plus the name, or else the raw name. For example,
        // dark mode with the stored setting MODE_NIGHT_NO reads the title, ": " and the off
        // string.
        String title = StringUtils.getNamedLocalisableString("settings_" + name);
        if (TextUtils.isEmpty(title)) title = name;
        if (TYPE_DARKMODE.equals(type)) {
            int mode = App.userDarkmodeSetting();
            int state = mode == AppCompatDelegate.MODE_NIGHT_YES ? R.string.settings_darkmode_on
                    : mode == AppCompatDelegate.MODE_NIGHT_NO ? R.string.settings_darkmode_off : R.string.settings_darkmode_system;
            title = title + ": " + StringUtils.getLocalisableString(state);
        }
        return title;
    }

    private void onItemClicked(TextView row, String name, String type) {
        App.getAnalytics().trackSettingsItemClicked(name, String.format(Locale.US, "/t/%s", tabName));
        if (TYPE_DARKMODE.equals(type)) {
            // A current value that is not in the cycle leaves next at the first entry, follow
            // system.
            int current = App.userDarkmodeSetting();
            int next = DARKMODE_CYCLE[0];
            for (int i = 0; i < DARKMODE_CYCLE.length; i++) {
                // For example, current MODE_NIGHT_NO is at index 1, so next is MODE_NIGHT_YES at
                // index 2; from YES, (2 + 1) % 3 gives index 0.
                if (DARKMODE_CYCLE[i] == current) next = DARKMODE_CYCLE[(i + 1) % DARKMODE_CYCLE.length];
            }
            App.setUserDarkmodeSetting(next);
            App.getAnalytics().trackDarkModeToggle(next);
            // Saved and relabelled before the mode is applied, because setDefaultNightMode can
            // recreate the activity.
            row.setText(label(name, type));
            AppCompatDelegate.setDefaultNightMode(next);
            return;
        }
        Intent intent = intentForField(name, tabName, type, requireContext(), null);
        if (intent != null) {
            startActivity(intent);
        } else {
            // A row with nothing to open only logs a warning.
            App.getLog().w("Settings item %s (%s) has nothing to open", name, type);
        }
    }
}
