/*
 * Screen with back navigation disabled and a dark button-bar shadow. Its only action opens the
 * app's Play Store listing through BMManager.openURL.
 */
package com.briveto.manager.main;

import android.view.View;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;

public class AppOutOfDateActivity extends BMActivity {

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		
		transparentStatusBar();
		
		setBackDisabled(true);
		
		getButtonBar().setDarkShadow(true);
	}
	
	public void playStoreClicked(View view) {
		BMManager.openURL(this, "https://play.google.com/store/apps/details?id=com.briveto.manager");
	}
}
