/*
 * Reads the Wi-Fi MAC that WifiManager reports for the current connection, which the example sets
 * through a shadow WifiInfo.
 */
package com.lorvomex.macnets;

import android.content.Context;
import android.net.wifi.WifiManager;

public class MacAddressUtils {

    /**
     * @return the device's Wi-Fi MAC address, from the WifiManager's connection info
     */
    public static String getMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
