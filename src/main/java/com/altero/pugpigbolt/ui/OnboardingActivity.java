/*
 * Filters the config's help screens by the current subscriber status, then pages through them with
 * a ViewPager2. Each page fragment reads its screen from the activity's screens list by index.
 * Pages call back into next and skip; next advances or, on the last page, finishes. The exits
 * shown here all go through finish, which stores SHOWN_KEY and sets RESULT_OK. With no applicable
 * screen the activity finishes at once and still marks onboarding as shown.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The config's help screens that apply to the reader's subscriber status, one page each; a
 * timeline_select page lets the reader choose the timelines of the set it names. Once the screen
 * has closed (completed, skipped or left), hasShownOnboarding() is true.
 */
public class OnboardingActivity extends BaseActivity {

    /**
     * Preference key of the flag read by hasShownOnboarding; the code here only ever sets it to
     * true.
     */
    private static final String SHOWN_KEY = "com.altero.pugpigbolt.ui.OnboardingActivity.shown";

    ActivityOnboardingBinding binding;
    /**
     * Holds only the screens whose conditions include the status read in onCreate, in config
     * order.
     */
    final List<BoltConfig.HelpScreen> screens = new ArrayList<>();

    public static boolean hasShownOnboarding() {
        return App.getSharedPreferences().getBoolean(SHOWN_KEY, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Auth.VagueAuthState status = App.getAuth().subscriberStatus();
        for (BoltConfig.HelpScreen screen : App.getConfig().helpScreens) {
            if (screen.conditions.contains(status)) screens.add(screen);
        }
        // binding stays null on this path, which onResume checks.
        if (screens.isEmpty()) {
            finish();
            return;
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);
        binding.setTheme(App.getTheme());
        binding.getRoot().setBackgroundColor(App.getTheme().getTimeline_backgroundColour());
        binding.onboardingPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Bundle args = new Bundle();
                args.putInt(PageFragment.INDEX, position);
                PageFragment page = new PageFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getItemCount() {
                return screens.size();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (binding != null) {
            // Reports the name of the page currently in view.
            App.getAnalytics().setScreen(this, "/Onboarding/" + screens.get(binding.onboardingPager.getCurrentItem()).name, null, null);
        }
    }

    void next(int index) {
        // e.g. with 3 screens, next(0) and next(1) animate forward, while next(2) records
        // completion for the last screen and finishes.
        if (index + 1 < screens.size()) {
            binding.onboardingPager.setCurrentItem(index + 1, true);
        } else {
            App.getAnalytics().trackOnboardingCompleted(screens.get(index).name);
            finish();
        }
    }

    void skip(int index) {
        App.getAnalytics().trackOnboardingSkipped(screens.get(index).name);
        finish();
    }

    @Override
    public void finish() {
        // apply() writes to disk asynchronously, but hasShownOnboarding sees the new value in
        // memory at once.
        App.getSharedPreferences().edit().putBoolean(SHOWN_KEY, true).apply();
        setResult(RESULT_OK);
        super.finish();
    }

    /** One help screen: its title and text (strings "onboarding_<name>_title" and "_message"). */
    public static class PageFragment extends Fragment {
        static final String INDEX = "INDEX";

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            OnboardingActivity activity = (OnboardingActivity) requireActivity();
            int index = requireArguments().getInt(INDEX);
            // The index in the arguments is looked up in the activity's list, which must be filled
            // before any page is created.
            BoltConfig.HelpScreen screen = activity.screens.get(index);

            FragmentOnboardingBinding page = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);
            page.setTheme(App.getTheme());
            // A missing title falls back to the screen name; a missing message hides the message
            // view.
            page.onboardingTitle.setText(text(screen.name, "title", screen.name));
            page.onboardingMessage.setText(text(screen.name, "message", ""));
            page.onboardingMessage.setVisibility(TextUtils.isEmpty(page.onboardingMessage.getText()) ? View.GONE : View.VISIBLE);

            // The timeline set is looked up by the screen's own name, so a timeline_select screen
            // shows options only when a set of that name exists. Here each saved change is tracked
            // as it happens, whereas FeedSelectActivity tracks once on finish.
            BoltConfig.TimelineSet set = App.getConfig().timelineSets.get(screen.name);
            if (screen.type == BoltConfig.HelpScreen.Type.timeline_select && set != null) {
                page.onboardingOptions.addView(FeedSelectActivity.optionsView(activity, screen.name, set,
                        () -> App.getAnalytics().trackTimelineSetChosen(screen.name)));
            }

            page.onboardingAction.setVisibility(screen.hasAction ? View.VISIBLE : View.GONE);
            // The action button always gets a label but is shown only when hasAction is set.
            page.onboardingAction.setText(text(screen.name, "action", StringUtils.getLocalisableString(R.string.onboarding_action)));
            page.onboardingAction.setOnClickListener(v -> {
                App.getAnalytics().trackOnboardingActionTapped(screen.name);
                // The action URL is optional. With or without it, the tap then moves on as Next
                // does, which can finish the screen.
                String link = text(screen.name, "action_url", "");
                if (!TextUtils.isEmpty(link)) App.handleDeepLink(activity, android.net.Uri.parse(link), false);
                activity.next(index);
            });

            page.onboardingSkip.setVisibility(screen.hasSkip ? View.VISIBLE : View.GONE);
            page.onboardingSkip.setText(StringUtils.getLocalisableString(R.string.onboarding_skip));
            page.onboardingSkip.setOnClickListener(v -> activity.skip(index));

            // The last page's button reads Done instead of Next; both call next, which finishes on
            // the last index.
            boolean last = index == activity.screens.size() - 1;
            page.onboardingNext.setText(StringUtils.getLocalisableString(last ? R.string.onboarding_done : R.string.onboarding_next));
            page.onboardingNext.setOnClickListener(v -> activity.next(index));
            return page.getRoot();
        }

        /**
         * Looks up onboarding_<screen>_<part>, e.g. part action_url of screen welcome becomes
         * onboarding_welcome_action_url. Returns fallback when the string is empty or missing.
         */
        private static String text(String screen, String part, String fallback) {
            String value = StringUtils.getNamedLocalisableString("onboarding_" + screen + "_" + part);
            return TextUtils.isEmpty(value) ? fallback : value;
        }
    }
}
