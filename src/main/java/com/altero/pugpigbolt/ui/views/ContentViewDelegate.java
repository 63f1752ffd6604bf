package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

/**
 * What a ContentView asks of the fragment that holds it.
 */
public interface ContentViewDelegate {
    /**
     * ContentPdfLayout calls this once all its pages have loaded or failed, or at once when it has
     * no url.
     */
    void onContentReady();

    /** The hosting ContentActivity, or null while the fragment is not attached. */
    ContentActivity contentActivity();

    ContentFragment contentFragment();

    void showAppbar(boolean show);
}
