/*
 * Builds the banner from a Story passed through its arguments as JSON, so the fragment can be
 * re-created from its bundle alone. Each time onCreateView builds the view, it records a meter
 * display along with the paywall's total meter. The button records a tap, then chooses between
 * SubscribeActivity and the auth login intent at the moment of the tap.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Banner over a protected story that the meter still lets the reader open: it says so, and its
 * button leads to the subscription screen, or to sign-in where no store subscription is offered.
 */
public class MeteredPaywallBannerFragment extends Fragment {

    private static final String STORY_JSON = "STORY_JSON";

    public static MeteredPaywallBannerFragment create(Story story) {
        MeteredPaywallBannerFragment fragment = new MeteredPaywallBannerFragment();
        Bundle args = new Bundle();
        // Stored as the story's JSON string; a null story stays null and is read back as null in
        // onCreateView.
        args.putString(STORY_JSON, story != null ? story.toString() : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String json = getArguments() != null ? getArguments().getString(STORY_JSON) : null;
        // A new Story is parsed on each view creation, and both the click handler and the display
        // tracking use this copy.
        Story story = json != null ? new Story(json) : null;

        FragmentMeteredPaywallBannerBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, container, false);
        binding.setTheme(App.getTheme());
        binding.meteredBannerMessage.setText(StringUtils.getLocalisableString(R.string.metered_paywall_banner_message));
        binding.meteredBannerAction.setText(StringUtils.getLocalisableString(R.string.metered_paywall_banner_action));
        binding.meteredBannerAction.setOnClickListener(v -> {
            App.getAnalytics().trackMeterDisplayTapped(story);
            // Decided when the button is tapped, so it follows the reader's eligibility at that
            // moment rather than when the banner was built.
            Intent intent = App.getAuth().isEligibleForStoreSubscriptionPurchase()
                    ? new Intent(requireContext(), SubscribeActivity.class)
                    : App.getAuth().getLoginIntent(requireContext());
            // A null intent means the tap only sends its analytics event.
            if (intent != null) startActivity(intent);
        });

        BoltConfig.Paywall paywall = App.getConfig().paywall;
        // The total is 0 unless the paywall's parameters are the metered kind.
        int total = paywall.parameters instanceof BoltConfig.Paywall.MeteredPaywallParameters
                ? ((BoltConfig.Paywall.MeteredPaywallParameters) paywall.parameters).totalMeter : 0;
        // Tracked in onCreateView, so the event is sent again whenever the fragment's view is
        // rebuilt.
        App.getAnalytics().trackMeteredDisplayShown(story, total);
        return binding.getRoot();
    }
}
