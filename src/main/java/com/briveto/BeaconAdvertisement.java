/*
 * Turns Bluetooth LE advertisements into beacon records keyed by a URN-style identifier string,
 * and builds the scan filters a scanner should use. Parsing runs from fromScanRecord or fromBytes
 * into fromParsed, which picks SecureCast, Eddystone, iBeacon or Generic parsing; each of these
 * packs its fields into the identifier given to the constructor. The protocol, the parsed parts,
 * the unique prefix, equality and hashing are all read back from that identifier text, so its
 * prefixes and separators must stay in step with getProtocol and parseIdentifier. getScanFilters
 * combines address, service-UUID and iBeacon filters drawn from Settings, with defaults from the
 * constants below.
 */
package com.briveto;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconAdvertisement {

    /**
     * fromParsed picks SecureCast parsing when this UUID is in the service list, and uses it again
     * as the key for the service data.
     */
    public static final ParcelUuid SECURECAST_UUID = ParcelUuid.fromString("0000feeb-0000-1000-8000-00805f9b34fb");

    /**
     * Checked after SECURECAST_UUID in fromParsed, so an advertisement listing both UUIDs is
     * parsed as SecureCast.
     */
    public static final ParcelUuid EDDYSTONE_UUID = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    /**
     * These are the only AD structure types fromBytes reads; every other type is stepped over by
     * its length.
     */
    private static final int AD_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int AD_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int AD_TYPE_SERVICE_DATA = 0x16;
    private static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xff;

    /**
     * The only UUID size parseUuidFrom expands; any other size yields null.
     */
    private static final int UUID_BYTES_16_BIT = 2;
    /**
     * Base UUID whose bits parseUuidFrom adds a 16-bit short UUID into.
     */
    private static final ParcelUuid BLUETOOTH_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805f9b34fb");

    /**
     * Manufacturer key compared against md.keyAt(0) in fromParsed and passed to
     * setManufacturerData for iBeacon filters; the type byte must be the first payload byte.
     */
    private static final int APPLE_ID = 0x4c;
    private static final byte APPLE_IBEACON_TYPE = 0x02;

    /**
     * The first service-data byte selects which of these frame cases Eddystone takes; other values
     * go to its default branch.
     */
    private static final byte EDDYSTONE_UID = 0x00;
    private static final byte EDDYSTONE_URL = 0x01;
    private static final byte EDDYSTONE_TLM = 0x20;
    private static final byte EDDYSTONE_EID = 0x30;

    private static final String EDDYSTONE_SHORT_UUID = "feaa";
    private static final String SECURECAST_SHORT_UUID = "feeb";

    /**
     * Comma-joined default lists handed to Settings.getStringArray when the matching setting is
     * absent.
     */
    private static final String DEFAULT_ALWAYS_SERVICES = SECURECAST_SHORT_UUID + "," + EDDYSTONE_SHORT_UUID;

    private static final String DEFAULT_ALWAYS_NAMESPACES = "F86410C4C588A9CEC5F1";
    private static final String DEFAULT_ALWAYS_IBEACON_UUIDS = "0c900860-7e44-9182-186d-5c49ad933f81" + "," + "53574952-4c2d-4e45-5457-4f524b532d31";
    private static final String DEFAULT_CONFIG_SERVICE_UUIDS = "ffc0";

    /**
     * May be null, for example after an Eddystone TLM frame; getProtocol then reports
     * PROTOCOL_UNKNOWN and equals matches only the same instance.
     */
    public String identifier;
    public int rssi;
    /**
     * Power level carried in the advertisement; 0 for Generic beacons and for SecureCast beacons
     * parsed from manufacturer data.
     */
    public int dbm1;
    /**
     * toString subtracts this from System.currentTimeMillis, so it is expected in the same epoch
     * milliseconds.
     */
    public long detected;
    public String device;
    /**
     * Base64 of an Eddystone TLM frame without its first byte; null for every other kind.
     */
    public String extra;

    /**
     * Every field left null or zero; the identifier is null, so getProtocol returns
     * PROTOCOL_UNKNOWN.
     */
    BeaconAdvertisement() {
        this(null, 0, 0, 0, null, null);
    }

    BeaconAdvertisement(String id, int d1, int r, long t, String device, String extra) {
        identifier = id;
        rssi = r;
        dbm1 = d1;
        detected = t;
        this.device = device;
        this.extra = extra;
    }

    public int getDbm1() {
        return dbm1;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the text before ";=;", so SecureCast beacons that differ only in
        // their trailing data compare equal. One without an identifier equals only itself.
        return obj != null && (this == obj || (obj instanceof BeaconAdvertisement && uniquePrefix() != null && uniquePrefix().equals(((BeaconAdvertisement) obj).uniquePrefix())));
    }

    @Override
    public int hashCode() {
        // Built on uniquePrefix like equals, so beacons that compare equal share a hash; a null
        // identifier hashes to 0.
        return uniquePrefix() != null ? uniquePrefix().hashCode() : 0;
    }

    @Override
    public String toString() {
        // Pads the identifier to 55 columns and the RSSI to 3; rssi -70 seen 1200 ms earlier ends
        // with "-70 (1200ms ago)".
        return String.format("%1$-55s %2$3d (%3$dms ago)", identifier, rssi, System.currentTimeMillis() - detected);
    }

    /**
     * Turns a PROTOCOL_* code into the label used in text; PROTOCOL_UNKNOWN and any other value
     * give "unknown".
     */
    public static String getProtocolString(int protocol) {
        String protocolText;
        switch (protocol) {
            case PROTOCOL_IBEACON:
                protocolText = "ibeacon";
                break;
            case PROTOCOL_EDDYSTONE_EID:
                protocolText = "eddystone:eid";
                break;
            case PROTOCOL_EDDYSTONE_UID:
                protocolText = "eddystone:uid";
                break;
            case PROTOCOL_EDDYSTONE_URL:
                protocolText = "eddystone:url";
                break;
            case PROTOCOL_SWIRL:
                protocolText = "swirl";
                break;
            case PROTOCOL_SECURECAST:
                protocolText = "securecast";
                break;
            case PROTOCOL_KONTAKT:
                protocolText = "kontakt";
                break;
            case PROTOCOL_GENERIC:
                protocolText = "generic";
                break;
            default:
                protocolText = "unknown";
                break;
        }

        return protocolText;
    }

    /**
     * For "urn:feaa:uid:<Base64>" parseIdentifier yields the prefix and the Base64 part; the first
     * 10 of its 16 decoded bytes come back as hex, and other protocols return null.
     */
    public String getNamespaceString() {
        if (getProtocol() == PROTOCOL_EDDYSTONE_UID) {
            final String[] res = parseIdentifier(identifier);

            if (res.length > 1) {
                final byte[] bid = Base64.decode(res[1], Base64.NO_WRAP);
                return Util.toHexString(bid, 0, 10);
            }
        }

        return null;
    }

    public String getProtocolString() {
        return getProtocolString(getProtocol());
    }

    public int getProtocol() {
        return getProtocol(identifier);
    }

    /**
     * Returns true for every beacon, whatever its protocol.
     */
    public boolean isConnectable() {
        return true;
    }

    /**
     * Codes produced by getProtocol(String) from the identifier prefix and turned back into text
     * by getProtocolString.
     */
    public static final int PROTOCOL_UNKNOWN = 0x0;
    public static final int PROTOCOL_IBEACON = 0xa;
    public static final int PROTOCOL_EDDYSTONE_UID = 0x15;
    public static final int PROTOCOL_EDDYSTONE_EID = 0x16;
    public static final int PROTOCOL_EDDYSTONE_URL = 0x14;
    public static final int PROTOCOL_KONTAKT = 0x28;
    public static final int PROTOCOL_SWIRL = 0x1f;
    public static final int PROTOCOL_SECURECAST = 0x1e;
    public static final int PROTOCOL_GENERIC = 0x32;

    /**
     * Prefixes are tested in this order. Identifiers that Generic builds from other service UUIDs,
     * such as "urn:feaa:<Base64>" or "urn:ffc0:...", fit no branch and stay PROTOCOL_UNKNOWN, as
     * does null.
     */
    public static int getProtocol(String ident) {
        int protocol = PROTOCOL_UNKNOWN;

        if (ident != null) {
            if (ident.startsWith("urn:securecast:")) {
                protocol = PROTOCOL_SECURECAST;
            } else if (ident.startsWith("urn:ibeacon:")) {
                protocol = PROTOCOL_IBEACON;
            } else if (ident.startsWith("urn:feaa:eid:")) {
                protocol = PROTOCOL_EDDYSTONE_EID;
            } else if (ident.startsWith("urn:feaa:uid:")) {
                protocol = PROTOCOL_EDDYSTONE_UID;
            } else if (ident.startsWith("urn:feaa:url:")) {
                protocol = PROTOCOL_EDDYSTONE_URL;
            } else if (ident.startsWith("urn:swirl:")) {
                protocol = PROTOCOL_SWIRL;
            } else if (ident.startsWith("urn:fe6a:")) {
                protocol = PROTOCOL_KONTAKT;
            } else if (ident.startsWith("urn:device:")) {
                protocol = PROTOCOL_GENERIC;
            }
        }

        return protocol;
    }

    /**
     * Splits at the last colon: "urn:ibeacon:u;1;2" gives {"urn:ibeacon:", "u", "1", "2"}. It
     * returns null when there is no colon, and a null argument throws NullPointerException.
     */
    public static String[] parseIdentifier(String identifier) {
        String[] result = null;

        int idx = identifier.lastIndexOf(':');
        if (idx != -1) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(identifier.substring(0, idx + 1));
            // split drops trailing empty strings, so "a;b;" yields two values, not three.
            String[] vals = identifier.substring(idx + 1).split(";");
            list.addAll(Arrays.asList(vals));

            result = list.toArray(new String[list.size()]);
        }

        return result;
    }

    public String uniquePrefix() {
        return uniquePrefix(identifier);
    }

    /**
     * Cuts at the first ";=;": "urn:securecast:5;7;0;=;QUJD" becomes "urn:securecast:5;7;0". Text
     * without the marker, and null, come back unchanged.
     */
    public static String uniquePrefix(String identifier) {
        if (identifier != null) {
            final int sep = identifier.indexOf(";=;");
            if (sep != -1) {
                identifier = identifier.substring(0, sep);
            }
        }

        return identifier;
    }

    /**
     * Labels returned by getGoogleBeaconType; any protocol without a match maps to
     * TYPE_UNSPECIFIED.
     */
    public static final String BEACON_TYPE_EID = "EDDYSTONE_EID";
    public static final String BEACON_TYPE_UID = "EDDYSTONE";
    public static final String BEACON_TYPE_UNSPECIFIED = "TYPE_UNSPECIFIED";
    public static final String BEACON_TYPE_IBEACON = "IBEACON";

    public static String getGoogleBeaconType(String id) {
        String type;

        switch (getProtocol(id)) {
            case BeaconAdvertisement.PROTOCOL_EDDYSTONE_UID:
                type = BEACON_TYPE_UID;
                break;
            case BeaconAdvertisement.PROTOCOL_IBEACON:
                type = BEACON_TYPE_IBEACON;
                break;
            case BeaconAdvertisement.PROTOCOL_EDDYSTONE_EID:
                type = BEACON_TYPE_EID;
                break;
            default:
                type = BEACON_TYPE_UNSPECIFIED;
                break;
        }

        return type;
    }

    /**
     * Returns the text after the prefix for Eddystone UID and EID, Base64 of 20 packed bytes for
     * iBeacon, and "" for every other protocol or for iBeacon with fewer than three values.
     */
    public static String getGoogleBeaconId(String id) {
        String beaconId = "";

        switch (getProtocol(id)) {
            case BeaconAdvertisement.PROTOCOL_EDDYSTONE_UID:
                // 13 is the length of "urn:feaa:uid:", and of "urn:feaa:eid:" below, so only the
                // Base64 part is kept.
                beaconId = id.substring(13);
                break;
            case PROTOCOL_EDDYSTONE_EID:
                beaconId = id.substring(13);
                break;
            case BeaconAdvertisement.PROTOCOL_IBEACON:
                // 12 is the length of "urn:ibeacon:", leaving "uuid;major;minor".
                final String[] vals = id.substring(12).split(";");
                if (vals != null && vals.length >= 3) {
                    final UUID u = UUID.fromString(vals[0]);
                    // 16 UUID bytes plus two 2-byte shorts, big-endian; major "65535" parses to
                    // 65535 and is stored as the bytes FF FF.
                    final ByteBuffer buf = ByteBuffer.allocate((2 * 8) + (2 * 2)).
                            order(ByteOrder.BIG_ENDIAN).
                            putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).
                            putShort((short) Integer.parseInt(vals[1])).putShort((short) Integer.parseInt(vals[2]));

                    beaconId = Base64.encodeToString(buf.array(), Base64.NO_WRAP);
                }
                break;
        }

        return beaconId;
    }

    /**
     * vendor 5, channel 7, did 0 and data "QUJD" give "urn:securecast:5;7;0;=;QUJD"; the data
     * after ";=;" is left out of equality.
     */
    static BeaconAdvertisement SecureCast(int vendor, int channel, int did, int dbm1, String data, int rssi, long detected, String address) {
        return new BeaconAdvertisement(String.format("urn:securecast:%d;%d;%d;=;%s", vendor, channel, did, data),
                dbm1,
                rssi,
                detected, address, null);
    }

    /**
     * Service data takes priority over manufacturer data; with neither, null is returned.
     */
    static BeaconAdvertisement SecureCast(SparseArray<byte[]> md, byte[] sd, int rssi, long detected, String address) {
        BeaconAdvertisement beacon = null;

        if (sd != null) {
            // Little-endian layout: one skipped byte, a 4-byte vendor, a 2-byte signed channel and
            // a 1-byte signed power, putting the position at 8. The next 16 bytes, 8 to 23, become
            // the data, so shorter input throws, which both callers of fromParsed catch.
            final ByteBuffer bb = ByteBuffer.wrap(sd).order(ByteOrder.LITTLE_ENDIAN);
            // skip the leading byte
            bb.get();
            final int vendor = bb.getInt();
            final int channel = bb.getShort();
            final int dbm = bb.get();

            beacon = SecureCast(vendor,
                    channel,
                    0,
                    dbm,
                    Base64.encodeToString(bb.array(), bb.position(), 16, Base64.NO_WRAP),
                    rssi,
                    detected,
                    address);
        } else if (md != null) {
            // Only the first manufacturer entry is used: its key is the vendor, followed by a
            // signed 2-byte channel and device id, and bytes 4 to 19 become the data, so the entry
            // needs at least 20 bytes.
            final ByteBuffer bb = ByteBuffer.wrap(md.valueAt(0)).order(ByteOrder.LITTLE_ENDIAN);
            final int vendor = md.keyAt(0);
            final int channel = bb.getShort();
            final int did = bb.getShort();

            beacon = SecureCast(vendor,
                    channel,
                    did,
                    0,
                    Base64.encodeToString(bb.array(), bb.position(), 16, Base64.NO_WRAP),
                    rssi,
                    detected,
                    address);
        }

        return beacon;
    }

    /**
     * Needs at least two bytes; the second is always read as the power, whatever the frame type,
     * and shorter input gives null.
     */
    static BeaconAdvertisement Eddystone(byte[] sd, int rssi, long detected, String address) {
        BeaconAdvertisement beacon = null;

        if (sd != null && sd.length > 1) {
            String id = null;
            String extra = null;

            switch (sd[0]) {
                case EDDYSTONE_UID:
                    // Bytes 2 to 17 hold the 10 namespace bytes that getNamespaceString reads
                    // back, then 6 more.
                    id = "urn:feaa:uid:" + Base64.encodeToString(Arrays.copyOfRange(sd, 2, 18), Base64.NO_WRAP);
                    break;
                case EDDYSTONE_URL:
                    // URL frames and unknown frame types get an identifier only when generic
                    // scanning is enabled; otherwise a beacon with a null identifier is still
                    // returned.
                    if (Settings.getBoolean("beacon_scan_generic", false)) {
                        id = "urn:feaa:url:" + Base64.encodeToString(sd, Base64.NO_WRAP);
                    }
                    break;
                case EDDYSTONE_TLM:
                    // A TLM frame fills extra and leaves the identifier null.
                    extra = Base64.encodeToString(Arrays.copyOfRange(sd, 1, sd.length), Base64.NO_WRAP);
                    break;
                case EDDYSTONE_EID:
                    // Only bytes 2 to 9 form the EID identifier.
                    id = "urn:feaa:eid:" + Base64.encodeToString(Arrays.copyOfRange(sd, 2, 10), Base64.NO_WRAP);
                    break;
                default:
                    if (Settings.getBoolean("beacon_scan_generic", false)) {
                        id = "urn:feaa:" + Base64.encodeToString(sd, Base64.NO_WRAP);
                    }
                    break;
            }

            // sd[1] is a signed byte, so a value of -20 gives dbm1 -20 - 0x29 = -61.
            beacon = new BeaconAdvertisement(id,
                    sd[1] - 0x29,
                    rssi,
                    detected, address, extra);
        }

        return beacon;
    }

    /**
     * Major and minor arrive as signed shorts; & 0xffff prints them unsigned, so (short) -1
     * becomes 65535.
     */
    static BeaconAdvertisement IBeacon(UUID uuid, short major, short minor, byte power, int rssi, long time, String address) {
        return new BeaconAdvertisement(String.format("urn:ibeacon:%s;%d;%d",
                uuid.toString(),
                major & 0xffff,
                minor & 0xffff),
                power,
                rssi,
                time, address, null);
    }

    /**
     * Swaps the two bytes of a short: 0x004C becomes 0x4C00.
     */
    private static short swap(short value) {
        int b1 = value & 0xff;
        int b2 = (value >> 8) & 0xff;

        return (short) (b1 << 8 | b2 << 0);
    }

    /**
     * Uses only the first service UUID: its service data if present, else the first manufacturer
     * entry. With a UUID but neither payload it returns null; with no UUID the device name or
     * address is used.
     */
    static BeaconAdvertisement Generic(List<ParcelUuid> su, SparseArray<byte[]> md, Map<ParcelUuid, byte[]> sd, int rssi, long detected, String address, String name) {
        BeaconAdvertisement beacon = null;

        final ParcelUuid uuid = su != null && su.size() != 0 ? su.get(0) : null;
        if (uuid != null) {
            if (sd != null && sd.get(uuid) != null) {
                beacon = new BeaconAdvertisement(String.format("urn:%s:%s",
                        serviceStringFromUuid(uuid),
                        Base64.encodeToString(sd.get(uuid), Base64.NO_WRAP)),
                        0,
                        rssi,
                        detected, address, null);
            } else if (md != null && md.valueAt(0) != null) {
                // Manufacturer key 0x4C is swapped to 0x4C00 and printed as "4C00", followed by
                // the payload hex; for a short, %X prints negative values as unsigned, so 0xFF00
                // shows as "FF00".
                beacon = new BeaconAdvertisement(String.format("urn:%s:%4X%s",
                        serviceStringFromUuid(uuid),
                        swap((short) md.keyAt(0)),
                        Util.toHexString(md.valueAt(0))),
                        0,
                        rssi,
                        detected, address, null);
            }
        } else {

            String id;
            // Only names starting with "serial:" replace the address, giving ids like
            // "urn:device:serial:...".
            if (name != null && name.startsWith("serial:")) {
                id = String.format("urn:device:%s", name);
            } else {
                id = String.format("urn:device:%s", address);
            }

            beacon = new BeaconAdvertisement(id,
                    0,
                    rssi,
                    detected, address, null);
        }

        return beacon;
    }

    /**
     * "feaa" becomes "0000feaa-0000-1000-8000-00805f9b34fb"; the text must be four hex digits for
     * the UUID to parse.
     */
    private static ParcelUuid serviceUuidFromString(String uuid) {
        return ParcelUuid.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Takes characters 4 to 7 of the UUID text, so "0000feaa-..." gives "feaa".
     */
    private static String serviceStringFromUuid(ParcelUuid uuid) {
        return uuid.toString().substring(4, 8);
    }

    /**
     * The 23-byte payload is the type byte, a length of 0x15 = 21 (16 UUID bytes + 2 + 2 + 1, the
     * fields fromParsed reads), then the UUID, major, minor and power.
     */
    private static ScanFilter scanFilterForIBeacon(String ibeaconUuid) {
        byte[] data = new byte[0x17];
        byte[] mask = new byte[0x17];

        data[0] = APPLE_IBEACON_TYPE;
        data[1] = (byte) 0x15;

        // With no UUID only the type and length bytes must match, so any iBeacon passes.
        mask[0] = (byte) 0xff;
        mask[1] = (byte) 0xff;

        if (ibeaconUuid != null) {
            byte[] uuidBytes = Util.toBytesFromHex(ibeaconUuid.replace("-", ""));

            System.arraycopy(uuidBytes, 0, data, 2, 16);
            // Bytes 0 to 17 (type, length and all 16 UUID bytes) must match; major, minor and
            // power stay unmasked.
            Arrays.fill(mask, 0, 18, (byte) 0xff);

            return new ScanFilter.Builder().setManufacturerData(APPLE_ID, data, mask).build();
        }

        return new ScanFilter.Builder().setManufacturerData(APPLE_ID, data, mask).build();
    }

    /**
     * The always list then the region list, with duplicates dropped and first-seen order kept.
     */
    private static ArrayList<String> getIBeaconUuids() {
        ArrayList<String> uuids = new ArrayList<>();

        for (String uuid : Arrays.asList(Settings.getStringArray("beacon_uuids_always", DEFAULT_ALWAYS_IBEACON_UUIDS))) {
            if (!uuids.contains(uuid)) {
                uuids.add(uuid);
            }
        }

        for (String uuid : Arrays.asList(Settings.getStringArray("beacon_uuids_region"))) {
            if (!uuids.contains(uuid)) {
                uuids.add(uuid);
            }
        }

        return uuids;
    }

    /**
     * Entries from the always and config lists are added without a duplicate check; the Eddystone
     * short UUID is added when the API key setting is present, and region entries are
     * deduplicated.
     */
    private static List<String> getServiceUuids() {
        ArrayList<String> uuids = new ArrayList<>();

        uuids.addAll(Arrays.asList(Settings.getStringArray("beacon_services_always", DEFAULT_ALWAYS_SERVICES)));

        if (Settings.getString("google_beacon_api_key", null) != null) {
            if (!uuids.contains(EDDYSTONE_SHORT_UUID)) {
                uuids.add(EDDYSTONE_SHORT_UUID);
            }
        }

        if (Settings.getBoolean("config_enabled", false)) {
            uuids.addAll(Arrays.asList(Settings.getStringArray("beacon_services_config", DEFAULT_CONFIG_SERVICE_UUIDS)));
        }

        for (String uuid : Arrays.asList(Settings.getStringArray("beacon_servcies_region"))) {
            if (!uuids.contains(uuid)) {
                uuids.add(uuid);
            }
        }

        return uuids;
    }

    /**
     * Returns null when the google_beacon_api_key setting is present or when both lists together
     * are empty; otherwise the always namespaces followed by new region ones.
     */
    static List<String> getNamespaces() {
        ArrayList<String> namespaces = null;


        if (Settings.getString("google_beacon_api_key", null) == null) {
            namespaces = new ArrayList<>();

            namespaces.addAll(Arrays.asList(Settings.getStringArray("beacon_namespaces_always", DEFAULT_ALWAYS_NAMESPACES)));

            for (String namespace : Arrays.asList(Settings.getStringArray("beacon_namespaces_region"))) {
                if (!namespaces.contains(namespace)) {
                    namespaces.add(namespace);
                }
            }

            Log.e(BeaconAdvertisement.class, "NS=" + namespaces.toString());

            if (namespaces.size() <= 0) {
                namespaces = null;
            }
        }

        return namespaces;
    }

    /**
     * An address list in beacon_filter takes priority and is returned alone. Otherwise service
     * UUID filters come first, then iBeacon filters. Null is returned when the count reaches
     * max_filters.
     */
    static List<ScanFilter> getScanFilters(int max_filters) {
        List<ScanFilter> filters = new ArrayList<>();

        final String[] filter_devices = Settings.getStringArray("beacon_filter");

        if (filter_devices != null) {
            for (String filter_device : filter_devices) {
                filters.add(new ScanFilter.Builder().
                        setDeviceAddress(filter_device.toUpperCase()).
                        build());
            }

            if (filters.size() > 0) {
                return filters;
            }
        }

        for (String u : getServiceUuids()) {
            final ParcelUuid uuid = serviceUuidFromString(u);
            if (uuid != null) {
                filters.add(new ScanFilter.Builder().
                        setServiceUuid(uuid).
                        build());
            }
        }

        final ArrayList<String> ibeacon_uuids = getIBeaconUuids();
        // With max_filters 10, 3 service filters and 2 UUIDs, 5 < 10, so one filter per non-empty
        // UUID is added; at 8 + 2 a single iBeacon filter for any UUID is used instead.
        if (filters.size() + ibeacon_uuids.size() < max_filters) {
            for (String ibeacon_uuid : ibeacon_uuids) {
                if (ibeacon_uuid.length() > 0) {
                    filters.add(scanFilterForIBeacon(ibeacon_uuid));
                }
            }
        } else {
            filters.add(scanFilterForIBeacon(null));
        }

        // A null result leaves the caller with no filter list; this triggers as soon as the count
        // equals max_filters.
        if (filters.size() >= max_filters) {
            filters = null;
        }

        return filters;
    }

    /**
     * The first matching branch returns: SecureCast, then Eddystone, then Generic when generic
     * scanning or config is on. Only after that are manufacturer data and iBeacon tried, so a
     * non-null su with either setting on returns before the iBeacon check.
     */
    static BeaconAdvertisement fromParsed(List<ParcelUuid> su, SparseArray<byte[]> md, Map<ParcelUuid, byte[]> sd, int rssi, long detected, String address, String name) {
        if (su != null) {
            if (su.contains(SECURECAST_UUID)) {
                return SecureCast(md, sd.get(SECURECAST_UUID), rssi, detected, address);
            } else if (su.contains(EDDYSTONE_UUID)) {
                return Eddystone(sd.get(EDDYSTONE_UUID), rssi, detected, address);
            } else if (Settings.getBoolean("beacon_scan_generic", false) || Settings.getBoolean("config_enabled", false)) {
                return Generic(su, md, sd, rssi, detected, address, name);
            }
        }

        if (md != null && md.size() > 0) {
            final ByteBuffer data = ByteBuffer.wrap(md.valueAt(0));

            // The first byte must equal the type; the second get() skips the length byte before
            // the 16-byte UUID, 2-byte major, 2-byte minor and 1-byte power.
            if (md.keyAt(0) == APPLE_ID && (data.get() & 0xff) == (APPLE_IBEACON_TYPE & 0xff)) {
                data.order(ByteOrder.BIG_ENDIAN).get();
                return IBeacon(new UUID(data.getLong(), data.getLong()),
                        data.getShort(),
                        data.getShort(),
                        data.get(), rssi, detected, address);
            } else if (Settings.getBoolean("beacon_scan_generic", false) || Settings.getBoolean("config_enabled", false)) {
                return Generic(su, md, sd, rssi, detected, address, name);
            }
        }

        return null;
    }

    /**
     * Any RuntimeException raised while parsing is logged with the raw bytes and gives null, as
     * does a null record.
     */
    public static BeaconAdvertisement fromScanRecord(ScanRecord record, int rssi, long detected, String address) {
        BeaconAdvertisement beacon = null;

        if (record != null) {
            try {
                beacon = fromParsed(record.getServiceUuids(),
                        record.getManufacturerSpecificData(),
                        record.getServiceData(),
                        rssi,
                        detected,
                        address,
                        record.getDeviceName());
            } catch (RuntimeException e) {
                Log.e("BeaconAdvertisement", "unable to parse scan record: " + Arrays.toString(record.getBytes()));
            }
        }

        return beacon;
    }

    /**
     * Bytes are read little-endian: AA FE gives 0xFEAA, which is shifted left 32 bits and added to
     * the base to form 0000feaa-0000-1000-8000-00805f9b34fb.
     */
    private static ParcelUuid parseUuidFrom(byte[] advData, int pos, int size) {
        ParcelUuid uuid = null;
        if (size == UUID_BYTES_16_BIT) {
            long shortUuid = 0;
            for (int i = 0; i < 2; ++i) {
                int unsignedByte = advData[pos + i] & 0xFF;
                shortUuid += unsignedByte << (i * 8);
            }
            final long uuidBits = BLUETOOTH_UUID.getUuid().getMostSignificantBits()
                    + (shortUuid << 32);
            final long leastSigBits = BLUETOOTH_UUID.getUuid().getLeastSignificantBits();
            uuid = new ParcelUuid(new UUID(uuidBits, leastSigBits));
        }
        return uuid;
    }

    /**
     * The returned position is ignored by fromBytes, which advances by the structure length
     * itself.
     */
    private static int parseServiceUuid(byte[] scanRecord,
                                        int currentPos, int dataSize, int uuidSize, List<ParcelUuid> serviceUuids) {
        while (dataSize > 0) {
            ParcelUuid u = parseUuidFrom(scanRecord, currentPos, uuidSize);
            if (u != null) {
                serviceUuids.add(u);
            }
            dataSize -= uuidSize;
            currentPos += uuidSize;
        }

        return currentPos;
    }

    /**
     * System.arraycopy throws when start + length runs past the array, and a negative length
     * throws when the array is allocated.
     */
    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    /**
     * Reads AD structures (a length byte, a type byte, then length - 1 data bytes) into the same
     * three collections that ScanRecord offers, and hands them to fromParsed with no device name.
     * Any Throwable, for example from a truncated record, is logged and yields null.
     */
    public static BeaconAdvertisement fromBytes(byte[] scanRecord, int rssi, long detected, String address) {
        BeaconAdvertisement beacon = null;

        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        Map<ParcelUuid, byte[]> serviceData = new ArrayMap<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();

        try {
            int currentPos = 0;
            while (currentPos < scanRecord.length) {
                // The length counts the type byte plus the data, so 0 or 1 means no data.
                int length = scanRecord[currentPos++] & 0xFF;
                // stop at the first structure that carries no data
                if (length <= 1) {
                    break;
                }
                final int dataLength = length - 1;
                int fieldCode = scanRecord[currentPos++] & 0xFF;
                switch (fieldCode) {
                    case AD_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case AD_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuid(scanRecord, currentPos,
                                dataLength, UUID_BYTES_16_BIT, serviceUuids);
                        break;
                    case AD_TYPE_SERVICE_DATA:
                        // The first two data bytes are the service UUID and the rest is its data;
                        // a later structure with the same UUID replaces the earlier one.
                        ParcelUuid serviceDataUuid = parseUuidFrom(
                                scanRecord, currentPos, UUID_BYTES_16_BIT);
                        byte[] serviceDataArray = extractBytes(scanRecord,
                                currentPos + UUID_BYTES_16_BIT, dataLength - UUID_BYTES_16_BIT);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    case AD_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The ID is little-endian: bytes 4C 00 give 0x004C, which fromParsed
                        // compares with APPLE_ID.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +
                                (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2,
                                dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        break;

                }
                // The position moves by dataLength whatever the type, so unknown structures are
                // skipped and the parse stays aligned.
                currentPos += dataLength;
            }

            beacon = fromParsed(serviceUuids, manufacturerData, serviceData, rssi, detected, address, null);
        } catch (Throwable e) {
            Log.e("BeaconAdvertisement", "unable to parse scan record: " + Arrays.toString(scanRecord));
        }

        return beacon;
    }
}
