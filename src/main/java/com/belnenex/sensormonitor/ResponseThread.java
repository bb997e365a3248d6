/*
 * Receives UDP datagrams on a background thread and passes each one to a listener. start() names
 * and launches the thread that runs run(). stop() closes the socket and clears the thread field,
 * which the loop checks before each receive. The loop also ends once receive() returns null.
 */
package com.belnenex.sensormonitor;

import android.os.Process;
import android.util.Log;

import java.net.DatagramSocket;

import udp.ReceivedDatagram;
import udp.DatagramReceiver;

public class ResponseThread extends DatagramReceiver implements Runnable {
	private Thread thread = null;
	private String name;
	private ResponseListener listener;

	public ResponseThread(int port, String name) {
		super(port);
		this.name = name;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void start() {
		Log.d(name, "responseThread start");
		// The name is the given name and a slash, followed by the local address and port when an
		// address is bound.
		StringBuffer threadName = new StringBuffer(name + "/");
		DatagramSocket socket = getSocket();
		if (socket.getLocalAddress() != null) {
			threadName.append(socket.getLocalAddress()).append(':').append(socket.getLocalPort());
		}
		Log.d(name, "thread name:" + threadName.toString());
		thread = new Thread(this, threadName.toString());
		thread.start();
	}

	public void stop() {
		close();
		thread = null;
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		Thread currentThread = Thread.currentThread();
		for (;;) {
			// The loop keeps running only while this thread is still the one stored in the field;
			// stop() clears the field, so a thread started before a later start() also exits.
			if (thread == currentThread) {
				Thread.yield();
				ReceivedDatagram msg = receive();
				if (msg == null) {
					break;
				}
				// The field is read once, so a concurrent setListener(null) cannot slip in between
				// the null check and the call.
				ResponseListener current = listener;
				if (current != null) {
					current.onResponse(msg);
				}
			} else {
				break;
			}
		}
	}

	public interface ResponseListener {
		public void onResponse(ReceivedDatagram msg);
	}

}
