/*
 * Sends a getServerInfo request over an already open socket and returns the first chunk of the
 * reply as a string. It makes at most two attempts, and a second runs only after an exception in
 * the first. A null socket, an immediate end of stream or two failures give an empty string.
 */
package app.data;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class DeviceInfoReader {
    public static String queryServerInfo(Socket socket) {
        final String message = "getServerInfo\r\n1\r\n\r\n";
        for (int i = 0; i < 2; i++) {
            if (socket != null) {
                try {
                    OutputStream os = socket.getOutputStream();
                    os.write(message.getBytes());
                    os.flush();
                    // The 2000 ms timeout is set after the write, so it bounds only the read. The
                    // finally block leaves the socket at 500 ms after every attempt, whether it
                    // succeeded or failed.
                    socket.setSoTimeout(2000);
                    final byte[] buffer = new byte[2048];
                    InputStream is = socket.getInputStream();
                    // A single read returns whatever has arrived so far. A reply longer than 2048
                    // bytes, or one split across packets, may therefore come back partial.
                    int count = is.read(buffer);
                    if (count < 0) {
                        return "";
                    }
                    return new String(buffer, 0, count);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        socket.setSoTimeout(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return "";
    }
}
