/*
 * Sets up its screen on load with a transparent status bar, the back action disabled and a dark
 * button-bar shadow; continue calls the shared BMManager's dismissBlockerAndCheckAgain with true.
 */
package com.briveto.manager.main;

import android.view.View;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;

public class NoNetworkActivity extends BMActivity {

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        transparentStatusBar();
        setBackDisabled(true);
        getButtonBar().setDarkShadow(true);
    }

    @Override
    public void continueClicked(View v) {
        BMManager.shared().dismissBlockerAndCheckAgain(this, true);
    }
}
