package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.mirror.MirrorHeartbeat;

/**
 * Runs the mirror heartbeat while a TV is attached: started when the control socket is attached,
 * stopped when it is dropped.
 */
public class HeartBeatServer extends Service {
	private MirrorHeartbeat heartbeat;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once while the service lives, so repeated starts don't add a second
		// heartbeat.
		heartbeat = new MirrorHeartbeat(this, (ContextApp) getApplication());
		heartbeat.start();
		// start() comes before the thread runs it; onDestroy's stop() ends it.
		new Thread(heartbeat, "heartbeat").start();
	}

	@Override
	public void onDestroy() {
		heartbeat.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
