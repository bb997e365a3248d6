package m0;

import android.media.projection.MediaProjection;

/**
 * Hands the screen capture that MainActivity was allowed to the mirror service, and tells whether
 * that service is capturing.
 */
public class MirrorHelper {
    private static final MirrorHelper instance = new MirrorHelper();

    /**
     * Volatile, so a value set on one thread is seen at once by reads on another. It is null until
     * a capture is handed over.
     */
    private volatile MediaProjection mediaProjection;
    private volatile boolean running;

    public static MirrorHelper getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }
}
