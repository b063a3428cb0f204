/*
 * Lists all beacon settings under a header of beacon images, either read-only or for editing, as
 * set by the scene's "editable" property. In edit mode a save button segues to "toUpdating", and
 * cancelling disconnects the beacon and reloads the settings before quitting. Each time the screen
 * appears, the rows are rebuilt from the current settings. Tapping an editable row stores its
 * setting as the edit setting and continues, and a status row reading "Requires Update" segues to
 * updating.
 */
package com.briveto.manager.advanced;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.BeaconSetting;
import com.briveto.manager.ui.BeaconImagesView;
import com.briveto.manager.ui.UI;

public class AdvancedSummaryActivity extends AdvancedSettingsActivity {

	private BeaconImagesView mBeaconImages;

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		// The scene must supply a Boolean "editable" property, because the cast result is unboxed.
		setEditable((Boolean)getScene().getProperty("editable"));
		
		if (isEditable()) {
			getContinueButton().setTitle("SAVE CHANGES");
			getContinueButton().setAction("saveChangesClicked");
			getButtonBar().setB1Title("Cancel Without Saving");
			getButtonBar().setB1Action("quitClicked");
			getButtonBar().setB1Image(R.mipmap.nav_close_3x);
			getButtonBar().setB1LightText(true);
			getButtonBar().setB2Visible(false);
		} else {
			getContinueButton().setTitle("EDIT CURRENT SETTINGS");
			getContinueButton().setAutoShow(true);
		}
		
		// Adding a header shifts every list position by one, which rowForPosition allows for.
		View header = getLayoutInflater().inflate(R.layout.listheader_advancedsummary, null);
		ListView lv = getListView().getListView();
		lv.addHeaderView(header);

		mBeaconImages = (BeaconImagesView)header.findViewById(R.id.beaconimages);
		ViewGroup.LayoutParams lp = mBeaconImages.getViewPager().getLayoutParams();
		// The width is 280 density-independent units rounded to pixels, and the height is three
		// quarters of it. At density 2.0 that is 560 px wide and 420 px high.
		lp.width = (int)(UI.displayDensity(this)*280.f + .5f);
		lp.height = (int)Math.floor(lp.width/(4.0/3.0));
	}

	@Override
	protected void viewWillAppear() {
		super.viewWillAppear();

		AdvancedData advancedData = BMManager.shared().getAdvancedData();
		mBeaconImages.setBeaconData(advancedData.getBeaconData());
		
		// Rows are rebuilt on every appearance, after the read-only settings reload, so that
		// values changed on the edit screen are shown on return.
		clearRows();
		advancedData.getBeaconSettings().reloadReadOnlySettings();
		addRowsForSettings(advancedData.getBeaconSettings().settingsForEditable(isEditable()), isEditable());
		getListView().reloadData();
	}

	@Override
	protected void viewDidAppear() {
		super.viewDidAppear();

		if (isEditable()) {
			AdvancedData advancedData = BMManager.shared().getAdvancedData();
			// In edit mode the continue button is revealed only once some setting has been
			// modified.
			if (advancedData.getBeaconSettings().isModified())
				getContinueButton().setVisible(true, true);
		}
	}

	// ---- Actions
	
	@Override
	public void quitClicked(View view) {
		// The beacon is disconnected and its settings reloaded before the base quit runs.
		BMManager.shared().disconnectBeacon(); 
		BMManager.shared().getAdvancedData().getBeaconSettings().reloadSettings();
		super.quitClicked(view);
	}

	public void mainMenuClicked(View view) { quitClicked(view); }
		
	public void saveChangesClicked(View view) {
		performSegueWithIdentifier("toUpdating");
	}

	@Override
	protected boolean willSelectPosition(int position) {
		SettingsTableRow row = rowForPosition(position);

		// Editable rows are checked first: the tapped setting becomes the edit setting and the
		// flow continues to the next screen.
		if (row.isEditable()) {
			BMManager.shared().getAdvancedData().setEditSetting(row.getSetting());
			continueClicked(null);
			return true;
		}
		 
		// Same condition that load uses to give a row the STATUS style.
		if (isEditable() && row.getSetting().getSetting() == BeaconSetting.Setting.STATUS && row.getValue().equals("Requires Update")) {
			performSegueWithIdentifier("toUpdating");
			return true;
		}
		
		return false;
	}
	
}
