/*
 * Tests the two beacon handlers: BMSwirlBeaconHandler with 4xaa devices and BMAccentBeaconHandler
 * with iBKS devices, all StubGattBeacon instances. gattForBeacon turns a console beacon, a
 * firmware version and a settings object into a list of GATT write entries. write() runs those
 * entries through Peripheral.writeCharacteristics and waits for the result. A locked device takes
 * writes only after unlockBeacon succeeds, and setTime writes the device clock. The tests check
 * the bytes each characteristic holds afterwards, INVALID_CONFIG for settings a device cannot
 * take, and the model's attribute table deciding the plan below firmware 25.
 */
package com.briveto.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import com.briveto.API;
import com.briveto.Beacon;
import com.briveto.Completion;
import com.briveto.Config;
import com.briveto.Gatt;
import com.briveto.Peripheral;
import com.briveto.Settings;
import com.briveto.Util;
import com.briveto.stubs.ShadowStubGatt;
import com.briveto.stubs.StubGattBeacon;
import com.briveto.stubs.server.StubServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowStubGatt.class)
public class BeaconHandlerTest {
  private static final String UUID = "0c900860-7e44-9182-186d-5c49ad933f81";
  private static final byte[] UUID_BYTES = BMManager.hexToBytes(UUID);
  /**
   * Saved so that restoreZone can undo tests that change the default zone.
   */
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /**
   * Runs a plan with a 30 s timeout and returns the completion's error, 0 on success.
   */
  private static int write(Peripheral peripheral, List<JSONObject> gatt) {
    Completion done = new Completion();
    peripheral.writeCharacteristics(gatt, Util.SECONDS(30), done);
    return Gatt.await(done);
  }

  private static JSONObject config(Object... keyValues) {
    // Takes alternating keys and values, e.g. config("id", "b-1") gives {"id": "b-1"}.
    return new JSONObject(BMManager.$map(keyValues));
  }

  @Test
  public void swirlHandlerUnlocksThroughTheServerWritesEachProtocolAndRejectsWhatTheBeaconCantTake() throws Exception {
    // beacon b-1 of partner p-1 as the server's seed has it: key 7 and its current lock
    StubGattBeacon.FourXaa device = new StubGattBeacon.FourXaa("25", new byte[6], 7, "key-7-secret",
        Base64.decode("AQIDBAUGBwgJCgsMDQ4PEA==", Base64.DEFAULT));
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:11", device);
    // Wraps the connected peripheral as a scanned Beacon carrying the beacon and partner ids.
    Beacon scanned = Gatt.scanned(config("id", "b-1", "partner", config("id", "p-1")), peripheral);
    Config.Beacon console = new Config.Beacon(config("id", "b-1", "model", "4xaa"));
    BMSwirlBeaconHandler handler = new BMSwirlBeaconHandler();
    JSONObject secureCast = config("broadcast_protocol", "SecureCast", "broadcast_power", "4");
    // The device is still locked, so the write is refused and the plan fails with -108.
    assertEquals(-108, write(peripheral, handler.gattForBeacon(console, "25", secureCast)));
    StubServer server = StubServer.seeded().start();
    API.getInstance(RuntimeEnvironment.getApplication());
    // The API host setting points the API client at the server before the login request.
    Settings.putString(Settings.API_HOST, server.getHost());
    API.Completion login = new API.Completion(); // the app unlocks once logged in
    API.getInstance().makeRequest("https://" + server.getHost() + "/api/login", config("username", "installer", "password", "beacons1", "app_version", "3.5"), login);
    // The login's result is not checked; the login only has to finish before unlocking.
    Gatt.await(login);
    Completion unlocked = new Completion();
    handler.unlockBeacon(scanned, unlocked);
    // Unlocking through the logged-in API succeeds with 0.
    assertEquals(0, Gatt.await(unlocked));
    server.stop();

    assertEquals(0, write(peripheral, handler.gattForBeacon(console, "25", config("broadcast_protocol", "iBeacon",
        "broadcast_power", "-12", "ibeacon_uuid", UUID, "ibeacon_major", "258", "ibeacon_minor", "7"))));
    // The iBeacon protocol is byte 2 in AA11.
    assertArrayEquals(new byte[] {2}, device.value("AA10.AA11"));
    assertArrayEquals(new byte[] {3}, device.value("AA10.AA12"));
    assertArrayEquals(UUID_BYTES, device.value("AA10.AA1C"));
    // Major 258 is 0x0102, stored little-endian as {2, 1}.
    assertArrayEquals(new byte[] {2, 1}, device.value("AA10.AA1D"));

    assertEquals(0, write(peripheral, handler.gattForBeacon(console, "25", config("broadcast_protocol", "Eddystone-UID",
        "broadcast_power", "0", "eddystone_uid", "f86410c4c588a9cec5f1000000000001"))));
    // Eddystone-UID is protocol byte 4; the 32-hex-digit UID is split into a 10-byte namespace in
    // AA28 and a 6-byte instance in AA29.
    assertArrayEquals(new byte[] {4}, device.value("AA10.AA11"));
    assertArrayEquals(BMManager.hexToBytes("f86410c4c588a9cec5f1"), device.value("AA10.AA28"));
    assertArrayEquals(BMManager.hexToBytes("000000000001"), device.value("AA10.AA29"));

    // The same SecureCast settings now carry a sleep window with store hours, which the next
    // checks find as 4-byte values in AA19 and AA17.
    secureCast.put("enable_sleep_window", true).put("store_hours", config("from", "9:00 am", "to", "1:30 pm"));
    assertEquals(0, write(peripheral, handler.gattForBeacon(console, "25", secureCast)));
    assertArrayEquals(new byte[] {1}, device.value("AA10.AA11"));
    assertArrayEquals(BMManager.toBytes(900, 4), device.value("AA10.AA19"));
    assertArrayEquals(BMManager.toBytes(48600, 4), device.value("AA10.AA17"));

    // Power -30 is not one the device takes, so no plan is built and INVALID_CONFIG is returned.
    assertSame(Config.BeaconHandler.INVALID_CONFIG, handler.gattForBeacon(console, "25",
        config("broadcast_protocol", "iBeacon", "broadcast_power", "-30")));
  }

  @Test
  public void accentHandlerAnswersTheChallengeThenWritesIBeacon() throws Exception {
    StubGattBeacon.Ibks device = new StubGattBeacon.Ibks("iBKSPlus12345678901", new byte[16]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:12", device);
    Beacon scanned = Gatt.scanned(new JSONObject(), peripheral);
    BMAccentBeaconHandler handler = new BMAccentBeaconHandler();
    Completion unlocked = new Completion();
    // Unlocking answers the device's challenge; afterwards isLocked is false.
    handler.unlockBeacon(scanned, unlocked);
    assertEquals(0, Gatt.await(unlocked));
    assertFalse(device.isLocked());

    Config.Beacon console = new Config.Beacon(config("model", "iBKSPlus"));
    assertEquals(0, write(peripheral, handler.gattForBeacon(console, "1", config("broadcast_protocol", "iBeacon",
        "broadcast_power", "-4", "ibeacon_uuid", UUID, "ibeacon_major", "1", "ibeacon_minor", "7"))));
    // The expected slot 0 value: 16 UUID bytes, then major 1 and minor 7 as big-endian 2-byte
    // fields at offsets 16-17 and 18-19.
    byte[] slot0 = new byte[20];
    System.arraycopy(UUID_BYTES, 0, slot0, 0, 16);
    slot0[17] = 1;
    slot0[19] = 7;
    assertArrayEquals(slot0, device.value("FA00.FA05#0"));
    // Power -4 is written as a single signed byte.
    assertArrayEquals(new byte[] {-4}, device.value("FA00.FA03#0"));
    // Slot 1 is written as a single zero byte.
    assertArrayEquals(new byte[] {0}, device.value("FA00.FA05#1"));
  }

  @Test
  public void bothHandlersGiveTheBeaconItsLocalTimeInSummerTime() throws Exception {
    TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin"); // one of the two keeps summer time now
    // A zone in summer time makes the test fail if a handler leaves out the daylight offset.
    TimeZone.setDefault(berlin.inDaylightTime(new Date()) ? berlin : TimeZone.getTimeZone("Australia/Sydney"));
    StubGattBeacon.FourXaa fourXaa = new StubGattBeacon.FourXaa("25", new byte[6], 7, null, new byte[4]);
    Completion swirlSet = new Completion();
    new BMSwirlBeaconHandler().setTime(Gatt.scanned(new JSONObject(), Gatt.connect("C0:00:00:00:00:14", fourXaa)),
        (message, error) -> swirlSet.complete(error));
    assertEquals(0, Gatt.await(swirlSet));
    // AA13 holds local wall-clock time counted as seconds as if it were UTC, little-endian, within
    // 5 s.
    assertEquals(LocalDateTime.now().toEpochSecond(ZoneOffset.UTC),
        ByteBuffer.wrap(fourXaa.value("AA10.AA13")).order(ByteOrder.LITTLE_ENDIAN).getInt(), 5);

    StubGattBeacon.Ibks ibks = new StubGattBeacon.Ibks("iBKSPlus12345678901", new byte[16]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:15", ibks);
    Beacon scanned = Gatt.scanned(new JSONObject(), peripheral);
    BMAccentBeaconHandler handler = new BMAccentBeaconHandler();
    Completion unlocked = new Completion(), accentSet = new Completion();
    handler.unlockBeacon(scanned, unlocked);
    assertEquals(0, Gatt.await(unlocked));
    assertEquals(0, write(peripheral, handler.gattForBeacon(new Config.Beacon(config("model", "iBKSPlus")), "1",
        config("broadcast_protocol", "iBeacon", "broadcast_power", "0", "enable_sleep_window", true,
            "store_hours", config("from", "9:00 am", "to", "5:00 pm")))));
    // Writing a plan with a sleep window also sets FF06, checked as minutes since local midnight,
    // within 1.
    assertEquals(LocalTime.now().toSecondOfDay() / 60, minutes(ibks.value("FF00.FF06")), 1);
    // setTime writes the same minute count again on its own.
    handler.setTime(scanned, (message, error) -> accentSet.complete(error));
    assertEquals(0, Gatt.await(accentSet));
    assertEquals(LocalTime.now().toSecondOfDay() / 60, minutes(ibks.value("FF00.FF06")), 1);
  }

  private static int minutes(byte[] littleEndian) {
    // Reads the first two bytes as a signed little-endian short.
    return ByteBuffer.wrap(littleEndian).order(ByteOrder.LITTLE_ENDIAN).getShort();
  }

  @Test
  public void belowFirmware25TheModelsAttributeTableGivesThePlan() throws Exception {
    // Registers a 4xaa model table: each attribute's gatt key and length say where and how wide to
    // write, and values lists the settings accepted.
    BMManager.shared().getConfigModels().put("4xaa", new JSONObject("{attributes: {"
        + "broadcast_protocol: {gatt: {key: 'AA10.AA11', length: 1}, values: {SecureCast: '1', iBeacon: '2'}},"
        + "ibeacon_uuid: {gatt: {key: 'AA10.AA1C'}}, ibeacon_major: {gatt: {key: 'AA10.AA1D', length: 2}},"
        + "threshold: {values: {'-70': '-70 dBm'}}}}"));
    // Firmware "24" is used for both the device and the plan, so the table decides what is
    // written.
    StubGattBeacon.FourXaa device = new StubGattBeacon.FourXaa("24", new byte[6], 7, null, new byte[4]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:13", device);
    Config.Beacon console = new Config.Beacon(config("model", "4xaa"));
    BMSwirlBeaconHandler handler = new BMSwirlBeaconHandler();

    assertEquals(0, write(peripheral, handler.gattForBeacon(console, "24", config("broadcast_protocol", "iBeacon",
        "ibeacon_uuid", UUID, "ibeacon_major", "258", "threshold", "-70"))));
    assertArrayEquals(new byte[] {2}, device.value("AA10.AA11"));
    assertArrayEquals(UUID_BYTES, device.value("AA10.AA1C"));
    // Major 258 again becomes {2, 1} through the table's 2-byte length.
    assertArrayEquals(new byte[] {2, 1}, device.value("AA10.AA1D"));
    // Eddystone-URL is not among the table's protocol values, so INVALID_CONFIG is returned.
    assertSame(Config.BeaconHandler.INVALID_CONFIG, handler.gattForBeacon(console, "24", config("broadcast_protocol", "Eddystone-URL")));
  }
}
