package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.app.TaskStackBuilder;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <h1>PugpigBridgeService</h1>
 *
 * JavaScript interface between web views and the app.
 * Pugpig Bridge provides access to services common to Bolt apps and augments standard Bolt
 * content wherever static content is not flexible enough.
 */
public class PugpigBridgeService
{

    // region - Android->JavaScript keys for calling pugpigUpdate()
    public static final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    public static final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";
    public static final String SCRIPT_STORIES_READ = "readStories";
    public static final String SCRIPT_STORIES_SAVED = "savedStories";
    // endregion


    private final ShareStory shareHelper = new ShareStory();


    // =========================================================================================
    // region - Android->JavaScript
    public static String getUpdateScriptFor(String state, String... args)
    {
        // The state is wrapped in single quotes, but args are added as raw JavaScript. Callers
        // must pass literals, e.g. ("readStories", "[1,2]") gives `if(window.pugpigUpdate !==
        // undefined) { pugpigUpdate('readStories', [1,2]) }`. The guard makes it a no-op on pages
        // without pugpigUpdate.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("if(window.pugpigUpdate !== undefined) { pugpigUpdate('").append(state).append("'");
        for (String arg : args)
        {
            stringBuilder.append(", ").append(arg);
        }
        stringBuilder.append(") }");

        return stringBuilder.toString();
    }
    // endregion


    // =========================================================================================
    // region - JavaScript->Android
    //
    // String|double|int is automatically marshalled, String[] list|array must be wrapped in a
    // single String parameter and transcoded at your own risk. String quotation works.
    // String arrays are most safely transcoded from JSONArray

    @JavascriptInterface
    public String baseUrl()
    {
        // Returns null, so webviewInfo leaves baseUrl out.
        return null;
    }


    /**
     * Return current subscription authorisation status to JavaScript callers
     *
     * @return JSON-wrapped { state:String, message:String, eligibleForStorePurchase:boolean, store:String, userInfo:JSONObject } subscription state to JavaScript in browsers
     */
    @JavascriptInterface
    public String authorisationStatus()
    {
        Auth auth = App.getAuth();
        JSONObject authInfo = new JSONObject();
        JSONUtils.put(authInfo, "state", auth.hasAccess() ? "active" : "inactive");
        JSONUtils.put(authInfo, "message", auth.subscriptionMessage());
        JSONUtils.put(authInfo, "eligibleForStorePurchase", auth.isEligibleForStoreSubscriptionPurchase());

        String store = auth.activeStoreName();
        // JSONObject.NULL keeps the "store" key with a null value; a plain null would remove the
        // key.
        JSONUtils.put(authInfo, "store", store != null ? store : JSONObject.NULL);

        Map<String,String> filteredUserInfo = new HashMap<>();
        Map<String,String> userInfo = auth.userInfo();

        // Only keys starting with Auth.CustomAttributeScheme are exposed here; userInfo() returns
        // every key.
        for (String key : userInfo.keySet())
            if (key.startsWith(Auth.CustomAttributeScheme))
                filteredUserInfo.put(key, userInfo.get(key));

        JSONUtils.put(authInfo, "userInfo", new JSONObject(filteredUserInfo));

        return authInfo.toString();
    }

    /**
     * Return current subscription issue authorisation status for a list of issue
     *
     * @param jsonIssueIds List of issue identifiers in JSON array format to check for authorisation status
     * @return JSON-wrapped { <issueId1> : boolean, <issueId2> : boolean, ... } subscription status to JavaScript in browsers
     */
    @JavascriptInterface
    public String issueAuthorisationStatus(String jsonIssueIds)
    {
        // optString turns non-string items into text and missing ones into "". A repeated id just
        // sets its key again.
        final JSONArray issueIds = JSONUtils.parseArray(jsonIssueIds);
        final JSONObject status = new JSONObject();

        for (int i = 0; i < issueIds.length(); i++)
        {
            final String issueId = issueIds.optString(i);

            // An id whose put fails is left out, and the rest are still reported.
            try
            {
                status.put(issueId, App.getAuth().isAuthorisedForFeed(issueId));
            }
            catch (JSONException ignored)
            {
            }
        }

        return status.toString();
    }

    /**
     * Return current subscription userInfo to JavaScript callers, without any filtering
     *
     * @return JSON-wrapped { key:String } subscription userInfo state to JavaScript in browsers
     */
    @JavascriptInterface
    public String userInfo()
    {
        return new JSONObject(App.getAuth().userInfo()).toString();
    }

    /**
     * Opens the image gallery with a list of images in JSON format
     * 
     * @param images List of images to open in the gallery
     */
    @JavascriptInterface
    public void openImageGallery(String images) {
        // With no foreground activity, the call is dropped and no gallery opens.
        if (App.foregroundActivity() != null) {
            ImageGalleryActivity.start(App.foregroundActivity(), images, null);
        }
    }

    /**
     * Push an analytics event from JavaScript callback
     *
     * @param jsonKeyValuePairs serialised event representation in JSON
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void trackAnalyticsEvent(String jsonKeyValuePairs)
    {
        App.getAnalytics().trackSendJSONAnalyticsEvent(jsonKeyValuePairs, null);
    }

    /**
     * Write log entries inside the Android log using JavaScript to further simplify hybrid debugging.
     *
     * @param message to write to the log
     */
    @JavascriptInterface
    public void logInfo(String message) {
        // Null and empty messages are not logged.
        if (!TextUtils.isEmpty(message))
            App.getLog().i(message);
    }

    /**
     * Return webview information to JavaScript callers
     *
     * @return JSON-wrapped string { baseUrl:String, localeInfo:{ locale:String, direction:String }, collectionSets:["prefix1", "prefix2", ... ] } configuration state to JavaScript in browsers
     */
    @JavascriptInterface
    public String webviewInfo()
    {
        try
        {
            JSONObject webviewInfo = new JSONObject();
            // baseUrl() answers the page with a JSON string literal; it goes in here as its value.
            String baseUrl = this.baseUrl();
            // nextValue parses the literal, so a quoted string is stored as a plain string and not
            // quoted twice. org.json removes a key put with null, so a null baseUrl leaves no key.
            webviewInfo.put("baseUrl", baseUrl != null ? new JSONTokener(baseUrl).nextValue() : null);

            JSONObject localeInfo = new JSONObject();
            localeInfo.put("locale", BoltBundle.activeBundle.localeTag);
            localeInfo.put("direction", LayoutDirectionUtils.directionString());
            webviewInfo.put("localeInfo", localeInfo);

            JSONArray collectionSets = new JSONArray();

            for (String set : App.getTimelineSets()) {
                collectionSets.put(set);
            }
            webviewInfo.put("collectionSets", collectionSets);

            return webviewInfo.toString();
        }
        catch (JSONException ignored)
        {
        }

        // Returns an empty string, not "{}", when any put fails.
        return "";
    }

    /**
     * Locale information to be used for localization in webviews.
     *
     * @return JSON-wrapped string { locale:String, direction:String } configuration state to JavaScript in browsers
     */
    @JavascriptInterface
    public String localeInfo()
    {
        try
        {
            JSONObject localeInfo = new JSONObject();
            localeInfo.put("locale", BoltBundle.activeBundle.localeTag);
            localeInfo.put("direction", LayoutDirectionUtils.directionString());
            return localeInfo.toString();
        }
        catch (JSONException ignored)
        {
        }

        return "";
    }

    /**
     * Request localized string for *stringId*, formatted with the optional params array.
     *
     * @param requestString Encoded parameters in string={stringId, params:[String, ...]} JSON schema
     * @return Localised string
     */
    @JavascriptInterface
    public String localizableString(String requestString)
    {
        String localizableString = "";

        try
        {
            JSONObject jsonRequestObject = JSONUtils.parse(requestString);
            String stringId = jsonRequestObject.optString("stringId");
            localizableString = StringUtils.getNamedLocalisableString(stringId, JSONUtils.getStringArrayList(jsonRequestObject.optJSONArray("params")).toArray());
        }
        catch (IllegalFormatException ignored)
        {
        }

        // quote turns the result into a JSON string literal the page can evaluate, e.g. He said
        // "hi" becomes "He said \"hi\"". A format error gives "" (a quoted empty string).
        return JSONObject.quote(localizableString);
    }

    /**
     * Request quantity dependent localised string, formatted with the optional params array.
     *
     * @param requestString Encoded parameters in string={stringId, params:[String, ...], quantity:String} JSON schema
     * @return Quantity dependant localised string
     */
    @JavascriptInterface
    public String localizableQuantityString(String requestString)
    {
        String localizableQuantityString = "";
        try
        {
            JSONObject jsonRequestObject = JSONUtils.parse(requestString);
            String stringId = jsonRequestObject.optString("stringId");
            // A missing quantity becomes "", and parseInt throws; so do decimals like "3.0". The
            // catch then returns a quoted empty string.
            int quantity = Integer.parseInt(jsonRequestObject.optString("quantity"));
            localizableQuantityString = StringUtils.getNamedLocalisableQuantityString(stringId, quantity, JSONUtils.getStringArrayList(jsonRequestObject.optJSONArray("params")).toArray());
        }
        catch (NumberFormatException | IllegalFormatException ignored)
        {
        }

        return JSONObject.quote(localizableQuantityString);
    }

    /**
     * Request relative time string. The relative time is passed as the first parameter,
     * followed by the optional params array.
     *
     * @param requestString Encoded parameters in string={stringId, datetime, params:[String, ...]} JSON schema
     * @return Relative time string
     */
    @JavascriptInterface
    public String localizableRelativeTimeString(String requestString)
    {
        String localizableRelativeTimeString = "";
        try
        {
            JSONObject jsonRequestObject = JSONUtils.parse(requestString);
            String stringId = jsonRequestObject.optString("stringId");
            Date datetime = DateUtils.parseISO8601DateTime(jsonRequestObject.optString("datetime"));
            ArrayList<String> paramsArray = JSONUtils.getStringArrayList(jsonRequestObject.optJSONArray("params"));
            // The relative time is put first, so the page's params move up one place, e.g. ["Bob"]
            // becomes [relativeTime, "Bob"].
            paramsArray.add(0, DateUtils.relativeTimeString(datetime));

            localizableRelativeTimeString = StringUtils.getNamedLocalisableString(stringId, paramsArray.toArray());
        }
        catch (IllegalFormatException ignored)
        {
        }

        return JSONObject.quote(localizableRelativeTimeString);
    }

    /**
     * Returns null for unknown names. Matching is case-sensitive, so "Long" is rejected.
     */
    private static Integer dateFormatStyle(String style) {
        switch (style) {
            case "full":
                return DateFormat.FULL;
            case "long":
                return DateFormat.LONG;
            case "medium":
                return DateFormat.MEDIUM;
            case "short":
                return DateFormat.SHORT;
            default:
                return null;
        }
    }

    /**
     * Localise an ISO8601 date time into the date/time substitutions of the string stringId
     *
     * @param requestString Encoded parameters in string={stringId, datetime} JSON schema
     * @return Localised date time string
     */
    @JavascriptInterface
    public String localizableDateTimeString(String requestString)
    {
        String localizableDateTimeString = "";
        try
        {
            JSONObject jsonRequestObject = JSONUtils.parse(requestString);
            String stringId = jsonRequestObject.optString("stringId");
            Date datetime = DateUtils.parseISO8601DateTime(jsonRequestObject.optString("datetime"));

            localizableDateTimeString = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, substitutions -> {
                // A limit of 3 keeps extra dots in the last part, e.g. "date.long.x.y" splits into
                // ["date","long","x.y"] and is then rejected for having 3 parts. Any placeholder
                // that is not recognised is returned in its braces unchanged.
                String[] components = substitutions.split("\\.", 3);
                if (components.length < 2)
                    return "{{" + substitutions + "}}";

                final int style;
                // The second part is always a style; for "datetime" it is the date style.
                var formatStyle = dateFormatStyle(components[1]);
                if (formatStyle == null)
                    return "{{" + substitutions + "}}";

                style = formatStyle;

                DateFormat dateFormatter;
                switch (components[0]) {
                    // "date.style" i.e. {{date.long}}
                    case "date":
                        if (components.length != 2)
                            return "{{" + substitutions + "}}";

                        // Formats in the bundle's preferred locale, using DateFormat's default
                        // time zone.
                        dateFormatter = DateFormat.getDateInstance(style, BoltBundle.activeBundle.preferredLocale);
                        break;

                    // "time.style" i.e. {{time.long}}
                    case "time":
                        if (components.length != 2)
                            return "{{" + substitutions + "}}";

                        dateFormatter = DateFormat.getTimeInstance(style, BoltBundle.activeBundle.preferredLocale);
                        break;

                    // "datetime.dateStyle.timeStyle" i.e. {{datetime.full.short}}
                    case "datetime":
                        if (components.length != 3)
                            return "{{" + substitutions + "}}";

                        var timeFormatStyle = dateFormatStyle(components[2]);
                        if (timeFormatStyle == null)
                            return "{{" + substitutions + "}}";

                        dateFormatter = DateFormat.getDateTimeInstance(style, timeFormatStyle, BoltBundle.activeBundle.preferredLocale);
                        break;

                    default:
                        return "{{" + substitutions + "}}";
                }

                return dateFormatter.format(datetime);
            });
        }
        catch (IllegalFormatException ignored)
        {
        }

        return JSONObject.quote(localizableDateTimeString);
    }

    /**
     * Request localizable string with price substitutions.
     * Key reference in substitutions eg. {{product.example.monthly.pricing}}
     *
     * @param requestString Encoded parameters in string={stringId} JSON schema
     * @return string with price substitutions.
     */
    @JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String requestString) {
        String localizableString = "";
        // Without store support and active store subscriptions, the string is never looked up and
        // a quoted empty string is returned.
        if (App.getAuth() != null && App.getAuth().isStoreEnabled() && App.getAuth().hasActiveStoreSubscriptions()) {

            try
            {
                JSONObject jsonRequestObject = JSONUtils.parse(requestString);
                String stringId = jsonRequestObject.optString("stringId");

                localizableString = StringUtils.getNamedLocalisableStringWithSubstitutions(stringId, App.getAuth().productPricingSubstitutions());
            }
            catch (IllegalFormatException ignored)
            {
            }
        }

        return JSONObject.quote(localizableString);    }

    /**
     * Instructs the app to open the specified *editionId*, either on its timeline or directly in its content.
     *
     * @param requestString Encoded parameters in string={editionId, autoDownload:boolean, skipTimeline:boolean, partition:String} JSON schema
     */
    @JavascriptInterface
    public void openEdition(String requestString)
    {
        JSONObject jsonRequestObject = JSONUtils.parse(requestString);
        String editionId = jsonRequestObject.optString("editionId");
        // When absent, autoDownload defaults to true and skipTimeline to false.
        boolean isForeground = false, autoDownload = jsonRequestObject.optBoolean("autoDownload", /*default*/true);
        boolean skipTimeline = jsonRequestObject.optBoolean("skipTimeline", /*default*/false);
        String partition = jsonRequestObject.optString("partition");

        if (!TextUtils.isEmpty(editionId))
        {
            if (App.foregroundActivity() != null)
            {
                isForeground = true;
            }

            Context context = isForeground ? App.foregroundActivity() : App.getContext();

            if (context != null)
            {
                // The download only starts when an activity is in the foreground, even if
                // autoDownload is true.
                if (autoDownload && isForeground)
                    App.getEditionLibrary().download(editionId, DownloadMethod.User);

                if (!skipTimeline) {
                    Intent intent = new Intent(context, TabContainerActivity.class);
                    intent.putExtra(TabContainerActivity.TIMELINE_DYNAMIC_ID, editionId);
                    intent.putExtra(TabContainerActivity.RETAIN_CONTENT_CAROUSEL_STATE, true);

                    // Use intent in foreground and back stack to root if necessary (i.e. background)
                    if (isForeground)
                        context.startActivity(intent);
                    else
                        TaskStackBuilder.create(context)
                                .addNextIntent(intent)
                                .startActivities();
                }
                else {
                    Intent intent = new Intent(context, ContentActivity.class);
                    // Started from the application context when nothing is in the foreground.
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Set when the async fetch below takes over starting the activity, so the
                    // direct start at the end is skipped.
                    boolean fetchedSync = false;

                    intent.putExtra(ContentActivity.SOURCE_SCREEN, "/Timeline");
                    intent.putExtra(ContentActivity.FEED_ID, editionId);

                    // Bridge methods run on the WebView's JavaScript thread, not the UI thread, so
                    // this blocking lookup does not run on the UI thread.
                    FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);
                    if (feedReference != null) {
                        // try to skip timeline and open Content directly
                        fetchedSync = true;
                        Map<String, EditionLibrary.EditionUserState> userStates = App.getEditionLibrary().getEditionUserState();
                        EditionLibrary.EditionUserState skipEditionUserState = userStates.get(editionId);
                        // The response is posted to the main looper before the intent is changed
                        // and the activity is started.
                        StoriesFeed.fetch(feedReference, new Timeout(2L), response ->
                                new Handler(Looper.getMainLooper()).post(() ->
                                {
                                    List<Story> articles = response.getArticles();
                                    Predicate<Story> filter = null;

                                    // Order of choice: the saved story URL (and its saved
                                    // partition, if any); otherwise the first article with a URL
                                    // in the resume partition; otherwise the first article with a
                                    // URL.
                                    String storyURL = skipEditionUserState != null? skipEditionUserState.getStoryURL() : null;
                                    if (!TextUtils.isEmpty(storyURL)) {
                                        filter = a -> !TextUtils.isEmpty(a.getAbsoluteUrl())
                                                && storyURL.equals(a.getAbsoluteUrl())
                                                && (TextUtils.isEmpty(skipEditionUserState.getPartition())
                                                    || skipEditionUserState.getPartition().equals(a.getPartition()));
                                    }
                                    else {
                                        // If saved state exists, its partition is used even when
                                        // empty, which matches any partition. The request's
                                        // partition is used only when there is no saved state.
                                        String resumePartition = skipEditionUserState != null ?
                                                skipEditionUserState.getPartition() : partition;

                                        filter = a -> !TextUtils.isEmpty(a.getUrl())
                                                && (TextUtils.isEmpty(resumePartition)
                                                || resumePartition.equals(a.getPartition()));
                                    }

                                    Optional<Story> story = articles.stream().filter(filter).findFirst();

                                    // fallback on first article with a URL
                                    if (!story.isPresent())
                                        story = articles.stream().filter(a ->!TextUtils.isEmpty(a.getUrl())).findFirst();

                                    if (story.isPresent())
                                    {
                                        // With no usable article, ContentActivity starts without
                                        // the JSON extra.
                                        intent.putExtra(ContentActivity.JSON, story.get().jsonAugmentedStory.toString());
                                    }

                                    intent.putExtra(ContentActivity.FEED_ID, editionId);
                                    intent.putExtra("RETAIN_CAROUSEL_STATE", true);

                                    context.startActivity(intent);
                                }));
                    }

                    if (!fetchedSync)
                        context.startActivity(intent);
                }

                // Runs right away, before the async open finishes, whenever a context was found.
                App.getEditionLibrary().updateLastReadDate(editionId);
            }
        }
    }

    /**
     * Instructs the app to delete the specified *editionId*.
     *
     * @param requestString Encoded parameters in string={editionId} JSON schema
     */
    @JavascriptInterface
    public void deleteEdition(String requestString)
    {
        JSONObject jsonRequestObject = JSONUtils.parse(requestString);
        String editionId = jsonRequestObject.optString("editionId");

        // A missing or empty editionId is ignored; the same applies to the other edition calls.
        if (!TextUtils.isEmpty(editionId))
            App.getEditionLibrary().undownload(editionId);
    }

    /**
     * Instructs the app to start downloading *editionId*.
     *
     * @param requestString Encoded parameters in string={editionId} JSON schema
     */
    @JavascriptInterface
    public void startEditionDownload(String requestString)
    {
        JSONObject jsonRequestObject = JSONUtils.parse(requestString);
        String editionId = jsonRequestObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId))
            App.getEditionLibrary().download(editionId, DownloadMethod.User);
    }

    /**
     * Instructs the app to cancel an ongoing download of *editionId*.
     *
     * @param requestString Encoded parameters in string={editionId} JSON schema
     */
    @JavascriptInterface
    public void cancelEditionDownload(String requestString)
    {
        JSONObject jsonRequestObject = JSONUtils.parse(requestString);
        String editionId = jsonRequestObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId))
            App.getEditionLibrary().cancelEditionDownload(editionId);
    }

    /**
     * Returns the timeline download state for *editionId*.
     *
     * @param requestString Encoded parameters in string={editionId} JSON schema
     * @return JSON serialised state in string={ref:FeedReferenceEntry, progress:double, state:String[downloading, idle]} JSON schema, or an empty string
     */
    @JavascriptInterface
    public String timeline(String requestString)
    {
        JSONObject jsonRequestObject = JSONUtils.parse(requestString);
        String editionId = jsonRequestObject.optString("editionId");

        if (!TextUtils.isEmpty(editionId))
        {
            FeedReference feedRef = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);
            if (feedRef != null)
            {
                try
                {
                    JSONObject timeline = new JSONObject();
                    timeline.put("ref", feedRef.rawEntry);

                    // first is the downloading flag; second is the progress value sent to the
                    // page.
                    Pair<Boolean, Double> progress = App.getEditionLibrary().progress(editionId);
                    timeline.put("progress", progress.getSecond());
                    timeline.put("state", progress.getFirst() ? "downloading" : "idle");

                    return timeline.toString();
                }
                catch (JSONException ignored) {}
            }
        }

        // An empty string covers a missing id, an edition not in the catalog, and JSON failures.
        return "";
    }

    /**
     * Instructs the app to share the given story.
     *
     * @param story Story JSON string
     */
    @JavascriptInterface
    public void shareStory(String story)
    {
        // A null story is ignored.
        if (story != null)
        {
            this.shareHelper.shareItem(new Story(story));
        }
    }

    /**
     * Instructs the app to add the given story to the calendar.
     *
     * @param story Story JSON string
     */
    @JavascriptInterface
    public void addToCalendar(String story)
    {
        if (story != null)
        {
            this.shareHelper.addToCalendar(new Story(story));
        }
    }

    /**
     * Returns the saved stories to the calling web view.
     *
     * @return JSON serialised saved stories in string={savedStories:[...]} JSON schema
     */
    @JavascriptInterface
    public String savedStories() {
        // The list text is put in without escaping, so it must already be valid JSON.
        return "{\"savedStories\": " + StoryManager.getSavedStoriesForTimelineBridge() + "}";
    }

    @JavascriptInterface
    public String readStories() {
        return "{\"readStories\": " + StoryManager.getReadArrayString() + "}";
    }

    /**
     * Toggles the saved state of the story: removes it if already saved, otherwise saves it.
     *
     * @param meta JSON string with the story under the "story" key
     */
    @JavascriptInterface
    public void setSaved(String meta) {
        if (meta != null)
        {
            // A missing "story" object is ignored without error.
            JSONObject jsonMeta = JSONUtils.parse(meta).optJSONObject("story");

            if(jsonMeta != null) {
                Story story = new Story(jsonMeta);

                // Saved state is keyed by XId, so calling this twice for the same story returns it
                // to where it started.
                if (StoryManager.isSaved(story.getXId())) {
                    StoryManager.removeFromSaved(story);
                } else {
                    StoryManager.addToSaved(story);
                }
            }
        }
    }

    /**
     * Not supported; does nothing.
     *
     * @param objectJSONString Augmented article JSON string
     */
    @JavascriptInterface
    public void playAudio(String objectJSONString) {

    }

    /**
     * Not supported; does nothing.
     *
     */
    @JavascriptInterface
    public void openAudioPlayer() {

    }

    // endregion
}
