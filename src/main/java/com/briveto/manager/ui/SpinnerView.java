/*
 * Shows a spinner drawable as the background of an ImageView found in the inflated layout, and
 * starts or stops its frame animation. loadAttributes applies the white attribute through setWhite
 * once viewInflated has located the image view.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

/**
 * Spinner image; the white attribute selects the white variant and defaults to the normal one.
 */
public class SpinnerView extends RelativeLayoutView {
    private ImageView mImageView;

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mImageView = (ImageView) findViewById(R.id.image_view);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);
        setWhite(attrs.getBoolean(R.styleable.SpinnerView_white, false));
    }

    public void setWhite(boolean white) {
        if (white) {
            mImageView.setBackgroundResource(R.drawable.spinner_white);
        } else {
            mImageView.setBackgroundResource(R.drawable.spinner);
        }
    }

    /**
     * Casts the current background to AnimationDrawable, so both spinner drawables must be
     * animation drawables. Any other background throws ClassCastException.
     */
    public void startAnimating() {
        ((AnimationDrawable) mImageView.getBackground()).start();
    }

    public void stopAnimating() {
        ((AnimationDrawable) mImageView.getBackground()).stop();
    }
}
