package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stand-in for the support library's GestureDetectorCompat, which support-v4 r7 does not hold: it
 * hands the events to the platform's GestureDetector.
 */
public class GestureDetectorCompat {
    private final GestureDetector detector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public void setIsLongpressEnabled(boolean enabled) {
        detector.setIsLongpressEnabled(enabled);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
