package android.arch.lifecycle;

/**
 * Stand-in for the Android Architecture Components type of this name (Google's Maven only):
 * the members that this app's code calls.
 */
public abstract class Lifecycle {

    /**
     * Lacks ON_ANY, which the library's Event also holds.
     */
    public enum Event {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }
}
