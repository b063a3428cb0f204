/*
 * Runs the console app's session as a singleton. Login stores the credentials and starts scanning,
 * then a chain of requests loads the partners, the chosen partner's locations, placements and
 * configurations, and the chosen location's beacons, floorplans and required updates; each request
 * starts only after the previous one succeeded. The mode set by prepareFor decides whether
 * InstallData or AdvancedData exists. Beacon work connects to a scanned peripheral, pairs it with
 * its server record, and runs an install or a required update as a chain of Step callbacks: save
 * to the server, unlock, write GATT, set the clock and report back.
 */
package com.briveto.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Size;

import com.briveto.API;
import com.briveto.Beacon;
import com.briveto.BeaconManager;
import com.briveto.BeaconScanner;
import com.briveto.Completion;
import com.briveto.Config;
import com.briveto.MainLoop;
import com.briveto.Peripheral;
import com.briveto.Placement;
import com.briveto.Settings;
import com.briveto.Swirl;
import com.briveto.Util;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.data.BeaconFloorplan;
import com.briveto.manager.data.BeaconPair;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.data.HelpItem;
import com.briveto.manager.data.InstallData;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.main.HelpActivity;
import com.briveto.manager.main.LoginActivity;
import com.briveto.manager.main.NoBluetoothActivity;
import com.briveto.manager.main.NoLocationActivity;
import com.briveto.manager.main.NoNetworkActivity;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.nav.Scene;
import com.briveto.manager.nav.Storyboard;
import com.briveto.manager.nav.Transition;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's singleton: the logged-in session (partner, location and their data), the state of the
 * flow in progress, the server requests made through the SDK's API class and the beacon connection.
 * Every completion is delivered on the main thread.
 */
public class BMManager {

    public enum BMMode { NONE, INSTALL, MODIFY, MAINTAIN, ADVANCED }

    /** errorCode 0 means success; errorMessage may be null. */
    public interface ErrorCompletion {
        /**
         * Callers in this class stop a chain on the first nonzero code and pass its message on
         * unchanged.
         */
        void run(String errorMessage, int errorCode);
    }

    public interface ExecuteCompletion extends ErrorCompletion {
        /**
         * Also recorded in mDebugStatus through status(), so that debug screens can read the
         * latest step.
         */
        void statusUpdate(String message);
        /**
         * progress runs from 0 to 1, measured against the startTime of the run that reports it.
         */
        void progressUpdate(long startTime, double progress);
    }

    public interface ConnectCompletion {
        /**
         * On failure both beacons are null; on success the console beacon is null when the
         * location has no record matching the connected one.
         */
        void run(Beacon peripheralBeacon, Config.Beacon consoleBeacon, int error);
    }

    public interface BeaconDataCompletion {
        void run(BeaconData data, int error);
    }

    private static final String KEY_USERNAME = "bm_username";
    private static final String KEY_USERNAME_TIME = "bm_username_time";
    private static final String KEY_PASSWORD = "bm_password";
    private static final String KEY_PARTNER = "bm_partner_id";
    private static final String KEY_LOCATION = "bm_location_id";
    private static final String KEY_DEBUG = "bm_debug_mode";
    private static final String APP_VERSION = "3.5";
    /**
     * Reported through ConnectCompletion when no scanned beacon matches the serial or none has a
     * usable RSSI and peripheral.
     */
    private static final int ERROR_NOT_FOUND = -6;
    /**
     * Returned when no handler recognises the beacon, or gattForBeacon rejects the configuration.
     */
    public static final int ERROR_INVALID_CONFIG = -14;
    /**
     * Used both as the limit for connecting and reading characteristics and as the limit for the
     * configuration write.
     */
    private static final long GATT_TIMEOUT = Util.SECONDS(30);

    private static BMManager INSTANCE;

    private Context mContext;
    private List<Config.BeaconHandler> mHandlers = new ArrayList<>();
    /**
     * Set only after a login succeeds and cleared on logout; onForeground checks it before showing
     * blockers.
     */
    private boolean mLoggedIn;

    /**
     * Changed only through prepareFor, together with the data objects that belong to the mode.
     */
    private BMMode mMode = BMMode.NONE;
    private InstallData mInstallData;
    private AdvancedData mAdvancedData;
    private RequiredUpdate mCurrentRequiredUpdate;
    private List<RequiredUpdate> mRequiredUpdates = new ArrayList<>();

    private List<Config.Partner> mPartners = new ArrayList<>();
    private Config.Partner mPartner;
    private Config.Location mLocation;
    private List<Config.BeaconConfiguration> mBeaconConfigs = new ArrayList<>();
    private Map<String, Object> mConfigModels = new HashMap<>();
    /**
     * Floorplans whose image download is in progress, so that repeated calls to
     * loadFloorplanImages don't start a second download.
     */
    private List<Config.Floorplan> mLoadingFloorplans = new ArrayList<>();

    private HelpActivity.HelpMode mHelpMode;
    private HelpItem mCurrentHelpItem;

    private String mDebugStatus;
    private double mDebugProgress;
    private int mDebugError;
    private int mUpdateFailCount;

    /**
     * The peripheral from the last successful connect; disconnectBeacon clears it.
     * mConnectedSerials below outlives it, so a beacon seen again later can still be matched by
     * its device address.
     */
    private Beacon mConnectedBeacon;
    /** Device address → the beacon's identifier once connected (a new beacon's serial read over GATT). */
    private final Map<String, String> mConnectedSerials = new HashMap<>();

    /**
     * Synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized BMManager shared() {
        if (INSTANCE == null) INSTANCE = new BMManager();
        return INSTANCE;
    }

    /**
     * Creates the SDK with the application context and the beacon handlers; called once at launch.
     */
    public void init(Context context) {
        // A second call does nothing, which keeps the handler list from holding duplicates.
        // Handler order matters because handlerFor returns the first handler that recognises a
        // beacon.
        if (mContext != null) return;
        mContext = context.getApplicationContext();
        Swirl.getInstance(mContext);
        mHandlers.add(new BMSwirlBeaconHandler());
        mHandlers.add(new BMAccentBeaconHandler());
    }

    // ------------------------------------------------------------------------------------------
    // STATE

    public BMMode getMode() { return mMode; }
    public InstallData getInstallData() { return mInstallData; }
    public AdvancedData getAdvancedData() { return mAdvancedData; }
    public RequiredUpdate getCurrentRequiredUpdate() { return mCurrentRequiredUpdate; }
    public void setCurrentRequiredUpdate(RequiredUpdate update) { mCurrentRequiredUpdate = update; }
    public List<RequiredUpdate> getRequiredUpdates() { return mRequiredUpdates; }
    public Config.Partner getPartner() { return mPartner; }
    public List<Config.Partner> getPartners() { return mPartners; }
    public int selectedPartnerIndex() { return indexOfObject(mPartner, mPartners); }
    public Config.Location getLocation() { return mLocation; }
    public List<Config.BeaconConfiguration> getBeaconConfigs() { return mBeaconConfigs; }
    public Map<String, Object> getConfigModels() { return mConfigModels; }
    public HelpActivity.HelpMode getHelpMode() { return mHelpMode; }
    public HelpItem getCurrentHelpItem() { return mCurrentHelpItem; }
    public void setCurrentHelpItem(HelpItem item) { mCurrentHelpItem = item; }

    public int selectedLocationIndex() {
        // -1 when no partner is selected or the current location is not in its list.
        return mPartner == null ? -1 : indexOfObject(mLocation, mPartner.getLocations());
    }

    public String getLocationAddress() {
        return getLocationAddress(mLocation);
    }

    public String getLocationAddress(Config.Location location) {
        String address = location == null ? null : location.getString("address");
        // Missing location or address both give "", so views can display the value without a null
        // check.
        return address == null ? "" : address;
    }

    /**
     * Tries the serial, then "mac_address", then the identifier, taking the first that is
     * non-empty. Only when all three are empty and the beacon has a peripheral does it ask the
     * recognising handler for the "serial_number" it would register the beacon with.
     */
    public String getIdentifierForBeacon(Beacon beacon) {
        if (beacon == null) return null;
        String id = beacon.getSerial();
        if (id == null || id.length() == 0) id = beacon.getString("mac_address");
        if (id == null || id.length() == 0) id = beacon.getIdentifier();
        // a new beacon: the serial its handler reads over GATT once connected
        Config.BeaconHandler handler = (id == null || id.length() == 0) && beacon.getPeripheral() != null ? handlerFor(beacon) : null;
        if (handler != null) id = handler.bodyForCreateBeacon(beacon).optString("serial_number", null);
        return id;
    }

    public boolean beaconNeedsConfigUpdate(Config.Beacon beacon) {
        // The flag is read as a string from the record and converted with Util.toBoolean; a null
        // beacon counts as not needing an update.
        return beacon != null && Util.toBoolean(beacon.getString("needs_config_update"));
    }

    public String getApiHost() {
        return Settings.getString(Settings.API_HOST, null);
    }

    public void setApiHost(String host) {
        Settings.putString(Settings.API_HOST, host).commit();
    }

    public String getSavedUsername() { return Settings.getString(KEY_USERNAME, null); }
    public long getSavedUsernameTime() { return Settings.getLong(KEY_USERNAME_TIME, 0); }
    public boolean hasSavedPassword() { return Settings.getString(KEY_PASSWORD, null) != null; }

    /**
     * Debug mode persists in Settings, while the status, progress and error fields below live only
     * in memory and are reset by prepareFor.
     */
    public boolean debugMode() { return Settings.getBoolean(KEY_DEBUG, false); }
    public void setDebugMode(boolean debug) { Settings.putBoolean(KEY_DEBUG, debug).commit(); }
    public String debugStatus() { return mDebugStatus; }
    public double debugProgress() { return mDebugProgress; }
    public int debugError() { return mDebugError; }
    public void setDebugError(int error) { mDebugError = error; }
    public int getUpdateFailCount() { return mUpdateFailCount; }
    public void setUpdateFailCount(int count) { mUpdateFailCount = count; }

    public String alertTitleForMode() {
        switch (mMode) {
            case INSTALL: return "Quit Install";
            case MODIFY: return "Quit Modify";
            case MAINTAIN: return "Quit Maintenance";
            case ADVANCED: return "Quit Advanced";
            default: return "Quit";
        }
    }

    // ------------------------------------------------------------------------------------------
    // STORYBOARDS AND NAVIGATION

    public Storyboard installSB() { return Storyboard.createInstall(); }
    public Storyboard modifySB() { return Storyboard.createModify(); }
    public Storyboard maintainSB() { return Storyboard.createMaintain(); }
    public Storyboard advancedSB() { return Storyboard.createAdvanced(); }

    public void presentStoryboard(Storyboard sb, Activity activity) {
        Navigation.presentStoryboard(sb, activity);
    }

    public void presentHelpStoryboard(Activity activity, HelpActivity.HelpMode mode) {
        mHelpMode = mode;
        Navigation.presentStoryboard(Storyboard.createHelp(), activity);
    }

    /**
     * INSTALL and MODIFY share InstallData; only ADVANCED gets AdvancedData; every other mode
     * nulls both. Entering any mode also clears the current required update, the failure count and
     * the debug fields.
     */
    private void prepareFor(BMMode mode) {
        mMode = mode;
        mInstallData = (mode == BMMode.INSTALL || mode == BMMode.MODIFY) ? new InstallData() : null;
        mAdvancedData = mode == BMMode.ADVANCED ? new AdvancedData() : null;
        mCurrentRequiredUpdate = null;
        mUpdateFailCount = 0;
        mDebugStatus = null;
        mDebugProgress = 0;
        mDebugError = 0;
    }

    public void prepareForMain() {
        // Going back to the main screen stops scanning and drops any beacon connection before the
        // mode returns to NONE.
        stopMonitoring();
        disconnectBeacon();
        prepareFor(BMMode.NONE);
    }

    public void prepareForInstall() { prepareFor(BMMode.INSTALL); }
    public void prepareForModify() { prepareFor(BMMode.MODIFY); }
    public void prepareForMaintain() { prepareFor(BMMode.MAINTAIN); }
    public void prepareForAdvanced() { prepareFor(BMMode.ADVANCED); }

    // ------------------------------------------------------------------------------------------
    // BLOCKERS AND LIFECYCLE

    /** Shows the blocker for the first missing one of Bluetooth, location and network. */
    public boolean showBlockerIfNeeded(Activity activity) {
        // The checks run in a fixed order in blockerFor, so at most one blocker is shown at a
        // time.
        return showBlocker(activity, blockerFor(Swirl.STATUS_BLUETOOTH | Swirl.STATUS_LOCATION | Swirl.STATUS_NETWORK));
    }

    public boolean showBluetoothBlockerIfNeeded(Activity activity) {
        return showBlocker(activity, blockerFor(Swirl.STATUS_BLUETOOTH));
    }

    public void dismissBlockerAndCheckAgain(BMActivity blocker, boolean checkAgain) {
        // Stays on this blocker while the first missing service is still the one it covers. If
        // that service is back it unwinds, even when another service is still missing.
        if (checkAgain && blockerFor(Swirl.STATUS_BLUETOOTH | Swirl.STATUS_LOCATION | Swirl.STATUS_NETWORK) == blocker.getClass())
            return;
        Navigation.unwindToPreviousScene(blocker);
    }

    /**
     * checks and status are bit sets of the same flags. For example, with all three checks and a
     * status that has only the network bit set, Bluetooth is tested first, so the result is
     * NoBluetoothActivity.
     */
    private Class blockerFor(int checks) {
        int status = Swirl.getInstance().getStatus();
        if ((checks & Swirl.STATUS_BLUETOOTH) != 0 && (status & Swirl.STATUS_BLUETOOTH) == 0) return NoBluetoothActivity.class;
        if ((checks & Swirl.STATUS_LOCATION) != 0 && (status & Swirl.STATUS_LOCATION) == 0) return NoLocationActivity.class;
        if ((checks & Swirl.STATUS_NETWORK) != 0 && (status & Swirl.STATUS_NETWORK) == 0) return NoNetworkActivity.class;
        return null;
    }

    private static boolean isBlocker(Class c) {
        return c == NoBluetoothActivity.class || c == NoLocationActivity.class || c == NoNetworkActivity.class;
    }

    private boolean showBlocker(Activity activity, Class blocker) {
        if (blocker == null) return false;
        Scene current = Navigation.getCurrentScene();
        // Returns true without presenting anything when a blocker is already showing, so blockers
        // never stack.
        if (current != null && isBlocker(current.getActivity())) return true;
        // The layout follows the chosen class, and network is the fallback.
        int layout = blocker == NoBluetoothActivity.class ? R.layout.activity_nobluetooth
                : blocker == NoLocationActivity.class ? R.layout.activity_nolocation : R.layout.activity_nonetwork;
        Navigation.presentScene(new Scene(blocker, layout), Transition.COVER_VERTICAL, activity);
        return true;
    }

    /** Login checks its own blockers; once logged in, coming back to the app checks them again. */
    public void onForeground(BMActivity activity) {
        // Runs only after login, because LoginActivity checks on its own, and never from inside a
        // blocker, which would otherwise present another blocker over itself.
        if (mLoggedIn && !(activity instanceof LoginActivity) && !isBlocker(activity.getClass()))
            showBlockerIfNeeded(activity);
    }

    public void onBackground(BMActivity activity) {
        // Scanning stops whenever the app leaves the foreground; startMonitoring has to be called
        // again to resume it.
        stopMonitoring();
    }

    // ------------------------------------------------------------------------------------------
    // SERVER

    private interface JSONCompletion {
        void run(JSONObject response, String message, int error);
    }

    private static String apiURL(String path) {
        // Paths are relative, so query strings built by callers, as in fetchLocations, are
        // appended as given.
        return "https://" + API.getInstance().getAPIHost() + "/api/" + path;
    }

    /** GET without a body, POST with one; the result comes on the main thread. */
    private void request(String path, JSONObject body, final JSONCompletion completion) {
        API.getInstance().makeRequest(apiURL(path), body, new API.Completion() {
            @Override
            public void completion(final int error, final JSONObject response) {
                MainLoop.run(new Runnable() { public void run() {
                    // The server's "message" is passed along together with the error code, so
                    // callers can show it through errorMessage.
                    completion.run(response, response == null ? null : response.optString("message", null), error);
                }});
            }

            @Override
            public void completion(final int error) {
                MainLoop.run(new Runnable() { public void run() {
                    // A request that ends without a response body is never reported as success: a
                    // code of 0 is replaced by API.ERROR_UNKNOWN.
                    completion.run(null, null, error != 0 ? error : API.ERROR_UNKNOWN);
                }});
            }
        });
    }

    private static void done(final ErrorCompletion completion, final String message, final int error) {
        // Always posts to the main loop, even when already on it, so the completion runs after the
        // caller returns.
        MainLoop.run(new Runnable() { public void run() { completion.run(message, error); } });
    }

    private static JSONArray array(JSONObject response, String key) {
        JSONArray a = response == null ? null : response.optJSONArray(key);
        // A missing response or key gives an empty array, so the loaders simply clear their list.
        return a == null ? new JSONArray() : a;
    }

    public void login(final String username, String password, final ErrorCompletion completion) {
        // A null password reuses the one saved by the last successful login.
        final String pass = password != null ? password : Settings.getString(KEY_PASSWORD, null);
        JSONObject body = Util.toJSON("username", username, "password", pass, "app_version", APP_VERSION, "platform", "android");
        request("login", body, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error != 0) {
                    completion.run(message, error);
                    return;
                }
                // Credentials are saved only after the server accepts them, and the username time
                // records when that happened.
                Settings.putString(KEY_USERNAME, username).putLong(KEY_USERNAME_TIME, System.currentTimeMillis())
                        .putString(KEY_PASSWORD, pass);
                JSONObject app = response.optJSONObject("application");
                if (app != null) {
                    Settings.putString(Settings.API_KEY, app.optString("application_key"))
                            .putString(Settings.API_SECRET, app.optString("application_secret"));
                }
                Settings.commit();
                // The SDK starts before the partner load, and mLoggedIn is already true while the
                // partner loads, so onForeground checks blockers even if loading the partner
                // fails.
                startSDK();
                mLoggedIn = true;
                reloadPartners(new ErrorCompletion() {
                    @Override
                    public void run(String errorMessage, int errorCode) {
                        if (errorCode != 0) {
                            completion.run(errorMessage, errorCode);
                            return;
                        }
                        // Prefers the partner saved by the last setPartner and otherwise takes the
                        // first. With no partners at all the result is 5002, which errorMessage
                        // turns into its location prompt.
                        Config.Partner partner = mPartners.isEmpty() ? null : mPartners.get(0);
                        String saved = Settings.getString(KEY_PARTNER, null);
                        for (Config.Partner p : mPartners)
                            if (p.getIdentifier().equals(saved)) partner = p;
                        if (partner == null) completion.run(null, 5002);
                        else setPartner(partner, completion);
                    }
                });
            }
        });
    }

    /** Scanning runs only when the app asks; scanned beacons get a Peripheral. */
    private void startSDK() {
        Bundle options = new Bundle();
        options.putBoolean(Settings.CONFIG_ENABLED, true);
        // Manual mode means nothing scans until startMonitoring is called.
        options.putInt(Settings.BEACON_SCAN_MODE, Settings.SCAN_MODE_MANUAL);
        options.putBoolean(Settings.BEACON_SCAN_GENERIC, true);
        Swirl.getInstance().start(options);
    }

    public void logout(final ErrorCompletion completion) {
        // The password and the logged-in flag are cleared before the server replies, so a failed
        // logout still leaves the app logged out.
        Settings.remove(KEY_PASSWORD).commit();
        mLoggedIn = false;
        request("logout", new JSONObject(), new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                completion.run(message, error);
            }
        });
    }

    public void reloadPartners(final ErrorCompletion completion) {
        request("partners", null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    // The list is replaced only on success; after a failure the previous partners
                    // stay.
                    mPartners.clear();
                    JSONArray a = array(response, "partners");
                    for (int i = 0; i < a.length(); i++) mPartners.add(new Config.Partner(a.optJSONObject(i)));
                }
                completion.run(message, error);
            }
        });
    }

    private void fetchLocations(Config.Partner partner, final JSONCompletion completion) {
        // Building the path through Uri encodes the device's latitude and longitude as query
        // parameters.
        Uri uri = Uri.parse(String.format("partners/%s/locations", partner.getIdentifier())).buildUpon()
                .appendQueryParameter("latitude", API.getInstance().getLatitude())
                .appendQueryParameter("longitude", API.getInstance().getLongitude()).build();
        request(uri.toString(), null, completion);
    }

    private static List<Config.Location> locations(JSONObject response) {
        List<Config.Location> out = new ArrayList<>();
        JSONArray a = array(response, "locations");
        for (int i = 0; i < a.length(); i++) out.add(new Config.Location(a.optJSONObject(i)));
        return out;
    }

    /**
     * Loads the partner's locations (5002 when it has none), picks the saved or the nearest
     * location, then loads placements, configurations and the location's data.
     */
    public void setPartner(final Config.Partner partner, final ErrorCompletion completion) {
        // Requests run in a fixed order: locations, then placements, then configurations, and only
        // then is mPartner switched and saved. A failure at any step leaves the previous partner
        // selected, although its locations or placements may already be refilled.
        fetchLocations(partner, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error != 0) {
                    completion.run(message, error);
                    return;
                }
                final List<Config.Location> locations = locations(response);
                if (locations.isEmpty()) {
                    // A partner without locations is refused with 5002 before its lists are
                    // touched.
                    completion.run(message, 5002);
                    return;
                }
                partner.getLocations().clear();
                partner.getLocations().addAll(locations);
                // The location saved last time wins when the partner still has it; otherwise the
                // first returned is used.
                Config.Location location = locations.get(0);
                String saved = Settings.getString(KEY_LOCATION, null);
                for (Config.Location l : locations)
                    if (l.getIdentifier().equals(saved)) location = l;
                final Config.Location chosen = location;
                loadPlacements(partner, new ErrorCompletion() {
                    @Override
                    public void run(String errorMessage, int errorCode) {
                        if (errorCode != 0) { completion.run(errorMessage, errorCode); return; }
                        loadConfigs(partner, new ErrorCompletion() {
                            @Override
                            public void run(String errorMessage, int errorCode) {
                                if (errorCode != 0) { completion.run(errorMessage, errorCode); return; }
                                mPartner = partner;
                                Settings.putString(KEY_PARTNER, partner.getIdentifier()).commit();
                                setLocation(chosen, completion);
                            }
                        });
                    }
                });
            }
        });
    }

    public void reloadLocations(final ErrorCompletion completion) {
        fetchLocations(mPartner, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    mPartner.getLocations().clear();
                    mPartner.getLocations().addAll(locations(response));
                }
                completion.run(message, error);
            }
        });
    }

    /** Selects the location and loads its beacons, floorplans and required updates. */
    public void setLocation(final Config.Location location, final ErrorCompletion completion) {
        // Beacons load before floorplans. mLocation is set only after both succeed, and before
        // reloadRequiredUpdates, which builds its path from mLocation.
        loadBeacons(location, new ErrorCompletion() {
            @Override
            public void run(String errorMessage, int errorCode) {
                if (errorCode != 0) { completion.run(errorMessage, errorCode); return; }
                loadFloorplans(location, new ErrorCompletion() {
                    @Override
                    public void run(String errorMessage, int errorCode) {
                        if (errorCode != 0) { completion.run(errorMessage, errorCode); return; }
                        mLocation = location;
                        Settings.putString(KEY_LOCATION, location.getIdentifier()).commit();
                        reloadRequiredUpdates(completion);
                    }
                });
            }
        });
    }

    private void loadPlacements(final Config.Partner partner, final ErrorCompletion completion) {
        request(String.format("partners/%s/placements", partner.getIdentifier()), null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    partner.getPlacements().clear();
                    JSONArray a = array(response, "placements");
                    for (int i = 0; i < a.length(); i++) partner.getPlacements().add(new Placement(a.optJSONObject(i)));
                }
                completion.run(message, error);
            }
        });
    }

    public void reloadPlacements(ErrorCompletion completion) {
        loadPlacements(mPartner, completion);
    }

    private void loadConfigs(Config.Partner partner, final ErrorCompletion completion) {
        request(String.format("partners/%s/configurations", partner.getIdentifier()), null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    mBeaconConfigs.clear();
                    JSONArray a = array(response, "configurations");
                    for (int i = 0; i < a.length(); i++) mBeaconConfigs.add(new Config.BeaconConfiguration(a.optJSONObject(i)));
                    mConfigModels.clear();
                    // "models" maps model names to their attribute tables; gattForBeacon and
                    // savedConfiguration look these up by the beacon's model.
                    JSONObject models = response.optJSONObject("models");
                    JSONArray names = models == null ? null : models.names();
                    for (int i = 0; names != null && i < names.length(); i++)
                        mConfigModels.put(names.optString(i), models.optJSONObject(names.optString(i)));
                }
                completion.run(message, error);
            }
        });
    }

    private void loadBeacons(final Config.Location location, final ErrorCompletion completion) {
        request(String.format("locations/%s/beacons", location.getIdentifier()), null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    location.getBeacons().clear();
                    JSONArray a = array(response, "beacons");
                    for (int i = 0; i < a.length(); i++) location.getBeacons().add(new Config.Beacon(a.optJSONObject(i)));
                }
                completion.run(message, error);
            }
        });
    }

    /** Also recomputes the required updates, which maintenance reads next. */
    public void reloadBeacons(final ErrorCompletion completion) {
        // On success the required updates are fetched too, so maintenance screens see counts that
        // match the new beacon list.
        loadBeacons(mLocation, new ErrorCompletion() {
            @Override
            public void run(String errorMessage, int errorCode) {
                if (errorCode != 0) completion.run(errorMessage, errorCode);
                else reloadRequiredUpdates(completion);
            }
        });
    }

    private void loadFloorplans(final Config.Location location, final ErrorCompletion completion) {
        request(String.format("locations/%s/floorplans", location.getIdentifier()), null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    location.getFloorplans().clear();
                    JSONArray a = array(response, "floorplans");
                    for (int i = 0; i < a.length(); i++) location.getFloorplans().add(new Config.Floorplan(a.optJSONObject(i)));
                }
                completion.run(message, error);
            }
        });
    }

    public void reloadRequiredUpdates(final ErrorCompletion completion) {
        // Uses mLocation, so this is called only after a location has been selected.
        request(String.format("locations/%s/required_updates", mLocation.getIdentifier()), null, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) {
                    mRequiredUpdates.clear();
                    JSONArray a = array(response, "required_updates");
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject u = a.optJSONObject(i);
                        // Each entry carries its own copy of the beacon record, separate from the
                        // objects in the location's list, plus the two flags that decide what
                        // executeCurrentRequiredUpdateAndForceFWVersion does.
                        RequiredUpdate update = new RequiredUpdate(new Config.Beacon(u.optJSONObject("beacon")));
                        update.setNeedsBatteryChange(u.optBoolean("needs_battery_change"));
                        update.setNeedsConfigUpdate(u.optBoolean("needs_config_update"));
                        mRequiredUpdates.add(update);
                    }
                }
                completion.run(message, error);
            }
        });
    }

    /**
     * An empty floorplan list gives false.
     */
    public boolean areUnloadedFloorplanImages() {
        for (Config.Floorplan f : mLocation.getFloorplans())
            if (f.getImage() == null) return true;
        return false;
    }

    /** Starts the download of each floorplan image not yet loaded or loading. */
    public void loadFloorplanImages() {
        for (final Config.Floorplan f : mLocation.getFloorplans()) {
            if (f.getImage() != null || mLoadingFloorplans.contains(f)) continue;
            mLoadingFloorplans.add(f);
            loadImage(f.getString("image"), new ImageCompletion() {
                @Override
                public void run(Bitmap image, int error) {
                    // Removed whether or not the download succeeded, so a later call retries
                    // floorplans whose image is still missing.
                    mLoadingFloorplans.remove(f);
                    if (image != null) f.setImage(image);
                }
            });
        }
    }

    private interface ImageCompletion {
        void run(Bitmap image, int error);
    }

    /** Downloads /api/path; error 0 only with an image (the SDK reports the HTTP status). */
    private void loadImage(String path, final ImageCompletion completion) {
        API.getInstance().getImage(path, new API.ImageCompletion() {
            @Override
            public void completion(final int code, final Bitmap image) {
                MainLoop.run(new Runnable() { public void run() {
                    // A missing image with HTTP 200 becomes API.ERROR_UNKNOWN; any other code is
                    // passed on as the error.
                    completion.run(image, image != null ? 0 : (code == 200 ? API.ERROR_UNKNOWN : code));
                }});
            }
        });
    }

    /** The beacon's floorplan with its marker, and its photos with their markers. */
    public void loadDataForBeacon(final Config.Beacon beacon, final BeaconDataCompletion completion) {
        // Steps run one at a time through next(): first the floorplan image, then up to two
        // photos. failed holds the first error, which stops the remaining steps.
        final BeaconData data = new BeaconData();
        final List<Runnable> steps = new ArrayList<>();
        final int[] failed = {0};

        JSONObject fp = beacon.getObject("floorplan");
        if (fp != null) {
            final BeaconFloorplan floorplan = new BeaconFloorplan();
            for (Config.Floorplan f : mLocation.getFloorplans())
                if (f.getIdentifier().equals(fp.optString("id"))) floorplan.setFloorplan(f);
            floorplan.setMarker(marker(fp.optJSONObject("marker")));
            data.setFloorplan(floorplan);
            final Config.Floorplan f = floorplan.getFloorplan();
            if (f != null) steps.add(new Runnable() { public void run() {
                // A cached image skips the download and goes straight to the next step.
                if (f.getImage() != null) { floorplan.setImage(f.getImage()); next(steps, failed, data, completion); return; }
                loadImage(f.getString("image"), new ImageCompletion() {
                    @Override
                    public void run(Bitmap image, int error) {
                        if (image != null) { f.setImage(image); floorplan.setImage(image); }
                        // Only the first error is kept, so later steps don't overwrite the reason.
                        failed[0] = failed[0] != 0 ? failed[0] : error;
                        next(steps, failed, data, completion);
                    }
                });
            }});
        }
        JSONArray photos = beacon.getArray("photos");
        // Only the first two photos are read; they become photo numbers 1 and 2.
        for (int i = 0; photos != null && i < photos.length() && i < 2; i++) {
            final JSONObject photo = photos.optJSONObject(i);
            final int number = i + 1;
            steps.add(new Runnable() { public void run() {
                loadImage(photo.optString("image"), new ImageCompletion() {
                    @Override
                    public void run(Bitmap image, int error) {
                        if (image != null) {
                            BeaconPhoto p = new BeaconPhoto(image);
                            p.setMarker(marker(photo.optJSONObject("marker")));
                            data.setPhotoNumber(p, number);
                        }
                        failed[0] = failed[0] != 0 ? failed[0] : error;
                        next(steps, failed, data, completion);
                    }
                });
            }});
        }
        // Starts the chain; with no floorplan and no photos it reports the empty data at once.
        next(steps, failed, data, completion);
    }

    private static void next(final List<Runnable> steps, int[] failed, final BeaconData data, final BeaconDataCompletion completion) {
        // On an error the data is withheld and null is reported, even for steps that already
        // finished.
        if (failed[0] != 0 || steps.isEmpty()) {
            final int error = failed[0];
            MainLoop.run(new Runnable() { public void run() { completion.run(error == 0 ? data : null, error); } });
        } else {
            steps.remove(0).run();
        }
    }

    private static Config.ImageMarker marker(JSONObject m) {
        // A missing radius gives 0.
        return m == null ? null : new Config.ImageMarker(m.optDouble("x"), m.optDouble("y"), m.optDouble("radius", 0));
    }

    private static JSONObject markerJSON(Config.ImageMarker m) {
        return m == null ? null : Util.toJSON("x", m.x, "y", m.y, "radius", m.radius);
    }

    /** Fills the install data from an existing beacon, for MODIFY. */
    public void loadInstallBeacon(final Config.Beacon beacon, final ErrorCompletion completion) {
        loadDataForBeacon(beacon, new BeaconDataCompletion() {
            @Override
            public void run(BeaconData data, int error) {
                if (error == 0) {
                    // Only a complete load changes the install data, so a failure leaves the
                    // previous contents in place.
                    mInstallData.setConsoleBeacon(beacon, true);
                    mInstallData.setPlacement(beacon.getPlacement());
                    mInstallData.setBeaconData(data);
                }
                completion.run(null, error);
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // BEACONS

    private List<Beacon> activeBeacons() {
        BeaconManager bm = BeaconManager.getInstance();
        // Empty until the SDK's BeaconManager exists.
        return bm == null ? new ArrayList<Beacon>() : bm.getActiveBeacons();
    }

    public void startMonitoring() {
        if (BeaconScanner.getInstance() != null) BeaconScanner.getInstance().startScanning();
    }

    public void stopMonitoring() {
        if (BeaconScanner.getInstance() != null) BeaconScanner.getInstance().stopScanning();
    }

    public void resetBeacons() {
        if (BeaconManager.getInstance() != null) BeaconManager.getInstance().start();
    }

    public Integer rssiForBeacon(Beacon beacon) {
        if (beacon == null) return null;
        int rssi = beacon.getRssi();
        // Values of 0 and above, and values at or below Beacon.INVALID_RSSI, count as no reading.
        // For example -70 is returned, while 0 gives null.
        return rssi <= Beacon.INVALID_RSSI || rssi >= 0 ? null : rssi;
    }

    public boolean isBeaconResolved(Beacon beacon) {
        return beacon.getError() == 0 && beacon.getIdentifier() != null;
    }

    public boolean isBeaconConnected() {
        // Also false when the peripheral has dropped the link since the connect.
        return mConnectedBeacon != null && mConnectedBeacon.getPeripheral().isConnected();
    }

    public void disconnectBeacon() {
        // The reference is cleared even though the disconnect finishes later.
        if (mConnectedBeacon != null) mConnectedBeacon.getPeripheral().disconnect(new Completion());
        mConnectedBeacon = null;
    }

    public void connectToBeaconWithSerial(String serial, ConnectCompletion completion) {
        for (Beacon b : activeBeacons()) {
            // Matches the advertised serial, the URN that embeds the serial, or the serial
            // remembered for this device address from an earlier connect. The first active beacon
            // that matches is used.
            if (b.getPeripheral() != null && (serial.equals(b.getSerial()) || ("urn:device:serial:" + serial).equals(b.getURN())
                    || serial.equals(mConnectedSerials.get(b.getPeripheral().getAddress())))) {
                connect(b, completion);
                return;
            }
        }
        connectFailed(completion, ERROR_NOT_FOUND);
    }

    public void connectToClosestConnectableBeacon(ConnectCompletion completion) {
        Beacon closest = null;
        // Picks the strongest valid reading among beacons that have a peripheral; -60 beats -80.
        for (Beacon b : activeBeacons()) {
            Integer rssi = rssiForBeacon(b);
            if (rssi != null && b.getPeripheral() != null && (closest == null || rssi > closest.getRssi()))
                closest = b;
        }
        if (closest == null) connectFailed(completion, ERROR_NOT_FOUND);
        else connect(closest, completion);
    }

    private static void connectFailed(final ConnectCompletion completion, final int error) {
        MainLoop.run(new Runnable() { public void run() { completion.run(null, null, error); } });
    }

    private void connect(final Beacon beacon, final ConnectCompletion completion) {
        beacon.getPeripheral().connectDiscoverAndReadCharacteristics(false, false, GATT_TIMEOUT, MainLoop.getExecutor(), new Completion() {
            @Override
            public void completion(final int error) {
                MainLoop.run(new Runnable() { public void run() {
                    if (error != 0) {
                        completion.run(null, null, error);
                        return;
                    }
                    // The connection and the address-to-serial entry are recorded before the
                    // caller hears of success, so a later connectToBeaconWithSerial can find this
                    // device by address.
                    mConnectedBeacon = beacon;
                    String serial = getIdentifierForBeacon(beacon);
                    mConnectedSerials.put(beacon.getPeripheral().getAddress(), serial);
                    completion.run(beacon, consoleFor(beacon, serial), 0);
                }});
            }
        });
    }

    /** The location's server beacon matching a connected one by identifier or serial (getIdentifierForBeacon), or null for a new beacon. */
    private Config.Beacon consoleFor(Beacon peripheral, String serial) {
        if (mLocation == null) return null;
        for (Config.Beacon b : mLocation.getBeacons()) {
            // Each record is checked by identifier and then by serial before moving on, so the
            // first record in list order that matches either way wins. Empty serials never match.
            if (b.getIdentifier() != null && b.getIdentifier().equals(peripheral.getIdentifier())) return b;
            if (b.getSerial() != null && b.getSerial().length() != 0 && b.getSerial().equals(serial)) return b;
        }
        return null;
    }

    /** The handler that recognises the connected beacon's hardware. */
    private Config.BeaconHandler handlerFor(Beacon peripheral) {
        // Asks each handler in registration order and returns the first that builds a create body;
        // null means none recognises the hardware.
        for (Config.BeaconHandler h : mHandlers) {
            try {
                if (h.bodyForCreateBeacon(peripheral) != null) return h;
            } catch (Throwable e) {
                // the beacon lacks a characteristic this handler reads
            }
        }
        return null;
    }

    /** Runs one step of an execute; a failure ends the run. */
    private abstract class Step implements ErrorCompletion {
        final ExecuteCompletion completion;
        Step(ExecuteCompletion completion) { this.completion = completion; }
        @Override
        public void run(String message, int error) {
            // Used as the callback of an earlier step: an error ends the whole run through done(),
            // otherwise the next step begins. Calling next() directly skips that check.
            if (error != 0) done(completion, message, error);
            else next();
        }
        abstract void next();
    }

    /**
     * Records the text for debugStatus() before reporting it.
     */
    private void status(ExecuteCompletion completion, String status) {
        mDebugStatus = status;
        completion.statusUpdate(status);
    }

    private void showProgress(ExecuteCompletion completion, long startTime, double progress) {
        mDebugProgress = progress;
        completion.progressUpdate(startTime, progress);
    }

    /**
     * Creates the beacon on the server when new, saves placement, floorplan marker and photos, then
     * writes the server's configuration to the beacon.
     */
    public void executeInstallData(final InstallData data, final ExecuteCompletion completion) {
        final long startTime = System.currentTimeMillis();
        final BeaconPair pair = data.getBeacons();
        final Beacon peripheral = pair.getPeripheral();
        final Config.BeaconHandler handler = handlerFor(peripheral);
        showProgress(completion, startTime, 0);
        // Without a handler nothing is sent to the server and the run ends with
        // ERROR_INVALID_CONFIG.
        if (handler == null) { done(completion, null, ERROR_INVALID_CONFIG); return; }

        // The chain is save → configure. A new beacon first gets a server record through the
        // "beacons" request and postCreateBeacon.
        final Step configure = new Step(completion) {
            void next() {
                configureBeacon(handler, pair, null, startTime, completion);
            }
        };
        final Step save = new Step(completion) {
            void next() {
                status(completion, "Saving beacon...");
                saveBeacon(pair, beaconBody(data), data.getBeaconData(), configure);
            }
        };
        // A beacon that already has a server record, as in MODIFY, skips registration.
        if (pair.getConsole() != null) {
            save.next();
            return;
        }
        status(completion, "Registering beacon...");
        JSONObject body = handler.bodyForCreateBeacon(peripheral);
        // The handler's create body gets the selected partner and location ids added before it is
        // posted.
        Util.jsonPut(body, "partner_id", mPartner.getIdentifier());
        Util.jsonPut(body, "location_id", mLocation.getIdentifier());
        request("beacons", body, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error != 0) { done(completion, message, error); return; }
                Config.Beacon console = new Config.Beacon(response.optJSONObject("beacon"));
                // The new record goes into the install data and the location's list before saving,
                // so the later replaceConsole finds it in the list and swaps it.
                data.setConsoleBeacon(console, false);
                mLocation.getBeacons().add(console);
                handler.postCreateBeacon(console, peripheral, new Completion() {
                    @Override
                    public void completion(final int error) {
                        // Errors from postCreateBeacon enter the chain through save.run, so a
                        // nonzero code stops before saving.
                        MainLoop.run(new Runnable() { public void run() { save.run(null, error); } });
                    }
                });
            }
        });
    }

    /** The placement, floorplan marker and the photos (uploaded first) of an install. */
    private JSONObject beaconBody(InstallData data) {
        JSONObject body = new JSONObject();
        // placement_id is sent only when a placement is chosen; location_id is always sent.
        if (data.getPlacement() != null) Util.jsonPut(body, "placement_id", data.getPlacement().getIdentifier());
        Util.jsonPut(body, "location_id", mLocation.getIdentifier());
        BeaconFloorplan fp = data.getBeaconData().getFloorplan();
        if (fp != null && fp.getFloorplan() != null)
            Util.jsonPut(body, "floorplan", Util.toJSON("id", fp.getFloorplan().getIdentifier(), "marker", markerJSON(fp.getMarker())));
        return body;
    }

    /** Uploads the photos, then posts the body with the photo list and refreshes the console. */
    private void saveBeacon(final BeaconPair pair, final JSONObject body, BeaconData beaconData, final ErrorCompletion completion) {
        final JSONArray photos = new JSONArray();
        final Runnable post = new Runnable() { public void run() {
            if (photos.length() != 0) Util.jsonPut(body, "photos", photos);
            updateBeacon(pair, body, completion);
        }};
        final List<BeaconPhoto> toUpload = new ArrayList<>();
        // Photos 1 and 2 are uploaded in that order, skipping numbers that have no photo.
        for (int i = 1; beaconData != null && i <= 2; i++)
            if (beaconData.getPhotoNumber(i) != null) toUpload.add(beaconData.getPhotoNumber(i));
        new Runnable() {
            public void run() {
                if (toUpload.isEmpty()) { post.run(); return; }
                final BeaconPhoto photo = toUpload.remove(0);
                // The Runnable passes itself as the continuation, so each successful upload
                // triggers the next, and the body is posted after the last one.
                final Runnable more = this;
                API.getInstance().uploadImage(mPartner.getIdentifier(), photo.getImage(), new API.Completion() {
                    @Override
                    public void completion(final int error, final JSONObject response) {
                        MainLoop.run(new Runnable() { public void run() {
                            if (error != 0) { completion.run(response.optString("message", null), error); return; }
                            JSONObject image = response.optJSONObject("image");
                            // Each uploaded photo is saved as its URL with its console marker.
                            photos.put(Util.toJSON("image", image.optString("url"), "marker", markerJSON(photo.getMarker())));
                            more.run();
                        }});
                    }

                    @Override
                    public void completion(final int error) {
                        // An upload that ends without a response body counts as failure.
                        done(completion, null, error != 0 ? error : API.ERROR_UNKNOWN);
                    }
                });
            }
        }.run();
    }

    /** Posts changes to the server beacon; the pair and location then hold the new record. */
    private void updateBeacon(final BeaconPair pair, JSONObject body, final ErrorCompletion completion) {
        // A non-null body makes this a POST to the beacon's record.
        request(String.format("beacons/%s", pair.getConsole().getIdentifier()), body, new JSONCompletion() {
            @Override
            public void run(JSONObject response, String message, int error) {
                if (error == 0) replaceConsole(pair, new Config.Beacon(response.optJSONObject("beacon")));
                completion.run(message, error);
            }
        });
    }

    private void replaceConsole(BeaconPair pair, Config.Beacon console) {
        // The new record replaces the one equal to it in the location's list. The pair always gets
        // it, and the install data does too when it holds this same pair.
        int index = mLocation == null ? -1 : indexOfObject(console, mLocation.getBeacons());
        if (index != -1) mLocation.getBeacons().set(index, console);
        pair.setConsole(console);
        if (mInstallData != null && mInstallData.getBeacons() == pair) mInstallData.setConsoleBeacon(console, false);
    }

    /**
     * Unlocks the beacon, writes the GATT plan for the server's configuration, sets its clock and reports the written configuration to the server.
     */
    private void configureBeacon(final Config.BeaconHandler handler, final BeaconPair pair, String firmware,
                                 final long startTime, final ExecuteCompletion completion) {
        final Beacon peripheral = pair.getPeripheral();
        final Config.Beacon console = pair.getConsole();
        // The firmware version is taken from the caller, then from the beacon itself for
        // BMSwirlBeaconHandler, then from the pair's recorded version.
        if (firmware == null && handler instanceof BMSwirlBeaconHandler)
            firmware = ((BMSwirlBeaconHandler) handler).readFirmwareVersion(peripheral);
        if (firmware == null) firmware = pair.getActualFirmwareVersion();
        final String version = firmware;
        // values stays unchanged and is what gets reported as "device_configuration_state"; only
        // the copy made below goes to the handler.
        final JSONObject values = console.getServerConfigurationState();
        final JSONObject plan;
        try {
            plan = new JSONObject(values.toString()); // handlers add their defaults to what they are given
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }

        // The order is unlock, plan, write, set the clock, then report. Success is reported only
        // after the server accepts the written state.
        final Step report = new Step(completion) {
            void next() {
                status(completion, "Finishing...");
                updateBeacon(pair, Util.toJSON("device_configuration_state", values), new Step(completion) {
                    void next() {
                        showProgress(completion, startTime, 1.0);
                        done(completion, null, 0);
                    }
                });
            }
        };
        final Step setTime = new Step(completion) {
            void next() {
                status(completion, "Setting time...");
                // main() routes the handler's result through done(), so report runs on the main
                // thread.
                if (handler instanceof BMSwirlBeaconHandler) ((BMSwirlBeaconHandler) handler).setTime(peripheral, main(report));
                else if (handler instanceof BMAccentBeaconHandler) ((BMAccentBeaconHandler) handler).setTime(peripheral, main(report));
                else report.next();
            }
        };
        status(completion, "Unlocking beacon...");
        handler.unlockBeacon(peripheral, new Completion() {
            @Override
            public void completion(final int error) {
                MainLoop.run(new Runnable() { public void run() {
                    if (error != 0) { done(completion, null, error); return; }
                    // The plan is built only after unlocking, and a rejected plan ends the run
                    // before anything is written.
                    List<JSONObject> gatt = handler.gattForBeacon(console, version, plan);
                    if (gatt == Config.BeaconHandler.INVALID_CONFIG) { done(completion, null, ERROR_INVALID_CONFIG); return; }
                    status(completion, "Writing configuration...");
                    peripheral.getPeripheral().writeCharacteristics(gatt, GATT_TIMEOUT, new Completion() {
                        @Override
                        public void progress(int code, final double value) {
                            // Write progress moves the shared progress value, and the debug copy
                            // of it, while the write runs.
                            MainLoop.run(new Runnable() { public void run() { showProgress(completion, startTime, value); } });
                        }

                        @Override
                        public void completion(final int error) {
                            // A failed write goes through setTime.run and ends the run; the clock
                            // is set only after the write succeeds.
                            MainLoop.run(new Runnable() { public void run() { setTime.run(null, error); } });
                        }
                    });
                }});
            }
        });
    }

    private static ErrorCompletion main(final ErrorCompletion completion) {
        return new ErrorCompletion() {
            @Override
            public void run(String message, int error) { done(completion, message, error); }
        };
    }

    /**
     * MAINTAIN passes (-1, null): reports a battery change and/or writes the server configuration.
     * ADVANCED passes a firmware version and new configuration values, saved first. Once done, the
     * beacons needing attention are reloaded, as the server now has them.
     */
    public void executeCurrentRequiredUpdateAndForceFWVersion(final int forceFWVersion, final JSONObject beaconConfig, final ExecuteCompletion done) {
        // Wraps the caller's completion so that a successful run reloads the required updates
        // first. A failed reload is ignored and success is still reported with the original
        // message.
        final ExecuteCompletion completion = new ExecuteCompletion() {
            public void statusUpdate(String message) { done.statusUpdate(message); }
            public void progressUpdate(long startTime, double progress) { done.progressUpdate(startTime, progress); }
            public void run(final String message, final int error) {
                if (error != 0) done.run(message, error);
                else reloadRequiredUpdates(new ErrorCompletion() {
                    public void run(String reloadMessage, int reloadError) { done.run(message, 0); }
                });
            }
        };
        final long startTime = System.currentTimeMillis();
        final RequiredUpdate update = mCurrentRequiredUpdate;
        final BeaconPair pair = update.getBeacons();
        final Config.BeaconHandler handler = handlerFor(pair.getPeripheral());
        // A negative forceFWVersion passes null, which makes configureBeacon read the firmware
        // version itself.
        final String version = forceFWVersion >= 0 ? String.valueOf(forceFWVersion) : null;
        showProgress(completion, startTime, 0);

        final Step configure = new Step(completion) {
            void next() {
                // A beacon that needs no configuration finishes at full progress, possibly after
                // only a battery report.
                if (!update.getNeedsConfigUpdate()) {
                    showProgress(completion, startTime, 1.0);
                    done(completion, null, 0);
                } else if (handler == null) {
                    done(completion, null, ERROR_INVALID_CONFIG);
                } else {
                    configureBeacon(handler, pair, version, startTime, completion);
                }
            }
        };
        // The chain is battery → configure. ADVANCED first saves its values and then enters this
        // same chain.
        final Step battery = new Step(completion) {
            void next() {
                if (!update.getNeedsBatteryChange()) { configure.next(); return; }
                status(completion, "Saving battery change...");
                updateBeacon(pair, Util.toJSON("battery_changed", true), configure);
            }
        };
        // MAINTAIN passes no configuration and goes straight to the battery step.
        if (beaconConfig == null) { battery.next(); return; }
        // a configuration the beacon can't take is refused before the server keeps it
        if (handler == null || handler.gattForBeacon(pair.getConsole(), version, savedConfiguration(pair.getConsole(), beaconConfig))
                == Config.BeaconHandler.INVALID_CONFIG) { done(completion, null, ERROR_INVALID_CONFIG); return; }
        status(completion, "Saving configuration...");
        // Only a configuration that passed the plan check above is saved to the server.
        updateBeacon(pair, Util.toJSON("configuration", beaconConfig), battery);
    }

    /** The server's configuration as it will be once these values are saved: the range gives power and threshold. */
    private JSONObject savedConfiguration(Config.Beacon console, JSONObject values) {
        // The new values override the server state key by key.
        JSONObject config = Util.putAll(Util.putAll(new JSONObject(), console.getServerConfigurationState()), values);
        JSONObject model = (JSONObject) mConfigModels.get(console.getModel());
        // A "broadcast_range" choice whose entry in the model's values is an object adds that
        // entry's "power" and "threshold" as broadcast_power and threshold.
        JSONObject range = model == null ? null : model.optJSONObject("attributes").optJSONObject("broadcast_range")
                .optJSONObject("values").optJSONObject(config.optString("broadcast_range"));
        if (range != null) Util.jsonPut(Util.jsonPut(config, "broadcast_power", range.optString("power")), "threshold", range.optString("threshold"));
        return config;
    }

    // ------------------------------------------------------------------------------------------
    // STATIC HELPERS

    /** Alternating keys and values. */
    public static Map<String, Object> $map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // An odd trailing key has no value and is dropped; the LinkedHashMap keeps pairs in
        // argument order.
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Lenient: null, "" and text that is not a number give 0. */
    public static int parseInt(String value) {
        try {
            // Whitespace is trimmed first, so " 42 " gives 42, while "4.2" gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Little-endian, least significant byte first. */
    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        // Bytes past the fourth repeat the sign. For example, value -2 with length 6 gives FE FF
        // FF FF FF FF, and 258 with length 1 keeps only 0x02.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i < 4 ? value >> (8 * i) : (value < 0 ? -1 : 0));
        return bytes;
    }

    /** Hex digits, with any ':' or '-' separators left out. */
    public static byte[] hexToBytes(String hex) {
        // Whitespace is stripped as well, so "AA:BB-CC DD" becomes "AABBCCDD" before conversion;
        // null is passed through.
        return Util.toBytesFromHex(hex == null ? null : hex.replaceAll("[:\\-\\s]", ""));
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static boolean hasPermission(Context context, String permission) {
        return Util.hasPermission(context, permission);
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /** The text to show for an error; empty when only the generic failure alert fits. */
    public static String errorMessage(String message, int code) {
        if (code == -5000) return "Your account is not authorized to use this app.";
        if (code == -5001) return "This version of the app is out of date.";
        // 5002 is the code that login and setPartner report when no partner or location is
        // available.
        if (code == 5002) return "Please configure at least one location.";
        return message == null ? "" : message;
    }

    public static String timeAgoStringForSeconds(double seconds) {
        long s = (long) seconds;
        if (s < 60) return "Just now";
        String[] units = {"minute", "hour", "day"};
        long[] sizes = {60, 3600, 86400};
        // The largest unit that fits is used, with integer division. For example, 7200 s gives "2
        // hours ago", 90 s gives "1 minute ago", and 59 s gives "Just now".
        int i = s >= 86400 ? 2 : s >= 3600 ? 1 : 0;
        long n = s / sizes[i];
        return String.format("%d %s%s ago", n, units[i], n == 1 ? "" : "s");
    }

    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Position of an equal object (same class and id), or -1; null is never found. */
    public int indexOfObject(Object object, List<?> list) {
        if (object == null || list == null) return -1;
        for (int i = 0; i < list.size(); i++)
            if (object.equals(list.get(i))) return i;
        return -1;
    }

    /** Console markers are fractions of the image's width and height; UI markers are pixels. */
    public static Config.ImageMarker convertPhotoMarkerToUIWithSize(Config.ImageMarker marker, Size size, float density) {
        // For example, marker (0.5, 0.25, 0.1) on an 800×600 image becomes (400, 150, 80) pixels.
        return new Config.ImageMarker(marker.x * size.getWidth(), marker.y * size.getHeight(), marker.radius * size.getWidth());
    }

    public static Config.ImageMarker convertPhotoMarkerToConsoleWithSize(Config.ImageMarker marker, Size size, float density) {
        // The inverse of the conversion above, so (400, 150, 80) on an 800×600 image gives back
        // (0.5, 0.25, 0.1).
        return new Config.ImageMarker(marker.x / size.getWidth(), marker.y / size.getHeight(), marker.radius / size.getWidth());
    }
}
