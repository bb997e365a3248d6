/*
 * Stand-in for the TV box ("ECloudBox") that the app drives: a device these machines don't have.
 * A single-file program, started on its own:
 *
 *     java stubs/tv/TvStandIn.java [--address 127.0.0.2] [--name StandInTV] [--password PW]
 *
 * It answers discovery, the control socket's queries, screen-capture requests and the other sessions
 * the app opens, fetches what the app shares from the phone's HTTP server, and prints one line for each
 * thing it receives. A line typed on its standard input asks the phone to open its keyboard, as a TV
 * does when one of its text fields gets focus.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class TvStandIn {
    static final int DISCOVERY_PORT = 48689;
    static final int SESSION_PORT = 8122;
    static final int KEYBOARD_PORT = 57395;
    static final int MESSAGE_PORT = 12305;
    /**
     * Payload bytes per screen datagram; with the 44-byte header each datagram is at most 1444
     * bytes.
     */
    static final int CHUNK = 1400;

    static String address = "127.0.0.2";
    static String name = "StandInTV";
    static String password;
    static int controlPort = 2012;
    static int speakerPort = 25123;

    /**
     * Copy-on-write, so askForKeyboard can remove a dead socket while iterating and accept threads
     * can add one meanwhile.
     */
    static final List<Socket> keyboardSockets = new CopyOnWriteArrayList<>();
    /**
     * Address of the latest TCP connection on any port; sendMessage aims there.
     */
    static volatile InetAddress phone;

    // What the TV is doing, as the control queries report it.
    static final Object media = new Object();
    /**
     * These fields are guarded by media; position -1 means idle.
     */
    static String mediaName = "";
    static long duration;
    static long position = -1;
    static long playingSince;
    static boolean playing;
    static int volume = 15;
    static final int MAX_VOLUME = 30;
    static int imageCount;
    static String imageName = "";

    // The copy that Savefile started.
    static volatile String copyName = "";
    /**
     * Written by the copy thread and read by CopyControl polls; only the latest copy is tracked.
     */
    static volatile int copyPercent;
    static volatile String copyStatus = "C";

    public static void main(String[] args) throws Exception {
        // Options come in pairs; a last option without a value is ignored, and an unknown one
        // throws.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--port": controlPort = Integer.parseInt(args[i + 1]); break;
                case "--speaker-port": speakerPort = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        InetAddress bind = InetAddress.getByName(address);
        // The UDP loops bind inside their own threads, so a bind failure there is only logged; the
        // TCP binds below run here and abort main.
        start("udp " + DISCOVERY_PORT, () -> discoveryLoop(udp(bind, DISCOVERY_PORT)));
        start("udp " + MESSAGE_PORT, () -> messageLoop(udp(bind, MESSAGE_PORT)));
        start("udp speaker", () -> speakerUdpLoop(udp(bind, speakerPort)));
        accept(bind, controlPort, "control", TvStandIn::control);
        accept(bind, SESSION_PORT, "session", TvStandIn::session);
        accept(bind, KEYBOARD_PORT, "keyboard", TvStandIn::keyboard);
        accept(bind, speakerPort, "speaker", TvStandIn::speaker);
        log("TV stand-in '" + name + "' on " + address + ", control port " + controlPort
                + (password == null ? "" : ", password set"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            askForKeyboard(line);
        }
        // Standard input closed: keep serving.
        Thread.currentThread().join();
    }

    interface Job { void run() throws Exception; }
    interface Session { void run(Socket socket) throws Exception; }

    /**
     * Synchronized so lines from different threads do not interleave.
     */
    static synchronized void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
        System.out.flush();
    }

    static void start(String what, Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                log(what + ": " + e);
            }
        }, what);
        // Daemon threads do not keep the JVM alive; the join at the end of main does.
        thread.setDaemon(true);
        thread.start();
    }

    static DatagramSocket udp(InetAddress bind, int port) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        // Reuse only takes effect if set before bind, hence the socket is created unbound.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(bind, port));
        return socket;
    }

    static void accept(InetAddress bind, int port, String what, Session session) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, port));
        start(what + " " + port, () -> {
            while (true) {
                Socket socket = server.accept();
                // Any TCP connection makes its sender the phone that sendMessage targets.
                phone = socket.getInetAddress();
                log(what + ": connection from " + socket.getRemoteSocketAddress());
                start(what + " session", () -> {
                    try {
                        session.run(socket);
                    } finally {
                        socket.close();
                        log(what + ": " + socket.getRemoteSocketAddress() + " closed");
                    }
                });
            }
        });
    }

    static String text(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    // ---- UDP 48689: discovery, screen-capture requests, camera and screen frames ----

    static void discoveryLoop(DatagramSocket socket) throws Exception {
        // Large enough for any UDP datagram.
        byte[] buffer = new byte[65536];
        Map<SocketAddress, Frame> frames = new HashMap<>();
        int screenRequests = 0;
        int frameNo = 0;
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            int length = packet.getLength();
            ByteBuffer header = ByteBuffer.wrap(buffer, 0, length);
            // Requests carry text after a 20-byte header; shorter packets give an empty body.
            String body = length > 20 ? text(buffer, 20, length - 20).trim() : "";
            // Screen chunks are tested first: a packet of 44 bytes or more that starts with int 1
            // is never read as a request.
            if (length >= 44 && header.getInt(0) == 1) {
                // One reassembler per sender address, so chunks from two senders do not mix.
                Frame frame = frames.computeIfAbsent(packet.getSocketAddress(), k -> new Frame());
                frame.add(packet.getSocketAddress(), buffer, length);
            } else if (body.startsWith("FindECloudBox")) {
                log("discovery: FindECloudBox from " + packet.getSocketAddress());
                byte[] reply = ("ECloudBox:" + name + ":" + controlPort + ":" + speakerPort)
                        .getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } else if (body.startsWith("getScreenCap")) {
                // Logs the 1st, 51st, 101st request and so on.
                if (screenRequests++ % 50 == 0) {
                    log("screen capture: getScreenCap from " + packet.getSocketAddress()
                            + " (" + screenRequests + " so far)");
                }
                sendJpeg(socket, packet.getSocketAddress(), frameNo++);
            } else {
                log("udp " + DISCOVERY_PORT + ": " + length + " bytes from " + packet.getSocketAddress());
            }
        }
    }

    /** One JPEG in chunks: 44-byte big-endian header (flag 1, frame, time, total, index, last, id, size, stream). */
    static void sendJpeg(DatagramSocket socket, SocketAddress to, int frameNo) throws Exception {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20, 0x40, 0x80));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.ORANGE);
        // The square moves 8 pixels a frame and wraps so it stays inside 640: frame 75 puts it at
        // 600 % 560 = 40.
        g.fillRect((frameNo * 8) % 560, 140, 80, 80);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        // Index of the last chunk: 3000 bytes give last = 2, in chunks of 1400, 1400 and 200.
        int last = (data.length - 1) / CHUNK;
        for (int i = 0; i <= last; i++) {
            int size = Math.min(CHUNK, data.length - i * CHUNK);
            ByteBuffer out = ByteBuffer.allocate(44 + size);
            // Offsets: flag 0, frame 4, time 8, total 16, index 20, last 24, id 28, size 36,
            // stream 40; Frame.add reads the same offsets.
            out.putInt(1).putInt(frameNo).putLong(System.currentTimeMillis()).putInt(data.length)
                    .putInt(i).putInt(last).putLong(frameNo).putInt(size).putInt(0);
            out.put(data, i * CHUNK, size);
            socket.send(new DatagramPacket(out.array(), out.capacity(), to));
        }
    }

    /** Reassembles the chunks that the phone sends in the same header layout. */
    static class Frame {
        /**
         * Number of frames completed from this sender.
         */
        int count;
        int total = -1;
        int expected;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        void add(SocketAddress from, byte[] packet, int length) {
            ByteBuffer header = ByteBuffer.wrap(packet, 0, length);
            int total = header.getInt(16);
            int index = header.getInt(20);
            int last = header.getInt(24);
            int size = header.getInt(36);
            int rotation = header.getInt(40);
            // A size beyond the bytes received would read past the packet, so the chunk is
            // dropped.
            if (size < 0 || size > length - 44) {
                log("frame chunk from " + from + " with a bad size " + size);
                return;
            }
            // Index 0 starts a frame and discards any partial one.
            if (index == 0) {
                data.reset();
                expected = 0;
                this.total = total;
            }
            // A gap or a changed total spoils the frame: expected -1 matches no index, so chunks
            // are dropped until the next index 0.
            if (index != expected || total != this.total) {
                expected = -1;
                return;
            }
            data.write(packet, 44, size);
            expected++;
            if (index == last) {
                byte[] frame = data.toByteArray();
                // A complete JPEG starts with FF D8 and ends with FF D9.
                boolean jpeg = frame.length > 4 && (frame[0] & 0xff) == 0xff && (frame[1] & 0xff) == 0xd8
                        && (frame[frame.length - 2] & 0xff) == 0xff && (frame[frame.length - 1] & 0xff) == 0xd9;
                CRC32 crc = new CRC32();
                crc.update(frame);
                log("frame #" + (++count) + " from " + from + ": " + frame.length + " bytes"
                        + (frame.length == total ? "" : " (header said " + total + ")")
                        + (jpeg ? ", complete JPEG" : ", not a JPEG") + ", rotation " + rotation
                        + ", crc " + Long.toHexString(crc.getValue()));
                data.reset();
                expected = 0;
            }
        }
    }

    // ---- UDP 12305: control messages; big-endian int code, 0, 0, payload length, 0, then the payload ----

    static void messageLoop(DatagramSocket socket) throws Exception {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            int length = packet.getLength();
            // Shorter than the 20-byte header: only its size is logged.
            if (length < 20) {
                log("udp " + MESSAGE_PORT + ": " + length + " bytes from " + packet.getSocketAddress());
                continue;
            }
            ByteBuffer header = ByteBuffer.wrap(buffer, 0, length);
            // The header's length is clamped to what arrived: 100 in a 60-byte packet shows 40
            // bytes, and a negative one shows none.
            int size = Math.max(0, Math.min(header.getInt(12), length - 20));
            log("message " + header.getInt(0) + " from " + packet.getSocketAddress() + ": " + text(buffer, 20, size));
        }
    }

    /**
     * Same 20-byte header with the length at offset 12, sent from a fresh socket to the phone's
     * MESSAGE_PORT; a failure is only logged.
     */
    static void sendMessage(int code, String content) {
        InetAddress to = phone;
        if (to == null) {
            log("no phone has connected yet");
            return;
        }
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(20 + payload.length);
        out.putInt(code).putInt(0).putInt(0).putInt(payload.length).putInt(0).put(payload);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(out.array(), out.capacity(), to, MESSAGE_PORT));
        } catch (Exception e) {
            log("message " + code + " not sent: " + e);
        }
    }

    static void askForKeyboard(String line) {
        log("asking the phone for its keyboard (" + line + ")");
        // A socket whose write fails is dropped from the list; the UDP message below goes out
        // either way.
        for (Socket socket : keyboardSockets) {
            try {
                socket.getOutputStream().write("openKeyboard\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                keyboardSockets.remove(socket);
            }
        }
        sendMessage(1536, line);
    }

    // ---- TCP control port: frames end with a blank line; each query gets one reply in one write ----

    static void control(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[8192];
        int n;
        // read gives -1 at end of stream, which ends the session.
        while ((n = in.read(buffer)) > 0) {
            pending.append(text(buffer, 0, n));
            int end;
            // One read may hold several frames or part of one; the rest waits in pending.
            while ((end = pending.indexOf("\r\n\r\n")) >= 0) {
                String frame = pending.substring(0, end);
                pending.delete(0, end + 4);
                // CRLFs left over between frames would start the next frame, so they are stripped,
                // and a frame made only of them is skipped.
                frame = frame.replaceFirst("^(\r\n)+", "");
                if (frame.isEmpty()) {
                    continue;
                }
                String reply = handle(socket, frame);
                // A null reply means the query gets no answer.
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }

    static byte[] appList;

    static String handle(Socket socket, String frame) throws Exception {
        String[] lines = frame.split("\r\n");
        // The first line is the command and the trimmed second line its argument; further lines
        // are ignored.
        String command = lines[0];
        String field = lines.length > 1 ? lines[1].trim() : "";
        // Polls are left out of the log.
        if (!isPoll(command, field)) {
            log("control: " + frame.replace("\r\n", " | "));
        }
        switch (command) {
            case "GETPASSWORDCONFIG":
                return password == null ? "open" : "password";
            case "CHECKPASSWORD":
                return field.equals(password) ? "success" : "failed";
            case "serverinfo":
                return "version:30";
            case "getServerInfo":
                return "{\"serverVersion\":\"201\",\"deviceModel\":\"StandIn\"}";
            case "GETFBINFO":
                return "1920\r\n1080\r\n";
            case "GETAPPINFOSEVNET":
                // A binary reply, written straight to the socket.
                socket.getOutputStream().write(appList());
                return null;
            case "auth":
                String[] auth = field.split(" ");
                // The second token sets the port that fetch uses for paths on the phone; a
                // non-number throws and ends this connection.
                if (auth.length > 1) httpPort = Integer.parseInt(auth[1]);
                return null;
            case "Openfile":
                openFile(socket, field);
                return null;
            case "Savefile":
                saveFile(socket, field);
                return null;
            case "MediaControl":
                return mediaControl(field);
            case "KEYEVENT":
                synchronized (media) {
                    // Key 24 raises and 25 lowers the volume by one, within 0 to 30.
                    if (field.equals("24")) volume = Math.min(MAX_VOLUME, volume + 1);
                    if (field.equals("25")) volume = Math.max(0, volume - 1);
                }
                return null;
            case "ImageControl":
                if (field.startsWith("imagecurrentpos")) {
                    synchronized (media) {
                        return imageCount + "@" + imageName + "$";
                    }
                }
                return null;
            case "CopyControl":
                return "getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus;
            default:
                return null;
        }
    }

    static boolean isPoll(String command, String field) {
        return (command.equals("MediaControl") && field.startsWith("get"))
                || (command.equals("ImageControl") && field.startsWith("imagecurrentpos"))
                || command.equals("CopyControl");
    }

    /** The app list: int total length, int count, then per app int type and three int-length-prefixed fields. */
    static synchronized byte[] appList() throws Exception {
        // Built once and cached; synchronized so parallel control sessions do not build it twice.
        if (appList == null) {
            String[][] apps = {{"1", "com.example.tv.settings", "Settings"},
                    {"0", "com.example.tv.player", "Media Player"}, {"0", "com.example.tv.browser", "Browser"}};
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < apps.length; i++) {
                BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = icon.createGraphics();
                g.setColor(new Color(0x30 + 0x50 * i, 0x90, 0xd0 - 0x40 * i));
                g.fillRect(0, 0, 48, 48);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(icon, "png", png);
                byte[] pkg = apps[i][1].getBytes(StandardCharsets.UTF_8);
                byte[] label = apps[i][2].getBytes(StandardCharsets.UTF_8);
                byte[] image = png.toByteArray();
                // 16 bytes cover the type and three length ints: the Settings entry is 16 + 23 + 8
                // + the PNG size.
                ByteBuffer entry = ByteBuffer.allocate(16 + pkg.length + label.length + image.length);
                entry.putInt(Integer.parseInt(apps[i][0]))
                        .putInt(pkg.length).put(pkg).putInt(label.length).put(label).putInt(image.length).put(image);
                body.write(entry.array());
            }
            ByteBuffer all = ByteBuffer.allocate(8 + body.size());
            // The total length counts its own 8-byte header.
            all.putInt(8 + body.size()).putInt(apps.length).put(body.toByteArray());
            appList = all.array();
        }
        return appList;
    }

    static int httpPort;

    /**
     * The app's frames carry URL-encoded absolute paths on the phone, whose port came in auth, or
     * the encoded address of something on the Internet that the app casts.
     */
    static long fetch(Socket socket, String encodedPath, OutputStream sink, boolean copy) throws Exception {
        // '+' is escaped first so URLDecoder keeps it as '+' instead of a space: "a+b" stays
        // "a+b".
        String address = URLDecoder.decode(encodedPath.replace("+", "%2B"), "UTF-8");
        URL url = address.startsWith("http://") || address.startsWith("https://") ? new URL(address)
                : new URL("http", socket.getInetAddress().getHostAddress(), httpPort, encodedPath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request; a content length of -1 means unknown, and then no
        // percent is reported.
        int status = connection.getResponseCode();
        long total = connection.getContentLengthLong();
        long count = 0;
        // On an error status the error body is still read and counted, then the call throws.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                count += n;
                if (sink != null) sink.write(buffer, 0, n);
                // Stays at 99 or below until saveFile marks success: 50,000 of 200,000 bytes gives
                // 25.
                if (copy && total > 0) copyPercent = (int) Math.min(99, count * 100 / total);
            }
        }
        log("fetched " + url + ": HTTP " + status + ", " + count + " bytes");
        if (status >= 400) throw new IllegalStateException("HTTP " + status);
        return count;
    }

    /**
     * The last segment of the decoded path, or the whole string if it has no '/'.
     */
    static String decodedName(String encodedPath) throws Exception {
        String path = URLDecoder.decode(encodedPath.replace("+", "%2B"), "UTF-8");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static void openFile(Socket socket, String field) {
        String[] parts = field.split(" ");
        // Expects "Open <path> <mime>"; anything else is ignored.
        if (parts.length < 3 || !parts[0].equals("Open")) {
            return;
        }
        String path = parts[1];
        String mime = parts[2];
        // Runs on its own thread so the control loop keeps answering polls during the fetch.
        start("open", () -> {
            String name = decodedName(path);
            if (mime.startsWith("image")) {
                // An image is fetched only to be counted; its bytes are discarded.
                fetch(socket, path, null, false);
                synchronized (media) {
                    imageCount++;
                    imageName = name;
                }
                log("showing image " + name);
                return;
            }
            // State is reset before the fetch, so polls meanwhile see position 0 and not playing.
            synchronized (media) {
                mediaName = name;
                playing = false;
                position = 0;
                duration = 0;
            }
            long size;
            try {
                size = fetch(socket, path, null, false);
            } catch (Exception e) {
                // What the TV cannot fetch, it does not play: it reports no playback, as after an end.
                log("cannot play " + URLDecoder.decode(path, "UTF-8") + ": " + e);
                synchronized (media) {
                    if (name.equals(mediaName)) position = -1;
                }
                return;
            }
            // With the rate below, 1,600,000 bytes give 100,000 ms, and 20,000 bytes get the 3,000
            // ms floor.
            synchronized (media) {
                // A newer Openfile has replaced the track, so this result is dropped.
                if (!name.equals(mediaName)) return;
                // A 128 kbit/s stream: 16 bytes a millisecond, at least 3 s.
                duration = Math.max(3000, size / 16);
                playing = true;
                playingSince = System.currentTimeMillis();
            }
            log("playing " + name + " (" + mime + "), " + (size / 16 < 3000 ? 3000 : size / 16) + " ms");
        });
    }

    static void saveFile(Socket socket, String field) {
        String[] parts = field.split(" ");
        // Expects "Save <path>"; anything else is ignored.
        if (parts.length < 2 || !parts[0].equals("Save")) {
            return;
        }
        String path = parts[1];
        start("copy", () -> {
            // Only one copy is tracked; a second Save overwrites these fields mid-way.
            copyName = decodedName(path);
            copyPercent = 0;
            copyStatus = "C";
            File dir = new File(System.getProperty("java.io.tmpdir"), "tv-standin");
            dir.mkdirs();
            // The file takes the decoded name's last segment and replaces any file of that name.
            File target = new File(dir, copyName);
            try (FileOutputStream out = new FileOutputStream(target)) {
                fetch(socket, path, out, true);
                copyPercent = 100;
                copyStatus = "T";
                log("copied " + copyName + " to " + target);
            } catch (Exception e) {
                copyStatus = "E";
                log("copy of " + copyName + " failed: " + e);
            }
        });
    }

    /** Current position: ms while playing, -2 once when the track ended, -1 when idle. */
    static long position() {
        // Callers hold media, as this changes state when the track ends. Position 2000 with 1000
        // ms since playingSince gives 3000.
        if (playing) {
            long now = position + System.currentTimeMillis() - playingSince;
            if (now >= duration) {
                playing = false;
                position = -1;
                log("end of " + mediaName);
                // -2 comes only from the call that sees the end; later calls give -1.
                return -2;
            }
            return now;
        }
        return position;
    }

    static String mediaControl(String field) {
        String[] parts = field.split(" ");
        synchronized (media) {
            switch (parts[0]) {
                case "getPlayingInfo":
                    return duration + " " + position() + " " + volume + " " + MAX_VOLUME;
                case "getMediaDuration":
                case "getCurrentPosition":
                case "getCurrentVolume":
                    return "CurrentPosition:" + position() + " CurrentVolume:" + volume + "/" + MAX_VOLUME
                            + " MediaDuration:" + duration;
                case "getCurrentPos":
                    return String.valueOf(position());
                case "getDuration":
                    return String.valueOf(duration);
                case "getVolume":
                    return volume + "/" + MAX_VOLUME;
                case "play":
                    // Play resumes only a loaded track that has not ended, from the stored
                    // position.
                    if (!playing && position >= 0 && duration > 0) {
                        playing = true;
                        playingSince = System.currentTimeMillis();
                    }
                    return null;
                case "pause":
                    if (playing) {
                        // Freezes the elapsed time into position.
                        position = position();
                        playing = false;
                    }
                    return null;
                case "seekTo":
                    if (parts.length > 1 && duration > 0) {
                        // Clamped into the track: duration 5000 and seekTo 9000 give 4999;
                        // playingSince restarts so elapsed time counts from here.
                        position = Math.max(0, Math.min(duration - 1, Long.parseLong(parts[1])));
                        playingSince = System.currentTimeMillis();
                    }
                    return null;
                case "setVolume":
                    // setVolume 40 gives 30 and -3 gives 0; a non-number throws and ends the
                    // connection.
                    if (parts.length > 1) volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(parts[1])));
                    return null;
                case "finish":
                    playing = false;
                        position = -1;
                    return null;
                default:
                    return null;
            }
        }
    }

    // ---- the other sessions ----

    /** TCP 8122: heartbeats; a checkMirrorControl gets the verdict 1 (mirror control allowed). */
    static void session(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[2048];
        int n;
        int beats = 0;
        while ((n = in.read(buffer)) > 0) {
            String text = text(buffer, 0, n);
            // Text that is not a heartbeat is always logged; heartbeats only on the 1st, 31st and
            // so on.
            if (!text.startsWith("heartbeat") || beats++ % 30 == 0) {
                log("session: " + text.trim());
            }
            // Matched without regard to case, anywhere in one read.
            if (text.toLowerCase().contains("checkmirrorcontrol")) {
                socket.getOutputStream().write("checkMirrorControl#1".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** TCP 57395: the phone's keyboard heartbeats; openKeyboard goes back on it. */
    static void keyboard(Socket socket) throws Exception {
        // Registered so askForKeyboard can write to it; removed however the session ends.
        keyboardSockets.add(socket);
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[2048];
            int n;
            int beats = 0;
            while ((n = in.read(buffer)) > 0) {
                if (beats++ % 30 == 0) {
                    log("keyboard: " + text(buffer, 0, n).trim() + " (" + beats + " so far)");
                }
            }
        } finally {
            keyboardSockets.remove(socket);
            log("keyboard: closed");
        }
    }

    /** The speaker port over TCP: the phone's microphone, counted. */
    static void speaker(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        long reported = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            total += n;
            // Logs the first read, then again once 64,000 more bytes have arrived.
            if (total - reported >= 64000 || reported == 0) {
                log("speaker: " + total + " bytes of sound so far");
                reported = total;
            }
        }
    }

    static void speakerUdpLoop(DatagramSocket socket) throws Exception {
        byte[] buffer = new byte[65536];
        long total = 0;
        long reported = 0;
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            total += packet.getLength();
            if (total - reported >= 64000 || reported == 0) {
                log("speaker: " + total + " bytes of sound so far from " + packet.getSocketAddress());
                reported = total;
            }
        }
    }
}
