/*
 * Stand-in backend (see StubServer): the Beacon Manager app's own requests under api/, each
 * answered from State. A login opens a session, kept in State.sessions and sent as a cookie.
 */
package com.briveto.stubs.server;

import static com.briveto.stubs.server.MobileApi.ok;

import com.briveto.stubs.server.StubServer.Reply;
import com.briveto.stubs.server.StubServer.Request;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's endpoints: login, partners, locations, placements, configurations, beacons, floorplans. */
public class AppApi {
  /**
   * Codes placed in the JSON error field of a failed reply by error(); a successful reply carries
   * 0 there through MobileApi.ok.
   */
  static final int WRONG_LOGIN = 1001;
  static final int NO_ACCESS = -5000;
  static final int APP_TOO_OLD = -5001;
  static final int NO_LOCATION = 5002;
  static final int SERIAL_TAKEN = 1400;
  static final int NOT_LOGGED_IN = 401;
  static final int NOT_FOUND = 404;
  /**
   * A beacon whose battery reading is below this gets needs_battery_change: 19.5 flags it, 20 does
   * not, and a changed battery is written as 100.
   */
  static final double BATTERY_LOW = 20;

  /**
   * Each ([^/]+) captures one path segment, which the handler reads as r.groups[0]; that is where
   * these handlers take the partner, location, floorplan or beacon id from.
   */
  public static void addRoutes(StubServer server) {
    final State s = server.state;
    server
        .route("POST", "api/login", r -> login(s, r))
        .route("POST", "api/logout", r -> logout(s, r))
        .route("GET", "api/partners", r -> partners(s, r))
        .route("GET", "api/partners/([^/]+)/locations", r -> locations(s, r))
        .route("GET", "api/partners/([^/]+)/placements", r -> placements(s, r))
        .route("GET", "api/partners/([^/]+)/configurations", r -> configurations(s, r))
        .route("GET", "api/locations/([^/]+)/beacons", r -> beacons(s, r))
        .route("GET", "api/locations/([^/]+)/floorplans", r -> floorplans(s, r))
        .route("GET", "api/locations/([^/]+)/required_updates", r -> requiredUpdates(s, r))
        .route("GET", "api/floorplans/([^/]+)/image", r -> floorplanImage(s, r))
        .route("POST", "api/beacons", r -> createBeacon(s, r))
        .route("POST", "api/beacons/([^/]+)", r -> updateBeacon(s, r));
  }

  /**
   * Wraps MobileApi.error so both endpoint sets answer a failure in the same shape, with error and
   * message.
   */
  private static Reply error(int code, String message) {
    return Reply.json(MobileApi.error(code, message));
  }

  /** The logged-in user of the request's session cookie, or null. */
  static JSONObject user(State s, Request r) {
    // headers maps a name to all its values, so every Cookie header is searched; without any, the
    // loop runs over an empty list and the method gives null.
    List<String> cookies = r.headers.get("Cookie");
    for (String header : cookies != null ? cookies : new ArrayList<String>())
      for (String cookie : header.split(";")) {
        // Splitting at the first = keeps a value that itself holds = whole; quotes are stripped so
        // a quoted cookie value still finds its session.
        String[] kv = cookie.trim().split("=", 2);
        JSONObject session = kv[0].equals("session") && kv.length == 2 ? s.sessions.get(kv[1].replace("\"", "")) : null;
        // The first cookie that names a live session decides; if that session's user row is gone
        // this returns null rather than trying later cookies.
        if (session != null) return s.users.get(session.optString("user_id"));
      }
    return null;
  }

  /** The partner named by the path, if the user may see it. */
  private static JSONObject partner(State s, Request r, JSONObject user) {
    // Access is by membership in the user's partner_ids; an id listed there that has no row in
    // s.partners still yields null, which callers answer with 404.
    JSONArray ids = user.optJSONArray("partner_ids");
    for (int i = 0; ids != null && i < ids.length(); i++)
      if (ids.optString(i).equals(r.groups[0])) return s.partners.get(r.groups[0]);
    return null;
  }

  /** -5001 below min_app_version, then 1001 for a wrong username or password, -5000 without app access. */
  private static Reply login(State s, Request r) throws Exception {
    JSONObject body = r.json();
    // The version check comes before the credentials, so an old app gets -5001 even with a wrong
    // password; a missing app_version counts as 0 and is too old for any minimum above 0.
    if (compareVersions(body.optString("app_version"), s.options.optString("min_app_version", "0")) < 0)
      return error(APP_TOO_OLD, "This version of the app is out of date.");
    JSONObject user = null;
    for (JSONObject row : s.users.values())
      if (user == null && row.optString("username").equalsIgnoreCase(body.optString("username"))) user = row;
    if (user == null || !user.optString("password").equals(body.optString("password")))
      return error(WRONG_LOGIN, "The username or password is incorrect.");
    if (!user.optBoolean("app_access"))
      return error(NO_ACCESS, "This account may not use the app.");
    // A fresh random token per login; the user's earlier sessions stay valid until logout.
    String token = UUID.randomUUID().toString();
    s.sessions.put(token, new JSONObject().put("id", token).put("user_id", user.getString("id")));
    JSONObject app = s.applications.get(user.optString("application_id"));
    JSONObject reply = new JSONObject().put("user", new JSONObject().put("name", user.optString("name")));
    // The key and secret are sent only when the user's application_id names an application;
    // otherwise the reply has just the user's name.
    if (app != null)
      reply.put("application", new JSONObject().put("application_key", app.getString("application_key"))
          .put("application_secret", app.getString("application_secret")));
    Reply out = ok(reply);
    // Path=/ makes the client send the cookie with every later request, which user() reads back.
    out.headers.put("Set-Cookie", "session=" + token + "; Path=/");
    return out;
  }

  /**
   * Compares dot-separated numbers part by part, padding the shorter with 0 and returning the
   * first difference: "2.10" against "2.9" gives 10 - 9 = 1, and "1.2" against "1.2.0" gives 0. A
   * non-numeric part counts as 0, so "1.2-beta" equals "1.0".
   */
  static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
      if (d != 0) return d;
    }
    return 0;
  }

  private static int number(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static Reply logout(State s, Request r) throws Exception {
    JSONObject user = user(s, r);
    // Drops every session of the user, so logging out on one device ends the others too; a request
    // without a valid session still gets an ok reply.
    if (user != null)
      s.sessions.values().removeIf(session -> session.optString("user_id").equals(user.optString("id")));
    return ok(new JSONObject());
  }

  private static Reply partners(State s, Request r) throws Exception {
    JSONObject user = user(s, r);
    if (user == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONArray list = new JSONArray();
    // Ids without a partner row are skipped, and each partner is reduced to id and name.
    JSONArray ids = user.optJSONArray("partner_ids");
    for (int i = 0; ids != null && i < ids.length(); i++) {
      JSONObject partner = s.partners.get(ids.getString(i));
      if (partner != null) list.put(new JSONObject().put("id", partner.getString("id")).put("name", partner.optString("name")));
    }
    return ok(new JSONObject().put("partners", list));
  }

  /** Nearest first, "distance" in miles from latitude/longitude ("" without them); 5002 when there is none. */
  private static Reply locations(State s, Request r) throws Exception {
    JSONObject user = user(s, r);
    if (user == null) return error(NOT_LOGGED_IN, "Please log in again.");
    // A logged-in user asking for a partner outside their partner_ids gets 404, the same answer as
    // for an unknown partner.
    if (partner(s, r, user) == null) return error(NOT_FOUND, "unknown partner " + r.groups[0]);
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject location : s.where(s.locations, "partner_id", r.groups[0])) {
      // Works on a parsed copy, so removing placements and adding distance leaves the stored
      // location untouched.
      JSONObject out = new JSONObject(location.toString());
      out.remove("placements");
      // Missing or unparseable coordinates become NaN, and then every distance is the empty
      // string.
      double lat = decimal(r.param("latitude")), lon = decimal(r.param("longitude"));
      out.put("distance", Double.isNaN(lat) || Double.isNaN(lon) ? ""
          : String.valueOf(MobileApi.distance(lat, lon, location.optDouble("latitude"), location.optDouble("longitude")) / 1609.344));
      list.add(out);
    }
    // A partner the user may see but with no location gets 5002, not an empty list.
    if (list.isEmpty()) return error(NO_LOCATION, "The partner has no location.");
    // distance is a string, which optDouble parses back; "" falls back to 0, so without
    // coordinates all rows tie and the stable sort keeps the order s.where gave.
    list.sort((a, b) -> Double.compare(a.optDouble("distance", 0), b.optDouble("distance", 0)));
    return ok(new JSONObject().put("locations", new JSONArray(list)));
  }

  private static double decimal(String text) {
    try {
      return Double.parseDouble(text);
    } catch (Exception e) {
      return Double.NaN;
    }
  }

  /** The placements of all the partner's locations. */
  private static Reply placements(State s, Request r) throws Exception {
    JSONObject user = user(s, r);
    if (user == null) return error(NOT_LOGGED_IN, "Please log in again.");
    if (partner(s, r, user) == null) return error(NOT_FOUND, "unknown partner " + r.groups[0]);
    JSONArray list = new JSONArray();
    // Flattens every location's placements into one list in location order, each placement sent as
    // stored.
    for (JSONObject location : s.where(s.locations, "partner_id", r.groups[0])) {
      JSONArray placements = location.optJSONArray("placements");
      for (int i = 0; placements != null && i < placements.length(); i++)
        list.put(placements.getJSONObject(i));
    }
    return ok(new JSONObject().put("placements", list));
  }

  /** The partner's named configurations and the seed's per-model attribute tables. */
  private static Reply configurations(State s, Request r) throws Exception {
    JSONObject user = user(s, r);
    if (user == null) return error(NOT_LOGGED_IN, "Please log in again.");
    if (partner(s, r, user) == null) return error(NOT_FOUND, "unknown partner " + r.groups[0]);
    // models comes from the seed options and is the same for every partner; the configurations are
    // the stored rows whole, values included.
    return ok(new JSONObject().put("configurations", new JSONArray(s.where(s.configurations, "partner_id", r.groups[0])))
        .put("models", s.options.optJSONObject("models")));
  }

  /** A beacon as the app sees it: partner and placement (one of any of the partner's locations) resolved, the two update flags computed. */
  static JSONObject beacon(State s, JSONObject beacon) throws Exception {
    // A parsed copy, so the removals and additions below never reach the stored row; lock and keys
    // stay on the server.
    JSONObject out = new JSONObject(beacon.toString());
    out.remove("lock");
    out.remove("keys");
    JSONObject location = s.locations.get(beacon.optString("location_id"));
    if (location != null) {
      out.put("partner", new JSONObject().put("id", location.optString("partner_id")));
      // The placement is looked up among all locations of the beacon's partner, not only its own;
      // if several match, the last one found is kept.
      for (JSONObject other : s.where(s.locations, "partner_id", location.optString("partner_id"))) {
        JSONArray placements = other.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++)
          if (placements.getJSONObject(i).optString("id").equals(beacon.optString("placement_id")))
            out.put("placement", placements.getJSONObject(i));
      }
    }
    JSONObject server = beacon.optJSONObject("server_configuration_state");
    JSONObject device = beacon.optJSONObject("device_configuration_state");
    // A beacon without a battery reading never needs a change.
    out.put("needs_battery_change", beacon.has("battery") && beacon.optDouble("battery") < BATTERY_LOW);
    // Needed when the server has a state and the device's differs from it or is missing.
    out.put("needs_config_update", server != null && !sameValues(server, device));
    return out;
  }

  /** The same keys with the same values, in any order. */
  private static boolean sameValues(JSONObject a, JSONObject b) {
    // Values compare by their String.valueOf text, so the number 5 and the string "5" count as
    // equal; a key missing from b reads as "null".
    if (b == null || a.length() != b.length()) return false;
    for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!String.valueOf(a.opt(key)).equals(String.valueOf(b.opt(key)))) return false;
    }
    return true;
  }

  private static Reply beacons(State s, Request r) throws Exception {
    // Any logged-in user may list a location's beacons; each goes through beacon(), so lock and
    // keys are left out and both flags are computed afresh.
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONArray list = new JSONArray();
    for (JSONObject beacon : s.where(s.beacons, "location_id", r.groups[0]))
      list.put(beacon(s, beacon));
    return ok(new JSONObject().put("beacons", list));
  }

  private static Reply requiredUpdates(State s, Request r) throws Exception {
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONArray list = new JSONArray();
    // The same rows as beacons(), kept only when either flag is set, with both flags repeated
    // beside the beacon.
    for (JSONObject row : s.where(s.beacons, "location_id", r.groups[0])) {
      JSONObject beacon = beacon(s, row);
      if (beacon.optBoolean("needs_battery_change") || beacon.optBoolean("needs_config_update"))
        list.put(new JSONObject().put("beacon", beacon)
            .put("needs_battery_change", beacon.optBoolean("needs_battery_change"))
            .put("needs_config_update", beacon.optBoolean("needs_config_update")));
    }
    return ok(new JSONObject().put("required_updates", list));
  }

  private static Reply floorplans(State s, Request r) throws Exception {
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONArray list = new JSONArray();
    for (JSONObject floorplan : s.where(s.floorplans, "location_id", r.groups[0]))
      list.put(new JSONObject(floorplan.toString()).put("image", "floorplans/" + floorplan.getString("id") + "/image"));
    return ok(new JSONObject().put("floorplans", list));
  }

  /** A plain placeholder: the floorplan's size in its one colour. */
  private static Reply floorplanImage(State s, Request r) throws Exception {
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONObject floorplan = s.floorplans.get(r.groups[0]);
    if (floorplan == null) return error(NOT_FOUND, "unknown floorplan " + r.groups[0]);
    // Width and height default to 800 and 600 when the row lacks them.
    BufferedImage image = new BufferedImage(floorplan.optInt("width", 800), floorplan.optInt("height", 600), BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    // Color.decode reads a hex string such as "#FF0000", so the row's colour must be in that form.
    g.setColor(Color.decode(floorplan.optString("color", "#B0BEC5")));
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The PNG is encoded in memory and sent as the raw body with its own content type instead of
    // JSON.
    ImageIO.write(image, "png", png);
    return new Reply(200, "image/png", png.toByteArray());
  }

  /** A new beacon of the location with the partner's first configuration to write, under its own identity; 1400 for a serial taken for the model. */
  private static Reply createBeacon(State s, Request r) throws Exception {
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    JSONObject body = r.json();
    // Serial and model must both match, ignoring case; the same serial under another model is
    // allowed.
    for (JSONObject beacon : s.beacons.values())
      if (beacon.optString("serial_number").equalsIgnoreCase(body.optString("serial_number"))
          && beacon.optString("model").equalsIgnoreCase(body.optString("model")))
        return error(SERIAL_TAKEN, "A beacon already exists with this serial-number for this manufacturer");
    // Ids run b-1, b-2, and so on: counting starts at the stored count plus one and steps past
    // taken ids, so with b-1 and b-3 stored the new id is b-4.
    int n = s.beacons.size() + 1;
    while (s.beacons.containsKey("b-" + n)) n++;
    // The partner named in the body (not checked against the location) seeds the state with a
    // parsed copy of its first configuration's values, so later changes to this beacon never alter
    // that configuration; with none the state is {}.
    List<JSONObject> configs = s.where(s.configurations, "partner_id", body.optString("partner_id"));
    JSONObject config = new JSONObject(configs.isEmpty() ? "{}" : configs.get(0).getJSONObject("values").toString());
    // mac_address is left out when the body has none, since putting null removes the key; the
    // manufacturer follows from whether the model starts with ibks, ignoring case.
    JSONObject beacon = new JSONObject().put("id", "b-" + n).put("serial_number", body.optString("serial_number"))
        .put("model", body.optString("model")).put("mac_address", body.optString("mac_address", null))
        .put("manufacturer", body.optString("model").toLowerCase().startsWith("ibks") ? "Accent" : "Briveto")
        .put("location_id", body.optString("location_id"))
        .put("server_configuration_state", config);
    // its own identity: the first iBeacon minor, from the configuration's on, that no beacon has; an advertisement of it resolves to it
    if (config.has("ibeacon_minor")) {
      // The URN joins the lower-cased UUID, the major and the minor with ';', the form MobileApi's
      // beacon lookup matches against its beacon parameter.
      String urn = "urn:ibeacon:" + config.optString("ibeacon_uuid").toLowerCase() + ";" + config.optInt("ibeacon_major") + ";";
      int minor = config.optInt("ibeacon_minor");
      while (s.first(s.beacons, "urn", urn + minor) != null) minor++;
      beacon.put("urn", urn + minor);
      // config is the same object already put as server_configuration_state, so this writes the
      // chosen minor, as a string, into the beacon's state too.
      config.put("ibeacon_minor", String.valueOf(minor));
    }
    s.beacons.put(beacon.getString("id"), beacon);
    // A new beacon has a server state but no device state, so the reply always shows
    // needs_config_update as true.
    return ok(new JSONObject().put("beacon", beacon(s, beacon)));
  }

  /**
   * Changes what the body names: placement_id, location_id, floorplan {id, marker}, photos
   * [{image, marker}], device_configuration_state (written to the beacon), configuration (merged
   * into the server's, with the name and the range's power and threshold), battery_changed.
   */
  private static Reply updateBeacon(State s, Request r) throws Exception {
    if (user(s, r) == null) return error(NOT_LOGGED_IN, "Please log in again.");
    // The stored row is changed in place, so every field written below is kept at once.
    JSONObject beacon = s.beacons.get(r.groups[0]);
    if (beacon == null) return error(NOT_FOUND, "unknown beacon " + r.groups[0]);
    JSONObject body = r.json();
    // These fields are replaced whole by the body's values; floorplan and photos are stored as
    // sent.
    for (String key : new String[] {"placement_id", "location_id", "floorplan", "photos", "device_configuration_state"})
      if (body.has(key)) beacon.put(key, body.get(key));
    // battery_changed writes 100, which clears needs_battery_change; false or absent leaves the
    // reading as it was.
    if (body.optBoolean("battery_changed")) beacon.put("battery", 100);
    JSONObject config = body.optJSONObject("configuration");
    if (config != null) {
      JSONObject server = beacon.optJSONObject("server_configuration_state");
      if (server == null) beacon.put("server_configuration_state", server = new JSONObject());
      // Each key of configuration overwrites the same key in the server state; keys it lacks keep
      // their old values.
      JSONArray names = config.names();
      for (int i = 0; names != null && i < names.length(); i++)
        server.put(names.getString(i), config.get(names.getString(i)));
      // a named configuration keeps its name, any other is custom; the range sets power and threshold
      JSONObject named = s.configurations.get(String.valueOf(server.remove("config_id")));
      server.put("name", named != null ? named.optString("name") : "");
      // The model's broadcast_range table maps the state's broadcast_range value to a power and
      // threshold; a model missing from options, or a value missing from the table, leaves both as
      // they were.
      JSONObject model = s.options.optJSONObject("models").optJSONObject(beacon.optString("model"));
      JSONObject range = model == null ? null : model.getJSONObject("attributes").getJSONObject("broadcast_range")
          .getJSONObject("values").optJSONObject(server.optString("broadcast_range"));
      if (range != null) server.put("broadcast_power", range.optString("power")).put("threshold", range.optString("threshold"));
    }
    return ok(new JSONObject().put("beacon", beacon(s, beacon)));
  }
}
