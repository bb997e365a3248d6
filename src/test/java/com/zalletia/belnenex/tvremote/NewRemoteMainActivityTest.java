package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.AirMouseActivity;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import tv.Phone;
import tv.StandInTv;

/** The remote control against the stand-in TV: connecting, the keys and pads, text, the TV's apps. */
@RunWith(RobolectricTestRunner.class)
public class NewRemoteMainActivityTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private StandInTv tv;
    private NewRemoteMainActivity remote;
    private ActivityController<NewRemoteMainActivity> controller;

    @Before
    public void phoneKeyboard() {
        // Each test starts with a default input method set on the phone.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
    }

    @After
    public void close() {
        // Finishes the remote before its socket is detached and its TV closed.
        remote.finish();
        app.attachControlSocket(null, null, 0, false);
        tv.close();
    }

    /** Opens the remote and picks the stand-in in the finder it starts with. */
    private NewRemoteMainActivity open(StandInTv box) throws Exception {
        tv = box;
        controller = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().visible();
        remote = controller.get();
        // The remote starts the device finder for a result as soon as it is created, and the test
        // answers it in place of a user.
        Intent finder = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(FindDeviceActivity.class.getName(), finder.getComponent().getClassName());
        // These extras name the box to connect to; for a box without a password, the connection
        // follows at once.
        shadowOf(remote).receiveResult(finder, Activity.RESULT_OK, new Intent().putExtra("deviceIp", tv.address)
                .putExtra("devicePort", 2012).putExtra("deviceName", "StandInTV").putExtra("speakerPort", 25123));
        return remote;
    }

    private void waitFor(String line) throws Exception {
        Phone.waitFor(tv, line);
    }

    private View described(String description) {
        ArrayList<View> views = new ArrayList<View>();
        // Matches by content description and takes the first match, so this throws when nothing
        // matches.
        remote.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    /**
     * Sends down and up at one point, with no move between them.
     */
    private static void tap(View view, float x, float y) {
        Phone.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Phone.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void connectsToABoxWithoutAPasswordAndOpensTheDeviceList() throws Exception {
        open(new StandInTv("127.0.0.24"));
        waitFor("control: sayHello");
        waitFor("keyboard: connection from");
        // A box without a password is asked for its setting once and is never sent a password.
        assertEquals(1, tv.count("control: GETPASSWORDCONFIG"));
        assertEquals(0, tv.count("CHECKPASSWORD"));
        assertEquals(tv.address, app.getServerIp());
        assertEquals("StandInTV", ((TextView) remote.findViewById(R.id.tv_device_name)).getText().toString());

        remote.findViewById(R.id.iv_devices_list).performClick();
        Intent list = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals("com.zalletia.IP_VIEW", list.getAction());
        assertEquals("StandInTV", list.getStringExtra("devices_name"));
        // Leaving the remote closes its keyboard connection.
        controller.pause().stop().destroy();
        waitFor("keyboard: closed");
    }

    @Test
    public void asksForThePasswordRefusesAWrongOneAndReconnectsTheLastBox() throws Exception {
        open(new StandInTv("127.0.0.26", "--password", "1234"));
        waitFor("control: GETPASSWORDCONFIG");
        // Lets the password dialog appear before the test looks it up.
        Phone.run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText password = (EditText) dialog.findViewById(R.id.txt_password);
        password.setText("999");
        dialog.findViewById(R.id.btn_connect).performClick();
        waitFor("control: CHECKPASSWORD | 999");
        // Waits for the refusal; after it, the dialog stays open and no server address is kept.
        Phone.run(1500);
        assertEquals(remote.getString(R.string.str_password_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(null, app.getServerIp());

        password.setText("1234");
        dialog.findViewById(R.id.btn_connect).performClick();
        waitFor("control: sayHello");
        waitFor("keyboard: connection from");
        assertFalse(dialog.isShowing());
        assertEquals(tv.address, app.getServerIp());

        // Opened again and the search left: the last box, asked for its password again.
        Phone.run(1000);
        remote.finish();
        // Not made visible, because only the finder's result matters here.
        remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
        shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Phone.run(100);
        // Polls up to 20 seconds for the second question about the password setting.
        long end = System.currentTimeMillis() + 20000;
        while (tv.count("control: GETPASSWORDCONFIG") < 2) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.run(50);
        }
    }

    @Test
    public void keysPadsAndTheVolumeReachTheTv() throws Exception {
        open(new StandInTv("127.0.0.27"));
        waitFor("control: sayHello");
        remote.findViewById(R.id.iv_power).performClick();
        remote.findViewById(R.id.iv_menu).performClick();
        described(remote.getString(R.string.back)).performClick();
        described(remote.getString(R.string.home)).performClick();
        // Power and menu carry RemoteApp_Mouse; back and home are sent without it.
        waitFor("control: KEYEVENT | 26 | RemoteApp_Mouse");
        waitFor("control: KEYEVENT | 82 | RemoteApp_Mouse");
        waitFor("control: KEYEVENT | 4");
        waitFor("control: KEYEVENT | 3");

        tap(remote.findViewById(R.id.touch_pad), 10, 10);
        // Only the start of the frame is matched; a tap at x 10 reaches the TV as x 60.0.
        waitFor("control: TOUCHEVENT | 1 | [={60.0,");
        View strip = remote.findViewById(R.id.bottom_panel);
        tap(strip, 10, 5);
        waitFor("control: SLIDEEVENT | 0 | 1 | [=");

        remote.findViewById(R.id.ll_dpad).performClick();
        Phone.run(100);
        View dpad = remote.findViewById(R.id.kb_control_keys);
        // The top middle of the pad is up (19), and its centre is enter (66).
        tap(dpad, dpad.getWidth() / 2f, 5);
        tap(dpad, dpad.getWidth() / 2f, dpad.getHeight() / 2f);
        waitFor("control: KEYEVENT | 19");
        waitFor("control: KEYEVENT | 66");

        remote.findViewById(R.id.ll_touch_pad).performClick();
        Phone.run(100);
        View gestures = remote.findViewById(R.id.ic_gesture_pad);
        Phone.touch(gestures, MotionEvent.ACTION_DOWN, 100, 100);
        // A 100 px drag to the right gives a right key (22).
        Phone.touch(gestures, MotionEvent.ACTION_MOVE, 200, 100);
        Phone.touch(gestures, MotionEvent.ACTION_UP, 200, 100);
        waitFor("control: KEYEVENT | 22");
        // On a pad 300 px from the screen's left edge, a 40 px drag is no key.
        int rightKeys = tv.count("control: KEYEVENT | 22");
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 140}, {MotionEvent.ACTION_UP, 140}}) {
            long now = SystemClock.uptimeMillis();
            // The event starts 300 px further right and is then shifted back, so its x on the pad
            // runs from 100 to 140 while its raw screen x stays at 400 to 440.
            MotionEvent event = MotionEvent.obtain(now, now, step[0], step[1] + 300, 100, 0);
            event.offsetLocation(-300, 0);
            gestures.dispatchTouchEvent(event);
        }
        Phone.run(300);
        assertEquals(rightKeys, tv.count("control: KEYEVENT | 22"));

        View volumeUp = remote.findViewById(R.id.iv_volume_plus);
        Phone.touch(volumeUp, MotionEvent.ACTION_DOWN, 5, 5);
        // Held for 700 ms, volume up repeats at least twice before the release ends it.
        Phone.run(700);
        Phone.touch(volumeUp, MotionEvent.ACTION_UP, 5, 5);
        waitFor("control: changeVolumeFinish | RemoteApp_TouchPad | volumeup");
        assertTrue(tv.count("control: KEYEVENT | 24") >= 2);
        // A cancelled touch ends the repeat as a release does.
        View volumeDown = remote.findViewById(R.id.iv_volume_reduction);
        Phone.touch(volumeDown, MotionEvent.ACTION_DOWN, 5, 5);
        Phone.run(400);
        Phone.touch(volumeDown, MotionEvent.ACTION_CANCEL, 5, 5);
        waitFor("control: changeVolumeFinish | RemoteApp_TouchPad | volumedown");
        int downKeys = tv.count("control: KEYEVENT | 25");
        // No more volume-down keys arrive after the cancel.
        Phone.run(700);
        assertEquals(downKeys, tv.count("control: KEYEVENT | 25"));
    }

    @Test
    public void typedTextReachesTheTvAndTheTvOpensTheKeyboardScreen() throws Exception {
        open(new StandInTv("127.0.0.28"));
        waitFor("keyboard: connection from");
        ((EditText) remote.findViewById(R.id.text_feedback_chars)).setText("hi");
        // Setting the field's text is enough to send it.
        waitFor("control: CONTENT | 0 | 0 hi");

        tv.type("search field");
        // After the TV's text input, KeyboardActivity must start; other started activities are
        // skipped while this polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        Intent started;
        while ((started = shadowOf(remote).getNextStartedActivity()) == null
                || !started.getComponent().getClassName().equals(KeyboardActivity.class.getName())) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.run(50);
        }
        remote.findViewById(R.id.button_airmouse).performClick();
        assertEquals(AirMouseActivity.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppsGridAndAUserKeyStartTheTvsApps() throws Exception {
        open(new StandInTv("127.0.0.29"));
        waitFor("control: sayHello");
        remote.findViewById(R.id.app).performClick();
        GridView apps = (GridView) remote.findViewById(R.id.appView);
        long end = System.currentTimeMillis() + 10000;
        // The grid fills once the TV's three apps arrive.
        while (apps.getCount() < 3) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.run(50);
        }
        assertTrue(apps.isShown());
        apps.performItemClick(null, 1, 1);
        waitFor("control: STARTAPPEVNET | com.example.tv.player");

        // A long press on an app the TV may remove offers it for uninstalling.
        remote.findViewById(R.id.app).performClick();
        // Position 1 is the player; the listener is called directly, with no view.
        apps.getOnItemLongClickListener().onItemLongClick(apps, null, 1, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(200);
        waitFor("control: uninstallApp | com.example.tv.player");

        // An empty user key picks an app, and then starts it.
        View userKey = remote.findViewById(R.id.keybutton_userdefine01);
        userKey.performClick();
        GridView picker = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.appView);
        end = System.currentTimeMillis() + 10000;
        while (picker.getCount() < 3) {
            assertTrue("the TV's apps did not arrive", System.currentTimeMillis() < end);
            Phone.run(50);
        }
        // Position 2 is Browser; the key takes its label, and the key's next click starts it.
        picker.performItemClick(null, 2, 2);
        assertEquals("Browser", ((TextView) userKey).getText().toString());
        userKey.performClick();
        waitFor("control: STARTAPPEVNET | com.example.tv.browser");
    }
}
