package app.res;

import com.belnenex.benq.remote.R;

/**
 * The attribute sets that the custom views read from their layouts.
 */
public final class ResourceIds {
    /**
     * These are the generated arrays themselves, not copies, so their entries must not be changed.
     */
    public static final int[] highlightViewAttrs = R.styleable.HighlightView;
    public static final int[] backColorButtonAttrs = R.styleable.BackColorButton;
    public static final int[] backSizeButtonAttrs = R.styleable.BackSizeButton;
}
