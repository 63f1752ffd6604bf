package com.altero.pugpig.products.settings.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.ClassUtils;

/**
 * The page of a settings or account menu row, by row id. Rows the app already has a screen for go
 * to it: general settings to the app's SettingsFragment, privacy to the consent screen, sign-in to
 * the app's login and the store row to its subscribe screen.
 */
public class FragmentHelper {
    private static final String PACKAGE = "com.altero.pugpig.products.settings.fragments";

    /**
     * A null or unknown id gives an empty Fragment, so the pane shows nothing instead of failing.
     */
    public static Fragment createFragment(String id) {
        Context context = App.getContext();
        if (id == null) {
            return new Fragment();
        } else if (id.equals("settings_general")) {
            return SettingsFragment.create(settingsTabName());
        } else if (id.equals("settings_privacy")) {
            return ScreenFragment.create(new Intent(context, AnalyticsConsentActivity.class));
        } else if (id.equals("account_inapp_purchases")) {
            return ScreenFragment.create(SettingsFragment.intentForField(id, null, "subscribe", context, null));
        } else if (id.startsWith("account_existing_subscribers:")) {
            return ScreenFragment.create(App.getAuth().getLoginIntent(context));
        } else if (id.startsWith("settings_webcontent_")) {
            return PageFragment.create("file:///android_asset/settings_" + id.substring("settings_webcontent_".length()) + ".html");
        } else if (id.startsWith("settings_custom_")) {
            // For example "settings_custom_Foo:3" makes class Foo of PACKAGE with index 3. The
            // index must be a decimal integer, or parseInt throws.
            String[] nameAndIndex = id.substring("settings_custom_".length()).split(":", 2);
            BaseFragment fragment = ClassUtils.instanceFromName(nameAndIndex[0], PACKAGE, BaseFragment.class);
            // When no fragment comes back, this falls through to the empty Fragment.
            if (fragment != null) {
                Bundle args = new Bundle();
                args.putInt(BaseFragment.INDEX, nameAndIndex.length > 1 ? Integer.parseInt(nameAndIndex[1]) : 0);
                fragment.setArguments(args);
                return fragment;
            }
        }
        return new Fragment();
    }

    /**
     * Name of the first settings tab; null without a config or such a tab.
     */
    private static String settingsTabName() {
        BoltConfig config = App.getConfig();
        if (config != null)
            for (BoltConfig.CustomTab tab : config.tabs)
                if (tab.type == BoltConfig.TabType.settings)
                    return tab.name;
        return null;
    }

    /**
     * Opens the app's screen for a row. Shown alone (detail or modal screen), its host closes, so
     * back returns to the menu; in the two-pane menu the pane stays empty.
     */
    public static class ScreenFragment extends Fragment {
        static ScreenFragment create(Intent intent) {
            ScreenFragment fragment = new ScreenFragment();
            Bundle args = new Bundle();
            args.putParcelable("intent", intent);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // On re-creation the screen was already started once; starting it again would open it
            // twice.
            if (savedInstanceState != null)
                return;
            Intent intent = getArguments() != null ? getArguments().getParcelable("intent") : null;
            if (intent != null)
                startActivity(intent);
            if (!(requireActivity() instanceof Callbacks))
                requireActivity().finish();
        }
    }

    /** A web page of the app's assets. */
    public static class PageFragment extends Fragment {
        static PageFragment create(String url) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView webView = new WebView(inflater.getContext());
            // requireArguments throws for a PageFragment not made by create.
            webView.loadUrl(requireArguments().getString("url"));
            return webView;
        }
    }
}
