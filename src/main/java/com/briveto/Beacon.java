/*
 * Keeps one beacon's recent advertisements in a bounded list ordered oldest first, and derives
 * from them an averaged RSSI, a range estimate and an inside/outside state. Advertisements arrive
 * through addAdvertisement or addAdvertisements. getRssi averages the readings inside a sliding
 * time window and caches the result for one second. getRangeRaw combines that average with
 * getdBm1, which comes either from the advertisement or from the power lookup table. getState
 * compares the same average against getThreshold, which is the power setting minus a threshold,
 * plus a global adjustment.
 */
package com.briveto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

//
// The beacon class uses received advertisements to build an internal model of
// enter/exit beacon placements
//

public class Beacon extends Signal {
    public static final double INVALID_RANGE = 999;
    public static final int INVALID_RSSI = -999;
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_OUTSIDE = 1;
    public static final int STATE_INSIDE = 2;

    /**
     * getRssi keeps an average built from too few samples only if it is not below this value;
     * because only negative readings are averaged, that means only an average of exactly -1
     * survives.
     */
    public static final int ENTERED_RSSI = -1;

    /**
     * Minimum time between recalculations in getRssi; calls made in between return the cached
     * average.
     */
    private static final long RSSI_UPDATE_INTERVAL = Util.SECONDS(1);

    // Parameters used to calculate range...note that changes
    // here must be reflected in the calculations in getRangeRaw below...

    private static class MeasuredPowerEntry {
        /**
         * power is the lower bound of a transmit power setting, and dbm1 is the signal expected at
         * the reference distance for settings from here up to the next entry.
         */
        public int power;
        public int dbm1;
        public MeasuredPowerEntry(int power, int dbm1) { this.power = power; this.dbm1 = dbm1; }
    }

    // Each entry applies to power settings from its power up to the next entry's power
    private static MeasuredPowerEntry[] measuredPowerMap = new MeasuredPowerEntry[] {
            new MeasuredPowerEntry(-99, -80),
            new MeasuredPowerEntry(-23, -75),
            new MeasuredPowerEntry(-21, -63),
            new MeasuredPowerEntry(-18, -58),
            new MeasuredPowerEntry(-15, -56),
            new MeasuredPowerEntry(-12, -55),
            new MeasuredPowerEntry(-9,  -54),
            new MeasuredPowerEntry(-6,  -51),
            new MeasuredPowerEntry(-3,  -42),
            new MeasuredPowerEntry(0,   -41),
            new MeasuredPowerEntry(1,   -37),
            new MeasuredPowerEntry(2,   -35),
            new MeasuredPowerEntry(4,   -33),
            new MeasuredPowerEntry(5,   -32),
            new MeasuredPowerEntry(99,  -20)
    };

    /**
     * Capacity is preallocated, but size is bounded only by trim, which runs after an add or
     * addAll.
     */
    private static class AdvertisementList extends ArrayList<BeaconAdvertisement> {
        public static final int MAX_ADVERTISEMENTS = 30;

        public AdvertisementList() {
            super(MAX_ADVERTISEMENTS);
        }

        public BeaconAdvertisement last()
        {
            return size() > 0 ? get(size() - 1) : null;
        }
        public BeaconAdvertisement first()
        {
            return size() > 0 ? get(0) : null;
        }

        /**
         * Returns false when the reading was merged into the last entry, true when it was
         * appended.
         */
        @Override
        public boolean add(BeaconAdvertisement add)
        {
            boolean added = false;
            BeaconAdvertisement last = last();

            // minify - new = updated average or original advertisement

            if (last != null &&
                    (last.rssi == add.rssi || (last.rssi < 0 && add.rssi < 0)) && // Note: all readings <0 averaged together
                    (last.detected / 250) == (add.detected / 250)) {
                // The merge changes the stored entry in place, so newer readings weigh more. For
                // example, -60 then -64 in one bucket gives -62, and a further -70 gives -66.
                last.rssi = (int) Math.round((last.rssi + add.rssi) / 2.0);
            }
            else {
                super.add(add);
                trim();
                added = true;
            }

            return added;
        }

        public boolean addAll(List<BeaconAdvertisement> add)
        {
            super.addAll(add);
            // Sorting by detected restores the oldest-first order that first, last, trim and
            // getRssi's backward walk rely on; unlike add, no merging happens here.
            Collections.sort(this, new Comparator<BeaconAdvertisement>() {
                @Override
                public int compare(BeaconAdvertisement lhs, BeaconAdvertisement rhs) {
                    return Long.compare(lhs.detected, rhs.detected);
                }
            });
            trim();
            return true;
        }

        public void trim()
        {
            // Removes the oldest third, not just the excess. For example, 31 entries lose the
            // first 10, leaving 21, so trimming does not run again on every add.
            if (size() > MAX_ADVERTISEMENTS) // Trim off excess oldest advertisements (keep 2/3's to limit thrashing)
                super.removeRange(0, size() / 3);
        }
    }

    private AdvertisementList advertisements;

    private Peripheral peripheral = null;
    private boolean entered; // If true, it's "in the area"
    private int dbm1;        // Calculated dbm at 1 foot
    private int rssi;        // Averaged rssi
    private long rssiUpdated;// Last time rssi was updated

    /**
     * Read from Settings when each beacon is created; setRssiParams may later override them for
     * this beacon only.
     */
    private long OPT_SAMPLE_AGE = Settings.getLong("beacon_opt_sample_age", 20); // Preferred sample span (seconds)
    private long MAX_SAMPLE_AGE = Settings.getLong("beacon_max_sample_age", 30);
    private int  MIN_SAMPLES_REQUIRED = Settings.getInt("beacon_min_samples", 2);

    private long lastEventTime;

    Beacon(JSONObject properties)
    {
        // advertisements stays null here; getRssi and getdBm1 check for that.
        super(properties, null);
    }

    Beacon(BeaconAdvertisement advertisement)
    {
        super(null, advertisement.identifier);
        entered = false;
        dbm1 = 0;
        rssi = INVALID_RSSI;
        rssiUpdated = 0;
        lastEventTime = 0;
        advertisements = new AdvertisementList();
        advertisements.add(advertisement);
    }

    // Active/Inactive/Entered/Exited state-related stuff...

    boolean addAdvertisement(BeaconAdvertisement advertisement)
    {
        // False means the reading was averaged into the latest entry instead of added.
        return advertisements.add(advertisement);
    }
    void addAdvertisements(List<BeaconAdvertisement> add)
    {
        advertisements.addAll(add);
    }
    boolean isAdvertisement(BeaconAdvertisement advertisement)
    {
        if (getLast() == null)
            Log.e(this, "beacon: " + toString() + " NO ADVERTISEMENTS");

        // Compares only with the most recent advertisement, using BeaconAdvertisement.equals.
        return getLast() != null && advertisement != null && getLast().equals(advertisement);
    }

    boolean isEntered() { return entered; }
    void setEntered(boolean e) { entered = e; }

    // Properties...

    public List<BeaconAdvertisement> getAdvertisements() { return advertisements; }
    @Override
    public int getType() { return TYPE_BEACON; }
    @Override
    public String getName() {
        // If there is an identifier, return location name
        // If location is associated with a placement, that name is more specific than the location name so use it instead.

        String name;

        // Prefers the placement name, then the location name, then a name built from the
        // identifier; beacons without an identifier fall back to the peripheral's name.
        if (getIdentifier() != null)
        {
            if (getLocation() != null)
                if (getLocation().getPlacement() != null)
                    name = getLocation().getPlacement().getName();
                else name = getLocation().getName();
            else name =  String.format("Swirl-%s", getIdentifier());
        }
        else
        {
            Peripheral peripheral = getPeripheral();
            if (peripheral != null)
                name =  peripheral.getName();
            else name = "***";
        }

        return name;
    }
    /**
     * Address comes from the newest advertisement.
     */
    public String getAddress() { return getLast().device; }
    public SObject getPartner() { JSONObject partner = getObject("partner", null); return partner != null ? new SObject(partner) : null; }
    public String getManufacturer() { return getString("manufacturer"); }
    public String getModel() { return getString("model"); }
    public String getSerial() { return getString("serial_number"); }
    public int getProtocol() { return (this.getLast() != null ? this.getLast().getProtocol() : BeaconAdvertisement.PROTOCOL_UNKNOWN); }
    public String getProtocolString() { return BeaconAdvertisement.getProtocolString(getProtocol()); }
    public boolean isConnectable() { return false; }
    public Peripheral getPeripheral() {
        // Created once from the advertisement that is last at that moment and cached; later
        // advertisements do not replace it.
        if (peripheral == null)
            peripheral = BeaconScanner.getInstance().newPeripheral(getLast());
        return peripheral;
    }
    long getLastEventTime() { return lastEventTime; }
    void setLastEventTime(long l) { lastEventTime = l; }

    public int getPower() { return getInt("power", 0); } // Get power setting
    public int getThreshold() {
        // Example: power 4 with the default threshold of 110 and no adjustment gives -106, so an
        // average above -106 counts as inside.
        int defaultThreshold = getPower() - getInt("threshold", 110);
    Log.d(this, "threshold=" + defaultThreshold + ", adjusted=" + (defaultThreshold + getThresholdAdjustment()));
        return defaultThreshold + getThresholdAdjustment(); } // Per-beacon threshold plus adjustment
    private int getThresholdAdjustment() { return Settings.getInt("beacon_threshold_adjustment", 0); } // Global threshold adjustment
    public boolean isOverlapping() {
        // Overlapping only if location has placement which is overlapping
        boolean overlapping = false;

        Location location = getLocation();

        if (location == null)
            Log.d(this, "unexpected null location: " + properties.toString());
        else {
            Placement placement = location.getPlacement();

            if (placement == null)
                Log.d(this, "unexpected null placement: " + properties.toString());
            else {
                overlapping = placement.isOverlapping();
            }
        }

        return overlapping;
    }

    public int getdBm1() {
        // Zero means not yet known, so a failed lookup is retried on the next call, while a
        // nonzero result is kept for good.
        if (dbm1 == 0) {
            BeaconAdvertisement lastAd = advertisements != null ? advertisements.last() : null;

            if (lastAd != null) {
                if ((dbm1 = lastAd.getDbm1()) == 0) { // Advertisement didn't report it, look it up by power setting
                    String serial = getIdentifier();
                    if (serial != null) // Only identified beacons have a power setting
                    {
                        int power = getPower();
                        // Keeps the last entry whose power is at or below the setting. For
                        // example, power -10 stops before the -9 entry, so dbm1 becomes -55.
                        for (int i = 0; i < measuredPowerMap.length && power >= measuredPowerMap[i].power; ++i)
                            dbm1 = measuredPowerMap[i].dbm1;
                    }
                }
            }
        }

        return dbm1;
    }

    public String getExtra() {
        String extra = null;

        // Look at the two most recent advertisements only
        for (int size = advertisements.size(), count = 0; --size >= 0 && count < 2; ++count)
            if (advertisements.get(size).extra != null) {
                extra = advertisements.get(size).extra;
                break;
            }

        return extra;
    }

    public void setRssiParams(JSONObject rssiParams)
    {
        // Keys missing from rssiParams keep the current values.
        if (rssiParams != null) {
            OPT_SAMPLE_AGE = rssiParams.optLong("opt_sample_age", OPT_SAMPLE_AGE);
            MAX_SAMPLE_AGE = rssiParams.optLong("max_sample_age", MAX_SAMPLE_AGE);
            MIN_SAMPLES_REQUIRED = rssiParams.optInt("min_samples", MIN_SAMPLES_REQUIRED);
        }
    }

    public int getRssi()
    {
        //
        // OPT_SAMPLE_AGE (seconds)  : preferred span for averaging
        // MAX_SAMPLE_AGE (seconds)  : span used when too few samples are within OPT_SAMPLE_AGE
        // MIN_SAMPLES_REQUIRED      : minimum samples required for a valid average
        //

        if (advertisements == null) {
            Log.w(this, "getRssi - no advertisements!");
            return INVALID_RSSI;
        }

        long now = System.currentTimeMillis();

        // Within one second of the last calculation the cached value is returned, even if new
        // advertisements have arrived since.
        if (now - rssiUpdated > RSSI_UPDATE_INTERVAL) {
            int sum = 0;
            int count = 0;
            int samples = 0;
            long MAX_AGE = Util.SECONDS(OPT_SAMPLE_AGE);

            // Walks from newest to oldest, so the loop can stop at the first sample that is too
            // old.
            for (int i = advertisements.size(); --i >= 0; ) {
                BeaconAdvertisement advertisement = advertisements.get(i);

                // Once a sample older than the window is reached with fewer than
                // MIN_SAMPLES_REQUIRED counted, the window widens once to MAX_SAMPLE_AGE and that
                // sample is looked at again. Otherwise the walk stops.
                if (now - advertisement.detected < MAX_AGE)
                {
                    // Only negative readings enter the sum, but samples counts every reading in
                    // the window, so non-negative ones still count toward MIN_SAMPLES_REQUIRED.
                    if (advertisement.rssi < 0) {
                        sum += advertisement.rssi;
                        count++;
                    }

                    samples++;
                }
                else if (samples < MIN_SAMPLES_REQUIRED && MAX_AGE < Util.SECONDS(MAX_SAMPLE_AGE)) {
                    MAX_AGE = Util.SECONDS(MAX_SAMPLE_AGE);
                    // Cancels the loop's decrement so the same sample is tested again against the
                    // wider window. For example, with 20 and 30 seconds and a minimum of 2,
                    // samples 5 and 25 seconds old are both counted.
                    i++;
                }
                else break;
            }

            rssiUpdated = now;

            if (count > 0) {
                // Math.round rounds halves upward, so a sum of -125 over 2 samples gives -62.
                rssi = (int) Math.round((double) sum / count);

                // Too few samples still yields a value only when the average is -1; otherwise it
                // becomes invalid.
                if (samples < MIN_SAMPLES_REQUIRED && rssi < ENTERED_RSSI)
                    rssi = INVALID_RSSI;
            } else rssi = INVALID_RSSI;
        }

        return rssi;
    }

    double getRangeRaw()
    {
        // Note: If changing these calculations, you must also change static dbm-at-1-inch calculation
        // lookup in getdBm1.

        int dbm1 = getdBm1();
        double range;

        if (getRssi() != INVALID_RSSI && dbm1 != 0) {
            double rssi = getRssi() * 1.0;

            // Range is relative to the dBm1 reference distance. For example, rssi -50 with dbm1
            // -55 gives 0.909^10, about 0.39, while rssi -62 gives 0.42093 × 1.127^6.9476 +
            // 0.54992, about 1.52.
            if (rssi / dbm1 < 1.0)
                range = Math.pow(rssi / dbm1, 10.0);
            else range = 0.42093 * Math.pow((rssi / dbm1), 6.9476) + 0.54992;
        } else range = INVALID_RANGE;

        return range;
    }

    @Override
    public double getRange()
    {
        double range = getRangeRaw();

        // Any NaN or value at or above the limit fails the less-than test and becomes
        // INVALID_RANGE.
        if (!(range < INVALID_RANGE)) // Also catches NaN
            range = INVALID_RANGE;

        return range;
    }

    public int getState()
    {
        // If rssi above threshold => "in area" detected, otherwise => "out of area" detected

        return getIdentifier() != null && getRssi() != INVALID_RSSI ? (getRssi() > getThreshold() ? STATE_INSIDE : STATE_OUTSIDE) : STATE_UNKNOWN;
    }

    public BeaconAdvertisement getLast()
    {
        return advertisements.last();
    }

    long getFirstDetected() {
        BeaconAdvertisement first = advertisements.first();
        return first != null ? first.detected : 0;
    }
    @Override
    public long getLastDetected() {
        BeaconAdvertisement last = advertisements.last();
        return last != null ? last.detected : 0;
    }

    @Override
    public String toString()
    {
        // getRssi is called several times here, but the one-second cache keeps the printed values
        // consistent.
        return String.format("Beacon: serial=%s rssi=%3d (%3d) range=%.3f power=%d age=%d state=%s address=%s %s",
                getSerial(),
                getRssi(),
                getThreshold(),
                getRangeRaw(),
                getPower(),
                System.currentTimeMillis() - getLastDetected(),
                (getState() == Beacon.STATE_INSIDE ? "inside" : (getState() == Beacon.STATE_OUTSIDE ? "outside" : "unknown")),
                getAddress(),
                getLast().getProtocolString());
    }
}
