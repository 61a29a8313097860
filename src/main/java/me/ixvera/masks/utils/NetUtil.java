/*
 * Asks the system connectivity service, through the application-wide context, whether the device
 * has an active and connected network.
 */
package me.ixvera.masks.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.ixvera.masks.BaseApplication;

public class NetUtil {

    /** 是否有已连接的网络 */
    public static boolean networkCheck() {
        // Before the application context is set, reports no network.
        if (BaseApplication.context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseApplication.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null active network is read as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
