package com.briveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.stubs.AdvertisingBeacon;
import com.briveto.stubs.Phone;
import com.briveto.stubs.server.StubServer;
import com.example.host.ExampleHost;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's jobs, each joined as a host app does, against the stand-in server and devices. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
  private static final String ACCESS_CODE = "HARBOR-2026";
  private final ExampleHost.Listener host = new ExampleHost.Listener();
  private Application app;
  private StubServer server;
  private Swirl swirl;
  private Phone phone;
  private final List<AdvertisingBeacon> beacons = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    newProcess();
    server = StubServer.seeded().start();
    app = RuntimeEnvironment.getApplication();
    phone = new Phone(app);
  }

  @After
  public void tearDown() {
    for (AdvertisingBeacon b : beacons) b.stop();
    if (swirl != null && (swirl.getStatus() & Swirl.STATUS_PENDING) == 0) swirl.stop();
    server.stop();
  }

  /** A cold start of the host's process: the SDK's process-wide objects begin anew. */
  private static void newProcess() throws Exception {
    for (Class<?> c : new Class<?>[] {Swirl.class, Swirl.Service.class, API.class, Settings.class, Device.class, BackgroundMonitor.class})
      for (Field f : c.getDeclaredFields())
        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
          f.setAccessible(true);
          f.set(null, null);
        }
  }

  private void join(String accessCode) {
    swirl = ExampleHost.join(app, host, server.getHost(), accessCode);
  }

  /** Runs the main looper until the condition holds, for at most seconds of real time. */
  private void await(String what, int seconds, BooleanSupplier condition) {
    long end = System.nanoTime() + seconds * 1_000_000_000L;
    while (System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    fail("timed out waiting for " + what + "; heard " + new ArrayList<>(host.heard));
  }

  private void heard(String line, int seconds) {
    await(line, seconds, () -> host.heard.contains(line));
  }

  @Test
  public void startWithAccessCodeAuthenticatesFetchesSettingsPingsAndStops() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    assertEquals(Swirl.STATUS_RUNNING, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
    // the first ping waits for the first fix after its window (api_ping_window 0 in the seed)
    locate(37.8087, -122.4098);
    await("ping", 10, () -> server.state.devices.size() == 1);
    assertEquals(Arrays.asList("GET mobile/authenticate", "GET mobile/settings"), server.state.requests.subList(0, 2));
    swirl.stop();
    assertEquals(0, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
  }

  /** A fix some seconds after the last one. */
  private void locate(double latitude, double longitude) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    phone.locate(latitude, longitude);
  }

  @Test
  public void locationChangeFetchesRegionsAndReportsEnteredAndExited() throws Exception {
    // r-1's own Eddystone beacons are scanned for only inside it
    byte[] namespace = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    server.state.regions.get("r-1").put("has_beacons", true).put("namespaces", new JSONArray().put("0A0B0C0D0E0F10111213"));
    join(ACCESS_CODE);
    heard("onStarted", 10);
    locate(37.8088, -122.4097);
    heard("onRegionsChanged entered [r-1] exited []", 10);
    AdvertisingBeacon inside = advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:03", namespace, new byte[] {0, 0, 0, 0, 0, 1}, -20));
    await("r-1's beacon looked up", 10, () -> server.state.requests.contains("GET mobile/beacon"));
    inside.stop();
    locate(37.7695, -122.4861);
    heard("onRegionsChanged entered [r-2] exited [r-1]", 10);
    int lookups = Collections.frequency(server.state.requests, "GET mobile/beacon");
    advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:04", namespace, new byte[] {0, 0, 0, 0, 0, 2}, -20));
    long end = System.nanoTime() + 3_000_000_000L;
    await("three seconds", 4, () -> System.nanoTime() > end);
    synchronized (server.state) {
      assertEquals(lookups, Collections.frequency(server.state.requests, "GET mobile/beacon"));
    }
  }

  private AdvertisingBeacon counterBeacon() {
    return advertise(AdvertisingBeacon.iBeacon("00:11:22:33:44:01", "0c900860-7e44-9182-186d-5c49ad933f81", 1, 7, -59));
  }

  private AdvertisingBeacon advertise(AdvertisingBeacon beacon) {
    beacons.add(beacon);
    return beacon.start(-60, 100);
  }

  @Test
  public void advertisingBeaconIsResolvedEnteredAndExitedOnceItStops() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    AdvertisingBeacon beacon = counterBeacon();
    heard("onResolveBeacon b-1 Front counter", 10);
    heard("onChangeNearestBeacon b-1", 10);
    heard("onEnterBeacon b-1", 10);
    beacon.stop();
    heard("onExitBeacon b-1", 15);
    heard("onChangeNearestBeacon none", 5);
  }

  @Test
  public void beaconTheServerDoesNotKnowIsAskedForOnceAndNotReported() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    advertise(AdvertisingBeacon.iBeacon("00:11:22:33:44:09", "0c900860-7e44-9182-186d-5c49ad933f81", 1, 99, -59));
    await("the lookup", 10, () -> server.state.requests.contains("GET mobile/beacon"));
    // thirty more advertisements in range: the failed lookup squelches it
    long end = System.nanoTime() + 3_000_000_000L;
    await("three seconds", 4, () -> System.nanoTime() > end);
    synchronized (server.state) {
      assertEquals(1, Collections.frequency(server.state.requests, "GET mobile/beacon"));
    }
    assertEquals(Arrays.asList("onStarted"), host.heard);
  }

  @Test
  public void placementVisitBeginsDwellsAndEnds() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    AdvertisingBeacon beacon = counterBeacon();
    heard("onBeginVisit loc-1", 10);
    heard("onBeginVisit loc-1:pl-1", 10);
    heard("onDwellVisit loc-1:pl-1", 10);
    beacon.stop();
    heard("onEndVisit loc-1:pl-1", 15);
  }

  @Test
  public void loggedAndStreamedEventsReachTheServer() throws Exception {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    swirl.logEvent("coupon_redeemed", "c-42");
    swirl.streamMessage(new JSONObject().put("order", 17));
    await("events on the server", 10, () -> server.state.events("stream_now").size() == 1);
    assertEquals("c-42", server.state.events("coupon_redeemed").get(0).optString("data"));
    assertEquals(17, new JSONObject(server.state.events("stream_now").get(0).optString("data")).optInt("order"));
  }

  @Test
  public void nearbyMessagesReachTheListener() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    counterBeacon();
    heard("onChangeNearestBeacon b-1", 10);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NearbyManager nearby = new NearbyManager(activity).addEddystoneNamespace("F86410C4C588A9CEC5F1").addNamespaceType("harbor", "greeting");
    swirl.addListener(nearby);
    BleSignal farther = () -> -64;
    byte[] uid = Base64.decode("+GQQxMWIqc7F8QAAAAAAAQ==", Base64.DEFAULT);
    // seen again and again, as the nearby service reports a beacon in range
    BooleanSupplier seen = () -> {
      Nearby.Messages.found(new Message(uid, "__reserved_namespace", "__eddystone_uid"), farther);
      return host.heard.contains("onResolveBeacon b-2 Kiosk");
    };
    await("the Eddystone UID resolved", 10, seen);
    long end = System.nanoTime() + 3_000_000_000L;
    await("three seconds", 4, () -> seen.getAsBoolean() && System.nanoTime() > end);
    assertFalse(host.heard.contains("onChangeNearestBeacon b-2"));
    Nearby.Messages.found(new Message("free".getBytes(), "ostrich", "promo"), farther);
    Nearby.Messages.found(new Message("hello".getBytes(), "harbor", "greeting"), farther);
    heard("onNearbyMessage harbor/greeting hello", 10);
    assertFalse(host.heard.contains("onNearbyMessage ostrich/promo free"));
    // stopped and started again, it subscribes for background delivery again
    int background = Nearby.Messages.backgroundSubscriptions();
    swirl.stop();
    swirl.start(accessCode(ACCESS_CODE));
    await("started again", 10, () -> (swirl.getStatus() & Swirl.STATUS_SWIRL_MASK) == Swirl.STATUS_RUNNING);
    nearby.setActivity(activity);
    assertEquals(background, Nearby.Messages.backgroundSubscriptions());
  }

  @Test
  public void requestsRunSideBySideAndAMalformedUrlFailsOnce() throws Exception {
    List<String> answers = new ArrayList<>();
    HttpClient http = new HttpClient(app, MainLoop.getExecutor(), null);
    String authenticate = "https://" + server.getHost() + "/mobile/authenticate?access_code=" + ACCESS_CODE;
    // a server that takes the connection and never answers
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      for (String url : new String[] {"https://127.0.0.1:" + silent.getLocalPort() + "/", authenticate, "https://api.test:x/"})
        http.makeRequest(url, null, (JSONObject) null, null, new HttpClient.HttpJSONCompletion() {
          @Override
          public void completion(int error, JSONObject response) { answers.add(url + " " + error); }
        });
      await("the authentication answered", 5, () -> answers.contains(authenticate + " 200"));
      assertEquals(Arrays.asList("https://api.test:x/ -1", authenticate + " 200"), answers);
    }
  }

  @Test
  public void startingTheScannerAgainKeepsOneScanCycle() {
    Device.init(app);
    Settings.init(app, Device.getVendorIdentifier());
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    executor.setRemoveOnCancelPolicy(true);
    BeaconScanner scanner = new BeaconScanner();
    scanner.init(app, null, executor);
    scanner.startScanning();
    // a permission or region change while the cycle runs
    scanner.startScanning();
    assertEquals(1, executor.getQueue().size());
    executor.shutdownNow();
  }

  @Test
  public void aSubResourceErrorLeavesTheContentLoaded() throws Exception {
    Settings.init(app, Device.getVendorIdentifier());
    ContentView view = new ContentView(app);
    Completion loaded = new Completion();
    view.loadContent(new Content(app, new JSONObject().put("impression_id", "i-1").put("url", "https://cdn-api.test/menu"), null, false), loaded);
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, "https://cdn-api.test/menu", null);
    WebResourceRequest favicon = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://cdn-api.test/favicon.ico"); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    client.onReceivedHttpError(view, favicon, new WebResourceResponse("image/x-icon", null, 404, "Not Found", null, null));
    client.onPageFinished(view, "https://cdn-api.test/menu");
    assertEquals(0, loaded.getError());
    assertTrue(loaded.isComplete());
  }

  @Test
  public void joiningAKnownWifiNetworkEntersItAndLeavingExits() {
    // a name that isn't ASCII
    phone.connectWifi("02:00:00:aa:bb:01", "Harbor Caf\u00e9");
    join(ACCESS_CODE);
    // the SDK looks at the connection every 15 s
    heard("onEnterWifi w-1 Harbor Caf\u00e9", 20);
    phone.connectWifi(null, null);
    heard("onExitWifi w-1", 20);
  }

  private void joinWithContent(boolean foreground) {
    // a host joins from its running activity (foreground) or from a broadcast (background)
    Context context = foreground ? Robolectric.buildActivity(Activity.class).setup().get() : app;
    swirl = ExampleHost.join(context, host, server.getHost(), ACCESS_CODE);
    heard("onStarted", 10);
    swirl.addListener(new ContentManager(app));
  }

  @Test
  public void swirlContentOfAPlacementVisitOpensContentActivityWithItsHistory() {
    joinWithContent(true);
    counterBeacon();
    heard("onReceiveContentView https://cdn-api.test/menu", 15);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
    ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
    FrameLayout container = activity.findViewById(com.briveto.swirl.R.id.content_container);
    assertEquals("https://cdn-api.test/menu", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    shadowOf(activity).clickMenuItem(com.briveto.swirl.R.id.action_history);
    ListView history = (ListView) container.getChildAt(0);
    View row = history.getAdapter().getView(0, null, history);
    assertEquals("Today's menu", ((TextView) row.findViewById(com.briveto.swirl.R.id.title)).getText().toString());
  }

  @Test
  public void urlContentOpensTheBrowser() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://harbor.example/kiosk"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
    joinWithContent(true);
    advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:02", Base64.decode("+GQQxMWIqc7F8Q==", Base64.DEFAULT), new byte[] {0, 0, 0, 0, 0, 1}, -20));
    heard("onReceiveContentURL https://harbor.example/kiosk", 15);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://harbor.example/kiosk", opened.getDataString());
  }

  @Test
  public void contentInTheBackgroundPostsANotification() {
    joinWithContent(false);
    counterBeacon();
    heard("onReceiveContentView https://cdn-api.test/menu", 15);
    await("notification", 5, () -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Today's menu", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void startFailsOnAnUnreachableHostAWrongCodeNoCodeAndADisabledApplication() {
    swirl = ExampleHost.join(app, host, "offline.test", ACCESS_CODE);
    heard("onError -1", 10);
    swirl.stop();
    swirl.start(accessCode("NOT-A-CODE"));
    heard("onError 401", 10);
    swirl.start(accessCode(""));
    heard("onError -4", 10);
    swirl.start(accessCode("PAUSED-2026"));
    heard("onError -3", 10);
    assertEquals(Swirl.STATUS_ERROR, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
    // another application's code runs on its own settings
    swirl.start(accessCode(ACCESS_CODE));
    heard("onStarted", 10);
  }

  private Bundle accessCode(String code) {
    Bundle options = new Bundle();
    options.putString("api_host", server.getHost());
    options.putString("api_access", code);
    return options;
  }
}
