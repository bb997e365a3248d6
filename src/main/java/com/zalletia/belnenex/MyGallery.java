/*
 * Extends Gallery so that a fling moves one item, a one-finger drag pans an enlarged ZoomImageView
 * until its edge reaches the gallery, a two-finger move scales it, and a long press asks for the
 * desktop. Touch code changes the local image and posts a message to an internal Handler, which
 * reports the scale, the pan, the scaling flag or the desktop request to the ScaleListener. The
 * public scrolling and scaling flags are read and reset by ImageControl to pause its slideshow.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import app.util.Logger;

@SuppressWarnings("deprecation")
public class MyGallery extends Gallery implements View.OnTouchListener {
	private float startDistance;
	private float originalScale;
	private ScaleListener scaleListener;
	private ZoomImageView currentImage;

	/**
	 * Boxed Booleans that the constructor sets to false before any use.
	 */
	public Boolean scrolling,scaling;
	
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrolling = scaling = false;
		setOnTouchListener(this);
	}

	private boolean isMovingRight(MotionEvent e1,MotionEvent e2){
		return e2.getX() > e1.getX();
	}
	
	public ScaleListener getScaleOrTranslateListener() {
		return scaleListener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		boolean isMovingRight = isMovingRight(e1, e2);
		// A fling becomes a single d-pad step, so a rightward swipe goes to the previous item.
		onKeyDown(isMovingRight ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		scrolling = true;
		View v = getSelectedView();
		if (v instanceof ZoomImageView) {
			currentImage = (ZoomImageView) v;
			float values[] = new float[9];
			currentImage.getImageMatrix().getValues(values);
			float imageWidth = currentImage.getScale()* currentImage.getImageWidth();
			float imageHeight = currentImage.getScale()* currentImage.getImageHeight();
			// Panning applies only when the scaled image is larger than the gallery in width or
			// height.
			if((int)imageWidth>getWidth() || (int)imageHeight>getHeight()){
				float left = values[2];
				float right = left+imageWidth;
				Rect rect = new Rect();
				currentImage.getGlobalVisibleRect(rect);
				// On a leftward drag the gallery scrolls instead when the image's left edge is
				// visible or its right edge falls short of the gallery; a rightward drag mirrors
				// this.
				if (distanceX > 0) {
					if (rect.left > 0 || right < getWidth()) {
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
				}
				else if(distanceX < 0){
					if (rect.right < getWidth() || left > 0) {
						super.onScroll(e1, e2, distanceX, distanceY);
						return false;
					}
				}
				else {
					// A purely vertical drag does nothing.
					return false;
				}
				currentImage.translate(-distanceX, -distanceY);
				handler.sendEmptyMessage(1);
				return false;
			}
		}
		super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		View v = getSelectedView();
		Message msg = new Message();
		if (v instanceof ZoomImageView) {
			currentImage = (ZoomImageView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A new gesture resets startDistance, so the first two-finger move only records
				// the base span.
				startDistance = 0;
				originalScale = currentImage.getScale();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
				float diffX = event.getX(0) - event.getX(1);
				float diffY = event.getY(0) - event.getY(1);
				scaling = true;
				handler.sendEmptyMessage(2);
				float value = (float) Math.sqrt(diffX * diffX + diffY * diffY);
				if (startDistance == 0) {
					startDistance = value;
				} else {
					// Fingers 100 px apart at first and 150 px now, with originalScale 1, give a
					// scale of 1.5.
					float scale = value / startDistance;
					Logger.debug("value== " + value + "  ,scale== " + scale+ " ,originalScale== " + originalScale + "value== " + value);
					if (scale != 1) {
						// getX(1)+diffX equals getX(0), so the first pointer is the pivot.
						currentImage.scale(originalScale * scale,event.getX(1) + diffX, event.getY(1) + diffY);
						msg.what = 0;
						msg.obj = (originalScale * scale);
						handler.sendMessage(msg);
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {	
		if(event.getAction()==MotionEvent.ACTION_UP){
			View v = getSelectedView();
			if (v instanceof ZoomImageView) {
				currentImage = (ZoomImageView) v;
				// On lift the image is fitted back to its bounds before Gallery handles the up
				// event.
				currentImage.fitToBounds(true, true);
			} 
		}
		return super.onTouchEvent(event);
	}
	
	
	public void setScaleOrTranslateListener(ScaleListener listener) {
		this.scaleListener = listener;
	}

	public interface ScaleListener{
		public void onTranslate(float scale,float dx,float dy); 
		public void onScale(float scale,float dx,float dy);      
		public void onDesktopRequested();
		public void onFlagChanged(Boolean scaling);
	}
	
	/**
	 * Posting through this handler puts listener calls after the current touch handling.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			float[] an;
			switch (msg.what) {
			case 0:
				if(scaleListener!=null){
					an = currentImage.getW();
					float scale = (Float)msg.obj;
					// The clamp to 0.8–8 applies only to the reported value; for example, 10 is
					// sent as 8.
					if(scale>8) scale = 8;
					if(scale<0.8f) scale = 0.8f;
					scaleListener.onScale(scale,an[0],an[1]);
				}
				break;
			case 1:
				if(scaleListener!=null){
					an = currentImage.getW();
					scaleListener.onTranslate(currentImage.getScale(),an[0],an[1]);
				}
				break;
			case 2:
				if(scaleListener!=null){
					scaleListener.onFlagChanged(scaling);
				}
				break;
			case 3:
				if(scaleListener!=null){
					scaleListener.onDesktopRequested();
				}
				break;
			default:
				break;
			}
		}
	};
	
}
