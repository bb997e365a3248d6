/*
 * Streams the phone's accelerometer readings over UDP to a server address taken from the
 * application object, and listens for replies on the same port. Switch toggles register or
 * unregister a sensor, and for the accelerometer and gyroscope they also send a start or stop
 * request. Only accelerometer events are queued by onSensorChanged. A bounded queue links the
 * sensor callback to a send thread that lives from onResume to onPause. The receiving thread lives
 * from onCreate to onDestroy and only logs what arrives.
 */
package com.belnenex.sensormonitor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.SwitchButton;
import com.belnenex.benq.remote.R;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import udp.BaseSocketMessage;
import udp.ControlMessage;
import udp.ReceivedDatagram;

public class sensorMonitorActivity extends Activity implements SensorEventListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Bounded hand-off between the sensor callback, which adds messages, and the send thread,
	 * which takes them; its capacity is 15.
	 */
	private BlockingQueue<ControlMessage> eventQueue;
	private SensorManager sensorManager;
	private Sensor accelerometerSensor, gyroscopeSensor, orientationSensor;
	private final Object lock = new Object();
	private Thread sendThread = null;
	/**
	 * The server address is read in onCreate, and both the request path and the send path target
	 * it.
	 */
	private String remoteIp = "";
	private ResponseThread receiveThread;

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.zhongli:
			if (accelerometerSensor != null) {
				if (isChecked) {
					// Accelerometer readings arrive at the game rate, while the gyroscope and
					// orientation sensors use the fastest rate.
					sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
					sendRequest(Sensor.TYPE_ACCELEROMETER, true);
				} else {
					sensorManager.unregisterListener(this, accelerometerSensor);
					sendRequest(Sensor.TYPE_ACCELEROMETER, false);
				}
			}
			break;

		case R.id.tuoluoyi:
			if (gyroscopeSensor != null) {
				if (isChecked) {
					sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
					sendRequest(Sensor.TYPE_GYROSCOPE, true);
				} else {
					sensorManager.unregisterListener(this, gyroscopeSensor);
					sendRequest(Sensor.TYPE_GYROSCOPE, false);
				}
			}
			break;

		// Orientation only changes the sensor registration; no request is sent for it.
		case R.id.fangxiang:
			if (orientationSensor != null) {
				if (isChecked) {
					sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
				} else {
					sensorManager.unregisterListener(this, orientationSensor);
				}
			}
			break;

		default:
			break;
		}
	}

	public void onClickClose(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_layout);

		ContextApp app = (ContextApp) getApplication();
		remoteIp = app.getServerIp();
		Log.e("jdoe", "ip is " + remoteIp);

		// The queue is created before any switch can register a sensor, so onSensorChanged never
		// sees it unset.
		eventQueue = new ArrayBlockingQueue<ControlMessage>(15);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		((SwitchButton) findViewById(R.id.zhongli)).setOnCheckedChangeListener(this);
		((SwitchButton) findViewById(R.id.tuoluoyi)).setOnCheckedChangeListener(this);
		((SwitchButton) findViewById(R.id.fangxiang)).setOnCheckedChangeListener(this);

		// Binds local port 12305, the same port that requests and readings are sent to on the
		// server; replies are only logged.
		receiveThread = new ResponseThread(12305, "MouseControlSocket");
		receiveThread.setListener(new ResponseThread.ResponseListener() {

			@Override
			public void onResponse(ReceivedDatagram msg) {
				ControlMessage message = new ControlMessage(msg);
				Log.e("jdoe", "receive ..................." + message.getContent());
			}
		});
		receiveThread.start();

	}

	// The listeners and the receiving socket go with the screen.
	@Override
	protected void onDestroy() {
		sensorManager.unregisterListener(this);
		receiveThread.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Interrupting the send thread ends it, but the sensor listeners stay registered until
		// onDestroy.
		stopSendThread();
		super.onPause();
	}

	@Override
	protected void onResume() {
		startSendThread();
		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// drop the oldest event when the queue is full
			if (eventQueue.size() >= 15) {
				eventQueue.poll();
			}
			// The reading is copied into its message now, as the platform reuses the event.
			ControlMessage message = new ControlMessage(257);
			message.setSensorEvent(event);
			// offer never blocks the sensor callback. Because the oldest entry was dropped above,
			// 15 queued messages become 14 and then 15 again.
			eventQueue.offer(message);
		}
	}

	// Only the accelerometer and gyroscope types send a request.
	void sendRequest(int type, boolean on) {

		BaseSocketMessage message = null;
		switch (type) {
		case Sensor.TYPE_ACCELEROMETER: {
			if (on) {
				message = new ControlMessage(258);
			} else {
				message = new ControlMessage(259);
			}
		}
			break;

		case Sensor.TYPE_GYROSCOPE: {
			if (on) {
				message = new ControlMessage(260);
			} else {
				message = new ControlMessage(261);
			}
		}
			break;
		}
		if (null != message) {
			Log.e("jdoe", "sendrequest");
			// Requests use the same address and port as the streamed readings.
			message.setTargetIp(remoteIp);
			message.setPort(12305);
			message.send();
		}
	}

	void startSendThread() {

		sendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// take() waits for the next message. An interrupt from stopSendThread makes it
					// throw, and the catch turns that into the thread's exit.
					while (!sendThread.isInterrupted()) {
						ControlMessage message = eventQueue.take();
						message.setTargetIp(remoteIp);
						message.setPort(12305);
						message.send();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("jdoe", "the thread exit...........");
				}
			}
		});

		sendThread.start();

	}

	/**
	 * A fresh thread is built on every onResume, so stopping only interrupts it; the field is not
	 * cleared.
	 */
	void stopSendThread() {
		Thread thread = sendThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

}
