/*
 * Asks the user to turn the device to portrait, with back navigation disabled. When this screen
 * appears and the device is already in portrait, the flow moves to the next step after 100 ms.
 */
package com.briveto.manager.flows.common;

import android.content.res.Configuration;

import com.briveto.manager.ui.UI;

public class RotatePortraitActivity extends AbstractInstallActivity
{
    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();

        setBackDisabled( true );
    }

    @Override
    protected void viewDidAppear() {

        super.viewDidAppear();

        // Checked only when the screen appears, so the step advances on an appearance that finds
        // portrait.
        if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {

            UI.runAfter(100, new Runnable() {
                @Override
                public void run() {
                    goToNext();
                }
            });
        }
    }
}
