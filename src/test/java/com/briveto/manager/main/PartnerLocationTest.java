/*
 * setUp logs in from the Pier 39 coordinates and stops on ConfirmLocation. The tests then change
 * partner and location from there and from Home, or open help from ChooseLocation. choose() waits
 * for a chooser screen, picks a row and continues, and each change is checked by polling until the
 * labels on the returning screen match.
 */
package com.briveto.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.widget.TextView;

import com.briveto.manager.Screens;
import com.briveto.manager.R;
import com.briveto.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartnerLocationTest {
    StubServer server;
    Screens phone = new Screens();

    @Before
    public void setUp() throws Exception {
        server = StubServer.seeded().start();
        phone.device.locate(37.8087, -122.4098); // at Pier 39
        phone.start().logIn(server.getHost(), "installer", "beacons1");
        phone.waitForScreen(ConfirmLocationActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes Class<?> so callers can pass any screen class, and asSubclass narrows it for
     * waitForScreen.
     */
    void choose(Class<?> screen, int row) throws Exception {
        phone.waitForScreen(screen.asSubclass(android.app.Activity.class));
        phone.clickRow(R.id.list_view, row);
        phone.click(R.id.continuebutton_button);
    }

    @Test
    public void changePartnerAndLocationFromConfirmLocationAndHome() throws Exception {
        assertTrue(phone.text(R.id.location_label).startsWith("39 Pier"));
        int flags = phone.<TextView>view(R.id.button_change_partner).getPaintFlags(); // underlined, still anti-aliased
        // Only these two flags are masked, so other paint flags on the view cannot fail the check;
        // the text must be underlined and still anti-aliased.
        assertEquals(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG, flags & (Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));

        phone.click(R.id.button_change_partner);
        // Changing the partner also changes the confirmed location, here to Beta Foods' location
        // at 9 Market Sq.
        choose(ChoosePartnerActivity.class, 1);
        phone.waitFor("Beta Foods", () -> phone.top() instanceof ConfirmLocationActivity && phone.text(R.id.partner_label).equals("Beta Foods"));
        assertTrue(phone.text(R.id.location_label).startsWith("9 Market Sq"));
        phone.click(R.id.button_change_partner);
        choose(ChoosePartnerActivity.class, 0);
        phone.waitFor("Harbor Coffee", () -> phone.top() instanceof ConfirmLocationActivity && phone.text(R.id.partner_label).equals("Harbor Coffee"));

        phone.click(R.id.button_change_location);
        phone.waitForScreen(ChooseLocationActivity.class);
        // Locations are listed by distance from the device, so Pier 39, where the device stands,
        // reads 0.0 and comes before the Park Kiosk at 5.0.
        assertEquals("Harbor Coffee Pier 39", phone.rowText(R.id.list_view, 0, R.id.location_name));
        assertEquals("0.0", phone.rowText(R.id.list_view, 0, R.id.location_distance));
        assertEquals("Harbor Coffee Park Kiosk", phone.rowText(R.id.list_view, 1, R.id.location_name));
        assertEquals("5.0", phone.rowText(R.id.list_view, 1, R.id.location_distance));
        choose(ChooseLocationActivity.class, 1);
        phone.waitFor("Park Kiosk", () -> phone.top() instanceof ConfirmLocationActivity && phone.text(R.id.location_label).startsWith("1 Park Way"));

        phone.click(R.id.continuebutton_button);
        phone.waitForScreen(HomeActivity.class);
        assertEquals("1 Park Way, San Francisco, CA", phone.text(R.id.location_label));
        ((android.view.View) phone.view(R.id.location_label).getParent()).performClick();
        choose(ChooseLocationActivity.class, 0);
        // A choice made from Home returns to Home, not to ConfirmLocation, with the new address
        // shown.
        phone.waitFor("Pier 39", () -> phone.top() instanceof HomeActivity && phone.text(R.id.location_label).equals("39 Pier, San Francisco, CA"));
    }

    @Test
    public void helpFromChooseLocation() throws Exception {
        phone.click(R.id.button_change_location);
        phone.waitForScreen(ChooseLocationActivity.class);
        // Help is reached from the list footer of ChooseLocation, and each bar tap below steps
        // back one screen.
        phone.click(R.id.listfooter_needhelp);
        phone.waitForScreen(HelpActivity.class);
        phone.clickRow(R.id.list_view, 0);
        phone.waitForScreen(HelpItemActivity.class);
        assertEquals("How do I add a new location?", phone.text(R.id.question_label));
        assertTrue(phone.text(R.id.answer_label).startsWith("The only way to add a new location"));
        phone.clickBar(1);
        phone.waitForScreen(HelpActivity.class);
        phone.clickBar(1);
        phone.waitForScreen(ChooseLocationActivity.class);
    }
}
