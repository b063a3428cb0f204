/*
 * Confirmation screen showing the chosen partner's name and location address, with links that
 * segue to the partner and location pickers.
 */
package com.briveto.manager.main;

import android.view.View;
import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.ui.UI;

public class ConfirmLocationActivity extends BMActivity {
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		
		transparentStatusBar();
		
		setBackDisabled(true);
		
		TextView tv = (TextView)findViewById(R.id.button_change_partner);
		UI.underlineTextView(tv);
		
		getContinueButton().setDarkShadow(true);
		
		tv = (TextView)findViewById(R.id.button_change_location);
		UI.underlineTextView(tv);
		
		TextView partnerLabel = (TextView)findViewById(R.id.partner_label);
		TextView locationLabel = (TextView)findViewById(R.id.location_label);
		
		partnerLabel.setText(BMManager.shared().getPartner().getName());
		locationLabel.setText(BMManager.shared().getLocationAddress());
		
		// With fewer than two partners, meaning zero or one, there is no other partner to change
		// to, so the partner link and its divider are removed.
		if (BMManager.shared().getPartners().size() < 2) {
			findViewById(R.id.button_change_partner).setVisibility(View.GONE);
			findViewById(R.id.change_buttons_divider).setVisibility(View.GONE);
		}
	}
	
	public void changePartnerClicked(View view) {
		performSegueWithIdentifier("toChoosePartner");
	}
	
	public void changeLocationClicked(View view) {
		performSegueWithIdentifier("toChooseLocation");
	}
}
