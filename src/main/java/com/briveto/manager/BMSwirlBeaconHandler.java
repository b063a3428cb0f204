/*
 * Turns a beacon configuration JSON into an ordered list of GATT write entries for the 4xaa model,
 * and also handles unlocking, clock setting, firmware reads and the creation body for that model.
 * gattForBeacon builds the values lookup table the first time it runs. It then resets gatt, stores
 * the caller's json in config and runs the private map helpers in a fixed order. Each helper reads
 * a setting from config, finds its key and byte length in values, and appends an entry to gatt.
 * The helpers therefore depend on gattForBeacon having set those three fields first. unlockBeacon
 * and setTime each chain device writes or a server request through completion callbacks.
 */
package com.briveto.manager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.briveto.API;
import com.briveto.Beacon;
import com.briveto.Completion;
import com.briveto.Config;
import com.briveto.Peripheral;
import com.briveto.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

import static com.briveto.manager.BMManager.$map;

/**
 * Only the 4xaa model at firmware version 25 or later takes the custom conversion in
 * gattForBeacon; other beacons use the base handler's behaviour.
 */
public class BMSwirlBeaconHandler extends Config.BeaconHandler {

    /**
     * Identifiers in the same dotted form that Peripheral lookups take and that the values table
     * stores as gatt keys.
     */
    private final static String GATT_TIME = "AA10.AA13";
    private final static String GATT_DST = "AA10.AA40";
    private final static String GATT_LOCK = "AA10.AA22";
    private final static String GATT_KEY_ID = "AA10.AA1B";
    private final static String GATT_LOCKED = "AA10.AA3B";
    private final static String GATT_DEVICE_MODEL = "180A.2A24";
    private final static String GATT_DEVICE_FIRMWARE = "180A.2A26";
    private final static String GATT_FIXED_ADDRESS = "AA10.AA23";

    /**
     * Output list, rebuilt on each conversion; helpers append to it, so the order of helper calls
     * becomes the order of entries.
     */
    private List<JSONObject>gatt;
    /**
     * The json passed to the latest gattForBeacon call; every map helper reads its source value
     * from here.
     */
    private JSONObject config;
    /**
     * Lookup table built once per instance and then reused. It maps each config name to its gatt
     * key, its byte length and, for ordinal settings, a label-to-code table.
     */
    private JSONObject values;

    /**
     * Completes with 0 at once when no unlock is needed. Otherwise it sends the key id and the
     * current lock bytes (Base64, no line wraps) to the server's unlock endpoint, then writes the
     * lock bytes from the response back to the device.
     */
    @Override
    public void unlockBeacon(Beacon beacon, Completion completion) {
        final Peripheral peripheral = beacon.getPeripheral();
        // A missing locked flag is treated like an unlocked device, so no request is made.
        if (peripheral.getCharacteristic(GATT_LOCKED) == null ||
                peripheral.getByteValue(GATT_LOCKED) == 0) {
            completion.complete(0);
            return;
        }
        final short key = peripheral.getShortValue(GATT_KEY_ID);
        final byte[] current_lock = peripheral.getValue(GATT_LOCK);
        Uri.Builder builder = new Uri.Builder().scheme("https").
                encodedAuthority(API.getInstance().getAPIHost()).
                appendEncodedPath(String.format("api/%s/unlock", beacon.getIdentifier())).
                appendQueryParameter("partner_id", beacon.getPartner().getIdentifier()).
                appendQueryParameter("lock", Base64.encodeToString(current_lock, Base64.NO_WRAP)).
                appendQueryParameter("key", Integer.toString(key));
        API.getInstance().makeRequest(builder.build().toString(), null, new API.Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                // A request error ends the flow and is passed on unchanged; nothing is written to
                // the device.
                if (error != 0) {
                    completion.complete(error);
                    return;
                }
                byte[] lock = Base64.decode(response.optString("lock", ""), Base64.DEFAULT);
                // The result of the write, within a 10 second limit, becomes the result of the
                // unlock.
                peripheral.writeCharacteristic(GATT_LOCK, lock, Util.SECONDS(10), completion);
            }
        });
    }

    /**
     * Returns null when the model string does not contain "4xaa" in any letter case. Otherwise the
     * fixed-address bytes, as hex, serve as both the serial number and the MAC address.
     */
    @Override
    public JSONObject bodyForCreateBeacon(Beacon beacon) {
        Peripheral peripheral = beacon.getPeripheral();
        BluetoothGattCharacteristic m = peripheral.getCharacteristic(GATT_DEVICE_MODEL);
        String model = m.getStringValue(0);
        if (model.toLowerCase().contains("4xaa") == false) {
            return null;
        }
        String mac = Util.toHexString(peripheral.getCharacteristic(GATT_FIXED_ADDRESS).getValue());
        JSONObject json = new JSONObject();
        Util.jsonPut(json, "model", "4xaa");
        Util.jsonPut(json, "serial_number", mac);
        Util.jsonPut(json, "mac_address", mac);
        return json;
    }
    public void setTime(final Beacon beacon, final BMManager.ErrorCompletion completion) {
        // Example: UTC millis 1,000,000,000,000 with an offset of +3,600,000 gives
        // (1,000,000,000,000 + 3,600,000) / 1000 = 1,000,003,600 seconds.
        final TimeZone zone = TimeZone.getDefault();
        // Adds the zone's offset at this instant (daylight saving included) to UTC milliseconds
        // before converting to seconds. The result is then cut to an int and written as 4 bytes.
        final long seconds = (System.currentTimeMillis() + zone.getOffset(System.currentTimeMillis())) / 1000;
        final byte[] bytes = BMManager.toBytes((int) seconds, 4);
        // useDaylightTime reports whether the zone has daylight saving rules at all, and that
        // gives a single byte of 1 or 0.
        final byte[] dstBytes = BMManager.toBytes(zone.useDaylightTime() ? 1 : 0, 1);
        final Peripheral peripheral = beacon.getPeripheral();
        peripheral.writeCharacteristic(GATT_TIME, bytes, Util.SECONDS(10), new Completion() {
            @Override
            public void completion(int error) {
                // A failed time write stops the chain, so the DST byte is written only after the
                // time write succeeds.
                if (error != 0) {
                    completion.run(null, error);
                    return;
                }
                // Devices without the DST characteristic finish with success after the time write
                // alone.
                if (peripheral.getCharacteristic(GATT_DST) == null) {
                    completion.run(null, 0);
                    return;
                }

                Log.d("TEST", "SWIRL setTime - DST: bytes=" + Arrays.toString(dstBytes));
                peripheral.writeCharacteristic(GATT_DST, dstBytes, Util.SECONDS(10), new Completion() {
                    @Override
                    public void completion(int error) {
                        Log.d("TEST", "SWIRL setTime - DST: error=" + error);
                        completion.run(null, error);
                    }
                });
            }
        });
    }

    /**
     * Returns null when the firmware characteristic is absent; otherwise reads its string from
     * offset 0.
     */
    public String readFirmwareVersion(Beacon beacon) {
        Peripheral p = beacon.getPeripheral();
        BluetoothGattCharacteristic c = p.getCharacteristic(GATT_DEVICE_FIRMWARE);
        return (c == null ? null : c.getStringValue(0));
    }

    /**
     * Other models, or versions that parse below 25, fall back to the base conversion.
     * INVALID_CONFIG is returned when an ordinal setting has no matching code.
     */
    @Override
    public List<JSONObject> gattForBeacon(Config.Beacon beacon, String version, JSONObject json) {
        String model = beacon.getModel();
        if (model.equalsIgnoreCase("4xaa") == false) {
            return super.gattForBeacon(beacon, version, json);
        }
        if (BMManager.parseInt(version) < 25) {
            return super.gattForBeacon(beacon, version, json);
        }

        /*
         * key map - map config keys to gatt keys and values
         */

        if (values == null) {
            // Ordinal entries map config labels to device codes; for example, broadcast_power
            // "-21" becomes code 0 and "5" becomes code 12. Entries without a length are only
            // written through mapUUID or as raw byte arrays, so they never need one.
            values = new JSONObject(BMManager.$map(

                    "broadcast_protocol",
                        $map("gatt", $map("key", "AA10.AA11", "length", 1),
                                "values", $map(
                                "SecureCast", "1",
                                "iBeacon", "2",
                                "Eddystone-UID", "4",
                                "Eddystone-URL", "5",
                                "Eddystone-EID", "6")),
                    "broadcast_power",
                        $map("gatt", $map("key", "AA10.AA12", "length", 1),
                                "values", $map(
                                "-21", "0",
                                "-18", "1",
                                "-15", "2",
                                "-12", "3",
                                "-9", "4",
                                "-6", "5",
                                "-3", "6",
                                "0", "7",
                                "1", "8",
                                "2", "9",
                                "3", "10",
                                "4", "11",
                                "5", "12")),
                    "admin_power",
                        $map("gatt", $map("key", "AA10.AA3E", "length", 1),
                                "values", $map(
                                "-21", "0",
                                "-18", "1",
                                "-15", "2",
                                "-12", "3",
                                "-9", "4",
                                "-6", "5",
                                "-3", "6",
                                "0", "7",
                                "1", "8",
                                "2", "9",
                                "3", "10",
                                "4", "11",
                                "5", "12")),
                    "ibeacon_uuid",
                        $map("gatt", $map("key", "AA10.AA1C")),
                    "ibeacon_major",
                        $map("gatt", $map("key", "AA10.AA1D", "length", 2)),
                    "ibeacon_minor",
                        $map("gatt", $map("key", "AA10.AA1E", "length", 2)),
                    "eddystone_namespace",
                        $map("gatt", $map("key", "AA10.AA28")),
                    "eddystone_instance",
                        $map("gatt", $map("key", "AA10.AA29")),
                    "advertise_interval",
                        $map("gatt", $map("key", "AA10.AA18", "length", 4)),
                    "rotate_address_interval",
                        $map("gatt", $map("key", "AA10.AA19", "length", 4)),
                    "rotate_advertisement_interval",
                        $map("gatt", $map("key", "AA10.AA3D", "length", 4)),
                    "admin_on",
                        $map("gatt", $map("key", "AA10.AA14", "length", 4)),
                    "admin_off",
                        $map("gatt", $map("key", "AA10.AA15", "length", 4)),
                    "advertise_on",
                        $map("gatt", $map("key", "AA10.AA16", "length", 4)),
                    "advertise_off",
                        $map("gatt", $map("key", "AA10.AA17", "length", 4)),
                    "mac_prefix",
                        $map("gatt", $map("key", "AA10.AA2E", "length", 6)),
                    "mac_mask",
                        $map("gatt", $map("key", "AA10.AA2F", "length", 6)),
                    "ios_restart_uuid",
                        $map("gatt", $map("key", "AA10.AA2B")),
                    "ios_restart_interval",
                        $map("gatt", $map("key", "AA10.AA2C", "length", 4)),
                    "ios_restart_duration",
                        $map("gatt", $map("key", "AA10.AA2D", "length", 4))

            ));

        }

        // Replaced on each call so entries from an earlier conversion are not carried over; 30 is
        // only the starting capacity.
        gatt = new ArrayList<JSONObject>(30);
        // The caller's object is kept by reference, so the admin_power default set below also
        // changes the caller's json.
        config = json;

        // The default label "2" must be a key of the admin_power table, where it maps to code 9.
        if (json.opt("admin_power") == null) {
            Util.jsonPut(json, "admin_power", "2");
        }

        // Entries appended before a failed lookup stay in gatt, but the caller receives only
        // INVALID_CONFIG.
        if (mapOrdinal("broadcast_protocol") == false) { return INVALID_CONFIG; }
        if (mapOrdinal("broadcast_power") == false) { return INVALID_CONFIG; }
        if (mapOrdinal("admin_power") == false) { return INVALID_CONFIG; }

        mapNumberValue(100, "advertise_interval"); // fixed value
        // Eddystone-URL and Eddystone-EID match none of these branches, so they get no
        // protocol-specific entries and no rotation entries.
        if (json.optString("broadcast_protocol").equalsIgnoreCase("SecureCast")) {
            mapNumberValue(900, "rotate_address_interval"); // fixed value
            mapNumberValue(1800, "rotate_advertisement_interval"); // fixed value
        } else
        if (json.optString("broadcast_protocol").equalsIgnoreCase("iBeacon")) {
            mapUUID("ibeacon_uuid");
            mapNumber("ibeacon_major");
            mapNumber("ibeacon_minor");
            mapNumberValue(0, "rotate_address_interval"); // fixed value
            mapNumberValue(0, "rotate_advertisement_interval"); // fixed value
        } else
        if (json.optString("broadcast_protocol").equalsIgnoreCase("Eddystone-UID")) {
            // Expects 32 hex digits. For example, 16 bytes split into bytes 0 to 9 for the
            // namespace and bytes 10 to 15 for the instance. copyOfRange pads with zero bytes if
            // the input is shorter.
            String uid = json.optString("eddystone_uid");
            byte[] bytes = Util.toBytesFromHex(uid);
            byte[] namespace = Arrays.copyOfRange(bytes, 0, 10);
            byte[] instance = Arrays.copyOfRange(bytes, 10, 16);
            String namespaceKey = values.optJSONObject("eddystone_namespace").optJSONObject("gatt").optString("key");
            String instanceKey = values.optJSONObject("eddystone_instance").optJSONObject("gatt").optString("key");
            // These values are written with setObject because they come from one combined field
            // rather than from config names of their own.
            setObject(namespace, namespaceKey, true);
            setObject(instance, instanceKey, true);
            mapNumberValue(0, "rotate_address_interval"); // fixed value
            mapNumberValue(0, "rotate_advertisement_interval"); // fixed value
        }

        // A window is written only when its enable flag is true and its hours object exists; in
        // every other case both its on and off values become 0.
        if (json.optBoolean("enable_admin_window") && json.opt("admin_hours") != null) {
            mapHours("admin_hours", "admin_on", "admin_off");
        } else {
            disableHours("admin_on", "admin_off");
        }
        if (json.optBoolean("enable_sleep_window") && json.opt("store_hours") != null) {
            mapHours("store_hours", "advertise_on", "advertise_off");
        } else {
            disableHours("advertise_on", "advertise_off");
        }
        // Missing or empty values add no entry.
        mapHex("mac_prefix");
        mapHex("mac_mask");
        // The iOS restart entries are written with verify set to false. mapNumber still writes 0
        // for a missing key, because optInt returns 0.
        mapUUID("ios_restart_uuid", false);
        mapNumber("ios_restart_interval", false);
        mapNumber("ios_restart_duration", false);

Log.d("TEST", "gatt converter: result=" + gatt);

        return gatt;
    }

    /**
     * This overload always sets verify to true.
     */
    private void setObject(byte[] bytes, String key) {
        setObject(bytes, key, true);
    }

    /**
     * Each entry holds the gatt key, the raw bytes and a verify flag.
     */
    private void setObject(byte[] bytes, String key, boolean verify) {
        gatt.add(new JSONObject($map("key", key, "value", bytes, "verify", verify)));
    }

    private void mapNumber(String name) {
        mapNumber(name, true);
    }

    /**
     * optInt gives 0 for a missing or non-numeric value, so such a value is written as zero.
     */
    private void mapNumber(String name, boolean verify) {
        mapNumberValue(config.optInt(name), name, verify);
    }

    private void mapNumberValue(int value, String name) {
        mapNumberValue(value, name, true);
    }

    /**
     * The byte length comes from the table; for example, ibeacon_major has length 2, so its value
     * is written as 2 bytes by BMManager.toBytes.
     */
    private void mapNumberValue(int value, String name, boolean verify) {
        byte[] bytes = BMManager.toBytes(value, gattLength(name));
        setObject(bytes, gattKey(name), verify);
    }

    private void mapUUID(String name) {
        mapUUID(name, true);
    }

    /**
     * optString returns an empty string for a missing key, which the length check treats as
     * absent. ByteBuffer is big-endian by default, so the 16 bytes run from the most significant
     * byte of the UUID first.
     */
    private void mapUUID(String name, boolean verify) {
        String uuid = config.optString(name);
        if (uuid == null || uuid.length() == 0) {
            return; // optional field - don't set any gatt value
        }
        UUID u = UUID.fromString(uuid);
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(u.getMostSignificantBits());
        bb.putLong(u.getLeastSignificantBits());
        setObject(bb.array(), gattKey(name), verify);
    }

    /**
     * The hex bytes are written as they are; their count is not compared with the table's length
     * of 6.
     */
    private void mapHex(String name) {
        String value = config.optString(name);
        if (value == null || value.length() == 0) {
            return; // optional fields - don't set any gatt value
        }
        byte[] bytes = BMManager.hexToBytes(value);
        setObject(bytes, gattKey(name));
    }

    /**
     * Lookup goes label, then code string, then int, then bytes; for example, broadcast_protocol
     * "iBeacon" becomes "2" and is written as one byte of value 2. The label match is
     * case-sensitive, whereas the protocol branches in gattForBeacon compare without regard to
     * case.
     */
    private boolean mapOrdinal(String name) {
        JSONObject entry = values.optJSONObject(name);
        String value = entry.optJSONObject("values").optString(config.optString(name));
        if (value == null || value.length() == 0) {
            return false;
        }
        byte[] bytes = BMManager.toBytes(BMManager.parseInt(value), gattLength(name));
        setObject(bytes, gattKey(name));
        return true;
    }

    /**
     * The hours object must have "from" and "to" time strings; each becomes seconds after midnight
     * and is written at the on or off key's length of 4 bytes.
     */
    private void mapHours(String name, String on, String off) {
        JSONObject hours = config.optJSONObject(name);
        long from = secondsForTimeString(hours.optString("from"));
        long to = secondsForTimeString(hours.optString("to"));
        byte[] bytes;
        bytes = BMManager.toBytes((int) from, gattLength(on));
        setObject(bytes, gattKey(on));
        bytes = BMManager.toBytes((int) to, gattLength(off));
        setObject(bytes, gattKey(off));
    }

    /**
     * Writes 0 to both keys, in the same order and at the same lengths as mapHours.
     */
    private void disableHours(String on, String off) {
        byte[] bytes = BMManager.toBytes(0, gattLength(on));
        setObject(bytes, gattKey(on));
        bytes = BMManager.toBytes(0, gattLength(off));
        setObject(bytes, gattKey(off));
    }

    // parses "h:mm am" / "h:mm pm" into seconds after midnight
    private long secondsForTimeString(String string) {
        // The last three characters are dropped as the suffix, such as " pm". For example, "9:30
        // pm" becomes "9:30", so 9 + 12 = 21 hours gives 75600 + 1800 = 77400; "12:15 am" maps
        // hour 12 to 0 and gives 900.
        int l = string.length(), i = 0;
        String[] components = string.substring(0, l - 3).split(":");
        int hours = BMManager.parseInt(components[i++]);
        int minutes = BMManager.parseInt(components[i++]);
        if (hours == 12) {
            hours = 0;
        }
        if (string.endsWith("pm")) {
            hours += 12;
        }
        return (hours * 3600 + minutes * 60);
    }

    /**
     * The name must be a key of values; otherwise optJSONObject returns null before the key can be
     * read.
     */
    private String gattKey(String name) {
        return values.optJSONObject(name).optJSONObject("gatt").optString("key");
    }

    /**
     * optInt returns 0 for entries that have no length, such as the UUID entries.
     */
    private int gattLength(String name) {
        return values.optJSONObject(name).optJSONObject("gatt").optInt("length");
    }


}
