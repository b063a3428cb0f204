/*
 * Full-screen overlay that fades in with a spinning indicator and, if it is still showing after
 * five seconds, also fades in a second communicating view. show and restart both run doShow. show
 * first drops the alpha to zero, while restart fades in from whatever alpha the overlay has at
 * that moment. hide cancels the pending timer, fades the overlay out and only then sets it to
 * GONE. prepareForAlert cancels the timer and dims the overlay to 70 percent. The runnable field
 * holds the one pending delayed task, and every path cancels it before doing anything else.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class FullScreenSpinnerView extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private SpinnerView mSpinner;
    private View mCommunicating;
    /**
     * The delayed task that reveals the communicating view; it is null when nothing is scheduled.
     */
    private Runnable mRunCommunicating;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public FullScreenSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The overlay starts disabled and unable to take focus, in touch mode or otherwise.
        setEnabled(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mSpinner = (SpinnerView)findViewById(R.id.spinner);
        mCommunicating = findViewById(R.id.communicating);
        // Starts fully transparent so the first show fades in from nothing.
        setAlpha(0f);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public void show() {
        // Resetting the alpha here is the only difference from restart; after prepareForAlert
        // (alpha 0.7), restart fades from 0.7 up to 1 instead of from 0.
        setAlpha(0f);
        doShow();
    }

    private void doShow() {
        // The communicating view is hidden again on every show, so it only appears after a fresh
        // five-second wait.
        mCommunicating.setAlpha(0f);
        mSpinner.startAnimating();
        setVisibility(View.VISIBLE);
        animate().alpha(1f).setDuration(300).start();
        // Cancelling before scheduling keeps at most one pending task. Without it, a second show
        // would replace the field and leave the earlier runnable still scheduled with no way to
        // cancel it.
        cancelTimer();
        mRunCommunicating = new Runnable() {
            @Override
            public void run() {
                mCommunicating.animate().alpha(1f).setDuration(300).start();
            }
        };
        // Delay is 5000 ms after the fade-in starts.
        UI.runAfter(5000, mRunCommunicating);
    }

    public void hide() {
        cancelTimer();
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                // GONE is set only in the end action, so the fade-out stays visible before the
                // overlay stops taking space.
                setVisibility(View.GONE);
            }
        }).start();
        // The spinner stops right away while the 300 ms fade-out is still running.
        mSpinner.stopAnimating();
    }

    private void cancelTimer() {
        if (mRunCommunicating != null) {
            // Clearing the field after cancelling lets the null check skip work on later calls.
            UI.cancel(mRunCommunicating);
            mRunCommunicating = null;
        }
    }

    public void prepareForAlert() {
        cancelTimer();
        animate().alpha(0.7f).setDuration(500).start();
    }

    public void restart() {
        doShow();
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
