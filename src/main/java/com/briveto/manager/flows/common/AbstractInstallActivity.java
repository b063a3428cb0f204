/*
 * Base screen for the install, modify, maintain and advanced flows that fills in the top bar and
 * handles back and quit. On load it records which top bar fields still hold their placeholder
 * text. Each time the screen is about to appear, it replaces only those fields with values read
 * from the shared manager for the current mode. Back follows the scene's previous segue when one
 * exists. Quit either drops advanced edits and leaves at once, or asks for confirmation in a
 * dialog that is tracked so it can be dismissed when the screen goes away.
 */
package com.briveto.manager.flows.common;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.briveto.Placement;
import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.data.AdvancedBeacon;
import com.briveto.manager.data.InstallData;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.ui.UI;

public class AbstractInstallActivity extends BMActivity {

    /**
     * Each flag is true when the matching top bar field still held its placeholder at load, so
     * setupTopBar rewrites only those fields and leaves text set in the layout alone.
     */
    private boolean mSmallTextIsInstallID;
    private boolean mLargeTextIsReqUpdate;
    private boolean mSubTextIsPlacement;

    /**
     * Confirmation dialog now on screen, or null once its dismiss listener has run.
     */
    private AlertDialog mQuitDialog;

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        if (getTopBar() != null) {
            // Checked once at load, before setupTopBar overwrites the placeholders; a later check
            // would find the replaced text and the field would stop being refreshed.
            mSmallTextIsInstallID = getTopBar().getSmallText().equals("<Install ID>");
            mLargeTextIsReqUpdate = getTopBar().getLargeText().equals("<Required Update>");
            mSubTextIsPlacement = getTopBar().getSubText().equals("<Placement>");
        }
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();
        if (getTopBar() != null) {
            setupTopBar();
        }
    }

    @Override
    protected void viewWillDisappear() {
        super.viewWillDisappear();
        // Dismiss an open quit dialog so it does not outlive the screen that showed it.
        if (mQuitDialog != null) {
            mQuitDialog.dismiss();
        }
    }

    /**
     * Rebuilds the placeholder fields from the current mode's data on every appearance, so values
     * changed on later screens show after coming back. For example, in maintain mode with a
     * console identifier of 42 the small text becomes "Maintenance: ID# 42"; with no identifier it
     * becomes "Maintenance: Beacon N/A".
     */
    private void setupTopBar() {
        BMManager.BMMode mode = BMManager.shared().getMode();
        if (mSmallTextIsInstallID) {
            String installType = null;
            String installId = null;
            if (mode == BMManager.BMMode.INSTALL) {
                InstallData installData = BMManager.shared().getInstallData();
                installType = "Installation";
                installId = installData.getIdentifier();
            }
            else if (mode == BMManager.BMMode.MODIFY) {
                InstallData installData = BMManager.shared().getInstallData();
                installType = "Modify";
                installId = installData.getIdentifier();
            }
            else if (mode == BMManager.BMMode.MAINTAIN) {
                RequiredUpdate update = BMManager.shared().getCurrentRequiredUpdate();
                installType = "Maintenance";
                installId = BMManager.shared().getIdentifierForBeacon(update.getBeacons().getConsole());
            }
            else if (mode == BMManager.BMMode.ADVANCED) {
                AdvancedBeacon advancedBeacon = BMManager.shared().getAdvancedData().getAdvancedBeacon();
                installType = "Advanced";
                installId = BMManager.shared().getIdentifierForBeacon(advancedBeacon.getBeacons().getConsole());
            }
            // A mode outside the four handled ones leaves installType null, so the small text
            // keeps its placeholder.
            if (installType != null) {
                String text;
                if (installId != null)
                    text = String.format("%s: ID# %s",installType,installId);
                else
                    text = String.format("%s: Beacon N/A",installType);
                getTopBar().setSmallText(text);
            }
        }
        if (mLargeTextIsReqUpdate) {
            RequiredUpdate update = BMManager.shared().getCurrentRequiredUpdate();
            // Battery change wins when both flags are set; when neither is set, the large text
            // stays as it was loaded.
            if (update.getNeedsBatteryChange()) {
                getTopBar().setLargeText("Replace Batteries");
            }
            else if (update.getNeedsConfigUpdate()) {
                getTopBar().setLargeText("Update Beacon");
            }
        }
        if (mSubTextIsPlacement) {
            Placement placement = null;
            String name = null;
            if (mode == BMManager.BMMode.INSTALL) {
                InstallData installData = BMManager.shared().getInstallData();
                placement = installData.getPlacement();
            }
            else if (mode == BMManager.BMMode.MODIFY) {
                InstallData installData = BMManager.shared().getInstallData();
                placement = installData.getPlacement();
            }
            else if (mode == BMManager.BMMode.MAINTAIN) {
                RequiredUpdate update = BMManager.shared().getCurrentRequiredUpdate();
                placement = update.getBeacons().getConsole().getPlacement();
            }
            else if (mode == BMManager.BMMode.ADVANCED) {
                AdvancedBeacon advancedBeacon = BMManager.shared().getAdvancedData().getAdvancedBeacon();
                name = advancedBeacon.getName();
            }
            // In advanced mode placement stays null and the beacon's own name is used; in the
            // other modes the name of any placement found is used.
            if (placement != null)
                name = placement.getName();
            if (name != null)
                getTopBar().setSubText(name);
            else
                getTopBar().setSubText("Placement N/A");
        }
    }

    // BMActivity implementation

    @Override
    public void onBackPressed() {
        // Back acts only when it is enabled and the scene defines a previous segue; otherwise the
        // press is swallowed and not passed to the system.
        if (!isBackDisabled() && getScene().hasSegueWithIdentifier("toPrevious"))
            previousClicked(null);

    }

    @Override
    public void quitClicked(View v) {
        // Advanced mode quits without asking for confirmation. Edits not written are dropped, as
        // the editable summary's quit drops them, so the summary it returns to shows the beacon's.
        if (BMManager.shared().getMode() == BMManager.BMMode.ADVANCED) {
            BMManager.shared().getAdvancedData().getBeaconSettings().reloadSettings();
            quit();
        }
        else
            showConfirmQuitAlert();
    }

    private void showConfirmQuitAlert() {
        // Only the positive button leads to quitting; any other way of closing just runs the
        // dismiss listener below.
        mQuitDialog = UI.showConfirmQuitAlert(this, BMManager.shared().alertTitleForMode(), new UI.AlertDialogAdapter() {
            @Override
            public void onPositiveButton() {
                quitConfirmed();
            }
        });
        // Clearing the field on dismiss keeps viewWillDisappear from dismissing a dialog that is
        // already gone.
        mQuitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mQuitDialog = null;
            }
        });
    }

    private void quitConfirmed() {
        quit();
    }

}
