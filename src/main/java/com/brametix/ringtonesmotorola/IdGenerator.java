package com.brametix.ringtonesmotorola;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first id is 1; the atomic step gives each caller its own id.
        return lastId.incrementAndGet();
    }
}
