package udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.Logger;

/**
 * A message that goes to the TV in one UDP datagram. send() hands it to one background thread, so
 * messages leave in the order they were sent and never from the UI thread.
 */
public abstract class BaseSocketMessage {
	/**
	 * One thread for all messages keeps them in the order send() was called.
	 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	private String targetIp;
	private int port;

	public void setTargetIp(String targetIp) {
		this.targetIp = targetIp;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The datagram's bytes. */
	protected abstract byte[] toBytes();

	public void send() {
		// Read now, on the caller's thread, so setters called after send() do not alter this
		// datagram.
		final String ip = targetIp;
		final int targetPort = port;
		final byte[] data = toBytes();
		sender.execute(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					// A socket per datagram, always closed; a failed send is only logged and that
					// message is lost.
					socket = new DatagramSocket();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), targetPort));
				} catch (Exception e) {
					Logger.info("BaseSocketMessage, not sent to " + ip + ":" + targetPort + ": " + e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		});
	}
}
