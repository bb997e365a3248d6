package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.belnenex.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Finding the TV: the search, the guide before it, the QR scan and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    private SharedPreferences prefs;
    private DatagramSocket box;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("checkRemind", true).putString("discovery_address", "127.0.0.2").commit();
    }

    @After
    public void tearDown() {
        // Only tests that call startBox have a socket to close.
        if (box != null) {
            box.close();
        }
    }

    /** A box on 127.0.0.2 that answers the discovery request. */
    private void startBox(final String name) throws Exception {
        // The socket is created unbound so that SO_REUSEADDR can be set before bind. This lets
        // each test bind the discovery port again after the last one closed it.
        box = new DatagramSocket(null);
        box.setReuseAddress(true);
        box.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), FindDeviceActivity.DISCOVERY_PORT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The buffer is reused for every request. Only a packet with "FindECloudBox" at
                // bytes 20 to 32 (13 bytes) gets an answer; any other packet is ignored.
                byte[] buffer = new byte[100];
                try {
                    while (true) {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        box.receive(request);
                        if (new String(buffer, 20, 13, "UTF-8").equals("FindECloudBox")) {
                            // The reply is name, control port and speaker port, separated by
                            // colons. 2012 and 25123 come back as devicePort and speakerPort.
                            byte[] reply = ("ECloudBox:" + name + ":2012:25123").getBytes("UTF-8");
                            box.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
    }

    /**
     * This polls the view's text and idles the main looper every 50 ms, so results posted from the
     * search thread are shown. It fails after 8 s.
     */
    private void waitFor(Activity activity, int viewId, String text) throws Exception {
        TextView view = (TextView) activity.findViewById(viewId);
        long end = System.currentTimeMillis() + 8000;
        while (!text.equals(view.getText().toString())) {
            assertTrue("waited for " + text + ", saw " + view.getText(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsTheBoxThatAnswersAndATapReturnsItsAddressAndPorts() throws Exception {
        startBox("LivingRoom");
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        waitFor(finder, R.id.tv_find_status, finder.getString(R.string.choose_device));
        ListView list = (ListView) finder.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("LivingRoom", list.getAdapter().getItem(0));

        // Position 0 is enough; no row view is needed for the click.
        list.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(finder);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("127.0.0.2", result.getStringExtra("deviceIp"));
        assertEquals(2012, result.getIntExtra("devicePort", 0));
        assertEquals("LivingRoom", result.getStringExtra("deviceName"));
        assertEquals(25123, result.getIntExtra("speakerPort", 0));
    }

    @Test
    public void saysSoWhenNoBoxAnswers() throws Exception {
        prefs.edit().putString("discovery_address", "127.0.0.3").commit();
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        waitFor(finder, R.id.tv_find_status, finder.getString(R.string.nodevices));
        assertEquals(0, ((ListView) finder.findViewById(R.id.lv_devices)).getAdapter().getCount());
        finder.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finder).getResultCode());
    }

    @Test
    public void theGuideComesBeforeTheFirstSearchUntilDontRemind() throws Exception {
        // Without the flag, the finder starts the guide for a result before it searches.
        prefs.edit().remove("checkRemind").commit();
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        ShadowActivity.IntentForResult guideIntent = shadowOf(finder).getNextStartedActivityForResult();
        assertEquals(WelcomeGuideActivity.class.getName(), guideIntent.intent.getComponent().getClassName());

        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class, guideIntent.intent)
                .setup().get();
        guide.findViewById(R.id.ll_check_not_remind).performClick();
        guide.findViewById(R.id.tv_ok).performClick();
        assertTrue(guide.isFinishing());
        // The flag is polled for up to 5 s rather than read once after the click.
        long end = System.currentTimeMillis() + 5000;
        while (!prefs.getBoolean("checkRemind", false)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Back from the guide, the finder searches.
        shadowOf(finder).receiveResult(guideIntent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(finder.getString(R.string.searching_device),
                ((TextView) finder.findViewById(R.id.tv_find_status)).getText().toString());

        // With checkRemind now stored, a new finder starts no guide.
        FindDeviceActivity again = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void aScannedQrCodeNamingTheBoxReturnsItWithTheDefaultPorts() throws Exception {
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        finder.findViewById(R.id.btn_scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(finder).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
        capture.surfaceCreated(preview.getHolder());
        int width = capture.getCameraManager().getCameraResolution().x;
        int height = capture.getCameraManager().getCameraResolution().y;
        // The preview frame is in YUV 4:2:0 layout: width * height luma bytes plus half as many
        // again for chroma. For example, 640x480 gives 460800 bytes. Filling with 255 makes the
        // luma white.
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        // The code is 3/4 of the shorter side and is drawn in the middle. At 640x480 that is 360
        // px, starting at x 140 and y 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode("127.0.0.2", BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // A dark module sets the luma byte at row * width + column to 0, shifted by
                    // the centring offsets; chroma is left as it is.
                    frame[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0;
                }
            }
        }
        ((Camera.PreviewCallback) capture.getHandler()).onPreviewFrame(frame, null);
        long end = System.currentTimeMillis() + 8000;
        while (!capture.isFinishing()) {
            assertTrue("no code read", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent scanned = shadowOf(capture).getResultIntent();
        assertEquals("127.0.0.2", scanned.getStringExtra("result"));

        // The QR code holds only the address. The finder adds the default ports 2012 and 25123 and
        // stores come_from_qr.
        shadowOf(finder).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
        Intent result = shadowOf(finder).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        assertEquals("127.0.0.2", result.getStringExtra("deviceIp"));
        assertEquals(2012, result.getIntExtra("devicePort", 0));
        assertEquals(25123, result.getIntExtra("speakerPort", 0));
        assertTrue(prefs.getBoolean("come_from_qr", false));
    }

    @Test
    public void theHelpScreenOpensAnAnswerAndGoesBackToTheQuestions() {
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        finder.findViewById(R.id.btn_help).performClick();
        Intent help = shadowOf(finder).getNextStartedActivity();
        assertEquals(HelpQuestionActivity.class.getName(), help.getComponent().getClassName());

        HelpQuestionActivity activity = Robolectric.buildActivity(HelpQuestionActivity.class, help).setup().get();
        RecyclerView questions = (RecyclerView) activity.findViewById(R.id.rl_help_questions_list);
        // The list shows three questions. The second one (index 1) opens help_question2.
        assertEquals(3, questions.getChildCount());
        questions.getChildAt(1).performClick();
        TextView title = (TextView) activity.findViewById(R.id.tv_help_question_title);
        assertEquals(activity.getString(R.string.help_question2), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vp_guide).getVisibility());
        assertEquals(View.GONE, questions.getVisibility());

        // Back on an open answer returns to the question list and the help title, not out of the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, questions.getVisibility());
        assertEquals(activity.getString(R.string.tv_help), title.getText().toString());
    }
}
