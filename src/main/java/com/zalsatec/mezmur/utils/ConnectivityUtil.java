/*
 * Checks whether there is a network link, when asked, through the system ConnectivityManager.
 */
package com.zalsatec.mezmur.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityUtil {
    private Context mContext;

    public ConnectivityUtil(Context context) {
        mContext = context;
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, as in airplane mode, the info is null and the answer is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
