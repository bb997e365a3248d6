package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for scanning, shows its preview in portrait and hands out preview frames.
 */
public class CameraManager {
	private final Context context;
	private Camera camera;
	private Point resolution;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void open(SurfaceHolder holder) throws IOException {
		// Camera.open() opens the first back-facing camera and returns null on a device without
		// one.
		Camera opened = Camera.open();
		if (opened == null) {
			throw new IOException("No camera");
		}
		// On any failure the camera is released and the field stays null, so isOpen() stays false.
		try {
			Camera.Parameters parameters = opened.getParameters();
			Camera.Size size = largestPreviewSize(parameters.getSupportedPreviewSizes(),
					parameters.getPreviewSize());
			parameters.setPreviewSize(size.width, size.height);
			opened.setParameters(parameters);
			resolution = new Point(size.width, size.height);
			// Turns only the shown preview to portrait; the frames keep the camera's landscape
			// layout.
			opened.setDisplayOrientation(90);
			opened.setPreviewDisplay(holder);
			opened.startPreview();
		} catch (IOException | RuntimeException e) {
			opened.release();
			throw e;
		}
		// Set only once the preview has started.
		camera = opened;
	}

	/** The largest preview size of at most 1280x720, for a sharp enough frame that decodes fast. */
	private static Camera.Size largestPreviewSize(List<Camera.Size> sizes, Camera.Size fallback) {
		// best starts at the current size. A supported size replaces it only if it fits within
		// 1280x720 (921,600 pixels) and has more pixels.
		Camera.Size best = fallback;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (size.width * size.height <= 1280 * 720
						&& (best == null || size.width * size.height > best.width * best.height)) {
					best = size;
				}
			}
		}
		return best;
	}

	/** The preview size, landscape as the camera gives it. */
	public synchronized Point getCameraResolution() {
		return resolution;
	}

	/** The next preview frame (NV21) goes to the callback. */
	public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
		if (camera != null) {
			// One-shot: the callback gets a single frame and must ask again for the next one.
			camera.setOneShotPreviewCallback(callback);
		}
	}

	public synchronized void close() {
		if (camera != null) {
			// The callback is cleared first, so no frame arrives after release.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
