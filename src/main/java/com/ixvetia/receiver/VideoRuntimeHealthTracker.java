/*
 * Counts video pipeline events for the current binding of a media session generation and a decoder
 * lifecycle generation, keeping them in one Accumulator that resetBinding, resetMediaSession and
 * invalidate replace as a whole. Each record method reads the volatile reference once and drops an
 * event whose generations do not fit, so counts from a stale session or decoder never reach the
 * new set. Ingress and queue events need only the media session, while codec input, output and
 * surface events need the exact binding with a positive lifecycle. Counters are AtomicLongs
 * updated by saturating compare-and-set loops, and snapshot copies them out; the fatal fault count
 * survives every reset.
 */
package com.ixvetia.receiver;

import java.util.concurrent.atomic.AtomicLong;

/** Tracks video health counters per media session and decoder lifecycle. */
final class VideoRuntimeHealthTracker {

    /**
     * Starts at session 0 with lifecycle 0, so media-level events for session 0 are counted before
     * any binding is set.
     */
    private volatile Accumulator active = new Accumulator(0L, 0L);
    /**
     * Kept outside Accumulator so that replacing the accumulator never resets it.
     */
    private final AtomicLong fatalDecoderFaults = new AtomicLong();

    void resetBinding(long mediaSessionGeneration, long decoderLifecycleGeneration) {
        Accumulator previous = active;
        Accumulator next = new Accumulator(
            mediaSessionGeneration,
            decoderLifecycleGeneration
        );
        // Ingress counters carry over only when a first positive lifecycle is bound in the same
        // session after a lifecycle 0 accumulator: session 4 lifecycle 0 with 120 datagrams, then
        // resetBinding(4, 1), starts at 120, while resetBinding(5, 1) or rebinding lifecycle 1 to
        // 2 starts at zero.
        if (decoderLifecycleGeneration > 0L
            && previous.decoderLifecycleGeneration == 0L
            && previous.mediaSessionGeneration == mediaSessionGeneration) {
            // Keep ingress counters gathered in the same media session before
            // the first decoder lifecycle was bound.
            next.copyIngressFrom(previous);
        }
        active = next;
    }

    /** Starts fresh counters for a media session, keeping the decoder lifecycle. */
    void resetMediaSession(long mediaSessionGeneration) {
        Accumulator previous = active;
        // Every counter restarts at zero even for an unchanged generation, while the decoder
        // lifecycle, including -1 after invalidate, carries over.
        active = new Accumulator(
            mediaSessionGeneration,
            previous.decoderLifecycleGeneration
        );
    }

    /**
     * Suspends accounting with a negative decoder lifecycle until the next
     * binding is set.
     */
    void invalidate(long mediaSessionGeneration) {
        // A negative lifecycle makes activeForMedia, activeForBinding and recordDecoderDrop reject
        // every event, so snapshot reports zero per-binding counters for this session.
        active = new Accumulator(mediaSessionGeneration, -1L);
    }

    void recordUdpDatagram(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.udpDatagrams);
        }
    }

    void recordAcceptedRtpPacket(long mediaSessionGeneration, boolean reordered) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current == null) {
            return;
        }
        incrementSaturated(current.acceptedRtpPackets);
        if (reordered) {
            incrementSaturated(current.reorderedRtpPackets);
        }
    }

    void recordVideoRtpLoss(long mediaSessionGeneration, long packets) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            addSaturated(current.videoRtpLossPackets, packets);
        }
    }

    void recordMediaNackRequest(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.mediaNackRequests);
        }
    }

    void recordMediaNackWindowRecovery(long mediaSessionGeneration, long packets) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            addSaturated(current.mediaNackWindowRecoveries, packets);
        }
    }

    void recordMediaFecRecovered(long mediaSessionGeneration, long packets) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            addSaturated(current.mediaFecRecoveredPackets, packets);
        }
    }

    void recordCompleteVclAccessUnit(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.completeVclAccessUnits);
        }
    }

    void recordDamagedOrIncompleteAccessUnit(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.damagedOrIncompleteAccessUnits);
        }
    }

    void recordDecoderQueueOffer(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.decoderQueueOffers);
        }
    }

    void recordDecoderQueueAccepted(long mediaSessionGeneration) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            incrementSaturated(current.decoderQueueAccepted);
        }
    }

    void recordMediaCodecInputOffered(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration
    ) {
        Accumulator current = activeForBinding(
            mediaSessionGeneration,
            decoderLifecycleGeneration
        );
        if (current != null) {
            incrementSaturated(current.mediaCodecInputOffers);
        }
    }

    void recordMediaCodecInputQueued(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration
    ) {
        Accumulator current = activeForBinding(
            mediaSessionGeneration,
            decoderLifecycleGeneration
        );
        if (current != null) {
            incrementSaturated(current.mediaCodecInputQueued);
        }
    }

    void recordDecoderOutput(long mediaSessionGeneration, long decoderLifecycleGeneration) {
        Accumulator current = activeForBinding(
            mediaSessionGeneration,
            decoderLifecycleGeneration
        );
        if (current != null) {
            incrementSaturated(current.decoderOutputs);
        }
    }

    /**
     * Counts a frame submitted to the surface of the current binding and
     * records its time, given in nanoseconds, as milliseconds.
     */
    void recordSurfaceSubmitted(
        long surfaceMediaSessionGeneration,
        long mediaSessionGeneration,
        long decoderLifecycleGeneration,
        long presentationTimeNanos
    ) {
        // A surface from a negative or different session, or a presentation time of zero or less,
        // counts nothing.
        if (surfaceMediaSessionGeneration < 0L
            || surfaceMediaSessionGeneration != mediaSessionGeneration
            || presentationTimeNanos <= 0L) {
            return;
        }
        Accumulator current = activeForBinding(
            mediaSessionGeneration,
            decoderLifecycleGeneration
        );
        if (current == null) {
            return;
        }
        incrementSaturated(current.decodedFrames);
        // Only moves forward: 2_500_000_000 ns stores 2500 ms, and a later call with an older time
        // leaves 2500 in place.
        updateMaximum(
            current.lastDecodedAtMonotonicMs,
            presentationTimeNanos / 1_000_000L
        );
    }

    void recordDroppedFrames(long mediaSessionGeneration, long frames) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            addSaturated(current.droppedFrames, frames);
        }
    }

    void recordQueueDrops(long mediaSessionGeneration, long drops) {
        Accumulator current = activeForMedia(mediaSessionGeneration);
        if (current != null) {
            addSaturated(current.queueDrops, drops);
        }
    }

    void recordDecoderDrop(long mediaSessionGeneration) {
        Accumulator current = active;
        // Unlike activeForMedia this needs a positive lifecycle, so drops recorded while the
        // lifecycle is 0 are not counted.
        if (current.mediaSessionGeneration == mediaSessionGeneration
            && current.decoderLifecycleGeneration > 0L) {
            incrementSaturated(current.decoderDrops);
        }
    }

    void recordFatalDecoderFault() {
        incrementSaturated(fatalDecoderFaults);
    }

    VideoRuntimeHealthSnapshot snapshot() {
        // All counters come from one accumulator, but they are read one by one without a lock, so
        // a snapshot taken during updates may combine values from slightly different moments.
        Accumulator current = active;
        return new VideoRuntimeHealthSnapshot(
            current.mediaSessionGeneration,
            current.decoderLifecycleGeneration,
            current.udpDatagrams.get(),
            current.acceptedRtpPackets.get(),
            current.reorderedRtpPackets.get(),
            current.videoRtpLossPackets.get(),
            current.mediaNackRequests.get(),
            current.mediaNackWindowRecoveries.get(),
            current.mediaFecRecoveredPackets.get(),
            current.completeVclAccessUnits.get(),
            current.damagedOrIncompleteAccessUnits.get(),
            current.decoderQueueOffers.get(),
            current.decoderQueueAccepted.get(),
            current.mediaCodecInputOffers.get(),
            current.mediaCodecInputQueued.get(),
            current.decoderOutputs.get(),
            current.decodedFrames.get(),
            current.lastDecodedAtMonotonicMs.get(),
            current.droppedFrames.get(),
            current.queueDrops.get(),
            current.decoderDrops.get(),
            fatalDecoderFaults.get()
        );
    }

    private Accumulator activeForMedia(long mediaSessionGeneration) {
        Accumulator current = active;
        // Media-level events pass for lifecycle 0 or any positive lifecycle as long as the session
        // generation matches.
        return current.mediaSessionGeneration != mediaSessionGeneration
            || current.decoderLifecycleGeneration < 0L
            ? null
            : current;
    }

    private Accumulator activeForBinding(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration
    ) {
        // A lifecycle of zero or less never counts here, so codec-level events need a bound
        // decoder.
        if (decoderLifecycleGeneration <= 0L) {
            return null;
        }
        Accumulator current = active;
        return current.matches(mediaSessionGeneration, decoderLifecycleGeneration)
            ? current
            : null;
    }

    private static void incrementSaturated(AtomicLong counter) {
        addSaturated(counter, 1L);
    }

    /**
     * Deltas of zero or less are dropped, so counters never decrease.
     */
    private static void addSaturated(AtomicLong counter, long delta) {
        if (delta <= 0L) {
            return;
        }
        for (;;) {
            long current = counter.get();
            if (current == Long.MAX_VALUE) {
                return;
            }
            // Clamps at Long.MAX_VALUE instead of wrapping: at MAX_VALUE - 2, adding 5 stores
            // MAX_VALUE, and every later add returns at once.
            long remaining = Long.MAX_VALUE - current;
            long next = delta >= remaining ? Long.MAX_VALUE : current + delta;
            // A failed compare-and-set means another thread changed the counter, so the loop
            // rereads and retries.
            if (counter.compareAndSet(current, next)) {
                return;
            }
        }
    }

    private static void updateMaximum(AtomicLong maximum, long candidate) {
        // Retries until the stored value is at least the candidate, so concurrent updates keep the
        // largest value.
        for (long current = maximum.get();
             candidate > current;
             current = maximum.get()) {
            if (maximum.compareAndSet(current, candidate)) {
                return;
            }
        }
    }

    /**
     * Counters of one binding; its generations are final, so each new binding gets a new instance.
     */
    private static final class Accumulator {
        private final long mediaSessionGeneration;
        private final long decoderLifecycleGeneration;
        private final AtomicLong udpDatagrams = new AtomicLong();
        private final AtomicLong acceptedRtpPackets = new AtomicLong();
        private final AtomicLong reorderedRtpPackets = new AtomicLong();
        private final AtomicLong videoRtpLossPackets = new AtomicLong();
        private final AtomicLong mediaNackRequests = new AtomicLong();
        private final AtomicLong mediaNackWindowRecoveries =
            new AtomicLong();
        private final AtomicLong mediaFecRecoveredPackets =
            new AtomicLong();
        private final AtomicLong completeVclAccessUnits = new AtomicLong();
        private final AtomicLong damagedOrIncompleteAccessUnits =
            new AtomicLong();
        private final AtomicLong decoderQueueOffers = new AtomicLong();
        private final AtomicLong decoderQueueAccepted = new AtomicLong();
        private final AtomicLong mediaCodecInputOffers = new AtomicLong();
        private final AtomicLong mediaCodecInputQueued = new AtomicLong();
        private final AtomicLong decoderOutputs = new AtomicLong();
        private final AtomicLong decodedFrames = new AtomicLong();
        private final AtomicLong lastDecodedAtMonotonicMs =
            new AtomicLong();
        private final AtomicLong droppedFrames = new AtomicLong();
        private final AtomicLong queueDrops = new AtomicLong();
        private final AtomicLong decoderDrops = new AtomicLong();

        private Accumulator(
            long mediaSessionGeneration,
            long decoderLifecycleGeneration
        ) {
            this.mediaSessionGeneration = mediaSessionGeneration;
            this.decoderLifecycleGeneration = decoderLifecycleGeneration;
        }

        private boolean matches(
            long mediaSessionGeneration,
            long decoderLifecycleGeneration
        ) {
            return this.mediaSessionGeneration == mediaSessionGeneration
                && this.decoderLifecycleGeneration == decoderLifecycleGeneration;
        }

        /**
         * Copies only the ingress and assembly counters up to decoderQueueAccepted; codec input,
         * output, surface and drop counters of the new binding start at zero.
         */
        private void copyIngressFrom(Accumulator source) {
            udpDatagrams.set(source.udpDatagrams.get());
            acceptedRtpPackets.set(source.acceptedRtpPackets.get());
            reorderedRtpPackets.set(source.reorderedRtpPackets.get());
            videoRtpLossPackets.set(source.videoRtpLossPackets.get());
            mediaNackRequests.set(source.mediaNackRequests.get());
            mediaNackWindowRecoveries.set(
                source.mediaNackWindowRecoveries.get()
            );
            mediaFecRecoveredPackets.set(
                source.mediaFecRecoveredPackets.get()
            );
            completeVclAccessUnits.set(
                source.completeVclAccessUnits.get()
            );
            damagedOrIncompleteAccessUnits.set(
                source.damagedOrIncompleteAccessUnits.get()
            );
            decoderQueueOffers.set(source.decoderQueueOffers.get());
            decoderQueueAccepted.set(source.decoderQueueAccepted.get());
        }
    }
}
