package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import app.util.FileScanner;
import tv.Phone;
import tv.StandInTv;

/** The main screen against the stand-in TV: connecting, opening and saving files, the tiles, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private StandInTv tv;
    private MainActivity main;

    /** The main screen, connected to the stand-in picked in the finder it opens with. */
    private MainActivity open(String address) throws Exception {
        pick(address, "StandInTV");
        waitFor("control: sayHello");
        return main;
    }

    /** The main screen, with the finder's answer for the stand-in of that name (options: its own). */
    private void pick(String address, String name, String... options) throws Exception {
        // Five files of 64000 bytes each. Their times are 1000 ms apart in list order, so p1.jpg
        // is the newest.
        File storage = Environment.getExternalStorageDirectory();
        String[] names = {"Music/a.mp3", "Music/b.mp3", "Movies/clip.mp4", "DCIM/Camera/p2.jpg", "DCIM/Camera/p1.jpg"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(storage, names[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[64000]);
            file.setLastModified(1000000000000L + i * 1000);
        }
        // The static FileScanner instance is cleared so that a scanner built in an earlier test is
        // not reused for these files.
        Field scanner = FileScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        tv = new StandInTv(address, options);
        Phone.hostWebServer();
        // visible() gives the views a size, which the touches in slide and pinch are placed by.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // On launch the main screen starts the finder for a result; the test answers it directly
        // with the finder's extras.
        Intent finder = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FindDeviceActivity.class.getName(), finder.getComponent().getClassName());
        shadowOf(main).receiveResult(finder, Activity.RESULT_OK, new Intent().putExtra("deviceIp", tv.address)
                .putExtra("devicePort", 2012).putExtra("deviceName", name).putExtra("speakerPort", 25123));
    }

    @After
    public void close() {
        // The control socket is cleared from the application before the TV closes.
        app.attachControlSocket(null, null, 0, false);
        if (tv != null) {
            tv.close();
        }
    }

    private void waitFor(String line) throws Exception {
        Phone.waitFor(tv, line);
    }

    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void connectsToTheBoxPickedInTheFinder() throws Exception {
        open("127.0.0.32");
        String auth = tv.waitFor("control: auth");
        // The auth line ends with the phone's storage path, the app's listen port and "onelong".
        assertTrue(auth, auth.endsWith(Environment.getExternalStorageDirectory() + " " + app.getListenPort() + " onelong"));
        assertEquals("StandInTV", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
        assertEquals("StandInTV", app.getDeviceName());
    }

    private void tapFile(int tab, int position) throws Exception {
        main.findViewById(tab).performClick();
        Phone.run(300);
        ListView files = (ListView) main.findViewById(R.id.file_list);
        files.performItemClick(null, position, position);
    }

    /**
     * fraction is a percent of the bar's width. The touch goes down at x 1, then moves and lifts
     * at that percent, on the bar's middle line; 50 means half the width.
     */
    private static void slide(View bar, int fraction) {
        float y = bar.getHeight() / 2f;
        Phone.touch(bar, MotionEvent.ACTION_DOWN, 1, y);
        Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction / 100f, y);
        Phone.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction / 100f, y);
    }

    @Test
    public void anAudioFileOpensTheAudioRemote() throws Exception {
        open("127.0.0.33");
        tapFile(R.id.layout_audio, 0);
        Intent player = next();
        assertEquals(RemotePlayer.class.getName(), player.getComponent().getClassName());
        waitFor("a.mp3: HTTP 200, 64000 bytes");
        RemotePlayer remote = Robolectric.buildActivity(RemotePlayer.class, player).setup().visible().get();
        TextView time = (TextView) remote.findViewById(R.id.time_current);
        Phone.waitForPosition(time);
        remote.findViewById(R.id.pause).performClick();
        waitFor("control: MediaControl | pause");
        slide(remote.findViewById(R.id.mediacontroller_progress), 50);
        waitFor("control: MediaControl | seekTo 2");
        slide(remote.findViewById(R.id.volumn_progress), 50);
        waitFor("control: MediaControl | setVolume 15");
        remote.findViewById(R.id.next).performClick();
        waitFor("b.mp3: HTTP 200, 64000 bytes");
        // Order, random, then one track: it plays again at each end.
        remote.findViewById(R.id.music_loop).performClick();
        remote.findViewById(R.id.music_loop).performClick();
        long end = System.currentTimeMillis() + 20000;
        // Three plays of b.mp3 are the first play plus one repeat at each of two ends.
        while (tv.count("playing b.mp3") < 3) {
            assertTrue("the track was not played again twice", System.currentTimeMillis() < end);
            Phone.run(100);
        }
        remote.finish();
        waitFor("control: MediaControl | finish");
    }

    @Test
    public void aBoxWithTheProBitAsksItsPasswordAndOpensTheProScreens() throws Exception {
        String[] options = {"--name", "BarTV sn=0x41", "--password", "1234"};
        pick("127.0.0.39", options[1], options);
        waitFor("control: auth");
        Phone.run(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txt_password)).setText("1234");
        dialog.findViewById(R.id.btn_connect).performClick();
        waitFor("control: sayHello");
        tapFile(R.id.layout_audio, 0);
        // With this box, an audio file opens RemotePlayerBackward rather than RemotePlayer, and
        // the live tile opens the Pro activity.
        assertEquals(RemotePlayerBackward.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.layout_emylive).performClick();
        assertEquals("com.zalletia.emylive.EMyLiveProActivity", next().getComponent().getClassName());
    }

    @Test
    public void aVideoOpensTheVideoRemote() throws Exception {
        open("127.0.0.34");
        tapFile(R.id.layout_video, 0);
        Intent player = next();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        waitFor("clip.mp4: HTTP 200, 64000 bytes");
        VideoPlayerActivity remote = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().visible().get();
        TextView time = (TextView) remote.findViewById(R.id.tv_current);
        Phone.waitForPosition(time);
        remote.findViewById(R.id.ibutn_pause).performClick();
        remote.findViewById(R.id.ibutn_volup).performClick();
        slide(remote.findViewById(R.id.sb_duration), 50);
        waitFor("control: MediaControl | pause");
        // 24 is Android's KEYCODE_VOLUME_UP, sent by the volume-up button.
        waitFor("control: KEYEVENT | 24");
        waitFor("control: MediaControl | seekTo 2");
    }

    @Test
    public void anImageOpensTheImageRemote() throws Exception {
        open("127.0.0.35");
        File storage = Environment.getExternalStorageDirectory();
        main.findViewById(R.id.layout_image).performClick();
        Phone.run(300);
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        Phone.run(300);
        grid.performItemClick(null, 0, 0);
        // The viewer intent is read after the second tap on item 0.
        Intent viewer = next();
        assertEquals(ImageControl.class.getName(), viewer.getComponent().getClassName());
        ImageControl remote = Robolectric.buildActivity(ImageControl.class, viewer).setup().visible().get();
        waitFor("showing image p1.jpg");
        MyGallery gallery = (MyGallery) remote.findViewById(R.id.gallery);
        // A swipe ends with the gallery gliding to the next picture, which Robolectric cannot run
        // (the glide's clock stands still), so the swipe ends here as the glide does.
        gallery.setSelection(1);
        Phone.run(800);
        waitFor("showing image p2.jpg");
        // The Open line names the encoded path of p2.jpg and ends with the type and the encoded
        // path of p1.jpg.
        assertTrue(tv.waitFor("Open " + UrlEncoder.encode(new File(storage, "DCIM/Camera/p2.jpg").getPath())).endsWith(
                "image/jpeg " + UrlEncoder.encode(new File(storage, "DCIM/Camera/p1.jpg").getPath()) + " "));

        // The fingers move from 100 px apart to 200 px apart, and 200 / 100 gives the scale 2.0.
        pinch(gallery, 100, 200);
        waitFor("control: ImageControl | scale 2.0 ");
        remote.findViewById(R.id.l_left).performClick();
        waitFor("control: ImageControl | rotate 270");
        remote.findViewById(R.id.l_play).performClick();
        waitFor("control: ImageControl | play");
        remote.findViewById(R.id.ll_close).performClick();
        waitFor("control: ImageControl | finish");
    }

    /** Two fingers moving apart on the view, from one distance to another. */
    private static void pinch(View view, float from, float to) {
        // One finger goes down, then two ACTION_MOVE events carry two pointers (ids 0 and 1) a
        // given distance apart, all at the same time. No pointer-down or up event is sent.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (float distance : new float[]{from, to}) {
            MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            fingers[1].id = 1;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 10;
            at[0].y = 10;
            at[1].x = 10 + distance;
            at[1].y = 10;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void aLongPressSavesAFileToTheTvWithItsProgress() throws Exception {
        open("127.0.0.36");
        main.findViewById(R.id.layout_audio).performClick();
        Phone.run(300);
        ListView files = (ListView) main.findViewById(R.id.file_list);
        // Position 1 in the audio list is b.mp3; the positive button of the dialog that follows
        // confirms the save.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(100);
        Intent copy = next();
        assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
        CopyFileActivity progress = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
        waitFor("copied b.mp3");
        Phone.waitForFinish(progress, 10000);
        assertEquals("100%", ((TextView) progress.findViewById(R.id.textpro)).getText().toString());
    }

    @Test
    public void eachTileOpensItsScreenAndExitClosesTheConnection() throws Exception {
        open("127.0.0.37");
        // tiles and screens are parallel: each tile must start the screen at the same index. The
        // last tile leads to the system's screen-capture permission activity.
        int[] tiles = {R.id.layout_emylive, R.id.layout_key_mouse, R.id.layout_mirror_tv, R.id.ll_devicelist,
                R.id.ll_setting, R.id.ll_file_share, R.id.layout_escreen};
        String[] screens = {"com.zalletia.emylive.EMyLiveActivity9", "com.zalletia.belnenex.tvremote.NewRemoteMainActivity",
                "com.zalletia.belnenex.tvremote.RemoteMainActivity", FindDeviceActivity.class.getName(),
                SettingsActivity.class.getName(), UploadActivity.class.getName(),
                "com.android.systemui.mediaprojection.permission.MediaProjectionPermissionActivity"};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals(screens[i], next().getComponent().getClassName());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is pressed twice, and finishing is checked only after the second press. The TV then
        // sees the close, and the control socket is null.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        waitFor("control: /127.0.0.1");
        assertEquals(null, app.getControlSocket());
    }

    @Test
    public void settingsOpenAboutAndTheWifiListWhichMovesTheTvAndThePhoneToANetwork() throws Exception {
        tv = new StandInTv("127.0.0.38");
        // This test connects without the finder. discovery_address points the later search at the
        // same TV.
        app.attachControlSocketWithIp(new Socket(tv.address, 2012), tv.address, "StandInTV", 2012, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", tv.address).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The About text is the app name followed by "\nVersion 1.0".
        assertEquals(about.getString(R.string.app_name) + "\nVersion 1.0", text);

        ScanResult network = new ScanResult();
        network.SSID = "Home";
        network.BSSID = "00:11:22:33:44:55";
        // A WPA2-PSK network, so a password is asked for when it is tapped.
        network.capabilities = "[WPA2-PSK-CCMP]";
        network.level = -50;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network));
        settings.findViewById(R.id.settings_wifi).performClick();
        Intent wifiList = shadowOf(settings).getNextStartedActivity();
        AutoConnectWifiActivity list = Robolectric.buildActivity(AutoConnectWifiActivity.class, wifiList).setup().get();
        ListView networks = (ListView) list.findViewById(R.id.accesspointslist);
        assertEquals(1, networks.getCount());
        View row = networks.getAdapter().getView(0, null, networks);
        assertEquals("Home", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // A tapped network and its password: the TV is told to join it, then the phone joins it
        // and finds the box there again.
        row.performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(password).getView()).setText("secret");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The TV is told the BSSID, the password and the SSID, followed by 0.
        waitFor("control: ControlWifi | 00:11:22:33:44:55 | secret | Home | 0");
        long end = System.currentTimeMillis() + 10000;
        // This uses the same deadline for the phone to enable the network, at most 10 s.
        while (shadowOf(wifi).getLastEnabledNetwork() == null) {
            assertTrue("the phone did not join the network", System.currentTimeMillis() < end);
            Phone.run(50);
        }
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration holds a text SSID and key inside double quotes.
        assertEquals("\"Home\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A completed connection with a loopback address lets the list search again and finish
        // once the box answers. That wait is allowed a further 10 s.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        while (!list.isFinishing()) {
            assertTrue("the box was not found again", System.currentTimeMillis() < end + 10000);
            Phone.run(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("StandInTV", shadowOf(list).getResultIntent().getStringExtra("deviceName"));

        // No box found that way: the main screen is asked to search again.
        shadowOf(settings).receiveResult(wifiList, Activity.RESULT_FIRST_USER, null);
        // The settings screen passes RESULT_FIRST_USER on to the main screen and closes.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(settings).getResultCode());
    }
}
