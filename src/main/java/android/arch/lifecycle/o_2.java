package android.arch.lifecycle;

/**
 * Single-method interface. Implementations expose their ViewModelStore.
 */
public interface o_2 {
    ViewModelStore getViewModelStore();
}
