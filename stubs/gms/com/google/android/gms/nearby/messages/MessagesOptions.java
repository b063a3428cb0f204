/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
  public static class Builder {
    /**
     * Ignores the permissions, unlike Play services, which keeps them.
     */
    public Builder setPermissions(int permissions) {
      return this;
    }

    public MessagesOptions build() {
      return new MessagesOptions();
    }
  }
}
