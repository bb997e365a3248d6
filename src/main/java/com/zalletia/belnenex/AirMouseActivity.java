/*
 * Turns the phone into an air mouse for a remote screen, driving a cursor from the gyroscope when
 * one reports, and otherwise from smoothed accelerometer tilt. Sensor callbacks turn readings into
 * cursor moves or raw tilt values and send them through RemoteController, along with the
 * press/drag state that touch events on the pad record. When started as the launcher entry, a
 * device picker runs first, and its result opens the control socket that the screen-size query and
 * RemoteController use. A UDP listener opens or closes the keyboard screen on request from the
 * device, and finish sends mouse-disable messages and, for launcher starts, detaches the socket.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.history.RemoteController;

import udp.ControlMessage;
import udp.ReceivedDatagram;

import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.belnenex.benq.remote.R;
import com.belnenex.sensormonitor.ResponseThread;
import com.belnenex.sensormonitor.ResponseThread.ResponseListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AirMouseActivity extends Activity implements View.OnTouchListener, SensorEventListener
{
   
    /**
     * Static, so it is shared by every instance and lives across activity restarts; loaded from
     * preferences in onCreate. It serves three roles: the accelerometer change threshold, the
     * gyroscope step divisor (times 100), and the gyroscope send interval in milliseconds (times
     * 100).
     */
    private   static float sensitivity = .12f;
    
    /**
     * Listens for keyboard open/close requests; stopped in finish.
     */
    private com.belnenex.sensormonitor.ResponseThread keyboardListener;
    /**
     * -1 marks that no accelerometer reading has been taken yet; the first reading seeds these.
     */
    private float lastX = -1f;
    private float lastY = -1f;
    private float lastZ = -1f;
    
    /**
     * Ring-buffer position, advanced before each write, so the first sample lands in slot 1.
     */
    private  int sampleIndex = 0;
    /**
     * Last ten accelerometer readings per axis, negated, smoothed by trimmedMean before sending.
     */
    private float[] samplesX = new float[10];
    private float[] samplesY = new float[10];
    private float[] samplesZ = new float[10];
    boolean gyroActive = false;
    /**
     * Button code sent with each mouse update; written by onTouch and read by the sensor
     * callbacks.
     */
    private volatile int buttonState = -1;

    /**
     * Time of the last mouse message, used to throttle both sensor paths.
     */
    private long lastSendTime = -1;
    RemoteController remoteInput = null;
    private ContextApp app;
    private SensorManager sensorManager;  
    private Sensor accelerometerSensor = null;
    private Sensor gyroSensor = null;
    private Vibrator vibrator;    //震动器    
    private ImageView touchPad;
    private ImageButton calibrateButton;
    private ImageButton homeButton;
    private ImageButton backButton;
    private ImageButton keyboardButton;
    private TextView tipText;
    private SeekBar factorSeekBar;
    /**
     * Defaults until the device reports its size through the GETFBINFO reply.
     */
    private float screenWidth = 1280;
    private float screenHeight = 720;
    private float lastDeltaX = 0;
    private float lastDeltaY = 0;
    /**
     * Cursor position in remote screen pixels, moved and clamped only by the gyroscope path.
     */
    private float cursorX = 0;
    private float cursorY = 0;
    
    private Handler handler = new Handler();

    /**
     * 屏幕坐标置中
     */
    private void centerCursor(){
        cursorX = screenWidth/2;
        cursorY = screenHeight/2;
    }
    
    
    private void initSensors()
    {
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); 
        //陀螺仪作为光标控制的导航
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  //加速传感器
        // Reset so the accelerometer path runs until the first gyroscope event arrives.
        gyroActive = false;
    }

    /**
     * 排序后去掉两端各两个值再取平均
     */
    private float trimmedMean(float[] samples) {
        // Sorting a copy keeps the ring buffer in arrival order. With ten samples, the two lowest
        // and two highest are dropped and the middle six are averaged.
        float[] clone = samples.clone();
        Arrays.sort(clone);
        float sum = 0;
        for (int i=2; i<clone.length-2;i++){
            sum += clone[i];
        }
        // Needs more than four samples; the buffers hold ten, so this divides by 6.
        return sum/(clone.length-4);
    }
    
    
    private float loadDelta() { 
        // Default 0.06 shows as 0.12 in the tip text and as seek bar progress 6.
        SharedPreferences sh = getPreferences(MODE_PRIVATE);
        return sh.getFloat("DELTA_ACCELEROMETER", 0.06f);
    }

    private void saveDelta(float delta) {
        SharedPreferences sh = getPreferences(MODE_PRIVATE);
        sh.edit().putFloat("DELTA_ACCELEROMETER", delta).commit();
    }


    /**
     * Disables the remote mouse twice, with a 100 ms pause between, after stopping the keyboard
     * listener. For a launcher start, it waits 500 ms more and then detaches the control socket
     * and cache file, since this activity opened them.
     */
    @Override
    public void finish(){
        remoteInput.sendMouseEnable(0);
        if (null != keyboardListener){
            keyboardListener.stop();
        }
        
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        remoteInput.sendMouseEnable(0);
        // Only launcher starts went through the device picker in onCreate.
        if(null!=getIntent().getAction() && getIntent().getAction().equals(Intent.ACTION_MAIN)){
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            app.attachControlSocket(null, null, 0, true);
            app.setCacheFile(null);
        }
        super.finish();
    }
    
    void startKeyListener(){
        // UDP listener on port 12305.
        keyboardListener = new ResponseThread(12305, "keyBoardListenerSocket") ;
        keyboardListener.setListener(new ResponseListener(){
            @Override
            public void onResponse(ReceivedDatagram msg)
            {
                // Parsed on the listener thread; the UI change is posted to the main thread
                // through handler.
                final int code = new ControlMessage(msg).getCode();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0x600 brings KeyboardActivity to the front, clearing anything above
                        // it; any other code closes the open keyboard screen, if there is one.
                        if(code == 0x600) {
                            startActivityClearTop(KeyboardActivity.class);
                        }else{
                            if (null != KeyboardActivity.instance) {
                                KeyboardActivity.instance.finish();
                                KeyboardActivity.instance = null;
                            }

                        }
                    }
                });
            }
            
        });
        keyboardListener.start();
    }
    
    
    public boolean isNumeric(String str){
        // Also matches the empty string, so an empty field passes; the parse that follows it then
        // throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 20 is the device picker started in onCreate. On success, any old control socket
        // has its streams and socket closed one by one, so one failure does not skip the rest.
        if (requestCode==20 && resultCode==RESULT_OK){
            int devicePort = data.getIntExtra("devicePort", 2012);
            String deviceIp = data.getStringExtra("deviceIp");
            
            Socket socket = app.getControlSocket();
            if(socket!=null){
                try
                {
                    socket.getOutputStream().close();
                }
                catch (Exception ioe)
                {
                    ioe.printStackTrace();
                }
                
                try
                {
                    socket.getInputStream().close();
                }
                catch (Exception ioe)
                {
                    ioe.printStackTrace();
                }
                
                try
                {
                    socket.close();
                }
                catch (Exception ioe)
                {
                    ioe.printStackTrace();
                }              
                
            }
            // With no IP returned, the old socket stays closed and no new one is opened.
            if (!TextUtils.isEmpty(deviceIp)){
                try
                {
                    InetAddress inetAddress = InetAddress.getByName(deviceIp);
                    
                    socket = new Socket(); 
                    // Connect gives up after 3 s; reads then time out after 6.5 s.
                    socket.connect(new InetSocketAddress(inetAddress, devicePort), 3000);
                    socket.setSoTimeout(6500);
                    app.attachControlSocket(socket, deviceIp, devicePort, true);
                    // A new controller is made after attaching, so it uses the new socket.
                    remoteInput  = new  RemoteController(app);
                    remoteInput.sendSwitchEvent(0);
                    
    
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                }
                catch (SocketTimeoutException e)
                {
                    // 连接超时时忽略
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
        }else if (requestCode==20 && resultCode==RESULT_CANCELED){

            // Leaving the picker without a device closes the air mouse too.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickClose(View view){
        finish();
    }
    /**
     * Layout, sensors and listeners are set up before super.onCreate, which runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.airmouse);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (ContextApp)getApplication();

        remoteInput  = new  RemoteController(app);
        
        // Launcher starts must pick a device first; the result arrives in onActivityResult.
        if(null!=getIntent().getAction() && getIntent().getAction().equals(Intent.ACTION_MAIN)){
            Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
            intent.setClass(this, FindDeviceActivity.class);
            startActivityForResult(intent, 20);
        }


        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);    //实例化震动器         
        sensorManager= (SensorManager)getSystemService(Service.SENSOR_SERVICE);
        initSensors();

        touchPad = (ImageView)findViewById(R.id.full_touchPad_mouse);
        touchPad.setOnTouchListener(this);
        calibrateButton = (ImageButton)findViewById(R.id.calibrate);
        calibrateButton.setOnTouchListener(this);
        homeButton = (ImageButton)findViewById(R.id.home);
        homeButton.setOnTouchListener(this);
        backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnTouchListener(this);
        keyboardButton = (ImageButton)findViewById(R.id.keyboard);
        keyboardButton.setOnTouchListener(this);
        
        tipText = (TextView)findViewById(R.id.tiptext);
        
        sensitivity = loadDelta();
        // The tip shows twice the stored value, so 0.06 shows as 0.12.
        tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity*2));
        
        factorSeekBar = (SeekBar)findViewById(R.id.seekfactor);
        // Progress is the sensitivity in hundredths: 0.06 gives 6, and onProgressChanged turns
        // progress 6 back into 0.06.
        factorSeekBar.setProgress((int)(sensitivity*100));
        factorSeekBar.setThumb(null);
        factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
            {
                sensitivity = progress*1.0f/100;
                tipText.setText(String.format("%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity*2));
                saveDelta(sensitivity);
                
            }
        });
        
        // Volume is sent only when the drag ends, not on each progress step.
        SeekBar seekBar_voice = (SeekBar) findViewById(R.id.vol_progresss);
        seekBar_voice.setThumb(null);
        seekBar_voice.setProgress(NewRemoteMainActivity.volumeLevel);
        seekBar_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int index = seekBar.getProgress();
                remoteInput.setVolume(index);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }

        });
        
        // Asks the device for its screen size off the main thread, since the socket read blocks.
        // It returns quietly when no socket is attached yet, as on a launcher start before a
        // device is picked.
        new Thread(){
            
            public void run(){
                try
                {
                    Socket socket = app.getControlSocket();
                    if(socket==null)
                        return;
                    // Request is the command, a "1" line, then an empty line, each ending in CRLF.
                    String request = "GETFBINFO" + "\r\n" + "1" + "\r\n" + "\r\n";
                    socket.getOutputStream().write(request.getBytes());
                    socket.getOutputStream().flush();
    
                    byte[] data = new byte[64];
                    int length = 0;
                    
                    // One read of at most 64 bytes; the reply is expected as width CRLF height.
                    length = socket.getInputStream().read(data);
                    if(length<=0)
                        return;
                    // Decodes the whole buffer, so bytes past length are included.
                    String helloMsg = new String(data);
                    String[] hellos = helloMsg.split("\r\n");
                    
                    try
                    {
                        // A non-numeric first field leaves the 1280x720 defaults; parse failures
                        // are caught below.
                        if(isNumeric(hellos[0])){
                            screenWidth = Integer.parseInt(hellos[0]);
                            screenHeight = Integer.parseInt(hellos[1]);
                            
                            // Recenters the cursor for the new size, e.g. 1920x1080 gives 960,540.
                            centerCursor();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }.start();

        startKeyListener();
        super.onCreate(savedInstanceState);
    }

    /**
     * Stops sensor delivery and disables the remote mouse while hidden.
     */
    @Override
    protected void onPause()
    {
        sensorManager.unregisterListener(this);
        remoteInput.sendMouseEnable(0);
        super.onPause();
    }
    /**
     * Both sensors are registered at the fastest rate when present, and the switch event is sent
     * again each time the activity shows.
     */
    @Override
    protected void onResume()
    {
        if(null!=accelerometerSensor)
        {
            //给传感器设置监听事件  
            sensorManager.registerListener(this,accelerometerSensor,SensorManager.SENSOR_DELAY_FASTEST);//注册加速度传感器，灵敏值fastest
            
        }
        if(null!=gyroSensor)
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);  
        remoteInput.sendSwitchEvent(0);

        super.onResume();
    }
    /**
     * Gyroscope events move the cursor directly, and once one arrives, accelerometer events are
     * ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {

        final int sensorType = sensorEvent.sensor.getType();
        
        if(sensorType==Sensor.TYPE_GYROSCOPE){
            // Rotation rate is scaled by 30 and truncated to whole steps: axis 2 drives X and axis
            // 0 drives Y, both negated. A reading of 0.5 gives -15.
            float x = (float) (-(int)( sensorEvent.values[2] *30) );
            float y = (float) (-(int)( sensorEvent.values[0] * 30) );
            //陀螺仪, 模拟鼠标
            gyroActive = true;
            // The cursor moves only when the step differs from the last one.
            if (x!=lastDeltaX || y!=lastDeltaY){
                // A sensitivity of 0, from seek bar progress 0, is raised to 0.01 so the divisor
                // below is never zero.
                if (sensitivity<=0){
                    sensitivity = 0.01f;
                }
                
                lastDeltaX = x;
                lastDeltaY = y;
                // With sensitivity 0.06 the divisor is 6, so a step of -15 moves the cursor 2.5
                // pixels left.
                cursorX += x/(sensitivity*100);
                cursorY += y/(sensitivity*100);
                // Clamped to 0..screenWidth and 0..screenHeight.
                if (cursorX>screenWidth){
                    cursorX = screenWidth;
                }else if(cursorX<0){
                    cursorX = 0;
                }
                if (cursorY>screenHeight){
                    cursorY = screenHeight;
                }else if (cursorY<0){
                    cursorY = 0;
                }
            }
            // Sends at most once per sensitivity*100 ms, 6 ms at the default, even when the cursor
            // has not moved, so button state changes still go out.
            if (System.currentTimeMillis()-lastSendTime>sensitivity*100){
                lastSendTime = System.currentTimeMillis();                
                remoteInput.sendGyroscopeEvent(cursorX, cursorY, buttonState);
            }
            return;
        }
        if(gyroActive)
            return;

        boolean isChanged = false;
        float deltaX = 0;
        float deltaY = 0;
            
         float[] values = sensorEvent.values;
        // Wraps after slot 9 back to 0.
        if( sampleIndex == samplesX.length -1)
            sampleIndex = 0;
        else
            sampleIndex ++;
        
        samplesX[sampleIndex] = -values[0];
        samplesY[sampleIndex] = -values[1];
        samplesZ[sampleIndex] = -values[2];
            

          // Current raw tilt, compared against the last tilt that counted as a change.
          deltaX = -values[0] ;        
          deltaY = -values[1] ;
          
          // The first reading only seeds the baseline, so it cannot count as a change.
          if(lastX==-1 || lastY==-1){
          lastX  = deltaX;
          lastY  = deltaY ;
          }
          // An axis counts as changed when it moves by more than sensitivity, 0.06 at the default;
          // only a changed axis updates its baseline.
          if(Math.abs(deltaX - lastX  ) >sensitivity){
              lastX = deltaX;
              isChanged = true;
          }
          if(Math.abs(deltaY -  lastY) >sensitivity){
              lastY = deltaY;
              isChanged= true;
          }
        
        if(isChanged){
            long currentTime = System.currentTimeMillis();
            // Allows at most one send per millisecond.
            if (currentTime - lastSendTime>0){
                lastSendTime = currentTime;
                if(null!=remoteInput){
                    // Sends the smoothed tilt, not the cursor position; the remote side turns it
                    // into movement.
                    remoteInput.sendAirMouseEvent(
                            trimmedMean(samplesX),
                            trimmedMean(samplesY),
                            buttonState
                    );
                }
            }
        }
    }
    
    /**
     * Touch pad events set the button code and send press or release at once. The other buttons
     * act only on ACTION_UP and return false for other actions, so those are not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
        case R.id.full_touchPad_mouse: {
                // 按键状态: 0 按下, 1 抬起, 2 拖动, -1 无
                if(gyroActive){  //使用陀螺仪来模拟鼠标
                    // In gyroscope mode, press and release are sent at once with the current
                    // cursor position, and then the state returns to -1. Only moves leave 2 for
                    // the gyroscope loop to repeat with each update.
                    buttonState = event.getAction();
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        remoteInput.sendGyroscopeEvent(cursorX, cursorY, 1);
                        buttonState = -1;
                        vibrator.vibrate(100);
                    }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                        remoteInput.sendGyroscopeEvent(cursorX, cursorY, 0);     
                        buttonState = -1;
                    }else{
                        buttonState = 2;
                    }
                    
                }else{
                    // In accelerometer mode, press and release are sent at once with the smoothed
                    // tilt.
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        remoteInput.sendAirMouseEvent(trimmedMean(samplesX), trimmedMean(samplesY), 1);
                        buttonState = -1;
                        vibrator.vibrate(100);
                    }else if(event.getAction()==MotionEvent.ACTION_DOWN){
                        remoteInput.sendAirMouseEvent(trimmedMean(samplesX), trimmedMean(samplesY), 0);         
                    }else{
                        buttonState = 2;
                    }
                    // The raw action code is kept for the sensor loop: 0 for down, 2 for move; after
                    // up, -1 for none.
                    buttonState = event.getAction() == MotionEvent.ACTION_UP ? -1 : event.getAction();
                }               
                return true; 
            } 
        // Recenters the local cursor only; the remote side sees the new position on the next
        // gyroscope send.
        case R.id.calibrate:{

            if(event.getAction()==MotionEvent.ACTION_UP){
                centerCursor();
            }else{
                return false;
            }
            vibrator.vibrate(100);
            break;
        }

        case R.id.home:
        {
            if(event.getAction()==MotionEvent.ACTION_UP){
                remoteInput.sendKeyEvent(KeyEvent.KEYCODE_HOME);
            }else{
                return false;
            }
            vibrator.vibrate(100);
            break;
        }
        case R.id.back:
        {
            if(event.getAction()==MotionEvent.ACTION_UP){
                remoteInput.sendKeyEvent(KeyEvent.KEYCODE_BACK);
            }else{
                return false;
            }
            vibrator.vibrate(100);
            break;
        }
        // Opens the local keyboard screen on release, and returns false for every action.
        case R.id.keyboard:
        {
            if(event.getAction()==MotionEvent.ACTION_UP){
                startActivity(new Intent(this, KeyboardActivity.class));
            }
            return false;
        }
        
        default: return false;
        }
        return false;
    }
    
    /**
     * CLEAR_TOP reuses an existing instance of cls in the task and finishes the activities above
     * it.
     */
    protected void startActivityClearTop(Class<?> cls) {
        Intent intent = new Intent(AirMouseActivity.this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    
    
}
