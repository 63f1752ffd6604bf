/*
 * Keeps an account's sign-in token and the subscription it grants, reloading both from the
 * settings in initWithName, which must run first since it sets the URL formats and the storage
 * keys. Signing in, by form post or by a web provider's token through loginWithToken, saves the
 * token and then verifies it. verify renews a refused token once and signs out when the server
 * refuses or reports expiry. All requests go through get and send, which turn transport failures
 * and XML error replies into AuthError codes, and every completion handler runs on the main
 * thread. Changes to the token, the access or the user info are saved and announced through
 * AppBroadcastReceiver's AuthorisationUpdated action.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An account sign-in against the account server of a config auth[] entry. Its replies are XML:
 * sign_in and renew_token answer {@code <token>T</token>}; verify_subscription answers a
 * {@code <subscription state="active|inactive|suspended" message="...">} document with optional
 * {@code <issues><issue>id</issue></issues>} and {@code <userinfo><category scheme="" term=""/></userinfo>},
 * as the store verify does; any refusal is {@code <error status="InvalidCredentials|InvalidToken|
 * SubscriptionExpired" message="..."/>}. The token and the verified state are kept by name.
 */
public class PugpigAuthorisation implements Authorisation
{
    /**
     * Chooses the web provider's sign-in, register or required-auth page; the app's own form
     * ignores it.
     */
    public enum AuthSessionType { signIn, register, requiredAuth }

    public interface PugpigAuthorisationLoginCompletionHandler
    {
        void run(AuthError error);
    }

    /** Every initialised authorisation, so that a web sign-in's redirect finds its own. */
    static final List<PugpigAuthorisation> initialised = new CopyOnWriteArrayList<>();

    /**
     * Also the suffix of every stored setting and the provider in broadcasts; until initWithName
     * sets it, isEnabled is false.
     */
    public String name;
    public LoginProvider loginProvider;
    public String registerReceiptEndpoint;

    /**
     * URL formats with a %s where the encoded credential or token goes.
     */
    private String signInFormat;
    private String renewFormat;
    private String verifyFormat;
    private String defaultParams = "";
    /**
     * Null means signed out; saved under the Token key.
     */
    private String token;
    private boolean subscriptionActive;
    /**
     * Issue patterns the subscription grants; null means no list was given, so the active flag
     * alone decides.
     */
    private ArrayList<String> allowedIssues;
    private String subscriptionMessage;
    private Dictionary userInfo;
    /**
     * Completion handlers are posted here so they run on the main thread, whatever thread the
     * download finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** An older release's stored sign-in is not known to this one, so nothing is moved yet. */
    public static void migratePublishAuthorisation(String name)
    {
    }

    public void initWithName(String name, String signInFormat, String renewFormat, String verifyFormat, String unused)
    {
        this.name = name;
        this.signInFormat = signInFormat;
        this.renewFormat = renewFormat;
        this.verifyFormat = verifyFormat;

        // Reloads what the last session saved under this name, so a signed-in user stays signed in
        // across restarts without a request.
        UserDefaults userDefaults = new UserDefaults();
        token = userDefaults.stringForKey(key("Token"));
        subscriptionActive = userDefaults.boolForKey(key("SubscriptionActive"));
        allowedIssues = userDefaults.stringsForKey(key("AllowedIssues"));
        subscriptionMessage = userDefaults.stringForKey(key("SubscriptionMessage"));
        userInfo = userDefaults.dictionaryForKey(key("UserInfo"));
        // Calling initWithName again does not register the same object twice.
        if (!initialised.contains(this))
            initialised.add(this);
    }

    @Override
    public void setDefaultParams(String params)
    {
        // Null becomes empty, so URLs and bodies never end in the text null.
        defaultParams = params == null ? "" : params;
    }

    public boolean isEnabled()
    {
        return name != null;
    }

    public boolean hasLoggedIn()
    {
        return token != null;
    }

    public String activeToken()
    {
        return token;
    }

    @Override
    public boolean hasPurchasedSubscription()
    {
        return hasLoggedIn() && subscriptionActive;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        // Patterns ending in * match by prefix, others exactly: with "mag-2024*" and "special",
        // "mag-2024-05" and "special" match but "mag-2023-12" does not, and a lone "*" matches
        // every non-null identifier.
        if (!hasLoggedIn())
            return false;
        // With no issue list, an active subscription grants every identifier, null included.
        if (allowedIssues == null)
            return subscriptionActive;
        if (productIdentifier == null)
            return false;
        for (String pattern : allowedIssues)
            if (pattern.endsWith("*") ? productIdentifier.startsWith(pattern.substring(0, pattern.length() - 1))
                    : pattern.equals(productIdentifier))
                return true;
        return false;
    }

    @Override
    public Dictionary userInfo()
    {
        return userInfo;
    }

    public String subscriptionMessage()
    {
        return subscriptionMessage;
    }

    public BoltConfig.AuthConfig getAuthConfig()
    {
        return name == null ? null : App.getConfig().getAuthConfigForKey(name);
    }

    /** The sign-in screen: the browser sign-in of a web provider, or the app's own form. */
    public Intent loginIntent(Context context, AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler handler)
    {
        if (!isEnabled())
            return null;
        Intent intent = loginProvider instanceof WebLoginProvider
                ? WebLoginProviderManagementActivity.createLoginIntent(context, this, (WebLoginProvider) loginProvider, sessionType, handler)
                : new Intent(context, loginActivityClass());
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    Class<? extends Activity> loginActivityClass()
    {
        return LoginActivity.class;
    }

    /** Signs in with the form's fields (the config's parameter names), then verifies. */
    public void loginWithSubscriberData(Dictionary fields, PugpigAuthorisationLoginCompletionHandler handler)
    {
        // Builds key=value pairs joined by &, each side URL-encoded, in the order allKeys gives
        // them.
        StringBuilder query = new StringBuilder();
        for (String key : fields.allKeys()) {
            if (query.length() > 0)
                query.append('&');
            query.append(DeprecatedUtils.urlEncode(key)).append('=')
                    .append(DeprecatedUtils.urlEncode(String.valueOf(fields.objectForKey(key))));
        }
        get(signInFormat, query.toString(), (parser, error) -> {
            // A reply with no /token, or an empty one, counts as an unknown failure rather than
            // success.
            String newToken = parser == null ? null : parser.stringFromQuery("/token");
            if (error == null && TextUtils.isEmpty(newToken))
                error = new AuthError(AuthError.Unknown, new IOException("No token in the sign-in reply"), null);
            // Otherwise the token, trimmed of surrounding whitespace, is kept and verified, and
            // the handler runs only when verify finishes.
            if (error != null)
                complete(handler, error);
            else
                loginWithToken(newToken.trim(), handler);
        });
    }

    /** Keeps a token that a sign-in gave, then verifies the subscription it carries. */
    void loginWithToken(String newToken, PugpigAuthorisationLoginCompletionHandler handler)
    {
        // Saving the token first makes verify send it and lets verify ignore replies meant for an
        // earlier token.
        setToken(newToken);
        verify(handler, true);
    }

    public void updateSubscriptionStateIfPossible()
    {
        // Re-verifies in the background with no handler; only broadcasts report the outcome.
        if (hasLoggedIn())
            verify(null, true);
    }

    public void logout()
    {
        // Clearing the token first makes verify and renew drop any reply still in flight; then
        // empty access and user info are saved.
        setToken(null);
        setState(false, null, null, null);
    }

    /** Posts the store receipts with the token; success when the server answers 2xx without an error. */
    public void linkTokenAndReceiptWithServer(String receiptJson, IRunnableWith<Exception> done)
    {
        URLRequest request = new URLRequest(URLUtils.URLWithString(registerReceiptEndpoint), false, 30.0f);
        request.setHTTPMethod("POST");
        // The receipt JSON goes as single-line Base64 and is then URL-encoded, since Base64 can
        // contain +, / and =.
        String receipt = Base64.encodeToString(receiptJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // For example token T, receipt B and default params "&uuid=U" give
        // token=T&receipt=B&uuid=U, sent as form data since no Content-Type is set.
        String body = "token=" + DeprecatedUtils.urlEncode(token) + "&receipt=" + DeprecatedUtils.urlEncode(receipt) + defaultParams;
        request.setHTTPBody(body.getBytes(StandardCharsets.UTF_8));
        send(request, (parser, error) -> {
            // A linked receipt may change the subscription, so the account state is refreshed when
            // logged in.
            if (error == null)
                updateSubscriptionStateIfPossible();
            // done runs on the main thread with null on success, or an Exception whose message
            // comes from describe.
            mainHandler.post(() -> done.run(error == null ? null : new Exception(describe(error), error.originalError())));
        });
    }

    /** True for a redirect to the callback of a web provider of this authorisation's config. */
    public boolean isRedirectUrl(Uri uri)
    {
        // With no name yet, a callback of any web provider in the config counts.
        BoltConfig config = App.getConfig();
        if (config != null)
            for (BoltConfig.AuthConfig authConfig : config.authProviders)
                if (authConfig instanceof BoltConfig.WebAuthConfig && (name == null || name.equals(authConfig.key))
                        && WebLoginProvider.isRedirect((BoltConfig.WebAuthConfig) authConfig, uri))
                    return true;
        return false;
    }

    // A refused token is renewed once; a token the server no longer renews ends the sign-in.
    private void verify(PugpigAuthorisationLoginCompletionHandler handler, boolean renewIfRefused)
    {
        // The token sent is remembered; a reply arriving after logout or a new sign-in changed the
        // token is dropped, and the handler is then not run.
        final String sentToken = token;
        get(verifyFormat, DeprecatedUtils.urlEncode(sentToken), (parser, error) -> {
            if (!Objects.equals(sentToken, token))
                return;
            String state = parser == null ? null : parser.stringFromQuery("/subscription/@state");
            // A 2xx reply without a subscription state is treated as an unknown failure.
            if (error == null && state == null)
                error = new AuthError(AuthError.Unknown, new IOException("No subscription state in the reply"), null);
            if (error == null) {
                // Only "active" grants access; a missing issues or userinfo element sets that part
                // to null rather than keeping old values.
                setState("active".equals(state), parser.stringFromQuery("/subscription/issues") != null
                                ? parser.stringsFromXPath("/subscription/issues/issue") : null,
                        parser.stringFromQuery("/subscription/@message"),
                        parser.stringFromQuery("/subscription/userinfo") != null
                                ? parser.categoriesFromQuery("/subscription/userinfo/category") : null);
                complete(handler, null);
            } else if (error.code() == AuthError.SignIn && renewIfRefused) {
                renew(handler);
            } else {
                // Refusal and expiry sign the user out; network and other failures keep the token
                // and the saved access, so the last known state survives going offline.
                if (error.code() == AuthError.SignIn || error.code() == AuthError.SubscriptionExpired)
                    logout();
                complete(handler, error);
            }
        });
    }

    private void renew(PugpigAuthorisationLoginCompletionHandler handler)
    {
        final String sentToken = token;
        get(renewFormat, DeprecatedUtils.urlEncode(sentToken), (parser, error) -> {
            if (!Objects.equals(sentToken, token))
                return;
            String newToken = parser == null ? null : parser.stringFromQuery("/token");
            // A renewed token replaces the old one and is verified once more.
            if (error == null && !TextUtils.isEmpty(newToken)) {
                setToken(newToken.trim());
                verify(handler, false);
            } else {
                // An empty renew reply also signs out, and the handler then gets a SignIn error;
                // transport failures keep the sign-in.
                if (error == null || error.code() == AuthError.SignIn || error.code() == AuthError.SubscriptionExpired)
                    logout();
                complete(handler, error != null ? error : new AuthError(AuthError.SignIn));
            }
        });
    }

    private void setToken(String newToken)
    {
        // An unchanged token is neither saved nor announced.
        if (Objects.equals(token, newToken))
            return;
        token = newToken;
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(token, key("Token"));
        userDefaults.synchronize();
        broadcast(ChangeType.login);
    }

    private void setState(boolean active, ArrayList<String> issues, String message, Dictionary info)
    {
        // Compared before overwriting: access changes when the flag or the issue list differs,
        // user info when the category maps differ; a new message alone triggers no broadcast.
        boolean accessChanged = active != subscriptionActive || !Objects.equals(issues, allowedIssues);
        boolean infoChanged = !Objects.equals(info == null ? null : info.map, userInfo == null ? null : userInfo.map);
        subscriptionActive = active;
        allowedIssues = issues;
        subscriptionMessage = message;
        userInfo = info;

        // Everything is saved even when nothing changed, so initWithName reloads exactly this
        // state.
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setBool(active, key("SubscriptionActive"));
        userDefaults.setObject(issues, key("AllowedIssues"));
        userDefaults.setObject(message, key("SubscriptionMessage"));
        userDefaults.setObject(info, key("UserInfo"));
        userDefaults.synchronize();
        if (accessChanged)
            broadcast(ChangeType.login);
        if (infoChanged)
            broadcast(ChangeType.userinfo);
    }

    private String key(String what)
    {
        // For example name "main" stores the token under "KGPPTokenmain".
        return "KGPP" + what + name;
    }

    private void broadcast(ChangeType type)
    {
        // Receivers tell providers apart by provider and read the ChangeType from type.
        Bundle data = new Bundle();
        data.putString("provider", name);
        data.putSerializable("type", type);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getContext());
        AppBroadcastReceiver.sendBroadcast(manager, AppBroadcastReceiver.Action.AuthorisationUpdated, data);
    }

    private void complete(PugpigAuthorisationLoginCompletionHandler handler, AuthError error)
    {
        // A null handler means the caller wants no result.
        if (handler != null)
            mainHandler.post(() -> handler.run(error));
    }

    private void get(String format, String value, IRunnableWith2<XMLDOMParser, AuthError> done)
    {
        // Every %s in the format takes the value, then the default params follow:
        // "…/verify?token=%s" with token T and "&uuid=U" gives "…/verify?token=T&uuid=U".
        URLRequest request = new URLRequest(URLUtils.URLWithString(format.replace("%s", value) + defaultParams), false, 30.0f);
        send(request, done);
    }

    /** Hands on the reply as XML, with the error that a transport failure or an {@code <error>} reply means. */
    static void send(URLRequest request, IRunnableWith2<XMLDOMParser, AuthError> done)
    {
        new AsynchronousDownloader(request, (response, data, e) -> {
            if (e != null) {
                // An unresolvable host means no connection; every other transport failure is a
                // network failure, with no parser.
                done.run(null, new AuthError(e instanceof UnknownHostException ? AuthError.NoInternetConnection : AuthError.NetworkFailure, e, null));
                return;
            }
            // A null body is parsed as empty.
            XMLDOMParser parser = new XMLDOMParser(data != null ? data : new byte[0]);
            // An error reply wins over the HTTP status: InvalidCredentials and InvalidToken map to
            // SignIn, SubscriptionExpired to SubscriptionExpired, anything else to Unknown,
            // keeping the server's message.
            if (parser.stringFromQuery("/error") != null) {
                String status = parser.stringFromQuery("/error/@status");
                int code = "InvalidCredentials".equals(status) || "InvalidToken".equals(status) ? AuthError.SignIn
                        : "SubscriptionExpired".equals(status) ? AuthError.SubscriptionExpired : AuthError.Unknown;
                done.run(parser, new AuthError(code, null, parser.stringFromQuery("/error/@message")));
            } else if (response.statusCode() / 100 != 2) {
                done.run(parser, new AuthError(AuthError.Unknown, new IOException("HTTP " + response.statusCode()), null));
            } else {
                done.run(parser, null);
            }
        });
    }

    private static String describe(AuthError error)
    {
        // Prefers the server's message, then the cause's localized message, and finally the bare
        // code, e.g. "Error -2".
        if (!TextUtils.isEmpty(error.customMessage()))
            return error.customMessage();
        return error.originalError() != null ? error.originalError().getLocalizedMessage() : "Error " + error.code();
    }
}
