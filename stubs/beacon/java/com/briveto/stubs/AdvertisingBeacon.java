/*
 * Stand-in for a Bluetooth LE beacon, a device that can't be had here: while started it advertises
 * its packet every interval to the scans running on Robolectric's Bluetooth LE scanner shadow,
 * the way the radio would report it to the app. Following a GATT beacon, it advertises the identity
 * written to that beacon once it holds one.
 */
package com.briveto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class AdvertisingBeacon {
  private final String address;
  private final byte[] packet;
  private final Handler radio = new Handler(Looper.getMainLooper());
  private ScheduledExecutorService clock;
  private volatile int rssi;
  private StubGattBeacon gatt;

  public AdvertisingBeacon(String address, byte[] packet) {
    this.address = address;
    this.packet = packet;
  }

  /** An iBeacon: Apple's manufacturer data with UUID, major, minor and measured power. */
  public static AdvertisingBeacon iBeacon(String address, String uuid, int major, int minor, int power) {
    return new AdvertisingBeacon(address, iBeacon(UUID.fromString(uuid), major, minor, power));
  }

  static byte[] iBeacon(UUID u, int major, int minor, int power) {
    ByteBuffer b = ByteBuffer.allocate(30);
    b.put(new byte[] {2, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
    b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
    b.putShort((short) major).putShort((short) minor).put((byte) power);
    return b.array();
  }

  /** An Eddystone-UID frame: 10-byte namespace and 6-byte instance in service data of 0xFEAA. */
  public static AdvertisingBeacon eddystoneUid(String address, byte[] namespace, byte[] instance, int txPower) {
    return new AdvertisingBeacon(address, eddystoneUid(namespace, instance, txPower));
  }

  static byte[] eddystoneUid(byte[] namespace, byte[] instance, int txPower) {
    ByteBuffer b = ByteBuffer.allocate(31);
    b.put(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xaa, (byte) 0xfe, 0x17, 0x16, (byte) 0xaa, (byte) 0xfe, 0x00, (byte) txPower});
    b.put(namespace, 0, 10).put(instance, 0, 6).put(new byte[] {0, 0});
    return b.array();
  }

  /** The beacon's radio: once the GATT beacon holds an identity written to it, that is what it advertises. */
  public AdvertisingBeacon of(StubGattBeacon gatt) {
    this.gatt = gatt;
    return this;
  }

  /** Advertises every intervalMs of real time, heard at the given signal strength. */
  public synchronized AdvertisingBeacon start(int rssi, long intervalMs) {
    this.rssi = rssi;
    if (clock == null) {
      clock = Executors.newSingleThreadScheduledExecutor();
      clock.scheduleAtFixedRate(() -> radio.post(this::advertise), 0, intervalMs, TimeUnit.MILLISECONDS);
    }
    return this;
  }

  public synchronized void stop() {
    if (clock != null) {
      clock.shutdownNow();
      clock = null;
    }
    radio.removeCallbacksAndMessages(null);
  }

  /** One advertisement, heard by each running scan whose filters let it through (none: all). */
  private void advertise() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled())
      return;
    byte[] written = gatt != null ? gatt.advertisement() : null;
    BluetoothDevice device = adapter.getRemoteDevice(address);
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(written != null ? written : packet), rssi, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      boolean heard = scan.scanFilters().isEmpty();
      for (ScanFilter filter : scan.scanFilters())
        heard |= filter.matches(result);
      // Scan settings are ignored: every match goes to onScanResult as CALLBACK_TYPE_ALL_MATCHES,
      // where Android would honour a first-match callback type, or a report delay by batching
      // results.
      if (heard && scan.scanCallback() != null)
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }
}
