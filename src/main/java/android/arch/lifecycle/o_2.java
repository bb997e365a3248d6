package android.arch.lifecycle;

/**
 * Single-method interface. Implementations expose their n_2 through c().
 */
public interface o_2 {
    n_2 c();
}
