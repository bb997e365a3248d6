package udp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * One datagram as it was received: its bytes and where it came from.
 */
public class ReceivedDatagram {
	private final byte[] data;
	private final InetAddress address;
	private final int port;

	public ReceivedDatagram(DatagramPacket packet) {
		// Only the received range is copied, so getData() has the datagram's length and a later
		// receive into the same buffer cannot change it.
		data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		address = packet.getAddress();
		port = packet.getPort();
	}

	public byte[] getData() {
		return data;
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
