/*
 * Hosts a single settings detail page as its own screen. onCreate builds the fragment named by the
 * "item_id" extra, themes the background, and sets the toolbar title from the "Title" extra. On
 * phones the toolbar's back icon closes the screen; on tablets the toolbar is hidden.
 * Configuration changes resize the container around the system bars.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpigbolt.R;

public class DetailViewController extends AppCompatViewController
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

        // A restored instance (after rotation or a return from background) is finished at once;
        // the rest of onCreate still runs, but no fragment is added.
        if (savedInstanceState != null) {
            // Handle rotations/backgrounds
            finish();
        }
        setContentView(R.layout.settings_detail);

        _container = findViewById(R.id.container);

        if (savedInstanceState == null)
        {
            String itemID = getIntent().getStringExtra("item_id");
            // The fragment depends only on the "item_id" extra, so callers must set it when
            // starting this screen.
            Fragment fragment = FragmentHelper.createFragment(itemID);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_detail_container, fragment);
            transaction.commit();
        }

        PPTheme currentTheme = PPTheme.currentTheme();

        View contentView = findViewById(R.id.settings_detail_container);
        if (contentView != null) {
            // The root view is coloured as well, so areas outside the detail container match the
            // settings background.
            contentView.setBackgroundColor(currentTheme.settingsBackgroundColor());
            contentView.getRootView().setBackgroundColor(currentTheme.settingsBackgroundColor());
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this._title = extras.getString("Title");
        }

        _toolbar = findViewById(R.id.settings_toolbar);
        if (_title != null)
        {
            _toolbar.setTitle(_title);
        }

        // Set up the menu handler
        if (_toolbar != null)
        {
            // On tablets the toolbar is hidden and gets no delegate, so the back icon is only
            // handled on phones.
            if (PPTheme.isTablet())
            {
                _toolbar.setVisibility(View.GONE);
            }
            else
            {
                _toolbar.setDelegate(new PPToolbarDelegate()
                                     {
                                         @Override
                                         public boolean handleIconClick(String id)
                                         {
                                             boolean handled = false;

                                             // Only the "back" icon is handled; any other id
                                             // returns false.
                                             switch (id) {
                                                 case "back":
                                                     finish();
                                                     handled = true;
                                                     break;
                                             }
                                             return handled;
                                         }
                                     }
                );
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the container clear of the system bars for the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
    }

    public String title() {
        return _title;
    }

    private View _container;

    private String _title;
    private PPToolbar _toolbar = null;
}
