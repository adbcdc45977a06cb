package com.quavebex.gusazmi;

// SKELETON: to be written (issue 5)
final class ConnectivityChecker {
    static boolean isAvailable() { throw new UnsupportedOperationException(); }
    static boolean isDownloadAllowed() { throw new UnsupportedOperationException(); }
}
