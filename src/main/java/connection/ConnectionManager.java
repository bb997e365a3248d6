package connection;

import android.content.Context;

import app.util.Logger;

/**
 * Keeps which TV the app's control socket is attached to.
 */
public class ConnectionManager {
	private static ConnectionManager instance;
	/**
	 * The address last passed to connect, or null after disconnect. The context given to
	 * getInstance is neither used nor kept.
	 */
	private String serverIp;

	private ConnectionManager() {
	}

	public static synchronized ConnectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void connect(String ip) {
		serverIp = ip;
		Logger.info("ConnectionManager, connected to " + ip);
	}

	public synchronized void disconnect() {
		Logger.info("ConnectionManager, disconnected from " + serverIp);
		serverIp = null;
	}
}
