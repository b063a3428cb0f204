/*
 * Asks the user to turn the device to landscape. When this screen appears and the device is
 * already in landscape, the flow moves to the next step after 100 ms.
 */
package com.briveto.manager.flows.common;

import android.content.res.Configuration;

import com.briveto.manager.ui.UI;

public class RotateLandscapeActivity extends AbstractInstallActivity
{
    @Override
    protected void viewDidLoad() {

        super.viewDidLoad();
    }

    @Override
    protected void viewDidAppear() {

        super.viewDidAppear();

        // Checked only when the screen appears, so the step advances on an appearance that finds
        // landscape.
        if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {

            UI.runAfter(100, new Runnable() {
                @Override
                public void run() {
                    goToNext();
                }
            });
        }
    }
}
