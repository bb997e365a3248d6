package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.HeartBeatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The control frames that reach a TV listening on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
    private ServerSocket tv;
    private Socket tvSide;
    private ContextApp app;

    @Before
    public void attach() throws Exception {
        // Port 0 takes a free port; loopback only, with a backlog of one for the phone's single
        // connection.
        tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket phoneSide = new Socket(InetAddress.getLoopbackAddress(), tv.getLocalPort());
        // The phone's connection waits in the backlog, so accepting after connecting does not
        // block.
        tvSide = tv.accept();
        // A frame that never comes fails the read after 5 s instead of hanging the test.
        tvSide.setSoTimeout(5000);
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.attachControlSocket(phoneSide, "127.0.0.1", tv.getLocalPort(), false);
        // Attaching starts HeartBeatServer; taking it here leaves the next started service for the
        // tests.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
    }

    @After
    public void close() throws Exception {
        // Detached after each test, so the next one starts with no socket.
        app.attachControlSocket(null, null, 0, false);
        tvSide.close();
        tv.close();
    }

    private String read(int length) throws Exception {
        InputStream in = tvSide.getInputStream();
        byte[] buffer = new byte[length];
        int count = 0;
        // Data may arrive in pieces; at end of stream fewer characters come back and the assert
        // fails.
        while (count < length) {
            int n = in.read(buffer, count, length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        // The length counts bytes; the expected frames are ASCII, so bytes and characters agree.
        return new String(buffer, 0, count, "UTF-8");
    }

    @Test
    public void keyEventIsWrittenToTheControlSocket() throws Exception {
        new RemoteController(app).sendKeyEvent(24);
        String expected = "KEYEVENT\r\n24\r\n\r\n";
        assertEquals(expected, read(expected.length()));
    }

    @Test
    public void openFileGoesThroughMsgPassServiceWithAnEncodedPath() throws Exception {
        new RemoteController(app).openFile(new File("/sdcard/My Music/song #1.mp3"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(MsgPassService.class.getName(), intent.getComponent().getClassName());
        // A started service only records its intent here; building and starting it makes it write.
        Robolectric.buildService(MsgPassService.class, intent).create().startCommand(0, 1);
        // The space becomes %20 and # becomes %23.
        String expected = "Openfile\r\nOpen /sdcard/My%20Music/song%20%231.mp3 audio/mpeg\r\n\r\n";
        assertEquals(expected, read(expected.length()));
    }
}
