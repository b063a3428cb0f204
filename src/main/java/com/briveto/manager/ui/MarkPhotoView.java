/*
 * Lets the user place and size a square marker on a photo in three ways: drag the marker, tap the
 * photo to move its centre there, or pinch to resize it around a fixed centre. The marker's
 * position and size live only in its MarginLayoutParams (left and top margins plus width, all in
 * pixels of the image view's parent). setMarker(ImageMarker) and getMarker convert between that
 * form and the photo's own marker form through BMManager, using the image view's current size and
 * the display density. Changes made by the user notify the MarkerListener, while programmatic
 * placement does not.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briveto.Config;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.support.FrameLayoutView;

//----------------------------------------------------------------------------------------------------------------------

public class MarkPhotoView extends FrameLayoutView {
    //------------------------------------------------------------------------------------------------------------------
    // Declarations
    //------------------------------------------------------------------------------------------------------------------

    public interface MarkerListener {
        /**
         * Called after each drag, tap or pinch step that repositions or resizes the marker, but
         * not after setPhoto or setMarker(ImageMarker).
         */
        void markerChanged();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private ImageView mImageView;
    private View mMarker;

    private MarkerListener mListener;

    /**
     * Set when a pinch begins and cleared at the next ACTION_UP, so lifting the fingers after a
     * pinch is not also treated as a tap.
     */
    private boolean mScaleStarted;
    /**
     * The marker centre captured at pinch start; it is kept fixed so resizing grows or shrinks
     * around that point.
     */
    private double mCenterX;
    private double mCenterY;

    //------------------------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------------------------

    public MarkPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void viewInflated(View view) {
        super.viewInflated(view);
        mImageView = (ImageView)findViewById(R.id.markphoto_imageview);
        mMarker = findViewById(R.id.markphoto_marker);

        mMarker.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Event coordinates are relative to the marker, so adding the marker's
                    // position turns them into parent coordinates, and the marker's centre follows
                    // the finger.
                    onDragMarker(event.getX() + mMarker.getX(), event.getY() + mMarker.getY());
                }
                // Every marker event is consumed, so drags on the marker never reach the photo's
                // touch listener.
                return true;
            }
        });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                scaleStarted();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                scaleChanged(scaleGestureDetector.getScaleFactor());
                return true;
            }
        });

        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any ACTION_UP without a pinch counts as a tap, which moves the marker centre to
                // that point. After a pinch, the flag is cleared and the up event still goes to
                // the scale detector.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mScaleStarted) {
                        onTapPhoto(event.getX(), event.getY());
                        return true;
                    } else {
                        mScaleStarted = false;
                    }
                }

                return scaleDetector.onTouchEvent(event);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------------------------

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    //------------------------------------------------------------------------------------------------------------------

    public void setPhoto(BeaconPhoto photo) {
        // A null photo, image or marker is skipped, leaving whatever is already shown.
        if (photo != null) {
            if (photo.getImage() != null) {
                setImage(photo.getImage());
            }

            if (photo.getMarker() != null) {
                setMarker(photo.getMarker());
            }
        }
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    //------------------------------------------------------------------------------------------------------------------

    public void setMarker(Config.ImageMarker marker) {
        // Uses the image view's current size, so the view must already be laid out; before layout
        // both sides are 0.
        Size uiSize = new Size(mImageView.getWidth(), mImageView.getHeight());
        float density = UI.displayDensity(getContext());
        Config.ImageMarker uiMarker = BMManager.convertPhotoMarkerToUIWithSize(marker, uiSize, density);
        // The marker size is the diameter, which is twice the converted radius. notifyListener is
        // false because this placement does not come from the user.
        setMarker(uiMarker.x, uiMarker.y, uiMarker.radius + uiMarker.radius, false);
    }

    public Config.ImageMarker getMarker() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mMarker.getLayoutParams();
        // Reads the layout width rather than the measured width, so a size set just before
        // reflects correctly even before the next layout pass. For example, width 80 and margins
        // (10, 20) give radius 40 and centre (50, 60).
        double markerSize = layoutParams.width;
        double radius = markerSize / 2.0;
        double centerX = layoutParams.leftMargin + radius;
        double centerY = layoutParams.topMargin + radius;
        Size uiSize = new Size(mImageView.getWidth(), mImageView.getHeight());
        Config.ImageMarker uiMarker = new Config.ImageMarker(centerX, centerY, radius);
        float density = UI.displayDensity(getContext());
        return BMManager.convertPhotoMarkerToConsoleWithSize(uiMarker, uiSize, density);
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled state is passed on to the marker and the image view so they match this
        // container.
        mMarker.setEnabled(enabled);
        mImageView.setEnabled(enabled);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Private
    //------------------------------------------------------------------------------------------------------------------

    private void scaleStarted() {
        ViewGroup.MarginLayoutParams markerLayout = (ViewGroup.MarginLayoutParams)mMarker.getLayoutParams();

        // Uses the measured width of the marker, while getMarker reads the layout-params width.
        double markerSize = mMarker.getWidth();
        double radius = markerSize / 2.0;
        mCenterX = markerLayout.leftMargin + radius;
        mCenterY = markerLayout.topMargin + radius;

        mScaleStarted = true;
    }

    private void scaleChanged(double factor) {
        int imageW = mImageView.getWidth();
        int imageH = mImageView.getHeight();

        double size = Math.min(imageW, imageH);
        // Minimum marker size is 20 dp rounded to whole pixels; at density 2 that is 40 px.
        int min = (int)(20.0f * UI.displayDensity(getContext()) + 0.5f);
        // The new size is the current width times the detector's factor, capped at the image's
        // shorter side and never below the minimum. For a 600x400 image and width 100, a factor of
        // 1.5 gives 150, and a factor of 5 gives 500, which is capped at 400.
        double markerSize = Math.max(min, Math.min(mMarker.getWidth() * factor, size));

        // Re-centres on the point captured at pinch start, although clamping near an edge can
        // still shift the actual centre.
        setMarker(mCenterX, mCenterY, markerSize, true);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void onTapPhoto(double x, double y) {
        // A tap reuses the drag path, moving the centre to the tap point at the current size.
        onDragMarker(x, y);
    }

    private void onDragMarker(double centerX, double centerY) {
        setMarker(centerX, centerY, mMarker.getWidth(), true);
    }

    private void setMarker(double centerX, double centerY, double markerSize, boolean notifyListener) {
        double radius = markerSize / 2.0;
        // Converts the centre into a top-left corner, then clamps it so the whole marker stays
        // inside the image. In a 600-wide image with size 100, centre x 20 gives x1 = -30, which
        // is clamped to 0, and centre x 580 gives 530, which is clamped to 500.
        double x1 = centerX - radius;
        double y1 = centerY - radius;

        int imageW = mImageView.getWidth();
        int imageH = mImageView.getHeight();

        // When the marker is wider than the image, the min yields a negative value and the max
        // pins it to 0.
        x1 = Math.max(0, Math.min(x1, imageW - markerSize));
        y1 = Math.max(0, Math.min(y1, imageH - markerSize));

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mMarker.getLayoutParams();
        // The casts truncate fractional pixels toward zero.
        layoutParams.leftMargin = (int)x1;
        layoutParams.topMargin = (int)y1;
        layoutParams.width = (int)markerSize;
        layoutParams.height = (int)markerSize;
        mMarker.setLayoutParams(layoutParams);

        if (notifyListener && mListener != null) {
            mListener.markerChanged();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
}

//----------------------------------------------------------------------------------------------------------------------
