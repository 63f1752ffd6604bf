/*
 * Builds a scrolling radio list in code under the settings toolbar and rebuilds it whenever Auth
 * reports that the available icons changed. The listener is registered under this activity's
 * hashCode in onCreate and removed under the same key in onDestroy. showIcons reads each button's
 * checked state back from PackageManager, so the list reflects the components actually enabled.
 * select writes a new enabled or disabled state for every available icon.
 */
package com.altero.pugpigbolt.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Chooses the launcher icon among those the reader's account makes available. Each icon is an
 * activity-alias of the launcher named after it; the chosen one is enabled, the others disabled.
 */
public class CustomIconsActivity extends BaseActivity {

    /**
     * The empty-state text is the group's first child; showIcons keeps it and replaces everything
     * after it.
     */
    private RadioGroup list;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());
        list = new RadioGroup(this);
        // 16dp of padding converted to pixels, e.g. density 2.0 gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        empty = new TextView(this);
        empty.setText(StringUtils.getLocalisableString(R.string.custom_icons_none));
        list.addView(empty);
        scroll.addView(list);
        setContentWithToolbar(scroll, StringUtils.getLocalisableString(R.string.custom_icons_title));

        // The rebuild is posted to the UI thread because it changes views.
        App.getAuth().addOnCustomIconsChanged(hashCode(), () -> runOnUiThread(this::showIcons));
        showIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/CustomIcon", null, null);
    }

    @Override
    protected void onDestroy() {
        App.getAuth().removeOnCustomIconsChanged(hashCode());
        super.onDestroy();
    }

    void showIcons() {
        // Removes every child after the empty text at index 0; when only that child exists, the
        // count removed is 0.
        list.removeViews(1, list.getChildCount() - 1);
        // The listener is detached first, so that check() on the enabled icon during the rebuild
        // does not call select and rewrite the components.
        list.setOnCheckedChangeListener(null);
        empty.setVisibility(App.getAuth().getAvailableIcons().isEmpty() ? View.VISIBLE : View.GONE);
        for (String name : App.getAuth().getAvailableIcons()) {
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            String label = StringUtils.getNamedLocalisableString("icon_" + name);
            button.setText(TextUtils.isEmpty(label) ? name : label);
            button.setTag(name);
            list.addView(button);
            // If no available icon is reported enabled, no button starts checked.
            if (isEnabled(name)) list.check(button.getId());
        }
        list.setOnCheckedChangeListener((group, id) -> {
            // A cleared check (id -1) finds no view and is ignored.
            View button = group.findViewById(id);
            if (button != null) select((String) button.getTag());
        });
    }

    /**
     * The alias class is the package name plus the icon name, e.g. icon dark in package a.b
     * becomes a.b.dark.
     */
    private ComponentName component(String name) {
        return new ComponentName(getPackageName(), getPackageName() + "." + name);
    }

    /**
     * A component left at its manifest default counts as not enabled, since only an explicit
     * ENABLED setting matches.
     */
    private boolean isEnabled(String name) {
        return getPackageManager().getComponentEnabledSetting(component(name)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    void select(String name) {
        PackageManager packageManager = getPackageManager();
        for (String other : App.getAuth().getAvailableIcons()) {
            // The chosen icon is enabled and every other available one is disabled, e.g. choosing
            // B from A, B, C disables A and C. DONT_KILL_APP keeps the running process alive while
            // the components change.
            packageManager.setComponentEnabledSetting(component(other),
                    other.equals(name) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        App.getAnalytics().trackIconChanged(name);
    }
}
