/*
 * Reports whether the active network is available, connected or connected over Wi-Fi; without a
 * connectivity service or an active network, each answer is false.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's view of the active network.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service gives a null network, so the callers below return false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network exists that a connection could be made on.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        // Can be true while isConnected is still false, for example during connection setup.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Requires a live connection, not just a Wi-Fi network that is active.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
