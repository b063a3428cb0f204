package com.briveto;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

// Track background state

class BackgroundMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * No-op defaults, so a caller overrides only the events it needs.
     */
    public static class LifecycleCallbacks {
        public void onForeground() {}
        public void onBackground() {}
        public void onBackgroundTimeExpired() {}
    }

    private static BackgroundMonitor shared = null;

    private LifecycleCallbacks callbacks;
    private int activeCount;            // Count of active activities
    private boolean background;         // If true, application is in "background"
    private Runnable backgroundChecker; // If not null, we're checking for background state
    private Handler backgroundCheck;    // How we check for background state change

    private long backgroundExpires;     // When background time expires
    private long backgroundLimit;       // For how long background we can keep running
    private Handler backgroundTimer;    // Runs background timer (measured in ms)
    private Runnable backgroundTimerExpired;// If not null, this is how we notify background time expired

    public static void init(Context context, int startCount, long backgroundTime, LifecycleCallbacks callbacks)
    {
        shared = new BackgroundMonitor(context, startCount, backgroundTime, callbacks);
        // Fires onBackground or onForeground right away. With startCount 0 this also starts the
        // background timer.
        shared.onBackgroundChange(shared.activeCount == 0); // In case nothing ever becomes active (ever)
    }

    /**
     * Requires init first. Returns 0 once the deadline passes, and a very large value while no
     * background timer is running.
     */
    public static synchronized long backgroundTimeRemaining()
    {
        long remaining = shared.backgroundExpires - System.currentTimeMillis();
        return (remaining > 0) ? remaining : 0;
    }
    /**
     * Restarts the full backgroundLimit only while in background. In foreground it just cancels
     * any pending expiry.
     */
    public static synchronized void resetBackgroundTime()
    {
        shared.resetTimer(shared.background);
    }

    public static boolean isBackground()
    {
        return shared.background;
    }

    private BackgroundMonitor(Context context, int startCount, long backgroundTime, LifecycleCallbacks callbacks)
    {
        activeCount = startCount;
        this.callbacks = callbacks;
        backgroundLimit = backgroundTime;
        backgroundTimer = MainLoop.getHandler();
        backgroundCheck = MainLoop.getHandler();

        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
    }

    private void onBackgroundChange(boolean bg)
    {
        background = bg;
        resetTimer(bg);

        if (background)
            callbacks.onBackground();
        else callbacks.onForeground();
    }

    private void resetTimer(boolean start)
    {
        // Cancel any pending expiry and clear the deadline before possibly posting a new one, so
        // only one expiry is ever queued.
        if (backgroundTimer != null) {
            if (backgroundTimerExpired != null)
                backgroundTimer.removeCallbacks(backgroundTimerExpired);
            backgroundExpires = Long.MAX_VALUE;
        }

        if (start) {
            // The deadline is set alongside the post, so backgroundTimeRemaining tracks the same
            // delay.
            backgroundExpires = System.currentTimeMillis() + backgroundLimit;
            backgroundTimer.postDelayed(backgroundTimerExpired = new SafeRunnable() { @Override public void safeRun() {
                callbacks.onBackgroundTimeExpired();
            }}, backgroundLimit);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // called when the activity is first created (do nothing)
    }
    @Override
    public void onActivityStarted(Activity activity) {
        // called when the activity is becoming visible (do nothing)
    }
    @Override
    public void onActivityResumed(Activity activity) {
        // A resume always leaves at least one activity counted, even if pauses outnumbered resumes
        // (e.g. -1 becomes 1).
        if (activeCount++ < 1)
            activeCount = 1;

        // A resume within 250 ms of the last pause cancels the pending switch, so moving between
        // activities never reports background.
        if (backgroundChecker != null) {
            backgroundCheck.removeCallbacks(backgroundChecker);
            backgroundChecker = null;
        }

        if (background) {
            background = false;
            resetTimer(false);
            callbacks.onForeground();
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {
        activeCount--;

        // The 250 ms delay lets the next activity resume first and cancel the check. The null
        // check keeps only one check pending.
        if (activeCount < 1 && !background && backgroundChecker == null) // Watch for count not going to zero
        {
            backgroundCheck.postDelayed(backgroundChecker = new Runnable() { @Override public void run() {
                onBackgroundChange(true);

            }}, 250);
        }
    }
    @Override
    public void onActivityStopped(Activity activity) {
        // called when the activity is no longer visible (do nothing)
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // called before onStopped and possibility of being killed (do nothing)
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        // called before destruction (do nothing)
    }
}
