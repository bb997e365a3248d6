package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scan of the phone's storage into the tabs' categories, and a folder's listing. */
@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {

    private File touch(File root, String path) throws Exception {
        File file = new File(root, path);
        // Folders first, or createNewFile fails.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void scanSortsFilesIntoCategoriesAndSkipsHiddenAndSystemFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File camera = touch(root, "DCIM/Camera/b.JPG").getParentFile();
        touch(root, "DCIM/Camera/a.png");
        touch(root, "Music/song.mp3");
        touch(root, "Movies/clip.mkv");
        touch(root, "docs/report.PDF");
        touch(root, "docs/notes.txt");
        touch(root, "game.apk");
        // Neither this hidden folder's file nor the Android folder's may show up in any category.
        touch(root, ".thumbnails/x.jpg");
        touch(root, "Android/data/y.mp3");

        FileScanner scanner = new FileScanner(RuntimeEnvironment.getApplication());
        final boolean[] progressed = {false};
        scanner.startScan(new FileScanner.ScanListener() {
            @Override
            public void onProgress() {
                progressed[0] = true;
            }
        });
        waitForTheScansEnd(scanner);
        // Runs what waits on the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(progressed[0]);
        // Only DCIM/Camera, which holds images, is listed; DCIM, Music and docs are not.
        assertEquals(Arrays.asList(camera), scanner.getFolders());
        assertEquals(2, scanner.getFilesIn(camera).size());
        assertEquals(Arrays.asList("song.mp3"), names(scanner.getAudioFiles()));
        assertEquals(Arrays.asList("clip.mkv"), names(scanner.getVideoFiles()));
        // Extensions match in any case: report.PDF is a document, notes.txt is not.
        assertEquals(Arrays.asList("report.PDF"), names(scanner.getDocumentFiles()));
        assertEquals(Arrays.asList("game.apk"), names(scanner.getApkFiles()));

        // The root lists its folders first, with no hidden file or apk and no way up.
        assertEquals(Arrays.asList("Android", "DCIM", "docs", "Movies", "Music"),
                names(scanner.listChildren(root)).subList(0, 5));
        assertTrue(!names(scanner.listChildren(root)).contains("game.apk"));
        // Below the root the first entry leads back up.
        List<File> docs = scanner.listChildren(new File(root, "docs"));
        // The ".#" entry under the listed folder is that way up.
        assertEquals(new File(root, ".#"), docs.get(0));
        assertEquals(Arrays.asList("notes.txt", "report.PDF"), names(docs.subList(1, 3)));
    }

    @Test
    public void aFolderIsListedWithItsImagesAndOnceWhenAScanIsReplaced() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File camera = new File(root, "DCIM/Camera");
        // Enough files that the first scan is still going when the second starts.
        for (int i = 0; i < 3000; i++) {
            touch(root, "DCIM/Camera/img" + i + ".jpg");
        }
        FileScanner scanner = new FileScanner(RuntimeEnvironment.getApplication());
        FileScanner.ScanListener listener = new FileScanner.ScanListener() {
            @Override
            public void onProgress() {
            }
        };
        scanner.startScan(listener);
        // Gives the first scan time to begin.
        Thread.sleep(30);
        scanner.startScan(listener);
        long end = System.currentTimeMillis() + 20000;
        while (scanner.getFolders().isEmpty()) {
            assertTrue("scan timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
        // The Photos grid reads a listed folder's images at once.
        assertNotNull("a folder listed before its images", scanner.getFilesIn(camera));
        waitForTheScansEnd(scanner);
        assertEquals(Arrays.asList(camera), scanner.getFolders());
        // 3000, not 6000: the replaced scan adds nothing.
        assertEquals(3000, scanner.getFilesIn(camera).size());
    }

    private static void waitForTheScansEnd(FileScanner scanner) throws Exception {
        // Reads the private field by name, so renaming scanThread breaks this. After a second
        // startScan it holds the second scan's thread.
        Field current = FileScanner.class.getDeclaredField("scanThread");
        current.setAccessible(true);
        Thread scan = (Thread) current.get(scanner);
        scan.join(20000);
        assertFalse("scan timed out", scan.isAlive());
    }
}
