/*
 * Sets a shadow drawable as the background of the inflated view. loadAttributes reads the dark
 * attribute and applies it through setDark, which relies on viewInflated having stored the view
 * first.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

/**
 * Shadow strip; the dark attribute selects the dark drawable and defaults to light.
 */
public class ShadowBelowView extends RelativeLayoutView {
    private View mView;

    public ShadowBelowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mView = view;
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);
        setDark(attrs.getBoolean(R.styleable.ShadowBelowView_dark, false));
    }

    /**
     * Replaces the background on every call, so it can switch between the two drawables at any
     * time.
     */
    public void setDark(boolean dark) {
        if (dark) {
            mView.setBackgroundResource(R.drawable.shadow_below_dark);
        } else {
            mView.setBackgroundResource(R.drawable.shadow_below);
        }
    }
}
