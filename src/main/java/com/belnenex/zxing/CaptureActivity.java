/*
 * Shows a camera preview with a moving scan line and decodes barcodes and QR codes inside a crop
 * frame, returning the text to the caller. onResume builds a fresh CameraManager; once the
 * SurfaceView surface exists, initCamera opens the camera, creates the CaptureHandler and maps the
 * crop view into camera pixels. onPause stops the handler and closes the session and camera.
 * hasSurface records whether the surface is alive across these callbacks.
 */
package com.belnenex.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnenex.benq.remote.R;
import com.google.zxing.Result;

import java.io.IOException;
import java.lang.reflect.Field;

import camera.CameraManager;

import capture.CaptureHandler;
import capture.InactivityTimer;
import capture.ScanSession;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private SurfaceView surfaceView = null;
	private RelativeLayout cropView = null;
	private RelativeLayout containerView = null;
	private ImageView scanLine;
	/**
	 * Crop area in camera-resolution pixels, set by initCrop; null until the camera has opened.
	 */
	private Rect cropRect = null;
	private CameraManager cameraManager;
	private CaptureHandler handler;
	private boolean hasSurface = false;
	private InactivityTimer inactivityTimer;
	private ScanSession scanSession;

	private static final String TAG = CaptureActivity.class.getSimpleName();

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Rect getCropRect() {
		return cropRect;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * 当SurfaceCreated时，开启摄像头跟解码线程
	 * 
	 * @param holder
	 */
	private void initCamera(SurfaceHolder holder) {
		if (holder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A late surface callback while the camera is already open is ignored.
		if (cameraManager.isOpen()) {
			Log.w(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.open(holder);
			// onResume nulls handler, so each resume gets a new CaptureHandler for its new camera.
			if (handler == null) {
				handler = new CaptureHandler(this, cameraManager,
						CaptureHandler.BARCODE_MODE | CaptureHandler.QRCODE_MODE);
			}
			// Must follow open because it needs the camera resolution.
			initCrop();
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			showErrorDialog();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			showErrorDialog();
		}
	}

	/**
	 * Both buttons only dismiss the dialog; the activity stays open without a camera.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setMessage(getString(R.string.unable_to_open_camera));
		alert.setTitle(getString(R.string.error));
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
					}
				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface,
							int i) {
						dialogInterface.dismiss();
					}
				});
		alert.show();
	}

	/**
	 * Reads the internal status_bar_height dimension by reflection; any failure yields 0.
	 */
	private int getStatusBarHeight() {
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int resId = Integer.parseInt(field.get(obj).toString());
			return getResources().getDimensionPixelSize(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Scales the crop view from container pixels to camera pixels. Example: camera 1920x1080 gives
	 * cameraWidth 1080 and cameraHeight 1920; with a 720x1280 container and a 400x400 crop at
	 * (160, 400), the result is x 240, y 600, width 600, height 600. Multiplying before dividing
	 * keeps integer precision.
	 */
	private void initCrop() {
		int cameraWidth = cameraManager.getCameraResolution().y;
		int cameraHeight = cameraManager.getCameraResolution().x;

		int[] location = new int[2];
		cropView.getLocationInWindow(location);

		int cropLeft = location[0];
		// getLocationInWindow counts from the window top, so the status bar height is subtracted.
		int cropTop = location[1] - getStatusBarHeight();

		int cropWidth = cropView.getWidth();
		int cropHeight = cropView.getHeight();

		int containerWidth = containerView.getWidth();
		int containerHeight = containerView.getHeight();

		int x = cropLeft * cameraWidth / containerWidth;
		int y = cropTop * cameraHeight / containerHeight;

		int width = cropWidth * cameraWidth / containerWidth;
		int height = cropHeight * cameraHeight / containerHeight;

		cropRect = new Rect(x, y, width + x, height + y);
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Window window = getWindow();
		// Keeps the screen on while scanning.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_scan_qr);

		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		containerView = (RelativeLayout) findViewById(R.id.capture_container);
		cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);

		inactivityTimer = new InactivityTimer(this);
		scanSession = new ScanSession(this);

		// Moves the scan line from the top to 90% of the parent's height over 4.5 seconds,
		// restarting forever.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		animation.setDuration(4500);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new manager is built on each resume because onPause closes the old one.
		cameraManager = new CameraManager(getApplication());

		handler = null;

		// If the surface survived the pause the camera opens now; otherwise surfaceCreated opens
		// it.
		if (hasSurface) {
			initCamera(surfaceView.getHolder());
		} else {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
		}

		inactivityTimer.onResume();
	}

	@Override
	protected void onPause() {
		// The handler is stopped before the camera closes.
		if (handler != null) {
			handler.stop();
			handler = null;
		}
		inactivityTimer.onPause();
		scanSession.close();
		cameraManager.close();
		// The callback stays registered while the surface is alive so that surfaceDestroyed can
		// still clear hasSurface.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against opening the camera twice for the same surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * 成功扫描到二维码后，关闭扫描界面并且将二维码数据返回给调用处处理
	 * @param result
	 * @param bundle
	 */
	public void returnResult(Result result, Bundle bundle) {
		// bundle and cropRect must be non-null; the crop size in camera pixels is returned with
		// the decoded text.
		inactivityTimer.onActivity();
		scanSession.onScanned();
		Intent resultIntent = new Intent();
		bundle.putInt("width", cropRect.width());
		bundle.putInt("height", cropRect.height());
		bundle.putString("result", result.getText());
		resultIntent.putExtras(bundle);
		this.setResult(RESULT_OK, resultIntent);
		CaptureActivity.this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button acts like back; every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
		}
		return true;
	}

}
