/*
 * Robolectric tests, run under Host.Runner, on three view-layer rules. The subscribe screen is
 * inflated under portrait, landscape and sw600dp qualifiers, and each must yield its own generated
 * binding class with the same starting view states. The app's DataBinderMapperImpl must reject a
 * root view passed with another layout's id, and must give null for a layout without bindings.
 * ViewPager2SwipeCallback must turn page selections into left or right swipes only while the user
 * drags.
 */
package com.altero.pugpigbolt.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.DataBinderMapperImpl;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingLandImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingSw600dpImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.server.Host;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Layout variants chosen through the app's binding mapper, and the rules the views rest on. */
@RunWith(Host.Runner.class)
public class UiBindingTest {

    /**
     * Sets the qualifiers for the whole Robolectric environment before inflating, so the matching
     * layout folder is picked. The theme wrapper lets the layout's theme attributes resolve, and
     * the detached FrameLayout parent gives the root its layout params without attaching it.
     */
    private static ActivitySubscribeBinding inflateSubscribe(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BoltMaterialComponents);
        return DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.activity_subscribe, new FrameLayout(context), false);
    }

    @Test
    public void subscribeLayoutVariantsGetTheirOwnBindingsWithEveryView() {
        // Each call changes the qualifiers before inflating, so the three bindings come from the
        // plain, land and sw600dp layouts in turn.
        ActivitySubscribeBinding portrait = inflateSubscribe("port");
        ActivitySubscribeBinding landscape = inflateSubscribe("land");
        ActivitySubscribeBinding tablet = inflateSubscribe("sw600dp-port");
        assertEquals(ActivitySubscribeBindingImpl.class, portrait.getClass());
        assertEquals(ActivitySubscribeBindingLandImpl.class, landscape.getClass());
        assertEquals(ActivitySubscribeBindingSw600dpImpl.class, tablet.getClass());
        // Every variant must start the same way: subtitle and subscribed button hidden, no option
        // rows yet, and the toggle, feature, cancel button and notes bound to views.
        for (ActivitySubscribeBinding binding : new ActivitySubscribeBinding[]{portrait, landscape, tablet}) {
            assertEquals(View.GONE, binding.subscribeSubtitle.getVisibility());
            assertEquals(View.GONE, binding.subscriptionSubscribedButton.getVisibility());
            assertTrue(binding.subscriptionOptions.getChildCount() == 0 && binding.subscribeToggle != null
                    && binding.subscribeFeature != null && binding.subscribeCancelbutton != null && binding.subscribeNotes != null);
        }
    }

    @Test
    public void mapperRefusesAViewOfAnotherLayout() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_paywall, null);
        try {
            new DataBinderMapperImpl().getDataBinder(null, root, R.layout.fragment_content);
            fail("a paywall view bound as content");
        } catch (IllegalArgumentException expected) {
        }
        assertNull("plain layouts are not binding layouts", new DataBinderMapperImpl().getDataBinder(null, root, R.layout.fragment_storefront));
    }

    @Test
    public void swipeCallbackReportsOnlyDraggedPagesWithTheirDirection() {
        List<String> swipes = new ArrayList<>();
        ViewPager2SwipeCallback callback = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSwipeLeft(int from, int to) { swipes.add("left " + from + ">" + to); }

            @Override
            public void onPageSwipeRight(int from, int to) { swipes.add("right " + from + ">" + to); }
        };
        // Traced: selecting 2 with no drag only moves the current page. The drag then selects 3,
        // reported as left 2>3 because the index grew. Idle ends that drag, and the next drag's
        // selection of 1 is reported as right 3>1.
        callback.onPageSelected(0);
        callback.onPageSelected(2); // a tab tap: no drag
        callback.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_DRAGGING);
        callback.onPageSelected(3);
        callback.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_IDLE);
        callback.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_DRAGGING);
        callback.onPageSelected(1);
        assertEquals(List.of("left 2>3", "right 3>1"), swipes);
    }
}
