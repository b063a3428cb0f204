/*
 * Shows the beacons of the current location so the user can search them, sort them by placement
 * name or by signal strength, show or hide unassigned beacons, and pick one to continue.
 * viewDidLoad connects the search field, the sort header and a footer toggle to an
 * AdvancedBeaconListView. That list view reads the sort and show-unassigned flags back through
 * this class's getters each time it rebuilds. Picking a beacon stores it in the shared
 * AdvancedData; a beacon with a location config entry first has its data loaded behind a spinner,
 * and any other beacon moves on at once with null beacon data. Returning to the foreground reloads
 * every beacon from BMManager.
 */
package com.briveto.manager.advanced;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedBeacon;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.AdvancedSettings;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.flows.common.AbstractInstallActivity;
import com.briveto.manager.ui.UI;

public class AdvancedActivity extends AbstractInstallActivity
{
  // static
  
  private static final int COLOR_SORT_UNSELECTED = Color.parseColor("#999999");
  private static final int COLOR_SORT_SELECTED = Color.parseColor("#0096FF");
  
  // view
  
  private EditText mSearchField;
  private TextView mPlacementSortButton;
  private View mPlacementSortTriangle;
  private TextView mPathLossSortButton;
  private TextView mToggleUnassignedLabel;

  private AdvancedBeaconListRowView mRowView;
  private AdvancedBeaconListView mListView;
  
  /**
   * Read by the list view during every rebuild; all three flags start false until viewDidLoad sets
   * them.
   */
  private boolean mShowUnassigned;
  private boolean mSortPlacement;
  private boolean mSortAscending;
  
  @Override
  protected void viewDidLoad()
  {
    super.viewDidLoad();
    
    mSearchField = (EditText)findViewById(R.id.search_field);
    UI.setSearchFieldListener(mSearchField, new UI.SearchFieldListener()
    {
      @Override
      public void searchTextChanged(String text)
      {
        mListView.setFilterString(text);
        // Jumps back to the top so the first match of the new filter is in view.
        mListView.scrollToPosition(0);
      }
    });
    
    // find sort buttons
    mPlacementSortButton = (TextView)findViewById(R.id.sort_placement);
    mPlacementSortTriangle = findViewById(R.id.sort_placement_order);
    mPathLossSortButton = (TextView)findViewById(R.id.sort_rssi);
    // Runs before mListView exists: the flags start false, so the change check passes and the
    // header gets colored, while updateSort's null check skips the list rebuild.
    updateSort(true, true);
    
    // create beacon list view
    mRowView = new AdvancedBeaconListRowView(this, R.layout.listrow_beacons_advanced, 60);
    // The row view gets a minimum height of 60 and no extra text view ids.
    mListView = new AdvancedBeaconListView(this, (ListView)findViewById(R.id.list_view), mRowView);
    
    // create unassigned beacon label
    View listFooter = getLayoutInflater().inflate(R.layout.listfooter_beacons_advanced, null);
    mToggleUnassignedLabel = (TextView)listFooter.findViewById(R.id.listfooter_showunassignedbeacons);
    UI.underlineTextView(mToggleUnassignedLabel);
    // The footer holds the show/hide unassigned label below the beacon rows.
    mListView.getListView().addFooterView(listFooter);
    
    // Unassigned beacons start hidden; the label text must match this before the first rebuild.
    mShowUnassigned = false;
    updateShowUnassignedButton();
    
    addEditText(mSearchField);
  }
  
  @Override
  protected void viewWillAppear()
  {
    super.viewWillAppear();
    
    mListView.willAppear();
  }
  
  @Override
  protected void viewWillDisappear()
  {
    super.viewWillDisappear();
    
    mListView.willDisappear();
  }
  
  @Override
  protected void viewDidEnterForeground()
  {
    super.viewDidEnterForeground();
    
    refresh();
  }
  
  public boolean getShowUnassigned()
  {
    return mShowUnassigned;
  }
  
  public void setToggleUnassignedVisible(boolean visible)
  {
    // INVISIBLE rather than GONE keeps the footer's space, so the list height does not jump as the
    // label comes and goes.
    mToggleUnassignedLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
  
  public void toggleUnassignedClicked(View view)
  {
    mShowUnassigned = !mShowUnassigned;
    updateShowUnassignedButton();
    
    // Rebuilds at once so unknown rows appear or vanish without waiting for the list's 500 ms
    // refresh.
    mListView.updateBeacons();
  }
  
  private void updateShowUnassignedButton()
  {
    if (mShowUnassigned) mToggleUnassignedLabel.setText("Hide Unassigned Beacons");
    else mToggleUnassignedLabel.setText("Show Unassigned Beacons");
  }
  
  @Override
  public void onBackPressed()
  {
    // Back goes through the same path as a quit tap with no view.
    quitClicked(null);
  }
  
  public void mainMenuClicked(View view)
  {
    quit();
  }
  
  public void sortPlacementClicked(View view)
  {
    // A tap while already sorted by placement flips the direction; from signal sort it switches to
    // placement ascending. For example: ascending, tap, descending, tap, ascending.
    updateSort(true, mSortPlacement ? !mSortAscending : true);
  }
  
  public void sortPathLossClicked(View view)
  {
    // Signal sort is always descending, strongest first, so repeated taps change nothing once it
    // is active.
    updateSort(false, false);
  }
  
  public void beaconSelected(final AdvancedBeacon selectedBeacon)
  {
    final AdvancedData advancedData = BMManager.shared().getAdvancedData();
    // Stored before loading so requestFailedTryAgain can retry with the same beacon.
    advancedData.setAdvancedBeacon(selectedBeacon);
    
    // Only beacons matched to a location config entry have data to load; unassigned ones go
    // straight on.
    if (selectedBeacon.getBeacons().getConsole() != null)
    {
      showFullScreenSpinner();
      advancedData.setBeaconSettings(new AdvancedSettings(selectedBeacon));
      
      BMManager.shared().loadDataForBeacon(selectedBeacon.getBeacons().getConsole(), new BMManager.BeaconDataCompletion()
      {
        @Override
        public void run(BeaconData beaconData, int error)
        {
          if (error != 0)
          {
            // On error the spinner is not hidden here and goToNext is not called; a retry comes
            // back through requestFailedTryAgain.
            showRequestFailedAlert(AdvancedActivity.this);
          }
          else
          {
            hideFullScreenSpinner();
            
            advancedData.setBeaconData(beaconData);
            goToNext();
          }
        }
      });
    }
    else
    {
      advancedData.setBeaconData(null);
      goToNext();
    }
  }
  
  @Override
  protected void requestFailedTryAgain()
  {
    restartFullScreenSpinner();
    // Reuses the beacon stored in AdvancedData by the failed attempt, so the retry loads exactly
    // the same entry.
    beaconSelected(BMManager.shared().getAdvancedData().getAdvancedBeacon());
  }
  
  public boolean getSortByPlacement()
  {
    return mSortPlacement;
  }
  
  public boolean getSortAscending()
  {
    return mSortAscending;
  }
  
  private void updateSort(boolean sortPlacement, boolean sortAscending)
  {
    // Skips all work when nothing changed, so no redundant list rebuild.
    if (sortPlacement != mSortPlacement || sortAscending != mSortAscending)
    {
      mSortPlacement = sortPlacement;
      mSortAscending = sortAscending;
      
      // highlight the selected sort
      if (mSortPlacement)
      {
        mPlacementSortButton.setTextColor(COLOR_SORT_SELECTED);
        mPathLossSortButton.setTextColor(COLOR_SORT_UNSELECTED);
        // The triangle points one way for ascending and is turned 180 degrees for descending; it
        // is hidden entirely under signal sort.
        mPlacementSortTriangle.setRotation(mSortAscending ? 0f : 180f);
        mPlacementSortTriangle.setVisibility(View.VISIBLE);
      }
      else
      {
        mPlacementSortButton.setTextColor(COLOR_SORT_UNSELECTED);
        mPathLossSortButton.setTextColor(COLOR_SORT_SELECTED);
        mPlacementSortTriangle.setVisibility(View.GONE);
      }
      
      // The null check covers the first call from viewDidLoad, made before the list view is
      // created.
      if (mListView != null) mListView.updateBeacons();
    }
  }
  
  private void refresh()
  {
    // reset stops polling and restarts the Unknown numbering, so unassigned beacons are renumbered
    // from 1 after the reload.
    mListView.reset();
    showFullScreenSpinner();
    BMManager.shared().reloadBeacons(new BMManager.ErrorCompletion()
    {
      @Override
      public void run(String error, int errorType)
      {
        // Polling restarts whether or not the reload reported an error.
        mListView.willAppear();
        hideFullScreenSpinner();
      }
    });
  }
}
