package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.net.URL;

/**
 * A sign-in in the browser: it opens the config's sign-in page, whose server ends by redirecting
 * to the config's callback, and turns that redirect into an access token.
 */
public abstract class WebLoginProvider implements LoginProvider
{
    /** The original error of a web sign-in that the user left. */
    public static class CancelledException extends Exception
    {
        public CancelledException()
        {
            super("Sign-in cancelled");
        }
    }

    /**
     * Subclasses read the callback and sign-in settings from this.
     */
    protected final BoltConfig.WebAuthConfig config;

    protected WebLoginProvider(BoltConfig.WebAuthConfig config)
    {
        this.config = config;
    }

    /** The page the browser opens for this kind of session. */
    Uri loginUri(PugpigAuthorisation.AuthSessionType sessionType)
    {
        URL url = config.signInURL;
        // Register and required-auth pages fall back to the sign-in page when unset; signInURL
        // itself must be set.
        if (sessionType == PugpigAuthorisation.AuthSessionType.register && config.registerURL != null)
            url = config.registerURL;
        else if (sessionType == PugpigAuthorisation.AuthSessionType.requiredAuth && config.requiredAuthURL != null)
            url = config.requiredAuthURL;
        return Uri.parse(url.toExternalForm());
    }

    /** Hands on the access token the redirect carries, or the error that stops the sign-in. */
    abstract void tokenFromRedirect(Uri redirect, IRunnableWith2<String, AuthError> done);

    boolean isRedirectUrl(Uri uri)
    {
        return isRedirect(config, uri);
    }

    static boolean isRedirect(BoltConfig.WebAuthConfig config, Uri uri)
    {
        // The scheme must always match, ignoring case; an empty host or path in the config matches
        // any. Paths are compared without outer slashes and with case, so "/cb/" matches "cb".
        return uri != null && config.callbackScheme.equalsIgnoreCase(uri.getScheme())
                && (TextUtils.isEmpty(config.callbackHost) || config.callbackHost.equalsIgnoreCase(uri.getHost()))
                && (TextUtils.isEmpty(config.callbackPath) || trimSlashes(config.callbackPath).equals(trimSlashes(uri.getPath())));
    }

    /** The redirect address the server was given: scheme://host/path. */
    String callbackUri()
    {
        return config.callbackScheme + "://" + (config.callbackHost != null ? config.callbackHost : "")
                + (TextUtils.isEmpty(config.callbackPath) ? "" : "/" + trimSlashes(config.callbackPath));
    }

    /** The callback parameter, from the redirect's query or else from its fragment. */
    String callbackValue(Uri redirect)
    {
        // The query wins; the fragment is read only when the query lacks the parameter, as
        // implicit flows return the token there.
        String value = redirect.getQueryParameter(config.callbackParamName);
        if (value == null && redirect.getEncodedFragment() != null)
            value = new Uri.Builder().encodedQuery(redirect.getEncodedFragment()).build().getQueryParameter(config.callbackParamName);
        return value;
    }

    private static String trimSlashes(String path)
    {
        // Strips all leading and trailing slashes: "//a/b/" gives "a/b"; null gives "".
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }
}
