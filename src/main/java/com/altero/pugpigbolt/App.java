/*
 * Keeps the app's shared services in one process-wide singleton and starts them in stages. First
 * init runs on the caller's thread and builds preferences, the log, the config bundle, auth,
 * analytics, paywall, downloader and edition library. It then waits for a SecurityChecked local
 * broadcast. The handler for that broadcast starts a background thread, which brings up the local
 * web server and derives the base URLs. A final main-thread step registers the auth listener,
 * releases the readiness latch and broadcasts AppIsReady. The static getters read the singleton's
 * fields, and some of them (share, URL rewriter, base URLs) stay null until that last stage has
 * run. handleDeepLink sends incoming URIs to activities, to external apps or to analytics
 * providers.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.domain.BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.audio.BoltAudioNotificationDelegate;
import com.altero.pugpigbolt.audio.BoltAudioUIEventListener;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.net.security.Security;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.work.BoltWorker;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single-constant enum gives one instance per process. Every static accessor below reads
 * App.INSTANCE, so each one returns whatever the startup steps have set so far, which may be null.
 */
public enum App {
    INSTANCE;

    /**
     * Carries a screen or source name and an optional story into analytics when a deep link leads
     * to a login prompt or an external open.
     */
    public static class DeepLinkSource {
        protected final String name;
        protected final Story story;
        /**
         * Used when no story applies; analytics calls then receive a null story.
         */
        public DeepLinkSource(String name) {
            this(name, null);
        }
        public DeepLinkSource(String name, Story story) {
            this.name = name;
            this.story = story;
        }
    }

    /**
     * Also serves as the init guard: once this is non-null, through init or initForTesting, any
     * later init call returns at once.
     */
    private Context applicationContext;
    /**
     * Stored by init and only used in runAsync, where it is passed to Share.
     */
    private String authority;
    private BroadcastReceiver languageChangeReceiver;
    private Log log;
    private Device device;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered at the end of runImmediately; its SecurityChecked handler unregisters it as its
     * first step.
     */
    private AppBroadcastReceiver localBroadcastReceiver;
    private BoltConfig config;
    private BoltTheme theme;
    /**
     * Stays null unless the config has a "darkmode" settings item, and getTheme then falls back to
     * the light theme.
     */
    private BoltTheme darkTheme;
    private URLRewriter urlRewriter;

    private CatalogFeed catalogFeed;
    private Share share;
    private EditionLibrary editionLibrary;
    private Session session;
    private AnalyticsDispatcher analytics;
    private AdProvider adProvider;
    /**
     * Baseline set after the security check. The auth-changed listener compares against it so that
     * a repeated callback with an unchanged state does nothing.
     */
    private boolean lastKnownIsAuthorisedState = false;

    private NewDownloader downloader;
    private PaywallManager paywallManager;
    private Auth auth;
    private Security security;

    public String sourceBaseUrl;
    /**
     * Taken from the started WebServer in runAsync and handed to URLRewriter as the local side of
     * the mapping.
     */
    public String localBaseURL;
    private String boltTimelineHtmlUrl;
    private String boltStorefrontHtmlUrl;
    /**
     * Holds the same value as localBaseURL. handleDeepLink checks it so that links to the local
     * proxy server are never sent to an external app.
     */
    private String noxyBaseUrl;
    private String boltPropertiesUrl;

    /**
     * A weak reference, so keeping the foreground activity here does not stop it from being
     * garbage-collected after it is destroyed.
     */
    private WeakReference<Activity> foregroundActivity;

    /**
     * In-memory copy, loaded lazily from preferences by getBoltWebVersion and written through by
     * setBoltWebVersion.
     */
    private String boltWebVersion;

    /**
     * Four worker threads for app background tasks. Every thread gets the same name, so they look
     * identical in thread dumps.
     */
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, r -> new Thread(r, "com.altero.bolt.backgroundpool"));

    /**
     * Starts at 1 and reaches 0 only when runAsync's main-thread step finishes. awaitReady blocks
     * on it and isReady polls it.
     */
    private final CountDownLatch runAsyncComplete = new CountDownLatch(1);

    private static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
    private static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";

    /**
     * Static and null until updateNotificationStatus runs or getActiveNotificationState loads the
     * last stored value.
     */
    private static String activeNotificationState = null;

    /**
     * Sets up only the context, the preferences and a non-debug log; every other field stays null.
     * Because applicationContext is now set, a later init call becomes a no-op.
     */
    public void initForTesting(Context applicationContext) {
        this.applicationContext = applicationContext;
        UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        this.log = new Log(applicationContext, "PugpigBolt", false);
    }

    public void init(final Context context, String newAuthority) {
        if (applicationContext != null) return;
        applicationContext = context;
        // Must be set before runImmediately, because Session and Security are built with it there.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        languageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On a system language change, the active bundle re-checks its locales and the
                // localized string overrides are reloaded, so new lookups use the new language.
                BoltBundle.activeBundle.revalidateLocales();
                StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
            }
        };
        // Registered on the context passed to init, which is also kept as the application context.
        context.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        authority = newAuthority;

        // Runs before any service starts. A missing canary throws IllegalStateException out of
        // init, so startup goes no further.
        checkManifestCanary();

        runImmediately();
    }

    /**
     * Passes only when the app's manifest meta-data contains the canary key with a String value. A
     * NameNotFoundException leaves present false, so it also ends in the exception.
     */
    private void checkManifestCanary() {
        PackageManager packageManager = applicationContext.getPackageManager();
        boolean present = false;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data.
            present = info.metaData != null && info.metaData.get("com.altero.manifestcanary") instanceof String;
        } catch (PackageManager.NameNotFoundException ignored) { }
        if (!present) {
            throw new IllegalStateException("Missing manifest canary - build incomplete");
        }
    }

    private void runImmediately() {
        // Firebase is initialised first, before the Crashlytics and AppFirebase calls further
        // down.
        FirebaseApp.initializeApp(applicationContext);

        // The audio player gets a supplier for the context, the app id string resource and a
        // notification delegate that is bound to this context.
        PugpigAudioPlayer.setUp(() -> applicationContext, applicationContext.getString(R.string.app_id), new BoltAudioNotificationDelegate(applicationContext));
        PugpigAudioPlayer.setUIEventListener(new BoltAudioUIEventListener());

        PugpigAudioPlayer.setLogListener(new AudioEventLogListener() {
            @Override
            public void logD(@NotNull String message) {
                // Debug audio messages reach the log only in debug mode; errors below are always
                // logged, at warning level.
                if (AppUtils.isDebugMode()) App.getLog().d("Audio - %s", message);
            }

            @Override
            public void logE(@NotNull String message) {
                App.getLog().w("Audio - %s", message);
            }
        });

        if (AppFirebase.isFirebaseAvailable()) {
            // Crashlytics keys are set only when Firebase reports itself available, here and in
            // every other Crashlytics call in this class.
            FirebaseCrashlytics.getInstance().setCustomKey("BoltVersion", "3.15.5");
        }

        // Must come before anything that reads preferences, such as activeConfigurationVersion,
        // getAdminModeCode and userDarkmodeSetting below.
        UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        log = new Log(applicationContext, "PugpigBolt", AppUtils.isDebugMode());
        if (AppUtils.isDebugMode()) {
            log.i("debug mode");
            WebView.setWebContentsDebuggingEnabled(true);
        }

        SandboxReset.sharedInstance().onApplicationCreate(applicationContext);
        device = new Device(applicationContext);
        session = new Session(applicationContext, localBroadcastManager);

        // Version 0 means the stock bundle. Example: updates are allowed and version 12 is stored,
        // so bundle 12 is tried first. If loading it throws, the stored version is reset to 0 and
        // the stock bundle is loaded instead. A failure of the stock bundle itself is rethrown and
        // ends startup.
        final int activeBundleVersion = AppUtils.allowConfigUpdates() ? activeConfigurationVersion() : 0;
        try {
            setActiveBundle(activeBundleVersion);
        } catch (Exception e) {
            if (activeBundleVersion != 0) {
                getLog().d("ERROR: failed to load dynamic bundle " + activeBundleVersion + " at startup. Reverting to stock bundle.\n" + e);
                // Persisting 0 means the next launch does not try the failing bundle again.
                // SharedPreferences.apply updates the in-memory values at once, so the next line
                // already reads 0.
                setActiveConfigurationVersion(0);
                setActiveBundle(activeConfigurationVersion());
            } else {
                throw e;
            }
        }

        ReviewManager.trackLaunch();

        new AppFirebase();
        auth = new Auth(applicationContext);
        // Must follow setActiveBundle because it reads the config. It must also come before
        // updateNotificationStatus, which calls getAnalytics.
        addAnalyticsProviders();
        addAdProvider();

        // Refers to the same object as the config field set by setActiveBundle.
        BoltConfig config = App.getConfig();

        BoltConfig.Paywall paywallConfig = config.paywall;
        // Only the standard and metered types create a manager. For any other type paywallManager
        // stays null, so callers of getPaywallManager must allow for null.
        switch (paywallConfig.type) {
            case standard:  paywallManager = new StandardPaywallManager(paywallConfig); break;
            case metered:  paywallManager = new MeteredPaywallManager(paywallConfig); break;
            default:
        }

        if (config.darkModeIsAvailable()) {
            // Applies the stored user choice, which defaults to following the system. This is the
            // only place in this class where that choice takes effect.
            AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
        } else {
            // Force light mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        getLog().d("Starting downloader service...");
        // getCacheFile can return null when neither the external nor the internal cache directory
        // can be created.
        Cache cache = new Cache(getCacheFile("/bolt_cache/"));

        // These headers go with every request made by the downloader built below.
        Headers.Builder headerBuilder = new Headers.Builder()
                .set("User-Agent", WebViewHelper.getUserAgent())
                .set("X-Pugpig-Bolt-Reader", "true");

        String adminCode = App.getAdminModeCode();
        // An empty stored code means no admin mode. The code is read only here, so changing it
        // affects downloaders created afterwards.
        if (!TextUtils.isEmpty(adminCode)) {
            getLog().d("Running in admin mode; setting x-pugpig-admin-code");
            headerBuilder.set("x-pugpig-admin-code", adminCode);
        }

        downloader = new NewDownloader(cache, headerBuilder.build());
        editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"), getInternalFilesDir("editionUserState.json"), downloader);
        // Keeps the timelines feed URL out of the garbage collection that runAsync runs.
        // HttpUrl.get throws IllegalArgumentException if the configured URL is malformed.
        editionLibrary.setForceKeepList(Set.of(Objects.requireNonNull(HttpUrl.get(config.timeLinesURL))));
        catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);
        security = new Security(localBroadcastManager);
        // Runs at each startup, so a change in the system notification permission made while the
        // app was closed is detected and tracked.
        updateNotificationStatus();

        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> receiverActions = new HashMap<>();
        receiverActions.put(AppBroadcastReceiver.Action.SecurityChecked, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle info) {
                // Unregistering first means this startup step runs only once, even if
                // SecurityChecked is broadcast again.
                localBroadcastReceiver.unregister();
                // Auth providers are added only after the security check, and the authorised state
                // after that becomes the baseline for the auth listener.
                auth.addProviders();
                lastKnownIsAuthorisedState = auth.isAuthorised();

                Bundle extras = new Bundle();
                extras.putSerializable("type", Authorisation.ChangeType.userinfo);
                AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, extras);

                new Thread("Async Startup Tasks") {
                    @Override
                    public void run() {
                        // Runs on its own thread because it starts the local web server and
                        // garbage-collects the edition library, keeping that work off the thread
                        // that delivered the broadcast.
                        runAsync();
                    }
                }.start();
            }
        });

        // Startup pauses here. Nothing further happens until a SecurityChecked broadcast reaches
        // this receiver.
        localBroadcastReceiver = AppBroadcastReceiver.register(applicationContext, receiverActions);
    }

    private void runAsync() {
        share = new Share(applicationContext, authority);
        // Reads the config field, which setActiveBundle filled in runImmediately, so this must
        // never run before that.
        sourceBaseUrl = "https://" + config.liveDomain;

        // Uses the port stored from an earlier run if there is one, otherwise the config default.
        // If the server comes up on another port, that port is saved and tried first on the next
        // launch.
        int actualServerPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);
        WebServer webServer = (new WebServer(actualServerPort, sourceBaseUrl)).startServer();
        if (webServer.port != actualServerPort) {
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", webServer.port).apply();
        }

        localBaseURL = webServer.getLocalBaseURL();
        noxyBaseUrl = webServer.getLocalBaseURL();
        // Both page URLs sit on the live domain. They are the sourceBaseUrl followed by the two
        // path constants, which handleDeepLink also matches as non-content paths.
        boltTimelineHtmlUrl = sourceBaseUrl+BOLT_TIMELINE_PATH;
        boltStorefrontHtmlUrl = sourceBaseUrl+BOLT_STOREFRONT_PATH;
        // Built from the config_domain string resource, not from the live domain in the bundle
        // config.
        boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";
        // Maps between the remote base and the local server base at root "/". handleDeepLink uses
        // it to turn proxy links back into remote ones.
        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseURL, "/");

        // Safe to run only after the force-keep list was set in runImmediately, so the timelines
        // feed is kept.
        editionLibrary.runGarbageCollection();

        BoltWorker.startBackgroundUpdate();

        getLog().d("App initialised");

        // The final stage runs on the main thread. The latch is released before AppIsReady is
        // broadcast, so receivers of that broadcast already see isReady return true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getLog().i("%s", WebViewHelper.getWebVersion(applicationContext));
                // Keyed by this Runnable's hashCode. Registering again with the same key throws
                // instead of replacing the listener.
                auth.addOnAuthChanged(hashCode(), isAuth -> {
                    // Callbacks that report the state already recorded are ignored.
                    if (lastKnownIsAuthorisedState == auth.isAuthorised()) {
                        //same switch on method called twice
                        return;
                    }
                    // When sign-out leaves the app requiring login, the whole task is cleared and
                    // restarted at LauncherActivity.
                    if (App.getAuth().requiresLogin()) {
                        getLog().i("Signed out but access required - restarting");
                        Intent intent = new Intent(applicationContext, LauncherActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        applicationContext.startActivity(intent);
                    }
                    // Recorded after handling, so the next callback is compared against this
                    // state.
                    lastKnownIsAuthorisedState = auth.isAuthorised();
                });

                UpgradeCheck.schedulePropertiesUpdate();

                runAsyncComplete.countDown();
                App.getLog().d("App ready");
                AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
            }
        });
    }

    /**
     * Replaces the static active bundle and then rebuilds the strings, config and themes from it
     * in that order, because the themes need the config. Any exception goes to the caller;
     * runImmediately uses that to fall back to the stock bundle.
     */
    private void setActiveBundle(int version) {
        BoltBundle.activeBundle = new BoltBundle(version);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
        config = new BoltConfig(BoltBundle.activeBundle);
        theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");
        if(config.hasSettingsItem("darkmode")) {
            darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
        }

    }

    public static void setLocaleForActivity(Activity context) {
        // Does nothing when the bundle has no preferred locale, and the system locale then stays
        // in effect.
        if (BoltBundle.activeBundle.preferredLocale != null) {
            setLocale(context, BoltBundle.activeBundle.preferredLocale);
            // The application context's resources are updated too, so strings loaded through the
            // app context match the activity.
            setLocale(App.INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale); // keep application context resources in the same locale
        }
    }

    /**
     * Changes the resources' configuration in place. Setting the layout direction from the locale
     * means right-to-left locales also mirror the layout.
     */
    public static void setLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    private File getInternalFile(Context context, String path) {
        // The path is joined onto the app's private files directory; the file itself is not
        // created here.
        return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), path));
    }

    public TextStore getTextStore(String name){
        // Each call creates a new TextStore over the same file name.
        return new TextStore(getInternalFile(App.getContext(), name));
    }

    /**
     * Collects the non-empty "id" values of the objects in the "timelines" array. A null JSON
     * object or a missing array gives an empty set, and duplicate ids appear once.
     */
    private Set<String> feedIdsFromJSON(JSONObject json) {
        HashSet<String> result = new HashSet<>();
        if (json != null) {
            JSONArray array = json.optJSONArray("timelines");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject timelineJson = (JSONObject)array.opt(i);
                    if (timelineJson != null) {
                        String id = JSONUtils.string(timelineJson, "id", null);
                        if (!TextUtils.isEmpty(id)) {
                            result.add(id);
                        }
                    }
                }
            }
        }

        return result;
    }

    private void addAdProvider() {
        // The ad provider class name comes from a string resource. An empty value leaves
        // adProvider null.
        String adProviderClass = getContext().getResources().getString(R.string.ad_provider);
        if (!TextUtils.isEmpty(adProviderClass)) {
            // ClassUtils builds the instance from the name, looking in the ads package and
            // expecting an AdProvider.
            adProvider = ClassUtils.instanceFromName(adProviderClass, "com.altero.pugpigbolt.net.ads", AdProvider.class);
        }
    }

    private void addAnalyticsProviders() {
        // The log provider is always added first, with an empty config, so events are logged even
        // when no third-party provider is set up.
        analytics = new AnalyticsDispatcher();
        AnalyticsLog analyticsLog = new AnalyticsLog(new BoltConfig.EmptyConfig());
        analytics.addProvider(analyticsLog);

        // Both the normal and the aggregate third-party configs are scanned. A provider present in
        // both is created once for each, so it is added to the dispatcher twice.
        for (BoltConfig.ThirdPartyIntegrationProvidersConfig currentConfig : Arrays.asList(App.getConfig().thirdPartyConfig, App.getConfig().thirdPartyAggregateConfig)) {
            if (currentConfig.adobe != null) addAnalyticsProvider(AnalyticsAdobe, currentConfig.adobe, config.pushProvider);
            if (currentConfig.appsFlyer != null) addAnalyticsProvider(AnalyticsAppsFlyer, currentConfig.appsFlyer, config.pushProvider);
            if (currentConfig.atlas != null) addAnalyticsProvider(AnalyticsAtlas, currentConfig.atlas, config.pushProvider);
            if (currentConfig.branch != null) addAnalyticsProvider(AnalyticsBranch, currentConfig.branch, config.pushProvider);
            if (currentConfig.chartbeat != null) addAnalyticsProvider(AnalyticsChartbeat, currentConfig.chartbeat, config.pushProvider);
            if (currentConfig.comScore != null) addAnalyticsProvider(AnalyticsComScore, currentConfig.comScore, config.pushProvider);
            if (currentConfig.dotmetrics != null) addAnalyticsProvider(AnalyticsDotmetrics, currentConfig.dotmetrics, config.pushProvider);
            if (currentConfig.facebook != null) addAnalyticsProvider(AnalyticsFacebook, currentConfig.facebook, config.pushProvider);
            if (currentConfig.firebase != null) addAnalyticsProvider(AnalyticsFirebase, currentConfig.firebase, config.pushProvider);
            if (currentConfig.google != null) addAnalyticsProvider(AnalyticsGoogle, currentConfig.google, config.pushProvider);
            if (currentConfig.googleTagManager != null) addAnalyticsProvider(AnalyticsGoogleTagManager, currentConfig.googleTagManager, config.pushProvider);
            if (currentConfig.matomo != null) addAnalyticsProvider(AnalyticsMatomo, currentConfig.matomo, config.pushProvider);
            if (currentConfig.mixpanel != null) addAnalyticsProvider(AnalyticsMixPanel, currentConfig.mixpanel, config.pushProvider);
            if (currentConfig.nielsen != null) addAnalyticsProvider(AnalyticsNielsen, currentConfig.nielsen, config.pushProvider);
            if (currentConfig.omniture != null) addAnalyticsProvider(AnalyticsOmniture, currentConfig.omniture, config.pushProvider);
            if (currentConfig.oneSignal != null) addAnalyticsProvider(AnalyticsOneSignal, currentConfig.oneSignal, config.pushProvider);
            if (currentConfig.oneTrust != null) addAnalyticsProvider(AnalyticsOneTrust, currentConfig.oneTrust, config.pushProvider);
            if (currentConfig.permutive != null) addAnalyticsProvider(AnalyticsPermutive, currentConfig.permutive, config.pushProvider);
            if (currentConfig.pianoComposer != null) addAnalyticsProvider(AnalyticsPianoComposer, currentConfig.pianoComposer, config.pushProvider);
            if (currentConfig.segment != null) addAnalyticsProvider(AnalyticsSegment, currentConfig.segment, config.pushProvider);
            if (currentConfig.urbanAirship != null) addAnalyticsProvider(AnalyticsUrbanAirship, currentConfig.urbanAirship, config.pushProvider);
            if (currentConfig.zendesk != null) addAnalyticsProvider(AnalyticsZendesk, currentConfig.zendesk, config.pushProvider);
        }

        // Audio playback events go through the same dispatcher as the app's own events.
        PugpigAudioPlayer.setAnalyticsManager(analytics);
    }

    private void addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key key, BoltConfig.ThirdPartyAnalyticsConfig config, String requestedPushProviderIdentifier) {
        // The Key's name is used both to ask the config whether the provider is available and as
        // the class name to build.
        String providerName = key.name();
        if (this.config.hasProvider(providerName)) {
            // The provider's own section of the third-party config is passed when it is built.
            Analytics provider = ClassUtils.instanceFromName(providerName, "com.altero.pugpigbolt.net.analytics", Analytics.class, config);
            if (provider != null) {
                analytics.addProvider(provider);

                // the first matching push provider wins
                if (analytics.pushDispatcher == null && //not yet set and
                    providerName.equals(requestedPushProviderIdentifier) && //identifier match and
                    provider instanceof Push) { //type matches
                    // The requested push identifier must equal the Key name exactly. For example,
                    // only a pushProvider value equal to that provider's Key name makes it the
                    // push dispatcher, and a later match in the second config is ignored once one
                    // has been set.
                    analytics.pushDispatcher = (Push)provider;
                }
            }
        } else {
            // Providers that the config does not list are skipped with a debug log and do not stop
            // startup.
            getLog().d("Couldn't initialise analytics provider %s: not available", providerName);
        }
    }

    /**
     * On android we can only determine authorised or denied
     *
     * @return active authorisation status
     */
    public static @NonNull String getActiveNotificationState() {
        // After the first load, this is never re-read from preferences; only
        // updateNotificationStatus changes it.
        if (activeNotificationState == null) {
            //Try to return last known status from cache, will be 'unknown' if never tracked before - intentional (next update will be tracked)
            activeNotificationState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        }
        return activeNotificationState;
    }

    private void updateNotificationStatus() {
        // Android only reports whether notifications are enabled, so only these two states are
        // ever produced.
        activeNotificationState = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled() ? "authorised" : "denied" ;

        String lastKnownState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        // Saves and tracks only on a change. On the first run nothing is stored, so "unknown"
        // differs from the new state and the first status is always tracked.
        if (!activeNotificationState.equals(lastKnownState)) {
            UserDefaults.settings.edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).apply();
            App.getAnalytics().trackNotificationStatusChange(activeNotificationState);
        }
    }

    public static int getVersionCode() {
        // Read from an integer resource, not from the package manager.
        return App.INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
    }

    public static Context getContext() { return App.INSTANCE.applicationContext; }

    public static void setForegroundActivity(Activity activity) {
        // Passing null clears the reference, so foregroundActivity then returns null.
        if (activity == null) {
            App.INSTANCE.foregroundActivity = null;
        } else {
            App.INSTANCE.foregroundActivity = new WeakReference<>(activity);
        }
    }

    public static @Nullable Activity foregroundActivity() {
        // Returns null when nothing was set or when the activity has already been
        // garbage-collected.
        return App.INSTANCE.foregroundActivity != null ? App.INSTANCE.foregroundActivity.get() : null;
    }

    public static SharedPreferences getSharedPreferences() {
        return UserDefaults.settings;
    }

    public static SharedPreferences getSharedPreferences(String id) {
        // Each id is a separate private preferences file, distinct from the shared UserDefaults
        // file.
        return App.INSTANCE.applicationContext.getSharedPreferences(id, Context.MODE_PRIVATE);
    }

    public static Log getLog() { return App.INSTANCE.log; }

    public static LocalBroadcastManager getBroadcastManager() { return App.INSTANCE.localBroadcastManager; }

    public static URLRewriter getURLRewriter() { return App.INSTANCE.urlRewriter; }

    public static CatalogFeed getCatalogFeed() { return App.INSTANCE.catalogFeed; }

    public static BoltConfig getConfig() { return App.INSTANCE.config; }

    public static Share getShare() { return App.INSTANCE.share; }

    public static NewDownloader getDownloader() { return App.INSTANCE.downloader; }

    public static EditionLibrary getEditionLibrary() { return App.INSTANCE.editionLibrary; }

    public static Session getSession() { return App.INSTANCE.session; }

    public static AnalyticsDispatcher getAnalytics() { return App.INSTANCE.analytics; }

    public static AdProvider getAdProvider() { return App.INSTANCE.adProvider; }

    public static Device getDevice() { return App.INSTANCE.device; }

    public static BoltTheme getTheme() {
        // The dark theme is chosen only when it was built and the app is currently in dark mode.
        return App.INSTANCE.darkTheme != null && AppUtils.isAppInDarkmode() ? App.INSTANCE.darkTheme : App.INSTANCE.theme;
    }

    public static Auth getAuth() { return App.INSTANCE.auth; }

    public static PaywallManager getPaywallManager() { return App.INSTANCE.paywallManager; }

    public static Security getSecurity() { return App.INSTANCE.security; }

    public static String getNoxyBaseUrl() { return App.INSTANCE.noxyBaseUrl; }

    public static String getBoltTimelineHtmlUrl() { return App.INSTANCE.boltTimelineHtmlUrl; }

    public static String getBoltStorefrontHtmlUrl() { return App.INSTANCE.boltStorefrontHtmlUrl; }

    public static String getBoltPropertiesUrl() { return App.INSTANCE.boltPropertiesUrl; }

    public static String getBoltWebVersion() {
        // Loaded from preferences on first use. An empty or missing stored value leaves the field
        // null, so the placeholder string is returned and the next call reads preferences again.
        if (App.INSTANCE.boltWebVersion == null) {
            String storedWebVersion = App.getSharedPreferences().getString("com.altero.bolt.webtimelinecontrol.version", "");
            if (!TextUtils.isEmpty(storedWebVersion)) {
                App.INSTANCE.boltWebVersion = storedWebVersion;

                if (AppFirebase.isFirebaseAvailable()) {
                    FirebaseCrashlytics.getInstance().setCustomKey("BoltTimelineVersion", storedWebVersion);
                }
            }
        }

        return App.INSTANCE.boltWebVersion != null ? App.INSTANCE.boltWebVersion : "????";
    }

    public static void setBoltWebVersion(String version) {
        // Updates memory, the Crashlytics key and preferences together, so later launches start
        // with this value.
        App.INSTANCE.boltWebVersion = version;
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().setCustomKey("BoltTimelineVersion", version);
        }
        App.getSharedPreferences().edit().putString("com.altero.bolt.webtimelinecontrol.version", version).apply();
    }

    public static String getConfigurationUrlForVersion(int version) {
        // Only valid once runAsync has set sourceBaseUrl. Example: version 12 gives sourceBaseUrl
        // + "/bolt/config/12/" + the platform string resource + "/bundle.zip".
        return INSTANCE.sourceBaseUrl + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/bundle.zip";
    }

    public static String getSearchUrl(String timelineId, String searchString) {
        // Both arguments are joined into the path as given, with no encoding applied here.
        return INSTANCE.sourceBaseUrl + "/search/item/" + timelineId + "/" + searchString + ".json";
    }

    public static String getLiveDomain() {
        return App.INSTANCE.config.liveDomain;
    }

    public static void awaitReady() {
        try {
            // Blocks until runAsync's main-thread step has run. Because that step is posted to the
            // main looper, calling this on the main thread before then would wait forever.
            App.INSTANCE.runAsyncComplete.await();
        } catch (InterruptedException e) {
        }
    }

    public static boolean isReady() {
        // A non-blocking check of the same latch that awaitReady waits on.
        return App.INSTANCE.runAsyncComplete.getCount() == 0;
    }

    public static String getAdminModeCode() {
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

    public static HashSet<String> getTimelineSets() {
        // The union of the selected feed ids across all timeline sets; an id selected in several
        // sets appears once.
        HashSet<String> timelineSets = new HashSet<>();
        for (BoltConfig.TimelineSet set : getConfig().timelineSets.values()) {
            timelineSets.addAll(set.getSelected());
        }

        return timelineSets;
    }

    public static void setAdminModeCode(String adminModeCode) {
        UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", adminModeCode).apply();
    }

    public static boolean isConfigurationModeActive() { return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false); }

    public static void setConfigurationModeActive(boolean isConfigurationModeActive) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", isConfigurationModeActive).apply();
    }

    /**
     * The default 0 selects the stock bundle, and runImmediately reads this only when config
     * updates are allowed.
     */
    public static int activeConfigurationVersion() { return UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0); }

    public static void setActiveConfigurationVersion(int configurationVersion) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", configurationVersion).apply();
    }

    /**
     * Stored as a float and widened to double; 1.0 is the default scale.
     */
    public static double activeFontSize() { return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1.0f); }

    public static void setActiveFontSize(double fontSize) {
        // Narrowed to float for storage, so precision beyond float is lost.
        UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float) fontSize).apply();
    }

    /**
     * Take these AppCompatDelegate constants MODE_NIGHT_NO, MODE_NIGHT_YES, MODE_NIGHT_FOLLOW_SYSTEM
     */
    public static int userDarkmodeSetting() {
        // Defaults to following the system setting when nothing has been stored.
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setUserDarkmodeSetting(int darkmode) {
        // Only stores the choice; runImmediately applies it at startup, and only when the config
        // offers dark mode.
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", darkmode).apply();
    }

    public static boolean isPortraitLocked() {
        // Only phoneOnly can lock, and then only on devices where the is_phone boolean resource is
        // true; every other setting returns false.
        switch (App.getConfig().portraitLocking) {
            case phoneOnly:
                return App.getContext().getResources().getBoolean(R.bool.is_phone);
            default:
                return false;
        }
    }

    public static void trackNonFatalException(Exception e) {
        // When Firebase is unavailable the exception is not recorded anywhere.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Prefers the external cache directory, falling back to the internal one
    public static File getCacheFile(String path) {
        File result = App.INSTANCE.applicationContext.getExternalCacheDir();
        if (result != null) {
            // check it exists
            result = new File(FileUtils.appendPath(result.getAbsolutePath(), path));
            // mkdirs returns false when the directory already exists, so the result is judged by
            // exists() instead.
            result.mkdirs();
            if (!result.exists()) {
                result = null;
            }
        }
        // Reached when there is no external cache or its subdirectory could not be created; the
        // same steps are then tried under the internal cache.
        if (result == null) {
            getLog().w("External Cache directory unavailable");
            result = App.INSTANCE.applicationContext.getCacheDir();
            if (result != null) {
                result = new File(FileUtils.appendPath(result.getAbsolutePath(), path));
                result.mkdirs();
                if (!result.exists()) {
                    result = null;
                }
            }
        }
        // Returns null after both attempts fail, and callers must handle that.
        if (result == null) {
            getLog().w("Cache directory unavailable");
        }
        return result;
    }

    public static File getInternalFilesDir(String filename) {
        // Despite the name, returns a file under the private files directory; the directory is not
        // created here.
        return App.INSTANCE.getInternalFile(App.INSTANCE.applicationContext, filename);
    }

    private void buyFeedId(String feedId, boolean allowRetry) {
        // A feed with no store product id is ignored and nothing is bought.
        final String productId = getAuth().storeProductId(feedId);
        if (!TextUtils.isEmpty(productId)) {
            // The feed lookup completes in a callback, and a null feed reference ends the attempt
            // silently.
            getCatalogFeed().getFeedByFeedId(feedId, feedReference -> {
                if (feedReference != null) {
                    Activity activity = foregroundActivity();
                    if (activity == null) {
                        // No activity to show the purchase prompt yet, so retry once after a delay
                        if (allowRetry) {
                            // Retries only once: the retry passes false, so a second missing
                            // activity ends the purchase attempt.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                buyFeedId(feedId, false);
                            }, 500);
                        }
                    } else {
                        // Tracked before the store purchase starts, with the current foreground
                        // activity hosting the purchase UI.
                        App.getAnalytics().trackSinglePurchaseSelected(productId, null);
                        App.getAuth().storePurchase(activity, feedReference);
                    }
                }
            });
        }
    }

    public static boolean handleDeepLink(final Context context, Uri uri, boolean isStartupIntentLaunch) {
        // Uses the default source name "DeepLink" with no story.
        return handleDeepLink(context, uri, new DeepLinkSource("DeepLink"), isStartupIntentLaunch);
    }

    public static boolean handleDeepLink(final Context context, Uri uri, DeepLinkSource linkSource, boolean isStartupIntentLaunch) {
        // Returns true when something was opened or handled, and false when the URI was ignored.
        if (uri == null) { return false; }

        App app = App.INSTANCE;
        // Analytics providers get the first chance; if one claims the URI, nothing else happens.
        if (app.analytics.openUri(context, uri)){
            return true;
        }

        // A local proxy URL is turned back into its remote URL and handled again. The recursive
        // call uses the three-argument overload, so the original link source is replaced by the
        // default one.
        if (WebServer.isProxyUrl(uri) && App.getURLRewriter() != null) {
            String remoteUrl = App.getURLRewriter().sourceURL(uri.toString());
            if (!TextUtils.isEmpty(remoteUrl)) {
                Uri remoteUri = Uri.parse(remoteUrl);
                App.getLog().i("handling deeplink: rewrote local > remote %s", uri);
                return handleDeepLink(context, remoteUri, isStartupIntentLaunch);
            }
        }

        Intent intent = null;

        App.getLog().i("handling deeplink %s", uri);
        // Checked against the full URI string. It stops content paths from opening internally and
        // forces the external launcher for links sent out.
        final boolean forceExternal = App.getConfig().isForcedExternalUrl(uri.toString());
        // A URI with no path is treated as an empty path, so it matches the app-open case below.
        String path = uri.getPath() != null ? uri.getPath() : "";
        // Only https links whose host the config opens internally take this branch; other https
        // links fall through to the external cases.
        if ("https".equals(uri.getScheme()) && app.config.shouldOpenInternally(uri.getHost())) {
            // Root, index, timeline and storefront pages create no intent, so the method ends up
            // returning false.
            if ("".equals(path) || "/".equals(path) || "/index.html".equals(path) || BOLT_TIMELINE_PATH.equals(path) || BOLT_STOREFRONT_PATH.equals(path)) {
                App.getLog().i("non-content app open deeplink %s", uri);
            } else if (path.startsWith("/t/")) {
                // Example: "/t/news/feed1" splits into "", "t", "news", "feed1", giving timeline
                // group "news" and feed id "feed1".
                String[] components = path.split("/");
                String timelineGroupId = components.length > 2 ? components[2] : null;
                BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroupId);
                if (tab != null) {
                    String feedId = null;
                    String storyId = null;
                    String encodedQuery = null;
                    switch (tab.type) {
                        // Timeline tabs also take a story id from the URI fragment, kept in its
                        // encoded form.
                        case timeline:
                        {
                            feedId = components.length > 3 ? components[3] : null;
                            storyId = uri.getEncodedFragment();
                        }
                        break;
                        case storefront: {
                            feedId = components.length > 3 ? components[3] : null;
                        }
                        break;
                        case webview: {
                            // Webview tabs forward the raw encoded query string instead of a feed
                            // id.
                            encodedQuery = uri.getEncodedQuery();
                        }
                        break;
                        case settings:
                        // Searches the settings menu for an item whose name equals the fourth path
                        // segment. The inner break only leaves the for loop, so the matching
                        // item's intent is used.
                        if (tab.parameters != null) {
                            String itemId = components.length > 3 ? components[3] : null;
                            JSONArray menu = tab.parameters.optJSONArray("menu");
                            if (menu != null) {
                                for (int i = 0; i < menu.length(); ++i) {
                                    JSONObject menuItem = menu.optJSONObject(i);
                                    String name = menuItem.optString("name", "");
                                    if (name.equals(itemId)) {
                                        intent = SettingsFragment.intentForField(name, timelineGroupId, menuItem.optString("type", ""), context, uri);
                                        break ;
                                    }
                                }
                            }
                        }
                        break;
                        default:
                    }
                    // Hidden tabs open in ExternalTabActivity, followed by the settings intent if
                    // there is one. On a startup launch TabContainerActivity is placed underneath,
                    // so Back returns into the app.
                    if (tab.hidden) {
                        List<Intent> intentsForOpening = new ArrayList<>(Collections.singleton(ExternalTabActivity.Companion.createIntent(context, timelineGroupId, feedId, storyId, encodedQuery)));
                        if (intent != null) {
                            intentsForOpening.add(intent);
                        }
                        if (isStartupIntentLaunch) {
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context).addNextIntent(new Intent(context, TabContainerActivity.class));
                            for (Intent i : intentsForOpening) {
                                taskStackBuilder.addNextIntent(i);
                            }
                            taskStackBuilder.startActivities();
                        } else {
                            context.startActivities(intentsForOpening.toArray(new Intent[0]));
                        }
                    } else {
                        // Visible tabs are selected in TabContainerActivity through extras, with
                        // any settings intent stacked on top.
                        Intent i = new Intent(context, TabContainerActivity.class);
                        i.putExtra(TabContainerActivity.SELECTED_TAB_NAME, timelineGroupId);
                        i.putExtra(TabContainerActivity.SELECTED_FEED_ID, feedId);
                        i.putExtra(TabContainerActivity.SELECTED_STORY_ID, storyId);
                        i.putExtra(TabContainerActivity.WEB_ENCODED_QUERY, encodedQuery);
                        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context).addNextIntent(i);
                        if (intent != null) {
                            taskStackBuilder.addNextIntent(intent);
                        }
                        taskStackBuilder.startActivities();
                    }

                    App.getLog().i("timeline group deeplink %s", uri);
                    return true;
                }

                // An unknown tab id creates no intent, so the method returns false.
                App.getLog().i("unrecognised timeline group deeplink %s", uri);
            } else if (path.startsWith("/d/id-")) {
                // The prefix "/d/id-" is six characters, so "/d/id-abc" gives the id "abc". An
                // empty id creates no intent, and the method returns false.
                String id = path.substring(6);
                if (!TextUtils.isEmpty(id)) {
                    Intent i = new Intent(context, TabContainerActivity.class);
                    i.putExtra(TabContainerActivity.TIMELINE_DYNAMIC_ID, id);
                    if (isStartupIntentLaunch) {
                        TaskStackBuilder.create(context).addNextIntent(i).startActivities();
                    } else {
                        context.startActivity(i);
                    }

                    return true;
                }
            } else if (path.startsWith("/d/")) {
                Intent i = new Intent(context, TabContainerActivity.class);
                // Everything after "/d/" is passed on as is; for example, "/d/x/y" gives "x/y".
                i.putExtra(TabContainerActivity.TIMELINE_DYNAMIC, path.substring(3));
                if (isStartupIntentLaunch) {
                    TaskStackBuilder.create(context).addNextIntent(i).startActivities();
                } else {
                    context.startActivity(i);
                }

                return true;
            } else if (path.startsWith("/c/")) {
                String[] components = path.split("/");
                // Example: "/c/voucher/ABC" gives command "voucher" and data "ABC"; a path with no
                // command segment does nothing.
                String command = components.length > 2 ? components[2] : null;
                String data = components.length > 3 ? components[3] : null;
                if (command != null) {
                    switch (command) {
                        case "onboarding": {
                            intent = new Intent(context, OnboardingActivity.class);
                            break;
                        }

                        case "buy": {
                            // The purchase runs asynchronously. The link counts as handled except
                            // on a startup launch, where false lets the caller carry on with its
                            // normal launch.
                            app.buyFeedId(components.length > 3 ? components[3] : "", true);
                            return !isStartupIntentLaunch;
                        }

                        case "logs": {
                            // Delay slightly so a just-started activity is in the foreground
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                // Runs 500 ms later on the main thread and shows version info only
                                // if an activity is in the foreground by then.
                                Activity activity = foregroundActivity();
                                if (activity != null) {
                                    SettingsFragment.showVersionInfo(activity);
                                }
                            }, 500);
                            break;
                        }
                        case "subscribe": {
                            // Without store subscription eligibility no intent is created, and the
                            // link falls through to return false.
                            if (App.getAuth().isEligibleForStoreSubscriptionPurchase()) {
                                intent = new Intent(context, SubscribeActivity.class);
                            }
                            break;
                        }

                        case "signin": {
                            // A user already authorised by a third party is not shown login, and
                            // the result follows the same startup rule as "buy".
                            if (App.getAuth().isAuthorisedByThirdParty()) {
                                return !isStartupIntentLaunch;
                            }
                            App.getAnalytics().trackLoginSelected(linkSource.story, linkSource.name);
                            intent = App.getAuth().getLoginIntent(context);
                            break;
                        }
                        case "register": {
                            intent = App.getAuth().getLinkSubscriptionIntent(context);
                            break;
                        }
                        case "voucher": {
                            // Uses an empty string rather than null when the path has no voucher
                            // code.
                            data = components.length > 3 ? components[3] : "";
                            intent = App.getAuth().getVoucherCodeIntent(context, data);
                            break;
                        }
                        case "timelineset": {
                            // The timeline-set screen needs an id, so a link without a data
                            // segment opens nothing.
                            if (data != null) {
                                intent =  FeedSelectActivity.create(context, data);
                            }
                            break;
                        }
                        case "audioplayer": {
                            intent =  new Intent(context, AudioPlayerActivity.class);
                            break;
                        }
                        case "analyticstracking": {
                            // The consent screen opens only when consent is enabled in analytics.
                            if (App.getAnalytics().isConsentEnabled()) {
                                intent = new Intent(context, AnalyticsConsentActivity.class);
                            }
                            break;
                        }
                        case "custom_icon": {
                            // The last case, so no break is needed; an unknown command leaves the
                            // intent null.
                            intent = new Intent(context, CustomIconsActivity.class);
                        }
                    }
                }
            } else if (!forceExternal) {
                // Any other path on an internal host opens as content, tagged with "/Deeplink" as
                // its source screen.
                App.getLog().i("opening deeplink content %s", uri);
                intent = new Intent(context, ContentActivity.class);
                intent.putExtra(ContentActivity.DEEP_LINK, uri.toString());
                intent.putExtra(ContentActivity.SOURCE_SCREEN, "/Deeplink");
            } else {
                // Forced-external links on an internal host skip ContentActivity and go to the
                // system launcher intent.
                intent = UriUtils.getLaunchUriIntent(uri, true, false);
            }
        } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
            // mailto links are launched straight away and always count as handled.
            UriUtils.launchUri(context, uri, true);
            return true;
        } else if (App.getNoxyBaseUrl() == null || !uri.toString().toLowerCase().startsWith(App.getNoxyBaseUrl().toLowerCase())) {
            // Always exclude the current local Noxy proxy server, once it has started.
            intent = UriUtils.getLaunchUriIntent(uri, forceExternal, false);
            // A null intent means the URI would open this app again, so nothing is launched and
            // the method returns false.
            if (intent != null) {
                App.getAnalytics().trackExternalLinkOpened(uri.toString(), linkSource.name, linkSource.story, null);
                App.getLog().i("opening deeplink externally %s", uri);
            } else {
                App.getLog().i("opening deeplink externally aborted (self opening) %s", uri);
            }
        }

        if (intent != null) {
            // On a startup launch, TabContainerActivity goes beneath the target so the back stack
            // has a home screen; otherwise only the target starts.
            if (isStartupIntentLaunch) {
                TaskStackBuilder.create(context).addNextIntent(new Intent(context, TabContainerActivity.class)).addNextIntent(intent).startActivities();
            } else {
                context.startActivity(intent);
            }

            return true;
        }

        return false;
    }
}
