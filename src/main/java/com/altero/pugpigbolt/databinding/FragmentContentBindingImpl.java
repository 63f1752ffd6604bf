// Written by hand as the data-binding compiler would generate it for res/layout/fragment_content.xml.
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewStubProxy;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Finds the content stub, the advert, paywall banner and paywall frames, and the loading mask by
 * id in one pass, and stores a theme on request.
 */
public class FragmentContentBindingImpl extends FragmentContentBinding {
    /**
     * Slots per id: content_container 1, advert_container 2, paywall_banner_container 3,
     * paywall_container 4, loading_mask 5. R.id.loading_mask sits at slot 4 in
     * FragmentTimelinegroupBindingImpl, because each class has its own map.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Filled once per class load. With the highest slot at 5, the array needs 6 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.content_container, 1);
        sViewsWithIds.put(R.id.advert_container, 2);
        sViewsWithIds.put(R.id.paywall_banner_container, 3);
        sViewsWithIds.put(R.id.paywall_container, 4);
        sViewsWithIds.put(R.id.loading_mask, 5);
    }

    /**
     * Walks root once with mapBindings and passes the array to the private constructor.
     */
    public FragmentContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    /**
     * Slot 1 must be a ViewStub, which is wrapped in a new ViewStubProxy. Slots 2 to 4 are cast to
     * FrameLayout, and slot 5 is passed as a plain View, so any view type is accepted there.
     */
    private FragmentContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
            new ViewStubProxy((ViewStub) bindings[1]),
            (FrameLayout) bindings[2],
            (FrameLayout) bindings[3],
            (FrameLayout) bindings[4],
            (View) bindings[5]);
    }

    /**
     * Stores the theme, null included. No view is updated and no rebind is requested by this
     * method.
     */
    @Override
    public void setTheme(@Nullable BoltTheme theme) {
        this.mTheme = theme;
    }
}
