package update;

import android.content.Context;

import com.zalletia.belnenex.StreamReader;
import com.zalletia.ecloudbrowser.VideoInfoParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.Logger;

/**
 * Fetches the list of video sites from the address it is given, in the background, and keeps it
 * where the site grid reads it when the server has a list newer than the one kept.
 */
public class UpdateChecker {
    public interface UpdateListener {
        void onUpdated();
    }

    private final Context context;
    private final String url;
    /**
     * Volatile: read on the checker's thread, set from another.
     */
    private volatile UpdateListener listener;

    public UpdateChecker(Context context, String url) {
        // The application context, so a check still running holds no screen.
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void checkForUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fetch() && listener != null) {
                        // Called on the checker's thread, not the UI thread.
                        listener.onUpdated();
                    }
                } catch (Exception e) {
                    Logger.info("UpdateChecker, no update: " + e);
                }
            }
        }, "update-checker").start();
    }

    private boolean fetch() throws Exception {
        // The site grid reads the list from this path.
        File kept = new File(context.getFilesDir(), "online_video.xml");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (kept.exists()) {
            // The kept list's time goes as If-Modified-Since; a 304 answer is not HTTP_OK, so the
            // kept list stays.
            connection.setIfModifiedSince(kept.lastModified());
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return false;
        }
        InputStream in = connection.getInputStream();
        byte[] list = StreamReader.create(in).readAll().getBytes("UTF-8");
        in.close();
        // Parsed before it is written, so a list the parser rejects never replaces the kept one.
        if (new VideoInfoParser().parse(new ByteArrayInputStream(list)) == null) {
            return false;
        }
        // The new file's modification time becomes the next check's If-Modified-Since.
        FileOutputStream out = new FileOutputStream(kept);
        out.write(list);
        out.close();
        return true;
    }
}
