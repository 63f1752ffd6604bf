package com.altero.pugpig.products.settings;

/** What the settings list asks of its activity: the menu, and what to do with a chosen row. */
public interface Callbacks {
    SettingsMenu menuItems();

    /**
     * id is the chosen row's SettingsMenu.Item id.
     */
    void onItemSelected(String id);
}
