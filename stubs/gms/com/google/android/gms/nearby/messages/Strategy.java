/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

public class Strategy {
  /**
   * Carries no settings, unlike Play services' BLE-only strategy.
   */
  public static final Strategy BLE_ONLY = new Strategy();
}
