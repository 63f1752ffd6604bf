/*
 * Runs one browser sign-in per session, with the session held in statics. The session is set by
 * createLoginIntent, which must be called before this screen starts. onCreate and onNewIntent both
 * go through handle. On the first pass with no redirect, handle opens the browser. A later pass
 * carrying the redirect goes to takeRedirect, which finds the authorisation, clears the session,
 * finishes, and exchanges the redirect for a token. A resume with the browser still open and no
 * redirect ends in cancelSession, which reports the error to the stored handler.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.altero.pugpigbolt.App;
import com.altero.pugpig.net.auth.PugpigAuthorisation.AuthSessionType;
import com.altero.pugpig.net.auth.PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler;

/**
 * Runs a web sign-in: opens the provider's page in the browser, then takes the callback redirect
 * (handed on by the launcher) to a token for the authorisation. Returning here without a redirect
 * cancels the sign-in. The session is kept in statics, as it outlives this screen.
 */
public class WebLoginProviderManagementActivity extends Activity
{
    private static PugpigAuthorisation authorisation;
    private static WebLoginProvider provider;
    private static AuthSessionType sessionType;
    private static PugpigAuthorisationLoginCompletionHandler handler;
    /**
     * Static, so it survives this screen being recreated. It is set only once the browser has
     * actually started, and loginNeedsRestart reports it.
     */
    private static boolean browserOpened;

    /**
     * Per instance, so the resume that follows onCreate is not mistaken for the user coming back
     * from the browser.
     */
    private boolean resumedOnce;

    static Intent createLoginIntent(Context context, PugpigAuthorisation authorisation, WebLoginProvider provider,
                                    AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler handler)
    {
        WebLoginProviderManagementActivity.authorisation = authorisation;
        WebLoginProviderManagementActivity.provider = provider;
        WebLoginProviderManagementActivity.sessionType = sessionType;
        WebLoginProviderManagementActivity.handler = handler;
        // Reset so that handle opens the browser for this new session, even if an earlier session
        // left the flag set.
        browserOpened = false;
        return new Intent(context, WebLoginProviderManagementActivity.class);
    }

    public static Intent createResponseHandlingIntent(Context context, Uri redirect)
    {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class).setData(redirect);
        // With CLEAR_TOP and SINGLE_TOP, a running instance receives the redirect through
        // onNewIntent rather than a second copy being stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** True while a browser sign-in is open that has not come back. */
    public static boolean loginNeedsRestart()
    {
        return browserOpened;
    }

    public static void clearSession()
    {
        authorisation = null;
        provider = null;
        sessionType = null;
        handler = null;
        browserOpened = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the redirect that was just delivered.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume follows the start; a later one without a redirect means the user came back.
        if (resumedOnce && browserOpened && !isFinishing())
            cancelSession(new AuthError(AuthError.Unknown, new WebLoginProvider.CancelledException(), null));
        resumedOnce = true;
    }

    private void handle(Intent intent)
    {
        Uri redirect = intent.getData();
        // The redirect is checked first, so it is still taken when the static session has been
        // lost, for example after the app was restarted.
        if (redirect != null) {
            takeRedirect(redirect);
        } else if (provider == null) {
            finish();
        } else if (!browserOpened) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, provider.loginUri(sessionType)));
                // The flag is set only after startActivity returns, so when no browser is found it
                // stays false.
                browserOpened = true;
            } catch (ActivityNotFoundException e) {
                cancelSession(new AuthError(AuthError.Unknown, e, null));
            }
        }
    }

    private void takeRedirect(Uri redirect)
    {
        // The handler and authorisation are captured before clearSession nulls them.
        PugpigAuthorisation target = authorisation;
        PugpigAuthorisationLoginCompletionHandler done = handler;
        // When several initialised authorisations accept the redirect, the loop has no break, so
        // the last match wins.
        if (provider == null || !provider.isRedirectUrl(redirect)) {
            // A redirect that reaches a restarted app finds its authorisation again; its result
            // then goes to Auth, the app's own completion handler.
            target = null;
            done = App.getAuth();
            for (PugpigAuthorisation candidate : PugpigAuthorisation.initialised)
                if (candidate.loginProvider instanceof WebLoginProvider
                        && ((WebLoginProvider) candidate.loginProvider).isRedirectUrl(redirect))
                    target = candidate;
        }
        // The session is cleared before finishing, so loginNeedsRestart answers false and a later
        // resume cannot cancel a sign-in that is already being completed.
        clearSession();
        finish();
        if (target == null) {
            App.getLog().w("Web sign-in redirect with no sign-in to take it: %s", redirect);
            return;
        }
        final PugpigAuthorisation signIn = target;
        final PugpigAuthorisationLoginCompletionHandler signInHandler = done;
        ((WebLoginProvider) signIn.loginProvider).tokenFromRedirect(redirect, (token, error) -> {
            if (token != null)
                signIn.loginWithToken(token, signInHandler);
            else if (signInHandler != null)
                new Handler(Looper.getMainLooper()).post(() -> signInHandler.run(error));
        });
    }

    private void cancelSession(AuthError error)
    {
        // The handler is taken before clearSession, so it runs once, with the session already
        // cleared, before the screen finishes.
        PugpigAuthorisationLoginCompletionHandler done = handler;
        clearSession();
        if (done != null)
            done.run(error);
        finish();
    }
}
