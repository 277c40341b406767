/*
 * Hands out increasing ints from one shared atomic counter, starting at 1. The count starts again
 * in every new process.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-unique request codes for PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new id on every call; thread-safe. */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
