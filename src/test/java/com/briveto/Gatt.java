/*
 * Test helpers that connect a Peripheral to a Robolectric Bluetooth device with a beacon attached,
 * wrap it as a scanned Beacon, and wait for a Completion. connect blocks through await, which
 * idles the main looper so queued work can run.
 */
package com.briveto;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.briveto.stubs.StubGattBeacon;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: a peripheral on a stand-in beacon, and waiting for a completion. */
public class Gatt {
  /** The peripheral of a device with the beacon attached, connected, discovered and read. */
  public static Peripheral connect(String mac, StubGattBeacon beacon) {
    Settings.init(RuntimeEnvironment.getApplication(), Device.getVendorIdentifier()); // as Swirl does
    // The permission grant and the enabled adapter are both set before any device is fetched or
    // connected.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(mac);
    // The beacon is attached before the Peripheral is built, so it is in place for the connect,
    // discovery and reads.
    beacon.attach(device);
    Peripheral peripheral = new Peripheral(RuntimeEnvironment.getApplication(), device);
    Completion done = new Completion();
    peripheral.connectDiscoverAndReadCharacteristics(false, false, Util.SECONDS(10), MainLoop.getExecutor(), done);
    // An error of 0 means success; any other value, or a timeout in await, fails the test.
    assertTrue(await(done) == 0);
    return peripheral;
  }

  /** A beacon as the scanner hands it on: server properties and the device's peripheral. */
  public static Beacon scanned(JSONObject properties, final Peripheral peripheral) {
    return new Beacon(properties) {
      @Override
      public Peripheral getPeripheral() { return peripheral; }
    };
  }

  /** Runs the main looper until the completion has run (up to 10 s); gives its error. */
  public static int await(Completion completion) {
    // Ten-second deadline; each pass runs the queued main-looper tasks, then yields so other
    // threads can progress.
    long end = System.currentTimeMillis() + 10000;
    while (!completion.isComplete() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
    assertTrue("completion ran", completion.isComplete());
    return completion.getError();
  }
}
