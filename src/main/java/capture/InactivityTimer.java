package capture;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen after five minutes with no scan, so the camera isn't left running.
 */
public class InactivityTimer {
	/**
	 * 5 × 60 × 1000 = 300,000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;
	private boolean running;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	/**
	 * Restarts the countdown; while paused it only cancels it.
	 */
	public void onActivity() {
		handler.removeCallbacks(finisher);
		if (running) {
			handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
		}
	}

	public void onResume() {
		running = true;
		onActivity();
	}

	/**
	 * A paused screen never closes on its own. onResume starts a full five minutes again.
	 */
	public void onPause() {
		running = false;
		handler.removeCallbacks(finisher);
	}

	public void shutdown() {
		onPause();
	}
}
