/*
 * GridView that tells a listener when a finger is lifted over empty space rather than over a cell.
 * With no listener set, every touch goes to the normal GridView handling.
 */
package com.zalletia.ecloudbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class extendGridview extends GridView {
	private BlankTouchListener blankListener;
	public extendGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		if(blankListener != null) {
			if(!isEnabled()) {
				// With a listener set, a disabled grid reports whether it is clickable or
				// long-clickable without passing the event on.
				return isClickable() || isLongClickable();
			}
			
			switch(ev.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				int position = pointToPosition((int)ev.getX(), (int)ev.getY());
				// The point hits no cell: the listener result is returned and the default handling
				// is skipped.
				if(position == INVALID_POSITION) {
					return blankListener.onBlankTouch();
				}
				break;
			}
			 
		}
		return super.onTouchEvent(ev);
	}
	
	public void setOnTouchBlankPositionListener(BlankTouchListener listener) {
		blankListener = listener;
	}
	
	public interface BlankTouchListener { 
		public boolean onBlankTouch();  
	}
}
