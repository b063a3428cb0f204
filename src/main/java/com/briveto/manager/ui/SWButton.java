/*
 * Composite button whose label, optional image and action name come from XML attributes. A click
 * passes the hosting activity, the action string, View.class and the inner Button to UI.invoke.
 * loadAttributes calls setTitle and setImage, which use the child views found in viewInflated, so
 * it depends on inflation having already happened. setEnabled also hides the label and image while
 * the button is disabled.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class SWButton extends RelativeLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private Button mButton;
    private ImageView mImage;
    private TextView mLabel;

    /**
     * Read at click time, so setAction after inflation changes what later clicks pass to
     * UI.invoke.
     */
    private String mAction;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public SWButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mButton = (Button)findViewById(R.id.swbutton_button);
        mImage = (ImageView)findViewById(R.id.swbutton_image);
        mLabel = (TextView)findViewById(R.id.swbutton_label);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SWButton.this is used because inside the anonymous listener, this would refer to
                // the listener itself.
                UI.invoke(UI.getActivity(SWButton.this), mAction, View.class, mButton);
            }
        });
    }

    @Override
    public void loadAttributes(TypedArray a) {
        super.loadAttributes(a);
        // "Button" and "buttonClicked" are passed as the fallbacks used when an attribute is
        // absent.
        setTitle(UI.getString(a, R.styleable.SWButton_label, "Button"));
        setAction(UI.getString(a, R.styleable.SWButton_action, "buttonClicked"));
        // 0 when no image attribute is given, which makes setImage hide the image.
        setImage(a.getResourceId(R.styleable.SWButton_image, 0));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public Button getButton() {
        return mButton;
    }

    public ImageView getImageView() {
        return mImage;
    }

    public TextView getLabel() {
        return mLabel;
    }

    //------------------------------------------------------------------------------------------------------------------

    public void setTitle(String title) {
        mLabel.setText(title);
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void setImage(int resource) {
        // Resource 0 means no image; GONE rather than INVISIBLE so the empty image takes no space.
        if (resource != 0) {
            mImage.setImageResource(resource);
            mImage.setVisibility(View.VISIBLE);
        } else {
            mImage.setVisibility(View.GONE);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
        // Disabled buttons hide their image and label entirely instead of greying them.
        // Re-enabling shows the image only if a drawable was set, which keeps the resource-0 case
        // hidden.
        mImage.setVisibility(enabled && mImage.getDrawable() != null ? View.VISIBLE : View.GONE);
        mLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
