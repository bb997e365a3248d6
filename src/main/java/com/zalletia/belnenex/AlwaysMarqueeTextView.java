/*
 * A TextView that always reports itself as focused, so marquee scrolling runs without real focus.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView
{
    public AlwaysMarqueeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public boolean isFocused()
    {
        return true;
    }
}
