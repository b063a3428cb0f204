/*
 * Declares a layout-backed view that only inherits from RelativeLayoutView; its contents come from
 * the superclass and the layout it inflates.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class Photo1InstallInstructions extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public Photo1InstallInstructions(Context context, AttributeSet attrs) {
        // The constructor forwards the context and XML attributes and adds no state.
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
