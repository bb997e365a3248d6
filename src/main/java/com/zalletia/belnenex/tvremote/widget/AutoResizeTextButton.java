package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A button whose text shrinks, down to a minimum size, until it fits on one line.
 */
public class AutoResizeTextButton extends Button {
    private final float maxTextSize;
    private float minTextSize;

    public AutoResizeTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size given in the layout is the largest. The minimum starts equal to it, so nothing
        // shrinks until setMinTextSize is called.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    /** The smallest size, in scaled pixels. */
    public void setMinTextSize(float minTextSize) {
        // Stored in pixels, the unit that getTextSize and measureText use.
        this.minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
    }

    public void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // The width is 0 before layout; onSizeChanged calls this again once the size is known.
        if (width <= 0 || getText() == null) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        paint.setTextSize(size);
        // The size goes down 1 px at a time and never below the minimum. For example, 40 px text
        // that is 300 px wide in a 250 px button shrinks until it fits or reaches the minimum.
        while (size > minTextSize && paint.measureText(text) > width) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The superclass constructor calls this before maxTextSize is set, while it is still 0.
        if (maxTextSize > 0) {
            resizeText();
        }
    }
}
