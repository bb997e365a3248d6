package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.belnenex.tvremote.FrameAssembler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import app.util.Logger;
import app.util.PacketWriter;

/**
 * Pictures of the TV's screen: one frame is asked for as the mirror asks (UDP getScreenCap to port
 * 48689) and saved as a JPEG under the external storage's belnenex_image folder.
 */
public class ImageUtils {
	private static final int CAPTURE_TIMEOUT_MS = 3000;

	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The first frame whose chunks (FrameAssembler's header: total length at 16, index at 20, last
	 * index at 24, payload length at 36, payload from 44) all come in order. The mirror may be
	 * assembling frames at the same time, so FrameAssembler's shared buffer is not used here.
	 */
	private static byte[] receiveFrame(DatagramSocket socket, byte[] buffer) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int expected = 0;
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			// Packets shorter than the 44-byte header, or whose first int isn't 1, are ignored.
			if (packet.getLength() < 44 || FrameAssembler.readInt(buffer, 0) != 1) {
				continue;
			}
			int total = FrameAssembler.readInt(buffer, 16);
			int index = FrameAssembler.readInt(buffer, 20);
			int size = FrameAssembler.readInt(buffer, 36);
			// Chunk 0 always starts a new frame, dropping any half-built one.
			if (index == 0) {
				frame.reset();
				expected = 0;
			}
			// A missed chunk, or a payload longer than the packet, sets expected to -1. The rest
			// of that frame is then dropped until a chunk 0 starts another.
			if (index != expected || size < 0 || size > packet.getLength() - 44) {
				expected = -1;
				continue;
			}
			frame.write(buffer, 44, size);
			expected++;
			if (index == FrameAssembler.readInt(buffer, 24)) {
				// A frame whose chunks don't add up to the stated total is dropped as well.
				if (frame.size() == total) {
					return frame.toByteArray();
				}
				expected = -1;
			}
		}
	}

	/** Blocks until a whole frame came, and gives its file's path, or "" when none came. */
	public static String captureScreen(String serverIp) {
		byte[] request = new byte[50];
		byte[] name = "getScreenCap".getBytes();
		PacketWriter.writeInt(request, 0, 26);
		PacketWriter.writeInt(request, 12, name.length);
		System.arraycopy(name, 0, request, 20, name.length);
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Each wait is 500 ms. A timeout inside receiveFrame sends the request again. Usable
			// or not, a steady flow of packets can keep one call past the 3 s.
			socket.setSoTimeout(500);
			long end = System.currentTimeMillis() + CAPTURE_TIMEOUT_MS;
			// Longer packets are cut to 1450 bytes, and getLength reports the cut length.
			byte[] buffer = new byte[1450];
			byte[] frame = null;
			while (frame == null && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(serverIp), 48689));
				try {
					frame = receiveFrame(socket, buffer);
				} catch (SocketTimeoutException e) {
					// Ask again.
				}
			}
			if (frame == null) {
				return "";
			}
			File dir = new File(Environment.getExternalStorageDirectory(), "belnenex_image");
			dir.mkdirs();
			// The time in the name keeps one capture from overwriting another.
			File file = new File(dir, "capture-" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(frame);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Logger.info("ImageUtils, no capture: " + e);
			return "";
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
