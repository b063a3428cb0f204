package com.briveto.manager.main;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.briveto.manager.Phone;
import com.briveto.manager.R;
import com.briveto.manager.TmpServer;
import com.briveto.manager.ui.LogoBackgroundView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    TmpServer server;
    Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        server = new TmpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsPartnerLocationAndBeaconsNeedingAttention() throws Exception {
        phone.at(40.7128, -74.006);
        phone.start().logIn(server.host(), "installer", "beacons1");
        phone.waitForScreen(ConfirmLocationActivity.class);
        phone.click(R.id.continuebutton_button);
        phone.waitForScreen(HomeActivity.class);
        assertEquals("Acme Stores", phone.text(R.id.partner_label));
        assertEquals("12 Main St, Springfield", phone.text(R.id.location_label));
        phone.waitFor("required updates", () -> phone.text(R.id.required_updates_count).equals("2"));
        assertEquals("BEACONS REQUIRE ATTENTION", phone.text(R.id.required_updates_text));

        View logo = phone.find(LogoBackgroundView.class);
        for (int i = 0; i < 5; i++) logo.performClick();
        assertEquals(View.VISIBLE, phone.view(R.id.debug_label).getVisibility());
        for (int i = 0; i < 5; i++) logo.performClick();
        assertEquals(View.INVISIBLE, phone.view(R.id.debug_label).getVisibility());
    }
}
