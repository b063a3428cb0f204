package com.briveto.manager.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

/**
 * DotWithTextView is a RelativeLayoutView containing an ImageView with a dot and a TextView.
 */
public class DotWithTextView extends RelativeLayoutView {
    //
    // Children and instance variables
    //

    private ImageView mImageView;
    private TextView mTextView;

    //
    // Construction
    //

    public DotWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Fetch our instance variables
        mImageView = (ImageView)findViewById(R.id.dotwithtext_image);
        mTextView = (TextView)findViewById(R.id.dotwithtext_text);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);

        // Which kind of dot do we show
        int dotType = attrs.getInt(R.styleable.DotWithTextView_dotType, 0);
        // Values 1-4 pick the numbered dots; everything else, including 0, gets the tip dot.
        switch (dotType) {
            case 1:
                mImageView.setImageResource(R.mipmap.dot_one_3x);
                break;
            case 2:
                mImageView.setImageResource(R.mipmap.dot_two_3x);
                break;
            case 3:
                mImageView.setImageResource(R.mipmap.dot_three_3x);
                break;
            case 4:
                mImageView.setImageResource(R.mipmap.dot_four_3x);
                break;
            default:
                // Unknown values also get the tip image, but only 0 gets the wider label below.
                mImageView.setImageResource(R.mipmap.dot_tip_3x);
                break;
        }

        // The text attribute may be absent.
        mTextView.setText(attrs.getString(R.styleable.DotWithTextView_text));

        // Format our label
        if (dotType == 0) {
            // Tip dots (no number) have broader text
            mTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    //
    // Accessors
    //

    public void setText(String text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }
}
