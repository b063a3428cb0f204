/*
 * Stand-in for a configurable beacon's GATT server, a device that can't be had here. It offers
 * services and characteristics named "SSSS.CCCC" (16-bit service and characteristic), keeps what is
 * written and answers reads from it, and refuses writes while locked, except those that unlock it.
 * Two kinds: a "4xaa" beacon, unlocked by a lock value computed from its key, and an iBKS beacon,
 * unlocked by an AES challenge. fail() gives it a fault that refuses every write until
 * powerCycle(); leave() takes it out of range; refuseDiscovery() has the phone turn down service
 * discovery. attach() it to the BluetoothDevice the app connects to (the one a
 * ScanResult carries, or adapter.getRemoteDevice(mac)); connections then go through ShadowStubGatt.
 * An AdvertisingBeacon of() it advertises the identity written to it.
 */
package com.briveto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;

public class StubGattBeacon {
  static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
  static final int RW = R | BluetoothGattCharacteristic.PROPERTY_WRITE;

  private final List<BluetoothGattService> services = new ArrayList<>();
  private final Map<BluetoothGattCharacteristic, String> keys = new HashMap<>();
  private final Map<String, byte[]> values = new HashMap<>();
  private final Map<String, String> slotOf = new HashMap<>();
  private final Map<String, Integer> ceilings = new HashMap<>();
  protected boolean locked;
  private int fault = BluetoothGatt.GATT_SUCCESS;
  private final List<ShadowStubGatt> links = new ArrayList<>();
  private boolean gone;
  private boolean refuseDiscovery;

  /** A characteristic with its first value; a key "S.C" adds service S if it is new. */
  protected void add(String key, int properties, byte[] value) {
    String[] parts = key.split("\\.");
    BluetoothGattService service = null;
    for (BluetoothGattService s : services)
      if (s.getUuid().equals(uuid(parts[0])))
        service = s;
    if (service == null)
      services.add(service = new BluetoothGattService(uuid(parts[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY));
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(parts[1]), properties, 0);
    service.addCharacteristic(c);
    keys.put(c, key);
    values.put(key, value);
  }

  /** These characteristics hold one value per slot, the slot being the value of selector. */
  protected void slotted(String selector, String... slottedKeys) {
    for (String key : slottedKeys)
      slotOf.put(key, selector);
  }

  /** A one-byte setting whose device clamps values above max. */
  protected void ceiling(String key, int max) {
    ceilings.put(key, max);
  }

  private static UUID uuid(String short16) {
    return UUID.fromString("0000" + short16.toLowerCase() + "-0000-1000-8000-00805f9b34fb");
  }

  private String stored(String key) {
    String selector = slotOf.get(key);
    return selector == null ? key : key + "#" + values.get(selector)[0];
  }

  /** What the beacon holds under a key, as "SSSS.CCCC" or, for a slot, "SSSS.CCCC#slot". */
  public byte[] value(String key) {
    byte[] value = values.get(key.contains("#") ? key : stored(key));
    return value != null ? value : new byte[0];
  }

  protected void set(String key, byte[] value) {
    values.put(stored(key), value);
  }

  public boolean isLocked() {
    return locked;
  }

  /** A device fault, such as failing flash: every write answers status, the link staying up, until powerCycle(). */
  public void fail(int status) {
    fault = status;
  }

  /** Batteries out and back in: the fault clears. */
  public void powerCycle() {
    fault = BluetoothGatt.GATT_SUCCESS;
  }

  /** Out of range: the link drops, and connections fail from then on. */
  public void leave() {
    gone = true;
    for (ShadowStubGatt link : links)
      link.drop();
  }

  /** Whether the app has closed every GATT client it opened to this beacon. */
  public boolean clientsClosed() {
    for (ShadowStubGatt link : links)
      if (!link.isClosed())
        return false;
    return true;
  }

  /** The phone's Bluetooth stack turns down service discovery requests for it (as when busy). */
  public void refuseDiscovery() {
    refuseDiscovery = true;
  }

  boolean link(ShadowStubGatt link) {
    links.add(link);
    return !gone;
  }

  boolean discoveryRefused() {
    return refuseDiscovery;
  }

  /** Connections to this device reach this beacon from now on. */
  public StubGattBeacon attach(BluetoothDevice device) {
    shadowOf(device).setGattConnectionInterceptor(gatt -> ((ShadowStubGatt) Shadow.extract(gatt)).attach(this, gatt));
    return this;
  }

  /** The advertisement of the identity written to it, or null while it holds none. */
  byte[] advertisement() {
    return null;
  }

  List<BluetoothGattService> services() {
    return services;
  }

  byte[] read(BluetoothGattCharacteristic c) {
    return (c.getProperties() & R) != 0 ? onRead(keys.get(c)) : null;
  }

  int write(BluetoothGattCharacteristic c, byte[] value) {
    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)
      return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    if (fault != BluetoothGatt.GATT_SUCCESS)
      return fault;
    return onWrite(keys.get(c), value);
  }

  protected byte[] onRead(String key) {
    return value(key);
  }

  /** Stores the value (clamped where the device clamps) unless locked. */
  protected int onWrite(String key, byte[] value) {
    if (locked)
      return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
    Integer max = ceilings.get(key);
    if (max != null && value.length == 1 && (value[0] & 0xff) > max)
      value = new byte[] {(byte) (int) max};
    set(key, value);
    return BluetoothGatt.GATT_SUCCESS;
  }

  static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A "4xaa" beacon. While locked (AA10.AA3B = 1), it takes as AA10.AA22 only the next lock:
   * HMAC-SHA256 of the current lock under the secret of its key (id in AA10.AA1B), cut to the
   * lock's length; without a secret it is never locked. Settings are in service AA10; AA10.AA12
   * and .AA3E (power ordinals) stop at 12.
   */
  public static class FourXaa extends StubGattBeacon {
    private final String secret;

    public FourXaa(String firmware, byte[] address, int keyId, String secret, byte[] lock) {
      this.secret = secret;
      locked = secret != null;
      add("180A.2A24", R, text("4xaa"));
      add("180A.2A26", R, text(firmware));
      add("AA10.AA23", R, address);
      add("AA10.AA3B", R, new byte[] {(byte) (locked ? 1 : 0)});
      add("AA10.AA1B", R, new byte[] {(byte) keyId, (byte) (keyId >> 8)});
      add("AA10.AA22", RW, lock);
      for (String c : "AA11 AA12 AA3E".split(" "))
        add("AA10." + c, RW, new byte[1]);
      for (String c : "AA1D AA1E".split(" "))
        add("AA10." + c, RW, new byte[2]);
      for (String c : "AA13 AA14 AA15 AA16 AA17 AA18 AA19 AA3D AA2C AA2D".split(" "))
        add("AA10." + c, RW, new byte[4]);
      for (String c : "AA2E AA2F AA29".split(" "))
        add("AA10." + c, RW, new byte[6]);
      add("AA10.AA28", RW, new byte[10]);
      add("AA10.AA1C", RW, new byte[16]);
      add("AA10.AA2B", RW, new byte[16]);
      add("AA10.AA40", RW, new byte[1]);
      ceiling("AA10.AA12", 12);
      ceiling("AA10.AA3E", 12);
    }

    /** AA10.AA11 2: iBeacon of AA1C (UUID), AA1D and AA1E (major and minor, little-endian); 4: Eddystone-UID of AA28 and AA29. */
    @Override
    byte[] advertisement() {
      if (value("AA10.AA11")[0] == 2) {
        ByteBuffer id = ByteBuffer.wrap(value("AA10.AA1C"));
        return AdvertisingBeacon.iBeacon(new UUID(id.getLong(), id.getLong()), number("AA10.AA1D"), number("AA10.AA1E"), -59);
      }
      return value("AA10.AA11")[0] == 4 ? AdvertisingBeacon.eddystoneUid(value("AA10.AA28"), value("AA10.AA29"), -20) : null;
    }

    private int number(String key) {
      return ByteBuffer.wrap(value(key)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
    }

    @Override
    protected int onWrite(String key, byte[] value) {
      if (locked && key.equals("AA10.AA22")) {
        try {
          Mac mac = Mac.getInstance("HmacSHA256");
          mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
          byte[] lock = value(key);
          if (!Arrays.equals(value, Arrays.copyOf(mac.doFinal(lock), lock.length)))
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        locked = false;
        set("AA10.AA3B", new byte[] {0});
      }
      return super.onWrite(key, value);
    }
  }

  /**
   * An iBKS beacon. Locked (7500.7506 = 0), it takes only 7500.7507: reading it gives a new
   * 16-byte challenge, and writing AES-128-ECB(challenge, lock key) unlocks it. Unlocked, writing
   * {0} to 7500.7506 locks it, and {0} + AES(new key, under the old key) also sets a new key.
   * Slots: 7500.7502 selects the Eddystone slot and FA00.FA01 the iBeacon slot.
   */
  public static class Ibks extends StubGattBeacon {
    private final SecureRandom random = new SecureRandom();
    private byte[] key;

    /** deviceSerial: model followed by the 11-character serial, as 180A.2A25 gives it. */
    public Ibks(String deviceSerial, byte[] key) {
      this.key = key;
      locked = true;
      add("180A.2A25", R, text(deviceSerial));
      add("7500.7502", RW, new byte[1]);
      for (String c : "7503 7504 7505 750A 750C".split(" "))
        add("7500." + c, RW, new byte[1]);
      add("7500.7506", RW, new byte[] {0});
      add("7500.7507", RW, new byte[16]);
      for (String c : "FA01 FA02 FA03 FA04 FA05 FA06".split(" "))
        add("FA00." + c, RW, new byte[1]);
      for (String c : "FF01 FF06 FF07 FF08".split(" "))
        add("FF00." + c, RW, new byte[1]);
      slotted("7500.7502", "7500.7503", "7500.7504", "7500.7505", "7500.750A");
      slotted("FA00.FA01", "FA00.FA02", "FA00.FA03", "FA00.FA04", "FA00.FA05", "FA00.FA06");
    }

    @Override
    protected byte[] onRead(String key) {
      if (key.equals("7500.7507")) {
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        set(key, challenge);
      }
      return super.onRead(key);
    }

    @Override
    protected int onWrite(String key, byte[] value) {
      if (key.equals("7500.7507")) {
        if (!Arrays.equals(value, aes(Cipher.ENCRYPT_MODE, value(key), this.key)))
          return BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION;
        locked = false;
        set("7500.7506", new byte[] {1});
        return BluetoothGatt.GATT_SUCCESS;
      }
      if (!locked && key.equals("7500.7506") && value.length > 0 && value[0] == 0) {
        if (value.length == 17)
          this.key = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(value, 1, 17), this.key);
        else if (value.length != 1)
          return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
        locked = true;
        set(key, new byte[] {0});
        return BluetoothGatt.GATT_SUCCESS;
      }
      return super.onWrite(key, value);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
      try {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
