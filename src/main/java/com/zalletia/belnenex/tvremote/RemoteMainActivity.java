/*
 * Runs a remote-control screen for a device reached by IP. It mirrors that device's screen by
 * sending capture requests over UDP and decoding the returned frames. It forwards taps, keys,
 * typed text and accelerometer readings to the device, and in pro mode adds a pen overlay whose
 * strokes are mirrored remotely. For the mirror, the receive thread requests captures and feeds
 * packets to a FrameAssembler, whose listener leaves each completed frame in a two-slot queue; the
 * display thread decodes it into screenBitmap and the main-thread handler shows it. Accelerometer
 * readings pass through a bounded queue to a separate sender thread. onCreate builds the panel and
 * controllers, onResume attaches the side menu and starts sensors, onPause stops them, and finish
 * tears down streaming and sockets.
 */
package com.zalletia.belnenex.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.ProFileActivity;
import com.zalletia.belnenex.ImageUtils;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.belnenex.tvremote.widget.KeyCode;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.zalletia.belnenex.tvremote.widget.SideMenu;
import com.belnenex.benq.remote.R;
import com.belnenex.sensormonitor.ResponseThread;
import com.belnenex.util.MsgPassService;

import app.history.RemoteController;
import udp.BaseSocketMessage;
import udp.ControlMessage;
import udp.ReceivedDatagram;
import state.AppState;
import app.util.DensityUtils;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("NewApi")
public class RemoteMainActivity extends Activity implements SensorEventListener , KeyCodeButton.KeyCodeListener ,View.OnClickListener{
	/**
	 * Layout params of the floating side-menu button, fetched from SideMenu in onResume; the panel
	 * listeners change its y and apply it through windowManager.updateViewLayout.
	 */
	private WindowManager.LayoutParams panelLayoutParams;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private Sensor gyroscope;
	/**
	 * Bounded to 15 entries in initSensor; filled by onSensorChanged and drained by sensorThread.
	 */
	private BlockingQueue<ControlMessage> sensorEventQueue;
	private ImageView fullTouchImage;
	/**
	 * Latest decoded mirror frame; written by the display thread and read on the main thread by
	 * handler message 0 and the full-screen touch observer.
	 */
	private Bitmap screenBitmap;
	/**
	 * Set to true at the start of finish; volatile so the write is visible to other threads
	 * without locking.
	 */
	volatile boolean suppressTouch;

	/**
	 * Assigned in initPanel; the PanelClickListener and PanelTouchListener constructors read it,
	 * so initPanel (in onCreate) must run before onResume builds them.
	 */
	private static WindowManager windowManager;
	/**
	 * Taken from the "startMirror" intent extra; when true, onCreate switches to landscape, scale
	 * 1 and switch event 1, and initTouchPads skips its own switch event 0 and scale 1.5.
	 */
	private boolean mirrorFromStart;
	private ResponseThread keyboardSocketMonitor;
	private AnimationSet showAnimSet;
	private AnimationSet hideAnimSet;
	/**
	 * Holds the layout inflated into rightPanel, which is the pen-tools layout in pro mode and the
	 * simple mirror panel otherwise; the pen-related lookups on it expect the pro layout.
	 */
	private static View panelView;
	/**
	 * Set in onCreate and returned by getInstance so other classes can reach the current activity.
	 */
	public static RemoteMainActivity instance;

	private LinearLayout rightPanel;
	private ImageButton exitTvButton;
	private ImageButton homeButton;
	private ImageButton backButton;
	private ImageButton getOutButton;
	private View mirrorRootView;

	/**
	 * Updated by the global layout listener in onCreate; handler message 3 skips showSoftInput
	 * while it is true.
	 */
	private boolean keyboardVisible;
	private FadingTextView keyboardInput;
	private InputMethodManager inputMethodManager;
	private PanelClickListener panelClickListener;
	private PanelTouchListener panelTouchListener;
	private SideMenu sideMenu;
	
	/**
	 * Read from the "device_feature_pro" preference in onCreate before initPanel; it selects the
	 * panel layout, the pen tools, the side-menu icon and whether a touch listener is added to the
	 * side menu.
	 */
	private boolean proFeature;
	public Paintview paintView;
	private static int MODE_NORMAL = 0; 
	private static int MODE_PEN = 1;
	/**
	 * Static, so the mode outlives this activity instance and restorePenMode can reapply it.
	 * Besides 0 and 1, the code checks 2 in the btn_pen branch and uses 3, set by handler message
	 * 4, to lock the pen and touch buttons until message 5 resets it to 0.
	 */
	private static int drawMode = MODE_NORMAL;
	private Dialog penDialog;//画笔设置对话框
	public ViewGroup.LayoutParams paintLayoutParams;
	/**
	 * Static and rebuilt in onCreate and after a device is picked in onActivityResult; nearly
	 * every outgoing key, touch, pen and text command goes through it.
	 */
	private static RemoteController remoteController;
	private Vibrator vibrator;
	
	/**
	 * Computed once when the class loads; passed to app.setCacheFile when the screen view is
	 * opened.
	 */
	private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private ContextApp app;
	private String deviceIp;

	private boolean fullscreenMirror;
	private ImageButton captureButton;
	/** 进度显示 */
	private ProgressDialog progressDialog;

	/**
	 * Reassembles UDP packets into whole frames; its listener is installed in onCreate.
	 */
	private FrameAssembler streamParser = new FrameAssembler();

	private Thread receiveThread = null;

	/**
	 * Loop flag shared by the receive and display threads; stopStreaming sets it and
	 * startStreaming clears it.
	 */
	private volatile boolean receiveStopped;

	private DatagramSocket udpSocket;
	private Thread displayThread = null;
	/**
	 * Capacity 2, set in onCreate; the frame listener clears it before each offer so only the
	 * newest frame waits for the display thread.
	 */
	private BlockingQueue<ByteArrayOutputStream> bitmapQueue;
	/**
	 * Minimum gap between capture requests that the receive loop sends on its own.
	 */
	private final long receiveIntervalMs = 100;
	/**
	 * Written by the receive thread and by handler message 2; 0 means no request yet, which forces
	 * the receive loop's first timed request.
	 */
	private long lastRequestTime = 0;
	private long lastFrameRequest = 0;
	/**
	 * startStreaming does nothing while this is false; onCreate sets it to true.
	 */
	private boolean running = true;//画面实时显示的开关
	private final Object lock = new Object();
	private ImageView touchPadArrow;

	 public boolean penEnabled = false;
	 /**
	  * Ids of the highlighted colour and size buttons in the pen dialog; showPenSettingsDialog
	  * re-highlights them and selectPenSetting moves them.
	  */
	 private int penColorButtonId = R.id.bcb_back_color_11;
	 private int penSizeButtonId = R.id.bsb_back_size_02;
	 
	/**
	 * Registers or unregisters this activity for the gyroscope or accelerometer at game rate and
	 * tells the device through a ControlMessage to deviceIp port 12305, with codes 258/259 for the
	 * accelerometer and 260/261 for the gyroscope. If the sensor is absent or the type is another
	 * one, message stays null, so nothing is registered and nothing is sent.
	 */
	void registerSensor(int sensorType, boolean enable) {
		BaseSocketMessage message = null;

		switch (sensorType) {
		case Sensor.TYPE_GYROSCOPE:
			if (gyroscope != null) {
				if (enable) {
					message = new ControlMessage(260);
					sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
				} else {
					message = new ControlMessage(261);
					sensorManager.unregisterListener(this, gyroscope);
				}
			}
				break;
		case Sensor.TYPE_ACCELEROMETER:
			if (accelerometer != null) {
				if (enable) {
					message = new ControlMessage(258);
					sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				} else {
					message = new ControlMessage(259);
					sensorManager.unregisterListener(this, accelerometer);
				}
			}
			break;
		}
		if (message != null) {
			message.setTargetIp(deviceIp);
			message.setPort(12305);
			message.send();
		}
	}

	/**
	 * Clears the stop flag before creating the threads; otherwise both new loops would see the old
	 * true value and exit at once. Each call creates a new receive thread and a new display
	 * thread.
	 */
	void startStreaming() {
		if (!running) {
			return;
		}
		receiveStopped = false;
		startReceiveThread();
		startDisplayThread();
	}

	@Override
	protected void onPause() {
		// Streaming is stopped here only in full-screen mirror mode, matching onResume, which
		// restarts it only in that mode.
		if (fullscreenMirror) {
			stopStreaming();
		}
		// Sensors and their sender thread stop whenever the activity leaves the foreground;
		// onResume registers the accelerometer and starts the sender thread again.
		stopSensors();
		// The floating button is taken off the window while paused; onResume attaches it again.
		if (sideMenu != null) {
			sideMenu.removeButton();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Stops any running pair before starting fresh receive and display threads.
		if (fullscreenMirror) {
			stopStreaming();
			startStreaming();
		}
		// The side menu is a singleton re-attached on every resume; the new listeners read
		// windowManager and use the panelLayoutParams fetched here.
		sideMenu = SideMenu.getInstance();
		sideMenu.attach(this, proFeature?R.drawable.icon_arrow_left:R.drawable.out);
		panelLayoutParams = sideMenu.getLayoutParams();
		panelClickListener = new PanelClickListener();
		sideMenu.setOnClickListener(panelClickListener);
		if (proFeature) {
			panelTouchListener = new PanelTouchListener();
			sideMenu.setOnTouchListener(panelTouchListener);
		}
		
		// homeButton exists only in the non-pro layout; when its panel is already showing, the
		// floating button is hidden so the two are not shown together.
		if (homeButton != null && homeButton.getVisibility() == View.VISIBLE) {
			sideMenu.hideButton();
		}
		// Only the accelerometer is started here; the gyroscope is never enabled in this class.
		registerSensor(Sensor.TYPE_ACCELEROMETER, true);
		startSensorThread();
		
		// Must follow sideMenu.attach, since restorePenMode may call sideMenu.hideButton.
		restorePenMode();
		
		super.onResume();
	}

	/**
	 * Keeps at most one sender thread; while the field is set, further calls return without
	 * starting another.
	 */
	void startSensorThread() {
		if (sensorThread != null) {
			return;
		}

		sensorThread = new Thread(new Runnable() {

			@Override
			public void run() {
				BaseSocketMessage message;

				try {
					// The thread waits for queued readings until stopSensors interrupts it.
					while (!Thread.currentThread().isInterrupted()) {
						// take blocks until a reading arrives; an interrupt from stopSensors
						// throws InterruptedException, which the catch below absorbs, ending the
						// loop.
						message = sensorEventQueue.take();
						// deviceIp is read for each message, so a device chosen later in
						// onActivityResult receives the following readings.
						message.setTargetIp(deviceIp);
						message.setPort(12305);
						message.send();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clearing the field in finally lets startSensorThread start again after the
					// thread ends normally, is interrupted or fails, unless a newer one took it.
					if (sensorThread == Thread.currentThread())
						sensorThread = null;
				}
			}
		});

		sensorThread.start();
	}

	/**
	 * Set by startSensorThread and cleared by stopSensors or by the thread's own finally block.
	 */
	private Thread sensorThread = null;

	/**
	 * Raises the stop flag, cancels the pending periodic capture requests (message 2) and
	 * interrupts both threads; the UDP socket stays open for reuse and finish closes it.
	 */
	void stopStreaming() {
		receiveStopped = true;
		handler.removeMessages(2);
		stopReceiveThread();
		stopDisplayThread();
	}

	private void stopDisplayThread() {
		if (displayThread != null) {
			receiveStopped = true;
			displayThread.interrupt();
		}
	}

	private void stopReceiveThread() {
		if (receiveThread != null) {
			receiveStopped = true;
			receiveThread.interrupt();
		}
	}

	/**
	 * Static frame-rate counters: the frame listener updates frameCount and lastFrameTime,
	 * sendScreenCapRequest counts requestCount, and calculateFps resets them.
	 */
	private static long frameCount = 0;
	private static long lastFrameTime = 0;
	private static long lastFpsTime = 0;
	private static long fps = 0;
	private static long frameSize = 0;
	private static long requestCount = 0;
	/**
	 * Returns frames per second times 100 over the span since the last reset, then restarts the
	 * span at lastFrameTime. Example: 12 frames with lastFrameTime - lastFpsTime = 1200 ms gives
	 * 12 * 100000 / 1200 = 1000, which is 10 frames per second. With no frames, no requests or no
	 * elapsed time it returns 0 and leaves the counters unchanged.
	 */
	private static int calculateFps() {
		int fps = 0;
		if (frameCount == 0 || requestCount == 0 || (lastFrameTime - lastFpsTime) == 0) {
			return fps;
		}

		fps = (int) (frameCount * 100000 / (lastFrameTime - lastFpsTime));
		long rps = requestCount * 100000 / (lastFrameTime - lastFpsTime);
		frameCount = 0;
		requestCount = 0;
		lastFpsTime = lastFrameTime;

		return fps;
	}
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Both checks matter because the display thread may not have decoded a frame yet,
				// and decodeByteArray yields null for data it cannot decode.
				if (fullTouchImage != null && screenBitmap != null)
					fullTouchImage.setImageBitmap(screenBitmap);
				break;
			case 1:
				fps = calculateFps();
				// Once sent, this message reschedules itself every second.
				this.sendMessageDelayed(obtainMessage(1), 1000);
				break;
			// The receive thread posts the first of these after its first packet. Each run sends a
			// request on a new thread so socket I/O stays off the main thread, then reschedules
			// itself every 100 ms until stopStreaming or onDestroy removes it.
			case  2:
				if (udpSocket!=null) {
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							sendScreenCapRequest(udpSocket);
						}
					});
					thread.start();
					lastRequestTime = System.currentTimeMillis();
				}
				this.sendMessageDelayed(obtainMessage(2), 100);
				break;
				// Posted when the keyboard monitor receives code 1536; makes the hidden text field
				// focusable and focused, then asks for the soft keyboard unless it already appears
				// open.
				case 3:
					Logger.log("should click....");
					keyboardInput.setFocusable(true);
					keyboardInput.setFocusableInTouchMode(true);
					keyboardInput.requestFocus();
					keyboardInput.requestFocusFromTouch();
					if (!keyboardVisible) {
						inputMethodManager.showSoftInput(keyboardInput, InputMethodManager.SHOW_IMPLICIT);
					}
					
					break;
				// Posted by sendPenModeMessage(false): greys out and disables the pen button,
				// selects touch, hides the paint view if shown, and sets drawMode to 3, which
				// makes the btn_touch and btn_pen branches of onClick ignore clicks.
				case 4:
					panelView.findViewById(R.id.btn_pen).setSelected(false);
					panelView.findViewById(R.id.btn_pen).setAlpha(0.5f);
					panelView.findViewById(R.id.btn_pen).setClickable(false);
					panelView.findViewById(R.id.btn_touch).setSelected(true);
					
					drawMode = 3;
					if (penEnabled) {
						 paintView.setVisibility(View.GONE);
						 penEnabled = false;
					}
					break;
				// Posted by sendPenModeMessage(true): unlocks the pen button and returns to normal
				// mode.
				case 5:
					drawMode = MODE_NORMAL;
					panelView.findViewById(R.id.btn_pen).setAlpha(1);
					panelView.findViewById(R.id.btn_pen).setClickable(true);
					break;
				// Posted by the eraser branch of onClick and run after it returns, so the eraser
				// highlight set there is cleared and the pen button ends up selected.
				case 6: 
					 panelView.findViewById(R.id.btn_eraser).setSelected(false);
					 panelView.findViewById(R.id.btn_pen).setSelected(true);
					 break;
					// Success carries the saved image path in msg.obj, which is shown in a toast
					// and then in the capture dialog.
					case 257:
						dismissProgress();
						Toast.makeText(RemoteMainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
						showCaptureDialog((String) msg.obj);
						break;
					case 258:
						dismissProgress();
						Toast.makeText(RemoteMainActivity.this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
						break;
			default:
				break;
			}
		}
	};
	
	 /**
     * 恢复画笔模式
     */
    private void restorePenMode() {
        if (!proFeature) {
            return;
        }

        switch (drawMode) {
        case 0:
            penEnabled = true;
            disablePen();
            panelView.findViewById(R.id.btn_pen).setSelected(false);
            panelView.findViewById(R.id.btn_touch).setSelected(true);
            break;
        case 1:
            enablePen();
            panelView.findViewById(R.id.btn_pen).setSelected(true);
            panelView.findViewById(R.id.btn_touch).setSelected(false);
            break;
        case 3:
        	disablePen();
            panelView.findViewById(R.id.btn_pen).setSelected(false);
        	panelView.findViewById(R.id.btn_touch).setSelected(true);
        default:
            break;
        }
        
        // When the pro tools are visible, the floating button is hidden.
        if (panelView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE) {
            sideMenu.hideButton();
        }
    }
    /**
     * 读取设备的专业版特性
     */
    private void loadProFeature() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("device_feature_pro", false)) {
            proFeature = true;
        } else {
            proFeature = false;
        }
    }
    
    /**
     * Removes two cache files from a fixed sdcard folder when they exist; called from finish.
     */
    private void deleteCacheFiles(){
    	File AppsInfoData = new File("/sdcard/.esharecache/","AppsInfoData");
    	File AppsInfoIp = new File("/sdcard/.esharecache/","AppsInfoIp");
    	if (AppsInfoData.exists()) {
    		AppsInfoData.delete();
    	}
    	if (AppsInfoIp.exists()) {
    		AppsInfoIp.delete();
    	}
    }

	/**
	 * Builds a 50-byte request: five big-endian ints at offsets 0, 4, 8, 12 and 16 holding 26, 0,
	 * 0, the payload length and 0, then the 12 bytes of "getScreenCap" at offsets 20 to 31, with
	 * the rest left zero. It resolves the server host on every call and sends to port 48689.
	 * requestCount grows even when the send fails, and IO errors are only printed.
	 */
	private void sendScreenCapRequest(DatagramSocket udpSocket) {
		byte[] request = "getScreenCap".getBytes();
		byte[] requestBuf = new byte[50];
		requestCount++;
		writeInt(requestBuf, 0, 26);
		writeInt(requestBuf, 4, 0);
		writeInt(requestBuf, 8, 0);
		writeInt(requestBuf, 12, request.length);
		writeInt(requestBuf, 16, 0);
		System.arraycopy(request, 0, requestBuf, 20, request.length);
		try {
			udpSocket.send(new DatagramPacket(requestBuf, 50, InetAddress.getByName(app.getServerIp()), 48689));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes value big-endian into four bytes from offset; for example 12 becomes 00 00 00 0C. The
	 * caller must leave room for offset + 3.
	 */
	private static void writeInt(byte[] stream, int offset, int value) {
		stream[offset] = (byte) ((value >> 24) & 0xFF);
		stream[offset + 1] = (byte) ((value >> 16) & 0xFF);
		stream[offset + 2] = (byte) ((value >> 8) & 0xFF);
		stream[offset + 3] = (byte) (value & 0xFF);
	}

	public static RemoteMainActivity getInstance() {
		return instance;
	}
	/**
	 * The hide set fades to transparent while sliding right by the view's own width, and the show
	 * set reverses it, both over 50 ms. Fill before and after keep the end state applied once the
	 * animation finishes.
	 */
	private void initAnimations() {
		hideAnimSet = new AnimationSet(false);
		showAnimSet = new AnimationSet(false);
		AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
		TranslateAnimation translationOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
		TranslateAnimation translationIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		hideAnimSet.addAnimation(alphaOut);
		hideAnimSet.addAnimation(translationOut);
		showAnimSet.addAnimation(alphaIn);
		showAnimSet.addAnimation(translationIn);
		hideAnimSet.setDuration(50);
		showAnimSet.setDuration(50);
		hideAnimSet.setFillBefore(true);
		showAnimSet.setFillBefore(true);
		hideAnimSet.setFillAfter(true);
		showAnimSet.setFillAfter(true);
	}
	
	 /**
     * 初始化连线绘制的相关对象
     */
    private void initPaintView() {
        paintView = (Paintview) findViewById(R.id.my_paint_view);
        
        penDialog = new Dialog(this, R.style.Dialog);
        paintLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        GestureTouchListener gestureTouchListener = new GestureTouchListener(true, paintView, remoteController);
        gestureTouchListener.setObserver(new GestureTouchListener.TouchObserver() {

            @Override
            public void onEvent(MotionEvent event) {
                if (paintView != null) {
                    paintView.onTouchEvent(event); // 手机操作同步到本地画板
                }
            }
        });
    }
    
	/**
	 * Requires proFeature to be loaded first, since it decides which layout goes into rightPanel
	 * and which buttons get this activity as their click listener.
	 */
	private void initPanel(){
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
		
		rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);
		
		if (proFeature) {
            initPaintView();
            
            rightPanel.setBackgroundResource(R.color.bg_side_menu_pro);
            panelView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
            rightPanel.addView(panelView);
            panelView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
            panelView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
            panelView.findViewById(R.id.btn_file).setOnClickListener(this);
            panelView.findViewById(R.id.btn_touch).setOnClickListener(this);
            panelView.findViewById(R.id.btn_pen).setOnClickListener(this);
            panelView.findViewById(R.id.btn_eraser).setOnClickListener(this);
            panelView.findViewById(R.id.btn_screen).setOnClickListener(this);
            panelView.findViewById(R.id.btn_min).setOnClickListener(this);
            captureButton = (ImageButton) panelView.findViewById(R.id.btn_capture);
            captureButton.setOnClickListener(this);
            // The capture button appears only when the "device_feature_capture" preference is set.
            captureButton.setVisibility(isCaptureEnabled() ? View.VISIBLE : View.GONE);
        } else {
            // Outside pro mode the paint view is still looked up but kept hidden.
            paintView = (Paintview) findViewById(R.id.my_paint_view);
            paintView.setVisibility(View.GONE);
            
            panelView = LayoutInflater.from(this).inflate(R.layout.tv_mirror_right_panel, null);
            rightPanel.addView(panelView);
            exitTvButton = (ImageButton) panelView.findViewById(R.id.btn_exit_tv);
            homeButton = (ImageButton) panelView.findViewById(R.id.btn_home);
            backButton = (ImageButton) panelView.findViewById(R.id.btn_back);
            getOutButton = (ImageButton) panelView.findViewById(R.id.btn_get_out);
            exitTvButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            getOutButton.setOnClickListener(this);
        }
		
	}
	
	 /**
     * captureButton 是否可用, 来自于设备的能力特性
     */
    private boolean isCaptureEnabled() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("device_feature_capture", false)) {
            return true;
        } else {
            return false;
        }
    }
    
	/**
	 * Each edit sends the field's previous length and its new text with flag 0; for example "ab"
	 * becoming "abc" sends "2 abc". When the field fades, its last text is sent with length 0 and
	 * flag 1. The interceptor never consumes a key, since it returns false.
	 */
	private void initTextListeners() {
		keyboardInput.addTextChangedListener(new TextWatcher() {
				int previousLength = 0;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousLength = s.length();
				Logger.log("before change,deletesurroundinglength== " +previousLength );
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				remoteController.sendContent(previousLength+" "+s.toString(), 0);
			}
		});
		keyboardInput.setInterceptor(new FadingTextView.FadeInterceptor() {
			
			@Override
			public boolean onKeyIntercepted(int keyCode, KeyEvent event) {
				event.getAction();
				return false;
			}

			@Override
			public boolean onFadeComplete(CharSequence textbefore) {
				remoteController.sendContent(0 +" "+textbefore.toString(), 1);
				return false;
			}
		});
	}
	  /**
	   * Plays the hide animation and hides every panel button; in pro mode it also closes the pen
	   * dialog so it does not stay open over a hidden panel.
	   */
	  private void hidePanel(View view) {
		view.startAnimation(hideAnimSet);
		if (proFeature) {
            if (penDialog.isShowing()) {
                penDialog.cancel();
            }
            panelView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_file).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
            panelView.findViewById(R.id.btn_min).setVisibility(View.GONE);
            if (captureButton == null) {
                return;
            }
            captureButton.setVisibility(View.GONE);
        } else {
            exitTvButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            getOutButton.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Reverse of hidePanel: plays the show animation and makes every panel button visible again.
	 */
	private void showPanel(View view) {
		view.startAnimation(showAnimSet);
		if (proFeature) {
            panelView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
            panelView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
            if (captureButton == null) {
                return;
            }
            captureButton.setVisibility(View.VISIBLE);
        } else {
            exitTvButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            getOutButton.setVisibility(View.VISIBLE);
        }
	}
	
	     /**
	     * 点击截图按钮后弹出显示截图文件的对话框
	     * 
	     * @param path
	     *            图片路径
	     */
	    private void showCaptureDialog(final String path) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.capture_success);
	        View layout = View.inflate(this, R.layout.dialog_capture, null);
	        ImageView iv = (ImageView) layout.findViewById(R.id.iv_capture_image);
	        iv.setImageBitmap(ImageUtils.loadBitmap(path));
	        
	        builder.setView(layout);
	        builder.setPositiveButton(R.string.capture_share, new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("image/*");
	                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
	                try {
	                    startActivity(Intent.createChooser(intent, getString(R.string.capture_share_title)));
	                }catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        });
	        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                
	            }
	        });
	        builder.show();
	    }
	
    /**
     * 显示画笔设置对话框
     */
    private void showPenSettingsDialog() {
        penDialog.setContentView(R.layout.dialog_penset);
        penDialog.findViewById(penColorButtonId).setSelected(true);
        penDialog.findViewById(penSizeButtonId).setSelected(true);

        Window dialogWindow = penDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT; // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.x = DensityUtils.dpToPx(this, getResources().getDimension(R.dimen.dialog_penset_x));
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        dialogWindow.setAttributes(lp);

        penDialog.setCanceledOnTouchOutside(true);
        penDialog.show();
    }
    
	   /**
     * 显示操作过程提示框
     * 
     * @param resTitle
     * @param resMessage
     */
    private void showProgress(int resTitle, int resMessage) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(resTitle);
            progressDialog.setMessage(getString(resMessage));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            progressDialog.setTitle(resTitle);
            progressDialog.setMessage(getString(resMessage));
        }
    }
    
    /**
     * 关闭提示框
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
    
    /**
     * The socket is created once and reused across restarts. Its 100 ms timeout makes receive
     * return often enough to check the stop flag and send timed requests. If creation fails, the
     * socket stays null and the new thread exits right after starting.
     */
    private void startReceiveThread() {
	    	if (udpSocket == null) {
				try {
					udpSocket = new DatagramSocket();
					udpSocket.setSoTimeout(100);
					udpSocket.setReceiveBufferSize(udpSocket.getReceiveBufferSize() * 2);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}

			receiveThread = new Thread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

					if(udpSocket==null)
						return;
						// A first request goes out at once, without waiting for the timed check in
						// the loop.
						sendScreenCapRequest(udpSocket);
					// Turns true once handler message 2 is scheduled; from then on the handler
					// paces requests every 100 ms and the loop stops sending its own.
					boolean requesting = false;
					
					if (proFeature) {
						try {
							// In pro mode the receive buffer is set to 128 KiB, replacing the
							// doubled size set above.
							udpSocket.setReceiveBufferSize(128 * 1024);
						} catch (SocketException e) {
							e.printStackTrace();
						}
					}
					
					// Every packet is received into this same 1450-byte array, so the data passed
					// to handlePacket is overwritten by the next receive.
					byte[] buffer = new byte[1450];

					while (!receiveStopped) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						if ((System.currentTimeMillis() - lastRequestTime >= receiveIntervalMs || lastRequestTime == 0) && !requesting) {
							sendScreenCapRequest(udpSocket);
							lastRequestTime = System.currentTimeMillis();
						}
						try {
							
							udpSocket.receive(packet);
							// The first big-endian int of a packet gives its type; only type 1
							// goes to the assembler.
							int type = FrameAssembler.readInt(buffer, 0);
							if(type==1){
								streamParser.handlePacket(null, buffer);
							}else {
								Log.d("TvMirror", "unkown package");
							}
							// The first packet that arrives hands request pacing over to the
							// handler.
							if (!requesting && !handler.hasMessages(2)) {
								handler.sendEmptyMessage(2);
								requesting = true;
							}

						} catch (Exception e) {
						}
					}
				}
			});
			receiveThread.start();
	   
    }
    /**
     * Decodes frames off the main thread and posts message 0 for each one. take blocks until a
     * frame arrives; an interrupt from stopDisplayThread throws, the catch absorbs it, and the
     * loop then sees receiveStopped and ends.
     */
    private void startDisplayThread() {
		displayThread = new Thread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

				while (!receiveStopped) {
					try {
						if (bitmapQueue.size() > 1) {
							Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
						}
							
						ByteArrayOutputStream stream  = bitmapQueue.take();
						byte[] jpg = stream.toByteArray();
						screenBitmap = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
					}
				}
			}
		});
		displayThread.start();
	}
	
	  /**
	   * Interrupts and forgets the sender thread, then unregisters both sensors; registerSensor
	   * sends a disable message only for sensors the device has.
	   */
	  void stopSensors() {
	        if (sensorThread != null) {
	            sensorThread.interrupt();
	            sensorThread = null;
	        }
	        registerSensor(Sensor.TYPE_ACCELEROMETER, false);
	        registerSensor(Sensor.TYPE_GYROSCOPE, false);
	    }
	  @SuppressLint("ClickableViewAccessibility")
	  private class PanelClickListener implements View.OnClickListener {
		  private int panelHeight = 0;

		  public PanelClickListener() {
			  DisplayMetrics metrics = new DisplayMetrics();
	          windowManager.getDefaultDisplay().getMetrics(metrics);
	          panelHeight = metrics.heightPixels;
		}
		            @Override
		            public void onClick(View v) {
		              sideMenu.hideButton();
		            showPanel(rightPanel);
		            panelLayoutParams.y = panelHeight / 2 - v.getHeight() / 2;
	            windowManager.updateViewLayout(v, panelLayoutParams);
		            }
					
					}
	    /**
		 * 侧边菜单的touch侦听类
		 */
		@SuppressLint("ClickableViewAccessibility")
		class PanelTouchListener implements View.OnTouchListener {

			private long pressTime;
			private float pressY;
			private float currentY;
			private int screenHeight = 0;
			private int moveCount = 0;
			  private long releaseTime;
			public PanelTouchListener() {
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
	            screenHeight = metrics.heightPixels;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Measures the finger's distance from the bottom edge; for example rawY 1000 on a
				// 1920 px screen gives 920.
				currentY = Math.abs(screenHeight - event.getRawY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					moveCount = 0;
					pressTime = System.currentTimeMillis();
					pressY = currentY;
					break;
				}
				case MotionEvent.ACTION_UP: {
					releaseTime = System.currentTimeMillis();
					windowManager.updateViewLayout(v, panelLayoutParams);
					// The difference is signed: pressing at 920 and releasing at 930 gives 10,
					// under 15, so a release within 200 ms counts as a tap.
					if (currentY - pressY < 15 && releaseTime - pressTime < 200) {// 按下时间小于0.2s视为点击
						sideMenu.hideButton();
						showPanel(rightPanel);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					moveCount ++;
					// The first two move events are ignored so small jitter during a tap does not
					// move the button.
					if (moveCount > 2) {
						// The button follows the finger; its top is measured from the screen's top.
						panelLayoutParams.y = (int) event.getRawY() - v.getHeight() / 2;
						windowManager.updateViewLayout(v, panelLayoutParams);
					}
					break;
				}
				default:
					break;
				}
				return true;
			}

		}
	/**
	 * Handles the buttons of both panel layouts. In pro mode, any button other than the pen closes
	 * the pen dialog first.
	 */
	@Override
	public void onClick(View v) {
		 if (proFeature && v.getId() != R.id.btn_pen && penDialog.isShowing()) { //专业版点击画笔以外的按钮时，画笔设置框消失
	            penDialog.cancel();
	        }
		
		switch (v.getId()) {
		case R.id.btn_exit_tv://点击图标退出当前界面
			finish();
			break;
			
		case R.id.btn_home://平板执行home功能
		case R.id.btn_home_pro:
			remoteController.sendKeyEvent(KeyEvent.KEYCODE_HOME);//专业版客户端发送的发送给server的指令和普通版一样
			break;
			
		case R.id.btn_back://平板执行返回功能
		case R.id.btn_back_pro:
			remoteController.sendKeyEvent(KeyEvent.KEYCODE_BACK);
			break;
			
		case R.id.btn_get_out://点击隐藏右侧面板
		case R.id.btn_min:
			hidePanel(rightPanel);
			sideMenu.showButton();
			break;
			
		// Clears the local and remote drawings and leaves pen mode before opening the file screen.
		case R.id.btn_file://专业版文件被点击处理-点击后进入ProFileActivity,并关闭画笔功能
			paintView.clear();
            remoteController.sendClear(true);
            disablePen();
            Intent profileIntent = new Intent(this, ProFileActivity.class);
            startActivity(profileIntent);
            
			break;
			
		// The capture runs on a worker thread; an empty or null path is reported as failure
		// through message 258, otherwise message 257 carries the path.
		case R.id.btn_capture://点击开始截图
			 showProgress(R.string.capture_title, R.string.capture_message);
             new Thread(new Runnable() {
                 
                 @Override
                 public void run() {
                     String path = ImageUtils.captureScreen(app.getServerIp());
                     if (!TextUtils.isEmpty(path)) {
                         Message msg = new Message();
                         msg.what = 257;
                         msg.obj = path;
                         handler.sendMessage(msg);
                     }else {
                         handler.sendEmptyMessage(258);
                     }
                 }
             }).start();
			break;
			
		case R.id.btn_touch://点击在鼠标模式和画笔模式之间切换
			// Mode 3 means the pen is locked by handler message 4, so the toggle does nothing.
			if(drawMode == 3)
				break;
            if (drawMode != MODE_NORMAL) {
                disablePen();
                v.setSelected(true);
                panelView.findViewById(R.id.btn_pen).setSelected(false);
                panelView.findViewById(R.id.btn_eraser).setSelected(false);
                
                drawMode = MODE_NORMAL;
            } else {
                enablePen();
                v.setSelected(false);
                panelView.findViewById(R.id.btn_pen).setSelected(true);
                drawMode = MODE_PEN;
            }
			break;
			
		case R.id.btn_pen: //点击开启画笔功能
			if(drawMode == 3)
				break;
			// In mode 2 this turns the eraser off locally and remotely and returns to the pen; in
			// pen mode it toggles the settings dialog; in normal mode it enables the pen.
			if (drawMode == 2) {

                paintView.setEraser(false);
                remoteController.sendEraser(false);

                panelView.findViewById(R.id.btn_eraser).setSelected(false);
                v.setSelected(true);

                drawMode = MODE_PEN;
            } else if(drawMode != MODE_NORMAL){
                if (!penDialog.isShowing()) {
                    showPenSettingsDialog();
                } else {
                    penDialog.cancel();
                }
                v.setSelected(true);
                drawMode = MODE_PEN;
            } else {
                enablePen();
                v.setSelected(true);
                panelView.findViewById(R.id.btn_touch).setSelected(false);
                drawMode = MODE_PEN;
            }
			break;
			
		case R.id.btn_eraser: //点击清除画板内容
			// Does nothing in normal mode; otherwise both canvases are cleared and message 6 then
			// moves the highlight back to the pen button.
			if (drawMode != MODE_NORMAL) {
				paintView.clear();
                
                remoteController.sendClear(true);
                v.setSelected(true);
                panelView.findViewById(R.id.btn_pen).setSelected(false);
                drawMode = MODE_PEN;
                handler.sendEmptyMessage(6);
            }
			break;
			
		case R.id.btn_screen://专业版点击右侧面板的屏幕按键-进入显示服务端桌面
	
        	   // The pen is turned off before the connection check; the screen view opens only
        	   // when the check reports ready, choosing EMyLiveActivity9 only when neither the pro
        	   // nor the windows feature is set.
        	   disablePen();
        	    new AppState(this).checkConnection(app.getServerIp(), new AppState.Callback() {
                    @Override
                    public void onReady() { // 进入和普通版一样
                        boolean isWinApp = PreferenceManager.getDefaultSharedPreferences(RemoteMainActivity.this).getBoolean("device_feature_windows", false);
                        Intent imageIntent;
                        if (!proFeature && !isWinApp) {
                        	imageIntent = new Intent(RemoteMainActivity.this, EMyLiveActivity9.class);
                        } else {
                        	imageIntent = new Intent(RemoteMainActivity.this, EMyLiveProActivity.class);
                        }
                        RemoteMainActivity.this.startActivity(imageIntent);
                        RemoteMainActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                        app.setCacheFile(new File(externalStoragePath));
                    }
                });
           
			break;
			
		default:
			break;
		}
	}
	/**
	 * getDefaultSensor returns null when the device lacks a sensor, and registerSensor then skips
	 * it.
	 */
	private void initSensor(){
		 deviceIp = app.getServerIp();
	        sensorEventQueue = new ArrayBlockingQueue<ControlMessage>(15);
	        
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}
	/**
	 * Creates gesture listeners for the touch pad, the slide pad and the full-screen mirror image,
	 * each sending through remoteController.
	 */
	private void initTouchPads() {
		if (!mirrorFromStart) {
			remoteController.sendSwitchEvent(0);
			remoteController.setScale(1.5f, 1.5f);
		}

        GestureTouchListener touchPadListener = new GestureTouchListener(true, findViewById(R.id.touch_pad), remoteController);
        GestureTouchListener gamepadListener = new GestureTouchListener(true, findViewById(R.id.slide_pad), remoteController);
  
        GestureTouchListener fullmouseListener = new GestureTouchListener(true, findViewById(R.id.full_touchPad_mouse), remoteController);
        fullmouseListener.setObserver(new GestureTouchListener.TouchObserver() {
            
            @Override
            public void onEvent(MotionEvent data) {
            	// When the image is letterboxed (any scale type but FIT_XY), touches are moved
            	// into frame coordinates. Example: a 1000x800 view showing a 1920x1080 frame gives
            	// h = 1080 * 1000 / 1920 = 562 and padding (800 - 562) / 2 = 119, so the display
            	// scale becomes 1000x562 and each setLocation call moves the event up by 119.
            	if (screenBitmap != null && screenBitmap.getWidth() > 0 && screenBitmap.getHeight() > 0) {
            		if (fullTouchImage.getScaleType() != ImageView.ScaleType.FIT_XY) { 
								int canvasWidth = fullTouchImage.getWidth();
								int canvasHeight = fullTouchImage.getHeight();
								int h = screenBitmap.getHeight() * canvasWidth / screenBitmap.getWidth();
								int padding = (canvasHeight - h) / 2; // 上下边的宽度
								remoteController.setScaleForDisplay(1, 1, canvasWidth, h);
								for (int i = 0; i < data.getPointerCount(); i++) {
									data.setLocation(data.getX(i), data.getY(i) - padding);
								}
							}
				}
            }
        });
    
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter, on its key down, is forwarded to the remote side and then drops focus and hides
		// the soft keyboard; the event still reaches the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			remoteController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
			keyboardInput.clearFocus();
			keyboardInput.setFocusable(false);
			keyboardInput.setFocusableInTouchMode(false);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
					0);
			inputMethodManager.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
		}
		return super.dispatchKeyEvent(event);
	}
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    
    @Override
    public void onKeyCodeHeld(KeyCode keycode) {
            
    }
    /**
     * Forwards the selected key code only when a controller exists.
     */
    @Override
    public void onKeyCodeSelected(KeyCode keycode) {
        int keyvalue = keycode.getKeyCode();
        if (remoteController != null) {
			remoteController.sendKeyEvent(keyvalue);
		}
    }
    
    /**
     * Request 20 is the device picker opened from onCreate. On OK, the old control socket's
     * streams and the socket itself are closed, each in its own try so one failure does not skip
     * the rest. A new socket then connects to the chosen address and port (default 2012) with a 3
     * s connect timeout and a 6.5 s read timeout, and the controller and touch pads are rebuilt. A
     * connect timeout is ignored silently. Cancelling the picker closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            int channelPort = data.getIntExtra("devicePort", 2012);
            String deviceIpAddress = data.getStringExtra("deviceIp");
            
            Socket controlSocket  = app.getControlSocket();
            if (controlSocket != null) {
                try {
                    controlSocket.getOutputStream().close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    controlSocket.getInputStream().close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    controlSocket.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(deviceIpAddress)) {
                try {
                    controlSocket = new Socket();
                    controlSocket.connect(new InetSocketAddress(InetAddress.getByName(deviceIpAddress), channelPort), 3000);
                    controlSocket.setSoTimeout(6500);
                    app.attachControlSocket(controlSocket, deviceIpAddress, channelPort, true);
                    deviceIp = deviceIpAddress;
                    remoteController = new RemoteController(app);
                    initTouchPads();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if(requestCode == 20 && resultCode == RESULT_CANCELED){
        	finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sends mouse-disable twice, 100 ms apart, blocking the calling thread, then stops streaming.
     * When launched as the main entry, it also detaches the app's control socket and cache file
     * after a further 30 ms. Finally it cancels vibration, closes the UDP socket and deletes the
     * cache files.
     */
    @Override 
    public void finish() {
        suppressTouch = true;
        remoteController.sendMouseEnable(0);
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        remoteController.sendMouseEnable(0);
        stopStreaming();
        if (getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            try {
            	Thread.sleep(30);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
            app.attachControlSocket(null, null, 0, true);
            app.setCacheFile(null);
        }
        
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (udpSocket!=null) {
        	udpSocket.disconnect();
        	udpSocket.close();
 		}
        deleteCacheFiles();
        super.finish();
    }
    /**
     * 画笔开关方法
     */
    public void enablePen() {
        if (penEnabled == false) {
            paintView.setVisibility(View.VISIBLE);
            paintView.reset();
            penEnabled = true;
            panelView.findViewById(R.id.btn_pen).setSelected(true);
            panelView.findViewById(R.id.btn_touch).setSelected(false);
            
            drawMode = MODE_PEN;
            remoteController.sendDraw(MODE_PEN);
        } 
    }
    
    /**
     * Works only while the pen is on: hides the paint view, selects touch and tells the device to
     * return to normal mode.
     */
    public void disablePen() {
        if (penEnabled == true) {
            paintView.setVisibility(View.GONE);
            penEnabled = false;
            panelView.findViewById(R.id.btn_pen).setSelected(false);
            panelView.findViewById(R.id.btn_eraser).setSelected(false);
            panelView.findViewById(R.id.btn_touch).setSelected(true);
            
            drawMode = MODE_NORMAL;
            remoteController.sendDraw(MODE_NORMAL);
        }
    }
 
    
    /**
     * Sends the key through MsgPassService as a text command; for example volume up (24) becomes
     * "KEYEVENT\r\n24\r\n\r\n". This path is separate from remoteController.sendKeyEvent.
     */
    public void sendKeyEvent(int keyEvent){
    	String key = "KEYEVENT\r\n"+ keyEvent + "\r\n\r\n";
		Intent intent = new Intent(this,MsgPassService.class);
		intent.putExtra("command", key);
		startService(intent);
    }
    public void sendMotionEvent(MotionEvent eventData){
    	remoteController.sendPaintEvent(eventData);
    }
    /**
     * Goes through handler messages 5 and 4, so callers on other threads get the view changes
     * applied on the main thread.
     */
    public void sendPenModeMessage(boolean isPenMode){
    	if(isPenMode){
    		handler.sendEmptyMessage(5);
    	}else{
    		handler.sendEmptyMessage(4);
    	}
    }
    
    /**
     * Sends the colour and size read back from the paint view, so the device receives the values
     * it actually applied.
     */
    public void setPenColor(int color) { //设置画笔颜色
        if (penDialog != null) {
            penDialog.cancel();
        }
        paintView.setPenColor(color);
        remoteController.sendPenStyle(paintView.getPenColor(), paintView.getPenSize());
    }
    
    public void setPenSize(int size) { //设置画笔尺寸
        if (penDialog != null) {
            penDialog.cancel();
        }
        
        if (paintView != null) {
            paintView.setPenSize(size);
            remoteController.sendPenStyle(paintView.getPenColor(), paintView.getPenSize());
        }

    }
    
    /**
     * Moves the highlight within the colour group or the size group of the dialog; with no dialog
     * it returns without changing the stored ids.
     */
    public void selectPenSetting(int resId, boolean isColor) {
        if (penDialog != null && isColor) {
            penDialog.findViewById(penColorButtonId).setSelected(false);
            penColorButtonId = resId;
        } else if (penDialog != null && !isColor) {
            penDialog.findViewById(penSizeButtonId).setSelected(false);
            penSizeButtonId = resId;
        } else {
            return;
        }
        
        penDialog.findViewById(resId).setSelected(true);
    }
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}

	@SuppressLint("SdCardPath")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotemain);
		instance = this;
		// permitAll turns off the thread checks, so the blocking network calls this class makes on
		// the main thread, such as the socket connect in onActivityResult, are not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// Must come before initPanel, which reads proFeature.
		loadProFeature();
		app = (ContextApp) getApplication();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		running = true;
		bitmapQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
		streamParser.setListener(new FrameAssembler.FrameListener() {

			@Override
			public void onFrame(int appId, ByteArrayOutputStream data, boolean done, String fileName) {
				if (done) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream(data.size());
					try {
						data.writeTo(stream);

					} catch (IOException e) {
						e.printStackTrace();
					}
					lastFrameTime = System.currentTimeMillis();
					if (lastFpsTime == 0) {
						lastFpsTime = System.currentTimeMillis();
					}
					frameCount++;
					frameSize = stream.size();
					bitmapQueue.clear();
					bitmapQueue.offer(stream);
					lastFrameRequest = lastRequestTime;
				} 
		}
				});
		// A launch as the main entry first opens the device picker; its result arrives in
		// onActivityResult with request code 20.
		if (getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
			intent.setClass(this, FindDeviceActivity.class);
			startActivityForResult(intent, 20);
		}
		remoteController = new RemoteController(app);
		
		fullTouchImage =  (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPadArrow = (ImageView) findViewById(R.id.touch_pad_arrow);
		
		mirrorFromStart = getIntent().getBooleanExtra("startMirror", false);
		if (mirrorFromStart) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			remoteController.setScale(1f, 1f);
			remoteController.sendSwitchEvent(1);
			fullscreenMirror = true;
			if (running) {
				findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
			}
		}
		
		initPanel();
		initAnimations();
		initTouchPads();
		initSensor();
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		keyboardInput = (FadingTextView) findViewById(R.id.pesudo_edittest); 
		initTextListeners();
		// Listens on port 12305; code 1536 shows the keyboard through handler message 3, and any
		// other code toggles and then hides the soft keyboard.
		keyboardSocketMonitor = new ResponseThread(12305,"keyBoardListenerSocket");
		keyboardSocketMonitor.setListener(new ResponseThread.ResponseListener() {
			
			@Override
			public void onResponse(ReceivedDatagram message) {
				int type = new ControlMessage(message).getCode();
				Logger.log("keyboardSocket start......controlType== "+type );
				if (type == 1536) {
					handler.sendEmptyMessage(3);
				} else {
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					inputMethodManager.hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
				}
			}
		});
		keyboardSocketMonitor.start();
		mirrorRootView = findViewById(R.id.root_mirror_tv);
		mirrorRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The height lost to the soft keyboard; for example a 1920 px root with a 1200 px
				// view gives 720, above the 100 px threshold, so the keyboard counts as open.
				int heightDiff = mirrorRootView.getRootView().getHeight() - mirrorRootView.getHeight();
				if (heightDiff > 100) { // Value should be less than keyboard's height
					keyboardVisible = true;
				} else {
					keyboardVisible = false;
				}
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only accelerometer readings are queued; offer drops a reading when all 15 slots are
		// taken.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if(sensorEventQueue.size() > 15){
				sensorEventQueue.poll();
	        }
			// The reading is copied into its message now, as the platform reuses the event.
			ControlMessage message = new ControlMessage(257);
			message.setSensorEvent(event);
			sensorEventQueue.offer(message);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to the device through MsgPassService and are consumed, so the local
		// volume stays unchanged.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// Stops the keyboard monitor and removes pending capture requests; other queued handler
		// messages remain.
		if (keyboardSocketMonitor != null)
			keyboardSocketMonitor.stop();
		handler.removeMessages(2);
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Delete is forwarded on release, and Back closes the screen through finish; every key-up
		// is consumed because true is always returned.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			remoteController.sendKeyEvent(keyCode);
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

}
