/*
 * Wraps another Drawable and forwards drawing, size, state, level, bounds and callbacks to it,
 * while applying a tint as a color filter. The tint list and mode are kept in a TintState that
 * getConstantState hands out, and a copy rebuilds its inner drawable from the saved constant
 * state. updateTintFilter recomputes the filter when the state set, tint list or mode changes, and
 * skips the work when the resolved color and mode are unchanged. Subclasses decide whether tinting
 * applies and which TintState to create. mutate gives the wrapper and the inner drawable their own
 * state.
 */
package app.tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

class WrappedDrawable extends Drawable implements Drawable.Callback, DrawableHolder, TintableDrawable {

    static final Mode DEFAULT_TINT_MODE = Mode.SRC_IN;

    /**
     * The copy constructor takes over all fields from a non-null source, so a new state starts
     * with the same tint and inner constant state.
     */
    protected abstract static class TintState extends ConstantState {
        int changingConfigurations;
        ConstantState constantState;
        ColorStateList tintList = null;
        Mode tintMode = DEFAULT_TINT_MODE;

        TintState(final TintState source, final Resources res) {
            if (source != null) {
                changingConfigurations = source.changingConfigurations;
                constantState = source.constantState;
                tintList = source.tintList;
                tintMode = source.tintMode;
            }
        }

        boolean hasConstantState() {
            return constantState != null;
        }

        @Override
        public int getChangingConfigurations() {
            // ORs the recorded configurations with those of the inner constant state, so
            // configurations relevant to either are reported.
            return changingConfigurations
                    | (constantState != null ? constantState.getChangingConfigurations() : 0);
        }

        @Override
        public Drawable newDrawable() {
            return newDrawable(null);
        }

        @Override
        public abstract Drawable newDrawable(Resources res);
    }

    Drawable drawable;
    TintState state;

    private int tintColor;
    private Mode tintMode;
    private boolean mutated;
    private boolean hasTint;

    /**
     * createState must run before setDrawable, because setDrawable stores the inner drawable's
     * constant state into state.
     */
    WrappedDrawable(final Drawable drawable) {
        state = createState();
        setDrawable(drawable);
    }

    WrappedDrawable(final TintState state, final Resources resources) {
        this.state = state;
        initFromState(resources);
    }

    /**
     * Builds a fresh inner drawable from the saved constant state. Without one, drawable stays
     * unset.
     */
    private void initFromState(final Resources resources) {
        if (state != null && state.constantState != null) {
            setDrawable(state.constantState.newDrawable(resources));
        }
    }

    /**
     * Returns true only when a new filter was applied. Inside, state is the view state set and the
     * TintState is this.state. For example, with a list whose pressed color differs from its
     * default, moving to a pressed state set picks that color and applies a filter. Repeating the
     * same set finds color and mode unchanged and returns false.
     */
    private boolean updateTintFilter(final int[] state) {
        if (!isTintable()) {
            return false;
        }
        final ColorStateList tintList = this.state.tintList;
        final Mode tintMode = this.state.tintMode;
        if (tintList == null || tintMode == null) {
            hasTint = false;
            clearColorFilter();
            return false;
        }
        final int tintColor = tintList.getColorForState(state, tintList.getDefaultColor());
        // hasTint forces the first application even when the cached tintColor happens to equal the
        // resolved color.
        if (!hasTint || tintColor != this.tintColor || tintMode != this.tintMode) {
            // Drawable's color-and-mode overload ends in the overridden
            // setColorFilter(ColorFilter), so the filter lands on the inner drawable.
            setColorFilter(tintColor, tintMode);
            this.tintColor = tintColor;
            this.tintMode = tintMode;
            hasTint = true;
            return true;
        }
        return false;
    }

    @Override
    public final Drawable getDrawable() {
        return drawable;
    }

    // Expected to be supplied by subclasses.
    protected boolean isTintable() {
        throw null;
    }

    // Expected to be supplied by subclasses.
    TintState createState() {
        throw null;
    }

    /**
     * Detaches the old inner drawable's callback so it stops invalidating this wrapper. It then
     * copies the new one's visibility, state, level and bounds onto the wrapper, and setState here
     * also applies the tint for that state. Storing the constant state is what lets
     * getConstantState return something.
     */
    public final void setDrawable(final Drawable drawable) {
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            setVisible(drawable.isVisible(), true);
            setState(drawable.getState());
            setLevel(drawable.getLevel());
            setBounds(drawable.getBounds());
            if (state != null) {
                state.constantState = drawable.getConstantState();
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations()
                | (state != null ? state.getChangingConfigurations() : 0)
                | drawable.getChangingConfigurations();
    }

    @Override
    public ConstantState getConstantState() {
        if ((state != null) && state.hasConstantState()) {
            // Refreshes the recorded configurations before handing out the state, so copies report
            // the current set.
            state.changingConfigurations = getChangingConfigurations();
            return state;
        }
        // Null means the wrapper cannot be copied, which happens when the inner drawable gave no
        // constant state.
        return null;
    }

    @Override
    public Drawable getCurrent() {
        return drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return drawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return drawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public boolean getPadding(final Rect padding) {
        return drawable.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return drawable.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return drawable.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(final Drawable who) {
        invalidateSelf();
    }

    @Override
    public boolean isAutoMirrored() {
        return drawable.isAutoMirrored();
    }

    @Override
    public boolean isStateful() {
        // Reports stateful when the tint varies by state or the inner drawable does. This keeps
        // setState calls, and with them the tint updates, coming.
        final ColorStateList tintList = isTintable() && (state != null) ? state.tintList : null;
        return (tintList != null && tintList.isStateful()) || drawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        drawable.jumpToCurrentState();
    }

    @Override
    public Drawable mutate() {
        // mutated makes repeated calls no-ops. A fresh TintState from createState replaces the
        // shared one, and the inner drawable is mutated before its constant state is recorded, so
        // the state holds the now-private one.
        if (!mutated && super.mutate() == this) {
            state = createState();
            if (drawable != null) {
                drawable.mutate();
            }
            if (state != null) {
                state.constantState = drawable != null ? drawable.getConstantState() : null;
            }
            mutated = true;
        }
        return this;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onLevelChange(final int level) {
        return drawable.setLevel(level);
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what,
            final long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(final int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setAutoMirrored(final boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    @Override
    public void setChangingConfigurations(final int configs) {
        drawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(final boolean dither) {
        drawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(final boolean filter) {
        drawable.setFilterBitmap(filter);
    }

    @Override
    public boolean setState(final int[] stateSet) {
        // Sets the inner state first, then recomputes the tint for the same state set. A change in
        // either is reported, so the caller redraws.
        final boolean changed = drawable.setState(stateSet);
        return updateTintFilter(stateSet) || changed;
    }

    @Override
    public void setTint(final int tint) {
        setTintList(ColorStateList.valueOf(tint));
    }

    @Override
    public void setTintList(final ColorStateList tint) {
        // Keeping the tint in TintState rather than a field lets it travel with getConstantState.
        // getState supplies the current state set for resolving the color.
        state.tintList = tint;
        updateTintFilter(getState());
    }

    @Override
    public void setTintMode(final Mode tintMode) {
        state.tintMode = tintMode;
        updateTintFilter(getState());
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        return super.setVisible(visible, restart) || drawable.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }

}
