/*
 * Exposes the inner Drawable that a wrapper such as WrappedDrawable delegates to.
 */
package app.tint;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
    Drawable getDrawable();
}
