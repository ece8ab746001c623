/*
 * Thread-safe set of payload path strings that tells a first read apart from a repeat. It can be
 * emptied to start over.
 */
package com.talbemex.dms.payload;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the payloads read since the last clear, so a repeated read is not reported as new.
 */
public class PayloadCache {
    /**
     * Keyed by the path string, so two distinct Payload objects with the same path count as one
     * read.
     */
    private final Set<String> mPayloads = new HashSet<>();

    /**
     * @return true the first time a payload string is seen since the last clearCache().
     */
    public synchronized boolean isNewRead(Payload payload) {
        // Set.add returns false for a path already present, so a second read of the same path
        // gives false until clearCache.
        return mPayloads.add(payload.getPayloadString());
    }

    public synchronized void clearCache() {
        mPayloads.clear();
    }
}
