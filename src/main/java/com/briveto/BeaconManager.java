package com.briveto;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class BeaconManager extends com.briveto.Manager {

    /**
     * Bit flags for getActiveDevices. A resolved beacon with error 0 counts as registered and any
     * other error as unregistered, so FLAG_ALL_DEVICES (value 3) selects both.
     */
    public static final int FLAG_UNREGISTERED_DEVICE = 1;
    public static final int FLAG_REGISTERED_DEVICE = 2;
    public static final int FLAG_ALL_DEVICES = FLAG_UNREGISTERED_DEVICE | FLAG_REGISTERED_DEVICE;
    /**
     * Advertisements of a beacon that failed to resolve are squelched at the scanner for this
     * long.
     */
    private static final long SQUELCH_TIME = Util.MINUTES(15L);
    /**
     * Minimum gap between beacon_ping events for a beacon that is dwelling.
     */
    private static final long PING_EVENT_INTERVAL = Util.MINUTES(5L);

    /**
     * Set by the constructor, so getInstance returns the most recently constructed manager, or
     * null before any is built.
     */
    private static BeaconManager INSTANCE = null;

    /**
     * Both are injected by init; posting events and scheduling timers use them, so init must run
     * first.
     */
    private EventBus events;
    private ScheduledExecutorService executor;
    /**
     * Waiting timed lookups. Requests add themselves to pendingRemove rather than leaving pending
     * directly, because processPending is iterating pending when they finish.
     */
    private ArrayList<Completion> pending = new ArrayList<Completion>();
    private ArrayList<Completion> pendingRemove = new ArrayList<Completion>();
    /**
     * Expiry age for beacons not detected recently; replaced from settings in start.
     */
    private long BEACON_EXPIRATION = Util.MINUTES(16L);
    /**
     * When true, beacons that fail to resolve are neither squelched nor ignored, and still post
     * resolve events and start proximity checks.
     */
    private boolean CONFIG_ENABLED = false;

    public BeaconManager() {
        INSTANCE = this;
    }

    @Override
    public void init(Context context, EventBus events, ScheduledExecutorService executor) {
        this.events = events;
        this.executor = executor;
    }

    public static BeaconManager getInstance() {
        return INSTANCE;
    }

    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();

    /**
     * Base of every event this manager posts on the bus; manager points back to the enclosing
     * instance and beacon is the subject of the event.
     */
    public class BeaconEvent {
        public BeaconManager manager = BeaconManager.this;
        public Beacon beacon;

        protected BeaconEvent(Beacon b) {
            beacon = b;
        }
    }

    public class BeaconNearestEvent extends BeaconEvent {
        public BeaconNearestEvent(Beacon b) {
            super(b);
        }
    }

    public class BeaconDwellEvent extends BeaconEvent {
        public BeaconDwellEvent(Beacon b) {
            super(b);
        }
    }

    public class BeaconExitEvent extends BeaconEvent {
        public BeaconExitEvent(Beacon b) {
            super(b);
        }
    }

    public class BeaconEnterEvent extends BeaconEvent {
        public BeaconEnterEvent(Beacon b) {
            super(b);
        }
    }

    public class BeaconResolveEvent extends BeaconEvent {
        public BeaconResolveEvent(Beacon b) {
            super(b);
        }
    }

    public class BeaconDiscoverEvent extends BeaconEvent {
        public BeaconDiscoverEvent(Beacon b) {
            super(b);
        }
    }

    /**
     * Returns the live internal list, not a copy, so callers see later additions and removals.
     */
    public synchronized List<Beacon> getAllBeacons() {
        return beacons;
    }

    public List<Beacon> getActiveBeacons() {
        return getActiveBeacons(Util.SECONDS(30L));
    }

    public List<Beacon> getActiveDevices() {
        // Defaults: detected within the last 30 seconds, RSSI above -95, registered and
        // unregistered devices alike.
        return getActiveDevices(Util.SECONDS(30L), -95, FLAG_ALL_DEVICES);
    }

    public synchronized List<Beacon> getActiveDevices(long age, int rssi, int flags) {
        HashMap<String,Beacon> devices = new HashMap<String,Beacon>();

        // collate active beacons by hardware device address, and include only distinct hardware devices
        for (Beacon beacon : getActiveBeacons(age)) {
            // A beacon passes only with RSSI strictly above the threshold. FLAG_ALL_DEVICES skips
            // the error test entirely, so it also admits beacons still resolving (ERROR_PENDING).
            // Otherwise an error of 0 counts as registered and any other value as unregistered.
            // Flags of 0 admit nothing.
            if (beacon.getRssi() > rssi &&
                ((flags & FLAG_ALL_DEVICES) == FLAG_ALL_DEVICES ||
                 (beacon.getError() != Error.ERROR_PENDING &&
                  (((beacon.getError() != 0 && (flags & FLAG_UNREGISTERED_DEVICE) != 0) ||
                    (beacon.getError() == 0 && (flags & FLAG_REGISTERED_DEVICE) != 0)))))) {
                // Beacons are collated by the hardware address of their last advertisement. When
                // two beacons share an address, the one with the higher protocol wins; on a tie
                // the first one seen stays.
                String ident = beacon.getLast().device;
                Beacon o = devices.get(ident);
                if (o == null || beacon.getLast().getProtocol() > o.getLast().getProtocol()) {
                    devices.put(ident, beacon);
                }
            }
        }
        return new ArrayList<Beacon>(devices.values());
    }

    private synchronized List<Beacon> getActiveBeacons(long age) {
        ArrayList<Beacon> active = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            // Active means named, RSSI inside (INVALID_RSSI, 0), and detected within age ms. With age
            // 30000, a beacon last seen 31 s ago is left out.
            if (beacon.getName() != null && beacon.getRssi() < 0 && beacon.getRssi() > Beacon.INVALID_RSSI &&
                (System.currentTimeMillis() - beacon.getLastDetected()) < age) {
                active.add(beacon);
            }
        }
        return active;
    }

    @Override
    public void start() {
        // Clears beacons, pending lookups and the nearest beacon before reading settings; the
        // timer is not touched here.
        reset();
        CONFIG_ENABLED = Settings.getBoolean("config_enabled", false);
        // The setting is passed through Util.SECONDS, and its default of 16 * SECS_PER_MINUTE
        // matches the field's initial 16-minute span.
        BEACON_EXPIRATION = Util.SECONDS(Settings.getLong("beacon_expiration",
                                                          16L * Util.SECS_PER_MINUTE));
        Log.i(this, "started");
    }

    @Override
    public void stop() {
        reset();
        // Cancels the scheduled check without interrupting a run already in progress, then forgets
        // the timer.
        stopProximityCheck(true);
        Log.i(this, "stopped");
    }

    synchronized Beacon findBeacon(String ident, String device, String urn, boolean connect)
    {
        // the algorithm below is as follows.  it attempts to find a beacon which exactly matches
        // the ident/urn/device supplied.  if more than one match is found, the beacon which has
        // been active most recently is selected (it takes precedence).
        //
        // for instance, if the scanner caches an ibeacon with the same ident as an advertiser
        // (but it's obviously no longer in range), the ibeacon's last-detected time will be older,
        // and the advertiser selected.
        Beacon ident_beacon = null;
        // Within each of the three scans, the first beacon in list order that matches wins. With
        // connect set, only beacons that have a peripheral qualify.
        Beacon urn_beacon = null;

        if (urn != null) {
            String uprefix = BeaconAdvertisement.uniquePrefix(urn);
            for (Beacon b : beacons) {
                if (uprefix.equals(BeaconAdvertisement.uniquePrefix(b.getURN()))) {
                    if ((!connect) || (b.getPeripheral() != null)) {
                        urn_beacon = b;
                        break;
                    }
                }
            }
        }

        if (ident != null) {
            for (Beacon b : beacons) {
                if (ident.equals(b.getIdentifier())) {
                    if ((!connect) || (b.getPeripheral() != null)) {
                        ident_beacon = b;
                        break;
                    }
                }
            }
        }

        Beacon device_beacon = null;
        if (device != null) {
            for (Beacon b : beacons) {
                // A device also matches a beacon whose URN begins with the serial-URN prefix and
                // whose remainder equals the device string.
                boolean internal = BeaconAdvertisement.uniquePrefix(b.getURN()).startsWith("urn:device:serial:") &&
                    device.equals(b.getURN().substring("urn:device:serial:".length()));
                if (device.equals(b.getSerial()) || internal) {
                    if ((!connect) || (b.getPeripheral() != null)) {
                        device_beacon = b;
                        break;
                    }
                }
            }
        }

        Beacon beacon = ident_beacon;
        if (urn_beacon != null && beacon != null) {
            // Example: an identifier match last detected at 100 and a URN match last detected at
            // 200 give the URN match; on equal times the identifier match is kept.
            beacon = (urn_beacon.getLastDetected() > beacon.getLastDetected()) ? urn_beacon : ident_beacon;
        }
        else if (urn_beacon != null) {
            beacon = urn_beacon;
        }

        // The device match replaces the earlier pick when it was detected at the same time or
        // later, so ties favour the device match.
        if (beacon != null && device_beacon != null &&
            beacon.getLastDetected() <= device_beacon.getLastDetected()) {
            beacon = device_beacon;
        }

        return beacon != null ? beacon : device_beacon;
    }

    public synchronized Beacon findBeacon(String ident, String urn) {
        // Immediate lookup by identifier or URN with no device and no peripheral requirement.
        return findBeacon(ident, null, urn, false);
    }

    synchronized void findBeacon(final String ident, final String device, final String urn,
                                 final boolean connect,
                                 long timeout,
                                 final Executor queue,
                                 final Completion completion) {
        // Absolute deadline. A timeout of 0 makes the first processPending below complete the
        // request with ERROR_TIMEOUT unless a match already exists.
        final long expires = System.currentTimeMillis() + timeout;
        // The request returns a beacon with code 0 as soon as a lookup succeeds before the
        // deadline. At or after the deadline it reports ERROR_TIMEOUT with a null beacon. Either
        // way it queues itself for removal, so it completes only once.
        pending.add(new Completion() {
                @Override
                public void completion() {
                    synchronized (BeaconManager.this) {
                        if (System.currentTimeMillis() < expires) {
                            Beacon beacon = BeaconManager.this.findBeacon(ident, device, urn, connect);
                            if (beacon != null) {
                                pendingRemove.add(this);
                                completion.setExecutor(queue).complete(0, beacon);
                            }
                        }
                        else {
                            pendingRemove.add(this);
                            // ERROR_TIMEOUT signals a lookup that timed out with no matching beacon.
                            completion.setExecutor(queue).complete(Error.ERROR_TIMEOUT, null);
                        }
                    }
                }
            });

        // make sure we wake up to process timed-out request
        executor.schedule(new SafeRunnable() {
                @Override
                public void safeRun() {
                    processPending();
                }
            }, 1+timeout, TimeUnit.MILLISECONDS);

        // see if this request already can be fulfilled
        processPending();
    }

    public synchronized void findBeacon(String ident, String urn, long timeout,
                                        final Executor queue,
                                        final Completion completion) {
        // Timed lookup by identifier or URN; the result is delivered through completion, which is
        // handed queue as its executor.
        findBeacon(ident, null, urn, false, timeout, queue, completion);
    }

    private synchronized void processPending() {
        // run all pending requests
        for (Completion completion : pending) {
            // Each request either completes and marks itself in pendingRemove or stays pending for
            // the next pass.
            completion.complete();
        }
        // remove requests which have been fulfilled or timed-out
        pending.removeAll(pendingRemove);
        // Cleared so the next pass does not remove requests that have already gone.
        pendingRemove.clear();
    }

    /**
     * nearest is the last beacon reported by onChangeNearest. timer holds the scheduled proximity
     * check, or null when none is known to be scheduled.
     */
    private Beacon nearest;
    private ScheduledFuture<?> timer;

    private synchronized void reset() {
        beacons.clear();
        pending.clear();
        pendingRemove.clear();
        nearest = null;
    }

    private void logEvent(String event, Beacon beacon) {
        // Stamps the beacon with the time of this event, which onDwellBeacon uses to space out
        // ping events.
        beacon.setLastEventTime(System.currentTimeMillis());
        API.getInstance().logEvent(event, beacon.getIdentifier());
    }

    //
    // client callbacks
    //

    private void onChangeNearest(Beacon new_nearest) {
        nearest = new_nearest;
        events.post(new BeaconNearestEvent(nearest));
        Log.i(this, "NearestBeacon: " + new_nearest);
    }

    private void onEnterBeacon(Beacon beacon) {
        // Entering a non-overlapping beacon first force-exits every other entered,
        // non-overlapping, resolved beacon, so at most one of them stays entered; overlapping
        // beacons may be entered alongside others.
        if (!beacon.isOverlapping()) {
            for (Beacon b : beacons) {
                if (b.getIdentifier() != null && b != beacon && b.isEntered() && !b.isOverlapping()) {
                    onExitBeacon(b, "force");
                }
            }
        }
        beacon.setEntered(true);
        events.post(new BeaconEnterEvent(beacon));
        logEvent("beacon_enter", beacon);
        Log.i(this, "EnterBeacon: " + beacon);
    }

    private void onDwellBeacon(Beacon beacon) {
        events.post(new BeaconDwellEvent(beacon));
        // Because logEvent resets the last event time, enter and exit events also push back the
        // next ping. With a 5-minute interval, a beacon entered 3 minutes ago gets dwell events
        // but no ping yet.
        if (System.currentTimeMillis() - beacon.getLastEventTime() > PING_EVENT_INTERVAL) {
            logEvent("beacon_ping", beacon);
        }
    }

    private void onExitBeacon(Beacon beacon, String reason) {
        beacon.setEntered(false);
        events.post(new BeaconExitEvent(beacon));
        logEvent("beacon_exit_" + reason, beacon);
        Log.i(this, "ExitBeacon:" + beacon + ", reason=" + reason);
    }

    private void onResolveBeacon(Beacon beacon, int error) {
        beacon.setError(error);
        // A failed resolution with configuration off squelches the beacon and posts no resolve
        // event.
        if (error != 0 && !CONFIG_ENABLED) {
            squelch(beacon);
        } else {
            events.post(new BeaconResolveEvent(beacon));
        }
        // A newly resolved identifier may satisfy lookups that are waiting.
        processPending();
        Log.i(this, "Resolve Beacon: " + beacon);
    }

    private void onDiscoverBeacon(Beacon beacon) {
        Log.i(this, "DiscoverBeacon: " + beacon);
        events.post(new BeaconDiscoverEvent(beacon));
        // Resolution finishes later in the API callback. Pending lookups are checked now because
        // URN and serial matches can already succeed on an unresolved beacon.
        resolveBeacon(beacon);
        processPending();
    }

    //
    // proximity check
    //
    // periodically check for beacons which have timed-out of proximity
    //

    private synchronized void proximityCheck() {
        // remove expired beacons
        Beacon newNearest = null;
        int active = 0;
        Log.d(this, "proximity-check: beacons.size=%d", Log.wrap(beacons.size()));
        // Walks backwards so removing the beacon at i does not shift beacons not yet visited.
        for (int i = beacons.size(); --i >= 0; ) {
            Beacon beacon = beacons.get(i);

            // Expired beacons are dropped without an exit event. If one was the nearest, the
            // comparison after the loop reports a new nearest.
            if (System.currentTimeMillis() - beacon.getLastDetected() > BEACON_EXPIRATION) {
                // this beacon has expired; remove it from active list
                Log.d(this, "expired: " + beacon.toString());
                beacons.remove(i);
                continue;
            }
            Log.d(this, "active: " + beacon.toString());

            // un-resolved locations are skipped
            if (beacon.getIdentifier() != null && beacon.getLocation() != null) {
                switch (beacon.getState()) {
                    // Outside still counts as active so the timer keeps running while the beacon
                    // may come back in range.
                    case Beacon.STATE_OUTSIDE: {
                        // pathloss: leave the beacon if it was entered
                        if (beacon.isEntered()) {
                            onExitBeacon(beacon, "pathloss");
                        }
                        ++active;
                        break;
                    }
                    case Beacon.STATE_INSIDE: {
                        // proximity check, assuming we are in range
                        if (beacon.isEntered()) {
                            onDwellBeacon(beacon);
                        } else if (beacon.isOverlapping()) {
                            // Overlapping beacons are entered directly; a non-overlapping beacon
                            // is entered only when it becomes the nearest below.
                            onEnterBeacon(beacon);
                        }
                        // The nearest is the non-overlapping inside beacon with the smallest
                        // range; on equal ranges the one later in the list is kept, since the scan
                        // runs from the end.
                        if (!beacon.isOverlapping() && (newNearest == null || beacon.getRange() < newNearest.getRange())) {
                            newNearest = beacon;
                        }
                        ++active;
                        break;
                    }
                    // Any other state exits an entered beacon with reason timeout and does not
                    // count toward active.
                    default: {
                        // no longer overlapping
                        if (beacon.isEntered()) {
                            onExitBeacon(beacon, "timeout");
                        }
                        break;
                    }
                }
            }
        }
        if (newNearest != nearest) {
            onChangeNearest(newNearest);
            // Entering the new nearest force-exits any previously entered non-overlapping beacon
            // through onEnterBeacon.
            if (newNearest != null && !newNearest.isOverlapping() && !newNearest.isEntered()) {
                onEnterBeacon(newNearest);
            }
        }
        if (active > 0) {
            // repeat is true, so the next check is scheduled even though timer already holds this
            // run; the interval setting defaults to 4 seconds.
            startProximityCheck(Settings.getInt("beacon_check_interval", 4), true);
        } else {
            // No cancel, since the running task is the one timer refers to; clearing it lets the
            // next sighting schedule a fresh check.
            stopProximityCheck(false);
        }
    }

    private synchronized void startProximityCheck(int interval, boolean repeat) {
        // Without repeat, a check is scheduled only when none is known, so repeated sightings do
        // not stack timers. The beacon_check_proximity setting, true by default, can disable
        // checks entirely.
        if ((timer == null || repeat) && Settings.getBoolean("beacon_check_proximity", true)) {
            timer = executor.schedule(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        proximityCheck();
                    }

                    @Override
                    public void handleException(Throwable t) {
                        Log.e(this, Log.getStackTraceString(t));
                        // Clearing the timer after a failure lets a later sighting start the
                        // checks again.
                        stopProximityCheck(false);
                    }
                }, interval, TimeUnit.SECONDS);
        }
    }

    private void startProximityCheck() {
        // initial check
        startProximityCheck(1, false);
    }

    private synchronized void stopProximityCheck(boolean cancelTask) {
        if (timer != null) {
            if (cancelTask) {
                // cancel(false) stops a check that has not started but does not interrupt one that
                // is running.
                timer.cancel(false);
            }
            timer = null;
        }
    }

    private void squelch(Beacon beacon) {
        // Only advertisements that carry a hardware device address can be squelched at the
        // scanner.
        if (beacon.getLast().device != null) {
            BeaconScanner.getInstance().squelch(beacon.getLast(), SQUELCH_TIME);
        }
    }

    private void resolveBeacon(final Beacon beacon) {
        API.Completion completion = new API.Completion() {
                @Override
                public void completion(int error, JSONObject result) {
                    if (error == 0 && result != null) {
                        beacon.setProperties(result);
                        // merge any other beacons that have the same identifier and protocol into this one
                        if (beacon.getIdentifier() != null) {
                            synchronized (BeaconManager.this) {
                                // Merges other beacons with the same identifier and the same
                                // protocol in their last advertisement into this one, carrying
                                // over their advertisements, entered state and any nearest
                                // reference. The loop runs backwards because it removes entries.
                                for (int i = beacons.size(); --i >= 0; ) {
                                    Beacon o = beacons.get(i);
                                    if (o.getIdentifier() != null && o != beacon && beacon.getIdentifier().equals(o.getIdentifier()) &&
                                        beacon.getLast().getProtocol() == o.getLast().getProtocol()) {
                                        beacon.addAdvertisements(o.getAdvertisements());
                                        beacon.setEntered(o.isEntered());
                                        if (nearest == o) {
                                            nearest = beacon;
                                        }
                                        beacons.remove(i);
                                    }
                                }
                            }
                        }
                    }
                    onResolveBeacon(beacon, error);
                    // Failed resolutions start checks only when configuration is enabled; the
                    // check skips beacons without an identifier anyway.
                    if (error == 0 || CONFIG_ENABLED) {
                        startProximityCheck();
                    }
                }
            };
        // ERROR_PENDING marks a resolution in flight. handleAdvertisement does not treat it as a
        // failure, and getActiveDevices excludes it unless all flags are set.
        beacon.setError(Error.ERROR_PENDING);
        API.getInstance().beacon(beacon.getURN(), beacon.getExtra(), beacon.getRssi(), completion);
    }

    private Beacon findBeacon(BeaconAdvertisement advertisement) {
        // Searches from the end, so the most recently added beacon that claims the advertisement
        // wins. It relies on the caller holding the manager's lock.
        for (int i = beacons.size(); --i >= 0; ) {
            Beacon beacon = beacons.get(i);
            if (beacon.isAdvertisement(advertisement)) {
                return beacon;
            }
        }
        return null;
    }

    private synchronized void handleAdvertisement(BeaconAdvertisement advertisement) {
        Beacon beacon = findBeacon(advertisement);
        if (beacon != null) {
            // Only a final failure counts here; a beacon still resolving (ERROR_PENDING) keeps
            // collecting advertisements.
            if (beacon.getError() != 0 && beacon.getError() != Error.ERROR_PENDING &&
                !CONFIG_ENABLED) {
                // beacon failed to resolve; squelch its advertisements
                squelch(beacon);
            } else {
                // reset background timer on any beacon sighting
                BackgroundMonitor.resetBackgroundTime();
                // update beacon properties
                boolean coalesced = beacon.addAdvertisement(advertisement);
                Log.d(this, String.format("%s : beacon-found(pings=%3d, coalesced=%-5b oldest=%d ms, rssi=%d) %s",
                                          Log.wrap(beacon.getLast()), Log.wrap(beacon.getAdvertisements().size()),
                                          Log.wrap(coalesced),
                                          Log.wrap(System.currentTimeMillis() - beacon.getFirstDetected()),
                                          Log.wrap(beacon.getRssi()),
                                          Log.wrap(advertisement.device)));

                // Unresolved beacons do not start the proximity timer; their resolution callback
                // does that.
                if (beacon.getIdentifier() != null) {
                    startProximityCheck();
                }
            }
        } else {
            // A new beacon is appended before discovery so pending lookups and the merge step can
            // find it.
            beacons.add(beacon = new Beacon(advertisement));
            Log.d(this, String.format("%s : beacon-new(resolving)", Log.wrap(advertisement)));
            onDiscoverBeacon(beacon);
        }
    }

    @EventBus.Subscribe
    public void onEvent(BeaconAdvertisement ad) {
        // Catches every Throwable so a failure while handling one advertisement is logged instead
        // of reaching the EventBus.
        try {
            handleAdvertisement(ad);
        }
        catch (Throwable t) {
            Log.e(this, Log.getStackTraceString(t));
        }
    }
}
