/* Stand-in for Google Play services, which cannot run here: only the members the SDK calls. */
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the subscribed listeners with their options; {@link #found} delivers a message to every
 * listener of a connected client whose filter matches it, as the nearby service would.
 */
public class Messages {
  private final Map<MessageListener, SubscribeOptions> listeners = new LinkedHashMap<>();
  private final Map<MessageListener, GoogleApiClient> clients = new LinkedHashMap<>();
  private final List<PendingIntent> intents = new ArrayList<>();

  /**
   * Returns nothing, where Play services returns a PendingResult<Status> that reports whether the
   * subscription took.
   */
  public synchronized void subscribe(GoogleApiClient client, MessageListener listener, SubscribeOptions options) {
    listeners.put(listener, options);
    clients.put(listener, client);
  }

  public synchronized void subscribe(GoogleApiClient client, PendingIntent intent, SubscribeOptions options) {
    intents.add(intent);
  }

  public synchronized void unsubscribe(GoogleApiClient client, MessageListener listener) {
    listeners.remove(listener);
    clients.remove(listener);
  }

  public synchronized void unsubscribe(GoogleApiClient client, PendingIntent intent) {
    intents.remove(intent);
  }

  /** How many PendingIntents are subscribed for background delivery. */
  public synchronized int backgroundSubscriptions() {
    return intents.size();
  }

  /** Background intents carry no messages in this stand-in, so nothing is reported. */
  public void handleIntent(Intent intent, MessageListener listener) {
  }

  public void found(Message message, BleSignal signal) {
    List<MessageListener> matched = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<MessageListener, SubscribeOptions> e : listeners.entrySet())
        if (clients.get(e.getKey()).isConnected() && e.getValue().getFilter().matches(message))
          matched.add(e.getKey());
    }
    for (MessageListener listener : matched) {
      listener.onFound(message);
      listener.onBleSignalChanged(message, signal);
    }
  }
}
