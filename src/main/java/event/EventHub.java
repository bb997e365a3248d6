package event;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's event hub: screens register while they live. No event is posted through it.
 */
public class EventHub {
    private static final EventHub defaultHub = new EventHub();
    private final List<Object> subscribers = new ArrayList<Object>();

    public static EventHub getDefault() {
        return defaultHub;
    }

    public synchronized void register(Object subscriber) {
        // A subscriber is kept once, however often it registers, so a single unregister removes
        // it.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }
}
