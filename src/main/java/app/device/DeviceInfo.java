package app.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

/**
 * The connected TV as saved by the last successful connect, and this phone's Wi-Fi address.
 */
public class DeviceInfo {

    public static String getDeviceIp(Context context) {
        // Empty until a connect has saved an address.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("device_ip", "");
    }

    public static int getDevicePort(Context context) {
        // 2012 until a connect saves a port.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_port", 2012);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Empty when there is no Wi-Fi service or no address is reported.
        String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }
}
