/*
 * Installs a touch listener on a view that feeds every event to a gesture detector and counts
 * qualifying flings as swipes, passing the running count to the subclass on each one. The count
 * keeps growing across swipes until resetCount sets it to zero, and getCount reads it at any time.
 */
package com.briveto.manager.support;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeListener {

    /**
     * Running total of counted swipes; only onSwipe increments it.
     */
    private int mSwipeCount;

    public SwipeListener(final Context context, View swipeView) {

        swipeView.setOnTouchListener(new View.OnTouchListener() {

            GestureDetectorCompat detector = new GestureDetectorCompat(context,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onFling(MotionEvent event1, MotionEvent event2,
                                               float velocityX, float velocityY) {

                            // Fling velocities are ignored; only the start and end positions
                            // decide.
                            return onSwipe(event1, event2);
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                detector.onTouchEvent(event);
                // Consuming every event lets the detector see whole gestures starting from the
                // down event, but the view's own touch and click handling then receives none of
                // them.
                return true;
            }
        });
    }

    // counts only left-to-right swipes that stay roughly horizontal
    private boolean onSwipe(MotionEvent event1, MotionEvent event2) {

        boolean isSwipe = false;

        // The 25 is raw pixels, not dp. Example: down at (100,400) and up at (300,420) gives a
        // vertical drift of 20 and counts; up at (300,430) drifts 30 and does not count; any
        // right-to-left fling never counts.
        if (event2.getX() > event1.getX() &&
            Math.abs(event2.getY() - event1.getY()) <= 25) {

            // Pre-increment, so the first counted swipe reports 1.
            onSwipe(++mSwipeCount);
            isSwipe = true;
        }

        return isSwipe;
    }

    public int getCount() {
        return mSwipeCount;
    }

    public void resetCount() {
        mSwipeCount = 0;
    }

    public abstract void onSwipe(int swipeCount);
}
