/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

/** Answers with ad tracking limited and no advertising id. */
public class AdvertisingIdClient {
  public static class Info {
    public String getId() {
      return null;
    }

    public boolean isLimitAdTrackingEnabled() {
      return true;
    }
  }

  /**
   * Unlike Play services, this does not throw on the main thread.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    return new Info();
  }
}
