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
import org.robolectric.shadows.ShadowBuild;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Jobs A6 (install a new beacon) and A7 (modify an installed one), through the screens from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGatt.class)
public class InstallModifyTest {
    static final String UUID = "0c900860-7e44-9182-186d-5c49ad933f81";
    StubServer server;
    Screens screens = new Screens();
    final List<AdvertisingBeacon> radios = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.seeded().start();
        ShadowBuild.setFingerprint("generic/sdk_phone/emulator"); // the camera: the emulator's sample photos
    }

    @After
    public void tearDown() {
        for (AdvertisingBeacon radio : radios) radio.stop();
        server.stop();
    }

    /** A beacon at this address: its GATT server, and its advertisement heard at rssi. */
    <T extends StubGattBeacon> T nearby(String mac, T device, AdvertisingBeacon radio, int rssi) {
        device.attach(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        radios.add(radio.start(rssi, 100));
        return device;
    }

    void toHome() throws Exception {
        screens.device.locate(37.8087, -122.4098);
        screens.start().logIn(server.getHost(), "installer", "beacons1");
        screens.waitForScreen(ConfirmLocationActivity.class);
        screens.click(R.id.continuebutton_button);
        screens.waitForScreen(HomeActivity.class);
    }

    void next() {
        screens.click(R.id.continuebutton_button);
    }

    void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        screens.idle(0);
    }

    /** The next photo from the camera, marked where tapped. */
    void photo(float x, float y) throws Exception {
        screens.waitForScreen(BeaconPhotoActivity.class);
        screens.click(R.id.imageview);
        screens.waitForScreen(CameraActivity.class);
        screens.click(R.id.capture_button);
        next();
        screens.waitForScreen(MarkPhotoActivity.class);
        tap(screens.view(R.id.photoview), x, y);
        next();
    }

    /** Pins the beacon on the floorplan screen (landscape) where tapped, removing a pin it had; then closes it. */
    void pin(int floor, float x, float y, boolean hadPin) throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        screens.waitForScreen(FloorplanActivity.class);
        screens.click(R.id.floorplanbuttonbar_button2);
        screens.waitFor("floor images", () -> {
            screens.idle(500);
            ListView floors = screens.view(R.id.floorplanfloors_list);
            return floors.getAdapter().getView(floor, null, floors).findViewById(R.id.floor_progress).getVisibility() == View.INVISIBLE;
        });
        screens.clickRow(R.id.floorplanfloors_list, floor);
        if (hadPin) screens.click(R.id.floorplanbuttonbar_button3);
        tap(screens.view(R.id.floorplan_pinview), x, y);
        RuntimeEnvironment.setQualifiers("+port");
        screens.click(R.id.floorplanbuttonbar_button1);
    }

    /** A marker inside the image: x and y are fractions of its size. */
    static JSONObject marked(JSONObject marker) {
        assertTrue(marker.toString(), marker.optDouble("x") > 0 && marker.optDouble("x") < 1 && marker.optDouble("y") > 0 && marker.optDouble("y") < 1);
        return marker;
    }

    /** What the server holds for the beacon: placement, pin, photos (stored images, with markers). */
    JSONObject saved(String serial, String placement, String floorplan) {
        JSONObject beacon = server.state.first(server.state.beacons, "serial_number", serial);
        assertEquals(placement, beacon.optString("placement_id"));
        assertEquals(floorplan, beacon.optJSONObject("floorplan").optString("id"));
        JSONArray photos = beacon.optJSONArray("photos");
        assertEquals(2, photos.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(server.state.images.containsKey(photos.optJSONObject(i).optString("image").replace("images/", "")));
            marked(photos.optJSONObject(i).optJSONObject("marker"));
        }
        marked(beacon.optJSONObject("floorplan").optJSONObject("marker"));
        JSONObject config = beacon.optJSONObject("server_configuration_state");
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, config.optString(key), beacon.optJSONObject("device_configuration_state").optString(key));
        }
        return beacon;
    }

    /** The configuration the beacon holds: iBeacon with this power ordinal and minor, its clock set. */
    static void assertConfigured(StubGattBeacon device, int power, int minor) {
        assertEquals(2, device.value("AA10.AA11")[0]);
        assertEquals(power, device.value("AA10.AA12")[0]);
        assertArrayEquals(new byte[] {1, 0}, device.value("AA10.AA1D"));
        assertArrayEquals(new byte[] {(byte) minor, 0}, device.value("AA10.AA1E"));
        assertTrue(ByteBuffer.wrap(device.value("AA10.AA13")).order(ByteOrder.LITTLE_ENDIAN).getInt() > 1700000000);
    }

    @Test
    public void installNewBeacon() throws Exception {
        String mac = "00:11:22:33:44:A6";
        StubGattBeacon device = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xA6}, 7, null, new byte[16]),
                AdvertisingBeacon.iBeacon(mac, UUID, 0, 0, -59), -50);
        toHome();
        screens.clickText("Install");
        screens.waitForScreen(PowerUpActivity.class);
        next();
        screens.waitForScreen(DetectBeaconActivity.class);
        screens.waitForScreen(SelectPlacementActivity.class);

        screens.clickText("Need help?");
        screens.waitForScreen(HelpActivity.class);
        screens.clickBar(1);
        screens.waitForScreen(SelectPlacementActivity.class);
        screens.type(R.id.search_field, "pat");
        screens.clickRow(R.id.list_view, 0);
        next();

        screens.waitForScreen(PlaceBeaconActivity.class);
        screens.clickBar(2);
        assertEquals("Are you sure you want to quit?", screens.alert());
        screens.closeAlert();
        next();
        screens.waitForScreen(PinBeaconActivity.class);
        screens.click(R.id.sample_floorplan);
        pin(1, 200, 150, false);

        photo(100, 80);
        photo(60, 40);
        screens.waitForScreen(SummaryActivity.class);
        assertEquals("Patio", screens.text(R.id.placement));
        next();
        screens.waitForScreen(InstallCompleteActivity.class);
        screens.clickText("Return to Main Menu");
        screens.waitForScreen(HomeActivity.class);

        JSONObject beacon = saved("0011223344A6", "pl-2", "fp-2");
        assertEquals("loc-1", beacon.optString("location_id"));
        assertConfigured(device, 3, 9);
    }

    @Test
    public void modifyInstalledBeacon() throws Exception {
        String mac = "00:11:22:33:44:B1";
        StubGattBeacon device = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xB1}, 7, "key-7-secret",
                new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}), AdvertisingBeacon.iBeacon(mac, UUID, 1, 7, -59), -50);
        toHome();
        screens.clickText("Modify");
        screens.waitForScreen(SelectBeaconActivity.class);
        screens.type(R.id.search_field, "SN-0001");
        assertEquals("Front counter", screens.rowText(R.id.list_view, 0, R.id.listrow_label));
        screens.clickRow(R.id.list_view, 0);
        next();
        screens.waitForScreen(SummaryActivity.class);
        next();
        screens.waitForScreen(SelectPlacementActivity.class);
        screens.type(R.id.search_field, "pat");
        screens.clickRow(R.id.list_view, 0);
        next();

        screens.waitForScreen(PinBeaconActivity.class);
        screens.click(R.id.real_floorplan);
        pin(1, 100, 100, true);
        screens.waitForScreen(BeaconPhotoActivity.class);
        screens.clickBar(3);
        photo(30, 30);
        screens.waitForScreen(SummaryActivity.class);
        next();
        screens.waitForScreen(InstallCompleteActivity.class);
        screens.clickText("Return to Main Menu");
        screens.waitForScreen(HomeActivity.class);

        JSONObject beacon = saved("SN-0001", "pl-2", "fp-2");
        JSONArray photos = beacon.optJSONArray("photos");
        assertEquals("{\"x\":0.5,\"y\":0.4,\"radius\":0.1}", photos.optJSONObject(0).optJSONObject("marker").toString());
        assertEquals(0.06, photos.optJSONObject(1).optJSONObject("marker").optDouble("x"), 0.02);
        assertFalse(device.isLocked());
        assertConfigured(device, 3, 7);
    }

    /**
     * A6's failure path: writes fail, Try again fails too, the reset screen finds the beacon and, power cycled, it is written.
     * The beacon is one the server knows (b-3): the reset screen looks for the server beacon's serial among the resolved ones.
     */
    @Test
    public void installWhoseWritesFailGoesToTheResetPath() throws Exception {
        String mac = "00:11:22:33:44:B3";
        StubGattBeacon device = nearby(mac, new StubGattBeacon.FourXaa("25", new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) 0xB3}, 7, null, new byte[16]),
                AdvertisingBeacon.iBeacon(mac, UUID, 1, 8, -59), -50); // b-3 of the seed
        device.fail(BluetoothGatt.GATT_FAILURE);
        toHome();
        screens.clickText("Install");
        screens.waitForScreen(PowerUpActivity.class);
        next();
        screens.waitForScreen(SelectPlacementActivity.class);
        screens.clickRow(R.id.list_view, 0);
        next();
        screens.waitForScreen(PlaceBeaconActivity.class);
        next();
        screens.waitForScreen(PinBeaconActivity.class);
        screens.clickBar(3);
        screens.waitFor("the summary, photos skipped", () -> {
            if (screens.top() instanceof BeaconPhotoActivity) screens.clickBar(3);
            return screens.top() instanceof SummaryActivity;
        });
        next();
        for (int run = 1; run <= 2; run++) {
            screens.waitForScreen(UpdateFailedActivity.class);
            screens.clickText("Try Again");
            if (run == 1) screens.waitForScreen(UpdatingActivity.class);
        }
        screens.waitForScreen(DetectBeaconActivity.class);
        assertTrue(screens.find(ResetBeaconView.class).isShown());
        assertEquals(0, device.value("AA10.AA11")[0]);
        device.powerCycle();
        screens.waitForScreen(InstallCompleteActivity.class);
        assertConfigured(device, 3, 8);
        JSONObject beacon = server.state.beacons.get("b-3");
        assertEquals(beacon.get("server_configuration_state").toString(), beacon.get("device_configuration_state").toString());
    }
}
