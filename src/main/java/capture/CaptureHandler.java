package capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belnenex.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import camera.CameraManager;

/**
 * Decodes preview frames on a thread of its own until one holds a code, then hands the result to
 * the activity. Mode 256 reads one-dimensional barcodes, 512 QR codes and 768 both.
 */
public class CaptureHandler extends Handler implements Camera.PreviewCallback {
	public static final int BARCODE_MODE = 256;
	public static final int QRCODE_MODE = 512;

	private static final int DECODED = 1;

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;
	private volatile boolean running = true;

	public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int mode) {
		// Results are handled on the main thread, while decoding runs on decodeThread.
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		// Mode bits: 768 = 256 | 512 sets both lists.
		if ((mode & BARCODE_MODE) != 0) {
			formats.add(BarcodeFormat.EAN_13);
			formats.add(BarcodeFormat.EAN_8);
			formats.add(BarcodeFormat.UPC_A);
			formats.add(BarcodeFormat.UPC_E);
			formats.add(BarcodeFormat.CODE_39);
			formats.add(BarcodeFormat.CODE_128);
			formats.add(BarcodeFormat.ITF);
		}
		if ((mode & QRCODE_MODE) != 0) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader.setHints(hints);
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		// Asks for the first frame. Each failed decode asks for the next, so only one frame is in
		// flight.
		cameraManager.requestPreviewFrame(this);
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		final Point size = cameraManager.getCameraResolution();
		// A frame is dropped after stop() or while the size isn't known yet.
		if (!running || data == null || size == null) {
			return;
		}
		// Decoding moves off the camera's callback thread.
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				decode(data, size.x, size.y);
			}
		});
	}

	/** The frame is turned upright (the preview shows in portrait), then the crop area is read. */
	private void decode(byte[] data, int width, int height) {
		// Only the luminance bytes (the first width × height of NV21) are kept, turned 90°
		// clockwise. Pixel (x, y) goes to row x, column height−1−y, so for 1280x720, (0,0) lands
		// at index 719.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - y - 1] = data[x + y * width];
			}
		}
		Rect crop = activity.getCropRect();
		// The upright image is height wide and width tall, so the crop is checked against those. A
		// crop that is missing, empty or outside reads the whole image.
		if (crop == null || crop.left < 0 || crop.top < 0 || crop.right > height || crop.bottom > width
				|| crop.isEmpty()) {
			crop = new Rect(0, 0, height, width);
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
				crop.left, crop.top, crop.width(), crop.height(), false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame.
		} finally {
			// The reader is reset after every attempt, so nothing from one frame carries into the
			// next.
			reader.reset();
		}
		if (result != null) {
			// No new frame is requested after a result, so decoding stops here.
			obtainMessage(DECODED, result).sendToTarget();
		} else if (running) {
			cameraManager.requestPreviewFrame(this);
		}
	}

	@Override
	public void handleMessage(Message message) {
		// running is cleared first, so a second queued result is not returned.
		if (message.what == DECODED && running) {
			running = false;
			activity.returnResult((Result) message.obj, new Bundle());
		}
	}

	public void stop() {
		running = false;
		// quit() drops frames still queued for decoding, and removeMessages drops a result not yet
		// handled.
		decodeThread.quit();
		removeMessages(DECODED);
	}
}
