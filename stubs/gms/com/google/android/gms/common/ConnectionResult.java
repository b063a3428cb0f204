/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.common;

public class ConnectionResult {
  private final int errorCode;

  public ConnectionResult(int errorCode) {
    this.errorCode = errorCode;
  }

  @Override
  public String toString() {
    return "ConnectionResult{errorCode=" + errorCode + "}";
  }
}
