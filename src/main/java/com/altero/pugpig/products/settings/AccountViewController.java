/*
 * Settings screen that lists only account items and rebuilds that list whenever authentication
 * changes. The auth listener is keyed by this object's hashCode, added in viewDidLoad and removed
 * with the same key in viewDidUnload.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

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

        App.getAuth().addOnAuthChanged(hashCode(), message -> authChangeNotification());
    }

    public void viewDidUnload()
    {
        super.viewDidUnload();
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    /**
     * Rebuilds settingsMenu first, then tells the list fragment to refresh so it redraws from the
     * new items.
     */
    private void authChangeNotification()
    {
        setup();
        ListFragment fragment = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.settings_list);
        fragment.dataChanged();
    }
}
