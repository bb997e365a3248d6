package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/** The screens and the service around sharing files: upload address, copy progress, picture cache. */
@RunWith(RobolectricTestRunner.class)
public class FileSharingScreensTest {

    @Test
    public void uploadShowsThePhonesAddressOrSaysThereIsNone() throws Exception {
        // The port extra is a String, not an int; it is put after the address as it stands.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra("port", "8888");
        UploadActivity none = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // With no Wi-Fi connection info, the activity finishes at once and toasts
        // R.string.snapstop.
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // The phone's address is given as four bytes; the shown text must end with that address
        // and the port from the extra.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 5}));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        UploadActivity shown = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        String text = ((TextView) shown.findViewById(R.id.textip)).getText().toString();
        assertTrue(text, text.endsWith("http://192.168.1.5:8888"));
    }

    @Test
    public void copyFollowsTheTvsProgressToTheEnd() throws Exception {
        // The TV is a loopback server on a free port (0), with a backlog of 1, which is enough for
        // the one control connection.
        final ServerSocket tv = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.attachControlSocket(new Socket(InetAddress.getLoopbackAddress(), tv.getLocalPort()),
                "127.0.0.1", tv.getLocalPort(), false);
        // accept() is called after the connect returns; the connection waits in the backlog until
        // then.
        final Socket tvSide = tv.accept();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each answer is a file name, a percent and a final flag. The third answer is the
                // only one with 100 and T.
                String[] answers = {"a.mp4\r\n40\r\nC", "a.mp4\r\n80\r\nC", "a.mp4\r\n100\r\nT"};
                try {
                    InputStream in = tvSide.getInputStream();
                    byte[] buffer = new byte[256];
                    for (int i = 0; in.read(buffer) > 0; i++) {
                        // Each read counts as one request. Once the answers run out, the last one
                        // is repeated, so later polls still see 100.
                        String answer = answers[Math.min(i, answers.length - 1)];
                        tvSide.getOutputStream().write(("getCopyProgress\r\n" + answer).getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        File file = new File(Environment.getExternalStorageDirectory(), "a.mp4");
        // The file must exist before the activity opens; an empty file is enough.
        file.createNewFile();
        CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class,
                new Intent(app, CopyFileActivity.class).putExtra("saveFile", file.getAbsolutePath())).setup().get();
        ProgressBar bar = (ProgressBar) copy.findViewById(R.id.progress);
        long end = System.currentTimeMillis() + 10000;
        // Progress arrives on other threads, so the main looper is idled every 50 ms until the
        // activity finishes, for at most 10 s.
        while (!copy.isFinishing()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle applies any update that was posted just before the activity finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, bar.getProgress());
        assertEquals("100%", ((TextView) copy.findViewById(R.id.textpro)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("a.mp4"));
        app.attachControlSocket(null, null, 0, false);
        tvSide.close();
        tv.close();
    }

    /**
     * NATIVE graphics make setPixel and JPEG compression work on real pixels, so the photo gets a
     * real file size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCacheServiceWritesTheCopyThatImageControlLooksFor() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = new File(root, "DCIM/Camera");
        folder.mkdirs();
        // Random noise compresses poorly. At 1600x1200 and quality 95, it keeps the photo above
        // 640 KiB (655360 bytes). Seed 1 makes every run give the same pixels.
        Bitmap noise = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                noise.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        File photo = new File(folder, "big.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        noise.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        assertTrue(photo.length() > 640 * 1024);

        Intent intent = new Intent(CacheService.ACTION_CACHE_720P).putExtra("dir", folder.getAbsolutePath());
        // startCommand runs with flags 0 and start id 1. The copy is written off the test thread,
        // so its file is polled below.
        Robolectric.buildService(CacheService.class, intent).create().startCommand(0, 1);
        // ImageControl's name for the 720p copy.
        File cached = new File(root + "/.esharecache/720p/" + photo.getAbsolutePath().replace(root, "").replace("/", "$"));
        long end = System.currentTimeMillis() + 20000;
        // length() is 0 both before the file exists and while it is empty, so the wait covers
        // both, for up to 20 s.
        while (cached.length() == 0) {
            assertTrue(cached.getPath(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
