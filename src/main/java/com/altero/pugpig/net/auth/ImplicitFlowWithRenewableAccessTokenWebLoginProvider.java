package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith2;

/**
 * Implicit flow: the redirect carries the access token itself in the config's callback parameter;
 * the account server's renew_token renews it.
 */
public class ImplicitFlowWithRenewableAccessTokenWebLoginProvider extends WebLoginProvider
{
    public ImplicitFlowWithRenewableAccessTokenWebLoginProvider(BoltConfig.WebAuthConfig config)
    {
        super(config);
    }

    @Override
    void tokenFromRedirect(Uri redirect, IRunnableWith2<String, AuthError> done)
    {
        // The value is the token itself, so no exchange follows and done runs on this thread.
        String token = callbackValue(redirect);
        // A missing or empty value counts as a refused sign-in, not a network failure.
        if (TextUtils.isEmpty(token))
            done.run(null, new AuthError(AuthError.SignIn));
        else
            done.run(token, null);
    }
}
