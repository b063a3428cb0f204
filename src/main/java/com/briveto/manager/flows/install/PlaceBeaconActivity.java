/*
 * Beacon placement step of the install flow; its continue action branches on the mode and on the
 * selected location's floorplans.
 */
package com.briveto.manager.flows.install;

import android.view.View;

import com.briveto.manager.BMManager;
import com.briveto.manager.flows.common.AbstractInstallActivity;

public class PlaceBeaconActivity extends AbstractInstallActivity {

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
	
	@Override
	public void continueClicked(View view) {
		// In install mode, a location with no floorplans goes to the beacon photo step; every
		// other case takes the default next step.
		if (BMManager.shared().getMode()==BMManager.BMMode.INSTALL &&
				BMManager.shared().getLocation().getFloorplans().size()==0)
			performSegueWithIdentifier("toBeaconPhoto1");
		else
			goToNext();
	}
}
