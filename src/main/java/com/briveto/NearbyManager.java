/*
 * Subscribes to Google Nearby Messages over BLE and turns what it receives into EventBus posts.
 * Eddystone UID payloads and "swirl" JSON become BeaconAdvertisement events, and every other
 * message becomes a NearbyMessage. init must supply the context, bus and executor before start.
 * start sets the started flag and calls setActivity, which connects a new GoogleApiClient when
 * location permission is granted; onConnected then subscribes a foreground listener and a
 * broadcast PendingIntent. onIntent passes received intents to Nearby so the background listener
 * can handle them, and stop unsubscribes, disconnects and clears the state.
 */
package com.briveto;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class NearbyManager extends Manager implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

  // MessageType for Swirl
  public static final String MESSAGE_TYPE_SWIRL = "swirl";

  /**
   * Wraps a message that is neither Eddystone UID nor Swirl type. The timestamp is receipt time,
   * and rssi is 0 when unknown.
   */
  public class NearbyMessage {
    /**
     * Lets event subscribers reach the manager that produced the message.
     */
    public NearbyManager manager = NearbyManager.this;

    public NearbyMessage(Message m, int rssi) {
      namespace = m.getNamespace();
      type = m.getType();
      content = m.getContent();
      timestamp = System.currentTimeMillis();
      this.rssi = rssi;
    }

    public String namespace;
    public String type;
    public byte[] content;
    public long timestamp;
    public int rssi;
  }

  /**
   * Holds the most recently constructed manager; getInstance returns null until a manager has been
   * constructed.
   */
  private static NearbyManager INSTANCE = null;

  private Context context;
  private EventBus events;
  private ScheduledExecutorService executor;

  private boolean started = false;
  private Activity activity = null;
  private GoogleApiClient apiClient = null;
  private MessageListener messageListener = null;
  private MessageListener backgroundListener = null;
  private PendingIntent backgroundIntent = null;
  private MessageFilter.Builder filterBuilder;

  public NearbyManager(Activity activity) {
    this.activity = activity;
    // The starting filter matches this app's own message types. addEddystoneNamespace and
    // addNamespaceType extend it and setFilter replaces it. Changes take effect at the next
    // subscribe, because getSubscribeOptions builds the filter at that point.
    this.filterBuilder = new MessageFilter.Builder().includeAllMyTypes();
    INSTANCE = this;
  }

  public static NearbyManager getInstance() { return INSTANCE; }

  @Override
  public void init(Context ctx, EventBus bus, ScheduledExecutorService executor) {
    this.events = bus;
    this.context = ctx;
    this.executor = executor;
  }

  private void logMessage(Message message) {
    // Eddystone payloads are binary, so they are logged in hex; other payloads are decoded as text
    // with the default charset.
    if(message.getType().startsWith("__eddystone")) {
      Log.i(this, "namespace=" + message.getNamespace() + ", type=" + message.getType() + ", content=" + Util.toHexString(message.getContent()));
    } else {
      Log.i(this, "namespace=" + message.getNamespace() + ", type=" + message.getType() + ", content=" + new String(message.getContent()));
    }
  }

  private void handleNearbyMessage(Message message, int rssi) {
    try {
      logMessage(message);
      if (message.getType().equals("__eddystone_uid")) {
        // A 16-byte Eddystone UID is a 10-byte namespace plus a 6-byte instance. Copying it at
        // offset 2 of a 20-byte buffer places it where an Eddystone-UID frame carries it, after
        // two leading bytes that stay zero. UID payloads of any other length are dropped without a
        // post.
        if(message.getContent().length == 16) { // namespace + instance id
          byte[] packet = new byte[20];
          System.arraycopy(message.getContent(), 0, packet, 2, message.getContent().length);
          events.post(BeaconAdvertisement.Eddystone(packet, rssi, System.currentTimeMillis(), null));
        }
      } else if (message.getType().equals(MESSAGE_TYPE_SWIRL)) {
        JSONObject info = Util.tryJSON(new String(message.getContent()));
        // The swirl payload must parse as JSON and carry an "id"; if not, nothing is posted.
        if (info != null && info.optString("id", null) != null) {
          events.post(new BeaconAdvertisement(info.optString("id"), 0, rssi, System.currentTimeMillis(), null, null));
        }
      } else {
        events.post(new NearbyMessage(message, rssi));
      }
    } catch(Throwable ex) {
      Log.e(this, Log.getStackTraceString(ex));
    }
  }

  private MessageListener getMessageListener() {
    if (messageListener == null) {
      messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
          // onFound carries no signal strength, so 0 marks the RSSI as unknown.
          handleNearbyMessage(message, 0);
        }
        @Override
        public void onBleSignalChanged(Message message, BleSignal bleSignal) {
          handleNearbyMessage(message, bleSignal.getRssi());
        }
      };
    }
    return messageListener;
  }

  /**
   * This listener only implements onFound, so messages delivered through the background intent
   * always carry RSSI 0.
   */
  private MessageListener getBackgroundListener() {
    if (backgroundListener == null) {
      backgroundListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
          handleNearbyMessage(message, 0);
        }
      };
    }
    return backgroundListener;
  }

  public NearbyManager addEddystoneNamespace(String namespace) {
    filterBuilder.includeEddystoneUids(namespace, null);
    return this;
  }

  public NearbyManager addNamespaceType(String ns, String type) {
    filterBuilder.includeNamespacedType(ns, type);
    return this;
  }

  public NearbyManager setFilter(MessageFilter.Builder filterBuilder) {
    this.filterBuilder = filterBuilder;
    return this;
  }

  public void setActivity(Activity activity) {
    // The client is rebuilt only when the activity changes or no client exists yet. Before start,
    // or with a null activity, the call just stores the activity.
    if(this.activity != activity || apiClient == null) {
      this.activity = activity;
      if(started && activity != null) {
        try {
          // Without ACCESS_FINE_LOCATION no client is built, so nothing subscribes and no error is
          // reported.
          if(Util.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The old client is disconnected before it is replaced, so only one connection holds
            // the subscriptions.
            if (apiClient != null)
              apiClient.disconnect();
            apiClient = new GoogleApiClient.Builder(activity)
              .addApi(Nearby.MESSAGES_API, new MessagesOptions.Builder()
                  .setPermissions(2) // BLE
                  .build())
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();
            apiClient.connect();
          }
        } catch (Throwable ex) {
          Log.e(this, Log.getStackTraceString(ex));
        }
      }
    }
  }

  @EventBus.Subscribe
  public void onIntent(Intent intent) {
    // Nearby takes the messages out of the broadcast intent and passes them to the background
    // listener's callbacks.
    Nearby.Messages.handleIntent(intent, getBackgroundListener());
  }

  private SubscribeCallback getSubscribeCallback() {
    return new SubscribeCallback() {
      @Override
      public void onExpired() {
        super.onExpired();
        Log.d(this, "subscribe expired...");
      }
    };
  }

  /**
   * These options are built fresh for every subscribe call, so each subscription uses the filter
   * as it stands at connection time.
   */
  private SubscribeOptions getSubscribeOptions() {
    return new SubscribeOptions.Builder()
      .setStrategy(Strategy.BLE_ONLY)
      .setCallback(getSubscribeCallback())
      .setFilter(filterBuilder.build())
      .build();
  }

  /**
   * With request code 0 and FLAG_UPDATE_CURRENT, repeated calls give back the same broadcast
   * PendingIntent to Swirl.Receiver. The result is also stored in backgroundIntent so that stop
   * can unsubscribe it.
   */
  private PendingIntent getBackgroundIntent() {
    return backgroundIntent =
      PendingIntent.getBroadcast(context,
          0,
          new Intent(context, Swirl.Receiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public void onConnected(Bundle opts) {
    Log.i(this, "onConnected: " + opts);
    // The foreground listener is subscribed again on every connection, including a new client
    // built by setActivity.
    Nearby.Messages.subscribe(apiClient, getMessageListener(), getSubscribeOptions());
    // Only the first connection after a start subscribes the background intent; stop clears
    // backgroundIntent when it unsubscribes it.
    if(backgroundIntent == null)
      Nearby.Messages.subscribe(apiClient, getBackgroundIntent(), getSubscribeOptions());
  }

  @Override
  public void onConnectionSuspended(int code) {
    // Suspension and failure are only logged; this class makes no attempt to reconnect.
    Log.w(this, "onConnectionSuspended: " + code);
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    Log.w(this, "onConnectionFailed: " + result);
  }

  @Override
  public void start() {
    Log.i(this, "started");
    started = true;
    // This reuses the stored activity. After stop, which clears it, no client is built until
    // setActivity is called with a non-null activity.
    setActivity(activity);
  }

  @Override
  public void stop() {
    // only unsubscribe while the client is still connected
    if(apiClient != null && apiClient.isConnected()) {
      Nearby.Messages.unsubscribe(apiClient, backgroundIntent);
      // Clearing the intent makes the next onConnected subscribe the background intent again.
      backgroundIntent = null;
      Nearby.Messages.unsubscribe(apiClient, getMessageListener());
      apiClient.disconnect();
    }
    // These fields are reset whether or not the client was connected.
    activity = null;
    started = false;
    apiClient = null;
    Log.i(this, "stopped");
  }

}
