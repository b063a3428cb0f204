/*
 * Turns region, beacon and wifi enter, dwell and exit signals into visits at two levels: the
 * broader location and the placement inside it. Subscriber methods funnel into onEnterLocation,
 * onDwellLocation and onExitLocation, which find or create visits in the shared list and post
 * begin, dwell and end events on the bus given to init(). First enters of streamed locations are
 * also logged through API and flushed together. The list is guarded by the instance lock and
 * emptied by stop().
 */
package com.briveto;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

// a visit tracks the user's stay at a location or placement:
//   visits have an arrival and departure time
//   begin and end events are posted when a visit starts and ends

public class VisitManager extends Manager {
    /**
     * Set by each constructor call, so getInstance() returns null before one exists and the latest
     * one afterwards.
     */
    private static VisitManager INSTANCE = null;
    private EventBus events;
    /**
     * Set when an enter is logged for streaming and cleared on flush, so one flush covers both
     * enters of a call.
     */
    private boolean streamEvents = false;
    private ArrayList<Visit> visits = new ArrayList<Visit>();

    public static VisitManager getInstance() {return INSTANCE;}

    public VisitManager() {
        INSTANCE = this;
    }

    @Override
    public void init(Context context, EventBus events, ScheduledExecutorService executor) {
        this.events = events;
    }

    @Override
    public void start() {
        Log.i(this, "started");
    }

    @Override
    public void stop() {
        synchronized (this) {
            visits.clear();
            Log.i(this, "stopped");
        }
    }

    /**
     * Visits are matched with equals() on their location, so a beacon, a wifi network and a region
     * that share a location all update the same visit. A missing visit is created and kept when
     * create is set (on enter); otherwise null comes back.
     */
    private synchronized Visit visitForLocation(Location l, Visit parent, boolean create) {
        Iterator<Visit> iterator = visits.iterator();
        while (iterator.hasNext()) {
            Visit v = iterator.next();
            if (v.getLocation().equals(l)) {
                // keep the latest location object on the existing visit
                v.setLocation(l);
                return v;
            }
        }
        // Dwell and exit pass create false, so a location never entered yields null rather than a
        // new visit.
        if (!create)
            return null;
        // parent matters only here; when a visit already matches, the passed parent is ignored.
        Visit v = new Visit(l, parent);
        visits.add(v);
        return v;
    }

    /**
     * Prefers the open visit (departure 0) with the latest arrival, else the closed one with the
     * latest departure, else null; an open visit arriving at 100 beats one that departed at 500.
     */
    public synchronized Visit recentVisit() {
        Visit mostRecentEnter = null;
        Visit mostRecentExit = null;

        for(Visit v : visits) {
            if (v.getDepartureTime() == 0) {
                if (mostRecentEnter == null || v.getArrivalTime() > mostRecentEnter.getArrivalTime())
                    mostRecentEnter = v;
            }
            else {
                if (mostRecentExit == null || v.getDepartureTime() > mostRecentExit.getDepartureTime())
                    mostRecentExit = v;
            }
        }

        return mostRecentEnter == null ? mostRecentExit : mostRecentEnter;
    }

    /**
     * Selects open visits with a placement when withPlacement is true, or without one when false,
     * into a new list.
     */
    private synchronized ArrayList<Visit> activeVisits(boolean withPlacement) {
        ArrayList<Visit> active = new ArrayList<Visit>();

        for(Visit v : visits) {
            if (v.getDepartureTime() == 0 && withPlacement == (v.getLocation().getPlacement() != null))
                active.add(v);
        }

        Collections.sort(active, new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                // Signal type ascending, then estimated range ascending, so the nearest of each
                // type comes first: wifi visits with ranges 15.0 and 5.0 sort as 5.0, 15.0.
                int c = lhs.getLocation().getSignal().getType() - rhs.getLocation().getSignal().getType();
                if (c == 0)
                    c = Double.compare(lhs.getLocation().getSignal().getRange(), rhs.getLocation().getSignal().getRange());
                return c;
            }
        });

        return active;
    }

    public ArrayList<Visit> getActiveLocationVisits() {
        return activeVisits(false);
    }

    public ArrayList<Visit> getActivePlacementVisits() {
        return activeVisits(true);
    }

    /**
     * Logs only a visit's first enter and only for locations marked for streaming; sending waits
     * for flushStreamEvents().
     */
    private void streamEnterForVisit(Visit visit, String eventType) {
        if (visit.isFirstEnter() && visit.getLocation().streamEvents()) {
            API.getInstance().logEvent(eventType, visit.getLocation().getSignal().getIdentifier());
            streamEvents = true;
        }
    }

    private void flushStreamEvents() {
        if (streamEvents) {
            API.getInstance().flush(false);
            streamEvents = false;
        }
    }

    private void beginVisit(Visit visit) {
        Log.i(this, "BeginVisit: " + visit);
        events.post(new BeginVisitEvent(visit));
    }

    private void endVisit(Visit visit) {
        Log.i(this, "EndVisit: " + visit);
        events.post(new EndVisitEvent(visit));
    }

    /**
     * Locations without a placement are ignored. The broader visit is made first so it can become
     * the placement visit's parent, and begin is posted only when enter() returns 1.
     */
    private void onEnterLocation(Location location) {
        if (location == null || location.getPlacement() == null)
            return;

        // generate events for location first
        Visit visit = visitForLocation(location.getLocation(), null, true);
        if (visit.enter() == 1) {
            beginVisit(visit);
            streamEnterForVisit(visit, "location_enter");
        }

        // and then placement
        visit = visitForLocation(location, visit, true);
        if (visit.enter() == 1) {
            beginVisit(visit);
            streamEnterForVisit(visit, "placement_enter");
        }

        flushStreamEvents();
    }

    /**
     * Dwell creates no visits, so nothing is posted for levels never entered.
     */
    private void onDwellLocation(Location location) {
        if (location == null || location.getPlacement() == null)
            return;

        Visit visit = visitForLocation(location.getLocation(), null, false);
        if (visit != null)
            events.post(new DwellVisitEvent(visit));

        visit = visitForLocation(location, visit, false);
        if (visit != null)
            events.post(new DwellVisitEvent(visit));
    }

    /**
     * Ends follow the enter order, location before placement, and are posted only when exit()
     * returns 0.
     */
    private void onExitLocation(Location location) {
        if (location == null || location.getPlacement() == null)
            return;

        // generate events for location first
        Visit visit = visitForLocation(location.getLocation(), null, false);
        if (visit != null && visit.exit() == 0)
            endVisit(visit);

        // and then placement
        visit = visitForLocation(location, visit, false);
        if (visit != null && visit.exit() == 0)
            endVisit(visit);
    }

    /**
     * All entered regions are handled before any exited one.
     */
    @EventBus.Subscribe
    public void onEnterExitRegions(RegionManager.RegionsChangedEvent event) {
        Log.d(this, "onEnterExitRegions:");

        for(Region r : event.entered) {
            Log.d(this, "region: " + r);
            onEnterLocation(r.getLocation());
        }

        for(Region r : event.exited)
            onExitLocation(r.getLocation());
    }

    @EventBus.Subscribe
    public void onEnterBeacon(BeaconManager.BeaconEnterEvent event) {
        Log.d(this, "onEnterBeacon: " + event.beacon);
        onEnterLocation(event.beacon.getLocation());
    }

    @EventBus.Subscribe
    public void onDwellBeacon(BeaconManager.BeaconDwellEvent event) {
        onDwellLocation(event.beacon.getLocation());
    }


    @EventBus.Subscribe
    public void onExitBeacon(BeaconManager.BeaconExitEvent event) {
        Log.d(this, "onExitBeacon: " + event.beacon);
        onExitLocation(event.beacon.getLocation());
    }

    @EventBus.Subscribe
    public void onEnterWifi(WifiManager.WifiEnterEvent event) {
        onEnterLocation(event.wifi.getLocation());
    }

    @EventBus.Subscribe
    public void onDwellWifi(WifiManager.WifiDwellEvent event) {
        onDwellLocation(event.wifi.getLocation());
    }

    @EventBus.Subscribe
    public void onExitWifi(WifiManager.WifiExitEvent event) {
        onExitLocation(event.wifi.getLocation());
    }

    /**
     * manager points at the enclosing VisitManager that posted the event.
     */
    public class VisitEvent {
        public Visit visit;
        public VisitManager manager = VisitManager.this;
        public VisitEvent(Visit v) {visit = v;}
    }

    public class BeginVisitEvent extends VisitEvent {public BeginVisitEvent(Visit v) {super(v);}}
    /**
     * EndVisitEvent and DwellVisitEvent have package-private constructors, unlike BeginVisitEvent.
     */
    public class EndVisitEvent extends VisitEvent {EndVisitEvent(Visit v) {super(v);}}
    public class DwellVisitEvent extends VisitEvent {DwellVisitEvent(Visit v) {super(v);}}
}
