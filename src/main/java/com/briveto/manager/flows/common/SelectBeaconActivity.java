/*
 * Lists beacons for the user to pick one, and how the list is built depends on the manager's mode.
 * In MAINTAIN mode the rows come from the manager's required updates, with each update keyed by
 * its console beacon's identifier, and a footer toggle can add the location's other beacons. In
 * MODIFY mode the rows are all of the location's beacons. loadData rebuilds the list when the
 * screen appears and after a foreground reload. The search text filters rows by placement name and
 * serial, a selection shows the continue button, and continue loads data for the chosen beacon
 * through the manager before calling goToNext.
 */
package com.briveto.manager.flows.common;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.Config.Beacon;
import com.briveto.manager.BMManager;
import com.briveto.manager.BMManager.BMMode;
import com.briveto.manager.BMManager.BeaconDataCompletion;
import com.briveto.manager.BMManager.ErrorCompletion;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;
import com.briveto.manager.ui.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBeaconActivity extends AbstractInstallActivity {

    /**
     * Texts for the detail label of MAINTAIN rows; STR_STATUS_OK is used for beacons that have no
     * required update.
     */
    private static final String STR_REPLACE_BATTERIES = "Replace Batteries";
    private static final String STR_UPDATE_BEACON = "Update Beacon";
    private static final String STR_STATUS_OK = "Status: OK\nTap to Replace Batteries";

    private EditText mSearchField;

    private SWListView<Beacon> mListView;
    private SWListRowView<Beacon> mRowView;

    // maintain only
    private Map<String, RequiredUpdate> mBeaconToRequiredUpdate;

    // maintain only
    private TextView mToggleAllBeaconsLabel;
    /**
     * Read by loadData: when false, MAINTAIN mode lists only beacons with a required update.
     * toggleShowAllClicked flips it, and viewDidLoad starts it at false.
     */
    private boolean mShowAllBeacons;

    ///////////////////////////////////////////////////////////////////
    // lifecycle
    ///////////////////////////////////////////////////////////////////

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        mSearchField = (EditText) findViewById(R.id.search_field);
        // Each change of the query refilters the list, hides the continue button and scrolls back
        // to the top.
        UI.setSearchFieldListener(mSearchField, new UI.SearchFieldListener() {
            @Override
            public void searchTextChanged(String query) {
                mListView.applyFilter(query);
                getContinueButton().setVisible(false, true);
                mListView.scrollToPosition(0);
            }
        });

        // A row view is built only for MODIFY and MAINTAIN; MODIFY rows show the placement name
        // and the serial, e.g. serial 1234 becomes "ID# 1234".
        if (BMManager.shared().getMode() == BMMode.MODIFY) {
            mRowView = new SWListRowView<Beacon>(SelectBeaconActivity.this, R.layout.listrow_default, 60, R.id.listrow_label, R.id.listrow_detailLabel) {
                @Override
                protected void load(Beacon beacon, View view, int position) {
                    setText(view, R.id.listrow_label, beacon.getPlacement().getName());
                    setText(view, R.id.listrow_detailLabel, String.format("ID# %s", beacon.getSerial()));
                }
            };
        }
        else if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            mRowView = new SWListRowView<Beacon>(SelectBeaconActivity.this, R.layout.listrow_beacons_maintain, 60, R.id.beacon_placement, R.id.beacon_serial, R.id.beacon_detail) {
                @Override
                protected void load(Beacon beacon, View view, int position) {
                    setText(view, R.id.beacon_placement, beacon.getPlacement().getName());
                    setText(view, R.id.beacon_serial, beacon.getSerial());

                    // The map is filled in loadData; a beacon added by the show-all toggle has no
                    // entry and is shown as OK.
                    RequiredUpdate update = mBeaconToRequiredUpdate.get(beacon.getIdentifier());
                    if (update == null) {
                        setText(view, R.id.beacon_detail, STR_STATUS_OK);
                    }
                    else {
                        // A battery change takes precedence over a config update; if neither flag
                        // is set, the detail label is not written here.
                        if (update.getNeedsBatteryChange()) {
                            setText(view, R.id.beacon_detail, STR_REPLACE_BATTERIES);
                        }
                        else if (update.getNeedsConfigUpdate()) {
                            setText(view, R.id.beacon_detail, STR_UPDATE_BEACON);
                        }
                    }
                }
                @Override
                protected void deselect(View view, int position) {
                    super.deselect(view, position);

                    Beacon beacon = mListView.getFilteredData().get(position);
                    RequiredUpdate update = mBeaconToRequiredUpdate.get(beacon.getIdentifier());
                    TextView placementLabel = getTextView(view, R.id.beacon_placement);
                    TextView serialLabel = getTextView(view, R.id.beacon_serial);
                    TextView detailLabel = getTextView(view, R.id.beacon_detail);

                    if (update == null) {
                        placementLabel.setTextColor(Color.LTGRAY);
                        serialLabel.setTextColor(Color.LTGRAY);
                        detailLabel.setTextColor(Color.LTGRAY);
                    }
                    else {
                        placementLabel.setTextColor(Color.BLACK);
                        serialLabel.setTextColor(Color.DKGRAY);
                        detailLabel.setTextColor(Color.RED);
                    }
                }
            };
        }

        // Must come after the mode branch above, because the list renders its rows through the row
        // view chosen there.
        mListView = new SWListView<Beacon>(this, (ListView) findViewById(R.id.list_view), mRowView);
        mListView.setSelectionListener(new SWListView.ListSelectionListener() {
            @Override
            public void selectedPositionChanged(int position) {
                UI.hideKeyboard(SelectBeaconActivity.this);
                // The continue button is visible only while a row is selected.
                getContinueButton().setVisible((position != SWListView.NO_SELECTION), true);
            }
        });
        mListView.setFilterStrings(new SWListView.FilterStrings<Beacon>() {
            @Override
            public String[] get(Beacon beacon) {
                return new String[]{ beacon.getPlacement().getName(), beacon.getSerial() };
            }
        });

        // Only MAINTAIN mode gets the footer with the show-all toggle; its label text is set by
        // updateToggleAllButton.
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            View listFooter = getLayoutInflater().inflate(R.layout.listfooter_beacons_maintain, null);
            mToggleAllBeaconsLabel = (TextView) listFooter.findViewById(R.id.listfooter_showallbeacons);
            UI.underlineTextView(mToggleAllBeaconsLabel);
            mListView.getListView().addFooterView(listFooter);
            mShowAllBeacons = false;
            updateToggleAllButton();
        }

        addEditText(mSearchField);
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        BMManager bm = BMManager.shared();
        // MODIFY clears any previously chosen console and peripheral beacons from the install data
        // before the list is rebuilt.
        if (bm.getMode() == BMMode.MODIFY) {
            bm.getInstallData().setPeripheralBeacon(null, false);
            bm.getInstallData().setConsoleBeacon(null, false);
        }
        loadData();
    }

    @Override
    protected void viewDidAppear() {
        super.viewDidAppear();
        // Shows the continue button again when a selection survived while the screen was hidden.
        if (mListView.getSelectedPosition() != SWListView.NO_SELECTION)
            getContinueButton().setVisible(true, true);
    }

    @Override
    protected void viewDidEnterForeground() {
        super.viewDidEnterForeground();
        // Returning to the foreground reloads the beacons through the manager and rebuilds the
        // list.
        refresh();
    }

    ///////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////
    private void loadData() {
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            // The top bar counts required updates, e.g. 1 gives "1 Beacon Requires Attention" and
            // 3 gives "3 Beacons Require Attention".
            int count = BMManager.shared().getRequiredUpdates().size();
            if (count == 1)
                getTopBar().setSmallText("1 Beacon Requires Attention" );
            else
                getTopBar().setSmallText(String.format("%d Beacons Require Attention", count));
        }

        List<Beacon> data;
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            List<RequiredUpdate> updates = BMManager.shared().getRequiredUpdates();
            data = new ArrayList<Beacon>(updates.size());
            mBeaconToRequiredUpdate = new HashMap<String, RequiredUpdate>(updates.size());
            // Each update adds its console beacon. Two updates whose consoles share an identifier
            // both add a row, but the map keeps only the later update.
            for (RequiredUpdate update : updates) {
                data.add(update.getBeacons().getConsole());
                mBeaconToRequiredUpdate.put(update.getBeacons().getConsole().getIdentifier(), update);
            }

            if (mShowAllBeacons) {
                List<Beacon> allBeacons = BMManager.shared().getLocation().getBeacons();
                for (Beacon beacon : allBeacons) {
                    // Appends location beacons that are not already listed, judged by the
                    // manager's indexOfObject, so a beacon with a required update appears once.
                    if (BMManager.shared().indexOfObject(beacon, data) == -1)
                        data.add(beacon);
                }
            }
        }
        else if (BMManager.shared().getMode() == BMMode.MODIFY)
            data = BMManager.shared().getLocation().getBeacons();
        else
            throw new RuntimeException("Unhandled mode: " + BMManager.shared().getMode());

        // Sorts by placement name, ignoring case, so "alarm" comes before "Boiler".
        Collections.sort(data, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon b1, Beacon b2) {
                return b1.getPlacement().getName().compareToIgnoreCase(b2.getPlacement().getName());
            }
        });
        // Replaces the list's contents in place, then redraws.
        mListView.getData().clear();
        mListView.getData().addAll(data);
        mListView.reloadData();
    }

    ///////////////////////////////////////////////////////////////////
    // button handlers
    ///////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Back acts as quit.
        quitClicked(null);
    }

    @Override
    public void quitClicked(View view) {
        quit();
    }

    @Override
    public void continueClicked(View view) {
        // Continue is shown only while a row is selected, so a selected object is expected here.
        final Beacon beacon = mListView.getSelectedObject();
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            RequiredUpdate u = mBeaconToRequiredUpdate.get(beacon.getIdentifier());
            // A beacon listed only through the show-all toggle gets a new update flagged for a
            // battery change, so the maintain flow can go on.
            if (u == null) {
                u = new RequiredUpdate(beacon);
                u.setNeedsBatteryChange(true);
            }
            BMManager.shared().setCurrentRequiredUpdate(u);
            u.getBeacons().setPeripheral(null);

            showFullScreenSpinner();
            final RequiredUpdate fUpdate = u;
            // On success, the loaded data is stored on the update and the flow advances. On error,
            // the failure alert is shown and the spinner is not hidden here; requestFailedTryAgain
            // handles the retry.
            BMManager.shared().loadDataForBeacon(u.getBeacons().getConsole(), new BeaconDataCompletion() {
                @Override
                public void run(BeaconData data, int error) {
                    if (error != 0)
                        showRequestFailedAlert(SelectBeaconActivity.this);
                    else {
                        hideFullScreenSpinner();
                        fUpdate.setBeaconData(data);
                        goToNext();
                    }
                }
            });
        }
        else if (BMManager.shared().getMode() == BMMode.MODIFY) {
            showFullScreenSpinner();
            // MODIFY asks the manager to load the selected beacon for the install; the error and
            // success handling matches MAINTAIN.
            BMManager.shared().loadInstallBeacon(beacon, new ErrorCompletion() {
                @Override
                public void run(String errorMessage, int error) {
                    if (error != 0)
                        showRequestFailedAlert(SelectBeaconActivity.this);
                    else {
                        hideFullScreenSpinner();
                        goToNext();
                    }
                }
            });
        }
    }

    @Override
    protected void requestFailedTryAgain() {
        // A retry runs continueClicked again, which reads the current selection, so that selection
        // must still be set.
        restartFullScreenSpinner();
        continueClicked(null);
    }

    public void toggleShowAllClicked(View view) {
        // Flips the toggle, relabels the footer and rebuilds the list. The continue button is
        // hidden after the list is rebuilt.
        mShowAllBeacons = !mShowAllBeacons;
        updateToggleAllButton();
        loadData();
        getContinueButton().setVisible(false, true);
    }

    ///////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////
    private void updateToggleAllButton() {
        // The label names what the next tap will do.
        if (mShowAllBeacons)
            mToggleAllBeaconsLabel.setText("Hide Beacons That Don't Require Maintenance");
        else
            mToggleAllBeaconsLabel.setText("Show All Beacons");
    }

    private void refresh() {
        mListView.setSelectedPosition(SWListView.NO_SELECTION); // must do this b.c. list may change, and old selection obj will != new obj

        // The spinner stays up until the reload calls back; loadData then runs whatever error is
        // reported.
        showFullScreenSpinner();
        BMManager.shared().reloadBeacons(new ErrorCompletion() {
            @Override
            public void run(String errorMessage, int error) {
                loadData();
                hideFullScreenSpinner();
            }
        });
    }
}
