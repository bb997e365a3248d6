package com.zalletia.belnenex.tvremote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.ImageUtils;
import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.escreen.Paintview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.Socket;

import tv.StandInTv;

/** The remote screens' widgets and helpers, as those screens use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteWidgetsTest {

    /** A screen that uses the mirror screen's names for the key events. */
    public static class MirrorScreen extends Activity implements KeyCodeButton.KeyCodeListener {
        /**
         * Events are appended in arrival order, so the assertion also checks that held comes
         * before selected.
         */
        final StringBuilder heard = new StringBuilder();

        @Override
        public void onKeyCodeHeld(KeyCode keyCode) {
            heard.append("held ").append(keyCode.getKeyCode()).append(';');
        }

        @Override
        public void onKeyCodeSelected(KeyCode keyCode) {
            heard.append("selected ").append(keyCode.getKeyCode()).append(';');
        }
    }

    @Test
    public void aKeyButtonTellsItsScreenOfThePressAndTheClick() {
        MirrorScreen screen = Robolectric.buildActivity(MirrorScreen.class).setup().get();
        // KEYCODE_HOME is key code 3 in Android's KeyEvent, the number both events must carry.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.keycode, "KEYCODE_HOME").build();
        KeyCodeButton button = new KeyCodeButton(screen, attrs);
        final boolean[] clicked = {false};
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = true;
            }
        });
        long now = SystemClock.uptimeMillis();
        // The touch-down reports held, and performClick then reports selected. The point (1, 1)
        // lies inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.performClick();
        assertEquals("held 3;selected 3;", screen.heard.toString());
        // The button still calls its own click listener as well as telling the screen.
        assertTrue(clicked[0]);
    }

    @Test
    public void aLongLabelShrinksToFitButNotBelowTheMinimum() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeTextButton button = new AutoResizeTextButton(activity, null);
        float full = button.getTextSize();
        button.setMinTextSize(12f);
        button.setText("A very long application name indeed");
        // Gives the button a 200 x 60 px box to fit into. Without a layout the width would be 0.
        button.layout(0, 0, 200, 60);
        button.resizeText();
        // The minimum is in sp and is compared in pixels, so at a scaledDensity of 1 it is 12 px.
        float min = 12f * activity.getResources().getDisplayMetrics().scaledDensity;
        assertTrue(button.getTextSize() < full);
        assertTrue(button.getTextSize() >= min);
        // A short label must return to the full size, so a shrink must not stay after the text
        // changes.
        button.setText("Go");
        button.resizeText();
        assertEquals(full, button.getTextSize(), 0.01f);
    }

    @Test
    public void thePenDrawsAndTheEraserAndClearRubOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Paintview board = new Paintview(activity, null);
        // The same 100 x 100 size as the bitmap that pixel() draws into.
        board.layout(0, 0, 100, 100);
        board.setPenColor(Color.BLUE);
        // A pen 8 wide on the y = 50 line covers the sampled pixel at (50, 50).
        board.setPenSize(8);
        stroke(board);
        assertEquals(Color.BLUE, pixel(board));
        board.setEraser(true);
        stroke(board);
        assertEquals(Color.TRANSPARENT, pixel(board));
        board.setEraser(false);
        // Draws again first, so the last check shows that clear, and not the eraser, rubs the
        // stroke out.
        stroke(board);
        board.clear();
        assertEquals(Color.TRANSPARENT, pixel(board));
    }

    /**
     * A level stroke from x 10 to x 90 at y = 50 that passes through the sampled pixel.
     */
    private static void stroke(View view) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 50, 0));
    }

    private static int pixel(View view) {
        // A new ARGB_8888 bitmap starts fully transparent, so any undrawn spot reads as
        // TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    @Test
    public void theSideButtonFloatsOverItsScreenUntilRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A shared singleton, so the window count is compared against the count taken before
        // attaching.
        SideMenu menu = SideMenu.getInstance();
        org.robolectric.shadows.ShadowWindowManagerImpl windows =
                (org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager());
        int before = windows.getViews().size();
        menu.attach(activity, R.drawable.ic_launcher);
        assertEquals(before + 1, windows.getViews().size());
        // The button is the view appended after the ones already present.
        View button = windows.getViews().get(before);
        // Hiding leaves the view attached. Only removeButton takes it out of the window manager.
        menu.hideButton();
        assertEquals(View.GONE, button.getVisibility());
        menu.removeButton();
        assertEquals(before, windows.getViews().size());
    }

    @Test
    public void aCaptureOfTheTvScreenIsSavedAsAPicture() throws Exception {
        // Each test uses its own loopback address, so TVs from different tests do not collide.
        try (StandInTv tv = new StandInTv("127.0.0.9")) {
            String path = ImageUtils.captureScreen(tv.address);
            tv.waitFor("getScreenCap");
            Bitmap picture = ImageUtils.loadBitmap(path);
            assertNotNull(path, picture);
            assertEquals(640, picture.getWidth());
        }
    }

    @Test
    public void theKeyboardSendsEachTypedLineToTheTv() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.10")) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            // The control socket is attached directly on port 2012, the port the TV listens on.
            app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
            KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
            assertEquals(keyboard, KeyboardActivity.instance);
            EditText text = (EditText) keyboard.findViewById(R.id.keyboard_text);
            text.setText("hello tv");
            // The send action posts the line to the TV and empties the field.
            text.onEditorAction(EditorInfo.IME_ACTION_SEND);
            tv.waitFor("control: CONTENT | 1 | 0 hello tv");
            assertEquals("", text.getText().toString());
            // Detaches the socket before the TV closes, so no later step writes to a closed
            // connection.
            app.attachControlSocket(null, null, 0, false);
        }
    }
}
