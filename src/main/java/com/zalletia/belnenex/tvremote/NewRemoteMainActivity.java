/*
 * Runs the phone-side remote screen for a TV box: it finds a box through FindDeviceActivity,
 * connects to it over TCP, and turns taps, swipes, hardware keys, typed text and app-grid choices
 * into calls on RemoteController. onCreate opens the search at once, and onActivityResult hands
 * the returned intent to ConnectTask, which replaces the control socket, may ask for a password,
 * and then starts the speaker session and the keyboard socket. The main-looper handler acts as the
 * shared clock: its message codes drive the Wi-Fi poll, the keyboard heartbeat, the connect
 * timeout, the volume repeat and the multi-touch reset. initData must run before initViews,
 * because the views use its controller and saved labels.
 */
package com.zalletia.belnenex.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.belnenex.AirMouseActivity;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.KeysButton;
import com.zalletia.belnenex.PasswordChecker;
import com.zalletia.belnenex.ToastUtil;
import com.zalletia.belnenex.tvremote.layout.FixedLayout;
import com.zalletia.belnenex.tvremote.widget.AutoResizeTextButton;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.belnenex.tvremote.widget.KeyCode;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.belnenex.benq.remote.R;
import com.belnenex.sensormonitor.ResponseThread;

import app.history.RemoteController;
import app.data.DeviceInfoReader;
import app.mirror.MirrorHeartbeat;
import event.EventHub;
import json.JsonEncoder;
import app.util.Logger;
import udp.ControlMessage;
import udp.ReceivedDatagram;
import com.zalletia.belnenex.tvremote.ConnectionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRemoteMainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, KeyCodeButton.KeyCodeListener, GestureTouchListener.TouchObserver, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, ConnectionListener, MirrorHeartbeat.MirrorControlListener, GestureDetector.OnGestureListener, PasswordChecker.DeviceSearch {
    /**
     * Every instance shares this level because it is static. onKeyDown clamps it to 0..30 and
     * onStopTrackingTouch copies the seek bar into it. initViews starts the bar at this value, so
     * a recreated screen keeps the last level.
     */
    public static int volumeLevel = 10;
    /**
     * Set at the end of onCreate and read through getInstance; it stays null until the first
     * onCreate has finished.
     */
    public static NewRemoteMainActivity instance;
    /**
     * True only while the search opened by restartDeviceSearch is pending. When that search is
     * cancelled and a server IP is known, onActivityResult posts message 2121 to reconnect the
     * last box. connectLastDevice and openDeviceList reset it to false.
     */
    public static boolean isRestart;
    /**
     * Preference keys for the two user-defined buttons' package and label. initData and
     * showAppPicker spell the same strings out literally, so renaming a key means changing those
     * places too.
     */
    private final String userKey0Pref = "user_key0";
    private final String userKey1Pref = "user_key1";
    private final String appName0Pref = "APP_NAME0";
    private final String appName1Pref = "APP_NAME1";
    /**
     * Same value as the handler's connect-timeout message, which ConnectTask posts and which
     * onMirrorControl and onPostExecute remove; those places use the literal 1001.
     */
    private final int connectTimeoutWhat = 1001;
    /**
     * startSpeakerSession connects to this port on the server IP whatever speakerPort the connect
     * intent carried; that intent value only goes to app.setSpeakerPort.
     */
    int speakerSocketPort = 8122;
    /**
     * Raised by onInputShown and consumed by the feedback text's beforeTextChanged, which sends
     * one sendKeyboardBegin and lowers it again. The box therefore hears of a new typing session
     * once per keyboard opening.
     */
    public Boolean keyboardShown = Boolean.valueOf(false);
    private ImageView startSettingButton;
    private String macAddress;
    /**
     * Set by the mouse, d-pad and touch-pad tab rows and sent along with menu, power,
     * volume-finish and keyboard-begin events. onCreate clicks the mouse tab, so it holds the
     * mouse mode string from the start.
     */
    private String currentMode;
    private KeyCode powerKeyCode;
    private KeyCode menuKeyCode;
    private KeysButton controlKeys;
    /**
     * Cached pool created in onCreate. It runs the keyboard socket reader and every sendJson
     * write, so neither blocks the main thread.
     */
    private ExecutorService executor;
    /**
     * Loop flag for the reader in connectKeyboardSocket. It is set before connecting and cleared
     * by the end of the stream or by onDestroy.
     */
    private boolean keyboardSocketRunning;
    private BufferedReader keyboardReader;
    private BufferedWriter keyboardWriter;
    private Socket keyboardSocket;
    private SeekBar volumeBar;
    private AlertDialog appPickerDialog;
    private RelativeLayout rootView;
    private String userKey1;
    private Dialog powerDialog;
    /**
     * Becomes true once a control socket is attached, on either the password path or the plain
     * path of ConnectTask.
     */
    private boolean deviceConnected = false;
    private ImageView rightPanel;
    private WifiManager wifiManager;
    private Thread socketReceiverThread;
    private ScreenStateReceiver screenReceiver;
    private AppAdapter appAdapter;
    private LinearLayout mouseTab;
    private RemoteController remoteController;
    private String lastInputText = null;
    private ResponseThread keyboardListenerThread;
    private TextView touchText;
    private ImageView mouseIcon;
    private ImageView touchPadIcon;
    private FadingTextView feedbackText;
    private ImageView keyboardButton;
    /**
     * Holds the scheduler of the current volume-key repeat, or null when none is running;
     * stopVolumeRepeat shuts it down and clears it.
     */
    private ScheduledExecutorService volumeExecutor;
    private ImageView powerButton;
    private ProgressDialog progressDialog;
    private String deviceName;
    private TextView deviceNameText;
    private ImageView devicesListButton;
    private Vibrator vibrator;
    private ViewGroup mousePanel;
    private ViewGroup slidePanel;
    private ViewGroup appsPanel;
    private ViewGroup bottomLayout;
    private ViewGroup rightLayout;
    private KeyCodeButton keyboardKeyButton;
    private KeyCodeButton airMouseKeyButton;
    private AutoResizeTextButton userDefineButton1;
    private AutoResizeTextButton userDefineButton2;
    private RelativeLayout operatingLayout;
    private ViewGroup keysPanel;
    private GridView appGridView;
    private ProgressBar loadingProgress;
    private Button refreshButton;
    private Button closeButton;
    private ImageView gesturePadView;
    private ImageView bottomPanel;
    private LinearLayout dpadTab;
    private ViewGroup gesturePad;
    private ViewGroup slidePad;
    private TextView mouseText;
    private TextView keysText;
    private TextView appsText;
    private ContextApp app;
    /**
     * The main app grid and the picker dialog share it through the same adapter. Every click
     * handler indexes its apps list by grid position.
     */
    private AppRepository appRepository = new AppRepository();
    private SharedPreferences preferences;
    private Lock lock;
    private Boolean active = Boolean.valueOf(true);
    private ImageView autoButton;
    private String userKey0;
    private MirrorHeartbeat socketReceiver;
    private ImageView dpadIcon;
    private FixedLayout allLayout;
    private GestureDetector gestureDetector;
    private ImageView upButton;
    private ImageView downButton;
    private ImageView leftButton;
    private ImageView rightButton;
    private ImageView okButton;
    private ImageView volumeDownButton;
    private ImageView volumeUpButton;
    private String modelName;
    /**
     * True while a two-finger gesture on the gesture pad is in progress. Each two-pointer event
     * pushes message 2122 back by 1000 ms, and that message clears the flag, so onScroll sends
     * nothing until a second after the last two-finger event.
     */
    private boolean multiTouchActive;
    private LinearLayout touchPadTab;
    private ImageView menuButton;
    private TextView mouseTextUnused;
    /**
     * True once the current text has been sent as final (mode 1), so Enter, the IME action and the
     * fade callback do not send it again. Every text change resets it.
     */
    private Boolean textCommitted = Boolean.valueOf(false);
    private String deviceModel;
    private boolean loadingApps = false;
    /**
     * Pixel distance a gesture-pad drag must travel from the last anchor before onScroll sends one
     * d-pad key.
     */
    int scrollThreshold = 75;
    private LinearLayout rootLayout;
    private ImageView touchPad;
    /**
     * Time of the last SCREEN_OFF broadcast. It starts at 0, so the first SCREEN_ON before any
     * SCREEN_OFF already counts as more than 10 s later.
     */
    private long screenOffTime;
    /**
     * The up and down cases of the control keys share this value, so two up/down releases within
     * 200 ms send only one key. Example: up at 0 ms and down at 150 ms send only up.
     */
    private long lastKeyTime = 0;
    private String appName0 = "";
    private String appName1 = "";
    /**
     * Chooses which user slot the shared picker dialog fills. It is set each time the dialog is
     * shown and read when an item is clicked.
     */
    private boolean pickingUserKey0 = false;
    /**
     * The back key finishes the screen only when pressed again within 2000 ms of the press that
     * showed the exit toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Created in initData around this activity. ConnectTask gives it each new socket, asks it
     * whether a password is needed, and lets it run the password dialog or the greeting.
     */
    PasswordChecker<NewRemoteMainActivity> connection;

    /**
     * A null token, as from a view not attached to a window, is ignored; hideKeyboard does the
     * same work.
     */
    private void hideKeyboardFor(IBinder editText) {
        if (editText != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText, 2);
    }

    /**
     * Compares the class name of the top task's top activity by substring, so any activity whose
     * name contains this class's simple name counts as on top. The Wi-Fi poll and the screen
     * receiver use it so that they open the search only while this screen is in front.
     */
    private boolean isOnTop() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
        ComponentName componentName = runningTaskInfo.topActivity;
        String currentActivityName = componentName.getClassName();
        if (currentActivityName.contains(NewRemoteMainActivity.class.getSimpleName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the hotspot state through reflection on WifiManager's hidden getWifiApState method and
     * its WIFI_AP_STATE_ENABLED field, and returns true only when the two match. A missing method
     * or field, or an access failure, gives false. Together with isWifiEnabled, this lets the 550
     * poll accept a phone that is itself a hotspot.
     */
    public static boolean isWifiApEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState", new Class[0]);
            int i = (Integer) method.invoke(wifiManager, new Object[0]);
            Field field = wifiManager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int j = (Integer) field.get(wifiManager);
            if (i == j) {
                return true;
            }
            return false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * wifiManager is set in initViews, so this must not run before it; the 550 poll is first
     * posted after initViews.
     */
    private boolean isWifiEnabled() {
        return this.wifiManager.isWifiEnabled();
    }

    /**
     * loadingApps stops a second load from starting while one runs, so tapping refresh during a
     * load does nothing. The finish callback moves to the main thread, where it hides the spinner,
     * hands the repository to the adapter again and clears the flag. The listener is replaced on
     * every call, and useCache goes straight to the repository.
     */
    private void loadApps(boolean useCache) {
        if (this.loadingApps) {
            return;
        }
        Log.e("appdev", "loading the apps begin");
        this.loadingApps = true;
        this.loadingProgress.setVisibility(View.VISIBLE);
        this.appRepository.setLoadListener(new AppRepository.AppLoadListener() {
            @Override
            public void onLoadFinished() {
                Log.e("appdev", "loading finished the apps");
                NewRemoteMainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewRemoteMainActivity.this.loadingProgress.setVisibility(View.GONE);
                        NewRemoteMainActivity.this.appAdapter.setRepository(NewRemoteMainActivity.this.appRepository);
                        NewRemoteMainActivity.this.loadingApps = false;
                    }
                });
            }
        });
        this.appRepository.load(this, useCache);
    }

    /**
     * onDestroy unregisters this receiver. It watches screen on, screen off and unlock to decide
     * when to reopen the device search.
     */
    private void registerScreenReceiver() {
        this.screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        registerReceiver(this.screenReceiver, filter);
    }

    /**
     * Does nothing when the view or the input method service is null.
     */
    public static void showSoftInput(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((v != null) && (imm != null)) {
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * shutdownNow interrupts a pending repeat, so no further volume messages are posted. Clearing
     * the field lets the next press create a fresh scheduler.
     */
    private void stopVolumeRepeat() {
        if (this.volumeExecutor != null) {
            this.volumeExecutor.shutdownNow();
            this.volumeExecutor = null;
        }
    }

    /**
     * The label is formatted into the uninstall_tip string for the message. On yes, the uninstall
     * goes to the box, the repository is cleared so the next load fetches a new list, and onClick
     * on the mouse text switches back to the mouse panel.
     */
    @SuppressLint("StringFormatInvalid")
    private void showUninstallDialog(byte[] bytes, final String label, final String packageName) {
        BitmapDrawable icon = new BitmapDrawable(getResources(), toBitmap(bytes));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(icon).setTitle(label).setMessage(String.format(getString(R.string.uninstall_tip), label)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                NewRemoteMainActivity.this.remoteController.uninstallApp(packageName);
                NewRemoteMainActivity.this.appRepository.clear();
                NewRemoteMainActivity.this.onClick(NewRemoteMainActivity.this.mouseText);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Each press gets a new single-thread scheduler. The task runs at once and then 300 ms after
     * each previous run, posting message 3 for volume up or 1 for volume down, so the key is sent
     * from the main thread. Holding for one second sends about four keys, at 0, 300, 600 and 900
     * ms. Any other view id gets a scheduler with nothing scheduled.
     */
    private void startVolumeRepeat(final int viewId) {
        this.volumeExecutor = Executors.newSingleThreadScheduledExecutor();
        switch (viewId) {
            case R.id.iv_volume_plus:
                this.volumeExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        NewRemoteMainActivity.this.handler.sendEmptyMessage(3);
                    }
                }, 0L, 300L, TimeUnit.MILLISECONDS);
                break;
            case R.id.iv_volume_reduction:
                this.volumeExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        NewRemoteMainActivity.this.handler.sendEmptyMessage(1);
                    }
                }, 0L, 300L, TimeUnit.MILLISECONDS);
                break;
        }
    }

    /**
     * Reads device_name from preferences, which ConnectTask writes before onPostExecute calls
     * this. One model name hides the start-setting button and swaps the menu drawable, and a
     * device name containing a fixed model tag shows the auto-focus button. Because this is called
     * on the main thread, runOnUiThread runs its task immediately.
     */
    private void updateDeviceViews() {
        this.deviceName = PreferenceManager.getDefaultSharedPreferences(this).getString("device_name", "");
        if ((this.modelName != null) && (!this.modelName.isEmpty()) && (this.modelName.equals("QS01"))) {
            this.startSettingButton.setVisibility(View.GONE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NewRemoteMainActivity.this.menuButton.setBackgroundResource(R.drawable.iv_setting_ps);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    NewRemoteMainActivity.this.menuButton.setBackgroundResource(R.drawable.menu_selector);
                }
            });
            this.startSettingButton.setVisibility(View.VISIBLE);
        }
        this.deviceNameText.setText(this.deviceName);
        if (this.deviceName.contains("GS2")) {
            this.autoButton.setVisibility(View.VISIBLE);
        } else {
            this.autoButton.setVisibility(View.GONE);
        }
    }

    /**
     * An empty array gives a null bitmap without decoding, and BitmapFactory also returns null for
     * data it cannot decode.
     */
    private Bitmap toBitmap(byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes.length != 0) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }

    /**
     * Reconnects without asking only when the saved network name equals the current one (ignoring
     * case) and a previous connect stored device_config as true. It then feeds the saved port,
     * speaker port, name and IP to ConnectTask, with fixed fallbacks for missing values. In every
     * other case the search opens with request 10. This intent carries no "modelname", so
     * modelName becomes null on this path.
     */
    private void connectLastDevice() {
        isRestart = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("device_network_ssid", "").equalsIgnoreCase(getSsid())) {
            if (prefs.getBoolean("device_config", false)) {
                int port = prefs.getInt("device_port", 2012);
                int speakerPort = prefs.getInt("device_speaker_port", 25123);
                String savedName = prefs.getString("device_name", "");
                String savedIp = prefs.getString("device_ip", "0.0.0.0");
                Intent intent = new Intent();
                intent.putExtra("devicePort", port);
                intent.putExtra("deviceName", savedName);
                intent.putExtra("deviceIp", savedIp);
                intent.putExtra("speakerPort", speakerPort);
                new ConnectTask().execute(new Intent[]{intent});
                return;
            }
            Intent intent = new Intent(this, FindDeviceActivity.class);
            startActivityForResult(intent, 10);
            return;
        }
        Intent intent = new Intent(this, FindDeviceActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Marks the search as the one opened with this screen and passes that flag on to
     * FindDeviceActivity.
     */
    private void restartDeviceSearch() {
        isRestart = true;
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("isRestart", true);
        startActivityForResult(intent, 10);
    }

    /**
     * Asks the box for its server info over the control socket and reads serverVersion and
     * deviceModel from the JSON. Only a version of 201 or more opens the speaker socket, with a
     * 3000 ms connect timeout and a 2000 ms read timeout. On success, MirrorHeartbeat runs on its
     * own thread and start() is called. Example: version "200" returns false, so ConnectTask
     * dismisses the progress dialog itself. An empty reply returns false, and a JSON error tears
     * down any receiver.
     */
    private boolean startSpeakerSession(String deviceName) {
        boolean connected = false;//是否连接上
        String serverInfo = DeviceInfoReader.queryServerInfo(this.app.getControlSocket());
        Log.d("SHY", "devicesModle--->" + serverInfo);
        if (!TextUtils.isEmpty(serverInfo))
            try {
                JSONObject json = new JSONObject(serverInfo);
                String serverVersion = json.getString("serverVersion");
                String deviceMode = json.getString("deviceModel");
                this.deviceModel = deviceMode;

                if (Integer.valueOf(serverVersion).intValue() >= 201) {
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(InetAddress.getByName(this.app.getServerIp()), this.speakerSocketPort), 3000);
                        socket.setSoTimeout(2000);
                        this.app.setSpeakerSocket(socket);
                        connected = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (connected) {
                        this.socketReceiver = new MirrorHeartbeat(this, this.app);
                        this.socketReceiverThread = new Thread(this.socketReceiver);
                        this.socketReceiverThread.start();
                        this.socketReceiver.start();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.socketReceiver != null) {
                    this.socketReceiver.stop();
                    this.socketReceiver = null;
                }
                if (this.socketReceiverThread != null) {
                    this.socketReceiverThread.interrupt();
                    this.socketReceiverThread = null;
                }
            }
        return connected;
    }

    /**
     * Returns null until onCreate has finished once.
     */
    public static NewRemoteMainActivity getInstance() {
        return instance;
    }

    /**
     * Tries eth1 and then wlan0, and formats the hardware address as upper-case hex pairs joined
     * by colons, dropping the trailing colon: bytes 0x0a and 0x1b give "0A:1B". No interface, or
     * any exception such as a null address, gives the fixed fallback string.
     */
    public static String getMacAddress() {
        StringBuffer buffer = new StringBuffer();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] mac = networkInterface.getHardwareAddress();
            for (byte b : mac) {
                buffer.append(String.format("%02X:", b));
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:02";
    }

    /**
     * The SSID is whatever WifiManager reports. ConnectTask stores it after a successful connect,
     * and connectLastDevice compares against that stored value.
     */
    private String getSsid() {
        return ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it does not
     * exist. initViews uses the result as top padding.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * When the input method is active, the keyboard is toggled, and showSoftInput is also asked
     * for the focused view. A missing focus or any other failure is only printed.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        try {
            showSoftInput(this, getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to hideKeyboardFor, including ignoring a null token.
     */
    private void hideKeyboard(IBinder editText) {
        if (editText != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText, 2);
    }
    /**
     * Anchor of the last drawn trail point on the bottom panel, reset on each ACTION_DOWN;
     * touchStartY plays the same part for the right panel.
     */
    private float touchStartX = 0.0F;
    private float touchStartY = 0.0F;

    /**
     * Draws a fading marker every 10 px from the last anchor to the current x, in whichever
     * direction the finger moved. Example: anchor 23 with the finger at 51 places markers at 20,
     * 30 and 40, stops when the next step reaches 53, then moves the anchor to 51. A marker at or
     * past the panel width returns at once without moving the anchor.
     */
    void drawBottomTrail(MotionEvent event) {
        int width = this.bottomPanel.getWidth();
        int height = this.bottomPanel.getHeight();

        int i = 1;
        int action = event.getAction();
        if (action == 0) {
            this.touchStartX = event.getX();
        }
        if (event.getX() < this.touchStartX) {
            i = -1;
        }
        float startX = this.touchStartX;

        while (true) {
            if (i > 0) {
                if (startX > event.getX()) {
                    break;
                }
            } else {
                if (startX < event.getX()) {
                    break;
                }
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, height);
            // Adding 5 before the integer division rounds to the nearest 10: 23 becomes 20 and 27
            // becomes 30.
            params.leftMargin = ((int) (startX + 5) / 10 * 10);
            if (params.leftMargin >= width) {
                return;
            }
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.touch_down);
            imageView.setLayoutParams(params);
            // Each marker is added to bottomLayout and is only hidden when its alpha animation
            // ends.
            this.bottomLayout.addView(imageView);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            imageView.startAnimation(animation);
            startX += 10 * i;
        }
        this.touchStartX = event.getX();
    }

    /**
     * Starts a ResponseThread built with 12305 and a name. Command 1536 opens KeyboardActivity,
     * and any other command finishes the open one and clears its static instance. The work is
     * posted to the handler so the activity switch happens on the main thread; finish stops the
     * thread.
     */
    void startKeyboardListener() {
        this.keyboardListenerThread = new ResponseThread(12305, "keyBoardListenerSocket");
        // 此键盘监听线程仅仅用来在大屏端开关键盘时，将键盘手机端的状态做出修改
        this.keyboardListenerThread.setListener(new ResponseThread.ResponseListener() {
            @Override
            public void onResponse(final ReceivedDatagram message) {
                final int command = new ControlMessage(message).getCode();
                NewRemoteMainActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (command == 1536) { //大屏键盘开启
                            NewRemoteMainActivity.this.openActivity(KeyboardActivity.class);
                        } else {
                            if (KeyboardActivity.instance != null) {
                                KeyboardActivity.instance.finish();
                                KeyboardActivity.instance = null;
                            }
                        }
                    }
                });
            }
        });
        this.keyboardListenerThread.start();
    }

    /**
     * Runs entirely on the executor. Any previous keyboard socket is closed first, then a new one
     * connects to the server IP on 57395, blocking until it connects or fails. A connected socket
     * posts 454 to start the heartbeat, and each received chunk containing "openKeyboard" posts
     * 455, which opens the phone keyboard unless it is already shown. A failed connect is only
     * printed.
     */
    public void connectKeyboardSocket() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NewRemoteMainActivity.this.keyboardSocket != null) {
                        try {
                            NewRemoteMainActivity.this.keyboardSocket.getOutputStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            NewRemoteMainActivity.this.keyboardSocket.getInputStream().close();
                        } catch (IOException e) {
                        }
                        try {
                            NewRemoteMainActivity.this.keyboardSocket.close();
                        } catch (Exception e) {
                        }
                    }
                    NewRemoteMainActivity.this.keyboardSocketRunning = true;
                    NewRemoteMainActivity.this.keyboardSocket = new Socket(NewRemoteMainActivity.this.app.getServerIp(), 57395);
                    if (NewRemoteMainActivity.this.keyboardSocket.isConnected()) {
                        NewRemoteMainActivity.this.handler.sendEmptyMessage(454);
                    }
                    NewRemoteMainActivity.this.keyboardReader = new BufferedReader(new InputStreamReader(NewRemoteMainActivity.this.keyboardSocket.getInputStream()));
                    NewRemoteMainActivity.this.keyboardWriter = new BufferedWriter(new OutputStreamWriter(NewRemoteMainActivity.this.keyboardSocket.getOutputStream(), StandardCharsets.UTF_8));
                    // The end of the stream clears keyboardSocketRunning and ends the task, as any
                    // exception does.
                    while (NewRemoteMainActivity.this.keyboardSocketRunning) {
                        byte[] buffer = new byte[1024];
                        InputStream inputStream = NewRemoteMainActivity.this.keyboardSocket.getInputStream();
                        while (true) {
                            int count = inputStream.read(buffer);
                            if (count <= 0) {
                                NewRemoteMainActivity.this.keyboardSocketRunning = false;
                                break;
                            }
                            String text = new String(buffer, 0, count);
                            if (text.contains("openKeyboard")) {
                                NewRemoteMainActivity.this.handler.sendEmptyMessage(455);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before initViews, which hands remoteController to the gesture listeners and reads
     * the two saved app names for the button labels.
     */
    void initData() {
        this.connection = new PasswordChecker<NewRemoteMainActivity>(this);
        this.app = ((ContextApp) getApplication());
        this.remoteController = new RemoteController(this.app);
        this.vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.userKey0 = this.preferences.getString("user_key0", "");
        this.userKey1 = this.preferences.getString("user_key1", "");
        this.appName0 = this.preferences.getString("APP_NAME0", "");
        this.appName1 = this.preferences.getString("APP_NAME1", "");
    }

    /**
     * Binds every view and listener. A touch on the root hides the keyboard and returns false, so
     * the touched child still gets the event. The gesture pad forwards two-finger events straight
     * to the box and gives every event to gestureDetector, whose callbacks are this activity's
     * onDown, onScroll and onSingleTapUp. The window is made to draw under a transparent status
     * bar, and the root is padded by the bar's height.
     */
    @SuppressLint({"ClickableViewAccessibility", "WrongViewCast"})
    void initViews() {
        this.wifiManager = ((WifiManager) getApplicationContext().getSystemService("wifi"));
        this.rootLayout = ((LinearLayout) findViewById(R.id.root_layout));
        this.rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NewRemoteMainActivity.this.hideKeyboardFor(v.getWindowToken());
                return false;
            }
        });
        this.mousePanel = ((ViewGroup) findViewById(R.id.mouse_id));
        this.slidePanel = ((ViewGroup) findViewById(R.id.slide_pad));
        this.gesturePad = ((ViewGroup) findViewById(R.id.gesture_id));
        this.keysPanel = ((ViewGroup) findViewById(R.id.keys_id));
        this.appsPanel = ((ViewGroup) findViewById(R.id.apps_id));
        this.operatingLayout = (RelativeLayout) findViewById(R.id.operating);
        this.gesturePadView = (ImageView) findViewById(R.id.ic_gesture_pad);
        // Because the view is clickable, its own touch handling claims the ACTION_DOWN after
        // onDown returns false, so the view keeps receiving the rest of the gesture.
        this.gesturePadView.setClickable(true);
        this.gesturePadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    NewRemoteMainActivity.this.handler.removeMessages(2122);
                    NewRemoteMainActivity.this.multiTouchActive = true;
                    NewRemoteMainActivity.this.remoteController.sendTouchEvent(event);
                    NewRemoteMainActivity.this.handler.sendEmptyMessageDelayed(2122, 1000L);
                }
                return NewRemoteMainActivity.this.gestureDetector.onTouchEvent(event);
            }
        });
        allLayout = (FixedLayout) findViewById(R.id.all_layout);
        powerButton = (ImageView) findViewById(R.id.iv_power);
        powerButton.setOnClickListener(this);
        menuButton = (ImageView) findViewById(R.id.iv_menu);
        menuButton.setOnClickListener(this);

        controlKeys = (KeysButton) findViewById(R.id.kb_control_keys);
        controlKeys.setButtonClickListener(new KeysButton.KeyListener() {
            @Override
            public void onKeyPressed(int value) {
                try {
                    // The focused view can be null; the resulting NullPointerException is caught
                    // and printed.
                    final View v = NewRemoteMainActivity.this.getCurrentFocus();
                    NewRemoteMainActivity.this.hideKeyboard(v.getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onKeyReleased(int value) {
                // Values 1 to 5 map to up, down, left, right and enter. Up and down share the 200
                // ms gate on lastKeyTime, while left, right and enter are sent on every release.
                switch (value) {
                    case 1:
                        if (remoteController == null)
                            return;
                        long now = System.currentTimeMillis();
                        if (now - lastKeyTime > 200) {
                            lastKeyTime = now;
                            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                        }
                        break;
                    case 2:
                        if (remoteController == null)
                            return;
                        long now1 = System.currentTimeMillis();
                        if (now1 - lastKeyTime > 200) {
                            lastKeyTime = now1;
                            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                        }
                        break;
                    case 3:
                        if (remoteController == null)
                            return;
                        remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case 4:
                        if (remoteController == null)
                            return;
                        remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case 5:
                        if (remoteController == null)
                            return;
                        remoteController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                        break;
                }
            }
        });

        autoButton = (ImageView) findViewById(R.id.iv_auto);
        autoButton.setOnClickListener(this);


        startSettingButton = (ImageView) findViewById(R.id.iv_startsetting);
        startSettingButton.setOnClickListener(this);
        keyboardButton = (ImageView) findViewById(R.id.iv_keyboard);
        keyboardButton.setOnClickListener(this);

        devicesListButton = (ImageView) findViewById(R.id.iv_devices_list);
        devicesListButton.setOnClickListener(this);
        this.mouseTab = ((LinearLayout) findViewById(R.id.ll_mouse));
        this.mouseTab.setOnClickListener(this);
        this.mouseIcon = ((ImageView) findViewById(R.id.iv_mouse));
        this.dpadTab = ((LinearLayout) findViewById(R.id.ll_dpad));
        this.dpadTab.setOnClickListener(this);
        this.dpadIcon = ((ImageView) findViewById(R.id.iv_dpad));
        this.touchPadTab = ((LinearLayout) findViewById(R.id.ll_touch_pad));
        this.touchPadTab.setOnClickListener(this);
        this.touchPadIcon = ((ImageView) findViewById(R.id.iv_touchpad));
        this.bottomLayout = ((ViewGroup) findViewById(R.id.bottom_layout));
        this.rightLayout = ((ViewGroup) findViewById(R.id.right_layout));
        this.deviceNameText = ((TextView) findViewById(R.id.tv_device_name));
        this.deviceNameText.setOnClickListener(this);
        this.keyboardKeyButton = ((KeyCodeButton) findViewById(R.id.button_keyboard));
        this.airMouseKeyButton = ((KeyCodeButton) findViewById(R.id.button_airmouse));
        this.userDefineButton1 = ((AutoResizeTextButton) findViewById(R.id.keybutton_userdefine01));
        this.userDefineButton2 = ((AutoResizeTextButton) findViewById(R.id.keybutton_userdefine02));
        this.userDefineButton1.setMinTextSize(12.0F);
        this.userDefineButton1.resizeText();
        this.userDefineButton2.setMinTextSize(12.0F);
        this.userDefineButton2.resizeText();
        this.closeButton = ((Button) findViewById(R.id.close));
        this.refreshButton = ((Button) findViewById(R.id.refresh));
        this.mouseText = ((TextView) findViewById(R.id.shubiao));
        this.touchText = ((TextView) findViewById(R.id.chumo));
        this.keysText = ((TextView) findViewById(R.id.anjian));
        this.appsText = ((TextView) findViewById(R.id.app));
        this.rightPanel = ((ImageView) findViewById(R.id.right_panel));
        this.bottomPanel = ((ImageView) findViewById(R.id.bottom_panel));
        this.bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = NewRemoteMainActivity.this.bottomPanel.getWidth();
                int height = NewRemoteMainActivity.this.bottomPanel.getHeight();
                // The controller's scale is reset to 1:1 with this panel's current size before
                // each event, because the right panel and onEvent set it to other sizes. Axis 0
                // marks the bottom panel and 1 the right one, and returning true keeps the whole
                // gesture on this panel.
                NewRemoteMainActivity.this.remoteController.setScaleForDisplay(1.0F, 1.0F, width, height);
                NewRemoteMainActivity.this.remoteController.sendSlideEvent(event, 0);
                NewRemoteMainActivity.this.drawBottomTrail(event);
                return true;
            }
        });
        this.rightPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = NewRemoteMainActivity.this.rightPanel.getWidth();
                int height = NewRemoteMainActivity.this.rightPanel.getHeight();
                NewRemoteMainActivity.this.remoteController.setScaleForDisplay(1.0F, 1.0F, width, height);
                NewRemoteMainActivity.this.remoteController.sendSlideEvent(event, 1);
                NewRemoteMainActivity.this.drawSideTrail(event);
                return true;
            }
        });
        this.keyboardKeyButton.setOnClickListener(this);
        this.airMouseKeyButton.setOnClickListener(this);
        this.userDefineButton1.setOnClickListener(this);
        this.userDefineButton1.setOnLongClickListener(this);
        this.userDefineButton2.setOnClickListener(this);
        this.userDefineButton2.setOnLongClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.refreshButton.setOnClickListener(this);
        this.mouseText.setOnClickListener(this);
        this.touchText.setOnClickListener(this);
        this.keysText.setOnClickListener(this);
        this.appsText.setOnClickListener(this);
        //音量调节
        this.volumeBar = ((SeekBar) findViewById(R.id.vol_progresss));
        // With the thumb removed, the bar only shows the level kept in volumeLevel.
        this.volumeBar.setThumb(null);
        this.volumeBar.setProgress(volumeLevel);
        this.volumeBar.setOnSeekBarChangeListener(this);
        this.touchPad = ((ImageView) findViewById(R.id.touch_pad));
        // Both pads report to onEvent through the observer, which adjusts the scale when the mouse
        // panel is showing and hides the keyboard.
        new GestureTouchListener(false, this.touchPad, this.remoteController).setObserver(this);
        this.slidePad = ((ViewGroup) findViewById(R.id.slide_pad));
        new GestureTouchListener(false, this.slidePad, this.remoteController).setObserver(this);
        this.appGridView = ((GridView) findViewById(R.id.appView));
        this.loadingProgress = ((ProgressBar) findViewById(R.id.loadingProgress));
        this.appAdapter = new AppAdapter(this.appRepository, this);
        this.appGridView.setAdapter(this.appAdapter);
        this.appGridView.setOnItemClickListener(this);
        this.appGridView.setOnItemLongClickListener(this);
        // An empty saved name falls back to the user_define string, so a slot with no saved app
        // shows the default label.
        if (this.appName0.length() < 1) {
            this.userDefineButton1.setText(getString(R.string.user_define));
        } else {
            this.userDefineButton1.setText(this.appName0);
        }
        if (this.appName1.length() < 1) {
            this.userDefineButton2.setText(getString(R.string.user_define));
        } else {
            this.userDefineButton2.setText(this.appName1);
        }
        this.upButton = ((ImageView) findViewById(R.id.iv_up));
        this.downButton = ((ImageView) findViewById(R.id.iv_down));
        this.leftButton = ((ImageView) findViewById(R.id.iv_left));
        this.rightButton = ((ImageView) findViewById(R.id.iv_right));
        this.okButton = ((ImageView) findViewById(R.id.iv_ok));
        this.volumeDownButton = ((ImageView) findViewById(R.id.iv_volume_reduction));
        this.volumeDownButton.setBackgroundResource(R.drawable.bt_volume_down_normal);
        this.volumeDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NewRemoteMainActivity.this.hideKeyboardFor(v.getWindowToken());
                // Action 0 is ACTION_DOWN and starts the 300 ms repeat. Action 1 is ACTION_UP, and 3
                // ACTION_CANCEL, which send one more "volumedown" with the current mode and stop the
                // repeat.
                if (event.getAction() == 0) {
                    NewRemoteMainActivity.this.volumeDownButton.setBackgroundResource(R.drawable.bt_volume_down_press);
                    Bundle bundle = new Bundle();
                    bundle.putString("model_name", deviceName);
                    bundle.putString("app_name", NewRemoteMainActivity.getMacAddress());
                    bundle.putString("client_mac_address", NewRemoteMainActivity.this.getAppLabel());
                    startVolumeRepeat(v.getId());
                    return true;
                }
                if (event.getAction() == 1 || event.getAction() == 3) {
                    remoteController.sendVolumeChangeFinish(currentMode, "volumedown");
                    NewRemoteMainActivity.this.volumeDownButton.setBackgroundResource(R.drawable.bt_volume_down_normal);
                    NewRemoteMainActivity.this.stopVolumeRepeat();
                }
                return true;
            }
        });
        this.volumeUpButton = ((ImageView) findViewById(R.id.iv_volume_plus));
        this.volumeUpButton.setBackgroundResource(R.drawable.bt_volume_up_normal);
        this.volumeUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike volume down, volume up hides the keyboard only on the press, not on every
                // event.
                if (event.getAction() == 0) {
                    NewRemoteMainActivity.this.hideKeyboardFor(v.getWindowToken());
                    NewRemoteMainActivity.this.volumeUpButton.setBackgroundResource(R.drawable.bt_volume_up_press);
                    Bundle bundle = new Bundle();
                    bundle.putString("model_name", deviceName);
                    bundle.putString("app_name", getMacAddress());
                    bundle.putString("client_mac_address", getAppLabel());
                    startVolumeRepeat(v.getId());
                    return true;
                }
                if (event.getAction() == 1 || event.getAction() == 3) {
                    remoteController.sendVolumeChangeFinish(currentMode, "volumeup");
                    NewRemoteMainActivity.this.volumeUpButton.setBackgroundResource(R.drawable.bt_volume_up_normal);
                    NewRemoteMainActivity.this.stopVolumeRepeat();
                }
                return true;
            }
        });
        this.rootView = ((RelativeLayout) findViewById(R.id.rl_root));
        int i = getStatusBarHeight();
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(1280);
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(Color.TRANSPARENT);
        // The top padding equals the status bar height, so content begins below the transparent
        // bar that the window now draws under.
        this.rootView.setPadding(0, i, 0, 0);
    }

    /**
     * Calls the input method manager's getInputMethodWindowVisibleHeight by reflection and counts
     * the keyboard as shown above 100 px; any reflection failure reports false. Message 455 uses
     * this so that an "openKeyboard" request does not toggle an already open keyboard closed.
     */
    public Boolean isSoftInputShown(Context context) {
        boolean shown = false;
        String defaultIme = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        int slashIdx = defaultIme.indexOf("/");
        defaultIme.substring(0, slashIdx);
        try {
            //测量获取当前键盘的高度
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(context.INPUT_METHOD_SERVICE);  //获取输入方法服务
            Method method = imm.getClass().getMethod("getInputMethodWindowVisibleHeight");     //获取方法InputMethodManagerService.getInputMethodWindowVisibleHeight()
            method.setAccessible(true);        //设置访问属性
            int height = (int) method.invoke(imm);           //返回获取高度
            Log.v("LOG", "height == " + height);     //显示当前软键盘高度
            if (height > 100)
                shown = true;
            return shown;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    // 判断触摸点是否在输入框范围之外
    protected boolean isTouchOutside(View v, MotionEvent event) {
        // Only an EditText can be outside; any other view, or null, gives false. The bounds are
        // exclusive, so a touch exactly on an edge counts as outside.
        boolean outside = false;
        if ((v != null) && ((v instanceof EditText))) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if ((!(event.getX() > left)) || (!(event.getX() < right)) || (!(event.getY() > top)) || (!(event.getY() < bottom)))
                outside = true;
        }
        return outside;
    }

    /**
     * Hex digits are appended per byte without zero padding, so a byte below 0x10 adds one digit
     * and the result can be shorter than 32 characters: byte 0x0a adds "a". The text is encoded
     * with the platform charset, and a missing MD5 algorithm returns an empty string.
     */
    public String md5(String text) {
        String hex = "";
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer hexBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexBuffer.append(Integer.toHexString(0xFF & digest[i]));
            }
            hex = hex + hexBuffer;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex;
    }

    /**
     * Hides every panel and unselects every label. Callers then make one panel visible and select
     * its label, and the three tab-row handlers also show allLayout again.
     */
    void hidePanels() {
        this.mousePanel.setVisibility(View.GONE);
        this.slidePanel.setVisibility(View.GONE);
        this.keysPanel.setVisibility(View.GONE);
        this.appsPanel.setVisibility(View.GONE);
        this.gesturePad.setVisibility(View.GONE);
        this.mouseText.setSelected(false);
        this.touchText.setSelected(false);
        this.keysText.setSelected(false);
        this.appsText.setSelected(false);
        allLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the executor so a blocking write never stalls the caller. Each call wraps the
     * socket's stream in a new writer, writes the encoded map as one line and flushes. The writer
     * is not closed, since that would close the socket's stream. An IOException is only printed.
     */
    public void sendJson(final Socket mSocket, final Map map) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));
                    JsonEncoder encoder = new JsonEncoder();

                    String line = encoder.encode(map);

                    writer.write(line);
                    writer.newLine();
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An existing instance of the target is brought forward instead of stacking another copy.
     */
    protected void openActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The dialog is inflated once and reused, and it shares appAdapter with the main grid, so a
     * finished load fills both. The click listener reads pickingUserKey0 when an item is clicked,
     * stores the package and label under that slot's keys with a synchronous commit, relabels the
     * matching button and closes the dialog.
     */
    void showAppPicker(boolean forUserKey0) {
        this.pickingUserKey0 = forUserKey0;
        if (this.appPickerDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.apps_layout, null);
            ((ProgressBar) view.findViewById(R.id.loadingProgress)).setVisibility(View.GONE);
            GridView gridView = (GridView) view.findViewById(R.id.appView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Logger.debug("onItemClick " + NewRemoteMainActivity.this.appRepository.apps.get(position).packageName);
                    String packageName = NewRemoteMainActivity.this.appRepository.apps.get(position).packageName;
                    String label = NewRemoteMainActivity.this.appRepository.apps.get(position).label;
                    String appKey;
                    String nameKey;
                    if (NewRemoteMainActivity.this.pickingUserKey0) {
                        appKey = "user_key0";
                        nameKey = "APP_NAME0";
                        NewRemoteMainActivity.this.userKey0 = packageName;
                        userDefineButton1.setText(label);
                        Logger.debug("mUserKey0 " + NewRemoteMainActivity.this.userKey0);
                    } else {
                        appKey = "user_key1";
                        nameKey = "APP_NAME1";
                        NewRemoteMainActivity.this.userKey1 = packageName;
                        userDefineButton2.setText(label);
                        Logger.debug("mUserKey1 " + NewRemoteMainActivity.this.userKey1);
                    }
                    SharedPreferences.Editor editor = NewRemoteMainActivity.this.preferences.edit();
                    editor.putString(appKey, packageName);
                    editor.putString(nameKey, label);
                    editor.commit();
                    appPickerDialog.dismiss();
                }
            });
            ((Button) view.findViewById(R.id.refresh)).setVisibility(View.GONE);
            Button button = (Button) view.findViewById(R.id.app_close);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appPickerDialog.dismiss();
                }
            });
            gridView.setAdapter(this.appAdapter);
            builder.setView(view);
            this.appPickerDialog = builder.create();
        }
        this.appPickerDialog.show();
    }

    /**
     * Name taken from the last connect intent, passed to every device-list launch as devices_name.
     */
    private String connectedDeviceName = "";

    /**
     * Opens the device list through its custom action and tells it whether the current connection
     * succeeded. No transition animation is played, and request 10 brings the choice back to
     * onActivityResult.
     */
    public void openDeviceList(boolean connectSuccess) {
        isRestart = false;
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.putExtra("connect_success", connectSuccess);
        intent.putExtra("devices_name", this.connectedDeviceName);
        intent.setAction("com.zalletia.IP_VIEW");
        startActivityForResult(intent, 10);
        overridePendingTransition(0, 0);
    }

    /**
     * When this DeviceSearch callback fires, the device list reopens without a connect_success
     * flag.
     */
    @Override
    public void openDeviceSearch() {
        showDeviceList();
    }

    /**
     * Same as openDeviceList but without the success flag, the isRestart reset or the animation
     * override.
     */
    public void showDeviceList() {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.putExtra("devices_name", this.connectedDeviceName);
        intent.setAction("com.zalletia.IP_VIEW");
        startActivityForResult(intent, 10);
    }

    /**
     * Vertical twin of drawBottomTrail: markers every 10 px from the stored y anchor to the
     * current y, with top margins snapped to multiples of 10 and placed at the panel's screen x.
     * It returns early once a margin reaches the height minus 10, leaving the anchor unchanged.
     */
    void drawSideTrail(MotionEvent event) {
        int width = this.rightPanel.getWidth();
        int height = this.rightPanel.getHeight();
        int[] arrayOfInt = new int[2];
        this.rightPanel.getLocationOnScreen(arrayOfInt);

        int action = event.getAction();
        int i = 1;
        if (action == 0) {
            this.touchStartY = event.getY();
        }
        if (event.getY() < this.touchStartY) {
            i = -1;
        }
        float startY = this.touchStartY;
        while (true) {
            if (i > 0) {
                if (startY > event.getY()) {
                    break;
                }
            } else {
                if (startY < event.getY()) {
                    break;
                }
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, -2);
            params.topMargin = ((int) (startY + 5) / 10 * 10);
            params.leftMargin = arrayOfInt[0];
            params.addRule(11);
            if (params.topMargin >= height - 10) {
                return;
            }
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.touch_side);
            imageView.setLayoutParams(params);
            this.rightLayout.addView(imageView);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
            imageView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            startY += 10 * i;
        }
        this.touchStartY = event.getY();
    }

    /**
     * Sends the key when a controller exists, then always vibrates for 100 ms. For the d-pad
     * directions and enter, the operating layout goes back to its normal background, undoing the
     * pressed look set by onKeyCodePressed.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onKeyCodeClicked(KeyCode keyCode) {
        int value = keyCode.getKeyCode();
        if (this.remoteController != null)
            this.remoteController.sendKeyEvent(value);
        this.vibrator.vibrate(100L);
        Bundle bundle;
        switch (keyCode) {
            case KEYCODE_BACK:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                break;
            case KEYCODE_HOME:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                break;
            case KEYCODE_MENU:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                break;
            case KEYCODE_DPAD_UP:
                operatingLayout.setBackgroundResource(R.drawable.bg_control);
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                break;
            case KEYCODE_DPAD_DOWN:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                operatingLayout.setBackgroundResource(R.drawable.bg_control);
                break;
            case KEYCODE_DPAD_LEFT:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                operatingLayout.setBackgroundResource(R.drawable.bg_control);
                break;
            case KEYCODE_DPAD_RIGHT:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                operatingLayout.setBackgroundResource(R.drawable.bg_control);
                break;
            case KEYCODE_ENTER:
                bundle = new Bundle();
                bundle.putString("model_name", this.deviceName);
                bundle.putString("app_name", getMacAddress());
                bundle.putString("client_mac_address", getAppLabel());
                operatingLayout.setBackgroundResource(R.drawable.bg_control);
                break;
            default:
                break;
        }
    }

    /**
     * Moves focus to the feedback text so typed characters land there, and arms keyboardShown for
     * the next text change.
     */
    @Override
    public void onInputShown() {
        Log.d("SHY", "show..........");
        feedbackText.requestFocus();
        feedbackText.setFocusable(true);
        keyboardButton.setSelected(true);
        this.keyboardShown = Boolean.valueOf(true);
    }

    /**
     * Clears the flag so a later text change does not send another keyboard-begin.
     */
    @Override
    public void onInputHidden() {
        this.keyboardShown = Boolean.valueOf(false);
        keyboardButton.setSelected(false);
    }

    /**
     * Called by both GestureTouchListener instances. When the mouse panel is showing, the
     * controller's scale becomes 1.5 against the touch pad's size; otherwise it keeps whatever the
     * last panel set. The keyboard is hidden each time, and a null focus is caught.
     */
    @Override
    public void onEvent(MotionEvent event) {
        if (this.mousePanel.getVisibility() == View.VISIBLE) {
            int width = this.touchPad.getWidth();
            int height = this.touchPad.getHeight();
            this.remoteController.setScaleForDisplay(1.5F, 1.5F, width, height);
        }
        try {
            final View v = NewRemoteMainActivity.this.getCurrentFocus();
            NewRemoteMainActivity.this.hideKeyboard(v.getWindowToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_DOWN is checked against the focused view, and the event always continues to the
     * normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //表示所有事件的开始，第一个点被按到屏幕上
            View v = getCurrentFocus();
            try {
                isTouchOutside(v, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reached through the static MirrorHeartbeat.listener set in onCreate. Any answer ends the
     * connect timeout and the progress dialog. Type 1 keeps the session; 0 and every other type
     * reopen the list as failed, show the refused or closed message, and stop the speaker
     * receiver.
     */
    @Override
    public void onMirrorControl(int type) {
        this.handler.removeMessages(1001);
        this.progressDialog.dismiss();
        if (type == 1)
            return;
        openDeviceList(false);

        if (type == 0) {
            Toast.makeText(this, getString(R.string.tv_rquest_permission_refuse), 1).show();
        } else {
            Toast.makeText(this, getString(R.string.tv_rquest_permission_close), 1).show();
        }
        stopSocketReceiver();
    }

    /**
     * Shows the pressed background for the four directions and the round OK drawable for enter;
     * onKeyCodeClicked restores the normal background on release.
     */
    @Override
    public void onKeyCodePressed(KeyCode keyCode) {
        keyCode.getKeyCode();
        switch (keyCode) {
            case KEYCODE_DPAD_UP:
                operatingLayout.setBackgroundResource(R.drawable.bt_control_press);
                break;
            case KEYCODE_DPAD_DOWN:
                operatingLayout.setBackgroundResource(R.drawable.bt_control_press);
                break;
            case KEYCODE_DPAD_LEFT:
                operatingLayout.setBackgroundResource(R.drawable.bt_control_press);
                break;
            case KEYCODE_DPAD_RIGHT:
                operatingLayout.setBackgroundResource(R.drawable.bt_control_press);
                break;
            case KEYCODE_ENTER:
                operatingLayout.setBackgroundResource(R.drawable.bt_round_ok);
                break;
            default:
                break;
        }
    }

    /**
     * Cleanup runs after super.finish, so both the close button and the second back press release
     * the repository, drop the services and stop the keyboard listener thread. onDestroy
     * disconnects the services again.
     */
    @Override
    public void finish() {
        super.finish();
        this.appRepository.release();
        this.app.disconnectServices();
        if (this.keyboardListenerThread != null)
            this.keyboardListenerThread.stop();
    }

    /**
     * Request 11 with result 1 reopens the list. RESULT_OK from request 10 or 11 starts a
     * connection with the returned intent. Cancelling request 10 finishes the app only when no
     * server IP is known yet; otherwise, after the search this screen opened with, the last box is
     * reconnected. Result 9999 reconnects the keyboard socket.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == 1) && (requestCode == 11)) {
            showDeviceList();
            return;
        }
        if ((resultCode == -1) && ((requestCode == 10) || (requestCode == 11))) {
            new ConnectTask().execute(new Intent[]{data});
            return;
        }
        if ((resultCode == 0) && (requestCode == 10)) {
            if (TextUtils.isEmpty(this.app.getServerIp())) {
                finish();
                return;
            }
            // Leaving the search that opened with this screen reconnects the last box.
            if (isRestart) {
                this.handler.sendEmptyMessage(2121);
            }

        } else if (resultCode == 9999) {
            connectKeyboardSocket();
        }
    }

    /**
     * Central click handler; other code also calls it directly with mouseTab, mouseText and
     * keyboardButton to switch panels or open the keyboard. The three tab rows set currentMode,
     * select their icon and show allLayout, while the other panel labels show only their panel.
     * The user-defined buttons start their stored package, or open the picker and load apps when
     * none is stored.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onClick(View v) {
        RemoteController controller;
        switch (v.getId()) {
            case R.id.refresh:
                loadApps(false);
                return;
            case R.id.close:
                finish();
                return;
            case R.id.iv_auto:
                this.remoteController.sendAutoFocus();
                return;
            case R.id.iv_menu:
                // One model name opens the box's settings screen instead of sending a menu key
                // with the current mode.
                if ((this.modelName != null) && (!this.modelName.isEmpty()) && (this.modelName.equals("QS01"))) {
                    this.remoteController.startSetting();
                } else {
                    this.menuKeyCode = KeyCode.valueOf("KEYCODE_MENU");
                    this.remoteController.sendKeyEventWithText(this.menuKeyCode.getKeyCode(), this.currentMode);
                }
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.iv_power:
                this.powerKeyCode = KeyCode.valueOf("KEYCODE_POWER");
                this.remoteController.sendKeyEventWithText(this.powerKeyCode.getKeyCode(), this.currentMode);
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.tv_ok:
                this.powerKeyCode = KeyCode.valueOf("KEYCODE_POWER");
                this.remoteController.sendKeyEventWithText(this.powerKeyCode.getKeyCode(), this.currentMode);
                this.powerDialog.dismiss();
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.tv_cancel:
                this.powerDialog.dismiss();
                return;
            case R.id.iv_keyboard:
                Bundle deviceInfo = new Bundle();
                deviceInfo.putString("model_name", this.deviceName);
                deviceInfo.putString("app_name", getMacAddress());
                deviceInfo.putString("client_mac_address", getAppLabel());
                if (!this.keyboardButton.isSelected())
                    this.keyboardButton.setSelected(true);

                showKeyboard();
                return;
            case R.id.iv_devices_list:
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.keyboardButton.setSelected(false);
                openDeviceList(true);
                return;
            case R.id.shubiao:
                hidePanels();
                this.mousePanel.setVisibility(View.VISIBLE);
                this.mouseText.setSelected(true);
                // The mouse label and the mouse and touch-pad tab rows send switch 0, while the
                // chumo label sends 1.
                this.remoteController.sendSwitchEvent(0);
                return;
            case R.id.anjian:
                hidePanels();
                this.keysPanel.setVisibility(View.VISIBLE);
                this.keysText.setSelected(true);
                return;
            case R.id.app:
                hidePanels();
                this.appsPanel.setVisibility(View.VISIBLE);
                this.appsText.setSelected(true);
                // The app panel loads with the cache allowed; only the refresh button asks for a
                // fresh list.
                loadApps(true);
                return;
            case R.id.chumo:
                hidePanels();
                this.touchText.setSelected(true);
                this.remoteController.sendSwitchEvent(1);
                return;

            case R.id.button_airmouse:
                openActivity(AirMouseActivity.class);
                this.vibrator.vibrate(100L);
                return;
            case R.id.button_keyboard:
                openActivity(KeyboardActivity.class);
                this.vibrator.vibrate(100L);
                return;


            case R.id.keybutton_userdefine01:

                if (this.userKey0.length() < 1) {
                    showAppPicker(true);
                    loadApps(true);
                } else {
                    controller = this.remoteController;
                    controller.startApp(this.userKey0);
                }
                return;
            case R.id.keybutton_userdefine02:
                if (this.userKey1.length() < 1) {
                    showAppPicker(false);
                    loadApps(true);
                } else {
                    controller = this.remoteController;
                    controller.startApp(this.userKey1);
                }
                return;
            case R.id.iv_volume_plus:
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.iv_startsetting:
                this.remoteController.startSetting();
                try {
                    hideKeyboard(getCurrentFocus().getWindowToken());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.ll_mouse:
                this.currentMode = "RemoteApp_Mouse";
                this.dpadIcon.setSelected(false);
                this.mouseIcon.setSelected(true);
                this.touchPadIcon.setSelected(false);
                hidePanels();
                this.mousePanel.setVisibility(View.VISIBLE);
                this.remoteController.sendSwitchEvent(0);
                allLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.ll_dpad:
                this.currentMode = "RemoteApp_Dpad";
                this.dpadIcon.setSelected(true);
                this.mouseIcon.setSelected(false);
                this.touchPadIcon.setSelected(false);
                hidePanels();
                this.keysPanel.setVisibility(View.VISIBLE);
                allLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.ll_touch_pad:
                this.currentMode = "RemoteApp_TouchPad";
                this.dpadIcon.setSelected(false);
                this.mouseIcon.setSelected(false);
                this.touchPadIcon.setSelected(true);
                hidePanels();
                this.gesturePad.setVisibility(View.VISIBLE);
                this.remoteController.sendSwitchEvent(0);
                allLayout.setVisibility(View.VISIBLE);
                hideKeyboardFor(this.touchPadTab.getWindowToken());
                return;
            default:
                return;
        }
    }

    /**
     * The order here matters: the search opens first, initData comes before initViews, the
     * executor exists before anything can call connectKeyboardSocket, and clicking the mouse tab
     * sets currentMode before any event is sent. StrictMode is told to permit everything, so
     * socket work reached from the main thread, such as startSpeakerSession in onPostExecute, is
     * not rejected. Message 550 starts the one-second Wi-Fi poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        restartDeviceSearch();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remote_layout);
        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
        this.lock = new ReentrantLock();
        initData();
        initViews();

        registerScreenReceiver();
        this.executor = Executors.newCachedThreadPool();
        startKeyboardListener();
        onClick(this.mouseTab);
        instance = this;
        this.gestureDetector = new GestureDetector(this, this);
        this.handler.removeMessages(550);
        this.handler.sendEmptyMessage(550);
        this.macAddress = getMacAddress();

        this.feedbackText = ((FadingTextView) findViewById(R.id.text_feedback_chars));
        this.feedbackText.requestFocus();
        this.feedbackText.setInterceptor(new FadingTextView.FadeInterceptor() {
            @Override
            public boolean onKeyIntercepted(int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onFadeComplete(CharSequence line) {
                // When a line finishes fading and was not committed yet, it is sent as final text
                // in mode 1 with the prefix "0 ".
                if (!NewRemoteMainActivity.this.textCommitted)
                    remoteController.sendContent("0 " + line.toString(), 1);
                return false;
            }
        });
        this.feedbackText.addTextChangedListener(new TextWatcher() {
            int lastLength = 0;

            @Override
            public void afterTextChanged(Editable s) {
                NewRemoteMainActivity.this.textCommitted = Boolean.valueOf(false);

                // Sends the length before the change, a space and the whole current text in mode
                // 0. Example: "ab" becoming "abc" sends "2 abc". A null device name, or one
                // containing the excluded model tag, sends nothing.
                if ((NewRemoteMainActivity.this.deviceName != null) && (!NewRemoteMainActivity.this.deviceName.contains("QS01")))
                    remoteController.sendContent(this.lastLength + " " + s.toString(), 0);

            }

            @Override
            public void onTextChanged(CharSequence inputValue, int start, int before,
                                      int count) {
                lastInputText = inputValue.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.lastLength = s.length();
                if (NewRemoteMainActivity.this.keyboardShown.booleanValue()) {
                    // 打开键盘时
                    remoteController.sendKeyboardBegin(currentMode);
                    NewRemoteMainActivity.this.keyboardShown = Boolean.valueOf(false);
                }
            }
        });
        this.feedbackText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                switch (actionId) {
                    // For action id 2, the fade is stopped, the text made invisible and the whole
                    // text sent once as final. Every action returns true, so the editor never
                    // handles it further.
                    case 2:
                        NewRemoteMainActivity.this.feedbackText.clearAnimation();
                        NewRemoteMainActivity.this.feedbackText.setAlpha(0.0F);
                        if (!NewRemoteMainActivity.this.textCommitted.booleanValue()) {
                            String str = NewRemoteMainActivity.this.feedbackText.getText().toString();
                            if (str != null)
                                remoteController.sendContent("0 " + str, 1);
                            NewRemoteMainActivity.this.textCommitted = Boolean.valueOf(true);
                        }
                        return true;
                }
                return true;
            }
        });
        MirrorHeartbeat.listener = this;
        EventHub.getDefault().register(this);
        md5("00:89:22:00:00:41");
    }

    /**
     * Also undoes the EventHub registration and the screen receiver set up in onCreate.
     */
    @Override
    protected void onDestroy() {
        // The polls and beats stop reposting, and the keyboard socket is closed, which ends its
        // reader; the pool's idle threads end by themselves.
        this.handler.removeCallbacksAndMessages(null);
        this.keyboardSocketRunning = false;
        if (this.keyboardSocket != null) {
            try {
                this.keyboardSocket.close();
            } catch (IOException e) {
            }
        }
        this.app.disconnectServices();
        EventHub.getDefault().unregister(this);
        unregisterReceiver(this.screenReceiver);
        super.onDestroy();
    }

    /**
     * Anchors for onScroll, in raw screen coordinates, set by onDown and advanced one axis at a
     * time.
     */
    private float lastX;
    private float lastY;

    /**
     * Records the raw screen coordinates as onScroll's anchors. Returning false does not end the
     * gesture, because the clickable gesture pad view claims the touch itself.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d("SHY", "onDown.");
        this.lastX = e.getRawX();
        this.lastY = e.getRawY();
        return false;
    }

    /**
     * Flings are consumed without sending anything; key steps come only from onScroll.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return true;
    }

    /**
     * Launches the tapped app on the box, then switches back to the mouse panel through onClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        this.remoteController.startApp(this.appRepository.apps.get(position).packageName);
        onClick(this.mouseText);
    }

    /**
     * Only entries of type 0 offer the uninstall dialog. Returning true in every case stops a
     * click from following the long press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        AppRepository.AppEntry appEntry = this.appRepository.apps.get(position);
        if (appEntry.type == 0)
            showUninstallDialog(appEntry.icon, appEntry.label, appEntry.packageName);
        return true;
    }

    /**
     * Volume keys adjust the static level, clamped to 0..30, then send it and move the bar; at 30,
     * another up still sends 30. They return true, so the phone's own volume stays unchanged. Back
     * shows the exit toast and finishes only on a second press within 2000 ms.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (++volumeLevel >= 30)
                    volumeLevel = 30;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (--volumeLevel < 0)
                    volumeLevel = 0;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), getString(R.string.outapp), 1).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
        remoteController.setVolume(volumeLevel);
        this.volumeBar.setProgress(volumeLevel);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Key 66 sends the feedback text as final once, unless it was already committed. Key 67
        // reaches the box only while the feedback text is empty, so a press with nothing left to
        // delete locally is passed on. Every key up is consumed.
        if (keyEvent.getKeyCode() == 66) {
            if (!this.textCommitted) {
                this.feedbackText.clearAnimation();
                String originText = this.feedbackText.getText().toString();
                if (originText != null)
                    remoteController.sendContent("0 " + originText, 1);
                this.textCommitted = Boolean.valueOf(true);
            }
        }
        if ((keyCode == 67) && (this.feedbackText.getText().length() <= 0))
            remoteController.sendKeyEvent(keyCode);
        return true;
    }

    /**
     * A long press always reopens the picker, even when a package is already stored and a short
     * click would launch it.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.keybutton_userdefine02:
                showAppPicker(false);
                loadApps(true);
                return true;
            case R.id.keybutton_userdefine01:
                showAppPicker(true);
                loadApps(true);
                return true;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * When the intent that started this screen carries isdisconnect, every resume reconnects the
     * keyboard socket.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("isdisconnect", false)) {
            connectKeyboardSocket();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (multiTouchActive)
            return false;
        // One key is sent each time the finger moves more than scrollThreshold (75 px) from the
        // last anchor, and only that axis's anchor moves forward. Vertical moves are checked
        // first, so diagonal drags favour up or down. Both anchors are raw screen coordinates.
        if ((this.lastY - e2.getRawY()) > this.scrollThreshold) {
            Log.d("SHY", "up....");
            lastY = e2.getRawY();
            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
        } else if (e2.getRawY() - lastY > this.scrollThreshold) {
            Log.d("SHY", "down....");
            lastY = e2.getRawY();
            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if (lastX - e2.getRawX() > this.scrollThreshold) {
            Log.d("SHY", "LEFT....");
            lastX = e2.getRawX();
            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (e2.getRawX() - lastX > this.scrollThreshold) {
            Log.d("SHY", "RIGHT....");
            lastX = e2.getRawX();
            remoteController.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d("SHY", " onShowPress.");
    }

    /**
     * A single tap on the gesture pad sends enter; the pad's touch listener has already sent
     * two-finger events raw.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("SHY", " onSingleTapUp.");
        remoteController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When the previous level was 0, a volume of 1 is sent before the new progress, so dragging
     * from 0 to 12 sends 1 and then 12. Only the release sends anything, since onProgressChanged
     * is empty.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (volumeLevel == 0) {
            remoteController.setVolume(1);
        }
        volumeLevel = seekBar.getProgress();
        remoteController.setVolume(volumeLevel);
    }

    /**
     * Both fields are null-checked and cleared, so repeated calls do nothing further; onPreExecute
     * and onMirrorControl call it.
     */
    public void stopSocketReceiver() {
        if (this.socketReceiver != null) {
            this.socketReceiver.stop();
            this.socketReceiver = null;
        }
        if (this.socketReceiverThread != null) {
            this.socketReceiverThread.interrupt();
            this.socketReceiverThread = null;
        }
    }

    /**
     * Reads this app's own label from the package manager.
     */
    public String getAppLabel() {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Message the screen receiver posts to reopen the device search.
     */
    private static final int RELOCATE_ACTIVITY = 1111;

    /**
     * Runs on the main looper, so every case may touch views. Messages 1 and 3 send volume down
     * and up for the volume repeat, 4 sends power, 550 is the Wi-Fi poll and 1001 the connect
     * timeout. 1111 is the search after the screen returns, 454 the keyboard heartbeat, 455 the
     * keyboard open request, 2121 the reconnect of the last box and 2122 the end of multi-touch.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        private KeyCode volumeDownKey;
        private KeyCode volumeUpKey;
        private KeyCode powerKey;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    this.volumeDownKey = KeyCode.valueOf("KEYCODE_VOLUME_DOWN");
                    NewRemoteMainActivity.this.remoteController.sendKeyEvent(this.volumeDownKey.getKeyCode());
                    return;
                case 3:
                    this.volumeUpKey = KeyCode.valueOf("KEYCODE_VOLUME_UP");
                    NewRemoteMainActivity.this.remoteController.sendKeyEvent(this.volumeUpKey.getKeyCode());
                    return;
                case 4:
                    this.powerKey = KeyCode.valueOf("KEYCODE_POWER");
                    NewRemoteMainActivity.this.remoteController.sendKeyEvent(this.powerKey.getKeyCode());
                    return;
                case 550:
                    // Opens the search only when neither Wi-Fi nor the hotspot is on and this
                    // screen is in front, so once the search is on top the poll stops reopening
                    // it. The message re-posts itself every 1000 ms until onDestroy removes it.
                    if (!NewRemoteMainActivity.this.isWifiEnabled() && !NewRemoteMainActivity.isWifiApEnabled(NewRemoteMainActivity.this)
                            && NewRemoteMainActivity.this.isOnTop()) {
                        NewRemoteMainActivity.this.startActivityForResult(new Intent(NewRemoteMainActivity.this, FindDeviceActivity.class), 10);
                    }
                    NewRemoteMainActivity.this.handler.removeMessages(550);
                    NewRemoteMainActivity.this.handler.sendEmptyMessageDelayed(550, 1000L);
                    return;
                case 1001:
                    // Fires 10 s after onPreExecute unless removed earlier; it dismisses the
                    // dialog and reopens the list as failed.
                    NewRemoteMainActivity.this.progressDialog.dismiss();
                    NewRemoteMainActivity.this.openDeviceList(false);
                    return;
                case RELOCATE_ACTIVITY:
                    NewRemoteMainActivity.this.startActivityForResult(new Intent(NewRemoteMainActivity.this, FindDeviceActivity.class), 10);
                    return;
                case 454:
                    // The heartbeat is queued on the executor, and sendJson queues a second
                    // executor task for the actual write.
                    NewRemoteMainActivity.this.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (NewRemoteMainActivity.this.keyboardSocket != null) {
                                Map<String, String> heartBeat = new HashMap<>();
                                heartBeat.put("heartBeat", "heartBeat");
                                NewRemoteMainActivity.this.sendJson(NewRemoteMainActivity.this.keyboardSocket, heartBeat);
                            }
                        }
                    });
                    // Message 454 reschedules itself every 1000 ms until onDestroy removes it, so
                    // once the keyboard socket connects, a heartbeat is attempted every second
                    // even after that socket is replaced.
                    NewRemoteMainActivity.this.handler.sendEmptyMessageDelayed(454, 1000L);
                    return;
                case 455:
                    if (NewRemoteMainActivity.this.isSoftInputShown(NewRemoteMainActivity.this)) {
                        return;
                    }
                    // Opens the phone keyboard through the keyboard button's click path.
                    NewRemoteMainActivity.this.onClick(NewRemoteMainActivity.this.keyboardButton);
                    return;
                case 2121:
                    NewRemoteMainActivity.this.connectLastDevice();
                    return;
                case 2122:
                    NewRemoteMainActivity.this.multiTouchActive = false;
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Connects to one box in the background. onPreExecute first shows a blocking progress dialog
     * with a 10 s timeout. doInBackground closes the old control socket, tries the new address and
     * persists the device. onPostExecute then either runs the password dialog or attaches the
     * socket at once, and starts the speaker session and the keyboard socket.
     */
    class ConnectTask extends AsyncTask<Intent, Void, Integer> {
        private int devicePort;
        private int speakerPort;
        private String deviceIp;
        private Socket socket;
        private boolean sessionStarted;
        private boolean connected;
        private boolean secureChannel;

        ConnectTask() {
        }

        @Override
        @SuppressLint("CommitPrefEdits")
        protected Integer doInBackground(Intent... intents) {
            int result = 0;
            // Ports fall back to 2012 and 25123 when missing, and a missing modelname leaves
            // modelName null.
            this.devicePort = intents[0].getIntExtra("devicePort", 2012);
            NewRemoteMainActivity.this.connectedDeviceName = intents[0].getStringExtra("deviceName");
            NewRemoteMainActivity.this.app.setDeviceName(NewRemoteMainActivity.this.connectedDeviceName);
            this.deviceIp = intents[0].getStringExtra("deviceIp");
            this.speakerPort = intents[0].getIntExtra("speakerPort", 25123);
            NewRemoteMainActivity.this.modelName = intents[0].getStringExtra("modelname");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NewRemoteMainActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            // device_config is cleared first, so a failed or interrupted attempt leaves
            // connectLastDevice with nothing to reconnect automatically.
            editor.putBoolean("device_config", false).commit();
            this.connected = false;
            this.secureChannel = false;

            socket = NewRemoteMainActivity.this.app.getControlSocket();

            Logger.info("doInBackground mSocket==>" + socket);
            // The previous control socket's streams and the socket itself are closed one by one,
            // and each failure is ignored.
            if (socket != null) {
                try {
                    Logger.info("NewRemote socket1====? " + (Object) socket);
                    socket.getOutputStream().close();
                } catch (Exception e) {
                }
                try {
                    Logger.info("NewRemote socket2====? " + (Object) socket);
                    socket.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    Logger.info("NewRemote, close, " + (Object) socket);
                    socket.close();
                } catch (Exception e) {
                }
            }
            // Up to four attempts, each waiting 1 s and allowing 3 s to connect, so a dead address
            // costs about 16 s. A cancelled task or an empty IP makes no attempt and returns 0.
            // The new socket has a 500 ms read timeout.
            for (int i = 0; i <= 3; i++) {
                if (!isCancelled()) {
                    if (!TextUtils.isEmpty(this.deviceIp))
                        try {
                            Thread.sleep(1000L);
                            socket = new Socket();
                            socket.connect(new InetSocketAddress(InetAddress.getByName(this.deviceIp), this.devicePort), 3000);
                            socket.setSoTimeout(500);
                            Logger.info("MainActivity, connect====>" + (Object) socket);
                            NewRemoteMainActivity.this.app.setSpeakerPort(this.speakerPort);
                            NewRemoteMainActivity.this.app.setSpeakerPort(this.speakerPort);
                            // The box is asked whether it has a password, whether it was picked
                            // from the list or is the last one reconnected.
                            NewRemoteMainActivity.this.connection.setSocket(socket);
                            this.secureChannel = NewRemoteMainActivity.this.connection.needsPassword();
                            // After the password check, an auth request with error count 0 and a
                            // fixed password string is written on the new socket.
                            sendAuth(socket, 0, "onelong");
                            this.connected = true;
                            break;
                        } catch (Exception e) {
                            Log.e("ecloud", "the exception is:" + e.getMessage());
                            Logger.info("remote, the exception is====>" + e.getMessage());
                        }
                }
            }

            if (this.connected) {
                // 连接后的操作
                editor.putString("device_ip", this.deviceIp).commit();
                editor.putString("device_name", NewRemoteMainActivity.this.connectedDeviceName).commit();
                editor.putInt("device_port", this.devicePort).commit();
                editor.putInt("device_speaker_port", this.speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", NewRemoteMainActivity.this.getSsid()).commit();
            } else {
                editor.putBoolean("device_config", false).commit();
            }
            Logger.info("new Remote, isSuccessful====>" + this.connected);
            if (this.connected)
                result = 1;
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Result 0 shows the retry toast. On success the device views are refreshed. When a
            // password is needed, attaching and the sessions wait for onPasswordVerified;
            // otherwise the socket is attached at once and the box is greeted.
            if (result.intValue() == 0) {
                // Unless the 10 s timeout (message 1001) has opened the list already.
                if (NewRemoteMainActivity.this.handler.hasMessages(1001))
                    NewRemoteMainActivity.this.showDeviceList();
                ToastUtil.show(NewRemoteMainActivity.this, getResources().getString(R.string.connect_err_try_again));
            } else {
                NewRemoteMainActivity.this.updateDeviceViews();
                if (this.secureChannel) {
                    NewRemoteMainActivity.this.connection.setSocket(this.socket);
                    NewRemoteMainActivity.this.connection.setListener(new PasswordChecker.PasswordListener() {
                        // 成功连接
                        @Override
                        public void onPasswordVerified() {
                            // On verification the socket is attached, the client info sent, the
                            // mouse tab reselected and both sessions started. sessionStarted is
                            // never set on this path, so onPostExecute has already removed the
                            // timeout and dismissed the dialog.
                            NewRemoteMainActivity.this.app.attachControlSocketWithIp(NewRemoteMainActivity.ConnectTask.this.socket, NewRemoteMainActivity.ConnectTask.this.deviceIp, NewRemoteMainActivity.this.connectedDeviceName, NewRemoteMainActivity.ConnectTask.this.devicePort, Boolean.valueOf(true));
                            NewRemoteMainActivity.this.deviceConnected = true;
                            NewRemoteMainActivity.this.remoteController.sendClientInfo(NewRemoteMainActivity.getMacAddress());

                            NewRemoteMainActivity.this.onClick(NewRemoteMainActivity.this.mouseTab);
                            NewRemoteMainActivity.this.startSpeakerSession(NewRemoteMainActivity.this.connectedDeviceName);
                            NewRemoteMainActivity.this.connectKeyboardSocket();
                        }
                    });
                    NewRemoteMainActivity.this.connection.showPasswordDialog(NewRemoteMainActivity.this.connectedDeviceName);

                } else {

                    NewRemoteMainActivity.this.app.attachControlSocketWithIp(this.socket, this.deviceIp, NewRemoteMainActivity.this.connectedDeviceName, this.devicePort, Boolean.valueOf(true));
                    NewRemoteMainActivity.this.connection.setSocket(this.socket);
                    NewRemoteMainActivity.this.connection.sayHello();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewRemoteMainActivity.this);
                    // Only the plain path clears come_from_qr.
                    sp.edit().putBoolean("come_from_qr", false).apply();
                    NewRemoteMainActivity.this.deviceConnected = true;
                    NewRemoteMainActivity.this.remoteController.sendClientInfo(NewRemoteMainActivity.getMacAddress());
                }

                // The sessions need the attached socket, so behind a password they start once it
                // is verified.
                if (!this.secureChannel) {
                    this.sessionStarted = startSpeakerSession(NewRemoteMainActivity.this.connectedDeviceName);
                    Log.d("SHY", "success 8122........");
                    NewRemoteMainActivity.this.connectKeyboardSocket();
                }
            }
            NewRemoteMainActivity.this.onClick(NewRemoteMainActivity.this.mouseTab);
            // The progress dialog and the 10 s timeout are cleared here only when no speaker
            // session started. Otherwise they wait for onMirrorControl, which the speaker receiver
            // is expected to call.
            if (!this.sessionStarted) {
                NewRemoteMainActivity.this.handler.removeMessages(1001);
                NewRemoteMainActivity.this.progressDialog.dismiss();
            }
            super.onPostExecute(result);
        }

        /**
         * Stops any previous speaker receiver before the control socket is replaced, then shows
         * the dialog and arms the 10 s timeout, replacing any pending one.
         */
        @Override
        protected void onPreExecute() {
            NewRemoteMainActivity.this.stopSocketReceiver();
            NewRemoteMainActivity.this.progressDialog = new ProgressDialog(NewRemoteMainActivity.this);
            NewRemoteMainActivity.this.progressDialog.setTitle(NewRemoteMainActivity.this.getResources().getString(R.string.connecting));
            NewRemoteMainActivity.this.progressDialog.setMessage(NewRemoteMainActivity.this.getResources().getString(R.string.pleasewait));
            // The dialog cannot be cancelled by the user. It leaves only through onPostExecute,
            // onMirrorControl or message 1001 after 10000 ms.
            NewRemoteMainActivity.this.progressDialog.setCancelable(false);
            NewRemoteMainActivity.this.progressDialog.setIndeterminate(true);
            NewRemoteMainActivity.this.progressDialog.show();
            NewRemoteMainActivity.this.handler.removeMessages(1001);
            NewRemoteMainActivity.this.handler.sendEmptyMessageDelayed(1001, 10000L);
            super.onPreExecute();
        }

        /**
         * Writes three CRLF-terminated lines: "auth", then the external storage path, the error
         * count and the password separated by spaces, then an empty line. Bytes use the platform
         * charset; a null socket sends nothing, and a write error is only printed.
         */
        private void sendAuth(Socket socket, int errorCount, String password) {
            if (socket != null) {
                try {
                    String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String auth = "auth" + "\r\n" + storagePath + " " + errorCount + " " + password + "\r\n" + "\r\n";
                    socket.getOutputStream().write(auth.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reopens the device search when the phone comes back after more than 10 s with the screen
     * off. SCREEN_ON and USER_PRESENT both post 1111 if this screen is in front, and SCREEN_OFF
     * records the time. Example: screen off and back on after 5 s does nothing; after 15 s the
     * search opens.
     */
    class ScreenStateReceiver extends BroadcastReceiver {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";

        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";

        ScreenStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (this.SCREEN_ON.equals(intent.getAction())) {
                if (System.currentTimeMillis() - NewRemoteMainActivity.this.screenOffTime > 10000L)
                    if (NewRemoteMainActivity.this.isOnTop())
                        handler.sendEmptyMessage(RELOCATE_ACTIVITY);
            } else if (this.SCREEN_OFF.equals(intent.getAction())) {
                NewRemoteMainActivity.this.screenOffTime = System.currentTimeMillis();
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                if (System.currentTimeMillis() - NewRemoteMainActivity.this.screenOffTime > 10000L)
                    if (NewRemoteMainActivity.this.isOnTop())
                        handler.sendEmptyMessage(RELOCATE_ACTIVITY);
            }
        }
    }
}
