package com.briveto;

import org.json.JSONObject;

/**
 * A placement represents a place within a location.
 */
public class Placement extends SObject {

  public Placement(JSONObject info) {
    super(info);
  }

  /**
   * Reads the "overlapping" property through Util.toBoolean.
   */
  public boolean isOverlapping() {
    return Util.toBoolean(properties.opt("overlapping"));
  }

  @Override
  public String toString() {
    // Prints only the placement name; Location.toString embeds it.
    return getName();
  }

}
