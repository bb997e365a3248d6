package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.WelcomeGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a phone would, with Robolectric as its host; not part of "mvn -B test":
 *
 *     mvn -B test -Dtest=PhoneLauncher [-Dlaunch=<launcher activity>[,<another>...]] [-Dtv=127.0.0.2] [-Dseconds=30]
 *
 * It builds each launcher entry in turn in the one process, the next after the one before has run
 * its seconds with its screens left open behind, as a user who presses Home and opens another icon.
 * It points discovery at the stand-in TV, starts each screen the app
 * starts and hands results back, and saves a screenshot of each screen it reaches in
 * target/screens with the screen's text printed. The user's part is two taps: leaving the welcome
 * guide and picking the first box the finder lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {
    /**
     * One open screen: its controller, the intent that started it, and its request code, which is
     * -1 when the launcher started it.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
    }

    /**
     * Used as a stack, so the head is the newest screen, the one on top.
     */
    private final Deque<Screen> screens = new ArrayDeque<Screen>();
    private int shots;

    @Test
    public void launch() throws Exception {
        // commit() writes synchronously, so the address is stored before the first screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("discovery_address", System.getProperty("tv", "127.0.0.2")).commit();
        // The WebServer binding is wired before any screen can bind it.
        Phone.hostWebServer();
        for (String entry : System.getProperty("launch", "com.zalletia.belnenex.MainActivity").split(",")) {
            start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), entry.trim()), -1);
            // The "seconds" value defaults to 30, so each entry runs 30 000 ms unless every screen
            // finishes sooner.
            runFor(1000L * Integer.getInteger("seconds", 30));
        }
        // Screens are saved from the newest down, since iteration starts at the head.
        for (Screen screen : screens) {
            show(screen.activity);
        }
    }

    /** Runs the screens for ms: the top one's next screen, its end, and the user's two taps. */
    private void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !screens.isEmpty()) {
            Phone.run(200);
            Screen top = screens.peek();
            // Each pass does one thing: it starts a new screen if one was asked for, otherwise
            // handles the top's finish, otherwise does a tap.
            ShadowActivity.IntentForResult next = shadowOf(top.activity).getNextStartedActivityForResult();
            // Intents with no component are never started.
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
            } else if (top.activity.isFinishing()) {
                screens.pop();
                // As on a phone, a finished screen is paused, stopped and destroyed.
                top.controller.pause().stop().destroy();
                Screen caller = screens.peek();
                // Only screens started for a result, with a code of 0 or more, pass their result
                // back. Launcher entries carry -1.
                if (caller != null && top.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(top.activity);
                    shadowOf(caller.activity).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
                }
                if (caller != null) {
                    // The caller gets 2 s to act on the result before its screenshot.
                    Phone.run(2000);
                    show(caller.activity);
                }
            } else if (top.activity instanceof WelcomeGuideActivity) {
                // Finishing the welcome guide is the first of the user's two taps.
                top.activity.finish();
            } else if (top.activity instanceof FindDeviceActivity) {
                ListView boxes = (ListView) top.activity.findViewById(com.belnenex.benq.remote.R.id.lv_devices);
                // The tap waits until the list shows a box, then picks the first one at position
                // 0.
                if (boxes.getCount() > 0) {
                    show(top.activity);
                    boxes.performItemClick(null, 0, 0);
                }
            }
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        // The intent must name a class, and asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view has a size to draw.
        screen.controller = Robolectric.buildActivity(type, intent).setup().visible();
        screen.activity = screen.controller.get();
        screens.push(screen);
        Phone.run(1000);
        show(screen.activity);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        File folder = new File("target/screens");
        folder.mkdirs();
        // Files are numbered in the order they are taken, such as "03-FindDeviceActivity.png", so
        // they sort in that order.
        File file = new File(folder, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        Phone.draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("screen " + file + ":" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        // Views that are not visible are skipped together with their children, so the printed text
        // matches the screenshot.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
