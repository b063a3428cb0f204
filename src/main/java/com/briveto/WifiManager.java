/*
 * Polls the connected wifi network every 15 seconds on the shared executor and turns changes into
 * enter, dwell and exit bus events plus matching API logs. A newly seen network is cached in
 * wifiNetworks and resolved through the API, or marked unresolvable when its name hash is not in
 * the filter list, before updateWifi compares it with current, the one network being tracked.
 * Scans, API completions and disconnects all pass through updateWifi. init() must run before
 * start().
 */
package com.briveto;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WifiManager extends Manager {
    /**
     * Minimum gap between wifi_dwell API logs; dwell bus events still go out on every unchanged
     * scan.
     */
    private final static long DWELL_EVENT_INTERVAL = Util.MINUTES(5);
    private static final long WIFI_SCAN_INTERVAL = Util.SECONDS(15);
    private final static int ERROR_CANT_RESOLVE = -3;

    private Context context;
    private EventBus events;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> timer;
    /**
     * Stays null, letting every network through to the API, when the wifi_filter setting is false.
     */
    private HashSet<String> wifiNameFilter = null;

    private ArrayList<WifiInfo> wifiNetworks = new ArrayList<WifiInfo>();
    private WifiInfo current = null;
    private android.net.wifi.WifiManager wifiManager = null;

    @Override
    public void init(Context context, EventBus events, ScheduledExecutorService executor) {
        this.context = context;
        this.events = events;
        this.executor = executor;
    }

    private boolean loadWifiNameFilter() {
        if (Settings.getBoolean("wifi_filter", true))
            wifiNameFilter = new HashSet<String>(Arrays.asList(Settings.getStringArray("shash")));

        return wifiNetworks != null;
    }

    /**
     * Schedules one scan 15 seconds out, which reschedules itself with true to form a loop; with
     * false, a pending scan is left alone so repeated change events don't reset its delay.
     */
    private void startWifiScanner(boolean rescheduleOnly) {
        if (timer == null || rescheduleOnly) {
            stopWifiScanner(true);
            timer = executor.schedule(new SafeRunnable() {
                @Override
                public void safeRun() {
                    try {
                        scanForNetworkChange();
                        startWifiScanner(true);
                    }
                    catch(Throwable e) {
                        Log.e(this, Log.getStackTraceString(e));
                        // The failing run is the timer itself, so it is dropped without cancelling
                        // and polling stays off until a start() or wifi change.
                        stopWifiScanner(false);
                    }
                }
            }, WIFI_SCAN_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopWifiScanner(boolean cancel) {
        if (timer != null) {
            if (cancel)
                timer.cancel(false);
            timer = null;
        }
    }

    @Override
    public void start() {
        Log.i(this, "started");

        // Scanning runs only with the wifi-state permission and location available. Otherwise
        // start() just logs.
        if (!(loadWifiNameFilter() && Util.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) || Device.getLocationStatus() != Device.STATUS_AVAILABLE)
            return;

        wifiManager = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // With current cleared, the first scan posts an enter rather than a dwell.
        current = null;

        startWifiScanner(false);
    }

    @Override
    public void stop() {
        Log.i(this, "stopped");
        wifiManager = null;
        wifiNameFilter = null;
        current = null;
        // An emptied cache makes every network resolve through the API again after a restart.
        wifiNetworks.clear();
        stopWifiScanner(true);
    }

    private void logEvent(String action, WifiInfo info) {
        info.setLastEventTime(System.currentTimeMillis());
        API.getInstance().logEvent(action, info.getIdentifier());
    }

    /**
     * Matching by URN maps a fresh snapshot of the same BSSID and SSID to the cached instance that
     * holds its resolution results.
     */
    private WifiInfo findWifiInfo(WifiInfo wi) {
        if (wi != null) {
            for (WifiInfo w : wifiNetworks) {
                if (w.getURN().equals(wi.getURN()))
                    return w;
            }
        }
        Log.d(this, "wifi not found!");
        return null;
    }

    private void resolveWifi(final WifiInfo wifi) {
        Log.i(this, "wifi: " + wifi.getName() + " [" + wifi.getNameHash() + "] filter list: " + String.valueOf(wifiNameFilter));
        // Filtered-out networks skip the API and get ERROR_CANT_RESOLVE, yet still go through
        // updateWifi.
        if (wifiNameFilter == null || wifiNameFilter.contains(wifi.getNameHash())) {
            API.getInstance().wifi(wifi.getURN(), wifi.getRssi(), new API.Completion() {
                @Override
                public void completion(int code, JSONObject response) {
                    if (code == 0 && response != null)
                        wifi.setProperties(response);
                    else
                        wifi.setError(code);

                    Log.d(this, "wifi-resolved: %s", wifi.getIdentifier());
                    updateWifi(wifi);
                }
            });
        } else {
            wifi.setError(ERROR_CANT_RESOLVE);
            updateWifi(wifi);
        }
    }

    private void updateWifi(WifiInfo wifi) {
        try {
            // something changed, compare to last
            boolean wifiChanged = (current == null && wifi != null) ||
                    (current != null && wifi == null) ||
                    (current != null && wifi != null && !current.equals(wifi));

            if (wifiChanged)
                Log.i(this, "current: " + (current == null ? "null" : current) + " update: " + (wifi == null ? "null" : wifi));

            // if we were at a wifi spot, generate exit or dwell
            if (current != null && current.getIdentifier() != null) {
                if (wifiChanged) {
                    events.post(new WifiExitEvent(current));
                    // and mark as exit event
                    logEvent("wifi_exit", current);
                } else {
                    events.post(new WifiDwellEvent(current));
                    // With the last log at minute 0, scans up to minute 5 only post bus dwell
                    // events; the first one past 5 minutes also logs wifi_dwell.
                    if (System.currentTimeMillis() - wifi.getLastEventTime() > DWELL_EVENT_INTERVAL)
                        logEvent("wifi_dwell", current);
                }
            }

            // update our current model
            current = wifi;

            // here we've changed our wifi spot
            if (current != null && current.getIdentifier() != null && wifiChanged) {
                // Posted after the previous network's exit, so a switch reads as exit then enter.
                events.post(new WifiEnterEvent(current));
                logEvent("wifi_enter", current);
            }
        }
        catch(Throwable e) {
            // Swallowed so a failed update neither ends the scan loop nor escapes the API
            // callback.
            Log.e(this, Log.getStackTraceString(e));
        }
    }

    /**
     * Null without a system wifi manager or a BSSID, which the scan treats as a disconnect.
     */
    private WifiInfo getConnectionInfo() {
        if (wifiManager != null) {
            android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getBSSID() != null)
                return new WifiInfo(info);
        }
        return null;
    }

    private void scanForNetworkChange() {
        WifiInfo connected = getConnectionInfo();
        if (connected != null) {
            WifiInfo info = findWifiInfo(connected);

            // unknown network: remember and resolve it
            if (info == null) {
                // Cached before resolving, so later scans find it instead of resolving it again.
                wifiNetworks.add(connected);
                resolveWifi(connected);
            }
            else if (info.getIdentifier() != null) {
                updateWifi(info);
            }
        } else {
            updateWifi(null);
        }
    }

    @EventBus.Subscribe
    public void onWifiChanged(Device.WifiChangedEvent event) {
        Log.d(this, "onWifiChanged:" + event);
        // Restarts polling only if no scan is pending.
        startWifiScanner(false);
    }

    public class WifiEvent {
        public WifiInfo wifi;
        public WifiManager manager = WifiManager.this;
        protected WifiEvent(WifiInfo w) {
            wifi = w;
        }
    }
    public class WifiEnterEvent extends WifiEvent {public WifiEnterEvent(WifiInfo w) {super(w);}}
    public class WifiDwellEvent extends WifiEvent {public WifiDwellEvent(WifiInfo w) {super(w);}}
    public class WifiExitEvent extends WifiEvent {public WifiExitEvent(WifiInfo w) {super(w);}}
}
