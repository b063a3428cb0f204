/*
 * Stand-in for the phone the host app runs on: Robolectric's shadows set up as a device with
 * Bluetooth LE on, network and passive location on, and the permissions the SDK asks for granted.
 */
package com.briveto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

public class Phone {
  private final Application app;

  public Phone(Application app) {
    this.app = app;
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_WIFI_STATE);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
  }

  /** A fix from the network provider, reported to whoever asked for location updates. */
  public void locate(double latitude, double longitude) {
    Location fix = new Location(LocationManager.NETWORK_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(30);
    // No elapsed-realtime stamp is set, so the fix carries 0 there, where Android's providers
    // stamp every fix with both clocks.
    fix.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /** Connects to a Wi-Fi network; a null BSSID disconnects. */
  public void connectWifi(String bssid, String ssid) {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setBSSID(bssid);
    if (ssid != null) shadowOf(info).setSSID("\"" + ssid + "\"");
    shadowOf(info).setRssi(-50);
    shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
  }
}
