package udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import app.util.Logger;

/**
 * Listens on a UDP port that other screens of the app may hold at the same time: the address is
 * made reusable before the bind. receive() blocks until a datagram comes, and gives null once the
 * receiver is closed.
 */
public class DatagramReceiver {
	private DatagramSocket socket;

	public DatagramReceiver(int port) {
		try {
			// Made unbound so address reuse can be set first; setting it after the bind has no
			// effect.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			Logger.info("DatagramReceiver, port " + port + " not bound: " + e);
			// A failed bind leaves a closed socket, so receive() gives null from the start.
			if (socket != null) {
				socket.close();
			}
		}
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public ReceivedDatagram receive() {
		if (socket == null || socket.isClosed()) {
			return null;
		}
		// A longer datagram is cut to 2048 bytes.
		byte[] buffer = new byte[2048];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			socket.receive(packet);
			return new ReceivedDatagram(packet);
		} catch (Exception e) {
			return null;
		}
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}
}
