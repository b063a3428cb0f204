/*
 * Lets the user pick a floor from a button bar and drop a pin on that floor's image. When the user
 * closes the screen with a pin placed, the image, the pin marker and the floor are saved into the
 * install data's beacon data, and the flow moves to the next step. Startup shows the floor already
 * stored in the beacon data, or else the first floor in the button bar. If that floor's image is
 * not loaded yet, startup shows a full-screen spinner and stops early. A runnable that reschedules
 * itself every two seconds asks the manager to load missing images and reruns startup once none
 * are left. mSelectedFloorplan is the floor on screen and mPinnedFloorplan is the floor holding
 * the pin; they differ when the user browses other floors after pinning.
 */
package com.briveto.manager.flows.common;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconFloorplan;
import com.briveto.manager.ui.FloorplanButtonBar;
import com.briveto.manager.ui.PinFloorplanView;
import com.briveto.manager.ui.UI;

public class FloorplanActivity extends AbstractInstallActivity
{
    private FloorplanButtonBar mFloorplanButtonBar;
    private PinFloorplanView mPinFloorplan;
    private View mBlurView;
    private View mPinPlacedView;

    private Config.Floorplan mSelectedFloorplan;
    /**
     * Floor the pin sits on. It is copied from mSelectedFloorplan whenever the pin moves and set
     * to null when the pin is removed.
     */
    private Config.Floorplan mPinnedFloorplan;
    /**
     * Polling task. It is set to null once every image is loaded, and that null is what stops the
     * rescheduling at the end of checkFloorplanImages.
     */
    private Runnable mRunCheckFloorplanImages;
    /**
     * Set true only when startup has shown a floor whose image is loaded. While it is false, the
     * polling loop calls startup again.
     */
    private boolean mFinishedStartup;

    @Override
    protected void onStart() {
        super.onStart();
        hideStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending poll so checkFloorplanImages does not run after the activity is gone.
        UI.cancel(mRunCheckFloorplanImages);
    }

    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();

        mFloorplanButtonBar = (FloorplanButtonBar)findViewById( R.id.floorplan_buttonbar );
        mPinFloorplan = (PinFloorplanView)findViewById( R.id.floorplan_pinview );
        mBlurView = findViewById( R.id.floorplan_blurview );
        mPinPlacedView = findViewById( R.id.floorplan_pinplaced );

        mPinFloorplan.setListener(new PinFloorplanView.PinListener()  {
            public void locationChanged() {
                showPinPlacedView();
                // The pin was moved on the floor currently shown, so that floor becomes the pinned
                // one.
                mPinnedFloorplan = mSelectedFloorplan;
            }
        });

        mFloorplanButtonBar.setFloorplanActivity(this);
        mFloorplanButtonBar.setFloorsListListener(new FloorplanButtonBar.FloorsListListener() {
            public void floorChanged(int index) {
                FloorplanActivity.this.floorChanged(index);
            }
        });

        mBlurView.setVisibility( View.INVISIBLE );

        mRunCheckFloorplanImages = new Runnable()  {
            public void run() {
                checkFloorplanImages();
            }
        };

        // check every 2 seconds for image data
        UI.runAfter(2000, mRunCheckFloorplanImages);
    }

    @Override
    protected void viewWillAppear() {

        super.viewWillAppear();

        mFinishedStartup = false;

        // Moves the confirmation panel down by its own height and offsets that with an equal
        // negative top margin, so it starts hidden. showPinPlacedView animates both values back to
        // their start.
        mPinPlacedView.setTranslationY( mPinPlacedView.getHeight() );
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPinPlacedView.getLayoutParams();
        params.topMargin  = -mPinPlacedView.getHeight();

        // let the floorplan bar know that its views will appear.
        mFloorplanButtonBar.viewWillAppear();

        // tell pinfloorplan that view will appear, too.
        mPinFloorplan.viewWillAppear();

        // The flag was cleared just above, so startup runs on every appearance.
        if ( !mFinishedStartup )
            startup();
    }

    @Override
    protected void viewDidAppear() {

        super.viewDidAppear();

        // Covers a pin that startup restored from saved beacon data, so its panel slides in
        // without a new tap.
        if ( mPinFloorplan.isPinPlaced() )
            showPinPlacedView();
    }

    // may return null
    public Config.Floorplan getPinnedFloorplan() {
        return mPinnedFloorplan;
    }

    public Config.Floorplan getSelectedFloorplan() {
        return mSelectedFloorplan;
    }

    /**
     * Fades the blur overlay to 0.88 alpha on open, or to 0 on close, over 200 ms. On close the
     * overlay is made INVISIBLE only in the end action, so it stays visible while it fades out.
     */
    private void setFloorplanButtonBarTrayVisible(boolean visible) {

        mFloorplanButtonBar.setContentViewVisible( visible );
        if ( visible) {
            mBlurView.setVisibility( View.VISIBLE );
            mBlurView.animate().alpha(0.88f).setDuration(200).start();
        }
        else {
            mBlurView.animate().alpha(0f).setDuration(200).withEndAction(new Runnable()  {
                public void run() {
                    mBlurView.setVisibility( View.INVISIBLE );
                }
            }).start();
        }
    }

    public void hideTrayClicked(View v) {

        mFloorplanButtonBar.selectNothing();
        setFloorplanButtonBarTrayVisible(false);
    }

    ///////////////////////////////////////////////////
    ///  FloorplanButtonBar stuff
    ///////////////////////////////////////////////////

    public void floorButtonsCloseClicked(View v) {

        // Without a pin, closing goes back a step and saves nothing.
        if ( !mPinFloorplan.isPinPlaced() ) {

            goToPrevious();
            return;
        }

        // The saved image comes from the pinned floor, not the one on screen, since the user may
        // have switched floors after pinning.
        Bitmap floorplanImage = mPinnedFloorplan.getImage();
        Config.ImageMarker consolePin = mPinFloorplan.getMarker();

        BeaconFloorplan floorplan = new BeaconFloorplan();
        floorplan.setImage( floorplanImage );
        floorplan.setMarker( consolePin );
        floorplan.setFloorplan( mPinnedFloorplan );

        // Replaces the beacon data's floorplan. startup reads this value back on the next visit to
        // restore the floor and pin.
        BMManager.shared().getInstallData().getBeaconData().setFloorplan(floorplan);
        goToNext();
    }

    public void floorButtonsFloorsClicked(View v) {

        // Tapping the floors button while the floors tray is open closes the tray; otherwise it
        // opens the tray with the floor list.
        if ( mFloorplanButtonBar.getSelectedIndex() == FloorplanButtonBar.INDEX_FLOORS ) {
            hideTrayClicked(null);
        }
        else {
            setFloorplanButtonBarTrayVisible(true);
            mFloorplanButtonBar.showAvailableFloors();
        }
    }

    public void floorButtonsHelpClicked(View v) {

        // Same toggle as the floors button, but for the help page.
        if ( mFloorplanButtonBar.getSelectedIndex() == FloorplanButtonBar.INDEX_HELP ) {
            hideTrayClicked(null);
        }
        else {
            setFloorplanButtonBarTrayVisible(true);
            mFloorplanButtonBar.showHelp();
        }
    }

    public void floorButtonsRemovePinClicked(View v) {

        mPinnedFloorplan = null;
        mFloorplanButtonBar.pinRemoved();
        hidePinPlacedView();
    }

    private void floorChanged(int index) {

        // index is a position in the button bar's floorplan list.
        mSelectedFloorplan = mFloorplanButtonBar.getFloorplans().get(index);
        mPinFloorplan.loadFloorplan(mSelectedFloorplan);

        // Shows the pin only when the shown floor matches the pinned one by identifier. For
        // example, with a pin on floor A, switching to B hides it and switching back to A shows it
        // again.
        if ( mPinFloorplan.isPinPlaced() )
            mPinFloorplan.setPinViewVisible( mPinnedFloorplan.getIdentifier().equals(mSelectedFloorplan.getIdentifier()) );
    }

    /**
     * Polls every 2 seconds while any floorplan image is still unloaded. Once all are loaded, it
     * stops polling and finishes a startup that was waiting behind the spinner. While the floors
     * tray is open, it is reloaded so newly loaded images appear.
     */
    private void checkFloorplanImages() {

        if ( BMManager.shared().areUnloadedFloorplanImages() )
            BMManager.shared().loadFloorplanImages();
        else {
            // Clearing the field as well as cancelling prevents the final check below from
            // scheduling another run.
            UI.cancel(mRunCheckFloorplanImages);
            mRunCheckFloorplanImages = null;
            if ( !mFinishedStartup ) {
                hideFullScreenSpinner();
                startup();
            }
        }

        if ( mFloorplanButtonBar.getSelectedIndex() == FloorplanButtonBar.INDEX_FLOORS )
            mFloorplanButtonBar.reloadFloors();

        if ( mRunCheckFloorplanImages != null )
            UI.runAfter(2000, mRunCheckFloorplanImages); // check again in 2 seconds
    }

    private void showPinPlacedView() {

        this.mFloorplanButtonBar.selectClose();

        // A translation of 0 means the panel is already shown, so moving the pin again does not
        // restart the slide.
        if ( mPinPlacedView.getTranslationY() != 0f ) {

            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mPinPlacedView.getLayoutParams();
            final int yChange = mPinPlacedView.getHeight();
            final int startMargin = params.topMargin;

            mPinPlacedView.animate().translationY(0f).setDuration(200).setUpdateListener(new ValueAnimator.AnimatorUpdateListener()   {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Top margin goes from startMargin up by the panel's height while the
                    // translation drops to 0. For example, with height 120 and start margin -120,
                    // the margin is -60 at fraction 0.5 and 0 at the end.
                    params.topMargin = (int)(startMargin + animation.getAnimatedFraction() * yChange);
                    mPinPlacedView.setLayoutParams( params );
                }
            }).start();
        }

        if ( mPinFloorplan.isPinPlaced() )
            mPinFloorplan.scrollToKeepPinVisible();
    }

    private void hidePinPlacedView() {

        // Reverse of showPinPlacedView: with height 120 the panel slides down 120 while its top
        // margin goes from 0 to -120, the hidden state set in viewWillAppear.
        mPinFloorplan.removePin();

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mPinPlacedView.getLayoutParams();
        final int yChange = mPinPlacedView.getHeight();
        final int startMargin = params.topMargin;

        mPinPlacedView.animate().translationY(yChange).setDuration(200).setUpdateListener(new ValueAnimator.AnimatorUpdateListener()   {
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (int)(startMargin + animation.getAnimatedFraction() * -yChange);
                mPinPlacedView.setLayoutParams( params );
            }
        }).start();
    }

    private void startup() {

        // A floorplan stored by an earlier close of this screen, if any.
        BeaconFloorplan beaconFloorplan = BMManager.shared().getInstallData().getBeaconData().getFloorplan();

        if ( beaconFloorplan != null && beaconFloorplan.getFloorplan() != null ) {
            mSelectedFloorplan = beaconFloorplan.getFloorplan();
            // Returning here leaves mFinishedStartup false; checkFloorplanImages hides the spinner
            // and calls startup again once all images are loaded.
            if ( mSelectedFloorplan.getImage() == null ) {
                showFullScreenSpinner();
                return;
            }

            // was this floorplan previously selected?
            mPinFloorplan.loadFloorplan(mSelectedFloorplan);
            if ( beaconFloorplan.getMarker() != null ) {
                // A stored marker restores the pin and marks the stored floor as pinned.
                mPinFloorplan.setMarker( beaconFloorplan.getMarker() );
                mPinnedFloorplan = beaconFloorplan.getFloorplan();
            }
        }

        // otherwise start with the first floorplan; wait for its image if not loaded yet.
        else {
            // Expects the button bar to hold at least one floorplan; get(0) on an empty list
            // throws.
            mSelectedFloorplan = mFloorplanButtonBar.getFloorplans().get(0);
            if ( mSelectedFloorplan.getImage() == null ) {
                showFullScreenSpinner();
                return;
            }
            mPinFloorplan.loadFloorplan(mSelectedFloorplan);
        }

        mFinishedStartup = true;
    }
}
