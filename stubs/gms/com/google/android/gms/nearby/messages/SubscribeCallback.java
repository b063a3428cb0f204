/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

public abstract class SubscribeCallback {
  public void onExpired() {
  }
}
