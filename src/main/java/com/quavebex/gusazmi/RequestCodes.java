package com.quavebex.gusazmi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fresh request code for each PendingIntent, so no two share extras.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
