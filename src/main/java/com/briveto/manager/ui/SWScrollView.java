/*
 * Pans and zooms one content view inside an inflated LinearLayout container by changing the
 * container's scale and translation properties. Touches with two pointers go to a
 * ScaleGestureDetector, which multiplies the scale within the min and max limits. Touches with one
 * pointer drag the container, and movement past an edge is damped. When a pinch ends or a drag is
 * released, updateVisibleBounds recomputes the scaled container's rectangle, and checkPan moves
 * the translation back so wide content covers the view and narrow content sits at the left or top.
 * A release with no drag or pinch goes to the TapListener in unscaled content coordinates;
 * viewInflated must run before setContentView, which fills the mCurState and mVisBounds that
 * dragging reads.
 */
package com.briveto.manager.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

import com.briveto.manager.R;
import com.briveto.manager.support.FrameLayoutView;

public class SWScrollView extends FrameLayoutView {
    private LinearLayout mContainer;
    private TapListener mTapListener;

    private float mMinScale;
    private float mMaxScale;

    /**
     * Current zoom factor, kept equal to the container's scaleX and scaleY; tap coordinates are
     * divided by it.
     */
    private float mScale;
    /**
     * Finger position and container translation captured at touch-down; touchMove adds the
     * finger's travel to these start values.
     */
    private float mX;
    private float mY;
    private float mTransX;
    private float mTransY;
    /**
     * Rectangle of the scaled container as of the last updateVisibleBounds call; it goes stale
     * during a pinch or drag until scaleEnded or touchUp refreshes it.
     */
    private RectF mVisBounds;

    /**
     * Each flag stays set until the finger lifts, so touchUp can tell a pinch, a drag and a tap
     * apart.
     */
    private boolean mScaleStarted;
    private boolean mDragStarted;

    private View mContentView;

    /**
     * Snapshot taken together with mVisBounds; touchMove relies on its boundsOrigin, which stays
     * valid through a drag because the scale does not change then.
     */
    private State mCurState;

    /**
     * Holds scale, translation and the pivot shift read at the same moment, so bounds are built
     * from one consistent set.
     */
    private static class State {
        private float scale;
        private PointF trans;
        private PointF boundsOrigin;

        @Override
        public String toString() {
            return String.format("<State: scale=%s, translation=%s, bounds=%s>", scale, trans, boundsOrigin);
        }
    }

    private final long ANIM_DURATION = 100;
    /**
     * Share of any overshoot past an edge that a drag still applies: a finger 100 px past the edge
     * moves the content 36 px.
     */
    private final float DAMPING_FACTOR = 0.36f;

    public interface TapListener {
        public void onTap(float x, float y);
    }

    public SWScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinScale(0.1f);
        setMaxScale(5f);
    }

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        mContainer = (LinearLayout) findViewById(R.id.swscrollview_pan_container);

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaleStarted(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleChanged(detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaleEnded();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                // Any event with exactly two pointers goes to the pinch detector; all others are
                // handled as a one-finger drag or tap.
                if (event.getPointerCount() == 2) {
                    result = scaleDetector.onTouchEvent(event);
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDown(event);
                            // Consuming ACTION_DOWN keeps the rest of the gesture coming to this
                            // listener.
                            result = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            touchMove(event);
                            result = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            // touchUp returns false only when neither a pinch nor a drag took
                            // place, and that case counts as a tap.
                            result = touchUp(event);

                            if (!result) {
                                // It was a tap
                                if (mTapListener != null) {
                                    // Bounds are refreshed so the tap maps through the current
                                    // scale and translation: at scale 2 with the left edge at
                                    // -100, a tap at x 300 gives (300 + 100) / 2 = 200.
                                    updateVisibleBounds();
                                    float sx = (event.getX() - mVisBounds.left)/mScale;
                                    float sy = (event.getY() - mVisBounds.top)/mScale;
                                    mTapListener.onTap(sx, sy);
                                }
                            }
                            break;
                    }
                }

                return result;
            }
        });
    }

    private void scaleStarted(float x, float y) {
        mScaleStarted = true;
    }

    private void scaleChanged(float sf) {
        // Factors multiply and then clamp: at 4 with a factor of 1.5 the result 6 is capped at 5.
        // Translation is left alone here, and edges are corrected in scaleEnded.
        mScale = Math.max(mMinScale, Math.min(mScale * sf, mMaxScale));
        mContainer.setScaleX(mScale);
        mContainer.setScaleY(mScale);
    }

    private void scaleEnded() {
        // Bounds must be refreshed first because checkPan works from the rectangle at the new
        // scale.
        updateVisibleBounds();
        checkPan(true);
    }

    /**
     * Records the start point only; mDragStarted is cleared by touchUp at the end of each gesture,
     * not here.
     */
    private void touchDown(MotionEvent event) {
        mX = event.getX();
        mTransX = mContainer.getTranslationX();
        mY = event.getY();
        mTransY = mContainer.getTranslationY();
    }

    private void touchMove(MotionEvent event) {
        if (!mDragStarted) {
            // A move under 4 density-independent pixels on both axes is ignored, so a slightly
            // shaky tap still counts as a tap.
            float MIN_DRAG = UI.displayDensity(getContext()) * 4;
            if (Math.abs(event.getX() - mX) < MIN_DRAG && Math.abs(event.getY() - mY) < MIN_DRAG) {
                return;
            }

            mDragStarted = true;
        }

        float vw = getWidth();
        float x;
        float vh = getHeight();
        float y;

        // An axis pans only when the scaled content is wider than the view; narrow content stays
        // where checkPan placed it.
        if (mVisBounds.width() > vw) {
            x = mTransX + (event.getX() - mX);

            // The left edge would pass the view's left side. base is the translation that puts
            // that edge exactly at 0, and only 36% of the excess beyond it is applied.
            if (mCurState.boundsOrigin.x + x > 0) {
                float base = -mCurState.boundsOrigin.x;
                float diff = x - base;
                x = base + diff * DAMPING_FACTOR;
            } else if (mCurState.boundsOrigin.x + mVisBounds.width() + x < vw) {
                float base = (vw-mCurState.boundsOrigin.x-mVisBounds.width());
                float diff = x - base;
                x = base + diff * DAMPING_FACTOR;
            }
            mContainer.setTranslationX(x);
        }

        // Same damping rules as the horizontal case, applied to the top and bottom edges.
        if (mVisBounds.height() > vh) {
            y = mTransY + (event.getY() - mY);

            if (mCurState.boundsOrigin.y + y > 0) {
                float base = -mCurState.boundsOrigin.y;
                float diff = y - base;
                y = base + diff * DAMPING_FACTOR;
            } else if (mCurState.boundsOrigin.y + mVisBounds.height() + y < vh) {
                float base = (vh-mCurState.boundsOrigin.y-mVisBounds.height());
                float diff = y - base;
                y = base + diff * DAMPING_FACTOR;
            }
            mContainer.setTranslationY(y);
        }
    }

    /**
     * Works out a corrective translation per axis, with NaN meaning that axis needs no change, and
     * applies it animated or at once. It reads mVisBounds, so callers refresh that first.
     */
    private void checkPan(boolean animate) {
        float vw = getWidth();
        float vh = getHeight();
        float x = Float.NaN;
        float y = Float.NaN;
        boolean changeX;
        boolean changeY;

        // Content that fits is pinned to the left edge: with left 30 and translation 50 the target
        // becomes 20.
        if (mVisBounds.width() <= vw) {
            if (mVisBounds.left != 0) {
                x = mCurState.trans.x - mVisBounds.left;
            }
        } else if (mVisBounds.left > 0) {
            x = mCurState.trans.x - mVisBounds.left;
        } else if (mVisBounds.right < vw) {
            x = mCurState.trans.x + (vw-mVisBounds.right);
        }

        if (mVisBounds.height() <= vh) {
            if (mVisBounds.top != 0) {
                y = mCurState.trans.y - mVisBounds.top;
            }
        } else if (mVisBounds.top > 0) {
            y = mCurState.trans.y - mVisBounds.top;
        } else if (mVisBounds.bottom < vh) {
            y = mCurState.trans.y + (vh-mVisBounds.bottom);
        }

        changeX = !Float.isNaN(x);
        changeY = !Float.isNaN(y);

        if (changeX || changeY) {
            if (animate) {
                ViewPropertyAnimator anim = mContainer.animate().setDuration(ANIM_DURATION);
                if (changeX) {
                    anim.translationX(x);
                }
                if (changeY) {
                    anim.translationY(y);
                }
                anim
                        .setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {}
                            @Override public void onAnimationCancel(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}

                            // The animation moves the container, so bounds are refreshed only once
                            // it has settled.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                updateVisibleBounds();
                            }
                        })
                        .start();
            } else {
                if (changeX) {
                    mContainer.setTranslationX(x);
                }
                if (changeY) {
                    mContainer.setTranslationY(y);
                }
                updateVisibleBounds();
            }
        }
    }

    private boolean touchUp(MotionEvent event) {
        boolean result = true;

        if (mScaleStarted) {
            // If we were scaling, we are done
            mScaleStarted = false;
            // The drag flag is cleared too, so lifting the finger after a pinch neither pans back
            // nor reports a tap.
            mDragStarted = false;
        } else if (mDragStarted) {
            // If we were dragging, handle movement space
            mDragStarted = false;
            updateVisibleBounds();
            // Springs back any damped overshoot left by touchMove.
            checkPan(true);
        } else {
            result = false;
        }

        return result;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setContentView(View v) {
        mContentView = v;
        // The content is laid out at its own size rather than stretched to the container.
        mContentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Any previous content is replaced, and reset returns to scale 1 with no translation.
        mContainer.removeAllViews();
        mContainer.addView(mContentView);
        reset();
    }

    public void reset() {
        mScale = 1f;
        mContainer.setTranslationX(0f);
        mContainer.setTranslationY(0f);
        mContainer.setScaleX(1f);
        mContainer.setScaleY(1f);

        updateVisibleBounds();
        // Not animated, so new content appears in its final place at once.
        checkPan(false);
    }

    public void setTapListener(TapListener tapListener) {
        mTapListener = tapListener;
    }

    public float getScale() {
        return mScale;
    }

    public PointF getContentOffset() {
        // Top-left corner of the scaled content in view coordinates; setContentOffset takes the
        // same form.
        return new PointF(mVisBounds.left, mVisBounds.top);
    }

    public void setContentOffset(PointF offset, boolean animated) {
        // Subtracting the pivot shift makes the resulting left and top equal the requested offset,
        // the inverse of getContentOffset.
        float tx = offset.x - mCurState.boundsOrigin.x;
        float ty = offset.y - mCurState.boundsOrigin.y;

        mContainer.setTranslationX(tx);
        mContainer.setTranslationY(ty);
        updateVisibleBounds();
    }

    private void updateVisibleBounds() {
        mCurState = createState();

        // With width 400 at scale 2 and a centre pivot, boundsOrigin is -200; with translation 50
        // the bounds run from -150 to 650.
        float w = mContainer.getWidth() * mScale;
        float h = mContainer.getHeight() * mScale;
        float left = mCurState.trans.x + mCurState.boundsOrigin.x;
        float top = mCurState.trans.y + mCurState.boundsOrigin.y;
        float right = left + w;
        float bottom = top + h;

        mVisBounds = new RectF(left, top, right, bottom);
    }

    private State createState() {
        State state = new State();
        state.scale = mScale;
        state.trans = new PointF(mContainer.getTranslationX(), mContainer.getTranslationY());
        state.boundsOrigin = getBoundsOrigin();
        return state;
    }

    /**
     * The MTRANS_X and MTRANS_Y entries of the view matrix are its x and y translation, which
     * include the shift from scaling about the pivot. Removing the view translation leaves just
     * that shift. With a center pivot, width 400 and scale 2, x = 200 - 2*200 = -200.
     */
    private PointF getBoundsOrigin() {
        float[] values = new float[9];
        mContainer.getMatrix().getValues(values);
        PointF origin = new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        // The view translation is removed because updateVisibleBounds adds it back from the
        // snapshot.
        origin.x -= mContainer.getTranslationX();
        origin.y -= mContainer.getTranslationY();
        return origin;
    }
}
