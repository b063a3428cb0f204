package com.briveto.manager.main;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.support.KeyboardListener;
import com.briveto.manager.support.SwipeListener;
import com.briveto.manager.ui.ContinueButton;
import com.briveto.manager.ui.UI;

/**
 * Login screen. It plays a startup animation, then asks for location permissions and tries an
 * auto-login. A swipe shows the host field, and the layout reacts to the keyboard.
 */
public class LoginActivity extends BMActivity
{
	private static final int LOCATION_PERMISSION_REQUEST = 8;
	/**
	 * Static, so the time scale is read once when the class is initialised, not per animation.
	 */
	private static final long KEYBOARD_ANIM_DURATION = (long) (80 * BMActivity.getTimeScale());

	private View mHostContainer;
	private View mSwirlLogo;
	private View mBeaconManagerLogo;
	private View mInstructionsLabel;
	private TextView mVersionLabel;
	private View mUnderLoginView;

	private EditText mHostField;
	private EditText mUsernameField;
	private EditText mPasswordField;

	private AlertDialog mAlertDialog;

	private float mSwirlLogoStartY;
	private float mSwirlLogoEndY;

	private boolean mTimedOut;
	
	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		transparentStatusBar();
		setBackDisabled(true);
		getContinueButton().setDarkShadow(true);

		//config some input fields
		mSwirlLogo = findViewById(R.id.swirl_logo);
		mBeaconManagerLogo = findViewById(R.id.beacon_manager_logo);
		mInstructionsLabel = findViewById(R.id.instructions_label);
		mVersionLabel = (TextView) findViewById(R.id.version_label);
		mHostContainer = findViewById(R.id.host_container);
		mHostField = (EditText) findViewById(R.id.host_field);
		mUsernameField = (EditText) findViewById(R.id.username_field);
		mPasswordField = (EditText) findViewById(R.id.password_field);
		mUnderLoginView = findViewById(R.id.under_login_view);

		//set some initial state
		mVersionLabel.setText(String.format("ver. %s", "3.5"));

		//we need extra handling for the password EditText
		mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					passwordFieldDone();
				// Returning false leaves the default editor action handling in place after
				// passwordFieldDone.
				return false;
			}
		});

		//hide the good stuff initially, it will be shown in the startup animation
		mInstructionsLabel.setAlpha(0);
		mVersionLabel.setAlpha(0);

		//hide some stuff that we will animate in later
		showHostPicker(false, false);

		//setup a swipe listener
		new SwipeListener(this, findViewById(R.id.swipe_view)) {
			@Override
			public void onSwipe(int count) {
				swipeAction(this);
			}
		};

		//register for keyboard on/off events
		new KeyboardListener(this, getRootLayout()) {
			@Override
			public void onHideKeyboard() {
				hideKeyboardAnimation();
			}
			@Override
			public void onShowKeyboard(int keyboardHeight) {
				showKeyboardAnimation(keyboardHeight);
			} };

		//watch some edit texts to size continue button and init the host editText
		addEditText(mUsernameField);
		addEditText(mPasswordField);
		addEditText(mHostField);

	}

	@Override
	protected void viewWillAppear()
	{
		super.viewWillAppear();

		//clear our edit texts
		mUsernameField.setText(null);
		mPasswordField.setText(null);

		//set the API host
		String apiHost = BMManager.shared().getApiHost();
		if(apiHost != null)
		{
			// The match is case-insensitive. "live" and "live.briveto.com" become "", and
			// "staging.briveto.com" becomes "staging". Other hosts are left as they are, and a null
			// host reaches setText unchanged.
			if(apiHost.equalsIgnoreCase("live") || apiHost.equalsIgnoreCase("live.briveto.com"))
				apiHost = "";
			else if(apiHost.toLowerCase().endsWith(".briveto.com"))
				apiHost = apiHost.substring(0, apiHost.length() - ".briveto.com".length());
		}
		mHostField.setText(apiHost);

		//if we have a saved ID pre-populate the username EditText
		String savedUsername = BMManager.shared().getSavedUsername();
		if(savedUsername != null)
			mUsernameField.setText(savedUsername);

		//grab positions for the swrl logo animation
		// RECALL: This calculation assumes the parent will be statically located
		mSwirlLogoStartY = ((ViewGroup) mSwirlLogo.getParent()).getY();
		mSwirlLogoEndY = 0.11f * getRootLayout().getHeight();
	}

	@Override
	protected void viewDidAppear()
	{
		super.viewDidAppear();

		//start the startup animation after a short delay
		UI.runAfter(200, new Runnable() {
			@Override
			public void run() {
				// fade out the beacon manager image
				mBeaconManagerLogo.animate().alpha(0f).setDuration((long) (600 * getTimeScale()));

				//start the main ("swirl") startup animation after a short delay
				UI.runAfter((long) (400 * getTimeScale()), new Runnable() {
					@Override
					public void run() {
						startupAnimation();
					}
				});
			}
		});

	}

	@Override
	protected void viewWillDisappear()
	{
		super.viewWillDisappear();
		if(mAlertDialog != null)
			mAlertDialog.dismiss();
	}
	
	/**
	 * Returns true when a permission request was made, so the caller must not log in yet. Returns
	 * false only when both fine and coarse location are already held.
	 */
	private boolean requestPermissions()
	{
		// If we don't have location permissions
		if(!BMManager.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| !BMManager.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			// Request permissions, another auto-login attempt will be made after the permissions are granted
			BMManager.requestPermissions(this, LOCATION_PERMISSION_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			return true;
		}

		// ALL Permissions Granted
		return false;
	}

	/**
	 * Neither the request code nor the results are checked here. showBlockerIfNeeded decides
	 * whether login is held back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results)
	{
		// Show a blocker if needed, otherwise try to log in
		if(!BMManager.shared().showBlockerIfNeeded(this))
		{
			// The permissions were granted.  The request for permissions and success of a previous
			// Auto-Login attempt are completely independent, need to make the attempt again
			tryAutoLogin();
		}
	}

	private void startupAnimation()
	{
		//run the animation for the swrl logo and instructions text
		long animDuration = (long) (getContinueButton().getAnimDuration() * getTimeScale());
		// translationY is an absolute offset from the layout position, so the logo ends at
		// mSwirlLogoEndY relative to where its parent started.
		mSwirlLogo.animate()
			.translationY(mSwirlLogoEndY - mSwirlLogoStartY)
			.setDuration(animDuration)
			.start();
		mInstructionsLabel.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.start();
		mVersionLabel.animate()
			.alpha(1f)
			.setDuration(animDuration)
			.start();

		//finish the startup once the continue button is visible
		getContinueButton().setVisibilityListener(new ContinueButton.VisibilityListener() {
			@Override public void visibilityWillChange(boolean visible) { }
			@Override public void visibilityChanged(boolean visible) {
				if(visible)
				{
					// Clear the listener, then complete the startup
					getContinueButton().setVisibilityListener(null);
					startupAnimationCompleted();
				}
			}
		});
		//start the slide up animation
		getContinueButton().setVisible(true, true);
	}
	
	private void startupAnimationCompleted()
	{
		// If we do not have permissions for location, request them - otherwise let's try to log in
		if(!requestPermissions() && !BMManager.shared().showBlockerIfNeeded(this))
			tryAutoLogin();
	}

	private void hideKeyboardAnimation()
	{
		// Shrink the space under the login view
		keyboardAnimationHelper(ValueAnimator.ofInt(mUnderLoginView.getHeight(), 0), KEYBOARD_ANIM_DURATION, (long) (50 * getTimeScale()));
		// Animate the logo to its original state
		mSwirlLogo.animate()
			.translationY(mSwirlLogoEndY - mSwirlLogoStartY)
			.scaleX(1f)
			.scaleY(1f)
			.setDuration(KEYBOARD_ANIM_DURATION)
			.start();
		// Fade the text back in
		mInstructionsLabel.animate()
			.alpha(1f)
			.setDuration(KEYBOARD_ANIM_DURATION)
			.start();
	}

	private void showKeyboardAnimation(int keyboardHeight)
	{
		// Grow the space under the login view to the keyboard height
		keyboardAnimationHelper(ValueAnimator.ofInt(0, keyboardHeight), KEYBOARD_ANIM_DURATION, 0);
		// fade out instructions if we didn't already
		mInstructionsLabel.animate()
			.alpha(0f)
			.setDuration(KEYBOARD_ANIM_DURATION)
			.start();

		// Now we need to pinch the logo
		int statusBarHeight = UI.statusBarHeight(this);
		// Space left for the logo. For example, a root of 2000, status bar 60, keyboard 800 and
		// button 140 leave 1000. An old logo height of 400 then gives a new height of 800 and a
		// factor of 2.0, centred at 500.
		float height = getRootLayout().getHeight() - statusBarHeight - keyboardHeight - getContinueButton().getHeight();
		float swirlOldHeight = mSwirlLogo.getHeight();
		float swirlNewHeight = 0.80f * height;
		float swirlFactor = swirlNewHeight / swirlOldHeight;

		// Get the old middle
		float oldY = mSwirlLogoStartY + mSwirlLogo.getY() + swirlOldHeight / 2f;
		// Get the new middle
		float newY = height / 2f;

		// RECALL: This accounts for the STATUS BAR
		float originDeltaY = newY - oldY + mSwirlLogo.getTranslationY() + statusBarHeight;

		// Run animation
		mSwirlLogo.animate()
				.translationY(originDeltaY)
				.scaleX(swirlFactor)
				.scaleY(swirlFactor)
				.setDuration(KEYBOARD_ANIM_DURATION)
				.start();
	}

	private void keyboardAnimationHelper(ValueAnimator valueAnimator, long duration, long delay)
	{
		// Sets the spacer height on every frame. requestLayout is needed for the new height to
		// take effect.
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (int) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = mUnderLoginView.getLayoutParams();
				layoutParams.height = val;
				mUnderLoginView.invalidate();
				mUnderLoginView.requestLayout();
			}
		});
		valueAnimator.setDuration(duration);
		valueAnimator.setStartDelay(delay);
		valueAnimator.start();
	}

	private void passwordFieldDone()
	{
		//login only if we have a valid username and password
		int usernameLength = mUsernameField.getText().toString().length();
		int passwordLength = mPasswordField.getText().toString().length();
		// Logs in from the keyboard only when both fields are non-empty. Otherwise nothing happens
		// and no field error is shown.
		if(usernameLength != 0 && passwordLength != 0)
			loginClicked(null);
	}

	private void swipeAction(SwipeListener swipeListener)
	{
		// A hidden picker needs at least two counted swipes before it shows. Returning early keeps
		// the count, so swipes add up. A visible picker hides on any swipe, and the count resets
		// after either change.
		if(mHostContainer.getAlpha() == 0)
		{
			if (swipeListener.getCount() < 2)
				return;
			showHostPicker(true, true);
		}
		else
		{
			showHostPicker(false, true);
		}
		swipeListener.resetCount();
	}

	private void showHostPicker(boolean show, boolean animated)
	{
		if(animated)
		{
			if(show)
				mHostContainer.animate().alpha(1f).setDuration((long) (200 * getTimeScale())).start();
			else
				mHostContainer.animate().alpha(0f).setDuration((long) (200 * getTimeScale())).start();
		}
		else
		{
			if(show)
				mHostContainer.setAlpha(1f);
			else
				mHostContainer.setAlpha(0f);
		}
		// The host field is editable and focusable only while the picker is shown. The button
		// shadow is off while it is shown.
		UI.setFieldFocusable(mHostField, show);
		mHostField.setEnabled(show);
		getContinueButton().setShadowEnabled(!show);
	}
	
	public void loginClicked(View sender)
	{
		String username = mUsernameField.getText().toString();
		String password = mPasswordField.getText().toString();
		
		//reset the error message for the edit texts
		mUsernameField.setError(null);
		mPasswordField.setError(null);

		// Only the first empty field gets an error and focus. The username is checked before the
		// password.
		if(username.length() == 0)
		{
			mUsernameField.setError("You must enter a username");
			mUsernameField.requestFocus();
		}
		else if(password.length() == 0)
		{
			mPasswordField.setError("You must enter your password");
			mPasswordField.requestFocus();
		}
		else
		{
			doLogin(username, password);
		}
	}
	
	private void doLogin(final String username, final String password)
	{
		UI.hideKeyboard(this);

		String apiHost = mHostField.getText().toString();
		if(apiHost.length() == 0)
			apiHost = "";
		// The host from the field is saved before the login request starts.
		BMManager.shared().setApiHost(apiHost);

		getContinueButton().setEnabled(false);
		showFullScreenSpinner();
		
		// Timeout for the login request
		Runnable runTimeout = new Runnable() {
			@Override
			public void run()
			{
				mTimedOut = true;
				showRequestFailedAlert(LoginActivity.this);
				getContinueButton().setEnabled(true);
			}
		};

		// Reset before the timer starts, so a timeout from an earlier attempt does not block this
		// one.
		mTimedOut = false;
		UI.runAfter(30000, runTimeout);
		
		BMManager.shared().login(username, password, new BMManager.ErrorCompletion()
		{
			@Override
			public void run(String errorMessage, int errorCode)
			{
				// See if we got timed out, which could happen at any time
				// Or if for some reason the user was moved to another screen
				if(LoginActivity.this != Navigation.getCurrentActivity() || mTimedOut)
					return;

				// We got a response, so cancel timeout timer
				UI.cancel(runTimeout);

				// An error code of 0 means success.
				if(errorCode == 0)
				{
					hideFullScreenSpinner();
					goToNext();
				}
				else
				{
					errorMessage = BMManager.errorMessage(errorMessage, errorCode);

					//if the app is out of date proceed to the out of date screen
					if(errorCode == -5001)
						performSegueWithIdentifier("toAppOutOfDate");
					else if(errorCode == -5000)
					{
						mAlertDialog = UI.showAlert(LoginActivity.this, "Issue Detected", "Your account is not authorized to\nuse this app. Please contact your administrator for help.", hideFullScreenSpinnerDialogListener());
					}
					else if(errorCode == 5002)
					{
						mAlertDialog = UI.showAlert(LoginActivity.this, "Issue Detected", "Using the Swirl Console, please\nconfigure at least one location\nin order to continue.", hideFullScreenSpinnerDialogListener());
					}
					else
					{
						//show the regular error message for all other cases
						if(errorMessage == null || errorMessage.length() == 0)
							showRequestFailedAlert(LoginActivity.this);
						else
							showLoginFailedAlert(null, errorMessage);
					}

					// The reference is dropped once the dialog is dismissed, so viewWillDisappear
					// only dismisses a dialog that is still showing.
					if(mAlertDialog != null)
					{
						mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override public void onDismiss(DialogInterface dialogInterface) { mAlertDialog = null; }
						});
					}
					getContinueButton().setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Returns true only when a login request was started. The password is passed as null, and this
	 * path runs only when hasSavedPassword is true.
	 */
	private boolean tryAutoLogin()
	{
		if(LoginActivity.this != Navigation.getCurrentActivity())
			return false;

		// Automatically attempt to log in if we have a saved username and password
		final String username = mUsernameField.getText().toString();
		if(username.length() == 0 || !BMManager.shared().hasSavedPassword())
			return false;

		// If the saved username is more than a week old, don't use auto-login
		long usernameTime = BMManager.shared().getSavedUsernameTime();
		long now = System.currentTimeMillis();
		// 7 * 24 * 3600 * 1000 = 604,800,000 ms, which fits in an int before widening. A username
		// saved exactly seven days ago or earlier is not used.
		if(now - usernameTime >= 7 * 24 * 3600 * 1000)
			return false;

		doLogin(username, null);
		return true;
	}
	
	private void showLoginFailedAlert(String title, String message)
	{
		if(title == null)
			title = "Login Failed";

		prepareForAlertView();
		mAlertDialog = UI.showAlert(this, title, message, hideFullScreenSpinnerDialogListener());
	}

	@Override
	protected void requestFailedTryAgain()
	{
		restartFullScreenSpinner();
		if(!tryAutoLogin())
			loginClicked(null);
	}
}
