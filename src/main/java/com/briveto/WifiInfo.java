/*
 * Wraps one Android connection-info snapshot as a wifi Signal whose identifier is a URN from the
 * BSSID and unquoted SSID, with a coarse RSSI-based range and a CRC32 name hash that the wifi
 * manager checks against its filter list.
 */
package com.briveto;

public class WifiInfo extends Signal
{
    // a mac address has 6 bytes aka 12 hexadecimal digits
    private final static int MAC_ADDRESS_LENGTH = 6;

    private long lastDetected;
    private android.net.wifi.WifiInfo wifiInfo;
    private long lastEventTime;

    WifiInfo(android.net.wifi.WifiInfo wifiInfo) {
        super(null, WifiInfo.getURN(wifiInfo.getBSSID(), wifiInfo.getSSID()));
        this.wifiInfo = wifiInfo;
        // Stamped once here, so it is the time of this snapshot.
        lastDetected = System.currentTimeMillis();
    }

    private static String getURN(String bssid, String ssid) {
        // Colons are dropped and the digits left-padded to 12, so an 11-digit result gains one
        // zero; a null SSID leaves the part after the semicolon empty.
        String identifier = bssid.replaceAll(":","");
        // normalize the mac address by left-padding it with zeroes
        for(int p = identifier.length(); p < MAC_ADDRESS_LENGTH * 2; ++p)
            identifier = "0" + identifier;
        return String.format("urn:wifi:%s;%s", identifier, ssid != null ? ssid.replace("\"", "") : "");
    }

    @Override
    public int getType() {
        return TYPE_WIFI;
    }

    @Override
    public long getLastDetected() {
        return lastDetected;
    }

    @Override
    public double getRange() {
        // rough range estimate from the rssi
        double range = 1.0;
        // Example: -95 gives 30.0, -75 gives 15.0, -50 gives 5.0, and -40 or stronger gives 1.0.
        int rssi = getRssi();
        if (rssi < -90)
            range = 30.0;
        else if (rssi < -70)
            range = 15.0;
        else if (rssi < -60)
            range = 10.0;
        else if (rssi < -40)
            range = 5.0;
        return range;
    }

    public int getRssi() {
        return wifiInfo.getRssi();
    }

    @Override
    public String getName() {
        String ssid = wifiInfo.getSSID();
        return ssid != null ? ssid.replace("\"", "") : "";
    }

    String getNameHash() {
        String hashable = getName() + API.getInstance().getAPIKey();
        String hash = "";
        try {
            // The API key is appended first and the CRC32 masked to print as unsigned; any failure
            // leaves an empty string.
            hash = String.format("%d", Util.CRC32(hashable.getBytes(), hashable.getBytes().length) & 0xFFFFFFFFL);
        } catch (Throwable e) { }
        return hash;
    }

    void setLastEventTime(long time) { lastEventTime = time; }
    long getLastEventTime() {return lastEventTime;}
    @Override
    public String toString() {
        return String.format("Wifi: %s, %s", getName(), getIdentifier());
    }
}
