/*
 * Shows one of the beacon photos and lets the user place a marker on it. The photo is chosen by
 * the scene's "imageNumber" property. Tapping continue writes the marker back to that photo. The
 * continue button appears once the marker changes, when the photo already has a marker, or in
 * debug mode. In MODIFY mode with an existing marker, the tip text adds a note that the marker can
 * be kept.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.view.ViewGroup;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.ui.DotWithTextView;
import com.briveto.manager.ui.MarkPhotoView;
import com.briveto.manager.ui.UI;

public class MarkPhotoActivity extends AbstractInstallActivity
{
    private int mImageNumber;
    private DotWithTextView mTipText;
    private String mDefaultTipText;
    private MarkPhotoView mPhotoView;

    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();

        // The property must be an Integer; a missing value would throw when it is unboxed into the
        // int field.
        mImageNumber = (Integer)getScene().getProperty( "imageNumber" );

        mPhotoView = (MarkPhotoView)findViewById( R.id.photoview );
        mPhotoView.setListener(new MarkPhotoView.MarkerListener()  {
            public void markerChanged() {
                getContinueButton().setVisible(true,true);
            }
        });

        mTipText = (DotWithTextView)findViewById( R.id.tiptext );
        // Captured once so each appearance can reset the tip before the MODIFY note is added.
        mDefaultTipText = mTipText.getText();

        // size the photo view to a 4:3 aspect ratio.
        ViewGroup.LayoutParams params = mPhotoView.getLayoutParams();
        params.width = UI.fullScreenWidth( this, 20 );
        params.height = (int)Math.floor(params.width / (4.0 / 3.0));
    }

    @Override
    protected void viewWillAppear() {

        super.viewWillAppear();

        BeaconPhoto photo = BMManager.shared().getInstallData().getBeaconData().getPhotoNumber( mImageNumber );
        mPhotoView.setPhoto( photo );

        // Resetting first keeps the note from being appended twice on repeated appearances.
        mTipText.setText( mDefaultTipText );

        if ( BMManager.shared().getMode() == BMManager.BMMode.MODIFY &&
             photo.getMarker() != null )
        {
            mTipText.setText( String.format( "%s\n\nIf the above marker is fine, simply\ntap \"continue\" below.", mDefaultTipText ) );
        }
    }

    @Override
    protected void viewDidAppear() {

        super.viewDidAppear();

        BeaconPhoto photo = BMManager.shared().getInstallData().getBeaconData().getPhotoNumber( mImageNumber );
        if ( photo.getMarker() != null )
            getContinueButton().setVisible(true, true);
        else if (BMManager.shared().debugMode() )
            getContinueButton().setVisible(true, true);
    }

    @Override
    public void continueClicked( View v ) {

        BeaconPhoto photo = BMManager.shared().getInstallData().getBeaconData().getPhotoNumber( mImageNumber );
        // Copies the marker to the photo before super.continueClicked moves the flow on.
        photo.setMarker( mPhotoView.getMarker() );
        super.continueClicked(v);
    }
}
