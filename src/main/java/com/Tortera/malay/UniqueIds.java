/*
 * One counter shared by all threads; incrementAndGet gives each call its own value.
 */
package com.Tortera.malay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Those intents can outlive the process, so the count starts
 * from the clock rather than from 0, and a new run doesn't hand out the codes of an earlier one.
 */
public class UniqueIds {

    /**
     * The cast keeps the clock's low 32 bits, which may be negative; past Integer.MAX_VALUE the
     * count wraps to MIN_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastId.incrementAndGet();
    }
}
