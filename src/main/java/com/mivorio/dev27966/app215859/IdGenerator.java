package com.mivorio.dev27966.app215859;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
class IdGenerator {
    // Starts well above the screens' own request codes (1-3, 50).
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    static int next() {
        return lastId.incrementAndGet();
    }
}
