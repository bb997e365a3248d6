package udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CompoundButton;

import com.belnenex.benq.remote.R;
import com.belnenex.sensormonitor.ResponseThread;
import com.belnenex.sensormonitor.sensorMonitorActivity;
import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.StandInTv;

/** The UDP 12305 messages between the phone and the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class ControlMessagesTest {

    @Test
    public void theSensorSwitchesTellTheTv() throws Exception {
        // Each test uses its own loopback address for the TV process.
        try (StandInTv tv = new StandInTv("127.0.0.6")) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            // Only the TV's address and port are attached, with no control socket.
            app.attachControlSocket(null, tv.address, 2012, false);
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            // Both sensors are added before the screen is set up, so it finds them.
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors).addSensor(accelerometer);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));

            ActivityController<sensorMonitorActivity> controller = Robolectric.buildActivity(sensorMonitorActivity.class).setup();
            sensorMonitorActivity screen = controller.get();
            ((CompoundButton) screen.findViewById(R.id.zhongli)).setChecked(true);
            // waitFor returns the first matching line ever printed, so each wait names a different
            // code.
            tv.waitFor("message 258 ");
            ((CompoundButton) screen.findViewById(R.id.tuoluoyi)).setChecked(true);
            tv.waitFor("message 260 ");
            ((CompoundButton) screen.findViewById(R.id.tuoluoyi)).setChecked(false);
            tv.waitFor("message 261 ");
            ((CompoundButton) screen.findViewById(R.id.zhongli)).setChecked(false);
            tv.waitFor("message 259 ");
            // A reading goes to the TV; leaving with a switch on stops the sensor.
            ((CompoundButton) screen.findViewById(R.id.zhongli)).setChecked(true);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{1f, 2f, 3f}).setTimestamp(5).build());
            tv.waitFor("message 257 ");
            controller.pause().stop().destroy();
            // After destroy, the screen is no longer registered with the sensor manager.
            assertFalse(shadowOf(sensors).hasListener(screen));
        }
    }

    @Test
    public void theTvsKeyboardRequestReachesTheNewestListenerOnTheSharedPort() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.7")) {
            // Another receiver takes port 12305 first, so the listener below shares the port and
            // is the newest on it.
            DatagramReceiver other = new DatagramReceiver(12305);
            assertNotNull(other.getSocket().getLocalAddress());
            // offer drops a message when all 4 places are full rather than blocking the receiving
            // thread.
            final BlockingQueue<ControlMessage> received = new ArrayBlockingQueue<ControlMessage>(4);
            ResponseThread listener = new ResponseThread(12305, "test");
            listener.setListener(new ResponseThread.ResponseListener() {
                @Override
                public void onResponse(ReceivedDatagram msg) {
                    received.offer(new ControlMessage(msg));
                }
            });
            listener.start();
            // The TV learns the phone's address from its control connection.
            Socket control = new Socket(tv.address, 2012);
            tv.waitFor("control: connection");
            tv.type("user name");

            // The poll returns null after 10 s, which fails the check below.
            ControlMessage message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message);
            // The typed line arrives as the content of a message with code 1536.
            assertEquals(1536, message.getCode());
            assertEquals("user name", message.getContent());
            listener.stop();
            other.close();
            control.close();
            // After stop, receive gives null.
            assertTrue(listener.receive() == null);
        }
    }
}
