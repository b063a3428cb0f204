/*
 * Binds five views from the inflated layout and fills them from XML attributes in loadAttributes.
 * The small header and sub header hide when given empty text. The small header's divider follows a
 * remembered flag, so it can be restored whenever small text reappears. The large header's colour
 * comes from its attribute, and falls back to red in the shared BMManager's MAINTAIN mode when no
 * colour is given.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.support.FrameLayoutView;

/**
 * Header bar with small, large and sub headers.
 */
public class TopBar extends FrameLayoutView {
    private TextView mSmallHeader;
    private View mSmallDividerView;
    private TextView mLargeHeader;
    private View mLargeDividerView;
    private TextView mSubHeader;

    /**
     * Divider choice kept apart from its visibility, since setSmallText hides the divider for
     * empty text and must restore it later.
     */
    private boolean mSmallDivider;

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        mSmallHeader = (TextView) findViewById(R.id.topbar_smallheader);
        mSmallDividerView = findViewById(R.id.topbar_smalldivider);
        mLargeHeader = (TextView) findViewById(R.id.topbar_largeheader);
        mLargeDividerView = findViewById(R.id.topbar_largedivider);
        mSubHeader = (TextView) findViewById(R.id.topbar_subheader);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);

        // Read before the small text, because setSmallText re-applies this flag when text is
        // present.
        setSmallDivider(attrs.getBoolean(R.styleable.TopBar_smallDivider, true));
        setSmallText(UI.getString(attrs, R.styleable.TopBar_smallText, null));
        setLargeText(UI.getString(attrs, R.styleable.TopBar_largeText, null));

        // A colour of 0 counts as not given, so an explicit colour value of 0 is treated the same
        // way.
        int largeTextColor = attrs.getColor(R.styleable.TopBar_largeTextColor, 0);

        if (largeTextColor == 0 && BMManager.shared().getMode() == BMManager.BMMode.MAINTAIN) {
            largeTextColor = Color.RED;
        }

        // With no colour given and not in MAINTAIN mode, the layout's own text colour is kept.
        if (largeTextColor != 0) {
            setLargeTextColor(largeTextColor);
        }

        setLargeDivider(attrs.getBoolean(R.styleable.TopBar_largeDivider, false));
        setSubText(UI.getString(attrs, R.styleable.TopBar_subText, null));
    }

    public String getSmallText() {
        return mSmallHeader.getText().toString();
    }

    public String getLargeText() {
        return mLargeHeader.getText().toString();
    }

    public String getSubText() {
        return mSubHeader.getText().toString();
    }

    public void setSmallText(String smallText) {
        if (smallText != null && smallText.length() != 0) {
            mSmallHeader.setText(smallText);
            mSmallHeader.setVisibility(View.VISIBLE);
            // Restores the divider as last set by setSmallDivider, undoing the GONE from an
            // earlier empty text.
            setSmallDivider(mSmallDivider);
        } else {
            mSmallHeader.setText("");
            mSmallHeader.setVisibility(View.GONE);
            // Empty text removes the divider from layout, whereas setSmallDivider(false) only
            // makes it invisible and keeps its space.
            mSmallDividerView.setVisibility(View.GONE);
        }
    }

    public void setSmallDivider(boolean smallDivider) {
        mSmallDivider = smallDivider;
        mSmallDividerView.setVisibility(mSmallDivider ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLargeText(String largeText) {
        mLargeHeader.setText(largeText);
    }

    public void setLargeTextColor(int largeTextColor) {
        mLargeHeader.setTextColor(largeTextColor);
    }

    public void setLargeDivider(boolean largeDivider) {
        mLargeDividerView.setVisibility(largeDivider ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSubText(String subText) {
        if (subText != null && subText.length() != 0) {
            mSubHeader.setText(subText);
            mSubHeader.setVisibility(View.VISIBLE);
        } else {
            mSubHeader.setText("");
            mSubHeader.setVisibility(View.GONE);
        }
    }
}
