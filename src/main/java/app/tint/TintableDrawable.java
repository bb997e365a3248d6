package app.tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * A drawable that takes a tint.
 */
public interface TintableDrawable {
    /**
     * Sets one color for all states; setTintList gives one per state.
     */
    void setTint(int tint);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode tintMode);
}
