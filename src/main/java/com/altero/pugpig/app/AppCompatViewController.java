package com.altero.pugpig.app;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * Base of the older library's screens: sets the layout given to the constructor, then runs init()
 * and viewDidLoad(); viewDidUnload() runs when the screen is destroyed. It extends the app's
 * BaseActivity, so these screens count as the foreground activity.
 */
public abstract class AppCompatViewController extends BaseActivity {

    public interface OnBackPressedHandler {
        boolean hasHandledBackPress();
    }

    private final int layoutRes;

    public AppCompatViewController() {
        // A zero layout means onCreate sets no content view, so the subclass sets its own.
        this(0);
    }

    public AppCompatViewController(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutRes != 0) {
            setContentView(layoutRes);
        }
        // init() runs before viewDidLoad(), and both run after the content view is set, so both
        // can look up its views.
        init();
        viewDidLoad();
    }

    @Override
    protected void onDestroy() {
        // viewDidUnload() runs before the base class's own teardown.
        viewDidUnload();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached only for changes the activity declares it handles itself; other changes recreate
        // the activity instead.
        willRotateToInterfaceOrientation(newConfig.orientation);
    }

    public void init() {
    }

    public void viewDidLoad() {
    }

    public void viewDidUnload() {
    }

    public void willRotateToInterfaceOrientation(int orientation) {
    }

    /** A back press goes to the handler first; the default back handling runs only when it declines. */
    public void setOnBackPressedHandler(OnBackPressedHandler handler) {
        // Each call adds another callback tied to this activity's lifecycle; the one added last
        // gets the back press first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!handler.hasHandledBackPress()) {
                    // Disabled while re-dispatching so the press falls through to earlier
                    // callbacks or the default action instead of returning here, then re-enabled
                    // for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }
}
