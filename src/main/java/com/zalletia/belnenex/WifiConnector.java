/*
 * Joins a Wi-Fi access point chosen by BSSID and name, as an open, WEP or WPA network, and reports
 * when the phone is connected to it. connect builds a WifiConfiguration, adds and enables it,
 * registers connectReceiver for supplicant, Wi-Fi state and connectivity broadcasts, sets the
 * connecting flag and shows the progress dialog. The receiver ends the attempt either when Wi-Fi
 * is connected to the requested BSSID, calling the listener, or when a supplicant error arrives,
 * removing the added network. In both cases it unregisters itself and dismisses the progress
 * dialog.
 */
package com.zalletia.belnenex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenex.benq.remote.R;

import java.util.ArrayList;

/**
 * 封装一些连接Wi-Fi的操作
 *
 */
public class WifiConnector {

	public interface ConnectListener{

		public boolean onConnected();
	}


	private Context context;
	private String password = "";
	private String connectedText;


	/**
	 * Holds the configuration of the current attempt. The receiver compares the connected BSSID
	 * with it and re-adds it, so it has to be set before the receiver is registered.
	 */
	WifiConfiguration config;
	private ProgressDialog progressDialog;
	private boolean connecting;
	private WifiManager wifiManager;
	private String ssid;
	private int networkId;
	private ConnectListener passwordCallback;
	private IntentFilter intentFilter;


	public WifiConnector(Context context, ProgressDialog progressDialog){
		this.context = context;
		this.progressDialog = progressDialog;

		connectedText = context.getResources().getString(R.string.wificonnected);
		connecting = false ;

		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
		
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}


	// Hex strings will be converted to byte arrays before passing them down
	// to wpa_supplicant,
	// raw ASCII strings are passed down as strings with quotes around them.
	// Supported WEP key length in number of hex digits:
	// 40-bit: 10 digits
	// 104-bit: 26 digits
	// 232-bit: 58 digits
	private static boolean isHexString(String s) {
		// An empty string passes, since the loop never runs.
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')
					|| (c >= 'a' && c <= 'f')) {
				continue;
			}
			return false;
		}
		return true;
	}


	private static boolean isValidWepKey(String keyValue) {
		int length = keyValue.length();
		// Only the three WEP lengths in hex digits qualify, so a 10-digit hex key is valid while a
		// 5-character ASCII key is not.
		if ((length != 10 && length != 26 && length != 58)) {
			return false;
		}
		return isHexString(keyValue);
	}
	
	

	public void addAndEnable(WifiConfiguration config){
		if (config != null) {
			// The new id is kept both in the field, for removeNetwork on error, and in config. The
			// second argument of enableNetwork disables the other configured networks.
			networkId = wifiManager.addNetwork(config);
			config.networkId = networkId ;
			wifiManager.enableNetwork(networkId, true);
		}
	}
	
	
	
	private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!intent.getAction()
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

				String strReason = intent.getStringExtra("reason");
				NetworkInfo.State networkState = ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState();
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				
				if (action
						.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					// While Wi-Fi is not connected, a supplicant connection change makes the
					// configuration be added and enabled again.
					if (NetworkInfo.State.CONNECTED != networkState) {
						addAndEnable(config);
					}

				}

				// Keep the progress shown until the requested access point is connected
				if (NetworkInfo.State.CONNECTED != networkState || !connecting
						|| wifiInfo.getBSSID() == null
						|| !wifiInfo.getBSSID().equals(config.BSSID)) {
					return;
				}
				if (wifiInfo.getSSID() != null) {
					Toast.makeText(
							WifiConnector.this.context,
							connectedText + wifiInfo.getSSID(),
							Toast.LENGTH_SHORT).show();
				}
				
				// Unregistering and clearing connecting end the attempt. The listener's return
				// value is not used.
				WifiConnector.this.context.unregisterReceiver(connectReceiver);
				connecting = false;
				
				if(passwordCallback != null)
					passwordCallback.onConnected();

			} else {
				// Only a supplicant state change that carries supplicantError during an attempt
				// counts as failure. The added network is then removed.
				if (!intent.hasExtra("supplicantError") || !connecting) {
					return;
				}
				Toast.makeText(WifiConnector.this.context, ssid, Toast.LENGTH_SHORT).show();
				wifiManager.removeNetwork(networkId);
				WifiConnector.this.context.unregisterReceiver(connectReceiver);
				connecting = false;
			}
			
			// Reached only after a successful match or a supplicant error, since every other case
			// returns above.
			dismissProgress();
		}
	};


	
	/**
	 * AP为开放政体的时候，不需要输入密码
	 * 连接相关的Wi-Fi AP,实现函数。
	 * @param list 
	 */
	public void connect(ArrayList<String> list, boolean openNetwork, boolean isWep){

		// The list must hold at least three entries: BSSID, password and network name, in that
		// order.
		String bssid = list.get(0);
		password = list.get(1);
		String networkName = list.get(2);
		if(openNetwork){
			
			config = new WifiConfiguration();
			
			// The name is wrapped in double quotes, the form WifiConfiguration.SSID takes for a
			// plain-text name.
			config.SSID = "\"" + networkName + "\"";

			config.BSSID = bssid;
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms
			.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			
			showProgress();
			
			networkId =  wifiManager.addNetwork(config);
			wifiManager.enableNetwork(networkId, true);
			
			context.registerReceiver(connectReceiver, intentFilter);
			connecting = true;
			
		}else {

			config = new WifiConfiguration();
			
			config.SSID = "\"" + networkName + "\"";

			config.BSSID = bssid;
			if (isWep) {
				// A valid hex key is stored bare, and any other key is wrapped in quotes as ASCII
				// text. For example, 0123456789 is stored as is.
				if (isValidWepKey(password)) { // 输入的WEP密码为HEX格式
					Log.d("xxx", "HEX = True!");

					config.wepKeys[0] = password; // hex格式密码直接赋值给wepKeys[0]
				} else {
					// 同时支援ASCII码的password需要加 """
					Log.d("xxx", "HEX = False!");
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				config.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.WEP104);

				config.allowedAuthAlgorithms
				.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms
				.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.priority = 1;

			} else { // WPA or WPA2
				// WPA passphrases must be 8 or more characters. A shorter or null password shows a
				// toast and returns before any network is added or the receiver registered.
				if (password!=null&&password.length() < 8 || password == null) {
					Toast.makeText(context, context.getResources().getString(R.string.wifidisconnected3), Toast.LENGTH_SHORT).show();
					return;
				}
				config.preSharedKey = "\"" + password + "\"";
			}
			addAndEnable(config);
			context.registerReceiver(connectReceiver, intentFilter);
			connecting = true;
			
			showProgress();			
		}
	}
	
	void showProgress(){
		if(progressDialog != null && !progressDialog.isShowing())
			progressDialog.show();
	}

	void dismissProgress(){
		if(progressDialog != null ){
			progressDialog.dismiss();

			Log.e("jdoe", "dissmiss the progress");
		}
	}
	
	
	public void setConnectListener(ConnectListener listener){
		this.passwordCallback = listener;
	}

}
