package com.zalletia.belnenex.tvremote.widget;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The floating side button over the mirror screen: a small window of the activity's own, at the
 * right edge, that the screen can move and hide.
 */
public class SideMenu {
    /**
     * There is one button for the whole app; attach moves it to the window of the given activity.
     */
    private static SideMenu instance;

    private ImageView button;
    private WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    private SideMenu() {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key events and text input stay with the activity window beneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Pinned to the top right, so x in the params counts in from the right edge.
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public static synchronized SideMenu getInstance() {
        if (instance == null) {
            instance = new SideMenu();
        }
        return instance;
    }

    /** Shows the button, with the given image, over the activity's window. */
    public void attach(Activity activity, int drawableRes) {
        // A button left over from an earlier attach is removed first, so only one is ever shown.
        removeButton();
        windowManager = activity.getWindowManager();
        button = new ImageView(activity);
        button.setImageResource(drawableRes);
        windowManager.addView(button, layoutParams);
    }

    /**
     * These are the params the button was added with. A change to x or y moves it only once it is
     * passed to the window manager's updateViewLayout.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * Listeners set before attach are dropped, and each attach makes a new button that needs them
     * set again.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        if (button != null) {
            button.setOnTouchListener(listener);
        }
    }

    public void hideButton() {
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    public void showButton() {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    public void removeButton() {
        if (button != null) {
            // The button is removed through the window manager of the activity it was attached to.
            windowManager.removeView(button);
            button = null;
        }
    }
}
