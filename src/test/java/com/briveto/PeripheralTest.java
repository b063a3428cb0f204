/*
 * Exercises Peripheral against StubGattBeacon devices reached through Gatt.connect. Gatt.connect
 * returns a peripheral whose characteristic values can be read at once. Writes go through
 * writeCharacteristics with a Completion, and Gatt.await turns that Completion into an error code,
 * 0 on success. Each entry marked verify is read back and compared after it is written. The tests
 * cover reads, verified writes, failed steps reported as error codes, notification switching
 * through the 2902 descriptor, refused discovery and a link the device ends.
 */
package com.briveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.briveto.stubs.ShadowStubGatt;
import com.briveto.stubs.StubGattBeacon;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGatt.class)
public class PeripheralTest {
  /**
   * Builds one write-plan entry: the key as "service.characteristic", the value as hex, and verify
   * set so that a read-back mismatch fails the step.
   */
  private static JSONObject entry(String key, String hex) throws Exception {
    return new JSONObject().put("key", key).put("value", hex).put("verify", true);
  }

  @Test
  public void readsEveryCharacteristicThenWritesAndVerifies() throws Exception {
    StubGattBeacon beacon = new StubGattBeacon.FourXaa("25", new byte[] {1, 2, 3, 4, 5, 6}, 7, null, new byte[4]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:01", beacon);
    assertEquals("4xaa", peripheral.getCharacteristic("180a.2a24").getStringValue(0));
    // The device's third constructor argument, 7, is what AA1B holds, read here as a short.
    assertEquals(7, peripheral.getShortValue("AA10.AA1B"));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, peripheral.getValue("AA10.AA23"));

    Completion written = new Completion();
    // Hex "3412" becomes the bytes 0x34 then 0x12, written in that order without swapping, as the
    // device value checked next shows.
    peripheral.writeCharacteristics(Arrays.asList(entry("AA10.AA11", "02"), entry("AA10.AA1D", "3412")), Util.SECONDS(10), written);
    assertEquals(0, Gatt.await(written));
    assertArrayEquals(new byte[] {0x34, 0x12}, beacon.value("AA10.AA1D"));

    // the beacon clamps power ordinals at 12, so 20 reads back as 12
    Completion clamped = new Completion();
    // Hex "14" is 20; the verifying read-back sees the clamped 12, so the completion reports -13
    // instead of 0.
    peripheral.writeCharacteristics(Arrays.asList(entry("AA10.AA12", "14")), Util.SECONDS(10), clamped);
    assertEquals(-13, Gatt.await(clamped));
  }

  @Test
  public void failedStepsReachTheCallerAndNotificationsTurnOff() throws Exception {
    StubGattBeacon beacon = new StubGattBeacon.FourXaa("25", new byte[6], 7, null, new byte[4]) {
      @Override
      protected byte[] onRead(String key) { return key.equals("AA10.AA12") ? null : super.onRead(key); }
    };
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:02", beacon);
    Completion read = new Completion();
    peripheral.readCharacteristics(new String[] {"AA10.AA12", "AA10.AA1D"}, Util.SECONDS(10), read);
    // The failed first key decides the result of the whole batch.
    assertEquals(Peripheral.ERROR_GATT_READ_NOT_PERMITTED, Gatt.await(read));
    Completion written = new Completion();
    // FFFF is not a characteristic the device offers, so the plan fails with -2.
    peripheral.writeCharacteristics(Arrays.asList(entry("AA10.FFFF", "01")), Util.SECONDS(10), written);
    assertEquals(-2, Gatt.await(written));

    BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic("AA10.AA11");
    // 2902 is the Client Characteristic Configuration descriptor; once added, each
    // setCharacteristicNotification call writes it.
    BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(Peripheral.BTUUID("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
    characteristic.addDescriptor(configuration);
    for (boolean enabled : new boolean[] {true, false}) {
      Completion switched = new Completion();
      peripheral.setCharacteristicNotification(characteristic, enabled, new Completion(), switched);
      assertEquals(0, Gatt.await(switched));
    }
    // After enabling and then disabling, the descriptor holds the disable value from the last
    // write.
    assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, configuration.getValue());

    // From here on the device refuses discovery, so discover completes with ERROR_GATT_ERROR.
    beacon.refuseDiscovery();
    Completion discovered = new Completion();
    peripheral.discover(false, true, Util.SECONDS(10), discovered);
    assertEquals(Peripheral.ERROR_GATT_ERROR, Gatt.await(discovered));
  }

  @Test
  public void aLinkThatEndsClosesItsClient() {
    StubGattBeacon beacon = new StubGattBeacon.FourXaa("25", new byte[6], 7, null, new byte[4]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:03", beacon);
    beacon.leave();
    // Idling the main looper delivers the disconnect callback posted there when the link ends.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(peripheral.isDisconnected() && beacon.clientsClosed());
    Completion failed = new Completion();
    peripheral.connect(Util.SECONDS(10), MainLoop.getExecutor(), failed);
    // Connecting again fails with -233, and the next check confirms that the attempt left no
    // client open.
    assertEquals(-233, Gatt.await(failed));
    assertTrue(beacon.clientsClosed());
  }
}
