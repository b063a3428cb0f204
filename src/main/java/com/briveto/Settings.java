/*
 * Keeps the library's key/value settings in two static JSON layers: `local`, holding values set
 * through the put methods plus the app's manifest metadata, and `defaults`, holding stored
 * defaults with device-specific override blocks merged in. Each typed getter checks `local` first,
 * then `defaults`, then the caller's fallback. Writes change `local` only in memory until
 * `commit()` saves it to the Store. Untyped arrays, objects and images skip both layers and go
 * straight to the Store under their own keys. `init()` must succeed before any other call, because
 * the other methods dereference the store and both layers directly.
 */
package com.briveto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings contains global configuration data for the application
 *
 * Settings stores objects as UTF-8 encoded strings in JSON format.
 *
 */
public class Settings {

    // globals
    private static final Settings THIS = new Settings();

    // context
    private static Context context = null;
    /**
     * Set by init to a fixed string, not read from the context; it names the store directory and
     * prefixes the metadata keys.
     */
    private static String packageName = null;

    // stores
    private static Store store = null;
    /**
     * Checked first by every getter; only commit() writes it to the store, under LOCAL.
     */
    private static JSONObject local = null;
    /**
     * Built in memory by loadDefaults from the stored DEFAULTS object; the merged overrides are
     * never saved back.
     */
    private static JSONObject defaults = null;

    // whether the library is in background mode
    private static boolean backgroundMode = true;

    // location constants
    public static final String USE_LOCATION = "use_location";

    // api constants
    public static final String API_ENABLED = "api_enabled";
    public static final String API_ACCESS_CODE = "api_access";
    public static final String API_KEY = "api_key";
    public static final String API_SECRET = "api_sec";
    public static final String API_HOST = "api_host";
    public static final String API_PING_ENABLED = "api_ping_enabled";
    public static final String API_PING_WINDOW = "api_ping_window";

    public static final String CONFIG_ENABLED = "config_enabled";

    // scan constants
    public static final String BEACON_SCAN_MODE = "beacon_scan_mode";
    public static final String BEACON_SCAN_INTERVAL = "beacon_scan_interval";
    public static final String BEACON_SCAN_INTERVAL_ACTIVE = "beacon_scan_interval_active";
    public static final String BEACON_SCAN_INTERVAL_LOW = "beacon_scan_interval_low";
    public static final String BEACON_REST_INTERVAL = "beacon_rest_interval";
    public static final String BEACON_REST_INTERVAL_ACTIVE = "beacon_rest_interval_active";
    public static final String BEACON_REST_INTERVAL_LOW = "beacon_rest_interval_low";
    public static final String BACKGROUND_TIMEOUT = "background_timeout";
    public final static String BEACON_WAKEUP_INTERVAL = "beacon_wakeup_interval";
    public static final String BEACON_MIN_SAMPLES = "beacon_min_samples";
    public static final String BEACON_MAX_SAMPLE_AGE = "beacon_max_sample_age";
    public static final String BEACON_EXPIRATION = "beacon_expiration";
    public static final String BEACON_ACTIVE_INTERVAL = "beacon_active_interval";
    public static final String BEACON_CHECK_INTERVAL = "beacon_check_interval";
    public static final String BEACON_CHECK_PROXIMITY = "beacon_check_proximity";
    public static final String BEACON_POWER_MODE = "beacon_power_mode";
    public static final String BEACON_THRESHOLD = "beacon_threshold";
    public static final String BEACON_THRESHOLD_ADJUSTMENT = "beacon_threshold_adjustment";
    public static final String BEACON_OPT_SAMPLE_AGE = "beacon_opt_sample_age";
    public static final String BEACON_SCAN_REGION = "beacon_scan_region";
    public static final String BEACON_SCAN_GENERIC = "beacon_scan_generic";
    public static final String BEACON_RESOLVE_EDDYSTONE_UID = "beacon_resolve_eddystone_uid";
    public static final String BEACON_RESOLVE_EDDYSTONE_EID = "beacon_resolve_eddystone_eid";
    public static final String BEACON_RESOLVE_IBEACON = "beacon_resolve_ibeacon";
    public static final String BEACON_NAMESPACES_REGION = "beacon_namespaces_region";
    public static final String BEACON_UUIDS_REGION = "beacon_uuids_region";
    public static final String BEACON_NAMESPACES_ALWAYS = "beacon_namespaces_always";
    public static final String BEACON_UUIDS_ALWAYS = "beacon_uuids_always";
    public static final String BEACON_FILTER = "beacon_filter";
    public static final String BEACON_SERVICES_REGION = "beacon_servcies_region";
    public static final String BEACON_SERVICES_ALWAYS = "beacon_services_always";
    public static final String BEACON_SERVICES_CONFIG = "beacon_services_config";


    // beacon scan mode constants
    public static final int SCAN_MODE_NONE = 0;
    public static final int SCAN_MODE_MANUAL = 1;
    public static final int SCAN_MODE_INUSE = 2;
    public static final int SCAN_MODE_REGION = 3;
    public static final int SCAN_MODE_ALWAYS = 4;

    // power mode constants
    public static final int POWER_MODE_AUTO = 0;
    public static final int POWER_MODE_LOW = 1;
    public static final int POWER_MODE_BALANCED = 2;
    public static final int POWER_MODE_ACTIVE = 3;

    // tracking constants
    public static final String LOCATION_EXTENDS_BACKGROUND = "location_extends_background";
    public static final String LOCATION_DISTANCE_MAX = "location_distance_max";
    public static final String LOCATION_DISTANCE_MIN = "location_distance_min";
    public static final String LOCATION_TIME_MAX = "location_time_max";
    public static final String LOCATION_TIME_MIN = "location_time_min";
    public static final String LOCATION_HISTORY = "location_history";
    public static final String LOCATION_HISTORY_MAX = "location_history_max";

    // notification constants
    public static final String NOTIFICATIONS_FOREGROUND = "notifications_foreground";
    public static final String NOTIFICATIONS_BACKGROUND = "notifications_background";
    public static final String NOTIFICATION_ICON = "notification_icon";

    public static final String LAST_ACTIVITY_START = "last_activity_start";

    // ui constants
    public static final String CONTENT_CODE = "content_code";
    public static final String CONTENT_DELAY = "content_delay";
    public static final String CONTENT_TIMEOUT = "content_timeout";
    public static final String CONTENT_SPINNER_TIMEOUT = "content_spinner_timeout";
    public static final String SHOW_CONTENT_TOAST = "show_content_toast";
    public static final String CONTENT_STATUSBAR_COLOR = "content_statusbar_color";
    public static final String CONTENT_STATUSBAR_THEME = "content_statusbar_theme";
    public static final String CONTENT_ACTIONBAR_COLOR = "content_actionbar_color";
    public static final String CONTENT_ACTIONBAR_TEXT_COLOR = "content_actionbar_text_color";

    // android constants
    public static final String ANDROID_MATCH_NUM = "android_match_num";
    public static final String ANDROID_MATCH_MODE = "android_match_mode";
    public static final String ANDROID_MAX_FILTERS = "android_max_filters";
    public static final String ANDROID_SCAN_MODE = "android_scan_mode";
    public static final String ANDROID_REPORT_DELAY = "android_report_delay";

    public static final String GOOGLE_BEACON_API_KEY = "google_beacon_api_key";

    public static final String USE_WIFI_NAME_FILTER = "wifi_filter";
    public static final String WIFI_NAME_FILTER = "shash";

    // data constants
    public static final String USER_KEY = "user_key";
    public static final String USER_INFO = "user_info";

    // batch size
    public static final String EVENT_BATCH_SIZE = "event_batch_size";

    // last clear time
    public static final String SETTING_RESET_TIME = "setting_reset_time";

    /**
     * Store keys of the two persisted layers; they share one file namespace with
     * putObject/putArray/putImage keys, so those callers must avoid these names.
     */
    private static final String DEFAULTS = "defaults";
    private static final String LOCAL = "local";

    /**
     * Reloads the raw defaults from the store on every call, so overrides are always merged onto a
     * fresh copy and never onto an earlier merge.
     */
    private static void loadDefaults() {
        defaults = store.getObject(DEFAULTS);
        if (defaults == null)
            defaults = new JSONObject();

        // Override blocks are looked up from general to specific, and each one found is merged
        // into defaults. For manufacturer "Big Maker", model "Ab 5" and major version "9" the keys
        // tried are big_maker, big_maker_v9, big_maker_ab, big_maker_ab_v9, big_maker_ab_5 and
        // big_maker_ab_5_v9.
        try {

            // see if we have device overrides in our defaults
            String manufacturer = Device.getManufacturer().toLowerCase().replace(' ', '_');
            String model = Device.getModel().toLowerCase().replace(' ', '_');
            String majorVersion = Device.getMajorVersion();

            // overide for manufacturer (all devices by manufacturer)
            JSONObject overrides = defaults.optJSONObject(manufacturer);
            if (overrides!= null) {
                Log.d(Settings.class, "loading overrides for :"+manufacturer);
                Util.putAll(defaults, overrides);
            }

            // override for manufacturer and major version (all devices by manufacturer and OS major version)
            overrides = defaults.optJSONObject(String.format("%s_v%s", manufacturer, majorVersion));
            if (overrides!= null) {
                Log.d(Settings.class, "loading overrides for "+String.format("%s_v%s", manufacturer, majorVersion));
                Util.putAll(defaults, overrides);
            }

            // override for manufacturer and model (specific device)
            StringBuilder nestedModel = new StringBuilder();
            // Builds the model up one underscore-separated piece at a time, so a block keyed by a
            // model-name prefix applies to every model that starts with it.
            for(String modelPiece: model.split("_")) {
                if (nestedModel.length() > 0)
                    nestedModel.append("_");
                nestedModel.append(modelPiece);
                Log.d(Settings.class, "override: %s", String.format("%s_%s", manufacturer, nestedModel));
                overrides = defaults.optJSONObject(String.format("%s_%s", manufacturer, nestedModel));
                if (overrides!= null) {
                    Log.d(Settings.class, "loading overrides for "+String.format("%s_%s", manufacturer, nestedModel));
                    Util.putAll(defaults, overrides);
                }

                // override for manufacturer, model and major version (specific device by model and OS major version)
                overrides = defaults.optJSONObject(String.format("%s_%s_v%s", manufacturer, nestedModel, majorVersion));
                if (overrides!= null) {
                    Log.d(Settings.class, "loading overrides for "+String.format("%s_%s_v%s", manufacturer, nestedModel, majorVersion));
                    Util.putAll(defaults, overrides);
                }
            }

            Log.d(Settings.class, "defaults="+defaults.toString(2));
        } catch (Throwable e) {
            // A failure part-way is only logged, and defaults keeps whatever was merged before it.
            Log.d(Settings.class, Log.getStackTraceString(e));
        }
    }

    /**
     * initializes the settings store; only the first call has an effect
     * @param context context
     * @param skey password for the store, or null for none
     * @return true if initialized by this call, false otherwise
     */
    public static synchronized boolean init(Context context, String skey) {
        // Only the first successful call does anything. If the Store constructor throws, store
        // stays null and a later call tries again; an exception after that leaves store set, so
        // later calls return false.
        if (store == null) {
            try {
                Settings.packageName = "com.briveto";
                Settings.context = context;

                // get the store and load the local settings
                String settings = Settings.packageName + ".settings";
                store = new Store(context, settings, skey);
                Settings.local = store.getObject(LOCAL);
                if (Settings.local != null) {
                    // Manifest metadata is merged into the saved local values on every start, with
                    // keys formed using the package-name prefix.
                    Settings.local = Util.putAll(Settings.local, Util.toJSON(Settings.getMetaData(), Settings.packageName + "."));
                    loadDefaults();
                } else {
                    // With no saved local object, this wipes every file in the store and starts
                    // from metadata alone. reset() does not commit, so until commit() runs, the
                    // next init again finds no local object and resets again.
                    Settings.reset();
                }
                return true;
            } catch (Throwable e) {
                Log.e(Settings.class, Log.getStackTraceString(e));
            }
        }
        return false;
    }

    public static synchronized JSONObject getAll() {
        // Builds a new object, defaults first and local second, so local's entries are layered
        // over the defaults.
        return Util.putAll(Util.putAll(new JSONObject(), defaults), local);
    }

    public static synchronized String getString(String key, String defaultValue) {
        // The defaults lookup runs first and becomes local's fallback. With org.json, a local
        // value of the wrong type also falls through to that fallback.
        return local.optString(key, defaults.optString(key, defaultValue));
    }
    public static synchronized long getLong(String key, long defaultValue) {
        return local.optLong(key, defaults.optLong(key, defaultValue));
    }
    public static synchronized int getInt(String key, int defaultValue) {
        return local.optInt(key, defaults.optInt(key, defaultValue));
    }
    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        // Presence decides, not type: any non-null local value is converted by Util.toBoolean and
        // wins, even if it is not a JSON boolean.
        Object found = local.opt(key);
        if (found != null)
            defaultValue = Util.toBoolean(found);
        else {
            found = defaults.opt(key);
            if (found != null)
                defaultValue = Util.toBoolean(found);
        }
        return defaultValue;
    }
    public static synchronized double getDouble(String key, double defaultValue) {
        return local.optDouble(key, defaults.optDouble(key, defaultValue));
    }
    public static synchronized float getFloat(String key, float defaultValue) {
        // Read as a double and narrowed, so large or precise values lose precision.
        return (float)getDouble(key, defaultValue);
    }
    public static synchronized String[] getStringArray(String key, String defaultValue) {
        // The chosen value may be the fallback string, a JSON array or any other stored value;
        // Util.stringArray turns it into the result.
        Object value = defaultValue;
        if (local.has(key))
            value = local.opt(key);
        else if (defaults.has(key))
            value = defaults.opt(key);
        return Util.stringArray(value);
    }
    public static synchronized String[] getStringArray(String key) {
        return getStringArray(key, null);
    }

    /**
     * Changes local only. A rejected put, such as a NaN double or a null key, is logged and
     * dropped, and THIS is returned so calls can be chained.
     */
    protected static synchronized Settings put(String key, Object value) {
        try {
            local.put(key, value);
        } catch (Throwable e) {
            Log.e(Settings.class, "key="+key+", value="+value);
            Log.e(Settings.class, Log.getStackTraceString(e));
        }
        return THIS;
    }
    public static synchronized Settings putString(String key, String value) {
        return put(key, value);
    }
    public static synchronized Settings putLong(String key, long value) {
        // wrap boxes the primitive so the stored JSON number keeps its type.
        return put(key, JSONObject.wrap(value));
    }
    public static synchronized Settings putInt(String key, int value) {
        return put(key, JSONObject.wrap(value));
    }
    public static synchronized Settings putBoolean(String key, boolean value) {
        return put(key, JSONObject.wrap(value));
    }
    public static synchronized Settings putDouble(String key, double value) {
        return put(key, JSONObject.wrap(value));
    }

    public static synchronized Settings putStringArray(String key, String[] value, boolean allowEmpty) {
        // A non-empty array is stored as a JSONArray. When allowEmpty is set, a null array stores
        // "" and an empty one stores an empty JSONArray. Otherwise null or empty input removes the
        // key, so getters fall back to defaults.
        if ((value != null && value.length > 0) || (allowEmpty))
            put(key, value != null? new JSONArray(Arrays.asList(value)) : "");
        else if (!allowEmpty)
            remove(key);
        return THIS;
    }

    public static synchronized Settings putAll(JSONObject info) {
        Util.putAll(Settings.local, info);
        return THIS;
    }

    public static synchronized Settings putAll(Bundle bundle)  {
        return putAll(Util.toJSON(bundle));
    }

    public static synchronized Settings putDefaults(JSONObject defs) {
        if (defs!= null) {
            // Defaults are saved at once, not through commit; the raw object is stored and the
            // device overrides are reapplied when it is reloaded.
            store.putObject(DEFAULTS, defs);
            loadDefaults();
        }
        return THIS;
    }

    public static synchronized Settings remove(String key) {
        Settings.local.remove(key);
        return THIS;
    }

    public static synchronized Settings commit() {
        // Saves only the local layer; defaults, arrays, objects and images are written when they
        // are put.
        store.putObject(LOCAL, Settings.local);
        return THIS;
    }

    public static synchronized Settings reset() {
        // Deletes every file in the store directory, including the saved defaults and all untyped
        // arrays, objects and images, then rebuilds both layers in memory and records the reset
        // time in local.
        Settings.store.reset();
        Settings.local = Util.toJSON(Settings.getMetaData(), Settings.packageName + ".");
        defaults = new JSONObject();
        Settings.putLong(SETTING_RESET_TIME, System.currentTimeMillis());
        return THIS;
    }

    public static synchronized JSONArray getArray(String key) {
        return store.getArray(key);
    }

    /**
     * get an array from the internal encrypted storage as a list
     * Note: any data stored in this store is untyped (an arbitrary JSON array -- unlike the above which are typed key/value pairs)
     *
     * @param key key for array
     * @return the elements of the stored array, or an empty list if the key was not found
     */
    public static synchronized ArrayList getArrayList(String key) {
        JSONArray array = getArray(key);
        ArrayList list = new ArrayList();
        if (array != null) {
            for(int i=0;i<array.length();i++) {
                try {
                    // An element that fails to read is logged and skipped, so the list can be
                    // shorter than the stored array.
                    list.add(array.get(i));
                } catch(Throwable e) {
                    Log.d(Util.class, Log.getStackTraceString(e));
                }
            }
        }
        return list;
    }

    /**
     * store a JSON array object with a given key for later retrieval
     * Note: any data stored in this store is untyped (an arbitrary JSON array -- unlike the typed key/value pairs above)
     *
     * @param key    key of object
     * @param object value of by object
     */
    public static synchronized Settings putArray(String key, JSONArray object) {
        store.putArray(key, object);
        return THIS;
    }

    public static synchronized Settings putArrayList(String key, ArrayList<Object> objects) {
        JSONArray array = new JSONArray();
        for(int i=0;i<objects.size();i++) {
            // Each element is wrapped so that collections, maps and primitives become JSON values
            // before being stored.
            array.put(JSONObject.wrap(objects.get(i)));
        }
        putArray(key, array);
        return THIS;
    }

    public static synchronized JSONObject getObject(String key) {
        return store.getObject(key);
    }

    public static synchronized Settings putObject(String key, JSONObject object) {
        store.putObject(key, object);
        return THIS;
    }
    public static synchronized Settings removeObject(String key) {
        store.remove(key);
        return THIS;
    }
    public static synchronized List<String> objectKeysWithPrefix(String prefix) {
        // Returns stored file names in sorted order. LOCAL, DEFAULTS and every array, object and
        // image key share this one directory.
        return store.keysWithPrefix(prefix);
    }

    /**
     * store a bitmap image with a given key in the internal storage
     *
     * @param key    key for image
     * @param bitmap image to store
     */

    public static synchronized Settings putImage(String key, Bitmap bitmap) {
        store.putImage(key, bitmap);
        return THIS;
    }

    public static synchronized Bitmap getImage(String key) {
        return store.getImage(key);
    }

    public static synchronized boolean isBackgroundMode() {
        // In-memory only, true until set, and never saved by commit.
        return backgroundMode;
    }

    public static synchronized void setBackgroundMode(boolean backgroundMode) {
        Settings.backgroundMode = backgroundMode;
    }

    /**
     * Falls back to the application's own icon resource id when no NOTIFICATION_ICON is set in
     * either layer.
     */
    public static int getNotificationIcon() {
        return getInt(NOTIFICATION_ICON, Settings.context.getApplicationInfo().icon);
    }

    public static synchronized Bundle getMetaData() {
        Bundle metaData = null;
        try {
            Log.d(Settings.class, "getting application metadata for: %s", Log.wrap(Settings.context.getPackageName()));
            // Any lookup failure is logged, and an empty Bundle is returned instead, so callers
            // never get null.
            metaData = Settings.context.getPackageManager().getApplicationInfo(Settings.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Throwable e) {
            Log.e(Settings.class, Log.getStackTraceString(e));
        }
        if (metaData == null)
            metaData = new Bundle();
        return metaData;
    }
}
