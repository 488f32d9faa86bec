/*
 * Runs two user journeys, each with its own driver that @After quits. The account test moves from
 * sign-up through profile, sign-out and sign-in, tracking the session through the stored
 * "authentication_token" and "username" preferences and through the server's request log. The
 * browser test registers handler apps on the phone, taps the contact page's links and checks the
 * intent each link starts. In both tests, open taps a drawer entry and reports the URL the web
 * view loaded. page and link then read that URL from the server, and follow hands a link back to
 * the app's web view client. Every step settles before its result is read.
 */
package com.miravo.clip.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.miravo.clip.library.AppDriver;
import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.library.LocalModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The account pages and the in-app browser as a user goes through them. The server's pages hand
 * back to the app through the links the web view would follow; the test reads each page from the
 * server and follows its links, since under Robolectric a web view runs no page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAndWebPagesJobTest {

    private AppDriver mDriver;

    @After
    public void stop() {
        mDriver.quit();
    }

    @Test
    public void signsUpEditsTheProfileSignsOutAndSignsIn() throws Exception {
        mDriver = new AppDriver();
        mDriver.start();
        String base = mDriver.server.getURL();

        String signUp = open(R.id.email_sign_up);
        // The api_version parameter must follow "&", so it is never the first parameter.
        assertTrue(signUp, signUp.startsWith(base + "/accounts/sign_up?") && signUp.contains("&api_version=3.6"));
        signIn(signUp);
        // Saved so the profile link and the sign-out check can be compared with this session's
        // token.
        String token = LocalModel.getSharedPreference("authentication_token", null);
        assertEquals("ann", LocalModel.getSharedPreference("username", null));
        // Leaves the account screen and lets the app go quiet before the drawer is opened.
        mDriver.main.onBackPressed();
        mDriver.settle();

        // Signed in, the drawer greets the user and opens the profile with the session's token.
        mDriver.main.openDrawer();
        // The stored username "ann" appears upper-cased in the greeting.
        assertEquals("Welcome back, ANN!", ((TextView) mDriver.main.findViewById(R.id.welcome_back)).getText().toString());
        String profile = open(R.id.update_your_profile);
        // endsWith requires the token to be the link's last parameter.
        assertTrue(profile, profile.startsWith(base + "/accounts/profile?") && profile.endsWith("&auth_token=" + token));
        mDriver.follow(AppDriver.link(AppDriver.page(profile, null), "Cancel"));
        assertTrue(mDriver.fragment() instanceof PortalFragment);

        // Signing out forgets the session and signs the device in again.
        int before = mDriver.server.log().size();
        mDriver.follow(AppDriver.link(AppDriver.page(open(R.id.sign_out_text), null), "Sign out of this device"));
        assertTrue(mDriver.fragment() instanceof PortalFragment);
        assertNotEquals(token, LocalModel.getSharedPreference("authentication_token", null));
        // An exact path match here, unlike the substring match in requested.
        assertTrue(mDriver.server.log().subList(before, mDriver.server.log().size()).stream().anyMatch(e -> e.path.equals("devices/configure")));

        String signInPage = open(R.id.sign_in_text);
        assertTrue(signInPage, signInPage.startsWith(base + "/accounts/sign_in?"));
        signIn(signInPage);
        // The "guest" default also makes a missing token fail this check.
        assertNotEquals("guest", LocalModel.getSharedPreference("authentication_token", "guest"));
        assertEquals("ann", LocalModel.getSharedPreference("username", null));
    }

    @Test
    public void inAppBrowserHandsItsLinksToThePhonesApps() throws Exception {
        mDriver = new AppDriver();
        mDriver.start();
        // These handlers cover the targets of the contact page's links: email, SMS, and web links
        // over http and https.
        mDriver.handles(Intent.ACTION_SEND_MULTIPLE, "message/rfc822", null);
        mDriver.handles(Intent.ACTION_VIEW, "vnd.android-dir/mms-sms", null);
        mDriver.handles(Intent.ACTION_VIEW, null, "http");
        mDriver.handles(Intent.ACTION_VIEW, null, "https");
        String contact = mDriver.server.getURL() + "/pages/contact";
        mDriver.menu("Contact Us");
        assertEquals(contact, shadowOf(mDriver.web()).getLastLoadedUrl());
        String page = AppDriver.page(contact, null);

        Intent email = tap(page, "Email the studio");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("studio@kmrv.example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello studio", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent sms = tap(page, "Text the studio");
        assertEquals("5550102", sms.getStringExtra("address"));
        assertEquals("Loved the show", sms.getStringExtra("sms_body"));
        // The exact data string is compared, spaces included.
        assertEquals("https://twitter.com/intent/tweet?source=webclient&text=Listening to Miravo 101.5", tap(page, "Tweet about us").getDataString());
        Intent call = tap(page, "Call the studio");
        // Action and data are joined so that one assertion reports both.
        assertEquals(Intent.ACTION_DIAL + " tel:5550101", call.getAction() + " " + call.getDataString());
        assertEquals(mDriver.server.getURL() + "/pages/container", tap(page, "Open our website").getDataString());
        assertTrue(mDriver.requested("events/sharing_email") && mDriver.requested("events/sharing_sms") && mDriver.requested("events/sharing_twitter"));

        // The bar's open-outside action hands the page itself to the browser.
        shadowOf(mDriver.main).clickMenuItem(R.id.action_open_external);
        // Each earlier tap has already taken its own intent off the queue, so this reads the one
        // the menu action started.
        assertEquals(contact, AppDriver.next(mDriver.main).getDataString());
    }

    /** Taps a drawer entry and returns the page the account screen loads. */
    private String open(int entry) throws Exception {
        mDriver.main.openDrawer();
        // The entry is clicked by its view id rather than through the drawer's grid.
        mDriver.main.findViewById(entry).performClick();
        mDriver.settle();
        return shadowOf(mDriver.web()).getLastLoadedUrl();
    }

    /** Fills in and sends the page's form; the answer's page hands the session to the app. */
    private void signIn(String url) throws Exception {
        String form = AppDriver.link(AppDriver.page(url, null), "form");
        // The username and password are plain letters, so they need no URL encoding.
        String session = AppDriver.page(form, "app_key=" + LocalModel.getAppKey() + "&username=ann&password=secret");
        // Following the answer's Continue link through the web view client is what hands the
        // session to the app.
        mDriver.follow(AppDriver.link(session, "Continue"));
    }

    /** Follows the page's link and returns the intent it started. */
    private Intent tap(String page, String link) throws Exception {
        mDriver.follow(AppDriver.link(page, link));
        // Null if following the link started no activity.
        return AppDriver.next(mDriver.main);
    }
}
