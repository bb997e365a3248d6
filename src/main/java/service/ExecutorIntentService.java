package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;

/**
 * An IntentService whose intents are handled on the given executor; the service stops itself
 * when the last started intent is done.
 */
public abstract class ExecutorIntentService extends Service {
	private final ExecutorService executor;

	public ExecutorIntentService(ExecutorService executor) {
		this.executor = executor;
	}

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} finally {
					// stopSelf with this startId stops the service only if no later start has
					// arrived, so the last intent to finish stops it. It runs even when handling
					// throws.
					stopSelf(startId);
				}
			}
		});
		// The service is not restarted after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Intents already queued still run, but no new ones are taken.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
