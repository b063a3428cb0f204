/*
 * Captures one beacon photo for the slot given by the scene's imageNumber and stores it in the
 * shared install data. The camera preview starts once camera permission is held, either as the
 * screen appears or when the permission result arrives. On an emulator no camera is started, and a
 * bundled sample image is used as the captured photo. The capture button switches between taking
 * and retaking a photo, and continue is shown only after a photo has been stored.
 */
package com.briveto.manager.flows.common;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.BeaconPhoto;
import com.briveto.manager.ui.SWCameraView;
import com.briveto.manager.ui.UI;

public class CameraActivity extends AbstractInstallActivity {

    private static final int CAMERA_PERMISSION_REQUEST = 3;

    private int mImageNumber;
    private SWCameraView mCameraView;
    private ImageView mCaptureButton;

    /**
     * True once a capture has finished, so the next tap on the capture button means retake.
     */
    private boolean mDidCapture;


    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        mImageNumber = (int)getScene().getProperty("imageNumber");
        mCameraView = (SWCameraView)findViewById(R.id.cameraview);
        mCaptureButton = (ImageView)findViewById(R.id.capture_button);
        // The frame is 4:3 landscape while the preview texture is 3:4 portrait at the same width;
        // for example, a width of 720 gives a frame 540 high and a texture 960 high.
        int frameWidth = UI.fullScreenWidth(this, 20);
        int frameHeight = (int)Math.floor(frameWidth / (4.0/3.0));
        int textureWidth = frameWidth;
        int textureHeight = (int)Math.floor(textureWidth * (4.0/3.0));
        View cameraFrame = findViewById(R.id.swcamera_frame);
        cameraFrame.getLayoutParams().width = frameWidth;
        cameraFrame.getLayoutParams().height = frameHeight;
        View cameraTexture = findViewById(R.id.swcamera_texture);
        cameraTexture.getLayoutParams().width = textureWidth;
        cameraTexture.getLayoutParams().height = textureHeight;
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();
        // While permission is being requested, the camera is started from
        // onRequestPermissionsResult instead.
        boolean requestingPermission = requestPermissions();
        if (!requestingPermission && !BMManager.isEmulator()) {
            mCameraView.start();
        }
    }

    private boolean requestPermissions() {
        boolean requestingCamera = false;
        if (!BMManager.hasPermission(this, Manifest.permission.CAMERA)) {
            requestingCamera = true;
            BMManager.requestPermissions(this, CAMERA_PERMISSION_REQUEST, Manifest.permission.CAMERA);
        }
        return requestingCamera;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission is checked again here rather than read from grantResults; without it the
        // capture button is disabled.
        if (BMManager.hasPermission(this, Manifest.permission.CAMERA)) {
            if (!BMManager.isEmulator()) {
                mCameraView.start();
            }
        }
        else {
            // The camera was not granted permission.
            mCaptureButton.setEnabled(false);
        }
    }

    public void captureClicked(View v) {
        // A tap after a capture clears the selected state, hides continue and restarts the preview
        // for a retake; the stored photo is left in place.
        if (mDidCapture) {
            mCaptureButton.setSelected(false);
            mDidCapture = false;
            getContinueButton().setVisible(false,true);
            if (!BMManager.isEmulator()) {
                mCameraView.start();
            }
        }
        else if (mCameraView.canCapture() || BMManager.isEmulator()) {
            // The button is disabled and marked activated while the capture runs, so further taps
            // cannot start another capture.
            mCaptureButton.setActivated(true);
            mCaptureButton.setEnabled(false);
            mDidCapture = true;
            if (BMManager.isEmulator()) {
                Bitmap bitmap;
                // Image 1 uses the far sample and every other number uses the near sample.
                if (mImageNumber == 1)
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_far);
                else
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sample_near);
                captureCompletion(bitmap);
            }
            else {
                mCameraView.capture(new SWCameraView.CaptureCompletion() {
                    @Override
                    public void run(Bitmap bitmap) {
                        captureCompletion(bitmap);
                    }
                });
            }
        }
    }

    private void captureCompletion(Bitmap bitmap) {
        // The button is re-enabled and selected even when no bitmap came back, and mDidCapture is
        // still true, so the next tap takes the retake branch.
        mCaptureButton.setSelected(true);
        mCaptureButton.setActivated(false);
        mCaptureButton.setEnabled(true);
        // A null bitmap stores nothing and leaves continue hidden.
        if (bitmap != null) {
            BeaconPhoto photo = new BeaconPhoto(bitmap);
            BMManager.shared().getInstallData().getBeaconData().setPhotoNumber(photo, mImageNumber);
            getContinueButton().setVisible(true,true);
        }
    }

}
