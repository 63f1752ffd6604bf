// Written by hand as the data-binding compiler would generate it for res/layout/activity_custom_settings.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding {
    /**
     * Passes the root straight to the base class without calling mapBindings, since no child views
     * are looked up. The 0 local fields means nothing is observed.
     */
    public ActivityCustomSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Keeps the theme in mTheme and changes no view.
        this.mTheme = theme;
    }
}
