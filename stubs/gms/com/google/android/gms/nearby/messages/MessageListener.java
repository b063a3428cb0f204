/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
  public void onFound(Message message) {
  }

  public void onBleSignalChanged(Message message, BleSignal bleSignal) {
  }
}
