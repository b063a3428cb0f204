package com.briveto.manager.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Used as a SUPER class for Custom Views that use RelativeLayout as the base
 */
public class RelativeLayoutView extends RelativeLayout implements CustomViewI {

    /**
     * Inflates the same way as FrameLayoutView: view_<name>, then the name with a trailing "view"
     * removed.
     */
    public RelativeLayoutView(Context context, AttributeSet attrs) {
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
