/*
 * Each test starts against a freshly seeded server that is stopped afterwards, and drives the
 * Login screen through its helper. The tests cover local field validation, refusals from the
 * server shown as alerts, the out-of-date screen with its store link, an unreachable server, and a
 * saved login that lets later starts skip Login. That saved login lasts until logout, or until its
 * saved timestamp is more than seven days old.
 */
package com.briveto.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.briveto.Settings;
import com.briveto.manager.Screens;
import com.briveto.manager.R;
import com.briveto.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reseeded in setUp before every test, so changes to its state, such as min_app_version, never
     * carry into another test.
     */
    StubServer server;
    Screens phone = new Screens();

    @Before
    public void setUp() throws Exception {
        server = StubServer.seeded().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The host is typed on every attempt as well, so each login goes to this test's server
     * whatever the field held before.
     */
    void logIn(String username, String password) {
        phone.type(R.id.host_field, server.getHost());
        phone.type(R.id.username_field, username);
        phone.type(R.id.password_field, password);
        phone.click(R.id.continuebutton_button);
    }

    @Test
    public void startShowsLogin() throws Exception {
        phone.start().waitForScreen(LoginActivity.class);
        assertEquals(View.VISIBLE, phone.view(R.id.username_field).getVisibility());
    }

    @Test
    public void loginErrors() throws Exception {
        phone.start().waitForScreen(LoginActivity.class);
        // An empty username is caught on the device as a field error, with no alert, and the same
        // holds next for an empty password.
        logIn("", "beacons1");
        assertEquals("You must enter a username", phone.<android.widget.EditText>view(R.id.username_field).getError().toString());
        logIn("installer", "");
        assertEquals("You must enter your password", phone.<android.widget.EditText>view(R.id.password_field).getError().toString());

        // Each seeded account is refused for a different reason: a wrong password, a viewer
        // account that is not authorized, and a user with no location. Each refusal is shown as an
        // alert that is closed before the next attempt.
        logIn("installer", "wrong");
        phone.waitFor("alert", () -> phone.alert().contains("incorrect"));
        phone.closeAlert();
        logIn("viewer", "viewer1");
        phone.waitFor("alert", () -> phone.alert().contains("not authorized"));
        phone.closeAlert();
        logIn("newbie", "newbie1");
        phone.waitFor("alert", () -> phone.alert().contains("at least one location"));
        phone.closeAlert();

        // Changing the live server option makes the next valid login land on AppOutOfDateActivity
        // instead of ConfirmLocation.
        server.state.options.put("min_app_version", "9.0");
        logIn("installer", "beacons1");
        phone.waitForScreen(AppOutOfDateActivity.class);
        phone.clickBar(1);
        // Robolectric records the intent instead of opening the store, so the test reads it back
        // and checks that it is a VIEW of the app's Play Store page.
        Intent store = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.briveto.manager", store.getDataString());
    }

    @Test
    public void unreachableServerAsksToTryAgain() throws Exception {
        phone.start().waitForScreen(LoginActivity.class);
        // The server is stopped only after Login is showing, so the app starts normally and the
        // failure comes from the login request itself.
        server.stop();
        logIn("installer", "beacons1");
        phone.waitFor("alert", () -> phone.alert().contains("trouble connecting"));
    }

    @Test
    public void newStartLogsInByItselfUntilLogout() throws Exception {
        phone.start().waitForScreen(LoginActivity.class);
        logIn("installer", "beacons1");
        phone.waitForScreen(ConfirmLocationActivity.class);
        assertEquals("Harbor Coffee", phone.text(R.id.partner_label));

        // A second start goes straight to ConfirmLocation because the earlier login was kept.
        phone.start().waitForScreen(ConfirmLocationActivity.class);
        phone.click(R.id.continuebutton_button);
        phone.waitForScreen(HomeActivity.class);
        // On Home the bar button logs out, which clears the saved login.
        phone.clickBar(1);
        phone.waitForScreen(LoginActivity.class);

        phone.start().waitForScreen(LoginActivity.class);
        // The idle gives any automatic login time to happen, so Login still being on top proves
        // none did.
        phone.idle(3000);
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void noLoginByItselfAfterSevenDays() throws Exception {
        phone.start().logIn(server.getHost(), "installer", "beacons1");
        phone.waitForScreen(ConfirmLocationActivity.class);

        // The saved login time is moved back one hour short of seven days, which is still inside
        // the limit, so the next start logs in by itself. commit() writes the setting before the
        // start reads it.
        Settings.putLong("bm_username_time", System.currentTimeMillis() - Duration.ofDays(7).minusHours(1).toMillis()).commit();
        phone.start().waitForScreen(ConfirmLocationActivity.class);

        // One minute past seven days is outside the limit, so this start must stay on Login.
        Settings.putLong("bm_username_time", System.currentTimeMillis() - Duration.ofDays(7).plusMinutes(1).toMillis()).commit();
        phone.start().waitForScreen(LoginActivity.class);
        phone.idle(3000);
        // The real sleep and the follow() call give any late background request time to finish
        // before the requests are counted.
        Thread.sleep(1000);
        phone.follow();
        assertTrue(phone.top() instanceof LoginActivity);
        // Two logins are expected: the manual one and the automatic one at just under seven days,
        // so the expired start must add none. The full request list is the failure message.
        assertEquals(server.state.requests.toString(), 2, Collections.frequency(server.state.requests, "POST api/login"));
    }
}
