/*
 * Immutable set of video health counters for one media session generation and decoder lifecycle
 * generation, covering UDP ingress, RTP, access-unit assembly, decoder queueing, codec input,
 * decoded frames and drops. The shorter constructor fills the loss, NACK and FEC counters with
 * zero and delegates to the full one. matchesBinding lets a reader confirm that the snapshot
 * belongs to the binding it expects before trusting the counts.
 */
package com.ixvetia.receiver;

/** Runtime video health counters for one media session and decoder binding. */
public final class VideoRuntimeHealthSnapshot {

    /**
     * Together these two generations identify the binding that every per-binding counter below
     * belongs to.
     */
    public final long mediaSessionGeneration;
    public final long decoderLifecycleGeneration;
    public final long udpDatagrams;
    public final long acceptedRtpPackets;
    public final long reorderedRtpPackets;
    /**
     * This field and the next three are zero when the shorter constructor is used.
     */
    public final long videoRtpLossPackets;
    public final long mediaNackRequests;
    public final long mediaNackWindowRecoveries;
    public final long mediaFecRecoveredPackets;
    public final long completeVclAccessUnits;
    public final long damagedOrIncompleteAccessUnits;
    public final long decoderQueueOffers;
    public final long decoderQueueAccepted;
    public final long mediaCodecInputOffers;
    public final long mediaCodecInputQueued;
    public final long decoderOutputs;
    public final long decodedFrames;
    /** Always equal to decodedFrames. */
    public final long surfaceSubmissions;
    /**
     * As filled by VideoRuntimeHealthTracker, the largest submitted presentation time converted to
     * milliseconds, or 0 before any frame was counted.
     */
    public final long lastDecodedAtMonotonicMs;
    public final long droppedFrames;
    public final long queueDrops;
    public final long decoderDrops;
    /**
     * The tracker counts this across all bindings, so unlike the fields above it does not restart
     * when the binding changes.
     */
    public final long fatalDecoderFaults;

    VideoRuntimeHealthSnapshot(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration,
        long udpDatagrams,
        long acceptedRtpPackets,
        long reorderedRtpPackets,
        long completeVclAccessUnits,
        long damagedOrIncompleteAccessUnits,
        long decoderQueueOffers,
        long decoderQueueAccepted,
        long mediaCodecInputOffers,
        long mediaCodecInputQueued,
        long decoderOutputs,
        long decodedFrames,
        long lastDecodedAtMonotonicMs,
        long droppedFrames,
        long queueDrops,
        long decoderDrops,
        long fatalDecoderFaults
    ) {
        // Loss, NACK, NACK window and FEC counters are passed as zero; every other argument keeps
        // its position from the full constructor.
        this(
            mediaSessionGeneration,
            decoderLifecycleGeneration,
            udpDatagrams,
            acceptedRtpPackets,
            reorderedRtpPackets,
            0L,
            0L,
            0L,
            0L,
            completeVclAccessUnits,
            damagedOrIncompleteAccessUnits,
            decoderQueueOffers,
            decoderQueueAccepted,
            mediaCodecInputOffers,
            mediaCodecInputQueued,
            decoderOutputs,
            decodedFrames,
            lastDecodedAtMonotonicMs,
            droppedFrames,
            queueDrops,
            decoderDrops,
            fatalDecoderFaults
        );
    }

    VideoRuntimeHealthSnapshot(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration,
        long udpDatagrams,
        long acceptedRtpPackets,
        long reorderedRtpPackets,
        long videoRtpLossPackets,
        long mediaNackRequests,
        long mediaNackWindowRecoveries,
        long mediaFecRecoveredPackets,
        long completeVclAccessUnits,
        long damagedOrIncompleteAccessUnits,
        long decoderQueueOffers,
        long decoderQueueAccepted,
        long mediaCodecInputOffers,
        long mediaCodecInputQueued,
        long decoderOutputs,
        long decodedFrames,
        long lastDecodedAtMonotonicMs,
        long droppedFrames,
        long queueDrops,
        long decoderDrops,
        long fatalDecoderFaults
    ) {
        this.mediaSessionGeneration = mediaSessionGeneration;
        this.decoderLifecycleGeneration = decoderLifecycleGeneration;
        this.udpDatagrams = udpDatagrams;
        this.acceptedRtpPackets = acceptedRtpPackets;
        this.reorderedRtpPackets = reorderedRtpPackets;
        this.videoRtpLossPackets = videoRtpLossPackets;
        this.mediaNackRequests = mediaNackRequests;
        this.mediaNackWindowRecoveries = mediaNackWindowRecoveries;
        this.mediaFecRecoveredPackets = mediaFecRecoveredPackets;
        this.completeVclAccessUnits = completeVclAccessUnits;
        this.damagedOrIncompleteAccessUnits = damagedOrIncompleteAccessUnits;
        this.decoderQueueOffers = decoderQueueOffers;
        this.decoderQueueAccepted = decoderQueueAccepted;
        this.mediaCodecInputOffers = mediaCodecInputOffers;
        this.mediaCodecInputQueued = mediaCodecInputQueued;
        this.decoderOutputs = decoderOutputs;
        this.decodedFrames = decodedFrames;
        // surfaceSubmissions has no parameter of its own and copies the decoded frame count.
        this.surfaceSubmissions = decodedFrames;
        this.lastDecodedAtMonotonicMs = lastDecodedAtMonotonicMs;
        this.droppedFrames = droppedFrames;
        this.queueDrops = queueDrops;
        this.decoderDrops = decoderDrops;
        this.fatalDecoderFaults = fatalDecoderFaults;
    }

    public boolean matchesBinding(
        long mediaSessionGeneration,
        long decoderLifecycleGeneration
    ) {
        // Both generations must match exactly; a snapshot taken while accounting was invalidated
        // carries lifecycle -1 and matches only a caller asking for -1.
        return this.mediaSessionGeneration == mediaSessionGeneration
            && this.decoderLifecycleGeneration == decoderLifecycleGeneration;
    }
}
