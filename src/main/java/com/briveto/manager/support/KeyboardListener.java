/*
 * Watches every global layout pass of a root view and turns the computed soft-keyboard height into
 * show and hide callbacks. Each pass measures the height through Support.keyboardHeight and treats
 * any positive value as open; subclasses hear only when that open state flips, so repeated layouts
 * with the keyboard unchanged fire nothing.
 */
package com.briveto.manager.support;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class KeyboardListener {

    /**
     * Starts false, so a first layout pass without a keyboard fires no hide callback.
     */
    private boolean mVisible;

    public KeyboardListener(final Activity activity, final View rootLayout) {

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                int height = Support.keyboardHeight(activity, rootLayout);
                boolean opened = height > 0;

                if (opened != mVisible) {

                    mVisible = opened;

                    if (mVisible) {
                        onShowKeyboard(height);

                    } else {
                        onHideKeyboard();
                    }
                }
            }
        });
    }

    public boolean isVisible() {
        return mVisible;
    }

    public abstract void onShowKeyboard(int height);
    public abstract void onHideKeyboard();
}
