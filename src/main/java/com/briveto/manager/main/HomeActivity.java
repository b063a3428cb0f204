/*
 * Home screen that shows the partner name and a one-line location address. Four buttons each
 * prepare the shared manager for a mode and then present that mode's storyboard. A dropdown
 * counting beacons that need attention starts hidden. It is shown or hidden after the screen
 * appears and after each foreground reload. A five-tap gesture toggles debug mode, which controls
 * the version and debug labels.
 */
package com.briveto.manager.main;

import android.view.View;
import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.nav.Storyboard;
import com.briveto.manager.ui.UI;

public class HomeActivity extends BMActivity
{
	private TextView mReqUpdatesCount;

	private TextView mReqUpdatesText;
	private View mReqUpdates;

	private int mDebugClickCount;
	private long mDebugClickTime;

	private TextView mVersionLabel;
	private TextView mDebugLabel;
	
	@Override
	protected void viewDidLoad()
	{
		// This runs before the base class load, so the manager is prepared before anything in
		// super.viewDidLoad uses it.
		BMManager.shared().prepareForMain();
		super.viewDidLoad();

		transparentStatusBar();
		setBackDisabled(true);
		getButtonBar().setDarkShadow(true);

		// Get views
		mReqUpdates = findViewById(R.id.required_updates_view);
		mReqUpdatesCount = (TextView) findViewById(R.id.required_updates_count);
		mReqUpdatesText = (TextView) findViewById(R.id.required_updates_text);
		mVersionLabel = (TextView) findViewById(R.id.version_label);
		mDebugLabel = (TextView) findViewById(R.id.debug_label);

		// Set version label
		mVersionLabel.setText(String.format("ver. %s", "3.5"));

		// Hide the required updates view initially
		hideRequiredUpdates(false);

		// Prepare location
		String locationAddress = BMManager.shared().getLocationAddress();
		// This joins address lines into one. For example, "Suite 4 \nTown" becomes "Suite 4 ,
		// Town" and then "Suite 4, Town". The address must be non-null.
		locationAddress = locationAddress.replaceAll("\n", ", ").replaceAll(" , ", ", ");
		TextView partnerLabel = (TextView) findViewById(R.id.partner_label);
		TextView locationLabel = (TextView) findViewById(R.id.location_label);
		partnerLabel.setText(BMManager.shared().getPartner().getName());
		locationLabel.setText(locationAddress);

		// Debug label
		debugModeChanged();
	}

	@Override
	protected void viewDidAppear()
	{
		super.viewDidAppear();

		// After a 200 ms delay the dropdown animates from its hidden load position to match the
		// manager's current list.
		UI.runAfter(200, new Runnable() { @Override public void run() {
			updateRequiredUpdatesVisibility(true);
		}});
	}

	@Override
	protected void viewDidEnterForeground()
	{
		super.viewDidEnterForeground();

		// Show spinner while we grab new data
		showFullScreenSpinner();

		// Reload required updates
		BMManager.shared().reloadRequiredUpdates(new BMManager.ErrorCompletion()
		{
			@Override
			public void run(String errorMessage, int errorCode)
			{
				// Both steps run whatever the error, so after a failed reload the dropdown
				// reflects whatever list the manager still holds.
				hideFullScreenSpinner();
				updateRequiredUpdatesVisibility(true);
			}
		});
	}

	private void updateRequiredUpdatesVisibility(boolean animated)
	{
		// Any nonzero count shows the dropdown, and zero hides it.
		if(BMManager.shared().getRequiredUpdates().size() != 0)
			showRequiredUpdates(animated);
		else
			hideRequiredUpdates(animated);
	}
	
	private void showRequiredUpdates(boolean animated)
	{
		int requiredUpdateCount = BMManager.shared().getRequiredUpdates().size();
		mReqUpdatesCount.setText(Integer.toString(requiredUpdateCount));
		// The singular text is used only for exactly one. For example, 3 gives "3" with "BEACONS
		// REQUIRE ATTENTION".
		if(requiredUpdateCount == 1)
			mReqUpdatesText.setText("BEACON REQUIRES ATTENTION");
		else
			mReqUpdatesText.setText("BEACONS REQUIRE ATTENTION");
		
		// Show the dropdown
		if(animated)
		{
			// The dropdown slides down by the status bar height, which matters because the status
			// bar was made transparent. Both branches reach the same end state, and the animated
			// one takes 400 ms.
			mReqUpdates.animate()
				.alpha(1)
				.translationY(UI.statusBarHeight(this))
				.setDuration(400)
				.start();
		}
		else
		{
			mReqUpdates.setAlpha(1);
			mReqUpdates.setTranslationY(UI.statusBarHeight(this));
		}
	}
	
	private void hideRequiredUpdates(boolean animated)
	{
		if(animated)
		{
			// Moving up by its own height places the dropdown fully above its laid-out position.
			mReqUpdates.animate()
				.alpha(0)
				.translationY(-mReqUpdates.getHeight())
				.setDuration(400)
				.start();
		}
		else
		{
			mReqUpdates.setAlpha(0);
			mReqUpdates.setTranslationY(-mReqUpdates.getHeight());
		}
	}

	/**
	 * The manager is prepared for the mode before its storyboard is presented. The modify,
	 * maintain and advanced handlers below keep the same order.
	 */
	public void installClicked(View sender)
	{
		BMManager.shared().prepareForInstall();
		presentStoryboard(BMManager.shared().installSB());
	}
	
	public void modifyClicked(View sender)
	{
		BMManager.shared().prepareForModify();
		presentStoryboard(BMManager.shared().modifySB());
	}

	public void maintainClicked(View sender)
	{
		BMManager.shared().prepareForMaintain();
		presentStoryboard(BMManager.shared().maintainSB());
	}

    public void advancedClicked(View sender)
    {
        BMManager.shared().prepareForAdvanced();
        presentStoryboard(BMManager.shared().advancedSB());
    }

	private void presentStoryboard(Storyboard sb)
	{
		BMManager.shared().presentStoryboard(sb, this);
	}
	
	public void logoutClicked(View sender)
	{
		// Show a spinner, then wait a bit before logging out
		showFullScreenSpinner();
		// Logout starts 500 ms after the spinner appears. Its completion ignores the error and
		// always hides the spinner and unwinds to login.
		UI.runAfter(500, new Runnable() { @Override public void run() {
			BMManager.shared().logout(new BMManager.ErrorCompletion()
			{
				@Override
				public void run(String errorMessage, int errorCode)
				{
					hideFullScreenSpinner();
					performSegueWithIdentifier("unwindToLogin");
				}
			});
		}});
	}
	
	public void locationClicked(View sender)
	{
		performSegueWithIdentifier("toChooseLocation");
	}

	public void debugClicked(View sender)
	{
		long time = System.currentTimeMillis();

		mDebugClickCount++;
		// The window is timed from the first tap, not the last. The first tap, or any tap more
		// than 3000 ms after the window start, restarts the count at 1. For example, taps at 0, 1,
		// 2, 2.5 and 2.9 s toggle on the fifth. A tap at 3.5 s restarts the count.
		if(mDebugClickCount == 1 || time - mDebugClickTime > 3 * 1000)
		{
			mDebugClickCount = 1;
			mDebugClickTime = time;
		}
		else if(mDebugClickCount == 5)
		{
			// The count resets to 0, so the next tap counts as 1 and opens a new window.
			mDebugClickCount = 0;
			BMManager.shared().setDebugMode(!BMManager.shared().debugMode());
			debugModeChanged();
		}
	}

	private void debugModeChanged()
	{
		boolean debugMode = BMManager.shared().debugMode();
		// INVISIBLE hides the labels but keeps their layout space.
		mDebugLabel.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
		mVersionLabel.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
	}
}
