package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.mirror.MirrorHeartbeat;

/** The heartbeat that runs on the session socket while a TV is attached. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatServerTest {

    @Test
    public void greetsBeatsAndPassesOnTheMirrorVerdict() throws Exception {
        // The TV is a loopback server on a free port, with a backlog of 1, which is enough for the
        // one connection.
        ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setSpeakerSocket(new Socket(InetAddress.getLoopbackAddress(), tv.getLocalPort()));
        Socket tvSide = tv.accept();
        // A 10 s read timeout makes a missing line fail the read instead of hanging the test.
        tvSide.setSoTimeout(10000);
        final int[] verdict = {-1};
        // The listener is a static field. It is set before the service is created, so the first
        // verdict already reaches it.
        MirrorHeartbeat.listener = new MirrorHeartbeat.MirrorControlListener() {
            @Override
            public void onMirrorControl(int type) {
                verdict[0] = type;
            }
        };

        ServiceController<HeartBeatServer> service = Robolectric.buildService(HeartBeatServer.class).create();
        StringBuilder got = new StringBuilder();
        InputStream in = tvSide.getInputStream();
        byte[] buffer = new byte[1024];
        // One read may hold several messages or only part of one, so text is appended until
        // heartbeat#1 appears.
        while (!got.toString().contains("heartbeat#1")) {
            got.append(new String(buffer, 0, in.read(buffer), "UTF-8"));
        }
        assertTrue(got.toString().startsWith("sayHi#1#"));
        assertTrue(got.toString().contains("checkMirrorControl#1"));
        // The TV's reply carries the verdict 2, which the listener should receive.
        tvSide.getOutputStream().write("checkMirrorControl#2".getBytes("UTF-8"));

        long end = System.currentTimeMillis() + 10000;
        // verdict stays -1 until the callback runs. The main looper is idled every round so a
        // callback posted there runs; the wait lasts at most 10 s.
        while (verdict[0] < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, verdict[0]);
        // The service is destroyed before its socket's other end is closed.
        service.destroy();
        tvSide.close();
        tv.close();
    }
}
