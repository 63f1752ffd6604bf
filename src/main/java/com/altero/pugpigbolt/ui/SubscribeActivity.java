/*
 * Builds a themed subscription screen from the app theme and the Auth object. It sets up the
 * title, subtitle, notes and cancel button, then adds one purchase block per active store
 * subscription and, when Auth supplies a subscription level group, a level toggle and a feature
 * list. Choosing a level recolours the features and shows only the purchase blocks whose tag is in
 * that level's subs. The fields features, selectedLevel and subscriptionLevelGroup are shared
 * between binding and selection. Purchase blocks must exist and the group must be stored before
 * the first level is selected, and an Auth-change listener keyed by hashCode() refreshes the
 * toggle and options.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *  * This is our subscription screen
 *  *
 *  * It also listens for changes on the Auth status to refresh the subscription levels.
 *
 */


public class SubscribeActivity extends BaseActivity {

	/**
	 * Bundle key for the selected level's name, written in onSaveInstanceState and read back in
	 * onCreate to restore the selection.
	 */
	private final static String SELECTED_LEVEL_NAME = "com.altero.pugpigbolt.ui.SubscribeActivity.HELLO";
	final         BoltTheme        theme              = App.getTheme();
	final         Auth             auth               = App.getAuth();
	/**
	 * One entry per displayed feature. The TextView's tag holds the feature key, which
	 * onSubscriptionLevelSelected reads to decide the colour and icon for the chosen level.
	 */
	final         List<Pair<ImageView, TextView>> features = new ArrayList<>();
	private       ActivitySubscribeBinding binding                    = null;
	/**
	 * Stays null unless Auth returned a level group; onDestroy uses that to know whether an Auth
	 * listener was registered.
	 */
	private       BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup   = null;
	/**
	 * Compared by reference, not by name, both when reselecting and when checking against the
	 * currently subscribed level.
	 */
	private       BoltConfig.SubscriptionLevel      selectedLevel            = null;


	/**
	 * Binds the static texts, builds the purchase blocks, and then, only if a level group exists,
	 * builds the levels, restores or defaults the selection and starts listening for Auth changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		binding = DataBindingUtil.setContentView(this, R.layout.activity_subscribe);
		binding.setTheme(theme);

		ThemeUtils.themeStatusBar(getWindow(), theme.getSubscribe_background_colour());

		binding.subscribeTitle.setText(theme.subscribe_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_title)));
		theme.subscribe_title_fontstyle.apply(binding.subscribeTitle, 20);

		String subtitleString = StringUtils.getLocalisableString(R.string.subscribe_subtitle);
		// Only a non-empty subtitle makes the view visible and styled; otherwise its visibility is
		// left as the layout defines it.
		if (!TextUtils.isEmpty(subtitleString)) {
			binding.subscribeSubtitle.setVisibility(View.VISIBLE);
			binding.subscribeSubtitle.setText(theme.subscribe_subtitle_fontstyle.transform(subtitleString));
			theme.subscribe_subtitle_fontstyle.apply(binding.subscribeSubtitle, 18);
		}

		App.DeepLinkSource source = new App.DeepLinkSource("Subscription");
		MarkdownLinkParser.LinkBehaviour linkBehaviour = MarkdownLinkParser.LinkBehaviour.app_reset_stack;

		// show an already subscribed message if the user is eligible for third party sign in
		String subscribeAlreadyString = StringUtils.getLocalisableString(R.string.subscription_already_subscribed_third_party_auth_available);
		// Both a non-empty message and Auth eligibility for third-party sign-in are required; if
		// either fails, the view keeps its layout visibility.
		if (!TextUtils.isEmpty(subscribeAlreadyString) && auth.isEligibleForThirdPartySignIn()) {
			binding.subscribedAlready.setVisibility(View.VISIBLE);
			binding.subscribedAlready.setTypeface(theme.getSubscribe_already_subscribed_font());
			theme.getSubscribe_already_subscribed_fontstyle().apply(binding.subscribedAlready, 14);
			binding.subscribedAlready.setTextColor(theme.getSubscribe_already_subscribed_colour());
			binding.subscribedAlready.setText(MarkdownLinkParser.spannedStringFromMarkdownString(SubscribeActivity.this, source, subscribeAlreadyString, linkBehaviour,
					theme.getSubscribe_already_subscribed_linkColour()));
			// Without LinkMovementMethod, the link spans produced from the markdown would render
			// but not respond to taps.
			binding.subscribedAlready.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// The font-style transform runs before the emptiness check, so the check is applied to the
		// transformed text.
		String noteString = theme.subscribe_label_fontstyle.transform(StringUtils.getLocalisableString(R.string.subscribe_notes_android));
		if (!TextUtils.isEmpty(noteString)) {
			binding.subscribeNotes.setText(MarkdownLinkParser.spannedStringFromMarkdownString(SubscribeActivity.this, source, noteString, linkBehaviour,
					theme.getSubscribe_label_linkColour()));
			binding.subscribeNotes.setVisibility(View.VISIBLE);
			binding.subscribeNotes.setMovementMethod(LinkMovementMethod.getInstance());
			theme.subscribe_label_fontstyle.apply(binding.subscribeNotes, 14);
		}

		binding.subscribeCancelbutton.setText(StringUtils.getLocalisableString(R.string.subscribe_cancel));
		// Records a cancellation choice with analytics before closing the screen.
		binding.subscribeCancelbutton.setOnClickListener(v -> {
			App.getAnalytics().trackSubscriptionChosen("com.altero.ppsubscriptioncancelled");
			this.finish();
		});

		// Must run before onSubscriptionLevelSelected, because revalidateSubscriptionLevelOptions
		// hides or shows these blocks by walking the children of subscriptionOptions.
		bindSubscriptionOptions();

		BoltConfig.SubscriptionLevelGroup subscriptionLevels = App.getAuth().getSubscriptionLevelGroup();
		if (subscriptionLevels != null) {
			bindSubscriptionLevels(subscriptionLevels);


			// restore the selected level or get the default
			String storedLevelName = savedInstanceState != null ? savedInstanceState.getString(SELECTED_LEVEL_NAME) : null;
			BoltConfig.SubscriptionLevel initialLevel = storedLevelName != null ?
					subscriptionLevels.subscriptionLevels.stream().filter(currentLevel -> storedLevelName.equals(currentLevel.name)).findFirst()
							.orElse(subscriptionLevels.initialLevel) : subscriptionLevels.initialLevel;
			// selectedLevel is still null here, so the selection body always runs once and sets up
			// the toggle, features and options.
			onSubscriptionLevelSelected(initialLevel);


			// Registered under this activity's hashCode(); onDestroy removes it with the same key
			// and under the same non-null group condition.
			auth.addOnAuthChanged(hashCode(), authenticationStatus -> revalidateSubscriptionLevels());
		}
	}

	/**
	 * One large button per option that will start that subscription.
	 */
	private void bindSubscriptionOptions(){
		// Sizes are converted from dp so the button height and gap look the same at any screen
		// density.
		int purchaseButtonHeight = Display.dpToPixels(54);
		int spacingSize = Display.dpToPixels(14);

		for (int i=0; i < auth.numberActiveStoreSubscriptions(); i++) {
			String storeSubId = auth.storeSubscriptionId(i);

			LinearLayout buttonAndSmallPrint = new LinearLayout(this);
			LinearLayout.LayoutParams buttonAndSmallPrintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every block except the last gets a bottom margin; with three subscriptions, only
			// indices 0 and 1 get spacing.
			if (i != auth.numberActiveStoreSubscriptions() - 1) {
				buttonAndSmallPrintParams.bottomMargin = spacingSize;
			}
			// The store subscription id tag is what revalidateSubscriptionLevelOptions compares
			// against selectedLevel.subs.
			buttonAndSmallPrint.setTag(storeSubId);
			buttonAndSmallPrint.setLayoutParams(buttonAndSmallPrintParams);
			buttonAndSmallPrint.setOrientation(LinearLayout.VERTICAL);

			MaterialButton button = new MaterialButton(new ContextThemeWrapper(this,
					R.style.Theme_BoltMaterialComponents),
					null, R.attr.purchaseButton);

			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			button.setMinHeight(purchaseButtonHeight);
			button.setTextColor(theme.getSubscribe_subscribe_button_tint_colour(storeSubId));
			button.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_subscribe_button_background_colour(storeSubId)));
			button.setTypeface(theme.getSubscribe_subscribe_button_font(storeSubId));
			// Clears any icon the purchaseButton style attribute might set, so only text is shown.
			button.setIcon(null);

			// The button label comes from a named string built from the id: an id "monthly" reads
			// "subscribe_to_monthly", with Auth's pricing substitutions filled in.
			String formatString = String.format("subscribe_to_%s", storeSubId);
			String subscribeText = StringUtils.getNamedLocalisableStringWithSubstitutions(formatString, auth.productPricingSubstitutions());
			button.setText(subscribeText);
			// A copy of the loop index, because the lambda may only capture an effectively final
			// variable.
			int index = i;
			button.setOnClickListener(v -> {
				// Starts the purchase for this store index and then closes the screen straight
				// away, without waiting for a result.
				auth.storeSubscribe(this, index);
				finish();
			});
			buttonAndSmallPrint.addView(button);

			String subscribeTextBelowButton = StringUtils.getNamedLocalisableStringWithSubstitutions(String.format("thereafter_for_%s", storeSubId), App.getAuth().productPricingSubstitutions());
			// The small print under the button is added only when the "thereafter_for_<id>" string
			// resolves to something non-empty.
			if (!TextUtils.isEmpty(subscribeTextBelowButton)) {
				TextView subscribeTextBelowButtonText = new TextView(this);
				subscribeTextBelowButtonText.setGravity(Gravity.CENTER_HORIZONTAL);
				BoltTheme.FontStyle fontStyle = theme.getSubscribe_subscribe_small_print_fontstyle(storeSubId);
				subscribeTextBelowButtonText.setText(fontStyle.transform(subscribeTextBelowButton));
				subscribeTextBelowButtonText.setTextColor(theme.getSubscribe_subscribe_small_print_colour(storeSubId));
				subscribeTextBelowButtonText.setTypeface(theme.getSubscribe_subscribe_small_print_font(storeSubId));
				fontStyle.apply(subscribeTextBelowButtonText, 12);
				buttonAndSmallPrint.addView(subscribeTextBelowButtonText);
			}

			binding.subscriptionOptions.addView(buttonAndSmallPrint);
		}
	}

	/**
	 * The subscription levels.
	 * @param group The levels and features in the group.
	 */
	private void bindSubscriptionLevels(@NonNull BoltConfig.SubscriptionLevelGroup group){
		// Stored first, because onSubscriptionLevelSelected later looks up the index of the
		// selected level in this group.
		this.subscriptionLevelGroup = group;
		// Collects features across levels without duplicates, keeping first-seen order: levels
		// granting [a, b] and [b, c] give a, b, c. Features are only collected inside the
		// multi-level branch, so with a single level the feature list is hidden.
		Set<String> features = new LinkedHashSet<>();



		// bind the levels selector if there is more than one level
		if (subscriptionLevelGroup.subscriptionLevels.size() > 1) {
			// Index 0 is the unchecked state and index 1 the checked state; the colour arrays
			// below follow the same order.
			int[][] states = new int[][]{
					new int[]{-android.R.attr.state_checked},
					new int[]{android.R.attr.state_checked}
			};
			int[] tintColors = new int[]{
					theme.getSubscribe_background_colour(),
					theme.getSubscribe_levels_selected_background_colour()
			};
			int[] fontColors = new int[]{
					theme.getSubscribe_levels_font_colour(),
					theme.getSubscribe_levels_selected_font_colour()
			};
			int buttonHeight = Display.dpToPixels(60);
			int iconSize = Display.dpToPixels(30);

			for (BoltConfig.SubscriptionLevel level : group.subscriptionLevels) {
				MaterialButton categoryButton = new MaterialButton(
						new ContextThemeWrapper(this, R.style.Theme_BoltMaterialComponents),
						null, R.attr.boltOutlineButton);

				// Zero width with weight 1 shares the toggle's width equally among all level
				// buttons.
				LinearLayout.LayoutParams categoryButtonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				categoryButtonParams.weight = 1;

				categoryButton.setLayoutParams(categoryButtonParams);
				// The view id is the level's list index, which lets subscribeToggle.check(index)
				// select it in onSubscriptionLevelSelected.
				categoryButton.setId(group.subscriptionLevels.indexOf(level));
				// The level name tag is read by revalidateSubscriptionLevelToggle to match the
				// currently subscribed level.
				categoryButton.setTag(level.name);
				categoryButton.setMinHeight(buttonHeight);
				categoryButton.setIconSize(iconSize);
				categoryButton.setAllCaps(false);
				categoryButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
				categoryButton.setIconTint(null);
				categoryButton.setIconPadding(0);
				categoryButton.setTypeface(theme.getSubscribe_levels_font());
				categoryButton.setTextColor(new ColorStateList(states, fontColors));
				categoryButton.setBackgroundTintList(new ColorStateList(states, tintColors));
				categoryButton.setSingleLine(true);
				// The unchecked stroke keeps the colour the outline style gives for the unchecked
				// state, falling back to the selected background colour. The checked stroke always
				// uses the selected background colour.
				int strokeColour = theme.getSubscribe_levels_selected_background_colour();
				if (categoryButton.getStrokeColor() != null) {
					strokeColour = categoryButton.getStrokeColor().getColorForState(new int[]{-android.R.attr.state_checked}, theme.getSubscribe_levels_selected_background_colour());
				}
				categoryButton.setStrokeColor(new ColorStateList(states, new int[]{
						strokeColour,
						theme.getSubscribe_levels_selected_background_colour()
				}));
				categoryButton.setOnClickListener(v -> onSubscriptionLevelSelected(level));
				binding.subscribeToggle.addView(categoryButton);

				features.addAll(level.grantedFeatures);
			}

			// Sets the initial icon or label on each new button according to the currently
			// subscribed level.
			revalidateSubscriptionLevelToggle();
		}
		else {
			binding.subscribeToggle.setVisibility(View.GONE);
		}



		// bind the features
		if (!features.isEmpty()) {
			int charSpace = Display.dpToPixels(10);
			int featureIconSize = Display.dpToPixels(35);
			int featureIconSpacing = Display.dpToPixels(15);
			int dividerHeight = Display.dpToPixels(1);

			// An ordered copy used only to find each feature's position, so a divider can be added
			// after every feature except the last.
			List<String> fakeOrderedFeatures = new ArrayList<>(features);


			// fill an image and a text view for each feature
			for (String feature : new ArrayList<>(features)) {
				ImageView featureImage = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(featureIconSize, featureIconSize);
				params.setMarginEnd(featureIconSpacing);
				featureImage.setLayoutParams(params);
				featureImage.setScaleType(ImageView.ScaleType.FIT_XY);

				TextView featureText = new TextView(this);
				featureText.setTag(feature);
				featureText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Description key per feature, for example
				// "subscribe_subscription_feature_offline_description" for the feature "offline".
				String featureStringKey = String.format("subscribe_subscription_feature_%s_description", feature);
				String string = StringUtils.getNamedLocalisableString(featureStringKey);
				featureText.setText(string);
				featureText.setGravity(Gravity.CENTER_VERTICAL);
				featureText.setTypeface(theme.getSubscribe_levels_features_font());

				LinearLayout featureContainer = new LinearLayout(this);
				featureContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				featureContainer.setOrientation(LinearLayout.HORIZONTAL);
				featureContainer.setBackgroundColor(theme.getSubscribe_levels_features_background_colour());
				featureContainer.setGravity(Gravity.CENTER_VERTICAL);
				featureContainer.setPadding(charSpace, charSpace, charSpace, charSpace);

				featureContainer.addView(featureImage);
				featureContainer.addView(featureText);
				binding.subscribeFeature.addView(featureContainer);

				// manage our features list
				this.features.add(new Pair<>(featureImage, featureText));

				// if this feature is not the last one add a divider.
				if (fakeOrderedFeatures.indexOf(feature) != fakeOrderedFeatures.size()-1) {
					View horizontalLine = new View(this);
					horizontalLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
					horizontalLine.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.darker_gray, null));
					binding.subscribeFeature.addView(horizontalLine);
				}
			}
		}
		else {
			binding.subscribeFeature.setVisibility(View.GONE);
		}


		// text for the already subscribed button
		binding.subscriptionSubscribedButton.setText(StringUtils.getLocalisableString(R.string.subscribe_subscription_subscribed));
		// The subscribed button is configured here but shown only by
		// revalidateSubscriptionLevelOptions, when the selected level is the one the user already
		// holds.
		binding.subscriptionSubscribedButton.setBackgroundTintList(ColorStateList.valueOf(theme.getSubscribe_subscribed_background_colour()));

	}


	// Submit analytics page view events
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen view on every resume, not just the first creation.
		App.getAnalytics().setScreen(this, "/Account/Subscribe", null, null);
	}


	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved when there is no level group, so a restore falls back to the default
		// path.
		if (this.selectedLevel != null) {
			outState.putString(SELECTED_LEVEL_NAME, this.selectedLevel.name);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Mirrors the registration condition in onCreate, so removal is attempted only when a
		// listener was added.
		if (subscriptionLevelGroup != null) {
			auth.removeOnAuthChanged(hashCode());
		}
	}


	/**
	 * Ignores reselection of the same level instance. Otherwise it checks the matching toggle
	 * button, swaps fonts so only the checked button uses the selected font, and recolours each
	 * feature: granted features get the normal colour and the granted image, others the
	 * not-granted colour and image. A feature with no theme entry gets no image.
	 */
	private void onSubscriptionLevelSelected(@NonNull BoltConfig.SubscriptionLevel level) {
		if (this.selectedLevel == null || level != this.selectedLevel) {
			this.selectedLevel = level;
			binding.subscribeToggle.check(subscriptionLevelGroup.subscriptionLevels.indexOf(selectedLevel));

			for (int i=0; i< binding.subscribeToggle.getChildCount(); i++) {
				MaterialButton button = (MaterialButton) binding.subscribeToggle.getChildAt(i);
				button.setTypeface(button.isChecked() ? theme.getSubscribe_levels_selected_font() : theme.getSubscribe_levels_font());
			}

			// filter the features that are granted to this option and adjust the list accordingly
			for (Pair<ImageView, TextView> pair : this.features) {
				ImageView image = pair.first;
				TextView text = pair.second;
				String feature = (String) text.getTag();
				boolean granted = selectedLevel.grantedFeatures.contains(feature);

				BoltTheme.SubscribeFeatureTheme itemTheme = theme.subscribe_levels_feature_theme.get(feature);
				text.setTextColor(granted ? theme.getSubscribe_levels_features_font_colour() : theme.getSubscribe_levels_features_not_granted_font_colour());
				image.setImageDrawable(itemTheme != null ? (granted ? itemTheme.getGranted_image() : itemTheme.getNot_granted_image()) : null);
			}

			revalidateSubscriptionLevelOptions();
		}
	}



	/**
	 * Called on every Auth change, so the subscribed icon and the visible purchase options follow
	 * the new status.
	 */
	private void revalidateSubscriptionLevels(){
		revalidateSubscriptionLevelToggle();
		revalidateSubscriptionLevelOptions();
	}


	/**
	 * The button for the currently subscribed level shows the subscribed image with no text. Every
	 * other button shows its localised name from "subscribe_subscription_level_<name>". With no
	 * current subscription, all buttons show names.
	 */
	private void revalidateSubscriptionLevelToggle(){
		BoltConfig.SubscriptionLevel currentLevel = auth.getCurrentlySubscribedLevel();

		for (int i=0; i< binding.subscribeToggle.getChildCount(); i++) {
			MaterialButton button = (MaterialButton) binding.subscribeToggle.getChildAt(i);
			String level = (String) button.getTag();
			boolean currentlySubscribedLevel = currentLevel != null && currentLevel.name.equals(level);

			if (currentlySubscribedLevel) {
				button.setIcon(theme.getSubscribe_subscribed_image());
				button.setText(null);
			}
			else {
				button.setIcon(null);
				String constant = String.format("subscribe_subscription_level_%s", level);
				button.setText(StringUtils.getNamedLocalisableString(constant));
			}
		}
	}


	/**
	 * When the selected level is the one already subscribed, only the subscribed button is shown
	 * and every purchase block is hidden. Otherwise a block is shown if no level is selected or
	 * its tag is in selectedLevel.subs; with subs [monthly], only the "monthly" block stays
	 * visible.
	 */
	private void revalidateSubscriptionLevelOptions(){
		BoltConfig.SubscriptionLevel currentLevel = auth.getCurrentlySubscribedLevel();
		boolean subscribedToCurrentLevel = currentLevel != null && currentLevel == this.selectedLevel;
		binding.subscriptionSubscribedButton.setVisibility(subscribedToCurrentLevel ? View.VISIBLE : View.GONE);

		for (int i=0; i< binding.subscriptionOptions.getChildCount(); i++) {
			View option = binding.subscriptionOptions.getChildAt(i);
			String subscription = (String) option.getTag();

			boolean showOption = !subscribedToCurrentLevel && (selectedLevel == null || selectedLevel.subs.contains(subscription));

			option.setVisibility(showOption ? View.VISIBLE : View.GONE);
		}
	}


}
