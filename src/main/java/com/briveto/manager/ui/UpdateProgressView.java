/*
 * Shows an update's status text, a percentage progress bar and an elapsed-time label, and fades
 * the bar and timer in and out together over 200 ms. beginProgress and endProgress bracket an
 * update, with setProgress and setSeconds called in between.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

public class UpdateProgressView extends RelativeLayoutView {
    private ProgressBar mProgress;
    private TextView mStatus;
    private TextView mTimer;

    public UpdateProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mProgress = (ProgressBar) findViewById(R.id.updateprogress_progress);
        mStatus = (TextView) findViewById(R.id.updateprogress_status);
        mTimer = (TextView) findViewById(R.id.updateprogress_timer);
    }

    public void setStatus(String status) {
        mStatus.setText(status);
    }

    public boolean isProgressHidden() {
        // Only an alpha of exactly 0 counts as hidden, so this is false while a fade-out is still
        // running.
        return mProgress.getAlpha() == 0;
    }

    public void beginProgress() {
        mProgress.setProgress(0);
        setSeconds(0);
        mProgress.animate().alpha(1).setDuration(200).start();
        mTimer.animate().alpha(1).setDuration(200).start();
    }

    public void endProgress(boolean animated) {
        // Filled to 100 before fading, so the bar ends full.
        mProgress.setProgress(100);
        if (animated) {
            mProgress.animate().alpha(0).setDuration(200).start();
            mTimer.animate().alpha(0).setDuration(200).start();
        } else {
            mProgress.setAlpha(0);
            mTimer.setAlpha(0);
        }
    }

    public void setProgress(double progress) {
        // Takes a fraction and truncates it: 0.257 sets 25, a quarter of a bar whose maximum is
        // 100.
        mProgress.setProgress((int) (100 * progress));
    }

    public void setSeconds(int seconds) {
        // Splits the time into minutes and zero-padded seconds: 125 shows 2:05.
        int minutes = seconds/60;
        seconds -= minutes*60;
        mTimer.setText(String.format("%d:%02d", minutes, seconds));
    }
}
