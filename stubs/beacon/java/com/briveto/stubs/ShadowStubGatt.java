/*
 * Stand-in for the radio link to a beacon's GATT server, which can't be had here: Robolectric's
 * BluetoothGatt shadow, extended so that a connection to a device with a StubGattBeacon attached
 * discovers, reads and writes that beacon, with its statuses, and calls back later on the main
 * looper as a radio would. Register it with @Config(shadows = ShadowStubGatt.class).
 */
package com.briveto.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowStubGatt extends ShadowBluetoothGatt {
  private final Handler radio = new Handler(Looper.getMainLooper());
  private StubGattBeacon beacon;
  private BluetoothGatt gatt;
  private boolean discovered;

  /** The beacon answers this connection; it reports connected once the radio gets to it, or, out of range, fails with status 133. */
  void attach(StubGattBeacon beacon, BluetoothGatt gatt) {
    this.beacon = beacon;
    this.gatt = gatt;
    boolean inRange = beacon.link(this);
    radio.post(() -> getGattCallback().onConnectionStateChange(gatt, inRange ? BluetoothGatt.GATT_SUCCESS : 133,
        inRange ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
  }

  /** The beacon went out of range: an open link drops with status 8 (connection timeout). */
  void drop() {
    if (!isClosed())
      radio.post(() -> getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
  }

  @Implementation
  @Override
  protected void disconnect() {
    if (beacon == null) {
      super.disconnect();
      return;
    }
    radio.post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
  }

  @Implementation
  @Override
  protected boolean discoverServices() {
    if (beacon == null)
      return super.discoverServices();
    if (beacon.discoveryRefused())
      return false;
    discovered = true;
    radio.post(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    return true;
  }

  /** Notifications are switched for any characteristic (nothing is notified). */
  @Implementation
  @Override
  protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
    return beacon != null || super.setCharacteristicNotification(characteristic, enable);
  }

  @Implementation
  @Override
  protected List<BluetoothGattService> getServices() {
    if (beacon == null)
      return super.getServices();
    return discovered ? beacon.services() : new ArrayList<>();
  }

  @Implementation
  @Override
  protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (beacon == null)
      return super.readCharacteristic(characteristic);
    StubGattBeacon device = beacon;
    radio.post(() -> {
      byte[] value = device.read(characteristic);
      int status = value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED;
      if (value != null)
        characteristic.setValue(value);
      getGattCallback().onCharacteristicRead(gatt, characteristic, status);
    });
    // Always true: Android returns false at once for a characteristic without the read property,
    // or while another request is pending; here that refusal comes as GATT_READ_NOT_PERMITTED in
    // the callback.
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (beacon == null)
      return super.writeCharacteristic(characteristic);
    StubGattBeacon device = beacon;
    byte[] value = characteristic.getValue().clone();
    radio.post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, device.write(characteristic, value)));
    // Always true, with any number of requests in flight; Android returns false for a
    // characteristic that cannot be written, or while another request is pending.
    return true;
  }
}
