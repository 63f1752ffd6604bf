/*
 * Robolectric tests that open the settings, account, login and receipt screens through their own
 * intents and check what each one starts or sends. Each started activity is read back from a
 * shadow and then built, so every hop of a screen flow is followed in turn. The receipt test
 * relies on PostShadow, registered for the whole class, to capture the form that a WebView posts.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import stubs.server.Host;

/** The older version's screens, opened as the system opens them, with the app's Auth, theme and config. */
@RunWith(Host.Runner.class)
@Config(shadows = OlderScreensTest.PostShadow.class)
public class OlderScreensTest {

    /** Records WebView.postUrl, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * Static, so the receipt test can read them after the activity has posted; nothing clears
         * them between tests.
         */
        static String url;
        static byte[] body;

        @Implementation
        protected void postUrl(String postUrl, byte[] postData) {
            url = postUrl;
            body = postData;
        }
    }

    @Before
    public void ready() throws Exception {
        assertTrue(Host.runUntil(App::isReady, Duration.ofSeconds(30)));
    }

    @Test
    public void settingsListOpensTheGeneralDetailWithTheAppSettingsAndBackCloses() throws Exception {
        SettingsViewController settings = Robolectric.buildActivity(SettingsViewController.class).setup().get();
        // Index 0 of menuItems carries the screen title, while the first cell is the general row
        // that the click below targets.
        assertEquals("Settings", settings.menuItems().get(0).content);
        assertEquals("settings_general", settings.menuItems().cells().get(0).id);

        ListView list = settings.findViewById(android.R.id.list);
        list.performItemClick(null, settings.menuItems().list().indexOf(settings.menuItems().get("settings_general")), 0);
        // The detail screen is started for a result, and its intent carries the row title as the
        // Title extra.
        Intent detail = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DetailViewController.class.getName(), detail.getComponent().getClassName());
        assertEquals("General", detail.getStringExtra("Title"));

        DetailViewController screen = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
        // Idling the main looper lets the pending fragment transaction run before the container is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.settings_detail_container) instanceof SettingsFragment);
        PPToolbar toolbar = screen.findViewById(R.id.settings_toolbar);
        assertEquals("General", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        toolbar.setLogo(-1); // no logo, so an empty title shows none
        toolbar.setTitle("");
        assertNull(toolbar.getLogo());
        assertFalse(screen.isFinishing());
        toolbar.getChildAt(0).performClick(); // the navigation ("back") button
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountSignInRowAndLoginModalOpenTheAppLogin() throws Exception {
        AccountViewController account = Robolectric.buildActivity(AccountViewController.class).setup().get();
        assertEquals("Account", account.menuItems().get(0).content);
        assertEquals("Sign in", account.menuItems().get("account_existing_subscribers:0").content);
        // The app's Auth builds the login intent; only its component is compared with what the
        // screens start.
        Intent login = App.getAuth().getLoginIntent(account);
        assertNotNull(login);

        account.onItemSelected("account_existing_subscribers:0");
        Intent detail = shadowOf(account).getNextStartedActivityForResult().intent;
        DetailViewController screen = Robolectric.buildActivity(DetailViewController.class, detail).setup().get();
        // For the sign-in row, the detail screen forwards straight to the login activity and
        // finishes itself.
        assertEquals(login.getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(screen.isFinishing());

        // The login modal behaves the same way: it starts the app login and finishes.
        LoginModalActivity modal = Robolectric.buildActivity(LoginModalActivity.class).setup().get();
        assertEquals(login.getComponent(), shadowOf(modal).getNextStartedActivity().getComponent());
        assertTrue(modal.isFinishing());
        account.finish();
    }

    @Test
    public void receiptRegistrationPostsTheTokenAndTheStoreReceipt() throws Exception {
        // The plus sign checks the encoding: Uri.getQueryParameter reads a bare + as a space, so
        // tok+1 comes back intact only if the posted body escapes it.
        Intent intent = RegisterReceiptViewController.getStartIntent(App.getContext(), "https://localhost:8443/register", "tok+1");
        Robolectric.buildActivity(RegisterReceiptViewController.class, intent).setup().get();
        assertEquals("https://localhost:8443/register", PostShadow.url);
        // Prefixing ? lets Uri parse the form-encoded body as a query string.
        Uri body = Uri.parse("?" + new String(PostShadow.body, "UTF-8"));
        assertEquals("tok+1", body.getQueryParameter("token"));
        String receipt = App.getAuth().activeStoreReceipt();
        // The store receipt may be absent here. In that case the body must carry no receipt field;
        // otherwise the field holds the receipt as NO_WRAP Base64.
        if (receipt == null) {
            assertEquals(null, body.getQueryParameter("receipt"));
        } else {
            assertEquals(receipt, new String(Base64.decode(body.getQueryParameter("receipt"), Base64.NO_WRAP), "UTF-8"));
        }
    }
}
