/*
 * Builds a bar of three SWButton children and a ShadowAboveView, all looked up in viewInflated and
 * held in fields. loadAttributes reads each button's title, text shade, image, action, enabled and
 * visible flags from the ButtonBar styleable, falling back to defaults, and pushes them through
 * the same public setters callers use later. Each setter forwards to exactly one child, so every
 * setter, loadAttributes included, needs viewInflated to have run first or the child fields are
 * still null.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.briveto.manager.R;
import com.briveto.manager.support.FrameLayoutView;

/**
 * A ButtonBar is a FrameLayout view with up to 3 buttons and an optional shadow above.
 */
public class ButtonBar extends FrameLayoutView {
    //
    // Children and instance variables
    //

    private SWButton mButton1;
    private SWButton mButton2;
    private SWButton mButton3;
    private ShadowAboveView mShadowView;

    //
    // Construction
    //

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Fetch our child views
        mButton1 = (SWButton)findViewById(R.id.buttonbar_button1);
        mButton2 = (SWButton)findViewById(R.id.buttonbar_button2);
        mButton3 = (SWButton)findViewById(R.id.buttonbar_button3);
        // These lookups fill the fields that every setter below dereferences, so they must happen
        // before any setter is called.
        mShadowView = (ShadowAboveView)findViewById(R.id.buttonbar_shadow);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);

        // Button 1
        setB1Title(UI.getString(attrs, R.styleable.ButtonBar_b1Title, "Previous"));
        // Buttons 1 and 3 default to dark text and button 2 to light text, so a layout that sets
        // no attributes still gets this mix.
        setB1LightText(attrs.getBoolean(R.styleable.ButtonBar_b1LightText, false));
        // getResourceId returns the given nav icon only when the attribute is absent from the
        // layout.
        setB1Image(attrs.getResourceId(R.styleable.ButtonBar_b1Image, R.mipmap.nav_back_3x));
        setB1Action(UI.getString(attrs, R.styleable.ButtonBar_b1Action, "previousClicked"));
        setB1Enabled(attrs.getBoolean(R.styleable.ButtonBar_b1Enabled, true));
        setB1Visible(attrs.getBoolean(R.styleable.ButtonBar_b1Visible, true));

        // Button 2
        setB2Title(UI.getString(attrs, R.styleable.ButtonBar_b2Title, "Quit"));
        setB2LightText(attrs.getBoolean(R.styleable.ButtonBar_b2LightText, true));
        setB2Image(attrs.getResourceId(R.styleable.ButtonBar_b2Image, R.mipmap.nav_close_3x));
        setB2Action(UI.getString(attrs, R.styleable.ButtonBar_b2Action, "quitClicked"));
        setB2Enabled(attrs.getBoolean(R.styleable.ButtonBar_b2Enabled, true));
        setB2Visible(attrs.getBoolean(R.styleable.ButtonBar_b2Visible, true));

        // Button 3
        setB3Title(UI.getString(attrs, R.styleable.ButtonBar_b3Title, "Skip"));
        setB3LightText(attrs.getBoolean(R.styleable.ButtonBar_b3LightText, false));
        setB3Image(attrs.getResourceId(R.styleable.ButtonBar_b3Image, R.mipmap.nav_next_3x));
        setB3Action(UI.getString(attrs, R.styleable.ButtonBar_b3Action, "skipClicked"));
        setB3Enabled(attrs.getBoolean(R.styleable.ButtonBar_b3Enabled, true));
        // Unlike buttons 1 and 2, button 3 defaults to hidden, so a layout must set b3Visible to
        // true to show it.
        setB3Visible(attrs.getBoolean(R.styleable.ButtonBar_b3Visible, false));

        // Shadow above
        setShadowEnabled(true);
    }

    //
    // Behavior
    //

    public void setShadowEnabled(boolean enabled) {
        // GONE rather than INVISIBLE drops the shadow from layout entirely;
        // ContinueButton.setVisible calls this with the opposite of its own visibility, so only
        // one of the two shadows shows at a time.
        mShadowView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setDarkShadow(boolean dark) {
        // Only changes the shadow's shade; it does not show a shadow that setShadowEnabled(false)
        // has hidden.
        mShadowView.setDark(dark);
    }

    public void setB1Title(String title) {
        mButton1.setTitle(title);
    }

    public void setB2Title(String title) {
        mButton2.setTitle(title);
    }

    public void setB3Title(String title) {
        mButton3.setTitle(title);
    }

    public void setB1Image(int image) {
        mButton1.setImage(image);
    }

    public void setB2Image(int image) {
        mButton2.setImage(image);
    }

    public void setB3Image(int image) {
        mButton3.setImage(image);
    }

    public void setB1Action(String action) {
        mButton1.setAction(action);
    }

    public void setB2Action(String action) {
        mButton2.setAction(action);
    }

    public void setB3Action(String action) {
        mButton3.setAction(action);
    }

    public void setB1Enabled(boolean enabled) {
        mButton1.setEnabled(enabled);
    }

    public void setB2Enabled(boolean enabled) {
        mButton2.setEnabled(enabled);
    }

    public void setB3Enabled(boolean enabled) {
        mButton3.setEnabled(enabled);
    }

    public void setB1LightText(boolean lightText) {
        // The flag picks between two fixed colours, LTGRAY for true and DKGRAY for false, applied
        // to the button's label TextView.
        mButton1.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB2LightText(boolean lightText) {
        mButton2.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB3LightText(boolean lightText) {
        mButton3.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB1Visible(boolean visible) {
        // A hidden button uses GONE, so it takes up no layout space, rather than INVISIBLE.
        mButton1.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setB2Visible(boolean visible) {
        mButton2.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setB3Visible(boolean visible) {
        mButton3.setVisibility(visible ? VISIBLE : GONE);
    }
}
