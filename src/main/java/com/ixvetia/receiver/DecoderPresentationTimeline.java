/*
 * Maps each 90 kHz RTP timestamp to a microsecond decoder timestamp. Each media generation starts
 * one microsecond after the last value returned, or at zero on the first call. It then advances by
 * the unsigned 32-bit RTP distance from that generation's first timestamp. Results are forced
 * above the previous one and clamp at Long.MAX_VALUE.
 */
package com.ixvetia.receiver;

/**
 * Converts 90 kHz RTP timestamps to strictly increasing decoder input
 * timestamps. Input from an older media generation is rejected.
 */
final class DecoderPresentationTimeline {
    private static final long MICROS_PER_SECOND = 1_000_000L;
    private static final long RTP_CLOCK_HZ = 90_000L;
    private static final long UNSET_GENERATION = Long.MIN_VALUE;

    private long activeGeneration = UNSET_GENERATION;
    private long generationFirstRtpTimestamp;
    private long generationPresentationEpochUs;
    private long lastQueuedPresentationTimeUs = -1L;

    long nextPresentationTimeUs(long generation, long rtpTimestamp) {
        // An older generation throws before any state changes, while the first call or any newer
        // generation rebases below.
        if (activeGeneration != UNSET_GENERATION && generation < activeGeneration) {
            throw new IllegalArgumentException(
                    "stale media generation cannot queue decoder input");
        }
        if (generation != activeGeneration) {
            activeGeneration = generation;
            generationFirstRtpTimestamp = unsignedRtpTimestamp(rtpTimestamp);
            // For example, if the last value was 5000, a new generation's first frame has delta 0
            // and gets 5001.
            generationPresentationEpochUs = lastQueuedPresentationTimeUs >= 0L
                    ? safeIncrement(lastQueuedPresentationTimeUs)
                    : 0L;
        }

        // The subtraction binds before the mask, so the distance wraps modulo 2^32. A first
        // timestamp of 0xFFFFFFF0 followed by 0x10 gives 32 ticks, which is 355 µs.
        long rtpDelta = unsignedRtpTimestamp(rtpTimestamp)
                - generationFirstRtpTimestamp & 0xffff_ffffL;
        long candidate = safeAdd(generationPresentationEpochUs,
                rtpDelta * MICROS_PER_SECOND / RTP_CLOCK_HZ);
        // A repeated or earlier RTP timestamp still gets a strictly larger value; two frames that
        // both map to 1000 µs yield 1000 and then 1001.
        if (candidate <= lastQueuedPresentationTimeUs) {
            candidate = safeIncrement(lastQueuedPresentationTimeUs);
        }
        lastQueuedPresentationTimeUs = candidate;
        return candidate;
    }

    long lastQueuedPresentationTimeUs() {
        return lastQueuedPresentationTimeUs;
    }

    private static long safeAdd(long value, long delta) {
        return delta > 0L && value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
    }

    private static long safeIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    private static long unsignedRtpTimestamp(long rtpTimestamp) {
        return rtpTimestamp & 0xffff_ffffL;
    }
}
