/*
 * Joins a host app to the SDK and records every callback it gets. join() puts the API host and
 * access code into an options Bundle and registers the listener before starting the instance, so
 * callbacks raised during start reach it. Listener turns each callback into one text line,
 * printing it and appending it to heard, which callers can inspect afterwards. Beacon, region and
 * visit details are reduced to their identifiers, so each line depends only on what the SDK
 * reports.
 */
package com.example.host;

import android.content.Context;
import android.os.Bundle;

import com.briveto.BeaconManager;
import com.briveto.Beacon;
import com.briveto.Completion;
import com.briveto.Content;
import com.briveto.ContentManager;
import com.briveto.NearbyManager;
import com.briveto.Region;
import com.briveto.RegionManager;
import com.briveto.Swirl;
import com.briveto.SwirlListener;
import com.briveto.Visit;
import com.briveto.VisitManager;
import com.briveto.WifiInfo;
import com.briveto.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The README's example: a host app joins the SDK and prints what its listener gets. */
public class ExampleHost {

  public static Swirl join(Context context, Listener listener, String apiHost, String accessCode) {
    Bundle options = new Bundle();
    options.putString("api_host", apiHost);
    options.putString("api_access", accessCode);
    Swirl swirl = Swirl.getInstance(context);
    // The listener is added before start so that onStarted and any early errors are not missed.
    swirl.addListener(listener);
    swirl.start(options);
    return swirl;
  }

  /** Prints each callback as one line and keeps the lines. */
  public static class Listener extends SwirlListener {
    /**
     * Synchronized because callbacks may add lines on another thread than the one reading them;
     * single adds and reads are locked, but iterating still needs a synchronized block on the
     * list.
     */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    void print(String line) {
      System.out.println("host: " + line);
      heard.add(line);
    }

    /**
     * The TreeSet sorts the identifiers, so a line is the same whatever order the set iterates in;
     * for example, regions b and a print as [a, b].
     */
    static String ids(Set<Region> regions) {
      Set<String> ids = new TreeSet<>();
      for (Region r : regions) ids.add(r.getIdentifier());
      return ids.toString();
    }

    /**
     * A null beacon prints as "none", for example when onChangeNearestBeacon reports that no
     * beacon is nearest.
     */
    static String id(Beacon b) { return b == null ? "none" : b.getIdentifier(); }

    @Override protected void onStarted() { print("onStarted"); }
    @Override protected void onError(int error) { print("onError " + error); }
    @Override protected void onResolveBeacon(BeaconManager m, Beacon b) { print("onResolveBeacon " + id(b) + " " + b.getName()); }
    @Override protected void onEnterBeacon(BeaconManager m, Beacon b) { print("onEnterBeacon " + id(b)); }
    @Override protected void onExitBeacon(BeaconManager m, Beacon b) { print("onExitBeacon " + id(b)); }
    @Override protected void onChangeNearestBeacon(BeaconManager m, Beacon b) { print("onChangeNearestBeacon " + id(b)); }
    @Override protected void onEnterWifi(WifiManager m, WifiInfo w) { print("onEnterWifi " + w.getIdentifier() + " " + w.getName()); }
    @Override protected void onExitWifi(WifiManager m, WifiInfo w) { print("onExitWifi " + w.getIdentifier()); }
    @Override protected void onRegionsChanged(RegionManager m, Set<Region> in, Set<Region> out) { print("onRegionsChanged entered " + ids(in) + " exited " + ids(out)); }
    @Override protected void onBeginVisit(VisitManager m, Visit v) { print("onBeginVisit " + v.getLocation().getIdentifier()); }
    @Override protected void onDwellVisit(VisitManager m, Visit v) { print("onDwellVisit " + v.getLocation().getIdentifier()); }
    @Override protected void onEndVisit(VisitManager m, Visit v) { print("onEndVisit " + v.getLocation().getIdentifier()); }
    @Override protected void onReceiveContentURL(ContentManager m, Content c) { print("onReceiveContentURL " + c.getURL()); }
    @Override protected void onReceiveContentView(ContentManager m, Content c) { print("onReceiveContentView " + c.getURL()); }
    /**
     * The callback completes at once with code 0 and the same content it received.
     */
    @Override protected void onReceiveContentCustom(ContentManager m, Content c, Completion done) { print("onReceiveContentCustom " + c.getURL()); done.complete(0, c); }
    /**
     * The content bytes are turned into text with the platform's default charset.
     */
    @Override protected void onNearbyMessage(NearbyManager m, String ns, String type, byte[] content, int rssi) { print("onNearbyMessage " + ns + "/" + type + " " + new String(content)); }
  }
}
