/*
 * A settings row whose label is looked up by id inside its inflated layout.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

/** A row of the settings list (layout settings_list_item). */
public class SettingsListItem extends LinearLayout {
    public SettingsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The label is looked up again on each call, and the result is null when the layout lacks that
     * id.
     */
    public TextView textLabel() {
        return findViewById(R.id.settings_text_label);
    }
}
