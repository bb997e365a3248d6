/*
 * Lets the user pick a Wi-Fi access point, or ask the device over the control socket to open its
 * own access point, then joins that network and finds the device on it by UDP broadcast. List rows
 * come from the latest scan results, filtered and sorted by signal strength. Tapping a row
 * connects straight away, reuses a password stored under the BSSID, or prompts for one.
 * ConnectTask runs the device command, the phone-side join, the wait for the link and then
 * discoverDevice on a background thread, sharing selectedResult, selectedPassword and
 * stopConnecting with the UI thread. The activity ends with RESULT_OK and the device's address,
 * RESULT_FIRST_USER when no device answered, or RESULT_CANCELED on back.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.benq.remote.R;

import wifi.WifiConfigHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AutoConnectWifiActivity extends Activity {
	private WifiManager wifiMng;
	private SimpleAdapter adapter;
	/**
	 * Scratch row map; refreshAccessPoints assigns a new map for each row, so the rows already in
	 * list are not shared with each other.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Rows backing the adapter, one map per scan result, keyed by the adapter's column names plus
	 * "level" and "capabilites", which getView reads.
	 */
	private ArrayList<HashMap<String, ?>> list = new ArrayList<HashMap<String, ?>>();
	private ListView accessPointList;

	private List<ScanResult> wifiList;
	private ImageButton backButton;
	private LinearLayout backllLayout;

	/**
	 * Colon-separated SSID fragments read from the raw update resource; when the current SSID
	 * contains any of them, the open-AP button is hidden.
	 */
	private String hiddenWifi;

	/**
	 * When true, ConnectTask sends 1 as the force-connect flag of the ControlWifi command,
	 * otherwise 0.
	 */
	public boolean autoForceConnect = false;
	/**
	 * Set by connectTo and read by ConnectTask on its worker thread; the open-AP scan may replace
	 * it with the network whose SSID matches the device value.
	 */
	private ScanResult selectedResult;
	private String selectedPassword = "";
	private boolean isConnecting = false;
	/**
	 * Set by onDestroy so that the scan loop, the connection wait and the discovery receive loop
	 * of a running ConnectTask stop; volatile so the worker thread sees the write.
	 */
	private volatile boolean stopConnecting = false;

	private Handler handler = new Handler();

	/**
	 * Drawable state that switches the lock icon to its encrypted look; the empty set restores the
	 * default look.
	 */
	private static final int STATE_ENCRYPTED_SET[] = { R.attr.state_encrypted };
	private static final int EMPTY_STATE_SET[] = {};

	private String strConnected2;
	private String strConnected3;
	private String strStatus;
	private String strWifiConnected;
	private String strNotConnected;
	private String strNotConnected2, strNotConnected3;
	private String strPleaseWait, strPleaseWaitWiFi;
	private String strPleaseEnableWifi;
	private TextView openapbtn;
	ContextApp app;

	/**
	 * commit writes synchronously. Callers use a BSSID as the key to remember a password, and pass
	 * a null value to clear that entry.
	 */
	private void saveStringPref(String key, String value) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * Writes value most significant byte first, so 0x01020304 at offset 0 yields the bytes 1, 2,
	 * 3, 4.
	 */
	private static void writeIntBigEndian(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) ((value >> 24) & 0xff);
		buffer[offset + 1] = (byte) ((value >> 16) & 0xff);
		buffer[offset + 2] = (byte) ((value >> 8) & 0xff);
		buffer[offset + 3] = (byte) ((value) & 0xff);
	}

	/**
	 * Builds a 50-byte request: five big-endian ints at offsets 0 to 16, the fourth holding the
	 * request string's length (13), then the string itself from offset 20, leaving bytes 33 to 49
	 * zero. The packet goes to the discovery port of broadAddr.
	 */
	private void sendDiscovery(DatagramSocket ds, InetAddress broadAddr)
			throws IOException {
		byte request[] = "FindECloudBox".getBytes();
		byte[] bytes = new byte[50];
		writeIntBigEndian(bytes, 0, 0);
		writeIntBigEndian(bytes, 4, 0);
		writeIntBigEndian(bytes, 8, 0);
		writeIntBigEndian(bytes, 12, request.length);
		writeIntBigEndian(bytes, 16, 0);
		System.arraycopy(request, 0, bytes, 20, request.length);
		DatagramPacket dp = new DatagramPacket(bytes, bytes.length, broadAddr,
				FindDeviceActivity.DISCOVERY_PORT);
		ds.send(dp);
	}

	/**
	 * Broadcasts a discovery request and waits for the box whose name matches
	 * the current device to answer; on success the activity finishes with its
	 * address and ports.
	 */
	private boolean discoverDevice() {
		DatagramSocket ds = null;
		boolean connected = false;
		int bindCount = 0;
		// Binds with address reuse to the discovery port. Each failure waits 500 ms, and the
		// seventh failure in a row returns false, because bindCount only passes 5 then.
		do {
			try {
				ds = new DatagramSocket(null);
				ds.setReuseAddress(true);
				ds.bind(new InetSocketAddress(FindDeviceActivity.DISCOVERY_PORT));
				connected = true;
			} catch (SocketException e) {
				try {
					Thread.sleep(500);
					if (bindCount > 5) {
						return false;
					}
					bindCount++;
				} catch (Exception e1) {
				}
			}
		} while (connected == false);
		InetAddress broadAddr;
		try {
			// The target comes from the discovery_address preference and defaults to the limited
			// broadcast address; any failure here, such as an unknown host, closes the socket and
			// reports no device.
			broadAddr = InetAddress.getByName(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("discovery_address", "255.255.255.255"));
			sendDiscovery(ds, broadAddr);
			ds.setBroadcast(true);
			// The 500 ms timeout makes each receive return, so stopConnecting and the resend
			// counter are checked regularly.
			ds.setSoTimeout(500);
		} catch (Exception e) {
			ds.close();
			return false;
		}

		// Counts timeouts. Each of the first 51 resends the request; the 52nd, reached when
		// totalTime is 51, ends the search after about 26 s with no matching reply.
		int totalTime = 0;
		while (true) {
			if (stopConnecting) {
				break;
			}
			byte[] rcvBuf = new byte[1024];
			DatagramPacket dp = new DatagramPacket(rcvBuf, rcvBuf.length);

			try {
				ds.receive(dp);
				String reply = new String(dp.getData(), 0, dp.getLength());
				// A reply has the form ECloudBox:name:port:speakerPort, e.g.
				// ECloudBox:box1:9000:9001. It is accepted only if its second field equals
				// getDeviceIp ignoring case; a non-numeric port skips that reply and keeps
				// listening.
				if (reply.startsWith("ECloudBox")) {
					String serverAddr = dp.getAddress().getHostAddress();
					String[] fields = reply.split(":");
					if (fields.length >= 4
							&& app.getDeviceIp().equalsIgnoreCase(fields[1])) {
						Integer devicePort;
						int speakerPort;
						try {
							devicePort = Integer.valueOf(fields[2]);
							speakerPort = Integer.parseInt(fields[3]);
						} catch (NumberFormatException e) {
							continue;
						}
						ds.disconnect();
						ds.close();
						// The address sent back is the one the packet came from, not a field of
						// the reply text.
						Intent intent = new Intent(AutoConnectWifiActivity.this,
								MainActivity.class);
						intent.putExtra("deviceIp", serverAddr);
						intent.putExtra("devicePort", devicePort);
						intent.putExtra("deviceName", fields[1]);
						intent.putExtra("speakerPort",
								speakerPort);
						setResult(Activity.RESULT_OK, intent);
						finish();
						return true;
					}
				}

			} catch (SocketTimeoutException e) {
				if (totalTime <= 50) {
					try {
						sendDiscovery(ds, broadAddr);
					} catch (Exception e1) {
					}
					totalTime++;
				} else {
					ds.disconnect();
					ds.close();
					break;
				}
			} catch (IOException e) {
			}
		}
		// A search that was stopped frees its port as well.
		ds.close();
		return false;
	}

	/**
	 * Removes any saved system configuration that matches the scan result and its security type,
	 * so the following connectToNewNetwork starts from a new entry with the current password.
	 */
	private void forgetNetwork(ScanResult selected) {
        @SuppressWarnings("deprecation")
        String selectedSecurity = WifiConfigHelper.security.getScanResultSecurity(selected);
        WifiConfiguration existing = WifiConfigHelper.getWifiConfiguration(wifiMng, selected, selectedSecurity);
        if (existing != null) {
            wifiMng.removeNetwork(existing.networkId);
            wifiMng.saveConfiguration();
        }
    }
	
	
	/**
	 * Callers pass a BSSID; null means no password is remembered for it.
	 */
	private String getSavedPassword(String ssid) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		return pref.getString(ssid, null);
	}

	/**
	 * Writes the OpenWifiAP command, then a line holding 1 and an empty line ending it. Does
	 * nothing without a control socket, and write errors are dropped; ConnectTask calls it from
	 * its worker thread.
	 */
	void sendOpenAp() {
		Socket socket = app.getControlSocket();
		if (socket != null) {
			try {
				String cmd = "OpenWifiAP\r\n" + "1" + "\r\n" + "\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();

			} catch (IOException e) {
			}
		}

	}

	/**
	 * Sends CRLF-separated fields ending with an empty line, e.g. ControlWifi, the BSSID, the
	 * second value, the SSID, 1, 0. Skipped without a control socket, and write errors are
	 * dropped.
	 */
	void sendWifiControl(String bssid, String security, String ssid,
			int encrypted, int forceConnect) {
		Socket socket = app.getControlSocket();
		if (socket != null) {
			try {
				String cmd = "ControlWifi" + "\r\n" + bssid + "\r\n"
						+ security + "\r\n" + ssid + "\r\n" + encrypted + "\r\n"
						+ forceConnect + "\r\n" + "\r\n";
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
			}
		}

	}

	void refreshIfWifiEnabled() {
		if (wifiMng.isWifiEnabled()) {
			refreshAccessPoints();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Loads the network list and UI strings, wires the back and open-AP controls, shows the
	 * current link, builds the list adapter and fills it from the last scan if Wi-Fi is on.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_connect_wifi);
		app = (ContextApp) getApplication();

		try {
			InputStream inStream = getResources().openRawResource(
					R.raw.update);
			String content = StreamReader.create(inStream).readAll();
			hiddenWifi = content;
			inStream.close();
		} catch (Exception e) {
		}
		strConnected2 = getResources().getString(R.string.statusconnected2);
		strConnected3 = getResources().getString(R.string.statusconnected3);
		strStatus = getResources().getString(R.string.status);
		strWifiConnected = getResources().getString(R.string.wificonnected);
		strNotConnected = getResources().getString(R.string.wifidisconnected);
		strNotConnected2 = getResources().getString(R.string.wifidisconnected2);
		strNotConnected3 = getResources().getString(R.string.wifidisconnected3);
		strPleaseWaitWiFi = getResources().getString(R.string.pleasewaitwifi);
		strPleaseWait = getResources().getString(R.string.pleasewait);
		strPleaseEnableWifi = getResources().getString(R.string.pleaseenablewifi);
		strConnectTo = getResources().getString(R.string.connectto);
		strConnect = getResources().getString(R.string.connect);
		strPassword = getResources().getString(R.string.enterpassword);
		strCancel = getResources().getString(R.string.cancel);
		strSignal = getResources().getString(R.string.signalstrength);
		strConnecting = getResources().getString(R.string.connecting);
		strAlreadyConfigured = getResources().getString(R.string.alreadyconfigured);
		strDelete = getResources().getString(R.string.delete);

		backButton = (ImageButton) findViewById(R.id.wifi_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		backllLayout = (LinearLayout) findViewById(R.id.ll_wifiback);
		backllLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AutoConnectWifiActivity.this.finish();
			}
		});
		openapbtn = (TextView) findViewById(R.id.open_ap);
		openapbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Open-AP mode: asks the device to start its access point, then scans for a
				// network named after the device value before connecting.
				new ConnectTask(true).execute();
			}
		});

		app = (ContextApp) this.getApplication();
		wifiMng = (WifiManager) getSystemService(WIFI_SERVICE);

		WifiInfo wifiInfo = wifiMng.getConnectionInfo();
		// A non-null BSSID means the phone is associated, so the status line shows the SSID and
		// link speed.
		if (wifiInfo.getBSSID() != null) {
			TextView status;
			status = (TextView) findViewById(R.id.status);
			StringBuffer wifiStatus = new StringBuffer();
			wifiStatus.append(strWifiConnected + " " + wifiInfo.getSSID()
					+ strConnected3 + " " + wifiInfo.getLinkSpeed() + "MBps");
			status.setText(wifiStatus);
			// Hide the open-AP button when already on one of the listed networks
			String[] hiddenWifiName = hiddenWifi.split(":");
			for (String wifi : hiddenWifiName) {
				if (wifiInfo.getSSID().contains(wifi)) {
					openapbtn.setVisibility(View.GONE);
				}

			}

		}
		accessPointList = (ListView) findViewById(R.id.accesspointslist);
		accessPointList.setTextFilterEnabled(true);

		adapter = new SimpleAdapter(this, list, R.layout.listitem, new String[] {
				"Id", "Name", "BSSID", "Signal", "Type", "Button" }, new int[] {
				R.id.apID, R.id.name, R.id.bssid, R.id.signal, R.id.wifitype }) {
			// Row views are recycled. Each call resets the icons from the row's level and
			// capabilities and installs a click listener bound to this position before
			// SimpleAdapter binds the columns.
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.listitem, null);
				}

				ImageView imageview1 = (ImageView) v
						.findViewById(R.id.connect);
				ImageView lock = (ImageView) v.findViewById(R.id.lock);

				int signal = Integer.parseInt(list.get(position).get("level")
						.toString());
				String capabilities = list.get(position).get("capabilites")
						.toString();
				// Encryption is read from the capability string: any WEP or WPA marker, WPA2
				// included, gives the lock its encrypted state.
				boolean encrypted = (capabilities.contains("WEP") || capabilities
						.contains("WPA"));

				// signalLevel maps dBm to a bucket from 0 to 3, used as the image level.
				imageview1.setImageLevel(signalLevel(signal));
				imageview1.setImageResource(R.drawable.wifi_signal_open);
				lock.setImageResource(R.drawable.wifi_signal);
				lock.setImageState(encrypted ? STATE_ENCRYPTED_SET
						: EMPTY_STATE_SET, true);

				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The BSSID identifies the row, and the last scan result with that BSSID
						// is used; the tap does nothing if wifiList no longer holds it.
						final String strBssid = list.get(position).get("BSSID")
								.toString();
						String selectedPassword = getSavedPassword(strBssid);
						ScanResult selectedResult = null;
						for (ScanResult sr : wifiList) {
							if (sr.BSSID.equals(strBssid)) {
								selectedResult = sr;
							}
						}

						if (selectedResult == null) {
							return;
						}

						// Rows typed with the open icon connect without a password; otherwise a
						// remembered password leads to the confirm dialog, and no password leads
						// to a prompt.
						if (list.get(position).get("Type")
								.equals(R.drawable.wifi_open)) {
							connectTo(selectedResult, null);
						} else {
							if (selectedPassword != null) {
								confirmConnect(selectedResult, selectedPassword);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										AutoConnectWifiActivity.this);
								builder.setTitle(list.get(position).get("Name")
										.toString());
								builder.setMessage(strPassword);
								final EditText input = new EditText(
										AutoConnectWifiActivity.this);
								input.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_PASSWORD);
								builder.setView(input);
								// Copied to a final local so the dialog's listener can capture it.
								final ScanResult selected = selectedResult;
								builder.setPositiveButton(strConnect,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Editable editText = input
														.getText();
												connectTo(selected,
														editText.toString());
												dialog.dismiss();
											}
										});
								builder.setNegativeButton(strCancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
								builder.show();
							}
						}

					}

				});

				return super.getView(position, v, parent);

			}

		};

		accessPointList.setAdapter(adapter);
		
		// Shows only the results WifiManager already holds; no scan is started here.
		refreshIfWifiEnabled();
	}

	@Override
	protected void onDestroy() {
		// Only signals the loops of a running ConnectTask; the task itself is not cancelled.
		stopConnecting = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
        // Stops the heartbeat service while this screen is in front; ContextApp starts it again
        // when a control socket is attached.
        stopService(new Intent(getApplicationContext(),HeartBeatServer.class));
		super.onResume();
	}

	private String strConnectTo;
	private String strConnect;
	private String strPassword;
	private String strCancel;
	private String strSignal;
	private String strConnecting;
	private String strAlreadyConfigured;
	private String strDelete;

	/**
	 * Offers to reuse a remembered password. Connect starts ConnectTask with it; Delete clears the
	 * stored password for that BSSID without connecting.
	 */
	public void confirmConnect(final ScanResult result, final String password) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strAlreadyConfigured)
				.setTitle(R.string.tips)
				.setCancelable(true)
				.setPositiveButton(strConnect,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								connectTo(result, password);
							}
						});
		builder.setNegativeButton(strDelete,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
					    saveStringPref(result.BSSID, null);
					}

				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores the choice in the fields ConnectTask reads, then starts the task; the password is
	 * null for open rows.
	 */
	public void connectTo(final ScanResult selected, String password) {
		selectedResult = selected;
		selectedPassword = password;

		(new ConnectTask()).execute();
	}

	/**
	 * Runs the whole connect sequence off the UI thread. A successful discovery finishes the
	 * activity with RESULT_OK; otherwise onPostExecute finishes it with RESULT_FIRST_USER.
	 */
	public class ConnectTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressDialog;
		private boolean scanAfter = false;
		private boolean connectionOK = false;

		public ConnectTask() {

		}
		
		/**
		 * Passing true selects open-AP mode, which first asks the device for its access point and
		 * searches for it.
		 */
		public ConnectTask(boolean scan) {
			scanAfter = scan;
		}

		@Override
		protected String doInBackground(String... params) {
			if (scanAfter) {
				sendOpenAp();
				boolean scaned = false;
				long startTime = System.currentTimeMillis();
				// For up to 20 s, starts a scan over and over and checks the latest results for an
				// SSID equal to the device value, ignoring case. If none appears, selectedResult
				// keeps any earlier choice, null when none was made.
				while (System.currentTimeMillis() - startTime < 20000) {
					if (stopConnecting) {
						break;
					}

					wifiMng.startScan();
					scaned = false;
					List<ScanResult> results = wifiMng.getScanResults();
					if (results != null) {
						for (ScanResult result : results) {
							if (result.SSID.equalsIgnoreCase(app.getDeviceIp())) {
								scaned = true;
								selectedResult = result;
								break;
							}

						}
					}
					if (scaned) {
						break;
					}

				}
			}

			if (selectedResult != null) {
				// Number of open networks the system keeps, defaulting to 10, passed to
				// connectToNewNetwork.
				int defaultMaxOpenNetworks = 10;
				int maxOpenNetworks = Settings.Secure.getInt(
						AutoConnectWifiActivity.this.getContentResolver(),
						"wifi_num_open_networks_kept", defaultMaxOpenNetworks);
				boolean openNetwork = WifiConfigHelper.security
						.isOpenNetwork(WifiConfigHelper.security.getScanResultSecurity(selectedResult));

				// The device is told about the network first, with flag 1 for an open network and
				// 0 otherwise. After 500 ms the phone drops any old profile and joins, with no
				// password for an open network.
				sendWifiControl(selectedResult.BSSID, selectedPassword,
						selectedResult.SSID, openNetwork ? 1 : 0,
						autoForceConnect ? 1 : 0);
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				forgetNetwork(selectedResult);
				WifiConfigHelper.connectToNewNetwork(
						AutoConnectWifiActivity.this, wifiMng, selectedResult, openNetwork ? null
						: selectedPassword, maxOpenNetworks);
			}

			// Polls the supplicant state for up to 60 s without pausing. The link counts as up
			// when CONNECTED, or when still obtaining an address but an IP is already set. With no
			// network chosen, this still checks the current link, so discovery can run on a
			// network the phone is already on.
			long startTime = System.currentTimeMillis();
			WifiInfo wifiInfo = null;
			while (System.currentTimeMillis() - startTime < 60000) {
				if (stopConnecting) {
					break;
				}
				
				boolean connected = false;
				wifiInfo = wifiMng.getConnectionInfo();
				if (wifiInfo != null) {
					DetailedState state = WifiInfo
							.getDetailedStateOf(wifiInfo
									.getSupplicantState());
					if (state == DetailedState.CONNECTED
							|| (state == DetailedState.OBTAINING_IPADDR && wifiInfo
									.getIpAddress() != 0)) {
						connected = true;
						if (selectedResult != null) {
							// The password is remembered under the BSSID only once the link is up.
							saveStringPref(selectedResult.BSSID, selectedPassword);
						}
					}
				}

				if (connected) {
					// Discovery runs once, and its result ends the wait.
					connectionOK = discoverDevice();
					break;
				}
			}

			return "";
		}

		@Override
		public void onPostExecute(String result) {
			try {
				progressDialog.dismiss();
				// A false connectionOK covers a timeout, a stop and a failed discovery alike;
				// exceptions, for example from a dialog whose window is gone, are swallowed.
				if (!connectionOK) {
					Toast.makeText(AutoConnectWifiActivity.this.getApplicationContext(), getResources().getString(R.string.nodevices)
							, Toast.LENGTH_LONG).show();
					setResult(Activity.RESULT_FIRST_USER);
					AutoConnectWifiActivity.this.finish();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AutoConnectWifiActivity.this);
			progressDialog.setTitle(strConnecting);
			progressDialog.setMessage(strPleaseWait);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			// Clears the result of an earlier run before this one starts.
			connectionOK = false;
			isConnecting = false;
			try {
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds the rows from the last scan results, skipping the device's own network, the network
	 * the phone is on, and entries without a name, then sorts the rows by signal strength.
	 */
	public void refreshAccessPoints() {
		list.clear();
		map.clear();
		wifiList = wifiMng.getScanResults();
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();

		if (null != wifiList) {
			for (ScanResult sr : wifiList) {
				if (sr.SSID.equalsIgnoreCase(app.getDeviceIp())) {
					continue;
				}

				if (wifiInfo != null && wifiInfo.getBSSID() != null
						&& wifiInfo.getBSSID().equals(sr.BSSID)) {
					continue;
				}
				if (sr.SSID == null
						|| (sr.SSID != null && sr.SSID.length() <= 0)) {
					continue;
				}
				map = new HashMap<String, Object>();
				map.put("Id", sr.BSSID);
				map.put("Name", sr.SSID);
				map.put("BSSID", sr.BSSID);
				map.put("Signal", strSignal + sr.level + "dBm");
				map.put("level", sr.level);
				map.put("capabilites", sr.capabilities);
				// The icon picks the type: WEP is checked before WPA, and anything else counts as
				// open; the click handler compares against the open icon id to skip the password.
				map.put("Type",
						sr.capabilities.contains("WEP") ? R.drawable.wifi_wep
								: (sr.capabilities.contains("WPA") ? R.drawable.wifi_wpa
										: R.drawable.wifi_open));
				map.put("Button", R.drawable.connect);
				list.add(map);
			}
		}

		// Sorts by descending level: compare(-40, -70) returns -30, so the -40 dBm row comes
		// first.
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				int level1 = (Integer) ((HashMap<String, Object>) o1)
						.get("level");
				int level2 = (Integer) ((HashMap<String, Object>) o2)
						.get("level");
				return level2 - level1;
			}
		});

		adapter.notifyDataSetChanged();
	}

	/**
	 * Integer.MAX_VALUE marks an unknown level and gives -1; otherwise WifiManager puts the RSSI
	 * into one of four buckets, e.g. -50 dBm gives the top level 3.
	 */
	int signalLevel(int rssi) {
		if (rssi == Integer.MAX_VALUE) {
			return -1;
		}
		return WifiManager.calculateSignalLevel(rssi, 4);
	}

}
