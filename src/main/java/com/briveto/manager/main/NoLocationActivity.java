package com.briveto.manager.main;

import android.view.View;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;

/**
 * Blocker screen with back disabled, so only continue leaves it. Continue asks the manager to
 * check again.
 */
public class NoLocationActivity extends BMActivity
{
	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		transparentStatusBar();
		setBackDisabled(true);
		getButtonBar().setDarkShadow(true);
	}
	
	@Override
	public void continueClicked(View sender)
	{
		// Tell our manager to dismiss us, but check (perform segue) if
		// we can go
		BMManager.shared().dismissBlockerAndCheckAgain(this, true);
	}
}
