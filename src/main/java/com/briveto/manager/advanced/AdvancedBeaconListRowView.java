/*
 * Fills and colors one row of the beacon list. load writes the placement name, the config serial
 * (or a fallback identifier for an unassigned beacon) and the live signal strength, or "--" when
 * there is none. deselect recolors the row: the position the list view marks as strongest is
 * highlighted green, and other rows are dark or grey depending on whether they are both heard and
 * assigned. canSelect hands the tapped beacon straight to the activity and never lets the row stay
 * selected.
 */
package com.briveto.manager.advanced;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.briveto.Beacon;
import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedBeacon;
import com.briveto.manager.ui.SWListRowView;

import java.util.List;

public class AdvancedBeaconListRowView extends SWListRowView<AdvancedBeacon>
{
  // static

  private static final int COLOR_BG_SELECTED = Color.parseColor("#D5EBD5");

  private static final int COLOR_PLACEMENT = Color.BLACK;
  private static final int COLOR_SERIAL = Color.parseColor("#555555");
  private static final int COLOR_RSSI = COLOR_SERIAL;

  private static final int COLOR_PLACEMENT_DISABLED = Color.parseColor("#AAAAAA");
  private static final int COLOR_SERIAL_DISABLED = Color.parseColor("#AAAAAA");
  private static final int COLOR_RSSI_DISABLED = Color.parseColor("#AAAAAA");

  private static final int COLOR_PLACEMENT_SELECTED = Color.parseColor("#33CC33");
  private static final int COLOR_SERIAL_SELECTED = Color.parseColor("#555555");
  private static final int COLOR_RSSI_SELECTED = Color.parseColor("#33CC33");

  /**
   * The extra text view ids pass through to the base class; the activity passes none.
   */
  public AdvancedBeaconListRowView(Context context, int rowLayout, int minHeight, int... textViewIds)
  {
    super(context, rowLayout, minHeight, textViewIds);
  }

  @Override
  protected void load(AdvancedBeacon beacon, View row, int rowIndex)
  {
    // The name is either the placement name or an "Unknown N" label assigned by the list view.
    setText(row,R.id.beacon_placement,beacon.getName());
    
    final Beacon peripheral = beacon.getBeacons().getPeripheral();
    final Config.Beacon console = beacon.getBeacons().getConsole();
    
    if (console != null)
    {
      setText(row,R.id.beacon_serial,console.getSerial());
    }
    else
    {
      // Unassigned beacons have no config serial, so the identifier fallback chain of serial, mac
      // address and address is shown instead.
      setText(row,R.id.beacon_serial,AdvancedBeaconListView.identifier(peripheral));
    }
    
    // Looked up live on every load; null means the beacon is not currently heard.
    Integer rssi = BMManager.shared().rssiForBeacon(peripheral);
    if (rssi != null) setText(row,R.id.beacon_rssi,rssi.toString());
    else setText(row,R.id.beacon_rssi,"--");
  }

  @Override
  protected void deselect(View row, int rowIndex)
  {
    // The base styling is applied first and then overridden below.
    super.deselect(row, rowIndex);

    AdvancedBeaconListView listView = (AdvancedBeaconListView)getListView();
    
    // rowIndex is a position in the filtered data, the same list maxRSSIPosition refers to; -1
    // matches no row.
    if (rowIndex == listView.getMaxRSSIPosition())
    {
      row.findViewById(R.id.listrow_content).setBackgroundColor(COLOR_BG_SELECTED);
      getTextView(row,R.id.beacon_placement).setTextColor(COLOR_PLACEMENT_SELECTED);
      getTextView(row,R.id.beacon_serial).setTextColor(COLOR_SERIAL_SELECTED);
      getTextView(row,R.id.beacon_rssi).setTextColor(COLOR_RSSI_SELECTED);
    }
    else
    {
      List<AdvancedBeacon> beaconData = listView.getFilteredData();
      // Uses the filtered list, because row positions follow what is on screen, not the full data.
      AdvancedBeacon beacon = beaconData.get(rowIndex);
      Integer rssi = BMManager.shared().rssiForBeacon(beacon.getBeacons().getPeripheral());
      
      // Rows are grey when the beacon has no signal or has no location config entry.
      if (rssi != null && beacon.getBeacons().getConsole() != null)
      {
        getTextView(row,R.id.beacon_placement).setTextColor(COLOR_PLACEMENT);
        getTextView(row,R.id.beacon_serial).setTextColor(COLOR_SERIAL);
        getTextView(row,R.id.beacon_rssi).setTextColor(COLOR_RSSI);
      }
      else
      {
        getTextView(row,R.id.beacon_placement).setTextColor(COLOR_PLACEMENT_DISABLED);
        getTextView(row,R.id.beacon_serial).setTextColor(COLOR_SERIAL_DISABLED);
        getTextView(row,R.id.beacon_rssi).setTextColor(COLOR_RSSI_DISABLED);
      }
    }
  }
  
  @Override
  protected boolean canSelect(View row, int rowIndex)
  {
    // Rows never report themselves selectable: the list is rebuilt every 500 ms, so a tap goes on
    // with its beacon at once.
    AdvancedBeaconListView listView = (AdvancedBeaconListView)getListView();
    // The beacon is taken from the filtered data at tap time, so it is whatever currently sits at
    // that position.
    listView.getAdvancedActivity().beaconSelected(listView.getFilteredData().get(rowIndex));
    return false;
  }
}
