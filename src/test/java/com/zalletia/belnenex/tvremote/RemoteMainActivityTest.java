package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;

import tv.Phone;
import tv.StandInTv;

/** The TV's screen on the phone, against the stand-in TV: its frames, touches, keys and the pro tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteMainActivityTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private StandInTv tv;
    private RemoteMainActivity screen;

    /**
     * Sets the pro and capture flags and attaches the control socket before the screen is built
     * with startMirror, then waits for the switch frame carrying 1.
     */
    private RemoteMainActivity mirror(String address, boolean pro) throws Exception {
        tv = new StandInTv(address);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_feature_pro", pro)
                .putBoolean("device_feature_capture", pro).commit();
        app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
        screen = Robolectric.buildActivity(RemoteMainActivity.class,
                new Intent(app, RemoteMainActivity.class).putExtra("startMirror", true)).setup().visible().get();
        tv.waitFor("control: SWICHEVENT | 1");
        return screen;
    }

    @After
    public void close() {
        // This is null when a test has finished the screen itself.
        if (screen != null) {
            screen.finish();
        }
        app.attachControlSocket(null, null, 0, false);
        tv.close();
    }

    @Test
    public void itsLauncherEntryConnectsThePickedBoxAndLetsItGoOnLeaving() throws Exception {
        tv = new StandInTv("127.0.0.21");
        Intent entry = null;
        // Finds this activity's launcher entry, so the test starts it the way the launcher would.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(RemoteMainActivity.class.getName())) {
                entry = new Intent(Intent.ACTION_MAIN).setClassName(app, info.activityInfo.name);
            }
        }
        // The accelerometer is added before the screen is built, so it exists when the screen
        // looks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        ActivityController<RemoteMainActivity> controller = Robolectric.buildActivity(RemoteMainActivity.class, entry).setup().visible();
        screen = controller.get();
        ShadowActivity.IntentForResult finder = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FindDeviceActivity.class.getName(), finder.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(finder.intent, Activity.RESULT_OK,
                new Intent().putExtra("deviceIp", tv.address).putExtra("devicePort", 2012));
        // Started from the launcher, the switch frame carries 0; with startMirror it carries 1.
        tv.waitFor("control: SWICHEVENT | 0");
        View pad = screen.findViewById(R.id.full_touchPad_mouse);
        Phone.touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        Phone.touch(pad, MotionEvent.ACTION_MOVE, 60, 60);
        Phone.touch(pad, MotionEvent.ACTION_UP, 60, 60);
        tv.waitFor("control: TOUCHEVENT");
        // Back on the screen, the tilt goes to the picked box as it comes.
        controller.pause().resume();
        Phone.run(100);
        tv.waitFor("message 258");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{1f, 2f, 3f}).setTimestamp(5).build());
        // The values 1, 2 and 3 and the timestamp 5 arrive in that order, after a leading 1.
        tv.waitFor(": 1,1.0,2.0,3.0,5");
        screen.finish();
        screen = null;
        // Finishing the screen closes the connection and drops the control socket.
        tv.waitFor("closed");
        assertNull(app.getControlSocket());
    }

    @Test
    public void showsTheTvsFramesAndSendsTouchesInItsCoordinates() throws Exception {
        mirror("127.0.0.15", false);
        View picture = screen.findViewById(R.id.full_touchPad_mouse);
        long end = System.currentTimeMillis() + 10000;
        // The stand-in's frame is dark blue, and the screen black without it.
        while (Color.blue(Phone.draw(picture).getPixel(5, 5)) < 0x70) {
            assertTrue("no frame shown", System.currentTimeMillis() < end);
            Phone.run(100);
        }
        float x = picture.getWidth() / 2f;
        float y = picture.getHeight() / 2f;
        Phone.touch(picture, MotionEvent.ACTION_DOWN, x, y);
        Phone.touch(picture, MotionEvent.ACTION_UP, x, y);
        // Touches are scaled to 1280×720: the centre becomes 640,360 and the bottom-right corner
        // 1280,720.
        tv.waitFor("control: MIRRORTOUCHEVENT | 0 | [={640.0,360.0}]");
        tv.waitFor("control: MIRRORTOUCHEVENT | 1 | [={640.0,360.0}]");
        Phone.touch(picture, MotionEvent.ACTION_DOWN, 0, 0);
        Thread.sleep(50);
        Phone.touch(picture, MotionEvent.ACTION_MOVE, x, y);
        Phone.touch(picture, MotionEvent.ACTION_UP, picture.getWidth(), picture.getHeight());
        tv.waitFor("control: MIRRORTOUCHEVENT | 2 | [={640.0,360.0}]");
        tv.waitFor("control: MIRRORTOUCHEVENT | 1 | [={1280.0,720.0}]");
        // The keyboard field sends nothing until the user types.
        assertEquals(0, tv.count("CONTENT"));

        screen.findViewById(R.id.btn_home).performClick();
        screen.findViewById(R.id.btn_back).performClick();
        tv.waitFor("control: KEYEVENT | 3");
        tv.waitFor("control: KEYEVENT | 4");
        // Enter is sent once, on its key down.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        tv.waitFor("control: KEYEVENT | 66");
        // Gives a second Enter frame time to arrive if the key up were to send one.
        Thread.sleep(300);
        assertEquals(1, tv.count("control: KEYEVENT | 66"));
    }

    @Test
    public void thePenDrawsOnThePhoneAndItsStrokesReachTheTv() throws Exception {
        mirror("127.0.0.16", true);
        screen.findViewById(R.id.btn_pen).performClick();
        tv.waitFor("control: DRAW | 1");
        Phone.run(100);
        View board = screen.findViewById(R.id.my_paint_view);
        assertEquals(View.VISIBLE, board.getVisibility());
        Phone.touch(board, MotionEvent.ACTION_DOWN, 20, 100);
        Phone.touch(board, MotionEvent.ACTION_MOVE, 60, 100);
        Phone.touch(board, MotionEvent.ACTION_UP, 100, 100);
        // The stroke from x 20 to x 100 at y 100 paints red at x 60 on the phone.
        assertEquals(Color.RED, Phone.draw(board).getPixel(60, 100));
        // The board's x is sent multiplied by four: 20 goes as 80.0 and 100 as 400.0.
        tv.waitFor("control: MIRRORTOUCHEVENT | 0 | [={80.0,");
        tv.waitFor("control: MIRRORTOUCHEVENT | 1 | [={400.0,");
        // The pen again opens its colours; blue draws blue, and the eraser clears the board and the TV's.
        screen.findViewById(R.id.btn_pen).performClick();
        View blue = ShadowDialog.getLatestDialog().findViewById(R.id.bcb_back_color_13);
        Phone.touch(blue, MotionEvent.ACTION_DOWN, 5, 5);
        Phone.touch(blue, MotionEvent.ACTION_UP, 5, 5);
        // The pen style carries the colour as its int value.
        tv.waitFor("control: PEN_STYLE | " + Color.BLUE + " | ");
        Phone.touch(board, MotionEvent.ACTION_DOWN, 20, 200);
        Phone.touch(board, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(Color.BLUE, Phone.draw(board).getPixel(60, 200));
        screen.findViewById(R.id.btn_eraser).performClick();
        // Erased pixels are fully transparent.
        assertEquals(0, Phone.draw(board).getPixel(60, 200));
        Phone.run(200);
        tv.waitFor("control: CLEAR | true");

        screen.findViewById(R.id.btn_home_pro).performClick();
        screen.findViewById(R.id.btn_back_pro).performClick();
        tv.waitFor("control: KEYEVENT | 3");
        tv.waitFor("control: KEYEVENT | 4");
    }

    @Test
    public void aCaptureSavesTheTvsFrame() throws Exception {
        mirror("127.0.0.17", true);
        screen.findViewById(R.id.btn_capture).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "belnenex_image");
        long end = System.currentTimeMillis() + 10000;
        // Polls until the capture dialog shows and the folder exists.
        while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || folder.list() == null) {
            assertTrue("no capture", System.currentTimeMillis() < end);
            Phone.run(100);
        }
        File saved = folder.listFiles()[0];
        Bitmap frame = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        // The saved image keeps the frame's 640×360 size, not the 1280×720 used for touches.
        assertEquals(640, frame.getWidth());
        assertEquals(360, frame.getHeight());
    }
}
