package com.briveto.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in backend (not the product's server): the Beacon Manager app's routes under /api/,
 * answered from the seeded state (users, partners, locations, placements, floorplans, beacons,
 * configurations). Sessions live in memory; a login sets the "session" cookie.
 */
public class AppRoutes {

    /** One answer: JSON (error in its "error" field, as the SDK reads it) or image bytes. */
    public static class Reply {
        public int status = 200;
        public String type = "application/json";
        public byte[] body;
        public String cookie;
    }

    final JSONObject state;
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();

    public AppRoutes(JSONObject state) {
        this.state = state;
    }

    /** path is the part after /api/; body is null for a GET. */
    public Reply handle(String path, Map<String, String> query, byte[] body, String cookies) throws Exception {
        String[] p = path.split("/");
        String user = user(cookies);
        if (p[0].equals("login")) return login(new JSONObject(new String(body, "UTF-8")));
        if (p[0].equals("images") && p.length == 2) return image(images.get(p[1]));
        if (p[0].equals("floorplans") && p.length == 3) return image(floorplanImage(find("floorplans", p[1])));
        if (user == null) return error(401, "Please log in again.");
        if (p[0].equals("logout")) {
            sessions.values().remove(user);
            return ok(new JSONObject());
        }
        if (p[0].equals("partners") && p.length == 1) return ok(new JSONObject().put("partners", partners(user)));
        if (p.length == 3 && p[2].equals("upload")) return upload(body);
        if (p[0].equals("partners")) {
            JSONObject partner = find("partners", p[1]);
            if (partner == null || !userPartners(user).contains(p[1])) return error(404, "No such partner.");
            if (p[2].equals("locations")) return locations(p[1], query);
            if (p[2].equals("placements")) return ok(new JSONObject().put("placements", partner.optJSONArray("placements")));
            if (p[2].equals("configurations"))
                return ok(new JSONObject().put("configurations", where("configurations", "partner", p[1])).put("models", state.optJSONObject("models")));
        }
        if (p[0].equals("locations")) {
            if (p[2].equals("beacons")) return ok(new JSONObject().put("beacons", beacons(p[1])));
            if (p[2].equals("floorplans")) return ok(new JSONObject().put("floorplans", where("floorplans", "location", p[1])));
            if (p[2].equals("required_updates")) return ok(new JSONObject().put("required_updates", requiredUpdates(p[1])));
        }
        if (p[0].equals("beacons") && p.length == 1) return createBeacon(new JSONObject(new String(body, "UTF-8")));
        if (p[0].equals("beacons")) return updateBeacon(p[1], new JSONObject(new String(body, "UTF-8")));
        return error(404, "Unknown request.");
    }

    // -----------------------------------------------------------------------------------------

    static Reply ok(JSONObject json) throws Exception {
        Reply r = new Reply();
        r.body = json.put("error", json.optInt("error", 0)).toString().getBytes("UTF-8");
        return r;
    }

    static Reply error(int code, String message) throws Exception {
        return ok(new JSONObject().put("error", code).put("message", message));
    }

    static Reply image(byte[] png) throws Exception {
        if (png == null) return error(404, "No such image.");
        Reply r = new Reply();
        r.type = "image/png";
        r.body = png;
        return r;
    }

    String user(String cookies) {
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv[0].equals("session") && kv.length == 2) return sessions.get(kv[1].replace("\"", ""));
        }
        return null;
    }

    JSONObject find(String list, String id) {
        JSONArray a = state.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        return null;
    }

    JSONArray where(String list, String key, String value) {
        JSONArray out = new JSONArray();
        JSONArray a = state.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i).optString(key).equals(value)) out.put(a.optJSONObject(i));
        return out;
    }

    List<String> userPartners(String username) {
        List<String> out = new ArrayList<>();
        JSONArray a = find("users", username).optJSONArray("partners");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /** -5001 below the minimum app version, -5000 without app access, 1001 on a wrong password. */
    Reply login(JSONObject body) throws Exception {
        if (compareVersions(body.optString("app_version"), state.optString("min_app_version", "0")) < 0)
            return error(-5001, "This version of the app is out of date.");
        JSONObject user = null;
        JSONArray users = state.optJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString("username").equalsIgnoreCase(body.optString("username"))) user = users.optJSONObject(i);
        if (user == null || !user.optString("password").equals(body.optString("password")))
            return error(1001, "The username or password is incorrect.");
        if (!user.optBoolean("app_access")) return error(-5000, "This account may not use the app.");
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.optString("id"));
        Reply r = ok(new JSONObject().put("user", new JSONObject().put("name", user.optString("name")))
                .put("application", state.optJSONObject("application")));
        r.cookie = "session=" + token + "; Path=/";
        return r;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? parse(x[i]) : 0) - (i < y.length ? parse(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static int parse(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    JSONArray partners(String user) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : userPartners(user)) {
            JSONObject partner = find("partners", id);
            out.put(new JSONObject().put("id", id).put("name", partner.optString("name")));
        }
        return out;
    }

    /** Nearest first, with the distance in miles when the app sends its position; 5002 when none. */
    Reply locations(String partner, Map<String, String> query) throws Exception {
        JSONArray all = where("locations", "partner", partner);
        if (all.length() == 0) return error(5002, "The partner has no location.");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = new JSONObject(all.optJSONObject(i).toString());
            double lat = parseDouble(query.get("latitude")), lon = parseDouble(query.get("longitude"));
            l.put("distance", Double.isNaN(lat) || Double.isNaN(lon) ? "" : String.valueOf(miles(lat, lon, l.optDouble("latitude"), l.optDouble("longitude"))));
            list.add(l);
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(a.optDouble("distance", 0), b.optDouble("distance", 0));
            }
        });
        return ok(new JSONObject().put("locations", new JSONArray(list)));
    }

    static double parseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** A beacon as the app sees it: placement resolved, update flags computed. */
    JSONObject beaconView(JSONObject b) throws Exception {
        JSONObject out = new JSONObject(b.toString());
        JSONObject partner = find("partners", b.optString("partner"));
        out.put("partner", new JSONObject().put("id", b.optString("partner")));
        JSONArray placements = partner == null ? null : partner.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++)
            if (placements.optJSONObject(i).optString("id").equals(b.optString("placement"))) out.put("placement", placements.optJSONObject(i));
        if (!out.has("placement") || out.opt("placement") instanceof String) out.remove("placement");
        out.put("needs_battery_change", b.has("battery") && b.optDouble("battery") < 20);
        JSONObject device = b.optJSONObject("device_configuration_state");
        out.put("needs_config_update", device == null || !device.toString().equals(String.valueOf(b.optJSONObject("server_configuration_state"))));
        return out;
    }

    JSONArray beacons(String location) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = where("beacons", "location", location);
        for (int i = 0; i < a.length(); i++) out.put(beaconView(a.optJSONObject(i)));
        return out;
    }

    JSONArray requiredUpdates(String location) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = beacons(location);
        for (int i = 0; i < a.length(); i++) {
            JSONObject b = a.optJSONObject(i);
            if (b.optBoolean("needs_battery_change") || b.optBoolean("needs_config_update"))
                out.put(new JSONObject().put("beacon", b).put("needs_battery_change", b.optBoolean("needs_battery_change"))
                        .put("needs_config_update", b.optBoolean("needs_config_update")));
        }
        return out;
    }

    /** 1400 when the manufacturer already has a beacon with this serial number. */
    Reply createBeacon(JSONObject body) throws Exception {
        String serial = body.optString("serial_number");
        JSONArray all = state.getJSONArray("beacons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.optString("serial_number").equalsIgnoreCase(serial) && b.optString("model").equalsIgnoreCase(body.optString("model")))
                return error(1400, "A beacon already exists with this serial-number for this manufacturer.");
        }
        JSONObject config = where("configurations", "partner", body.optString("partner_id")).optJSONObject(0);
        JSONObject b = new JSONObject().put("id", "b" + (all.length() + 1)).put("serial_number", serial)
                .put("model", body.optString("model")).put("mac_address", body.optString("mac_address"))
                .put("manufacturer", body.optString("model").startsWith("iBKS") ? "Accent" : "Swirl")
                .put("partner", body.optString("partner_id")).put("location", body.optString("location_id"))
                .put("server_configuration_state", config == null ? new JSONObject() : config.optJSONObject("values"));
        all.put(b);
        return ok(new JSONObject().put("beacon", beaconView(b)));
    }

    /** Placement, floorplan and marker, photos, configuration, battery change, written state. */
    Reply updateBeacon(String id, JSONObject body) throws Exception {
        JSONObject b = find("beacons", id);
        if (b == null) return error(404, "No such beacon.");
        if (body.has("placement_id")) b.put("placement", body.optString("placement_id"));
        if (body.has("location_id")) b.put("location", body.optString("location_id"));
        for (String key : new String[]{"floorplan", "photos", "device_configuration_state"})
            if (body.has(key)) b.put(key, body.opt(key));
        if (body.optBoolean("battery_changed")) b.put("battery", 100);
        JSONObject config = body.optJSONObject("configuration");
        if (config != null) {
            JSONObject server = b.optJSONObject("server_configuration_state");
            if (server == null) b.put("server_configuration_state", server = new JSONObject());
            JSONArray names = config.names();
            for (int i = 0; names != null && i < names.length(); i++) server.put(names.getString(i), config.get(names.getString(i)));
        }
        return ok(new JSONObject().put("beacon", beaconView(b)));
    }

    /** The first part of a multipart/form-data body. */
    Reply upload(byte[] body) throws Exception {
        String text = new String(body, "ISO-8859-1");
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        if (start < 4 || end < start) return error(400, "No file.");
        byte[] png = new byte[end - start];
        System.arraycopy(body, start, png, 0, png.length);
        String id = "i" + (images.size() + 1);
        images.put(id, png);
        return ok(new JSONObject().put("image", new JSONObject().put("id", id).put("path", "images/" + id)));
    }

    /** A plain placeholder: one solid colour at the floorplan's size. */
    static byte[] floorplanImage(JSONObject floorplan) throws Exception {
        if (floorplan == null) return null;
        BufferedImage image = new BufferedImage(floorplan.optInt("width", 800), floorplan.optInt("height", 600), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.decode(floorplan.optString("color", "#B0BEC5")));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
