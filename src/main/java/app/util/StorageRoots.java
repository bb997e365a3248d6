package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * The mounted storage volumes that the scan starts from; the primary external storage first.
 */
public class StorageRoots {

    public static ArrayList<File> getRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        // The primary volume is added first, whether or not it is mounted.
        roots.add(Environment.getExternalStorageDirectory());
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs) {
            // getExternalFilesDirs gives null for a volume that isn't available. Those volumes and
            // unmounted ones are skipped.
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            // The app's own folder lies at <volume>/Android/data/<package>/files.
            String path = dir.getAbsolutePath();
            // The cut is made only when cut > 0; a path without the marker is kept whole.
            int cut = path.indexOf("/Android/data/");
            File root = new File(cut > 0 ? path.substring(0, cut) : path);
            // File equality compares paths, so a volume already listed is not added twice.
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }
}
