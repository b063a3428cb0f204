/*
 * Wraps a location JSON record, read through SObject's properties, together with a Signal
 * reference and, when present and asked for, the nested "placement" object. getIdentifier joins
 * the location id with the placement id whenever a placement was kept. getLocation rebuilds a
 * Location from the same properties with placement parsing turned off, so the result reports only
 * the location part.
 */
package com.briveto;

import org.json.JSONObject;

public class Location extends SObject {

  private Signal signal;
  private Placement placement;

  /**
   * When namedPlacement is false the placement stays null even if the JSON holds one; getLocation
   * depends on this to drop the placement part.
   */
  Location(JSONObject location, Signal signal, boolean namedPlacement) {
    super(location);
    this.signal = signal;
    if (namedPlacement) {
      // keep the nested placement object, if present
      if (location.optJSONObject("placement") != null)
        placement = new Placement(location.optJSONObject("placement"));
    }
  }

  Location(JSONObject location, Signal signal) {
    this(location, signal, true);
  }

  private String locationIdentifier() {
    return properties.optString("id", null);
  }

  @Override
  public String getIdentifier() {
    // For example, location id "L1" with placement id "P2" gives "L1:P2", and without a placement
    // it gives just "L1".
    return placement != null ? locationIdentifier()+":"+placement.getIdentifier() : locationIdentifier();
  }

  /** Get a clone of this Location object without the Placement part **/
  public Location getLocation() {
    return new Location(properties, signal, false);
  }

  /** Get the internal Placement object, if any **/
  public Placement getPlacement() {
    return placement;
  }

  /** Get the internal Signal notifier for this Location. **/
  public Signal getSignal() {
    return signal;
  }

  public String getTimezone() {
    return getString("timezone");
  }

  public String getExternalIdentifier() {
    return getString("external_id");
  }

  public JSONObject getAddress() {
    return properties.optJSONObject("address");
  }

  public double getLatitude() {
    return getDouble("latitude", 0.0);
  }

  public double getLongitude() {
    return getDouble("longitude", 0.0);
  }

  public boolean streamEvents() {
    return properties.optBoolean("stream_events", false);
  }

  @Override
  public String toString() {
    // Newlines in the description become ", ", and a nonempty description is appended on its own
    // line in parentheses: "a\nb" becomes "\n(a, b)", while an empty one adds nothing.
    String info = properties.optString("description", "").replaceAll("\n", ", ");
    if(info.length() > 0)
      info = String.format("\n(%s)", info);
    return placement != null ? String.format("Location: %s, %s%s", getName(), placement.toString(), info) :
      String.format("Location: %s%s", getName(), info);
  }

}
