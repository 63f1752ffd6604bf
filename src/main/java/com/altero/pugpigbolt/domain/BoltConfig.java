/*
 * Turns the config.json text of a BoltBundle into typed settings for the rest of the app: base
 * URLs, tabs, auth providers, Amazon and Google store SKUs with subscription levels, help screens,
 * font sizes, domain rules, paywall, auto-archive periods and per-vendor analytics settings. The
 * constructor validates the top-level values first. It builds configBaseUrl from live_domain and
 * version, then calls the private load methods in a fixed order. Relative URLs in auth, timeline
 * CSS and the Google store are resolved against configBaseUrl, so it must exist before those
 * loaders run. Any malformed required section surfaces as an IllegalArgumentException from the
 * constructor, and afterwards the public lookups only read the collections the loaders filled.
 * TimelineSet also keeps each set's selection in UserDefaults.settings, so that state outlives the
 * object.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.ImplicitFlowWithRenewableAccessTokenWebLoginProvider;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.DateComponents;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TYPE: Domain
 *
 * Does what it says on the tin.
 * Encapsulates the config.json file from the live bundle.
 *
 **/

public class BoltConfig
{
    /**
     * Top level config keys.
     */

    public static class AutoArchiveConfig
    {
        public final TemporalAmount defaultOption;
        public final ArrayList<TemporalAmount> options;

        /**
         * Stores both values as given and performs no check itself; loadAutoArchivePeriods
         * confirms that the default is among the options before it calls this.
         */
        public AutoArchiveConfig(TemporalAmount defaultOption, ArrayList<TemporalAmount> options) throws IllegalArgumentException
        {
            this.defaultOption = defaultOption;
            this.options = options;
        }
    }

    /**
     * Holds the AnalyticsZendesk entry. appId, clientId and url are required, so a missing one
     * makes getString throw JSONException, which loadAnalyticsConfig rethrows as
     * IllegalArgumentException prefixed with the JSON key.
     */
    public static class ZendeskConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appId;
        public final String clientId;
        public final String url;
        public final int logLevel;

        public ZendeskConfig(@NonNull JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);

            appId    = json.getString("appId");
            clientId = json.getString("clientId");
            url      = json.getString("url");

            // optInt yields 0 when logLevel is absent or not numeric.
            logLevel = json.optInt("logLevel");
        }
    }

    /**
     * Holds the AnalyticsUrbanAirship entry. Either key pair may be omitted, but at least one
     * environment must be complete, and the whitelist array is mandatory.
     */
    public static class UrbanAirshipConfig extends ThirdPartyAnalyticsConfig
    {
        public final String developmentAppKey;
        public final String developmentAppSecret;
        public final String productionAppKey;
        public final String productionAppSecret;
        public final String site;
        public final boolean analyticsEnabled;
        public final boolean debugLogging;
        public final String[] whitelist;

        public UrbanAirshipConfig(@NonNull JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);

            developmentAppKey    = json.optString("developmentAppKey");
            developmentAppSecret = json.optString("developmentAppSecret");
            productionAppKey     = json.optString("productionAppKey");
            productionAppSecret  = json.optString("productionAppSecret");
            site                 = json.optString("site");

            // Unlike the other flags in these configs, analytics stays on unless the JSON sets it
            // to false explicitly.
            analyticsEnabled     = json.optBoolean("analyticsEnabled", true);
            debugLogging         = json.optBoolean("debugLogging");

            // getJSONArray throws JSONException when whitelist is missing or not an array, so an
            // Airship entry without it fails the whole config.
            whitelist = JSONUtils.toStringArray(json.getJSONArray("whitelist"), "Airship malformed URL whitelist");

            // Each key needs its secret: both empty or both set. For example, a developmentAppKey
            // with no developmentAppSecret throws here. optString returns an empty string for a
            // missing key, so absent and empty are treated alike.
            if (TextUtils.isEmpty(developmentAppKey) != TextUtils.isEmpty(developmentAppSecret))
                throw new IllegalArgumentException("Airship development key/secret mismatch");

            if (TextUtils.isEmpty(productionAppKey) != TextUtils.isEmpty(productionAppSecret))
                throw new IllegalArgumentException("Airship production key/secret mismatch");

            // Production alone, development alone or both pass; only having neither key fails.
            if (TextUtils.isEmpty(developmentAppKey) && TextUtils.isEmpty(productionAppKey))
                throw new IllegalArgumentException("Airship no app key defined");
        }
    }

    /**
     * A named group of options with a current selection persisted under a per-set preference key,
     * so the choice survives restarts and a reload of the config.
     */
    public static class TimelineSet
    {
        public enum SelectionType
        {
            single,
            multiple
        }

        /**
         * Preference key built from the set name; a set named regions is stored under
         * com.altero.pugpigbolt.selectedTimelineSet_regions.
         */
        private final String key;

        public final SelectionType selectionType;

        public final LinkedHashSet<String> options;
        /**
         * Not final, because setSelected replaces it.
         */
        private Set<String> selected;

        public TimelineSet(@NonNull String name, @NonNull Set<String> initialSelection, @NonNull LinkedHashSet<String> options, SelectionType selectionType)
        {
            this.key = String.format("com.altero.pugpigbolt.selectedTimelineSet_%s", name);

            this.options = options;
            // A selection stored earlier takes precedence; initialSelection, the config's default,
            // applies only when nothing has been stored under this key yet.
            this.selected = UserDefaults.settings.getStringSet(this.key, initialSelection);
            this.selectionType = selectionType;
        }

        /**
         * A set containing any value not in options is ignored silently, leaving memory and
         * preferences unchanged. An empty set passes containsAll and is accepted.
         */
        public void setSelected(@NonNull Set<String> selected)
        {
            if (this.options.containsAll(selected))
            {
                this.selected = selected;
                // Memory and preferences are updated together, so getSelected and the next
                // TimelineSet built for this name agree.
                UserDefaults.settings.edit().putStringSet(this.key, selected).apply();
            }
        }

        public Set<String> getSelected()
        {
            return this.selected;
        }
    }

    /**
     * One optional settings object per analytics vendor. A field stays null when its key was
     * absent or unusable in the JSON, so a non-null field means that vendor was configured.
     */
    public static class ThirdPartyIntegrationProvidersConfig
    {
        /**
         * Constant names must equal the JSON keys exactly, because loadAnalyticsConfig maps keys
         * with Key.valueOf; any other spelling is skipped.
         */
        public enum Key
        {
            AnalyticsAdobe,
            AnalyticsAppsFlyer,
            AnalyticsAtlas,
            AnalyticsBranch,
            AnalyticsChartbeat,
            AnalyticsComScore,
            AnalyticsDotmetrics,
            AnalyticsFacebook,
            AnalyticsFirebase,
            AnalyticsGoogle,
            AnalyticsGoogleTagManager,
            AnalyticsMatomo,
            AnalyticsMixPanel,
            AnalyticsNielsen,
            AnalyticsOmniture,
            AnalyticsOneSignal,
            AnalyticsOneTrust,
            AnalyticsPermutive,
            AnalyticsPianoComposer,
            AnalyticsSegment,
            AnalyticsUrbanAirship,
            AnalyticsZendesk
        }

        public ChartbeatConfig chartbeat = null;
        /**
         * googleTagManager, firebase and dotmetrics only ever receive an EmptyConfig, so for them
         * only null versus non-null carries information.
         */
        public ThirdPartyAnalyticsConfig googleTagManager = null;
        public ThirdPartyAnalyticsConfig firebase = null;
        public SegmentConfig segment = null;
        public GoogleConfig google = null;
        public NielsenConfig nielsen = null;
        public ThirdPartyAnalyticsConfig dotmetrics = null;
        public OmnitureConfig omniture = null;
        public UrbanAirshipConfig urbanAirship = null;
        public ComScoreConfig comScore = null;
        public AdobeConfig adobe = null;
        public MixPanelConfig mixpanel = null;
        public OneSignalConfig oneSignal = null;
        public AppsFlyerConfig appsFlyer = null;
        public AtlasConfig atlas = null;
        public FacebookConfig facebook = null;
        public ZendeskConfig zendesk = null;
        public BranchConfig branch = null;
        public MatomoConfig matomo = null;
        public PianoComposerConfig pianoComposer = null;
        public PermutiveConfig permutive = null;
        public OneTrustConfig oneTrust = null;
    };

    /**
     * All seven identifiers are required strings read from the identifiers object.
     */
    public static class AppIdentifiersConfig
    {
        public final String publication_code;
        public final String publication_name;
        public final String account_code;
        public final String account_name;
        public final String publication_external_id;
        public final String account_external_id;
        public final String app_name;

        public AppIdentifiersConfig(@Nullable JSONObject json) throws IllegalArgumentException
        {
            // The constructor passes optJSONObject, so a missing or non-object identifiers entry
            // arrives as null and fails the whole config.
            if (json == null)
                throw new IllegalArgumentException("Missing application identifiers:");

            try
            {
                this.publication_code        = json.getString("publication_code");
                this.publication_name        = json.getString("publication_name");
                this.account_code            = json.getString("account_code");
                this.account_name            = json.getString("account_name");
                this.publication_external_id = json.getString("publication_external_id");
                this.account_external_id     = json.getString("account_external_id");
                this.app_name                = json.getString("app_name");
            }
            catch (JSONException e)
            {
                // The JSONException from any missing key becomes IllegalArgumentException, the
                // single failure type the BoltConfig constructor reports.
                throw new IllegalArgumentException("Malformed application identifiers: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Built by loadPaywall from the required paywall object; the type string chooses both the enum
     * value and the parameters subclass.
     */
    public static class Paywall
    {
        public static class PaywallParameters
        {
            public JSONObject parameters;

            public PaywallParameters(@Nullable JSONObject parameters) throws IllegalArgumentException
            {
                // parameters is required for every paywall type, even standard, which reads
                // nothing from it.
                if (parameters == null) throw new IllegalArgumentException("Missing 'parameters' key for paywall object");
                this.parameters = parameters;
            }
        }

        public static class StandardPaywallParameters extends PaywallParameters
        {
            public StandardPaywallParameters(@Nullable JSONObject parameters) throws IllegalArgumentException
            {
                super(parameters);
            }
        }

        /**
         * Metered paywall: parameters must contain a meter object with an integer total.
         */
        public static class MeteredPaywallParameters extends PaywallParameters
        {
            public int totalMeter;
            public String resetPeriod;

            public MeteredPaywallParameters(@Nullable JSONObject parameters) throws IllegalArgumentException
            {
                super(parameters);

                JSONObject meter = this.parameters.optJSONObject("meter");
                if (meter == null) throw new IllegalArgumentException("Missing 'meter' object key in paywall parameters");

                // total must have been parsed as an Integer: 5 passes, while 5.0 (a Double) or "5"
                // (a String) is rejected. A number outside int range is parsed as a Long and also
                // fails.
                Object total = meter.opt("total");
                if (!(total instanceof Integer))
                    throw new IllegalArgumentException("Malformed/missing 'total' key in 'meter' object paywall parameters");
                this.totalMeter = (int)total;

                // resetPeriod is optional, becomes an empty string when absent, and is kept
                // unparsed.
                this.resetPeriod = meter.optString("resetPeriod");
            }
        }

        public enum PaywallType
        {
            standard,
            metered
        }

        public PaywallType type;
        public PaywallParameters parameters;

        /**
         * Package-private; only loadPaywall constructs it.
         */
        Paywall(@Nullable String type, @Nullable JSONObject parameters) throws IllegalArgumentException
        {
            // loadPaywall passes optString, which gives an empty string rather than null for a
            // missing key, so a missing type normally reaches the default branch and reports an
            // empty type name.
            if (type == null) throw new IllegalArgumentException("Missing 'type' key in paywall object");
            switch (type)
            {
                case "standard":
                    this.type = PaywallType.standard;
                    this.parameters = new StandardPaywallParameters(parameters);
                    break;

                case "metered":
                    this.type = PaywallType.metered;
                    this.parameters = new MeteredPaywallParameters(parameters);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid paywall type: " + type);
            }
        }
    }

    /**
     * Values with defaults set as described.
     */

    public final URL configBaseUrl;
    public final URL timeLinesURL;
    public final String liveDomain;

    /**
     * Set from portrait_locking; any value other than none or phoneOnly ends up as none.
     */
    public final LockingLevel portraitLocking;

    /**
     * Non-zero; it also forms part of configBaseUrl's path.
     */
    public final int version;

    /**
     * Either empty or the name of a loaded auth provider; the constructor rejects anything else.
     */
    public final String requiredAuth;

    /**
     * Values with no directly assigned defaults (may be set by algorithms with defaults).
     */

    public final String pushProvider;

    /**
     * Each entry has been resolved against configBaseUrl; the list is empty when timeline_css is
     * absent.
     */
    public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();

    /**
     * Keyed by the property name used inside timeline_sets.
     */
    public final HashMap<String, TimelineSet> timelineSets = new HashMap<>();

    public final ArrayList<SettingsConfig> settings = new ArrayList<>();
    public final ArrayList<AuthConfig> authProviders = new ArrayList<>();

    /**
     * Maps each Amazon parent SKU to the child SKUs still for sale; insertion order follows the
     * JSON.
     */
    public final LinkedHashMap<String, List<String>> activeAmazonSubscriptions = new LinkedHashMap<>();
    /**
     * Every Amazon child SKU read, including those marked not for sale.
     */
    public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * Only the Amazon child SKUs still for sale.
     */
    public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * True whenever an amazon_store object exists, even one listing no SKUs.
     */
    public boolean hasAmazonConfig;
    public SubscriptionLevelGroup amazonSubscriptionLevelGroup;

    /**
     * Every Google SKU read, for sale or not.
     */
    public final ArrayList<String> googleSubscriptionSkus = new ArrayList<>();
    public final ArrayList<String> activeGoogleSubscriptionSkus = new ArrayList<>();
    /**
     * True only when google_store has a base_url that resolves to a URL; otherwise no Google SKUs
     * are read.
     */
    public boolean hasGoogleConfig;
    public URL googleStoreBaseUrl;
    public SubscriptionLevelGroup googleSubscriptionLevelGroup;

    /**
     * Filled from the analytics_modules string resource, not from config.json.
     */
    public final ArrayList<String> analyticsModules = new ArrayList<>();

    public final ArrayList<CustomTab> tabs = new ArrayList<>();
    public final ArrayList<HelpScreen> helpScreens = new ArrayList<>();
    public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();
    /**
     * Strictly increasing positive scale factors that always include 1.0 after a successful load.
     */
    public final ArrayList<Double> fontSizes = new ArrayList<>();

    /**
     * Host name to query parameters, from external_domains; read through
     * getInjectedQueryParamsForUrl.
     */
    private final HashMap <String, HashMap<String, String>> externalDomainQueryParams = new HashMap<>();
    /**
     * Hosts that open inside the app in addition to the live domain; see shouldOpenInternally.
     */
    public final Set<String> aliasDomains = new HashSet<>();
    public final Set<String> secureDomains = new HashSet<>();

    /**
     * Both analytics configs are non-null after construction; each is empty when its JSON section
     * is missing.
     */
    public ThirdPartyIntegrationProvidersConfig thirdPartyConfig = null;
    public ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig = null;

    /**
     * Derived from the app_id string resource rather than config.json; see
     * hashedInternalPortFromAppId.
     */
    public final int internalServerPort;
    /**
     * false when enable_analytics_consent is absent.
     */
    public final boolean analyticsConsentEnabled;
    /**
     * true when analytics_tracking_default is absent.
     */
    public final boolean analyticsTrackingDefault;
    public AppIdentifiersConfig appIdentifiers;

    public Paywall paywall;
    public AutoArchiveConfig autoArchive;

    /**
     * The whole parsed config.json, including keys no loader here reads.
     */
    public final JSONObject json;

    /**
     * Types
     */

    public enum LockingLevel
    {
        none,
        phoneOnly
    }

    /**
     * Tab kinds; the JSON string custom_webview maps to webview.
     */
    public enum TabType
    {
        unknown,
        timeline,
        saved_timeline,  // A timeline showing only saved content
        settings,
        webview,
        storefront;

        /**
         * Unrecognised strings return unknown, and loadTabs then drops the tab instead of failing.
         * A null argument would make the string switch throw NullPointerException, but loadTabs
         * passes optString, which is never null.
         */
        static TabType fromString(String string)
        {
            switch (string)
            {
                case "saved_timeline" : return TabType.saved_timeline;
                case "timeline"       : return TabType.timeline;
                case "custom_webview" : return TabType.webview;
                case "storefront"     : return TabType.storefront;
                case "settings"       : return TabType.settings;
                default               : return TabType.unknown;
            }
        }
    }


    /**
     * Auth config param types
     */

    public enum AuthConfigParamType
    {
        text,
        password,
        email,
        unknown;

        /**
         * Any other value, including an empty string, gives unknown rather than an exception.
         */
        static AuthConfigParamType fromString(String string)
        {
            switch (string)
            {
                case "text"     : return AuthConfigParamType.text;
                case "password" : return AuthConfigParamType.password;
                case "email"    : return AuthConfigParamType.email;
                default         : return AuthConfigParamType.unknown;
            }
        }
    }

    /**
     * Definitions  and sticky objects
     */

    public static class CustomTab
    {
        public String name;
        public TabType type;
        public final boolean hidden;
        public boolean toolbarHidden;
        public JSONObject parameters;

        /**
         * Filled from trailing_toolbar_buttons; only descriptors with both a name and a type are
         * kept.
         */
        public ArrayList<ToolbarIcon> toolbarIcons = new ArrayList<>();

        public static class ToolbarIcon
        {
            public enum Type
            {
                url,
                unknown;

                public static Type fromString(String string)
                {
                    // Only the exact lowercase string url is recognised; every other type,
                    // including URL, becomes unknown.
                    if (string.equals("url")) return url;

                    return unknown;
                }
            }

            public final String name;
            public final Type type;

            public ToolbarIcon(String name, String type)
            {
                this.name = name;
                this.type = BoltConfig.CustomTab.ToolbarIcon.Type.fromString(type);
            }
        }

        /**
         * Private, so instances come only from loadTabs.
         */
        private CustomTab(String name,
                          TabType type,
                          boolean hidden,
                          boolean toolbarHidden,
                          @Nullable JSONObject parameters,
                          JSONArray toolbarArray)
        {
            this.name          = name;
            this.type          = type;
            this.hidden        = hidden;
            this.toolbarHidden = toolbarHidden;
            // Replacing null with an empty object means parameters is never null after
            // construction, so callers can use opt methods on it directly.
            this.parameters    = parameters == null ? new JSONObject() : parameters;

            if (toolbarArray != null)
            {
                for (int i = 0; i < toolbarArray.length(); ++i)
                {
                    JSONObject toolbarDescriptor = toolbarArray.optJSONObject(i);

                    String toolbarIconName = toolbarDescriptor.optString("name");
                    String toolbarIconType = toolbarDescriptor.optString("type");

                    // Descriptors missing either field are skipped without error.
                    if (!TextUtils.isEmpty(toolbarIconName) && !TextUtils.isEmpty(toolbarIconType))
                        this.toolbarIcons.add(new ToolbarIcon(toolbarIconName, toolbarIconType));
                }
            }
        }
    }

    /**
     * A named level granting a list of features to the SKUs in subs. loadSubscriptions builds
     * these and ensures that no SKU appears in two levels.
     */
    public static class SubscriptionLevel
    {
        public final String name;
        public final ArrayList<String> grantedFeatures;
        public final ArrayList<String> subs;

        private SubscriptionLevel(final String name, final ArrayList<String> grantedFeatures, final ArrayList<String> subs)
        {
            this.name = name;
            this.grantedFeatures = grantedFeatures;
            this.subs = subs;
        }
    }

    /**
     * initialLevel is always one of subscriptionLevels: the level named by
     * initial_subscription_level, or the first level if no name matches.
     */
    public static class SubscriptionLevelGroup
    {
        public final SubscriptionLevel initialLevel;
        public final ArrayList<SubscriptionLevel> subscriptionLevels;

        private SubscriptionLevelGroup(final SubscriptionLevel initialLevel, final ArrayList<SubscriptionLevel> subscriptionLevels)
        {
            this.initialLevel = initialLevel;
            this.subscriptionLevels = subscriptionLevels;
        }
    }

    /**
     * A settings page from settings_pages; loadSettings only creates one when both key and url are
     * non-empty.
     */
    public static class SettingsConfig
    {
        public final String key;
        public final String url;

        SettingsConfig(String key, String url)
        {
            this.key = key;
            this.url = url;
        }
    }

    /**
     * Common part of the auth provider variants. key is the provider name that required_auth and
     * getAuthConfigForKey match on, and url is base_url resolved against configBaseUrl.
     */
    public static abstract class AuthConfig
    {
        public final String key;
        public String type;
        public final URL url;
        public final boolean allowRegistration;

        AuthConfig(final String key, final String type, final URL url, final boolean allowRegistration)
        {
            this.key   = key;
            this.type  = type;
            this.url   = url;
            this.allowRegistration = allowRegistration;
        }

        /**
         * Each variant supplies its own LoginProvider; the Pugpig variant returns null.
         */
        public abstract LoginProvider getLoginProvider();
    }

    /**
     * Form-based provider for the Pugpig and PugpigVoucher types. params is the flat name/type
     * list from authParamsFromJsonArray, which is why the accessors below index it in steps of
     * two.
     */
    public static class PugpigAuthConfig extends AuthConfig
    {
        public final ArrayList<String> params;
        public final boolean showHelpLink;
        public final boolean showForgottenPasswordLink;

        PugpigAuthConfig(final String key,
                         final String type,
                         final URL url,
                         ArrayList<String> params,
                         boolean showHelpLink,
                         boolean showForgottenPasswordLink,
                         final boolean allowRegistration)
        {
            super(key, type, url, allowRegistration);

            this.params = params;
            this.showHelpLink = showHelpLink;
            this.showForgottenPasswordLink = showForgottenPasswordLink;
        }

        public String nameForParameter(int index)
        {
            // Names sit at even positions: parameter 0 is params[0] and parameter 1 is params[2].
            // An index at or beyond numberOfParameters makes the list throw
            // IndexOutOfBoundsException.
            return this.params.get(index * 2);
        }

        public AuthConfigParamType typeForParameter(int index)
        {
            // Types sit at odd positions, so parameter 1's type is params[3]; an unrecognised type
            // string yields unknown.
            return AuthConfigParamType.fromString(this.params.get(index * 2 + 1));
        }

        public int numberOfParameters()
        {
            // Each parameter occupies two entries, so six entries give three parameters.
            return this.params.size() / 2;
        }

        @Override
        public LoginProvider getLoginProvider()
        {
            // No LoginProvider object exists for this type, so callers of getLoginProvider must
            // handle null.
            return null;
        }
    }

    /**
     * Browser-based provider for ImplicitFlowWithRenewableAccessToken. The callback fields
     * describe the redirect to catch, and callbackParamName names the query parameter to read from
     * it.
     */
    public static class WebAuthConfig extends AuthConfig
    {
        public final URL requiredAuthURL;
        public final URL registerURL;
        public final URL signInURL;
        public final String callbackScheme;
        public final String callbackHost;
        public final String callbackPath;
        public final String callbackParamName;

        WebAuthConfig(final String key,
                      final String type,
                      final URL url,
                      URL requiredAuthURL,
                      URL registerURL,
                      URL signInURL,
                      String callbackScheme,
                      String callbackHost,
                      String callbackPath,
                      String callbackParamName,
                      final boolean allowRegistration)
        {
            super(key, type, url, allowRegistration);

            this.requiredAuthURL = requiredAuthURL;
            this.registerURL = registerURL;
            this.signInURL = signInURL;
            this.callbackScheme = callbackScheme;
            this.callbackHost = callbackHost;
            this.callbackPath = callbackPath;
            this.callbackParamName = callbackParamName;
        }

        @Override
        public LoginProvider getLoginProvider()
        {
            return new ImplicitFlowWithRenewableAccessTokenWebLoginProvider(this);
        }
    }

    /**
     * PKCE variant: callbackParamName is fixed to code, and tokenExchangePostParams holds extra
     * string fields for the request to tokenExchangeEndpoint.
     */
    public static class PKCEAuthConfig extends WebAuthConfig
    {
        public final URL tokenExchangeEndpoint;
        public final Map<String, String> tokenExchangePostParams;

        PKCEAuthConfig(final String key,
                       final String type,
                       final URL url,
                       URL requiredAuthURL,
                       URL registerURL,
                       URL signInURL,
                       String callbackScheme,
                       String callbackHost,
                       String callbackPath,
                       URL tokenExchangeEndpoint,
                       final boolean allowRegistration,
                       final Map<String, String> tokenExchangePostParams
        )
        {
            super(key, type, url, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, "code", allowRegistration);

            this.tokenExchangeEndpoint = tokenExchangeEndpoint;
            this.tokenExchangePostParams = tokenExchangePostParams;
        }

        @Override
        public LoginProvider getLoginProvider()
        {
            return new KGOAuth2PKCELoginProvider(this);
        }
    }

    /**
     * Base of the per-vendor settings. It only rejects a null object; each subclass enforces its
     * own required keys with getString or getInt.
     */
    public static abstract class ThirdPartyAnalyticsConfig
    {
        public ThirdPartyAnalyticsConfig(JSONObject json) throws IllegalArgumentException
        {
            if (json == null) throw new IllegalArgumentException("Json cannot be null");
        }
    }

    public static class  MixPanelConfig extends ThirdPartyAnalyticsConfig
    {
        public final String token;
        public final boolean logging;
        public final String server;

        public MixPanelConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.token = json.getString("token");
            this.logging = json.optBoolean("logging");
            this.server = json.optString("server");
        }
    }

    public static class  MatomoConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiUrl;
        public final int siteId;

        public MatomoConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.apiUrl = json.getString("apiUrl");
            // getInt throws JSONException when siteId is missing or cannot be read as a number.
            this.siteId = json.getInt("siteId");
        }
    }

    public static class  AdobeConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appId;
        public final int logLevel;

        public AdobeConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            // The JSON key here is appID, capitalised unlike Zendesk's appId.
            this.appId = json.getString("appID");
            this.logLevel = json.optInt("logLevel");
        }
    }

    public static class  GoogleConfig extends ThirdPartyAnalyticsConfig
    {
        public final String UA;
        public final boolean allowIDFA;

        public GoogleConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.UA = json.getString("UA");
            this.allowIDFA = json.optBoolean("allowIDFA");
        }
    }

    public static class  OneSignalConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appId;
        public final boolean logging;

        public OneSignalConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.appId = json.getString("appId");
            this.logging = json.optBoolean("logging");
        }
    }

    public static class  SegmentConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiKey;

        public SegmentConfig(JSONObject json) throws Exception
        {
            super(json);
            this.apiKey = json.getString("apiKey");
        }
    }

    public static class FacebookConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appID;
        public final String displayName;
        public final String clientToken;

        public FacebookConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.appID = json.getString("appID");
            this.displayName = json.getString("displayName");
            this.clientToken = json.getString("clientToken");
        }
    }

    public static class AtlasConfig extends ThirdPartyAnalyticsConfig
    {
        public final String liveDomain;
        public final boolean useStagingEndpoint;

        public AtlasConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.liveDomain      = json.getString("liveDomain");
            // useStagingEndpoint defaults to true when absent.
            this.useStagingEndpoint = json.optBoolean("useStagingEndpoint", true);

        }
    }

    public static class AppsFlyerConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appsFlyerDevKey;
        public final boolean isDebug;


        public AppsFlyerConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.appsFlyerDevKey = json.getString("appsFlyerDevKey");
            this.isDebug = json.optBoolean("isDebug");
        }
    }

    public static class  ChartbeatConfig extends ThirdPartyAnalyticsConfig
    {
        public final String accountId;
        public final String domain;
        public final boolean enableDebug;

        public ChartbeatConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.accountId = json.getString("accountId");
            this.domain = json.getString("domain");
            this.enableDebug = json.optBoolean("enableDebug");
        }
    }

    public static class OneTrustConfig extends ThirdPartyAnalyticsConfig
    {
        public final String domainIdentifier;
        public final String location;
        public final String languageCode;

        public OneTrustConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.domainIdentifier = json.getString("domainIdentifier");
            this.location         = json.getString("location");
            this.languageCode     = json.getString("languageCode");
        }
     }

    public static class OmnitureConfig extends ThirdPartyAnalyticsConfig
    {

        public final JSONArray mappedUserInfo;

        public OmnitureConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);

            JSONArray mappedUserInfoArray = json.optJSONArray("mappedUserInfo");
            // A missing or non-array mappedUserInfo becomes an empty array, so the field is never
            // null.
            this.mappedUserInfo = mappedUserInfoArray == null ? new JSONArray() : mappedUserInfoArray;
        }
     }

    public static class  NielsenConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appid;
        public final String section;
        public final String segA;

        public NielsenConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.appid = json.getString("appid");
            this.section = json.getString("section");
            this.segA = json.getString("segA");
        }
    }

    public static class BranchConfig extends ThirdPartyAnalyticsConfig
    {
        public final String branchKeyLive;
        public final String branchKeyTest;
        public final boolean enableTestMode;
        public final boolean enableLogging;

        public BranchConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.branchKeyLive = json.getString("branchKeyLive");
            this.branchKeyTest = json.getString("branchKeyTest");
            this.enableTestMode = json.optBoolean("enableTestMode");
            this.enableLogging = json.optBoolean("enableLogging");
        }
    }

    public static class PermutiveConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiKey;
        public final String workspaceId;
        public final boolean developerMode;


        public PermutiveConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.apiKey = json.getString("apiKey");
            this.workspaceId = json.getString("workspaceId");
            this.developerMode = json.optBoolean("developerMode");
        }
    }

    public static class PianoComposerConfig extends ThirdPartyAnalyticsConfig
    {
        public final String aid;
        public final String endpoint;
        public final Uri showLoginURL;

        public PianoComposerConfig(JSONObject json) throws Exception
        {
            super(json);

            this.aid = json.getString("aid");
            this.endpoint = json.getString("endpoint");

            // showLoginURL is required, but Uri.parse does not validate syntax, so any string is
            // accepted.
            this.showLoginURL = Uri.parse(json.getString("showLoginURL"));
        }
    }

    /**
     * Used for vendors that take no settings; the empty object satisfies the base class's null
     * check.
     */
    public static class EmptyConfig extends ThirdPartyAnalyticsConfig
    {
        public EmptyConfig() throws IllegalArgumentException
        {
            super(new JSONObject());
        }
    }

    public static class ComScoreConfig extends ThirdPartyAnalyticsConfig
    {
        public final String publisherId;

        public ComScoreConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.publisherId = json.getString("publisherId");
        }
    }

    public static class HelpScreen
    {
        public enum Type
        {
            help_screen,
            timeline_select
        }

        public final String name;
        public final Type type;
        public final boolean hasAction;
        public final boolean hasSkip;
        public final boolean hasVideo;

        public final Set<Auth.VagueAuthState> conditions;  // Show if the auth state is any of these

        /**
         * conditions holds the Auth.VagueAuthState values for which the screen applies; an empty
         * set matches no state.
         */
        HelpScreen(String name, Type type, boolean hasAction, boolean hasSkip, boolean hasVideo, HashSet<Auth.VagueAuthState> conditions)
        {
            this.name      = name;
            this.type      = type;
            this.hasAction = hasAction;
            this.hasSkip   = hasSkip;
            this.hasVideo  = hasVideo;

            this.conditions = conditions;
        }
    }

    /**
     * Linear scan in config order, returning the first provider with that name, or null when none
     * matches or key is null.
     */
    public AuthConfig getAuthConfigForKey(String key)
    {
        if (key == null) return null;

        for (final AuthConfig authConfig : this.authProviders)
            if (key.equals(authConfig.key))
                return authConfig;

        return null;
    }

    public boolean darkModeIsAvailable()
    {
        // Needs both WebView support for dark mode and a darkmode item in a settings tab's menu.
        return WebViewHelper.darkModeIsFeasible() && this.hasSettingsItem("darkmode");
    }

    /**
     * Scans every settings tab's parameters.menu array for an object whose type equals the
     * argument, returning true on the first hit.
     */
    public boolean hasSettingsItem(String type)
    {
        for (CustomTab customTab : this.tabs)
            if (customTab.type.equals(BoltConfig.TabType.settings) && customTab.parameters !=null)
            {
                JSONArray items = customTab.parameters.optJSONArray("menu");

                if (items!= null)
                    for (int i = 0; i < items.length(); ++i)
                    {
                        String itemType = null;

                        // Menu items without a string type make getString throw JSONException,
                        // which is swallowed so the scan continues with the next item.
                        try
                        {
                            itemType = items.optJSONObject(i).getString("type");
                        }
                        catch (JSONException e) {}

                        if (itemType != null && itemType.equals(type))
                            return true;
                     }
            }

        return false;
    }

    /**
     * Stops at the first invalid required value with IllegalArgumentException; the partly filled
     * object is then never returned to the caller.
     */
    public BoltConfig(BoltBundle bundle) throws IllegalArgumentException
    {
        this.json = JSONUtils.parse(bundle.getFileAsString("config.json"));

        // The resource is split on semicolons, so a;b gives the two modules a and b; an empty
        // resource leaves the list empty.
        String rawModules = App.getContext().getResources().getString(R.string.analytics_modules);

        if (!TextUtils.isEmpty(rawModules))
            this.analyticsModules.addAll(Arrays.asList(rawModules.split(";")));

        // Does not depend on config.json, so the port stays the same across config versions for a
        // given app_id.
        this.internalServerPort = hashedInternalPortFromAppId();

        this.analyticsConsentEnabled = this.json.optBoolean("enable_analytics_consent", false);
        this.analyticsTrackingDefault  = this.json.optBoolean("analytics_tracking_default", true);

        this.liveDomain = JSONUtils.string(this.json, "live_domain");
        if (TextUtils.isEmpty(this.liveDomain))
            throw new IllegalArgumentException("Bad live_domain");

        // version must be a non-zero integer.
        this.version = JSONUtils.integer(this.json, "version", 0);
        if (this.version == 0)
            throw new IllegalArgumentException("Bad version");

        String baseString = "https://" + this.liveDomain + "/bolt/config/" + this.version + "/" + App.getContext().getString(R.string.platform) + "/config.json";

        this.configBaseUrl = URLUtils.URLWithString(baseString);
        if (this.configBaseUrl == null)
            throw new IllegalArgumentException("Malformed configuration base URL");

        // timelines is required; a missing value or one URLUtils cannot parse throws.
        this.timeLinesURL = URLUtils.URLWithString(JSONUtils.string(this.json, "timelines", null));
        if (this.timeLinesURL == null)
            throw new IllegalArgumentException("Malformed timeline URL");


        // Crash reports are tagged with the config version, and only when Firebase is available.
        if (AppFirebase.isFirebaseAvailable())
            FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(this.version));


        // Order matters: loaders that resolve relative URLs run after configBaseUrl is set, and
        // loadAuthProviders runs before the required_auth check below. Missing auth, custom_tabs,
        // font_sizes, paywall or identifiers each throw.
        loadForcedExternalExtensions(this.json.optJSONArray("externally_opened_file_extensions"));
        loadTimelineCSS(this.json.optJSONArray("timeline_css"));
        loadTimelineSets(this.json.optJSONObject("timeline_sets"));
        loadAuthProviders(this.json.optJSONArray("auth"));
        loadAmazonStore(this.json.optJSONObject("amazon_store"));
        loadGoogleStore(this.json.optJSONObject("google_store"));
        loadTabs(this.json.optJSONArray("custom_tabs"));
        loadSettings(this.json.optJSONObject("settings"));
        loadHelpScreens(this.json.optJSONArray("help_screens"));
        loadFontSizes(this.json.optJSONArray("font_sizes"));
        loadExternalDomains(this.json.optJSONObject("external_domains"));
        loadAliasDomains(this.json.optJSONArray("alias_domains"));
        loadSecureDomains(this.json.optJSONArray("secure_domains"));
        loadPaywall(this.json.optJSONObject("paywall"));
        loadAutoArchivePeriods(this.json.optJSONObject("auto_archive_periods"));

        this.appIdentifiers = new AppIdentifiersConfig(this.json.optJSONObject("identifiers"));

        loadAnalytics(this.json.optJSONObject("analytics"), this.json.optJSONObject("aggregate_analytics"));

        // Checked after loadAuthProviders so the name can be matched against the providers
        // actually kept.
        this.requiredAuth = JSONUtils.string(this.json, "required_auth");
        if (!TextUtils.isEmpty(this.requiredAuth) && !authProviderExists(this.requiredAuth))
            throw new IllegalArgumentException("Invalid required auth provider - " + this.requiredAuth);

        LockingLevel loadedLocking;

        try
        {
            // valueOf throws IllegalArgumentException for any name other than none or phoneOnly,
            // and the catch turns that into none.
            loadedLocking = LockingLevel.valueOf(JSONUtils.string(this.json, "portrait_locking"));
        }
        catch (IllegalArgumentException ignore) {loadedLocking = LockingLevel.none;}

        this.portraitLocking = loadedLocking;

        this.pushProvider = JSONUtils.string(this.json, "push_provider");
    }

    public HelpScreen helpScreen(String name)
    {
        // First screen whose name equals the argument, or null when none does.
        for (HelpScreen hs: this.helpScreens)
            if (hs.name.equals(name))
                return hs;

        return null;
    }

    public boolean hasProvider(String name)
    {
        // Checks the resource-defined module list, not the analytics JSON, so a vendor can have
        // settings yet be absent here, or the reverse.
        return this.analyticsModules.contains(name);
    }

    public CustomTab tab(String name)
    {
        // First tab with an equal name, or null; loadTabs guarantees every tab has a non-empty
        // name.
        for (BoltConfig.CustomTab customTab : this.tabs)
            if (customTab.name.equals(name))
                return customTab;

        return null;
    }

    public boolean isForcedExternalUrl(String url)
    {
        url = url.toLowerCase();

        for (String extension : this.forceExternalOpenExtensions)
            if (url.endsWith(extension))
                return true;

        return false;
    }

    private int hashedInternalPortFromAppId()
    {
        try
        {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(App.getContext().getString(R.string.app_id).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Takes the first two bytes of the SHA-256 of app_id. Java bytes are signed, but
            // masking with 0x3fff keeps the low 14 bits of the two's-complement sum, and OR-ing
            // 0xc000 sets the top two, so the result is always between 49152 and 65535. For bytes
            // 0x12 and 0x34: 18*256+52 = 0x1234, the mask keeps 0x1234, and the result is 0xD234 =
            // 53812.
            return ((hash[0] * 256 + hash[1]) & 0x3fff) | 0xc000;
        }
        catch (NoSuchAlgorithmException ignore)
        {
            // Reached only if the runtime has no SHA-256, which every Java platform must provide.
            return 0;
        }
    }

    /**
     * Builds authProviders from the auth array. Each entry needs a name and a base_url, and its
     * type selects a form-based, implicit-flow or PKCE configuration. Every other malformed field
     * throws, except Pugpig entries with no usable parameters, which are dropped.
     */
    private void loadAuthProviders(JSONArray providers) throws IllegalArgumentException
    {
        this.authProviders.clear();

        // The auth array itself is required, but it may be empty.
        if (providers == null) throw new IllegalArgumentException("Missing auth providers");

        for (int i = 0; i < providers.length(); ++i)
        {
            JSONObject auth = providers.optJSONObject(i);
            if (auth == null) throw new IllegalArgumentException("Malformed auth providers");

            String key = auth.optString("name");
            if (TextUtils.isEmpty(key))
                throw new IllegalArgumentException("Malformed auth provider with no name");

            // base_url may be relative and is resolved against configBaseUrl; it must yield a URL.
            URL url = URLUtils.URLWithString(auth.optString("base_url"), configBaseUrl);
            if (url == null) throw new IllegalArgumentException("Malformed auth provider " + key + " base URL");

            String type = auth.optString("type");
            // A missing or empty type means Pugpig.
            if (TextUtils.isEmpty(type)) type = "Pugpig";
            boolean allowRegistration = auth.optBoolean("allows_registration");

            switch (type)
            {
                case "Pugpig":
                case "PugpigVoucher":
                    JSONArray params = auth.optJSONArray("params");
                    if (params == null)
                        throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    boolean showHelpLink = auth.optBoolean("show_help_link");
                    boolean showForgottenPasswordLink = auth.optBoolean("show_forgotten_password_link");

                    // Non-object entries are skipped, and an entry with a blank name or type
                    // throws.
                    ArrayList<String> urlParams = authParamsFromJsonArray(key, params);

                    // With no parameter pairs the provider is left out silently; a required_auth
                    // naming it would then fail in the constructor.
                    if (urlParams.size() > 0) this.authProviders.add(
                            new PugpigAuthConfig(key, type, url, urlParams, showHelpLink, showForgottenPasswordLink, allowRegistration)
                    );
                    break;
                case "ImplicitFlowWithRenewableAccessToken":
                    JSONObject implParams = auth.optJSONObject("params");
                    if (implParams == null) throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    URL requiredAuthUrl = null;
                    // This type never reads register_url, so registerURL stays null.
                    URL registerUrl = null;

                    // required_auth_url is optional; when present it is resolved against
                    // configBaseUrl.
                    String requiredAuthUrlString = implParams.optString("required_auth_url");
                    if (!TextUtils.isEmpty(requiredAuthUrlString)) {
                        requiredAuthUrl = URLUtils.URLWithString(requiredAuthUrlString, configBaseUrl);
                    }

                    URL implSignInUrl = URLUtils.URLWithString(implParams.optString("sign_in_url"), configBaseUrl);
                    // sign_in_url is required and must resolve against configBaseUrl.
                    if (implSignInUrl == null) throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");

                    String callbackScheme = implParams.optString("callback_scheme");

                    if (TextUtils.isEmpty(callbackScheme)) throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");

                    // Host and path may be empty strings, but the scheme and callback_param_name
                    // must both be set.
                    String callbackHost = implParams.optString("callback_host");
                    String callbackPath = implParams.optString("callback_path");
                    String callbackParamName = implParams.optString("callback_param_name");
                    if (TextUtils.isEmpty(callbackParamName)) throw new IllegalArgumentException("Malformed auth provider " + key + " callback param name");

                    this.authProviders.add(
                            new WebAuthConfig(key,type, url, requiredAuthUrl, registerUrl, implSignInUrl, callbackScheme, callbackHost, callbackPath, callbackParamName, allowRegistration)
                    );

                    break;
                case "PKCE":
                    implParams = auth.optJSONObject("params");
                    if (implParams == null) throw new IllegalArgumentException("Malformed auth provider " + key + " missing params");

                    requiredAuthUrl = null;
                    registerUrl = null;

                    // Unlike the implicit type, PKCE reads an optional register_url.
                    String registerUrlString = implParams.optString("register_url");

                    if (!TextUtils.isEmpty(registerUrlString)) {
                        registerUrl = URLUtils.URLWithString(registerUrlString, configBaseUrl);
                    }

                    requiredAuthUrlString = implParams.optString("required_auth_url");
                    if (!TextUtils.isEmpty(requiredAuthUrlString)) {
                        requiredAuthUrl = URLUtils.URLWithString(requiredAuthUrlString, configBaseUrl);
                    }

                    URL signInUrl = URLUtils.URLWithString(implParams.optString("sign_in_url"), configBaseUrl);
                    if (signInUrl == null) throw new IllegalArgumentException("Malformed auth provider " + key + " sign in URL");

                    callbackScheme = implParams.optString("callback_scheme");

                    if (TextUtils.isEmpty(callbackScheme)) throw new IllegalArgumentException("Malformed auth provider " + key + " callback scheme");

                    callbackHost = implParams.optString("callback_host");
                    callbackPath = implParams.optString("callback_path");
                    // token_exchange_url is parsed without configBaseUrl, unlike the other URLs in
                    // this method.
                    URL tokenExchangeEndpoint = URLUtils.URLWithString(implParams.optString("token_exchange_url"));

                    if (tokenExchangeEndpoint == null) throw new IllegalArgumentException("Malformed auth provider " + key + " token exchange url");

                    Map<String, String> tokenExchangePostParams = new HashMap<>();
                    JSONObject tokenExchangePostParamsJSON = implParams.optJSONObject("token_exchange_post_params");

                    if (tokenExchangePostParamsJSON != null)
                    {
                        Iterator<String> keys = tokenExchangePostParamsJSON.keys();

                        while (keys.hasNext())
                        {
                            String postKey = keys.next();
                            // optString converts non-string JSON values to their string form, so a
                            // numeric 1 is posted as 1.
                            String value = tokenExchangePostParamsJSON.optString(postKey);
                            tokenExchangePostParams.put(postKey, value);
                        }
                    }

                    this.authProviders.add(
                            new PKCEAuthConfig(key, type, url, requiredAuthUrl, registerUrl, signInUrl, callbackScheme, callbackHost, callbackPath, tokenExchangeEndpoint, allowRegistration, tokenExchangePostParams)
                    );

                    break;
                default:
                    // An unrecognised type string fails the whole config.
                    throw new IllegalArgumentException("Unexpected auth type: " + type);
            }
        }
    }

    /**
     * Flattens the params objects into name/type pairs. For example,
     * [{"name":"email","type":"email"},{"name":"pin","type":"password"}] gives [email, email, pin,
     * password].
     */
    private ArrayList<String> authParamsFromJsonArray(String authKey, JSONArray jsonArray)
    {
        ArrayList<String> params = new ArrayList<>();

        for (int j = 0; j < jsonArray.length(); ++j)
        {
            JSONObject namePlusTypeObj = jsonArray.optJSONObject(j);

            if (namePlusTypeObj != null)
            {
                String name = namePlusTypeObj.optString("name");
                String type = namePlusTypeObj.optString("type");

                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
                    throw new IllegalArgumentException("Malformed auth provider " + authKey + " with bad parameters");

                params.add(name);
                params.add(type);
            }
        }

        return params;
    }

    /**
     * Same test as getAuthConfigForKey(...) != null, but the argument must not be null; the
     * constructor only calls it with a non-empty name.
     */
    private boolean authProviderExists(String configRequiredAuth)
    {
        boolean authExists = false;

        for (final AuthConfig authConfig : this.authProviders)
        {
            if (configRequiredAuth.equals(authConfig.key))
            {
                authExists = true;
                break;
            }
        }

        return authExists;
    }

    /**
     * Stores each value as a dot plus the lowercased extension, so PDF becomes .pdf. A missing key
     * falls back to .pdf only, while an explicit empty array leaves the list empty.
     */
    private void loadForcedExternalExtensions(JSONArray forcedExternalExtensions) throws IllegalArgumentException
    {
        this.forceExternalOpenExtensions.clear();

        if (forcedExternalExtensions != null)
            for (int i = 0; i < forcedExternalExtensions.length(); ++i)
            {
                String extension = forcedExternalExtensions.optString(i);

                // A blank entry fails the whole config.
                if (TextUtils.isEmpty(extension))
                    throw new IllegalArgumentException("Malformed external open extension array");

                this.forceExternalOpenExtensions.add("." + extension.toLowerCase());
            }
        else this.forceExternalOpenExtensions.add(".pdf");
    }

    private void loadTimelineCSS(JSONArray timeLineCSS) throws IllegalArgumentException
    {
        this.timelineCSSURLs.clear();

        if (timeLineCSS != null)
            for (int i = 0; i < timeLineCSS.length(); ++i)
            {
                // Each entry is resolved against configBaseUrl, and an entry that yields no URL
                // fails the config rather than being skipped.
                URL url = URLUtils.URLWithString(timeLineCSS.optString(i, ""), this.configBaseUrl);

                if (url != null)
                    this.timelineCSSURLs.add(url);
                else
                    throw new IllegalArgumentException("Malformed custom timeline CSS reference");
            }
    }

    /**
     * Builds one TimelineSet per object under timeline_sets.
     */
    private void loadTimelineSets(JSONObject timelineSets)
    {
        this.timelineSets.clear();

        if (timelineSets != null)
        {
            Iterator<String> iter = timelineSets.keys();
            while (iter.hasNext())
            {
                String setName = iter.next();
                // Values that are not objects are skipped.
                JSONObject setObject = timelineSets.optJSONObject(setName);

                if (setObject != null)
                {
                    JSONArray defaults = setObject.optJSONArray("default");
                    JSONArray options = setObject.optJSONArray("options");
                    // selection_type must be exactly single or multiple. optString gives an empty
                    // string when it is absent, and valueOf then throws IllegalArgumentException.
                    TimelineSet.SelectionType selectionType = TimelineSet.SelectionType.valueOf(setObject.optString("selection_type"));

                    if (defaults == null)
                    {
                        defaults = new JSONArray();
                    }

                    if (options == null)
                    {
                        throw new IllegalArgumentException(String.format("Options don't exist for set '%s'.", setName));
                    }

                    Set<String> defaultsSet = JSONUtils.toStringSet(defaults);
                    LinkedHashSet<String> optionsSet = JSONUtils.toLinkedHashSet(options);
                    // Defaults must be a subset of the options. For example, options [a, b] with
                    // default [c] throws, while an absent or empty default passes.
                    if (!defaultsSet.isEmpty() && !optionsSet.containsAll(defaultsSet))
                    {
                        throw new IllegalArgumentException(String.format("Options don't contain the default value for timeline set '%s'.", setName));
                    }

                    // The TimelineSet constructor then prefers any stored selection over
                    // defaultsSet.
                    this.timelineSets.put(setName, new TimelineSet(setName, defaultsSet, optionsSet, selectionType));
                }
            }
        }
    }

    /**
     * Fills the Amazon SKU collections from either the flat layout (subs, subs_notforsale,
     * subs_parent) or the per-parent subs_list layout, then reads the subscription levels.
     */
    private void loadAmazonStore(JSONObject amazonStore) throws IllegalArgumentException
    {
        this.activeAmazonSubscriptions.clear();
        this.activeAmazonChildSubscriptionSkus.clear();
        this.amazonChildSubscriptionSkus.clear();

        // Only whether the object exists decides hasAmazonConfig.
        this.hasAmazonConfig = amazonStore != null;

        if (!this.hasAmazonConfig) return;

        JSONArray subs_list = amazonStore.optJSONArray("subs_list");
        // A missing or empty subs_list selects the flat layout; otherwise the subs_list branch
        // below runs and the flat keys are not read.
        if (subs_list == null || subs_list.length() == 0)
        {
            // Old style.

            String subsParent = amazonStore.optString("subs_parent");

            JSONArray subsArray = amazonStore.optJSONArray("subs");
            if (subsArray != null)
                for (int i = 0; i < subsArray.length(); ++i)
                {
                    String sub = subsArray.optString(i);

                    // SKUs from subs count as for sale and go into both lists.
                    if (!TextUtils.isEmpty(sub))
                    {
                        this.amazonChildSubscriptionSkus.add(sub);
                        this.activeAmazonChildSubscriptionSkus.add(sub);
                    }
                }

            JSONArray subsNotForSaleArray = amazonStore.optJSONArray("subs_notforsale");
            if (subsNotForSaleArray != null)
            {
                for (int i = 0; i < subsNotForSaleArray.length(); ++i)
                {
                    String sub = subsNotForSaleArray.optString(i);

                    if (!TextUtils.isEmpty(sub))
                    {
                        this.amazonChildSubscriptionSkus.add(sub);
                        // Not-for-sale SKUs go into the full list and are removed once from the
                        // active list. For example, subs [a, b] with subs_notforsale [b] leaves
                        // active [a] and the full list [a, b, b].
                        this.activeAmazonChildSubscriptionSkus.remove(sub);
                    }
                }

                // When subs_notforsale is present and any child SKU has been read, subs_parent
                // must be set.
                if (this.amazonChildSubscriptionSkus.size() > 0 && TextUtils.isEmpty(subsParent))
                {
                    throw new IllegalArgumentException("Amazon store has subscriptions, but missing subs_parent");
                }
            }

            if (!TextUtils.isEmpty(subsParent))
                if (this.activeAmazonChildSubscriptionSkus.size() > 0)
                    this.activeAmazonSubscriptions.put(subsParent, this.activeAmazonChildSubscriptionSkus);
        }
        else
        {
            for (int i = 0; i < subs_list.length(); i++)
            {
                JSONObject subObject = subs_list.optJSONObject(i);
                // Non-object entries, and entries lacking a sku or an offers array, are skipped.
                if (subObject == null) continue;

                String sku = subObject.optString("sku");
                JSONArray subOffers = subObject.optJSONArray("offers");
                if (TextUtils.isEmpty(sku) || subOffers == null) continue;

                ArrayList<String> activeOfferSkus = new ArrayList<>();

                for (int offerNum = 0; offerNum < subOffers.length(); ++offerNum)
                {
                    String offer = subOffers.optString(offerNum);

                    if (!TextUtils.isEmpty(offer))
                    {
                        this.amazonChildSubscriptionSkus.add(offer);
                        activeOfferSkus.add(offer);
                    }
                }

                JSONArray offerNotForSaleArray = subObject.optJSONArray("offers_notforsale");
                if (offerNotForSaleArray != null)
                {
                    for (int notForSaleOfferNum = 0; notForSaleOfferNum < offerNotForSaleArray.length(); notForSaleOfferNum++)
                    {
                        String offer = offerNotForSaleArray.optString(notForSaleOfferNum);
                        if (!TextUtils.isEmpty(offer))
                        {
                            this.amazonChildSubscriptionSkus.add(offer);
                            // For example, offers [o1, o2] with offers_notforsale [o2] maps the
                            // sku to [o1], while o2 still goes into amazonChildSubscriptionSkus.
                            activeOfferSkus.remove(offer);
                        }
                    }
                }

                this.activeAmazonChildSubscriptionSkus.addAll(activeOfferSkus);
                // Each parent gets its own list, which is empty when every offer is not for sale;
                // a repeated sku replaces the earlier map entry.
                this.activeAmazonSubscriptions.put(sku, activeOfferSkus);
            }
        }

        // Runs for both layouts and yields null when no subscriptions array is given.
        this.amazonSubscriptionLevelGroup = loadSubscriptions(amazonStore.optString("initial_subscription_level"), amazonStore.optJSONArray("subscriptions"));
    }

    /**
     * Reads the Google SKUs only when google_store has a resolvable base_url, marking each SKU for
     * sale or not, then reads the subscription levels.
     */
    private void loadGoogleStore(JSONObject googleStore) {
        this.googleSubscriptionSkus.clear();

        this.hasGoogleConfig = false;
        this.googleStoreBaseUrl = null;

        if (googleStore == null) return;

        if (googleStore.has("base_url")) {
            // base_url may be relative and is resolved against configBaseUrl.
            this.googleStoreBaseUrl = URLUtils.URLWithString(googleStore.optString("base_url"), this.configBaseUrl);
        }

        // Without a usable base URL the Google store counts as absent, hasGoogleConfig stays
        // false, and no SKUs are read.
        if (this.googleStoreBaseUrl == null) return;

        this.hasGoogleConfig = true;

        JSONArray subsArray = googleStore.optJSONArray("subs");
        if (subsArray != null)
            for (int i = 0; i < subsArray.length(); ++i)
            {
                String sub = subsArray.optString(i);

                if (!TextUtils.isEmpty(sub))
                {
                    this.googleSubscriptionSkus.add(sub);
                    // As with Amazon, SKUs in subs go into both the full and active lists.
                    this.activeGoogleSubscriptionSkus.add(sub);
                }
            }

        JSONArray subsNotForSaleArray = googleStore.optJSONArray("subs_notforsale");
        if (subsNotForSaleArray != null)
            for (int i = 0; i < subsNotForSaleArray.length(); ++i)
            {
                String sub = subsNotForSaleArray.optString(i);

                if (!TextUtils.isEmpty(sub))
                {
                    this.googleSubscriptionSkus.add(sub);
                    // Not-for-sale SKUs join the full list and are removed once from the active
                    // list.
                    this.activeGoogleSubscriptionSkus.remove(sub);
                }
            }

        // May throw IllegalArgumentException from loadSubscriptions even though this method
        // declares no throws clause.
        this.googleSubscriptionLevelGroup = loadSubscriptions(
                googleStore.optString("initial_subscription_level"),
                googleStore.optJSONArray("subscriptions")
        );
    }

    /**
     * Builds the levels in JSON order and picks the initial one; yields null when subscriptions is
     * missing or empty.
     */
    private SubscriptionLevelGroup loadSubscriptions(String initialSubscriptionLevelName, JSONArray subscriptions) throws IllegalArgumentException {
        if (subscriptions == null || subscriptions.length() == 0) return null;

        ArrayList<SubscriptionLevel> subscriptionLevels = new ArrayList<>();
        ArrayList<String> seenSkus = new ArrayList<>();

        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscriptionObject = subscriptions.optJSONObject(i);

            String name = subscriptionObject.optString("name");
            JSONArray grantedFeaturesArray = subscriptionObject.optJSONArray("grantedFeatures");
            ArrayList<String> grantedFeatures = new ArrayList<>();

            if (grantedFeaturesArray != null)
                for (int j = 0; j < grantedFeaturesArray.length(); ++j)
                {
                    String grantedFeature = grantedFeaturesArray.optString(j);
                    // Features are copied without filtering, so a non-string entry becomes its
                    // string form.
                    grantedFeatures.add(grantedFeature);
                }

            JSONArray subsArray = subscriptionObject.optJSONArray("subs");
            // Every level must list its SKUs; a level without subs fails the config.
            if (subsArray == null) throw new IllegalArgumentException("Missing 'subs' from subscription levels");

            ArrayList<String> subs = new ArrayList<>();
            for (int j = 0; j < subsArray.length(); ++j)
            {
                String sub = subsArray.optString(j);
                subs.add(sub);

                // A SKU may belong to only one level, and a repeat even within the same level
                // throws. seenSkus is a list, so each check scans every SKU seen so far.
                if (seenSkus.contains(sub))
                {
                    throw new IllegalArgumentException(String.format("Sku '%s' exists in multiple subscription levels.", sub));
                }
                else
                {
                    seenSkus.add(sub);
                }
            }

            subscriptionLevels.add(new SubscriptionLevel(name, grantedFeatures, subs));
        }

        // The list is non-empty here, because every loop pass either adds a level or throws, so
        // get(0) in orElse cannot fail.
        SubscriptionLevel initialSubscriptionLevel = subscriptionLevels.stream()
                .filter(subscriptionLevel -> subscriptionLevel.name.equals(initialSubscriptionLevelName)).findFirst()
                .orElse(subscriptionLevels.get(0)); // If there is a name mismatch, choose the first level group instead of crashing

        return new SubscriptionLevelGroup(initialSubscriptionLevel, subscriptionLevels);
    }

    /**
     * Keeps tabs of known types in JSON order.
     */
    private void loadTabs(JSONArray tabs) throws IllegalArgumentException
    {
        this.tabs.clear();

        if (tabs != null)
            for (int i = 0; i < tabs.length(); ++i)
            {
                JSONObject customTab = tabs.optJSONObject(i);
                if (customTab != null)
                {
                    String name = customTab.optString("name");
                    if (TextUtils.isEmpty(name))
                        throw new IllegalArgumentException("Malformed tabs");

                    // Tabs of unknown type are dropped, but an unnamed tab fails the whole config.
                    TabType type = TabType.fromString(customTab.optString("type"));
                    if (type != TabType.unknown)
                        this.tabs.add(
                                new CustomTab(
                                  name,
                                  type,
                                  customTab.optBoolean("hidden"),
                                  customTab.optBoolean("toolbar_hidden"),
                                  customTab.optJSONObject("parameters"),
                                        customTab.optJSONArray("trailing_toolbar_buttons")));
                 }
            }

        // At least one tab of a known type must remain.
        if (this.tabs.isEmpty()) throw new IllegalArgumentException("Malformed tabs");
    }

    /**
     * Pages missing a key or url are dropped silently; a missing settings object leaves the list
     * empty.
     */
    private void loadSettings(JSONObject settings)
    {
        this.settings.clear();

        if (settings != null)
        {
            JSONArray settingsPages = settings.optJSONArray("settings_pages");

            if (settingsPages != null)
                for (int i = 0; i < settingsPages.length(); ++i)
                {
                    JSONObject settingsPage = settingsPages.optJSONObject(i);

                    if (settingsPage != null)
                    {
                        String key = settingsPage.optString("key");
                        String url = settingsPage.optString("url");

                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url))
                            this.settings.add(new SettingsConfig(key, url));
                    }
                }
        }
    }

    private void loadHelpScreens(JSONArray helpScreenArray)
    {
        /*
            "help_screens": [
              {
              "name": "IAP Subscription",
              "type": "help_screen",
              "has_action": true,
              "has_skip": true,
              "has_video": false,
              "conditions": [ "unknown", "notConfigured", "notLoggedIn" ]
              }
            ]
        */

        this.helpScreens.clear();

        if (helpScreenArray != null)
            for (int i = 0; i < helpScreenArray.length(); ++i)
            {
                JSONObject helpScreen = helpScreenArray.optJSONObject(i);

                if (helpScreen != null)
                {
                    String name = helpScreen.optString("name");
                    HelpScreen.Type type;

                    // An unrecognised or missing type skips this entry without error.
                    try {type = HelpScreen.Type.valueOf(helpScreen.optString("type")); }
                    catch (IllegalArgumentException ignore) {continue;}

                    // Unnamed screens are skipped too.
                    if (!TextUtils.isEmpty(name))
                    {
                        HashSet<Auth.VagueAuthState> conditions = new HashSet<>();

                        // Without a conditions array the screen applies to every auth state, while
                        // an explicitly empty array gives an empty set.
                        JSONArray stateArray = helpScreen.optJSONArray("conditions");
                        if (stateArray != null)
                        {
                            for (int j = 0; j < stateArray.length(); ++j)
                            {
                                String state = stateArray.optString(j);

                                // Names must match VagueAuthState constants exactly, and unknown
                                // names are ignored, so [notLoggedIn, bogus] yields only
                                // notLoggedIn.
                                if (state != null)
                                    for (Auth.VagueAuthState authState : Auth.VagueAuthState.values())
                                        if (state.equals(authState.name()))
                                        {
                                            conditions.add(authState);
                                            break;
                                        }
                            }
                        }
                        else conditions.addAll(Arrays.asList(Auth.VagueAuthState.values()));

                        // has_action and has_video default to false and has_skip defaults to true.
                        this.helpScreens.add(
                              new HelpScreen(
                                name,
                                type,
                                helpScreen.optBoolean("has_action", false),
                                helpScreen.optBoolean("has_skip", true),
                                helpScreen.optBoolean("has_video", false),
                                conditions)
                        );
                    }
                }
            }
    }

    /**
     * Font sizes are required, must rise strictly from above zero and must include 1.0.
     */
    private void loadFontSizes(JSONArray fontSizes) throws IllegalArgumentException
    {
        this.fontSizes.clear();

        if (fontSizes == null)
            throw new IllegalArgumentException("Missing content font sizes");

        boolean seenFontSizeX1 = false;
        double lastFontScaleValue = 0.0;

        for (int i = 0; i < fontSizes.length(); ++i)
        {
            // A non-numeric entry becomes -1.0 and then fails the next check.
            double fontScale = fontSizes.optDouble(i, -1.0);

            // Each value must exceed the previous one, starting from 0.0. [0.8, 1.0, 1.5] passes,
            // while [1.0, 1.0] or [0, 1.0] throws.
            if (fontScale <= lastFontScaleValue)
                throw new IllegalArgumentException("Malformed content font sizes");

            if (fontScale == 1.0) seenFontSizeX1 = true;

            this.fontSizes.add(fontScale);
            lastFontScaleValue = fontScale;
        }

        // An empty array also fails here, because it never contains 1.0.
        if (!seenFontSizeX1)
            throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
    }

    /**
     * Builds the host-to-parameters map from external_domains; a missing object leaves it empty.
     */
    private void loadExternalDomains(JSONObject externalDomains)
    {
        this.externalDomainQueryParams.clear();

        if (externalDomains == null) return;

        Iterator<String> iter = externalDomains.keys();

        while(iter.hasNext())
        {
            String externalDomainKey = iter.next();
            JSONObject externalDomain = externalDomains.optJSONObject(externalDomainKey);

            // A domain whose value is not an object, or has no injected_query_params, still gets
            // an empty map.
            JSONArray queryParams = externalDomain != null ? externalDomain.optJSONArray("injected_query_params") : null;

            HashMap<String, String> params = new HashMap<>();

            if (queryParams != null)
                for (int i = 0; i < queryParams.length(); ++i)
                {
                    JSONObject paramPair = queryParams.optJSONObject(i);
                    String key = paramPair.optString("name");

                    // Pairs with a blank name are skipped; a repeated name keeps the last value.
                    if (!TextUtils.isEmpty(key))
                    {
                        String value = paramPair.optString("value");
                        params.put(key, value);
                    }
                }

            this.externalDomainQueryParams.put(externalDomainKey, params);
        }
    }

    /**
     * Empty entries are skipped, and duplicates collapse in the set.
     */
    private void loadAliasDomains(JSONArray aliasDomains)
    {
        this.aliasDomains.clear();

        if (aliasDomains != null)
            for (int i = 0; i < aliasDomains.length(); ++i)
            {
                String alias = JSONUtils.string(aliasDomains, i);

                if (!TextUtils.isEmpty(alias))
                    this.aliasDomains.add(alias);
            }
    }

    /**
     * Same rules as loadAliasDomains: empty entries are skipped and duplicates collapse.
     */
    private void loadSecureDomains(JSONArray secureDomains)
    {
        this.secureDomains.clear();

        if (secureDomains != null)
            for (int i = 0; i < secureDomains.length(); ++i)
            {
                String secure = JSONUtils.string(secureDomains, i);

                if (!TextUtils.isEmpty(secure))
                    this.secureDomains.add(secure);
            }
    }

    /**
     * Reads the default period and the options; the default must be one of the options.
     */
    private void loadAutoArchivePeriods(JSONObject jsonMap) throws IllegalArgumentException
    {
        /*
        "auto_archive_periods": {
            "default": "P7D",
            "options": [
              "P1D",
              "P2D",
              "P4D",
              "P1W",
              "P2W",
              "P0D"
            ]
          },
        */

        if (jsonMap == null)
        {
            // With no config, zero is the only option and also the default.
            this.autoArchive = new AutoArchiveConfig(Period.ZERO, new ArrayList<>(Collections.singleton(Period.ZERO)));
            return;
        }

        TemporalAmount defaultOption = TimeUtils.temporalAmountFromString(jsonMap.optString("default"));

        // A missing or unparsable default falls back to DateComponents.ZERO, which must then be
        // among the options.
        if (defaultOption == null)
            defaultOption = DateComponents.ZERO;

        ArrayList<TemporalAmount> options = new ArrayList<>();
        JSONArray optionsArray = jsonMap.optJSONArray("options");

        if (optionsArray != null)
            for (int i = 0; i < optionsArray.length(); ++i)
            {
                String optionString = optionsArray.optString(i);
                TemporalAmount option = TimeUtils.temporalAmountFromString(optionString);
                // Unlike the default, an unparsable option fails the whole config.
                if (option != null)
                    options.add(option);
                else throw new IllegalArgumentException(String.format("Malformed option '%s' in auto archive period config", optionString));
            }
        else options.add(DateComponents.ZERO);

        // Membership uses equals, so the default must equal one of the parsed options. Default P1D
        // with options [P1D, P2D] passes, while default P3D throws and lists the options.
        if (!options.contains(defaultOption))
            throw new IllegalArgumentException(String.format(
                    "Default period '%s' doesn't exist in auto archive period options [%s]",
                    defaultOption,
                    options.stream().map(Object::toString).collect(Collectors.joining(", "))));

        this.autoArchive = new AutoArchiveConfig(defaultOption, options);
    }

    private void loadAnalytics(JSONObject analytics, JSONObject aggregateAnalytics) throws IllegalArgumentException
    {
        // Regular and aggregate analytics are parsed independently, each from its own JSON object.
        this.thirdPartyConfig = loadAnalyticsConfig(analytics);
        this.thirdPartyAggregateConfig = loadAnalyticsConfig(aggregateAnalytics);
    }

    /**
     * Yields an empty config, not null, when analytics is null.
     */
    private ThirdPartyIntegrationProvidersConfig loadAnalyticsConfig(JSONObject analytics) throws IllegalArgumentException
    {
        ThirdPartyIntegrationProvidersConfig config = new ThirdPartyIntegrationProvidersConfig();

        if (analytics == null) return config;

        JSONObject jsonObject;

        Iterator<String> iterator = analytics.keys();

        while(iterator.hasNext())
        {
            String key = iterator.next();

            jsonObject = analytics.optJSONObject(key);

            ThirdPartyIntegrationProvidersConfig.Key tpKey = null;

            // Keys that match no Key constant are ignored rather than rejected.
            try { tpKey = ThirdPartyIntegrationProvidersConfig.Key.valueOf(key); }
            catch ( Exception e) {}

            // Non-object values are skipped as well, so "AnalyticsFirebase": true is ignored; even
            // the EmptyConfig vendors need an object, which may be empty.
            if (jsonObject != null && tpKey != null)
                try
                {
                    // Any constructor failure is rethrown as IllegalArgumentException named after
                    // the key. For example, a Matomo entry without siteId reports AnalyticsMatomo:
                    // followed by the JSONException message.
                    switch (tpKey)
                    {
                        case AnalyticsAdobe: config.adobe = new AdobeConfig(jsonObject); break;
                        case AnalyticsBranch: config.branch = new BranchConfig(jsonObject); break;
                        case AnalyticsAppsFlyer: config.appsFlyer =  new AppsFlyerConfig(jsonObject); break;
                        case AnalyticsAtlas: config.atlas = new AtlasConfig(jsonObject); break;
                        case AnalyticsChartbeat: config.chartbeat = new ChartbeatConfig(jsonObject); break;
                        case AnalyticsComScore: config.comScore = new ComScoreConfig(jsonObject); break;
                        case AnalyticsDotmetrics: config.dotmetrics = new EmptyConfig(); break; // No config
                        case AnalyticsFacebook: config.facebook = new FacebookConfig(jsonObject); break;
                        case AnalyticsFirebase: config.firebase = new EmptyConfig(); break;
                        case AnalyticsGoogle: config.google = new GoogleConfig(jsonObject); break;
                        case AnalyticsGoogleTagManager: config.googleTagManager = new EmptyConfig(); break;
                        case AnalyticsMixPanel: config.mixpanel = new MixPanelConfig(jsonObject); break;
                        case AnalyticsMatomo: config.matomo = new MatomoConfig(jsonObject); break;
                        case AnalyticsNielsen: config.nielsen = new NielsenConfig(jsonObject); break;
                        case AnalyticsOmniture: config.omniture = new OmnitureConfig(jsonObject); break;
                        case AnalyticsOneSignal: config.oneSignal = new OneSignalConfig(jsonObject); break;
                        case AnalyticsOneTrust: config.oneTrust = new OneTrustConfig(jsonObject); break;
                        case AnalyticsPermutive: config.permutive = new PermutiveConfig(jsonObject); break;
                        case AnalyticsPianoComposer: config.pianoComposer = new PianoComposerConfig(jsonObject); break;
                        case AnalyticsSegment: config.segment = new SegmentConfig(jsonObject); break;
                        case AnalyticsUrbanAirship: config.urbanAirship = new UrbanAirshipConfig(jsonObject); break;
                        case AnalyticsZendesk: config.zendesk = new ZendeskConfig(jsonObject); break;
                        default:throw new IllegalArgumentException("Unknown analytics key '" + key + "'");
                    }
                }
                catch (Exception e) { throw new IllegalArgumentException(String.format("%s: %s", key, e.getMessage())); }
        }

        return config;
    }

    public boolean shouldOpenInternally(String domain)
    {
        // Exact, case-sensitive match against App.getLiveDomain() and aliasDomains, so subdomains
        // do not match. A null or empty domain returns false.
        if (!TextUtils.isEmpty(domain))
            if (App.getLiveDomain().equals(domain) || this.aliasDomains.contains(domain))
                return true;

        return false;
    }

    public int fontSizeIndexForSize(double size)
    {
        // Gives the first size at or above the argument, else the last index. For sizes [0.8, 1.0,
        // 1.5]: 0.9 gives 1, 1.0 gives 1, and 2.0 gives 2.
        for (int i = 0; i < this.fontSizes.size(); ++i)
        {
            double fontValue = this.fontSizes.get(i);
            if (size <= fontValue) return i;
        }

        return this.fontSizes.size() - 1;
    }

    public HashMap<String, String> getInjectedQueryParamsForUrl(String url)
    {
        if (url == null) return new HashMap<>();

        // The lookup uses the URL's exact host. A host not in the map, or a URL with no host, gets
        // a new empty map, while a hit returns the stored map itself, not a copy.
        String host = Uri.parse(url).getHost();

        HashMap<String, String> queryParams = this.externalDomainQueryParams.get(host);

        return queryParams == null ? new HashMap<>() : queryParams;
    }

    private void loadPaywall(JSONObject paywall) throws IllegalArgumentException
    {
        // A paywall object is required in every config.
        if (paywall == null) throw new IllegalArgumentException("Missing paywall config object");

        this.paywall = new Paywall(paywall.optString("type"), paywall.optJSONObject("parameters"));
    }
}
