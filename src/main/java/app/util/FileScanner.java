/*
 * Walks every storage root recursively on a background thread. Audio, video, document and APK
 * files go into their own lists. Each folder that directly holds images is recorded together with
 * its image list, keyed by its path. startScan stops and joins any running scan, clears the lists
 * and starts a new ScanThread, which checks the scanning flag and its own identity at every entry
 * so that a stopped or replaced scan quits early. Progress reaches the listener through a Handler,
 * throttled to about one message a second plus a forced one at the end. listChildren and sortFiles
 * serve folder browsing apart from the scan.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalletia.belnenex.MimeTypes;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 文件扫描器
 */
public class FileScanner {
    /**
     * Mode values for sortFiles; because they are compile-time constants they can serve as the
     * case labels in its comparator.
     */
    private final int SORT_BY_NAME = 1;
    private final int SORT_BY_TIME = 2;
    private final int SORT_BY_SIZE = 3;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile FileScanner instance = null;

    /**
     * Read once in the constructor; both scanning and isRoot go through this same list.
     */
    private ArrayList<File> storageRoots;

    /**
     * Key is the folder path as File.getParent returns it; value is that folder's direct images,
     * newest first.
     */
    private HashMap<String,ArrayList<File>> filesByFolder = new HashMap<>();
    /**
     * Only folders that directly contain at least one image; sorted newest-modified first when a
     * scan completes.
     */
    private ArrayList<File> folders = new ArrayList<>();

    private List<File> audioFiles = new ArrayList<>();
    private List<File> videoFiles = new ArrayList<>();
    private List<File> documentFiles = new ArrayList<>();
    private List<File> apkFiles = new ArrayList<>();

    /**
     * Cleared by stopScan; volatile so the scan thread sees the change at its next entry.
     */
    private volatile boolean scanning = false;

    private ScanListener listener;

    public interface ScanListener {
        void onProgress();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static FileScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (FileScanner.class) {
                if (instance == null)
                    instance = new FileScanner(context);
            }
        }
        return instance;
    }

    public FileScanner(Context context) {
        storageRoots = StorageRoots.getRoots(context);
    }

    /**
     * 扫描线程
     */
    private volatile ScanThread scanThread = null;

    /**
     * A Handler built without a Looper posts to the looper of the thread that constructs the
     * scanner; what 1 means progress.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (listener != null) {
                        listener.onProgress();
                    }
                    break;
            }
        }
    };

    /**
     * Written only from notifyProgress, which runs on the scan thread.
     */
    private long lastProgressTime = 0;

    private class ScanThread extends Thread {
        @Override
        public void run() {
            // Roots are walked in list order, depth first.
            for (File e : storageRoots) {
                scanFolder(e);
            }
            // A scan that a newer one replaced leaves the lists to it.
            if (this != scanThread)
                return;
            // Sorting waits until the walk has finished, so the lists are unordered while a scan
            // is still running.
            sortFiles(folders, SORT_BY_TIME);
            sortFiles(audioFiles, SORT_BY_NAME);
            sortFiles(videoFiles, SORT_BY_NAME);
            sortFiles(documentFiles, SORT_BY_NAME);
            sortFiles(apkFiles, SORT_BY_NAME);
            // true bypasses the one-second throttle, so the listener always hears about the
            // finished, sorted lists.
            notifyProgress(true);
            Logger.log("search over");
        }
    }

    /**
     * Recursion depth equals folder depth; listFiles returns null for an unreadable path or a
     * non-directory, and then nothing happens.
     */
    private void scanFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            ArrayList<File> images = new ArrayList<File>();
            File lastImage = null;
            for (File e : children) {
                // Checked before every entry, so stopScan or a newer startScan halts even a deep
                // recursion within one entry.
                if (!scanning || Thread.currentThread() != scanThread)
                    break;
                if (e.isDirectory()) {
                    if (isSkippedFolder(e.getName()))
                        continue;
                    scanFolder(e);
                }else if (isImage(e)) {
                    images.add(e);
                    lastImage = e;
                }else if (isAudio(e)){
                    audioFiles.add(e);
                }else if (isVideo(e)) {
                    videoFiles.add(e);
                }else if (isDocument(e)) {
                    documentFiles.add(e);
                }else if (isApk(e)) {
                    apkFiles.add(e);
                }
                // Called once per entry; the time check inside keeps this from flooding the
                // handler.
                notifyProgress(false);
            }

            // A folder is listed only if it directly holds at least one image; lastImage supplies
            // its path. Its images are sorted and stored before it is listed. A scan that a newer
            // one replaced lists nothing more.
            if (lastImage != null) {
                sortFiles(images, SORT_BY_TIME);
                if (Thread.currentThread() == scanThread) {
                    filesByFolder.put(lastImage.getParent(),images);
                    folders.add(lastImage.getParentFile());
                }
            }
        }
    }

    private boolean isVideo(File file) {
        return MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("video/");
    }

    private boolean isAudio(File file) {
        return MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("audio/");
    }

    /**
     * Case-insensitive suffix test on the name, e.g. "Report.PDF" matches.
     */
    private boolean isDocument(File file) {
        String fileExt = file.getName().toLowerCase();
        return ((fileExt.endsWith(".pdf") || fileExt.endsWith(".doc")
                || fileExt.endsWith(".docx") || fileExt.endsWith(".xls")
                || fileExt.endsWith(".xlsx") || fileExt.endsWith(".ppt") || fileExt
                .endsWith(".pptx")));
    }

    private boolean isApk(File file) {
        String fileExt = file.getAbsolutePath().toLowerCase();
        return fileExt.endsWith(".apk");
    }

    /**
     * Names starting with "." are hidden folders, which already covers "." and ".."; the named
     * folders match in any letter case.
     */
    private boolean isSkippedFolder(String name) {
        return name.equals(".") || name.equals("..")
                || name.equalsIgnoreCase("Android")
                || name.equalsIgnoreCase("LOST.DIR")
                || name.equalsIgnoreCase("tencentmapsdk")
                || name.equalsIgnoreCase("taobao")
                || name.equalsIgnoreCase("alipay")
                || name.equalsIgnoreCase("navione")
                || name.equalsIgnoreCase("picstore")
                || name.equalsIgnoreCase("qzone")
                || name.equalsIgnoreCase("tencent")
                || name.equalsIgnoreCase("brut.googlemaps")
                || name.startsWith(".");
    }

    /**
     * Example: with the last message sent at t=5000 ms, a call at 5800 sends nothing and one at
     * 6001 sends and resets the time.
     */
    private void notifyProgress(boolean now) {
        if ((System.currentTimeMillis() - lastProgressTime > 1000) || now) {
            handler.sendEmptyMessage(1);
            lastProgressTime = System.currentTimeMillis();
        }
    }

    public boolean isImage(File file) {
        return MimeTypes.getMimeType(file.getAbsolutePath()).startsWith("image/");
    }

    /**
     * With several roots a folder counts as root when it equals a root's parent directory; with
     * one root, when it equals that root itself.
     */
    public boolean isRoot(File folder) {
        String parent;

        if (storageRoots.size() > 1) {
            for (File e : storageRoots) {
                parent = e.getParentFile().getAbsolutePath();
                if (parent.equals(folder.getAbsolutePath())) {
                    return true;
                }
            }
        } else {
            for (File e : storageRoots) {
                parent = e.getAbsolutePath();
                if (parent.equals(folder.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a non-root folder a synthetic entry named ".#" under the parent path is added; it does
     * not exist, so it is neither a directory nor a file and is sorted by name only.
     */
    public ArrayList<File> listChildren(File folder) {
        ArrayList<File> children = new ArrayList<File>();
        if (!isRoot(folder)) {
            children.add(new File(folder.getParent() + "/.#"));
        }
        File[] files = folder.listFiles();
        if (files != null) {
            for (File e : files) {
                // Hidden entries and APK files are left out of the listing.
                if (!e.getName().startsWith(".") && !isApk(e)) {
                    children.add(e);
                }
            }
        }
        sortFiles(children, SORT_BY_NAME);
        return children;
    }

    public void startScan(ScanListener scanListener) {
        // The old thread is stopped, and waited for, before the lists are cleared; it stops at its
        // next entry.
        stopScan();//停止正在进行的扫描
        clearResults();//清除扫描记录
        // The new listener takes effect for the old thread's already queued messages too, since
        // handleMessage reads the field at delivery.
        listener = scanListener;
        // Set before the thread starts so that its first per-entry check passes.
        scanning = true;
        // Assigned before start so that the new thread's comparisons with scanThread succeed from
        // its first entry.
        scanThread = new ScanThread();
        scanThread.start();
    }

    /**
     * scanThread is set to null before the join so that the old thread's identity checks fail and
     * it exits; the caller blocks until then. An interruption of the wait is ignored.
     */
    public void stopScan() {
        if (scanThread != null) {
            Thread old = scanThread;
            scanning = false;
            scanThread = null;
            try {
                old.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The getters hand out these same list objects, so clearing empties lists already held by
     * callers.
     */
    public void clearResults() {
        folders.clear();
        filesByFolder.clear();
        documentFiles.clear();
        videoFiles.clear();
        audioFiles.clear();
        apkFiles.clear();
    }

    /**
     * 文件排序
     *
     * @param files
     * @param mode
     */
    public void sortFiles(List<File> files, final int mode) {
        // Any exception thrown while sorting is printed and swallowed, leaving the list in
        // whatever order the sort reached.
        try {
            Collections.sort(files, new Comparator<File>() {
                @SuppressLint("NewApi")
                @Override
                public int compare(File f1, File f2) {
                    // Directories are ordered before files in every mode.
                    if (f1.isDirectory() && f2.isFile()) {
                        return -1;
                    }
                    if (f1.isFile() && f2.isDirectory()) {
                        return 1;
                    }
                    switch (mode) {
                        case SORT_BY_TIME:
                            // Arguments are reversed, so the newest file comes first.
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        case SORT_BY_NAME:
                            // Names are compared with a collator for Locale.CHINA rather than by
                            // raw character codes.
                            return Collator.getInstance(Locale.CHINA).compare(f1.getName(), f2.getName());
                        case SORT_BY_SIZE:
                            return (f1.getTotalSpace() > f2.getTotalSpace()) ? 1 : 0;
                    }
                    // An unknown mode makes all same-kind entries equal; the stable sort then
                    // keeps their existing order.
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final int defaultSortMode = SORT_BY_NAME;

    /*
    获取某文件夹中扫描到的图片
     */
    public ArrayList<File> getFilesIn(File folder){
        // Matches only when folder.getPath() equals the parent string recorded during the scan;
        // returns null for folders without images or not yet scanned.
        return filesByFolder.get(folder.getPath());
    }

    /**
     * Returns the live list the scan thread fills, not a copy.
     */
    public ArrayList<File> getFolders() {
        return folders;
    }


    public List<File> getVideoFiles() {
        return videoFiles;
    }

    public List<File> getAudioFiles() {
        return audioFiles;
    }

    public ArrayList<File> getRoots() {
        return storageRoots;
    }

    public List<File> getDocumentFiles() {
        return documentFiles;
    }

    public List<File> getApkFiles() {
        return apkFiles;
    }
}
