/*
 * Geofence signal built from a JSON region with a center, a radius in meters and an optional
 * polygon given as a flat latitude/longitude array. containsLocation accepts a point only if it
 * lies within the radius and, when a polygon exists, also inside the polygon by an even-odd ray
 * test. getRange measures from the center to Device's current location. The detection time changes
 * only through setLastDetected.
 */
package com.briveto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Region extends Signal {
  private static class Coordinate {
    public double latitude;
    public double longitude;
  }

  private long lastDetected;
  private android.location.Location center;
  private double radius;
  private Coordinate[] poly;

  public Region(JSONObject region) {
    // The signal id comes from getURN: latitude 52.1, longitude 4.3, radius 100 and id "r1" give
    // "urn:geo:52.10000;4.30000;100.00000;r1".
    super(region, Region.getURN(region));
    this.center = Device.toLocation(
      region.optDouble("latitude", 0),
      region.optDouble("longitude", 0));
    this.radius = region.optDouble("radius", 0);
    JSONArray polygon = region.optJSONArray("polygon");
    if(polygon != null) {
      // Values are read in pairs and integer division drops a trailing unpaired value, so 7
      // numbers give 3 vertices. A non-numeric entry becomes NaN through optDouble.
      int polyCount = polygon.length() / 2;
      poly = new Coordinate[polyCount];
      for (int i = 0; i < polyCount; ++i) {
        poly[i] = new Coordinate();
        poly[i].latitude = polygon.optDouble(i*2+0);
        poly[i].longitude = polygon.optDouble(i*2+1);
      }
    }
  }

  private static String getURN(JSONObject region) {
    return String.format("urn:geo:%.5f;%.5f;%.5f;%s",
      region.optDouble("latitude", 0),
      region.optDouble("longitude", 0),
      region.optDouble("radius", 0),
      region.optString("id", ""));
  }

  @Override
  public int getType() {
    return TYPE_GEOFENCE;
  }

  @Override
  public double getRange() {
    // if unknown device location, return a large distance.
    return Device.getLocation() != null ? center.distanceTo(Device.getLocation()) : Double.MAX_VALUE;
  }

  @Override
  public long getLastDetected() {
    return lastDetected;
  }

  public void setLastDetected(long ts) {
    lastDetected = ts;
  }

  public android.location.Location getCenter() {
    return center;
  }

  public double getRadius() {
    return radius;
  }

  public int getPolyCount() {
    return poly != null ? poly.length : 0;
  }

  public List<double[]> getPolyCoords() {
    List<double[]> coords = new ArrayList<double[]>();
    if(poly != null) {
      for (Coordinate coord : poly)
        coords.add(new double[]{coord.latitude, coord.longitude});
    }
    return coords;
  }

  /**
   * Point-in-polygon test (ray casting).
   */
  private boolean containsLocation_poly(android.location.Location location) {
    boolean c = false;
    // j trails i, so each pass tests the edge from vertex j to vertex i, starting with the edge
    // from the last vertex to the first, which closes the polygon. The half-open latitude test
    // counts a vertex shared by two edges once and skips horizontal edges, so the division never
    // has a zero divisor. Each edge crossed on the ray toward larger longitude flips c, so an odd
    // count means inside.
    for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
      if (((poly[i].latitude <= location.getLatitude() &&
          location.getLatitude() < poly[j].latitude) ||
          (poly[j].latitude <= location.getLatitude() &&
              location.getLatitude() < poly[i].latitude)) &&
          (location.getLongitude() <
              (poly[j].longitude - poly[i].longitude) *
              (location.getLatitude() - poly[i].latitude) /
              (poly[j].latitude - poly[i].latitude) + poly[i].longitude))
        c = !c;
    }
    return c;
  }

  public double distanceFromLocation(android.location.Location location) {
    double distance = center.distanceTo(location);
    // Returns the absolute distance to the circle's edge: with radius 100, a point 130 m from the
    // center and a point 70 m from it both give 30, so inside and outside are not told apart.
    return distance > radius ? distance-radius : radius-distance;
  }

  public boolean containsLocation(android.location.Location location) {
    // A null location is never contained. The polygon test runs only after the point passes the
    // circle test.
    return location != null && center.distanceTo(location) <= radius &&
        (poly == null || containsLocation_poly(location));
  }

  public boolean hasBeacons() {
    return Util.toBoolean(properties.opt("has_beacons"));
  }

  @Override
  public String toString() {
    return String.format("Region: %.4f, %.4f, radius:%.3fm",
        getCenter().getLatitude(), getCenter().getLongitude(), getRadius());
  }

  public Object get(String key) {
    return properties.opt(key);
  }

  public Region copy() {
    // The copy is rebuilt from the same properties, so center, radius and polygon are parsed again
    // and lastDetected starts at 0.
    return new Region(properties);
  }

}
