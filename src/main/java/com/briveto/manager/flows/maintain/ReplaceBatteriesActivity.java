/*
 * Battery replacement step of the maintain flow; it adds nothing beyond the base screen's load
 * behaviour.
 */
package com.briveto.manager.flows.maintain;

import com.briveto.manager.flows.common.AbstractInstallActivity;

public class ReplaceBatteriesActivity extends AbstractInstallActivity {

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
}
