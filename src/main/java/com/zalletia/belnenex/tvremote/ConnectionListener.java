package com.zalletia.belnenex.tvremote;

/**
 * Hears when the TV's text input opens and closes.
 */
public interface ConnectionListener {
    /**
     * Called when the TV opens its text input; onInputHidden follows when the TV closes it.
     */
    void onInputShown();

    void onInputHidden();
}
