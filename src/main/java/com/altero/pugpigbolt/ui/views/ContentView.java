package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.Story;

/**
 * A view that shows one story's content (web page or PDF pages) inside a ContentFragment.
 * Implementations are Views.
 */
public interface ContentView {
    void setDelegate(ContentViewDelegate delegate);

    /**
     * isResourceIntensive may be ignored. ContentPdfLayout does.
     */
    void setContentUrl(String url, boolean isResourceIntensive);

    /**
     * Either url may be empty. ContentPdfLayout then shows only the other one.
     */
    void setSpreadContentUrls(String leftUrl, String rightUrl);

    void setStory(Story story);

    void setSpreadStories(Story leftStory, Story rightStory);

    void onVisibilityChanged(boolean visible);

    void onAuthChanged();

    void onResume();

    void onPause();

    /**
     * ContentPdfLayout drops pending results and its delegate here.
     */
    void onDestroy();
}
