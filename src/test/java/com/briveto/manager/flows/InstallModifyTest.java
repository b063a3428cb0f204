/*
 * Runs the Install and Modify flows from Home against a stub server seeded fresh in setUp. Beacons
 * come from nearby(), which pairs a stub GATT server with an advertiser at the same address.
 * Helpers chain the screens: toHome logs in and confirms the location, photo goes through the
 * camera and the marking screen, pin works the landscape floorplan screen by touch events alone,
 * and modify picks a beacon and a new placement. After each flow, saved() checks what the server
 * holds for the beacon and assertConfigured checks the bytes written to the GATT device. tearDown
 * stops every advertiser in radios and then the server.
 */
package com.briveto.manager.flows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.briveto.manager.R;
import com.briveto.manager.Screens;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.flows.common.CameraActivity;
import com.briveto.manager.flows.common.DetectBeaconActivity;
import com.briveto.manager.flows.common.FloorplanActivity;
import com.briveto.manager.flows.common.InstallCompleteActivity;
import com.briveto.manager.flows.common.MarkPhotoActivity;
import com.briveto.manager.flows.common.PinBeaconActivity;
import com.briveto.manager.flows.common.SelectBeaconActivity;
import com.briveto.manager.flows.common.SelectPlacementActivity;
import com.briveto.manager.flows.common.SummaryActivity;
import com.briveto.manager.flows.common.UpdateFailedActivity;
import com.briveto.manager.flows.common.UpdatingActivity;
import com.briveto.manager.ui.BeaconImagesView;
import com.briveto.manager.ui.FullScreenSpinnerView;
import com.briveto.manager.ui.ResetBeaconView;
import com.briveto.manager.flows.common.BeaconPhotoActivity;
import com.briveto.manager.flows.install.PlaceBeaconActivity;
import com.briveto.manager.flows.install.PowerUpActivity;
import com.briveto.manager.main.ConfirmLocationActivity;
import com.briveto.manager.main.HelpActivity;
import com.briveto.manager.main.HomeActivity;
import com.briveto.stubs.AdvertisingBeacon;
import com.briveto.stubs.ShadowStubGatt;
import com.briveto.stubs.StubGattBeacon;
import com.briveto.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Jobs A6 (install a new beacon) and A7 (modify an installed one), through the screens from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGatt.class)
public class InstallModifyTest {
    static final String UUID = "0c900860-7e44-9182-186d-5c49ad933f81";
    StubServer server;
    Screens screens = new Screens();
    /**
     * Every advertiser started by nearby(); tearDown stops each one.
     */
    final List<AdvertisingBeacon> radios = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.seeded().start();
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator"); // the camera: the emulator's sample photos
    }

    @After
    public void tearDown() {
        for (AdvertisingBeacon radio : radios) radio.stop();
        // setUp always assigns server, so it is never null here.
        server.stop();
    }

    /** A beacon at this address: its GATT server, and its advertisement heard at rssi (what is written to it, once it is). */
    <T extends StubGattBeacon> T nearby(String mac, T device, AdvertisingBeacon radio, int rssi) {
        // Attaches the GATT stub to the adapter's remote device for this address, so a connection
        // to that address reaches it.
        device.attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        // radio.of(device) makes the advertisement follow what is written to the device; the
        // started advertiser is kept for tearDown.
        radios.add(radio.of(device).start(rssi, 100));
        return device;
    }

    void toHome() throws Exception {
        // Located before start(), so the location confirmation after login has a position.
        screens.device.locate(37.8087, -122.4098);
        // start() resets the app's statics as a new process would, then logs in with the stub
        // server's host.
        screens.start().logIn(server.getHost(), "installer", "beacons1");
        screens.waitForScreen(ConfirmLocationActivity.class);
        screens.click(R.id.continuebutton_button);
        screens.waitForScreen(HomeActivity.class);
    }

    void next() {
        screens.click(R.id.continuebutton_button);
    }

    /** A finger's tap at x, y of the view, given to the window as the screen gives it: what lies on top takes it. */
    void tap(View view, float x, float y) {
        // Window coordinates of the view's corner are added to x and y, so the arguments are
        // relative to the view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Sent to the decor view, not the target, so hit testing decides which view receives it;
        // an overlay at that point takes the tap.
        View window = screens.top().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // UP comes 50 ms after DOWN, as a short tap and not a long press; the idle that follows
        // lets click handlers posted after UP run.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        screens.idle(300);
    }

    void tap(int id) {
        View view = screens.view(id);
        // Taps the view's centre.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The next photo from the camera, marked where tapped. */
    void photo(float x, float y) throws Exception {
        screens.waitForScreen(BeaconPhotoActivity.class);
        // The photo slot opens the camera; the capture button takes a picture, and continue
        // carries it to the marking screen.
        screens.click(R.id.imageview);
        screens.waitForScreen(CameraActivity.class);
        screens.click(R.id.capture_button);
        next();
        screens.waitForScreen(MarkPhotoActivity.class);
        // The tap on the photo sets the marker; continue then saves it.
        tap(screens.view(R.id.photoview), x, y);
        next();
    }

    /** Pins the beacon on the floorplan screen (landscape) where tapped, removing a pin it had; then closes it. All by taps. */
    void pin(int floor, float x, float y, boolean hadPin) throws Exception {
        // The floorplan screen is worked in landscape; portrait is restored before it is closed.
        RuntimeEnvironment.setQualifiers("+land");
        screens.waitForScreen(FloorplanActivity.class);
        // The spinner may be missing from the tree (find returns null) or only hidden; either
        // counts as gone.
        screens.waitFor("the spinner gone", () -> screens.find(FullScreenSpinnerView.class) == null || !screens.find(FullScreenSpinnerView.class).isShown());
        // Bar button 2 opens the tray listing the floors.
        tap(R.id.floorplanbuttonbar_button2);
        screens.waitFor("floor images", () -> {
            // Each poll gives the image loads another 500 ms of looper time before the floor row
            // is checked.
            screens.idle(500);
            ListView floors = screens.view(R.id.floorplanfloors_list);
            // The floor's row is rebuilt from the adapter; an invisible progress view means that
            // floor's image has loaded.
            return floors.getAdapter().getView(floor, null, floors).findViewById(R.id.floor_progress).getVisibility() == View.INVISIBLE;
        });
        ListView floors = screens.view(R.id.floorplanfloors_list);
        // getChildAt counts from the first visible row, so the floor must be on screen, which the
        // tap needs anyway.
        View row = floors.getChildAt(floor - floors.getFirstVisiblePosition());
        tap(row, row.getWidth() / 2f, row.getHeight() / 2f);
        View beside = screens.view(R.id.floorplan_blurview);
        tap(beside, beside.getWidth() - 20, beside.getHeight() / 2f); // a tap beside the tray closes it
        // Bar button 3 removes the pin the beacon already had before a new one is placed.
        if (hadPin) tap(R.id.floorplanbuttonbar_button3);
        // The tap on the pin view places the pin at x, y.
        tap(screens.view(R.id.floorplan_pinview), x, y);
        RuntimeEnvironment.setQualifiers("+port");
        // Bar button 1 closes the screen with the new pin.
        tap(R.id.floorplanbuttonbar_button1);
    }

    /** A marker inside the image: x and y are fractions of its size. */
    static JSONObject marked(JSONObject marker) {
        // x and y must lie strictly between 0 and 1; optDouble returns NaN for a missing key, and
        // NaN fails both comparisons.
        assertTrue(marker.toString(), marker.optDouble("x") > 0 && marker.optDouble("x") < 1 && marker.optDouble("y") > 0 && marker.optDouble("y") < 1);
        return marker;
    }

    /** What the server holds for the beacon: placement, pin, photos (stored images, with markers). */
    /** Home → Modify: the beacon found by its serial (its row shows its placement), then a new placement. */
    void modify(String serial, String placement, String newPlacement) throws Exception {
        screens.clickText("Modify");
        screens.waitForScreen(SelectBeaconActivity.class);
        // Searching by serial leaves the beacon in row 0, whose label shows its current placement.
        screens.type(R.id.search_field, serial);
        assertEquals(placement, screens.rowText(R.id.list_view, 0, R.id.listrow_label));
        screens.clickRow(R.id.list_view, 0);
        // Continue from the chosen beacon to its summary, then continue again to choose a
        // placement.
        next();
        screens.waitForScreen(SummaryActivity.class);
        next();
        screens.waitForScreen(SelectPlacementActivity.class);
        // The first row matching the search becomes the new placement.
        screens.type(R.id.search_field, newPlacement);
        screens.clickRow(R.id.list_view, 0);
        next();
    }

    JSONObject saved(String serial, String placement, String floorplan) {
        // The first server beacon with this serial.
        JSONObject beacon = server.state.first(server.state.beacons, "serial_number", serial);
        assertEquals(placement, beacon.optString("placement_id"));
        assertEquals(floorplan, beacon.optJSONObject("floorplan").optString("id"));
        JSONArray photos = beacon.optJSONArray("photos");
        // Exactly two photos; each image name, once its "images/" prefix is removed, must be among
        // the images the server stored.
        assertEquals(2, photos.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(server.state.images.containsKey(photos.optJSONObject(i).optString("image").replace("images/", "")));
            marked(photos.optJSONObject(i).optJSONObject("marker"));
        }
        marked(beacon.optJSONObject("floorplan").optJSONObject("marker"));
        JSONObject config = beacon.optJSONObject("server_configuration_state");
        // Every key of the server's configuration must have the same value in the device's; keys
        // found only in the device's are not checked.
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, config.optString(key), beacon.optJSONObject("device_configuration_state").optString(key));
        }
        return beacon;
    }

    /** The configuration the beacon holds: iBeacon with this power ordinal and minor, its clock set. */
    static void assertConfigured(StubGattBeacon device, int power, int minor) {
        // The first byte written to AA11 must be 2.
        assertEquals(2, device.value("AA10.AA11")[0]);
        assertEquals(power, device.value("AA10.AA12")[0]);
        // AA1D holds the value 1 as two bytes, low byte first.
        assertArrayEquals(new byte[] {1, 0}, device.value("AA10.AA1D"));
        // The minor is written low byte first with a zero high byte, so this check holds only for
        // minors 0 to 255; for example, 9 gives {9, 0}.
        assertArrayEquals(new byte[] {(byte) minor, 0}, device.value("AA10.AA1E"));
        // AA13 is read as a little-endian 32-bit int and must be above the threshold, so a clock
        // left at zero fails.
        assertTrue(ByteBuffer.wrap(device.value("AA10.AA13")).order(ByteOrder.LITTLE_ENDIAN).getInt() > 1700000000);
    }

    /**
     * Two new beacons installed in a row, each with its own placement (the second one of the partner's other location), pin
     * and photos, the top bar naming each by its serial; then Modify finds the second by the identity written to it.
     */
    @Test
    public void installNewBeacons() throws Exception {
        // The first round clears a placement with no pin and adds two photos; the second round
        // then goes through the same screens.
        toHome();
        StubGattBeacon[] devices = new StubGattBeacon[2];
        for (int n = 0; n < 2; n++) {
            // Addresses end A6 and then A7, and the serial is the address without colons, for
            // example 0011223344A6.
            String mac = "00:11:22:33:44:A" + (6 + n), serial = mac.replace(":", "");
            // each new beacon is powered up in the installer's hand, closer than the one installed before
            devices[n] = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) (0xA6 + n)}, 7, null, new byte[16]),
                    AdvertisingBeacon.iBeacon(mac, UUID, 0, n, -59), -50 + 10 * n);
            // Install goes straight to the power-up prompt; continuing from there starts detection
            // of the beacon that was just powered up.
            screens.clickText("Install");
            screens.waitForScreen(PowerUpActivity.class);
            next();
            screens.waitForScreen(DetectBeaconActivity.class);
            // The detection screen moves on to placement by itself once it has found the beacon.
            screens.waitForScreen(SelectPlacementActivity.class);
            assertEquals("Installation: ID# " + serial, screens.text(R.id.topbar_smallheader));
            // The first round also goes through Help and returns with bar button 1.
            if (n == 0) {
                screens.clickText("Need help?");
                screens.waitForScreen(HelpActivity.class);
                screens.clickBar(1);
                screens.waitForScreen(SelectPlacementActivity.class);
            }
            // "pat" leaves Patio in row 0 for the first beacon, and "kiosk" leaves Kiosk for the
            // second.
            screens.type(R.id.search_field, n == 0 ? "pat" : "kiosk");
            screens.clickRow(R.id.list_view, 0);
            next();

            screens.waitForScreen(PlaceBeaconActivity.class);
            if (n == 0) {
                // Bar button 2 asks to quit; closeAlert takes the negative button, so the flow
                // stays on this screen.
                screens.clickBar(2);
                assertEquals("Are you sure you want to quit?", screens.alert());
                screens.closeAlert();
            }
            next();
            screens.waitForScreen(PinBeaconActivity.class);
            screens.click(R.id.sample_floorplan);
            // Floor index 1 and x 30 for the first beacon; floor index 0 and x 200 for the second.
            pin(1 - n, 30 + 170 * n, 100, false); // the first close to the plan's left edge, beside the buttons

            photo(100, 80);
            photo(60, 40);
            screens.waitForScreen(SummaryActivity.class);
            assertEquals(n == 0 ? "Patio" : "Kiosk", screens.text(R.id.placement));
            next();
            screens.waitForScreen(InstallCompleteActivity.class);
            assertEquals("Installation: ID# " + serial, screens.text(R.id.topbar_smallheader));
            screens.clickText("Return to Main Menu");
            screens.waitForScreen(HomeActivity.class);

            // Patio is stored as pl-2 on fp-2, and Kiosk as pl-3 on fp-1.
            JSONObject beacon = saved(serial, n == 0 ? "pl-2" : "pl-3", n == 0 ? "fp-2" : "fp-1");
            assertEquals("loc-1", beacon.optString("location_id"));
            // The server gave the two beacons minors 9 and 10, and the same minors were written to
            // the devices with power 3.
            assertEquals(String.valueOf(9 + n), beacon.optJSONObject("server_configuration_state").optString("ibeacon_minor"));
            assertConfigured(devices[n], 3, 9 + n);
        }
        assertEquals(6, server.state.images.size()); // the seed's two and the four photos

        // The first photo's marker is copied before Modify, to show afterwards that it survives.
        JSONObject before = server.state.first(server.state.beacons, "serial_number", "0011223344A7");
        String photo1 = before.optJSONArray("photos").optJSONObject(0).optJSONObject("marker").toString();
        modify("0011223344A7", "Kiosk", "front");
        screens.waitForScreen(PinBeaconActivity.class);
        // Bar button 3 on the pin screen keeps the existing pin.
        screens.clickBar(3);
        screens.waitForScreen(BeaconPhotoActivity.class);
        // Bar button 3 on the first photo screen keeps that photo; only the second photo is
        // retaken.
        screens.clickBar(3);
        photo(30, 30);
        screens.waitForScreen(SummaryActivity.class);
        next();
        screens.waitForScreen(InstallCompleteActivity.class);

        // Only the placement changes, to pl-1; the floorplan stays fp-1.
        JSONArray photos = saved("0011223344A7", "pl-1", "fp-1").optJSONArray("photos");
        assertEquals(photo1, photos.optJSONObject(0).optJSONObject("marker").toString());
        // A tap 30 px in on the photo view lands at about 0.06 of the image width, within 0.02.
        assertEquals(0.06, photos.optJSONObject(1).optJSONObject("marker").optDouble("x"), 0.02);
        // Modify writes the device again with the minor it already had, 10.
        assertConfigured(devices[1], 3, 10);
    }

    @Test
    public void modifyInstalledBeacon() throws Exception {
        String mac = "00:11:22:33:44:B1";
        // A keyed device advertising major 1 and minor 7, as SN-0001 is seeded.
        StubGattBeacon device = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xB1}, 7, "key-7-secret",
                new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}), AdvertisingBeacon.iBeacon(mac, UUID, 1, 7, -59), -50);
        // a third floor (last by name) whose image the server fails to make; its error body decodes to no image, as on a phone
        server.state.floorplans.put("fp-3", new JSONObject().put("id", "fp-3").put("location_id", "loc-1").put("name", "Upper Terrace").put("width", 0));
        // With invalid data refused, the error body that fp-3's image request returns decodes to
        // no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        toHome();
        // SN-0001, placed at Front counter, is moved to the placement found by "pat".
        modify("SN-0001", "Front counter", "pat");

        screens.waitForScreen(PinBeaconActivity.class);
        assertTrue(screens.view(R.id.real_floorplan).getHeight() > 0); // the saved plan, its pin shown
        // Tapping the saved plan opens the floorplan screen, where floor 1 gets a new pin after
        // the old one is removed.
        tap(R.id.real_floorplan);
        pin(1, 100, 100, true);
        screens.waitForScreen(BeaconPhotoActivity.class);
        // Bar button 3 keeps the first photo; only the second is retaken.
        screens.clickBar(3);
        photo(30, 30);
        screens.waitForScreen(SummaryActivity.class);
        BeaconImagesView images = (BeaconImagesView) screens.find(BeaconImagesView.class);
        images.setBeaconData(new BeaconData()); // a beacon without images: its placeholder replaces the pages shown
        screens.idle(0);
        // A single child in the pager means only the placeholder page remains.
        assertEquals(1, images.getViewPager().getChildCount());
        next();
        screens.waitForScreen(InstallCompleteActivity.class);
        screens.clickText("Return to Main Menu");
        screens.waitForScreen(HomeActivity.class);
        Thread.sleep(500); // the Floorplan screen is gone: it asks no more for the image it could not load
        // Counts the requests for fp-3's image made while the Floorplan screen was alive.
        int asked = Collections.frequency(server.state.requests, "GET api/floorplans/fp-3/image");
        // Three rounds of 2 s of looper time and 200 ms of real time; any retry still running
        // would add to the count.
        for (int i = 0; i < 3; i++) { screens.idle(2000); Thread.sleep(200); }
        assertTrue(asked > 0);
        assertEquals(asked, Collections.frequency(server.state.requests, "GET api/floorplans/fp-3/image"));

        JSONObject beacon = saved("SN-0001", "pl-2", "fp-2");
        JSONArray photos = beacon.optJSONArray("photos");
        // The first photo's seeded marker is kept exactly, compared as JSON text.
        assertEquals("{\"x\":0.5,\"y\":0.4,\"radius\":0.1}", photos.optJSONObject(0).optJSONObject("marker").toString());
        assertEquals(0.06, photos.optJSONObject(1).optJSONObject("marker").optDouble("x"), 0.02);
        // The device unlocked for the writes is not left locked.
        assertFalse(device.isLocked());
        // Minor 7 is kept and power 3 is written.
        assertConfigured(device, 3, 7);
    }

    /**
     * A6's failure path for a new beacon: writes fail, Try again fails too, the reset screen finds the beacon (registered
     * on the server, still advertising its factory packet) and, power cycled, it is written with its registered identity.
     */
    @Test
    public void installWhoseWritesFailGoesToTheResetPath() throws Exception {
        String mac = "00:11:22:33:44:C1";
        // A new device with no key and zeroed factory values, advertising major 0 and minor 0.
        StubGattBeacon device = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xC1}, 7, null, new byte[16]),
                AdvertisingBeacon.iBeacon(mac, UUID, 0, 0, -59), -50);
        // The stub device answers GATT operations with GATT_FAILURE until it is power cycled.
        device.fail(BluetoothGatt.GATT_FAILURE);
        toHome();
        screens.clickText("Install");
        screens.waitForScreen(PowerUpActivity.class);
        next();
        screens.waitForScreen(SelectPlacementActivity.class);
        // The first placement in the unfiltered list is taken.
        screens.clickRow(R.id.list_view, 0);
        next();
        screens.waitForScreen(PlaceBeaconActivity.class);
        next();
        screens.waitForScreen(PinBeaconActivity.class);
        // Bar button 3 skips the pin.
        screens.clickBar(3);
        screens.waitFor("the summary, photos skipped", () -> {
            // Every photo screen that appears is skipped with bar button 3 until the summary
            // shows.
            if (screens.top() instanceof BeaconPhotoActivity) screens.clickBar(3);
            return screens.top() instanceof SummaryActivity;
        });
        next();
        // The first Try Again goes back to Updating and fails again; the second leads from the
        // failure screen to the reset path.
        for (int run = 1; run <= 2; run++) {
            screens.waitForScreen(UpdateFailedActivity.class);
            screens.clickText("Try Again");
            if (run == 1) screens.waitForScreen(UpdatingActivity.class);
        }
        screens.waitForScreen(DetectBeaconActivity.class);
        // The detection screen shows the reset instructions.
        assertTrue(screens.find(ResetBeaconView.class).isShown());
        // AA11 still holds 0, so no write reached the device.
        assertEquals(0, device.value("AA10.AA11")[0]);
        // After the power cycle, writes succeed and the flow completes without any further tap.
        device.powerCycle();
        screens.waitForScreen(InstallCompleteActivity.class);
        // The device is written with the identity registered for it, minor 9.
        assertConfigured(device, 3, 9);
        List<JSONObject> registered = server.state.where(server.state.beacons, "serial_number", "0011223344C1");
        // The failed tries registered the beacon only once.
        assertEquals(1, registered.size());
        JSONObject beacon = registered.get(0);
        assertEquals(beacon.get("server_configuration_state").toString(), beacon.get("device_configuration_state").toString());
    }
}
