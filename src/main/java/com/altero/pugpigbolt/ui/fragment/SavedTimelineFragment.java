/*
 * Shows the user's saved stories as a timeline that has no feed reference; the feed id and the
 * marked-up stories come from StoryManager. A SavedTimelineUpdated broadcast redraws the list. The
 * view gets the saved-area background colour and an optional themed image, and the analytics
 * screen name is built from the timeline group and an optional settings key.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimelineFragment extends TimelineFragment
{
    // region Storage

    private String settingsName;
    /**
     * Runs at the start of each onCreateView, before the base view is built. It is not saved in
     * the arguments, so it is lost when the fragment is recreated.
     */
    private Runnable onCreateViewListener;

    // endregion

    // region Getters & Setters

    public static SavedTimelineFragment create(String group, String settingsKey) {
        return create(group, settingsKey, null);
    }

    public static SavedTimelineFragment create(String group, Runnable onCreateViewListener) {
        return create(group, null, onCreateViewListener);
    }

    public static SavedTimelineFragment create(String group, String settingsKey, Runnable onCreateViewListener) {
        SavedTimelineFragment f = new SavedTimelineFragment();

        Bundle bundle = new Bundle();
        bundle.putString(TIMELINE_GROUP, group);
        // Read back in onCreate into settingsName and used only for the analytics screen name.
        bundle.putString("SETTINGS_KEY", settingsKey);

        f.setArguments(bundle);

        if ( onCreateViewListener != null ) f.setOnCreateViewListener(onCreateViewListener);

        return f;
    }

    @Override
    String getFeedId() {
        return StoryManager.getSavedFeedId();
    }

    @Override
    FeedReference getFeedReference() {
        // There is no catalog feed for saved stories, so the base class gets null.
        return null;
    }

    @Override
    String getTitle() {
        return "Saved";
    }

    // endregion

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLRewriter();
    }

    @Override
    protected JSONArray getStories() {
        return StoryManager.getMarkedUpSavedStories();
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        return new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        settingsName = getArguments() != null ? getArguments().getString("SETTINGS_KEY") : null;

        // Registered by the base class from onCreate to onDestroy.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, bundle -> updateTimeline(null));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (onCreateViewListener != null) onCreateViewListener.run();

        View v  = super.onCreateView(inflater, container, savedInstanceState);

        if ( v != null ) {
            // Show Background choices
            final BoltTheme theme = App.getTheme();
            // The colour is always set; the image view is shown only when the theme supplies an
            // image.
            v.setBackgroundColor(theme.getSaved_backgroundColour());

            Drawable backgroundImage = theme.getSaved_backgroundImage();
            if ( backgroundImage != null ) {
                ImageView imageView = v.findViewById(R.id.timeline_background_image);
                imageView.setScaleType(theme.getSaved_backgroundImageScaleType());
                imageView.setBackground(backgroundImage);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    // region Privates

    @Override
    protected String getAnalyticsScreenName() {

        String groupName = (timelineGroup != null && !timelineGroup.isEmpty()) ? timelineGroup : "UNKNOWN";
        // An empty settings key is treated the same as no key.
        String settingsName = (this.settingsName != null && !this.settingsName.isEmpty()) ? this.settingsName : null;

        // Group "news" with key "prefs" gives "/t/news/prefs", with no key "/t/news", and an empty
        // group gives "/t/UNKNOWN".
        return settingsName != null ? String.format(Locale.US, "/t/%s/%s", groupName, settingsName) : String.format(Locale.US, "/t/%s", groupName);
    }

    public void setOnCreateViewListener(Runnable runnable) {
        onCreateViewListener = runnable;
    }

    // endregion

}
