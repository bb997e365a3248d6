package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belnenex.benq.remote.R;

/**
 * A button for one TV key (layout attribute "keycode", a KeyCode name). Its screen, when it is a
 * KeyCodeListener, hears when the key is pressed and when it is clicked; a plain click listener
 * still works.
 */
public class KeyCodeButton extends LabelledImageButton {

    /**
     * The two screens name the same events differently: pressed or held on touch down, clicked or
     * selected on a click. Each screen overrides the names it uses.
     */
    public interface KeyCodeListener {
        /**
         * Clicked falls through to selected, and pressed to held, so a screen gets the event
         * whichever name it overrides.
         */
        default void onKeyCodeClicked(KeyCode keyCode) {
            onKeyCodeSelected(keyCode);
        }

        default void onKeyCodeSelected(KeyCode keyCode) {
        }

        default void onKeyCodePressed(KeyCode keyCode) {
            onKeyCodeHeld(keyCode);
        }

        default void onKeyCodeHeld(KeyCode keyCode) {
        }
    }

    private KeyCode keyCode;

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyCodeButton);
        String name = a.getString(R.styleable.KeyCodeButton_keycode);
        a.recycle();
        if (name != null) {
            // valueOf throws IllegalArgumentException for a name that is not a KeyCode constant.
            // With no attribute the key stays null and no KeyCodeListener is called.
            keyCode = KeyCode.valueOf(name);
        }
    }

    private KeyCodeListener listener() {
        return keyCode != null && getContext() instanceof KeyCodeListener ? (KeyCodeListener) getContext() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This fires only on touch down. The click still arrives through performClick after the
        // finger lifts.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener() != null) {
            listener().onKeyCodePressed(keyCode);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (listener() != null) {
            listener().onKeyCodeClicked(keyCode);
        }
        // The plain click listener runs after the key listener.
        return super.performClick();
    }
}
