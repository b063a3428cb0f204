package com.briveto.manager.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Used as a SUPER class for Custom Views that use FrameLayout as the base
 */
public class FrameLayoutView extends FrameLayout implements CustomViewI {

    /**
     * Inflates layout view_<lowercase class name>, then tries again with a trailing "view"
     * dropped. HeaderView tries view_headerview, then view_header. Throws if neither exists.
     */
    public FrameLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Support.customViewInit(this, context, attrs);
    }

    /**
     * Empty hooks that subclasses override as needed.
     */
    public void viewInflated(View view) {
    }
    public void loadAttributes(TypedArray attrs) {
    }
}
