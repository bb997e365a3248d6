package app.device;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * This phone's address on the Wi-Fi, as dotted text.
 */
public class NetworkInfoUtils {

    public static String getIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        // The int holds the address low byte first, so 0x0101A8C0 gives 192.168.1.1. With no Wi-Fi
        // service it reads 0.0.0.0.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
