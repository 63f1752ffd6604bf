/*
 * Shows a paywall for one story, built with data binding, with buttons for a single-story
 * purchase, a store subscription, a third-party sign-in link and cancel. bindView re-evaluates
 * every section from the current App.getAuth state. It runs when the view is created, on each
 * resume, and whenever auth changes, through a listener keyed by hashCode that onDestroy removes.
 * closeActivity calls PaywallActivity.closeActivity when the fragment is hosted there and finish
 * on any other host; other hosts also get a mask colour behind the paywall.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentPaywallBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;

public class PaywallFragment extends Fragment
{
    // region Storage

    private Story story;

    private FragmentPaywallBinding binding;

    // endregion

    // region Lifecycle

    public PaywallFragment() {}

    /**
     * The story is kept only in this field, not in the arguments, so a fragment recreated through
     * the no-argument constructor has no story.
     */
    public PaywallFragment(Story story)
    {
        this.story = story;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_paywall, container, false);
        binding.setTheme(App.getTheme());

        // Blank until bindPurchaseOptions finds a price and sets the real label.
        binding.paywallPurchaseButton.setText("");

        binding.paywallSubscribeButton.setText(StringUtils.getLocalisableString(R.string.paywall_subscribe));

        String thirdPartyLoginText = StringUtils.getLocalisableString(R.string.paywall_already_subscribed_third_party_login);
        App.DeepLinkSource source = new App.DeepLinkSource("Paywall", story);
        Context context = getContext();
        if (context != null)
        {
            // Turns markdown links into clickable spans that follow app link behaviour. Without a
            // context the text is not set, but visibility is still handled in
            // bindAlreadySubscribed.
            binding.paywallAlreadySubscribed.setText(MarkdownLinkParser.spannedStringFromMarkdownString(
                    context, source, thirdPartyLoginText,
                    MarkdownLinkParser.LinkBehaviour.app,
                    App.getTheme().getPaywall_already_subscribed_linkColour()));
        }

        // Without this movement method the link spans would not respond to taps.
        binding.paywallAlreadySubscribed.setMovementMethod(LinkMovementMethod.getInstance());

        binding.paywallCancelButton.setText(StringUtils.getLocalisableString(R.string.paywall_cancel));
        if ( !(getActivity() instanceof  PaywallActivity) ) binding.paywallBackground.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.fullscreen_mask_color, null));

        // A background tap closes the paywall without the dismissal analytics event that the
        // cancel button sends.
        binding.paywallBackground.setOnClickListener(v -> closeActivity());
        binding.paywallCancelButton.setOnClickListener(v -> {
            App.getAnalytics().trackPaywallDismissed(story);
            closeActivity();
        });

        bindView();

        // Keyed by hashCode so that onDestroy can remove this same listener.
        App.getAuth().addOnAuthChanged(hashCode(), auth -> bindView());

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on resume picks up auth or store state that changed while the fragment was
        // paused.
        bindView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        App.getAuth().removeOnAuthChanged(hashCode());
    }

    // endregion

    // region Privates

    private void bindView() {
        bindIntro();
        bindMessage();

        bindAlreadySubscribed();

        bindPurchaseOptions();
        bindSubscriptionOptions();
    }

    private void bindIntro() {
        Auth auth = App.getAuth();
        // The upgrade introduction is shown only when auth exists, no third-party subscription is
        // active, and an upgrade is available.
        boolean isUpgrading = auth != null && !auth.isThirdPartySubscriptionActive() && auth.isSubscriptionUpgradeAvailable();
        binding.paywallIntroduction.setText(StringUtils.getLocalisableString(isUpgrading ? R.string.paywall_upgrade_introduction : R.string.paywall_introduction));
    }

    private void bindMessage() {
        Auth auth = App.getAuth();
        // Prefers the upgrade message and falls back to subscriptionMessage when it is empty. Null
        // auth or an empty result hides the view.
        String paywallMessage = auth != null ? ( TextUtils.isEmpty(auth.getPaywallUpgradeMessage()) ? auth.subscriptionMessage() : auth.getPaywallUpgradeMessage() ) : null;

        if ( !TextUtils.isEmpty(paywallMessage) ) {
            binding.paywallMessage.setText(paywallMessage);
            binding.paywallMessage.setVisibility(View.VISIBLE);
        } else {
            binding.paywallMessage.setText(null);
            binding.paywallMessage.setVisibility(View.GONE);
        }
    }

    private void bindAlreadySubscribed()
    {
        // The font style is reapplied at size 16 on every bind.
        App.getTheme().getPaywall_already_subscribed_fontstyle().apply(binding.paywallAlreadySubscribed, 16);
        boolean showThirdPartyLogin = App.getAuth() != null && App.getAuth().isEligibleForThirdPartySignIn();

        binding.paywallAlreadySubscribed.setVisibility(showThirdPartyLogin ? View.VISIBLE : View.GONE);
    }

    private void bindSubscriptionOptions() {
        boolean showSubscribeButton = false;

        Auth auth = App.getAuth();
        // The button needs three things in turn: store subscription eligibility, a non-empty
        // title, and the story's feed found synchronously with subscriptions. Failing any one of
        // them hides it.
        if ( auth != null && auth.isEligibleForStoreSubscriptionPurchase()) showSubscribeButton = true;

        if (showSubscribeButton) {
            // The upgrade key is used when an upgrade is available, otherwise the normal action
            // key; both are filled with product pricing.
            String subKey = auth.isSubscriptionUpgradeAvailable() ? "paywall_subscription_upgrade" : "paywall_action";
            final String subButtonTitle = StringUtils.getNamedLocalisableStringWithSubstitutions(subKey, App.getAuth().productPricingSubstitutions());

            final BoltTheme.FontStyle btnFontStyle = App.getTheme().getPaywall_subscribe_button_fontstyle();
            binding.paywallSubscribeButton.setText(btnFontStyle.transform(subButtonTitle));
            btnFontStyle.apply(binding.paywallSubscribeButton, 14);

            showSubscribeButton = !TextUtils.isEmpty(subButtonTitle);
            if (showSubscribeButton) {
                // A null story or an unknown feed gives null here, which hides the button.
                FeedReference feed = story != null ? App.getCatalogFeed().getFeedByFeedIdSynchronously(story.getFeedId()) : null;
                showSubscribeButton = (feed != null && feed.hasSubscriptions());
            }

            if (showSubscribeButton) {
                // Fixed when the view is bound, so the click handler does not check the host
                // again.
                final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
                final View.OnClickListener onClick = view -> {
                    App.getAnalytics().trackSubscriptionClicked();
                    Activity activity = getActivity();
                    if (activity != null) activity.startActivity(new Intent(getActivity(), SubscribeActivity.class));
                    // Inside PaywallActivity the paywall closes after the subscribe screen opens;
                    // on other hosts it stays.
                    if (isPaywallActivity) closeActivity();
                };
                binding.paywallSubscribeButton.setOnClickListener(onClick);
            }
        }

        binding.paywallSubscribeButton.setVisibility(showSubscribeButton ? View.VISIBLE : View.GONE);
    }

    private void bindPurchaseOptions() {
        boolean showPurchaseButton = false;

        // Needs a story, auth with the store enabled, a product id for the story's feed, and a
        // price. If any of these is missing, for example the price, the button stays hidden.
        if (story != null && App.getAuth() != null && App.getAuth().isStoreEnabled()) {
            final String productId = App.getAuth().storeProductId(story.getFeedId());

            if (!TextUtils.isEmpty(productId)) {
                final String price = App.getAuth().storePrice(productId);

                if (!TextUtils.isEmpty(price)) {
                    BoltTheme.FontStyle btnFontStyle = App.getTheme().getPaywall_purchase_button_fontstyle();
                    binding.paywallPurchaseButton.setText(btnFontStyle.transform(StringUtils.getLocalisableString(R.string.paywall_purchase, price)));
                    btnFontStyle.apply(binding.paywallPurchaseButton, 14);

                    showPurchaseButton = true;

                    final boolean isPaywallActivity = getActivity() instanceof PaywallActivity;
                    final View.OnClickListener onClick = view -> {
                        App.getAnalytics().trackSinglePurchaseSelected(productId, story);

                        // The feed is looked up asynchronously, and the purchase and close happen
                        // in its callback.
                        App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), feed -> {
                            App.getAuth().storePurchase(getActivity(), feed);

                            if (isPaywallActivity) closeActivity();
                        });
                    };

                    binding.paywallPurchaseButton.setOnClickListener(onClick);

                }
            }
        }

        binding.paywallPurchaseButton.setVisibility(showPurchaseButton ? View.VISIBLE : View.GONE);
    }

    private void closeActivity() {
        Activity activity = getActivity();

        if (activity != null) {
            // Any host other than PaywallActivity is simply finished.
            if (!(activity instanceof PaywallActivity)) {
                activity.finish();
            } else {
                ((PaywallActivity) activity).closeActivity();
            }
        }
    }

    // endregion
}
