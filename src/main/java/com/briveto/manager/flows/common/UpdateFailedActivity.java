/*
 * Shown after a beacon update fails. It offers a retry whose route depends on the mode, the
 * peripheral beacon, the manager's fail count and the connection state. The manager's debug
 * status, progress and error code are shown only while debug mode is on. Five quick taps on the
 * debug control toggle that mode.
 */
package com.briveto.manager.flows.common;

import android.view.View;
import android.widget.TextView;

import com.briveto.manager.BMManager;
import com.briveto.manager.BMManager.BMMode;
import com.briveto.manager.R;

public class UpdateFailedActivity extends AbstractInstallActivity {

    /**
     * Number of taps in the current debug series; mDebugClickTime holds the time of that series'
     * first tap.
     */
    private int mDebugClickCount;

    private TextView mDebugModeLabel;
    private TextView mErrorLabel;

    private long mDebugClickTime;

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        mDebugModeLabel = (TextView) findViewById(R.id.debug_label);
        mErrorLabel = (TextView) findViewById(R.id.error_label);

        // The progress fraction is scaled and truncated, e.g. 0.426 is shown as 42%.
        mErrorLabel.setText(String.format("%s (%d%%)\ncode=%s", BMManager.shared().debugStatus(), (int) (BMManager.shared().debugProgress()*100.0), BMManager.shared().debugError()));
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();
        debugModeChanged();
    }

    public void tryAgainClicked(View view) {
        String segueId;
        // In MODIFY mode with no peripheral beacon, the retry goes straight back without
        // reconnecting.
        boolean skipReconnect = (BMManager.shared().getMode() == BMMode.MODIFY) && (BMManager.shared().getInstallData().getBeacons().getPeripheral() == null);
        if (skipReconnect) {
            segueId = "tryAgain";
        }
        else if (BMManager.shared().getUpdateFailCount() == 1) {
            if (!BMManager.shared().isBeaconConnected())
                segueId = "toDetectBeacon";
            else
                segueId = "tryAgain";
        }
        else {
            BMManager.shared().disconnectBeacon();
            segueId = "toDetectBeacon";
        }
        performSegueWithIdentifier(segueId);
    }

    public void debugClicked(View view) {
        long now = System.currentTimeMillis();
        mDebugClickCount++;

        // A new series starts on the first tap, or when more than 3000 ms have passed since that
        // series' first tap. The fifth tap inside that window toggles debug mode and resets the
        // count to 0.
        if (mDebugClickCount == 1 || (now - mDebugClickTime) > 3000) {
            mDebugClickCount = 1;
            mDebugClickTime = now;
        }
        else {
            if (mDebugClickCount == 5) {
                mDebugClickCount = 0;
                BMManager.shared().setDebugMode(!BMManager.shared().debugMode());
                debugModeChanged();
            }
        }
    }

    private void debugModeChanged() {
        boolean debugMode = BMManager.shared().debugMode();
        // Both labels are shown or hidden together; INVISIBLE keeps their layout space.
        mErrorLabel.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
        mDebugModeLabel.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
    }
}
