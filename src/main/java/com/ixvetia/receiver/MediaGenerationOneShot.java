package com.ixvetia.receiver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Claims exactly the authenticated media generation currently accepted by the caller. Starting from
 * an unclaimed state makes generation zero first-startable, while preserving monotonic duplicate and
 * stale-generation rejection afterward.
 */
final class MediaGenerationOneShot {
    private static final long UNCLAIMED = Long.MIN_VALUE;

    private final AtomicLong lastClaimedGeneration = new AtomicLong(UNCLAIMED);

    boolean claim(long authenticatedGeneration, long currentAcceptedGeneration) {
        // Negative generations are refused, so none can equal the UNCLAIMED marker.
        if (authenticatedGeneration < 0
                || authenticatedGeneration != currentAcceptedGeneration) {
            return false;
        }
        for (;;) {
            final long previous = lastClaimedGeneration.get();
            // Only a strictly larger generation wins: after 3 is claimed, 3 and 2 are refused.
            if (previous == authenticatedGeneration || previous > authenticatedGeneration) {
                return false;
            }
            if (lastClaimedGeneration.compareAndSet(previous, authenticatedGeneration)) {
                return true;
            }
        }
    }
}
