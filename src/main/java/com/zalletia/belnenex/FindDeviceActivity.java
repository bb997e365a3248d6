package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.belnenex.zxing.CaptureActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import app.util.PacketWriter;

/**
 * Finds the TV boxes on the Wi-Fi: it broadcasts "FindECloudBox" on UDP 48689 and lists each box
 * that answers "ECloudBox:name:port:speakerPort". A tap returns the box's address and ports; a scanned
 * QR code that names a box's address does the same. The broadcast address is the setting
 * "discovery_address".
 */
public class FindDeviceActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final int DISCOVERY_PORT = 48689;
	private static final int REQUEST_GUIDE = 1;
	private static final int REQUEST_QR = 2;
	private static final int MSG_FOUND = 1;
	private static final int MSG_DONE = 2;
	private static final int ROUNDS = 6;

	private final ArrayList<Intent> devices = new ArrayList<Intent>();
	private ArrayAdapter<String> adapter;
	private TextView statusText;
	private DatagramSocket socket;

	/**
	 * Created on the activity's thread, so messages from the search thread touch the list and
	 * views on the UI thread. A box answers every round, so a repeat from a known address is
	 * dropped.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_FOUND) {
				Intent device = (Intent) msg.obj;
				for (Intent known : devices) {
					if (known.getStringExtra("deviceIp").equals(device.getStringExtra("deviceIp"))) {
						return;
					}
				}
				devices.add(device);
				adapter.add(device.getStringExtra("deviceName"));
				statusText.setText(R.string.choose_device);
			} else if (msg.what == MSG_DONE && msg.obj == socket && devices.isEmpty()) {
				statusText.setText(R.string.nodevices);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_device);
		statusText = (TextView) findViewById(R.id.tv_find_status);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.lv_devices);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.btn_rescan).setOnClickListener(this);
		findViewById(R.id.btn_scan_qr).setOnClickListener(this);
		findViewById(R.id.btn_help).setOnClickListener(this);

		String current = getIntent().getStringExtra("devices_name");
		if (getIntent().getBooleanExtra("isResancontrol", false) && current != null && current.length() > 0) {
			((TextView) findViewById(R.id.tv_current_device)).setText(getString(R.string.current_device, current));
		}
		// The guide comes before the first search until the user asks not to be reminded.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkRemind", false)) {
			startActivityForResult(new Intent(this, WelcomeGuideActivity.class), REQUEST_GUIDE);
		} else {
			startSearch();
		}
	}

	private void startSearch() {
		// Closing the old socket makes its thread's receive throw, which ends that search.
		stopSearch();
		devices.clear();
		adapter.clear();
		statusText.setText(R.string.searching_device);
		final String address = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("discovery_address", "255.255.255.255");
		try {
			// Unbound first, so reuse can be set before binding to the discovery port.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress(DISCOVERY_PORT));
			// Matches the round length in search, so one wait never spans two rounds.
			socket.setSoTimeout(500);
		} catch (Exception e) {
			statusText.setText(R.string.nodevices);
			return;
		}
		final DatagramSocket searchSocket = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				search(searchSocket, address);
				handler.obtainMessage(MSG_DONE, searchSocket).sendToTarget();
			}
		}, "find-device").start();
	}

	/** Sends the request every 500 ms for a few rounds and reports each box that answers. */
	private void search(DatagramSocket socket, String address) {
		// 50 bytes, with the name's length at offset 12 and the name from 20. The rest stays zero.
		// The request has no ':', so if it comes back on this port parseReply drops it.
		byte[] request = new byte[50];
		byte[] name = "FindECloudBox".getBytes();
		PacketWriter.writeInt(request, 12, name.length);
		System.arraycopy(name, 0, request, 20, name.length);
		byte[] buffer = new byte[1024];
		try {
			InetAddress target = InetAddress.getByName(address);
			// At most 6 rounds of 500 ms, about 3 s, ending early once the socket is closed.
			for (int round = 0; round < ROUNDS && !socket.isClosed(); round++) {
				socket.send(new DatagramPacket(request, request.length, target, DISCOVERY_PORT));
				long end = System.currentTimeMillis() + 500;
				// A timeout ends the round early. Steady replies keep it going until the 500 ms
				// are up.
				while (System.currentTimeMillis() < end) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						break;
					}
					// The buffer is reused, so only packet.getLength() bytes belong to this reply.
					Intent device = parseReply(new String(packet.getData(), 0, packet.getLength()),
							packet.getAddress().getHostAddress());
					if (device != null) {
						handler.obtainMessage(MSG_FOUND, device).sendToTarget();
					}
				}
			}
		} catch (Exception e) {
			// The search was stopped, or the network went away.
		}
	}

	/** "ECloudBox:name:port:speakerPort" from the box at ip, or null for anything else. */
	static Intent parseReply(String reply, String ip) {
		// trim drops trailing newlines or NULs. A name with ':' shifts the fields.
		// "ECloudBox:my:tv:2012:25123" gives fields[2] "tv", so null. Fields after the fourth are
		// ignored.
		String[] fields = reply.trim().split(":");
		if (fields.length < 4 || !fields[0].equals("ECloudBox")) {
			return null;
		}
		try {
			// The port is the third field and the name the second.
			return deviceResult(ip, Integer.parseInt(fields[2]), fields[1], Integer.parseInt(fields[3]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Intent deviceResult(String ip, int port, String name, int speakerPort) {
		Intent intent = new Intent();
		intent.putExtra("deviceIp", ip);
		intent.putExtra("devicePort", port);
		intent.putExtra("deviceName", name);
		intent.putExtra("speakerPort", speakerPort);
		return intent;
	}

	private void stopSearch() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// devices and the adapter are filled in the same order, so a list position indexes both.
		setResult(RESULT_OK, devices.get(position));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rescan:
			startSearch();
			break;
		case R.id.btn_scan_qr:
			startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_QR);
			break;
		case R.id.btn_help:
			startActivity(new Intent(this, HelpQuestionActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The guide's result code doesn't matter; the search starts once it closes.
		if (requestCode == REQUEST_GUIDE) {
			startSearch();
		} else if (requestCode == REQUEST_QR && resultCode == RESULT_OK && data != null) {
			// The code names the box's address; the box uses the default ports.
			String address = String.valueOf(data.getStringExtra("result")).trim();
			if (!Patterns.IP_ADDRESS.matcher(address).matches()) {
				ToastUtil.show(this, getString(R.string.qr_not_device));
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes at once, before the activity finishes.
			prefs.edit().putBoolean("come_from_qr", true).commit();
			// The address also serves as the shown name.
			setResult(RESULT_OK, deviceResult(address, 2012, address, 25123));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		stopSearch();
		super.onDestroy();
	}
}
