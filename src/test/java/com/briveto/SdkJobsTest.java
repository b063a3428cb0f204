/*
 * Runs the SDK's jobs end to end under Robolectric. Each test resets the SDK's static state,
 * starts a seeded StubServer and a Phone, and usually joins through ExampleHost as a host app
 * would. It then drives fixes, advertising beacons, Wi-Fi and nearby messages, watching the host
 * listener's heard lines and the server's recorded requests and events. Network work runs on
 * background threads while callbacks arrive on the main looper, so await alternates idling that
 * looper with real sleeps until a condition holds or time runs out. Some tests build single
 * components directly instead of joining.
 */
package com.briveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.DateFormat;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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
  /**
   * The code the seeded server accepts for a running application; the failure test uses other
   * codes to get other answers.
   */
  private static final String ACCESS_CODE = "HARBOR-2026";
  /**
   * Collects every callback as one text line, such as "onEnterBeacon b-1", in arrival order; tests
   * match these lines exactly.
   */
  private final ExampleHost.Listener host = new ExampleHost.Listener();
  private Application app;
  private StubServer server;
  private Swirl swirl;
  private Phone phone;
  private final List<AdvertisingBeacon> beacons = new ArrayList<>();
  /**
   * Saved so that a test which switches the default locale cannot leak it into the next test.
   */
  private final Locale locale = Locale.getDefault();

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
    // Only a Swirl whose status lacks STATUS_PENDING is stopped here.
    if (swirl != null && (swirl.getStatus() & Swirl.STATUS_PENDING) == 0) swirl.stop();
    server.stop();
    Locale.setDefault(locale);
  }

  /** A cold start of the host's process: the SDK's process-wide objects begin anew. */
  private static void newProcess() throws Exception {
    // Clears every static, non-final, reference-typed field of these classes, so singletons and
    // cached state start empty as in a fresh process; primitive fields are skipped because setting
    // them to null throws IllegalArgumentException.
    for (Class<?> c : new Class<?>[] {Swirl.class, Swirl.Service.class, API.class, Settings.class, Device.class, BackgroundMonitor.class, Log.class})
      for (Field f : c.getDeclaredFields())
        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
          f.setAccessible(true);
          f.set(null, null);
        }
  }

  private void join(String accessCode) {
    // Points the SDK at the server's host and port and registers the shared listener, so every
    // callback lands in host.heard.
    swirl = ExampleHost.join(app, host, server.getHost(), accessCode);
  }

  /** Runs the main looper until the condition holds, for at most seconds of real time. */
  private void await(String what, int seconds, BooleanSupplier condition) {
    // Real time bounds the wait, because simulated looper time advances only as far as idleFor
    // pushes it.
    long end = System.nanoTime() + seconds * 1_000_000_000L;
    while (System.nanoTime() < end) {
      // Each pass advances the main looper's clock by 20 ms, running posted callbacks and due
      // timers, and then gives background threads 20 ms of real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
    // The failure message lists everything heard so far, which shows which callback never came.
    fail("timed out waiting for " + what + "; heard " + new ArrayList<>(host.heard));
  }

  private void heard(String line, int seconds) {
    await(line, seconds, () -> host.heard.contains(line));
  }

  @Test
  public void startWithAccessCodeAuthenticatesFetchesSettingsPingsAndStops() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    // The mask keeps only the Swirl status bits; after stop they must all be clear.
    assertEquals(Swirl.STATUS_RUNNING, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
    // the first ping waits for the first fix after its window (api_ping_window 0 in the seed)
    locate(37.8087, -122.4098);
    // A single device record on the server means exactly one ping arrived.
    await("ping", 10, () -> server.state.devices.size() == 1);
    // The first two requests must be authentication and then settings, in that order.
    assertEquals(Arrays.asList("GET mobile/authenticate", "GET mobile/settings"), server.state.requests.subList(0, 2));
    swirl.stop();
    assertEquals(0, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
  }

  /** A fix some seconds after the last one. */
  private void locate(double latitude, double longitude) {
    // Two simulated seconds pass first, so each fix is later than the one before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    phone.locate(latitude, longitude);
  }

  @Test
  public void locationChangeFetchesRegionsAndReportsEnteredAndExited() throws Exception {
    // r-1's own Eddystone beacons are scanned for only inside it
    byte[] namespace = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    // r-1 in the seed gains a namespace whose hex is the ten bytes 10 to 19 above, so the SDK
    // scans for that namespace only while the device is inside r-1.
    server.state.regions.get("r-1").put("has_beacons", true).put("namespaces", new JSONArray().put("0A0B0C0D0E0F10111213"));
    join(ACCESS_CODE);
    heard("onStarted", 10);
    locate(37.8088, -122.4097);
    heard("onRegionsChanged entered [r-1] exited []", 10);
    AdvertisingBeacon inside = advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:03", namespace, new byte[] {0, 0, 0, 0, 0, 1}, -20));
    // A beacon seen inside r-1 leads to a lookup on the server.
    await("r-1's beacon looked up", 10, () -> server.state.requests.contains("GET mobile/beacon"));
    inside.stop();
    locate(37.7695, -122.4861);
    heard("onRegionsChanged entered [r-2] exited [r-1]", 10);
    // The lookup count after leaving r-1; a beacon in the same namespace advertising from now on
    // must not raise it.
    int lookups = Collections.frequency(server.state.requests, "GET mobile/beacon");
    advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:04", namespace, new byte[] {0, 0, 0, 0, 0, 2}, -20));
    long end = System.nanoTime() + 3_000_000_000L;
    // Waits for three real seconds to pass, allowing up to four.
    await("three seconds", 4, () -> System.nanoTime() > end);
    // Holds server.state's monitor while counting, so the request list is read as one snapshot.
    synchronized (server.state) {
      assertEquals(lookups, Collections.frequency(server.state.requests, "GET mobile/beacon"));
    }
  }

  private AdvertisingBeacon counterBeacon() {
    // The seed knows this iBeacon, the UUID with major 1 and minor 7, as b-1 "Front counter".
    return advertise(AdvertisingBeacon.iBeacon("00:11:22:33:44:01", "0c900860-7e44-9182-186d-5c49ad933f81", 1, 7, -59));
  }

  private AdvertisingBeacon advertise(AdvertisingBeacon beacon) {
    // Tracked so that tearDown stops the beacon even when the test fails early.
    beacons.add(beacon);
    return beacon.start(-60, 100);
  }

  @Test
  public void advertisingBeaconIsResolvedEnteredAndExitedOnceItStops() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    AdvertisingBeacon beacon = counterBeacon();
    // For a known beacon, resolution, the nearest-beacon change and enter arrive in this order;
    // after it stops, exit may take up to 15 s and the nearest beacon then becomes none.
    heard("onResolveBeacon b-1 Front counter", 10);
    heard("onChangeNearestBeacon b-1", 10);
    heard("onEnterBeacon b-1", 10);
    beacon.stop();
    heard("onExitBeacon b-1", 15);
    heard("onChangeNearestBeacon none", 5);
  }

  @Test
  public void sightingsAverageAndCollectAndVisitsBeginAfterAnExitWithoutVisit() throws Exception {
    // Only Device and Settings are set up; no Swirl is joined in this test.
    Device.init(app);
    Settings.init(app, Device.getVendorIdentifier());
    long now = System.currentTimeMillis();
    // one sample in the preferred 20 s window, one more in the 30 s maximum window
    Beacon sighted = new Beacon(new BeaconAdvertisement("urn:ibeacon:x;1;7", 0, -70, now - 25000, "00:11:22:33:44:05", null));
    sighted.addAdvertisement(new BeaconAdvertisement("urn:ibeacon:x;1;7", 0, -60, now, "00:11:22:33:44:05", null));
    // Both samples count toward the average: (-70 + -60) / 2 = -65, so the older sample from the
    // wider window is used.
    assertEquals(-65, sighted.getRssi());
    // SecureCast sightings that differ only in their data, a TLM frame (no id), objects without an id
    assertEquals(2, new HashSet<>(Arrays.asList(BeaconAdvertisement.SecureCast(1, 2, 3, -59, "aa", -60, now, "00:11:22:33:44:06"),
        BeaconAdvertisement.SecureCast(1, 2, 3, -59, "bb", -61, now, "00:11:22:33:44:06"), new BeaconAdvertisement())).size());
    // Two SObjects built from empty JSON stay distinct, unlike the two SecureCast sightings above,
    // which differ only in data and collapse into one set entry.
    assertEquals(2, new HashSet<>(Arrays.asList(new SObject(new JSONObject()), new SObject(new JSONObject()))).size());

    EventBus bus = new EventBus();
    // Runnable::run delivers each event on the posting thread, and resume lets queued events flow
    // to the listener.
    bus.addListener(host, Runnable::run);
    bus.resume();
    VisitManager visits = new VisitManager();
    visits.init(app, bus, null);
    BeaconManager manager = new BeaconManager();
    sighted.setProperties(new JSONObject().put("id", "b-1").put("location", new JSONObject().put("id", "loc-1").put("placement", new JSONObject().put("id", "pl-1"))));
    // its exit came after stop() had cleared the visits
    visits.onExitBeacon(manager.new BeaconExitEvent(sighted));
    // The exit changed nothing because no visit was open, so this enter begins a visit for the
    // location and then one for location:placement.
    visits.onEnterBeacon(manager.new BeaconEnterEvent(sighted));
    assertEquals(Arrays.asList("onBeginVisit loc-1", "onBeginVisit loc-1:pl-1"), host.heard);
  }

  @Test
  public void beaconTheServerDoesNotKnowIsAskedForOnceAndNotReported() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    // The seed has no beacon with major 99, so its lookup fails.
    advertise(AdvertisingBeacon.iBeacon("00:11:22:33:44:09", "0c900860-7e44-9182-186d-5c49ad933f81", 1, 99, -59));
    await("the lookup", 10, () -> server.state.requests.contains("GET mobile/beacon"));
    // thirty more advertisements in range: the failed lookup squelches it
    long end = System.nanoTime() + 3_000_000_000L;
    await("three seconds", 4, () -> System.nanoTime() > end);
    synchronized (server.state) {
      // Only one lookup happens in three seconds of continuous advertising.
      assertEquals(1, Collections.frequency(server.state.requests, "GET mobile/beacon"));
    }
    // A beacon the server does not know produces no beacon callbacks at all.
    assertEquals(Arrays.asList("onStarted"), host.heard);
  }

  @Test
  public void placementVisitBeginsDwellsAndEnds() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    AdvertisingBeacon beacon = counterBeacon();
    // The visit begins for the location and then for location:placement, dwell follows, and the
    // visit ends within 15 s after the beacon stops.
    heard("onBeginVisit loc-1", 10);
    heard("onBeginVisit loc-1:pl-1", 10);
    heard("onDwellVisit loc-1:pl-1", 10);
    beacon.stop();
    heard("onEndVisit loc-1:pl-1", 15);
  }

  @Test
  public void loggedAndStreamedEventsReachTheServer() throws Exception {
    Locale.setDefault(Locale.GERMANY); // a device with a decimal comma
    join(ACCESS_CODE);
    heard("onStarted", 10);
    locate(37.8087, -122.4098);
    await("the fix", 10, () -> swirl.getLocation() != null);
    swirl.logEvent("coupon_redeemed", "c-42");
    swirl.streamMessage(new JSONObject().put("order", 17));
    await("events on the server", 10, () -> server.state.events("stream_now").size() == 1);
    JSONObject coupon = server.state.events("coupon_redeemed").get(0);
    assertEquals("c-42", coupon.optString("data"));
    // The latitude keeps a decimal point and five places even under the German locale.
    assertEquals("37.80870", coupon.optString("latitude"));
    // The timestamp must be whole seconds followed by exactly three decimals.
    assertTrue(coupon.optString("timestamp"), coupon.optString("timestamp").matches("\\d+\\.\\d{3}"));
    // The streamed object arrives as a JSON string in the event's data field.
    assertEquals(17, new JSONObject(server.state.events("stream_now").get(0).optString("data")).optInt("order"));
  }

  @Test
  public void messageStreamedWhileTheLastIsInFlightIsSentOnceAfterIt() throws Exception {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    synchronized (server.state) { // the server answers no request meanwhile
      swirl.streamMessage(new JSONObject().put("order", 1));
      // The second message is handed over while the first one is still unanswered.
      Thread.sleep(1500);
      swirl.streamMessage(new JSONObject().put("order", 2));
      Thread.sleep(1500);
    }
    await("two messages on the server", 15, () -> server.state.events("stream_now").size() >= 2);
    List<Integer> orders = new ArrayList<>();
    for (JSONObject e : server.state.events("stream_now"))
      orders.add(new JSONObject(e.optString("data")).optInt("order"));
    // Exactly [1, 2] means the second message went out once, after the first, and was neither
    // merged nor repeated.
    assertEquals(Arrays.asList(1, 2), orders);
  }

  @Test
  public void nearbyMessagesReachTheListener() {
    join(ACCESS_CODE);
    heard("onStarted", 10);
    counterBeacon();
    heard("onChangeNearestBeacon b-1", 10);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Registers an Eddystone namespace and the namespace/type pair harbor/greeting; only messages
    // that match these reach the listener.
    NearbyManager nearby = new NearbyManager(activity).addEddystoneNamespace("F86410C4C588A9CEC5F1").addNamespaceType("harbor", "greeting");
    swirl.addListener(nearby);
    // A signal of -64, which in this test is farther than b-1, so b-2 must never become the
    // nearest beacon.
    BleSignal farther = () -> -64;
    byte[] uid = Base64.decode("+GQQxMWIqc7F8QAAAAAAAQ==", Base64.DEFAULT);
    // seen again and again, as the nearby service reports a beacon in range
    BooleanSupplier seen = () -> {
      // Every evaluation of seen reports the UID once more.
      Nearby.Messages.found(new Message(uid, "__reserved_namespace", "__eddystone_uid"), farther);
      return host.heard.contains("onResolveBeacon b-2 Kiosk");
    };
    await("the Eddystone UID resolved", 10, seen);
    long end = System.nanoTime() + 3_000_000_000L;
    // Keeps reporting for three more seconds before checking that the nearest beacon never changed
    // to b-2.
    await("three seconds", 4, () -> seen.getAsBoolean() && System.nanoTime() > end);
    assertFalse(host.heard.contains("onChangeNearestBeacon b-2"));
    // ostrich/promo was never registered, so it must be dropped.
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
      // Three requests start together: one to the silent socket, one real authentication, and one
      // whose port "x" is malformed.
      for (String url : new String[] {"https://127.0.0.1:" + silent.getLocalPort() + "/", authenticate, "https://api.test:x/"})
        http.makeRequest(url, null, (JSONObject) null, null, new HttpClient.HttpJSONCompletion() {
          @Override
          public void completion(int error, JSONObject response) { answers.add(url + " " + error); }
        });
      await("the authentication answered", 5, () -> answers.contains(authenticate + " 200"));
      // The malformed URL fails first, once, with -1; the authentication then answers 200 while
      // the silent request is still waiting, so requests do not queue behind one another.
      assertEquals(Arrays.asList("https://api.test:x/ -1", authenticate + " 200"), answers);
    }
  }

  @Test
  public void startingTheScannerAgainKeepsOneScanCycle() {
    Device.init(app);
    Settings.init(app, Device.getVendorIdentifier());
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // Cancelled tasks leave the queue at once, so the queue size counts only live scan tasks.
    executor.setRemoveOnCancelPolicy(true);
    BeaconScanner scanner = new BeaconScanner();
    scanner.init(app, null, executor);
    scanner.startScanning();
    // a permission or region change while the cycle runs
    scanner.startScanning();
    // Starting again replaces the running cycle instead of scheduling a second one.
    assertEquals(1, executor.getQueue().size());
    // shutdownNow stops the executor's thread so that it does not outlive the test.
    executor.shutdownNow();
  }

  @Test
  public void aSubResourceErrorLeavesTheContentLoaded() throws Exception {
    Settings.init(app, Device.getVendorIdentifier());
    ContentView view = new ContentView(app);
    Completion loaded = new Completion();
    // Loads content with an impression id and a URL; the completion records how the load ends.
    view.loadContent(new Content(app, new JSONObject().put("impression_id", "i-1").put("url", "https://cdn-api.test/menu"), null, false), loaded);
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, "https://cdn-api.test/menu", null);
    WebResourceRequest favicon = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://cdn-api.test/favicon.ico"); }
      // The request is not for the main frame, so its error concerns a sub-resource.
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
    // A 404 on the favicon must not fail the page load.
    client.onReceivedHttpError(view, favicon, new WebResourceResponse("image/x-icon", null, 404, "Not Found", null, null));
    client.onPageFinished(view, "https://cdn-api.test/menu");
    // Page finish completes the load with error 0 despite the earlier sub-resource error.
    assertEquals(0, loaded.getError());
    assertTrue(loaded.isComplete());
  }

  @Test
  public void joiningAKnownWifiNetworkEntersItAndLeavingExits() {
    // a name that isn't ASCII
    phone.connectWifi("02:00:00:aa:bb:01", "Harbor Caf\u00e9");
    // Joins after the phone is already connected, so the first check sees this network.
    join(ACCESS_CODE);
    // the SDK looks at the connection every 15 s
    heard("onEnterWifi w-1 Harbor Caf\u00e9", 20);
    // A null BSSID and name mean there is no Wi-Fi connection.
    phone.connectWifi(null, null);
    heard("onExitWifi w-1", 20);
  }

  private void joinWithContent(boolean foreground) {
    // a host joins from its running activity (foreground) or from a broadcast (background)
    Context context = foreground ? Robolectric.buildActivity(Activity.class).setup().get() : app;
    swirl = ExampleHost.join(context, host, server.getHost(), ACCESS_CODE);
    heard("onStarted", 10);
    // With ContentManager listening, received content opens an activity in the foreground and
    // posts a notification in the background.
    swirl.addListener(new ContentManager(app));
  }

  @Test
  public void swirlContentOfAPlacementVisitOpensContentActivityWithItsHistory() {
    joinWithContent(true);
    counterBeacon();
    heard("onReceiveContentView https://cdn-api.test/menu", 15);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
    // Builds the activity from the started intent, so it receives the same extras.
    ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();
    FrameLayout container = activity.findViewById(com.briveto.swirl.R.id.content_container);
    assertEquals("https://cdn-api.test/menu", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());
    // The history item replaces the container's child with a ListView; its first row shows the
    // title of the content just received.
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
    // Registers an activity for the VIEW intent so that the intent resolves to a browser.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
    joinWithContent(true);
    // An Eddystone-UID beacon that the seed ties to URL content.
    advertise(AdvertisingBeacon.eddystoneUid("00:11:22:33:44:02", Base64.decode("+GQQxMWIqc7F8Q==", Base64.DEFAULT), new byte[] {0, 0, 0, 0, 0, 1}, -20));
    heard("onReceiveContentURL https://harbor.example/kiosk", 15);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://harbor.example/kiosk", opened.getDataString());
  }

  @Test
  public void contentWithoutUrlSharesAndLogFileAndDatesKeepTheirForm() throws Exception {
    Device.init(app);
    // Custom content without a url yields a share intent with no text extra.
    assertNull(new Content(app, new JSONObject().put("type", "custom"), null, false).getShareIntent().getStringExtra(Intent.EXTRA_TEXT));
    File file = File.createTempFile("sdk", ".log");
    // Log lines go to the temporary file in the form "I/Tag:message".
    Log.redirect(file.getPath());
    Log.i("Test", "one");
    Log.i("Test", "two");
    assertTrue(Files.readAllLines(file.toPath()).containsAll(Arrays.asList("I/Test:one", "I/Test:two")));
    DateFormat utc = Util.formatter("HH", Locale.US, TimeZone.getTimeZone("UTC"));
    // Creating a second formatter with another zone must not change the first one: epoch 0 still
    // formats as "00" in UTC.
    Util.formatter("HH", Locale.US, TimeZone.getTimeZone("GMT+05:00"));
    assertEquals("00", utc.format(new Date(0)));
  }

  @Test
  public void contentInTheBackgroundPostsANotification() {
    joinWithContent(false);
    counterBeacon();
    heard("onReceiveContentView https://cdn-api.test/menu", 15);
    // The wait allows for the notification being posted after the callback.
    await("notification", 5, () -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("Today's menu", posted.extras.getString(Notification.EXTRA_TITLE));
    // In the background no activity is started; the notification is the only delivery.
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void startFailsOnAnUnreachableHostAWrongCodeNoCodeAndADisabledApplication() {
    // offline.test cannot be reached, so the start fails with -1.
    swirl = ExampleHost.join(app, host, "offline.test", ACCESS_CODE);
    heard("onError -1", 10);
    swirl.stop();
    // start with an options Bundle reuses the same Swirl with a new host and code.
    swirl.start(accessCode("NOT-A-CODE"));
    heard("onError 401", 10);
    swirl.start(accessCode(""));
    heard("onError -4", 10);
    swirl.start(accessCode("PAUSED-2026"));
    heard("onError -3", 10);
    // After the paused application's -3, the status reads STATUS_ERROR.
    assertEquals(Swirl.STATUS_ERROR, swirl.getStatus() & Swirl.STATUS_SWIRL_MASK);
    // another application's code runs on its own settings
    swirl.start(accessCode(ACCESS_CODE));
    heard("onStarted", 10);
  }

  private Bundle accessCode(String code) {
    // Start options: api_host points the SDK at the server, and api_access carries the access
    // code.
    Bundle options = new Bundle();
    options.putString("api_host", server.getHost());
    options.putString("api_access", code);
    return options;
  }
}
