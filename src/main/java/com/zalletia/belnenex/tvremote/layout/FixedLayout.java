package com.zalletia.belnenex.tvremote.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The remote's panel holder: a RelativeLayout that the screen shows and hides as a whole.
 */
public class FixedLayout extends RelativeLayout {

    /**
     * Inflating the layout from XML calls this constructor.
     */
    public FixedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
