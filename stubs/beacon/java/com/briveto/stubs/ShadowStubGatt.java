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

  /** The beacon answers this connection; it reports connected once the radio gets to it. */
  void attach(StubGattBeacon beacon, BluetoothGatt gatt) {
    this.beacon = beacon;
    this.gatt = gatt;
    radio.post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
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
    discovered = true;
    radio.post(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    return true;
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
    return true;
  }
}
