/*
 * Declares a layout-backed view whose behaviour is entirely inherited from RelativeLayoutView and
 * its layout.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class PinBeaconInstallInstructions extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public PinBeaconInstallInstructions(Context context, AttributeSet attrs) {
        // Only forwards the constructor arguments to the superclass.
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
