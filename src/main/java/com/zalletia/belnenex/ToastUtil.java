package com.zalletia.belnenex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread: the toast is posted to the main looper.
 */
public class ToastUtil {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void show(final Context context, final String text) {
		// Posted even from the main thread, so the toast shows after the current message is
		// handled.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The same as show.
	 */
	public static void showToast(Context context, String text) {
		show(context, text);
	}
}
