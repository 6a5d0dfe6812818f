/*
 * Reports whether the device has an active network that is connected or connecting, using
 * ConnectivityManager; a missing service or no active network both give false.
 */
package com.gallarel.vpn.Connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {

    public static boolean isConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if(cm!=null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        }
        return connected;
    }


}
