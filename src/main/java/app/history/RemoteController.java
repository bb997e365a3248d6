/*
 * Builds text commands for a remote receiver and delivers them through one of two channels: direct
 * writes to the control socket supplied by ContextApp, or an Intent carrying the command to
 * MsgPassService. Every command is a name line, payload lines separated by CRLF, and a terminating
 * blank line (CRLF CRLF). Touch-style events are scaled by scaleX/scaleY, which setScale or
 * setScaleForDisplay must set first; until then coordinates pass through unscaled. Four senders
 * share lastSendTime, so a recent send by one can suppress a move event from another.
 * sendSwitchEvent sets the mode that sendTouchEvent reads.
 */
package app.history;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MimeTypes;
import com.zalletia.belnenex.UrlEncoder;
import com.belnenex.util.MsgPassService;

import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class RemoteController {

    /**
     * Static reference overwritten by each constructor call, so it points at the most recently
     * built controller.
     */
    private static RemoteController instance ;
    private ContextApp app;
    /**
     * Application context from the ContextApp, used to start MsgPassService and to look up the
     * window service.
     */
    private Context context;
    /**
     * Timestamp of the last move event that passed a throttle; shared by sendTouchEvent,
     * sendAirMouseEvent, sendGyroscopeEvent and sendSlideEvent.
     */
    private long lastSendTime = 0;
    /**
     * Minimum gap in milliseconds between move events for air mouse, gyroscope and slide;
     * mirror-mode touch uses a fixed 40 instead.
     */
    private int throttleIntervalMs = 55;
    /**
     * Set only by sendSwitchEvent; value 1 switches sendTouchEvent to the MIRRORTOUCHEVENT header
     * with throttled moves.
     */
    private int mode = 0;

    public RemoteController(ContextApp app) {
        instance = this;
        this.app = app;
        this.context = app.getApplicationContext();
    }

    /**
     * Hands the fully framed command to MsgPassService as the "command" extra instead of writing
     * to a socket here; errors, if any, surface in that service.
     */
    private void startMsgService(String msg) {
        Intent intent = new Intent(context, MsgPassService.class);
        intent.putExtra("command", msg);
        context.startService(intent);
    }

    public void sendSwitchEvent(int mode) {
        try {
            // Stored before the socket check, so the mode takes effect for later touch events even
            // when nothing is sent.
            this.mode = mode;
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("SWICHEVENT").append("\r\n");
                sb.append(mode);
                sb.append("\r\n\r\n");

                // getBytes() encodes with the platform default charset; every socket writer in
                // this class does the same.
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one point, the event's first pointer, in the same "[={x,y}]" layout that
     * sendTouchEvent uses for multiple pointers.
     */
    public void sendTouchLogPress(MotionEvent ev) {

        StringBuilder sb = new StringBuilder();
        sb.append("TOUCHLOGNPRESS").append("\r\n");
        sb.append("[");
        sb.append("=").append("{");
        sb.append(ev.getX() * scaleX);
        sb.append(",").append(ev.getY() * scaleY);
        sb.append("}");
        sb.append("]").append("\r\n\r\n");

        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends all pointers of a touch event as "[={x0,y0}={x1,y1}]" after the action code, using
     * scaled coordinates.
     */
    public void sendTouchEvent(MotionEvent ev) {

        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();

        if(mode == 1){
            sb.append("MIRRORTOUCHEVENT").append("\r\n");
        }else{
            sb.append("TOUCHEVENT").append("\r\n");
        }

        sb.append(action);
        // Only moves in mirror mode are throttled: a move within 40 ms of the last passed one is
        // dropped, while down, up and non-mirror moves are always sent.
        if( action == MotionEvent.ACTION_MOVE && mode == 1){
            if (System.currentTimeMillis() - lastSendTime > 40) {
                lastSendTime = System.currentTimeMillis();
            } else {
                return;
            }
        }
        sb.append("\r\n");
        sb.append("[");
        int size = ev.getPointerCount();//获取多点触摸数
        // For a two-finger event with scale 1.5, pointers at (100,200) and (300,400) give
        // "[={150.0,300.0}={450.0,600.0}]".
        for (int i = 0; i < size; i++) {
            sb.append("=").append("{");
            sb.append(ev.getX(i) * scaleX);
            sb.append(",");
            sb.append(ev.getY(i) * scaleY);
            sb.append("}");
        }
        sb.append("]").append("\r\n\r\n");

        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendKeyboardBegin(String type) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                // Payload is the caller's type string, written verbatim on its own line.
                sb.append("keybordBegain").append("\r\n");
                sb.append(type);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendAutoFocus() {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("setAutoFocus").append("\r\n");
                // Payload is the constant "1"; the receiver gets no other argument.
                sb.append("1");
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Multipliers from local view coordinates to receiver coordinates; 1 means no scaling until a
     * setScale variant runs.
     */
    float scaleX = 1;
    float scaleY = 1;

    /**
     * Receiver resolution; starts at 1280x720 and is only replaced by the background query in
     * setScale, which also falls back to these values.
     */
    int screenWidth = 1280;
    int screenHeight = 720;
    /**
     * Shared attempt budget for the framebuffer query; decrements persist, so later calls get only
     * the attempts left over.
     */
    private int retryCount = 3;

    /**
     * Combines the caller's scale with the ratio of receiver size to local display size.
     */
    public void setScale(float scaleX1, float scaleY1) {
        scaleX = scaleX1;
        scaleY = scaleY1;
        // With the default 1280x720 this branch runs and the method returns without querying the
        // receiver.
        if (screenWidth > 0 && screenHeight > 0) {
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int mScreenWidth = dm.widthPixels;
                int mScreenHeight = dm.heightPixels;
                // Example: scaleX1 1.0, screenWidth 1280, local width 1080 gives 1.0 * 1280 / 1080
                // ≈ 1.185; the float product keeps the division fractional.
                scaleX = scaleX * screenWidth / mScreenWidth;
                scaleY = scaleY * screenHeight / mScreenHeight;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Ask the receiver for its framebuffer size in the background
        new Thread() {
            public void run() {
                // Synchronizing on the lock object's monitor serializes concurrent runs of this
                // query.
                synchronized (lock) {
                    // Proceeds only when both dimensions are still unset, matching the outer check
                    // that sent control here.
                    if (screenWidth > 0 || screenHeight > 0) {
                        return;
                    }

                    WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                    DisplayMetrics dm = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(dm);

                    int mScreenWidth = dm.widthPixels;
                    int mScreenHeight = dm.heightPixels;

                    // Tries at most the remaining retryCount times, stopping early once a numeric
                    // reply is parsed.
                    while (retryCount-- > 0) {
                        try {
                            // Clears stale bytes first so the read below sees the reply to
                            // GETFBINFO, and leaves a 500 ms read timeout that bounds the wait for
                            // that reply.
                            drainInput();
                            Socket socket = app.getControlSocket();
                            if (socket != null) {
                                socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
                                socket.getOutputStream().flush();

                                byte[] buffer = new byte[64];
                                // A single read of up to 64 bytes is expected to hold the whole
                                // "width CRLF height" reply.
                                int read = socket.getInputStream().read(buffer);
                                if (read > 0) {
                                    // The first CRLF-separated field is the width and the second
                                    // the height; a parse or index error is caught and the loop
                                    // tries again.
                                    String[] args = new String(buffer).split("\r\n");
                                    try {
                                        if (isNumeric(args[0])) {
                                            screenWidth = Integer.parseInt(args[0]);
                                            screenHeight = Integer.parseInt(args[1]);
                                            break;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Falls back to 1280x720 if the query never produced a size, so the division
                    // below has a non-zero numerator.
                    if (screenWidth == 0 || screenHeight == 0) {
                        screenWidth = 1280;
                        screenHeight = 720;
                    }
                    // Applied inside the lock after the query, so the scale reflects whatever size
                    // was obtained or defaulted.
                    scaleX = scaleX * screenWidth / mScreenWidth;
                    scaleY = scaleY * screenHeight / mScreenHeight;
                }
            }

        }.start();

    }

    /**
     * Uses the receiver size already stored, with a caller-supplied display size in place of the
     * device metrics; the display dimensions must be non-zero or the scale becomes infinite or
     * NaN.
     */
    public void setScaleForDisplay(float scaleX1, float scaleY1, int currentDisplayWidth, int currentDisplayHeight) {
        scaleX = scaleX1 * screenWidth / currentDisplayWidth;
        scaleY = scaleY1 * screenHeight / currentDisplayHeight;
    }

    public void setVolume(int process) {
        // Goes through MsgPassService, not the control socket; the payload is "setVolume" and the
        // level joined by a space.
        startMsgService("MediaControl" + "\r\n" + "setVolume " + process + "\r\n\r\n");
    }

    public void uninstallApp(String packageName) {
        startMsgService("uninstallApp" + "\r\n" + packageName + "\r\n\r\n");
    }

    /**
     * 发送遥控命令
     */
    public void sendAirMouseEvent(float relativeX, float relativeY, int action) {
        // The socket is fetched before throttling, so a dropped move still calls getControlSocket.
        Socket socket = app.getControlSocket();
        // Only moves are throttled to one per throttleIntervalMs (55 ms by default); down and up
        // actions always go through so gestures stay complete.
        if (action == MotionEvent.ACTION_MOVE) {
            if (System.currentTimeMillis() - lastSendTime > throttleIntervalMs) {
                lastSendTime = System.currentTimeMillis();
            } else {
                return;
            }
        }
        if (socket != null) {
            StringBuilder sb = new StringBuilder();
            // Each of x, y and action gets its own line, unlike touch events, which pack points
            // into brackets.
            sb.append("AIRMOUSEEVNET");
            sb.append("\r\n").append(relativeX);
            sb.append("\r\n").append(relativeY);
            sb.append("\r\n").append(action);
            sb.append("\r\n\r\n");

            try {
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Reads and discards pending input until the read times out or the stream ends
    void drainInput() {
        // Reads and discards up to 1 KB per call until the stream ends or a read fails; a timeout
        // raises an IOException, which ends the loop silently.
        if (app.getControlSocket() != null) {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    // The 500 ms timeout is set on every iteration and stays set after return, so
                    // later reads on this socket also time out after 500 ms.
                    app.getControlSocket().setSoTimeout(500);
                    if (app.getControlSocket().getInputStream().read(buffer) < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Used only as the monitor for the framebuffer query in setScale.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * True when the string is made only of ASCII digits; the pattern also matches an empty string.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public void openFile(File file) {
        File file1 = file;
        String filePath = file1.getAbsolutePath();
        StringBuilder sb = new StringBuilder();
        sb.append("Openfile").append("\r\n");
        // The path is URL-encoded so it forms a single space-free token in the "Open <path>
        // <mime>" line.
        String url = UrlEncoder.encode(filePath);
        // The MIME type is derived from the raw path, not the encoded one.
        sb.append("Open").append(" ").append(url).append(" ").append(MimeTypes.getMimeType(filePath)).append("\r\n").append("\r\n");

        Logger.log("send: " + sb.toString());
        startMsgService(sb.toString());
    }


    public static boolean enabled;

    /**
     * Writes the message as given, with no framing added, to the speaker socket instead of the
     * control socket.
     */
    public void sendData(String msg) {
        Socket socket = app.getSpeakerSocket();
        if (socket != null) {
            try {
                socket.getOutputStream().write(msg.getBytes());
                socket.getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs whether or not the write failed, leaving a 500 ms read timeout on the
                    // speaker socket.
                    socket.setSoTimeout(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Same layout as openFile, with "Savefile"/"Save" as the header and verb, sent through
     * MsgPassService.
     */
    public void saveFile(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append("Savefile").append("\r\n");
        String path = file.getAbsolutePath();
        String formattedPath = UrlEncoder.encode(path);
        sb.append("Save").append(" ").append(formattedPath).append(" ").append(MimeTypes.getMimeType(path)).append("\r\n").append("\r\n");
        startMsgService(sb.toString());
    }

    public void sendVolumeChangeFinish(String type, String ctrlVolume) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                // Two payload lines: the caller's type, then the volume string.
                sb.append("changeVolumeFinish").append("\r\n");
                sb.append(type);
                sb.append("\r\n");
                sb.append(ctrlVolume);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendClear(boolean clear) {
        StringBuilder sb = new StringBuilder();

        sb.append("CLEAR").append("\r\n");
        // The boolean appears as "true" or "false".
        sb.append(clear);
        sb.append("\r\n\r\n");

        startMsgService(sb.toString());

    }

    public void sendClientInfo(String action) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                // Payload is the caller's action string on one line.
                sb.append("clientInfo").append("\r\n");
                sb.append(action);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter named context shadows the field; here it is the text content, written after
     * the page-number line.
     */
    public void sendContent(String context, int pageNum) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("CONTENT").append("\r\n");
                sb.append(pageNum).append("\r\n");
                sb.append(context);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendDraw(int value) {
        // Logs the value under the tag "TAG" before any send attempt, even when no socket is
        // available.
        Log.d("TAG", "sendDRAW=" + value);

        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("DRAW").append("\r\n");
                sb.append(value);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendEraser(boolean value) {


        StringBuilder sb = new StringBuilder();
        sb.append("ERASER").append("\r\n");
        // Sent through MsgPassService as "true" or "false", unlike sendDraw, which writes to the
        // socket.
        sb.append(value);
        sb.append("\r\n\r\n");
        startMsgService(sb.toString());

    }

    /**
     * Same throttle and field layout as sendAirMouseEvent, with the GYROSCOPEEVENT header.
     */
    public void sendGyroscopeEvent(float value1, float value2, int action) {
        Socket socket = app.getControlSocket();
        // Shares lastSendTime with the other throttled senders, so interleaved streams throttle
        // one another.
        if (action == MotionEvent.ACTION_MOVE) {
            if (System.currentTimeMillis() - lastSendTime > throttleIntervalMs) {
                lastSendTime = System.currentTimeMillis();
            } else {
                return;
            }
        }
        if (socket != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("GYROSCOPEEVENT").append("\r\n");
            sb.append(value1).append("\r\n");
            sb.append(value2).append("\r\n");
            sb.append(action);
            sb.append("\r\n\r\n");

            try {
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single payload line holding the key code; sendKeyEventWithText uses the same header with an
     * extra text line.
     */
    public void sendKeyEvent(int value) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("KEYEVENT").append("\r\n");
                sb.append(value);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendMouseEnable(int type) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("MOUSEENABLEEVENT").append("\r\n");
                // The integer type is sent as its decimal text.
                sb.append(type);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Sends only the first pointer, scaled, as "action x y" on one space-separated line.
     */
    public void sendPaintEvent(MotionEvent event) {
        int action = event.getAction();
        float x,y ;
        x = event.getX() * scaleX;
        y = event.getY() * scaleY;
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                OutputStream os = socket.getOutputStream();
                String strWrite = "PAINT_MSG\r\n" + action + " " + x + " " + y + "\r\n\r\n";
                os.write(strWrite.getBytes());
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    public void sendPenStyle(int color,int paintsize){
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                OutputStream os = socket.getOutputStream();
                // Color and size are decimal integers on separate lines.
                String strWrite = "PEN_STYLE\r\n" + color + "\r\n" + paintsize + "\r\n\r\n";
                os.write(strWrite.getBytes());
                os.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * Adds the text on a second line after the key code, so the receiver can tell this form by its
     * line count.
     */
    public void sendKeyEventWithText(int keyCode,String text) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("KEYEVENT").append("\r\n");
                sb.append(keyCode);
                sb.append("\r\n");
                sb.append(text);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like sendTouchEvent but with a caller-given mode line before the action, and every move
     * throttled to throttleIntervalMs regardless of the mode field.
     */
    public void sendSlideEvent(MotionEvent ev, int mode) {
        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();
        sb.append("SLIDEEVENT").append("\r\n");
        sb.append(mode);
        sb.append("\r\n");
        sb.append(action);
        // The throttle check comes after the header is built; a dropped move simply discards the
        // partial builder.
        if (action == MotionEvent.ACTION_MOVE) {
            if (System.currentTimeMillis() - lastSendTime > throttleIntervalMs) {
                lastSendTime = System.currentTimeMillis();
            } else {
                return;
            }
        }
        sb.append("\r\n");
        sb.append("[");
        int size = ev.getPointerCount();//获取多点触摸数
        for (int i = 0; i < size; i++) {
            sb.append("=").append("{");
            sb.append(ev.getX(i) * scaleX);
            sb.append(",");
            sb.append(ev.getY(i) * scaleY);
            sb.append("}");
        }
        sb.append("]").append("\r\n\r\n");

        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startApp(String packageName) {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("STARTAPPEVNET").append("\r\n");
                sb.append(packageName);
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSetting() {
        try {
            Socket socket = app.getControlSocket();
            if (socket != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("startSetting").append("\r\n");
                // Payload is the constant "1", matching sendAutoFocus.
                sb.append("1");
                sb.append("\r\n\r\n");

                socket.getOutputStream().write(sb.toString().getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
