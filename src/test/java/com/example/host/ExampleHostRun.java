/*
 * Runs the example host end to end under Robolectric, with a seeded server and an iBeacon heard at
 * -60 every 100 ms. After joining, it feeds one location fix, lets the beacon be heard, silences
 * it, then stops the SDK and prints what the server recorded. idle() keeps the main looper's clock
 * in step with real time, because the beacon posts from a real-time thread onto that looper.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.briveto.Swirl;
import com.briveto.stubs.AdvertisingBeacon;
import com.briveto.stubs.Phone;
import com.briveto.stubs.server.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's run: the example host on a stand-in phone, against the stand-in server, near a
 * stand-in beacon that is switched off after a while. Run it alone (-Dtest=ExampleHostRun).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {
  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Phone phone = new Phone(app);
    StubServer server = StubServer.seeded().start();
    AdvertisingBeacon beacon = AdvertisingBeacon.iBeacon("00:11:22:33:44:01", "0c900860-7e44-9182-186d-5c49ad933f81", 1, 7, -59).start(-60, 100);

    ExampleHost.Listener listener = new ExampleHost.Listener();
    Swirl swirl = ExampleHost.join(app, listener, server.getHost(), "HARBOR-2026");
    swirl.logEvent("example_started", "README");
    // a fix reaches the SDK once it has started and asked for location updates
    for (int i = 0; i < 10 && !listener.heard.contains("onStarted"); i++)
      idle(1);
    // Sent after at most ten one-second idles, even if onStarted never arrived.
    phone.locate(37.8087, -122.4098);
    idle(6);
    beacon.stop();
    idle(6);
    swirl.stop();
    System.out.println("server: events logged " + server.state.events.size() + ", devices " + server.state.devices.keySet());
    server.stop();
  }

  /** Lets the app run for some seconds, its clock in step. */
  private static void idle(int seconds) throws InterruptedException {
    // Ten 100 ms steps per second: idle(6) moves the looper on 6 s over about 6 s of wall time.
    for (int i = 0; i < seconds * 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }
}
