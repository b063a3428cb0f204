/*
 * Shows a summary of the beacon being worked on, laid out by mode. INSTALL shows the identifier,
 * placement and battery fields from the install data. MODIFY shows the summary view with the
 * install data's beacons, and MAINTAIN shows it with the current required update's beacons.
 * viewWillAppear gives the image pager its beacon data from the same source. In MAINTAIN mode
 * continue picks the next screen from the update's flags; other modes use the base class.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveto.manager.BMManager;
import com.briveto.manager.BMManager.BMMode;
import com.briveto.manager.R;
import com.briveto.manager.data.InstallData;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.ui.BeaconImagesView;
import com.briveto.manager.ui.BeaconSummaryView;
import com.briveto.manager.ui.UI;

public class SummaryActivity extends AbstractInstallActivity {

    private BeaconImagesView mBeaconImages;
    private BeaconSummaryView mBeaconSummaryView;
    private View mInstallFieldsContainer;

    @Override
    protected void viewDidLoad() {
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            getTopBar().setLargeText("<Required Update>");
        }
        super.viewDidLoad();
        mBeaconImages = (BeaconImagesView) findViewById(R.id.beaconimages);
        mBeaconSummaryView = (BeaconSummaryView) findViewById(R.id.beaconsummary);
        mInstallFieldsContainer = findViewById(R.id.install_fields_container);

        // size beacon image view at 4:3
        ViewGroup.LayoutParams params = mBeaconImages.getViewPager().getLayoutParams();
        // The width comes from UI.fullScreenWidth with 20, and the height is floor(width * 3 / 4),
        // e.g. 640 wide gives 480 high.
        params.width = UI.fullScreenWidth(this, 20);
        params.height = (int) Math.floor(params.width / (4.0 / 3.0));

        switch (BMManager.shared().getMode()) {
            case INSTALL: {
                mInstallFieldsContainer.setVisibility(View.VISIBLE);
                mBeaconSummaryView.setVisibility(View.INVISIBLE);

                InstallData install = BMManager.shared().getInstallData();

                TextView identifier = (TextView) findViewById(R.id.identifier);
                TextView placement = (TextView) findViewById(R.id.placement);
                TextView battery = (TextView) findViewById(R.id.battery);

                identifier.setText(install.getIdentifier());
                placement.setText(install.getPlacement().getName());

                // A null or empty battery percent shows "n/a"; otherwise a percent sign is
                // appended, e.g. "85" becomes "85%".
                String strBattery = install.getBeacons().getBatteryPercent();
                if (strBattery == null || strBattery.length() == 0)
                    battery.setText("n/a");
                else
                    battery.setText(String.format("%s%%", strBattery));

                break;
            }
            case MODIFY: {
                mInstallFieldsContainer.setVisibility(View.INVISIBLE);
                mBeaconSummaryView.setVisibility(View.VISIBLE);

                InstallData install = BMManager.shared().getInstallData();
                mBeaconSummaryView.setBeacons(install.getBeacons());

                // if coming from the beacon selection screen, change button title to CONTINUE
                if (Navigation.getPreviousScene().getActivity() == SelectBeaconActivity.class)
                    getContinueButton().setTitle("CONTINUE");

                break;
            }
            case MAINTAIN: {
                mInstallFieldsContainer.setVisibility(View.INVISIBLE);
                mBeaconSummaryView.setVisibility(View.VISIBLE);

                RequiredUpdate update = BMManager.shared().getCurrentRequiredUpdate();
                mBeaconSummaryView.setBeacons(update.getBeacons());
                // The title says CONTINUE when batteries must be replaced and START UPDATE
                // otherwise.
                if (update.getNeedsBatteryChange())
                    getContinueButton().setTitle("CONTINUE");
                else
                    getContinueButton().setTitle("START UPDATE");
                break;
            }
        }
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        switch (BMManager.shared().getMode()) {
            case INSTALL:
                mBeaconImages.setBeaconData(BMManager.shared().getInstallData().getBeaconData());
                break;
            case MODIFY:
                mBeaconImages.setBeaconData(BMManager.shared().getInstallData().getBeaconData());
                break;
            case MAINTAIN:
                mBeaconImages.setBeaconData(BMManager.shared().getCurrentRequiredUpdate().getBeaconData());
                break;
        }
    }

    @Override
    public void continueClicked(View view) {
        if (BMManager.shared().getMode() == BMMode.MAINTAIN) {
            RequiredUpdate update = BMManager.shared().getCurrentRequiredUpdate();
            // A battery change is handled before a config update; if neither flag is set, the
            // click does nothing.
            if (update.getNeedsBatteryChange())
                performSegueWithIdentifier("toReplaceBatteries");
            else if (update.getNeedsConfigUpdate())
                performSegueWithIdentifier("toDetectBeacon");
        }
        else {
            // INSTALL and MODIFY continue through the base class.
            super.continueClicked(view);
        }
    }

}
