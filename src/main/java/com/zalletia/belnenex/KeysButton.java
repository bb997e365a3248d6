/*
 * Turns touches on a round pad image into key ids: 5 for the centre circle, 1 to 4 for the ring's
 * four wedges split by its two diagonals, and 0 outside. The pad is treated as square, centred at
 * width/2 on both axes, with radii scaled in onMeasure. The image level shows the pressed key, and
 * a KeyListener hears the press on down and the release on up.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class KeysButton extends ImageView {

	/**
	 * Design defaults, replaced by onMeasure.
	 */
	private int width=427;
	private int innerRadius=53;
	private int outerRadius=213;
	private Long downTime;
	private int pressedKey=0;
	private KeyListener listener;
	private long upTime;

	public KeysButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
	
	/**
	 * Also true inside the centre circle, so onTouchEvent tests the inner circle first.
	 */
	private boolean isInOuterRing(float x,float y){
		float distanceX = Math.abs(x-width/2);
		float distanceY = Math.abs(y-width/2);
		double distance = Math.sqrt(distanceX*distanceX+distanceY*distanceY);
		if(distance<=outerRadius)
			return true;
		else
			return false;
	}
	
	private boolean isInInnerCircle(float x,float y){
		float distanceX = Math.abs(x-width/2);
		float distanceY = Math.abs(y-width/2);
		double distance = Math.sqrt(distanceX*distanceX+distanceY*distanceY);
		if(distance<=innerRadius)
			return true;
		else
			return false;
	}
	
	// 点在反对角线 x+y=width 的左上侧(含线上)时返回true
	private boolean isBelowDiagonal(float x,float y){
		return x+y<=width;
	}
	
	// 点在对角线 x=y 的右上侧(含线上)时返回true
	private boolean isAboveDiagonal(float x,float y){
		return x>=y;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		// Keeps the 53:213 ratio of a 427-wide design; width 854 gives radii 106 and 426.
		innerRadius = width*53/427;
		outerRadius = width*213/427;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// 0表示未按下任何键，5为中心键，1~4为四个方向键
		int keyId = 0;
		if(isInInnerCircle(x, y)){
			keyId = 5;
		}else if(isInOuterRing(x, y)){
			boolean isBelowDiagonal = isBelowDiagonal(x, y);
			boolean isAboveDiagonal = isAboveDiagonal(x, y);
			// With width 427, a touch at (213,20) passes both tests for key 1 (top), (20,213) only
			// the first for key 3, and (400,213) only the second for key 4; all other ring points
			// give key 2.
			if(isBelowDiagonal && isAboveDiagonal){
				keyId = 1;
			}else if (isBelowDiagonal) {
				keyId = 3;
			}else if(isAboveDiagonal){
				keyId = 4;
			}else{
				keyId = 2;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedKey = keyId;
			setImageLevel(keyId);
			downTime=event.getDownTime();
			if(listener!=null && pressedKey!=0){
				listener.onKeyPressed(pressedKey);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding onto another key cancels the press, and because pressedKey becomes 0, no
			// release is reported.
			if(pressedKey!=keyId){
				setImageLevel(0);
				pressedKey = 0;
			}
			break;
		case MotionEvent.ACTION_UP:
			setImageLevel(0);
			upTime = event.getEventTime();
			if(listener!=null && pressedKey!=0){				
				listener.onKeyReleased(pressedKey);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setImageLevel(0);
			break;
		default:
			break;
		}
		// Consumes every event so that move and up events keep arriving after down.
		return true;
	}
	
	public void setButtonClickListener(KeyListener listener){
		this.listener=listener;
	}

	public interface KeyListener{
		public void onKeyReleased(int keyID);
		public void onKeyPressed(int keyID);
	}

}
