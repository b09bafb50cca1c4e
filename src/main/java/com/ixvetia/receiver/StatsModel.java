package com.ixvetia.receiver;

import java.util.Objects;

/**
 * The statistics the receiver shows on screen and reports, shared by all receive paths.
 *
 * <p>Receiver threads write and the main thread reads. Counters that callers bump with ++ or +=
 * are volatile longs with one writer thread each, so a reader always sees a whole, recent value.
 * Counters with several possible writers change only inside synchronized methods. Every other
 * publication replaces one immutable holder through a volatile field, so a reader sees either the
 * previous publication or the next, never a mix of the two.
 */
final class StatsModel {
    /** RTP audio packets accepted by the continuity tracker. Audio receiver thread only. */
    volatile long audioPackets;
    /** Wall-clock time of the last accepted audio packet. Audio receiver thread only. */
    volatile long lastAudioAtMs;
    /** PCM bytes the AudioTrack accepted. Audio receiver thread only. */
    volatile long audioBytes;
    /**
     * Cumulative video packets and decoded frames, the counters the health watchdog samples. They
     * may only fall back to 0 across a receiver restart; otherwise the watchdog would read a drop
     * as a new stream.
     */
    volatile long videoPackets;
    volatile long videoFrames;
    /** System.nanoTime of the last frame released onto the Surface; 0 before the first. Consumer only. */
    volatile long lastSurfaceSubmitNanos;
    /** Fatal decoder faults over all receivers, as ReceiverFatalFaultBridge totals them. Main only. */
    volatile long receiverFatalFaults;
    /** Keyframe requests the PC left unanswered past their resend interval. */
    volatile long pliAckTimeouts;
    /** Gaps over 100 and 250 ms between frames on the Surface: the freezes a viewer sees. Consumer only. */
    volatile long surfaceGaps100Ms;
    volatile long surfaceGaps250Ms;

    /** Latest watchdog decision; its state drives the on-screen video health. */
    volatile VideoHealthWatchdog.Decision videoHealthDecision;
    volatile long videoHealthPacketRecoveries;
    volatile long videoHealthFrameRecoveries;
    private final long[] videoHealthEventCounts =
            new long[VideoHealthWatchdog.Event.values().length];

    volatile AudioDiagnostics audioDiagnostics;

    /** Parity or originals the FEC buffer discarded unused. */
    volatile long mediaFecDrops;
    /** Parity that failed its header, CRC or length checks, or rebuilt an inconsistent packet. */
    volatile long mediaFecInvalid;
    /** Parity whose short time-to-live ran out. */
    volatile long mediaFecExpired;
    /** Originals or parity past their access unit's deadline. */
    volatile long mediaFecDeadlineExpired;
    volatile long mediaFecRecovered;
    /** Age of the last and the oldest rebuilt packet's earliest input, or -1 before the first. */
    volatile long mediaFecLastRecoveryAgeNanos = -1L;
    volatile long mediaFecMaxRecoveryAgeNanos = -1L;

    volatile TransportTelemetry videoTransportTelemetry;
    volatile TransportPipelineTiming videoTransportPipelineTiming;
    private volatile long[] videoTransportEvictionStats;
    volatile KernelDropEvents videoTransportKernelDropEvents;
    volatile KernelDropEvents videoTransportKernelDropPhaseEvents;
    volatile MediaStageTiming videoTransportMediaStageTiming;

    /** The latency probe's last round trip in ms, -1 before the first pong. Main thread. */
    volatile long rttMs = -1L;
    /** The clock estimate of the probe's last sample, or null. Main thread. */
    volatile ClockSyncEstimator.Estimate clockSync;
    /** The PC's sender telemetry, kept only while it matches the ready stream. Main thread. */
    volatile LatencyProbe.SenderTelemetry senderTelemetry;
    /** Probes that got no pong in time. Probe thread only. */
    volatile long latencyTimeouts;
    /** The receiver's snapshots as the last realtime capture took them. Diagnostics thread. */
    volatile VideoLatestFrameDiagnostics latestFrame;
    volatile VideoFrameTelemetrySnapshot frameTelemetry;

    /**
     * Keeps the decision for the health display and counts its event and recovery edges. Called
     * from receiver and restart paths, so the counts change under the lock.
     */
    synchronized void applyVideoHealthDecision(VideoHealthWatchdog.Decision decision) {
        Objects.requireNonNull(decision, "video health decision");
        videoHealthDecision = decision;
        if (decision.event != null) {
            int index = decision.event.ordinal();
            videoHealthEventCounts[index] = saturatingAdd(videoHealthEventCounts[index], 1L);
        }
        if (decision.packetRecoveryEdge) {
            videoHealthPacketRecoveries = saturatingAdd(videoHealthPacketRecoveries, 1L);
        }
        if (decision.frameRecoveryEdge) {
            videoHealthFrameRecoveries = saturatingAdd(videoHealthFrameRecoveries, 1L);
        }
    }

    /** Consumer thread, for each frame released onto the Surface: its time and the gap before it. */
    void recordSurfaceSubmit(long nanos) {
        long last = lastSurfaceSubmitNanos;
        if (last != 0L && nanos - last > 100_000_000L) surfaceGaps100Ms++;
        if (last != 0L && nanos - last > 250_000_000L) surfaceGaps250Ms++;
        lastSurfaceSubmitNanos = nanos;
    }

    /** Feedback workers of an old and a new receiver may overlap, so the count changes under the lock. */
    synchronized void recordPliAckTimeout() {
        pliAckTimeouts = saturatingAdd(pliAckTimeouts, 1L);
    }

    synchronized long videoHealthEventCount(VideoHealthWatchdog.Event event) {
        return videoHealthEventCounts[event.ordinal()];
    }

    /**
     * Both snapshots are immutable; they are kept as one pair because the audio thread and the
     * caller of stop() may publish at the same time.
     */
    void publishAudioDiagnostics(
            AudioOutputDiagnostics.Snapshot output,
            AudioRtpContinuityTracker.Snapshot rtpContinuity) {
        audioDiagnostics = new AudioDiagnostics(output, rtpContinuity);
    }

    synchronized void recordMediaFecDrop(long packets) {
        mediaFecDrops = saturatingAdd(mediaFecDrops, packets);
    }

    synchronized void recordMediaFecInvalid(long packets) {
        mediaFecInvalid = saturatingAdd(mediaFecInvalid, packets);
    }

    synchronized void recordMediaFecExpired(long packets) {
        mediaFecExpired = saturatingAdd(mediaFecExpired, packets);
    }

    synchronized void recordMediaFecDeadlineExpired(long packets) {
        mediaFecDeadlineExpired = saturatingAdd(mediaFecDeadlineExpired, packets);
    }

    synchronized void recordMediaFecRecovered(long packets) {
        mediaFecRecovered = saturatingAdd(mediaFecRecovered, packets);
    }

    /** A negative age is not a sample and is ignored. */
    synchronized void recordMediaFecRecoveryAge(long ageNanos) {
        if (ageNanos < 0L) {
            return;
        }
        mediaFecLastRecoveryAgeNanos = ageNanos;
        if (ageNanos > mediaFecMaxRecoveryAgeNanos) {
            mediaFecMaxRecoveryAgeNanos = ageNanos;
        }
    }

    /**
     * Publishes the transport counters of one telemetry snapshot; called off the main thread.
     */
    void publishVideoTransportTelemetry(
            String backend,
            long nativeOpenAttempts,
            long nativeOpenSuccesses,
            long nativeOpenFailures,
            long javaFallbacks,
            String lastFallbackReason,
            int lastNativeStatus,
            long receiveCalls,
            long receiveTimeouts,
            long receiveErrors,
            long packets,
            long nonemptyBatches,
            int maxBatchPackets,
            long truncatedPackets,
            long nativeDirectPackets,
            long nativeDirectBytes,
            long nativeIngressFullCopyPackets,
            long nativeIngressFullCopyBytes,
            int nativeIngressQueueDepth,
            int nativeIngressQueueMaxDepth,
            int nativeIngressOccupancyHighWater,
            long nativeIngressBackpressureEpisodes,
            long nativeProducerFreeSlotWaitCount,
            long nativeProducerFreeSlotWaitTotalNanos,
            long nativeProducerFreeSlotWaitMaxNanos,
            long nativeProducerFreeSlotWaitLt1ms,
            long nativeProducerFreeSlotWait1To4ms,
            long nativeProducerFreeSlotWait4To16ms,
            long nativeProducerFreeSlotWait16To64ms,
            long nativeProducerFreeSlotWaitGe64ms,
            long nativeIngressLastFullEventMonotonicNanos,
            long nativeIngressLastFullEventKernelDropDelta,
            boolean nativeKernelSocketDropSupported,
            long nativeKernelSocketDrops,
            int nativeIngressBatchSize,
            int nativeIngressRingSlotsConfigured,
            int nativeIngressRingSlotsActual,
            long nativeIngressRingPayloadCapacityBytes,
            int nativeIngressThreadPriorityRequested,
            int nativeIngressThreadPriorityApplied,
            boolean nativeIngressThreadPriorityFallbackApplied,
            long nativeIngressThreadPriorityFailures,
            String nativeIngressThreadPriorityFailure,
            int videoConsumerThreadPriorityRequested,
            int videoConsumerThreadPriorityApplied,
            boolean videoConsumerThreadPriorityFallbackApplied,
            long videoConsumerThreadPriorityFailures,
            String videoConsumerThreadPriorityFailure,
            int requestedReceiveBufferBytes,
            int normalizedReceiveBufferPayloadBudgetBytes,
            long receiveBufferClampRatioPpm,
            long nativeFirstDispatchP50Nanos,
            long nativeFirstDispatchP95Nanos,
            long nativeFirstDispatchMaxNanos,
            long nativeBatchDrainP50Nanos,
            long nativeBatchDrainP95Nanos,
            long nativeBatchDrainMaxNanos,
            int effectiveReceiveBufferBytes) {
        videoTransportTelemetry = new TransportTelemetry(
                backend,
                nativeOpenAttempts,
                nativeOpenSuccesses,
                nativeOpenFailures,
                javaFallbacks,
                lastFallbackReason,
                lastNativeStatus,
                receiveCalls,
                receiveTimeouts,
                receiveErrors,
                packets,
                nonemptyBatches,
                maxBatchPackets,
                truncatedPackets,
                nativeDirectPackets,
                nativeDirectBytes,
                nativeIngressFullCopyPackets,
                nativeIngressFullCopyBytes,
                nativeIngressQueueDepth,
                nativeIngressQueueMaxDepth,
                nativeIngressOccupancyHighWater,
                nativeIngressBackpressureEpisodes,
                nativeProducerFreeSlotWaitCount,
                nativeProducerFreeSlotWaitTotalNanos,
                nativeProducerFreeSlotWaitMaxNanos,
                nativeProducerFreeSlotWaitLt1ms,
                nativeProducerFreeSlotWait1To4ms,
                nativeProducerFreeSlotWait4To16ms,
                nativeProducerFreeSlotWait16To64ms,
                nativeProducerFreeSlotWaitGe64ms,
                nativeIngressLastFullEventMonotonicNanos,
                nativeIngressLastFullEventKernelDropDelta,
                nativeKernelSocketDropSupported,
                nativeKernelSocketDrops,
                nativeIngressBatchSize,
                nativeIngressRingSlotsConfigured,
                nativeIngressRingSlotsActual,
                nativeIngressRingPayloadCapacityBytes,
                nativeIngressThreadPriorityRequested,
                nativeIngressThreadPriorityApplied,
                nativeIngressThreadPriorityFallbackApplied,
                nativeIngressThreadPriorityFailures,
                nativeIngressThreadPriorityFailure,
                videoConsumerThreadPriorityRequested,
                videoConsumerThreadPriorityApplied,
                videoConsumerThreadPriorityFallbackApplied,
                videoConsumerThreadPriorityFailures,
                videoConsumerThreadPriorityFailure,
                requestedReceiveBufferBytes,
                normalizedReceiveBufferPayloadBudgetBytes,
                receiveBufferClampRatioPpm,
                nativeFirstDispatchP50Nanos,
                nativeFirstDispatchP95Nanos,
                nativeFirstDispatchMaxNanos,
                nativeBatchDrainP50Nanos,
                nativeBatchDrainP95Nanos,
                nativeBatchDrainMaxNanos,
                effectiveReceiveBufferBytes);
    }

    /**
     * Each array is a timing summary laid out by the VideoTransportTelemetry.TIMING_STAT_*
     * indexes: count, p50, p95, lifetime max, over 1 ms, over 2 ms.
     */
    void publishVideoTransportPipelineTimingTelemetry(
            long[] publishWaitStats,
            long[] receiveRearmGapStats,
            long[] completionToTakeStats,
            long[] takeToFirstStats,
            long[] handlerDrainStats,
            long[] takeToReleaseStats,
            long[] maxSingleCallbackStats,
            long callbackCount,
            long callbacksOver1ms,
            long callbacksOver2ms) {
        videoTransportPipelineTiming = new TransportPipelineTiming(
                publishWaitStats,
                receiveRearmGapStats,
                completionToTakeStats,
                takeToFirstStats,
                handlerDrainStats,
                takeToReleaseStats,
                maxSingleCallbackStats,
                callbackCount,
                callbacksOver1ms,
                callbacksOver2ms);
    }

    /** The native ingress eviction counters, in the order VideoTransportTelemetry lays them out. */
    void publishVideoTransportEvictionTelemetry(long[] evictionStats) {
        videoTransportEvictionStats = copyOf(evictionStats);
    }

    long[] videoTransportEvictionStats() {
        return copyOf(videoTransportEvictionStats);
    }

    /**
     * The newest count events of the kernel drop ring, oldest first, each
     * VideoTransportTelemetry.KERNEL_DROP_EVENT_FIELD_COUNT values long.
     */
    void publishVideoTransportKernelDropEvents(
            long headSequence,
            int count,
            long overwritten,
            long[] values) {
        videoTransportKernelDropEvents =
                new KernelDropEvents(true, 0, headSequence, count, overwritten, values);
    }

    /** values is null when phase telemetry is disabled. */
    void publishVideoTransportKernelDropPhaseEvents(
            boolean enabled,
            int batchSize,
            long headSequence,
            int count,
            long overwritten,
            long[] values) {
        videoTransportKernelDropPhaseEvents =
                new KernelDropEvents(enabled, batchSize, headSequence, count, overwritten, values);
    }

    void publishVideoTransportMediaStageTelemetry(
            long[] rtpParseCopyStats,
            long[] fecOriginalStats,
            long[] fecParityStats,
            long[] reorderOfferStats,
            long[] emissionsDepacketizeStats,
            long[] auFinalizeStats,
            long[] actualQueueAdmissionStats,
            long[] receiverResidualStats) {
        videoTransportMediaStageTiming = new MediaStageTiming(
                rtpParseCopyStats,
                fecOriginalStats,
                fecParityStats,
                reorderOfferStats,
                emissionsDepacketizeStats,
                auFinalizeStats,
                actualQueueAdmissionStats,
                receiverResidualStats);
    }

    /** The counters a lightweight diagnostics capture logs, as space-separated key=value tokens. */
    String lightweightDiagnosticLine() {
        ClockSyncEstimator.Estimate clock = clockSync;
        LatencyProbe.SenderTelemetry sender = senderTelemetry;
        VideoLatestFrameDiagnostics latest = latestFrame;
        VideoFrameTelemetrySnapshot frames = frameTelemetry;
        return "videoPackets=" + videoPackets + " videoFrames=" + videoFrames
                + " audioPackets=" + audioPackets + " audioBytes=" + audioBytes
                + " fecRecovered=" + mediaFecRecovered + " fecDrops=" + mediaFecDrops
                + " fecInvalid=" + mediaFecInvalid + " rttMs=" + rttMs + " latencyTimeouts=" + latencyTimeouts
                + " clockValid=" + (clock != null && clock.valid)
                + " clockOffsetNs=" + (clock == null ? -1L : clock.offsetNs)
                + " clockUncertaintyNs=" + (clock == null ? -1L : clock.uncertaintyNs)
                + " senderFps=" + (sender == null ? -1d : sender.encodedFps())
                + " senderMbps=" + (sender == null ? -1d : sender.mediaRtpMbps())
                + " recoveryWaits=" + (latest == null ? -1L : latest.recoveryWaitEntries)
                + " recoveries=" + (latest == null ? -1L : latest.recoveries)
                + " droppedFrames=" + (frames == null ? -1L : frames.droppedFrames)
                + " submitAgeP95Us=" + (frames == null ? -1L : frames.surfaceSubmittedFrameAgeP95Micros);
    }

    /** Adds a positive amount and stops at Long.MAX_VALUE; other amounts change nothing. */
    private static long saturatingAdd(long value, long amount) {
        if (amount <= 0L) {
            return value;
        }
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    private static long[] copyOf(long[] values) {
        return values == null ? null : values.clone();
    }

    static final class AudioDiagnostics {
        final AudioOutputDiagnostics.Snapshot output;
        final AudioRtpContinuityTracker.Snapshot rtpContinuity;

        AudioDiagnostics(
                AudioOutputDiagnostics.Snapshot output,
                AudioRtpContinuityTracker.Snapshot rtpContinuity) {
            this.output = output;
            this.rtpContinuity = rtpContinuity;
        }
    }

    /**
     * Transport counters and configuration from one telemetry snapshot, in publishing order.
     * Percentile fields are -1 when no sample exists.
     */
    static final class TransportTelemetry {
        final String backend;
        final long nativeOpenAttempts;
        final long nativeOpenSuccesses;
        final long nativeOpenFailures;
        final long javaFallbacks;
        final String lastFallbackReason;
        final int lastNativeStatus;
        final long receiveCalls;
        final long receiveTimeouts;
        final long receiveErrors;
        final long packets;
        final long nonemptyBatches;
        final int maxBatchPackets;
        final long truncatedPackets;
        final long nativeDirectPackets;
        final long nativeDirectBytes;
        final long nativeIngressFullCopyPackets;
        final long nativeIngressFullCopyBytes;
        final int nativeIngressQueueDepth;
        final int nativeIngressQueueMaxDepth;
        final int nativeIngressOccupancyHighWater;
        final long nativeIngressBackpressureEpisodes;
        final long nativeProducerFreeSlotWaitCount;
        final long nativeProducerFreeSlotWaitTotalNanos;
        final long nativeProducerFreeSlotWaitMaxNanos;
        final long nativeProducerFreeSlotWaitLt1ms;
        final long nativeProducerFreeSlotWait1To4ms;
        final long nativeProducerFreeSlotWait4To16ms;
        final long nativeProducerFreeSlotWait16To64ms;
        final long nativeProducerFreeSlotWaitGe64ms;
        final long nativeIngressLastFullEventMonotonicNanos;
        final long nativeIngressLastFullEventKernelDropDelta;
        final boolean nativeKernelSocketDropSupported;
        final long nativeKernelSocketDrops;
        final int nativeIngressBatchSize;
        final int nativeIngressRingSlotsConfigured;
        final int nativeIngressRingSlotsActual;
        final long nativeIngressRingPayloadCapacityBytes;
        final int nativeIngressThreadPriorityRequested;
        final int nativeIngressThreadPriorityApplied;
        final boolean nativeIngressThreadPriorityFallbackApplied;
        final long nativeIngressThreadPriorityFailures;
        final String nativeIngressThreadPriorityFailure;
        final int videoConsumerThreadPriorityRequested;
        final int videoConsumerThreadPriorityApplied;
        final boolean videoConsumerThreadPriorityFallbackApplied;
        final long videoConsumerThreadPriorityFailures;
        final String videoConsumerThreadPriorityFailure;
        final int requestedReceiveBufferBytes;
        final int normalizedReceiveBufferPayloadBudgetBytes;
        final long receiveBufferClampRatioPpm;
        final long nativeFirstDispatchP50Nanos;
        final long nativeFirstDispatchP95Nanos;
        final long nativeFirstDispatchMaxNanos;
        final long nativeBatchDrainP50Nanos;
        final long nativeBatchDrainP95Nanos;
        final long nativeBatchDrainMaxNanos;
        final int effectiveReceiveBufferBytes;

        TransportTelemetry(
                String backend,
                long nativeOpenAttempts,
                long nativeOpenSuccesses,
                long nativeOpenFailures,
                long javaFallbacks,
                String lastFallbackReason,
                int lastNativeStatus,
                long receiveCalls,
                long receiveTimeouts,
                long receiveErrors,
                long packets,
                long nonemptyBatches,
                int maxBatchPackets,
                long truncatedPackets,
                long nativeDirectPackets,
                long nativeDirectBytes,
                long nativeIngressFullCopyPackets,
                long nativeIngressFullCopyBytes,
                int nativeIngressQueueDepth,
                int nativeIngressQueueMaxDepth,
                int nativeIngressOccupancyHighWater,
                long nativeIngressBackpressureEpisodes,
                long nativeProducerFreeSlotWaitCount,
                long nativeProducerFreeSlotWaitTotalNanos,
                long nativeProducerFreeSlotWaitMaxNanos,
                long nativeProducerFreeSlotWaitLt1ms,
                long nativeProducerFreeSlotWait1To4ms,
                long nativeProducerFreeSlotWait4To16ms,
                long nativeProducerFreeSlotWait16To64ms,
                long nativeProducerFreeSlotWaitGe64ms,
                long nativeIngressLastFullEventMonotonicNanos,
                long nativeIngressLastFullEventKernelDropDelta,
                boolean nativeKernelSocketDropSupported,
                long nativeKernelSocketDrops,
                int nativeIngressBatchSize,
                int nativeIngressRingSlotsConfigured,
                int nativeIngressRingSlotsActual,
                long nativeIngressRingPayloadCapacityBytes,
                int nativeIngressThreadPriorityRequested,
                int nativeIngressThreadPriorityApplied,
                boolean nativeIngressThreadPriorityFallbackApplied,
                long nativeIngressThreadPriorityFailures,
                String nativeIngressThreadPriorityFailure,
                int videoConsumerThreadPriorityRequested,
                int videoConsumerThreadPriorityApplied,
                boolean videoConsumerThreadPriorityFallbackApplied,
                long videoConsumerThreadPriorityFailures,
                String videoConsumerThreadPriorityFailure,
                int requestedReceiveBufferBytes,
                int normalizedReceiveBufferPayloadBudgetBytes,
                long receiveBufferClampRatioPpm,
                long nativeFirstDispatchP50Nanos,
                long nativeFirstDispatchP95Nanos,
                long nativeFirstDispatchMaxNanos,
                long nativeBatchDrainP50Nanos,
                long nativeBatchDrainP95Nanos,
                long nativeBatchDrainMaxNanos,
                int effectiveReceiveBufferBytes) {
            this.backend = backend;
            this.nativeOpenAttempts = nativeOpenAttempts;
            this.nativeOpenSuccesses = nativeOpenSuccesses;
            this.nativeOpenFailures = nativeOpenFailures;
            this.javaFallbacks = javaFallbacks;
            this.lastFallbackReason = lastFallbackReason;
            this.lastNativeStatus = lastNativeStatus;
            this.receiveCalls = receiveCalls;
            this.receiveTimeouts = receiveTimeouts;
            this.receiveErrors = receiveErrors;
            this.packets = packets;
            this.nonemptyBatches = nonemptyBatches;
            this.maxBatchPackets = maxBatchPackets;
            this.truncatedPackets = truncatedPackets;
            this.nativeDirectPackets = nativeDirectPackets;
            this.nativeDirectBytes = nativeDirectBytes;
            this.nativeIngressFullCopyPackets = nativeIngressFullCopyPackets;
            this.nativeIngressFullCopyBytes = nativeIngressFullCopyBytes;
            this.nativeIngressQueueDepth = nativeIngressQueueDepth;
            this.nativeIngressQueueMaxDepth = nativeIngressQueueMaxDepth;
            this.nativeIngressOccupancyHighWater = nativeIngressOccupancyHighWater;
            this.nativeIngressBackpressureEpisodes = nativeIngressBackpressureEpisodes;
            this.nativeProducerFreeSlotWaitCount = nativeProducerFreeSlotWaitCount;
            this.nativeProducerFreeSlotWaitTotalNanos = nativeProducerFreeSlotWaitTotalNanos;
            this.nativeProducerFreeSlotWaitMaxNanos = nativeProducerFreeSlotWaitMaxNanos;
            this.nativeProducerFreeSlotWaitLt1ms = nativeProducerFreeSlotWaitLt1ms;
            this.nativeProducerFreeSlotWait1To4ms = nativeProducerFreeSlotWait1To4ms;
            this.nativeProducerFreeSlotWait4To16ms = nativeProducerFreeSlotWait4To16ms;
            this.nativeProducerFreeSlotWait16To64ms = nativeProducerFreeSlotWait16To64ms;
            this.nativeProducerFreeSlotWaitGe64ms = nativeProducerFreeSlotWaitGe64ms;
            this.nativeIngressLastFullEventMonotonicNanos =
                    nativeIngressLastFullEventMonotonicNanos;
            this.nativeIngressLastFullEventKernelDropDelta =
                    nativeIngressLastFullEventKernelDropDelta;
            this.nativeKernelSocketDropSupported = nativeKernelSocketDropSupported;
            this.nativeKernelSocketDrops = nativeKernelSocketDrops;
            this.nativeIngressBatchSize = nativeIngressBatchSize;
            this.nativeIngressRingSlotsConfigured = nativeIngressRingSlotsConfigured;
            this.nativeIngressRingSlotsActual = nativeIngressRingSlotsActual;
            this.nativeIngressRingPayloadCapacityBytes = nativeIngressRingPayloadCapacityBytes;
            this.nativeIngressThreadPriorityRequested = nativeIngressThreadPriorityRequested;
            this.nativeIngressThreadPriorityApplied = nativeIngressThreadPriorityApplied;
            this.nativeIngressThreadPriorityFallbackApplied =
                    nativeIngressThreadPriorityFallbackApplied;
            this.nativeIngressThreadPriorityFailures = nativeIngressThreadPriorityFailures;
            this.nativeIngressThreadPriorityFailure = nativeIngressThreadPriorityFailure;
            this.videoConsumerThreadPriorityRequested = videoConsumerThreadPriorityRequested;
            this.videoConsumerThreadPriorityApplied = videoConsumerThreadPriorityApplied;
            this.videoConsumerThreadPriorityFallbackApplied =
                    videoConsumerThreadPriorityFallbackApplied;
            this.videoConsumerThreadPriorityFailures = videoConsumerThreadPriorityFailures;
            this.videoConsumerThreadPriorityFailure = videoConsumerThreadPriorityFailure;
            this.requestedReceiveBufferBytes = requestedReceiveBufferBytes;
            this.normalizedReceiveBufferPayloadBudgetBytes =
                    normalizedReceiveBufferPayloadBudgetBytes;
            this.receiveBufferClampRatioPpm = receiveBufferClampRatioPpm;
            this.nativeFirstDispatchP50Nanos = nativeFirstDispatchP50Nanos;
            this.nativeFirstDispatchP95Nanos = nativeFirstDispatchP95Nanos;
            this.nativeFirstDispatchMaxNanos = nativeFirstDispatchMaxNanos;
            this.nativeBatchDrainP50Nanos = nativeBatchDrainP50Nanos;
            this.nativeBatchDrainP95Nanos = nativeBatchDrainP95Nanos;
            this.nativeBatchDrainMaxNanos = nativeBatchDrainMaxNanos;
            this.effectiveReceiveBufferBytes = effectiveReceiveBufferBytes;
        }
    }

    /** Arrays are copied in and out, so a holder never changes after publication. */
    static final class TransportPipelineTiming {
        private final long[] publishWaitStats;
        private final long[] receiveRearmGapStats;
        private final long[] completionToTakeStats;
        private final long[] takeToFirstStats;
        private final long[] handlerDrainStats;
        private final long[] takeToReleaseStats;
        private final long[] maxSingleCallbackStats;
        final long callbackCount;
        final long callbacksOver1ms;
        final long callbacksOver2ms;

        TransportPipelineTiming(
                long[] publishWaitStats,
                long[] receiveRearmGapStats,
                long[] completionToTakeStats,
                long[] takeToFirstStats,
                long[] handlerDrainStats,
                long[] takeToReleaseStats,
                long[] maxSingleCallbackStats,
                long callbackCount,
                long callbacksOver1ms,
                long callbacksOver2ms) {
            this.publishWaitStats = copyOf(publishWaitStats);
            this.receiveRearmGapStats = copyOf(receiveRearmGapStats);
            this.completionToTakeStats = copyOf(completionToTakeStats);
            this.takeToFirstStats = copyOf(takeToFirstStats);
            this.handlerDrainStats = copyOf(handlerDrainStats);
            this.takeToReleaseStats = copyOf(takeToReleaseStats);
            this.maxSingleCallbackStats = copyOf(maxSingleCallbackStats);
            this.callbackCount = callbackCount;
            this.callbacksOver1ms = callbacksOver1ms;
            this.callbacksOver2ms = callbacksOver2ms;
        }

        long[] publishWaitStats() { return copyOf(publishWaitStats); }
        long[] receiveRearmGapStats() { return copyOf(receiveRearmGapStats); }
        long[] completionToTakeStats() { return copyOf(completionToTakeStats); }
        long[] takeToFirstStats() { return copyOf(takeToFirstStats); }
        long[] handlerDrainStats() { return copyOf(handlerDrainStats); }
        long[] takeToReleaseStats() { return copyOf(takeToReleaseStats); }
        long[] maxSingleCallbackStats() { return copyOf(maxSingleCallbackStats); }
    }

    /**
     * One publication of the kernel drop event ring, or of its phase-telemetry companion (then
     * batchSize is set and values is null while disabled). Event k has sequence
     * headSequence - count + 1 + k.
     */
    static final class KernelDropEvents {
        final boolean enabled;
        final int batchSize;
        final long headSequence;
        final int count;
        final long overwritten;
        private final long[] values;

        KernelDropEvents(
                boolean enabled,
                int batchSize,
                long headSequence,
                int count,
                long overwritten,
                long[] values) {
            this.enabled = enabled;
            this.batchSize = batchSize;
            this.headSequence = headSequence;
            this.count = count;
            this.overwritten = overwritten;
            this.values = copyOf(values);
        }

        long[] values() { return copyOf(values); }
    }

    /** Per-stage timing summaries of the video media path; arrays as in TransportPipelineTiming. */
    static final class MediaStageTiming {
        private final long[] rtpParseCopyStats;
        private final long[] fecOriginalStats;
        private final long[] fecParityStats;
        private final long[] reorderOfferStats;
        private final long[] emissionsDepacketizeStats;
        private final long[] auFinalizeStats;
        private final long[] actualQueueAdmissionStats;
        private final long[] receiverResidualStats;

        MediaStageTiming(
                long[] rtpParseCopyStats,
                long[] fecOriginalStats,
                long[] fecParityStats,
                long[] reorderOfferStats,
                long[] emissionsDepacketizeStats,
                long[] auFinalizeStats,
                long[] actualQueueAdmissionStats,
                long[] receiverResidualStats) {
            this.rtpParseCopyStats = copyOf(rtpParseCopyStats);
            this.fecOriginalStats = copyOf(fecOriginalStats);
            this.fecParityStats = copyOf(fecParityStats);
            this.reorderOfferStats = copyOf(reorderOfferStats);
            this.emissionsDepacketizeStats = copyOf(emissionsDepacketizeStats);
            this.auFinalizeStats = copyOf(auFinalizeStats);
            this.actualQueueAdmissionStats = copyOf(actualQueueAdmissionStats);
            this.receiverResidualStats = copyOf(receiverResidualStats);
        }

        long[] rtpParseCopyStats() { return copyOf(rtpParseCopyStats); }
        long[] fecOriginalStats() { return copyOf(fecOriginalStats); }
        long[] fecParityStats() { return copyOf(fecParityStats); }
        long[] reorderOfferStats() { return copyOf(reorderOfferStats); }
        long[] emissionsDepacketizeStats() { return copyOf(emissionsDepacketizeStats); }
        long[] auFinalizeStats() { return copyOf(auFinalizeStats); }
        long[] actualQueueAdmissionStats() { return copyOf(actualQueueAdmissionStats); }
        long[] receiverResidualStats() { return copyOf(receiverResidualStats); }
    }
}
