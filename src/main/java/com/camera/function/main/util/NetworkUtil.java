package com.camera.function.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers of the update check.
 */
public class NetworkUtil {

    /**
     * Chooses the test update endpoint over the production one; settable so both stay reachable.
     */
    public static boolean useTestServer = false;

    /**
     * True when the device has a connected network, as the ConnectivityManager reports it.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network instead of throwing on the call
        // below.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null. A network that is only connecting counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
