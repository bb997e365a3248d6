package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Asks its screen to close when the Wi-Fi goes down or is switched off: the TV is out of reach
 * then. The state that holds when it is registered is not news.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final ActivityCallback callback;

    public WifiStateReceiver(ActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered at registration reports the state as it is, not a change.
        if (isInitialStickyBroadcast()) {
            return;
        }
        boolean lost = false;
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only DISCONNECTED counts; connecting and disconnecting states do not.
            lost = info != null && info.getState() == NetworkInfo.State.DISCONNECTED;
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // Both states count, so one switch-off can ask twice.
            lost = state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED;
        }
        if (lost) {
            callback.onFinishRequested();
        }
    }
}
