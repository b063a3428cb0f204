/*
 * Serves as the process-wide client for the vendor's mobile backend. It is a lazily created
 * singleton that builds HTTPS request URLs from persisted settings and device data, sends them
 * through the inherited HTTP methods and posts immediate results and retries to one scheduled
 * executor. Startup must go through start, which chains authentication, the settings fetch and
 * then the loading of queued work. Settings, ping, regions and content requests are rate-limited
 * by expiration times kept in Settings or by per-location ContentRequest objects. Logged events
 * are batched and handed to a persisted store-and-forward queue whose sender drains it head first,
 * with retries.
 */
package com.briveto;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class API extends HttpClient {

    /**
     * Holds the single instance; it stays null until getInstance(Context) first runs, so
     * getInstance() called before that returns null.
     */
    private static API INSTANCE = null;

    /**
     * Error codes this class passes to completions; 0 means success throughout.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_TIMEOUT = -2;
    public static final int ERROR_DISABLED = -3;
    public static final int ERROR_PARAMETERS = -4;

    /**
     * Settings key under which the last regions response is kept; its expiration time has its own
     * key below.
     */
    private static final String REGIONS_CACHE_KEY = "regions_cache";
    public  static final String PARTNER_NAME = "partner_name";
    public  static final String LAST_ACCCESS_CODE = "last_access_code";

    /**
     * Store-and-forward timing. A failing head request is retried at most this many times, each
     * after SENDER_RETRY_DELAY, while SENDER_DELAY spaces normal sends. Both delays are in
     * milliseconds because they are scheduled with TimeUnit.MILLISECONDS.
     */
    private static final int SENDER_MAX_RETRY = 3;
    private static final long SENDER_DELAY = Util.SECONDS(1);
    private static final long SENDER_RETRY_DELAY = Util.SECONDS(60);

    /**
     * JSON request headers, built on first use by getJsonHeaders and then shared by every JSON
     * request.
     */
    private HashMap jsonHeaders_ = null;

    /**
     * Settings keys for absolute times in epoch milliseconds; before these times the regions
     * cache, settings() and ping() skip the network.
     */
    private static final String REGIONS_CACHE_EXPIRATION = "regions_cache_expiration";
    private static final String SETTINGS_EXPIRATION = "settings_expiration";
    private static final String PING_EXPIRATION = "ping_expiration";

    /**
     * In-memory mirror of the persisted store-and-forward requests, oldest first; each entry is
     * also saved in Settings under its own key until it is completed.
     */
    private ArrayDeque<JSONObject> storeAndForwardQueue = new ArrayDeque<JSONObject>();
    /**
     * Active is true while the head request is being sent, pending is true while a sender run is
     * scheduled but not yet started, and retry counts failures of the current head request.
     */
    private boolean storeAndForwardActive;
    private boolean storeAndForwardPending;
    private int storeAndForwardRetry;

    /**
     * Per-location content throttling state, keyed by location identifier and cleared on each
     * successful start.
     */
    private HashMap<String, ContentRequest> contentRequests = new HashMap<String, ContentRequest>();
    /**
     * contentPending and lastContentReceived throttle content requests only in background mode.
     */
    private boolean contentPending = false;
    private long lastContentReceived = 0;

    /**
     * In-memory batch of logged events, mirrored to the persisted "events" array; null means no
     * batch is held.
     */
    private JSONArray logEvents = null;

    /**
     * Single thread, so the sender runs, retries and immediate completions submitted here run one
     * at a time; it is also handed to the HTTP client as its response executor.
     */
    private ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor();

    /**
     * Device is initialised before Settings because Settings.init takes the vendor identifier from
     * Device.
     */
    private API(Context context) {
        super(context, null, null);
        super.setResponseExecutor(executor_);
        Device.init(context);
        Settings.init(context, Device.getVendorIdentifier());
    }

    /**
     * Returns the existing instance without creating one.
     */
    public synchronized static API getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the instance on the first call; later calls ignore the context and return the same
     * object. Synchronizing on the class keeps two simultaneous first calls from building two
     * instances.
     */
    public synchronized static API getInstance(Context context) {
        if (INSTANCE != null)
            return INSTANCE;
        INSTANCE = new API(context);
        return INSTANCE;
    }

    public ScheduledExecutorService getExecutor() { return executor_; }

    /**
     * Work held back until start has succeeded; here only the ping check.
     */
    public void processDeferred() {
        ping();
    }

    /**
     * Options are merged into Settings before authenticating so they can supply api_access or
     * api_key. Per-session state is reset and background work started only when both
     * authentication and the settings fetch succeed. The caller's completion receives the first
     * non-zero error, or 0.
     */
    public void start(final Bundle options, final Completion completion) {
        if (options != null) {
            Settings.putAll(options);
        }
        authenticate(new Completion() {
            @Override
            public void completion(int ecode) {
                if (ecode == 0) {
                    // Settings are fetched only after authentication, because the settings URL
                    // needs the application key that authentication may store.
                    API.this.settings(new Completion() {
                        @Override
                        public void completion(int ecode) {
                            if (ecode == 0) {
                                // Clearing contentRequests lets every location request content
                                // again straight after start. loadEvents restores the persisted
                                // event batch, and storeAndForwardInit reloads queued requests
                                // before ping may send anything.
                                contentRequests.clear();
                                loadEvents();
                                storeAndForwardInit();
                                API.this.processDeferred();
                            }
                            completion.complete(ecode);
                        }
                    });
                } else {
                    completion.complete(ecode);
                }
            }
        });
    }

    /**
     * Returns Hawk credentials built from the stored key and secret when api_hawk_enabled is set;
     * otherwise returns null, which is passed on to the HTTP methods.
     */
    private AuthInfo getAuthInfo() {
        return Settings.getBoolean("api_hawk_enabled", false) ? new AuthInfo("Hawk", Settings.getString("api_key", null), Settings.getString("api_sec", null)) : null;
    }

    /**
     * Builds the map once; every later JSON request gets the same instance.
     */
    private HashMap<String, String> getJsonHeaders() {
        if (jsonHeaders_ == null) {
            jsonHeaders_ = new HashMap<String, String>();
            jsonHeaders_.put("Content-Type", "application/json");
            jsonHeaders_.put("Accept", "application/json");
        }

        return jsonHeaders_;
    }

    /**
     * Throws instead of returning an empty key, so every URL builder that calls it fails before
     * sending if no key has been stored yet.
     */
    public String getAPIKey() {
        String apikey = Settings.getString("api_key", null);
        if (apikey == null || apikey.isEmpty())
            throw new RuntimeException("'api_key' not found");
        return apikey;
    }

    /**
     * Falls back to the default host when the setting is unset or empty. A value without a dot is
     * treated as a short name and gets the default domain appended after a hyphen, so "eu" becomes
     * "eu-" followed by that domain.
     */
    public String getAPIHost() {
        String host = Settings.getString("api_host", "api.vendor.example");
        if (host.isEmpty()) host = "api.vendor.example";
        if (!host.contains(".")) host += "-api.vendor.example";
        return host;
    }

    /**
     * Prefixes the resolved API host with "cdn-". Settings and regions requests go to this host;
     * the other requests go to getAPIHost.
     */
    public String getCDNHost() {
        return "cdn-" + getAPIHost();
    }

    /**
     * Generated once and then persisted: the first five characters of the Android identifier,
     * padded with zeros when shorter, then a hyphen and a random UUID. For example, an identifier
     * "a1b2c3d4" gives the prefix "a1b2c", and "ab" gives "ab000".
     */
    public String getUserKey() {
        String identifier = Settings.getString("user_key", null);
        if (identifier == null) {
            String key = Device.getAndroidIdentifier() + "00000";
            key = key.substring(0, Math.min(key.length(), 5));
            identifier = String.format("%s-%s", key, UUID.randomUUID().toString());
            Settings.putString("user_key", identifier);
        }
        return identifier;
    }
    /**
     * Never returns null; an empty object is returned when no user_info is stored.
     */
    public JSONObject getUserInfo() {
        JSONObject info = Settings.getObject("user_info");
        return (info != null) ? info : new JSONObject();
    }

    /**
     * Commits right away. content and flushEvents read the value back through getUserInfo and send
     * it Base64-encoded.
     */
    public void setUserInfo(JSONObject userInfo) {
        Settings.putObject("user_info", userInfo);
        Settings.commit();
    }

    /**
     * Sent Base64-encoded as device_info by ping, content and log requests.
     */
    public JSONObject getDeviceInfo() {
        return Util.toJSON(
            "manufacturer", Device.getManufacturer(),
            "platform", Device.getSystem(),
            "platform_version", Device.getVersion(),
            "model", Device.getModel()
        );
    }

    /**
     * Locale.US forces a dot as the decimal separator, and five decimals are kept, so 52.520008
     * becomes "52.52001". An empty string is sent when no location is known.
     */
    public String getLatitude() {
        android.location.Location location = Device.getLocation();
        return (location != null) ? String.format(Locale.US, "%.5f", location.getLatitude()) : "";
    }

    public String getLongitude() {
        android.location.Location location = Device.getLocation();
        return (location != null) ? String.format(Locale.US, "%.5f", location.getLongitude()) : "";
    }

    /**
     * Convenience overloads that add the current auth info and then delegate to the inherited HTTP
     * methods; the JSON forms also add the shared JSON headers, while the byte[] form keeps the
     * caller's headers.
     */
    public void makeRequest(String url, JSONObject data, Completion completion) {
        makeRequest(url, getJsonHeaders(), data, getAuthInfo(), completion);
    }
    
    public void makeRequest(String url, HashMap<String, String> headers, byte[] data, Completion completion) {
        makeRequest(url, headers, data, getAuthInfo(), completion);
    }

    public void dataRequest(String url, JSONObject data, DataCompletion completion) {
        dataRequest(url, getJsonHeaders(), data, getAuthInfo(), completion);
    }

    public void imageRequest(String url, JSONObject data, ImageCompletion completion) {
        imageRequest(url, getJsonHeaders(), data, getAuthInfo(), completion);
    }

    /**
     * Allows a retry while fewer than SENDER_MAX_RETRY failures have been counted for the current
     * head request.
     */
    private synchronized boolean canRetryWithError(int error) {
        if (storeAndForwardRetry < SENDER_MAX_RETRY)
            return true;

        return false;
    }

    /**
     * Removes the head of the queue and its persisted copy, then resets the retry count for the
     * next head. The key stored inside the request selects the Settings entry to delete, so
     * callers pass the request they took from the head.
     */
    private synchronized void completeStoreAndForwardRequest(JSONObject request, int error) {
        if (error != 0)
            Log.w(this, "completed with error: " + error + ", request=" + request);

        storeAndForwardRetry = 0;
        JSONObject completed = storeAndForwardQueue.removeFirst();
        if (completed != request) Log.e(this, "storeAndForward: completed request NOT EQUAL to head of queue!");
        Log.d(this, "storeAndForward: removing object: %s", request.optString("key"));
        Settings.removeObject(request.optString("key"));
    }

    /**
     * Synchronized size read, so storeAndForwardWait, which is not synchronized, gets a consistent
     * count.
     */
    private synchronized int storeAndForwardQueued() {
        return storeAndForwardQueue.size();
    }

    /**
     * Schedules one sender run after delay milliseconds if anything is queued and no run is
     * already scheduled. The task clears the pending flag just before calling the sender, so a
     * later call can schedule again.
     */
    private synchronized void startStoreAndForwardSender(long delay) {
        if (storeAndForwardQueue.size() > 0 && !storeAndForwardPending) {
            storeAndForwardPending = true;
            Log.d(this, "storeAndForward: starting sender in %.3f seconds", delay / 1000.0d);
            executor_.schedule(new Completion() {
                @Override
                public void completion() {
                    storeAndForwardPending = false;
                    storeAndForwardSender();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            Log.d(this, "storeAndForward: nothing to do or already running...");
        }
    }

    /**
     * Synchronized setter used from the response callback, so the active flag is cleared under
     * this object's lock.
     */
    private synchronized void storeAndForwardClearActive() {
        Log.d(this, "storeAndForward: clearing active");
        storeAndForwardActive = false;
    }

    /**
     * Handles only the head of the queue. The active flag stops a second run from starting while
     * this one's request is in flight; the response callback clears it.
     */
    private synchronized void storeAndForwardSender() {
        Log.d(this, "storeAndForward: sender (%d items)", storeAndForwardQueue.size());

        if (storeAndForwardActive) {
            Log.d(this, "storeAndForward: sender active, returning");
            return;
        }
        storeAndForwardActive = true;

        final JSONObject request = storeAndForwardQueue.peekFirst();
        if (request != null) {
            // An entry past its expires time, in epoch milliseconds, is dropped as ERROR_TIMEOUT
            // without being sent. An entry without expires reads as 0 and is therefore dropped on
            // its first turn.
            if (System.currentTimeMillis() < request.optLong("expires", 0)) {
                makeRequest(request.optString("url"), getJsonHeaders(), request.optJSONObject("body"), getAuthInfo(), new Completion() {
                    @Override
                    public void completion(int error, JSONObject response) {
                        synchronized (this) {
                            // Trace of a failing head: with the count at 0, 1 and 2 the send is
                            // rescheduled after SENDER_RETRY_DELAY and the count goes up. The
                            // fourth failure, with the count at 3, completes the entry with its
                            // error, so one request is tried at most four times.
                            if (error != 0 && canRetryWithError(error)) {
                                startStoreAndForwardSender(SENDER_RETRY_DELAY);
                                storeAndForwardRetry++;
                            } else {
                                // Success, or failure after the last retry, removes the entry and
                                // moves on to the next one after SENDER_DELAY.
                                completeStoreAndForwardRequest(request, error);
                                startStoreAndForwardSender(SENDER_DELAY);
                            }
                            // The flag is cleared only after the result is handled, so the next
                            // scheduled run finds the sender free.
                            storeAndForwardClearActive();
                        }
                    }
                });
                // Returns early so the active flag stays set while the request is in flight; the
                // callback clears it.
                return;
            } else {
                completeStoreAndForwardRequest(request, ERROR_TIMEOUT);
                startStoreAndForwardSender(SENDER_DELAY);
            }
        }
        // Reached when the queue is empty or an expired entry was dropped; nothing is in flight,
        // so the flag is released at once.
        storeAndForwardClearActive();
    }

    /**
     * Produces a key such as "request-1700000000000"; the "request" prefix is what
     * storeAndForwardInit scans for.
     */
    private String keyWithPrefix(String prefix) {
        return String.format("%s-%d", prefix, System.currentTimeMillis());
    }

    /**
     * The request is persisted before it is queued, so storeAndForwardInit can reload it after a
     * restart. expires is an absolute time in epoch milliseconds.
     */
    private synchronized void storeAndForward(String url, JSONObject body, long expires) {
        JSONObject request = Util.toJSON("url", url, "body", body, "expires", expires, "key", keyWithPrefix("request"));
        Settings.putObject(request.optString("key"), request);
        storeAndForwardQueue.add(request);
        startStoreAndForwardSender(SENDER_DELAY);
    }

    // waits at most 10 seconds for requests sent using store and forward
    private void storeAndForwardWait() {
        // Polls every 50 ms until the queue is empty and no send is active or scheduled, or until
        // 10 seconds pass. It blocks the caller, and running it on executor_ would keep the
        // scheduled sender from running until the wait gives up.
        long timeout = System.currentTimeMillis() + Util.SECONDS(10);
        while (System.currentTimeMillis() < timeout && (storeAndForwardQueued() > 0 || storeAndForwardActive|| storeAndForwardPending)) {
            Util.trySleep(50);
        }
    }

    /**
     * Drops all in-memory queue state and rebuilds the queue from the persisted "request" objects;
     * a request still in flight keeps the active flag until its callback clears it.
     */
    private synchronized void storeAndForwardInit() {
        storeAndForwardPending = false;
        storeAndForwardRetry = 0;
        storeAndForwardQueue.clear();

        // Every persisted object whose key starts with "request" is queued again, including those
        // saved before a restart.
        for (String key : Settings.objectKeysWithPrefix("request")) {
            storeAndForwardQueue.add(Settings.getObject(key));
            Log.d(this, "storeAndForward: loaded %s", key);
        }

        startStoreAndForwardSender(SENDER_DELAY);
    }

    /**
     * Reads a long from the response's request_control object, and returns the given default when
     * that object or the field is missing.
     */
    private long requestControl_long(JSONObject response, String name, long duration) {
        JSONObject requestControl = response.optJSONObject("request_control");
        if (requestControl != null)
            return requestControl.optLong(name, duration);
        return duration;
    }

    /**
     * defaultTTL is in milliseconds and is turned into seconds because the server's expiration
     * field is in seconds. For example, HOURS(24) gives a default of 86400, and a response with
     * expiration 600 yields now plus ten minutes.
     */
    private long requestControl_expiration(JSONObject response, long defaultTTL) {
        long ttl = requestControl_long(response, "expiration", defaultTTL / 1000);
        return System.currentTimeMillis() + Util.SECONDS(ttl);
    }

    /**
     * Works like requestControl_expiration but also writes the absolute time into the response as
     * "expires". A failing put is ignored and the time is still returned.
     */
    private long requestControl_setExpires(JSONObject response, long defaultTTL) {
        long expires = requestControl_expiration(response, defaultTTL);
        try {
            response.put("expires", expires);
        } catch (Throwable ex) {}

        return expires;
    }

    /**
     * Builds the cached area from request_control; when that object is missing, null is passed to
     * Region.
     */
    private Region requestControl_region(JSONObject response) {
        return new Region(response.optJSONObject("request_control"));
    }


    /**
     * Empty until authenticate has stored the partner name from a successful response.
     */
    public String getPartnerName() {
        return Settings.getString(PARTNER_NAME, "");
    }

    /**
     * Exchanges the api_access code for an application key and secret. No request is sent when the
     * same code was exchanged before and a key is stored, or when no code is set but a key is.
     * With neither a code nor a key the completion gets ERROR_PARAMETERS. These immediate results
     * are posted to executor_ instead of running inside the call.
     */
    public void authenticate(final Completion completion) {
        String accessCode = Settings.getString("api_access", "");

        if (!accessCode.isEmpty()) {
            if (Settings.getString(LAST_ACCCESS_CODE, "").equals(accessCode) && !Settings.getString("api_key", "").isEmpty()) {
                executor_.execute(completion.setError(0));

            } else {
                final String requestURL;
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .encodedAuthority(getAPIHost())
                        .appendEncodedPath("mobile/authenticate")
                        .appendQueryParameter("access_code", accessCode);

                requestURL = builder.build().toString();

                // Sends no body; the access code travels in the query string.
                makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
                    @Override
                    public void completion(int error, JSONObject response) {
                        if (error == 0) {
                            JSONObject application = response.optJSONObject("application");
                            // A success response without an application object leaves the stored
                            // credentials unchanged but still reports success.
                            if (application != null) {
                                Settings.putString("api_key", application.optString("application_key", ""));
                                Settings.putString("api_sec", application.optString("application_secret", ""));
                                Settings.putString("partner_name", application.optString("partner_name", ""));
                                // Remembering the code lets the next start with the same code skip
                                // this request.
                                Settings.putString(LAST_ACCCESS_CODE, accessCode);
                                // Zeroing the settings expiration forces settings() to fetch again
                                // with the new key.
                                Settings.putLong(SETTINGS_EXPIRATION, 0);
                                Settings.commit();
                            }
                        }
                        completion.complete(error, response);
                    }
                });
            }
        } else if (!Settings.getString("api_key", "").isEmpty()) {
            executor_.execute(completion.setError(0));
        } else {
            executor_.execute(completion.setError(ERROR_PARAMETERS));
        }
    }

    /**
     * Returns the cached outcome while the stored expiration lies ahead; otherwise it fetches
     * settings from the CDN host. api_enabled being false turns success into ERROR_DISABLED. The
     * completion may be null.
     */
    public void settings(final Completion completion) {
        long expiration = Settings.getLong(SETTINGS_EXPIRATION, 0);
        if (System.currentTimeMillis() <= expiration) {
            if (completion != null) {
                int error = (Settings.getBoolean("api_enabled", true)) ? 0 : ERROR_DISABLED;
                executor_.execute(completion.setError(error));
            }
            return;
        }

        final String requestURL;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getCDNHost())
                .appendEncodedPath("mobile/settings")
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey());

        // provisional expiration until the response arrives
        Settings.putLong(SETTINGS_EXPIRATION, System.currentTimeMillis() + Util.HOURS(4));
        Settings.commit();

        requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                if (error == 0) {
                    // Server-sent application values are stored through putDefaults, and the
                    // expiration then comes from request_control, or 24 hours if it is absent.
                    Settings.putDefaults(response.optJSONObject("application"));
                    Settings.putLong(SETTINGS_EXPIRATION, requestControl_expiration(response, Util.HOURS(24)));
                    Settings.commit();
                    if (!Settings.getBoolean("api_enabled", true))
                        error = ERROR_DISABLED;
                }

                if (completion != null)
                    completion.complete(error, response);
            }
        });
    }

    /**
     * Serves the cached regions response when it has not expired and the given point lies inside
     * the region described by its request_control; otherwise it asks the CDN for the regions
     * around the point.
     */
    public void regions(double latitude, double longitude, final Completion completion) {
        JSONObject stored = Settings.getObject(REGIONS_CACHE_KEY);
        if (stored != null && System.currentTimeMillis() <= Settings.getLong(REGIONS_CACHE_EXPIRATION, 0)) {
            // check if current coordinates are within cached region before making the call
            Region region = requestControl_region(stored);
            if (region.containsLocation(Device.toLocation(latitude, longitude))) {
                Log.d(this, "stored-regions: %s", Util.toString(stored));
                // The cached object is returned unchanged, including the "expires" field written
                // when it was stored.
                executor_.execute(completion.setError(0).setData(stored));
                return;
            }
        }

        final String requestURL;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getCDNHost())
                .appendEncodedPath("mobile/regions")
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey())
                .appendQueryParameter("latitude", Util.format(latitude, 0))
                .appendQueryParameter("longitude", Util.format(longitude, 0));

        // provisional expiration until the response arrives
        Settings.putLong(REGIONS_CACHE_EXPIRATION, System.currentTimeMillis() + Util.HOURS(4));
        Settings.commit();

        requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                // Only a non-null success replaces the cache. After a failure the provisional
                // four-hour expiration stays, so a previously cached response can still be served
                // for points inside its region.
                if (error == 0 && response != null) {
                    Settings.putLong(REGIONS_CACHE_EXPIRATION, requestControl_setExpires(response, Util.HOURS(24)));
                    Settings.putObject(REGIONS_CACHE_KEY, response);
                    Settings.commit();
                }
                completion.complete(error, response);
            }
        });
    }


    /**
     * Sends at most one ping per expiration period and returns at once when api_ping_enabled is
     * false.
     */
    public void ping() {
        if (!Settings.getBoolean("api_ping_enabled", true))
            return;

        // prepare the device specific window the ping should be sent
        if (Settings.getLong(PING_EXPIRATION, 0) == 0) {
            // The first due time is a random point within api_ping_window seconds, which spreads
            // first pings across devices. For example, a window of 604800 s and a random value of
            // 0.5 give a first ping about 3.5 days later.
            long ping_window = Util.SECONDS(Settings.getLong("api_ping_window", Util.SECS_PER_WEEK));
            // A window of zero or less sets the due time to now.
            long offset = (ping_window > 0) ? (long)(Math.random() * ping_window) : 0;
            Settings.putLong(PING_EXPIRATION, System.currentTimeMillis() + offset);
            Settings.commit();
        }

        long expiration = Settings.getLong(PING_EXPIRATION, 0);
        if (System.currentTimeMillis() <= expiration) {
            return;
        }

        final String requestURL;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAPIHost())
                .appendEncodedPath("mobile/ping")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey())
                .appendQueryParameter("user_key", getUserKey())
                .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
                .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
                .appendQueryParameter("application_id", Device.getApplicationIdentifier())
                .appendQueryParameter("application_version", Device.getApplicationVersion())
                .appendQueryParameter("device_info", Util.toBase64(getDeviceInfo()))
                .appendQueryParameter("bluetooth", Device.getBluetoothEnabled() ? "1" : "0")
                .appendQueryParameter("location", Device.getLocationEnabled() ? "1" : "0")
                .appendQueryParameter("notifications", Device.areNotificationsEnabled() ? "1" : "0")
                .appendQueryParameter("ts", Util.ts());

        // provisional expiration until the response arrives
        Settings.putLong(PING_EXPIRATION, System.currentTimeMillis() + Util.DAYS(7));
        Settings.commit();

        requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                if (error == 0) {
                    // On failure the provisional seven days stay in place, so a failed ping is not
                    // repeated before then.
                    Settings.putLong(PING_EXPIRATION, requestControl_expiration(response, Util.DAYS(7)));
                    Settings.commit();
                }
            }
        });
    }

    /**
     * Reports a seen Wi-Fi network together with the device identifiers and the last known
     * location.
     */
    public void wifi(final String identifier, final int rssi, final Completion completion) {
        final String requestURL;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAPIHost())
                .appendEncodedPath("mobile/wifi")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey())
                .appendQueryParameter("user_key", getUserKey())
                .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
                .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
                .appendQueryParameter("arbitration_key", Device.getDeviceFingerprint())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("wifi", identifier)
                .appendQueryParameter("rssi", Integer.toString(rssi))
                .appendQueryParameter("latitude", getLatitude())
                .appendQueryParameter("longitude", getLongitude())
                .appendQueryParameter("ts", Util.ts());

        requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                if (error != 0) {
                    // When the server fails and sends request_retry_seconds above zero, the whole
                    // call is repeated after that delay and this completion is skipped; the
                    // retry's own completion reports instead.
                    int retrySeconds = (response != null) ? response.optInt("request_retry_seconds", 0) : 0;
                    if (retrySeconds > 0) {
                        executor_.schedule(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                wifi(identifier, rssi, completion);
                            }
                        }, retrySeconds, TimeUnit.SECONDS);
                        return;
                    }
                }

                // The completion receives the response's "wifi" object, or null when there is no
                // response.
                if (completion != null)
                    completion.complete(error, (response != null) ? response.optJSONObject("wifi") : null);
            }
        });
    }

    /**
     * Null when no key is configured, which turns off resolution through Google in beacon().
     */
    private String googleApiKey() {
        return Settings.getString("google_beacon_api_key", null);
    }

    /**
     * Any Google beacon type other than TYPE_UNSPECIFIED is looked up with Google.
     */
    private boolean googleSupportedType(String beacon) {
        String type = BeaconAdvertisement.getGoogleBeaconType(beacon);
        return !type.equals("TYPE_UNSPECIFIED");
    }

    /**
     * Asks Google's Proximity Beacon API which beacon matches one observation of this advertised
     * id. No auth info is sent; the Google key travels as a query parameter.
     */
    private void googleBeaconInfo(String beacon, String extra, final com.briveto.Completion completion) {
        JSONObject type = Util.toJSON("type", BeaconAdvertisement.getGoogleBeaconType(beacon), "id", BeaconAdvertisement.getGoogleBeaconId(beacon));
        JSONObject body = Util.toJSON(
            "observations", Util.toJSON("advertisedId", type, "telemetry", "", "timestampMs", Util.timestamp_RFC3339()),
            "namespacedTypes", "*"
        );

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("proximitybeacon.googleapis.com")
                .appendEncodedPath("v1beta1/beaconinfo:getforobserved")
                .appendQueryParameter("key", googleApiKey());

        String requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), body, null, new HttpJSONCompletion() {
            @Override
            public void completion(int code, JSONObject data) {
                JSONArray beacons;
                // Only the first matched beacon's attachments are passed on; no data or no match
                // ends in ERROR_TIMEOUT with null.
                if (data != null && (beacons = data.optJSONArray("beacons")) != null && beacons.length() > 0)
                    completion.complete(0, ((JSONObject)beacons.opt(0)).optJSONArray("attachments"));
                else
                    completion.complete(API.ERROR_TIMEOUT, null);
            }
        });
    }

    /**
     * Returns the id from the first attachment whose namespacedType ends in "/swirl", whose data
     * is Base64-encoded JSON. It falls back to the original beacon string when no such attachment
     * exists, its data does not decode, or the data has no id.
     */
    private String swirlUrnFromAttachments(JSONArray attachments, String urn) {
        if (attachments != null) {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = (JSONObject)attachments.opt(i);

                if (attachment.optString("namespacedType", "").endsWith("/swirl")) {
                    JSONObject data = Util.jsonFromBase64(attachment.optString("data"));
                    return (data != null) ? data.optString("id", urn) : urn;
                }
            }
        }
        return urn;
    }

    /**
     * Decides by protocol whether the backend is asked about a beacon. SecureCast and Swirl always
     * are; iBeacon and Eddystone-UID are unless turned off; Eddystone-EID and other protocols only
     * when enabled in Settings. A null beacon never is.
     */
    private boolean swirlSupportedType(String beacon) {
        if (beacon != null) {
            switch(BeaconAdvertisement.getProtocol(beacon)) {
                case BeaconAdvertisement.PROTOCOL_IBEACON:
                    return Settings.getBoolean("beacon_resolve_ibeacon", true);
                case BeaconAdvertisement.PROTOCOL_EDDYSTONE_UID:
                    return Settings.getBoolean("beacon_resolve_eddystone_uid", true);
                case BeaconAdvertisement.PROTOCOL_EDDYSTONE_EID:
                    return Settings.getBoolean("beacon_resolve_eddystone_eid", false);
                case BeaconAdvertisement.PROTOCOL_SECURECAST:
                case BeaconAdvertisement.PROTOCOL_SWIRL:
                    return true;
                default:
                    return Settings.getBoolean("beacon_scan_generic", false);
            }
        }
        return false;
    }

    /**
     * Unsupported types complete at once with ERROR_TIMEOUT and no network call.
     */
    private void swirlBeaconInfo(final String beacon, final String extra, final int rssi, final Completion completion) {
        if (!swirlSupportedType(beacon)) {
            completion.complete(ERROR_TIMEOUT, null);
            return;
        }

        final String requestURL;
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAPIHost())
                .appendEncodedPath("mobile/beacon")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey())
                .appendQueryParameter("user_key", getUserKey())
                .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
                .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
                .appendQueryParameter("arbitration_key", Device.getDeviceFingerprint())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("beacon", beacon)
                .appendQueryParameter("rssi", Integer.toString(rssi))
                .appendQueryParameter("latitude", getLatitude())
                .appendQueryParameter("longitude", getLongitude())
                .appendQueryParameter("ts", Util.ts());
        if (extra != null)
            builder.appendQueryParameter("extra", extra);

        requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                if (error != 0) {
                    int retrySeconds = (response != null) ? response.optInt("request_retry_seconds", 0) : 0;
                    // The retry goes through beacon(), not this method, so a Google lookup is
                    // repeated as well when it applies.
                    if (retrySeconds > 0) {
                        executor_.schedule(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                beacon(beacon, extra, rssi, completion);
                            }
                        }, retrySeconds, TimeUnit.SECONDS);
                        return;
                    }
                }

                // Success passes the "beacon" object; failure passes the whole response, which may
                // be null.
                if (completion != null)
                    completion.complete(error, (error == 0) ? response.optJSONObject("beacon") : response);
            }
        });
    }

    /**
     * Resolves a beacon advertisement to backend data. With a Google key and a Google-supported
     * type, it first fetches Google attachments, substitutes a Swirl id found among them, then
     * queries the backend. Otherwise it queries the backend directly and maps any failure to
     * ERROR_TIMEOUT.
     */
    public void beacon(final String beacon, final String extra, final int rssi, final Completion completion) {
        if (googleApiKey() != null && googleSupportedType(beacon)) {
            googleBeaconInfo(beacon, extra, new Completion() {
                @Override
                public void completion(int error, final Object data) {
                    final JSONArray attachments = (JSONArray)data;
                    String urn = swirlUrnFromAttachments(attachments, beacon);
                    swirlBeaconInfo(urn, extra, rssi, new Completion() {
                        @Override
                        public void completion(int error, JSONObject response) {
                            // Fails only when both lookups failed. If Google succeeded but the
                            // backend did not, an empty object carrying only the combined
                            // attachments is returned with code 0.
                            if (error != 0 && attachments == null) {
                                completion.complete(API.ERROR_TIMEOUT, null);
                            } else {
                                completion.complete(0, Util.jsonPut((error == 0) ? response : new JSONObject(), "attachments", Util.jsonConcat((response != null) ? response.optJSONArray("attachments") : null, attachments)));
                            }
                        }
                    });
                }
            });
        } else {
            swirlBeaconInfo(beacon, extra, rssi, new Completion() {
                @Override
                public void completion(int errorCode, JSONObject data) {

                    completion.complete((errorCode!=0) ? API.ERROR_TIMEOUT : 0, data);
                }
            });
        }
    }


    /**
     * Throttling state for one location: when content was last requested, how long to wait after
     * that, and the minimum location and placement dwell times, all in milliseconds.
     */
    private static class ContentRequest {
        public long requestTime = 0;
        public long requestDelay = 0;
        public long dwellThreshold = 0;
        public long locationThreshold = 0;
        public JSONObject content = null;

        public long nextRequestTime() { return requestTime + requestDelay; }

        /**
         * Applies request_control from a content response, whose fields are in seconds.
         * request_delay takes precedence over placement_delay, which defaults to 3600. For
         * example, {} gives a one-hour delay, while {"placement_threshold":30} gives a 30000 ms
         * dwell threshold and a delay of 0, so timing then depends on dwell alone.
         */
        public void updateLifetime(JSONObject requestControl) {
            if (requestControl == null)
                requestControl = new JSONObject();
            locationThreshold = Util.SECONDS(requestControl.optLong("location_threshold", 0));
            dwellThreshold = Util.SECONDS(requestControl.optLong("placement_threshold", 0));
            // if a threshold is defined, the request delay must be zero
            requestDelay = Util.SECONDS(requestControl.optLong("request_delay", requestControl.optLong("placement_delay", 3600)));
            if (dwellThreshold > 0 || locationThreshold > 0)
                requestDelay = 0;
        }

        @Override
        public String toString() {
            return String.format("ContentRequest: requestTime=%d (now=%d), requestDelay=%d, dwell=%d, ldwell=%d", requestTime, System.currentTimeMillis(), requestDelay, dwellThreshold, locationThreshold);
        }
    }

    /**
     * Returns the state for the location's identifier and creates an empty one on first use. An
     * empty one has nextRequestTime 0, so its first request is not held back by timing.
     */
    private ContentRequest getRequest(Location location) {
        synchronized (contentRequests) {
            ContentRequest request = contentRequests.get(location.getIdentifier());
            if (request == null)
                contentRequests.put(location.getIdentifier(), request = new ContentRequest());
            return request;
        }
    }

    /**
     * Base JSON completion for every request here. It parses the body, decrypting it first when
     * object_type marks the JSON-encryption envelope: Base64 enc_data is decrypted with AES, using
     * the auth secret as key and enc_iv as IV. It then takes the body's "error" field, not the
     * HTTP code, as the error. Any parse or decrypt failure gives ERROR_UNKNOWN with a null
     * response.
     */
    public static class Completion extends HttpClient.HttpJSONCompletion {
        @Override
        public void completion(int code, String jsonString) {
            try {
                JSONObject response = new JSONObject(jsonString);
                if (response.optString("object_type").equals("http://jsonenc.info/json-encryption/")) {
                    String enc_iv = response.optString("enc_iv");
                    byte[] enc_data = Base64.decode(response.optString("enc_data"), Base64.NO_WRAP);
                    byte[] result = Util.AES_decrypt(enc_data, getAuthInfo().pass.getBytes(), enc_iv.getBytes());
                    jsonString = new String(result, "UTF-8");
                    response = new JSONObject(jsonString);
                }
                Log.d(this, Log.wrap(response));

                setError(response.optInt("error", 0));
                completion(getError(), response);
            } catch (Throwable ex) {
                Log.e(this, "request: " + getLabel() + ", response: " + ((jsonString != null) ? jsonString : "null"));
                Log.e(this, "exception: " + Log.getStackTraceString(ex));

                completion(ERROR_UNKNOWN, (JSONObject)null);
            }
        }

        /**
         * Subclasses override this; the default forwards only the code to completion(int).
         */
        @Override
        public void completion(int code, JSONObject data) { completion(code); }
    }

    /**
     * Fills the given builder, which may already carry query parameters, with the content endpoint
     * and identifying parameters, then sends it. When content_code is set, it is added as
     * demo_code.
     */
    public void content(Uri.Builder builder, final Completion completion) {
        builder
            .scheme("https")
            .encodedAuthority(getAPIHost())
            .appendEncodedPath("mobile/content")
            .appendQueryParameter("sdk_version", "3.5")
            .appendQueryParameter("application_key", getAPIKey())
            .appendQueryParameter("user_key", getUserKey())
            .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
            .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
            .appendQueryParameter("arbitration_key", Device.getDeviceFingerprint())
            .appendQueryParameter("user_info", Util.toBase64(getUserInfo()))
            .appendQueryParameter("device_info", Util.toBase64(getDeviceInfo()))
            .appendQueryParameter("ts", Util.ts());

        String contentCode = Settings.getString("content_code", null);
        if (contentCode != null) builder.appendQueryParameter("demo_code", contentCode);

        final String requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), completion);
    }

    /**
     * Requests content for a location's placement at most once per request delay, and only once
     * the location and placement dwell times reach the thresholds from the last response. In
     * background mode it also skips while another content request is open, or within content_delay
     * seconds (default 30) of the last success.
     */
    public void content(final Location location, final long locationDwell, final long placementDwell, final long placementEnter, final Completion completion) {

        if (Settings.isBackgroundMode() && (contentPending || System.currentTimeMillis() - lastContentReceived < Util.SECONDS(Settings.getInt("content_delay", 30)))) {
            Log.d(this, "content request within CONTENT_DELAY, returning");
            return;
        }

        final ContentRequest request = getRequest(location);
        // Only the missing placement can stop the request here, since getRequest always returns an
        // object.
        if (request != null && location.getPlacement() != null) {
            Log.d(this, "ContentRequest: " + request);
            // only make a content request if the request delay has expired and both dwell times reach their thresholds
            if (System.currentTimeMillis() > request.nextRequestTime() &&
                    placementDwell >= request.dwellThreshold && locationDwell >= request.locationThreshold) {
                // While the answer is awaited the delay is 15 minutes, so repeated calls do not
                // send again. A failure shortens it to 5 minutes, so a failure at 10:00 allows a
                // new request after 10:05; a success replaces it from request_control.
                request.requestTime = System.currentTimeMillis();
                // provisional delay until the response arrives
                request.requestDelay = Util.MINUTES(15);
                request.content = null;

                Uri.Builder params = new Uri.Builder()
                        .appendQueryParameter("location", location.getLocation().getIdentifier())
                        .appendQueryParameter("placement", location.getPlacement().getIdentifier())
                        .appendQueryParameter("location_dwell", Util.timestamp(locationDwell))
                        .appendQueryParameter("placement_dwell", Util.timestamp(placementDwell))
                        .appendQueryParameter("placement_enter", Util.timestamp(placementEnter));
                // Marks a request as open for the background throttle; both callback branches
                // clear it.
                contentPending = true;

                content(params, new Completion() {
                    @Override
                    public void completion(int error, JSONObject response) {
                        if (error != 0) {
                            request.requestDelay = Util.MINUTES(5);
                            contentPending = false;
                        } else {
                            final JSONObject requestControl = response.optJSONObject("request_control");
                            request.updateLifetime(requestControl);
                            Log.d(this, "ContentRequest-request_control: " + String.valueOf(request));
                            lastContentReceived = System.currentTimeMillis();
                            contentPending = false;
                            request.content = response.optJSONObject("content");

                            // A success without content updates the timing but does not call the
                            // completion.
                            if (request.content != null) {
                                completion.complete(error, request.content);
                            }
                        }
                    }
                });
            }
        } else {
            Log.d(this, "request is null OR location has no placement");
        }
    }

    /**
     * Replaces the in-memory batch with the persisted one, which may be null when nothing is
     * stored.
     */
    private synchronized void loadEvents() {
        logEvents = Settings.getArray("events");
    }

    /**
     * Appends the event with location and timestamps, persists the whole batch, and flushes once
     * the batch grows past event_batch_size. With the default of 8, the ninth event triggers the
     * flush.
     */
    public synchronized void logEvent(String event, String data) {
        Log.d(this, "logEvent: event=%s, data=%s", event, Log.wrap(data));

        if (logEvents == null)
            logEvents = new JSONArray();

        logEvents.put(Util.toJSON(
            "event", event,
            "data", (data != null) ? data : "",
            "latitude", getLatitude(),
            "longitude", getLongitude(),
            "timestamp", Util.timestamp(),
            "ts", Util.ts()
        ));

        Settings.putArray("events", logEvents);

        if (logEvents.length() > Settings.getInt("event_batch_size", 8))
            flushEvents();
    }

    /**
     * Does nothing when the batch is null or empty.
     */
    public synchronized void flushEvents() {
        if (logEvents != null && logEvents.length() > 0) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(getAPIHost())
                    .encodedPath("mobile/log")
                    .appendQueryParameter("sdk_version", "3.5")
                    .appendQueryParameter("application_key", getAPIKey())
                    .appendQueryParameter("arbitration_key", Device.getDeviceFingerprint())
                    .appendQueryParameter("user_key", getUserKey())
                    .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
                    .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
                    .appendQueryParameter("user_info", Util.toBase64(getUserInfo()))
                    .appendQueryParameter("device_info", Util.toBase64(getDeviceInfo()))
                    .appendQueryParameter("timestamp", Util.timestamp())
                    .appendQueryParameter("ts", Util.ts());
            JSONObject body = Util.toJSON(
                    "events", logEvents
            );

            // Hands the batch to store-and-forward with a two-day lifetime; from then on the
            // events exist only in that queued request.
            storeAndForward(builder.build().toString(), body, System.currentTimeMillis() + Util.DAYS(2));

            // Drops the batch from Settings and memory, so the next logEvent starts a new array.
            Settings.removeObject("events");
            logEvents = null;
        }
    }

    /**
     * With wait set, the caller is blocked for up to 10 seconds while the queue drains.
     */
    public void flush(boolean wait) {
        flushEvents();
        if (wait) storeAndForwardWait();
    }

    /**
     * Asks the backend to clear location locks for this device; the completion may be null.
     */
    public void clearLocationLock(final Completion completion) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAPIHost())
                .appendEncodedPath("mobile/update_device")
                .appendQueryParameter("sdk_version", "3.5")
                .appendQueryParameter("application_key", getAPIKey())
                .appendQueryParameter("user_key", getUserKey())
                .appendQueryParameter("vendor_id", Device.getAndroidIdentifier())
                .appendQueryParameter("advertising_id", Device.getAdvertisingIdentifier())
                .appendQueryParameter("arbitration_key", Device.getDeviceFingerprint())
                .appendQueryParameter("clear_location_locks", "1")
                .appendQueryParameter("timestamp", Util.timestamp())
                .appendQueryParameter("ts", Util.ts());

        String requestURL = builder.build().toString();

        makeRequest(requestURL, getJsonHeaders(), (JSONObject)null, getAuthInfo(), new Completion() {
            @Override
            public void completion(int error, JSONObject response) {
                if (completion != null)
                    completion.complete(error, response);
            }
        });
    }

    /**
     * Named subclasses of the HTTP client's data and image completions, used by getData and
     * getImage.
     */
    public static class DataCompletion extends HttpDataCompletion { }
    public static class ImageCompletion extends HttpImageCompletion { }

    /**
     * Fetches raw data under the API host's "api/" path. A null or empty path completes with
     * ERROR_UNKNOWN without sending a request. The path is appended as already encoded, so any
     * escaping is up to the caller.
     */
    public void getData(String path, final DataCompletion completion) {
        if (path == null || path.isEmpty()) {
            completion.complete(ERROR_UNKNOWN);
            return;
        }

        Uri.Builder builder = new Uri.Builder()
            .scheme("https")
            .encodedAuthority(getInstance().getAPIHost())
            .appendEncodedPath(String.format("api/%s", path));

        String requestURL = builder.build().toString();

        dataRequest(requestURL, null, completion);
    }

    /**
     * Works like getData but decodes the reply as an image; a null or empty path completes with
     * ERROR_UNKNOWN.
     */
    public void getImage(String path, final ImageCompletion completion) {
        if (path == null || path.isEmpty()) {
            completion.complete(ERROR_UNKNOWN);
            return;
        }

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getInstance().getAPIHost())
                .appendEncodedPath(String.format("api/%s", path));

        String requestURL = builder.build().toString();

        imageRequest(requestURL, null, completion);
    }

    /**
     * Sends the bitmap as a single-part multipart/form-data upload to the partner's images
     * endpoint; any exception is caught and logged here.
     */
    public void uploadImage(String partner, android.graphics.Bitmap image, final Completion completion) {
        try {
            String boundary = "----WebKitFormBoundary1X2ZiBcPfkANhKFO";

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", String.format("multipart/form-data; boundary=%s", boundary));

            String divider = String.format("--%s\r\n", boundary);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Part order matters: opening boundary, part headers and a blank line, then the PNG
            // bytes, then the closing boundary with its trailing "--".
            bos.write((divider + "Content-Disposition: form-data; name=\"file\"; filename=\"image.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos);
            bos.write(String.format("\r\n--%s--\r\n", boundary).getBytes("UTF-8"));
            bos.flush();

            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority(getInstance().getAPIHost())
                    .appendEncodedPath(String.format("api/%s/images/upload", partner));

            String requestURL = builder.build().toString();

            // The byte[] overload sends only the multipart header, not the JSON headers, plus the
            // current auth info.
            makeRequest(requestURL, headers, bos.toByteArray(), completion);
        } catch (Throwable ex) {
            Log.e(this, Log.getStackTraceString(ex));
        }
    }

    /**
     * Clears all persisted settings through Settings.reset.
     */
    public synchronized void reset() {
        Settings.reset();
    }
}
