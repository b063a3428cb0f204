/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.messages.Messages;

public class Nearby {
  public static final Object MESSAGES_API = new Object();
  public static final Messages Messages = new Messages();
}
