/*
 * Runs the maintenance flow end to end under Robolectric against a seeded StubServer and simulated
 * beacons. The test logs in from a fixed location, confirms it, opens Maintain from Home and,
 * through maintain(), takes each beacon needing attention from its list row through the summary to
 * the completion screen. After each beacon it checks two things: the server's stored record for
 * that beacon, read through stored(), and the characteristic values written to the matching GATT
 * stub. Advertisers and the server are kept in fields so tearDown can stop them after every test,
 * pass or fail.
 */
package com.briveto.manager.flows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.briveto.manager.R;
import com.briveto.manager.Screens;
import com.briveto.manager.flows.common.DetectBeaconActivity;
import com.briveto.manager.flows.common.InstallCompleteActivity;
import com.briveto.manager.flows.common.SelectBeaconActivity;
import com.briveto.manager.flows.common.SummaryActivity;
import com.briveto.manager.flows.maintain.ReplaceBatteriesActivity;
import com.briveto.manager.main.ConfirmLocationActivity;
import com.briveto.manager.main.HomeActivity;
import com.briveto.stubs.AdvertisingBeacon;
import com.briveto.stubs.ShadowStubGatt;
import com.briveto.stubs.StubGattBeacon;
import com.briveto.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job A8: maintaining the beacons that need attention, from Home, against the stand-in server and beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGatt.class)
public class MaintainTest {
    /**
     * Shared by every advertiser beacon() starts, and the major is always 1, so the beacons differ
     * only in address and minor.
     */
    static final String UUID = "0c900860-7e44-9182-186d-5c49ad933f81";
    /**
     * Assigned inside the test rather than in a setup method, so it is still null in tearDown if
     * the test fails before starting the server.
     */
    StubServer server;
    Screens screens = new Screens();
    /**
     * Each advertiser started by beacon() is recorded here so tearDown can stop it and none keeps
     * advertising past its test.
     */
    List<AdvertisingBeacon> nearby = new ArrayList<>();

    @After
    public void tearDown() {
        for (AdvertisingBeacon b : nearby) b.stop();
        // The null check covers a test that failed before StubServer.start() returned.
        if (server != null) server.stop();
    }

    /** Beacon b-1 or b-3 of the seed: advertising its iBeacon minor, its GATT server behind the same address. */
    StubGattBeacon.FourXaa beacon(String address, int minor, String secret, String lock) {
        // The advertiser is added to nearby before the GATT stub is built, so tearDown stops it
        // even if the attach below throws.
        nearby.add(AdvertisingBeacon.iBeacon(address, UUID, 1, minor, -59).start(-60, 200));
        // The lock argument is Base64 text decoded to raw bytes here. The stub is attached to the
        // device at the same address the advertiser uses, so the beacon the app detects is the one
        // it connects to.
        return (StubGattBeacon.FourXaa) new StubGattBeacon.FourXaa("25", new byte[6], 7, secret, Base64.decode(lock, Base64.DEFAULT))
                .attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /** From Maintain's list, a beacon, continued through its summary to the end. */
    void maintain(int row, String continueTitle, Class<?> afterSummary) throws Exception {
        // The row is selected first, and the continue button then opens that beacon's summary.
        screens.clickRow(R.id.list_view, row);
        screens.click(R.id.continuebutton_button);
        screens.waitForScreen(SummaryActivity.class);
        // The summary's button label shows which path the beacon takes: in this test CONTINUE
        // leads to ReplaceBatteriesActivity and START UPDATE leads to DetectBeaconActivity.
        assertEquals(continueTitle, screens.text(R.id.continuebutton_button));
        screens.click(R.id.continuebutton_button);
        // asSubclass turns the Class<?> parameter into the Activity subtype that waitForScreen
        // needs, and it throws if a non-activity class is passed.
        screens.waitForScreen(afterSummary.asSubclass(android.app.Activity.class));
        // Only the battery screen waits for a confirming tap, while the detect path is expected to
        // reach InstallCompleteActivity without further input.
        if (afterSummary == ReplaceBatteriesActivity.class) screens.click(R.id.continuebutton_button);
        screens.waitForScreen(InstallCompleteActivity.class);
    }

    JSONObject stored(String id) {
        // Reads the server's in-memory record directly rather than through the app, so the
        // assertions see what the server actually stored.
        return server.state.beacons.get(id);
    }

    @Test
    public void replacesBatteriesAndPushesTheConfigurationOfTheBeaconsNeedingAttention() throws Exception {
        server = StubServer.seeded().start();
        StubGattBeacon counter = beacon("00:11:22:33:44:01", 7, "key-7-secret", "AQIDBAUGBwgJCgsMDQ4PEA==");
        StubGattBeacon patio = beacon("00:11:22:33:44:03", 8, null, "AAAAAA==");
        screens.device.locate(37.8087, -122.4098);
        screens.start().logIn(server.getHost(), "installer", "beacons1");
        screens.waitForScreen(ConfirmLocationActivity.class);
        screens.click(R.id.continuebutton_button);
        screens.waitForScreen(HomeActivity.class);
        // The count arrives after Home loads, so the test polls instead of asserting at once; the
        // seed starts with two beacons needing attention.
        screens.waitFor("2 beacons needing attention", () -> screens.text(R.id.required_updates_count).equals("2"));

        // b-1: a low battery and a configuration not yet on it
        screens.clickText("Maintain");
        screens.waitForScreen(SelectBeaconActivity.class);
        // The adapter holds one row more than the beacons listed, so two beacons give a count of
        // 3.
        assertEquals(2, screens.<ListView>view(R.id.list_view).getAdapter().getCount() - 1);
        assertEquals("Replace Batteries", screens.rowText(R.id.list_view, 0, R.id.beacon_detail));
        assertEquals("Update Beacon", screens.rowText(R.id.list_view, 1, R.id.beacon_detail));
        maintain(0, "CONTINUE", ReplaceBatteriesActivity.class);
        // Replacing batteries should store battery 100 on the server and bring the device
        // configuration state up to the server's.
        assertEquals(100, stored("b-1").getInt("battery"));
        assertEquals(stored("b-1").get("server_configuration_state").toString(), stored("b-1").get("device_configuration_state").toString());
        // Values are read from the stub by service.characteristic path, so these check what the
        // app wrote to b-1 over GATT.
        assertArrayEquals(new byte[] {2}, counter.value("AA10.AA11"));    // iBeacon
        assertArrayEquals(new byte[] {3}, counter.value("AA10.AA12"));    // -12 dBm
        assertArrayEquals(new byte[] {7, 0}, counter.value("AA10.AA1E")); // minor 7

        // b-3 only needs its configuration: from the summary straight to detect
        screens.clickText("Return to Main Menu");
        screens.waitForScreen(HomeActivity.class);
        // With b-1 done, only b-3 still needs attention, and the count must drop to 1 before
        // Maintain is reopened.
        screens.waitFor("1 beacon needing attention", () -> screens.text(R.id.required_updates_count).equals("1"));
        screens.clickText("Maintain");
        screens.waitForScreen(SelectBeaconActivity.class);
        assertEquals(1, screens.<ListView>view(R.id.list_view).getAdapter().getCount() - 1);
        // Showing all beacons lists those no longer needing attention too, so b-1 returns at row 0
        // with an OK status and b-3 moves to row 1.
        screens.clickText("Show All Beacons");
        assertEquals("Status: OK\nTap to Replace Batteries", screens.rowText(R.id.list_view, 0, R.id.beacon_detail));
        // Idling lets layout run, so the row's height and bottom used in the next lines are
        // measured values rather than zero.
        screens.idle(100);
        View detail = screens.<ListView>view(R.id.list_view).getChildAt(0).findViewById(R.id.beacon_detail);
        // The detail view must have a real height and end inside its parent, so the two-line
        // status text is not cut off.
        assertTrue("the row fits its text", detail.getHeight() > 0 && detail.getBottom() <= ((View) detail.getParent()).getHeight());
        assertEquals("Patio", screens.rowText(R.id.list_view, 1, R.id.beacon_placement));
        // b-3 needs no batteries, so its summary offers START UPDATE and goes to beacon detection
        // instead.
        maintain(1, "START UPDATE", DetectBeaconActivity.class);
        assertEquals(stored("b-3").get("server_configuration_state").toString(), stored("b-3").get("device_configuration_state").toString());
        assertArrayEquals(new byte[] {2}, patio.value("AA10.AA11"));
        assertArrayEquals(new byte[] {8, 0}, patio.value("AA10.AA1E"));
    }
}
