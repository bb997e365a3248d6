package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.RemoteService;
import com.zalletia.belnenex.WebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.net.Socket;

import app.util.FileScanner;

/** The phone's side of a test: its main loop, the commands the app hands to MsgPassService, a finger. */
public final class Phone {
    private Phone() {
    }

    /**
     * Runs the main looper for ms, its clock keeping pace with the real one, and runs each
     * MsgPassService command the app starts, as Android would.
     */
    public static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs at least one step even when ms is 0 or less.
        do {
            // The looper is idled in 20 ms steps so that its clock advances about as fast as the
            // wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            // Robolectric only records started services, so the queue is drained here.
            // MsgPassService intents are run, and all others are dropped.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(MsgPassService.class.getName())) {
                    // A fresh service instance takes each command, with flags 0 and startId 1.
                    Robolectric.buildService(MsgPassService.class, started).create().startCommand(0, 1);
                }
            }
            // The real sleep gives socket threads time to work between looper steps.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the user sees of the view. */
    public static Bitmap draw(View view) {
        // The view must already be laid out, since createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Connects the app to the stand-in TV and runs the phone's HTTP server, telling the TV its port
     * as MainActivity does. The shared FileScanner is made anew: the sandbox outlives a test's storage.
     */
    public static void connect(StandInTv tv) throws Exception {
        // The static "instance" field is cleared by reflection so FileScanner is built anew for
        // this test's storage.
        Field scanner = FileScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // The web server is hosted first because its port goes into the auth message below.
        int port = RemoteService.RemoteServiceStub.asInterface(hostWebServer().onBind(null)).getPort();
        app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
        File storage = android.os.Environment.getExternalStorageDirectory();
        // The message is "auth", CRLF, then the storage path, the HTTP port and "onelong"
        // separated by spaces. A blank line ends it.
        app.getControlSocket().getOutputStream().write(("auth\r\n" + storage + " " + port + " onelong\r\n\r\n").getBytes());
    }

    /** The host's part for the phone's HTTP server: it runs, and binding it hands over this one. */
    public static WebServer hostWebServer() {
        WebServer web = Robolectric.buildService(WebServer.class).create().get();
        // From here on, binding WebServer hands out this instance's binder rather than building
        // another.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), WebServer.class), web.onBind(null));
        return web;
    }

    /** Runs the phone until the stand-in TV prints a line with the text, 20 s at most. */
    public static void waitFor(StandInTv tv, String line) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // count looks at every line printed so far, so a line printed before this call satisfies
        // the wait at once.
        while (tv.count(line) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the stand-in TV did not print \"" + line + "\"");
            }
            run(50);
        }
    }

    /** Runs the phone until the screen finishes, ms at most. */
    public static void waitForFinish(Activity screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!screen.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(screen.getClass().getSimpleName() + " did not finish");
            }
            run(100);
        }
    }

    /** Runs the phone until a remote's position, shown as a time, has moved from the start. */
    public static void waitForPosition(TextView time) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // An empty text or "00:00" counts as the start, and any other text counts as moved.
        while (time.getText().toString().isEmpty() || time.getText().toString().equals("00:00")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the position did not move");
            }
            run(100);
        }
    }
}
