/*
 * Draws a horizontally and vertically centred row of round dots, one per page, with the selected
 * index in black and the rest in grey. setCount precomputes the row's total width, setSelected
 * records the highlighted index and requests a redraw, and onDraw steps a single reused rectangle
 * across the row.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//----------------------------------------------------------------------------------------------------------------------

public class PageDotsView extends View {
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private static final int COLOR_SELECTED = Color.BLACK;
    private static final int COLOR_UNSELECTED = 0xffaaaaaa;

    /**
     * Number of dots; with a count of 0 the draw loop does nothing.
     */
    private int mCount;
    /**
     * An index outside 0 to count-1 leaves every dot grey.
     */
    private int mSelected;
    private Paint mPaint = new Paint();
    private float mDiameter;
    private float mGap;
    /**
     * Reused for every dot so onDraw allocates nothing.
     */
    private RectF mRect;
    private float mTotalW;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public PageDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStyle(Paint.Style.FILL);
        // Dot diameter is 7 dp and the gap is 9 dp, both converted to pixels once here.
        mDiameter = 7.0f * UI.displayDensity(getContext());
        mGap = 9.0f * UI.displayDensity(getContext());
        mRect = new RectF();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public void setCount(int count) {
        mCount = count;
        // With n dots there are n-1 gaps. At density 1, three dots give 3*7 + 2*9 = 39 px. This
        // method does not invalidate, so the new count appears at the next draw.
        mTotalW = mCount * mDiameter + (mCount - 1) * mGap;
    }

    public void setSelected(int selected) {
        mSelected = selected;
        invalidate();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Left edge of the first dot. In a 100 px wide view with a 39 px row, it is (100-39)/2 =
        // 30.5.
        float x = (getWidth() - mTotalW) / 2;
        float y = (getHeight() - mDiameter) / 2;
        mRect.set(x, y, x + mDiameter, y + mDiameter);
        for (int i = 0; i < mCount; i++) {
            if (i == mSelected) {
                mPaint.setColor(COLOR_SELECTED);
            } else {
                mPaint.setColor(COLOR_UNSELECTED);
            }
            canvas.drawOval(mRect, mPaint);
            // Moves the rectangle right by one diameter plus one gap for the next dot.
            mRect.offset(mDiameter + mGap, 0);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
