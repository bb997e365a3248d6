package cast;

import android.content.Intent;

import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.UrlEncoder;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the connected TV to play an address from the Internet, asks it whether it plays, and sends
 * it keys. Commands go through MsgPassService, which may write several at once. The status is set to
 * playing when an address is sent, and otherwise from the TV's answers, asked for in the background
 * since the screens ask on the main thread; until an answer comes, the last status is returned.
 */
public class CastClient {
    /** Not sent: the TV is not connected. */
    public static final int DISCONNECTED = -6;

    private final ContextApp app;
    private final ExecutorService asker = Executors.newSingleThreadExecutor();
    /**
     * -1 (idle) until a play or an answer from the TV changes it.
     */
    private volatile int status = -1;
    /**
     * At most one question to the TV is pending at a time.
     */
    private volatile boolean asking;

    public CastClient(ContextApp app) {
        this.app = app;
    }

    private boolean connected() {
        Socket socket = app.getControlSocket();
        // isConnected stays true after a close, so isClosed is checked as well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private void send(String command) {
        Intent intent = new Intent(app, MsgPassService.class);
        intent.putExtra("command", command);
        app.startService(intent);
    }

    public int checkConnection() {
        return connected() ? 0 : DISCONNECTED;
    }

    /** Opens the address on the TV; 0 when it was sent. */
    public int play(String url, String mime, String title) {
        if (!connected()) {
            return DISCONNECTED;
        }
        // A blank line (\r\n\r\n) ends each command, as in sendKey and askStatus.
        send("Openfile\r\nOpen " + UrlEncoder.encode(url) + " " + mime + "\r\n\r\n");
        // Set to playing at once, before the TV has answered.
        status = 1;
        return 0;
    }

    public void sendKey(int keyCode) {
        if (connected()) {
            send("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
        }
    }

    /** 1 while the TV plays or holds a title, -1 when it is idle, -6 when it is not connected. */
    public int getStatus() {
        if (!connected()) {
            return DISCONNECTED;
        }
        // Returns the last status at once; the new answer arrives on the asker thread.
        if (!asking) {
            asking = true;
            asker.execute(new Runnable() {
                @Override
                public void run() {
                    status = askStatus();
                    asking = false;
                }
            });
        }
        return status;
    }

    /** The position in the TV's answer to getPlayingInfo (duration, position, volume, maximum). */
    private int askStatus() {
        try {
            Socket socket = app.getControlSocket();
            socket.getOutputStream().write("MediaControl\r\ngetPlayingInfo \r\n\r\n".getBytes());
            socket.getOutputStream().flush();
            byte[] answer = new byte[256];
            int count = socket.getInputStream().read(answer);
            // Only the count bytes read are used. A count of -1 at the end of the stream gives
            // empty text.
            Matcher numbers = Pattern.compile("-?\\d+").matcher(new String(answer, 0, Math.max(0, count)));
            // The second number is the position. For an answer holding 120 then 35, 35 ≥ 0 gives
            // 1; a negative position gives -1.
            if (numbers.find() && numbers.find()) {
                return Integer.parseInt(numbers.group()) >= 0 ? 1 : -1;
            }
        } catch (Exception e) {
            // no answer this time
        }
        // With no usable answer the last status stays.
        return status;
    }
}
