package state;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;

import java.net.Socket;

/**
 * The connection gate and the session's exit hook. checkConnection runs its callback only while the
 * control socket is attached to the given TV, and then first asks the screen that held the TV's
 * session until now to exit; otherwise it tells the user and offers the device finder.
 */
public class AppState {

	public interface Callback {
		void onReady();
	}

	public interface ExitListener {
		void onExit();
	}

	private static final AppState session = new AppState(null);
	private static AppState current;
	private static ExitListener exitListener;

	private final Context context;
	private AlertDialog dialog;

	public AppState(Context context) {
		this.context = context;
	}

	public static AppState getInstance() {
		return session;
	}

	/** The gate that ran last, whose dialog may still be showing. */
	public static AppState getCurrent() {
		return current;
	}

	public void checkConnection(String ip, Callback callback) {
		// Set even when the check passes, so the gate that ran last is always the current one.
		current = this;
		ContextApp app = (ContextApp) context.getApplicationContext();
		Socket socket = app.getControlSocket();
		// A null ip, another TV's ip, or a socket that never connected or is closed all lead to
		// the dialog.
		if (ip != null && ip.equals(app.getServerIp()) && socket != null && socket.isConnected()
				&& !socket.isClosed()) {
			// Cleared before onExit runs, so the old screen is told once and a listener set during
			// onReady is not wiped.
			ExitListener previous = exitListener;
			exitListener = null;
			if (previous != null) {
				previous.onExit();
			}
			callback.onReady();
			return;
		}
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.tips)
				.setMessage(R.string.not_connected)
				.setPositiveButton(R.string.search_device, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Intent intent = new Intent(context, FindDeviceActivity.class);
						intent.setAction("com.zalletia.IP_VIEW");
						intent.putExtra("isResancontrol", true);
						// Only an Activity can get the result back; any other context needs a new
						// task to start a screen.
						if (context instanceof Activity) {
							((Activity) context).startActivityForResult(intent, 10);
						} else {
							context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// A later gate may have become current since; its record stays.
		if (current == this) {
			current = null;
		}
	}

	/** A player screen that holds the TV's session asks to be told when another one takes it. */
	public void setExitListener(ExitListener listener) {
		// One listener for the whole app: setting another replaces it without telling the first.
		exitListener = listener;
	}

	/** The screen that held the session has finished. */
	public void release() {
		exitListener = null;
	}
}
