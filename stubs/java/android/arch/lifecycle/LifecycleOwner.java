package android.arch.lifecycle;

/**
 * Stand-in for the Android Architecture Components type of this name (Google's Maven only).
 */
public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
