package com.altero.pugpig.products.settings;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;

public class AccountViewController extends SettingsViewController
{
    public void init()
    {
        super.init();
    }

    @Override
    void setup()
    {
        settingsMenu.clear();
        addAccountItems(settingsMenu);
    }

    public void viewDidLoad()
    {
        super.viewDidLoad();

        // Rebuilds the menu whenever authorisation changes, because the account items depend on
        // it.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    public void viewDidUnload()
    {
        super.viewDidUnload();
        // Removed here to match the registration in viewDidLoad, so the observer does not outlive
        // the view.
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    private void authChangeNotification()
    {
        setup();
        // Assumes the list fragment is present in settings_list; if it is not, this throws
        // NullPointerException.
        ListFragment fragment = (ListFragment)this.getSupportFragmentManager().X(R.id.settings_list);
        fragment.dataChanged();
    }
}
