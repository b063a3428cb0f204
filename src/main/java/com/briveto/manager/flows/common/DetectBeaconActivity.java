/*
 * Searches for a beacon to connect to and moves the flow on once one is connected. While the
 * screen is visible, a check repeats every second and asks the shared manager to connect either to
 * a known beacon by serial or to the closest connectable one. A successful result is stored in the
 * current mode's data, and the screen shows a connected state before going to the next scene. In
 * install, maintain and advanced modes a reset-instructions view is added after fifteen checks
 * without one; reset screens show it from the start. Monitoring stops when the screen disappears
 * or a connection is made.
 */
package com.briveto.manager.flows.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.briveto.Beacon;
import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPair;
import com.briveto.manager.data.InstallData;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.ui.ResetBeaconView;
import com.briveto.manager.ui.SpinnerView;
import com.briveto.manager.ui.UI;

public class DetectBeaconActivity extends AbstractInstallActivity {

    private SpinnerView mSpinner;
    private View mInstallInstructions;
    private View mAdvancedInstructions;
    private View mConnectedView;

    /**
     * Set from the scene; a reset screen shows the reset view at once and, in install mode, looks
     * for a beacon already chosen.
     */
    private boolean mIsResetScreen;
    /**
     * Counts one-second checks since monitoring started, but only while no reset view is shown.
     */
    private int mTimerCheckCount;
    /**
     * The current repeating check; null means monitoring is stopped, which both the check and its
     * rescheduling test.
     */
    private Runnable mRunCheck;

    private ResetBeaconView mResetView;
    /**
     * True while a connect request is outstanding, so checks in the meantime do not start a second
     * request.
     */
    private boolean mIsConnecting;

    @Override
    protected void viewDidLoad() {
        mIsResetScreen = (boolean)getScene().getProperty("isResetScreen");

        // These texts are set before super.viewDidLoad, so they no longer match the placeholders
        // the base class looks for, and its top bar update leaves them alone.
        if (!mIsResetScreen && BMManager.shared().getMode() == BMManager.BMMode.INSTALL) {
            getTopBar().setLargeText("Looking for Beacon");
            getTopBar().setSubText(null);
        }

        super.viewDidLoad();

        mSpinner = (SpinnerView)findViewById(R.id.spinner);
        mConnectedView = findViewById(R.id.connected_view);
        mInstallInstructions = findViewById(R.id.install_instructions);
        mAdvancedInstructions = findViewById(R.id.advanced_instructions);
    }

    @Override
    protected void viewWillAppear() {
        if (mIsResetScreen) {
            if (mResetView == null)
                installResetViewAnimated(false);
        }
        else {
            BMManager.BMMode mode = BMManager.shared().getMode();
            if (mode == BMManager.BMMode.INSTALL) {
                // Clearing the peripheral and disconnecting drops any beacon kept from an earlier
                // visit, so a fresh one must be detected.
                BMManager.shared().getInstallData().setPeripheralBeacon(null, false);
                BMManager.shared().disconnectBeacon();
                getButtonBar().setB1Title("Return to Main Menu");
                getButtonBar().setB1Image(R.mipmap.nav_home_3x);
                // B1 becomes a return-home button wired to quitClicked, which in install mode
                // quits without asking.
                getButtonBar().setB1Action("quitClicked");
                getButtonBar().setB2Visible(false);
                mInstallInstructions.setVisibility(View.VISIBLE);
                mAdvancedInstructions.setVisibility(View.GONE);
            }
            else if (mode == BMManager.BMMode.MODIFY) {
                BMManager.shared().getInstallData().setPeripheralBeacon(null, false);
                BMManager.shared().disconnectBeacon();
            }
            else if (mode == BMManager.BMMode.MAINTAIN) {
                if (mResetView == null)
                    installResetViewAnimated(false);
            }
            else if (mode == BMManager.BMMode.ADVANCED) {
                mInstallInstructions.setVisibility(View.GONE);
                mAdvancedInstructions.setVisibility(View.VISIBLE);
                getButtonBar().setB1Title("Cancel");
                getButtonBar().setB1Image(R.mipmap.nav_close_3x);
                getButtonBar().setB1LightText(true);
                getButtonBar().setB2Visible(false);
            }
        }
        // The base top bar update runs after the mode-specific button and instruction setup above.
        super.viewWillAppear();
        // The spinner and connected view are reset on every appearance because doConnect left them
        // changed on the last visit.
        if (mConnectedView != null) {
            mConnectedView.setAlpha(1.0f);
            mConnectedView.setVisibility(View.INVISIBLE);
        }
        if (mSpinner != null) {
            mSpinner.setAlpha(1.0f);
            mSpinner.setVisibility(View.VISIBLE);
            mSpinner.startAnimating();
        }
    }

    @Override
    protected void viewDidAppear() {
        super.viewDidAppear();
        onAppear();
    }

    @Override
    protected void viewDidReappear(Bundle savedState) {
        super.viewDidReappear(savedState);
        onAppear();
    }

    /**
     * Runs on first appearance and on reappearance; monitoring is skipped when the manager reports
     * it showed a Bluetooth blocker.
     */
    private void onAppear() {
        if (!BMManager.shared().showBluetoothBlockerIfNeeded(this))
            startMonitoring();
    }

    @Override
    protected void viewWillDisappear() {
        super.viewWillDisappear();
        if (mSpinner != null)
            mSpinner.stopAnimating();
        stopMonitoring();
    }

    /**
     * When animated, the view starts transparent and fades in over 300 ms. Callers install it only
     * while mResetView is null, and nothing here clears the field, so it is added at most once.
     */
    private void installResetViewAnimated(boolean animated) {
        mResetView = new ResetBeaconView(this, null);
        if (animated)
            mResetView.setAlpha(0);
        ((ViewGroup)findViewById(R.id.content_view)).addView(mResetView);
        if (animated)
            mResetView.animate().alpha(1.0f).setDuration(300).start();
    }

    private void startMonitoring() {
        // Cancelling first keeps a single check loop. The counter restarts with each start, so the
        // reset view appears on the fifteenth check, about 15 seconds after monitoring begins.
        UI.cancel(mRunCheck);
        BMManager.shared().resetBeacons();
        BMManager.shared().startMonitoring();
        mTimerCheckCount = 0;
        mRunCheck = new Runnable() {
            @Override
            public void run() {
                checkBeacons();
                // Rescheduling only while mRunCheck is non-null lets stopMonitoring end the loop
                // even when it runs during a check.
                if (mRunCheck != null)
                    UI.runAfter(1000,mRunCheck);
            }
        };
        UI.runAfter(1000, mRunCheck);
    }

    private void stopMonitoring() {
        UI.cancel(mRunCheck);
        mRunCheck = null;
        BMManager.shared().stopMonitoring();
    }

    private void checkBeacons() {
        // Ignore a check that fires after monitoring has stopped.
        if (mRunCheck == null)
            return;
        final BMManager bm = BMManager.shared();
        final BMManager.BMMode mode = bm.getMode();

        // Check if we should show the reset view
        if (mode == BMManager.BMMode.INSTALL || mode == BMManager.BMMode.MAINTAIN || mode == BMManager.BMMode.ADVANCED) {
            if (mResetView == null) {
                mTimerCheckCount++;
                if (mTimerCheckCount >= 15) {
                    if (mSpinner != null) {
                        mSpinner.stopAnimating();
                        mSpinner.setVisibility(View.INVISIBLE);
                    }
                    installResetViewAnimated(true);
                }
            }
        }

        // Check for beacons to connect to
        if (!mIsConnecting) {
            Beacon beaconToDetect = beaconToDetect();
            // On a normal install screen there is no target beacon, so install mode connects to
            // the closest connectable one; other modes with no target do not try to connect.
            if (beaconToDetect != null || mode == BMManager.BMMode.INSTALL) {
                mIsConnecting = true;

                BMManager.ConnectCompletion completion = new BMManager.ConnectCompletion() {
                    @Override
                    public void run(Beacon peripheralBeacon, Config.Beacon consoleBeacon, int error) {
                        mIsConnecting = false;

                        // A failed or empty result only clears mIsConnecting, so the next check
                        // tries again.
                        if (peripheralBeacon == null || error != 0)
                            return;

                        // If this screen is no longer the current one when the connection
                        // completes, the beacon is disconnected rather than stored.
                        if (DetectBeaconActivity.this != Navigation.getCurrentActivity()) {
                            BMManager.shared().disconnectBeacon();
                        }
                        else {
                            if (mode == BMManager.BMMode.INSTALL) {
                                InstallData installData = bm.getInstallData();
                                // Only install mode also stores the console beacon reported by the
                                // connection; the other modes record just the peripheral.
                                installData.setPeripheralBeacon(peripheralBeacon, true);
                                installData.setConsoleBeacon(consoleBeacon, false);
                            }
                            else if (mode == BMManager.BMMode.MODIFY) {
                                bm.getInstallData().setPeripheralBeacon(peripheralBeacon, false);
                            }
                            else if (mode == BMManager.BMMode.ADVANCED) {
                                bm.getAdvancedData().getAdvancedBeacon().getBeacons().setPeripheral(peripheralBeacon);
                            }
                            else if (mode == BMManager.BMMode.MAINTAIN) {
                                bm.getCurrentRequiredUpdate().getBeacons().setPeripheral(peripheralBeacon);
                            }
                            doConnect();
                        }
                    }
                };

                // Connect by serial only when the target has a non-empty serial; otherwise fall
                // back to the closest connectable beacon.
                if (beaconToDetect != null && beaconToDetect.getSerial() != null && beaconToDetect.getSerial().length() != 0) {
                    bm.connectToBeaconWithSerial(beaconToDetect.getSerial(), completion);
                }
                else {
                    bm.connectToClosestConnectableBeacon(completion);
                }
            }
        }
    }

    /**
     * Returns the beacon the current mode expects: the console of the pair being modified,
     * advanced or maintained. In install mode only a reset screen has a target, the console first
     * and then the peripheral. Null means any nearby beacon for install and no attempt for the
     * other modes.
     */
    private Beacon beaconToDetect() {
        BMManager.BMMode mode = BMManager.shared().getMode();
        if (mode == BMManager.BMMode.INSTALL) {
            if (mIsResetScreen) {
                BeaconPair beacons = BMManager.shared().getInstallData().getBeacons();
                return beacons.getConsole() != null ? beacons.getConsole() : beacons.getPeripheral();
            }
        }
        else if (mode == BMManager.BMMode.MODIFY) {
            return BMManager.shared().getInstallData().getBeacons().getConsole();
        }
        else if (mode == BMManager.BMMode.ADVANCED) {
            return BMManager.shared().getAdvancedData().getAdvancedBeacon().getBeacons().getConsole();
        }
        else if (mode == BMManager.BMMode.MAINTAIN) {
            return BMManager.shared().getCurrentRequiredUpdate().getBeacons().getConsole();
        }
        return null;
    }

    @Override
    public void quitClicked(View v) {
        // Install mode quits at once; other modes use the base behaviour.
        if (BMManager.shared().getMode() == BMManager.BMMode.INSTALL)
            quit();
        else
            super.quitClicked(v);
    }

    private void doConnect() {

        // The check loop stops first, so no further connect attempts start while the screen is
        // leaving.
        stopMonitoring();

        if (mSpinner != null) {
            mSpinner.setVisibility(View.INVISIBLE);
            mSpinner.stopAnimating();
        }
        if (mConnectedView != null) {
            mConnectedView.setVisibility(View.VISIBLE);
        }

        // A 500 ms pause keeps the connected view on screen before moving on.
        UI.runAfter(500, new Runnable() {
            @Override
            public void run() {
                goToNext();
            }
        });
    }

    // Emulator only
    public void connectClicked(View v) {
        // Skips detection and goes straight to the connected state and the next scene.
        if (BMManager.isEmulator()) {
            doConnect();
        }
    }

    public void needHelpClicked(View v) {
        // Opens the help page in whichever app handles viewing this URI.
        Uri uri = Uri.parse("https://docs.example/wiki/spaces/DT/pages/132546574/Connection+Unsuccessful+Instructions");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
