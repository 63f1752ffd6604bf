// Written by hand as the data-binding compiler would generate it for res/layout/activity_custom_settings.xml.
package com.altero.pugpigbolt.databinding;

import android.view.View;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Binds a layout that exposes no views by id, so only the root and the theme variable can be
 * reached.
 */
public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
    @Nullable
    protected BoltTheme mTheme;

    /**
     * Takes no view arguments; the root is held by the base class.
     */
    protected ActivityCustomSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setTheme(@Nullable BoltTheme theme);
}
