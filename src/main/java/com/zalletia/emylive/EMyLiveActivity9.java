/*
 * Streams the device camera to a server over UDP. The preview callback keeps only the latest NV21
 * frame. A FrameSenderThread wakes every 120 ms, or sooner when onProgress queues a value. It
 * compresses that frame to JPEG, adds a rotation derived from sensor and device orientation, and
 * hands it to a PacketWriter whose listener sends each chunk as a datagram to the server on port
 * 48689; with no frame it sends a bundled standby image. onResume opens a camera and calls
 * startStreaming, which also sends a start command to a control client, while finish stops the
 * thread, releases resources and sends the end command.
 */
package com.zalletia.emylive;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.belnenex.benq.remote.R;

import util.ActivityCallback;
import app.util.PacketWriter;
import app.util.ScanProgressListener;
import util.WifiStateReceiver;

import state.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import audio.SpeakerThread;
import control.ControlClient;

/**
 * Besides the click listeners, onProgress wakes the frame sender early and onFinishRequested
 * closes the activity through finish.
 */
@SuppressLint("NewApi")
@TargetApi(8)
public class EMyLiveActivity9 extends Activity implements View.OnClickListener, ActivityCallback, ScanProgressListener, View.OnLongClickListener
{

    private Button closeButton; //关闭按钮
    private ImageView speakerIcon;    //声音按钮
    private ImageView lightIcon;    //闪光灯按钮
    private ImageView switchIcon;    //前后摄像头切换按钮
    private ImageView saveIcon;
    /**
     * Parent whose current size bounds the preview view in resizePreviewView.
     */
    private View rootView;
    /**
     * Toggled between visible and invisible by the menu key and by a long press on the preview.
     */
    private View bottomBar;

    SurfaceView cameraView;
    SurfaceHolder cameraHolder;
    
    /**
     * These five are static, so they outlive one instance: startStreaming closes an earlier
     * control client and socket before making new ones, and onResume asks an earlier sender thread
     * to stop.
     */
    private static Camera camera = null;
    private static DatagramSocket dataSocket = null;
    private static FrameSenderThread frameSender = null;
    private static ControlClient scaner = null;
    private static SpeakerThread speaker = null;

    /**
     * Most recent preview frame, replaced on every preview callback and read by the sender thread;
     * null until the first frame and again after the surface is destroyed, which makes the sender
     * switch to the standby image.
     */
    private YuvImage camera_data;
    /**
     * When true, the sender computes a rotation for each frame instead of sending 0; initViews
     * sets it.
     */
    private boolean rotationCompensate;
    /**
     * Kept even with no camera open so configurePreview can reapply the torch to the next camera.
     */
    private boolean flashOn;
    private boolean voiceEnabled;
    private boolean isFront;
    /**
     * True while no sender thread is running; startStreaming only creates a socket and thread when
     * it is true and then clears it, and the thread sets it back when its loop ends.
     */
    private volatile boolean socketSending = true;
    /**
     * One-shot request set by the save icon and cleared by the sender thread once it writes the
     * next frame to a file.
     */
    private volatile boolean saveRecord;

    private ContextApp app = null;    //保存应用程序对象
    private int jpgQuality = 80;    //设置jpg像质量参数
    /**
     * Start values only; configurePreview overwrites them with the chosen preview size, which the
     * preview callback and captureJpeg then use as the frame dimensions.
     */
    private int camViewWidth = 320;
    private int camViewHeight = 240;
    private WifiManager.WifiLock wifilock;
    /**
     * Destination of every datagram, resolved from the server IP in startStreaming.
     */
    private InetAddress inetAddr = null;
    private final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath(); //保存根目录
    /**
     * Scratch buffer handed to PacketWriter for each frame; its size matches the datagram length
     * used in the chunk listener.
     */
    private byte[] imageBuf = new byte[1450];
    private DisplayOrientationListener displayOrientationListener;
    /**
     * Used only as a wake-up signal: the sender ignores the values it polls.
     */
    private BlockingQueue<Integer> message; //消息队列
    private WifiStateReceiver wifiReceiver;
    private PacketWriter packWriter = new PacketWriter();
    /**
     * Index of the open camera; volatile because the sender thread reads it to look up the sensor
     * orientation.
     */
    private volatile int cameraId = 0;
    /**
     * Number of frames discarded after a camera switch.
     */
    private final int MAX_QUEUE = 3;
    /**
     * Post-decremented for each captured frame, so a value of 3 drops exactly three frames (3, 2
     * and 1 pass the check, 0 does not); it keeps going negative afterwards, and each switch
     * resets it.
     */
    private volatile int ignoreFrame;
    /**
     * Shows a toast with the text carried by 0x0 messages, letting the sender thread report a
     * saved file through the main thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message message){
            if (message.what == 0x0){
                Toast.makeText(EMyLiveActivity9.this.getApplicationContext(), (String)message.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Background loop that sends one frame per wake-up until requestStop or an interrupt ends it.
     */
    class FrameSenderThread extends Thread {
        /**
         * Written by the main thread through requestStop and read by the loop, hence volatile; the
         * loop notices it at its next pass, up to about 120 ms later.
         */
        volatile boolean stop = false;

        void requestStop() {
            stop = true;
        }
        
        public void run(){
            // Sequence number for each frame; it also advances for dropped frames, so numbering
            // keeps counting through a camera switch.
            long index = 0;
            while (!stop){
                try {
                    //等待消息，最长120毫秒
                    final int polltime = 120;
                    // The polled value is ignored, so this only paces the loop: it waits up to 120
                    // ms, or returns as soon as onProgress offers a value.
                    message.poll(polltime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop with the same cleanup as a stop request.
                    break;
                }

                // Null when no preview frame has arrived or compression failed.
                byte[] frameData = captureJpeg();
                if (frameData != null) {
                    // After stopCamera the last frame of the old camera stays in camera_data, so
                    // these first frames after a switch are skipped.
                    if (ignoreFrame-- > 0) {//camera切换后，丢弃camera的最新几张画面
                        index++;
                        continue;
                    }
                    // Cleared before writing so one tap saves one frame; the folder is the one
                    // initViews creates when storage is mounted, and a write failure is only
                    // printed, with no toast.
                    if (saveRecord) {
                        saveRecord = false;
                        try {
                            String picName = rootPath + "/belnenex_image/mylive-"+System.currentTimeMillis()+".jpg";
                            FileOutputStream fs = new FileOutputStream(picName);
                            try {
                                fs.write(frameData);
                            } finally {
                                fs.close();
                            }
                            // The message is obtained with a null object and the file path is
                            // attached afterwards for the handler to show.
                            Message mes = mHandler.obtainMessage(0x0, null);
                            mes.obj = picName;
                            mHandler.sendMessage(mes);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    int rotate = 0;

                    // Combines the sensor orientation of the current camera with the snapped
                    // device rotation; for example a sensor at 90 with displayRotation 90 gives
                    // (270 - 90 + 360) % 360 = 180, and any sensor value other than 0, 90, 180 or
                    // 270 leaves rotate at 0.
                    if (rotationCompensate) {
                        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, camInfo);
                        switch (camInfo.orientation) {
                            case 0:
                                // For a sensor at 0 the back camera counts the rotation the other
                                // way: displayRotation 90 gives 270 for the back camera and 90 for
                                // the front one.
                                rotate = (camInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) ?
                                        (360 - displayRotation) : displayRotation;
                                rotate %= 360;
                                break;
                            case 90:
                                rotate = (270 - displayRotation + 360) % 360;
                                break;
                            case 180:
                                rotate = displayRotation % 360;
                                break;
                            case 270:
                                rotate = (displayRotation + 90 + 360) % 360;
                                break;
                        }
                    }

                    long timestamp = System.currentTimeMillis();
                    // PacketWriter passes each chunk of the frame to the listener set in onCreate,
                    // which sends it on this thread.
                    packWriter.sendChunks(0, timestamp, index++, rotate, imageBuf, frameData);
                } else {
                    //没有摄像头画面时，发送待机图片
                    byte[] standby = loadStandbyImage();
                    if (standby != null) {
                        long timestamp = System.currentTimeMillis();
                        packWriter.sendChunks(0, timestamp, index++, 0, imageBuf, standby);
                    }
                }
            }

            // Lets the next startStreaming create a fresh socket and sender thread.
            socketSending = true;

            // The speaker is released both here and in finish; each clears the static reference so
            // it is released once.
            if (speaker != null) {
                speaker.release();
                speaker = null;
            }
        }
       
    }

    /**
     * Stops streaming and releases everything the activity acquired before finishing. The sender
     * is only asked to stop, so it may still complete the frame it is sending after this returns.
     */
    public void finish() {
        socketSending = true;
        if (frameSender != null) {
            frameSender.requestStop();
        }

        if (speaker != null) {
            speaker.release();
            speaker = null;
        }

        // The receiver may already be unregistered by onPause; the resulting exception is
        // swallowed.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
        }

        // Release throws if the lock is not held; that is swallowed too.
        try {
            wifilock.release();    // 释放wifi锁
        } catch (Exception e) {
        }

        if (AppState.getInstance() != null) {
            AppState.getInstance().release();
        }

        // Skipped when the AppState exit listener triggered this finish. Otherwise the end command
        // goes out four times, 300 ms apart, blocking the calling thread for about 900 ms in
        // total, before the control client is closed.
        if (!skipFinishScan) {
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
            }
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
            }
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e1) {
            }
            sendScreenCapFinish();
        }

        if (scaner != null) {
            scaner.close();
        }
        super.finish();

    }

    /**
     * Builds the stop command in the same CRLF-separated form as the start command in
     * startStreaming, ending with a blank line; nothing is sent when there is no control client.
     */
    private void sendScreenCapFinish() {
        if (scaner != null) {
            String msg = "ScreenCap\r\n" + "finish" + "\r\n\r\n";
            scaner.send(msg.getBytes());
        }
    }

    /**
     * Binds the views and listeners: a tap on the preview starts autofocus and a long press
     * toggles the bottom bar.
     */
    @TargetApi(9)
    private void initViews() {
        cameraView = (SurfaceView) findViewById(R.id.cameraview);
        rootView = findViewById(R.id.root_view);
        cameraView.setOnClickListener(this);
        cameraView.setOnLongClickListener(this);
        cameraHolder = cameraView.getHolder();
        // surfaceChanged in this callback configures and starts the preview once the surface has a
        // size.
        cameraHolder.addCallback(surfaceCallback);
        // Camera preview needed push buffers on older platform levels.
        cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        closeButton = (Button)findViewById(R.id.camora_close);
        speakerIcon = (ImageView)findViewById(R.id.speaker);
        lightIcon = (ImageView)findViewById(R.id.light);
        switchIcon = (ImageView)findViewById(R.id.switchover);
        saveIcon = (ImageView)findViewById(R.id.image_save);
        bottomBar = findViewById(R.id.bottom_bar);

        closeButton.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        lightIcon.setOnClickListener(this);
        switchIcon.setOnClickListener(this);
        saveIcon.setOnClickListener(this);

        saveIcon.setVisibility(View.GONE);
        // The folder for saved frames is created only when external storage is mounted; otherwise
        // a later save fails in the sender and is only printed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File filePath = new File(rootPath + "/belnenex_image");
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
		} else
			saveIcon.setVisibility(View.GONE);
		
        rotationCompensate = true;

        // Switching needs at least two cameras, so the switch icon is hidden otherwise.
        if (Camera.getNumberOfCameras() < 2) {
            switchIcon.setVisibility(View.GONE);
        }
    }
    
    /**
     * Starts a speaker thread for the server's speaker port when turned on and none exists, and
     * releases it when turned off; the flag also makes startStreaming start a speaker.
     */
    private void setVoice(boolean on) {
        voiceEnabled = on;
        if (on) {
            if (speaker == null) {
                speaker = new SpeakerThread(app.getServerIp(), app.getSpeakerPort());
                speaker.start();
            }
        } else {
            if (speaker != null) {
                speaker.release();
                speaker = null;
            }
        }
    }

    //停止当前camera预览，并释放资源
    private void stopCamera() {
        // Detaches the preview callback before release so no more frames reach camera_data; the
        // last stored frame is kept.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the first front-facing camera that succeeds. The current camera is released only once
     * a front camera is found, so with none the old camera stays open and isFront is unchanged; if
     * every front camera fails to open, no camera remains open.
     */
    @TargetApi(9)
    private void openFrontCamera() {
        int cameraCount=0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras(); // get cameras number

        for (int camIdx = 0; camIdx < cameraCount; camIdx ++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo ); // get camerainfo
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                // 代表摄像头的方位，目前有定义值两个分别为 CAMERA_FACING_FRONT前置和 CAMERA_FACING_BACK后置
                if( camera != null){
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                try {
                    camera = Camera.open(camIdx);
                    cameraId = camIdx;
                    configurePreview(camViewWidth, camViewHeight);
                    restartPreview();
                    isFront = true;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开启小灯
     */
    private void turnOnFlash() {
        // The flag is set before the null check so a camera configured later picks the torch up in
        // configurePreview; setParameters failures are only printed.
        flashOn = true;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//灯光常量,开启小灯
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭小灯
     */
    private void turnOffFlash() {
        // Mirror of turnOnFlash: the flag changes even with no open camera.
        flashOn = false;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//灯光常量，关闭小灯
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the raw standby resource and returns its bytes, or null if reading fails.
     */
    public byte[] loadStandbyImage() {
        InputStream is = this.getResources().openRawResource(R.raw.emylive_standby);
        return readAllBytes(is);
    }

    /**
     * Sizes one buffer from available(), fills it with a single read, copies it through a
     * ByteArrayOutputStream and closes both streams; an IOException yields null.
     */
    private byte[] readAllBytes(InputStream is) {
        byte[] readBuffer = null;
        try {
            byte[] data = new byte[is.available()];
            is.read(data);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bout.write(data);
            readBuffer = bout.toByteArray();
            bout.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readBuffer;
    }

    /**
     * 捕获摄像头画面并压缩成JPEG格式
     */
    public byte[] captureJpeg() {
        byte[] rawImage = null;
        if (camera_data != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
            Rect rect = new Rect(0, 0, camViewWidth, camViewHeight);
            try {
                camera_data.compressToJpeg(rect, jpgQuality, baos);
                rawImage = baos.toByteArray();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rawImage;
    }
    
    /**
     * Feeds device orientation readings into displayRotation, skipping readings where the device
     * lies flat and the angle is unknown.
     */
    private class DisplayOrientationListener extends OrientationEventListener {

        public DisplayOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) return;
            displayRotation = snapRotation(orientation, displayRotation);
        }
    }

    /**
     * Device rotation snapped to 0, 90, 180 or 270; written by the orientation listener and read
     * by the sender thread.
     */
    private int displayRotation = 0;

    /**
     * Rounds plus to the nearest multiple of 90 only when it is at least 50 degrees from base
     * around the circle, otherwise keeps base; base -1 always snaps. With base 0, 40 stays 0, 60
     * becomes (105 / 90) * 90 = 90, and 350 stays 0 because the wrapped distance is only 10.
     */
    public static int snapRotation(int plus, int base) {
        boolean snap = true;
        if (base != -1) {
            final int diff = Math.abs(plus - base);
            snap = Math.min(diff, 360 - diff) >= 50;
        }
        return snap ? ((plus + 45) / 90 * 90) % 360 : base;
    }

    /**
     * Converts the display's Surface rotation constant to degrees, with 0 for any other value.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }

    /**
     * Gives the preview display orientation for camera cameraId at device rotation degree. A front
     * camera is mirrored, so the sum is turned the other way: sensor 270 at degree 90 gives (270 +
     * 90) % 360 = 0, then (360 - 0) % 360 = 0. A back camera with sensor 90 gives 90 at degree 0
     * and 0 at degree 90.
     */
    public static int computeDisplayOrientation(int degree, int cameraId) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int displayRotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degree = (info.orientation + degree) % 360;
            displayRotation = (360 - degree) % 360;
        } else {
            degree = (info.orientation - degree + 360) % 360;
            displayRotation = degree;
        }
        return displayRotation;
    }

    /**
     * Prefers sizes whose width-to-height ratio is within 0.05 of width / height, picking the one
     * whose height is closest to height; the first of equal candidates wins. If none matches the
     * ratio, it falls back to the closest height alone. A null or empty list gives null.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> cameraSizes, int width, int height) {
        double screenRatio = (double) width / height;
        Camera.Size bestSize = null;

        if (cameraSizes == null) return null;

        double minDiff = Double.MAX_VALUE;
        double minHeightDiff = Double.MAX_VALUE;

        for (Camera.Size size : cameraSizes) {
            double cameraRatio = (double) size.width / size.height;

            if (Math.abs(cameraRatio - screenRatio) > 0.05) continue;

            if (Math.abs(size.height - height) < minHeightDiff) {
                minHeightDiff = Math.abs(size.height - height);
                bestSize = size;
            }
        }

        if (bestSize == null) {
            for (Camera.Size size : cameraSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    minDiff = Math.abs(size.height - height);
                    bestSize = size;
                }
            }
        }

        return bestSize;
    }

    /**
     * Opens the first camera, front or back, that opens without error, leaving camera null if all
     * fail; it neither configures nor starts the preview and does not set isFront.
     */
    @TargetApi(9)
    private void openAnyCamera() {
        int cameraCount;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras(); // get cameras number

        for (int camIdx = 0; camIdx < cameraCount; camIdx ++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo ); // get camerainfo
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ||
                    cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                // 代表摄像头的方位，目前有定义值两个分别为 CAMERA_FACING_FRONT前置和 CAMERA_FACING_BACK后置
                try {
                    camera = Camera.open(camIdx);
                    cameraId = camIdx;
                    return;
                } catch (RuntimeException e) {
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When AppState signals exit, the end commands are skipped and the activity finishes.
        if (AppState.getInstance() != null) AppState.getInstance().setExitListener(new AppState.ExitListener() {

            @Override
            public void onExit() {
                skipFinishScan  = true;
                finish();
            }
        });
        
        // Window features must be requested before setContentView.
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //应用运行时，保持屏幕高亮，不锁屏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ecamera);

        app = (ContextApp)getApplication();

        WifiManager wifimanager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Held while the activity runs and released in finish.
        wifilock = wifimanager.createWifiLock("wifi mylive");

        if (!wifilock.isHeld()) {
            wifilock.acquire(); //对wifi加锁
        }
        
        // Capacity 10; onProgress drops values when it is full.
        message = new ArrayBlockingQueue<Integer>(10);
        wifiReceiver = new WifiStateReceiver(this);

        // Runs on the sender thread: each chunk goes out as one datagram of its first 1450 bytes
        // to inetAddr on port 48689. Send errors, including having no socket, are only printed, so
        // the stream carries on.
        packWriter.setListener(new PacketWriter.ChunkListener() {
            public void onChunk(byte[] data) {
                DatagramPacket packet = new DatagramPacket(data, 1450, inetAddr, 48689);
                try {
                    dataSocket.send(packet);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        initViews();
        // Created here but only enabled in onResume and disabled in onPause.
        displayOrientationListener = new DisplayOrientationListener(this);
    }

    /**
     * The menu key toggles the bottom bar, the same as a long press on the preview.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            int visible = bottomBar.getVisibility();
            bottomBar.setVisibility((visible==View.INVISIBLE)?View.VISIBLE:View.INVISIBLE);
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The autofocus result is ignored by its callback.
            case R.id.cameraview:
                if (camera != null)
                    camera.autoFocus(autoFocusCallback);
                break;
        	case R.id.camora_close:    //关闭按钮，关闭相机，
        	    finish();   //退出自身
        		break;
        	case R.id.speaker:    //声音按钮
        	    if (voiceEnabled) {
                    setVoice(false);
                    speakerIcon.setImageResource(R.drawable.icon_voice_on);
                } else {
                    setVoice(true);
                    speakerIcon.setImageResource(R.drawable.icon_voice_off);
                }
        		break;
        	case R.id.light:    //闪光灯按钮
        	    if (flashOn) {
                    turnOffFlash();
                    lightIcon.setImageResource(R.drawable.icon_light_on);
                } else {
                    turnOnFlash();
                    lightIcon.setImageResource(R.drawable.icon_light_off);
                }
        		break;
        	// The next three frames are dropped, and the torch is switched off in either
        	// direction, since configurePreview gives the newly opened camera the flashOn value,
        	// now false.
        	case R.id.switchover:    //前后摄像头切换
        	    ignoreFrame = MAX_QUEUE;
        	    if (isFront) {
                    isFront = false;
                    stopCamera();
                    try {
                        flashOn = false;
                        lightIcon.setImageResource(R.drawable.icon_light_on);
                        // Camera.open() without an index opens the first back-facing camera;
                        // cameraId is set to 0 for the rotation lookups.
                        camera = Camera.open();//打开后置摄像头
                        cameraId = 0;
                        configurePreview(camViewWidth, camViewHeight);
                        restartPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    flashOn = false;
                    lightIcon.setImageResource(R.drawable.icon_light_on);
                    openFrontCamera();
                };
        		break;
        	case R.id.image_save:
        	    // Handled by the sender thread on its next frame.
        	    saveRecord = true;
                break;
        }
    }

    /**
     * surface类，通过它把Camera作图打印出来
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Runs whenever the surface gets a size, which is when the preview is first configured and
        // started.
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            configurePreview(width, height);
            restartPreview();
        }

        public void surfaceCreated(SurfaceHolder holder) {

        }

        // Releasing the camera here and clearing the frame makes the sender thread fall back to
        // the standby image.
        public void surfaceDestroyed(SurfaceHolder holder) {
            //release camera
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera=null;
            }
            camera_data = null;
        }
    };

    /**
     * Does nothing until both a camera and a surface exist. Picks the preview size through fixed
     * targets: 640x480 first; if that pick is not 640 wide, 480x320; if still neither 640 nor 480
     * wide, 320x240. For sizes 800x600, 352x288 and 320x240 the picks are 800x600, then 352x288,
     * then 320x240. The chosen size becomes the frame size, and the torch state is reapplied.
     */
    private void configurePreview(int width, int height) {
        if (camera == null || cameraHolder.getSurface() == null) return;

        try {
            camera.setPreviewDisplay(cameraHolder);
        } catch (Throwable ex) {
            Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", ex);
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
        Camera.Size bestSize = chooseBestPreviewSize(cameraSizes, 640, 480);
        if (bestSize.width != 640) bestSize = chooseBestPreviewSize(cameraSizes, 480, 320);
        if (bestSize.width != 640 && bestSize.width != 480) bestSize = chooseBestPreviewSize(cameraSizes, 320, 240);
        camViewHeight = bestSize.height;
        camViewWidth = bestSize.width;
        parameters.setPreviewSize(camViewWidth, camViewHeight);
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resizePreviewView();
    }
    
    /**
     * Keeps only the newest frame; frames arriving between two wake-ups of the sender are never
     * sent.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            camera_data = new YuvImage(data, android.graphics.ImageFormat.NV21, camViewWidth, camViewHeight,
                    null);
        }
    };

    /**
     * Passed to autoFocus; the outcome is not used.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    /**
     * Registers the Wi-Fi receiver, wakes the sender, replaces the control client and sends it the
     * start command, and starts the speaker if voice is on. Only when no sender is running does it
     * replace the socket, resolve the server address and start a new sender. Failures to create
     * the socket or resolve the address are ignored here.
     */
    private synchronized void startStreaming() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(wifiReceiver, filter);

        onProgress(0);
        if (scaner != null) {
            scaner.close();
        }

        scaner = new ControlClient(this, app);
        String msg = "ScreenCap\r\n" + "start" + "\r\n\r\n";
        scaner.send(msg.getBytes());
        if (voiceEnabled) {
            if (speaker == null) {
                speaker = new SpeakerThread(app.getServerIp(), app.getSpeakerPort());
                speaker.start();
            }
        }

        if (socketSending) {
            if (dataSocket != null) {
                dataSocket.disconnect();
                dataSocket.close();
            }

            try {
                dataSocket = new java.net.DatagramSocket();
            }
            catch (SocketException e1) {
            }
            try {
                inetAddr = InetAddress.getByName(app.getServerIp());
            }
            catch (UnknownHostException e) {
            }

            socketSending = false;
            frameSender = new FrameSenderThread();
            frameSender.start();
        }
    }

    /**
     * Stops the preview before re-attaching the frame callback and setting the display
     * orientation, then starts it again; a failure is only printed, leaving the preview stopped.
     */
    private void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(previewCallback);
            try {
                applyDisplayOrientation();
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the preview view to fit inside rootView with the frame's aspect ratio. For a 640x480
     * frame in a 1920x1080 root, 640 * 1080 < 1920 * 480, so the height fills 1080 and the width
     * is 1080 / 480 * 640 = 1440; in a 1080x1920 root the width fills 1080 and the height is 810.
     * A root of size 0 gives a 0 by 0 view.
     */
    private void resizePreviewView() {
        float scaleW = 1;
        float scaleH = 1;
        if (camViewWidth * rootView.getHeight() < rootView.getWidth() * camViewHeight) {
            scaleW = (float)rootView.getHeight() / camViewHeight * camViewWidth;
            scaleH = rootView.getHeight();
        } else {
            scaleW = rootView.getWidth();
            scaleH = (float)rootView.getWidth() / camViewWidth * camViewHeight;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)scaleW, (int)scaleH);
        cameraView.setLayoutParams(params);
    }

    /**
     * Uses the window's current rotation, not the sensor-based displayRotation that the sender
     * uses.
     */
    private void applyDisplayOrientation() {
        if (camera != null) {
            int result = computeDisplayOrientation(getDisplayRotation(this), cameraId);
            camera.setDisplayOrientation(result);
        }
    }

    /**
     * The value is only a wake-up for the sender; offer drops it when the queue already holds 10.
     */
    @Override
    public void onProgress(int progress) {
        message.offer(progress);
    }

    /**
     * Set by the AppState exit listener so finish skips the end commands.
     */
    private boolean skipFinishScan;
    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public boolean onLongClick(View v) {
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Only stops the orientation listener and the Wi-Fi receiver; the sender thread keeps running,
     * and once surfaceDestroyed clears the frame it sends the standby image. Any exception, such
     * as an unregistered receiver, is swallowed.
     */
    protected void onPause() {
        try {
            if (displayOrientationListener != null)
                displayOrientationListener.disable();
            unregisterReceiver(wifiReceiver);
        } catch (Exception e){
        }
        super.onPause();
    }

    public void onResume(){
        super.onResume();
        if (displayOrientationListener != null)
            displayOrientationListener.enable();
        // The camera is reopened on every resume. If no camera can be opened, the activity ends
        // without starting the stream.
        stopCamera();//应用onPause退出时释放资源
        // Tries the first back-facing camera and marks it as the back one; failures fall through
        // to openAnyCamera.
        if (camera == null)
            try {
                camera = Camera.open();//打开后置摄像头
                cameraId = 0;
                isFront = false;
            } catch (Exception e) {

            }
        try {
            if (camera == null)
                openAnyCamera();
        } catch (Exception e) {

        }
        if (camera == null) {
            socketSending = false;
            finish();
            return;
        }

        // Streaming starts only when no sender is running and a server IP is known.
        if (socketSending && app.getServerIp() != null) {
            if (frameSender != null) frameSender.requestStop();
            startStreaming();
        }
    }
}
