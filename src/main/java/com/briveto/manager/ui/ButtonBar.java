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
        // The setters below use these children, so loadAttributes must run after this point.
        mShadowView = (ShadowAboveView)findViewById(R.id.buttonbar_shadow);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        // Attribute indices 0-17 come in groups of six per button, in this order: title, light
        // text, image, action, enabled, visible. These indices must stay in step with the order of
        // the styleable.
        super.loadAttributes(attrs);

        // Button 1
        setB1Title(UI.getString(attrs, 0, "Previous"));
        setB1LightText(attrs.getBoolean(1, false));
        setB1Image(attrs.getResourceId(2, R.mipmap.nav_back_3x));
        setB1Action(UI.getString(attrs, 3, "previousClicked"));
        setB1Enabled(attrs.getBoolean(4, true));
        setB1Visible(attrs.getBoolean(5, true));

        // Button 2
        setB2Title(UI.getString(attrs, 6, "Quit"));
        // Unlike buttons 1 and 3, button 2 defaults to light text.
        setB2LightText(attrs.getBoolean(7, true));
        setB2Image(attrs.getResourceId(8, R.mipmap.nav_close_3x));
        setB2Action(UI.getString(attrs, 9, "quitClicked"));
        setB2Enabled(attrs.getBoolean(10, true));
        setB2Visible(attrs.getBoolean(11, true));

        // Button 3
        setB3Title(UI.getString(attrs, 12, "Skip"));
        setB3LightText(attrs.getBoolean(13, false));
        setB3Image(attrs.getResourceId(14, R.mipmap.nav_next_3x));
        setB3Action(UI.getString(attrs, 15, "skipClicked"));
        setB3Enabled(attrs.getBoolean(16, true));
        // Button 3 is hidden unless the layout asks for it.
        setB3Visible(attrs.getBoolean(17, false));

        // Shadow above
        setShadowEnabled(true);
    }

    //
    // Behavior
    //

    public void setShadowEnabled(boolean enabled) {
        // GONE releases the shadow's space, whereas ContinueButton's own shadow uses INVISIBLE.
        mShadowView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setDarkShadow(boolean dark) {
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

    /**
     * The action is a method name string, such as the "previousClicked" default.
     */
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
        // True gives light gray text and false gives dark gray text.
        mButton1.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB2LightText(boolean lightText) {
        mButton2.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB3LightText(boolean lightText) {
        mButton3.getLabel().setTextColor(lightText ? Color.LTGRAY : Color.DKGRAY);
    }

    public void setB1Visible(boolean visible) {
        mButton1.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setB2Visible(boolean visible) {
        mButton2.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setB3Visible(boolean visible) {
        mButton3.setVisibility(visible ? VISIBLE : GONE);
    }
}
