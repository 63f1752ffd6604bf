/*
 * Fans analytics events, screen changes, user info, scroll depth, auth tokens and deep links out
 * to a list of registered providers, behind a tracking switch that is saved between runs. Most
 * track methods build a dimension map with eventDimensions and pass it to sendEvent.
 * eventDimensions starts from the user's custom dimensions and adds device, subscriber, feed and
 * story details. sendEvent forwards each event to every provider while tracking is enabled. User
 * info and the third-party token are read at construction and read again on the main thread when
 * an authorisation broadcast arrives. Each dispatch walks only the providers added so far, so a
 * provider added later misses earlier calls.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the provider interfaces itself, so callers treat it as one provider; optional
 * capabilities are found by checking each provider's interface at dispatch time.
 */
public class AnalyticsDispatcher implements Analytics, AnalyticsScrollDepthTracking, AudioPlayerAnalytics, AnalyticsUserInfo, DeeplinkHandler {

  /**
   * UserDefaults key for the on/off choice; it is read in the constructor and written by
   * setEnabled only when the value actually changes.
   */
  private static final String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

  //The providers we send analytics on to.
  private final ArrayList<Analytics> providers = new ArrayList<>();
  public Push pushDispatcher;

  /**
   * Last screen name passed to setScreen. It starts as "unknown", so screenCategory returns
   * "unknown" until a screen is set. It is used to drop repeated setScreen calls and as the
   * default event category.
   */
  private String currentScreen = "unknown";
  /**
   * Last user-info map seen. It is null at first, so the first update goes ahead unless the auth
   * source also returns null, in which case Objects.equals matches and nothing happens.
   */
  private Map<String, String> userInfo = null;
  /**
   * Custom dimension entries taken from user info; every eventDimensions result starts as a copy
   * of this map.
   */
  private Map<String, String> userAnalyticsDimensions = new HashMap<>();
  /**
   * Last token forwarded to providers. It starts empty, so the first non-empty token counts as a
   * change and is forwarded.
   */
  private String authToken = "";
  private boolean enabled;

  public AnalyticsDispatcher() {
    UserDefaults prefs = new UserDefaults();
    // When the choice has never been saved, the configured default decides whether tracking starts
    // on.
    this.enabled = prefs.boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED, App.getConfig().analyticsTrackingDefault);

    // Caches the current user info and token now, so later broadcasts act only when these change.
    updateDimensionsFromUserInfo();
    updateAnalyticsAuthToken();

    // Listen for AUTHORIZATION_UPDATED
    Handler handler = new Handler(Looper.getMainLooper());
    AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras -> {
      // The type is compared by identity with the enum constants. Only userinfo and login changes
      // act; any other change type is ignored.
      Object type = extras.get("type");
      if (type == Authorisation.ChangeType.userinfo)
        handler.post(this::updateDimensionsFromUserInfo);
      if (type == Authorisation.ChangeType.login)
        handler.post(this::updateAnalyticsAuthToken);
    });
  }

  /**
   * Returns early when the auth user info equals the cached map. Otherwise it splits the keys into
   * three groups by prefix: tag lists, custom dimensions and schema user fields. Keys that match
   * no prefix are dropped.
   */
  private void updateDimensionsFromUserInfo() {
    Map<String, String> userInfo = App.getAuth().userInfo();
    if (Objects.equals(this.userInfo, userInfo))
      return;
    this.userInfo = userInfo;


    // A new map replaces the old one, so custom dimensions from a previous user don't linger into
    // later events.
    userAnalyticsDimensions = new HashMap<>();
    Map<String, String> dict = new HashMap<>();
    Map<String, List<String>> ctDict = new HashMap<>();
    Set<String> keys = userInfo.keySet();
    for (String scheme : keys) {
      // The checks run in order and the first matching prefix wins, so a key that matches the tag
      // scheme is never also stored as a dimension.
      if (scheme.startsWith(CustomTagScheme)) {
        String value = userInfo.get(scheme);
        // A missing value becomes "", and splitting "" gives a single empty element, so the scheme
        // maps to a list holding one empty string.
        if (value == null)
          value = "";
        // Example: the value "news, sport ,tech" splits and trims to [news, sport, tech].
        String[] components = value.split(",");
        for (int i = 0; i < components.length; i++) {
          components[i] = components[i].trim();
        }
        ctDict.put(scheme, Arrays.asList(components));
      } else if (scheme.startsWith(Dimension.customAnalyticsDimensionPrefix)) {
        userAnalyticsDimensions.put(scheme, userInfo.get(scheme));
      } else if (scheme.startsWith("http://schema.pugpig.com/user/")) {
        dict.put(scheme, userInfo.get(scheme));
      }
    }
    // Forwards the two maps to providers that accept user info; while tracking is disabled,
    // nothing is sent.
    setUserInfo(dict, ctDict);
  }

  //Pass the current active third party auth token to each of the analytics providers in turn
  public void updateAnalyticsAuthToken() {
    // A null token leaves both the cached token and the providers untouched; the same token as
    // before is a no-op.
    String token = App.getAuth().activeThirdPartyToken();
    if (token == null)
      return;

    if (!authToken.equals(token)) {
      authToken = token;
      setAnalyticsAuthToken();
    }
  }

  public void setAnalyticsAuthToken() {
    // Sends the cached token to each provider that implements AnalyticsAuthToken, and does nothing
    // while disabled.
    if (!isEnabled()) return;
    for (Analytics b : providers) {
      if (b instanceof AnalyticsAuthToken) {
        AnalyticsAuthToken at = (AnalyticsAuthToken)b;
        at.setAuthToken(authToken);
      }
    }
  }

  // Add a new provider
  public void addProvider(Analytics analytics) {
    // The new provider gets the current enabled state before joining the list. Duplicates are not
    // checked, so a provider added twice receives every event twice.
    analytics.setEnabled(this.enabled);
    providers.add(analytics);
  }

  public boolean isConsentEnabled() {
    // True only when at least one provider is registered and the config turns consent on.
    return (providers.size() > 0 && App.getConfig().analyticsConsentEnabled);
  }

  public Analytics getProviderByName(String className) {
    for (Analytics a : providers) {
      // Matches on the canonical class name and returns the first match, or null when there is
      // none. Classes with no canonical name, such as anonymous ones, never match.
      if (className.equals(a.getClass().getCanonicalName()))
        return a;
    }

    return null;
  }

  static String getAppVersion(Context context) {
    // Fills the app version name resource and two fixed build strings into one display string.
    return String.format("%s (Android Bolt %s rev %s)", context.getString(R.string.app_version_name), "3.15.5", "980c8c0c");
  }

  //Generic analytics event, dispatched to every provider
  public void sendEvent(String action, String screenName, Map<String, String> dimensions) {
    // Sends with a param whose label is null.
    sendEvent(action, screenName, new AnalyticsParam(null), dimensions);
  }


  public void sendEvent(String action, String screenName, String label, Map<String, String> dimensions) {
    sendEvent(action, screenName, new AnalyticsParam(label), dimensions);
  }

  @Override
  public void sendEvent(String action, String screenName, AnalyticsParam param, Map<String, String> dimensions) {
    // Providers receive each event in the order they were added; while tracking is disabled, no
    // provider sees it.
    if (!isEnabled()) return;
    for (Analytics b : providers)
      b.sendEvent(action, screenName, param, dimensions);
  }

  @Override
  public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
    // TextUtils.equals copes with null names. Example: calling with "/Home" twice in a row drops
    // the second call.
    if (TextUtils.equals(currentScreen, screenName)) return;
    // The name is stored before the enabled check, so screenCategory stays current even while
    // tracking is off.
    currentScreen = screenName;

    if (!isEnabled()) return;
    for (Analytics b : providers) {
      b.setScreen(activity, screenName, dimensions);
    }
  }

  @Override
  public void setUserInfo(Map<String, String> dict, Map<String, List<String>> ctDict) {
    if (!isEnabled()) return;
    for (Analytics b : providers) {
      if (b instanceof AnalyticsUserInfo)
        ((AnalyticsUserInfo)b).setUserInfo(dict, ctDict);
    }
  }

  @Override
  public void didScroll(Activity activity, Point offset, Size contentSize) {
    if (!isEnabled()) return;
    for (Analytics b : providers) {
      if (b instanceof AnalyticsScrollDepthTracking)
        ((AnalyticsScrollDepthTracking)b).didScroll(activity, offset, contentSize);
    }
  }

  @Override
  public boolean openUri(Context context, Uri uri) {
    // Not gated by the enabled flag. Providers are asked in order and the first one that handles
    // the link stops the search; false means no provider handled it.
    boolean handled = false;
    for (Analytics b : providers) {
      if (b instanceof DeeplinkHandler) {
        handled = ((DeeplinkHandler)b).openUri(context, uri);
        if (handled)
          return handled;
      }
    }
    return false;
  }


  //Pugpig Analytic Events
  public void setScreen(Activity activity, String screenName, String feedId, Story story) {
    // The story's own feed id and timeline index fill in for a null feedId inside eventDimensions.
    setScreen(activity, screenName, eventDimensions(feedId,story,null, null));
  }

  public void trackAnalyticsTrackingToggled(boolean enabled) {
    // This goes through sendEvent, which checks isEnabled, so the event is only delivered while
    // tracking is still on when it is called.
    sendEvent(EventName.BoltTrackingToggled, screenCategory(), new AnalyticsParam(enabled ? "YES" : "NO"), eventDimensions(null, null, null, null));
  }

  // Allow timeline js interface to directly specify its own dimensions
  public void trackSendTimelineAnalyticsEvent(String screenName, String dataJSONString) {
    // A blank string, or data without a story object, sends nothing.
    if (TextUtils.isEmpty(dataJSONString)) return;

    JSONObject data = JSONUtils.parse(dataJSONString);
    String type = data.optString("type");
    JSONObject jsonStory = data.optJSONObject("story");
    if (jsonStory == null) return;
    Story story = new Story(jsonStory);

    String category = screenName;
    // Latest stories are filed under "/Latest" whatever screen the timeline reported.
    boolean isLatestStory = jsonStory.optBoolean("isLatestStory", false);
    if (isLatestStory)
      category = "/Latest";
    // -1 means the index is absent. Turning it into null lets eventDimensions fall back to the
    // story's indexInTimeline. Example: with no "index" key, a story at timeline position 4
    // reports page number 4.
    Integer index = data.optInt("index", -1);
    if (index == -1)
      index = null;

    Map<String, String> dimensions = dimensionsFromJSONObject(data.optJSONObject("dimensions"));
    // The story's feed id serves as both the label and the feed used for edition dimensions.
    String value = story.getFeedId();
    Map<String, String> eventDimensions = eventDimensions(story.getFeedId(), story, index, dimensions);
    sendEvent(type, category, value, eventDimensions);
  }

  // Allow custom JS analytics, json object with following keys. { "name" "category" "param" "dimensions" }
  public void trackSendJSONAnalyticsEvent(String eventString, Story story) {
    // Expects the keys name, category, param and dimensions. An event with no name is dropped.
    if (TextUtils.isEmpty(eventString)) return;

    JSONObject event = JSONUtils.parse(eventString);
    String name = event.optString("name");
    if (TextUtils.isEmpty(name)) return;

    String category = event.optString("category");
    // optString gives "" for a missing key, so a missing param becomes an empty label rather than
    // null.
    String param = event.optString("param");

    Map<String, String> dimensions = dimensionsFromJSONObject(event.optJSONObject("dimensions"));
    Map<String, String> eventDimensions = eventDimensions(null, story, null, dimensions);
    // A blank category falls back to the current screen category.
    sendEvent(name, TextUtils.isEmpty(category) ? screenCategory() : category, param, eventDimensions);
  }

  public void trackExternalLinkOpened(String param, String screen, Story story, Integer index) {
    sendEvent(EventName.BoltExternalLinkOpened, screen, param, eventDimensions(null, story, index, null));
  }

  public void trackEditionAutoArchived(String feedId) {
    // When the feed is not found in the catalog, the edition name dimension is absent and the feed
    // id is used as the label.
    Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
    String title = dimensions.get(Dimension.pugpigEditionName);
    // Always filed under "Internal" rather than the current screen.
    sendEvent(EventName.BoltEditionAutoArchived, "Internal", title != null ? title : feedId, dimensions);
  }

  public void trackEditionDeleted(String feedId) {
    Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
    String title = dimensions.get(Dimension.pugpigEditionName);
    sendEvent(EventName.BoltEditionDeleted, screenCategory(), title != null ? title : feedId, dimensions);
  }

  public void trackDownloadStarted(String feedId, DownloadMethod method, String screen) {
    sendEvent(EventName.BoltDownloadStarted, screen, method.name(), eventDimensions(feedId, null, null, null));
  }

  public void trackDownloadCompleted(String feedId, DownloadMethod method, String screen) {
    sendEvent(EventName.BoltDownloadCompleted, screen, method.name(), eventDimensions(feedId, null, null, null));
  }

  public void trackDownloadFailed(String feedId, DownloadMethod method, String screen, String error) {
    Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
    // Added after the shared dimensions, so the error text is the value sent under the error key.
    dimensions.put(Dimension.pugpigError, error);
    sendEvent(EventName.BoltDownloadFailed, screen, method.name(), dimensions);
  }

  public void trackEditionDownloadCancelled(String feedId) {
    Map<String, String> dimensions = eventDimensions(feedId, null, null, null);
    String title = dimensions.get(Dimension.pugpigEditionName);
    sendEvent(EventName.BoltEditionDownloadCancelled, screenCategory(), title != null ? title : feedId, dimensions);
  }

  public void trackDeleteAllEditions() {
    sendEvent(EventName.BoltDeleteAllEditions, screenCategory(), eventDimensions(null, null, null, null));
  }

  public void trackShareOpened(String feedId, Story story, Integer index) {
    // The feed id is both the label and the lookup key for edition dimensions.
    sendEvent(EventName.BoltShareOpened, screenCategory(), feedId, eventDimensions(feedId, story, index, null));
  }

  public void trackShare(String feedId, Story story, Integer index) {
    sendEvent(EventName.BoltShare, screenCategory(), feedId, eventDimensions(feedId, story, index, null));
  }

  public void trackSave(String feedId, Story story, Integer index) {
    sendEvent(EventName.BoltSave, screenCategory(), feedId, eventDimensions(feedId, story, index, null));
  }

  public void trackUnsave(String feedId, Story story, Integer index) {
    // Unlike trackSave, no label is sent.
    sendEvent(EventName.BoltUnsave, screenCategory(), eventDimensions(feedId, story, index, null));
  }

  public void trackSinglePurchaseSelected(String feedId, Story story) {
    // Edition dimensions come from the story's own feed, while the given feedId is used only as
    // the label.
    sendEvent(EventName.BoltSinglePurchaseSelected, screenCategory(), feedId, eventDimensions(null, story, null, null));
  }

  public void trackSinglePurchase(String screen, String currencyCode, double price, String orderReference, String storeVendor) {
    Map<String, String> dimensions = eventDimensions(null, null, null, null);
    dimensions.put(Dimension.internalStoreProvider, storeVendor);
    // Double.toString formats the price, so 4.99 becomes "4.99" and 5 becomes "5.0".
    dimensions.put(Dimension.internalPriceAmount, Double.toString(price));
    dimensions.put(Dimension.internalPriceCurrency, currencyCode);
    dimensions.put(Dimension.internalTransactionId, orderReference);
    sendEvent(EventName.BoltSinglePurchase, screenCategory(), screen, dimensions);
  }

  public void trackSubscriptionClicked() {
    sendEvent(EventName.BoltSubscriptionClicked, screenCategory(), eventDimensions(null, null, null, null));
  }

  public void trackSubscriptionChosen(String subscriptionTitle) {
    sendEvent(EventName.BoltSubscriptionChosen, screenCategory(), subscriptionTitle, eventDimensions(null, null, null, null));
  }

  public void trackSubscriptionPurchase(String subscriptionId, String currencyCode, double price, String orderReference, String storeVendor) {
    Map<String, String> dimensions = eventDimensions(null, null, null, null);
    dimensions.put(Dimension.internalStoreProvider, storeVendor);
    dimensions.put(Dimension.internalPriceAmount, Double.toString(price));
    dimensions.put(Dimension.internalPriceCurrency, currencyCode);
    dimensions.put(Dimension.internalTransactionId, orderReference);
    sendEvent(EventName.BoltSubscriptionPurchase, screenCategory(), subscriptionId, dimensions);
  }

  public void trackSubscriptionLinked(boolean success) {
    // Filed under a fixed account screen name; the label is "Success" or "Fail".
    sendEvent(EventName.BoltSubscriptionLinked, "/Account/AppStorePurchases", success ? "Success" : "Fail", eventDimensions(null, null, null, null));
  }

  public void trackMeteredDisplayShown(Story story, int level) {
    // A null story gives a null index as well as no story dimensions; the meter level is sent as
    // the label.
    sendEvent(EventName.BoltMeterDisplayShown, screenCategory(), String.valueOf(level), eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
  }

  public void trackMeterDisplayTapped(Story story) {
    sendEvent(EventName.BoltMeterDisplayTapped, screenCategory(), eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
  }

  public void trackPaywallDisplayed(Story story) {
    sendEvent(EventName.BoltPaywallDisplayed, screenCategory(), eventDimensions(null, story, null, null));
  }

  public void trackPaywallDismissed(Story story) {
    sendEvent(EventName.BoltPaywallDismissed, screenCategory(), eventDimensions(null, story, null, null));
  }

  public void trackLoginSelected(Story story, String screen) {
    sendEvent(EventName.BoltLoginSelected, screenCategory(), screen, eventDimensions(null, story, null, null));
  }

  public void trackSwipeForward(Story story) {
    // A null story sends no event.
    if (story != null)
      trackSwipeForward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
  }

  /**
   * The content URL is the label, and feedId and indexInFeed override those taken from the story.
   */
  public void trackSwipeForward(String screen, String contentURLString, String feedId, Story story, Integer indexInFeed) {
    sendEvent(EventName.BoltSwipeForward, screen, contentURLString, eventDimensions(feedId, story, indexInFeed, null));
  }

  public void trackSwipeBackward(Story story) {
    // A null story sends no event.
    if (story != null)
      trackSwipeBackward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
  }

  public void trackSwipeBackward(String screen, String contentURLString, String feedId, Story story, Integer indexInFeed) {
    sendEvent(EventName.BoltSwipeBackward, screen, contentURLString, eventDimensions(feedId, story, indexInFeed, null));
  }

  public void trackLogin() {
    sendEvent(EventName.BoltLogin, screenCategory(), eventDimensions(null, null, null, null));
  }

  public void trackLoginFailed(AuthError error) {
    String errorString = null;
    // Only the five listed codes get a name; any other code sends a null label.
    switch (error.code()) {
      case AuthError.Unknown: errorString = "KGAuthErrorUnknown"; break;
      case AuthError.NetworkFailure: errorString = "KGAuthErrorNetworkFailure"; break;
      case AuthError.NoInternetConnection: errorString = "KGAuthErrorNoInternetConnection"; break;
      case AuthError.SignIn: errorString = "KGAuthErrorSignIn"; break;
      case AuthError.SubscriptionExpired: errorString = "KGAuthErrorSubscriptionExpired"; break;
    }

    sendEvent(EventName.BoltLoginFailed, screenCategory(), errorString, eventDimensions(null, null, null, null));
  }

  public void trackLoginDismissed() {
    sendEvent(EventName.BoltLoginDismissed, screenCategory(), eventDimensions(null, null, null, null));
  }

  public void trackLogout() {
    sendEvent(EventName.BoltLogout, screenCategory(), eventDimensions(null, null, null, null));

  }

  public void trackScrubberOpen(String feedId) {
    // Scrubber events use the fixed category "Scrubber" instead of the current screen.
    sendEvent(EventName.BoltScrubberOpen, "Scrubber", eventDimensions(feedId, null, null, null));
  }

  public void trackScrubberClose(String feedId) {
    sendEvent(EventName.BoltScrubberClose, "Scrubber", eventDimensions(feedId, null, null, null));
  }

  public void trackScrubberItemSelected(Story story, int index) {
    // The same index is both the label and the page-number dimension.
    sendEvent(EventName.BoltScrubberItemSelected, "Scrubber", String.valueOf(index), eventDimensions(null, story, index, null));
  }

  public void trackScrubberSectionSelected(String level, String feedId) {
    sendEvent(EventName.BoltScrubberSectionSelected, "Scrubber", level, eventDimensions(feedId, null, null, null));
  }

  public void trackOnboardingActionTapped(String action) {
    sendEvent(EventName.BoltOnboardingActionTapped, screenCategory(), action, eventDimensions(null, null, null, null));
  }

  public void trackOnboardingCompleted(String label) {
    sendEvent(EventName.BoltOnboardingCompleted, screenCategory(), label, eventDimensions(null, null, null, null));
  }

  public void trackOnboardingSkipped(String label) {
    sendEvent(EventName.BoltOnboardingSkipped, screenCategory(), label, eventDimensions(null, null, null, null));
  }

  public void trackStorefrontFilterTapped(String tag) {
    sendEvent(EventName.BoltStorefrontFilterTapped, screenCategory(), tag, eventDimensions(null, null, null, null));
  }

  public void trackTabBarTapped(String tabName) {
    sendEvent(EventName.BoltTabTapped, screenCategory(), tabName, eventDimensions(null, null, null, null));
  }

  public void trackTimelinePickerTapped(String timelineName, String feedId, String category, String timelineType) {
    // The param carries its own dimension map, built from timelineName's feed lookup, alongside
    // the event dimensions.
    sendEvent(EventName.BoltTimelinePickerTapped, category, new AnalyticsParam(timelineName, eventDimensions(feedId, null, null, null)), eventDimensions(timelineType, null, null, null));
  }

  public void trackSettingsItemClicked(String buttonTitle, String pageName) {
    Map<String, String> extra = new HashMap<>();
    // The page name goes only into the param's extra map, and only when it is non-null.
    if (pageName != null)
      extra.put(Dimension.pugpigPageName, pageName);
    sendEvent(EventName.BoltTap, screenCategory(), new AnalyticsParam(buttonTitle, extra), eventDimensions(null, null, null, null));
  }

  @Override
  public void trackAudioPlay(AudioItem audioItem, long elapsed, long duration) {
    // Audio events use the fixed category "AudioPlayer" and the item title as the label; timing
    // becomes dimensions through audioDimensions.
    sendEvent(EventName.BoltAudioPlay, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, elapsed, duration));
  }

  @Override
  public void trackAudioStartedPlaying(AudioItem audioItem, long elapsed, long duration) {
    sendEvent(EventName.BoltAudioStartedPlaying, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, elapsed, duration));
  }

  @Override
  public void trackAudioPause(AudioItem audioItem, long elapsed, long duration) {
    sendEvent(EventName.BoltAudioPause, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, elapsed, duration));
  }

  @Override
  public void trackAudioSkipNext(AudioItem audioItem, long elapsed, long duration) {
    sendEvent(EventName.BoltAudioSkipForward, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, elapsed, duration));
  }

  @Override
  public void trackAudioSkipPrevious(AudioItem audioItem, long elapsed, long duration) {
    sendEvent(EventName.BoltAudioSkipBack, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, elapsed, duration));
  }

  @Override
  public void trackAudioClear() {
    sendEvent(EventName.BoltAudioClear, "AudioPlayer", eventDimensions(null, null, null, null));
  }

  @Override
  public void trackAudioOfflineToggle(boolean isOffline) {
    sendEvent(EventName.BoltAudioOfflineToggle, "AudioPlayer", isOffline ? "YES" : "NO", eventDimensions(null, null, null, null));
  }

  @Override
  public void trackAudioTrackComplete(AudioItem audioItem, long duration) {
    // The duration is passed as both elapsed and total, so the elapsed dimension reports the full
    // length.
    sendEvent(EventName.BoltAudioTrackComplete, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem, duration, duration));
  }

  @Override
  public void trackAudioPlayerAppear(Activity activity) {
    // This goes through setScreen, so repeat appearances with no other screen in between are
    // dropped.
    setScreen(activity, "/AudioPlayer", eventDimensions(null, null, null, null));
  }

  @Override
  public void trackAudioAddToQueue(AudioItem audioItem) {
    // No timing is known here, so only story and item dimensions are sent.
    sendEvent(EventName.BoltAudioAddToQueue, "AudioPlayer", audioItem.getTitle(), audioDimensions(audioItem));
  }

  public void trackTimelinePullToRefresh(String feedId) {
    sendEvent(EventName.BoltTimelinePullToRefresh, screenCategory(), feedId, eventDimensions(feedId, null, null, null));
  }

  public void trackToolbarIconTapped(String buttonName) {
    sendEvent(EventName.BoltToolbarIconTapped, screenCategory(), buttonName, eventDimensions(null, null, null, null));
  }

  public void trackIconChanged(String iconName) {
    sendEvent(EventName.BoltIconChanged, screenCategory(), iconName, eventDimensions(null, null, null, null));
  }

  public void trackNotificationStatusChange(String status) {
    sendEvent(EventName.BoltNotificationStatusChange, "PushNotification", status, eventDimensions(null, null, null, null));
  }

  public void trackNotificationOpen(String title) {
    sendEvent(EventName.BoltNotificationOpen, "PushNotification", title, eventDimensions(null, null, null, null));
  }

  public void trackTimelineSetChosen(String setName) {
    Map<String, String> extra = eventDimensions(null, null, null, null);
    // Overrides the first timeline set that eventDimensions put in with the chosen set.
    extra.put(Dimension.pugpigCollectionSet, setName);
    sendEvent(EventName.BoltTimelineSetChosen, screenCategory(), setName, extra);
  }

  public void trackVoucherRedemptionSuccess(String voucherCode) {
    sendEvent(EventName.BoltVoucherRedemptionSuccess, screenCategory(), voucherCode, eventDimensions(null, null, null, null));
  }

  public void trackVoucherRedemptionFail(String voucherCode) {
    sendEvent(EventName.BoltVoucherRedemptionFail, screenCategory(), voucherCode, eventDimensions(null, null, null, null));
  }

  public void trackDarkModeToggle(int mode) {
    // Mode constants are sent as readable names; see stringFromNightMode.
    sendEvent(EventName.BoltDarkModeToggle, screenCategory(), stringFromNightMode(mode), eventDimensions(null, null, null, null));
  }

  public String screenCategory() {
    // A null current screen, possible after setScreen(null), gives "".
    String category = currentScreen;
    if (category == null)
      return "";

    //Screen names with parameters that don't correspond to actual different screens
    //Need to be broken down into accurate category names e.g. 'ArticleView:url' -> 'ArticleView'

    if (currentScreen.contains("/ArticleView"))
      category = "/ArticleView";
    else if (currentScreen.startsWith("/Onboarding"))
      category = "/Onboarding";
    else if (currentScreen.startsWith("/Account/AppStorePurchases"))
      category = "/Account/AppStorePurchases";
    else if (currentScreen.startsWith("/Account/Subscribe"))
      category = "/Account/Subscribe";

    return category;
  }

  /**
   * Returns a new mutable map that is empty for a null object. optString turns non-string values
   * into text, so 3 becomes "3", and empty values are skipped.
   */
  static Map<String, String> dimensionsFromJSONObject(JSONObject obj) {
    Map<String,String> extra = new HashMap<>();

    //Every non-empty value in the object is copied over as a dimension
    if (obj != null) {
      Iterator<String> keys = obj.keys();
      while(keys.hasNext()) {
        String key = keys.next();
        String value = obj.optString(key);
        if (!TextUtils.isEmpty(value))
          extra.put(key, value);
      }
    }

    return extra;
  }

  private Map<String,String> audioDimensions(AudioItem audioItem) {
    // Both timing values are null, so neither the total nor the elapsed dimension is added.
    return audioDimensions(audioItem, null, null);
  }

  private Map<String,String> audioDimensions(AudioItem audioItem, Long elapsed, Long duration) {
    Map<String,String> dimensions = new HashMap<>();
    if (duration != null) {
      // The item's own duration wins unless it is -1; otherwise the passed duration is divided by
      // 1000. Example: item -1 and duration 125400 give 125. A negative result is sent as "NaN".
      long seconds = audioItem.getDuration() != -1 ? audioItem.getDuration() : duration / 1000;
      dimensions.put(Dimension.pugpigAudioTotalSeconds, seconds >= 0 ? Long.toString(seconds) : "NaN");
    }

    if (elapsed != null) {
      // Integer division truncates, so 61999 gives 61.
      dimensions.put(Dimension.pugpigAudioElapsedSeconds, Long.toString(elapsed / 1000));
    }

    Story story = AudioUtil.getStory(audioItem);
    // Story dimensions go in first; the item's analytic dimensions are added after them and
    // override any matching keys.
    dimensions.putAll(eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
    dimensions.putAll(audioItem.getAnalyticDimensions());
    return dimensions;
  }

  /**
   * Builds a new mutable map on each call, so callers may add entries to it. Later steps overwrite
   * earlier ones in this order: user dimensions, device and subscriber state, feed, story, story
   * categories, then extra.
   */
  private Map<String,String> eventDimensions(String feedId, Story story, Integer indexInFeed, Map<String, String> extra) {

    String editionname=null;
    String cost=null;
    String collectionType=null;
    String pagetype=null;
    String indexstring=null;
    String section=null;
    String author=null;
    String contenturl= null;
    String contentid=null;
    String pagename=null;
    String collectionset=null;

    Map<String, String> map = new HashMap<>(userAnalyticsDimensions);

    // Uses the first timeline set the stream yields, or "Default" when there are none.
    collectionset = App.getTimelineSets().stream().findFirst().orElse("Default");
    map.put(Dimension.pugpigCollectionSet, collectionset);

    String orientation = App.getDevice().getOrientationState().toString();

    map.put(Dimension.pugpigOrientation, orientation);

    map.put(Dimension.pugpigAppearance, stringFromNightMode(App.userDarkmodeSetting()));

    String connectivityState = App.getDevice().getConnectivityState().toString();
    map.put(Dimension.pugpigConnectivity,connectivityState);

    String subscriberState = App.getAuth().subscriberStatus().name();

    map.put(Dimension.pugpigSubscriberStatus, subscriberState);

    String pushStatus = App.getActiveNotificationState();
    map.put(Dimension.pugpigNotificationsAllowedStatus, pushStatus);

    FeedReference feedReference = null;
    // Without a feed id, the story's feed is used for the edition dimensions.
    if (feedId == null && story != null)
      feedId = story.getFeedId();

    if (feedId != null) {
      // A synchronous catalog lookup, so the caller waits for it to finish. An unknown id leaves
      // out all four edition dimensions.
      feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
    }

    if (feedReference != null) {
      editionname = feedReference.title;
      cost = feedReference.cost;
      // The edition ID is put from the feed id; a story, if present, later reassigns contentid to
      // its own id for the content ID dimension only.
      contentid = feedId;
      collectionType = feedReference.collectionType;

      map.put(Dimension.pugpigEditionName, editionname);
      map.put(Dimension.pugpigEditionCost, cost);
      map.put(Dimension.pugpigEditionID, contentid);
      map.put(Dimension.pugpigCollectionType, collectionType);
    }

    if (story != null) {
      pagetype = story.getType();
      // The story's timeline index is used only when the caller gave none; if both are null, no
      // page number is put.
      if (indexInFeed == null)
        indexInFeed = story.indexInTimeline;
      if (indexInFeed != null)
        indexstring = indexInFeed.toString();
      // safeString turns null fields into "". The page type is not wrapped this way, so it can be
      // put as null.
      section = safeString(story.getSection());
      author = safeString(story.getAuthor());
      pagename = safeString(story.getTitle());

      contenturl = safeString(story.getAbsoluteUrl());
      contentid = safeString(story.getId());

      map.put(Dimension.pugpigPageType, pagetype);
      if (indexstring != null)
        map.put(Dimension.pugpigPageNumber, indexstring);
      map.put(Dimension.pugpigPageName, pagename);
      map.put(Dimension.pugpigSection, section);
      map.put(Dimension.pugpigAuthor, author);
      if (!TextUtils.isEmpty(story.getOriginId())) {
        map.put(Dimension.pugpigOrigin, story.getOriginId());
      }
      map.put(Dimension.pugpigID, contentid);
      map.put(Dimension.pugpigURL, contenturl);

      // A protected story is Paid. Otherwise it is Sample when the feed's cost equals "sample" in
      // any case, and Free in every other case, including when no feed was found.
      Cost pugpigStoryCost = story.isProtected() ? Cost.Paid : (feedReference != null && feedReference.cost.equalsIgnoreCase("sample") ? Cost.Sample : Cost.Free);
      map.put(Dimension.pugpigStoryCost, pugpigStoryCost.name());

      // Add extra custom analytics dimensions from the story that are stored in the Category field
      List<Category> cats = story.getCategories();
      for(Category cat : cats) {
        // Story categories under the custom prefix override any user dimension with the same
        // scheme.
        if (cat.scheme.startsWith(Dimension.customAnalyticsDimensionPrefix)) {
          map.put(cat.scheme, safeString(cat.term));
        }
      }
    }

    if (extra != null) {
      // Caller-supplied entries go in last, so they override everything computed above.
      map.putAll(extra);
    }
    return map;
  }

  static private String safeString(Object value) {
    // Example: a String comes back as itself, the Integer 7 gives "7", and null gives "".
    return (value instanceof String) ? (String) value : value != null ? value.toString() : "";
  }

  @Override
  public void setEnabled(boolean enable) {
    // Every provider is updated even when the value is unchanged. Only a real change is written to
    // UserDefaults and synchronized.
    boolean enabledChanged = enabled != enable;
    enabled = enable;

    for (Analytics b : providers)
      b.setEnabled(enabled);

    if (enabledChanged) {
      UserDefaults prefs = new UserDefaults();
      prefs.setBool(enabled, ANALYTICS_TRACKING_ENABLED);
      prefs.synchronize();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Follow-system gives "System" and yes gives "Dark"; no and any other mode value give "Light".
   */
  private String stringFromNightMode(int mode) {
    switch (mode) {
      case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:  return "System";
      case AppCompatDelegate.MODE_NIGHT_YES:            return "Dark";
      case AppCompatDelegate.MODE_NIGHT_NO:             return "Light";
      default:                                          return "Light";
    }
  }

}
