/*
 * Maps Android layout resource ids to the data-binding classes for this app's layouts.
 * getDataBinder first translates a resource id through INTERNAL_LAYOUT_ID_LOOKUP into a small
 * local constant. It then compares the root view's tag string with the expected tag to choose the
 * binding class, and activity_subscribe has three variants: default, landscape and sw600dp.
 * getLayoutId goes the other way, from tag to resource id, and convertBrIdToString maps binding
 * variable ids to names. The lookup tables are static, are filled once when their class loads, and
 * are never changed afterwards.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityExternalTabBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingLandImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingSw600dpImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * The local constants start at 1 because SparseIntArray.get returns 0 for a missing key. Each
     * getDataBinder overload relies on 0 meaning "not a layout handled here", so every constant
     * must stay positive and distinct.
     */
    private static final int LAYOUT_ACTIVITYANALYTICSCONSENT = 1;

    private static final int LAYOUT_ACTIVITYAUDIOPLAYER = 2;

    private static final int LAYOUT_ACTIVITYAUTH = 3;

    private static final int LAYOUT_ACTIVITYCONTENT = 4;

    private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 5;

    private static final int LAYOUT_ACTIVITYEXTERNALTAB = 6;

    private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 7;

    private static final int LAYOUT_ACTIVITYONBOARDING = 8;

    private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 9;

    private static final int LAYOUT_ACTIVITYSETTINGSCONTENT = 10;

    private static final int LAYOUT_ACTIVITYSUBSETTING = 11;

    /**
     * One constant covers all three activity_subscribe variants, because they share the single
     * resource id R.layout.activity_subscribe.
     */
    private static final int LAYOUT_ACTIVITYSUBSCRIBE = 12;

    private static final int LAYOUT_ACTIVITYTABCONTAINER = 13;

    private static final int LAYOUT_FRAGMENTCONTENT = 14;

    private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 15;

    private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 16;

    private static final int LAYOUT_FRAGMENTONBOARDING = 17;

    private static final int LAYOUT_FRAGMENTPAYWALL = 18;

    private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 19;

    private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 20;

    private static final int LAYOUT_FRAGMENTWEBVIEW = 21;

    private static final int LAYOUT_VIEWSETTINGSBANNER = 22;

    /**
     * Keys are R.layout resource ids and values are the local constants above. The initial
     * capacity of 22 matches the 22 constants.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(22);

    static {
        // Each resource id appears once. The landscape and sw600dp subscribe layouts have no
        // entries of their own, so the tag check in getDataBinder chooses between them later.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_analytics_consent, LAYOUT_ACTIVITYANALYTICSCONSENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, LAYOUT_ACTIVITYAUDIOPLAYER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth, LAYOUT_ACTIVITYAUTH);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_external_tab, LAYOUT_ACTIVITYEXTERNALTAB);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_content, LAYOUT_ACTIVITYSETTINGSCONTENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sub_setting, LAYOUT_ACTIVITYSUBSETTING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_banner, LAYOUT_VIEWSETTINGSBANNER);
    }

    /**
     * Builds the binding for a layout with a single root view. An id missing from the table
     * returns null, so the caller can look elsewhere. A known id with an untagged root throws
     * RuntimeException, and a tag that does not match the expected one throws
     * IllegalArgumentException.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For an unknown resource id this gives 0, which skips the tag check and goes straight to
        // the null return.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag is checked only after the id is known, so views from other layouts are never
            // required to carry a tag.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts exactly the tag strings listed for that layout, in the form
            // folder/name_0, and builds the matching binding class from the component and view.
            // Any other tag fails loudly rather than binding the view to the wrong class.
            switch (localizedLayoutId) {
                case LAYOUT_ACTIVITYANALYTICSCONSENT: {
                    if ("layout/activity_analytics_consent_0".equals(tag)) {
                        return new ActivityAnalyticsConsentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_analytics_consent is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYAUDIOPLAYER: {
                    if ("layout/activity_audio_player_0".equals(tag)) {
                        return new ActivityAudioPlayerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_audio_player is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYAUTH: {
                    if ("layout/activity_auth_0".equals(tag)) {
                        return new ActivityAuthBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_auth is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYCONTENT: {
                    if ("layout/activity_content_0".equals(tag)) {
                        return new ActivityContentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_content is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYCUSTOMSETTINGS: {
                    if ("layout/activity_custom_settings_0".equals(tag)) {
                        return new ActivityCustomSettingsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_custom_settings is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYEXTERNALTAB: {
                    if ("layout/activity_external_tab_0".equals(tag)) {
                        return new ActivityExternalTabBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_external_tab is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYIMAGEGALLERY: {
                    if ("layout/activity_image_gallery_0".equals(tag)) {
                        return new ActivityImageGalleryBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_image_gallery is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYONBOARDING: {
                    if ("layout/activity_onboarding_0".equals(tag)) {
                        return new ActivityOnboardingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYSAVEDTIMELINE: {
                    if ("layout/activity_saved_timeline_0".equals(tag)) {
                        return new ActivitySavedTimelineBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_saved_timeline is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYSETTINGSCONTENT: {
                    if ("layout/activity_settings_content_0".equals(tag)) {
                        return new ActivitySettingsContentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_settings_content is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYSUBSETTING: {
                    if ("layout/activity_sub_setting_0".equals(tag)) {
                        return new ActivitySubSettingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_sub_setting is invalid. Received: " + tag);
                }
                // The three subscribe tags are tested in turn, and the first match decides the
                // class. Because the tags differ, the order does not change the result:
                // "layout-sw600dp/activity_subscribe_0" fails the first two tests and builds the
                // sw600dp binding.
                case LAYOUT_ACTIVITYSUBSCRIBE: {
                    if ("layout-land/activity_subscribe_0".equals(tag)) {
                        return new ActivitySubscribeBindingLandImpl(component, view);
                    }
                    if ("layout/activity_subscribe_0".equals(tag)) {
                        return new ActivitySubscribeBindingImpl(component, view);
                    }
                    if ("layout-sw600dp/activity_subscribe_0".equals(tag)) {
                        return new ActivitySubscribeBindingSw600dpImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
                }
                case LAYOUT_ACTIVITYTABCONTAINER: {
                    if ("layout/activity_tabcontainer_0".equals(tag)) {
                        return new ActivityTabcontainerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_tabcontainer is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTCONTENT: {
                    if ("layout/fragment_content_0".equals(tag)) {
                        return new FragmentContentBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTGALLERYIMAGE: {
                    if ("layout/fragment_gallery_image_0".equals(tag)) {
                        return new FragmentGalleryImageBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_gallery_image is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: {
                    if ("layout/fragment_metered_paywall_banner_0".equals(tag)) {
                        return new FragmentMeteredPaywallBannerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_metered_paywall_banner is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTONBOARDING: {
                    if ("layout/fragment_onboarding_0".equals(tag)) {
                        return new FragmentOnboardingBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTPAYWALL: {
                    if ("layout/fragment_paywall_0".equals(tag)) {
                        return new FragmentPaywallBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_paywall is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTSTOREFRONTGROUP: {
                    if ("layout/fragment_storefrontgroup_0".equals(tag)) {
                        return new FragmentStorefrontgroupBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_storefrontgroup is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTTIMELINEGROUP: {
                    if ("layout/fragment_timelinegroup_0".equals(tag)) {
                        return new FragmentTimelinegroupBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTWEBVIEW: {
                    if ("layout/fragment_webview_0".equals(tag)) {
                        return new FragmentWebviewBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
                }
                case LAYOUT_VIEWSETTINGSBANNER: {
                    if ("layout/view_settings_banner_0".equals(tag)) {
                        return new ViewSettingsBannerBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for view_settings_banner is invalid. Received: " + tag);
                }
            }
        }
        // Reached only when the resource id is not in INTERNAL_LAYOUT_ID_LOOKUP; every known
        // constant either returns or throws in its case.
        return null;
    }

    /**
     * Handles layouts that have several root views. No layout here has a case in this overload, so
     * it returns null for every input unless it throws.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array returns early, before views[0] is read.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // Only the first view's tag is checked, and only to require that it exists; its value
            // is not compared with anything.
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    /**
     * Reverse lookup from a root-view tag to its resource id. A null tag or an unknown tag both
     * give 0, the same "not found" value used by the forward table.
     */
    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The result is checked for null before unboxing, so a missing key returns 0 instead of
        // throwing NullPointerException.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    /**
     * Returns "_all" for 0 and "theme" for 1. Any other id returns null, because SparseArray.get
     * gives null for a missing key.
     */
    @Override
    public String convertBrIdToString(int localId) {
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    /**
     * Returns a new one-element list holding a fresh instance of the library's base-adapters
     * mapper on each call, so this mapper declares that one mapper as its dependency.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holder class: its map is built the first time sKeys is read, which is the first getLayoutId
     * call with a non-null tag, not when the outer class loads.
     */
    private static class InnerLayoutIdLookup {
        /**
         * Capacity 24 covers the 22 layouts plus the two extra activity_subscribe tags.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(24);

        static {
            sKeys.put("layout/activity_analytics_consent_0", R.layout.activity_analytics_consent);
            sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
            sKeys.put("layout/activity_auth_0", R.layout.activity_auth);
            sKeys.put("layout/activity_content_0", R.layout.activity_content);
            sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
            sKeys.put("layout/activity_external_tab_0", R.layout.activity_external_tab);
            sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
            sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
            sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
            sKeys.put("layout/activity_settings_content_0", R.layout.activity_settings_content);
            sKeys.put("layout/activity_sub_setting_0", R.layout.activity_sub_setting);
            // These three tags all map to the same resource id, so this map is not one-to-one.
            // Looking up an id from any subscribe tag gives R.layout.activity_subscribe, and only
            // the tag check in getDataBinder tells the variants apart.
            sKeys.put("layout-land/activity_subscribe_0", R.layout.activity_subscribe);
            sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
            sKeys.put("layout-sw600dp/activity_subscribe_0", R.layout.activity_subscribe);
            sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
            sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
            sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
            sKeys.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
            sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
            sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
            sKeys.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
            sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
            sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
            sKeys.put("layout/view_settings_banner_0", R.layout.view_settings_banner);
        }
    }

    /**
     * Holder for the binding variable id-to-name table that convertBrIdToString reads. It holds
     * ids 0 and 1 only.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(2);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "theme");
        }
    }
}
