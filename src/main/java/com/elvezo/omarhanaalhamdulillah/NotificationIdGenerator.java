package com.elvezo.omarhanaalhamdulillah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, for notifications and PendingIntent
 * request codes.
 */
public class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
