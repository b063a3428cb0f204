/*
 * Builds and refreshes the beacon list behind the advanced screen. updateBeacons merges the
 * location's configured beacons with the active peripherals from BeaconManager, matching them by
 * identifier. Recently seen resolved peripherals with no match are added as numbered "Unknown N"
 * rows when the activity asks for them. The list is then sorted by the activity's flags,
 * committed, filtered, and the position of the strongest beacon is recorded for the row view.
 * willAppear starts monitoring and repeats updateBeacons every 500 ms until stopUpdating cancels
 * it; reset also restarts the Unknown numbering.
 */
package com.briveto.manager.advanced;

import android.content.Context;
import android.widget.ListView;

import com.briveto.Beacon;
import com.briveto.BeaconManager;
import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.data.AdvancedBeacon;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;
import com.briveto.manager.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedBeaconListView extends SWListView<AdvancedBeacon>
{
  // data
  
  private AdvancedActivity mAdvancedActivity;
  /**
   * Maps an identifier() string to its Unknown number so a peripheral keeps the same label across
   * rebuilds; mUnknownIndex is the next number to hand out.
   */
  private Map<String,Integer> mIdentifierToUnknownIndex;
  private int mUnknownIndex;
  private String mFilterString;
  /**
   * Position in the filtered data of the row to highlight as strongest, or -1 when there is none.
   */
  private int maxRSSIPosition;
  
  /**
   * Also acts as the running flag: once it is nulled, a tick already running does not reschedule.
   */
  private Runnable mRunTimer;

  public AdvancedBeaconListView(Context context, ListView listView, SWListRowView<AdvancedBeacon> rowView)
  {
    super(context, listView, rowView);
    
    // The context must be the AdvancedActivity, since sort and visibility flags are read from it.
    mAdvancedActivity = (AdvancedActivity)context;
    
    clearUnknowns();
    
    setSelectionListener(new ListSelectionListener()
    {
      @Override
      public void selectedPositionChanged(int selectedPosition)
      {
        UI.hideKeyboard(mAdvancedActivity);
        mAdvancedActivity.getContinueButton().setVisible(selectedPosition != SWListView.NO_SELECTION, true);
      }
    });
    
    setFilterStrings(new FilterStrings<AdvancedBeacon>()
    {
      @Override
      public String[] get(AdvancedBeacon beacon)
      {
        // Config.Beacon is assignable to Beacon, so the config entry is preferred for search text
        // and the live peripheral is used only for unassigned rows.
        Beacon peripheralBeacon = null;
        
        if (beacon.getBeacons().getConsole() != null){
          peripheralBeacon = beacon.getBeacons().getConsole();
        }
        else{
          peripheralBeacon = beacon.getBeacons().getPeripheral();
        }

        // A search matches on the name, the serial or the fallback identifier.
        return new String[]{beacon.getName(),peripheralBeacon.getSerial(), AdvancedBeaconListView.identifier(peripheralBeacon)};
      }
    });
  }
  
  public AdvancedActivity getAdvancedActivity()
  {
    return mAdvancedActivity;
  }
  
  public void setFilterString(String filterString)
  {
    mFilterString = filterString;
    updateBeacons();
  }
  
  public String getFilterString()
  {
    return mFilterString;
  }
  
  public int getMaxRSSIPosition()
  {
    return maxRSSIPosition;
  }
  
  public void willAppear()
  {
    // Any connected beacon is dropped before scanning starts again.
    BMManager.shared().disconnectBeacon();
    startUpdating();
  }
  
  public void willDisappear()
  {
    stopUpdating();
  }
  
  /**
   * Clears beacons and starts monitoring, fills the list once at once, then schedules a
   * self-repeating 500 ms refresh.
   */
  private void startUpdating()
  {
    // clear beacons
    BMManager.shared().resetBeacons();

    // start monitoring for beacons
    BMManager.shared().startMonitoring();

    // start setting data
    updateBeacons();

    // create run timer
    mRunTimer = new Runnable()
    {
      @Override
      public void run()
      {
        // update beacons
        updateBeacons();
        
        // restart
        if (mRunTimer != null) UI.runAfter(500, mRunTimer);
      }
    };

    // run timer
    UI.runAfter(500, mRunTimer);
  }

  private void stopUpdating()
  {
    // The pending run is cancelled and the field nulled, so a tick already in progress sees null
    // and does not reschedule.
    UI.cancel(mRunTimer);
    mRunTimer = null;

    // stop monitoring for beacons
    BMManager.shared().stopMonitoring();
  }
  
  public void updateBeacons()
  {
    // Read once per rebuild, so a mid-rebuild toggle takes effect on the next one.
    boolean showUnassignedBeacons = mAdvancedActivity.getShowUnassigned();
    
    boolean unassignedBeaconsExist = false;

    // create the new list of beacons
    List<AdvancedBeacon> beacons = new ArrayList<AdvancedBeacon>(50);

    // beaconManager beacons and data
    List<Beacon> beaconManagerPeripherals = BeaconManager.getInstance().getActiveBeacons();
    // A null list from BeaconManager is treated as no beacons heard.
    if (beaconManagerPeripherals == null) beaconManagerPeripherals = new ArrayList<Beacon>(0);

    List<AdvancedBeacon> beaconManagerBeacons = new ArrayList<AdvancedBeacon>(50);
    
    // Every configured beacon gets a row even if it is not heard, so it still shows, greyed, with
    // "--".
    for (Config.Beacon console : BMManager.shared().getLocation().getBeacons())
    {
      AdvancedBeacon beaconData = new AdvancedBeacon();
      beaconData.getBeacons().setConsole(console);
      beaconData.setName(console.getPlacement().getName());
      beaconManagerBeacons.add(beaconData);
      
      beacons.add(beaconData);
    }
	    
    // One time snapshot, so every peripheral is judged against the same instant.
    long NOW = System.currentTimeMillis();
    
	// update beacon manager beacon references and data
    AdvancedBeacon maxRSSIBeacon = null;
	Integer maxRSSI = null;

    for (Beacon peripheral : beaconManagerPeripherals)
    {
      String identifier = peripheral.getIdentifier();
      // A peripheral with no identifier skips matching but can still be listed as unknown.
      if (identifier != null)
      {
        // check for beaconManager beacons
        boolean foundBeaconManagerBeacon = false;
        for (AdvancedBeacon resolvedBeacon : beaconManagerBeacons)
        {
          if (peripheral.getIdentifier().equals(resolvedBeacon.getBeacons().getConsole().getIdentifier()))
          {
            // beaconManager beacon!
            resolvedBeacon.getBeacons().setPeripheral(peripheral);
            foundBeaconManagerBeacon = true;
            
            Integer peripheralRSSI = BMManager.shared().rssiForBeacon(peripheral);
            if (peripheralRSSI != null)
            {
              // Only a strictly higher value wins, so ties keep the first beacon found; for
              // example -60 replaces -70, but a second -60 does not.
              if (maxRSSI == null || maxRSSI.compareTo(peripheralRSSI) < 0)
              {
                maxRSSI = peripheralRSSI;
                maxRSSIBeacon = resolvedBeacon;
              }
            }
            
            // A peripheral attaches to the first config entry with the same identifier only.
            break;
          }
        }

        // already matched to a location beacon, skip
        if (foundBeaconManagerBeacon) continue;
      }

      // list recently detected resolved beacons that are not assigned to this location
      if ((NOW - peripheral.getLastDetected()) < 5000 && BMManager.shared().isBeaconResolved(peripheral))
      {
        // Set even when unknowns are hidden, so the toggle label can appear and offer to show
        // them.
        if (!unassignedBeaconsExist) unassignedBeaconsExist = true;
        if (showUnassignedBeacons)
        {
          AdvancedBeacon unknown = new AdvancedBeacon();
          unknown.getBeacons().setPeripheral(peripheral);
          
          Integer unknownIndex = mIdentifierToUnknownIndex.get(identifier(peripheral));
          if (unknownIndex == null)
          {
            unknownIndex = mUnknownIndex;
            mIdentifierToUnknownIndex.put(identifier(peripheral), unknownIndex);
            mUnknownIndex++;
          }
          // The first new peripheral becomes Unknown 1 and the next Unknown 2; numbers persist
          // until reset clears them.
          String unknownName = String.format("Unknown %d", unknownIndex);
          unknown.setName(unknownName);
          
          beacons.add(unknown);
          
          Integer peripheralRSSI = BMManager.shared().rssiForBeacon(peripheral);
          if (peripheralRSSI != null)
          {
            if (maxRSSI == null || maxRSSI.compareTo(peripheralRSSI) < 0)
            {
              maxRSSI = peripheralRSSI;
              maxRSSIBeacon = unknown;
            }
          }
        }
      }
    }

    // sort by name or by rssi
    final boolean sortedByPlacement = mAdvancedActivity.getSortByPlacement();
    if (sortedByPlacement)
    {
    	Collections.sort(beacons,new Comparator<AdvancedBeacon>()
    	{
    		@Override
    		public int compare(AdvancedBeacon beacon1, AdvancedBeacon beacon2)
    		{
    			// Case-insensitive name order, negated for descending; unknown rows sort among
    			// placements by their "Unknown N" label.
    			int compare = beacon1.getName().compareToIgnoreCase(beacon2.getName());
    			if (!mAdvancedActivity.getSortAscending()) compare *= -1;
    			
    			return compare;
    		}
    	});
    }
    else
    {
      Collections.sort(beacons,new Comparator<AdvancedBeacon>()
      {
        @Override
        public int compare(AdvancedBeacon b1,AdvancedBeacon b2)
        {
          Integer rssi1 = BMManager.shared().rssiForBeacon(b1.getBeacons().getPeripheral());
          Integer rssi2 = BMManager.shared().rssiForBeacon(b2.getBeacons().getPeripheral());
          
          // Unheard beacons count as the lowest signal, so under the descending signal sort -50,
          // -80 and none come out in that order.
          if (rssi1 == null) rssi1 = Integer.MIN_VALUE;
          if (rssi2 == null) rssi2 = Integer.MIN_VALUE;
          
          // compareTo rather than subtraction, which would overflow against MIN_VALUE.
          int compare = rssi1.compareTo(rssi2);
          if (!mAdvancedActivity.getSortAscending()) compare *= -1;
          
          return compare;
        }
      });
    }
    
    // commit beacon array
    getData().clear();
    // The base data is replaced in place before filtering.
    getData().addAll(beacons);
    
    // update unknown beacons visibility
    mAdvancedActivity.setToggleUnassignedVisible(showUnassignedBeacons || unassignedBeaconsExist);
    
    // A final copy so the anonymous callback can read it.
    final AdvancedBeacon fMaxRSSIBeacon = maxRSSIBeacon;
    applyFilter(mFilterString,new FilterCompletion()
    {
      @Override
      public void onFilter()
      {
        // Reset on every filter pass so a stale highlight never survives.
        maxRSSIPosition = -1;
        if (sortedByPlacement)
        {
          if (fMaxRSSIBeacon != null)
          {
        	// indexOf returns -1 when the strongest beacon is filtered out, so no row is
        	// highlighted.
        	maxRSSIPosition = getFilteredData().indexOf(fMaxRSSIBeacon);
          }
        }
        else
        {
          // Row 0 is the strongest here because the activity only requests signal sorting in
          // descending order; it is highlighted only if it actually has a signal.
          if (getFilteredData().size() != 0)
          {
            AdvancedBeacon topBeacon = getFilteredData().get(0);
            if (BMManager.shared().rssiForBeacon(topBeacon.getBeacons().getPeripheral()) != null)
            {
              maxRSSIPosition = 0;
            }
          }
        }
      }
    });
  }
  
  /**
   * Returns the serial, else the "mac_address" value, else the address, else an empty string; the
   * result is never null.
   */
  public static String identifier(Beacon beacon)
  {
    String identifier = beacon.getSerial();
    if (identifier == null || identifier.length() == 0)
    {
      // mac address
      identifier = beacon.getString("mac_address",null);
      
      if (identifier == null || identifier.length() == 0)
      {
        // address
        identifier = beacon.getAddress();
        
        if (identifier == null || identifier.length() == 0)
        {
          identifier = "";
        }
      }
    }
    
    return identifier;
  }
  
  private void clearUnknowns()
  {
    // Unknown numbering starts at 1.
    mUnknownIndex = 1;
    mIdentifierToUnknownIndex = new HashMap<String,Integer>(50);
  }
  
  /**
   * Stops polling and monitoring and restarts the numbering; the current rows stay until the next
   * rebuild.
   */
  public void reset()
  {
    // stop updating
    stopUpdating();
    
    // clear all beacon data
    clearUnknowns();
  }
  
  public AdvancedBeacon selectedBeacon()
  {
    return getSelectedObject();
  }
}
