package android.arch.lifecycle;

/**
 * Stand-in for the Android Architecture Components type of this name (Google's Maven only):
 * it keeps the last lifecycle event that it was handed.
 */
public class LifecycleRegistry extends Lifecycle {
    private Event lastEvent;

    /**
     * Only stores the event; the library's registry also moves its state and notifies observers.
     */
    public void handleLifecycleEvent(Event event) {
        lastEvent = event;
    }
}
