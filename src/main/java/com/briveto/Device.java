/*
 * Gathers device, app and sensor state through static methods, many of which read the one Context
 * stored by init, and turns Android broadcasts and location fixes into typed event objects. Status
 * queries return the ordered STATUS_ codes, built from feature checks, runtime permissions and
 * provider or adapter state. Location handling keeps one shared best fix. Broadcasts from the
 * registered PendingIntents go through eventForIntent or eventForObject, which call
 * setLocationIfBetter and yield a LocationChangedEvent only when the cached fix is replaced.
 * requestLocationUpdates and removeLocationUpdates hold the PendingIntents and the interval and
 * distance that later events copy.
 */
package com.briveto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class Device {
    /**
     * The status codes are ordered from least to most usable, and callers rely on that order:
     * getLocationStatus takes Math.max of two providers, and the ...Enabled methods test for >=
     * STATUS_AVAILABLE.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_UNSUPPORTED = 1;
    public static final int STATUS_UNAVAILABLE = 2;
    public static final int STATUS_AVAILABLE = 3;
    /**
     * Network codes returned by getNetworkType; Ethernet is reported as NETWORK_WIFI.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_UNKNOWN = 1;
    public static final int NETWORK_MOBILE = 2;
    public static final int NETWORK_WIFI = 3;

    private static final String TAG = Device.class.getSimpleName();

    /**
     * Request codes for the two location PendingIntents. Distinct codes keep the network and
     * passive registrations from resolving to one shared PendingIntent, even though both target
     * the same receiver class.
     */
    private static final int ACTIVE_RECEIVER = 100;
    private static final int PASSIVE_RECEIVER = 200;

    /**
     * Set by init and read by the methods below without a null check, so until init runs those
     * methods throw NullPointerException.
     */
    private static Context context = null;

    private static String advertisingIdentifier = null;
    private static boolean advertisingLimitTracking = false;

    /**
     * Must run before any method that reads context. Calling it again replaces the context but
     * does not restart the advertising lookup once that lookup has started.
     */
    public static synchronized void init(Context context) {
        Device.context = context;
        initAdvertisingInfo();
    }

    public static synchronized Context getContext() {
        return context;
    }

    public static String getApplicationIdentifier() {
        return context.getPackageName();
    }

    /**
     * Falls back to "0" when the package lookup throws anything at all.
     */
    public static String getApplicationVersion() {
        String version = "0";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Throwable error) {}
        return version;
    }

    public static String getApplicationLabel() {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Prefers the Bluetooth adapter name and falls back to Build.MODEL when the device has no
     * adapter.
     */
    public static String getName() {
        String name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            name = adapter.getName();
        } else {
            name = Build.MODEL;
        }
        return name;
    }

    public static String getVendorIdentifier() {
        // Joins manufacturer, model and serial with dashes and upper-cases the result, so
        // "maker-m1-ab12" becomes "MAKER-M1-AB12".
        return (Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.SERIAL).toUpperCase();
    }

    public static String getDeviceFingerprint() {
        // Boot time is truncated to whole seconds before hashing, so boot-time values within the
        // same second give the same fingerprint, while a new second or a new Android ID changes
        // it. The string passed to Util.SHA1 has the form "<boot seconds>:<hex of Util.SHA256 of
        // the Android ID>:android".
        long boot = getBootTime();
        return Util.SHA1(String.format("%d:%s:android", boot / 1000, Util.toHexString(Util.SHA256(getAndroidIdentifier()))));
    }

    public static String getAndroidIdentifier() {
        @SuppressLint("HardwareIds")
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns an empty string instead of null when the setting is missing, so
        // getDeviceFingerprint always has a string to hash.
        return (id != null) ? id : "";
    }

    /**
     * Progress of the advertising-ID lookup: 0 before it starts, 1 once the thread is launched,
     * and 2 after it finishes without error. A failed lookup leaves the value at 1, so no second
     * lookup is started.
     */
    private static volatile byte adid_init = 0;

    private static void initAdvertisingInfo() {
        // The three checks let only the first call start a lookup. getAdvertisingIdInfo blocks on
        // a service call, so it runs on its own thread and init returns at once.
        if (Device.advertisingLimitTracking == false && Device.advertisingIdentifier == null && adid_init == 0) {
            ++adid_init;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        Device.advertisingLimitTracking = info.isLimitAdTrackingEnabled();
                        // When the user limits ad tracking, the identifier is never stored, so
                        // getAdvertisingIdentifier keeps returning an empty string.
                        if (!Device.advertisingLimitTracking) {
                            Device.advertisingIdentifier = info.getId();
                        }
                        ++adid_init;
                    } catch (Throwable error) {
                        Log.e(TAG, Log.getStackTraceString(error));
                    }
                }
            }).start();
        }
    }

    public static String getAdvertisingIdentifier() {
        // Returns an empty string until the background lookup has stored an identifier, and always
        // an empty string when ad tracking is limited.
        return (!advertisingLimitTracking && advertisingIdentifier != null) ? advertisingIdentifier : "";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystem() {
        return "android";
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Keeps the text before the first dot, so "8.1.0" gives "8", while a release with no dot, such
     * as "11", is returned whole.
     */
    public static String getMajorVersion() {
        String version = getVersion();
        int index = version.indexOf('.');
        if (index != -1) {
            version = version.substring(0, index);
        }
        return version;
    }

    public static String getLocale() {
        return context.getResources().getConfiguration().locale.toString();
    }

    public static String getTimezone() {
        return java.util.TimeZone.getDefault().getID();
    }

    /**
     * Raw offset in milliseconds from UTC, without any daylight-saving shift.
     */
    public static long getTimezoneOffset() {
        return java.util.TimeZone.getDefault().getRawOffset();
    }

    /**
     * Estimates the wall-clock time of boot as now minus uptime, then rounds it to an even
     * multiple of 50 ms, which is a multiple of 100 ms. Repeated calls therefore usually agree
     * even though the two clocks are read a few milliseconds apart. Example: a difference of
     * 1,000,075 ms gives 20001 after dividing by 50; that is odd, so it becomes 20002 and the
     * result is 1,000,100. A difference of 1,000,020 gives 20000, already even, so the result is
     * 1,000,000.
     */
    public static long getBootTime() {
        long boot = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 50L;
        if ((boot & 1L) != 0L) {
            ++boot;
        }
        boot *= 50L;
        return boot;
    }

    /**
     * Converts a time counted in nanoseconds since boot into wall-clock milliseconds. With a boot
     * time of 1,000,000 ms, 5,000,000,000 ns gives 1,005,000 ms; sub-millisecond parts are
     * dropped.
     */
    public static long getTimeFromElapsedNanos(long nanos) {
        return getBootTime() + TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so nothing
     * stays registered. The result is a fraction, so level 57 of scale 100 gives 0.57, and it is
     * -1.0 when the broadcast or either extra is missing.
     */
    public static double getBatteryLevel() {
        double level = -1.0;
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int value = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (value >= 0 && scale >= 0) {
                level = (double) value / scale;
            }
        }
        return level;
    }

    /**
     * Flags for scheduleAlarm, held in the top three bits; scheduleAlarm matches them as whole
     * values, not bit by bit.
     */
    public static final int FLAG_ALARM_EXACT = 0x80000000;
    public static final int FLAG_ALARM_REPEATING = 0x40000000;
    public static final int FLAG_ALARM_WHILEIDLE = 0x20000000;

    /**
     * Every branch fires on ELAPSED_REALTIME_WAKEUP, first at now plus interval. flags must equal
     * one listed combination exactly. REPEATING|EXACT repeats exactly and REPEATING alone repeats
     * inexactly. WHILEIDLE|EXACT uses setExactAndAllowWhileIdle on API 23 and later and setExact
     * before that, and EXACT alone uses setExact. Anything else, such as 0 or REPEATING|WHILEIDLE,
     * schedules one inexact alarm. The same receiver and request code resolve to one
     * PendingIntent, so a new call replaces the earlier alarm for that pair.
     */
    public static void scheduleAlarm(Class<? extends BroadcastReceiver> receiver, int request_code, long interval, int flags) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiver);
        PendingIntent pending = PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (flags == (FLAG_ALARM_REPEATING | FLAG_ALARM_EXACT)) {
            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
        } else if (flags == FLAG_ALARM_REPEATING) {
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
        } else if (flags == (FLAG_ALARM_WHILEIDLE | FLAG_ALARM_EXACT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pending);
        } else if (flags == FLAG_ALARM_EXACT || ((flags == (FLAG_ALARM_WHILEIDLE | FLAG_ALARM_EXACT)) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pending);
        } else {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pending);
        }
    }

    /**
     * Builds the same PendingIntent as scheduleAlarm for this receiver and request code, then
     * re-arms it with a trigger time of Long.MAX_VALUE. Because an alarm for the same
     * PendingIntent replaces the earlier one, the pending alarm is pushed out of reach.
     */
    public static void cancelAlarm(Class<? extends BroadcastReceiver> receiver, int request_code) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, receiver);
        PendingIntent pending = PendingIntent.getBroadcast(context, request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, Long.MAX_VALUE, pending);
    }

    /**
     * Only a connected active network counts; a missing manager, a missing network or a
     * disconnected one gives NETWORK_NONE. Wi-Fi and Ethernet map to NETWORK_WIFI, mobile, mobile
     * DUN and WiMAX map to NETWORK_MOBILE, and any other type maps to NETWORK_UNKNOWN.
     */
    public static int getNetworkType() {
        int type = NETWORK_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case -1:
                        // no network type
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                        type = NETWORK_WIFI;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_WIMAX:
                        type = NETWORK_MOBILE;
                        break;
                    default:
                        type = NETWORK_UNKNOWN;
                        break;
                }
            }
        }
        return type;
    }

    /**
     * Folds the network type into the shared status scale: a Wi-Fi-class or mobile link is
     * AVAILABLE, no link is UNAVAILABLE, and an unrecognised link type is UNKNOWN.
     */
    public static int getNetworkStatus() {
        int status;
        switch (getNetworkType()) {
            case NETWORK_MOBILE:
            case NETWORK_WIFI:
                status = STATUS_AVAILABLE;
                break;
            case NETWORK_NONE:
                status = STATUS_UNAVAILABLE;
                break;
            case NETWORK_UNKNOWN:
                status = STATUS_UNKNOWN;
                break;
            default:
                status = STATUS_UNSUPPORTED;
                break;
        }
        return status;
    }

    public static void monitorNetworkStatus() {
    }

    /**
     * Returns UNSUPPORTED without the BLE feature. It drops to UNAVAILABLE when BLE exists but the
     * Bluetooth permission, the Bluetooth-admin permission and at least one location permission
     * are not all granted, and only then reads the adapter state. Transitional states count as
     * their end state, so TURNING_ON is AVAILABLE and TURNING_OFF is UNAVAILABLE.
     */
    public static int getBluetoothStatus() {
        int status = STATUS_UNSUPPORTED;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            status = STATUS_UNAVAILABLE;
            if (Util.hasPermission(context, Manifest.permission.BLUETOOTH)
                    && Util.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                    && (Util.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || Util.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))) {
                // a missing adapter or an unknown adapter state counts as unsupported
                status = STATUS_UNSUPPORTED;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    switch (adapter.getState()) {
                        case BluetoothAdapter.STATE_ON:
                            status = STATUS_AVAILABLE;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            status = STATUS_AVAILABLE;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            status = STATUS_UNAVAILABLE;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            status = STATUS_UNAVAILABLE;
                            break;
                        default:
                            status = STATUS_UNSUPPORTED;
                            break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Relies on AVAILABLE being the highest status code.
     */
    public static boolean getBluetoothEnabled() {
        return getBluetoothStatus() >= STATUS_AVAILABLE;
    }

    /**
     * Filled on first use by getLocationManager; because that getter is synchronized, two threads
     * cannot both fill it.
     */
    private static LocationManager locationManager = null;

    private static synchronized LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }

    /**
     * Network location needs the feature and either location permission, and it is AVAILABLE only
     * when the provider is also switched on; otherwise it is UNAVAILABLE.
     */
    private static int getLocationStatus_Network() {
        int status = STATUS_UNSUPPORTED;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
            status = STATUS_UNAVAILABLE;
            if (Util.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || Util.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    status = STATUS_AVAILABLE;
                }
            }
        }
        return status;
    }

    /**
     * Unlike the network check, GPS requires the fine location permission; coarse alone leaves it
     * UNAVAILABLE.
     */
    private static int getLocationStatus_GPS() {
        int status = STATUS_UNSUPPORTED;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            status = STATUS_UNAVAILABLE;
            if (Util.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    status = STATUS_AVAILABLE;
                }
            }
        }
        return status;
    }

    /**
     * Counts as supported when either the network or the GPS feature exists, and is then AVAILABLE
     * only with the fine permission and the passive provider enabled.
     */
    private static int getLocationStatus_Passive() {
        int status = STATUS_UNAVAILABLE;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            if (Util.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (getLocationManager().isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    status = STATUS_AVAILABLE;
                }
            }
        } else {
            status = STATUS_UNSUPPORTED;
        }
        return status;
    }

    /**
     * A null provider combines network and GPS with Math.max, so the better of the two wins:
     * network AVAILABLE with GPS UNSUPPORTED gives AVAILABLE. Names other than gps, network and
     * passive give STATUS_UNKNOWN. The provider list is logged on every call.
     */
    public static int getLocationStatus(String provider) {
        Log.d(Device.class, "providers:%s", getLocationManager().getAllProviders());
        int status;
        if (provider == null) {
            status = Math.max(getLocationStatus_Network(), getLocationStatus_GPS());
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            status = getLocationStatus_GPS();
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            status = getLocationStatus_Network();
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            status = getLocationStatus_Passive();
        } else {
            status = STATUS_UNKNOWN;
        }
        return status;
    }

    public static int getLocationStatus() {
        return getLocationStatus(null);
    }

    public static boolean getLocationEnabled() {
        return getLocationStatus() >= STATUS_AVAILABLE;
    }

    /**
     * Builds a Location stamped with the given provider name, wall-clock time and accuracy in
     * meters.
     */
    public static android.location.Location toLocation(String provider, double latitude, double longitude, long timestamp, float accuracy) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(timestamp);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Uses the current time and a fixed accuracy of 250 meters.
     */
    public static android.location.Location toLocation(double latitude, double longitude) {
        return toLocation("com.briveto", latitude, longitude, System.currentTimeMillis(), 250);
    }

    public static android.location.Location toLocation(JSONObject json) {
        // Missing fields become 0. The provider is always "com.briveto", because the "type" key
        // written by toJSON is not read back.
        return toLocation("com.briveto", json.optDouble("latitude", 0.0), json.optDouble("longitude", 0.0), json.optLong("timestamp", 0L), (float) json.optDouble("accuracy", 0.0));
    }

    /**
     * JSONObject.put throws for NaN or infinite doubles; the catch then returns the object holding
     * only the keys written before the failing one. The "type" key stores the provider name.
     */
    public static JSONObject toJSON(android.location.Location location, long min_time, float min_distance) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("timestamp", location.getTime())
                    .put("accuracy", location.getAccuracy())
                    .put("minTime", min_time)
                    .put("minDistance", min_distance)
                    .put("type", location.getProvider());
        } catch (Throwable error) {
        }
        return json;
    }

    /**
     * Uses only the network provider's last fix, and returns null when the permission is missing
     * or the call fails.
     */
    private static synchronized android.location.Location getLastKnownLocation() {
        android.location.Location last = null;
        try {
            last = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
        } catch (Throwable error) {
        }
        return last;
    }

    /**
     * Failures, including a missing permission, are swallowed, so the caller cannot tell whether
     * the request was registered.
     */
    private static synchronized void requestSingleUpdate(String provider, PendingIntent callbackIntent) {
        try {
            getLocationManager().requestSingleUpdate(provider, callbackIntent);
        } catch (SecurityException e) {
        } catch (Throwable error) {
        }
    }

    /**
     * As with requestSingleUpdate, any failure is swallowed and the registration may silently not
     * exist.
     */
    private static synchronized void requestLocationUpdates(String provider, long min_time, float min_distance, PendingIntent callbackIntent) {
        try {
            getLocationManager().requestLocationUpdates(provider, min_time, min_distance, callbackIntent);
        } catch (SecurityException e) {
        } catch (Throwable error) {
        }
    }

    /**
     * Compared with differences of System.currentTimeMillis, so both values act as millisecond
     * spans.
     */
    private static final long LOCATION_MAX_AGE = Util.MINUTES(15);
    private static final long LOCATION_AGE_THRESHOLD = Util.MINUTES(2);
    private static android.location.Location location = null;

    /**
     * Returns the cached fix while it is younger than LOCATION_MAX_AGE. Otherwise it asks the
     * network provider for its last known fix and does not cache that result.
     */
    public static synchronized android.location.Location getLocation() {
        android.location.Location current = null;
        if (location != null && System.currentTimeMillis() - location.getTime() < LOCATION_MAX_AGE) {
            current = location;
        } else {
            current = getLastKnownLocation();
        }
        return current;
    }

    /**
     * A missing accuracy counts as 500 meters on either side. With T as LOCATION_AGE_THRESHOLD, a
     * fix more than T older than the cached one is rejected. Otherwise it wins when it is more
     * than T newer, more accurate, or newer with equal accuracy. Example: with a cached 30 m fix
     * at time 0, a 50 m fix one second later is rejected, but the same fix arriving more than T
     * later is accepted despite its worse accuracy. setLocation can still refuse it.
     */
    public static synchronized boolean setLocationIfBetter(android.location.Location newLocation) {
        boolean isBetterLocation = false;
        Log.d(TAG, "setLocationIfBetter: " + newLocation);
        if (newLocation != null) {
            if (location == null) {
                isBetterLocation = setLocation(newLocation);
            } else {
                float accuracy = 500;
                if (location.hasAccuracy()) {
                    accuracy = location.getAccuracy();
                }

                float new_accuracy = 500;
                if (newLocation.hasAccuracy()) {
                    new_accuracy = newLocation.getAccuracy();
                }

                long diff_time = newLocation.getTime() - location.getTime();
                if (diff_time >= -LOCATION_AGE_THRESHOLD) {
                    if ((diff_time > LOCATION_AGE_THRESHOLD || new_accuracy < accuracy || (diff_time > 0 && new_accuracy == accuracy))) {
                        isBetterLocation = setLocation(newLocation);
                    }
                }
            }
        }
        return isBetterLocation;
    }

    /**
     * A fix at exactly the same spot as the cached one (distance 0) is not stored, so
     * setLocationIfBetter also reports false for it even when it is newer or more accurate.
     */
    public static synchronized boolean setLocation(android.location.Location newLocation) {
        boolean changed = false;
        if (newLocation != null && (location == null || location.distanceTo(newLocation) > 0.0f)) {
            location = newLocation;
            changed = true;
        }
        return changed;
    }

    /**
     * The PendingIntents currently registered for network and passive updates, plus the interval
     * and distance last requested; LocationChangedEvent copies the last two.
     */
    private static PendingIntent activeReceiver = null;
    private static PendingIntent passiveReceiver = null;
    private static long locationMinTime = 0;
    private static float locationMinDistance = 0;

    /**
     * Each provider is handled only when its status is AVAILABLE. The first call per provider
     * creates its PendingIntent and asks for one immediate fix. Later calls reuse that
     * PendingIntent, so a different receiver class has no effect until removeLocationUpdates
     * clears it; they only re-register continuous updates with the new interval and distance.
     */
    public static synchronized void requestLocationUpdates(Class<? extends BroadcastReceiver> receiver, long min_time, float min_distance) {
        if (getLocationStatus(LocationManager.NETWORK_PROVIDER) == STATUS_AVAILABLE) {
            if (activeReceiver == null) {
                Intent intent = new Intent(context, receiver);
                activeReceiver = PendingIntent.getBroadcast(context, ACTIVE_RECEIVER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                requestSingleUpdate(LocationManager.NETWORK_PROVIDER, activeReceiver);
            }
            Log.i(TAG, String.format("requestLocationUpdates-network: %.3f secs %.3f meters", min_time / 1000.0f, min_distance));
            locationMinTime = min_time;
            locationMinDistance = min_distance;
            requestLocationUpdates(LocationManager.NETWORK_PROVIDER, min_time, min_distance, activeReceiver);
        }
        if (getLocationStatus(LocationManager.PASSIVE_PROVIDER) == STATUS_AVAILABLE) {
            if (passiveReceiver == null) {
                Intent intent = new Intent(context, receiver);
                passiveReceiver = PendingIntent.getBroadcast(context, PASSIVE_RECEIVER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, passiveReceiver);
            }
            Log.i(TAG, String.format("requestLocationUpdates-passive: %.3f secs %.3f meters", min_time / 1000.0f, min_distance));
            locationMinTime = min_time;
            locationMinDistance = min_distance;
            requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, min_time, min_distance, passiveReceiver);
        }
    }

    /**
     * Also clears the cached fix and the stored interval and distance, so setLocation accepts the
     * next non-null fix unconditionally.
     */
    public static synchronized void removeLocationUpdates() {
        if (activeReceiver != null) {
            getLocationManager().removeUpdates(activeReceiver);
            activeReceiver = null;
        }
        if (passiveReceiver != null) {
            getLocationManager().removeUpdates(passiveReceiver);
            passiveReceiver = null;
        }
        locationMinTime = 0;
        locationMinDistance = 0;
        location = null;
    }

    /**
     * Base for the broadcast-backed events: intent is the broadcast that produced the event, and
     * it is null for location and permission events.
     */
    public static class DeviceEvent {
        public Intent intent;

        DeviceEvent(Intent intent) {
            this.intent = intent;
        }
    }

    public static class LocationChangedEvent extends DeviceEvent {
        public android.location.Location location;
        public long minTime;
        public float minDistance;

        /**
         * Copies the interval and distance in effect when the event is built, not when the fix was
         * requested.
         */
        public LocationChangedEvent(android.location.Location location) {
            super(null);
            this.location = location;
            this.minTime = locationMinTime;
            this.minDistance = locationMinDistance;
        }

        /**
         * A missing minTime becomes 0 and a missing minDistance becomes NaN, the org.json defaults
         * for these calls; the provider comes back as "com.briveto".
         */
        public LocationChangedEvent(JSONObject json) {
            super(null);
            this.location = toLocation(json);
            this.minTime = json.optLong("minTime");
            this.minDistance = (float) json.optDouble("minDistance");
        }

        public android.location.Location getLocation() {
            return location;
        }

        /**
         * Provider name of the fix, which is "com.briveto" for events read back from JSON.
         */
        public String getType() {
            return location.getProvider();
        }

        public String toString() {
            return location.toString();
        }

        public JSONObject toJSON() {
            return Device.toJSON(location, minTime, minDistance);
        }
    }

    public static class AlarmEvent extends DeviceEvent {
        AlarmEvent(Intent intent) {
            super(intent);
        }
    }

    public static class BatteryLowEvent extends DeviceEvent {
        BatteryLowEvent(Intent intent) {
            super(intent);
        }
    }

    public static class BatteryOkayEvent extends DeviceEvent {
        BatteryOkayEvent(Intent intent) {
            super(intent);
        }
    }

    public static class BatteryChangedEvent extends DeviceEvent {
        BatteryChangedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class BootCompletedEvent extends DeviceEvent {
        BootCompletedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class ConnectivityChangedEvent extends DeviceEvent {
        ConnectivityChangedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class WifiChangedEvent extends DeviceEvent {
        WifiChangedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class ProvidersChangedEvent extends DeviceEvent {
        ProvidersChangedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class LocationModeChangedEvent extends DeviceEvent {
        LocationModeChangedEvent(Intent intent) {
            super(intent);
        }
    }

    public static class PermissionsChangedEvent extends DeviceEvent {
        PermissionsChangedEvent() {
            super(null);
        }
    }

    /**
     * Returns null when the fix does not replace the cached one, including when the location is
     * null.
     */
    public static LocationChangedEvent eventForLocation(android.location.Location location) {
        return (setLocationIfBetter(location) ? new Device.LocationChangedEvent(location) : null);
    }

    /**
     * A location extra is tried first; if that fix is not better, the intent is still examined as
     * an alarm or a known action. An EXTRA_ALARM_COUNT extra wins over the action, and unmatched
     * actions give null. Any exception while parsing also yields null.
     */
    public static DeviceEvent eventForIntent(Intent intent) {
        DeviceEvent event = null;

        try {
            if (intent == null) {
                return event;
            }

            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                android.location.Location location = (android.location.Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                event = eventForLocation(location);
                if (event != null) {
                    Log.d(TAG, "location-changed: %s", event.toString());
                    return event;
                }
            }

            if (intent.hasExtra(Intent.EXTRA_ALARM_COUNT)) {
                event = new AlarmEvent(intent);
            } else if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_BOOT_COMPLETED:
                        event = new BootCompletedEvent(intent);
                        break;
                    case Intent.ACTION_BATTERY_LOW:
                        event = new BatteryLowEvent(intent);
                        break;
                    case Intent.ACTION_BATTERY_OKAY:
                        event = new BatteryOkayEvent(intent);
                        break;
                    case Intent.ACTION_BATTERY_CHANGED:
                        event = new BatteryChangedEvent(intent);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        event = new ConnectivityChangedEvent(intent);
                        break;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        event = new WifiChangedEvent(intent);
                        break;
                    case LocationManager.PROVIDERS_CHANGED_ACTION:
                        event = new ProvidersChangedEvent(intent);
                        break;
                    case LocationManager.MODE_CHANGED_ACTION:
                        event = new LocationModeChangedEvent(intent);
                        break;
                }
            }
        } catch (Throwable error) {
            event = null;
        }
        return event;
    }

    /**
     * An Intent that yields no event returns fallback, but a Location that is not better returns
     * null rather than fallback. Any other object returns fallback.
     */
    public static Object eventForObject(Object object, Object fallback) {
        if (object instanceof Intent) {
            Object event = eventForIntent((Intent) object);
            if (event != null) {
                return event;
            }
        } else if (object instanceof android.location.Location) {
            return eventForLocation((android.location.Location) object);
        }
        return fallback;
    }
}
