/*
 * Intro screen for pinning the beacon on a floorplan. In MODIFY mode with a saved floorplan, it
 * shows the real floorplan with its pin in display mode, scaled to fit, along with the modify
 * instructions and button B3. Otherwise it shows the sample floorplan and the install
 * instructions. Debug mode shows B3 in both MODIFY and INSTALL. Tapping the floorplan moves to the
 * next step.
 */
package com.briveto.manager.flows.common;

import android.graphics.Bitmap;
import android.view.View;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconData;
import com.briveto.manager.ui.PinFloorplanView;

public class PinBeaconActivity extends AbstractInstallActivity
{
    private View mSampleFloorplan;
    private PinFloorplanView mPinFloorplan;
    private View mInstallInstructions;
    private View mModifyInstructions;

    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();

        this.mSampleFloorplan = findViewById( R.id.sample_floorplan );
        this.mPinFloorplan = (PinFloorplanView)findViewById( R.id.real_floorplan );
        this.mInstallInstructions = findViewById( R.id.install_instructions );
        this.mModifyInstructions = findViewById( R.id.modify_instructions );
    }

    @Override
    protected void viewWillAppear() {

        super.viewWillAppear();

        if ( BMManager.shared().getMode() == BMManager.BMMode.MODIFY ) {

            BeaconData beaconData = BMManager.shared().getInstallData().getBeaconData();
            if ( beaconData.getFloorplan() != null ) {

                this.mSampleFloorplan.setVisibility( View.GONE );
                this.mPinFloorplan.setVisibility( View.VISIBLE );

                // B3 is only offered when a saved floorplan exists, unless debug mode turns it on
                // below.
                this.getButtonBar().setB3Visible( true );

                this.mInstallInstructions.setVisibility( View.GONE );
                this.mModifyInstructions.setVisibility( View.VISIBLE );

                mPinFloorplan.setFloorplan( beaconData.getFloorplan() );
                mPinFloorplan.displayMode();

                Bitmap image = beaconData.getFloorplan().getImage();
                // Fits the image inside the view's current size and keeps its aspect ratio. For
                // example, a 1000x600 view and a 2000x1000 image give scales 0.5 and 0.6; the
                // smaller, 0.5, makes the view 1000x500. The +0.5 rounds to the nearest pixel.
                double widthScale = this.mPinFloorplan.getWidth() / (double)image.getWidth();
                double heightScale = this.mPinFloorplan.getHeight() / (double)image.getHeight();
                double scale = Math.min( widthScale, heightScale );

                this.mPinFloorplan.getLayoutParams().width = (int)(image.getWidth() * scale + 0.5f);
                this.mPinFloorplan.getLayoutParams().height = (int)(image.getHeight() * scale + 0.5f);
            }
            else {
                this.mSampleFloorplan.setVisibility( View.VISIBLE );
                this.mPinFloorplan.setVisibility( View.GONE );

                this.getButtonBar().setB3Visible( false );

                this.mInstallInstructions.setVisibility( View.VISIBLE );
                this.mModifyInstructions.setVisibility( View.GONE );
            }

            // Debug mode shows B3 whatever the branch above chose.
            if ( BMManager.shared().debugMode() )
                this.getButtonBar().setB3Visible( true );
        }
        else if ( BMManager.shared().getMode() == BMManager.BMMode.INSTALL ) {

            // INSTALL mode sets only the instructions; the sample and real floorplan views keep
            // their layout visibility.
            this.mInstallInstructions.setVisibility( View.VISIBLE );
            this.mModifyInstructions.setVisibility( View.GONE );

            if ( BMManager.shared().debugMode() )
                this.getButtonBar().setB3Visible( true );
        }
    }

    public void floorplanClicked(View v) {

        goToNext();
    }
}
