package com.zalletia.belnenex.tvremote.widget;

import android.view.KeyEvent;

/**
 * The TV keys that the remote's buttons send, with their Android key codes.
 */
public enum KeyCode {
    /**
     * Each constant carries the KeyEvent code of the same name. Layouts name these constants in
     * their "keycode" attribute, so renaming one breaks those layouts.
     */
    KEYCODE_BACK(KeyEvent.KEYCODE_BACK),
    KEYCODE_HOME(KeyEvent.KEYCODE_HOME),
    KEYCODE_MENU(KeyEvent.KEYCODE_MENU),
    KEYCODE_DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
    KEYCODE_DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    KEYCODE_DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    KEYCODE_DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    KEYCODE_ENTER(KeyEvent.KEYCODE_ENTER),
    KEYCODE_POWER(KeyEvent.KEYCODE_POWER),
    KEYCODE_VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
    KEYCODE_VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN);

    private final int keyCode;

    KeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
