package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.benq.remote.R;

public class UploadActivity extends Activity {

	/** 上传文件 页面 */

	private TextView ipView;

	private Button backButton;

	@Override
	public void finish() {
		super.finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);
		ipView = (TextView) findViewById(R.id.textip);
		backButton = (Button) findViewById(R.id.re_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String ip = getLocalIp();
		String port = getIntent().getStringExtra("port");
		if (!ip.equals("0.0.0.0") && port != null) {
			ipView.setText(getString(R.string.wifi_tip) + "\n\n" + "http://" + ip + ":" + port);
		} else {
			Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
			finish();
		}
		super.onCreate(savedInstanceState);

	}
	private static String ipToString(int ip) {
		// getIpAddress keeps the first octet in the lowest byte, so the bytes are read from low to
		// high: 0x0101A8C0 gives 192.168.1.1.
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}
	/** 获取本地ip信息 远程参数传递使用 */
	public String getLocalIp() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Kept as the result if the lookup throws.
		String ip_str = "0.0.0.0";
		try {
			WifiInfo info = wifi.getConnectionInfo();
			int ip_int = info.getIpAddress();
			ip_str = ipToString(ip_int);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip_str;
	}

}
