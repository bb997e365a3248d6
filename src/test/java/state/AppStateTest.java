package state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The connection gate in front of every job that needs the TV. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * The callbacks are recorded in order, so a test checks both which ran and in what sequence.
     */
    private final StringBuilder calls = new StringBuilder();

    private AppState.Callback callback() {
        return new AppState.Callback() {
            @Override
            public void onReady() {
                calls.append("ready;");
            }
        };
    }

    @Test
    public void runsTheJobWhenAttachedAfterTheOldSessionExits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A loopback server socket gives the application a connected control socket without any
        // TV.
        ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ContextApp app = (ContextApp) activity.getApplication();
        app.attachControlSocket(new Socket(InetAddress.getLoopbackAddress(), tv.getLocalPort()),
                "127.0.0.1", tv.getLocalPort(), false);
        // The listener is set on the shared AppState instance, not on the instances made below.
        AppState.getInstance().setExitListener(new AppState.ExitListener() {
            @Override
            public void onExit() {
                calls.append("exit;");
            }
        });

        // With a control socket already attached, checkConnection tells the exit listener first
        // and then runs the job.
        new AppState(activity).checkConnection("127.0.0.1", callback());
        assertEquals("exit;ready;", calls.toString());
        // The listener is told once only.
        new AppState(activity).checkConnection("127.0.0.1", callback());
        assertEquals("exit;ready;ready;", calls.toString());
        // The socket is detached and the server closed so that later tests see no connection.
        app.attachControlSocket(null, null, 0, false);
        tv.close();
    }

    @Test
    public void withoutTheTvItOffersTheFinderInstead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppState(activity).checkConnection("127.0.0.2", callback());
        assertEquals("", calls.toString());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, and idling runs it before the started
        // activity is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult finder = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FindDeviceActivity.class.getName(), finder.intent.getComponent().getClassName());
        // The finder is started for a result with request code 10.
        assertEquals(10, finder.requestCode);
    }
}
