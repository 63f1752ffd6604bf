/*
 * Runs the PKCE variant of the browser sign-in. loginUri makes a fresh verifier, saves it and adds
 * its SHA-256 challenge to the sign-in page. tokenFromRedirect later posts the redirect's code
 * with that saved verifier to the token endpoint. The two calls are joined only through the saved
 * setting, so a redirect is exchanged with the verifier of the latest loginUri for the same config
 * key.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith2;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * OAuth 2 authorisation code flow with PKCE (RFC 7636): the sign-in page gets an S256 code
 * challenge; the redirect's code and the kept verifier are exchanged for a token at the config's
 * token_exchange_url, whose JSON reply carries access_token.
 */
public class KGOAuth2PKCELoginProvider extends WebLoginProvider
{
    /**
     * URL-safe, unpadded, single-line Base64; 32 random bytes encode to 43 characters, the
     * shortest verifier PKCE allows.
     */
    private static final int Flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private final BoltConfig.PKCEAuthConfig pkceConfig;

    public KGOAuth2PKCELoginProvider(BoltConfig.PKCEAuthConfig config)
    {
        super(config);
        pkceConfig = config;
    }

    @Override
    Uri loginUri(PugpigAuthorisation.AuthSessionType sessionType)
    {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String verifier = Base64.encodeToString(random, Flags);
        // Kept in the settings, so that a redirect reaching a restarted app can still be exchanged.
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(verifier, verifierKey());
        userDefaults.synchronize();
        try {
            // The challenge hashes the verifier's ASCII text, not the raw random bytes; the
            // 32-byte digest again encodes to 43 characters.
            byte[] challenge = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return super.loginUri(sessionType).buildUpon()
                    .appendQueryParameter("code_challenge", Base64.encodeToString(challenge, Flags))
                    .appendQueryParameter("code_challenge_method", "S256").build();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so loginUri declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    void tokenFromRedirect(Uri redirect, IRunnableWith2<String, AuthError> done)
    {
        String code = callbackValue(redirect);
        String verifier = new UserDefaults().stringForKey(verifierKey());
        // A redirect without the code, or one arriving when no verifier is saved, fails as a
        // refused sign-in.
        if (TextUtils.isEmpty(code) || verifier == null) {
            done.run(null, new AuthError(AuthError.SignIn));
            return;
        }
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> param : pkceConfig.tokenExchangePostParams.entrySet())
            form.appendQueryParameter(param.getKey(), param.getValue());
        // The config's own grant_type wins; otherwise the authorization code grant is sent.
        if (!pkceConfig.tokenExchangePostParams.containsKey("grant_type"))
            form.appendQueryParameter("grant_type", "authorization_code");
        // redirect_uri must match the address the sign-in page was given, so it is rebuilt from
        // the config by callbackUri.
        form.appendQueryParameter("code", code)
                .appendQueryParameter("code_verifier", verifier)
                .appendQueryParameter("redirect_uri", callbackUri());

        // No Content-Type header is set, so AsynchronousDownloader sends the body as form data;
        // the exchange bypasses the cache and times out after 30 seconds.
        URLRequest request = new URLRequest(pkceConfig.tokenExchangeEndpoint, false, 30.0f);
        request.setHTTPMethod("POST");
        request.setHTTPBody(form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8));
        // Any HTTP status is accepted here; only the JSON body decides the outcome, and done runs
        // on the downloader's worker thread.
        new AsynchronousDownloader(request, (response, data, error) -> {
            if (error != null) {
                done.run(null, new AuthError(AuthError.NetworkFailure, error, null));
                return;
            }
            JSONObject reply;
            try {
                reply = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                done.run(null, new AuthError(AuthError.Unknown, e, null));
                return;
            }
            String token = reply.optString("access_token");
            if (TextUtils.isEmpty(token)) {
                // A reply without access_token is a refused sign-in, carrying the server's
                // error_description when present.
                done.run(null, new AuthError(AuthError.SignIn, null, reply.optString("error_description", null)));
            } else {
                UserDefaults userDefaults = new UserDefaults();
                // Only a successful exchange clears the saved verifier; after a failure it stays
                // saved.
                userDefaults.setObject(null, verifierKey());
                userDefaults.synchronize();
                done.run(token, null);
            }
        });
    }

    private String verifierKey()
    {
        // One verifier per config key, e.g. key "web" is saved under "KGPKCEVerifierweb".
        return "KGPKCEVerifier" + config.key;
    }
}
