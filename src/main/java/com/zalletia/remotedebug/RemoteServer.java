/*
 * Sends a crash report, built from five string extras of the incoming intent, through
 * CrashReporter. IntentService runs onHandleIntent on a worker thread. The report is skipped when
 * no network is connected, and otherwise it is tried until it succeeds or three attempts are made.
 */
package com.zalletia.remotedebug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import crashreport.CrashReporter;

public class RemoteServer extends IntentService {

	public RemoteServer() {
		super("Acme RemoteDebugServer");
	}

	private boolean isNetworkConnected() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connManager.getActiveNetworkInfo();
		return (net != null && net.isConnected());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!isNetworkConnected())
			return;

		String apkName = intent.getStringExtra("apk_name");
		String versionCode = intent.getStringExtra("version_code");
		String mainPackage = intent.getStringExtra("main_package");
		String deviceMsg = intent.getStringExtra("device_msg");
		String stackTrace = intent.getStringExtra("stack_trace");
		boolean success;
		int times = 0;
		// retry the report up to three times
		do {
			success = CrashReporter.report(apkName, versionCode, mainPackage, deviceMsg, stackTrace);
			// For example, a failure followed by a success leaves times at 2 and stops the loop,
			// while three failures stop it at 3.
			times++;
		} while (!success && (times < 3));
	}
}
