/*
 * Stand-in backend's data (see StubServer): loaded from a seed file, changed by the requests it
 * serves, and read by tests and runs to see what reached the server.
 */
package com.briveto.stubs.server;

import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every collection of the seed is kept as it was given, keyed by "id"; what the server learns
 * (devices that pinged, logged events, content impressions, uploaded images) is added to it.
 */
public class State {
  public final Map<String, JSONObject> applications = new LinkedHashMap<>();
  public final Map<String, JSONObject> partners = new LinkedHashMap<>();
  public final Map<String, JSONObject> locations = new LinkedHashMap<>();
  public final Map<String, JSONObject> beacons = new LinkedHashMap<>();
  public final Map<String, JSONObject> regions = new LinkedHashMap<>();
  public final Map<String, JSONObject> wifi = new LinkedHashMap<>();
  public final Map<String, JSONObject> content = new LinkedHashMap<>();
  public final Map<String, JSONObject> devices = new LinkedHashMap<>();
  public final Map<String, JSONObject> images = new LinkedHashMap<>();
  public final Map<String, JSONObject> users = new LinkedHashMap<>();
  public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
  public final Map<String, JSONObject> floorplans = new LinkedHashMap<>();
  public final Map<String, JSONObject> configurations = new LinkedHashMap<>();
  public final List<JSONObject> events = new ArrayList<>();
  public final List<JSONObject> impressions = new ArrayList<>();
  /** The access log: "METHOD path" of every request, in order. */
  public final List<String> requests = new ArrayList<>();
  /** The seed's top-level values that are no collection, e.g. min_app_version. */
  public final JSONObject options = new JSONObject();

  public static State load(String seedFile) throws Exception {
    return new State(new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), "UTF-8")));
  }

  public State(JSONObject seed) throws Exception {
    for (Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Map<String, JSONObject> table = table(key);
      JSONArray rows = seed.optJSONArray(key);
      if (table == null || rows == null) {
        options.put(key, seed.get(key));
        continue;
      }
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        table.put(row.getString("id"), row);
      }
    }
  }

  /** The table a seed key fills, or null. */
  public Map<String, JSONObject> table(String name) {
    switch (name) {
      case "applications": return applications;
      case "partners": return partners;
      case "locations": return locations;
      case "beacons": return beacons;
      case "regions": return regions;
      case "wifi": return wifi;
      case "content": return content;
      case "devices": return devices;
      case "images": return images;
      case "users": return users;
      case "sessions": return sessions;
      case "floorplans": return floorplans;
      case "configurations": return configurations;
      default: return null;
    }
  }

  /** Rows of a table whose field equals value. */
  public synchronized List<JSONObject> where(Map<String, JSONObject> table, String field, String value) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject row : table.values())
      if (value != null && value.equals(row.optString(field, null)))
        rows.add(row);
    return rows;
  }

  public synchronized JSONObject first(Map<String, JSONObject> table, String field, String value) {
    List<JSONObject> rows = where(table, field, value);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Events logged so far whose "event" is the given name. */
  public synchronized List<JSONObject> events(String name) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject e : events)
      if (name.equals(e.optString("event")))
        found.add(e);
    return found;
  }

  /** Stores an image under a free id and gives the id. */
  public synchronized String putImage(String partnerId, String type, byte[] data) throws Exception {
    int n = images.size() + 1;
    while (images.containsKey("img-" + n)) n++;
    String id = "img-" + n;
    images.put(id, new JSONObject().put("id", id).put("partner_id", partnerId).put("type", type)
        .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
    return id;
  }
}
