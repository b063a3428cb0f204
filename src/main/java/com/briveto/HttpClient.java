/*
 * Runs HTTP requests on a pool of ten worker threads and delivers each outcome through a
 * completion object on a response executor. makeRequest wraps its arguments in an HttpRequest,
 * which attaches stored cookies, caller headers and an optional Hawk Authorization header, POSTs
 * the body when there is one, saves any Set-Cookie values and lets the completion decode the
 * response stream as text, JSON, a Bitmap or bytes. Cookies live in a CookieStore that mirrors an
 * in-memory map into private SharedPreferences, so they survive restarts. Once a request runs, its
 * completion is handed to the response executor in a finally block, whether the request succeeded
 * or failed.
 */
package com.briveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class HttpClient {

    /**
     * Status given to completions when no HTTP status was obtained or the body could not be
     * parsed.
     */
    private static final int ERROR_UNKNOWN = -1;

    private final CookieStore cookieStore;
    private final ThreadPoolExecutor requestExecutors;
    /**
     * Read when makeRequest builds each HttpRequest, so a change applies only to later requests.
     */
    protected Executor responseExecutor;

    /**
     * auth selects the scheme by exact string match against the two constants; for Hawk, user is
     * sent as the id and pass keys the MAC.
     */
    public static class AuthInfo {
        public static final String AUTH_HAWK = "Hawk";
        public static final String AUTH_BASIC = "Basic";
        public String auth;
        public String user;
        public String pass;

        public AuthInfo() {
        }

        public AuthInfo(String auth, String user, String pass) {
            this.auth = auth;
            this.user = user;
            this.pass = pass;
        }
    }

    /**
     * Implements java.net.CookieStore over a map keyed by a normalized scheme, domain and path
     * URI, writing each change through to SharedPreferences under the key made of that URI, a
     * comma and the cookie name.
     */
    private static class CookieStore implements java.net.CookieStore {

        private static final String COOKIE_STORE = "com.briveto.cookies";

        // For each URI, each entry holds all cookies, valid or not, for that URI
        private final Map<URI, List<HttpCookie>> cookieCache = new HashMap<URI, List<HttpCookie>>();
        /**
         * Persistent copy; each value is a Set-Cookie style string built by storeCookie and parsed
         * back by loadStored.
         */
        private final SharedPreferences cookieStore;

        CookieStore(Context context) {
            this.cookieStore = context.getSharedPreferences(CookieStore.COOKIE_STORE, Context.MODE_PRIVATE);
            // Loaded once at construction; later lookups read only cookieCache.
            loadStored();
        }

        private void loadStored() {
            try {
                for (final Map.Entry<String, ?> entry : cookieStore.getAll().entrySet()) {
                    // Splitting the key at its first comma recovers the URI, and cookies that
                    // share it are merged into one list.
                    final URI uri = new URI(entry.getKey().split(",", 2)[0]);

                    List<HttpCookie> targetCookies = cookieCache.get(uri);
                    if (targetCookies == null) {
                        targetCookies = new ArrayList<HttpCookie>();
                        cookieCache.put(uri, targetCookies);
                    }

                    // Expired entries are loaded too; they are left out only when a lookup filters
                    // them.
                    for (final HttpCookie cookie : HttpCookie.parse((String) entry.getValue()))
                        targetCookies.add(cookie);
                }
            } catch (final Throwable error) {
                // An unreadable entry stops loading of the rest; cookies already loaded stay in
                // the cache.
                Log.e(this, Log.getStackTraceString(error));
            }
        }

        private void storeCookie(URI uri, HttpCookie cookie) {
            // Serializes the cookie into a header string that HttpCookie.parse can read back,
            // appending optional attributes only when set; Max-Age is stored as a number of
            // seconds, so a reloaded cookie's age counts from when it is parsed.
            String setCookie = String.format("%s = %s; Version = %d; Max-Age = %d", cookie.getName(), cookie.getValue(), cookie.getVersion(), cookie.getMaxAge());
            if (cookie.getPath() != null)
                setCookie = setCookie + String.format("; Path = %s", cookie.getPath());
            if (cookie.getDomain() != null)
                setCookie = setCookie + String.format("; Domain = %s", cookie.getDomain());
            if (cookie.getPortlist() != null)
                setCookie = setCookie + String.format("; Port = <%s>", cookie.getPortlist());
            if (cookie.getComment() != null)
                setCookie = setCookie + String.format("; Comment = %s", cookie.getComment());
            if (cookie.getCommentURL() != null)
                setCookie = setCookie + String.format("; CommentURL = <%s>", cookie.getCommentURL().toString());
            if (cookie.getDiscard())
                setCookie = setCookie + String.format("; Discard");
            if (cookie.getSecure())
                setCookie = setCookie + String.format("; Secure");

            final SharedPreferences.Editor editor = cookieStore.edit();
            // One preference per URI and cookie name, so a cookie with the same name under the
            // same URI overwrites the earlier entry; commit writes synchronously.
            editor.putString(uri.toString() + "," + cookie.getName(), setCookie);
            editor.commit();
        }

        private void removeStoredCookies(URI uri, List<HttpCookie> cookies) {
            // Removes by the same URI-comma-name key that storeCookie writes.
            final SharedPreferences.Editor editor = cookieStore.edit();
            for (final HttpCookie cookie : cookies)
                editor.remove(uri.toString() + "," + cookie.getName());
            editor.commit();
        }

        private URI cookieUri(URI uri, HttpCookie cookie) {
            URI cookieUri = uri;
            String domain;
            if (cookie.getDomain() != null) {
                // Remove the leading dot, if any
                domain = cookie.getDomain();
                if (domain.charAt(0) == '.')
                    domain = domain.substring(1);
            } else {
                domain = uri.getHost();
            }
            try {
                cookieUri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(), domain, cookie.getPath() == null ? "/" : cookie.getPath(), null);
            } catch (final Throwable error) {
                Log.e(this, Log.getStackTraceString(error));
            }
            return cookieUri;
        }

        /**
         * True when the host equals the cookie domain or is a subdomain of it; example.com matches
         * a.example.com but not badexample.com, since the suffix test includes the dot.
         */
        private boolean checkDomainsMatch(String cookieHost, String requestHost) {
            return requestHost.equals(cookieHost) || requestHost.endsWith("." + cookieHost);
        }

        /**
         * Exact path, a prefix ending in "/", or a prefix followed by "/" in the request path;
         * cookie path /app matches /app and /app/x, but for /apple the character after the prefix
         * is "l", so it fails.
         */
        private boolean checkPathsMatch(String cookiePath, String requestPath) {
            return requestPath.equals(cookiePath) ||
                    (requestPath.startsWith(cookiePath) && cookiePath.charAt(cookiePath.length() - 1) == '/') ||
                    (requestPath.startsWith(cookiePath) && requestPath.substring(cookiePath.length()).charAt(0) == '/');
        }

        // get all valid cookies matching given URI
        private List<HttpCookie> getValidCookies(URI uri) {
            final List<HttpCookie> targetCookies = new ArrayList<HttpCookie>();
            // Every stored URI is tested, so one request can collect cookies from several domain
            // and path entries.
            for (final URI storedUri : cookieCache.keySet()) {
                if (checkDomainsMatch(storedUri.getHost(), uri.getHost()) && checkPathsMatch(storedUri.getPath(), uri.getPath()))
                    targetCookies.addAll(cookieCache.get(storedUri));
            }

            // Drop expired cookies from the result and from storage
            if (!targetCookies.isEmpty()) {
                final List<HttpCookie> removeList = new ArrayList<HttpCookie>();
                final Iterator<HttpCookie> it = targetCookies.iterator();
                while (it.hasNext()) {
                    HttpCookie currentCookie = it.next();
                    // Removed through the iterator so the list can be changed while it is walked.
                    if (currentCookie.hasExpired()) {
                        removeList.add(currentCookie);
                        it.remove();
                    }
                }
                if (!removeList.isEmpty())
                    removeStoredCookies(uri, removeList);
            }
            return targetCookies;
        }

        // Add one cookie into cookie store.
        public synchronized void add(URI uri, HttpCookie cookie) {
            // As per RFC 2965, section 3.3.1:
            // Domain  Defaults to the effective request-host.  (Note that because
            // there is no dot at the beginning of effective request-host,
            // the default Domain can only domain-match itself.)
            // Set the domain of cookie to the host of the uri
            URI storeUri = cookieUri(uri, cookie);
            // Cookies with the same normalized URI share one list; a new cookie equal under
            // HttpCookie.equals (same name, domain and path) replaces the earlier one.
            List<HttpCookie> targetCookies = cookieCache.get(storeUri);
            if (targetCookies == null) {
                targetCookies = new ArrayList<HttpCookie>();
                cookieCache.put(storeUri, targetCookies);
            }
            // Remove the old cookie if present
            targetCookies.remove(cookie);
            // Add new cookie
            targetCookies.add(cookie);
            // The normalized URI, not the request URI, is the storage key, matching what
            // loadStored rebuilds.
            storeCookie(storeUri, cookie);
        }

        /**
         * Get all valid cookies in cookie store whose domain and path match the specified URI.
         *
         * @param uri request URI
         * @return List of matching cookies that have not expired
         */
        public synchronized List<HttpCookie> get(URI uri) {
            // A read-only view of a freshly built list, so callers cannot alter the cache through
            // it.
            return Collections.unmodifiableList(getValidCookies(uri));
        }

        /**
         * Get all valid cookies in cookie store, none expired cookie in cookie store.
         *
         * @return List of cookies in cookie store that are still valid
         */
        public synchronized List<HttpCookie> getCookies() {
            final List<HttpCookie> allValidCookies = new ArrayList<HttpCookie>();
            // Each stored URI is looked up as if it were a request URI, which also applies the
            // expiry filtering.
            for (final URI storedUri : cookieCache.keySet())
                allValidCookies.addAll(getValidCookies(storedUri));
            return Collections.unmodifiableList(allValidCookies);
        }

        public synchronized List<URI> getURIs() {
            // Copied, so the returned list does not follow later additions.
            return Collections.unmodifiableList(new ArrayList<URI>(cookieCache.keySet()));
        }

        /**
         * Expects the normalized URI that add files cookies under; preferences are touched only
         * when the in-memory removal succeeded.
         */
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            boolean removed = true;
            List<HttpCookie> targetCookies = cookieCache.get(uri);
            if (targetCookies == null || !targetCookies.remove(cookie))
                removed = false;
            if (removed)
                removeStoredCookies(uri, Arrays.asList(cookie));
            return removed;
        }

        public synchronized boolean removeAll() {
            // Empties both the cache and the whole preference file; the result is always true.
            cookieCache.clear();
            cookieStore.edit().clear().commit();
            return true;
        }
    }

    public HttpClient(Context context, Executor responseExecutor, AuthInfo auth) {
        cookieStore = new CookieStore(context);
        // Ten core and ten maximum threads with an unbounded queue: at most ten requests run at
        // once and the rest wait in order.
        requestExecutors = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets idle workers exit after 30 seconds, so an idle client keeps no threads.
        requestExecutors.allowCoreThreadTimeOut(true);
        this.responseExecutor = responseExecutor;
    }

    public void setResponseExecutor(Executor responseExecutor) {
        this.responseExecutor = responseExecutor;
    }

    public Executor getResponseExecutor() {
        return responseExecutor;
    }

    public void makeRequest(final String url, final Map<String, String> headers, final byte[] body, AuthInfo auth, final HttpCompletion response) {
        // The URL becomes the completion's label, which HttpJSONCompletion prints when a response
        // cannot be parsed.
        synchronized (requestExecutors) {
            requestExecutors.execute(new HttpRequest(url, headers, body, auth, responseExecutor, (HttpCompletion) response.setLabel(url)));
        }
    }

    public void makeRequest(final String url, final Map<String, String> headers, final String body, AuthInfo auth, final HttpCompletion response) {
        // String bodies are encoded with the platform default charset.
        makeRequest(url, headers, body == null ? null : body.getBytes(), auth, response);
    }

    public void makeRequest(final String url, final Map<String, String> headers, final JSONObject body, AuthInfo auth, final HttpJSONCompletion response) {
        String bodyString;
        // Both Java null and JSONObject.NULL mean no body, which leads run to leave the request as
        // GET.
        if(body != null && body != JSONObject.NULL)
            bodyString = body.toString();
        else
            bodyString = null;
        // An empty body is sent as a single space
        makeRequest(url, headers, bodyString != null && bodyString.isEmpty() ? " " : bodyString, auth, response);
    }

    /**
     * Image and data requests build the request the same way; only the completion type changes how
     * the response stream is decoded.
     */
    public void imageRequest(final String url, final Map<String, String> headers, final JSONObject body, AuthInfo auth, final HttpImageCompletion response) {
        makeRequest(url, headers, body != null && body != JSONObject.NULL ? body.toString() : null, auth, response);
    }

    public void dataRequest(final String url, final Map<String, String> headers, final JSONObject body, AuthInfo auth, final HttpDataCompletion response) {
        makeRequest(url, headers, body != null && body != JSONObject.NULL ? body.toString() : null, auth, response);
    }

    /**
     * Base completion: handleResponse runs on the request thread and stores the status and decoded
     * data, and the typed completion overloads are the hooks subclasses override, each receiving
     * the data cast to the type its handleResponse produced.
     */
    public static class HttpCompletion extends Completion {
        private AuthInfo auth = null;

        AuthInfo getAuthInfo() {
            return auth;
        }

        HttpCompletion setAuthInfo(AuthInfo auth) {
            this.auth = auth;
            return this;
        }

        /**
         * Reads the whole stream as text; setError receives the HTTP status, so a success status
         * such as 200 is stored in the error field too.
         */
        protected HttpCompletion handleResponse(int code, InputStream response) throws Exception {
            setError(code);
            setData(Util.toString(response));
            return this;
        }

        /**
         * Routes the decoded text to the String overload.
         */
        public void completion(int error, Object data) {
            completion(error, (String) data);
        }

        public void completion(int error, String content) {
            // Handle this in the subclasses
        }
    }

    public static class HttpJSONCompletion extends HttpCompletion {

        /**
         * Accepts either the raw text from handleResponse or an already parsed JSONObject;
         * anything else, null included, reaches the JSON overload as null.
         */
        public void completion(int error, Object data) {
            if (data instanceof String) {
                completion(error, (String) data);
            } else if (data instanceof JSONObject) {
                completion(error, (JSONObject) data);
            } else {
                completion(error, (JSONObject) null);
            }
        }

        public void completion(int error, JSONObject response) {
            // Handle this in the subclasses
        }

        /**
         * Parses the text and stores the JSONObject as data before delivering it. Text that is
         * null or not a JSON object is logged and delivered as ERROR_UNKNOWN with null, replacing
         * the HTTP status; an exception thrown by the subclass's JSON handler is caught the same
         * way, so that handler can be called a second time with ERROR_UNKNOWN.
         */
        public void completion(int error, String content) {
            try {
                final JSONObject jsonObject = new JSONObject(content);
                Log.d(this, "content:" + Log.wrap(jsonObject));
                setData(jsonObject);
                completion(error, jsonObject);
            } catch (final Throwable ex) {
                Log.e(this, "request: " + getLabel() + ", response: " + (content == null ? "null" : content));
                completion(HttpClient.ERROR_UNKNOWN, (JSONObject) null);
            }
        }
    }

    public static class HttpImageCompletion extends HttpCompletion {

        /**
         * BitmapFactory returns null for data it cannot decode, and thrown errors also leave null
         * data; the HTTP status is kept either way.
         */
        protected HttpCompletion handleResponse(int code, InputStream response) throws Exception {
            setError(code);
            try {
                setData(BitmapFactory.decodeStream(response));
            } catch (final Throwable error) {
                setData(null);
            }
            return this;
        }

        public void completion(int error, Object data) {
            completion(error, (Bitmap) data);
        }

        public void completion(int code, Bitmap image) {
            // Handle this in the subclasses
        }
    }

    public static class HttpDataCompletion extends HttpCompletion {

        /**
         * Reads the full body into a byte array; a read failure leaves null data while the HTTP
         * status is kept.
         */
        protected HttpCompletion handleResponse(int code, InputStream response) throws Exception {
            setError(code);
            try {
                setData(Util.toBytes(response));
            } catch (final Throwable error) {
                setData(null);
            }
            return this;
        }

        public void completion(int error, Object data) {
            completion(error, (byte[]) data);
        }

        public void completion(int error, byte[] data) {
            // Handle this in the subclasses
        }
    }

    /**
     * One queued request: built on the caller's thread, run on a pool worker, and finished by
     * handing its completion to the response executor.
     */
    private class HttpRequest implements Runnable {

        private long timestamp;
        private Map<String, String> headers;
        private byte[] body;
        private HttpURLConnection request;
        private HttpCompletion response;
        private Executor executor;
        private AuthInfo auth;
        private URL url;

        /**
         * Binds auth to the completion so handlers can read it back. A malformed URL leaves url
         * null, so run returns at once and the error is reported through the completion here
         * instead.
         */
        HttpRequest(final String urlString, final Map<String, String> headers, final byte[] body, AuthInfo auth, Executor responseExecutor, final HttpCompletion response) {
            try {
                this.headers = headers;
                this.body = body;
                this.request = null;
                this.auth = auth;
                this.response = response.setAuthInfo(auth);
                this.executor = responseExecutor;
                this.url = new URL(urlString);
            } catch (final Throwable error) {
                Log.e(this, Log.getStackTraceString(error));
                executor.execute(response.setException(error));
            }
        }

        private void storeResponseCookies(HttpURLConnection response) throws Exception {
            // Cookies are filed against the connection's final URL, which differs from the
            // requested one after a followed redirect.
            final URI uri = response.getURL().toURI();
            for (final Map.Entry<String, List<String>> header : response.getHeaderFields().entrySet()) {
                // The null key holds the status line; the lowercase prefix test catches Set-Cookie
                // and Set-Cookie2 in any letter case.
                if (header.getKey() == null || !header.getKey().toLowerCase().startsWith("set-cookie"))
                    continue;
                for (final String value : header.getValue()) {
                    // There could be more than 1 cookie per header
                    for (final HttpCookie cookie : HttpCookie.parse(value))
                        cookieStore.add(uri, cookie);
                }
            }
        }

        private InputStream getInputStream() {
            InputStream inputStream;
            try {
                // Handle common error responses with a stream...
                inputStream = request.getInputStream();
            } catch (final IOException error) {
                // HTTP error statuses make getInputStream throw, and the error stream carries the
                // body instead, so 4xx and 5xx bodies still reach the completion; getErrorStream
                // returns null when there is no error body.
                inputStream = request.getErrorStream();
            }
            return inputStream;
        }

        private String getBasicAuthorization() {
            return null;
        }

        /**
         * The payload hash is SHA-256 over a fixed tag line, the lowercased Content-Type line and
         * the body followed by a newline, Base64 without line breaks. No body gives null, so no
         * hash is sent; a missing Content-Type header makes toLowerCase throw, which is logged and
         * also yields null.
         */
        private String getHawkPayloadHash(byte[] body, Map<String, String> headers) {
            if (body != null) {
                try {
                    final ByteArrayOutputStream content = new ByteArrayOutputStream();

                    content.write(("hawk.1.payload\n" + headers.get("Content-Type").toLowerCase() + "\n").getBytes());
                    content.write(body);
                    content.write("\n".getBytes());

                    return Base64.encodeToString(Util.SHA256(content.toByteArray()), Base64.NO_WRAP);
                } catch (final Throwable error) {
                    Log.e(this, Log.getStackTraceString(error));
                }
            }
            return null;
        }

        private String getHawkAuthorization(URL url, Map<String, String> headers, byte[] body) {
            // Timestamp in seconds and a six-character nonce; both enter the MAC input and are
            // repeated in the header so the server can recompute the MAC.
            final long ts = System.currentTimeMillis() / 1000;
            final String nonce = Util.randomString(6);

            // Hawk normalized header string
            final StringBuilder request = new StringBuilder();

            request.append("hawk.1.header\n")
                    .append(ts).append("\n")
                    .append(nonce).append("\n")
                    .append(body != null ? "POST" : "GET").append("\n") // Method is POST when there is a body
                    .append(url.getQuery() != null ? url.getPath() + "?" + url.getQuery() : url.getPath()).append("\n")
                    .append(url.getHost().toLowerCase()).append("\n")
                    .append(url.getPort() != -1 ? url.getPort() : url.getDefaultPort()).append("\n");
            final String hash = getHawkPayloadHash(body, headers);
            request.append(hash != null ? hash : "").append("\n")
                    .append("\n"); // No ext data
            final String macSource = request.toString();

            // The header repeats id, ts, nonce and the optional hash in quoted form; mac is
            // Util.HMAC_SHA256 over the normalized string with pass, Base64 without wrapping.
            return "Hawk id=\"" + auth.user + "\", " +
                    "ts=\"" + ts + "\", " +
                    "nonce=\"" + nonce + "\", " +
                    (hash != null ? String.format("hash=\"%s\", ", hash) : "") +
                    "mac=\"" + Base64.encodeToString(Util.HMAC_SHA256(macSource, auth.pass), Base64.NO_WRAP) + "\"";
        }

        /**
         * Hawk is used only when pass is non-null; a null auth yields no Authorization header, and
         * a non-null auth must have a non-null auth.auth.
         */
        private String getAuthorizationHeader(URL url, Map<String, String> headers, byte[] body) {
            if (auth != null) {
                if (auth.auth.equals(AuthInfo.AUTH_HAWK) && auth.pass != null)
                    return getHawkAuthorization(url, headers, body);
                else if (auth.auth.equals(AuthInfo.AUTH_BASIC))
                    return getBasicAuthorization();
            }
            return null;
        }

        /**
         * Logs method, URL, headers and a hex dump of the body in 980-character slices; a
         * 2000-character dump gives i = 0..2 with slices 0-980, 980-1960 and 1960-2000, and when
         * the length is an exact multiple the last slice is empty.
         */
        private void dumpRequest(HttpURLConnection request, byte[] body) {
            Log.i(this, request.getRequestMethod() + " " + request.getURL());
            Log.i(this, "Headers:");
            for (final Map.Entry<String, List<String>> entry : request.getRequestProperties().entrySet())
                Log.i(this, entry.getKey() + " : " + entry.getValue());
            if (body != null) {
                Log.i(this, "Body length=" + body.length);
                String hexd = Util.toHexDump(body, 32);
                final int maxLogSize = 980;
                for (int i = 0; i <= hexd.length() / maxLogSize; i++) {
                    int start = i * maxLogSize;
                    int end = (i + 1) * maxLogSize;
                    end = end > hexd.length() ? hexd.length() : end;
                    Log.i(this, hexd.substring(start, end));
                }
            }
        }

        public void run() {
            // A construction failure has already been reported, so nothing is sent.
            if (url == null) return;
            try {
                timestamp = System.currentTimeMillis();
                request = (HttpURLConnection) url.openConnection();
                // A 15-second connect limit and a 10-second read limit; exceeding either throws
                // and ends in ERROR_UNKNOWN.
                request.setConnectTimeout(15000);
                request.setReadTimeout(10000);
                request.setDoInput(true);

                // Stored cookies for this URL are joined with ";" using each HttpCookie's toString
                // form.
                final List<HttpCookie> cookies = cookieStore.get(request.getURL().toURI());
                if (cookies.size() > 0)
                    request.setRequestProperty("Cookie", TextUtils.join(";", cookies));

                if (headers != null) {
                    // addRequestProperty appends to an existing value such as Cookie rather than
                    // replacing it.
                    for (Map.Entry<String, String> entry : headers.entrySet())
                        request.addRequestProperty(entry.getKey(), entry.getValue());
                }
                // Computed after caller headers are known because the Hawk payload hash reads
                // Content-Type from them.
                final String authorization = getAuthorizationHeader(url, headers, body);
                if (authorization != null)
                    request.addRequestProperty("Authorization", authorization);

                Log.d(this, Log.wrap(url));

                // Only a non-empty body switches to POST with fixed-length streaming; a null or
                // empty body leaves the connection's default GET.
                if (body != null && body != JSONObject.NULL && body.length > 0) {
                    request.setRequestMethod("POST");
                    request.setUseCaches(false);
                    request.setDoOutput(true);
                    request.setFixedLengthStreamingMode(body.length);
                    request.connect();
                    OutputStream os = request.getOutputStream();
                    os.write(body);
                    os.flush();
                    os.close();
                }

                // Forces the exchange to finish so the response headers, including Set-Cookie,
                // exist before cookies are stored; the second getResponseCode call below returns
                // the cached status.
                request.getResponseCode();
                storeResponseCookies(request);

                Log.d(this, "(%.3f secs) %s", Log.wrap((System.currentTimeMillis() - timestamp) / 1000.0), url);
                response.handleResponse(request.getResponseCode(), getInputStream());
            } catch (final Throwable error) {
                // Any failure, from opening the connection to the completion's own decoding, marks
                // the completion ERROR_UNKNOWN with the exception attached.
                response.setError(HttpClient.ERROR_UNKNOWN).setException(error);
                Log.d(this, "request: %s %s %s", Log.wrap(url), Log.wrap(request == null ? null : request.getHeaderFields()), Log.getStackTraceString(error));
                Log.e(this, Log.getStackTraceString(error));
            } finally {
                // Runs in every outcome, so the completion is delivered once per run; disconnect
                // comes after handleResponse has already consumed the stream.
                executor.execute(response);
                if (request != null)
                    request.disconnect();
            }
        }
    }
}
