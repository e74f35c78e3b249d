package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument. AudioCacheService sets context in onCreate; until
 * then every check answers false.
 */
final class NetworkState {

    static Context context;

    static boolean isNetworkAvailable() {
        return isConnected(-1);
    }

    static boolean isCellularOn() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    static boolean isWifiOn() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /** True when the active network is connected and, unless type is -1, of that type. */
    private static boolean isConnected(int type) {
        NetworkInfo info = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && (type == -1 || info.getType() == type);
    }
}
