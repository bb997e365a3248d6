package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.StandInTv;

/** The TV's app list, from the stand-in TV into the apps grid. */
@RunWith(RobolectricTestRunner.class)
public class AppRepositoryTest {

    /**
     * Sets the listener before loading, so a load that ends at once is not missed, and fails if
     * the load does not end within 20 seconds.
     */
    private static void load(AppRepository repository, boolean useCache) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        repository.setLoadListener(new AppRepository.AppLoadListener() {
            @Override
            public void onLoadFinished() {
                done.countDown();
            }
        });
        repository.load(RuntimeEnvironment.getApplication(), useCache);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void loadsTheTvsAppsIntoTheGridAndCachesThemForThatTv() throws Exception {
        try (StandInTv tv = new StandInTv("127.0.0.8")) {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            app.attachControlSocket(new Socket(tv.address, 2012), tv.address, 2012, false);
            AppRepository repository = new AppRepository();
            // The adapter starts on an empty repository, so swapping in the loaded one must change
            // what it shows.
            AppAdapter adapter = new AppAdapter(new AppRepository(), app);
            load(repository, false);
            // With useCache false, the list must come from asking the TV.
            tv.waitFor("GETAPPINFOSEVNET");
            adapter.setRepository(repository);

            assertEquals(3, adapter.getCount());
            AppRepository.AppEntry settings = (AppRepository.AppEntry) adapter.getItem(0);
            assertEquals("com.example.tv.settings", settings.packageName);
            assertEquals(1, settings.type);
            assertEquals(0, repository.apps.get(1).type);
            FrameLayout parent = new FrameLayout(app);
            TextView label = (TextView) adapter.getView(1, null, parent).findViewById(R.id.tv_tools_grid_item);
            assertEquals("Media Player", label.getText().toString());
            ImageView icon = (ImageView) adapter.getView(1, null, parent).findViewById(R.id.iv_tools_grid_item);
            assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

            // The same TV again: the cached list, without asking.
            AppRepository cached = new AppRepository();
            load(cached, true);
            assertEquals(3, cached.apps.size());
            // The cache keeps the session key and the TV's address with the list, so a cached load
            // restores both.
            assertArrayEquals(repository.loadSessionKey(), cached.loadSessionKey());
            assertEquals(tv.address, new String(cached.loadServerIp(), "UTF-8"));
            // The TV was asked once: a frame sent after the cached load is printed after any question.
            app.getControlSocket().getOutputStream().write("KEYEVENT\r\n3\r\n\r\n".getBytes());
            tv.waitFor("control: KEYEVENT | 3");
            assertEquals(1, tv.count("GETAPPINFOSEVNET"));
            cached.clear();
            // clear drops the stored key as well as the list.
            assertEquals(null, cached.loadSessionKey());
            app.attachControlSocket(null, null, 0, false);
        }
    }

    @Test
    public void aReplyIsTakenOnlyWhenItsEntriesFillItsLength() {
        AppRepository repository = new AppRepository();
        byte[] pkg = "p".getBytes();
        // 28 bytes, big-endian: the total length 28, one entry, an int 0, then the package, label
        // and icon, each as a 4-byte length and its bytes (1 + 1 + 2).
        byte[] reply = java.nio.ByteBuffer.allocate(8 + 16 + 1 + 1 + 2).putInt(28).putInt(1).putInt(0)
                .putInt(1).put(pkg).putInt(1).put((byte) 'L').putInt(2).put(new byte[]{1, 2}).array();
        assertTrue(repository.isValidSession(reply));
        assertEquals(28, AppRepository.readLength(reply, 0));
        // Fewer than 4 bytes read as Integer.MAX_VALUE, so a short buffer never looks complete.
        assertEquals(Integer.MAX_VALUE, AppRepository.readLength(new byte[3], 0));
        // One byte short of the declared 28.
        assertFalse(repository.isValidSession(Arrays.copyOf(reply, 27)));
        byte[] longer = Arrays.copyOf(reply, 29);
        // Declares 29 and holds 29 bytes, but the one entry fills only 28 of them.
        longer[3] = 29;
        assertFalse(repository.isValidSession(longer));
        byte[] moreApps = reply.clone();
        // Claims two entries where the bytes hold one.
        moreApps[7] = 2;
        assertFalse(repository.isValidSession(moreApps));
    }
}
