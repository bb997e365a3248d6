package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * A key drawn from an image with its word (the layout's android:text) under the image, so that a
 * key whose art is a plain placeholder still says what it does. The word hides and shows with the
 * key.
 */
public class LabelledImageButton extends ImageButton {
    private final String label;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        label = a.getString(0);
        a.recycle();
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The word is 10 sp, so it follows the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
        paint.setShadowLayer(2, 0, 0, Color.BLACK);
        // The bottom padding grows by one line of text, so the image sits above the word. A key
        // with no text keeps its padding.
        if (label != null) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                    getPaddingBottom() + (int) Math.ceil(paint.getFontSpacing()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label == null) {
            return;
        }
        float width = paint.measureText(label);
        canvas.save();
        // A word wider than the key is squeezed sideways about the centre. For example, 120 px of
        // text on an 80 px key scales x by 2/3.
        if (width > getWidth()) {
            canvas.scale(getWidth() / width, 1, getWidth() / 2f, 0);
        }
        // The baseline is placed so that descenders end 1 px above the bottom edge.
        canvas.drawText(label, getWidth() / 2f, getHeight() - paint.descent() - 1, paint);
        canvas.restore();
    }
}
