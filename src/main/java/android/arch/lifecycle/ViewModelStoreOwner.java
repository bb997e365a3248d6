package android.arch.lifecycle;

/**
 * Single-method interface. Implementations expose their ViewModelStore.
 */
public interface ViewModelStoreOwner {
    /**
     * Returns the ViewModelStore that belongs to this owner.
     */
    ViewModelStore getViewModelStore();
}
