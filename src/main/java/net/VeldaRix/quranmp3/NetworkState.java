/*
 * Answers whether the device is online and over which kind of link, asking ConnectivityManager
 * afresh on every call. Until init has run, every query reports offline.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network as the ConnectivityManager reports it. AudioCacheService sets the context
 * in its onCreate, before any caller asks.
 */
public class NetworkState {

    private static Context appContext;

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so a service or activity passed
        // here is not held after it ends.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getConnectedNetwork() {
        if (appContext == null) return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return null;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected, for example one still connecting, counts as
        // none.
        if (info != null && info.isConnected()) return info;
        return null;
    }

    public static boolean isOnline() {
        return getConnectedNetwork() != null;
    }

    public static boolean isWifi() {
        NetworkInfo info = getConnectedNetwork();
        // Connected links of other types, such as ethernet, count as neither Wi-Fi nor cellular.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellular() {
        NetworkInfo info = getConnectedNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
