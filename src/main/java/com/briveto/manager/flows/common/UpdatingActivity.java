/*
 * Runs the beacon install or update for the current BMManager mode once the screen appears, and
 * shows its progress. commitInstall picks the path: advanced and maintain modes go through
 * executeRequiredUpdate, while install and modify go through the manager's install-data execution.
 * Both paths report through the same ExecuteCompletion callbacks into updateStatus and
 * updateCompleted. updateCompleted drives a one-second elapsed-time ticker held in mRunTaskTimer,
 * which a progress of 1.0 or viewWillDisappear cancels. A nonzero error code ends in handleError
 * and then the failure segue; zero ends in doComplete, which moves on by itself after half a
 * second.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.widget.TextView;

import com.briveto.Config;
import com.briveto.Error;
import com.briveto.manager.BMManager;
import com.briveto.manager.BMManager.BMMode;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.BeaconPair;
import com.briveto.manager.data.RequiredUpdate;
import com.briveto.manager.ui.SpinnerView;
import com.briveto.manager.ui.UI;
import com.briveto.manager.ui.UpdateProgressView;

import org.json.JSONObject;

public class UpdatingActivity extends AbstractInstallActivity {

    private View mUpdateCompleteView;
    private SpinnerView mSpinner;
    private TextView mWarningLabel;
    private UpdateProgressView mProgress;

    /**
     * Self-rescheduling elapsed-time ticker. Null means none is running, and the runnable stops
     * rescheduling itself once this is cleared.
     */
    private Runnable mRunTaskTimer;

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        setBackDisabled(true);

        mSpinner = (SpinnerView) findViewById(R.id.spinner);
        mWarningLabel = (TextView) findViewById(R.id.warning);
        mProgress = (UpdateProgressView) findViewById(R.id.progress);
        mUpdateCompleteView = findViewById(R.id.complete_view);
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();

        // Resets the screen to its in-progress state on every showing: complete view hidden,
        // warning transparent, spinner running, blank status and progress bar ended.
        mUpdateCompleteView.setVisibility(View.INVISIBLE);
        mWarningLabel.setAlpha(0);
        mSpinner.setVisibility(View.VISIBLE);
        mSpinner.startAnimating();
        mProgress.setStatus(" ");
        mProgress.endProgress(false);
    }

    @Override
    protected void viewDidAppear() {
        super.viewDidAppear();

        // The install starts on every appearance, after viewWillAppear has reset the views.
        commitInstall();
    }

    @Override
    protected void viewWillDisappear() {
        super.viewWillDisappear();

        // Stops the ticker so it does not keep firing after the screen has gone.
        if (mRunTaskTimer!=null) {
            UI.cancel(mRunTaskTimer);
            mRunTaskTimer = null;
        }
    }

    private void commitInstall() {
        BMManager bm = BMManager.shared();
        BMManager.BMMode mode = bm.getMode();

        if (mode==BMMode.INSTALL)
            mProgress.setStatus("Starting install...");
        else
            mProgress.setStatus("Starting update...");

        // Monitoring started here is stopped in each completion callback, before the result is
        // handled.
        bm.startMonitoring();

        // Advanced mode builds its own RequiredUpdate from the console beacon in the advanced
        // data, copies in the peripheral and forces a config update. It then stores this as the
        // manager's current update for executeRequiredUpdate to run.
        if (mode==BMMode.ADVANCED) {
            AdvancedData data = bm.getAdvancedData();

            Config.Beacon consoleBeacon = data.getAdvancedBeacon().getBeacons().getConsole();
            RequiredUpdate update = new RequiredUpdate(consoleBeacon);
            update.getBeacons().setPeripheral(data.getAdvancedBeacon().getBeacons().getPeripheral());
            update.setNeedsConfigUpdate(true);
            bm.setCurrentRequiredUpdate(update);

            JSONObject config = data.getBeaconSettings().configValuesForSave();
            // The saved config's firmware_version string becomes the forced firmware version, e.g.
            // "12" gives 12.
            int forceFW = Integer.parseInt(config.optString("firmware_version"));

            executeRequiredUpdate(forceFW, config);
        }
        else if (mode==BMMode.MAINTAIN) {
            // Maintain mode runs whatever update is already current in the manager, passing -1 and
            // no config.
            executeRequiredUpdate(-1, null);
        }
        else if (mode==BMMode.INSTALL || mode==BMMode.MODIFY) {
            bm.executeInstallData(bm.getInstallData(), new BMManager.ExecuteCompletion() {

                @Override
                public void statusUpdate(String message) {
                    UpdatingActivity.this.updateStatus(message);
                }

                @Override
                public void progressUpdate(long startTime, double progress) {
                    UpdatingActivity.this.updateCompleted(progress, startTime);
                }

                @Override
                public void run(String debugMsg, int errorCode) {

                    // The result code is passed to the manager's debug error on success too, so it
                    // always holds the last run's code.
                    bm.stopMonitoring();
                    bm.setDebugError(errorCode);

                    if (errorCode!=0) {
                        // On failure, the console beacon's configuration is aborted when the
                        // install data has one, before the error is shown.
                        BeaconPair pair = bm.getInstallData().getBeacons();
                        Config.Beacon configBeacon = pair.getConsole();
                        if (configBeacon!=null)
                            configBeacon.abortConfiguration();

                        UpdatingActivity.this.handleError(errorCode);
                    }
                    else {
                        UpdatingActivity.this.doComplete();
                    }
                }
            });
        }
    }

    private void executeRequiredUpdate(int forceFWVersion, JSONObject beaconConfig) {
        BMManager bm = BMManager.shared();

        bm.executeCurrentRequiredUpdateAndForceFWVersion(forceFWVersion, beaconConfig, new BMManager.ExecuteCompletion() {

            @Override
            public void statusUpdate(String message) {
                UpdatingActivity.this.updateStatus(message);
            }

            @Override
            public void progressUpdate(long startTime, double progress) {
                UpdatingActivity.this.updateCompleted(progress, startTime);
            }

            @Override
            public void run(String debugMsg, int errorCode) {
                // Same ordering as the install path: stop monitoring, record the code, then branch
                // on it.
                bm.stopMonitoring();
                bm.setDebugError(errorCode);

                if (errorCode!=0) {
                    // Uses the console from the current RequiredUpdate, which for advanced mode is
                    // the one set in commitInstall.
                    Config.Beacon configBeacon = bm.getCurrentRequiredUpdate().getBeacons().getConsole();
                    configBeacon.abortConfiguration();
                    UpdatingActivity.this.handleError(errorCode);
                }
                else {
                    // After an advanced update succeeds, the settings are marked unmodified and
                    // the update's beacons are copied back into the advanced beacon pair, so the
                    // advanced data matches what was written.
                    if (bm.getMode()==BMMode.ADVANCED) {

                        AdvancedData data = bm.getAdvancedData();
                        data.getBeaconSettings().setModified(false);

                        BeaconPair updateBeacons = bm.getCurrentRequiredUpdate().getBeacons();
                        BeaconPair advBeacons = data.getAdvancedBeacon().getBeacons();

                        advBeacons.setPeripheral(updateBeacons.getPeripheral());
                        advBeacons.setConsole(updateBeacons.getConsole());
                    }
                    UpdatingActivity.this.doComplete();
                }
            }
        });
    }

    /**
     * ERROR_INVALID_CONFIG, ERROR_GATT_VERIFY, 1400 and 10012 get fixed messages; all others come
     * from BMManager.errorMessage. A null or empty message skips the alert and goes straight to the
     * failure screen.
     */
    private void handleError(int error) {
        String errMsg;

        if (error==BMManager.ERROR_INVALID_CONFIG)
            errMsg = "The selected configuration is not compatible with this beacon";
        else if (error==Error.ERROR_GATT_VERIFY)
            errMsg = "GATT verification failed";
        else if (error==1400)
            errMsg = "A beacon already exists with this serial-number for this manufacturer";
        else if (error==10012)
            errMsg = "Invalid protocol for this beacon.";
        else
            errMsg = BMManager.errorMessage(null, error);

        if (errMsg==null || errMsg.length()==0)
            goToFailed();
        else {
            // The failure screen opens only from the alert's negative button.
            UI.showAlert(this, "Update Failed", errMsg, new UI.AlertDialogAdapter() {
                @Override
                public void onNegativeButton() {
                    goToFailed();
                }
            });
        }
    }

    private void updateStatus(String status) {
        mProgress.setStatus(status);
    }

    /**
     * Progress of exactly 0 starts the one-second ticker and exactly 1.0 finishes the bar and
     * stops the ticker. Any other value updates the bar, first revealing it and showing the
     * elapsed time if it was hidden.
     */
    private void updateCompleted(double progress, final long startTime) {
        if (progress==0) {
            mRunTaskTimer = new Runnable() {

                @Override
                public void run() {
                    timerTick(startTime);

                    // Reschedules only while the field is set, so clearing the field ends the loop
                    // after the next tick.
                    if (mRunTaskTimer!=null) {
                        UI.runAfter(1000, mRunTaskTimer);
                    }
                }
            };

            UI.runAfter(1000, mRunTaskTimer);

        }
        else if (progress==1.0) {
            // The bar is ended only if it was ever shown; when progress goes straight from 0 to
            // 1.0 it stays hidden.
            if (!mProgress.isProgressHidden())
                mProgress.endProgress(true);

            UI.cancel(mRunTaskTimer);
            mRunTaskTimer = null;
        }
        else  {
            if (mProgress.isProgressHidden()) {
                mProgress.beginProgress();
                timerTick(startTime);
            }

            mProgress.setProgress(progress);
        }
    }

    private void timerTick(long startTime) {
        // Whole seconds since startTime, truncated: 2,500 ms elapsed gives 2.
        int sec = (int)((System.currentTimeMillis() - startTime)/1000.0);
        mProgress.setSeconds(sec);
    }

    private void goToFailed() {
        // Each failure is counted in the shared manager before leaving for the failure screen.
        int failCount = BMManager.shared().getUpdateFailCount() + 1;
        BMManager.shared().setUpdateFailCount(failCount);

        performSegueWithIdentifier("toUpdateFailed");
    }

    private void doComplete() {
        BMManager.shared().disconnectBeacon();

        mUpdateCompleteView.setVisibility(View.VISIBLE);

        // The warning fades out over 200 ms, but only if it is showing.
        if (mWarningLabel.getAlpha()!=0f) {
            mWarningLabel.animate().alpha(0f).setDuration(200).start();
        }

        mSpinner.setVisibility(View.INVISIBLE);
        mSpinner.stopAnimating();

        if (BMManager.shared().getMode()==BMMode.INSTALL )
            mProgress.setStatus("Install complete");
        else
            mProgress.setStatus("Update complete");

        // Moves on by itself after 500 ms, as if continue had been pressed.
        UI.runAfter(500, new Runnable() {
            @Override
            public void run() {
                UpdatingActivity.this.continueClicked(null);
            }
        });
    }
}
