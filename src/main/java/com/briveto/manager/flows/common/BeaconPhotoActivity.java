/*
 * Shows the slot for one beacon photo, chosen by the scene's imageNumber, and moves to the next
 * scene when the image is tapped. Install mode shows install instructions. Modify mode shows the
 * saved photo with modify instructions, or the install instructions when that photo is missing.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.ui.UI;

public class BeaconPhotoActivity extends AbstractInstallActivity {

    private int mImageNumber;
    private ImageView mImageView;
    private View mInstallInstructions;
    private View mModifyInstructions;

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        mImageNumber = (int)getScene().getProperty("imageNumber");
        mImageView = (ImageView)findViewById(R.id.imageview);
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        params.width = UI.fullScreenWidth(this, 76);
        // Height keeps a 4:3 width to height ratio; for example, a width of 600 gives a height of
        // 450.
        params.height = (int)Math.round(params.width / (4.0/3.0));
        mInstallInstructions = findViewById(R.id.install_instructions);
        mModifyInstructions = findViewById(R.id.modify_instructions);
        if (BMManager.shared().getMode() == BMManager.BMMode.INSTALL) {
            mInstallInstructions.setVisibility(View.VISIBLE);
            mModifyInstructions.setVisibility(View.INVISIBLE);
            // B3 is made visible only in install and modify modes; other modes leave it as the
            // layout sets it.
            getButtonBar().setB3Visible(true);
        }
        else if (BMManager.shared().getMode() == BMManager.BMMode.MODIFY) {
            BeaconPhoto beaconPhoto = BMManager.shared().getInstallData().getBeaconData().getPhotoNumber(mImageNumber);
            if (beaconPhoto != null) {
                mInstallInstructions.setVisibility(View.INVISIBLE);
                mModifyInstructions.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(beaconPhoto.getImage());
            }
            else {
                mInstallInstructions.setVisibility(View.VISIBLE);
                mModifyInstructions.setVisibility(View.INVISIBLE);
            }
            getButtonBar().setB3Visible(true);
        }
    }

    public void imageClicked(View v) {
        goToNext();
    }

}
