/*
 * Serves as the home screen: it browses local files by category, connects to a device over a TCP
 * control socket, and launches the remote, mirroring and playback screens. onCreate prepares
 * fields and views, starts the file scan, binds the WebServer service, starts caching, shows the
 * directory tab and opens FindDeviceActivity. The chosen device comes back through
 * onActivityResult, where ConnectDeviceTask opens the socket, sends an auth line and hands the
 * socket to ContextApp. Each show method refills the shared currentFiles list, sets currentMode
 * and posts that mode to the handler, which switches between the list and the grid. Opening a file
 * waits for AppState.checkConnection, records the file on ContextApp and picks a screen by MIME
 * type. finish tears down scanning, mirroring, the web server binding and the socket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.belnenex.benq.remote.R;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import app.util.FileScanner;
import app.util.Logger;
import app.history.RemoteController;
import state.AppState;
import m0.MirrorHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click, item-click and long-click listener for the views it binds. It also receives
 * scan progress from FileScanner through onProgress, and lets PasswordChecker reopen device search
 * through openDeviceSearch.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener, FileScanner.ScanListener,
        PasswordChecker.DeviceSearch {

    /**
     * Application object shared with other screens; it holds the control socket, server IP, device
     * name, ports and the file chosen for playback.
     */
    private ContextApp app;

    /**
     * When true, caching uses the 1080P action and audio opens RemotePlayerBackward. It is
     * reloaded from the device_feature_pro preference in onResume and recomputed after each
     * successful connect.
     */
    private boolean proMode;
    private FileScanner fileManager;
    /**
     * Storage roots from the scanner, read once in initFields and reused by showRoots.
     */
    private List<File> rootFiles;
    /**
     * Entries the active adapter shows. Every show method and the back key clear and refill it,
     * and click and long-click positions index into it.
     */
    private List<File> currentFiles;
    private ListView listView;
    private GridView gridView;
    private LinearLayout settingLayout;
    private LinearLayout emyliveLayout;
    private LinearLayout escreenLayout;
    private LinearLayout wuxianyuleLayout;
    private LinearLayout keyMouseLayout;
    private LinearLayout mirrorTvLayout;
    private RelativeLayout deviceListLayout;
    private RelativeLayout directoryLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout audioLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout documentLayout;
    private RelativeLayout apkLayout;
    private LinearLayout fileShareLayout;
    private LinearLayout bottomFolderLayout;
    private ImageView arrowView;
    private FileListAdapter directoryAdapter;

    private FileGridAdapter gridAdapter;
    private TextView currentDeviceText;
    /**
     * Kept distinct from request codes 10 (device finder) and 11 (settings) so onActivityResult
     * can tell the capture consent result apart.
     */
    private final int mirrorRequestCode = 100;
    /**
     * Set only in startScreenCapture, and used in onActivityResult for the capture result, so that
     * result depends on startScreenCapture having run in this instance.
     */
    private MediaProjectionManager projectionManager;
    private PowerManager.WakeLock wakeLock;
    private MirrorHelper mirrorHelper;
    /**
     * Empty until the first connect. ConnectDeviceTask sets it from the finder's result, and a
     * rescan passes it back to FindDeviceActivity.
     */
    private String deviceName = "";
    /**
     * While false, the connect loop does not ask authHelper, and whether a password is needed
     * comes only from hasProFeature.
     */
    private boolean useAuthHelper = false;
    PasswordChecker authHelper;
    /**
     * Remote interface to the bound WebServer. It stays null until onServiceConnected, and while
     * it is null the connect loop sends ContextApp's listen port instead.
     */
    private RemoteService httpServer;

    /**
     * The same instance is used to bind in bindWebServer and to unbind in unbindWebServer, so it
     * must not be replaced.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the RemoteService interface so ConnectDeviceTask can query
            // the server port.
            httpServer = RemoteService.RemoteServiceStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Default shared preferences, set in initFields; the device feature flags are read from here.
     */
    SharedPreferences prefs;

    /**
     * Picks the camera folder to pre-cache from. The order is the removable sdcard1 path, then
     * external_sd under primary storage, then primary storage's DCIM/Camera.
     */
    private void startCacheService() {
        String dir = "/storage/sdcard1/DCIM/Camera";
        File sdcard1 = new File("/storage/sdcard1/DCIM/Camera");
        if (sdcard1.exists() && sdcard1.isDirectory() && sdcard1.length() > 0) {
            // Concatenating with an empty string turns the File back into its path text.
            dir = sdcard1 + "";
        } else {
            File sdcard2 = new File(Environment.getExternalStorageDirectory()
                    .toString() + "/external_sd/DCIM/Camera");
            if (sdcard2.exists() && sdcard2.isDirectory() && sdcard2.length() > 0) {
                dir = Environment.getExternalStorageDirectory().toString()
                        + "/external_sd/DCIM/Camera";
            } else {
                dir = Environment.getExternalStorageDirectory().toString()
                        + "/DCIM/Camera";
            }
        }
        Intent intent;
        // The action carries the cache resolution. setPackage makes the intent explicit to this
        // app, which Android requires for startService since API 21.
        if (proMode)
            intent = new Intent(CacheService.ACTION_CACHE_1080P);
        else
            intent = new Intent(CacheService.ACTION_CACHE_720P);
        intent.setPackage(getPackageName());
        // The service reads the folder from the dir extra; onItemClick sends the same extra for a
        // tapped image folder.
        intent.putExtra("dir", dir);
        this.startService(intent);
        Log.e("Lee", "startService: MainActivity2 = " + dir);

    }

    /**
     * Brings the launcher to the front; called once the screen capture service has been started.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        this.startActivity(intent);
    }

    private void initExtras() {
    }

    /**
     * Must run before bindViews and startDiscovery, because both the scan and the first directory
     * listing in onCreate use fileManager and rootFiles.
     */
    private void initFields() {
        app = (ContextApp) getApplication();
        historyStore = new RemoteController(app);
        authHelper = new PasswordChecker<MainActivity>(this);
        fileManager = FileScanner.getInstance(MainActivity.this);
        rootFiles = fileManager.getRoots();
        currentFiles = new ArrayList<File>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

    }

    /**
     * Looks up every view and registers this activity as its listener. The wuxianyule and APK tabs
     * keep their listeners but cannot be tapped while GONE.
     */
    private void bindViews() {

        bottomFolderLayout = (LinearLayout) findViewById(R.id.ll_main_bottom_folder);
        bottomFolderLayout.setSelected(true);
        emyliveLayout = (LinearLayout) findViewById(R.id.layout_emylive);
        emyliveLayout.setOnClickListener(this);
        escreenLayout = (LinearLayout) findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        wuxianyuleLayout = (LinearLayout) findViewById(R.id.layout_wuxianyule);
        wuxianyuleLayout.setOnClickListener(this);
        wuxianyuleLayout.setVisibility(View.GONE);
        keyMouseLayout = (LinearLayout) findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);
        mirrorTvLayout = (LinearLayout) findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        // onResume may hide this tile again, depending on the connected device's feature bits.
        mirrorTvLayout.setVisibility(View.VISIBLE);
        deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);
        settingLayout = (LinearLayout) findViewById(R.id.ll_setting);
        settingLayout.setOnClickListener(this);
        arrowView = (ImageView) findViewById(R.id.arrow);


        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setSelected(true);
        listView = (ListView) findViewById(R.id.file_list);
        gridView = (GridView) findViewById(R.id.gridview);
        directoryAdapter = new FileListAdapter(this);
        listView.setAdapter(directoryAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        gridAdapter = new FileGridAdapter(this);

        // Both the list and the grid report through onItemClick and onItemLongClick, which tell
        // them apart by view id.
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setAdapter(gridAdapter);
        fileShareLayout = (LinearLayout) findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);

        // A tap here goes to onClick, which shows the storage roots.
        directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);
        imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);
        audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);
        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);
        documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);
        apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        apkLayout.setVisibility(View.GONE);
        currentDeviceText = (TextView) findViewById(R.id.tv_curdevice);

    }


    /**
     * Closes the input stream, output stream and socket, ignoring IO errors. It then clears
     * ContextApp's socket record and cached file.
     */
    private void disconnectDevice() {
        Socket socket = app.getControlSocket();
        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();

            } catch (IOException e) {
            }
        }
        app.attachControlSocket(null, null, 0, true);
        app.setCacheFile(null);
    }

    private void stopServer() {
        fileManager.stopScan();
    }

    /**
     * Called from finish after super.finish, so this teardown runs every time the activity
     * finishes, including the double-back exit and a cancelled first device search.
     */
    private void exitApp() {
        stopServer();
        releaseWakeLock();
        stopMirrorService();
        unbindWebServer();
        disconnectDevice();
    }

    /**
     * An entry named .#, matched in any case, stands for going up; its own parent folder is what
     * goToParent shows next.
     */
    private boolean isBackEntry(File file) {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * Returns false when the last connection came from a QR code or no device name is known.
     * Otherwise it reads the hex digits after sn=0x in the device name and tests bit 6. For
     * example, sn=0x41 gives 65, and 65 >> 6 is 1, so the result is true. sn=0x3f gives 63 >> 6 =
     * 0, so the result is false.
     */
    private boolean hasProFeature() {
        boolean isComeFromQR = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("come_from_qr", false);
        if (isComeFromQR) {
            return false;
        }
        String data = app.getDeviceName();
        if (TextUtils.isEmpty(data))
            return false;
        Pattern pattern = Pattern.compile("sn=0x(\\w+)"); // sn: serial number
        Matcher matcher = pattern.matcher(data);
        if (matcher.find()) {
            Log.e("belnenex","feature is "+matcher.group(1));
            // Throws NumberFormatException when the captured word is not valid hex or exceeds the
            // int range, for example sn=0x1g.
            int v = Integer.valueOf(matcher.group(1), 16);
            if (((v >> 6) & 1) == 1)
                return true;
        }
        return false;
    }

    /**
     * position must index currentFiles, which the handler hands to the list adapter. An up entry
     * goes to the parent, a folder is listed, and any other file goes through openFile.
     */
    public void onFileClicked(final int position) {
        final File file = currentFiles.get(position);
        Logger.debug("onclick " + file.getAbsolutePath() + " " + position);
        if (isBackEntry(file)) {
            goToParent(file);
        } else {
            if (file.isDirectory())
                showDirectory(file);
            else {
                openFile(position, file);
            }
        }
    }

    /**
     * When the parent is one of the scanner's roots, showRoots is used instead, so the user sees
     * the root list or the single root's contents.
     */
    private void goToParent(File file) {
        File parent = file.getParentFile();
        if (fileManager.isRoot(parent))
            showRoots();
        else
            showDirectory(parent);
    }


    /**
     * Static so the player and image screens can read the playlist built here. It is cleared on
     * each open, and it stays empty when an audio or video file is opened from a plain folder
     * listing.
     */
    public static List<File> mediaPlaylist = new ArrayList<File>();
    private RemoteController historyStore;
    /**
     * Nothing happens until AppState reports that the connection to the server IP is ready. Then
     * the file is recorded on ContextApp, any non-image file is also passed to
     * historyStore.openFile, and the MIME type picks the screen.
     */
    private void openFile(final int position, final File file) {
        String serverIpAddr = app.getServerIp();
        AppState appState = new AppState(MainActivity.this);
        appState.checkConnection(serverIpAddr, new AppState.Callback() {
            @Override
            public void onReady() {
                app.setCacheFile(file);
                String path = file.getAbsolutePath();
                String mime = MimeTypes.getMimeType(path);
                // The MIME checks use contains, so a type such as video/mp4 matches video. Any
                // type that matches none of audio, video or image, including documents and APKs,
                // opens NewRemoteMainActivity.
                if (!mime.contains("image")) {
                    historyStore.openFile(file);
                }
                // Cleared before every open so the previous list never reaches the next player.
                mediaPlaylist.clear();
                Intent intent;
                if (mime.contains("audio")) {
                    if (proMode)
                        intent = new Intent(MainActivity.this, RemotePlayerBackward.class);
                    else
                        intent = new Intent(MainActivity.this, RemotePlayer.class);

                    // The whole audio list becomes the playlist only when the file is opened from
                    // the audio tab, and musicPosition tells the player where to start.
                    if (currentMode == MODE_AUDIO) {
                        mediaPlaylist.addAll(directoryAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                        intent.putExtra("musicPosition", position);
                    }
                } else if (mime.contains("video")) {
                    intent = new Intent(MainActivity.this, VideoPlayerActivity.class);

                    // Video gets the tab's list as its playlist but no start position.
                    if (currentMode == MODE_VIDEO) {
                        mediaPlaylist.addAll(directoryAdapter.getFiles());
                        intent.putExtra("hasmedia", true);
                    }
                } else if (mime.contains("image")) {
                    intent = new Intent(MainActivity.this, ImageControl.class);
                } else {
                    intent = new Intent(MainActivity.this, NewRemoteMainActivity.class);
                }

                MainActivity.this.startActivity(intent);
                // Runs only after startActivity inside the ready callback, so the slide animation
                // applies to the player screen.
                overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
            }
        });
    }


    /**
     * Like every show method, it sets currentMode before posting, so clicks and the back key see
     * the new mode even before the handler redraws; the message code equals the mode.
     */
    private void showApks() {
        currentMode = MODE_APK;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getApkFiles());
        handler.sendEmptyMessage(MODE_APK);
    }

    private void showAudios() {
        currentMode = MODE_AUDIO;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getAudioFiles());
        handler.sendEmptyMessage(MODE_AUDIO);
        Logger.debug("show audios " + currentFiles.size());
    }

    private void showDocuments() {
        currentMode = MODE_DOCUMENT;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getDocumentFiles());
        handler.sendEmptyMessage(MODE_DOCUMENT);
    }

    private void showDirectory(File file) {
        currentMode = MODE_DIRECTORY;
        currentFiles.clear();
        currentFiles.addAll(fileManager.listChildren(file));
        handler.sendEmptyMessage(MODE_DIRECTORY);
    }

    /**
     * The image tab lists folders from the scanner, not single images; tapping one calls
     * showSubfolder.
     */
    private void showImages() {
        currentMode = MODE_IMAGE;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getFolders());
        handler.sendEmptyMessage(MODE_IMAGE);
    }

    /**
     * Lists one image folder's files; the handler draws them in three grid columns.
     */
    private void showSubfolder(File file) {
        currentMode = MODE_SUBFOLDER;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getFilesIn(file));
        handler.sendEmptyMessage(MODE_SUBFOLDER);
    }

    /**
     * With exactly one root, its contents are listed at once, so a one-item root list never
     * appears. Otherwise the roots themselves are listed in directory mode.
     */
    private void showRoots() {
        if (rootFiles.size() == 1) {
            showDirectory(rootFiles.get(0));
        } else {
            currentMode = MODE_DIRECTORY;
            currentFiles.clear();
            currentFiles.addAll(rootFiles);
            handler.sendEmptyMessage(MODE_DIRECTORY);
        }
    }

    private void showVideos() {
        currentMode = MODE_VIDEO;
        currentFiles.clear();
        currentFiles.addAll(fileManager.getVideoFiles());
        handler.sendEmptyMessage(MODE_VIDEO);
    }

    /**
     * Chooses EMyLiveProActivity when either saved feature flag is true. device_feature_pro is
     * written by ConnectDeviceTask; device_feature_windows is read but never written in this
     * class.
     */
    private void openEmylive() {
        boolean isPro = prefs.getBoolean("device_feature_pro", false);
        boolean isWin = prefs.getBoolean("device_feature_windows", false);
        Intent intent;
        if (isPro || isWin) {
            intent = new Intent(this, EMyLiveProActivity.class);
        } else {
            intent = new Intent(this, EMyLiveActivity9.class);
        }
        this.startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Delegates mirroring to RemoteMainActivity through the startMirror extra.
     */
    private void openMirror() {
        Intent intent = new Intent(this, RemoteMainActivity.class);
        intent.putExtra("startMirror", true);
        this.startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * If MirrorHelper reports it is already running, the start-mirror broadcast is sent instead of
     * asking again. Otherwise the system consent screen opens, and its answer arrives in
     * onActivityResult under mirrorRequestCode.
     */
    private void startScreenCapture() {
        projectionManager = (MediaProjectionManager) this
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mirrorHelper = MirrorHelper.getInstance();
        if (mirrorHelper.isRunning()) {
            Logger.debug("service already start");
            this.sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
        } else {
            this.startActivityForResult(
                    projectionManager.createScreenCaptureIntent(), mirrorRequestCode);
        }
    }

    @SuppressLint("InlinedApi")
    private void startDiscovery() {
        fileManager.startScan(this);
    }

    /**
     * Request code 11: a result of 1 triggers a rescan, and RESULT_OK connects with the returned
     * data, as for the finder.
     */
    private void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), 11);
    }

    /**
     * Request code 10; onActivityResult connects on RESULT_OK, and on cancel it may close the app.
     */
    private void openDeviceFinder() {
        startActivityForResult(
                new Intent(MainActivity.this, FindDeviceActivity.class), 10);
    }

    @Override
    public void openDeviceSearch() {
        openDeviceFinderForRescan();
    }

    /**
     * Uses the same request code 10 as the first search, so its result follows the same connect or
     * cancel path. It also sets the isResancontrol flag, the last deviceName and the IP_VIEW
     * action for FindDeviceActivity.
     */
    public void openDeviceFinderForRescan() {
        Intent intent = new Intent(MainActivity.this,
                FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.putExtra("devices_name", deviceName);
        intent.setAction("com.zalletia.IP_VIEW");

        startActivityForResult(intent, 10);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finish() {
        super.finish();
        exitApp();
    }

    /**
     * Request codes are 10 from FindDeviceActivity, 11 from SettingsActivity and 100 for capture
     * consent. RESULT_OK is -1 and RESULT_CANCELED is 0, so the custom result 1 from settings
     * cannot collide with them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        Log.d("LXP", "onActivityResult: requestCode = " + requestCode
                + ", resultCode = " + resultCode);
        Log.d("LXP", "onActivityResult resultCode99999==>" + requestCode
                + ", resultCode = " + resultCode);
        if (resultCode == 1 && requestCode == 11) {
            openDeviceFinderForRescan();
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 10 || requestCode == 11)) {
            // Connecting runs in an AsyncTask because the socket connect and the one-second pauses
            // between attempts would block the UI thread.
            ConnectDeviceTask connectDeviceTask = new ConnectDeviceTask();
            connectDeviceTask.execute(data);
        } else if (resultCode == Activity.RESULT_CANCELED
                && requestCode == 10) {
            // Closes the app only when no server IP has ever been set; after an earlier
            // connection, cancelling keeps the current one.
            if (TextUtils.isEmpty(app.getServerIp())) {
                MainActivity.this.finish();
            }
        } else if (requestCode == mirrorRequestCode) {
            if (resultCode != Activity.RESULT_OK)
                return;
            // The projection is built from the consent result and handed to MirrorHelper before
            // the capture service starts; then the launcher is brought forward.
            MediaProjection mediaProjection = projectionManager
                    .getMediaProjection(resultCode, data);
            mirrorHelper.setMediaProjection(mediaProjection);
            this.startService(new Intent(this.getApplicationContext(),
                    AndroidMirrorScreenCaptureService.class));
            this.goHome();
        }
    }

    /**
     * Takes the Intent returned by FindDeviceActivity and closes any previous control socket. It
     * makes up to four attempts to connect and send the auth line, and saves the device to
     * preferences on success. On the UI thread it then either reopens the finder or attaches the
     * socket, asking for a password first when one is required.
     */
    class ConnectDeviceTask extends AsyncTask<Intent, Void, Integer> {
        private int devicePort;
        private String deviceIp;
        private int speakerPort;


        /**
         * Decided in doInBackground and acted on in onPostExecute.
         */
        private boolean connected;
        private ProgressDialog progressDialog;
        private boolean passwordRequired;
        /**
         * Holds the old control socket at first, so it can be closed, then each new attempt. The
         * socket from the successful attempt is the one handed over in onPostExecute.
         */
        private Socket socket;

        /**
         * Writes auth and CRLF, then the external storage path, port and mode separated by spaces,
         * ending with a blank line. For example, with storage /storage/emulated/0, port 8080 and
         * mode onelong, the text is auth\r\n/storage/emulated/0 8080 onelong\r\n\r\n. getBytes
         * uses the platform default charset, and a write error is only printed.
         */
        private void sendAuth(Socket socket, int remotePort, String mode) {
            if (socket != null) {
                try {
                    StringBuilder builder = new StringBuilder("auth\r\n");
                    builder.append(Environment.getExternalStorageDirectory()
                            .getAbsolutePath());
                    builder.append(" ");
                    builder.append(remotePort);
                    builder.append(" ");
                    builder.append(mode);
                    builder.append("\r\n\r\n");
                    socket.getOutputStream().write(builder.toString().getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Integer doInBackground(Intent... intents) {
            Log.d("LXP", "doInBackground");
            // The defaults 2012 and 25123 apply when the finder leaves out the ports.
            devicePort = intents[0].getIntExtra("devicePort", 2012);
            deviceName = intents[0].getStringExtra("deviceName");
            // The name is stored on ContextApp before connecting, so hasProFeature below reads the
            // new device's feature bits.
            app.setDeviceName(deviceName);
            deviceIp = intents[0].getStringExtra("deviceIp");
            speakerPort = intents[0].getIntExtra("speakerPort", 25123);
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // device_config is cleared up front, so a failed or interrupted connect leaves it
            // false.
            editor.putBoolean("device_config", false).commit();

            connected = false;
            // Taken from the device name's feature bits; it is replaced inside the loop only when
            // useAuthHelper is true.
            passwordRequired = hasProFeature();
            socket = app.getControlSocket();
            // Output, input and socket are closed in separate try blocks, so a failure in one step
            // does not skip the rest.
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {

                }
                try {
                    Logger.info("MainActivity socket2====? " + socket);
                    socket.getInputStream().close();
                } catch (Exception e) {

                }

                try {
                    Logger.info("MainActivity, close, " + socket);

                    socket.close();
                } catch (Exception e) {

                }
            }

            // Makes up to four attempts, each after a one-second pause, and a cancelled task stops
            // before the next attempt. Any exception moves on to the next attempt, and the first
            // attempt that gets through sendAuth ends the loop. With an empty deviceIp nothing is
            // tried, and the result is a failure.
            for (int i = 0; i <= 3; i++) {
                Logger.info("MainActivity isCancelled==> "
                        + isCancelled());
                if (isCancelled())
                    break;
                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        int port;
                        Thread.sleep(1000);
                        socket = new Socket();
                        // 3000 ms connect timeout; the 500 ms read timeout then applies to every
                        // later read on this socket.
                        socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp),
                                devicePort), 3000);
                        socket.setSoTimeout(500);
                        Logger.info("MainActivity, connect====>" + socket);
                        app.setSpeakerPort(speakerPort);
                        if (httpServer != null) {
                            Logger.info("MainActivity, httpServer====>" + httpServer);
                            try {
                                // Polls the web server while it reports a port of 0 or less, for
                                // about two seconds at most; after that the last value read is
                                // used as it is.
                                long timestamp = System.currentTimeMillis();
                                port = httpServer.getPort();
                                while (port <= 0) {
                                    long current = System.currentTimeMillis();
                                    if (current - timestamp < 2000) {
                                        port = httpServer.getPort();
                                    } else {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // A failed remote call shows a toast and moves on to the next
                                // attempt.
                                ToastUtil.show(MainActivity.this, "Connect Error:getport");
                                continue;
                            }
                        } else {
                            // Without a bound web server, the app's own listen port is sent
                            // instead.
                            port = app.getListenPort();
                        }
                        app.setSpeakerPort(speakerPort);

                        if (useAuthHelper) {
                            authHelper.setSocket(socket);
                            passwordRequired = authHelper.needsPassword();
                        }
                        // Sends this phone's server port, not the device's port, with mode
                        // onelong.
                        sendAuth(socket, port, "onelong");

                    } catch (Exception e) {
                        Logger.info("MainActivity, the exception is====>"
                                + e.getMessage());
                        Log.e("ecloud", "the exception is:" + e.getMessage());
                        continue;
                    }
                    // Reached only when no step in the attempt threw.
                    connected = true;
                    Logger.info("MainActivity, isSuccessful====>"
                            + connected);
                    break;
                }
            }

            if (connected) {
                // Saves the device that was used, so onResume, showDeviceName and openEmylive read
                // the same one. Each commit writes synchronously, which is acceptable here because
                // this runs off the UI thread.
                editor.putString("device_ip", deviceIp).commit();
                editor.putString("device_name", deviceName).commit();
                editor.putInt("device_port", devicePort).commit();
                editor.putInt("device_speaker_port", speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", getWifiSsid()).commit();
                // proMode and device_feature_pro are recomputed from the new device name.
                proMode = hasProFeature();
                editor.putBoolean("device_feature_pro", proMode).commit();
            } else {
                editor.putBoolean("device_config", false).commit();
            }

            Logger.info("MainActivity successedConnect====>" + connected);

            // 1 for success and 0 for failure; onPostExecute compares against 0.
            return connected ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer isSuccessed) {
            if (isSuccessed == 0) {
                openDeviceFinderForRescan();
                ToastUtil.show(
                        MainActivity.this,
                        getResources().getString(
                                R.string.connect_err_try_again));
            } else {
                Logger.info("onPostExecute this is sucessful ====>" + isSuccessed);
                Log.i("ecloud", "this is sucessful connected");
                showDeviceName();
                Logger.info("isServerConfigedPassword ====>"
                        + passwordRequired);

                if (passwordRequired) {
                    authHelper.setSocket(socket);
                    authHelper
                            .setListener(new PasswordChecker.PasswordListener() {

                                @Override
                                public void onPasswordVerified() {
                                    app.attachControlSocketWithIp(socket, deviceIp, deviceName,
                                            devicePort, true);
                                    Logger.info("onPostExecute authHelper onSuccess ====>auth password success...");
                                    Log.d("belnenex", "auth password success");
                                }
                            });
                    authHelper.showPasswordDialog(deviceName);
                } else {
                    app.attachControlSocketWithIp(socket, deviceIp, deviceName,
                            devicePort, true);
                    authHelper.setSocket(socket);
                    authHelper.sayHello();
                    Logger.info("devices connnectd  ====>device np password success...");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    prefs.edit().putBoolean("come_from_qr", false).apply();
                }
            }
            // Dismissed on both paths. The dialog is cancelable, but cancelling it does not cancel
            // the task.
            progressDialog.dismiss();
            super.onPostExecute(isSuccessed);
        }

        @Override
        protected void onPreExecute() {
            Log.d("LXP", "onPreExecute");
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getResources().getString(
                    R.string.connecting));
            progressDialog.setMessage(getResources().getString(
                    R.string.pleasewait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Shows the name saved by ConnectDeviceTask rather than the field, or an empty label when none
     * is saved.
     */
    private void showDeviceName() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String name = sharedPreferences.getString("device_name", "");
        currentDeviceText.setText(name);
    }

    /**
     * These values are both the Handler message codes and the values of currentMode, so they must
     * stay distinct.
     */
    private static final int MODE_DIRECTORY = 1;
    private static final int MODE_IMAGE = 2;
    private static final int MODE_SUBFOLDER = 3;
    private static final int MODE_AUDIO = 4;
    private static final int MODE_VIDEO = 5;
    private static final int MODE_DOCUMENT = 6;
    private static final int MODE_APK = 7;
    /**
     * Zero until the first show call; onCreate sets it by simulating a directory tab click.
     */
    private int currentMode;

    /**
     * Clears every tab, then selects the one matching currentMode; the image tab stays selected
     * inside an image folder. Clicks that open other screens leave currentMode as it is, so they
     * only redraw the same selection.
     */
    private void updateTabSelection() {
        audioLayout.setSelected(false);
        videoLayout.setSelected(false);
        documentLayout.setSelected(false);
        imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);
        if (currentMode == MODE_AUDIO) audioLayout.setSelected(true);
        if (currentMode == MODE_VIDEO) videoLayout.setSelected(true);
        if (currentMode == MODE_DOCUMENT) documentLayout.setSelected(true);
        if (currentMode == MODE_SUBFOLDER || currentMode == MODE_IMAGE)
            imageLayout.setSelected(true);
        if (currentMode == MODE_DIRECTORY) directoryLayout.setSelected(true);
        if (currentMode == MODE_APK) apkLayout.setSelected(true);
    }

    /**
     * Tab clicks change the listing. The escreen and emylive tiles first wait for AppState to
     * confirm the server connection. updateTabSelection runs after every click.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.layout_directory:
                showRoots();
                break;
            case R.id.layout_image:
                showImages();
                break;
            case R.id.layout_audio:
                showAudios();
                break;
            case R.id.layout_video:
                showVideos();
                break;
            case R.id.layout_apk:
                showApks();
                break;
            case R.id.layout_document:
                showDocuments();
                break;
            case R.id.layout_escreen:
                // Capture consent is requested only once AppState's onReady fires for the current
                // server IP.
                AppState appState = new AppState(this);
                String serverIpAddr = app.getServerIp();
                appState.checkConnection(serverIpAddr, new AppState.Callback() {
                    @Override
                    public void onReady() {
                        MainActivity.this.startScreenCapture();
                    }
                });
                break;
            case R.id.layout_emylive:
                AppState appState0 = new AppState(this);
                String serverIpAddr0 = app.getServerIp();
                appState0.checkConnection(serverIpAddr0, new AppState.Callback() {
                    @Override
                    public void onReady() {
                        openEmylive();
                    }
                });
                break;
            // Tapping the wuxianyule tile does nothing; bindViews hides it.
            case R.id.layout_wuxianyule:
                break;
            case R.id.ll_devicelist:
                openDeviceFinderForRescan();
                break;
            case R.id.ll_setting:
                openSettings();
                break;
            case R.id.layout_key_mouse:
                openRemoteControl();
                break;
            case R.id.layout_mirror_tv:
                openMirror();
                break;
            case R.id.ll_file_share:
                openUpload();
                break;
        }
        updateTabSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connection's greeting and the players write to the TV's socket on the main thread,
        // as the remote screens allow it too.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        ActivityStack.push(this);

        initFields();
        bindViews();
        startDiscovery();
        initExtras();
        bindWebServer();
        startCacheService();
        this.onClick(directoryLayout);
        openDeviceFinder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu of items to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long keyDownTime = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppState.getCurrent() != null) {
            AppState.getCurrent().dismiss();
        }
    }

    /**
     * Bound to the main looper, so views are touched on the UI thread whichever thread called a
     * show method. List modes show the ListView; image folders use a two-column grid and a
     * folder's contents a three-column grid.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MODE_DIRECTORY:
                case MODE_AUDIO:
                case MODE_VIDEO:
                case MODE_DOCUMENT:
                case MODE_APK:
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    directoryAdapter.setFiles(currentFiles);
                    break;
                case MODE_IMAGE:
                    gridView.setNumColumns(2);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(currentFiles);
                    break;
                case MODE_SUBFOLDER:
                    gridView.setNumColumns(3);
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    gridAdapter.setFiles(currentFiles);
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu's rescan item reopens the finder with the last device name; the superclass
        // still sees every item.
        if (item.getItemId() == R.id.rescancontrol) {
            openDeviceFinderForRescan();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The list forwards to onFileClicked. In the grid, a folder is both listed as a subfolder and
     * sent for caching at the current resolution, while a file opens in the image viewer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (parent.getId()) {
            case R.id.file_list: {
                onFileClicked(position);
                break;
            }
            case R.id.gridview: {
                File file = (File) gridAdapter.getItem(position);
                if (file.isDirectory()) {
                    showSubfolder((File) gridAdapter.getItem(position));
                    Intent intent = null;
                    if (proMode)
                        intent = new Intent(CacheService.ACTION_CACHE_1080P);
                    else
                        intent = new Intent(CacheService.ACTION_CACHE_720P);
                    intent.setPackage(getPackageName());
                    intent.putExtra("dir", file.getAbsolutePath());
                    this.startService(intent);
                    Log.e("Lee", "startService: MainActivity1 = " + file.getAbsolutePath());
                } else
                    openImage(file);
                break;
            }
            default: {
                break;
            }
        }

    }


    /**
     * Like openFile, but it always opens ImageControl, with the whole grid as the playlist. No
     * start position is passed; the tapped file is set on ContextApp.
     */
    private void openImage(final File file) {
        String serverIpAddr = app.getServerIp();
        AppState appState = new AppState(MainActivity.this);
        appState.checkConnection(serverIpAddr, new AppState.Callback() {
            @Override
            public void onReady() {
                app.setCacheFile(file);
                mediaPlaylist.clear();
                mediaPlaylist.addAll(gridAdapter.getFiles());
                Intent intent = new Intent(MainActivity.this, ImageControl.class);
                intent.putExtra("hasmedia", true);
                MainActivity.this.startActivity(intent);
                Logger.debug("open it " + file.getAbsolutePath());
            }
        });
    }


    /**
     * Returning true consumes the long press, so no click follows. The position indexes
     * currentFiles for both the list and the grid, since both adapters are filled from it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
        File file = currentFiles.get(arg2);
        confirmSaveFile(file);
        return true;
    }


    /**
     * On yes, records the save with historyStore and starts CopyFileActivity with the path in the
     * saveFile extra. Cancel only closes the dialog.
     */
    private void confirmSaveFile(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
                .setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                historyStore.saveFile(file);
                                Intent intent = new Intent(MainActivity.this,
                                        CopyFileActivity.class);
                                intent.putExtra("saveFile", file.getPath());
                                startActivity(intent);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Back inside an image folder returns to the folder grid. In directory mode with an up entry
     * first, it goes up one level. Otherwise the double-press exit applies. Back is always
     * consumed, so the default handler never closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (currentMode == MODE_SUBFOLDER) {
                    currentMode = MODE_IMAGE;
                    currentFiles.clear();
                    currentFiles.addAll(fileManager.getFolders());
                    handler.sendEmptyMessage(MODE_IMAGE);
                } else {
                    if (currentMode == MODE_DIRECTORY) {
                        // Needs a non-empty listing; the up entry is looked for only at index 0.
                        File firstFile = currentFiles.get(0);
                        if (this.isBackEntry(firstFile)) {
                            goToParent(firstFile);
                            return true;
                        }
                    }
                    OnKeyBackAction();
                }
                return true;
            }

            default: {
                return super.onKeyDown(keyCode, event);

            }

        }

    }

    /**
     * Exits on a second back press within two seconds, otherwise shows a hint.
     */
    private void OnKeyBackAction() {
        Logger.debug("OnKeyBackAction ");
        long currentTime = System.currentTimeMillis();
        // For example, presses at 10.0 s and 11.5 s exit, since 1.5 s is within 2000 ms. Presses 3
        // s apart just show the hint again and restart the window.
        if (currentTime - keyDownTime > 2000) {
            ToastUtil.show(this, getString(R.string.outapp));
            keyDownTime = System.currentTimeMillis();
        } else {
            Logger.debug("keyDownTime " + keyDownTime);
            this.finish();
        }
    }

    private void openUpload() {
        Intent intent = new Intent(this, UploadActivity.class);
        // The upload screen receives the app's listen port as text in the port extra.
        intent.putExtra("port", String.valueOf(app.getListenPort()));
        startActivity(intent);
    }

    /**
     * The SSID as WifiInfo reports it; a successful connect stores it as device_network_ssid.
     */
    private String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();
        String ssid = winfo.getSSID();
        return ssid;
    }

    private void openRemoteControl() {
        startActivity(new Intent(this, NewRemoteMainActivity.class));
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Scan progress reloads only the category tabs. Directory and subfolder views are left alone,
     * so browsing is not reset during a scan.
     */
    @Override
    public void onProgress() {
        Logger.debug("onRefresh.....");
        switch (currentMode) {
            case MODE_IMAGE:
                showImages();
                break;
            case MODE_AUDIO:
                showAudios();
                break;
            case MODE_VIDEO:
                showVideos();
                break;
            case MODE_DOCUMENT:
                showDocuments();
                break;
            case MODE_APK:
                showApks();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMirrorVisibility();
        stopMirrorBroadcast();
        proMode = prefs.getBoolean("device_feature_pro", false);
    }

    private void stopMirrorBroadcast() {
        this.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
    }

    /**
     * The tile stays visible unless the device name contains sn=0x with bit 0 clear. For example,
     * sn=0x41 (65) has bit 0 set and shows the tile, while sn=0x40 (64) hides it. With no name or
     * no match, the tile stays visible.
     */
    private void updateMirrorVisibility() {
        boolean hasSupportMirror = true;
        String data = app.getDeviceName();
        if (!TextUtils.isEmpty(data)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)"); // sn: serial number
            Matcher matcher = pattern.matcher(data);
            if (matcher.find()) {
                Log.e("belnenex","feature is "+matcher.group(1));
                int v = Integer.valueOf(matcher.group(1), 16);
                hasSupportMirror = (v & 1) != 0;
            }
        }
        if (hasSupportMirror) {
            mirrorTvLayout.setVisibility(View.VISIBLE);
        } else {
            mirrorTvLayout.setVisibility(View.GONE);
        }
    }

    private void stopMirrorService() {
        this.stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
    }

    private void unbindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound,
            // which is ignored here; stopService then ends a started service.
            this.unbindService(serviceConnection);
        } catch (Exception e) {
        }
        this.stopService(intent);
    }

    private void bindWebServer() {
        Intent intent = new Intent(this, WebServer.class);
        // BIND_AUTO_CREATE creates the service if needed. httpServer is set later in
        // onServiceConnected, not when this call returns.
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                // release throws when the lock is not held; the exception is ignored because this
                // runs during exit.
                wakeLock.release();
            } catch (Exception e) {
            }
        }
    }

}
