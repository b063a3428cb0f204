/*
 * Shows a live camera preview in a texture view and takes one still JPEG, which is turned 90
 * degrees, cropped to the frame view's aspect ratio and handed to a callback as a bitmap. start
 * waits for the preview texture. textureAvailable then picks a capture size, prepares a JPEG
 * reader, opens the camera and starts a repeating preview in a session holding both the preview
 * and reader surfaces. capture sends one still request to the reader surface and closes the camera
 * once that request completes, while the reader's listener decodes the image and passes it on
 * through completeCapture. Capturing needs the session, so callers check canCapture first.
 */
package com.briveto.manager.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.briveto.manager.R;
import com.briveto.manager.support.RelativeLayoutView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings({"unused","WeakerAccess"})
public class SWCameraView extends RelativeLayoutView {

	private TextureView mPreviewView;
	private View mFrameView;

	private CameraDevice mCamera;
	private CameraCaptureSession mSession;
	// Surface of the JPEG reader; still requests target it, which the session allows only because
	// it was created with this surface.
	private Surface mRawCaptureSurface;
	// Callback for the current capture; set by capture and cleared after it has run once.
	private CaptureCompletion mCaptureCompletion;

	@SuppressWarnings({"UnusedAssignment", "UnusedParameters"})
	public SWCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void viewInflated(View view) {
		super.viewInflated(view);
		mFrameView = view.findViewById(R.id.swcamera_frame);
		mPreviewView = view.findViewById(R.id.swcamera_texture);
	}

	@SuppressWarnings({"SameParameterValue"})
	public void start() {
		if (mPreviewView.isAvailable()) {
			textureAvailable();
		} else {
			mPreviewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					textureAvailable();
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning false leaves releasing the surface texture to the caller rather
					// than to the texture view.
					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});
		}
	}

	private void textureAvailable() {
		int permissionResult = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
		try {
			// Without the camera permission nothing is opened, so canCapture stays false.
			if (permissionResult == PackageManager.PERMISSION_GRANTED) {
				CameraManager cameraManager = (CameraManager)getContext().getSystemService(Context.CAMERA_SERVICE);
				// The first listed camera is used; an empty list throws here and the outer catch
				// only logs it.
				String cameraId = cameraManager.getCameraIdList()[0];
				CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
				StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size[] sizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
				// Sorting by height ascending lets the loop below stop at the smallest match.
				Arrays.sort(sizes, new Comparator<Size>() {
					@Override
					public int compare(Size size1, Size size2) {
						return Integer.compare(size1.getHeight(), size2.getHeight());
					}
				});
				// smallest 4:3 size taller than 500 pixels
				Size captureSize = null;
				for (Size size: sizes) {
					if (size.getHeight() > 500) {
						// Exact comparison works for true 4:3 sizes because both divisions round
						// the same value 4/3: 800x600 matches, 1280x720 does not, and 640x480 was
						// already skipped for not being taller than 500.
						if ((double)size.getWidth()/(double)size.getHeight() == 4.0/3.0) {
							captureSize = size;
							break;
						}
					}
				}
				// With no such size the camera is never opened.
				if (captureSize == null) return;
				// The reader is made in the chosen size and holds at most two images.
				ImageReader imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
				imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
					@Override
					public void onImageAvailable(ImageReader reader) {
						// Copies the whole JPEG buffer out before closing the image and the
						// reader, so the bitmap work below no longer depends on them.
						Image image = reader.acquireLatestImage();
						ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
						byte[] bytes = new byte[byteBuffer.capacity()];
						byteBuffer.get(bytes);
						image.close();
						reader.close();
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
						Matrix matrix = new Matrix();
						// Rotating an 800x600 shot by 90 degrees gives a 600x800 bitmap.
						matrix.postRotate(90);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
						// crop to the aspect ratio of the frame view
						int frameWidth = mFrameView.getWidth();
						int frameHeight = mFrameView.getHeight();
						// The smaller scale factor keeps the crop inside the bitmap: a 600x800
						// bitmap and a 300x300 frame give min(2.0, 2.67) = 2.0, so the top-left
						// 600x600 region is kept.
						double ratio = Math.min((double)bitmap.getWidth()/(double)(frameWidth), (double)bitmap.getHeight()/(double)(frameHeight));
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)(frameWidth*ratio), (int)(frameHeight*ratio));
						completeCapture(bitmap);
					}
				}, null);
				Surface previewSurface = new Surface(mPreviewView.getSurfaceTexture());
				mRawCaptureSurface = imageReader.getSurface();
				try {
					cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
						@Override
						public void onOpened(CameraDevice camera) {
							mCamera = camera;
							try {
								// Both surfaces are registered now because a session's requests
								// may only target surfaces it was created with.
								List<Surface> surfaces = Arrays.asList(previewSurface, mRawCaptureSurface);
								mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
									@Override
									public void onConfigured(CameraCaptureSession session) {
										// Storing the session here is what makes canCapture return
										// true.
										mSession = session;
										try {
											// The repeating preview targets only the preview
											// surface, so the reader receives images only from
											// capture.
											CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
											builder.addTarget(previewSurface);
											mSession.setRepeatingRequest(builder.build(), new CameraCaptureSession.CaptureCallback() {
												@Override
												public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
												}
											}, null);
										} catch (Exception ex) {
											Log.d("TEST", "exception: ", ex);
										}
									}

									@Override
									public void onConfigureFailed(CameraCaptureSession session) {
									}
								}, null);
							} catch (Exception ex) {
								Log.d("TEST", "exception: ", ex);
							}
						}

						@Override
						public void onDisconnected(CameraDevice camera) {

						}

						@Override
						public void onError(CameraDevice camera, int error) {

						}
					}, null);
				} catch (Exception ex) {
					Log.d("TEST", "exception: ", ex);
				}
			}
		} catch (Exception ex) {
			Log.d("TEST", "exception: ", ex);
		}
	}

	// Closes the session before the camera and clears the fields, so canCapture reports false
	// afterwards; any exception is only logged.
	public void stop() {
		try {
			if (mSession != null) mSession.close();
			mSession = null;
			mCamera.close();
			mCamera = null;
			mRawCaptureSurface = null;
		} catch (Exception ex) {
			Log.d("TEST", "exception: ", ex);
		}
	}

	public boolean canCapture() {
		return mSession != null;
	}

	// Stores the completion first so the failure paths below can report null to it.
	public void capture(CaptureCompletion completion) {
		mCaptureCompletion = completion;
		try {
			CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mRawCaptureSurface);
			builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CameraMetadata.STATISTICS_LENS_SHADING_MAP_MODE_ON);
			mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					// Only the camera is shut down here; the bitmap reaches the caller through the
					// reader's listener.
					stop();
				}

				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
					completeCapture(null);
				}
			}, null);
		} catch (Exception ex) {
			completeCapture(null);
		}
	}

	// Does nothing when no completion is stored; the runnable given to UI.run calls the stored
	// completion and then clears it.
	private void completeCapture(final Bitmap bitmap) {
		if (mCaptureCompletion != null) {
			UI.run(new Runnable() {
				@Override
				public void run() {
					mCaptureCompletion.run(bitmap);
					mCaptureCompletion = null;
				}
			});
		}
	}

	public interface CaptureCompletion {
		void run(Bitmap bitmap);
	}
}
