/*
 * Final screen of the flow. It shows the first beacon photo and a summary of the beacon pair. Both
 * come from the install data, the advanced data or the current required update, depending on the
 * manager's mode. The button returns to the main menu through quit.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.BeaconPair;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.data.InstallData;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.ui.BeaconSummaryView;
import com.briveto.manager.ui.UI;

public class InstallCompleteActivity extends AbstractInstallActivity
{
    private ImageView mPhoto1ImageView;
    private BeaconSummaryView mBeaconSummaryView;

    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();

        mPhoto1ImageView = (ImageView)findViewById( R.id.photoview );
        mBeaconSummaryView = (BeaconSummaryView)findViewById( R.id.summaryview );

        // size the photo view to a 4:3 aspect ratio.
        ViewGroup.LayoutParams params = mPhoto1ImageView.getLayoutParams();
        params.width = UI.fullScreenWidth( this, 20 );
        // For example, a width of 400 gives floor(400 / 1.333…) = 300.
        params.height = (int)Math.floor(params.width / (4.0 / 3.0));
    }

    @Override
    protected void viewWillAppear() {

        super.viewWillAppear();

        InstallData installData = null;
        AdvancedData advancedData = null;
        RequiredUpdate requiredUpdate = null;
        
        BeaconPair beacons = null;
        BeaconPhoto photo1 = null;
        
        // INSTALL and MODIFY share the install data. Any mode not listed leaves photo1 and beacons
        // null, and the null checks below then leave both views untouched.
        switch (BMManager.shared().getMode() )
        {
            case INSTALL:
            case MODIFY:
            
                installData = BMManager.shared().getInstallData();
                photo1 = installData.getBeaconData().getPhoto1();
                beacons = installData.getBeacons();            
            break;
            
            case ADVANCED:
            
                advancedData = BMManager.shared().getAdvancedData();
                photo1 = advancedData.getBeaconData().getPhoto1();
                beacons = advancedData.getAdvancedBeacon().getBeacons();          
            break;
            
            case MAINTAIN:
            
                requiredUpdate = BMManager.shared().getCurrentRequiredUpdate();
                photo1 = requiredUpdate.getBeaconData().getPhoto1();
                beacons = requiredUpdate.getBeacons();    
            break;
        }
        
        if ( photo1 != null ) {
            mPhoto1ImageView.setImageBitmap( photo1.getImage() );
        }

        if ( beacons != null ) {
            mBeaconSummaryView.setBeacons( beacons );
        }
    }

    public void toMainMenuClicked( View v ) {

        // Ends the flow instead of stepping to another screen.
        quit();
    }
}
