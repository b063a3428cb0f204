package com.briveto.manager.flows.common;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.Config.Beacon;
import com.briveto.Placement;
import com.briveto.manager.BMManager;
import com.briveto.manager.BMManager.BMMode;
import com.briveto.manager.BMManager.ErrorCompletion;
import com.briveto.manager.R;
import com.briveto.manager.main.HelpActivity;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;
import com.briveto.manager.ui.UI;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Installation screen for selection of beacon placement types.
 */
public class SelectPlacementActivity extends AbstractInstallActivity {

    /** Activity UI views */
    private EditText mSearchField;
    private SWListView<Placement> mListView;
    private SWListRowView<Placement> mRowView;

    /** A Map between placement identifiers and the number of beacons at that placement */
    private Map<String, Integer> mBeaconCounts;

    ///////////////////////////////////////////////////////////////////
    // lifecycle
    ///////////////////////////////////////////////////////////////////

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        mSearchField = (EditText) findViewById(R.id.search_field);
        // register for listening to field change
        UI.setSearchFieldListener(mSearchField, new UI.SearchFieldListener() {
            @Override
            public void searchTextChanged(String query) {
                // apply text as ListView filter
                mListView.applyFilter(query);
                // make continue button not visible
                getContinueButton().setVisible(false, true);
                // display from 0
                mListView.scrollToPosition(0);
            }
        });

        // Set up the list rows
        mRowView = new SWListRowView<Placement>(this, R.layout.listrow_default, 60, R.id.listrow_label, R.id.listrow_detailLabel) {
            // populate reusable view with placement information for display
            @Override
            protected void load(Placement placement, View view, int position) {
                // mBeaconCounts must hold every listed placement, because unboxing a missing count
                // throws NullPointerException. loadData builds the counts from the same placement
                // list just before the rows reload.
                setText(view, R.id.listrow_label, placement.getName());

                // append summary text (number of beacons)
                int beaconCount = mBeaconCounts.get(placement.getIdentifier());
                String beaconCountStr;
                // A count of 0 gives "No Beacons", 1 gives "1 Beacon", and 4 gives "4 Beacons".
                if (beaconCount == 0) beaconCountStr = "No Beacons";
                else if (beaconCount == 1) beaconCountStr = "1 Beacon";
                else beaconCountStr = String.format("%d Beacons", beaconCount);
                setText(view, R.id.listrow_detailLabel, beaconCountStr);
            }
        };
        mListView = new SWListView<Placement>(this, (ListView) findViewById(R.id.list_view), mRowView);
        mListView.setSelectionListener(new SWListView.ListSelectionListener() {
            @Override
            public void selectedPositionChanged(int position) {
                UI.hideKeyboard(SelectPlacementActivity.this);
                getContinueButton().setVisible((position != SWListView.NO_SELECTION), true);
            }
        });
        mListView.setFilterStrings(new SWListView.FilterStrings<Placement>() {
            @Override
            public String[] get(Placement placement) {
                // Only the placement name is searched.
                return new String[]{placement.getName()};
            }
        });

        // add footer "get help" view
        View listFooter = getLayoutInflater().inflate(R.layout.listfooter_placements, null);
        UI.underlineTextView((TextView) listFooter.findViewById(R.id.listfooter_needhelp));
        mListView.getListView().addFooterView(listFooter);

        // The list is loaded once here; later reloads come from refresh when the app returns to
        // the foreground.
        loadData();

        // show top bar subtext if mode is MODIFY
        if (BMManager.shared().getMode() == BMMode.MODIFY)
            getTopBar().setSubText("If needed, select a new placement\n" + "for this beacon, then tap \"continue\".");

        addEditText(mSearchField);
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        // In MODIFY mode the beacon's current placement is preselected without touching the
        // continue button; viewDidAppear shows the button if a row ends up selected. Other modes
        // clear the selection on every appearance.
        if (BMManager.shared().getMode() == BMMode.MODIFY)
            selectPlacement_updateContinueButton(false);
        else mListView.setSelectedPosition(SWListView.NO_SELECTION);
    }

    @Override
    protected void viewDidAppear() {
        super.viewDidAppear();
        if (mListView.getSelectedPosition() != SWListView.NO_SELECTION)
            getContinueButton().setVisible(true, true);
    }

    /**
     * Select the install data's placement in the list, if it is there.
     * @param updateContinue indicator for updating continue button
     */
    private void selectPlacement_updateContinueButton(boolean updateContinue) {
        Placement installPlacement = BMManager.shared().getInstallData().getPlacement();
        // The search covers the filtered data only, so an active search that hides the install
        // placement leaves nothing selected.
        int index = BMManager.shared().indexOfObject(installPlacement, mListView.getFilteredData());
        if (index != -1) mListView.setSelectedPosition(index);
        else mListView.setSelectedPosition(SWListView.NO_SELECTION);

        if (updateContinue)
            getContinueButton().setVisible((index != -1), true);
    }

    @Override
    protected void viewDidEnterForeground() {
        super.viewDidEnterForeground();
        refresh();
    }

    ///////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////
    /** Load beacon counts and the placements, sorted by name ignoring case, into the ListView. */
    private void loadData() {
        // Counts are computed before the rows reload, because row loading reads them.
        mBeaconCounts = getBeaconCountsByPlacement();

        mListView.getData().clear();
        mListView.getData().addAll(BMManager.shared().getPartner().getPlacements());
        // Sorts the list's own data in place, by name ignoring case.
        Collections.sort(mListView.getData(), new Comparator<Placement>() {
            @Override
            public int compare(Placement p1, Placement p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
        mListView.reloadData();
    }

    /************************* Button Handlers ************************/

    @Override
    public void onBackPressed() {
        quitClicked(null);
    }

    /** On the 'continue' button click, store the selected placement
     * in the install data and move on to the next screen.
     * @param view the corresponding view
     */
    @Override
    public void continueClicked(View view) {
        // update InstallData
        Placement placement = mListView.getSelectedObject();
        BMManager.shared().getInstallData().setPlacement(placement);

        // if the location has no floorplans, and mode == MODIFY, skip to the beacon photo screen
        if ((BMManager.shared().getMode() == BMMode.MODIFY) && (BMManager.shared().getLocation().getFloorplans().size() == 0))
            performSegueWithIdentifier("toBeaconPhoto1");
        else
            goToNext();
    }

    /** On 'needHelp' button click, present the placements help
     * to assist with installation.
     *
     * @param view the corresponding view
     */
    public void needHelpClicked(View view) {
        BMManager.shared().presentHelpStoryboard(this, HelpActivity.HelpMode.PLACEMENTS);
    }

    /************************* Beacon Counts ************************/

    /**
     * Count the number of beacons tied to an installation placement.
     *
     * @return Map from installation placement identifier to associated beacon count.
     */
    private static Map<String, Integer> getBeaconCountsByPlacement() {
        List<Placement> placements = BMManager.shared().getPartner().getPlacements();
        List<Beacon> beacons = BMManager.shared().getLocation().getBeacons();
        Map<String, Integer> counts = new HashMap<String, Integer>(placements.size());

        if (placements != null) {
            for (Placement placement : placements) {
                int count = 0;
                // A null beacon list gives every placement a count of 0. Beacons with no placement
                // are never counted. Each placement scans all beacons, so the cost is placements
                // times beacons.
                if (beacons != null) {
                    for (Beacon b : beacons) {
                        Placement p = b.getPlacement();
                        if (p != null && placement.getIdentifier().equals(p.getIdentifier()))
                            count++;
                    }
                }
                counts.put(placement.getIdentifier(), count);
            }
        }
        return counts;
    }

    private void refresh() {
        mListView.setSelectedPosition(SWListView.NO_SELECTION); // must do this b.c. list may change, and old selection obj will != new obj

        showFullScreenSpinner();
        // Placements reload before beacons. Both callbacks ignore errors, so the list is always
        // rebuilt from whatever data BMManager holds.
        BMManager.shared().reloadPlacements(new ErrorCompletion() {
            @Override
            public void run(String errorMessage, int error) {

                BMManager.shared().reloadBeacons(new ErrorCompletion() {
                    @Override
                    public void run(String errorMessage, int error) {

                        loadData();
                        hideFullScreenSpinner();

                        // reselect the install placement shortly after reloading
                        UI.runAfter(250, new Runnable() {
                            @Override
                            public void run() {
                                // Passing true also shows or hides the continue button, depending
                                // on whether the install placement was found.
                                selectPlacement_updateContinueButton(true);
                            }
                        });
                    }
                });
            }
        });
    }


}
