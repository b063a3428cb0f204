/*
 * Holds the console's server records as JSON-backed types that BMManager fills: a Partner carries
 * its Locations and Placements, a Location its Beacons and Floorplans, and a Floorplan gets its
 * Bitmap once downloaded. BeaconHandler subclasses each recognise one kind of hardware, and
 * BMManager uses the first one whose bodyForCreateBeacon is non-null. That handler unlocks the
 * beacon, and then gattForBeacon turns the server configuration into an ordered write plan. The
 * plan is built from the per-model attribute tables that BMManager loaded along with the partner's
 * configurations.
 */
package com.briveto;

import android.graphics.Bitmap;

import com.briveto.manager.BMManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The console's data model: the server's records of partners, their locations, placements,
 * floorplans, beacons and beacon configurations, plus the base of the beacon handlers that turn a
 * configuration into GATT writes.
 */
public class Config {

    /** A beacon as the console records it. It has no advertisements, so it never gives GATT. */
    public static class Beacon extends com.briveto.Beacon {
        public Beacon(JSONObject properties) {
            super(properties);
        }

        /**
         * The "placement" object is wrapped in a new Placement on every call, so two calls give
         * two distinct objects; the result is null when the record has no placement.
         */
        public Placement getPlacement() {
            JSONObject placement = getObject("placement");
            return placement != null ? new Placement(placement) : null;
        }

        /** The configuration the server wants on the beacon; never null. */
        public JSONObject getServerConfigurationState() {
            // The empty default lets configureBeacon copy the result and pass it to gattForBeacon
            // without a null check; an empty state plans no writes at all.
            return getObject("server_configuration_state", new JSONObject());
        }

        /** The configuration last written to the beacon, or null when unknown. */
        public JSONObject getDeviceConfigurationState() {
            // BMManager writes this field back to the server as "device_configuration_state" once
            // a configuration has been written and the clock set.
            return getObject("device_configuration_state");
        }

        /** Battery level in percent; 0 when unknown. */
        public double getBattery() {
            return getDouble("battery", 0);
        }

        /**
         * The configuration was not written. The console keeps what the server holds, which the
         * beacon still needs: a configuration the beacon can't take is never saved.
         */
        public void abortConfiguration() {
        }

        @Override
        public String toString() {
            return String.format("Config.Beacon: id=%s serial=%s model=%s", getIdentifier(), getSerial(), getModel());
        }
    }

    /** A site of the partner (not the SDK's Location); its lists are filled by whoever loads it. */
    public static class Location extends SObject {
        /**
         * Both lists start empty. BMManager's loadBeacons and loadFloorplans clear and refill them
         * in place, so callers holding the list see the new contents.
         */
        private final List<Config.Beacon> beacons = new ArrayList<Config.Beacon>();
        private final List<Config.Floorplan> floorplans = new ArrayList<Config.Floorplan>();

        public Location(JSONObject properties) {
            super(properties);
        }

        public String getLocationName() {
            return getName();
        }

        public List<Config.Beacon> getBeacons() {
            return beacons;
        }

        public List<Config.Floorplan> getFloorplans() {
            return floorplans;
        }
    }

    public static class Partner extends SObject {
        /**
         * Refilled in place by BMManager: locations by setPartner and reloadLocations, placements
         * by loadPlacements.
         */
        private final List<Config.Location> locations = new ArrayList<Config.Location>();
        private final List<Placement> placements = new ArrayList<Placement>();

        public Partner(JSONObject properties) {
            super(properties);
        }

        public List<Config.Location> getLocations() {
            return locations;
        }

        public List<Placement> getPlacements() {
            return placements;
        }
    }

    /** A floor's plan; its image is null until loaded. */
    public static class Floorplan extends SObject {
        /**
         * BMManager's loadFloorplanImages and loadDataForBeacon both set this once a download
         * succeeds, and both reuse it rather than download it again.
         */
        private Bitmap image;

        public Floorplan(JSONObject properties) {
            super(properties);
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }
    }

    /** A point (and radius) on a photo or floorplan. */
    public static class ImageMarker {
        /**
         * Units depend on the side: the server keeps fractions of the image size, while the UI
         * works in pixels. BMManager's convertPhotoMarker methods convert between the two, scaling
         * the radius by the width.
         */
        public double x, y, radius;

        public ImageMarker(double x, double y) {
            this(x, y, 0);
        }

        public ImageMarker(double x, double y, double radius) {
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    /** A named configuration preset of a model; its settings are in "values". */
    public static class BeaconConfiguration extends SObject {
        public BeaconConfiguration(JSONObject properties) {
            super(properties);
        }
    }

    /**
     * Knows one kind of beacon hardware: recognises it, unlocks it, registers it and plans the GATT
     * writes of a configuration as an ordered list of {"key":"SSSS.CCCC","value":bytes,"verify":b}.
     */
    public static abstract class BeaconHandler {
        /** Returned by gattForBeacon for a configuration the beacon can't take; compare with ==. */
        public static final List<JSONObject> INVALID_CONFIG = Collections.unmodifiableList(new ArrayList<JSONObject>());

        /**
         * configureBeacon calls this before planning any writes, and a nonzero code ends the run
         * without writing.
         */
        public abstract void unlockBeacon(com.briveto.Beacon beacon, Completion completion);

        /** The body that creates the server record of this beacon, or null if it isn't this kind. */
        public abstract JSONObject bodyForCreateBeacon(com.briveto.Beacon beacon);

        /**
         * Called after the server record has been created and before the save step. The default
         * finishes at once with 0; a nonzero code stops the install.
         */
        public void postCreateBeacon(Config.Beacon config, com.briveto.Beacon beacon, Completion completion) {
            completion.complete(0);
        }

        /**
         * The plan from the model's attribute table: each attribute with a "gatt" {key, length}
         * that the configuration sets is written; an enumerated one ("values": text to ordinal)
         * writes its ordinal, a number its little-endian bytes, and one without a length its hex
         * (or UUID) bytes. An unknown model, or text missing from "values", is INVALID_CONFIG.
         */
        public List<JSONObject> gattForBeacon(Config.Beacon beacon, String modelConfigVersion, JSONObject config) {
            // The models map is keyed by model name and is replaced whenever BMManager loads a
            // partner's configurations, so an unknown or not-yet-loaded model ends here as
            // INVALID_CONFIG.
            JSONObject model = (JSONObject) BMManager.shared().getConfigModels().get(beacon.getModel());
            JSONObject attributes = model != null ? model.optJSONObject("attributes") : null;
            if (attributes == null) return INVALID_CONFIG;
            // An empty plan is a new list, so it is never the INVALID_CONFIG instance even though
            // both are empty; callers compare by identity.
            List<JSONObject> gatt = new ArrayList<JSONObject>();
            // Writes follow the order in which the attributes object yields its keys.
            for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject attribute = attributes.optJSONObject(name);
                JSONObject target = attribute != null ? attribute.optJSONObject("gatt") : null;
                String text = config.optString(name);
                // Attributes without a "gatt" target, and settings that are absent or empty in the
                // configuration (optString gives ""), plan no write.
                if (target == null || text.length() == 0) continue;
                int length = target.optInt("length");
                JSONObject values = attribute.optJSONObject("values");
                byte[] bytes;
                if (values != null) {
                    // One unknown text invalidates the whole plan. For example, values
                    // {"low":"0","high":"2"} with text "high" and length 1 writes {0x02}, while
                    // text "max" returns INVALID_CONFIG.
                    if (!values.has(text)) return INVALID_CONFIG;
                    bytes = BMManager.toBytes(BMManager.parseInt(values.optString(text)), length);
                } else if (length > 0) {
                    // For example, text "4660" with length 2 becomes {0x34, 0x12}; text that is
                    // not a number gives 0 through parseInt.
                    bytes = BMManager.toBytes(BMManager.parseInt(text), length);
                } else {
                    // With no length, a text such as "AA:BB-CC" is written as the bytes of
                    // "AABBCC".
                    bytes = BMManager.hexToBytes(text);
                }
                // $map keeps insertion order; every write is flagged for verification.
                gatt.add(new JSONObject(BMManager.$map("key", target.optString("key"), "value", bytes, "verify", true)));
            }
            return gatt;
        }
    }
}
