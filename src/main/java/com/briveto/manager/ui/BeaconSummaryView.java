package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPair;
import com.briveto.manager.support.RelativeLayoutView;

/**
 * BeaconSummaryView is a RelativeLayoutView which contains a row with the firmware version and
 * battery percentage for a particular beacon pair.
 */
public class BeaconSummaryView extends RelativeLayoutView {
    //
    // Children and instance variables
    //

    private TextView mFirmware;
    /**
     * Both fields stay null until viewInflated, so the setters below must not be called before it.
     */
    private TextView mBattery;


    //
    // Construction
    //

    public BeaconSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mFirmware = (TextView)findViewById(R.id.beaconsummary_firmware);
        mBattery = (TextView)findViewById(R.id.beaconsummary_battery);
    }

    //
    // Behavior
    //

    public void setBeacons(BeaconPair beaconPair) {
        // Set the firmware version
        String firmwareVersion = beaconPair.getFirmwareVersion();
        // A null or empty version is shown as "n/a".
        if ((firmwareVersion != null) && (firmwareVersion.length() != 0)) {
            mFirmware.setText(firmwareVersion);
        }
        else {
            mFirmware.setText("n/a");
        }

        // Set the battery percent
        String batteryPercent = beaconPair.getBatteryPercent();
        if ((batteryPercent != null) && (batteryPercent.length() != 0)) {
            // "%s%%" appends a literal percent sign, so "85" is shown as "85%". The value must not
            // already contain its own sign.
            mBattery.setText(String.format("%s%%", batteryPercent));
        }
        else {
            mBattery.setText("n/a");
        }
    }

    /**
     * Updates only the firmware text, with the same "n/a" rule as setBeacons.
     */
    public void setFirmware(String firmwareVersion) {
        // Set the firmware version
        if ((firmwareVersion != null) && (firmwareVersion.length() != 0)) {
            mFirmware.setText(firmwareVersion);
        }
        else {
            mFirmware.setText("n/a");
        }
    }

    /**
     * Updates only the battery text, with the same "n/a" rule and "%" suffix as setBeacons.
     */
    public void setBattery(String batteryPercent) {
        // Set the battery percent
        if ((batteryPercent != null) && (batteryPercent.length() != 0)) {
            mBattery.setText(String.format("%s%%", batteryPercent));
        }
        else {
            mBattery.setText("n/a");
        }
    }
}
