package android.arch.lifecycle;

/**
 * Stand-in for the Android Architecture Components type of this name (Google's Maven only);
 * nothing in this app calls a member of it.
 */
public class ViewModelStore {
}
