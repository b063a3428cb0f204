package com.briveto.manager.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.R;
import com.briveto.manager.support.FrameLayoutView;

/**
 * ContinueButton is a FrameLayoutView with a button which shows and hides at the very bottom of the screen.
 * When it is shown, it also hides the ButtonBar's shadow.
 */
public class ContinueButton extends FrameLayoutView {
    //
    // Interface
    //

    public interface VisibilityListener {
        void visibilityWillChange(boolean visible);
        void visibilityChanged(boolean visible);
    }

    //
    // Children and instance variables
    //

    private boolean mAutoShow;
    private long mAnimDuration;
    private boolean mVisible;
    private BMActivity mActivity;
    private VisibilityListener mVisibilityListener;
    private TextView mButton;
    private String mAction;
    private ShadowAboveView mShadowView;

    //
    // Construction
    //

    public ContinueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // View lifecycle
    //

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        // Fetch our child views
        mVisible = true;
        // The hosting activity must be a BMActivity, or this cast throws.
        mActivity = (BMActivity)UI.getActivity(this);
        mButton = (TextView)findViewById(R.id.continuebutton_button);
        mButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Invoke it on the activity
                UI.invoke(mActivity, mAction, View.class, mButton);
            }
        });
        mShadowView = (ShadowAboveView)findViewById(R.id.continuebutton_shadow);
    }

    @Override
    public void loadAttributes(TypedArray attrs) {
        super.loadAttributes(attrs);

        // Setup our behavior
        setTitle(UI.getString(attrs, R.styleable.ContinueButton_label, "CONTINUE"));
        setAction(UI.getString(attrs, R.styleable.ContinueButton_action, "continueClicked"));
        mAutoShow = attrs.getBoolean(R.styleable.ContinueButton_autoShow, false);
        // Duration is in milliseconds, 200 by default, and is multiplied by BMActivity's time
        // scale when animating.
        mAnimDuration = attrs.getInt(R.styleable.ContinueButton_animDuration, 200);

        // We always show the shadow above the continue button
        setShadowEnabled(true);
    }

    //
    // Accessors
    //

    public long getAnimDuration() {
        return mAnimDuration;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        mVisibilityListener = listener;
    }

    public void setTitle(String title) {
        mButton.setText(title);
    }

    public void setAction(String action) {
        mAction = action;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAutoShow(boolean autoShow) {
        mAutoShow = autoShow;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    //
    // View lifecycle
    //

    public void viewWillAppear() {
        // Ensure we are hidden so that we can animate in later
        setVisible(false, false);
    }

    /**
     * Waits 250 ms after the view appears before sliding up, and only when auto-show is on.
     */
    public void viewDidAppear() {
        // If AutoShow is true, slide up the button
        if (mAutoShow) {
            UI.runAfter(250, new Runnable() {
                @Override
                public void run() {
                    setVisible(true, true);
                }
            });
        }
    }

    //
    // Behavior
    //

    public void setShadowEnabled(boolean enabled) {
        // INVISIBLE keeps the shadow's space, so the layout does not shift.
        mShadowView.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    public void setDarkShadow(boolean dark) {
        mShadowView.setDark(dark);
    }

    public void setVisible(final boolean visible, boolean animated) {
        // Asking for the current state does nothing: no listener calls and no animation.
        if (visible != mVisible) {
            // Show or hide our shadow above
            setShadowEnabled(visible);

            // Show or hide the button bar's shadow
            if (mActivity.getButtonBar() != null) {
                // The bar's shadow is the opposite of ours, so only one shadow shows at a time.
                mActivity.getButtonBar().setShadowEnabled(!visible);
            }

            // Give a callback for "visibility will change" for graphics that we may need to setup
            if (mVisibilityListener != null) {
                mVisibilityListener.visibilityWillChange(visible);
            }

            // An animated hide keeps the button visible until it has slid down; the flag changes at once.
            if (visible || !animated) setVisibility(visible ? VISIBLE : GONE);
            mVisible = visible;
            if (animated) {
                // When hidden, the button sits its own height below its resting place. A 48px
                // button ends at translationY 48.
                animate().translationY(visible ? 0 : getHeight())
                    .setDuration(mAnimDuration * BMActivity.getTimeScale())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (!mVisible) setVisibility(GONE);
                            // Give a callback for "visibility did change" for graphics that we may need to teardown
                            if (mVisibilityListener != null) {
                                mVisibilityListener.visibilityChanged(visible);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                    }).start();
            }
            else {
                if (visible) {
                    // Without animation, the offset is applied directly and the "did change"
                    // callback fires right away.
                    setTranslationY(0);
                }
                else {
                    setTranslationY(getHeight());
                }

                // Give a callback for "visibility did change" for graphics that we may need to teardown
                if (mVisibilityListener != null) {
                    mVisibilityListener.visibilityChanged(visible);
                }
            }
        }
    }
}
