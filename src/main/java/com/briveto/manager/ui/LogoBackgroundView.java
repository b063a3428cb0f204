/*
 * Declares a layout-backed view with no behaviour of its own; what it shows comes entirely from
 * RelativeLayoutView and its inflated layout.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class LogoBackgroundView extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public LogoBackgroundView(Context context, AttributeSet attrs) {
        // Passes the context and attributes to the superclass and does nothing more.
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
