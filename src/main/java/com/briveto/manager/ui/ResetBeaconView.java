/*
 * Layout-backed view that only adds one thing to its inflated layout: it underlines the help text.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class ResetBeaconView extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public ResetBeaconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        // This runs after super.viewInflated because the text view exists only once the layout has
        // been inflated; looking it up earlier would return null.
        UI.underlineTextView((TextView) findViewById(R.id.resetbeacon_needhelp));
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
