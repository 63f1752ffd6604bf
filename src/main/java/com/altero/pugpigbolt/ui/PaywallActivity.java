package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

/**
 * The paywall on a screen of its own, for the story whose JSON comes in STORY_JSON. Inside it the
 * fragment draws no dim mask, and a purchase or subscription closes the screen.
 */
public class PaywallActivity extends BaseActivity {

    /**
     * Optional; without this extra the fragment is given a null story.
     */
    public static final String STORY_JSON = "STORY_JSON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Always a fresh fragment: PaywallFragment keeps its story only in a field.
        String json = getIntent().getStringExtra(STORY_JSON);
        // replace rather than add, so a fragment the system restored into android.R.id.content is
        // swapped out, not stacked.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PaywallFragment(json != null ? new Story(json) : null))
                .commitNow();
    }

    public void closeActivity() {
        finish();
    }
}
