package com.quavebex.gusazmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether the network can be used. The callers hold no
 * Context, so the manager is taken from the application of the process (ActivityThread).
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when the active network is connected, or when the manager cannot be reached.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = null;
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            // No application to ask
        }
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed whenever the network is available.
     */
    static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
