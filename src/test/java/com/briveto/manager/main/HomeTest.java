/*
 * Logs into the seeded server from a fixed location, confirms it, and checks Home's partner name,
 * address and attention count and label. It then checks that five taps on the logo background show
 * the debug label and five more hide it again.
 */
package com.briveto.manager.main;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.briveto.manager.Screens;
import com.briveto.manager.R;
import com.briveto.stubs.server.StubServer;
import com.briveto.manager.ui.LogoBackgroundView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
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

    @Test
    public void homeShowsPartnerLocationAndBeaconsNeedingAttention() throws Exception {
        // These coordinates sit at the seeded Pier 39 location, so that location is the one
        // confirmed and shown on Home.
        phone.device.locate(37.8087, -122.4098);
        phone.start().logIn(server.getHost(), "installer", "beacons1");
        phone.waitForScreen(ConfirmLocationActivity.class);
        phone.click(R.id.continuebutton_button);
        phone.waitForScreen(HomeActivity.class);
        assertEquals("Harbor Coffee", phone.text(R.id.partner_label));
        assertEquals("39 Pier, San Francisco, CA", phone.text(R.id.location_label));
        // The count loads after Home appears, so the test polls until it reads 2.
        phone.waitFor("required updates", () -> phone.text(R.id.required_updates_count).equals("2"));
        assertEquals("BEACONS REQUIRE ATTENTION", phone.text(R.id.required_updates_text));

        View logo = phone.find(LogoBackgroundView.class);
        for (int i = 0; i < 5; i++) logo.performClick();
        assertEquals(View.VISIBLE, phone.view(R.id.debug_label).getVisibility());
        // The second five taps must hide the label as INVISIBLE rather than GONE, so five taps
        // toggle it each time.
        for (int i = 0; i < 5; i++) logo.performClick();
        assertEquals(View.INVISIBLE, phone.view(R.id.debug_label).getVisibility());
    }
}
