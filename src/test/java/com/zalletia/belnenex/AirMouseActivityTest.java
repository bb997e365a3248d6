package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.tvremote.KeyboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.Socket;

import tv.Phone;
import tv.StandInTv;

/** The air mouse against the stand-in TV: the phone's motion moves the TV's cursor. */
@RunWith(RobolectricTestRunner.class)
public class AirMouseActivityTest {
    /**
     * The activity and the tests share this application object; the control socket is attached to
     * it before the activity is built.
     */
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private StandInTv tv;
    private AirMouseActivity mouse;

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    private Sensor open(String address, int sensorType) throws Exception {
        tv = new StandInTv(address);
        Sensor sensor = ShadowSensor.newInstance(sensorType);
        // The sensor is registered before the activity is built, so the activity's setup finds one
        // of this type.
        sensors().addSensor(sensor);
        app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
        mouse = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        // Motion is sent only after the activity's GETFBINFO request has reached the TV.
        tv.waitFor("control: GETFBINFO");
        Phone.run(300);
        return sensor;
    }

    @After
    public void close() {
        mouse.finish();
        // The control socket is cleared from the application before the TV closes.
        app.attachControlSocket(null, null, 0, false);
        tv.close();
    }

    @Test
    public void theGyroscopeMovesTheCursorFromTheMiddleOfTheTvsScreen() throws Exception {
        Sensor gyroscope = open("127.0.0.30", Sensor.TYPE_GYROSCOPE);
        // Turning left at 1 rad/s: 30 steps at the stored sensitivity 0.06, 5 px to the right.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0f, 0f, -1f}).setTimestamp(1).build());
        // The cursor starts in the middle at 960, 540, and 5 px to the right gives 960 + 5 = 965;
        // y stays 540.
        tv.waitFor("control: GYROSCOPEEVENT | 965.0 | 540.0 | -1");

        Phone.touch(mouse.findViewById(R.id.full_touchPad_mouse), MotionEvent.ACTION_DOWN, 5, 5);
        // A touch on the pad sends the same position again, with 0 in the last field instead of
        // -1.
        tv.waitFor("control: GYROSCOPEEVENT | 965.0 | 540.0 | 0");
        for (int id : new int[]{R.id.home, R.id.back}) {
            Phone.touch(mouse.findViewById(id), MotionEvent.ACTION_DOWN, 5, 5);
            Phone.touch(mouse.findViewById(id), MotionEvent.ACTION_UP, 5, 5);
        }
        // 3 and 4 are Android's KEYCODE_HOME and KEYCODE_BACK, sent by the home and back buttons.
        tv.waitFor("control: KEYEVENT | 3");
        tv.waitFor("control: KEYEVENT | 4");
        // The keyboard opens on ACTION_UP alone, with no ACTION_DOWN before it.
        Phone.touch(mouse.findViewById(R.id.keyboard), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(KeyboardActivity.class.getName(), shadowOf(mouse).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAGyroscopeTheTiltIsSent() throws Exception {
        Sensor accelerometer = open("127.0.0.31", Sensor.TYPE_ACCELEROMETER);
        // Two accelerometer readings whose x tilt grows from -5 to -10, with timestamps 1 and 2,
        // so the activity sees a change between them.
        for (int i = 1; i <= 2; i++) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{-5f * i, 0f, 9.8f}).setTimestamp(i).build());
            Thread.sleep(5);
        }
        // The line is matched exactly as the activity writes it.
        tv.waitFor("control: AIRMOUSEEVNET");
    }
}
