/*
 * Maps Android lifecycle callbacks onto view hooks (load, will/did appear, will/did reappear,
 * will/did disappear, enter foreground/background) for a Scene that Navigation supplies for this
 * activity. onCreate loads the scene's layout and caches the bar views. A one-shot global layout
 * listener fires the first appear or reappear hooks after layout, scheduling the "did" hook
 * through UI.runAfter; later onStart/onResume calls fire the hooks directly. A static count of
 * started activities decides when the app enters the foreground or background, and BMManager is
 * told. Subclasses override the hooks and use helpers for a full-screen spinner, a request-failed
 * alert and named segues.
 */
package com.briveto.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.briveto.manager.main.LaunchActivity;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.nav.Scene;
import com.briveto.manager.ui.ButtonBar;
import com.briveto.manager.ui.ContinueButton;
import com.briveto.manager.ui.FullScreenSpinnerView;
import com.briveto.manager.ui.TopBar;
import com.briveto.manager.ui.UI;

import java.util.ArrayList;
import java.util.List;

public class BMActivity extends AppCompatActivity {

    private static final boolean DEBUG_ANDROID_LIFECYCLE = false;
    private static final boolean DEBUG_CUSTOM_LIFECYCLE = false;

    // Number of started activities; used to detect app foreground/background transitions
    private static int activityCount;
    private Scene mScene;
    private ContinueButton mContinueButton;
    private ViewGroup mRootLayout;
    /**
     * Bundle returned by saveViewState in onPause, handed to both reappear hooks and cleared once
     * viewDidReappear has run.
     */
    private Bundle mSavedState;
    /**
     * mIsFirstLayout stays true until the layout listener runs, and onStart/onResume skip the
     * hooks while it is set. mDidEnterForeground is set when the started count reaches 1 and is
     * consumed by the first did-appear path that runs. mLoadFailed marks a missing scene.
     */
    private boolean mIsRestart, mIsFirstLayout, mDidEnterForeground, mLoadFailed;
    private FullScreenSpinnerView mFullScreenSpinner;
    private AlertDialog mRequestFailedAlert;
    private ButtonBar mButtonBar;
    private TopBar mTopBar;
    private boolean mBackDisabled;
    private List<EditText> mEditTexts;

    public static long getTimeScale() { return 1; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no scene, no layout is set and the views stay null, so the activity hands off to
        // LaunchActivity with CLEAR_TOP and sets mLoadFailed. Every later lifecycle method checks
        // that flag before touching views or the started count.
        mScene = Navigation.getScene(this);
        if (mScene == null) {
            mLoadFailed = true;
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        setContentView(mScene.getLayout());
        // A scene layout may lack any of these views, leaving its field null; the hooks null-check
        // mContinueButton, and the getters return whatever was found.
        mRootLayout = findViewById(R.id.root_layout);
        mContinueButton = findViewById(R.id.continuebutton);
        mButtonBar = findViewById(R.id.buttonbar);
        mTopBar = findViewById(R.id.topbar);

        // The first onStart and onResume run before any layout pass, so with mIsFirstLayout set
        // they skip the hooks and the listener fires viewWillAppear instead.
        mIsRestart = false;
        mIsFirstLayout = true;

        addLayoutListener();

        viewDidLoad();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs before onStart. Resetting both flags makes the following onStart/onResume
        // skip the hooks, and the newly added listener fires the reappear hooks after layout.
        if (!mLoadFailed) {
            mIsRestart = true;
            mIsFirstLayout = true;

            addLayoutListener();
        }
    }

    private void addLayoutListener() {
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener unregisters itself on its first callback, so each registration
                // fires the hooks at most once rather than on every layout pass.
                mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (mIsFirstLayout) {
                    mIsFirstLayout = false;
                    if (!mIsRestart) {
                        viewWillAppear();

                        // The foreground check sits inside this runnable because onResume already
                        // ran while mIsFirstLayout was true and skipped it; without it a
                        // foreground transition on first launch would go unreported.
                        UI.runAfter(100, new Runnable() {
                            @Override
                            public void run() {
                                viewDidAppear();

                                if (mDidEnterForeground) {
                                    mDidEnterForeground = false;
                                    BMManager.shared().onForeground(BMActivity.this);
                                    viewDidEnterForeground();
                                }
                            }
                        });

                    } else {

                        viewWillReappear(mSavedState);

                        UI.runAfter(100, new Runnable() {
                            @Override
                            public void run() {
                                viewDidReappear(mSavedState);
                                // Cleared after use so a stale bundle is not passed to a later
                                // reappearance.
                                mSavedState = null;

                                if (mDidEnterForeground) {
                                    mDidEnterForeground = false;
                                    BMManager.shared().onForeground(BMActivity.this);
                                    viewDidEnterForeground();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!mLoadFailed) {
            // Static, so every BMActivity shares it. Example: A starts (1, foreground flagged), B
            // starts (2), A stops (1), B stops (0, background reported).
            activityCount++;
            if (activityCount == 1) mDidEnterForeground = true;

            // Runs the will-hooks here only once the first layout has been handled; before that
            // the layout listener owns them.
            if (!mIsFirstLayout) {
                if (!mIsRestart) {
                    viewWillAppear();
                } else {
                    viewWillReappear(mSavedState);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mLoadFailed && !mIsFirstLayout) {
            if (!mIsRestart) {
                viewDidAppear();
            } else {
                viewDidReappear(mSavedState);
                mSavedState = null;
            }

            // The flag is cleared before notifying, so the foreground transition is reported once
            // even if another did-appear path runs later.
            if (mDidEnterForeground) {
                mDidEnterForeground = false;
                BMManager.shared().onForeground(this);
                viewDidEnterForeground();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!mLoadFailed) {
            // Dismissing fires the dismiss listener set in showRequestFailedAlert, which nulls the
            // field so a new alert can be shown after returning.
            if (mRequestFailedAlert != null) mRequestFailedAlert.dismiss();

            viewWillDisappear();

            // Captured on pause so the reappear hooks receive the state after a restart; the
            // default saveViewState returns null.
            mSavedState = saveViewState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!mLoadFailed) {
            viewDidDisappear();

            // Reaching 0 means no BMActivity remains started, which is treated as the app going to
            // the background.
            activityCount--;
            if (activityCount == 0) {
                BMManager.shared().onBackground(this);

                viewDidEnterBackground();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so while back is disabled the press does nothing,
        // not even the default finish.
        if (!mBackDisabled) goToPrevious();
    }

    protected void viewDidLoad() {
    }

    /**
     * Registered edit texts are made unfocusable during the transition and focusable again in
     * viewDidAppear; overrides that skip super lose this toggling and the continue button calls.
     */
    protected void viewWillAppear() {
        if (mEditTexts != null) {
            for (EditText editText : mEditTexts) UI.setFieldFocusable(editText, false);
        }

        if (mContinueButton != null) mContinueButton.viewWillAppear();
    }

    protected void viewDidAppear() {
        if (mEditTexts != null) {
            for (EditText editText : mEditTexts) UI.setFieldFocusable(editText, true);
        }

        if (mContinueButton != null) mContinueButton.viewDidAppear();
    }

    protected void viewWillReappear(Bundle savedState) {
        if (mEditTexts != null) {
            for (EditText editText : mEditTexts) UI.setFieldFocusable(editText, false);
        }
    }

    protected void viewDidReappear(Bundle savedState) {
        if (mEditTexts != null) {
            for (EditText editText : mEditTexts) UI.setFieldFocusable(editText, true);
        }
    }

    protected void viewWillDisappear() {
    }

    protected void viewDidDisappear() {
    }

    protected void viewDidEnterBackground() {
    }

    protected void viewDidEnterForeground() {
    }

    protected Bundle saveViewState() {
        return null;
    }

    public Scene getScene() {
        return mScene;
    }

    public ContinueButton getContinueButton() {
        return mContinueButton;
    }

    public ButtonBar getButtonBar() {
        return mButtonBar;
    }

    public TopBar getTopBar() {
        return mTopBar;
    }

    protected ViewGroup getRootLayout() {
        return mRootLayout;
    }

    protected FullScreenSpinnerView getFullScreenSpinner() {
        return mFullScreenSpinner;
    }

    protected AlertDialog getRequestFailedAlert() {
        return mRequestFailedAlert;
    }

    protected void setBackDisabled(boolean disabled) {
        mBackDisabled = disabled;
    }

    protected boolean isBackDisabled() {
        return mBackDisabled;
    }

    protected void performSegueWithIdentifier(String segueIdentifier) {
        Navigation.performSegueWithIdentifier(segueIdentifier, this);
    }

    protected void showFullScreenSpinner() {
        // Created on the UI thread via UI.run and added to the root layout filling it; the null
        // check means a second call while one is showing does nothing.
        if (mFullScreenSpinner == null) {
            UI.run(new Runnable() {
                @Override
                public void run() {
                    mFullScreenSpinner = new FullScreenSpinnerView(BMActivity.this, null);
                    mFullScreenSpinner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mRootLayout.addView(mFullScreenSpinner);
                    mFullScreenSpinner.show();
                }
            });
        }
    }

    protected void prepareForAlertView() {
        if (mFullScreenSpinner != null) {
            UI.run(new Runnable() {
                @Override
                public void run() {
                    mFullScreenSpinner.prepareForAlert();
                }
            });
        }
    }

    protected void hideFullScreenSpinner() {
        if (mFullScreenSpinner != null) {
            UI.run(new Runnable() {
                @Override
                public void run() {
                    mFullScreenSpinner.hide();
                    // Nulling the field lets the next showFullScreenSpinner create a fresh view.
                    mFullScreenSpinner = null;
                }
            });
        }
    }

    protected void restartFullScreenSpinner() {
        if (mFullScreenSpinner != null) {
            UI.run(new Runnable() {
                @Override
                public void run() {
                    mFullScreenSpinner.restart();
                }
            });
        }
    }

    /**
     * Adapter-based listener that only handles the negative button, hiding the spinner.
     */
    protected UI.AlertDialogListener hideFullScreenSpinnerDialogListener() {
        return new UI.AlertDialogAdapter() {
            @Override
            public void onNegativeButton() {
                hideFullScreenSpinner();
            }
        };
    }

    protected void showRequestFailedAlert(Context context) {
        // Only one alert exists at a time. The spinner is prepared first; negative hides the
        // spinner, positive calls requestFailedTryAgain, whose default also just hides it.
        if (mRequestFailedAlert == null) {
            prepareForAlertView();
            mRequestFailedAlert = UI.showRequestFailedAlert(this, new UI.AlertDialogListener() {
                @Override
                public void onNegativeButton() {
                    hideFullScreenSpinner();
                }

                @Override
                public void onPositiveButton() {
                    requestFailedTryAgain();
                }
            });

            mRequestFailedAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mRequestFailedAlert = null;
                }
            });
        }
    }

    protected void requestFailedTryAgain() {
        hideFullScreenSpinner();
    }

    /**
     * Public with a View parameter so layouts can bind them as click handlers; each forwards to an
     * overridable navigation method.
     */
    public void quitClicked(View view) {
        quit();
    }

    public void continueClicked(View view) {
        goToNext();
    }

    public void previousClicked(View view) {
        goToPrevious();
    }

    public void skipClicked(View view) {
        skipStep();
    }

    /**
     * Each navigation method passes a fixed segue identifier and this activity to Navigation;
     * subclasses override these to change the destination or add checks.
     */
    protected void goToPrevious() {
        performSegueWithIdentifier("toPrevious");
    }

    protected void skipStep() {
        performSegueWithIdentifier("skipStep");
    }

    protected void goToNext() {
        performSegueWithIdentifier("toNext");
    }

    protected void quit() {
        performSegueWithIdentifier("quit");
    }

    protected void addEditText(EditText editText) {
        // The list is created lazily, so the hooks' null checks cover screens with no fields; 20
        // is only the initial capacity.
        if (mEditTexts == null) mEditTexts = new ArrayList<>(20);
        mEditTexts.add(editText);
    }

    protected void transparentStatusBar() {
        UI.transparentStatusBar(getWindow());
    }

    protected void hideStatusBar() {
        UI.hideStatusBar(getWindow());
    }
}
