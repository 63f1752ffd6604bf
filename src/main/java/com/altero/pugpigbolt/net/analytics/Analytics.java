package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics interface for tracking screen and categories in the app
 */
public interface Analytics {
    /**
     * Key prefix for custom tag parameters; the Firebase provider rewrites keys starting with it
     * to a "KGT_" prefix.
     */
    String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";

    /**
     * @param category is the screen or story
     * @param action is tap (for buttons and links) single/double/long press on press launch (for screen/story)
     * @param label is the content of the event
     * @param customParameters is a map of arbitrary extra paramaters to be added to the call. "pugpig." prefix sets Pugpig common parameters
     *
     */
    void sendEvent(String category, String action, @Nullable Analytics.AnalyticsParam label, Map<String, String> customParameters);

    /**
     * @param customParameters has pugpig standard fields such as Dimension.pugpigPageName, Dimension.pugpigPageType.
     */
    void setScreen(@NonNull Activity activity, @NonNull String screenName, Map<String, String> customParameters );

    /**
     * Turns tracking on or off; the dispatcher passes the user's tracking choice to each provider.
     */
    void setEnabled(boolean enabled);

    /** Supplimental defines an action's label and any supplimental parameters.
     * <p>
     *   Event names can be one of the following:
     *   @see EventName
     * </p>
     * <p>
     *   <b>BoltAudioAddToQueue</b><br>
     *   Action: audio track added to audio queue<br>
     *   Label: book title - book author - chapter<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID : edition ID of currently playing track<br />
     *   Dimension.pugpigAudioElapsedSeconds : currently playing track elapsed time<br />
     *   Dimension.pugpigAudioTotalSeconds : total time of currently playing track<br />
     *</p>
     * <p>
     *   <b>BoltAudioClear</b><br />
     *   Action: audio queue cleared<br />
     *   Label: book title - book author<br />
     *   Supplimentals:<br />
     *   None<br />
     * </p>
     * <p>
     *   <b>BoltAudioPause</b><br />
     *   Action: pause playing audio<br />
     *   Label: <i>none</i><br />
     *   Supplimentals: <br />
     *   PUGPIG_EDITION_ID: edition ID of currently playing track<br />
     *   @see Dimension.pugpigEditionID<br />
     *   PUGPIG_AUDIO_ELAPSED_SECONDS: currently playing track elapsed time<br />
     *   @see Dimension.pugpigAudioElapsedSeconds<br />
     *   PUGPIG_AUDIO_TOTAL_SECONDS: total time of currently playing track<br />
     *   @see Dimension.pugpigAudioTotalSeconds<br />
     * </p>
     * <p>
     *   <b>BoltAudioPlay</b><br />
     *   Action: play audio<br />
     *   Label: currently playing track<br />
     *   Supplimentals:<br />
     *   PUGPIG_EDITION_ID: edition ID of currently playing track<br />
     *   @see Dimension.pugpigEditionID<br />
     *   PUGPIG_AUDIO_ELAPSED_SECONDS : currently playing track elapsed time<br />
     *   @see Dimension.pugpigAudioElapsedSeconds<br />
     *   PUGPIG_AUDIO_TOTAL_SECONDS : total time of currently playing track<br />
     *   @see Dimension.pugpigAudioTotalSeconds<br />
     *   BoltAudioStartedPlaying<br />
     *   Action: audio started playing<br />
     *   Label: none<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   (edition ID of currently playing track)<br />
     * </p>
     * <p>
     *   <b>BoltAudioTrackComplete</b><br />
     *   Action: track on which the user has tapped play<br />
     *   Label: edition name of currently playing track<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID : edition ID of currently playing track<br />
     *        Dimension.pugpigAudioElapsedSeconds : currently playing track elapsed time<br />
     *   Dimension.pugpigAudioTotalSeconds : total time of currently playing track<br />
     * </p>
     * <p>
     *   <b>BoltAudioOfflineToggle</b><br />
     *   Action: offline download toggle switched<br />
     *   Label: offline on/off<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltAudioSkipBack</b><br />
     *   Action: playback position skipped back<br />
     *   Label:<i>none</i><br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID : edition ID of currently playing track <br />
     *   Dimension.pugpigAudioElapsedSeconds : currently playing track elapsed time<br />
     *   Dimension.pugpigAudioTotalSeconds : total time of currently playing track<br />
     * </p>
     * <p>
     *   <b>BoltAudioSkipForward</b><br />
     *   Action: playback position skipped forward<br />
     *   Label: <i>none</i><br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID : edition ID of currently playing track<br />
     *   Dimension.pugpigAudioElapsedSeconds : currently playing track elapsed time<br />
     *   Dimension.pugpigAudioTotalSeconds : total time of currently playing track<br />
     * </p>
     * <p>
     *   <b>BoltDeleteAllEditions</b><br />
     *   Action: delete all offline editions<br />
     *   Label: scope of delete -  current or full collection<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltDownloadStarted</b><br />
     *   Action: download started<br />
     *   Label: title of item being downloaded, e.g. edition name<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * <p>
     *   <b>BoltDownloadCompleted</b><br />
     *   Action: download completed<br />
     *   Label: title of item being downloaded, e.g. edition name<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * <p>
     *   <b>BoltDownloadFailed</b><br />
     *   Action: download failed<br />
     *   Label: download error<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * </p>
     * <p>
     *   <b>BoltIconChanged</b><br />
     *   Action: app icon changed<br />
     *   Label: new app icon name<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltLogin</b><br />
     *   Action: provider specific action change</br>
     *   Label: user's ID<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltEditionDownloadCancelled</b><br />
     *   Action: download deleted by user<br />
     *   Label: title of item being downloaded, e.g. edition name<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * < p>
     *   <b>BoltLoginDismissed</b><br />
     *   Action: login dismissed by user<br />
     *   Label: mode (single edition, add ons)<br />
     *   Supplimentals:<br />
     *   Dimension.BoltConfig.URL<br />
     *   Dimension.BoltConfig.IDENTIFIER<br />
     * </p>
     * < p>
     *   <b>BoltLoginFailed</b><br />
     *   Action: login failed<br />
     *   Label: mode (single edition, add ons)<br />
     *   Supplimentals:<br />
     *   Dimenion.pugpigError<br />
     *   Dimension.BoltConfig.URL<br />
     *   Dimension.BoltConfig.IDENTIFIER<br />
     * </p>
     * <p>
     *   <b>BoltLoginSelected</b><br />
     *   Action: login started<br />
     *   Label: mode (single edition, add ons)<br />
     *   Supplimentals:<br />
     *   Dimenion.pugpigOrigin<br />
     *   Dimension.BoltConfig.URL<br />
     *   Dimension.BoltConfig.IDENTIFIER<br />
     * </p>
     * < p>
     *   <b>BoltLogout</b><br />
     *   Action: provider specific action change</br>
     *   Label: user's ID<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltNotificationOpen</b><br />
     *   Action: edition opened<br />
     *   Label: title of edition, e.g. edition name<br />
     *   Supplimentals:<br />
     *   Dimension. pugpigEditionID<br />
     *   Dimension. pugpigEditionName<br />
     *   Dimension. <i>any other custom keys associated with the notification</i><br />
     * </p>
     * <p>
     *   <b>BoltNotificationStatusChange</b><br />
     *   Action: provider specific notification status</br>
     *   Label: error text if error<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltEditionAutoArchived</b><br />
     *   Action: local edition automatically archived to reclaim space<br />
     *   Label: <i>none</i><br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * <p>
     *   <b>BoltEditionDeleted</b><br />
     *   Action: local edition deleted by user<br />
     *   Label: <i>none</i><br />
     *   Supplimentals:<br />
     *   Dimension.pugpigEditionID<br />
     *   Dimension.pugpigEditionName<br />
     *   Dimension.pugpigEditionCost<br />
     * </p>
     * <p>
     *   <b>BoltMeterDisplayShown</b><br />
     *   Action: metering status completed call<br />
     *   Label: status text<br />
     *   Supplimentals:<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.pugpigError<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.internalPriceCurrency<br />
     *   Dimension.internalTransactionId<br />
     *   Dimension.internalPriceAmount<br />
     * </p>
     * <p>
     *   <b>BoltMeterDisplayTapped</b><br />
     *   Action: meter display tapped<br />
     *   Label: status text<br />
     *   Supplimentals:<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.pugpigError<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.internalPriceCurrency<br />
     *   Dimension.internalTransactionId<br />
     *   Dimension.internalPriceAmount<br />
     * </p>
     * <p>
     *   <b>BoltPaywallDisplayed</b><br />
     *   Action: user is prevented from viewing content because of metered paywall view<br />
     *   Label: <i>none</i><br />
     *   Supplimentals:<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.pugpigError<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.internalPriceCurrency<br />
     *   Dimension.internalTransactionId<br />
     *   Dimension.internalPriceAmount<br />
     * </p>
     * <p>
     *   <b>BoltPaywallDismissed</b><br />
     *   Action: meter display tapped<br />
     *   Label: provider specific, e.g. cancelled, failed<br />
     *   Supplimentals:<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.pugpigError<br />
     *   Dimension.internalStoreProvider<br />
     *   Dimension.internalPriceCurrency<br />
     *   Dimension.internalTransactionId<br />
     *   Dimension.internalPriceAmount<br />
     * </p>
     * <p>
     *   <b>BoltDarkModeToggle</b><br />
     *   Action: toggle dark mode option<br />
     *   Label: by dark mode on/off<br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltExternalLinkOpened</b><br />
     *   Action: opened an external link<br />
     *   Label: new app icon name<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigOrigin: 'timeline', 'more tab', etc.<br />
     * </p>
     * <p>
     *   <b>BoltRestorePurchases</b><br />
     *   Action: intent to restore any previously purchased editions or subscriptions<br />
     *   Label: <i>none</i><br />
     *   Supplimentals:<br />
     *   N/A<br />
     * </p>
     * <p>
     *   <b>BoltVoucherRedemptionFail</b><br />
     *   Action: subscription or edition voucher redemption fail<br />
     *   Label: product identifier of user selection<br />
     *   Supplimentals:<br />
     *   See create account (pugpig_optincreate) category for server errors returned during voucher redemption.<br />
     * </p>
     * <p>
     *   <b>BoltVoucherRedemptionSuccess</b><br />
     *   Action: payment, user account creation with voucher<br />
     *   Label: product identifier of user selection<br />
     *   Supplimentals:<br />
     *   Number of eligible erdemptions as determined by StoreKit returned during voucher redemption.<br />
     * </p>
     * <p>
     *   <b>BoltSubscriptionChosen</b><br />
     *   Action: subscription option selected<br />
     *   Label:  type of selected subscription<br />
     *   Supplimentals: - also added above to create account events<br />
     *   Dimension.pugpigTransactionIdentifier: transaction id from amznReceipt JSON or app store receiptList<br />
     *   Dimension.pugpigPricePoint:  current P&C price point mapped from app or asin identifier<br />
     * </p>
     * <p>
     *   <b>BoltSubscriptionPurchase</b><br />
     *   Action:  user is purchasing subscription<br />
     *   Label:  identifier (full response token jsonString on Android, identifier on iOS)<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigPricePoint: price point for user selection<br />
     * </p>
     * <p>
     *   <b>BoltSubscriptionLinked<b><br />
     *   Action:  subscription successfully linked to user's existing & verified account<br />
     *   Label:  product identifier of user selection<br />
     *   Supplimentals:<br />
     *   Dimension.pugpigTransactionIdentifier: identifier for purchased subscription<br />
     *   Dimension.pugpigPricePoint: price point for user selection<br />
     * </p>
     * <p>
     *   <b>BoltSinglePurchaseSelected</b><br />
     *   Action: single edition selected for purchase<br />
     *   Label: product identifier<br />
     *   Supplimentals: - also added above to create account events<br />
     *   Dimension.pugpigTransactionIdentifier: transaction id from amznReceipt JSON or app store receiptList<br />
     *   Dimension.pugpigPricePoint: current P&C price point mapped from app or asin identifier<br />
     * </p>
     * <p>
     *  <b>BoltSinglePurchase</b><br />
     *  Action: user is purchasing edition<br />
     *  Label: identifier (full response token jsonString on Android, identifier on iOS)<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *  <b>BoltStorefrontFilterTapped</b><br />
     *  Action: storefront filter tapped<br />
     *  Label: none<br />
     *  Supplimentals: none<br />
     * </p>
     * <p>
     *  <b>BoltSubscriptionClicked</b><br />
     *  Action: subscription option selected<br />
     *  Label: type of selected subscription<br />
     *  Supplimentals: none<br />
     * </p>
     * <p>
     *  <b>BoltOnboardingActionTapped</b><br />
     *  Action: onboarding tapped<br />
     *  Label: button name<br />
     *  Supplimentals: none<br />
     * </p>
     * <p>
     *  <b>BoltOnboardingCompleted</b><br />
     *  Action: onboarding completed<br />
     *  Label: none<br />
     *  Supplimentals: none<br />
     * </p>
     * <p>
     *  <b>BoltOnboardingSkipped</b><br />
     *  Action: onboarding skip button tapped<br />
     *  Label: none<br />
     *  Supplimentals: none<br />
     * </p>
     * <p>
     *  <b>BoltSave</b><br />
     *  Action: article marked favourite<br />
     *  Label: none<br />
     *  Supplimentals:
     *  Pugpig.articleID<br />
     * </p>
     * <p>
     *  <b>BoltUnsave</b><br />
     *  Action: article unmarked favourite<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     * </p>
     * <p>
     *  <b>BoltScrubberOpen</b><br />
     *  Action: scrubber shown<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     * </p>
     * <p>
     *  <b>BoltScrubberClose</b><br />
     *  Action: scrubber closed<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     * </p>
     * <p>
     *  <b>BoltScrubberItemSelected</b><br />
     *  Action: item in scrubber selected<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     * </p>
     * <p>
     *  <b>BoltScrubberSectionSelected</b><br />
     *  Action: section in tabs shown in scrubber selected<br />
     *  Label: Section Name<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *  <b>BoltTap</b><br />
     *  Action: respected content is tapped<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     *  Pugpig.pageName<br />
     * </p>
     * <p>
     *  <b>BoltSwipeForward</b><br />
     *  Action: Forwards swipe<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     *  Pugpig.pageName<br />
     * </p>
     * <p>
     *  <b>BoltSwipeBackward</b><br />
     *  Action: Backwards swipe<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     *  Pugpig.pageNumber<br />
     *  Pugpig.pageName<br />
     * </p>
     * <p>
     *  <b>BoltShare</b><br />
     *  Action: Article shared<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     * </p>
     * <p>
     *  <b>BoltShareOpened</b><br />
     *  Action: Article share opened<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.articleID<br />
     * </p>
     * <p>
     *  <b>BoltTabTapped</b><br />
     *  Action: Tab tapped<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  Pugpig.tabName<br />
     * </p>
     * <p>
     *  <b>BoltToolbarIconTapped</b><br />
     *  Action: Toolbar Icon tapped<br />
     *  Label: "share_button" or saved icon name<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *  <b>BoltTimelinePickerTapped</b><br />
     *  Action: Timeline picker tapped<br />
     *  Label: Chosen Timeline option<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *  <b>BoltTimelineSetChosen</b><br />
     *  Action: Timeline set chosen<br />
     *  Label: Name of the timeline set<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *  <b>BoltTimelinePullToRefresh</b><br />
     *  Action: PTR on timeline<br />
     *  Label: none<br />
     *  Supplimentals:<br />
     *  none<br />
     * </p>
     * <p>
     *   <b>BoltTrackingToggled</b></br>
     *   Action: toggled personalized tracking<br/>
     *   Label: New status of toogle<br/>
     *   Supplimentals:<br/>
     *   none<br/>
     * </p>
     * </p>
     * Important: Category does not have to be unique. Use it to group similar events together
     */
    enum EventName
    {
        /**
         * The empty constant list makes this enum a namespace for string constants that cannot be
         * instantiated.
         */
        ;

        // @formatter:off
        static final public String BoltAudioAddToQueue = "BoltAudioAddToQueue";
        static final public String BoltAudioClear = "BoltAudioClear";
        static final public String BoltAudioPause = "BoltAudioPause";
        /**
         * BoltAudioPlay and BoltAudioPause labels keep their last 40 characters rather than the
         * first 100 in the Firebase provider.
         */
        static final public String BoltAudioPlay = "BoltAudioPlay";
        static final public String BoltAudioStartedPlaying = "BoltAudioStartedPlaying";
        static final public String BoltAudioTrackComplete = "BoltAudioTrackComplete";
        static final public String BoltAudioOfflineToggle = "BoltAudioOfflineToggle";
        static final public String BoltAudioSkipBack = "BoltAudioSkipBack";
        static final public String BoltAudioSkipForward = "BoltAudioSkipForward";
        static final public String BoltDeleteAllEditions = "BoltDeleteAllEditions";
        static final public String BoltDownloadStarted = "BoltDownloadStarted";
        static final public String BoltDownloadCompleted = "BoltDownloadCompleted";
        static final public String BoltDownloadFailed = "BoltDownloadFailed";
        static final public String BoltEditionDownloadCancelled = "BoltEditionDownloadCancelled";
        static final public String BoltIconChanged = "BoltIconChanged";
        static final public String BoltLogin = "BoltLogin";
        static final public String BoltLoginDismissed = "BoltLoginDismissed";
        static final public String BoltLoginFailed = "BoltLoginFailed";
        static final public String BoltLoginSelected = "BoltLoginSelected";
        static final public String BoltLogout = "BoltLogout";
        static final public String BoltNotificationOpen = "BoltNotificationOpen";
        static final public String BoltNotificationStatusChange = "BoltNotificationStatusChange";
        static final public String BoltEditionAutoArchived = "BoltEditionAutoArchived";
        static final public String BoltEditionDeleted = "BoltEditionDeleted";
        static final public String BoltMeterDisplayShown = "BoltMeterDisplayShown";
        static final public String BoltMeterDisplayTapped = "BoltMeterDisplayTapped";
        static final public String BoltPaywallDisplayed = "BoltPaywallDisplayed";
        static final public String BoltPaywallDismissed = "BoltPaywallDismissed";
        static final public String BoltDarkModeToggle = "BoltDarkModeToggle";
        static final public String BoltExternalLinkOpened = "BoltExternalLinkOpened";
        static final public String BoltRestorePurchases = "BoltRestorePurchases";
        static final public String BoltVoucherRedemptionFail = "BoltVoucherRedemptionFail";
        static final public String BoltVoucherRedemptionSuccess = "BoltVoucherRedemptionSuccess";
        static final public String BoltSubscriptionChosen = "BoltSubscriptionChosen";
        static final public String BoltSinglePurchaseSelected = "BoltSinglePurchaseSelected";
        static final public String BoltSubscriptionLinked = "BoltSubscriptionLinked";
        static final public String BoltSubscriptionPurchase = "BoltSubscriptionPurchase";
        static final public String BoltSinglePurchase = "BoltSinglePurchase";
        static final public String BoltStorefrontFilterTapped = "BoltStorefrontFilterTapped";
        static final public String BoltSubscriptionClicked = "BoltSubscriptionClicked";
        static final public String BoltOnboardingActionTapped = "BoltOnboardingActionTapped";
        static final public String BoltOnboardingCompleted = "BoltOnboardingCompleted";
        static final public String BoltOnboardingSkipped = "BoltOnboardingSkipped";
        static final public String BoltTrackingToggled = "BoltTrackingToggled";
        static final public String BoltSave = "BoltSave";
        static final public String BoltUnsave = "BoltUnsave";
        static final public String BoltScrubberOpen = "BoltScrubberOpen";
        static final public String BoltScrubberClose = "BoltScrubberClose";
        static final public String BoltScrubberItemSelected = "BoltScrubberItemSelected";
        static final public String BoltScrubberSectionSelected = "BoltScrubberSectionSelected";
        static final public String BoltTap = "BoltTap";
        static final public String BoltSwipeForward = "BoltSwipeForward";
        static final public String BoltSwipeBackward = "BoltSwipeBackward";
        static final public String BoltShare = "BoltShare";
        static final public String BoltShareOpened = "BoltShareOpened";
        static final public String BoltTabTapped = "BoltTabTapped";
        static final public String BoltToolbarIconTapped = "BoltToolbarIconTapped";
        static final public String BoltTimelinePickerTapped = "BoltTimelinePickerTapped";
        static final public String BoltTimelineSetChosen = "BoltTimelineSetChosen";
        static final public String BoltTimelinePullToRefresh = "BoltTimelinePullToRefresh";

    }

    /**
     * Note: if a dimension name are not prefixed with a hash-# reference standard then if custom analytics is
     * switched on, it will be set in the indexed custom dimensions not custom dimensions, unless defined as such.
     */
    enum Dimension {
        /**
         * The empty constant list makes this enum a holder for dimension key constants that cannot
         * be instantiated.
         */
        ;

        // Internal supplied default-value dimensions
        static final public String customAnalyticsDimensionPrefix = "http://schema.pugpig.com/custom_analytics/";

        static final public String internalPriceCurrency = "internalPriceCurrency";
        static final public String internalTransactionId = "internalTransactionId";
        static final public String internalPriceAmount = "internalPriceAmount";
        static final public String internalStoreProvider = "internalStoreProvider";

        // Standard dimensions
        static final public String pugpigCollectionType = "pugpigCollectionType";
        static final public String pugpigEditionID = "pugpigEditionID";
        static final public String pugpigOrigin = "pugpigOrigin";
        static final public String pugpigStoryCost = "pugpigStoryCost";
        static final public String pugpigNotificationsAllowedStatus = "pugpigNotificationsAllowedStatus";
        static final public String pugpigAppearance = "pugpigAppearance";
        /**
         * The "#n" suffix is the numeric index; for example "pugpigCollectionSet#1" gives 1 from
         * numericDimensionFor and "pugpigCollectionSet" from stringDimensionFor.
         */
        static final public String pugpigCollectionSet = "pugpigCollectionSet#1";
        static final public String pugpigOrientation = "pugpigOrientation#2";
        static final public String pugpigConnectivity = "pugpigConnectivity#3";
        static final public String pugpigSubscriberStatus = "pugpigSubscriberStatus#4";
        static final public String pugpigEditionName = "pugpigEditionName#5";
        static final public String pugpigEditionCost = "pugpigEditionCost#6";
        static final public String pugpigPageType = "pugpigPageType#7";
        static final public String pugpigPageNumber = "pugpigPageNumber#8";
        static final public String pugpigPageName = "pugpigPageName#9";
        static final public String pugpigSection = "pugpigSection#10";
        static final public String pugpigAuthor = "pugpigAuthor#11";
        static final public String pugpigURL = "pugpigURL#12";

        static final public String pugpigError = "pugpigError#13";
        static final public String pugpigAudioElapsedSeconds = "pugpigAudioElapsedSeconds#14";
        static final public String pugpigAudioTotalSeconds = "pugpigAudioTotalSeconds#15";
        static final public String pugpigWidgetData = "pugpigWidgetData#16";
        static final public String pugpigID = "pugpigID#17";

        /**
         *
         * @param key
         * @return numeric reference or -1 if it is a string dimension
         */
        static int numericDimensionFor(String key) {
            // Splits on the first '#'. For "a#x" parsing fails and -1 is returned, the same as
            // when there is no '#'.
            int hash = key.indexOf("#");
            if( -1 != hash ) {
                String ref = key.substring(hash+1);
                try {
                    return Integer.parseInt(ref);
                }
                catch( NumberFormatException ex )
                {
                    return -1;
                }
            }
            return -1;
        }

        /**
         *
         * @param key
         * @return string part of the key or key if there was no # part
         */
        static String stringDimensionFor(String key) {
            // Everything before the first '#' is kept, so "pugpigPageName#9" gives
            // "pugpigPageName".
            int hash = key.indexOf("#");
            if( -1 != hash ) {
                return key.substring(0, hash);
            }
            return key;
        }

        static String shortDimensionFor(String key) {

            String properKey = stringDimensionFor(key);
            if (properKey.startsWith(customAnalyticsDimensionPrefix)) {
                properKey = properKey.substring(customAnalyticsDimensionPrefix.length());
            }

            return properKey;
        }

        /**
         * Compare two dimensions to see if they match.
         * @param key
         * @param refkey
         * @return true if they match
         */
        // FIXME: compare unique part of dimension not complete dimension
        public static boolean equals(String key, String refkey) {
            // Only the parts before '#' are compared, so "pugpigURL#12" matches "pugpigURL" and
            // any other index.
            return stringDimensionFor(key).equals(stringDimensionFor(refkey));
        }

        /**
         * Returns the first matching key whose value parses as a double. Non-numeric matches are
         * skipped, and null is returned if none parses. A null value makes Double.valueOf throw
         * NullPointerException, which is not caught here.
         */
        public static Double doubleValue(String key, Map<String, String> customParameters) {
            // Iteration follows the map's key order, so when several keys match, which one wins
            // depends on the map type.
            for ( String curKey : customParameters.keySet())
            {
                if (equals(curKey, key))
                {
                    try {
                        return Double.valueOf(customParameters.get(curKey));
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }
            }
            return null;
        }

        // returns first matching value, if many hash// values, do not call
        public static String stringValue(String key, Map<String, String> customParameters) {
            // Returns the first matching key in map iteration order; this can be null when the
            // stored value is null.
            for ( String curKey : customParameters.keySet()) {
                if (equals(curKey, key)) {
                    return customParameters.get(curKey);
                }
            }
            return null;
        }

    }

    /**
     * An event label plus supplemental key/value data.
     */
    final class AnalyticsParam {
        public Map<String, String> supplimentalData;
        public String value;

        public AnalyticsParam(String value)
        {
            supplimentalData = new HashMap<>();
            this.value = value;
        }

        /**
         * The map created on the previous line is replaced by the caller's map, which is stored by
         * reference and may be null.
         */
        public AnalyticsParam(String value, Map<String, String> supplimental)
        {
            supplimentalData = new HashMap<>();
            this.value = value;
            this.supplimentalData = supplimental;
        }
    }

    enum Cost
    {
        Paid,
        Free,
        Sample,
    }
}
