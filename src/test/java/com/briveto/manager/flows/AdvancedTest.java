/*
 * Tests the Advanced screens against a seeded stub server and beacons advertised by stub radios.
 * The test logs in, checks the rows of the nearby list, opens one beacon's summary and edits its
 * settings. It then checks what the server stored and the bytes written to the stub GATT device.
 * row() and setting() find summary rows by their label text, and saveRange() chains the edit
 * screen and the save. All of them go through Screens, whose waitFor loops give scan and server
 * callbacks time to arrive. tearDown stops every advertiser registered through advertise(), and
 * the server.
 */
package com.briveto.manager.flows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.briveto.manager.R;
import com.briveto.manager.Screens;
import com.briveto.manager.advanced.AdvancedActivity;
import com.briveto.manager.advanced.AdvancedSummaryActivity;
import com.briveto.manager.advanced.EditSettingActivity;
import com.briveto.manager.flows.common.InstallCompleteActivity;
import com.briveto.manager.flows.common.UpdateFailedActivity;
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

/** Job A9: the beacons nearby, and a beacon's settings edited, saved and written over GATT. */
@RunWith(RobolectricTestRunner.class)
// tall enough for every setting row: a list scrolling to a row off screen never settles under Robolectric
@Config(shadows = ShadowStubGatt.class, qualifiers = "w360dp-h1400dp")
public class AdvancedTest {
    /**
     * Proximity UUID carried by every iBeacon advertisement in this test.
     */
    static final String UUID = "0c900860-7e44-9182-186d-5c49ad933f81";
    StubServer server;
    Screens screens = new Screens();
    /**
     * Advertisers started by advertise(); tearDown stops each one.
     */
    List<AdvertisingBeacon> nearby = new ArrayList<>();

    @After
    public void tearDown() {
        for (AdvertisingBeacon b : nearby) b.stop();
        // server is assigned only inside the test, so a test that fails before that point still
        // gets past teardown.
        if (server != null) server.stop();
    }

    AdvertisingBeacon advertise(AdvertisingBeacon beacon, int rssi) {
        // The running advertiser is kept for tearDown; the beacon itself is returned so a call can
        // be chained.
        nearby.add(beacon.start(rssi, 200));
        return beacon;
    }

    /** The list position of the row whose label shows this text. */
    int row(int label, String text) {
        ListView list = screens.view(R.id.list_view);
        // Looks only between the header rows and the footer rows. rowText builds each row from the
        // adapter, so rows off screen are searched too; with no match the test fails with the
        // missing text.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            if (i >= list.getHeaderViewsCount() && screens.rowText(R.id.list_view, i, label).equals(text)) return i;
        throw new AssertionError("no row " + text);
    }

    String setting(String name) {
        // Reads the value column of the row whose name column matches.
        return screens.rowText(R.id.list_view, row(R.id.listrow_name, name), R.id.listrow_value);
    }

    /** On the editable summary: Range set to this choice, then saved. */
    void saveRange(String choice) throws Exception {
        // The Range row opens the edit screen, and tapping a choice there returns to the summary;
        // the value is checked before the save button is pressed.
        screens.clickRow(R.id.list_view, row(R.id.listrow_name, "Range"));
        screens.waitForScreen(EditSettingActivity.class);
        screens.clickRow(R.id.list_view, row(R.id.listrow_name, choice));
        screens.waitForScreen(AdvancedSummaryActivity.class);
        assertEquals(choice, setting("Range"));
        screens.click(R.id.continuebutton_button);
    }

    @Test
    public void listsTheBeaconsNearbyThenEditsOneOverGattAndRefusesASettingItCantTake() throws Exception {
        // Every test gets a freshly seeded server, which tearDown stops.
        server = StubServer.seeded().start();
        // Kept in a variable because the GATT device below attaches at this same address; the
        // other two beacons only advertise.
        String address = "00:11:22:33:44:01";
        advertise(AdvertisingBeacon.iBeacon(address, UUID, 1, 7, -59), -60);          // b-1, here
        advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:02", Base64.decode("+GQQxMWIqc7F8Q==", Base64.DEFAULT),
                new byte[] {0, 0, 0, 0, 0, 1}, -20), -75);                              // b-2, of another location
        advertise(AdvertisingBeacon.iBeacon("00:11:22:33:44:09", UUID, 1, 99, -59), -50); // unknown to the server
        // The GATT server answering at b-1's address; device.value later reads back what the app
        // wrote to it.
        StubGattBeacon device = new StubGattBeacon.FourXaa("25", new byte[6], 7, "key-7-secret",
                Base64.decode("AQIDBAUGBwgJCgsMDQ4PEA==", Base64.DEFAULT)).attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        // Located before start(), so the location confirmation after login has a position.
        screens.device.locate(37.8087, -122.4098);
        screens.start().logIn(server.getHost(), "installer", "beacons1");
        screens.waitForScreen(ConfirmLocationActivity.class);
        screens.click(R.id.continuebutton_button);
        screens.waitForScreen(HomeActivity.class);

        screens.clickText("Advanced");
        screens.waitForScreen(AdvancedActivity.class);
        // Rows fill as scans arrive, so the test waits until b-1's row shows the strength it
        // advertises at.
        screens.waitFor("b-1 heard", () -> screens.rowText(R.id.list_view, 0, R.id.beacon_rssi).equals("-60"));
        assertEquals("Front counter", screens.rowText(R.id.list_view, 0, R.id.beacon_placement));
        assertEquals("Patio", screens.rowText(R.id.list_view, 1, R.id.beacon_placement));
        // Patio's beacon is not advertising here, so its row shows no signal.
        assertEquals("--", screens.rowText(R.id.list_view, 1, R.id.beacon_rssi));
        // The footer reads and shows this only once b-2 has been resolved as an unassigned beacon.
        screens.waitFor("b-2 resolved", () -> screens.text(R.id.listfooter_showunassignedbeacons).equals("Show Unassigned Beacons")
                && screens.view(R.id.listfooter_showunassignedbeacons).isShown());
        screens.clickText("Show Unassigned Beacons");
        screens.idle(500);
        // One row is taken off for the footer: the two assigned beacons plus b-2 leave 3; the
        // beacon the server does not know is never listed.
        assertEquals(3, screens.<ListView>view(R.id.list_view).getAdapter().getCount() - 1); // never the unresolved one
        assertEquals("Unknown 1", screens.rowText(R.id.list_view, 2, R.id.beacon_placement));
        // An unassigned row shows its serial and a numbered "Unknown" placement.
        assertEquals("SN-0002", screens.rowText(R.id.list_view, 2, R.id.beacon_serial));
        assertEquals("-75", screens.rowText(R.id.list_view, 2, R.id.beacon_rssi));

        screens.clickRow(R.id.list_view, 0);
        screens.waitForScreen(AdvancedSummaryActivity.class);
        // These are the read-only values; the first press of continue opens the same screen in
        // edit mode.
        assertEquals("Store default", setting("Configuration"));
        assertEquals("iBeacon", setting("Mode"));
        assertEquals("Short", setting("Range"));
        assertEquals("Requires Update", setting("Status"));
        assertNotEquals("Unknown", setting("Last Detected"));
        screens.click(R.id.continuebutton_button);
        // Both modes are AdvancedSummaryActivity, so the button text tells the editable one apart.
        screens.waitFor("the editable summary", () -> screens.top() instanceof AdvancedSummaryActivity
                && screens.text(R.id.continuebutton_button).equals("SAVE CHANGES"));

        // Long range needs 8 dBm, more than the 4xaa gives: refused before the server keeps it
        String held = server.state.beacons.get("b-1").get("server_configuration_state").toString();
        // The refusal comes back as an alert, and closing it leads to the failure screen.
        saveRange("Long");
        screens.waitFor("the -14 message", () -> screens.alert().equals("The selected configuration is not compatible with this beacon"));
        screens.closeAlert();
        screens.waitForScreen(UpdateFailedActivity.class);
        // The configuration the server held before the save is unchanged.
        assertEquals(held, server.state.beacons.get("b-1").get("server_configuration_state").toString());
        screens.clickBar(2); // Quit: the read-only summary shows the beacon's settings again
        screens.waitFor("the read-only summary", () -> screens.top() instanceof AdvancedSummaryActivity
                && screens.text(R.id.continuebutton_button).equals("EDIT CURRENT SETTINGS"));
        // Quitting dropped the refused Long range.
        assertEquals("Short", setting("Range"));
        screens.click(R.id.continuebutton_button);
        screens.waitFor("the editable summary", () -> screens.top() instanceof AdvancedSummaryActivity
                && screens.text(R.id.continuebutton_button).equals("SAVE CHANGES"));

        // a lone sign with Done keeps the Minor it had; one out of range, left without Done, is clamped as Done clamps it
        screens.clickRow(R.id.list_view, row(R.id.listrow_name, "- Minor"));
        screens.waitForScreen(EditSettingActivity.class);
        // A minus sign alone parses to no number; Done restores the Minor the field held, 7.
        screens.type(R.id.listrow_textfield, "-");
        screens.<EditText>view(R.id.listrow_textfield).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("7", screens.text(R.id.listrow_textfield));
        // 70000 is left without Done: leaving through bar button 1 still clamps it, here to 32767.
        screens.type(R.id.listrow_textfield, "70000");
        screens.clickBar(1);
        screens.waitForScreen(AdvancedSummaryActivity.class);
        assertEquals("32767", setting("- Minor"));
        // a number the model gives no default, left empty
        screens.clickRow(R.id.list_view, row(R.id.listrow_name, "- Ping Duration"));
        screens.waitForScreen(EditSettingActivity.class);
        // Leaving Ping Duration untouched and empty must still let the save below succeed.
        screens.clickBar(1);
        screens.waitForScreen(AdvancedSummaryActivity.class);
        saveRange("Medium");
        // The save with Medium range succeeds and lands on the completion screen.
        screens.waitForScreen(InstallCompleteActivity.class);
        JSONObject b1 = server.state.beacons.get("b-1");
        JSONObject saved = b1.getJSONObject("server_configuration_state");
        // Medium is stored as range 2, with power 3.
        assertEquals("2", saved.getString("broadcast_range"));
        assertEquals("3", saved.getString("broadcast_power"));
        assertEquals("", saved.getString("name"));
        // The configuration the device reports equals the one the server keeps, field for field.
        assertEquals(saved.toString(), b1.get("device_configuration_state").toString());
        assertArrayEquals(new byte[] {10}, device.value("AA10.AA12")); // 3 dBm
        // The byte written to AA11 matches the stored broadcast_range of 2.
        assertArrayEquals(new byte[] {2}, device.value("AA10.AA11"));
        assertEquals("32767", saved.getString("ibeacon_minor"));
        // 32767 written as two bytes, low byte first: 0xFF, 0x7F, which are -1 and 127 as signed
        // bytes.
        assertArrayEquals(new byte[] {-1, 127}, device.value("AA10.AA1E"));
        // The keyed device could only be written after the app fetched its unlock from the server.
        assertTrue(server.state.requests.toString(), server.state.requests.contains("GET api/b-1/unlock"));

        // heard since the list was first loaded: the record the update answered with says so
        screens.clickText("Return to Main Menu");
        // Waits for the list to come back and hear b-1 again.
        screens.waitFor("b-1 heard", () -> screens.top() instanceof AdvancedActivity && screens.rowText(R.id.list_view, 0, R.id.beacon_rssi).equals("-60"));
        screens.clickRow(R.id.list_view, 0);
        screens.waitForScreen(AdvancedSummaryActivity.class);
        // The summary now reads the record returned by the update, so Last Detected is recent.
        assertEquals("Just now", setting("Last Detected"));
    }
}
