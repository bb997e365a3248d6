package util;

/**
 * A screen that something outside it may ask to close.
 */
public interface ActivityCallback {
    /**
     * Can come more than once, one call per broadcast that reports the Wi-Fi lost.
     */
    void onFinishRequested();
}
