package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.res.ResourceIds;

/**
 * Helper view that draws a nine-patch highlight frame.
 * 
 */
public final class HighlightView extends View
{   
    /** Image to draw for the highlight */
    private final NinePatchDrawable highlightDrawable;

    /** Bounds the highlight is drawn in */
    private Rect drawBounds = new Rect();

    /** The rectangle of the location to highlight */
    private Rect highlightRect = null;
    
    /** The stored padding from the image */
    private final Rect padding;
        
    public HighlightView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public HighlightView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.highlightViewAttrs);
        highlightDrawable = (NinePatchDrawable) typedArray.getDrawable(0);
        padding = new Rect();

        // The nine-patch padding is required; a drawable without padding fails construction.
        if (!highlightDrawable.getPadding(padding))
        {
            throw new IllegalStateException("Highlight drawable has to have padding");
        }
        
        typedArray.recycle();
    }
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        // highlightRect is never set here, so nothing is drawn unless it is assigned elsewhere.
        if (highlightRect != null)
        {
            Rect visibleRect = new Rect();
            
            // test for viewability
            if (getGlobalVisibleRect(visibleRect))
            {
                highlightDrawable.setBounds(drawBounds);
                highlightDrawable.draw(canvas);
            }
        }
    }

}
