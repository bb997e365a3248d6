package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.belnenex.benq.remote.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import tv.Phone;
import tv.StandInTv;

/** The pro file screen against the stand-in TV: the phone's files by category, opened on the TV, and the TV's apps. */
@RunWith(RobolectricTestRunner.class)
public class ProFileActivityTest {
    private StandInTv tv;

    /**
     * Writes four 3000-byte files under external storage before the screen is built, so its first
     * listing already holds Music, Movies and DCIM/Camera.
     */
    private ProFileActivity open(String address) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (String name : new String[]{"Music/song.mp3", "Movies/clip.mp4", "DCIM/Camera/p1.jpg", "DCIM/Camera/p2.jpg"}) {
            File file = new File(storage, name);
            // mkdirs creates nested folders such as DCIM/Camera in one step.
            file.getParentFile().mkdirs();
            // The size matters: the first test expects the TV to fetch song.mp3 as exactly 3000
            // bytes.
            Files.write(file.toPath(), new byte[3000]);
        }
        tv = new StandInTv(address);
        Phone.connect(tv);
        ProFileActivity screen = Robolectric.buildActivity(ProFileActivity.class).setup().visible().get();
        // Gives the screen a second to connect and list the files before a test clicks anything.
        Phone.run(1000);
        return screen;
    }

    @After
    public void close() {
        ((ContextApp) RuntimeEnvironment.getApplication()).attachControlSocket(null, null, 0, false);
        tv.close();
    }

    private static String first(ListView list) {
        return ((File) list.getItemAtPosition(0)).getName();
    }

    @Test
    public void listsFilesByCategoryAndOpensOneOnTheTv() throws Exception {
        ProFileActivity screen = open("127.0.0.18");
        ListView list = (ListView) screen.findViewById(R.id.lv_file_list);
        screen.findViewById(R.id.tv_file_video).performClick();
        Phone.run(100);
        assertEquals("clip.mp4", first(list));
        screen.findViewById(R.id.tv_file_music).performClick();
        Phone.run(100);
        // Music holds only song.mp3, so this category lists one file.
        assertEquals(1, list.getCount());
        assertEquals("song.mp3", first(list));

        list.performItemClick(null, 0, 0);
        Phone.run(500);
        assertTrue(screen.isFinishing());
        // The path is URL-encoded and followed by the file's MIME type.
        tv.waitFor("control: Openfile | Open " + UrlEncoder.encode(new File(Environment.getExternalStorageDirectory(),
                "Music/song.mp3").getAbsolutePath()) + " audio/mpeg");
        tv.waitFor("song.mp3: HTTP 200, 3000 bytes");
    }

    @Test
    public void anImageInTheFileListOpensWithTheImagesOfItsFolder() throws Exception {
        ProFileActivity screen = open("127.0.0.19");
        ListView list = (ListView) screen.findViewById(R.id.lv_file_list);
        list.performItemClick(null, list.getCount() - 3, 0); // DCIM, before Movies and Music
        Phone.run(100);
        list.performItemClick(null, 1, 0); // Camera, after the way up
        Phone.run(100);
        // Position 0 is the way up, so p1.jpg sits at 1 and p2.jpg at 2.
        assertEquals("p2.jpg", ((File) list.getItemAtPosition(2)).getName());
        list.performItemClick(null, 2, 0);
        // The folder's image names travel URL-encoded as a bracketed, comma-separated list, so
        // p2.jpg opens with p1.jpg beside it.
        tv.waitFor("control: OpenImages | 0 | 1 | " + new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                + " | 1.0 | 1 | %5Bp1.jpg%2C%20p2.jpg%5D");
    }

    @Test
    public void listsAndStartsTheTvsApps() throws Exception {
        ProFileActivity screen = open("127.0.0.20");
        screen.findViewById(R.id.tv_file_tools).performClick();
        GridView apps = (GridView) screen.findViewById(R.id.gv_tools_grid);
        // The apps reach the grid only after the click; this polls up to 10 seconds for all three.
        long end = System.currentTimeMillis() + 10000;
        while (apps.getCount() < 3) {
            assertTrue("no apps", System.currentTimeMillis() < end);
            Phone.run(100);
        }
        // Position 1 is the TV's player app.
        apps.performItemClick(null, 1, 1);
        Phone.run(200);
        tv.waitFor("control: STARTAPPEVNET | com.example.tv.player");
        assertTrue(screen.isFinishing());
    }
}
