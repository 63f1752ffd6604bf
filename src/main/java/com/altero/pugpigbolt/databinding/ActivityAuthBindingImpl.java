// Written by hand as the data-binding compiler would generate it for res/layout/activity_auth.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivityAuthBindingImpl extends ActivityAuthBinding {
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Ids map to slots 1 to 10 in field order, from auth_logo at 1 to auth_cancel at 10. The
        // private constructor reads the same indices, so both lists must change together.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.auth_logo, 1);
        sViewsWithIds.put(R.id.auth_title, 2);
        sViewsWithIds.put(R.id.auth_subtitle, 3);
        sViewsWithIds.put(R.id.auth_fields, 4);
        sViewsWithIds.put(R.id.auth_message, 5);
        sViewsWithIds.put(R.id.auth_submit, 6);
        sViewsWithIds.put(R.id.auth_forgotten, 7);
        sViewsWithIds.put(R.id.auth_helpheading, 8);
        sViewsWithIds.put(R.id.auth_needhelp, 9);
        sViewsWithIds.put(R.id.auth_cancel, 10);
    }

    public ActivityAuthBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots are needed because the indices start at 1 and slot 0 is unused here. An id
        // that is listed but absent from the inflated tree leaves its slot null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
    }

    /**
     * Slot 1 is cast to ImageView and slot 4 to LinearLayout. A layout that changes the class of
     * either view fails here with a ClassCastException.
     */
    private ActivityAuthBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            (ImageView) bindings[1],
            (TextView) bindings[2],
            (TextView) bindings[3],
            (LinearLayout) bindings[4],
            (TextView) bindings[5],
            (Button) bindings[6],
            (TextView) bindings[7],
            (TextView) bindings[8],
            (TextView) bindings[9],
            (Button) bindings[10]);
    }

    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        // Records the theme only; this call updates no view.
        this.mTheme = theme;
    }
}
