/*
 * Declares a layout-backed view that adds nothing to RelativeLayoutView, so everything it shows
 * and does comes from its superclass and the layout it inflates.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class FloorplanHelpView extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public FloorplanHelpView(Context context, AttributeSet attrs) {
        // Hands the XML attributes to the superclass unchanged; there is no extra setup.
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
