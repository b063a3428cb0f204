/*
 * Declares a view with no code beyond its constructor; everything it displays comes from
 * RelativeLayoutView and its inflated layout.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class Photo2InstallInstructions extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public Photo2InstallInstructions(Context context, AttributeSet attrs) {
        // The context and attributes go straight to the superclass, with no further
        // initialisation.
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
