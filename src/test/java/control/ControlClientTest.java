package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.ScanProgressListener;
import util.ActivityCallback;

/** A live screen's line to the TV: a closed client leaves the TV's answers to the next one. */
@RunWith(RobolectricTestRunner.class)
public class ControlClientTest {

    static class Screen implements ActivityCallback, ScanProgressListener {
        final CountDownLatch answered = new CountDownLatch(1);

        @Override
        public void onFinishRequested() {
        }

        @Override
        public void onProgress(int progress) {
            answered.countDown();
        }
    }

    @Test
    public void aClosedClientTakesNoAnswer() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of 1 on loopback is enough
        // because only one connection is ever accepted.
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            app.attachControlSocket(new Socket(tv.getInetAddress(), tv.getLocalPort()), "127.0.0.1",
                    tv.getLocalPort(), false);
            Socket accepted = tv.accept();
            Screen first = new Screen();
            ControlClient closed = new ControlClient(first, app);
            // The pause gives the first client time to start on the socket, so the close below
            // hits a live client, as the class comment describes.
            Thread.sleep(100);
            closed.close();
            // The answer is written only after the first client is closed, so only a client still
            // open can take it.
            accepted.getOutputStream().write("answer".getBytes());
            Screen next = new Screen();
            new ControlClient(next, app);

            assertTrue(next.answered.await(5, TimeUnit.SECONDS));
            // The closed client's latch must stay at 1, showing it never saw the answer.
            assertEquals(1, first.answered.getCount());
            // The socket is held by the shared application, so it is detached here and later tests
            // start without it.
            app.attachControlSocket(null, null, 0, false);
            accepted.close();
        }
    }
}
