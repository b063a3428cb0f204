/*
 * Lets the user drop a pin on a floor-plan image inside a scaled, scrollable container, and then
 * drag it. viewInflated moves the layout's content into an SWScrollView created at runtime. The
 * first tap places the pin, and after that the pin moves only by dragging. The pin's position is
 * stored in its margins in content pixels, anchored at its bottom centre. setMarker(ImageMarker)
 * and getMarker convert to and from fractions of the image's width and height. Every placement
 * adjusts the scroll offset so the pin stays on screen. displayMode turns all interaction off.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briveto.Config;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconFloorplan;
import com.briveto.manager.support.FrameLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class PinFloorplanView extends FrameLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Declarations
    //------------------------------------------------------------------------------------------------------------------

    public interface PinListener {
        void locationChanged();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private SWScrollView mScrollView;
    private ImageView mImageView;
    private View mPin;
    /**
     * True once setMarker has shown the pin and false after removePin; while it is false, a tap
     * places the pin.
     */
    private boolean mPlaced;

    private PinListener mListener;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public PinFloorplanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);

        ViewGroup root = (ViewGroup)view;
        mImageView = (ImageView)findViewById(R.id.pinfloorplan_imageview);
        mPin = findViewById(R.id.pinfloorplan_pin);

        // The scroll view is created in code and added to the root. The content is then detached
        // from the root before being handed over, because an Android view can have only one
        // parent.
        mScrollView = new SWScrollView(getContext(), null);
        root.addView(mScrollView);

        View content = findViewById(R.id.pinfloorplan_content);
        root.removeView(content);
        mScrollView.setContentView(content);

        // The pin starts hidden and unplaced until a tap or setMarker.
        removePin();

        mScrollView.setTapListener(new SWScrollView.TapListener() {
            @Override
            public void onTap(float viewX, float viewY) {
                // Taps are ignored once the pin is placed, so a stray tap cannot move it.
                if (!mPlaced) {
                    setMarker(viewX, viewY, true);
                }
            }
        });

        mPin.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Adding the pin's position converts the touch into parent coordinates.
                    // Because setMarker anchors at the bottom centre, the pin's tip follows the
                    // finger.
                    onDragMarker(event.getX() + mPin.getX(), event.getY() + mPin.getY());
                }
                // Consumes every pin event so drags are not also seen by the scroll view.
                return true;
            }
        });
    }

    public void viewWillAppear() {
        // Each appearance hides the pin and clears the placed flag, so callers must set the marker
        // again afterwards.
        removePin();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public void setListener(PinListener listener) {
        mListener = listener;
    }

    /**
     * Loads only the image; any existing pin is left where it was.
     */
    public void loadFloorplan(Config.Floorplan floorplan) {
        Bitmap bitmap = floorplan.getImage();
        if (bitmap != null) {
            setImage(bitmap);
        }
    }

    public void setPinViewVisible(boolean visible) {
        mPin.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null floorplan, image or marker is skipped. The image is set first because setMarker
     * scales by the image size that setImage computes.
     */
    public void setFloorplan(final BeaconFloorplan floorplan) {
        if (floorplan != null) {
            if (floorplan.getImage() != null) {
                setImage(floorplan.getImage());
            }

            if (floorplan.getMarker() != null) {
                setMarker(floorplan.getMarker());
            }
        }
    }

    /**
     * Fits the bitmap inside this view while keeping its aspect ratio. A 2000x1000 bitmap in a
     * 1000x800 view gives scale min(0.5, 0.8) = 0.5, so the image is 1000x500. This needs the view
     * to be laid out already, since a zero width or height gives a scale of 0.
     */
    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        double width = bitmap.getWidth();
        double height = bitmap.getHeight();
        double scale = Math.min(getWidth() / width, getHeight() / height);
        mImageView.getLayoutParams().width = (int)(width * scale);
        mImageView.getLayoutParams().height = (int)(height * scale);
        // The scroll view is reset after the image size changes.
        mScrollView.reset();
    }

    public void setMarker(Config.ImageMarker marker) {
        int w = mImageView.getLayoutParams().width;
        int h = mImageView.getLayoutParams().height;
        // Marker coordinates are fractions of the displayed image, so x = 0.25 on a 1000 px image
        // gives 250 px.
        double viewX = marker.x * w;
        double viewY = marker.y * h;
        setMarker(viewX, viewY, false);
        scrollToKeepPinVisible();
    }

    public Config.ImageMarker getMarker() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mPin.getLayoutParams();
        // Reverses the bottom-centre anchor used by setMarker: x is the left margin plus half the
        // width, and y is the top margin plus the full height. Both are then divided by the
        // displayed image size.
        double x = layoutParams.leftMargin + layoutParams.width / 2.0;
        double y = layoutParams.topMargin + layoutParams.height;
        double w = mImageView.getLayoutParams().width;
        double h = mImageView.getLayoutParams().height;
        return new Config.ImageMarker(x / w, y / h);
    }

    public void removePin() {
        // INVISIBLE rather than GONE keeps the pin measured, so its width and height are still
        // available when it is placed.
        mPin.setVisibility(INVISIBLE);
        mPlaced = false;
    }

    public boolean isPinPlaced() {
        return mPlaced;
    }

    public void displayMode() {
        setEnabled(false);
        mScrollView.setEnabled(false);
        mPin.setEnabled(false);
        mImageView.setEnabled(false);

        // Replaces the scroll view's layout params with a wrap-content size centred in this frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mScrollView.setLayoutParams(layoutParams);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Private
    //------------------------------------------------------------------------------------------------------------------

    private void onDragMarker(double x, double y) {
        setMarker(x, y, true);
    }

    private void setMarker(double x, double y, boolean notifyListener) {
        // The first placement reveals the pin and marks it as placed; later calls only move it.
        if (!mPlaced) {
            mPin.setVisibility(View.VISIBLE);
            mPlaced = true;
        }

        int markerW = mPin.getWidth();
        int markerH = mPin.getHeight();
        // The pin's bottom centre goes at (x, y). A 40x60 pin at (250, 300) gets a top-left corner
        // of (230, 240).
        double x1 = x - markerW / 2.0;
        double y1 = y - markerH;

        int imageW = mImageView.getLayoutParams().width;
        int imageH = mImageView.getLayoutParams().height;

        // Clamps so the pin stays fully inside the displayed image; if the pin is larger than the
        // image, the corner pins to 0.
        x1 = Math.max(0, Math.min(x1, imageW - markerW));
        y1 = Math.max(0, Math.min(y1, imageH - markerH));

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mPin.getLayoutParams();
        layoutParams.leftMargin = (int)x1;
        layoutParams.topMargin = (int)y1;
        mPin.setLayoutParams(layoutParams);

        // Runs on every placement, including programmatic ones, and before the listener is
        // notified.
        scrollToKeepPinVisible();

        if (notifyListener && mListener != null) {
            mListener.locationChanged();
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    public void scrollToKeepPinVisible() {
        PointF contentOffset = mScrollView.getContentOffset();
        float scale = mScrollView.getScale();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mPin.getLayoutParams();
        // Maps the pin's content rectangle into scroll-view coordinates as content * scale +
        // offset.
        float markerX = layoutParams.leftMargin * scale + contentOffset.x;
        float markerY = layoutParams.topMargin * scale + contentOffset.y;
        float markerRight = markerX + mPin.getWidth() * scale;
        float markerBottom = markerY + mPin.getHeight() * scale;
        // The offset is shifted just enough to bring the pin inside; the left and top edges win
        // over the right and bottom. With width 500, scale 2, left margin 300, offset -100 and pin
        // width 40, markerX is 500 and the right edge is 580, so the offset becomes -180.
        if (markerX < 0) {
            contentOffset.x -= markerX;
        } else if (markerRight > mScrollView.getWidth()) {
            contentOffset.x -= markerRight - mScrollView.getWidth();
        }
        if (markerY < 0) {
            contentOffset.y -= markerY;
        } else if (markerBottom > mScrollView.getHeight()) {
            contentOffset.y -= markerBottom - mScrollView.getHeight();
        }
        // The new offset is applied with animation enabled.
        mScrollView.setContentOffset(contentOffset, true);
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
