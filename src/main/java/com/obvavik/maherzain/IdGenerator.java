package com.obvavik.maherzain;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out fresh ids, e.g. request codes for pending intents.
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
