package app.util;

import android.content.Context;

/**
 * Converts density-independent pixels to the screen's pixels.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds half up, so 3 dp at density 1.5 gives 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
