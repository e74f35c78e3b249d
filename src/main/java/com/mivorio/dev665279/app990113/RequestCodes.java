package com.mivorio.dev665279.app990113;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, unique within the process, for PendingIntents.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
