package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's LinearLayoutManager (Google's Maven only): a vertical list.
 */
public class LinearLayoutManager {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return VERTICAL;
    }
}
