package com.evriren.bestapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
