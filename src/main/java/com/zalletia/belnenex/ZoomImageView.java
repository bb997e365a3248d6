package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A photo in the image remote's gallery that can be zoomed, panned and turned. At zoom 1 the photo
 * fits the view; the pan is the offset of the photo's centre from the view's centre.
 */
@SuppressLint("AppCompatCustomView")
public class ZoomImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private float zoom = 1;
	private float panX;
	private float panY;
	private int rotation;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new photo resets zoom and pan but keeps the rotation.
		zoom = 1;
		panX = panY = 0;
		update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	private float turnedWidth(Drawable d) {
		// At 90 or 270 degrees, negative ones too, width and height swap.
		return rotation % 180 == 0 ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
	}

	private float turnedHeight(Drawable d) {
		return rotation % 180 == 0 ? d.getIntrinsicHeight() : d.getIntrinsicWidth();
	}

	/** The scale at which the turned photo just fits the view. */
	private float fitScale() {
		Drawable d = getDrawable();
		// Before layout, or for a drawable with no size, the scale is 1.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
			return 1;
		}
		// A 4000×3000 photo in a 1080×1920 view: min(0.27, 0.64) = 0.27.
		return Math.min(getWidth() / turnedWidth(d), getHeight() / turnedHeight(d));
	}

	private void update() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float scale = fitScale() * zoom;
		// Centring the photo on the origin first makes the turn and scale happen about its centre.
		// The last step then moves it to the view's centre plus the pan.
		matrix.setTranslate(-d.getIntrinsicWidth() / 2f, -d.getIntrinsicHeight() / 2f);
		matrix.postRotate(rotation);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
		setImageMatrix(matrix);
	}

	/** The zoom: 1 when the photo fits the view. */
	public float getScale() {
		return zoom;
	}

	/** The photo's width on screen at zoom 1. */
	public float getImageWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : turnedWidth(d) * fitScale();
	}

	public float getImageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : turnedHeight(d) * fitScale();
	}

	public void translate(float dx, float dy) {
		panX += dx;
		panY += dy;
		update();
	}

	/** Zooms to the given zoom, keeping the point under the focus where it is. */
	public void scale(float scale, float focusX, float focusY) {
		// The photo's centre moves away from the focus by the zoom ratio. View width 1000, pan 0,
		// focus 700, zoom 1 to 2: centre 500 becomes 700 + (500 − 700) × 2 = 300, so panX = −200.
		float ratio = scale / zoom;
		float centreX = getWidth() / 2f + panX;
		float centreY = getHeight() / 2f + panY;
		panX = focusX + (centreX - focusX) * ratio - getWidth() / 2f;
		panY = focusY + (centreY - focusY) * ratio - getHeight() / 2f;
		zoom = scale;
		update();
	}

	/** Centres the photo where it is smaller than the view, and leaves no gap at an edge where it is larger. */
	public void fitToBounds(boolean horizontal, boolean vertical) {
		if (horizontal) {
			// Overhang is the shown width minus the view's. A 1500 px photo in a 1000 px view may
			// pan ±250.
			panX = bound(panX, getImageWidth() * zoom - getWidth());
		}
		if (vertical) {
			panY = bound(panY, getImageHeight() * zoom - getHeight());
		}
		update();
	}

	private static float bound(float pan, float overhang) {
		if (overhang <= 0) {
			return 0;
		}
		return Math.max(-overhang / 2, Math.min(overhang / 2, pan));
	}

	/** The pan as parts of the view's width and height, for the TV to pan its own picture alike. */
	public float[] getW() {
		// An unmeasured view gives 0 rather than dividing by zero.
		return new float[]{getWidth() == 0 ? 0 : panX / getWidth(), getHeight() == 0 ? 0 : panY / getHeight()};
	}

	/** Turns the photo further by the given degrees, clockwise, and fits it again. */
	public void rotate(int degrees) {
		// Java's % keeps the sign, so rotation stays between −360 and 360. Negative degrees turn
		// counter-clockwise. Zoom and pan reset.
		rotation = (rotation + degrees) % 360;
		zoom = 1;
		panX = panY = 0;
		update();
	}
}
