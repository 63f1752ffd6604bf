package com.altero.pugpigbolt.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.altero.pugpigbolt.App;

/**
 * Base of the app's screens: applies the bundle's preferred locale and the portrait lock before
 * the content is built, and keeps App.foregroundActivity() pointing at the resumed screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept ahead of super.onCreate: placed after it, the content and any restored fragments
        // would be built before the locale and orientation take effect.
        App.setLocaleForActivity(this);
        if (App.isPortraitLocked()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume, so foregroundActivity() names this screen from its resume
        // until its pause.
        App.setForegroundActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Another screen of the app sets itself in its own onResume; cleared only if still this one.
        if (App.foregroundActivity() == this) {
            App.setForegroundActivity(null);
        }
    }

    /** For screens without a layout of their own: a settings-themed toolbar with Up over the content. */
    protected void setContentWithToolbar(View content, String title) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(App.getTheme().getSettings_toolbar_backgroundColour());
        toolbar.setTitleTextColor(App.getTheme().getSettings_toolbar_tintColour());
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the content take all the height the toolbar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tinted last because the Up icon only appears once Up is enabled above; with no icon
        // nothing is tinted.
        if (toolbar.getNavigationIcon() != null) toolbar.getNavigationIcon().setTint(App.getTheme().getSettings_toolbar_tintColour());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves as Back and returns to the previous screen.
        onBackPressed();
        return true;
    }
}
