package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.flows.common.FloorplanActivity;
import com.briveto.manager.support.RelativeLayoutView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A FloorplanButtonBar is a RelativeLayout view with four buttons and a content area for
 * the available floors or help.
 */
public class FloorplanButtonBar extends RelativeLayoutView {
    //
    // Statics and defines
    //

    public static final int INDEX_NONE = -1;
    /**
     * The indices match the buttons in order: Close is button 1, Floors button 2, Remove Pin
     * button 3 and Help button 4.
     */
    public static final int INDEX_CLOSE = 0;
    public static final int INDEX_FLOORS = 1;
    public static final int INDEX_REMOVE_PIN = 2;
    public static final int INDEX_HELP = 3;

    //
    // Interface
    //

    public interface FloorsListListener {
        void floorChanged(int floorIndex);
    }

    //
    // Children and instance variables
    //

    private View mButton1;
    private View mButton2;
    private View mButton3;
    private View mButton4;
    private ViewGroup mContentView;
    private FloorplanFloorsView mAvailableFloorsView;
    private FloorplanHelpView mHelpView;
    private FloorsListListener mFloorsListListener;
    private FloorplanActivity mFloorplanActivity;
    private List<Config.Floorplan> mFloorplans;
    private int mSelectedIndex;
    private boolean mContentViewVisible;

    //
    // Construction
    //

    public FloorplanButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Fetch our child views
        mButton1 = findViewById(R.id.floorplanbuttonbar_button1);
        mButton2 = findViewById(R.id.floorplanbuttonbar_button2);
        mButton3 = findViewById(R.id.floorplanbuttonbar_button3);
        mButton4 = findViewById(R.id.floorplanbuttonbar_button4);
        mContentView = (ViewGroup)findViewById(R.id.floorplanbuttonbar_content);

        // Create our available floors subview and help subview and give it a reference to this button bar
        mAvailableFloorsView = new FloorplanFloorsView(getContext(), null);
        mHelpView = new FloorplanHelpView(getContext(), null);
        // The floors view gets a back reference so it can read this bar's state, such as the
        // floorplan list.
        mAvailableFloorsView.setFloorplanButtonBar(this);

        // Tell the available floors view how to tell us which floor the user has selected
        mAvailableFloorsView.getListView().setSelectionListener(new SWListView.ListSelectionListener() {
            @Override
            public void selectedPositionChanged(int position) {
                if (mFloorsListListener != null) {
                    // The list position is passed through as the floor index. It indexes the
                    // name-sorted mFloorplans.
                    mFloorsListListener.floorChanged(position);
                }
            }
        });

        // Finish some setup
        selectRemovePin(false);
        // Remove Pin starts disabled until Close is selected.
        hideExtraViews();

        mSelectedIndex = INDEX_NONE;
    }

    public void viewWillAppear() {
        // Query the data model to fill in the floors
        mFloorplans = BMManager.shared().getLocation().getFloorplans();
        // The list is sorted in place by name, ignoring case, so list positions match the order
        // shown in the floors view.
        Collections.sort(mFloorplans, new Comparator<Config.Floorplan>() {
            @Override
            public int compare(Config.Floorplan lhs, Config.Floorplan rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Instruct the available floors view that it's about to appear
        mAvailableFloorsView.viewWillAppear();
    }

    //
    // Accessors
    //

    public void setFloorplanActivity(FloorplanActivity floorplanActivity) {
        mFloorplanActivity = floorplanActivity;
    }

    public FloorplanActivity getFloorplanActivity() {
        return mFloorplanActivity;
    }

    public List<Config.Floorplan> getFloorplans() {
        return mFloorplans;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setFloorsListListener(FloorsListListener listener) {
        mFloorsListListener = listener;
    }

    public FloorsListListener getFloorsListListener() {
        return mFloorsListListener;
    }

    //
    // Behavior
    //

    public void selectNothing() {
        // This method returns us to a totally unselected state.
        hideExtraViews();
        // Leaves the Close and Remove Pin buttons as they are; only the Floors and Help buttons
        // are deselected.
        mSelectedIndex = INDEX_NONE;
    }

    public void selectClose() {
        // Make the Close button "selected", hide extra views, and enable the Remove Pin button.
        hideExtraViews();
        mButton1.setSelected(true);
        selectRemovePin(true);
        mSelectedIndex = INDEX_CLOSE;
    }

    public void deselectClose() {
        // Undo selectClose(): deselect the Close button and the Remove Pin button
        mButton1.setSelected(false);
        selectRemovePin(false);
    }

    private void selectRemovePin(boolean selected) {
        mButton3.setEnabled(selected);
        mButton3.setSelected(selected);
    }

    private void hideExtraViews() {
        // Only the selection highlight is removed; any content view stays until clearContentViews.
        mButton2.setSelected(false);
        mButton4.setSelected(false);
    }

    private void clearContentViews() {
        mContentView.removeAllViews();
        hideExtraViews();
    }

    public void setContentViewVisible(boolean visible) {
        // We just show or hide the content area with a horizontal animation
        if (mContentViewVisible != visible) {
            mContentViewVisible = visible;
            if (visible) {
                // Starts off-screen to the left by its layout width: 300 becomes -300, then slides
                // to 0 in 200 ms. This needs a fixed width, because MATCH_PARENT and WRAP_CONTENT
                // are small negative constants.
                mContentView.setTranslationX(-mContentView.getLayoutParams().width);
                mContentView.setVisibility(VISIBLE);
                mContentView.animate().translationX(0).setDuration(200).start();
            }
            else {
                mContentView.animate().translationX(-mContentView.getLayoutParams().width).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The area is set to GONE only after the slide-out ends, so the animation
                        // stays visible.
                        mContentView.setVisibility(GONE);
                    }
                }).start();
            }
        }
    }

    public void showAvailableFloors() {
        clearContentViews();
        mButton2.setSelected(true);
        mContentView.addView(mAvailableFloorsView);
        mSelectedIndex = INDEX_FLOORS;

        reloadFloors();
    }

    public void reloadFloors() {
        mAvailableFloorsView.getListView().reloadData();

        // Always ensure that the selected floorplan is highlighted in the list
        Config.Floorplan selectedFloor = mFloorplanActivity.getSelectedFloorplan();
        // -1 means no floorplan is selected or it is not in the list. The list's prior selection
        // is then left alone.
        int selectedIndex = -1;
        if (selectedFloor != null) {
            selectedIndex = BMManager.shared().indexOfObject(selectedFloor, mFloorplans);
        }
        if (selectedIndex != -1) {
            mAvailableFloorsView.getListView().setSelectedPosition(selectedIndex);
        }
    }

    public void showHelp() {
        clearContentViews();
        mButton4.setSelected(true);
        mContentView.addView(mHelpView);
        mSelectedIndex = INDEX_HELP;
    }

    public void pinRemoved() {
        // Return the Remove Pin button to the unselected state and reload the list of floorplans.
        deselectClose();
        // Reloads without restoring the highlight, unlike reloadFloors.
        mAvailableFloorsView.getListView().reloadData();
    }
}
