package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.RemoteService;
import com.zalletia.belnenex.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The phone's HTTP server, as the TV and a browser use it through the bound WebServer. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    private ServiceController<WebServer> service;
    private int port;
    private File folder;

    @Before
    public void bind() throws Exception {
        // Only create() is run, and the binder comes from calling onBind directly, so no
        // bindService is involved.
        service = Robolectric.buildService(WebServer.class).create();
        RemoteService server = RemoteService.RemoteServiceStub.asInterface(service.get().onBind(null));
        port = server.getPort();
        assertTrue(server.isRunning());
        // The server's port must be the same one the application reports.
        assertEquals(port, ((ContextApp) RuntimeEnvironment.getApplication()).getListenPort());
        // The folder name has a space, so every URL to it must be encoded.
        folder = new File(Environment.getExternalStorageDirectory(), "My Music");
        folder.mkdirs();
    }

    @After
    public void unbind() {
        // Destroying the service stops its server, so each test binds a server of its own.
        service.destroy();
    }

    private HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reading stops at the end of the stream, and the stream is closed before the bytes are
        // returned.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void theTvFetchesASharedFileWholeAndByRange() throws Exception {
        // Each byte is its index cut to 8 bits, so a range's first byte shows where it began. For
        // example, byte 1000 is 1000 - 768 = 232, which is -24 as a signed byte.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The space and the '#' must both survive encoding, or the '#' would be read as the start
        // of a fragment.
        File song = new File(folder, "a #1.mp3");
        Files.write(song.toPath(), data);
        // The path as the app sends it in Openfile.
        String path = com.zalletia.belnenex.UrlEncoder.encode(song.getAbsolutePath());

        HttpURLConnection whole = open(path);
        assertEquals(200, whole.getResponseCode());
        // The content type follows the .mp3 extension.
        assertEquals("audio/mpeg", whole.getContentType());
        assertEquals(5000, read(whole.getInputStream()).length);

        HttpURLConnection part = open(path);
        part.setRequestProperty("Range", "bytes=1000-1099");
        assertEquals(206, part.getResponseCode());
        // Both ends are inclusive, so 1000-1099 is 100 bytes, and the total 5000 follows the
        // slash.
        assertEquals("bytes 1000-1099/5000", part.getHeaderField("Content-Range"));
        byte[] bytes = read(part.getInputStream());
        assertEquals(100, bytes.length);
        assertEquals((byte) 1000, bytes[0]);

        HttpURLConnection tail = open(path);
        // An open end runs to the last byte, so 4990 to 4999 is 10 bytes.
        tail.setRequestProperty("Range", "bytes=4990-");
        assertEquals(206, tail.getResponseCode());
        assertEquals(10, read(tail.getInputStream()).length);

        HttpURLConnection past = open(path);
        past.setRequestProperty("Range", "bytes=6000-");
        // A start past the 5000-byte file gets 416 rather than an empty body.
        assertEquals(416, past.getResponseCode());

        assertEquals(404, open(path + ".missing").getResponseCode());
    }

    @Test
    public void aBrowserSeesTheFolderAndItsUploadLandsThere() throws Exception {
        Files.write(new File(folder, "old.txt").toPath(), new byte[]{1});
        // A GET on the folder path returns a page listing its files.
        String page = new String(read(open(com.zalletia.belnenex.UrlEncoder.encode(folder.getAbsolutePath()))
                .getInputStream()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("old.txt"));
        assertTrue(page, page.contains("enctype=\"multipart/form-data\""));

        // The upload is posted to the folder path with a trailing slash.
        HttpURLConnection post = open(com.zalletia.belnenex.UrlEncoder.encode(folder.getAbsolutePath()) + "/");
        post.setDoOutput(true);
        post.setRequestMethod("POST");
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream out = post.getOutputStream();
        // Each boundary line is "--" plus the XyZ from the header, and the last one also ends in
        // "--". The CRLF before a boundary belongs to the boundary, not to the file.
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello tv\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, post.getResponseCode());
        assertTrue(new String(read(post.getInputStream()), StandardCharsets.UTF_8).contains("new.txt"));
        // The saved file holds exactly the part's body, "hello tv", without the CRLF before the
        // closing boundary.
        assertEquals("hello tv", new String(Files.readAllBytes(new File(folder, "new.txt").toPath()),
                StandardCharsets.UTF_8));
    }
}
