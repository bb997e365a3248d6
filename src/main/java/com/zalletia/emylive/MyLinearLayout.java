/*
 * Lays out its children only on the first layout pass; every later onLayout call is ignored, so
 * children keep the positions they got then.
 */
package com.zalletia.emylive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout
{
    private boolean skipFirst = true;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (skipFirst)
            super.onLayout(changed, l, t, r, b);
        skipFirst = false;
    }
}
