/*
 * Two pen-setting buttons for RemoteMainActivity: a colour swatch and, nested in it, a size
 * sample. Each reads one value from its styled attributes when built, draws that value, adds a
 * yellow outline while pressed or selected, and on release reports its id and value to the
 * activity's instance. A press also plays a click, and a cancel only clears the pressed state.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import app.res.ResourceIds;

import com.zalletia.belnenex.tvremote.RemoteMainActivity;

public class BackColorButton extends View
	{

	    private int color;
	    private Paint paint;

	    public BackColorButton(final Context context, final AttributeSet attrs)
	    {
	        super(context, attrs);
	        initAttributes(context, attrs);
	    }

	    /**
	     * Load attributes from the specified AttributeSet.
	     * @param context current context
	     * @param attrs attribute set to read
	     */
	    private void initAttributes(final Context context, final AttributeSet attrs)
	    {
	        setSoundEffectsEnabled(true);
	        paint = new Paint();
	        
	        // Index 0 of the attribute array holds the swatch colour; white is used when it is
	        // absent.
	        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.backColorButtonAttrs);

	        color = typedArray.getColor(0, Color.WHITE);

	        // The TypedArray is recycled once its value is read, as the platform requires.
	        typedArray.recycle();
	    }

	    @Override
	    protected void onDraw(final Canvas canvas)
	    {
	        canvas.drawColor(color);
	        // A 3-pixel stroke is centred on its path, so insetting the rectangle by half its
	        // width, 1.5, keeps the whole outline inside the view.
	        if (isPressed() || isSelected())
	        {
	        	paint.setStyle(Paint.Style.STROKE);
	        	paint.setStrokeWidth(3);
	        	paint.setColor(Color.YELLOW);
	            canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f, paint);
	        }
	    }

	    @Override
	    public boolean onTouchEvent(final MotionEvent event)
	    {
	        // Down and cancel only change the pressed look; up also selects this button's id as a
	        // colour setting (true) and applies the colour. Any other action, such as a move,
	        // returns false without a redraw.
	        switch (event.getAction())
	        {
	            case MotionEvent.ACTION_DOWN:
	                setPressed(true);
	                playSoundEffect(SoundEffectConstants.CLICK);
	                break;
	            case MotionEvent.ACTION_UP:
	                setPressed(false);
	                RemoteMainActivity.getInstance().selectPenSetting(getId(), true);
	                RemoteMainActivity.getInstance().setPenColor(color);
	                break;
	            case MotionEvent.ACTION_CANCEL:
	                setPressed(false);
	                break;
	            default:
	                return false;
	        }

	        // Redraw so the outline follows the new pressed state.
	        invalidate();
	        return true;
	    }



	    public static class BackSizeButton extends View
	    {
	        private int radius;
	        private Paint paint;

	        public BackSizeButton(final Context context, final AttributeSet attrs)
	        {
	            super(context, attrs);
	            initAttributes(context, attrs);
	        }

	        /**
	         * Load attributes from the specified AttributeSet.
	         * @param context current context
	         * @param attrs attribute set to read
	         */
	        public void initAttributes(final Context context, final AttributeSet attrs)
	        {
	            setSoundEffectsEnabled(true);
	            paint = new Paint();
	            paint.setColor(Color.BLACK);
	            paint.setAntiAlias(true);
	            final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.backSizeButtonAttrs);

	            // The dimension is truncated to whole pixels, e.g. 12.7 becomes 12, and that same
	            // integer is later sent as the pen size; 1 is used when the attribute is absent.
	            radius = (int) typedArray.getDimension(0, 1f);

	            typedArray.recycle();
	        }

	        @SuppressLint("DrawAllocation")
			@Override
	        protected void onDraw(final Canvas canvas)
	        {
	        	canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius , paint);
	            // A ring of radius plus 1.5 drawn with a 3-pixel stroke has its inner edge on the
	            // filled circle, so it surrounds the dot instead of covering it.
	            if (isPressed() || isSelected())
	            {
	            	Paint circPaint = new Paint();
	            	circPaint.setStyle(Paint.Style.STROKE);
	            	circPaint.setAntiAlias(true);
	            	circPaint.setStrokeWidth(3);
	            	circPaint.setColor(Color.YELLOW);
	                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + 1.5f, circPaint);
	            }
	        }

	        @Override
	        public boolean onTouchEvent(final MotionEvent event)
	        {
	            switch (event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN:
	                    setPressed(true);
	                    playSoundEffect(SoundEffectConstants.CLICK);
	                    break;
	                case MotionEvent.ACTION_UP:
	                    setPressed(false);
	                    // false marks this as a size setting, as against the colour buttons' true.
	                    RemoteMainActivity.getInstance().selectPenSetting(getId(), false);
		                RemoteMainActivity.getInstance().setPenSize(radius);

	                    break;
	                case MotionEvent.ACTION_CANCEL:
	                    setPressed(false);
	                    break;
	                default:
	                    return false;
	            }

	            invalidate();
	            return true;
	        }

	    }

	}
