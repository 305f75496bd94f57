/*
 * next() returns the start value plus one, then counts up by one each call; the AtomicInteger
 * keeps codes distinct across threads.
 */
package net.VeldaRix.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. The first code comes from the clock, so codes handed
 * out after a restart of the process do not meet PendingIntents that an earlier run left behind.
 */
public final class RequestCodeGenerator {

    /**
     * Masking to the low 30 bits keeps the start between 0 and 0x3fffffff, which leaves over a
     * billion codes before the int overflows.
     */
    private static final AtomicInteger last =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
