/*
 * Tracks which server-defined regions contain the device's location and reports entries and exits.
 * Location events feed checkRegionEnterExits, which either compares the position with the cached
 * region set or, when that cache is missing, expired or outside its covering area, asks the API
 * for regions near the position and re-runs the check on success. Each comparison updates the
 * entered set, stores the entered regions' beacon identifiers in Settings, logs and posts the
 * changes, and retunes location updates by the nearest region edge. Checks do nothing until start
 * runs; stop drops cached regions and stored beacon settings.
 */
package com.briveto;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionManager extends Manager {

    /**
     * Result of one check: regions newly entered, regions newly exited, and whether any region
     * currently entered (not only the new ones) has beacons.
     */
    public class RegionsChangedEvent {
        public RegionManager manager = RegionManager.this;
        public Set<Region> entered;
        public Set<Region> exited;
        public boolean hasBeacons;

        public RegionsChangedEvent(Set<Region> entered, Set<Region> exited, boolean hasBeacons) {
            this.entered = entered;
            this.exited = exited;
            this.hasBeacons = hasBeacons;
        }
    }

    /**
     * Set by each constructor call, so getInstance returns the most recently built manager, or
     * null before any is built.
     */
    private static RegionManager INSTANCE = null;

    RegionManager() {
        INSTANCE = this;
    }

    public static RegionManager getInstance() {
        return INSTANCE;
    }

    private EventBus events;

    /**
     * Gates checkRegionEnterExits, so locations arriving before start or after stop are ignored.
     */
    private boolean started = false;

    @Override
    public void init(Context context, EventBus events, ScheduledExecutorService executorService) {
        this.events = events;
    }

    /**
     * Covering area from the last response; while a location stays inside it and before
     * regionsExpires (epoch millis), the cached regions are reused instead of requesting new ones.
     */
    private Region regionsArea;
    private Set<Region> regions;
    private Set<Region> regionsEntered;
    /**
     * True while a region request is in flight; it sends checks to the comparison branch so a
     * second request is not started meanwhile.
     */
    private boolean regionsPending;
    private long regionsExpires;

    /**
     * With regions null, the next accepted location always starts a fresh request.
     */
    private void reset() {
        regionsArea = null;
        regions = null;
        regionsEntered = null;
        regionsPending = false;
        regionsExpires = 0;

        clearRegionSettings();
    }

    /**
     * Bounds for location update tuning, reloaded from Settings on every start.
     */
    private long LOCATION_TIME_MIN;
    private long LOCATION_TIME_MAX;
    private float LOCATION_DISTANCE_MIN;
    private float LOCATION_DISTANCE_MAX;

    @Override
    public void start() {
        Log.i(this, "started");

        LOCATION_TIME_MIN = Settings.getLong("location_time_min", Util.MINUTES(1));
        LOCATION_TIME_MAX = Settings.getLong("location_time_max", Util.MINUTES(15));
        LOCATION_DISTANCE_MIN = Settings.getFloat("location_distance_min", 50);
        LOCATION_DISTANCE_MAX = Settings.getFloat("location_distance_max", 1000);

        reset();
        started = true;

        // With 0 the update distance clamps to the minimum and the interval to the minimum time,
        // the finest setting until regions are known.
        requestLocationUpdates(0);
    }

    @Override
    public void stop() {
        started = false;
        reset();

        Log.i(this, "stopped");
    }

    private void handleRegionsResponse(JSONArray regionsResponse, JSONObject control) {
        regions = new HashSet<>();
        regionsArea = new Region(control);
        // Falls back to two hours from now when the response gives no expiry.
        regionsExpires = control.optLong("expires", (System.currentTimeMillis() + Util.HOURS(2)));

        for (int i = 0; i < regionsResponse.length(); i++) {
            try {
                // A malformed entry is logged and skipped; the other regions are still kept.
                Region region = new Region((JSONObject) regionsResponse.get(i));
                regions.add(region);
            } catch (Throwable e) {
                Log.e(this, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Farther regions give coarser updates. With defaults and 1200 m to the closest edge: the
     * first clamp gives 1000, the second gives clamp(1200 - 500) = 700, and time is 60000 + (650 /
     * 950) * 840000, about 634,736 ms. At or below the minimum distance the interval is the
     * minimum time.
     */
    private void requestLocationUpdates(double distanceToClosest) {
        if (Settings.getBoolean("use_location", true)) {
            Log.i(this, "requestLocationUpdates: " + distanceToClosest);

            float distance = (float) Math.min(Math.max(LOCATION_DISTANCE_MIN, distanceToClosest), LOCATION_DISTANCE_MAX);
            distance = (float) Math.min(Math.max(LOCATION_DISTANCE_MIN, distanceToClosest - distance / 2), LOCATION_DISTANCE_MAX);

            long time = LOCATION_TIME_MIN + (distance > LOCATION_DISTANCE_MIN ? (long) (((distance - LOCATION_DISTANCE_MIN) / (LOCATION_DISTANCE_MAX - LOCATION_DISTANCE_MIN)) * (LOCATION_TIME_MAX - LOCATION_TIME_MIN)) : 0);
            time = Math.min(time, LOCATION_TIME_MAX);

            Device.requestLocationUpdates(com.briveto.Swirl.LocationChanged.class, time, distance);
        }
    }

    public synchronized Region getMonitoredArea() {
        return regionsArea != null ? regionsArea.copy() : null;
    }

    public synchronized List<Region> getMonitoredRegions() {
        // Returns a new list each call, empty before any regions are loaded.
        List<Region> result = new ArrayList<>();

        if (regions != null) {
            result.addAll(regions);
        }

        return result;
    }

    public synchronized List<Region> getEnteredRegions() {
        List<Region> result = new ArrayList<>();

        if (regionsEntered != null) {
            result.addAll(regionsEntered);
        }

        return result;
    }

    private void clearRegionSettings() {
        Settings.remove("beacon_uuids_region");
        Settings.remove("beacon_servcies_region");
        Settings.remove("beacon_namespaces_region");
        Settings.remove("beacon_scan_region");

        Settings.commit();
    }

    /**
     * Union, without duplicates and in no set order, of the string values under key across all
     * entered regions; callers must have created regionsEntered first.
     */
    private String[] valuesFromEnteredForKey(String key) {
        HashSet<String> values = new HashSet<>();

        for (Region region : regionsEntered) {
            values.addAll(Arrays.asList(Util.stringArray(region.get(key))));
        }

        return values.toArray(new String[values.size()]);
    }

    /**
     * All puts are committed together once; with no beacon regions entered the stored keys are
     * removed instead.
     */
    private void updateRegionSettings(boolean hasBeacons) {
        if (hasBeacons) {
            Settings.putStringArray("beacon_uuids_region", valuesFromEnteredForKey("ibeacons"), false);
            Settings.putStringArray("beacon_servcies_region", valuesFromEnteredForKey("services"), false);
            Settings.putStringArray("beacon_namespaces_region", valuesFromEnteredForKey("namespaces"), false);
            Settings.putBoolean("beacon_scan_region", true);

            Settings.commit();
        } else {
            clearRegionSettings();
        }
    }

    private boolean regionsContainsLocation(android.location.Location location) {
        return regionsArea != null && regionsArea.containsLocation(location);
    }

    private void regionEnter(Region region) {
        API.getInstance().logEvent("region_enter", region.getIdentifier());

        Log.i(this, "RegionEnter: " + region.getIdentifier());

        region.setLastDetected(System.currentTimeMillis());
    }

    private void regionExit(Region region) {
        API.getInstance().logEvent("region_exit", region.getIdentifier());

        Log.i(this, "RegionExit: " + region.getIdentifier());

        region.setLastDetected(System.currentTimeMillis());
    }

    /**
     * Only regions with a location are logged to the API and stamped, but the posted event carries
     * every entered and exited region.
     */
    private void regionsChanged(Set<Region> entered, Set<Region> exited, boolean hasBeacons) {
        for (Region region : entered) {
            if (region.getLocation() != null) {
                regionEnter(region);
            }
        }
        for (Region region : exited) {
            if (region.getLocation() != null) {
                regionExit(region);
            }
        }

        events.post(new RegionsChangedEvent(entered, exited, hasBeacons));
    }

    private void checkRegionEnterExits(final android.location.Location location) {
        if (started && location != null) {
            // Compare against the cache when it is loaded, unexpired and covers the location, or
            // when a request is already pending; otherwise fetch regions for this location.
            if ((regions != null && System.currentTimeMillis() <= regionsExpires && regionsContainsLocation(location)) || regionsPending) {
                // An empty or missing region set changes nothing here and triggers no request.
                if (regions != null && regions.size() > 0) {
                    Set<Region> entered = new HashSet<>();
                    Set<Region> exited = new HashSet<>();

                    if (regionsEntered == null) {
                        regionsEntered = new HashSet<>();
                    }

                    // first filter out newly entered and exited regions
                    // and also find the closest region for distance calculation
                    double distanceToClosest = Double.MAX_VALUE;
                    for (Region region : regions) {
                        boolean wasEntered = regionsEntered.contains(region);

                        if (region.containsLocation(location)) {
                            if (!wasEntered) {
                                entered.add(region);
                            }
                        } else {
                            if (wasEntered) {
                                exited.add(region);
                            }
                        }

                        // The absolute value is taken so the sign of the returned distance does
                        // not affect choosing the nearest edge.
                        double distanceFromEdge = Math.abs(region.distanceFromLocation(location));
                        if (distanceFromEdge < distanceToClosest) {
                            distanceToClosest = distanceFromEdge;
                        }
                    }
                    // update interval and distance depend on the closest region
                    requestLocationUpdates(distanceToClosest);

                    // here we find removed regions
                    for (Region region : regionsEntered) {
                        // A previously entered region absent from the current region set, such as
                        // after a new response, counts as exited.
                        if (!regions.contains(region)) {
                            exited.add(region);
                        }
                    }

                    // Exits are removed before entries are added, so the set ends up holding
                    // exactly the regions containing the location.
                    regionsEntered.removeAll(exited);
                    regionsEntered.addAll(entered);

                    boolean hasBeacons = false;
                    for (Region region : regionsEntered) {
                        if (region.hasBeacons()) {
                            hasBeacons = true;
                            break;
                        }
                    }

                    updateRegionSettings(hasBeacons);

                    regionsChanged(entered, exited, hasBeacons);
                }

            } else {
                // Marks the request before sending it, so locations arriving meanwhile do not send
                // more requests.
                regionsPending = true;

                API.getInstance().regions(location.getLatitude(), location.getLongitude(), new API.Completion() {
                    @Override
                    public void completion(int error, JSONObject response) {
                        if (error == 0 && response != null) { // handle region response
                            handleRegionsResponse(response.optJSONArray("regions"), response.optJSONObject("request_control"));

                            // Re-checks while regionsPending is still true, so the fresh regions
                            // are compared even if the location lies outside the new covering
                            // area.
                            checkRegionEnterExits(location);
                        }
                        // Cleared on failure too, so the next location retries the request.
                        regionsPending = false;
                    }
                });
            }
        }
    }

    @EventBus.Subscribe
    public void onPermissionsChanged(Device.PermissionsChangedEvent permissionsChangedEvent) {
        // Re-requests updates at the finest setting, as at start.
        requestLocationUpdates(0);
    }

    @EventBus.Subscribe
    public void onLocationChange(Device.LocationChangedEvent locationChangedEvent) {
        Log.i(this, "LocationChange: " + locationChangedEvent);
        checkRegionEnterExits(locationChangedEvent.getLocation());
    }
}
