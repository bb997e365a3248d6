/*
 * Application-wide holder for the connection to the device: the control socket, its server address
 * and port, the device value and speaker settings, which activities reach through getApplication.
 * Attaching a control socket closes the previous one and saves the address and port to the
 * settings preferences. It also starts or stops the heartbeat service and the connection manager
 * to match.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import base.BaseApp;
import connection.ConnectionManager;

import java.io.File;
import java.net.Socket;

public class ContextApp extends BaseApp {
	/**
	 * Static copy of the last attached server address, readable without the application instance.
	 */
	public static String lastServerIp;
	/**
	 * 8888 until setListenPort changes it.
	 */
	private int listenPort = 8888;

	private Socket controlSocket;

	private Socket speakerSocket;
	private int speakerPort;
	private File cacheFile;
	private int serverPort;
	private String serverIp;
	/**
	 * Empty until attachControlSocketWithIp sets it; AutoConnectWifiActivity compares SSIDs and
	 * discovery replies against it.
	 */
	private String deviceIp = "";
	private String deviceName;

	private void saveServerIp(String serverIp) {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		pref.edit().putString("server_ip", serverIp).commit();
	}

	private void saveServerPort(int serverPort) {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		pref.edit().putInt("server_port", serverPort).commit();
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public File getCacheFile() {
		return cacheFile;
	}

	public Socket getSpeakerSocket() {
		return speakerSocket;
	}

	public int getListenPort() {
		return listenPort;
	}

	public String getServerIp() {
		return serverIp;
	}

	public Socket getControlSocket() {
		return controlSocket;
	}

	public int getSpeakerPort() {
		return speakerPort;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}

	public void setSpeakerSocket(Socket speakerSocket) {
		this.speakerSocket = speakerSocket;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	/**
	 * Closes the previous socket's streams, then the socket, so one control socket stays open. A
	 * null socket detaches: the manager disconnects and the heartbeat service stops. needUpdate is
	 * unboxed, so it must not be null when a socket is given.
	 */
	public void attachControlSocket(Socket socket, String serverIp,
			int serverPort, Boolean needUpdate) {
		if (controlSocket != null && !controlSocket.isClosed()) {
			try {
				controlSocket.getInputStream().close();
				controlSocket.getOutputStream().close();
				controlSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		controlSocket = socket;
		this.serverIp = serverIp;
		ContextApp.lastServerIp = serverIp;
		this.serverPort = serverPort;
		saveServerIp(serverIp);
		saveServerPort(serverPort);
		if (socket != null) {
			try {
				// Each read on the control socket times out after 500 ms; if a setting fails, the
				// failure is only logged and attaching goes on.
				controlSocket.setTcpNoDelay(true);
				controlSocket.setTrafficClass(0x14);
				controlSocket.setSoTimeout(500);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (socket != null) {
			startService(new Intent(getApplicationContext(), HeartBeatServer.class));
			if (needUpdate) {
				ConnectionManager.getInstance(this).connect(serverIp);

			}
		} else {
			ConnectionManager.getInstance(this).disconnect();
			stopService(new Intent(getApplicationContext(),HeartBeatServer.class));
		}

	}

	public void attachControlSocketWithIp(Socket socket, String serverIp,
			String deviceIp, int serverPort, Boolean needUpdate) {
		// Set before attaching, so the device value is already in place when the services start.
		this.deviceIp = deviceIp;
		attachControlSocket(socket, serverIp, serverPort, needUpdate);
	}

	public void setSpeakerPort(int speakerPort) {
		this.speakerPort = speakerPort;
	}

	public void disconnectServices() {
		ConnectionManager.getInstance(this).disconnect();
	}
}
