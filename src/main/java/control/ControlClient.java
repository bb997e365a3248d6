package control;

import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Logger;
import app.util.ScanProgressListener;
import util.ActivityCallback;

/**
 * A live screen's line to the TV over the app's control socket. Commands are written in order on a
 * thread of their own. While it is open it listens on the socket: each answer from the TV counts as
 * progress for a screen that is a ScanProgressListener, and when the TV closes the connection the
 * screen is asked to finish.
 */
public class ControlClient {
    private final ActivityCallback callback;
    private final ContextApp app;
    /**
     * A single thread, so commands reach the socket in the order send was called.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, because close runs on the caller's thread while the sender and the listener read
     * it.
     */
    private volatile boolean open = true;
    private int answers;
    private final Thread listener;

    public ControlClient(ActivityCallback callback, ContextApp app) {
        this.callback = callback;
        this.app = app;
        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "control-client");
        // A daemon thread, so a listener blocked on a read does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
    }

    public void send(final byte[] data) {
        // Sends after close are dropped; commands already queued still go out.
        if (!open) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = app.getControlSocket();
                // With no socket when the command runs, the command is dropped.
                if (socket == null) {
                    return;
                }
                try {
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    Logger.info("ControlClient, not sent: " + e);
                }
            }
        });
    }

    private void listen() {
        byte[] buffer = new byte[1024];
        while (open) {
            Socket socket = app.getControlSocket();
            // With no socket the listener ends and is never started again for this client.
            if (socket == null) {
                return;
            }
            // A read timeout on the socket only loops, so open is checked again.
            try {
                InputStream in = socket.getInputStream();
                int count = in.read(buffer);
                // -1 means the TV closed the connection. After close, the screen is not asked to
                // finish.
                if (count < 0) {
                    if (open) {
                        requestFinish();
                    }
                    return;
                }
                if (!open) {
                    return;
                }
                // onProgress runs on this listener thread, not on the main thread. The count
                // starts at 1 for the first answer.
                answers++;
                if (callback instanceof ScanProgressListener) {
                    ((ScanProgressListener) callback).onProgress(answers);
                }
            } catch (SocketTimeoutException e) {
                // nothing from the TV for now
            } catch (IOException e) {
                if (open) {
                    requestFinish();
                }
                return;
            }
        }
    }

    private void requestFinish() {
        // The screen is asked to finish on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinishRequested();
            }
        });
    }

    /**
     * Sends what was queued, then stops; the control socket stays the app's. It waits up to 1 s for
     * a read under way to return; a read that returns after that is not counted.
     */
    public void close() {
        open = false;
        // shutdown lets queued sends run but accepts no new ones.
        sender.shutdown();
        try {
            // The listener is not interrupted. A read still blocked after 1 s ends later, at data,
            // a timeout or a close of the socket.
            listener.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
