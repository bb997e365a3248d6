package wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * A scanned Wi-Fi network's security, its saved configuration, and joining it with a password.
 */
public class WifiConfigHelper {
    public static final String OPEN = "OPEN";
    public static final String WEP = "WEP";
    public static final String PSK = "PSK";
    public static final String EAP = "EAP";

    /** Tells the security of scanned and saved networks. */
    public static final Security security = new Security();

    public static class Security {
        public String getScanResultSecurity(ScanResult result) {
            String capabilities = result.capabilities;
            // Substring checks in this order: a WEP tag wins, and PSK beats EAP, so capabilities
            // naming both PSK and EAP count as PSK.
            if (capabilities.contains(WEP)) {
                return WEP;
            } else if (capabilities.contains(PSK)) {
                return PSK;
            } else if (capabilities.contains(EAP)) {
                return EAP;
            }
            return OPEN;
        }

        public boolean isOpenNetwork(String security) {
            return OPEN.equals(security);
        }

        String getWifiConfigurationSecurity(WifiConfiguration config) {
            if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
                return PSK;
            } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                    || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
                return EAP;
            }
            // With no WPA key management, a first WEP key that is set means WEP.
            return config.wepKeys[0] != null ? WEP : OPEN;
        }
    }

    private static String quoted(String text) {
        // Saved configurations hold the SSID in double quotes; a scan result has it bare.
        return "\"" + text + "\"";
    }

    /** The phone's saved configuration for the network, or null. */
    public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager, ScanResult result, String security) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        for (WifiConfiguration config : configs) {
            // Name and security must both match, so a saved network of the same name but other
            // security is not returned.
            if (quoted(result.SSID).equals(config.SSID)
                    && security.equals(WifiConfigHelper.security.getWifiConfigurationSecurity(config))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Saves the network with its password and joins it. Of the saved open networks, the oldest go
     * so that no more than maxOpenKept stay.
     */
    public static boolean connectToNewNetwork(Context context, WifiManager wifiManager, ScanResult result,
            String password, int maxOpenKept) {
        String type = security.getScanResultSecurity(result);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(result.SSID);
        config.BSSID = result.BSSID;
        if (security.isOpenNetwork(type)) {
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            int open = 0;
            // Walks from the list's end counting open networks; each from the maxOpenKept-th on is
            // removed. With maxOpenKept 3 and five saved open ones, two stay and the new one makes
            // three.
            for (int i = configs == null ? 0 : configs.size() - 1; i >= 0; i--) {
                WifiConfiguration saved = configs.get(i);
                if (OPEN.equals(security.getWifiConfigurationSecurity(saved)) && ++open >= maxOpenKept) {
                    wifiManager.removeNetwork(saved.networkId);
                }
            }
        } else if (WEP.equals(type)) {
            config.allowedKeyManagement.set(KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // Ten or 26 hex digits are a raw WEP key and go unquoted; any other password is quoted
            // as text.
            config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? password : quoted(password);
            config.wepTxKeyIndex = 0;
        } else if (PSK.equals(type)) {
            config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
            // Sixty-four hex digits are a raw key; a passphrase goes in quotes.
            config.preSharedKey = password.matches("[0-9A-Fa-f]{64}") ? password : quoted(password);
        } else {
            // An enterprise network needs more than a password.
            return false;
        }
        int id = wifiManager.addNetwork(config);
        // A negative id means the network was not added.
        if (id < 0) {
            return false;
        }
        wifiManager.saveConfiguration();
        // reconnect() is tried only if enabling succeeded.
        return wifiManager.enableNetwork(id, true) && wifiManager.reconnect();
    }
}
