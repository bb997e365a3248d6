package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.util.Logger;

/**
 * The phone's microphone on the TV's speaker: 16-bit mono PCM at 8 kHz, written as it is recorded
 * to the TV's speaker port over TCP.
 */
public class SpeakerThread extends Thread {
    private static final int SAMPLE_RATE = 8000;

    private final String serverIp;
    private final int port;
    private volatile boolean running = true;
    private Socket socket;

    public SpeakerThread(String serverIp, int port) {
        super("speaker");
        this.serverIp = serverIp;
        this.port = port;
    }

    @Override
    public void run() {
        // The buffer holds at least 1600 bytes, which is 0.1 s of audio: 8000 samples/s × 2 bytes
        // × 0.1.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 1600);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // This check shares release()'s lock. A release before this point ends the thread
            // before any socket exists, and a later release finds the socket and closes it.
            synchronized (this) {
                if (!running) {
                    return;
                }
                socket = new Socket();
            }
            // When release() closes the socket, connect or a blocked write throws, and that ends
            // the loop.
            socket.connect(new InetSocketAddress(serverIp, port), 3000);
            OutputStream out = socket.getOutputStream();
            recorder.startRecording();
            byte[] buffer = new byte[size];
            while (running) {
                // A negative count is an error code, and nothing is written for it.
                int count = recorder.read(buffer, 0, buffer.length);
                if (count > 0) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            // After release() an exception is the expected way out, so only unexpected ones are
            // logged.
            if (running) {
                Logger.info("SpeakerThread, stopped: " + e);
            }
        } finally {
            if (recorder != null) {
                // stop() is called only if recording started, because the failure may have come
                // before startRecording.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }
            // Clears running and closes the socket even when the loop ended on an error.
            release();
        }
    }

    /** Stops recording and closes the connection. */
    public synchronized void release() {
        running = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }
}
