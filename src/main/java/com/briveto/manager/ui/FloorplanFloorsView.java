/*
 * Shows the floor plans as a selectable list whose rows carry the floor name, a pin mark for the
 * pinned floor, and a downloading label and progress view while a floor has no image yet.
 * viewInflated builds the row renderer and the list wrapper, and viewWillAppear fills the list
 * from the button bar and reloads it. setFloorplanButtonBar must be called before rows are loaded
 * or viewWillAppear runs, because both read the button bar field. Whether a row can be selected
 * depends on the progress visibility that load has already set on that row's view.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.Config;
import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class FloorplanFloorsView extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private FloorplanButtonBar mFloorplanButtonBar;
    /**
     * Holds both the full data and the filtered data; it is created at the end of viewInflated, so
     * it is null before inflation.
     */
    private SWListView<Config.Floorplan> mListView;
    private SWListRowView<Config.Floorplan> mRowView;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public FloorplanFloorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Row renderer shared by every row of the list; it reads the list field in deselect, which
        // is assigned only after this renderer is built.
        mRowView = new SWListRowView<Config.Floorplan>(getContext(), R.layout.listrow_floorplan, 60) {
            @Override
            protected void load(Config.Floorplan floorplan, View view, int position) {
                TextView label = getTextView(view, R.id.floor_name);
                label.setText(floorplan.getName());
                View pin = view.findViewById(R.id.floor_pin);
                View downloading = view.findViewById(R.id.floor_downloading);
                View progress = view.findViewById(R.id.floor_progress);
                // A floor that has an image shows the pin mark (or hides it) and hides both
                // download indicators; a floor without an image hides the pin and shows the
                // download label and progress instead.
                if (floorplan.getImage() != null) {
                    Config.Floorplan pinnedFloor = mFloorplanButtonBar.getFloorplanActivity().getPinnedFloorplan();
                    // Compares identifiers rather than object references, so a separate instance
                    // of the pinned floor still matches; when nothing is pinned the result is
                    // false and the pin is hidden.
                    boolean pinned = (pinnedFloor != null && floorplan.getIdentifier().equals(pinnedFloor.getIdentifier()));
                    pin.setVisibility(pinned ? View.VISIBLE : View.INVISIBLE);
                    downloading.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                } else {
                    pin.setVisibility(View.INVISIBLE);
                    downloading.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void select(View view, int position) {
                // The default selection handling runs first, then the name turns white and the pin
                // mark switches to its selected state.
                super.select(view, position);
                getTextView(view, R.id.floor_name).setTextColor(Color.WHITE);
                view.findViewById(R.id.floor_pin).setSelected(true);
            }

            @Override
            protected void deselect(View view, int position) {
                super.deselect(view, position);
                // The floor is looked up by position in the filtered data, so the position must
                // index the filtered list and not the full data.
                Config.Floorplan floorplan = mListView.getFilteredData().get(position);
                if (floorplan.getImage() != null) {
                    getTextView(view, R.id.floor_name).setTextColor(Color.BLACK);
                } else {
                    // A floor still downloading takes the download label's current text colour
                    // instead of black, so the name keeps matching that label after deselection.
                    TextView progress = view.findViewById(R.id.floor_downloading);
                    getTextView(view, R.id.floor_name).setTextColor(progress.getCurrentTextColor());
                }
                view.findViewById(R.id.floor_pin).setSelected(false);
            }

            @Override
            protected boolean canSelect(View view, int position) {
                View progress = view.findViewById(R.id.floor_progress);
                // The progress view is invisible only for floors that have an image (see load), so
                // rows that are still downloading cannot be selected.
                return progress.getVisibility() == INVISIBLE;
            }
        };

        mListView = new SWListView<Config.Floorplan>(getContext(), (ListView)findViewById(R.id.floorplanfloors_list), mRowView);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public void setFloorplanButtonBar(FloorplanButtonBar floorplanButtonBar) {
        mFloorplanButtonBar = floorplanButtonBar;
    }

    public SWListView<Config.Floorplan> getListView() {
        return mListView;
    }

    public void viewWillAppear() {
        // Adds the button bar's floorplans to the list data, then reloads it so the rows are
        // rebuilt from that data.
        mListView.getData().addAll(mFloorplanButtonBar.getFloorplans());
        mListView.reloadData();
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
