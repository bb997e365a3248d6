/*
 * Keeps a session with a remote device alive. The constructor sends a '#'-separated "sayHi"
 * handshake. run pauses 150 ms, requests the mirror-control value, and then loops while the static
 * running flag is set. Each pass of the loop sends a numbered heartbeat, reads one reply from the
 * app's speaker socket, and hands any "checkmirrorcontrol" value to the static listener on the
 * main thread. Because running starts false, start() must come before run() or the loop ends at
 * once.
 */
package app.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import app.device.DeviceInfo;
import app.device.NetworkInfoUtils;
import app.history.RemoteController;

import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * 心跳包的处理类
 */
public class MirrorHeartbeat implements Runnable {
    /**
     * Volatile so that a stop() from another thread is seen by the loop. Static, so stop() on any
     * instance ends every running loop.
     */
    public static volatile boolean running = false;
    private ContextApp app;
    private Context mContext;
    private RemoteController remoteController;

    public MirrorHeartbeat(Context context, ContextApp app) {
        this.mContext = context;
        this.app = app;
        remoteController = new RemoteController(app);
        //请求发送
        String ipAddress = NetworkInfoUtils.getIpAddress(context);
        String ipName = DeviceInfo.getDeviceIp(context);
        int port = DeviceInfo.getDevicePort(context);
        String handShake = "sayHi#1#"
                + ipName + "#"
                + DeviceInfo.getMacAddress(context) + "#"
                + port + "#"
                + ipAddress;
        remoteController.sendData(handShake);
    }

    public static MirrorControlListener listener;

    /**
     * 处理服务器发送的命令
     */
    private void handleMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Lowercasing lets "CheckMirrorControl#2" match, and the parsed value is 2. Text after
            // the first '#' that is not a number throws NumberFormatException, which the loop's
            // catch handles.
            message = message.toLowerCase().trim();
            if (message.contains("checkmirrorcontrol")) {
                Log.d("SHY","info---->"+message);
                final int value = Integer.parseInt(message.substring(message.indexOf("#") + 1));
                // Posted to the main looper, so the listener always runs on the UI thread.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onMirrorControl(value);
                                }
                            }
                        });
            }
        }
    }

    private int beatCount;
    private void heartbeatLoop() {
        while (running) {
            try {
                //给个计数
                if (beatCount < Integer.MAX_VALUE) {
                    beatCount++;
                } else {
                    beatCount =0;
                }
                String message = "heartbeat#" + beatCount;
                remoteController.sendData(message);

                if (app.getSpeakerSocket() == null) {
                    // No session socket yet: wait as between beats instead of spinning.
                    Thread.sleep(1500);
                    continue;
                }
                InputStream inputStream = app.getSpeakerSocket().getInputStream();
                byte[] buffer = new byte[1024];
                // A read with no reply within 500 ms throws SocketTimeoutException. That path
                // skips the 1500 ms sleep below, so beats then go out about every 500 ms.
                app.getSpeakerSocket().setSoTimeout(500);
                // One read of up to 1024 bytes, straight from the socket so that nothing is left
                // in a wrapper. A longer or split reply is handled as separate pieces.
                int size = inputStream.read(buffer);
                // read returns -1 at end of stream, and that pass sends no message to
                // handleMessage.
                if (size > 0) {
                    message = new String(buffer, 0, size);
                    handleMessage(message);
                }
                /*
                 * 心跳
                 */
                Thread.sleep(1500);

            } catch (Exception e) {
                e.printStackTrace();
                // An interrupted sleep also lands here and only leads to this back-off. Only an
                // interrupt during the back-off itself ends the loop, and it leaves running
                // unchanged.
                if (!(e instanceof SocketTimeoutException)) {
                    // A broken session socket: wait as between beats instead of spinning.
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        return;
                    }
                }
            }
        }

    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reply to this request is read by the first pass of heartbeatLoop.
        remoteController.sendData("checkMirrorControl#1");

        heartbeatLoop();
    }


    public interface MirrorControlListener {
        void onMirrorControl(int type);
    }
}
