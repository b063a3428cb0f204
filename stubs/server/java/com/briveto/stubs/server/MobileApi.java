/*
 * Stand-in backend (see StubServer): the requests the SDK makes, each answered from State.
 */
package com.briveto.stubs.server;

import android.util.Base64;

import com.briveto.stubs.server.StubServer.Reply;
import com.briveto.stubs.server.StubServer.Request;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** The SDK's endpoints: mobile/* and the api/* ones its API class and the app call. */
public class MobileApi {
  /**
   * Put in the error field by error(); ok() writes 0 there instead, which marks success.
   */
  static final int UNKNOWN_APPLICATION = 401;
  static final int FORBIDDEN = 403;
  static final int NOT_FOUND = 404;

  /**
   * org.json's put declares a checked JSONException, rethrown unchecked here so callers such as
   * AppApi.error need no throws clause.
   */
  public static JSONObject error(int code, String message) {
    try {
      return new JSONObject().put("error", code).put("message", message);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The SDK's mobile/ routes plus three api/ routes that need an app login; the ([^/]+) group
   * becomes r.groups[0], an image, partner or beacon id.
   */
  static void addRoutes(StubServer server) {
    final State s = server.state;
    server
        .route("GET", "mobile/authenticate", r -> authenticate(s, r))
        .route("GET", "mobile/settings", r -> settings(s, r))
        .route("GET", "mobile/ping", r -> ping(s, r))
        .route("GET", "mobile/regions", r -> regions(s, r))
        .route("GET", "mobile/beacon", r -> beacon(s, r))
        .route("GET", "mobile/wifi", r -> wifi(s, r))
        .route("GET", "mobile/content", r -> content(s, r))
        .route("POST", "mobile/log", r -> log(s, r))
        .route("GET", "mobile/update_device", r -> updateDevice(s, r))
        .route("GET", "api/images/([^/]+)", r -> image(s, r))
        .route("POST", "api/([^/]+)/images/upload", r -> upload(s, r))
        .route("GET", "api/([^/]+)/unlock", r -> unlock(s, r));
  }

  /**
   * Writes error 0 into the given object itself and sends it, so callers finish building the body
   * first.
   */
  static Reply ok(JSONObject json) throws Exception {
    return Reply.json(json.put("error", 0));
  }

  /** The application named by application_key, or null. */
  private static JSONObject application(State s, Request r) {
    // Every mobile/ handler but authenticate and update_device begins with this lookup; a missing
    // or unknown key gives 401 in the body.
    return s.first(s.applications, "application_key", r.param("application_key"));
  }

  private static Reply authenticate(State s, Request r) throws Exception {
    // The one call keyed by access_code: it hands back the key that later calls send as
    // application_key.
    JSONObject app = s.first(s.applications, "access_code", r.param("access_code"));
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown access code"));
    JSONObject partner = s.partners.get(app.optString("partner_id"));
    return ok(new JSONObject().put("application", new JSONObject()
        .put("application_key", app.getString("application_key"))
        .put("application_secret", app.getString("application_secret"))
        .put("partner_name", partner != null ? partner.optString("name") : "")));
  }

  private static Reply settings(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // A parsed copy of the app's settings, so adding shash never alters the stored row; an app
    // without settings starts from {}.
    JSONObject settings = new JSONObject(app.optJSONObject("settings") != null ? app.getJSONObject("settings").toString() : "{}");
    // the Wi-Fi whitelist: CRC32 of SSID + application key for the partner's networks
    JSONArray shash = new JSONArray();
    for (JSONObject w : s.wifi.values())
      if (ownedBy(s, app, w))
        shash.put(Long.toString(crc32(w.getString("ssid") + app.getString("application_key"))));
    settings.put("shash", shash);
    return ok(new JSONObject().put("application", settings)
        .put("request_control", new JSONObject().put("expiration", app.optLong("settings_ttl", 86400))));
  }

  private static Reply ping(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // The record is every query parameter plus id = user_key, and it replaces the stored one
    // whole: fields from earlier pings, location_locks included, are dropped and only the count
    // carries over, so a third ping stores pings 3.
    JSONObject device = new JSONObject(r.query).put("id", r.param("user_key")).put("pings", 1);
    JSONObject known = s.devices.get(device.getString("id"));
    if (known != null)
      device.put("pings", known.optInt("pings") + 1);
    s.devices.put(device.getString("id"), device);
    return ok(new JSONObject().put("request_control", new JSONObject().put("expiration", app.optLong("ping_ttl", 604800))));
  }

  private static Reply regions(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // the SDK sends its position rounded to whole degrees: the answer covers that degree's square,
    // out to its corner nearer the equator, and the regions that reach into it
    double lat = Double.parseDouble(r.param("latitude"));
    double lon = Double.parseDouble(r.param("longitude"));
    // area reaches from the sent point to the corner half a degree toward the equator and half a
    // degree east, the farthest corners since a degree of longitude is wider there: at 52, 13 that
    // corner is 51.5, 13.5, about 65 km away. At latitude 0 it goes south.
    double area = distance(lat, lon, lat - Math.copySign(0.5, lat), lon + 0.5);
    JSONArray list = new JSONArray();
    for (JSONObject region : s.regions.values()) {
      // A region counts when its centre lies within area plus its radius, so its circle reaches
      // the answer's circle; a region without radius needs its centre inside.
      if (!ownedBy(s, app, region) || distance(lat, lon, region.getDouble("latitude"), region.getDouble("longitude")) > area + region.optDouble("radius", 0))
        continue;
      // Only these keys are sent, and keys a region lacks are left out rather than sent as null.
      JSONObject out = copy(region, "id", "latitude", "longitude", "radius", "polygon", "has_beacons", "ibeacons", "services", "namespaces", "attributes");
      out.put("location", location(s, region));
      list.put(out);
    }
    return ok(new JSONObject().put("regions", list).put("request_control", new JSONObject()
        .put("latitude", lat).put("longitude", lon).put("radius", area)
        .put("expiration", app.optLong("regions_ttl", 86400))));
  }

  private static Reply beacon(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // Beacons are found by the urn the SDK sends; a beacon of another partner gets 404 like an
    // unknown one.
    JSONObject beacon = s.first(s.beacons, "urn", r.param("beacon"));
    if (beacon == null || !ownedBy(s, app, beacon))
      return Reply.json(error(NOT_FOUND, "unknown beacon " + r.param("beacon")));
    // The sighting is written onto the stored row in local server time to the second, with
    // last_rssi as the raw parameter text, so AppApi's beacon listings show it.
    beacon.put("date_last_seen", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("last_rssi", r.param("rssi"));
    JSONObject out = copy(beacon, "id", "serial_number", "manufacturer", "model", "power", "threshold", "attributes", "labels", "attachments");
    JSONObject location = s.locations.get(beacon.optString("location_id"));
    if (location != null) {
      // Partner and location are added only when the beacon's location row exists.
      out.put("partner", copy(s.partners.get(location.getString("partner_id")), "id", "name"));
      out.put("location", location(s, beacon));
    }
    return ok(new JSONObject().put("beacon", out));
  }

  private static Reply wifi(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // urn:wifi:<12 hex digits of the BSSID>;<SSID>
    String urn = r.param("wifi");
    // The BSSID is the text between the prefix and the first ';'; the SSID after it plays no part
    // in the match. Stored BSSIDs lose their colons, so "a0b1c2d3e4f5" matches
    // "A0:B1:C2:D3:E4:F5".
    String bssid = urn.substring("urn:wifi:".length(), urn.indexOf(';'));
    for (JSONObject w : s.wifi.values()) {
      if (ownedBy(s, app, w) && w.getString("bssid").replace(":", "").equalsIgnoreCase(bssid))
        return ok(new JSONObject().put("wifi", copy(w, "id", "attributes", "labels").put("location", location(s, w))));
    }
    return Reply.json(error(NOT_FOUND, "unknown network " + urn));
  }

  private static Reply content(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    JSONObject item;
    // demo_code wins over placement; with neither, the content marked exit is served.
    if (r.param("demo_code") != null)
      item = s.first(s.content, "demo_code", r.param("demo_code"));
    else if (r.param("placement") != null)
      item = s.first(s.content, "placement_id", r.param("placement"));
    else
      item = s.first(s.content, "exit", "true");
    // request_control comes with every reply, whether or not content matches; without a
    // content_control on the app the key is left out, since putting null removes it.
    JSONObject reply = new JSONObject().put("request_control", app.optJSONObject("content_control"));
    if (item == null)
      return ok(reply);
    // Impression ids count up from the number recorded, the first being imp-1; for demo or exit
    // content the record has no placement_id.
    String impression = "imp-" + (s.impressions.size() + 1);
    s.impressions.add(new JSONObject().put("id", impression).put("content_id", item.getString("id"))
        .put("user_key", r.param("user_key")).put("placement_id", r.param("placement")));
    // title and text always appear in notification, empty when the item lacks them.
    JSONObject out = copy(item, "type", "url", "fallback_url", "attributes").put("impression_id", impression)
        .put("notification", new JSONObject().put("title", item.optString("title")).put("text", item.optString("text")));
    return ok(reply.put("content", out));
  }

  private static Reply log(State s, Request r) throws Exception {
    JSONObject app = application(s, r);
    if (app == null)
      return Reply.json(error(UNKNOWN_APPLICATION, "unknown application key"));
    // Each event is stored with the sender's user_key and application_key added, and count reports
    // how many were taken.
    JSONArray events = r.json().getJSONArray("events");
    for (int i = 0; i < events.length(); i++)
      s.events.add(events.getJSONObject(i).put("user_key", r.param("user_key")).put("application_key", r.param("application_key")));
    return ok(new JSONObject().put("count", events.length()));
  }

  private static Reply updateDevice(State s, Request r) throws Exception {
    // Needs no application key, but the device must have pinged first, since only ping creates the
    // record.
    JSONObject device = s.devices.get(r.param("user_key"));
    if (device == null)
      return Reply.json(error(NOT_FOUND, "unknown device"));
    // Only the value 1 clears location_locks; any other value leaves the record unchanged and
    // still answers ok.
    if ("1".equals(r.param("clear_location_locks")))
      device.remove("location_locks");
    return ok(new JSONObject());
  }

  private static Reply image(State s, Request r) throws Exception {
    // These api/ routes need the app's login cookie through AppApi.user, not an application key.
    if (AppApi.user(s, r) == null)
      return Reply.json(error(AppApi.NOT_LOGGED_IN, "Please log in again."));
    JSONObject image = s.images.get(r.groups[0]);
    if (image == null)
      return Reply.json(error(NOT_FOUND, "unknown image " + r.groups[0]));
    // Images are stored as base64 text; the reply is the decoded bytes under the stored content
    // type.
    return new Reply(200, image.getString("type"), Base64.decode(image.getString("data"), Base64.NO_WRAP));
  }

  /** multipart/form-data with one part, the file. */
  private static Reply upload(State s, Request r) throws Exception {
    if (AppApi.user(s, r) == null)
      return Reply.json(error(AppApi.NOT_LOGGED_IN, "Please log in again."));
    if (!s.partners.containsKey(r.groups[0]))
      return Reply.json(error(NOT_FOUND, "unknown partner " + r.groups[0]));
    // ISO-8859-1 maps each byte to one char, so the string's indexes equal the byte offsets used
    // to cut r.body below.
    String body = new String(r.body, "ISO-8859-1");
    // The file starts after the first blank line, which ends the boundary and part headers;
    // without one, indexOf gives -1, start becomes 3 and the check below rejects it.
    int start = body.indexOf("\r\n\r\n") + 4;
    // The file ends at the CRLF before the last boundary line, so an earlier run of the same bytes
    // inside the file stays part of it.
    int end = body.lastIndexOf("\r\n--");
    if (start < 4 || end < start)
      return Reply.json(error(400, "no file part"));
    // These headers include the boundary line; only a PNG content type is recognised, and anything
    // else is stored as application/octet-stream.
    String headers = body.substring(0, start).toLowerCase();
    String type = headers.contains("content-type: image/png") ? "image/png" : "application/octet-stream";
    // The raw bytes are stored, not the string, so binary content survives; the url is relative to
    // the api/ prefix, where the images route serves it.
    String id = s.putImage(r.groups[0], type, Arrays.copyOfRange(r.body, start, end));
    return ok(new JSONObject().put("image", new JSONObject().put("id", id).put("url", "images/" + id)));
  }

  /** The new lock is HMAC-SHA256 of the current lock under the beacon's key, as long as the lock. */
  private static Reply unlock(State s, Request r) throws Exception {
    if (AppApi.user(s, r) == null)
      return Reply.json(error(AppApi.NOT_LOGGED_IN, "Please log in again."));
    JSONObject beacon = s.beacons.get(r.groups[0]);
    if (beacon == null)
      return Reply.json(error(NOT_FOUND, "unknown beacon " + r.groups[0]));
    JSONObject location = s.locations.get(beacon.optString("location_id"));
    // The caller names the partner in partner_id, and that partner must own the beacon's location,
    // or the reply is 403.
    if (location == null || !location.getString("partner_id").equals(r.param("partner_id")))
      return Reply.json(error(FORBIDDEN, "beacon not of partner " + r.param("partner_id")));
    JSONObject keys = beacon.optJSONObject("keys");
    // key picks which of the beacon's keys to use; a name it lacks, or a beacon without keys,
    // gives 403.
    String secret = keys != null ? keys.optString(r.param("key"), null) : null;
    byte[] lock = Base64.decode(r.param("lock"), Base64.DEFAULT);
    // Locks compare as decoded bytes, so base64 text that differs only in line wrapping still
    // matches.
    if (secret == null || !Arrays.equals(lock, Base64.decode(beacon.optString("lock"), Base64.DEFAULT)))
      return Reply.json(error(FORBIDDEN, "lock or key does not match"));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
    // The HMAC's 32 bytes are cut to the lock's length, so a 16-byte lock keeps the first 16; the
    // result is stored, so each lock opens once and the next call must send the new one.
    String next = Base64.encodeToString(Arrays.copyOf(mac.doFinal(lock), lock.length), Base64.NO_WRAP);
    beacon.put("lock", next);
    return ok(new JSONObject().put("lock", next));
  }

  /** Whether a row's location belongs to the application's partner. */
  private static boolean ownedBy(State s, JSONObject app, JSONObject row) {
    // Ownership goes through the row's location_id; a row without a known location belongs to no
    // application.
    JSONObject location = s.locations.get(row.optString("location_id"));
    return location != null && location.optString("partner_id").equals(app.optString("partner_id"));
  }

  /** The location of a beacon, network or region, with its placement when the row names one. */
  private static JSONObject location(State s, JSONObject row) throws Exception {
    JSONObject location = s.locations.get(row.optString("location_id"));
    if (location == null)
      return null;
    // Only these location fields are sent, and the placement is matched in this location's own
    // list only.
    JSONObject out = copy(location, "id", "name", "timezone", "external_id", "address", "description", "stream_events");
    JSONArray placements = location.optJSONArray("placements");
    for (int i = 0; placements != null && i < placements.length(); i++) {
      JSONObject p = placements.getJSONObject(i);
      if (p.getString("id").equals(row.optString("placement_id")))
        out.put("placement", copy(p, "id", "name", "overlapping"));
    }
    return out;
  }

  /**
   * Keys missing from the source are left out, not written as null.
   */
  private static JSONObject copy(JSONObject from, String... keys) throws Exception {
    JSONObject to = new JSONObject();
    for (String key : keys)
      if (from.has(key))
        to.put(key, from.get(key));
    return to;
  }

  private static long crc32(String text) throws Exception {
    CRC32 crc = new CRC32();
    crc.update(text.getBytes("UTF-8"));
    return crc.getValue();
  }

  /** Metres between two points on a sphere of the earth's mean radius. */
  static double distance(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }
}
