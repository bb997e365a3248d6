package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.util.Logger;
import app.util.PacketWriter;
import m0.MirrorHelper;

/**
 * Sends the phone's screen to the connected TV. The screen is captured through the projection that
 * MirrorHelper holds, and each new picture goes to the TV as a JPEG in PacketWriter's chunks, over
 * UDP to port 48689, as the camera screens send theirs. The stopmirror and startmirror broadcasts
 * pause and resume it; stopping the service ends the capture.
 */
public class AndroidMirrorScreenCaptureService extends Service {
    public static final String ACTION_START_MIRROR = "com.belnenex.mirror.startmirror";
    public static final String ACTION_STOP_MIRROR = "com.belnenex.mirror.stopmirror";
    private static final String CHANNEL = "mirror";
    private static final int FRAME_INTERVAL_MS = 100;

    private MediaProjection projection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private Thread sender;
    private volatile boolean paused;
    private volatile boolean stopped;

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            paused = ACTION_STOP_MIRROR.equals(intent.getAction());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command while a capture is already running changes nothing.
        if (sender != null) {
            return START_NOT_STICKY;
        }
        projection = MirrorHelper.getInstance().getMediaProjection();
        // Without a projection there is nothing to capture, so the service ends at once.
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs in the foreground so the system keeps the service alive while mirroring.
        startForeground(1, notification());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Full screen size, with two images buffered. acquireLatestImage skips older ones, so each
        // send takes the newest.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        // AUTO_MIRROR fills this display with the phone's own screen content.
        virtualDisplay = projection.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        IntentFilter filter = new IntentFilter(ACTION_START_MIRROR);
        filter.addAction(ACTION_STOP_MIRROR);
        // The start and stop broadcasts only flip paused. The capture and the sender thread keep
        // running.
        registerReceiver(pauseReceiver, filter);
        MirrorHelper.getInstance().setRunning(true);
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                sendFrames();
            }
        }, "mirror-sender");
        sender.start();
        return START_NOT_STICKY;
    }

    private Notification notification() {
        Notification.Builder builder;
        // Notification channels exist from API 26; before that the builder takes none.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.mirror_running),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.mirror_running)).build();
    }

    private void sendFrames() {
        final ContextApp app = (ContextApp) getApplication();
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (Exception e) {
            Logger.info("mirror, no socket: " + e);
            return;
        }
        PacketWriter writer = new PacketWriter();
        writer.setListener(new PacketWriter.ChunkListener() {
            @Override
            public void onChunk(byte[] data) {
                try {
                    // Sends 1450 bytes of each chunk, the length of the packet buffer passed to
                    // sendChunks. The address is looked up per chunk, so a new server IP is picked
                    // up.
                    socket.send(new DatagramPacket(data, 1450, InetAddress.getByName(app.getServerIp()), 48689));
                } catch (Exception e) {
                    Logger.info("mirror, chunk not sent: " + e);
                }
            }
        });
        // Its length must match the 1450-byte datagram length used above.
        byte[] packet = new byte[1450];
        // Counts only the frames actually sent.
        long index = 0;
        while (!stopped) {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                try {
                    // When paused or without a TV address, the frame is still taken and then
                    // dropped, so the reader doesn't fill up.
                    if (!paused && app.getServerIp() != null) {
                        writer.sendChunks(0, System.currentTimeMillis(), index++, 0, packet, toJpeg(image));
                    }
                } catch (Exception e) {
                    Logger.info("mirror, frame not sent: " + e);
                } finally {
                    // Closed in every case, because with only two images the reader stalls if one
                    // is kept.
                    image.close();
                }
            }
            try {
                // At most about 10 frames a second: one per 100 ms plus the encode time.
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                // onDestroy interrupts the thread to cut the sleep short.
                break;
            }
        }
        socket.close();
    }

    private static byte[] toJpeg(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded, so rowStride / pixelStride is the padded width in pixels; a
        // 1080-wide screen with 4352-byte rows gives 1088.
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        // Crops the padding off, so the JPEG has the screen's own width.
        if (bitmap.getWidth() != image.getWidth()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 80 on a scale of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    @Override
    public void onDestroy() {
        // Set first so the loop ends even if the interrupt lands while a frame is being sent.
        stopped = true;
        if (sender != null) {
            sender.interrupt();
            try {
                // Waits up to a second for the thread to leave the loop before the reader it uses
                // is closed.
                sender.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The receiver is registered only when a capture started, so it is unregistered only
            // in that case.
            unregisterReceiver(pauseReceiver);
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            imageReader.close();
            projection.stop();
        }
        // Cleared even when no capture started, so a projection handed over is dropped either way.
        MirrorHelper.getInstance().setMediaProjection(null);
        MirrorHelper.getInstance().setRunning(false);
        super.onDestroy();
    }
}
