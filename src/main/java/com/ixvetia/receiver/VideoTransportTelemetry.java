/*
 * Collects video datagram receive telemetry from the socket, native ingress ring, consumer,
 * reorder and media-stage threads, and turns it into snapshots and diagnostic text. Most recorders
 * are synchronized on the instance. Hot counters are changed lock-free through field updaters, and
 * three sequence counters (hot counters, borrowed RTP, reorder callbacks) act as seqlocks so that
 * readers copy each group as one consistent set. Timing data goes into 256-entry circular windows
 * that also keep lifetime maxima, and kernel socket drop events go into a 16-entry ring that
 * counts overwrites. publishTo copies everything under the monitor, sorts the copies and derives
 * percentiles after releasing it, then pushes the results to StatsModel in a fixed series of
 * calls.
 */
package com.ixvetia.receiver;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/** Owns mutable video datagram transport telemetry and its derived snapshot. */
final class VideoTransportTelemetry {
    /**
     * Threshold for the over-1ms counts, compared with strict greater-than, so a sample of exactly
     * 1,000,000 ns does not count. The same constant is the lower edge of bucket 1 in
     * timingBucket.
     */
    private static final long ONE_MILLISECOND_NANOS = 1_000_000L;
    /**
     * Threshold for the over-2ms counts. Like the 1 ms threshold it is exclusive, and
     * validateCallbackCounts checks reported counts against it.
     */
    private static final long TWO_MILLISECONDS_NANOS = 2_000_000L;
    /**
     * Size of the two parallel native batch timing arrays and of every PrimitiveTimingWindow.
     * Percentiles therefore describe at most the newest 256 samples of each series.
     */
    private static final int NATIVE_BATCH_TIMING_WINDOW = 256;
    static final int TIMING_WINDOW_CAPACITY = 256;
    /**
     * Indices into the six-element array built by timingStats, in the order count, p50, p95,
     * lifetime max, over-1ms count, over-2ms count. TIMING_STAT_COUNT is that array's length.
     */
    static final int TIMING_STAT_SAMPLE_COUNT = 0;
    static final int TIMING_STAT_P50_NANOS = 1;
    static final int TIMING_STAT_P95_NANOS = 2;
    static final int TIMING_STAT_MAX_NANOS = 3;
    static final int TIMING_STAT_OVER_1MS_COUNT = 4;
    static final int TIMING_STAT_OVER_2MS_COUNT = 5;
    static final int TIMING_STAT_COUNT = 6;
    static final int NATIVE_STATUS_CONTRACT = -8;
    /**
     * Number of kernel drop events the ring keeps. Once it is full, each new event replaces the
     * oldest one and increments the overwritten counter.
     */
    static final int KERNEL_DROP_EVENT_CAPACITY = 16;
    /**
     * Offsets within each eight-long record of the flattened event array that snapshot builds,
     * written oldest first. KERNEL_DROP_EVENT_FIELD_COUNT is the record stride.
     */
    static final int KERNEL_DROP_EVENT_SEQUENCE = 0;
    static final int KERNEL_DROP_EVENT_LO_NANOS = 1;
    static final int KERNEL_DROP_EVENT_RECEIVE_NANOS = 2;
    static final int KERNEL_DROP_EVENT_HI_NANOS = 3;
    static final int KERNEL_DROP_EVENT_TOTAL = 4;
    static final int KERNEL_DROP_EVENT_DELTA = 5;
    static final int KERNEL_DROP_EVENT_PACKETS = 6;
    static final int KERNEL_DROP_EVENT_WAIT_NANOS = 7;
    static final int KERNEL_DROP_EVENT_FIELD_COUNT = 8;
    /**
     * Each phase event record is 28 longs: the event sequence at offset 0, then the 27 stored
     * phase values starting at offset 1.
     */
    static final int KERNEL_DROP_PHASE_EVENT_SEQUENCE = 0;
    static final int KERNEL_DROP_PHASE_EVENT_VALUE_OFFSET = 1;
    static final int KERNEL_DROP_PHASE_EVENT_FIELD_COUNT = 28;

    /**
     * The field updaters let plain volatile fields be changed by compare-and-set without separate
     * atomic objects. Each updater names its field by string, and that field must stay volatile
     * and keep the matching long or int type, or class initialization fails.
     */
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> RECEIVE_CALLS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "receiveCalls");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> RECEIVE_TIMEOUTS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "receiveTimeouts");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> PACKETS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "packets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> NONEMPTY_BATCHES_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "nonemptyBatches");
    /**
     * This is the only int updater. The CAS max loop in recordBatchCountersAtomic uses it to raise
     * maxBatchPackets.
     */
    private static final AtomicIntegerFieldUpdater<VideoTransportTelemetry> MAX_BATCH_PACKETS_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(VideoTransportTelemetry.class, "maxBatchPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> TRUNCATED_PACKETS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "truncatedPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> NATIVE_DIRECT_PACKETS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "nativeDirectPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> NATIVE_DIRECT_BYTES_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "nativeDirectBytes");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> NATIVE_FULL_COPY_PACKETS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "nativeIngressFullCopyPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> NATIVE_FULL_COPY_BYTES_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "nativeIngressFullCopyBytes");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry> RTP_BORROWED_VIEW_PACKETS_UPDATER =
            AtomicLongFieldUpdater.newUpdater(VideoTransportTelemetry.class, "rtpBorrowedViewPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            RTP_BORROWED_VIEW_PAYLOAD_BYTES_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "rtpBorrowedViewPayloadBytes");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            RTP_BORROWED_DETACH_PACKETS_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "rtpBorrowedDetachPackets");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            RTP_BORROWED_DETACH_PAYLOAD_BYTES_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "rtpBorrowedDetachPayloadBytes");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            RTP_BORROWED_LEASE_VIOLATIONS_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "rtpBorrowedLeaseViolations");
    /**
     * Seqlock word for the five borrowed-RTP counters. Writers claim it by CAS because their
     * recorders are not synchronized.
     */
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "rtpBorrowedDiagnosticsSequence");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            NATIVE_CALLBACK_COUNT_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "nativeCallbackCount");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            NATIVE_CALLBACKS_OVER_1MS_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "nativeCallbacksOver1ms");
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            NATIVE_CALLBACKS_OVER_2MS_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "nativeCallbacksOver2ms");
    /**
     * Seqlock word for the packet, batch, ingress copy and callback counters.
     * readNativeHotCounters reads those as one set while it is even and unchanged.
     */
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER = AtomicLongFieldUpdater.newUpdater(
            VideoTransportTelemetry.class, "nativeHotCountersSequence");
    /**
     * Seqlock word for the per-generation reorder counters. Its writer is synchronized, so the
     * writer only needs a plain set to move it.
     */
    private static final AtomicLongFieldUpdater<VideoTransportTelemetry>
            REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER =
            AtomicLongFieldUpdater.newUpdater(
                    VideoTransportTelemetry.class, "reorderCallbackDiagnosticsSequence");

    /**
     * Immutable holder for the eleven hot counters, filled from one stable pass of the hot-counter
     * seqlock. snapshot() feeds it into Snapshot so the packet, copy and callback totals agree
     * with one another.
     */
    private static final class NativeHotCounterSnapshot {
        final long packets;
        final long nonemptyBatches;
        final int maxBatchPackets;
        final long truncatedPackets;
        final long nativeDirectPackets;
        final long nativeDirectBytes;
        final long nativeIngressFullCopyPackets;
        final long nativeIngressFullCopyBytes;
        final long nativeCallbackCount;
        final long nativeCallbacksOver1ms;
        final long nativeCallbacksOver2ms;

        NativeHotCounterSnapshot(
                final long packets,
                final long nonemptyBatches,
                final int maxBatchPackets,
                final long truncatedPackets,
                final long nativeDirectPackets,
                final long nativeDirectBytes,
                final long nativeIngressFullCopyPackets,
                final long nativeIngressFullCopyBytes,
                final long nativeCallbackCount,
                final long nativeCallbacksOver1ms,
                final long nativeCallbacksOver2ms) {
            this.packets = packets;
            this.nonemptyBatches = nonemptyBatches;
            this.maxBatchPackets = maxBatchPackets;
            this.truncatedPackets = truncatedPackets;
            this.nativeDirectPackets = nativeDirectPackets;
            this.nativeDirectBytes = nativeDirectBytes;
            this.nativeIngressFullCopyPackets = nativeIngressFullCopyPackets;
            this.nativeIngressFullCopyBytes = nativeIngressFullCopyBytes;
            this.nativeCallbackCount = nativeCallbackCount;
            this.nativeCallbacksOver1ms = nativeCallbacksOver1ms;
            this.nativeCallbacksOver2ms = nativeCallbacksOver2ms;
        }
    }

    /**
     * Backend label, which stays "none" until a Java or native open is recorded.
     * snapshotRealtimeScalars compares it with the native label to report whether the native
     * backend is active.
     */
    volatile String backend = "none";
    volatile long nativeOpenAttempts;
    volatile long nativeOpenSuccesses;
    volatile long nativeOpenFailures;
    volatile long javaFallbacks;
    /**
     * Always a trimmed, non-blank reason once a failure or fallback is recorded, because
     * cleanReason substitutes a default for null or blank input.
     */
    volatile String lastFallbackReason = "";
    /**
     * Set to 0 by recordNativeUnavailable, to the given status by an open failure, and to the last
     * status passed to recordNativeReceiveError.
     */
    volatile int lastNativeStatus;
    /**
     * Receive calls and timeouts are changed only through their updaters, without the monitor, so
     * the totals stay correct under concurrent callers.
     */
    volatile long receiveCalls;
    volatile long receiveTimeouts;
    volatile long receiveErrors;
    volatile long packets;
    volatile long nonemptyBatches;
    /**
     * Largest packet count seen in any non-empty batch. It only grows, through the CAS loop in
     * recordBatchCountersAtomic.
     */
    volatile int maxBatchPackets;
    volatile long truncatedPackets;
    volatile long nativeDirectPackets;
    volatile long nativeDirectBytes;
    volatile long nativeIngressFullCopyPackets;
    volatile long nativeIngressFullCopyBytes;
    volatile long rtpBorrowedViewPackets;
    volatile long rtpBorrowedViewPayloadBytes;
    volatile long rtpBorrowedDetachPackets;
    volatile long rtpBorrowedDetachPayloadBytes;
    volatile long rtpBorrowedLeaseViolations;
    /**
     * Even while no borrowed-RTP write is in progress and odd during one. It grows by 2 per
     * completed update, so a reader that sees the same even value before and after its copy knows
     * no write overlapped it.
     */
    private volatile long rtpBorrowedDiagnosticsSequence;
    private volatile long nativeCallbackCount;
    private volatile long nativeCallbacksOver1ms;
    private volatile long nativeCallbacksOver2ms;
    /**
     * Hot-counter seqlock word: odd while a native batch or callback counter update is in
     * progress.
     */
    private volatile long nativeHotCountersSequence;
    /**
     * Reorder seqlock word, odd between the two sets in recordReorderCallbackCorrelation.
     */
    private volatile long reorderCallbackDiagnosticsSequence;
    /**
     * Zero until a native ingress configuration is recorded. publishTo and snapshot substitute 32
     * for zero when sizing phase events.
     */
    volatile int nativeIngressBatchSize;
    /**
     * The defaults match the geometry that recordNativeOpenAttempt records: 16 slots × 32 packets
     * × 2048 bytes = 1,048,576 bytes.
     */
    volatile int nativeIngressRingSlotsConfigured = 16;
    volatile int nativeIngressRingSlotsActual = 16;
    volatile long nativeIngressRingPayloadCapacityBytes = 1_048_576L;
    /**
     * The current depth is overwritten on each accepted snapshot, while the maximum and the
     * high-water mark only grow. All three are checked to lie within the actual ring slot count.
     */
    volatile int nativeIngressQueueDepth;
    volatile int nativeIngressQueueMaxDepth;
    volatile int nativeIngressOccupancyHighWater;
    /**
     * Whole-path backpressure episodes. An accepted snapshot must report exactly evicted batches +
     * free-slot waits + active waiters.
     */
    volatile long nativeIngressBackpressureEpisodes;
    volatile long nativeProducerFreeSlotWaitCount;
    volatile long nativeProducerFreeSlotWaitTotalNanos;
    volatile long nativeProducerFreeSlotWaitMaxNanos;
    /**
     * Free-slot wait histogram with buckets <1 ms, 1–4 ms, 4–16 ms, 16–64 ms and ≥64 ms. The five
     * must sum to the wait count, and each is merged with max so it never falls.
     */
    volatile long nativeProducerFreeSlotWaitLt1ms;
    volatile long nativeProducerFreeSlotWait1To4ms;
    volatile long nativeProducerFreeSlotWait4To16ms;
    volatile long nativeProducerFreeSlotWait16To64ms;
    volatile long nativeProducerFreeSlotWaitGe64ms;
    volatile int nativeProducerActiveFreeSlotWaiters;
    /**
     * Eviction totals from the ingress ring. Each must be non-decreasing across accepted
     * snapshots, or the update throws.
     */
    volatile long nativeIngressEvictedBatches;
    volatile long nativeIngressEvictedPackets;
    volatile long nativeIngressEvictedBytes;
    /**
     * Eviction context histograms: consumer state, queue depth, dwell time, and the ages of the
     * last take and last release. Within each group the buckets must sum to the evicted batch
     * count.
     */
    volatile long nativeIngressEvictionConsumerHandling;
    volatile long nativeIngressEvictionConsumerReleasing;
    volatile long nativeIngressEvictionConsumerIdle;
    volatile long nativeIngressEvictionDepth1;
    volatile long nativeIngressEvictionDepth2To4;
    volatile long nativeIngressEvictionDepth5To8;
    volatile long nativeIngressEvictionDepth9To16;
    volatile long nativeIngressEvictionDepthGe17;
    volatile long nativeIngressEvictionDwellLt1ms;
    volatile long nativeIngressEvictionDwell1To4ms;
    volatile long nativeIngressEvictionDwell4To16ms;
    volatile long nativeIngressEvictionDwell16To64ms;
    volatile long nativeIngressEvictionDwellGe64ms;
    volatile long nativeIngressEvictionLastTakeAgeUnknown;
    volatile long nativeIngressEvictionLastTakeAgeLt1ms;
    volatile long nativeIngressEvictionLastTakeAge1To4ms;
    volatile long nativeIngressEvictionLastTakeAge4To16ms;
    volatile long nativeIngressEvictionLastTakeAge16To64ms;
    volatile long nativeIngressEvictionLastTakeAgeGe64ms;
    volatile long nativeIngressEvictionLastReleaseAgeUnknown;
    volatile long nativeIngressEvictionLastReleaseAgeLt1ms;
    volatile long nativeIngressEvictionLastReleaseAge1To4ms;
    volatile long nativeIngressEvictionLastReleaseAge4To16ms;
    volatile long nativeIngressEvictionLastReleaseAge16To64ms;
    volatile long nativeIngressEvictionLastReleaseAgeGe64ms;
    /**
     * Counted locally by recordNativeIngressEvictionSignal rather than copied from snapshots. The
     * delay histograms use the timingBucket boundaries.
     */
    volatile long nativeIngressEvictionSignals;
    volatile long nativeIngressEvictionSignaledBatches;
    volatile long nativeIngressEvictionFirstSignalDelayLt1ms;
    volatile long nativeIngressEvictionFirstSignalDelay1To4ms;
    volatile long nativeIngressEvictionFirstSignalDelay4To16ms;
    volatile long nativeIngressEvictionFirstSignalDelay16To64ms;
    volatile long nativeIngressEvictionFirstSignalDelayGe64ms;
    volatile long nativeIngressEvictionLastSignalDelayLt1ms;
    volatile long nativeIngressEvictionLastSignalDelay1To4ms;
    volatile long nativeIngressEvictionLastSignalDelay4To16ms;
    volatile long nativeIngressEvictionLastSignalDelay16To64ms;
    volatile long nativeIngressEvictionLastSignalDelayGe64ms;
    /**
     * Applied-eviction counters. The last-applied fields describe only the most recent applied
     * eviction.
     */
    volatile long nativeIngressEvictionAppliedSignals;
    volatile long nativeIngressEvictionAppliedBatches;
    volatile long nativeIngressEvictionLastAppliedFirstSequence;
    volatile long nativeIngressEvictionLastAppliedLastSequence;
    volatile long nativeIngressEvictionLastAppliedBatchCount;
    /**
     * -1 until an applied eviction is recorded. Applied generations are validated as non-negative,
     * so -1 cannot be confused with a real value.
     */
    volatile long nativeIngressEvictionLastAppliedMediaGeneration = -1L;
    /**
     * Integer.MIN_VALUE stands for "not configured" (requested) or "not reported" (applied),
     * because real priorities are limited to -1, -4 or -8 when requested.
     */
    volatile int nativeIngressThreadPriorityRequested = Integer.MIN_VALUE;
    volatile int nativeIngressThreadPriorityApplied = Integer.MIN_VALUE;
    volatile boolean nativeIngressThreadPriorityFallbackApplied;
    volatile long nativeIngressThreadPriorityFailures;
    volatile String nativeIngressThreadPriorityFailure = "";
    /**
     * One-shot guard read and written only under the monitor: the first priority result is kept
     * and later ones are ignored. Nothing in this class resets it.
     */
    private boolean nativeIngressThreadPriorityResultRecorded;
    volatile int videoConsumerThreadPriorityRequested = Integer.MIN_VALUE;
    volatile int videoConsumerThreadPriorityApplied = Integer.MIN_VALUE;
    volatile boolean videoConsumerThreadPriorityFallbackApplied;
    volatile long videoConsumerThreadPriorityFailures;
    volatile String videoConsumerThreadPriorityFailure = "";
    private boolean videoConsumerThreadPriorityResultRecorded;
    /**
     * Time of the newest ring-full or eviction event, or 0 if none. updateNativeIngressQueue
     * requires it to be zero exactly when episodes are zero.
     */
    volatile long nativeIngressLastFullEventMonotonicNanos;
    /**
     * Kernel drops counted since the newest full event's baseline. It is reset to 0 whenever a new
     * full event re-baselines.
     */
    volatile long nativeIngressLastFullEventKernelDropDelta;
    /**
     * Kernel drop total captured at the newest full event. It is the subtrahend for the delta.
     */
    private long nativeIngressLastFullEventKernelDropBaseline;
    volatile boolean nativeKernelSocketDropSupported;
    /**
     * Aggregate kernel drop total. snapshot() requires it to equal the total in the newest drop
     * event, or to be 0 when the ring is empty.
     */
    volatile long nativeKernelSocketDrops;
    /**
     * Sequence given to the next drop event, starting at 1. The record method checks that it
     * equals overwritten + count + 1 before storing.
     */
    private long nextNativeKernelDropEventSequence = 1L;
    /**
     * Sequence of the newest stored event, or 0 while the ring is empty.
     */
    private long nativeKernelDropEventHeadSequence;
    private long nativeKernelDropEventOverwritten;
    private int nativeKernelDropEventCount;
    private int nativeKernelDropEventWriteIndex;
    /**
     * Parallel arrays indexed by ring slot, one per event field. A slot's entries always belong to
     * the same event because they are written together under the monitor.
     */
    private final long[] nativeKernelDropEventSequences =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventLoNanos =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventReceiveNanos =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventHiNanos =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventTotals =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventDeltas =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventPackets =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    private final long[] nativeKernelDropEventWaitNanos =
            new long[KERNEL_DROP_EVENT_CAPACITY];
    /**
     * Optional hook run after the aggregate drop total changes but before the event is stored in
     * the ring. It exposes that in-between state to tests.
     */
    private volatile Runnable afterKernelDropAggregateBeforeEventForTesting;
    volatile int requestedReceiveBufferBytes;
    volatile int effectiveReceiveBufferBytes;
    /**
     * Native opens budget half of the effective receive buffer for payload, and Java opens budget
     * all of it; see recordReceiveBufferConfigurationLocked.
     */
    volatile int normalizedReceiveBufferPayloadBudgetBytes;
    /**
     * Budget as parts per million of the requested size, or 0 when the requested size is 0.
     */
    volatile long receiveBufferClampRatioPpm;
    /**
     * Two parallel windows that share one index, so entry i of each comes from the same batch.
     */
    private final long[] nativeFirstDispatchDelayNanos = new long[NATIVE_BATCH_TIMING_WINDOW];
    private final long[] nativeBatchDrainDelayNanos = new long[NATIVE_BATCH_TIMING_WINDOW];
    private int nativeBatchTimingCount;
    private int nativeBatchTimingIndex;
    /**
     * -1 means no sample has been recorded yet. The value is published as the max stat when the
     * window is empty.
     */
    private long nativeFirstDispatchLifetimeMaxNanos = -1L;
    private long nativeBatchDrainLifetimeMaxNanos = -1L;

    /**
     * Circular buffer of the newest 256 samples plus the lifetime maximum. It has no locking of
     * its own; every caller holds the outer monitor.
     */
    private static final class PrimitiveTimingWindow {
        private final long[] samples = new long[NATIVE_BATCH_TIMING_WINDOW];
        private int count;
        private int nextIndex;
        private long lifetimeMaxNanos = -1L;

        void add(final long nanos) {
            // The sample is written at nextIndex, then the index moves on. After 257 adds,
            // nextIndex is 1 and count stays at 256, because slot 0 has been overwritten by the
            // 257th sample.
            samples[nextIndex] = nanos;
            nextIndex = (nextIndex + 1) % samples.length;
            if (count < samples.length) {
                ++count;
            }
            if (nanos > lifetimeMaxNanos) {
                lifetimeMaxNanos = nanos;
            }
        }

        long[] copySamples() {
            // Copies the first count slots. Before the buffer wraps these are exactly the filled
            // slots, because writing starts at index 0. After wrapping, all 256 slots are copied
            // out of chronological order, which is harmless because the copy is sorted before
            // percentiles are taken.
            return Arrays.copyOf(samples, count);
        }

        long lifetimeMaxNanos() {
            // Returns -1 if nothing has been added. Unlike the percentiles, this value covers
            // every sample ever added, not only the window.
            return lifetimeMaxNanos;
        }
    }

    /**
     * The order of these seven windows must match indices 0–6 in snapshot() and in
     * Snapshot.setNativePipelineTimings.
     */
    private final PrimitiveTimingWindow nativePublishWaitNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeReceiveRearmGapNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeCompletionToTakeNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeTakeToFirstNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeHandlerDrainNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeTakeToReleaseNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow nativeMaxSingleCallbackNanos = new PrimitiveTimingWindow();
    /**
     * Long.MIN_VALUE makes the first recorded generation differ from the stored one, so the
     * counters reset on the first call.
     */
    private long reorderCallbackMediaGeneration = Long.MIN_VALUE;
    private long reorderCallbackCount;
    private long reorderMultiEmissionCallbacks;
    private long reorderGapAdvanceCallbacks;
    private long reorderCallbacksOver8ms;
    private long reorderMultiEmissionCallbacksOver8ms;
    private long reorderGapAdvanceCallbacksOver8ms;
    private int reorderMaxEmissionCount;
    private int reorderMaxGapAdvanceCount;
    private long reorderMaxCallbackNanos;
    private long reorderMultiEmissionMaxCallbackNanos;
    private long reorderGapAdvanceMaxCallbackNanos;
    /**
     * The order of these eight media-stage windows must match indices 0–7 in snapshot() and in
     * Snapshot.setMediaStageTimings.
     */
    private final PrimitiveTimingWindow mediaRtpParseCopyNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaFecOriginalNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaFecParityNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaReorderOfferNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaEmissionsDepacketizeNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaAuFinalizeNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaActualQueueAdmissionNanos = new PrimitiveTimingWindow();
    private final PrimitiveTimingWindow mediaReceiverResidualNanos = new PrimitiveTimingWindow();
    /**
     * Fixed at construction. When it is true, every positive drop observation must carry a
     * matching phase snapshot.
     */
    private final boolean kernelDropPhaseTelemetryEnabled;
    /**
     * Holds 27 values per ring slot at offset slot × 27. It is null when phase telemetry is
     * disabled and then must not be touched.
     */
    private final long[] nativeKernelDropPhaseEventValues;

    /**
     * Default construction disables kernel drop phase telemetry.
     */
    VideoTransportTelemetry() {
        this(false);
    }

    /**
     * With phase telemetry enabled this allocates 16 × 27 = 432 longs, one block per drop-event
     * ring slot.
     */
    VideoTransportTelemetry(final boolean kernelDropPhaseTelemetryEnabled) {
        this.kernelDropPhaseTelemetryEnabled = kernelDropPhaseTelemetryEnabled;
        // 27 phase counters per ring slot.
        nativeKernelDropPhaseEventValues = kernelDropPhaseTelemetryEnabled
                ? new long[KERNEL_DROP_EVENT_CAPACITY * 27]
                : null;
    }

    boolean kernelDropPhaseTelemetryEnabled() {
        return kernelDropPhaseTelemetryEnabled;
    }

    /**
     * Negative counts and durations are clamped to 0. A change of media generation first resets
     * every counter, so the values always describe the current generation only. For example,
     * emissions 2, gap advances 0 and 9,000,000 ns add one to the callback, multi-emission,
     * over-8ms and multi-emission-over-8ms counts, and raise the overall and multi-emission maxima
     * to 9,000,000 if they were lower.
     */
    synchronized void recordReorderCallbackCorrelation(
            final long mediaGeneration,
            final int emissionCount,
            final int gapAdvanceCount,
            final long callbackNanos) {
        final int emissions = Math.max(0, emissionCount);
        final int gapAdvances = Math.max(0, gapAdvanceCount);
        final long nanos = Math.max(0L, callbackNanos);
        // Odd sequence marks an in-progress write for seqlock readers.
        final long sequence = REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
        // The synchronized monitor already serializes writers, so a plain set to the odd value is
        // enough and no CAS is needed.
        REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER.set(this, sequence + 1L);
        try {
            // Resetting inside the odd window means a reader never sees a new generation paired
            // with counts from the old one.
            if (reorderCallbackMediaGeneration != mediaGeneration) {
                reorderCallbackMediaGeneration = mediaGeneration;
                reorderCallbackCount = 0L;
                reorderMultiEmissionCallbacks = 0L;
                reorderGapAdvanceCallbacks = 0L;
                reorderCallbacksOver8ms = 0L;
                reorderMultiEmissionCallbacksOver8ms = 0L;
                reorderGapAdvanceCallbacksOver8ms = 0L;
                reorderMaxEmissionCount = 0;
                reorderMaxGapAdvanceCount = 0;
                reorderMaxCallbackNanos = 0L;
                reorderMultiEmissionMaxCallbackNanos = 0L;
                reorderGapAdvanceMaxCallbackNanos = 0L;
            }
            // Saturating increments pin at Long.MAX_VALUE instead of wrapping negative.
            reorderCallbackCount = saturatingAdd(reorderCallbackCount, 1);
            if (emissions > reorderMaxEmissionCount) {
                reorderMaxEmissionCount = emissions;
            }
            if (gapAdvances > reorderMaxGapAdvanceCount) {
                reorderMaxGapAdvanceCount = gapAdvances;
            }
            if (nanos > reorderMaxCallbackNanos) {
                reorderMaxCallbackNanos = nanos;
            }
            // Multi-emission means more than one emission, a gap advance means at least one, and
            // slow means strictly above 8,000,000 ns. The over-8ms sub-counts are split by the
            // same two flags.
            final boolean multiEmission = emissions > 1;
            final boolean gapAdvance = gapAdvances > 0;
            final boolean over8ms = nanos > 8_000_000L;
            if (multiEmission) {
                reorderMultiEmissionCallbacks =
                        saturatingAdd(reorderMultiEmissionCallbacks, 1);
                if (nanos > reorderMultiEmissionMaxCallbackNanos) {
                    reorderMultiEmissionMaxCallbackNanos = nanos;
                }
            }
            if (gapAdvance) {
                reorderGapAdvanceCallbacks =
                        saturatingAdd(reorderGapAdvanceCallbacks, 1);
                if (nanos > reorderGapAdvanceMaxCallbackNanos) {
                    reorderGapAdvanceMaxCallbackNanos = nanos;
                }
            }
            if (over8ms) {
                reorderCallbacksOver8ms =
                        saturatingAdd(reorderCallbacksOver8ms, 1);
                if (multiEmission) {
                    reorderMultiEmissionCallbacksOver8ms = saturatingAdd(
                            reorderMultiEmissionCallbacksOver8ms, 1);
                }
                if (gapAdvance) {
                    reorderGapAdvanceCallbacksOver8ms = saturatingAdd(
                            reorderGapAdvanceCallbacksOver8ms, 1);
                }
            }
        } finally {
            // Set in finally so the word returns to even even if an exception escapes. Otherwise
            // appendReorderCallbackDiagnostics would spin forever waiting for an even value.
            REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER.set(this, sequence + 2L);
        }
    }

    /**
     * Clears the one-shot result flag so the next success or failure is counted for this attempt.
     * It also records the default geometry of 32 packets, priorities -4 and -4, and 16 configured
     * and actual slots, where 16 × 32 × 2048 = 1,048,576 passes the payload capacity check.
     */
    synchronized void recordNativeOpenAttempt() {
        nativeOpenAttempts += 1L;
        nativeOpenResultRecorded = false;
        recordNativeIngressConfiguration(32, -4, -4, 16, 16, 1_048_576L);
    }

    /**
     * Guards against counting more than one outcome per attempt. It starts false, so an outcome
     * recorded before any attempt is still counted once.
     */
    private volatile boolean nativeOpenResultRecorded;

    /**
     * Treats the requested buffer size as equal to the effective size, which gives a clamp ratio
     * of 500,000 ppm for native opens because their budget is half the effective size.
     */
    synchronized void recordNativeOpenSuccess(final int effectiveReceiveBufferBytes) {
        recordNativeOpenSuccess(effectiveReceiveBufferBytes, effectiveReceiveBufferBytes);
    }

    synchronized void recordNativeOpenSuccess(
            final int requestedReceiveBufferBytes,
            final int effectiveReceiveBufferBytes) {
        // A second success, or a success after a failure, is ignored until recordNativeOpenAttempt
        // clears the flag.
        if (nativeOpenResultRecorded) {
            return;
        }
        nativeOpenResultRecorded = true;
        nativeOpenSuccesses += 1L;
        backend = VideoDatagramTransport.Backend.NATIVE.label;
        // Passing true halves the effective buffer for the payload budget.
        recordReceiveBufferConfigurationLocked(
                requestedReceiveBufferBytes, effectiveReceiveBufferBytes, true);
    }

    /**
     * Recorded as an open failure with status 0. It shares the one-shot guard with real open
     * failures.
     */
    synchronized void recordNativeUnavailable(final String reason) {
        recordNativeOpenFailureLocked(0, cleanReason(reason, "native unavailable"));
    }

    synchronized void recordNativeOpenFailure(
            final int nativeStatus,
            final String reason) {
        recordNativeOpenFailureLocked(nativeStatus, reason);
    }

    /**
     * Callers hold the monitor. This applies the same one-shot guard as success, so only the first
     * outcome of an attempt changes the counters and the reason.
     */
    private void recordNativeOpenFailureLocked(
            final int nativeStatus,
            final String reason) {
        if (nativeOpenResultRecorded) {
            return;
        }
        nativeOpenResultRecorded = true;
        nativeOpenFailures += 1L;
        lastNativeStatus = nativeStatus;
        lastFallbackReason = cleanReason(reason, "native open failed");
    }

    /**
     * Counted independently of the open guard, so every fallback increments the counter and
     * replaces the last reason.
     */
    synchronized void recordJavaFallback(final String reason) {
        javaFallbacks += 1L;
        lastFallbackReason = cleanReason(reason, "native fallback");
    }

    synchronized void recordJavaOpen(final int effectiveReceiveBufferBytes) {
        recordJavaOpen(effectiveReceiveBufferBytes, effectiveReceiveBufferBytes);
    }

    /**
     * Sets the backend label and buffer fields without touching the open counters. The payload
     * budget equals the full effective size.
     */
    synchronized void recordJavaOpen(
            final int requestedReceiveBufferBytes,
            final int effectiveReceiveBufferBytes) {
        backend = VideoDatagramTransport.Backend.JAVA.label;
        recordReceiveBufferConfigurationLocked(
                requestedReceiveBufferBytes, effectiveReceiveBufferBytes, false);
    }

    /**
     * Lock-free, so concurrent receive threads never contend on the monitor for this counter.
     */
    void recordReceiveCall() {
        saturatingAtomicAdd(RECEIVE_CALLS_UPDATER, this, 1);
    }

    void recordTimeout() {
        saturatingAtomicAdd(RECEIVE_TIMEOUTS_UPDATER, this, 1);
    }

    /**
     * The packet is always counted. A negative payload size is clamped to 0 bytes, and the pair of
     * updates sits inside one borrowed-RTP seqlock write so readers see matching totals.
     */
    void recordRtpBorrowedView(final int payloadBytes) {
        final long start = beginBorrowedRtpDiagnosticsUpdate();
        try {
            saturatingAtomicAdd(RTP_BORROWED_VIEW_PACKETS_UPDATER, this, 1);
            saturatingAtomicAdd(
                    RTP_BORROWED_VIEW_PAYLOAD_BYTES_UPDATER,
                    this,
                    Math.max(0, payloadBytes));
        } finally {
            finishBorrowedRtpDiagnosticsUpdate(start);
        }
    }

    /**
     * Returns without touching the seqlock when both amounts are non-positive. If only one is
     * positive, saturatingAtomicAdd skips the other.
     */
    void recordRtpBorrowedDetach(
            final long packetCount,
            final long payloadBytes) {
        if (packetCount <= 0L && payloadBytes <= 0L) {
            return;
        }
        final long start = beginBorrowedRtpDiagnosticsUpdate();
        try {
            saturatingAtomicAdd(
                    RTP_BORROWED_DETACH_PACKETS_UPDATER,
                    this,
                    packetCount);
            saturatingAtomicAdd(
                    RTP_BORROWED_DETACH_PAYLOAD_BYTES_UPDATER,
                    this,
                    payloadBytes);
        } finally {
            finishBorrowedRtpDiagnosticsUpdate(start);
        }
    }

    /**
     * A single violation increment, still bracketed so it appears together with the view and
     * detach counters.
     */
    void recordRtpBorrowedLeaseViolation() {
        final long start = beginBorrowedRtpDiagnosticsUpdate();
        try {
            saturatingAtomicAdd(
                    RTP_BORROWED_LEASE_VIOLATIONS_UPDATER, this, 1);
        } finally {
            finishBorrowedRtpDiagnosticsUpdate(start);
        }
    }

    /**
     * Spins until the word is even, then CASes it to odd, so concurrent unsynchronized writers
     * exclude each other. Returns the even starting value that finishBorrowedRtpDiagnosticsUpdate
     * needs.
     */
    private long beginBorrowedRtpDiagnosticsUpdate() {
        while (true) {
            final long start = RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
            if ((start & 1L) != 0L) {
                // Another writer holds the odd value, so this yields instead of busy-retrying the
                // CAS.
                Thread.yield();
                continue;
            }
            if (RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER.compareAndSet(
                    this, start, start + 1L)) {
                return start;
            }
        }
    }

    private void finishBorrowedRtpDiagnosticsUpdate(final long start) {
        // start + 2 makes the word even again and different from start, so a reader that began at
        // start retries.
        RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER.set(this, start + 2L);
    }

    /**
     * Java receive errors leave lastNativeStatus unchanged.
     */
    synchronized void recordReceiveError() {
        receiveErrors += 1L;
    }

    /**
     * Counts the error together with the generic errors and remembers the native status.
     */
    synchronized void recordNativeReceiveError(final int status) {
        receiveErrors += 1L;
        lastNativeStatus = status;
    }

    /**
     * Validates first, so a rejected batch changes nothing. Unlike the native counter path, this
     * update is not bracketed by the hot-counter sequence.
     */
    synchronized void recordBatch(
            final int packetCount,
            final int truncatedCount) {
        validateBatchCounts(packetCount, truncatedCount);
        recordBatchCountersAtomic(packetCount, truncatedCount);
    }

    /**
     * All counter and timing checks run before any mutation, so an exception leaves every counter
     * unchanged. Timing samples are stored only when at least one direct packet was delivered, and
     * a batch with none must pass negative values for both delays.
     */
    synchronized void recordNativeBatch(
            final int packetCount,
            final int truncatedCount,
            final int directPackets,
            final long directBytes,
            final int fullCopyPackets,
            final long fullCopyBytes,
            final long firstDispatchDelayNanos,
            final long batchDrainDelayNanos) {
        validateNativeBatchCounters(
                packetCount, truncatedCount, directPackets, directBytes,
                fullCopyPackets, fullCopyBytes);
        validateNativeBatchTiming(
                directPackets, firstDispatchDelayNanos, batchDrainDelayNanos);
        recordNativeBatchCountersUnchecked(
                packetCount, truncatedCount, directPackets, directBytes,
                fullCopyPackets, fullCopyBytes);
        if (directPackets > 0) {
            recordNativeBatchTimingLocked(
                    firstDispatchDelayNanos, batchDrainDelayNanos);
        }
    }

    /**
     * Not synchronized, so callers that avoid the monitor can update counters lock-free. Timing
     * for such batches goes through recordNativeBatchTiming or recordNativeBatchTimingBatch
     * instead.
     */
    void recordNativeBatchCounters(
            final int packetCount, final int truncatedCount, final int directPackets,
            final long directBytes, final int fullCopyPackets, final long fullCopyBytes) {
        validateNativeBatchCounters(
                packetCount, truncatedCount, directPackets, directBytes, fullCopyPackets,
                fullCopyBytes);
        recordNativeBatchCountersUnchecked(
                packetCount, truncatedCount, directPackets, directBytes, fullCopyPackets,
                fullCopyBytes);
    }

    /**
     * Deliverable packets are packetCount minus truncatedCount. For example, 10 packets with 2
     * truncated leave 8, so 5 direct + 3 full-copy passes while 5 + 4 throws.
     */
    private static void validateNativeBatchCounters(
            final int packetCount, final int truncatedCount, final int directPackets,
            final long directBytes, final int fullCopyPackets, final long fullCopyBytes) {
        validateBatchCounts(packetCount, truncatedCount);
        final int deliverable = packetCount - truncatedCount;
        if (directPackets < 0 || directPackets > deliverable) {
            throw new IllegalArgumentException("directPackets must be within deliverable packets");
        }
        if (fullCopyPackets < 0 || fullCopyPackets > deliverable) {
            throw new IllegalArgumentException(
                    "fullCopyPackets must be within deliverable packets");
        }
        if (directPackets + fullCopyPackets > deliverable) {
            throw new IllegalArgumentException(
                    "direct and full-copy packets exceed deliverable packets");
        }
        if (directBytes < 0L || fullCopyBytes < 0L) {
            throw new IllegalArgumentException(
                    "native ingress byte counts must be non-negative");
        }
        // A byte total without a matching packet is rejected, although packets with zero bytes are
        // allowed.
        if (directPackets == 0 && directBytes != 0L) {
            throw new IllegalArgumentException("directBytes requires a direct packet");
        }
        if (fullCopyPackets == 0 && fullCopyBytes != 0L) {
            throw new IllegalArgumentException("fullCopyBytes requires a full-copy packet");
        }
    }

    /**
     * A batch with direct packets needs both delays non-negative, with the drain at least the
     * first dispatch. A batch without them needs both delays negative, so timing cannot be
     * published for an empty delivery.
     */
    private static void validateNativeBatchTiming(
            final int directPackets,
            final long firstDispatchDelayNanos,
            final long batchDrainDelayNanos) {
        if (directPackets > 0) {
            if (firstDispatchDelayNanos < 0L
                    || batchDrainDelayNanos < 0L) {
                throw new IllegalArgumentException(
                        "delivered native batches require non-negative timing samples");
            }
            if (batchDrainDelayNanos < firstDispatchDelayNanos) {
                throw new IllegalArgumentException(
                        "batch drain delay cannot precede first dispatch");
            }
        } else if (firstDispatchDelayNanos >= 0L
                || batchDrainDelayNanos >= 0L) {
            throw new IllegalArgumentException(
                    "empty native delivery cannot publish timing samples");
        }
    }

    /**
     * Callers must have validated the inputs. The batch counters and the four ingress counters are
     * updated inside one hot-counter write, so readNativeHotCounters never sees packets without
     * their copy counts.
     */
    private void recordNativeBatchCountersUnchecked(
            final int packetCount, final int truncatedCount, final int directPackets,
            final long directBytes, final int fullCopyPackets, final long fullCopyBytes) {
        final long nativeHotCountersStart = beginNativeHotCounterWrite();
        try {
            recordBatchCountersAtomic(packetCount, truncatedCount);
            saturatingAtomicAdd(NATIVE_DIRECT_PACKETS_UPDATER, this, directPackets);
            saturatingAtomicAdd(NATIVE_DIRECT_BYTES_UPDATER, this, directBytes);
            saturatingAtomicAdd(
                    NATIVE_FULL_COPY_PACKETS_UPDATER, this, fullCopyPackets);
            saturatingAtomicAdd(NATIVE_FULL_COPY_BYTES_UPDATER, this, fullCopyBytes);
        } finally {
            endNativeHotCounterWrite(nativeHotCountersStart);
        }
    }

    /**
     * Stores one timing pair and accepts only 0 ≤ first dispatch ≤ drain.
     */
    synchronized void recordNativeBatchTiming(
            final long firstDispatchDelayNanos,
            final long batchDrainDelayNanos) {
        if (firstDispatchDelayNanos < 0L
                || batchDrainDelayNanos < firstDispatchDelayNanos) {
            throw new IllegalArgumentException("native batch timing is invalid");
        }
        recordNativeBatchTimingLocked(
                firstDispatchDelayNanos, batchDrainDelayNanos);
    }

    /**
     * Checks each pair just before storing it, so if an entry is invalid the entries before it are
     * already stored when the exception is thrown.
     */
    synchronized void recordNativeBatchTimingBatch(
            final long[] firstDispatchDelayNanos,
            final long[] batchDrainDelayNanos,
            final int count) {
        validateTimingBatchArrays(firstDispatchDelayNanos, batchDrainDelayNanos, count);
        for (int index = 0; index < count; index++) {
            final long firstDispatch = firstDispatchDelayNanos[index];
            final long drainDelay = batchDrainDelayNanos[index];
            if (firstDispatch < 0L || drainDelay < firstDispatch) {
                throw new IllegalArgumentException("native batch timing is invalid");
            }
            recordNativeBatchTimingLocked(firstDispatch, drainDelay);
        }
    }

    /**
     * Callers hold the monitor and have validated the pair. Both arrays are written at the same
     * index and both lifetime maxima are raised. For example, first 200,000 and drain 900,000 with
     * maxima of -1 set the maxima to those two values.
     */
    private void recordNativeBatchTimingLocked(
            final long firstDispatchDelayNanos,
            final long batchDrainDelayNanos) {
        nativeFirstDispatchDelayNanos[nativeBatchTimingIndex] =
                firstDispatchDelayNanos;
        nativeBatchDrainDelayNanos[nativeBatchTimingIndex] = batchDrainDelayNanos;
        if (firstDispatchDelayNanos > nativeFirstDispatchLifetimeMaxNanos) {
            nativeFirstDispatchLifetimeMaxNanos = firstDispatchDelayNanos;
        }
        if (batchDrainDelayNanos > nativeBatchDrainLifetimeMaxNanos) {
            nativeBatchDrainLifetimeMaxNanos = batchDrainDelayNanos;
        }
        // Wraps from 255 back to 0. The count stops at 256, so snapshot copies all entries once
        // the ring is full.
        nativeBatchTimingIndex =
                (nativeBatchTimingIndex + 1) % NATIVE_BATCH_TIMING_WINDOW;
        if (nativeBatchTimingCount < NATIVE_BATCH_TIMING_WINDOW) {
            ++nativeBatchTimingCount;
        }
    }

    /**
     * Each value is -1 for "not measured" or a non-negative duration, and values below -1 throw.
     * Only the measured ones enter their windows.
     */
    synchronized void recordNativeProducerTiming(
            final long publishWaitNanos,
            final long receiveRearmGapNanos) {
        validateOptionalTiming(publishWaitNanos, "publishWaitNanos");
        validateOptionalTiming(receiveRearmGapNanos, "receiveRearmGapNanos");
        if (publishWaitNanos >= 0L) {
            nativePublishWaitNanos.add(publishWaitNanos);
        }
        if (receiveRearmGapNanos >= 0L) {
            nativeReceiveRearmGapNanos.add(receiveRearmGapNanos);
        }
    }

    /**
     * Unlike the single-sample path, -1 is not accepted here. Every entry up to count must be a
     * real non-negative gap, and entries before a bad one are already stored.
     */
    synchronized void recordNativeReceiveRearmTimingBatch(
            final long[] receiveRearmGapNanos,
            final int count) {
        validateTimingBatchArray(receiveRearmGapNanos, count);
        for (int index = 0; index < count; ++index) {
            final long gapNanos = receiveRearmGapNanos[index];
            if (gapNanos < 0L) {
                throw new IllegalArgumentException(
                        "receiveRearmGapNanos must be non-negative");
            }
            nativeReceiveRearmGapNanos.add(gapNanos);
        }
    }

    /**
     * All checks run before any recording. For example, take-to-first 100, drain 500 and release
     * 700 pass because 500 ≤ 700 − 100, while a release of 550 throws because the drain would
     * outlast the batch.
     */
    synchronized void recordNativeConsumerBatchTiming(
            final long completionToTakeNanos,
            final long takeToFirstCallbackNanos,
            final long handlerDrainNanos,
            final long takeToReleaseNanos,
            final long maxSingleCallbackNanos,
            final int callbackCount,
            final int callbacksOver1ms,
            final int callbacksOver2ms) {
        validateOptionalTiming(completionToTakeNanos, "completionToTakeNanos");
        validateOptionalTiming(takeToFirstCallbackNanos, "takeToFirstNanos");
        validateOptionalTiming(handlerDrainNanos, "handlerDrainNanos");
        validateOptionalTiming(takeToReleaseNanos, "takeToReleaseNanos");
        validateOptionalTiming(maxSingleCallbackNanos, "maxSingleCallbackNanos");
        validateCallbackCounts(
                callbackCount, callbacksOver1ms, callbacksOver2ms, maxSingleCallbackNanos);
        // A batch with zero callbacks may still report completion-to-take and take-to-release, but
        // no callback-derived timing.
        if (callbackCount == 0
                && (takeToFirstCallbackNanos >= 0L
                || handlerDrainNanos >= 0L
                || maxSingleCallbackNanos >= 0L)) {
            throw new IllegalArgumentException(
                    "callback timing requires at least one callback");
        }
        if (maxSingleCallbackNanos >= 0L && handlerDrainNanos >= 0L
                && maxSingleCallbackNanos > handlerDrainNanos) {
            throw new IllegalArgumentException(
                    "maximum callback cannot exceed handler drain");
        }
        if (takeToFirstCallbackNanos >= 0L && handlerDrainNanos >= 0L
                && takeToReleaseNanos >= 0L
                && (takeToFirstCallbackNanos > takeToReleaseNanos
                || handlerDrainNanos
                > takeToReleaseNanos - takeToFirstCallbackNanos)) {
            throw new IllegalArgumentException(
                    "handler drain cannot extend beyond batch release");
        }
        // Timing windows are updated under the monitor first. The counters then go through the
        // hot-counter seqlock so lock-free readers see them as one set.
        recordNativeConsumerTimingLocked(
                completionToTakeNanos,
                takeToFirstCallbackNanos,
                handlerDrainNanos,
                takeToReleaseNanos,
                maxSingleCallbackNanos);
        recordNativeConsumerCallbackCountersUnchecked(
                callbackCount, callbacksOver1ms, callbacksOver2ms);
    }

    /**
     * Not synchronized. It validates and records only the three callback counters; timing windows
     * are untouched.
     */
    void recordNativeConsumerCallbackCounters(
            final int callbackCount,
            final int callbacksOver1ms,
            final int callbacksOver2ms,
            final long maxSingleCallbackNanos) {
        validateCallbackCounts(
                callbackCount, callbacksOver1ms, callbacksOver2ms, maxSingleCallbackNanos);
        recordNativeConsumerCallbackCountersUnchecked(
                callbackCount, callbacksOver1ms, callbacksOver2ms);
    }

    /**
     * Every entry is validated before any is stored, so a bad entry leaves all windows unchanged.
     * This path records timing only and no callback counts.
     */
    synchronized void recordNativeConsumerTimingBatch(
            final long[] completionToTakeNanos,
            final long[] takeToFirstCallbackNanos,
            final long[] handlerDrainNanos,
            final long[] takeToReleaseNanos,
            final long[] maxSingleCallbackNanos,
            final int count) {
        validateTimingBatchArray(completionToTakeNanos, count);
        validateTimingBatchArray(takeToFirstCallbackNanos, count);
        validateTimingBatchArray(handlerDrainNanos, count);
        validateTimingBatchArray(takeToReleaseNanos, count);
        validateTimingBatchArray(maxSingleCallbackNanos, count);
        for (int index = 0; index < count; ++index) {
            validateNativeConsumerTiming(
                    completionToTakeNanos[index],
                    takeToFirstCallbackNanos[index],
                    handlerDrainNanos[index],
                    takeToReleaseNanos[index],
                    maxSingleCallbackNanos[index]);
        }
        for (int index = 0; index < count; ++index) {
            recordNativeConsumerTimingLocked(
                    completionToTakeNanos[index],
                    takeToFirstCallbackNanos[index],
                    handlerDrainNanos[index],
                    takeToReleaseNanos[index],
                    maxSingleCallbackNanos[index]);
        }
    }

    /**
     * Each stage duration is optional (-1). Non-negative ones enter their own window, so stages
     * can have different sample counts.
     */
    synchronized void recordMediaStageSample(
            final long rtpParseCopyNanos,
            final long fecOriginalNanos,
            final long fecParityNanos,
            final long reorderOfferNanos,
            final long emissionsDepacketizeNanos,
            final long auFinalizeNanos,
            final long actualQueueAdmissionNanos,
            final long receiverResidualNanos) {
        validateOptionalTiming(rtpParseCopyNanos, "rtpParseCopyNanos");
        validateOptionalTiming(fecOriginalNanos, "fecOriginalNanos");
        validateOptionalTiming(fecParityNanos, "fecParityNanos");
        validateOptionalTiming(reorderOfferNanos, "reorderOfferNanos");
        validateOptionalTiming(emissionsDepacketizeNanos, "emissionsDepacketizeNanos");
        validateOptionalTiming(auFinalizeNanos, "auFinalizeNanos");
        validateOptionalTiming(actualQueueAdmissionNanos, "actualQueueAdmissionNanos");
        validateOptionalTiming(receiverResidualNanos, "receiverResidualNanos");
        if (rtpParseCopyNanos >= 0L) mediaRtpParseCopyNanos.add(rtpParseCopyNanos);
        if (fecOriginalNanos >= 0L) mediaFecOriginalNanos.add(fecOriginalNanos);
        if (fecParityNanos >= 0L) mediaFecParityNanos.add(fecParityNanos);
        if (reorderOfferNanos >= 0L) mediaReorderOfferNanos.add(reorderOfferNanos);
        if (emissionsDepacketizeNanos >= 0L) {
            mediaEmissionsDepacketizeNanos.add(emissionsDepacketizeNanos);
        }
        if (auFinalizeNanos >= 0L) mediaAuFinalizeNanos.add(auFinalizeNanos);
        if (actualQueueAdmissionNanos >= 0L) {
            mediaActualQueueAdmissionNanos.add(actualQueueAdmissionNanos);
        }
        if (receiverResidualNanos >= 0L) {
            mediaReceiverResidualNanos.add(receiverResidualNanos);
        }
    }

    /**
     * Accepts a ring snapshot, rejects inconsistent eviction context, delegates the scalar queue
     * fields to the overload, then copies the context histograms. Older versions are dropped
     * silently, and an equal version is processed again.
     */
    synchronized void updateNativeIngressQueue(
            final NativeVideoIngressBatchRing.Snapshot snapshot) {
        // Checked explicitly so the NullPointerException names the argument, before any field is
        // read.
        if (snapshot == null) {
            throw new NullPointerException("native ingress queue snapshot");
        }
        // The staleness check comes before validation, so an outdated snapshot is ignored even if
        // its counters are inconsistent.
        if (snapshot.version < nativeIngressQueueSnapshotVersion) {
            return;
        }
        // The totals are computed with saturating adds, so extreme inputs pin at Long.MAX_VALUE
        // instead of wrapping into a false match. For example, 2 handling, 1 releasing and 0 idle
        // give 3, which must equal evictedBatches.
        final long consumerStateTotal = saturatingAdd(saturatingAdd(
                snapshot.evictionConsumerHandling, snapshot.evictionConsumerReleasing),
                snapshot.evictionConsumerIdle);
        final long depthTotal = saturatingBucketSum(
                snapshot.evictionDepth1,
                snapshot.evictionDepth2To4,
                snapshot.evictionDepth5To8,
                snapshot.evictionDepth9To16,
                snapshot.evictionDepthGe17);
        final long dwellTotal = saturatingBucketSum(
                snapshot.evictionDwellLt1ms,
                snapshot.evictionDwell1To4ms,
                snapshot.evictionDwell4To16ms,
                snapshot.evictionDwell16To64ms,
                snapshot.evictionDwellGe64ms);
        // The age totals include the Unknown bucket, so every evicted batch is in exactly one age
        // bucket.
        final long lastTakeAgeTotal = saturatingAdd(snapshot.evictionLastTakeAgeUnknown,
                saturatingBucketSum(snapshot.evictionLastTakeAgeLt1ms,
                        snapshot.evictionLastTakeAge1To4ms,
                        snapshot.evictionLastTakeAge4To16ms,
                        snapshot.evictionLastTakeAge16To64ms,
                        snapshot.evictionLastTakeAgeGe64ms));
        final long lastReleaseAgeTotal = saturatingAdd(snapshot.evictionLastReleaseAgeUnknown,
                saturatingBucketSum(snapshot.evictionLastReleaseAgeLt1ms,
                        snapshot.evictionLastReleaseAge1To4ms,
                        snapshot.evictionLastReleaseAge4To16ms,
                        snapshot.evictionLastReleaseAge16To64ms,
                        snapshot.evictionLastReleaseAgeGe64ms));
        // Every bucket must be non-negative, and each of the five groups must sum exactly to the
        // evicted batch count.
        if (snapshot.evictionConsumerHandling < 0L
                || snapshot.evictionConsumerReleasing < 0L
                || snapshot.evictionConsumerIdle < 0L
                || snapshot.evictionDepth1 < 0L
                || snapshot.evictionDepth2To4 < 0L
                || snapshot.evictionDepth5To8 < 0L
                || snapshot.evictionDepth9To16 < 0L
                || snapshot.evictionDepthGe17 < 0L
                || snapshot.evictionDwellLt1ms < 0L
                || snapshot.evictionDwell1To4ms < 0L
                || snapshot.evictionDwell4To16ms < 0L
                || snapshot.evictionDwell16To64ms < 0L
                || snapshot.evictionDwellGe64ms < 0L
                || snapshot.evictionLastTakeAgeUnknown < 0L
                || snapshot.evictionLastTakeAgeLt1ms < 0L
                || snapshot.evictionLastTakeAge1To4ms < 0L
                || snapshot.evictionLastTakeAge4To16ms < 0L
                || snapshot.evictionLastTakeAge16To64ms < 0L
                || snapshot.evictionLastTakeAgeGe64ms < 0L
                || snapshot.evictionLastReleaseAgeUnknown < 0L
                || snapshot.evictionLastReleaseAgeLt1ms < 0L
                || snapshot.evictionLastReleaseAge1To4ms < 0L
                || snapshot.evictionLastReleaseAge4To16ms < 0L
                || snapshot.evictionLastReleaseAge16To64ms < 0L
                || snapshot.evictionLastReleaseAgeGe64ms < 0L
                || consumerStateTotal != snapshot.evictedBatches
                || depthTotal != snapshot.evictedBatches
                || dwellTotal != snapshot.evictedBatches
                || lastTakeAgeTotal != snapshot.evictedBatches
                || lastReleaseAgeTotal != snapshot.evictedBatches) {
            throw new IllegalArgumentException(
                    "native ingress eviction context counters are inconsistent");
        }
        // No context bucket may fall below its stored value, which is what makes the plain
        // assignments further down safe.
        if (snapshot.evictionConsumerHandling < nativeIngressEvictionConsumerHandling
                || snapshot.evictionConsumerReleasing
                < nativeIngressEvictionConsumerReleasing
                || snapshot.evictionConsumerIdle < nativeIngressEvictionConsumerIdle
                || snapshot.evictionDepth1 < nativeIngressEvictionDepth1
                || snapshot.evictionDepth2To4 < nativeIngressEvictionDepth2To4
                || snapshot.evictionDepth5To8 < nativeIngressEvictionDepth5To8
                || snapshot.evictionDepth9To16 < nativeIngressEvictionDepth9To16
                || snapshot.evictionDepthGe17 < nativeIngressEvictionDepthGe17
                || snapshot.evictionDwellLt1ms < nativeIngressEvictionDwellLt1ms
                || snapshot.evictionDwell1To4ms < nativeIngressEvictionDwell1To4ms
                || snapshot.evictionDwell4To16ms < nativeIngressEvictionDwell4To16ms
                || snapshot.evictionDwell16To64ms < nativeIngressEvictionDwell16To64ms
                || snapshot.evictionDwellGe64ms < nativeIngressEvictionDwellGe64ms
                || snapshot.evictionLastTakeAgeUnknown
                < nativeIngressEvictionLastTakeAgeUnknown
                || snapshot.evictionLastTakeAgeLt1ms
                < nativeIngressEvictionLastTakeAgeLt1ms
                || snapshot.evictionLastTakeAge1To4ms < nativeIngressEvictionLastTakeAge1To4ms
                || snapshot.evictionLastTakeAge4To16ms
                < nativeIngressEvictionLastTakeAge4To16ms
                || snapshot.evictionLastTakeAge16To64ms
                < nativeIngressEvictionLastTakeAge16To64ms
                || snapshot.evictionLastTakeAgeGe64ms < nativeIngressEvictionLastTakeAgeGe64ms
                || snapshot.evictionLastReleaseAgeUnknown
                < nativeIngressEvictionLastReleaseAgeUnknown
                || snapshot.evictionLastReleaseAgeLt1ms
                < nativeIngressEvictionLastReleaseAgeLt1ms
                || snapshot.evictionLastReleaseAge1To4ms
                < nativeIngressEvictionLastReleaseAge1To4ms
                || snapshot.evictionLastReleaseAge4To16ms
                < nativeIngressEvictionLastReleaseAge4To16ms
                || snapshot.evictionLastReleaseAge16To64ms
                < nativeIngressEvictionLastReleaseAge16To64ms
                || snapshot.evictionLastReleaseAgeGe64ms
                < nativeIngressEvictionLastReleaseAgeGe64ms) {
            throw new IllegalArgumentException(
                    "native ingress eviction context counters must be monotonic");
        }
        // Runs the scalar checks and stores those fields before any context field is written, so a
        // rejection there leaves the stored context histograms unchanged.
        updateNativeIngressQueue(
                snapshot.version,
                snapshot.currentDepth,
                snapshot.maxDepth,
                snapshot.occupancyHighWater,
                snapshot.ringFullEpisodes,
                snapshot.evictedBatches,
                snapshot.evictedPackets,
                snapshot.evictedBytes,
                snapshot.producerFreeSlotWaitCount,
                snapshot.producerFreeSlotWaitTotalNanos,
                snapshot.producerFreeSlotWaitMaxNanos,
                snapshot.producerFreeSlotWaitLt1ms,
                snapshot.producerFreeSlotWait1To4ms,
                snapshot.producerFreeSlotWait4To16ms,
                snapshot.producerFreeSlotWait16To64ms,
                snapshot.producerFreeSlotWaitGe64ms,
                snapshot.activeFreeSlotWaiters,
                snapshot.lastRingFullEventMonotonicNanos);
        // Plain overwrites are enough here because the monotonic check above guarantees none of
        // these values decreases.
        nativeIngressEvictionConsumerHandling = snapshot.evictionConsumerHandling;
        nativeIngressEvictionConsumerReleasing = snapshot.evictionConsumerReleasing;
        nativeIngressEvictionConsumerIdle = snapshot.evictionConsumerIdle;
        nativeIngressEvictionDepth1 = snapshot.evictionDepth1;
        nativeIngressEvictionDepth2To4 = snapshot.evictionDepth2To4;
        nativeIngressEvictionDepth5To8 = snapshot.evictionDepth5To8;
        nativeIngressEvictionDepth9To16 = snapshot.evictionDepth9To16;
        nativeIngressEvictionDepthGe17 = snapshot.evictionDepthGe17;
        nativeIngressEvictionDwellLt1ms = snapshot.evictionDwellLt1ms;
        nativeIngressEvictionDwell1To4ms = snapshot.evictionDwell1To4ms;
        nativeIngressEvictionDwell4To16ms = snapshot.evictionDwell4To16ms;
        nativeIngressEvictionDwell16To64ms = snapshot.evictionDwell16To64ms;
        nativeIngressEvictionDwellGe64ms = snapshot.evictionDwellGe64ms;
        nativeIngressEvictionLastTakeAgeUnknown = snapshot.evictionLastTakeAgeUnknown;
        nativeIngressEvictionLastTakeAgeLt1ms = snapshot.evictionLastTakeAgeLt1ms;
        nativeIngressEvictionLastTakeAge1To4ms = snapshot.evictionLastTakeAge1To4ms;
        nativeIngressEvictionLastTakeAge4To16ms = snapshot.evictionLastTakeAge4To16ms;
        nativeIngressEvictionLastTakeAge16To64ms = snapshot.evictionLastTakeAge16To64ms;
        nativeIngressEvictionLastTakeAgeGe64ms = snapshot.evictionLastTakeAgeGe64ms;
        nativeIngressEvictionLastReleaseAgeUnknown = snapshot.evictionLastReleaseAgeUnknown;
        nativeIngressEvictionLastReleaseAgeLt1ms = snapshot.evictionLastReleaseAgeLt1ms;
        nativeIngressEvictionLastReleaseAge1To4ms = snapshot.evictionLastReleaseAge1To4ms;
        nativeIngressEvictionLastReleaseAge4To16ms = snapshot.evictionLastReleaseAge4To16ms;
        nativeIngressEvictionLastReleaseAge16To64ms =
                snapshot.evictionLastReleaseAge16To64ms;
        nativeIngressEvictionLastReleaseAgeGe64ms =
                snapshot.evictionLastReleaseAgeGe64ms;
    }

    /**
     * -1 lets version 0 be accepted first. Later snapshots must carry a version at least as large
     * as the newest seen.
     */
    private long nativeIngressQueueSnapshotVersion = -1L;

    /**
     * Scalar form of the queue update, which the snapshot overload also calls. It validates ranges
     * and cross-counter consistency, then merges cumulative counters with max.
     */
    synchronized void updateNativeIngressQueue(
            final long snapshotVersion,
            final int queueDepth,
            final int maxQueueDepth,
            final int occupancyHighWater,
            final long backpressureEpisodes,
            final long evictedBatches,
            final long evictedPackets,
            final long evictedBytes,
            final long freeSlotWaitCount,
            final long freeSlotWaitTotalNanos,
            final long freeSlotWaitMaxNanos,
            final long freeSlotWaitLt1ms,
            final long freeSlotWait1To4ms,
            final long freeSlotWait4To16ms,
            final long freeSlotWait16To64ms,
            final long freeSlotWaitGe64ms,
            final int activeFreeSlotWaiters,
            final long lastRingFullEventMonotonicNanos) {
        if (snapshotVersion < 0L) {
            throw new IllegalArgumentException(
                    "native ingress queue snapshot version must be non-negative");
        }
        if (snapshotVersion < nativeIngressQueueSnapshotVersion) {
            return;
        }
        // Bounds use the actual ring slot count from the last recorded configuration, which is
        // first passed to validateLeaseCapacity.
        final int ringSlots = nativeIngressRingSlotsActual;
        NativeUdpBatchReceiver.validateLeaseCapacity(ringSlots);
        // Enforces 0 ≤ depth ≤ max depth ≤ high-water ≤ slots. For 16 slots, depth 3, max 5 and
        // high-water 5 pass, while a high-water of 4 throws.
        if (queueDepth < 0 || queueDepth > ringSlots) {
            throw new IllegalArgumentException("native ingress queue depth is invalid");
        }
        if (maxQueueDepth < queueDepth || maxQueueDepth > ringSlots) {
            throw new IllegalArgumentException("native ingress maximum depth is invalid");
        }
        if (occupancyHighWater < maxQueueDepth || occupancyHighWater > ringSlots) {
            throw new IllegalArgumentException(
                    "native ingress occupancy high-water is invalid");
        }
        // At most one producer waits for a free slot at a time, so activeFreeSlotWaiters must be 0
        // or 1.
        if (backpressureEpisodes < 0L
                || evictedBatches < 0L
                || evictedPackets < 0L
                || evictedBytes < 0L
                || freeSlotWaitCount < 0L
                || freeSlotWaitTotalNanos < 0L
                || freeSlotWaitMaxNanos < 0L
                || freeSlotWaitLt1ms < 0L
                || freeSlotWait1To4ms < 0L
                || freeSlotWait4To16ms < 0L
                || freeSlotWait16To64ms < 0L
                || freeSlotWaitGe64ms < 0L
                || activeFreeSlotWaiters < 0
                || activeFreeSlotWaiters > 1
                || lastRingFullEventMonotonicNanos < 0L) {
            throw new IllegalArgumentException(
                    "native ingress backpressure telemetry must be non-negative");
        }
        // For example, 2 evicted batches + 3 completed waits + 1 active waiter give 6, which
        // backpressureEpisodes must equal.
        final long wholePathEpisodes =
                saturatingAdd(saturatingAdd(evictedBatches, freeSlotWaitCount),
                        activeFreeSlotWaiters);
        final long waitBucketTotal = saturatingBucketSum(freeSlotWaitLt1ms,
                freeSlotWait1To4ms, freeSlotWait4To16ms, freeSlotWait16To64ms,
                freeSlotWaitGe64ms);
        // Also rejects wait time reported without any waits, and requires a zero last-full
        // timestamp exactly when there have been no episodes.
        if (backpressureEpisodes != wholePathEpisodes
                || waitBucketTotal != freeSlotWaitCount
                || (freeSlotWaitCount == 0L
                && (freeSlotWaitTotalNanos != 0L || freeSlotWaitMaxNanos != 0L))
                || (backpressureEpisodes == 0L)
                != (lastRingFullEventMonotonicNanos == 0L)) {
            throw new IllegalArgumentException(
                    "native ingress backpressure counters are inconsistent");
        }
        // Only the three eviction totals are required to be monotonic. The other cumulative fields
        // are merged with max below.
        if (evictedBatches < nativeIngressEvictedBatches
                || evictedPackets < nativeIngressEvictedPackets
                || evictedBytes < nativeIngressEvictedBytes) {
            throw new IllegalArgumentException(
                    "native ingress eviction counters must be monotonic");
        }
        // Depth is a current reading and is overwritten. The maximum and high-water only rise.
        nativeIngressQueueDepth = queueDepth;
        if (maxQueueDepth > nativeIngressQueueMaxDepth) {
            nativeIngressQueueMaxDepth = maxQueueDepth;
        }
        nativeIngressOccupancyHighWater =
                Math.max(nativeIngressOccupancyHighWater, occupancyHighWater);
        // A new full event is seen when the episodes grew and the timestamp changed. The kernel
        // drop baseline then moves to the current aggregate so the delta counts drops from that
        // point on.
        if (backpressureEpisodes > nativeIngressBackpressureEpisodes
                && nativeIngressLastFullEventMonotonicNanos
                != lastRingFullEventMonotonicNanos) {
            nativeIngressLastFullEventKernelDropBaseline = nativeKernelSocketDrops;
            nativeIngressLastFullEventKernelDropDelta = 0L;
            nativeIngressLastFullEventMonotonicNanos = lastRingFullEventMonotonicNanos;
        }
        // max keeps the stored counters from ever decreasing, even when a later snapshot reports a
        // smaller value.
        nativeIngressBackpressureEpisodes =
                Math.max(nativeIngressBackpressureEpisodes, backpressureEpisodes);
        nativeIngressEvictedBatches = Math.max(nativeIngressEvictedBatches, evictedBatches);
        nativeIngressEvictedPackets = Math.max(nativeIngressEvictedPackets, evictedPackets);
        nativeIngressEvictedBytes = Math.max(nativeIngressEvictedBytes, evictedBytes);
        nativeProducerFreeSlotWaitCount =
                Math.max(nativeProducerFreeSlotWaitCount, freeSlotWaitCount);
        nativeProducerFreeSlotWaitTotalNanos =
                Math.max(nativeProducerFreeSlotWaitTotalNanos, freeSlotWaitTotalNanos);
        nativeProducerFreeSlotWaitMaxNanos =
                Math.max(nativeProducerFreeSlotWaitMaxNanos, freeSlotWaitMaxNanos);
        nativeProducerFreeSlotWaitLt1ms =
                Math.max(nativeProducerFreeSlotWaitLt1ms, freeSlotWaitLt1ms);
        nativeProducerFreeSlotWait1To4ms =
                Math.max(nativeProducerFreeSlotWait1To4ms, freeSlotWait1To4ms);
        nativeProducerFreeSlotWait4To16ms =
                Math.max(nativeProducerFreeSlotWait4To16ms, freeSlotWait4To16ms);
        nativeProducerFreeSlotWait16To64ms =
                Math.max(nativeProducerFreeSlotWait16To64ms, freeSlotWait16To64ms);
        nativeProducerFreeSlotWaitGe64ms =
                Math.max(nativeProducerFreeSlotWaitGe64ms, freeSlotWaitGe64ms);
        // Overwritten because it is a current state (0 or 1) rather than a cumulative count.
        nativeProducerActiveFreeSlotWaiters = activeFreeSlotWaiters;
        // Stored as a max so later calls drop snapshots older than the newest accepted one.
        nativeIngressQueueSnapshotVersion =
                Math.max(nativeIngressQueueSnapshotVersion, snapshotVersion);
    }

    /**
     * A full event older than the stored one is ignored, and an equal time re-baselines with the
     * delta reset to 0. The kernel total is left to the drop events, whose newest total it must
     * equal.
     */
    synchronized void recordNativeIngressRingFullEventBaseline(
            final long lastRingFullEventMonotonicNanos,
            final boolean kernelDropSupported,
            final long lastRingFullEventKernelDropTotal) {
        // The event time must be positive and the drop total non-negative. Zero time is reserved
        // for "no full event yet".
        if (lastRingFullEventMonotonicNanos <= 0L
                || lastRingFullEventKernelDropTotal < 0L) {
            throw new IllegalArgumentException(
                    "native ingress full-event baseline is invalid");
        }
        if (lastRingFullEventMonotonicNanos
                < nativeIngressLastFullEventMonotonicNanos) {
            return;
        }
        nativeIngressLastFullEventMonotonicNanos = lastRingFullEventMonotonicNanos;
        nativeIngressLastFullEventKernelDropBaseline =
                lastRingFullEventKernelDropTotal;
        nativeIngressLastFullEventKernelDropDelta = 0L;
        // Only raises the supported flag. A false argument never clears it here.
        if (kernelDropSupported) {
            nativeKernelSocketDropSupported = true;
        }
    }

    /**
     * Requires a positive episode count. Even when the baseline call ignores an older timestamp,
     * the episode count is still raised and one active free-slot waiter is recorded.
     */
    synchronized void recordNativeIngressRingFullStarted(
            final long monotonicNanos,
            final long backpressureEpisodes,
            final boolean kernelDropSupported,
            final long lastRingFullEventKernelDropTotal) {
        if (backpressureEpisodes <= 0L) {
            throw new IllegalArgumentException(
                    "native ingress full-event count is invalid");
        }
        recordNativeIngressRingFullEventBaseline(
                monotonicNanos, kernelDropSupported, lastRingFullEventKernelDropTotal);
        // Raised only, never lowered, so an out-of-order call cannot shrink the episode total.
        if (backpressureEpisodes > nativeIngressBackpressureEpisodes) {
            nativeIngressBackpressureEpisodes = backpressureEpisodes;
        }
        nativeProducerActiveFreeSlotWaiters = 1;
    }

    /**
     * Same as the ring-full start, except that no active waiter is recorded because an eviction
     * does not block the producer.
     */
    synchronized void recordNativeIngressEvictionStarted(
            final long monotonicNanos,
            final long backpressureEpisodes,
            final boolean kernelDropSupported,
            final long lastRingFullEventKernelDropTotal) {
        if (backpressureEpisodes <= 0L) {
            throw new IllegalArgumentException(
                    "native ingress eviction-event count is invalid");
        }
        recordNativeIngressRingFullEventBaseline(
                monotonicNanos, kernelDropSupported, lastRingFullEventKernelDropTotal);
        if (backpressureEpisodes > nativeIngressBackpressureEpisodes) {
            nativeIngressBackpressureEpisodes = backpressureEpisodes;
        }
    }

    /**
     * Times are compared by subtraction rather than directly. For example, start 1,000,000, last
     * event 1,500,000 and posted 3,000,000 give a first delay of 2,000,000 ns and a last delay of
     * 1,500,000 ns, and both fall in the 1–4 ms bucket.
     */
    synchronized void recordNativeIngressEvictionSignal(
            final long evictedBatches,
            final long firstEvictedSequence,
            final long lastEvictedSequence,
            final long evictionStartNanos,
            final long lastEvictionEventNanos,
            final long signalPostedNanos) {
        if (evictedBatches <= 0L
                || firstEvictedSequence <= 0L
                || lastEvictedSequence < firstEvictedSequence
                || lastEvictionEventNanos - evictionStartNanos < 0L
                || signalPostedNanos - lastEvictionEventNanos < 0L) {
            throw new IllegalArgumentException(
                    "native ingress eviction signal context is invalid");
        }
        // Signals count one per call, while signaled batches add the batch count carried by each
        // signal.
        nativeIngressEvictionSignals = saturatingAdd(nativeIngressEvictionSignals, 1L);
        nativeIngressEvictionSignaledBatches =
                saturatingAdd(nativeIngressEvictionSignaledBatches, evictedBatches);
        recordNativeIngressEvictionSignalDelay(
                signalPostedNanos - evictionStartNanos, true);
        recordNativeIngressEvictionSignalDelay(
                signalPostedNanos - lastEvictionEventNanos, false);
    }

    /**
     * Adds to the applied totals and overwrites the last-applied fields, so they always describe
     * the newest applied eviction.
     */
    synchronized void recordNativeIngressEvictionApplied(
            final long evictedBatches,
            final long firstEvictedSequence,
            final long lastEvictedSequence,
            final long mediaGeneration) {
        if (evictedBatches <= 0L
                || firstEvictedSequence <= 0L
                || lastEvictedSequence < firstEvictedSequence
                || mediaGeneration < 0L) {
            throw new IllegalArgumentException(
                    "native ingress eviction applied context is invalid");
        }
        nativeIngressEvictionAppliedSignals =
                saturatingAdd(nativeIngressEvictionAppliedSignals, 1L);
        nativeIngressEvictionAppliedBatches =
                saturatingAdd(nativeIngressEvictionAppliedBatches, evictedBatches);
        nativeIngressEvictionLastAppliedFirstSequence = firstEvictedSequence;
        nativeIngressEvictionLastAppliedLastSequence = lastEvictedSequence;
        nativeIngressEvictionLastAppliedBatchCount = evictedBatches;
        nativeIngressEvictionLastAppliedMediaGeneration = mediaGeneration;
    }

    /**
     * Maps a delay through timingBucket into one of five counters, choosing the first-delay or
     * last-delay histogram by the flag.
     */
    private void recordNativeIngressEvictionSignalDelay(
            final long delayNanos,
            final boolean first) {
        final int bucket = timingBucket(delayNanos);
        if (first) {
            if (bucket == 0) {
                nativeIngressEvictionFirstSignalDelayLt1ms =
                        saturatingAdd(nativeIngressEvictionFirstSignalDelayLt1ms, 1L);
            } else if (bucket == 1) {
                nativeIngressEvictionFirstSignalDelay1To4ms =
                        saturatingAdd(nativeIngressEvictionFirstSignalDelay1To4ms, 1L);
            } else if (bucket == 2) {
                nativeIngressEvictionFirstSignalDelay4To16ms =
                        saturatingAdd(nativeIngressEvictionFirstSignalDelay4To16ms, 1L);
            } else if (bucket == 3) {
                nativeIngressEvictionFirstSignalDelay16To64ms =
                        saturatingAdd(nativeIngressEvictionFirstSignalDelay16To64ms, 1L);
            } else {
                nativeIngressEvictionFirstSignalDelayGe64ms =
                        saturatingAdd(nativeIngressEvictionFirstSignalDelayGe64ms, 1L);
            }
        } else if (bucket == 0) {
            nativeIngressEvictionLastSignalDelayLt1ms =
                    saturatingAdd(nativeIngressEvictionLastSignalDelayLt1ms, 1L);
        } else if (bucket == 1) {
            nativeIngressEvictionLastSignalDelay1To4ms =
                    saturatingAdd(nativeIngressEvictionLastSignalDelay1To4ms, 1L);
        } else if (bucket == 2) {
            nativeIngressEvictionLastSignalDelay4To16ms =
                    saturatingAdd(nativeIngressEvictionLastSignalDelay4To16ms, 1L);
        } else if (bucket == 3) {
            nativeIngressEvictionLastSignalDelay16To64ms =
                    saturatingAdd(nativeIngressEvictionLastSignalDelay16To64ms, 1L);
        } else {
            nativeIngressEvictionLastSignalDelayGe64ms =
                    saturatingAdd(nativeIngressEvictionLastSignalDelayGe64ms, 1L);
        }
    }

    /**
     * Short form that fills in consumer priority -4, 16 configured and actual slots, and a
     * capacity of batchSize × 32,768 bytes, which equals 16 × batchSize × 2048 and so passes the
     * geometry check. For batch 32 that is 1,048,576 bytes.
     */
    synchronized void recordNativeIngressConfiguration(
            final int batchSize,
            final int nativeIngressThreadPriority) {
        recordNativeIngressConfiguration(
                batchSize,
                nativeIngressThreadPriority,
                -4,
                16,
                16,
                batchSize * 32_768L);
    }

    /**
     * Validates everything before storing, so a rejected configuration leaves the previous values
     * in place. It records only requested priorities; applied values come from the result
     * recorders.
     */
    synchronized void recordNativeIngressConfiguration(
            final int batchSize,
            final int nativeIngressThreadPriority,
            final int videoConsumerThreadPriority,
            final int ringSlotsConfigured,
            final int ringSlotsActual,
            final long ringPayloadCapacityBytes) {
        NativeUdpBatchReceiver.validateLeaseBatchSize(batchSize);
        if (nativeIngressThreadPriority != -1 && nativeIngressThreadPriority != -4
                && nativeIngressThreadPriority != -8) {
            throw new IllegalArgumentException(
                    "native ingress priority must be -1, -4, or -8");
        }
        if (videoConsumerThreadPriority != -1 && videoConsumerThreadPriority != -4
                && videoConsumerThreadPriority != -8) {
            throw new IllegalArgumentException(
                    "video consumer priority must be -1, -4, or -8");
        }
        NativeUdpBatchReceiver.validateLeaseCapacity(ringSlotsConfigured);
        NativeUdpBatchReceiver.validateLeaseCapacity(ringSlotsActual);
        // The product is computed in long. For example, 16 slots × 64 packets × 2048 = 2,097,152
        // bytes is the only capacity accepted for that geometry.
        if (ringPayloadCapacityBytes != (long) ringSlotsActual * batchSize * 2048L) {
            throw new IllegalArgumentException(
                    "native ingress payload capacity does not match geometry");
        }
        nativeIngressBatchSize = batchSize;
        nativeIngressRingSlotsConfigured = ringSlotsConfigured;
        nativeIngressRingSlotsActual = ringSlotsActual;
        nativeIngressRingPayloadCapacityBytes = ringPayloadCapacityBytes;
        nativeIngressThreadPriorityRequested = nativeIngressThreadPriority;
        videoConsumerThreadPriorityRequested = videoConsumerThreadPriority;
    }

    /**
     * Only the first result is kept. Its requested priority must equal the configured one or it
     * throws without setting the guard. A non-blank failure increments the failure count and
     * stores the trimmed text; otherwise the stored text is cleared.
     */
    synchronized void recordNativeIngressThreadPriorityResult(
            final int requestedPriority,
            final int appliedPriority,
            final boolean fallbackApplied,
            final String failure) {
        if (nativeIngressThreadPriorityResultRecorded) {
            return;
        }
        if (requestedPriority != nativeIngressThreadPriorityRequested) {
            throw new IllegalArgumentException(
                    "native ingress priority result does not match configuration");
        }
        nativeIngressThreadPriorityResultRecorded = true;
        nativeIngressThreadPriorityApplied = appliedPriority;
        nativeIngressThreadPriorityFallbackApplied = fallbackApplied;
        if (failure != null && failure.trim().length() != 0) {
            nativeIngressThreadPriorityFailures =
                    saturatingAdd(nativeIngressThreadPriorityFailures, 1);
            nativeIngressThreadPriorityFailure =
                    cleanReason(failure, "setThreadPriority rejected");
        } else {
            nativeIngressThreadPriorityFailure = "";
        }
    }

    /**
     * Mirrors the native ingress priority result recorder, with its own guard, fields and default
     * failure text.
     */
    synchronized void recordVideoConsumerThreadPriorityResult(
            final int requestedPriority,
            final int appliedPriority,
            final boolean fallbackApplied,
            final String failure) {
        if (videoConsumerThreadPriorityResultRecorded) {
            return;
        }
        if (requestedPriority != videoConsumerThreadPriorityRequested) {
            throw new IllegalArgumentException(
                    "video consumer priority result does not match configuration");
        }
        videoConsumerThreadPriorityResultRecorded = true;
        videoConsumerThreadPriorityApplied = appliedPriority;
        videoConsumerThreadPriorityFallbackApplied = fallbackApplied;
        if (failure != null && failure.trim().length() != 0) {
            videoConsumerThreadPriorityFailures =
                    saturatingAdd(videoConsumerThreadPriorityFailures, 1);
            videoConsumerThreadPriorityFailure =
                    cleanReason(failure, "video consumer setThreadPriority rejected");
        } else {
            videoConsumerThreadPriorityFailure = "";
        }
    }

    /**
     * The supported flag is always overwritten, even with false. The total is left to the drop
     * events, whose newest total it must equal. The delta since the last full event is updated
     * only after at least one backpressure episode and while the total is at or above its baseline.
     */
    synchronized void updateNativeKernelSocketDrops(
            final boolean supported,
            final long totalDrops) {
        // Negative totals throw before the supported flag is written.
        if (totalDrops < 0L) {
            throw new IllegalArgumentException(
                    "native kernel socket drops must be non-negative");
        }
        nativeKernelSocketDropSupported = supported;
        // The aggregate itself is never written here. The delta is refreshed only for totals at or
        // above the stored aggregate. For example, baseline 40 and total 45 set the delta to 5.
        if (supported && totalDrops >= nativeKernelSocketDrops) {
            if (nativeIngressBackpressureEpisodes > 0L
                    && totalDrops >= nativeIngressLastFullEventKernelDropBaseline) {
                nativeIngressLastFullEventKernelDropDelta =
                        totalDrops - nativeIngressLastFullEventKernelDropBaseline;
            }
        }
    }

    /**
     * Convenience form without a phase snapshot, which only works while phase telemetry is
     * disabled.
     */
    synchronized long recordPositiveNativeKernelSocketDropObservation(
            final boolean supported,
            final long previousTotalDrops,
            final long totalDrops,
            final long measurementLoNanos,
            final long kernelReceiveNanos,
            final long measurementHiNanos,
            final int packetCount,
            final long receiverWaitNanos) {
        return recordPositiveNativeKernelSocketDropObservation(
                supported, previousTotalDrops, totalDrops, measurementLoNanos,
                kernelReceiveNanos, measurementHiNanos, packetCount, receiverWaitNanos,
                null);
    }

    /**
     * Records a kernel drop increase as one ring event and returns its sequence, or returns 0 when
     * no event is stored. Every check that can throw runs before the aggregate or the ring
     * changes, apart from the hook run partway through.
     */
    synchronized long recordPositiveNativeKernelSocketDropObservation(
            final boolean supported,
            final long previousTotalDrops,
            final long totalDrops,
            final long measurementLoNanos,
            final long kernelReceiveNanos,
            final long measurementHiNanos,
            final int packetCount,
            final long receiverWaitNanos,
            final NativeUdpBatchReceiver.KernelDropPhaseSnapshot phaseSnapshot) {
        // packetCount must be positive because the event records how many packets the receive
        // returned.
        if (previousTotalDrops < 0L
                || totalDrops < 0L
                || packetCount <= 0
                || receiverWaitNanos < 0L) {
            throw new IllegalArgumentException(
                    "positive native kernel drop observation is invalid");
        }
        // An unsupported platform must report zero totals and must never have recorded drops
        // before. It returns 0 without storing an event.
        if (!supported) {
            if (previousTotalDrops != 0L || totalDrops != 0L) {
                throw new IllegalArgumentException(
                        "unsupported native kernel drop total must be zero");
            }
            if (nativeKernelDropEventCount != 0 || nativeKernelSocketDrops != 0L) {
                throw new IllegalStateException(
                        "native kernel drop support regressed after observation");
            }
            nativeKernelSocketDropSupported = false;
            nativeKernelSocketDrops = 0L;
            return 0L;
        }
        // previousTotalDrops must equal the stored aggregate, so consecutive observations chain
        // without gaps.
        if (nativeKernelSocketDrops != previousTotalDrops) {
            throw new IllegalArgumentException(
                    "native kernel drop positive baseline is inconsistent");
        }
        // A decreasing total is ignored and returns 0 without changing any state.
        if (totalDrops < previousTotalDrops) {
            return 0L;
        }
        // Only a real increase needs valid time bounds, with 0 ≤ lo ≤ receive ≤ hi.
        if (totalDrops > previousTotalDrops
                && (measurementLoNanos < 0L || kernelReceiveNanos < measurementLoNanos
                || measurementHiNanos < kernelReceiveNanos)) {
            throw new IllegalArgumentException(
                    "positive native kernel drop event time bounds are invalid");
        }
        // An unchanged total only confirms support and stores no event.
        if (totalDrops == previousTotalDrops) {
            nativeKernelSocketDropSupported = true;
            return 0L;
        }
        // When phase telemetry is on, a positive increase needs a phase snapshot that is enabled,
        // carries a drop observation, and has packetCount at RETURNED_PACKETS. The overload that
        // passes null therefore throws for every increase while phase telemetry is on.
        if (kernelDropPhaseTelemetryEnabled
                && (phaseSnapshot == null || !phaseSnapshot.enabled()
                || !phaseSnapshot.hasDropObservation()
                || packetCount != phaseSnapshot.valueAt(
                        NativeUdpBatchReceiver.KernelDropPhaseSnapshot.RETURNED_PACKETS))) {
            throw new IllegalArgumentException(
                    "kernel drop phase observation is missing or inconsistent");
        }
        // The next sequence and overwrite count are computed with addExact before any mutation, so
        // exhaustion fails cleanly.
        final long sequence;
        final long nextSequence;
        final long nextOverwritten;
        try {
            sequence = nextNativeKernelDropEventSequence;
            nextSequence = Math.addExact(sequence, 1L);
            nextOverwritten = nativeKernelDropEventCount == KERNEL_DROP_EVENT_CAPACITY
                    ? Math.addExact(nativeKernelDropEventOverwritten, 1L)
                    : nativeKernelDropEventOverwritten;
            // Checks the ring invariant. After 20 events, count 16 and overwritten 4 require the
            // next sequence to be 4 + 16 + 1 = 21.
            if (sequence != Math.addExact(nativeKernelDropEventOverwritten,
                    nativeKernelDropEventCount + 1L)) {
                throw new IllegalStateException(
                        "native kernel drop event sequence is inconsistent");
            }
        } catch (final ArithmeticException error) {
            // Overflow of the sequence or overwrite counter is reported as an
            // IllegalStateException with the arithmetic error as its cause.
            throw new IllegalStateException(
                    "native kernel drop event sequence is exhausted", error);
        }
        // The aggregate changes before the event is stored. The test hook runs in between, and
        // snapshot() cannot observe that gap because both run under the monitor.
        nativeKernelSocketDropSupported = true;
        nativeKernelSocketDrops = totalDrops;
        // Same delta rule as updateNativeKernelSocketDrops, applied to the new total.
        if (nativeIngressBackpressureEpisodes > 0L
                && totalDrops >= nativeIngressLastFullEventKernelDropBaseline) {
            nativeIngressLastFullEventKernelDropDelta =
                    totalDrops - nativeIngressLastFullEventKernelDropBaseline;
        }
        // Read once into a local so that a concurrent setter cannot change the hook between the
        // null check and the call.
        final Runnable afterAggregateHook =
                afterKernelDropAggregateBeforeEventForTesting;
        if (afterAggregateHook != null) {
            afterAggregateHook.run();
        }
        nextNativeKernelDropEventSequence = nextSequence;
        final int index = nativeKernelDropEventWriteIndex;
        nativeKernelDropEventSequences[index] = sequence;
        nativeKernelDropEventLoNanos[index] = measurementLoNanos;
        nativeKernelDropEventReceiveNanos[index] = kernelReceiveNanos;
        nativeKernelDropEventHiNanos[index] = measurementHiNanos;
        nativeKernelDropEventTotals[index] = totalDrops;
        // Always positive here, because equal or lower totals returned earlier.
        nativeKernelDropEventDeltas[index] = totalDrops - previousTotalDrops;
        nativeKernelDropEventPackets[index] = packetCount;
        nativeKernelDropEventWaitNanos[index] = receiverWaitNanos;
        // When phase telemetry is on, the earlier check guarantees phaseSnapshot is non-null. Its
        // first 27 values are copied into this slot's block at index × 27.
        if (kernelDropPhaseTelemetryEnabled) {
            final int eventValueBase = index * 27;
            for (int value = 0; value < 27; ++value) {
                nativeKernelDropPhaseEventValues[eventValueBase + value] =
                        phaseSnapshot.valueAt(value);
            }
        }
        // The head always holds the newest stored sequence, so head − count + 1 is the oldest
        // sequence still in the ring.
        nativeKernelDropEventHeadSequence = sequence;
        nativeKernelDropEventWriteIndex = (nativeKernelDropEventWriteIndex + 1)
                % KERNEL_DROP_EVENT_CAPACITY;
        // The count grows to 16. After that each write replaces the oldest slot and applies the
        // precomputed overwrite count.
        if (nativeKernelDropEventCount < KERNEL_DROP_EVENT_CAPACITY) {
            ++nativeKernelDropEventCount;
        } else {
            nativeKernelDropEventOverwritten = nextOverwritten;
        }
        // Sequences start at 1, so a return of 0 always means no event was stored.
        return sequence;
    }

    /**
     * Stored in a volatile field so that a hook set on one thread is visible to the recording
     * thread. Passing null removes it.
     */
    void setAfterKernelDropAggregateBeforeEventForTesting(
            final Runnable hook) {
        afterKernelDropAggregateBeforeEventForTesting = hook;
    }

    /**
     * Negative sizes are clamped to 0. For a native open with 4,194,304 requested and 2,097,152
     * effective, the budget is 1,048,576 and the clamp ratio is 1,048,576 × 1,000,000 / 4,194,304
     * = 250,000 ppm. A requested size of 0 gives a ratio of 0 and avoids division by zero.
     */
    private void recordReceiveBufferConfigurationLocked(
            final int requestedBytes,
            final int effectiveBytes,
            final boolean native_) {
        requestedReceiveBufferBytes = Math.max(0, requestedBytes);
        effectiveReceiveBufferBytes = Math.max(0, effectiveBytes);
        normalizedReceiveBufferPayloadBudgetBytes =
                native_ ? effectiveReceiveBufferBytes / 2 : effectiveReceiveBufferBytes;
        if (requestedReceiveBufferBytes == 0) {
            receiveBufferClampRatioPpm = 0L;
        } else {
            receiveBufferClampRatioPpm = Math.min(Long.MAX_VALUE,
                    (long) normalizedReceiveBufferPayloadBudgetBytes * 1_000_000L
                            / requestedReceiveBufferBytes);
        }
    }

    /**
     * Adds five buckets with saturation, so the total pins at Long.MAX_VALUE instead of
     * overflowing.
     */
    private static long saturatingBucketSum(
            final long bucket1,
            final long bucket2,
            final long bucket3,
            final long bucket4,
            final long bucket5) {
        return saturatingAdd(saturatingAdd(saturatingAdd(
                saturatingAdd(bucket1, bucket2), bucket3), bucket4), bucket5);
    }

    /**
     * Requires 0 ≤ truncatedCount ≤ packetCount. An empty batch with zero truncation is allowed.
     */
    private static void validateBatchCounts(final int packetCount, final int truncatedCount) {
        if (packetCount < 0) {
            throw new IllegalArgumentException("packetCount must be non-negative");
        }
        if (truncatedCount < 0 || truncatedCount > packetCount) {
            throw new IllegalArgumentException("truncatedCount must be within the batch");
        }
    }

    /**
     * -1 is the "not measured" marker. Any other negative value is rejected with the argument name
     * in the message.
     */
    private static void validateOptionalTiming(final long nanos, final String name) {
        if (nanos < -1L) {
            throw new IllegalArgumentException(name + " must be -1 or non-negative");
        }
    }

    /**
     * A null array throws NullPointerException, and count must lie in 0..length. Entry values are
     * checked separately.
     */
    private static void validateTimingBatchArray(
            final long[] samples,
            final int count) {
        if (samples == null) {
            throw new NullPointerException("timing samples");
        }
        if (count < 0 || count > samples.length) {
            throw new IllegalArgumentException("timing sample count is outside the array");
        }
    }

    private static void validateTimingBatchArrays(
            final long[] first,
            final long[] second,
            final int count) {
        validateTimingBatchArray(first, count);
        validateTimingBatchArray(second, count);
    }

    /**
     * Per-entry checks for the consumer timing batch. These are the same ordering rules as the
     * single-sample path, without the callback-count checks.
     */
    private static void validateNativeConsumerTiming(
            final long completionToTakeNanos,
            final long takeToFirstCallbackNanos,
            final long handlerDrainNanos,
            final long takeToReleaseNanos,
            final long maxSingleCallbackNanos) {
        validateOptionalTiming(completionToTakeNanos, "completionToTakeNanos");
        validateOptionalTiming(takeToFirstCallbackNanos, "takeToFirstNanos");
        validateOptionalTiming(handlerDrainNanos, "handlerDrainNanos");
        validateOptionalTiming(takeToReleaseNanos, "takeToReleaseNanos");
        validateOptionalTiming(maxSingleCallbackNanos, "maxSingleCallbackNanos");
        if (maxSingleCallbackNanos >= 0L && handlerDrainNanos >= 0L
                && maxSingleCallbackNanos > handlerDrainNanos) {
            throw new IllegalArgumentException(
                    "maximum callback cannot exceed handler drain");
        }
        if (takeToFirstCallbackNanos >= 0L && handlerDrainNanos >= 0L
                && takeToReleaseNanos >= 0L
                && (takeToFirstCallbackNanos > takeToReleaseNanos
                || handlerDrainNanos
                > takeToReleaseNanos - takeToFirstCallbackNanos)) {
            throw new IllegalArgumentException(
                    "handler drain cannot extend beyond batch release");
        }
    }

    /**
     * Requires 0 ≤ over-2ms ≤ over-1ms ≤ count. When a maximum is known, over-1ms must be positive
     * exactly when the maximum exceeds 1 ms, and likewise for 2 ms. For example, a maximum of
     * 1,500,000 ns needs over-1ms > 0 and over-2ms = 0.
     */
    private static void validateCallbackCounts(
            final int callbackCount,
            final int callbacksOver1ms,
            final int callbacksOver2ms,
            final long maxSingleCallbackNanos) {
        if (callbackCount < 0
                || callbacksOver1ms < 0
                || callbacksOver2ms < 0
                || callbacksOver2ms > callbacksOver1ms
                || callbacksOver1ms > callbackCount) {
            throw new IllegalArgumentException("native callback counts are inconsistent");
        }
        if (maxSingleCallbackNanos < 0L) {
            return;
        }
        if ((maxSingleCallbackNanos > ONE_MILLISECOND_NANOS) != (callbacksOver1ms > 0)
                || (maxSingleCallbackNanos > TWO_MILLISECONDS_NANOS)
                != (callbacksOver2ms > 0)) {
            throw new IllegalArgumentException(
                    "native callback threshold counts disagree with maximum duration");
        }
    }

    private void recordBatchCountersAtomic(
            final int packetCount,
            final int truncatedCount) {
        // An empty batch changes nothing, so nonemptyBatches counts only batches with packets.
        if (packetCount == 0) {
            return;
        }
        saturatingAtomicAdd(PACKETS_UPDATER, this, packetCount);
        saturatingAtomicAdd(NONEMPTY_BATCHES_UPDATER, this, 1);
        int currentMax = maxBatchPackets;
        // Retries until either another thread has stored a value at least as large or this CAS
        // wins. The maximum therefore never goes down.
        while (packetCount > currentMax
                && !MAX_BATCH_PACKETS_UPDATER.compareAndSet(
                this, currentMax, packetCount)) {
            currentMax = maxBatchPackets;
        }
        saturatingAtomicAdd(TRUNCATED_PACKETS_UPDATER, this, truncatedCount);
    }

    /**
     * Callers hold the monitor and have validated the values. Each measured value enters its
     * window, and -1 values are skipped.
     */
    private void recordNativeConsumerTimingLocked(
            final long completionToTakeNanos,
            final long takeToFirstCallbackNanos,
            final long handlerDrainNanos,
            final long takeToReleaseNanos,
            final long maxSingleCallbackNanos) {
        if (completionToTakeNanos >= 0L) {
            nativeCompletionToTakeNanos.add(completionToTakeNanos);
        }
        if (takeToFirstCallbackNanos >= 0L) {
            nativeTakeToFirstNanos.add(takeToFirstCallbackNanos);
        }
        if (handlerDrainNanos >= 0L) {
            nativeHandlerDrainNanos.add(handlerDrainNanos);
        }
        if (takeToReleaseNanos >= 0L) {
            nativeTakeToReleaseNanos.add(takeToReleaseNanos);
        }
        if (maxSingleCallbackNanos >= 0L) {
            nativeMaxSingleCallbackNanos.add(maxSingleCallbackNanos);
        }
    }

    /**
     * Callers must have validated the counts. The three counters change inside one hot-counter
     * write so that readers never see over-threshold counts ahead of the total.
     */
    private void recordNativeConsumerCallbackCountersUnchecked(
            final int callbackCount,
            final int callbacksOver1ms,
            final int callbacksOver2ms) {
        final long nativeHotCountersStart = beginNativeHotCounterWrite();
        try {
            saturatingAtomicAdd(NATIVE_CALLBACK_COUNT_UPDATER, this, callbackCount);
            saturatingAtomicAdd(NATIVE_CALLBACKS_OVER_1MS_UPDATER, this, callbacksOver1ms);
            saturatingAtomicAdd(NATIVE_CALLBACKS_OVER_2MS_UPDATER, this, callbacksOver2ms);
        } finally {
            endNativeHotCounterWrite(nativeHotCountersStart);
        }
    }

    /**
     * Spins until the word is even and this thread's CAS makes it odd. It returns the odd value,
     * which endNativeHotCounterWrite advances to the next even value.
     */
    private long beginNativeHotCounterWrite() {
        long start = NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER.get(this);
        while ((start & 1L) != 0L
                || !NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER
                .compareAndSet(this, start, start + 1L)) {
            start = NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER.get(this);
        }
        return start + 1L;
    }

    private void endNativeHotCounterWrite(final long odd) {
        NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER.set(this, odd + 1L);
    }

    /**
     * Non-positive amounts are ignored, so counters never decrease. The CAS loop pins at
     * Long.MAX_VALUE. For example, a current value of MAX − 3 plus 5 stores MAX.
     */
    private static void saturatingAtomicAdd(
            final AtomicLongFieldUpdater<VideoTransportTelemetry> updater,
            final VideoTransportTelemetry telemetry,
            final long amount) {
        if (amount <= 0L) {
            return;
        }
        long current = updater.get(telemetry);
        while (true) {
            final long updated = current > Long.MAX_VALUE - amount
                    ? Long.MAX_VALUE
                    : current + amount;
            if (updater.compareAndSet(telemetry, current, updated)) {
                return;
            }
            current = updater.get(telemetry);
        }
    }

    /**
     * Appends space-separated key=value tokens. The reorder counters are also read through their
     * own sequence.
     */
    synchronized void appendLightweightDiagnostics(final StringBuilder builder) {
        // Checked before anything is appended, so a null builder leaves no partial output.
        if (builder == null) {
            throw new NullPointerException("diagnostics line");
        }
        // Each token begins with a space so that the text can follow whatever the builder already
        // holds. Bucket lists are comma-separated in ascending bucket order.
        builder.append(" vtBatch=").append(nativeIngressBatchSize)
                .append(" vtRingSlotsConfigured=").append(nativeIngressRingSlotsConfigured)
                .append(" vtRingSlotsActual=").append(nativeIngressRingSlotsActual)
                .append(" vtRingPayloadCapacityBytes=")
                .append(nativeIngressRingPayloadCapacityBytes)
                .append(" vtPrioReq=").append(nativeIngressThreadPriorityRequested)
                .append(" vtPrioApplied=").append(nativeIngressThreadPriorityApplied)
                .append(" vtPrioFallback=").append(nativeIngressThreadPriorityFallbackApplied)
                .append(" vtPrioFail=").append(nativeIngressThreadPriorityFailures)
                .append(" vtConsumerPrioReq=")
                .append(videoConsumerThreadPriorityRequested)
                .append(" vtConsumerPrioApplied=")
                .append(videoConsumerThreadPriorityApplied)
                .append(" vtConsumerPrioFallback=")
                .append(videoConsumerThreadPriorityFallbackApplied)
                .append(" vtConsumerPrioFail=")
                .append(videoConsumerThreadPriorityFailures)
                .append(" vtBufReq=").append(requestedReceiveBufferBytes)
                .append(" vtBufActual=").append(effectiveReceiveBufferBytes)
                .append(" vtBufBudget=")
                .append(normalizedReceiveBufferPayloadBudgetBytes)
                .append(" vtBufClampPpm=").append(receiveBufferClampRatioPpm)
                .append(" vtRingOccHwm=").append(nativeIngressOccupancyHighWater)
                .append(" vtRingFull=").append(nativeIngressBackpressureEpisodes)
                .append(" vtRingWaitCount=")
                .append(nativeProducerFreeSlotWaitCount)
                .append(" vtRingWaitTotalNs=")
                .append(nativeProducerFreeSlotWaitTotalNanos)
                .append(" vtRingWaitMaxNs=")
                .append(nativeProducerFreeSlotWaitMaxNanos)
                .append(" vtRingWaitBuckets=")
                .append(nativeProducerFreeSlotWaitLt1ms).append(',')
                .append(nativeProducerFreeSlotWait1To4ms).append(',')
                .append(nativeProducerFreeSlotWait4To16ms).append(',')
                .append(nativeProducerFreeSlotWait16To64ms).append(',')
                .append(nativeProducerFreeSlotWaitGe64ms)
                .append(" vtRingLastFullMonoNs=")
                .append(nativeIngressLastFullEventMonotonicNanos)
                .append(" vtRingLastFullKernelDropDelta=")
                .append(nativeIngressLastFullEventKernelDropDelta)
                .append(" vtKernelDropSupported=")
                .append(nativeKernelSocketDropSupported)
                .append(" vtKernelDrops=")
                .append(nativeKernelSocketDrops);
        // Reorder counters come last and are read through their own sequence.
        appendReorderCallbackDiagnostics(builder);
    }

    /**
     * Reads the per-generation reorder counters with the reorder sequence. The writer takes this
     * monitor too, so holding it here excludes the writer. Only a pass that starts and ends on the
     * same even sequence is used.
     */
    private void appendReorderCallbackDiagnostics(
            final StringBuilder builder) {
        // The locals are given defaults only to satisfy definite assignment. They are appended
        // only after a pass with matching even sequence values.
        long generation = Long.MIN_VALUE;
        long callbacks = 0L;
        long multiEmissionCallbacks = 0L;
        long gapAdvanceCallbacks = 0L;
        long callbacksOver8ms = 0L;
        long multiEmissionCallbacksOver8ms = 0L;
        long gapAdvanceCallbacksOver8ms = 0L;
        int maxEmissionCount = 0;
        int maxGapAdvanceCount = 0;
        long maxCallbackNanos = 0L;
        long multiEmissionMaxCallbackNanos = 0L;
        long gapAdvanceMaxCallbackNanos = 0L;
        long start;
        long end = 0L;
        // A continue inside this do-while jumps to the loop condition. An odd start can never
        // equal an even end, and an odd end fails the parity test, so the loop retries until it
        // gets a clean pass.
        do {
            start = REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
            if ((start & 1L) != 0L) {
                Thread.yield();
                continue;
            }
            generation = reorderCallbackMediaGeneration;
            callbacks = reorderCallbackCount;
            multiEmissionCallbacks = reorderMultiEmissionCallbacks;
            gapAdvanceCallbacks = reorderGapAdvanceCallbacks;
            callbacksOver8ms = reorderCallbacksOver8ms;
            multiEmissionCallbacksOver8ms =
                    reorderMultiEmissionCallbacksOver8ms;
            gapAdvanceCallbacksOver8ms = reorderGapAdvanceCallbacksOver8ms;
            maxEmissionCount = reorderMaxEmissionCount;
            maxGapAdvanceCount = reorderMaxGapAdvanceCount;
            maxCallbackNanos = reorderMaxCallbackNanos;
            multiEmissionMaxCallbackNanos =
                    reorderMultiEmissionMaxCallbackNanos;
            gapAdvanceMaxCallbackNanos =
                    reorderGapAdvanceMaxCallbackNanos;
            end = REORDER_CALLBACK_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
        } while (start != end || (end & 1L) != 0L);
        builder.append(" vtReorderCbGen=").append(generation)
                .append(" vtReorderCb=").append(callbacks)
                .append(" vtReorderMultiCb=").append(multiEmissionCallbacks)
                .append(" vtReorderGapCb=").append(gapAdvanceCallbacks)
                .append(" vtReorderSlow8Cb=").append(callbacksOver8ms)
                .append(" vtReorderMultiSlow8Cb=")
                .append(multiEmissionCallbacksOver8ms)
                .append(" vtReorderGapSlow8Cb=")
                .append(gapAdvanceCallbacksOver8ms)
                .append(" vtReorderMaxEmit=").append(maxEmissionCount)
                .append(" vtReorderMaxGap=").append(maxGapAdvanceCount)
                .append(" vtReorderMaxCbNs=").append(maxCallbackNanos)
                .append(" vtReorderMultiMaxCbNs=")
                .append(multiEmissionMaxCallbackNanos)
                .append(" vtReorderGapMaxCbNs=")
                .append(gapAdvanceMaxCallbackNanos);
    }

    /**
     * The monitor does not exclude borrowed-RTP writers, because they are unsynchronized. The
     * seqlock retry loop is what yields five matching values.
     */
    synchronized void appendBorrowedRtpDiagnostics(
            final StringBuilder builder) {
        if (builder == null) {
            throw new NullPointerException("diagnostics line");
        }
        while (true) {
            final long start = RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
            if ((start & 1L) != 0L) {
                Thread.yield();
                continue;
            }
            final long viewPackets = rtpBorrowedViewPackets;
            final long viewPayloadBytes = rtpBorrowedViewPayloadBytes;
            final long detachPackets = rtpBorrowedDetachPackets;
            final long detachPayloadBytes = rtpBorrowedDetachPayloadBytes;
            final long leaseViolations = rtpBorrowedLeaseViolations;
            final long end =
                    RTP_BORROWED_DIAGNOSTICS_SEQUENCE_UPDATER.get(this);
            // Appends only when the word was even before the copy and unchanged after it.
            // Otherwise the copy may mix values from one update and the next, so it is discarded.
            if (start == end && (end & 1L) == 0L) {
                appendBorrowedRtpDiagnostics(
                        builder, viewPackets, viewPayloadBytes, detachPackets,
                        detachPayloadBytes, leaseViolations);
                return;
            }
        }
    }

    /**
     * Small set of scalars copied under the monitor. The native flag comes from comparing the
     * backend label, and truncatedPackets is read directly rather than through the hot-counter
     * seqlock.
     */
    synchronized VideoTransportRealtimeSnapshot snapshotRealtimeScalars() {
        return new VideoTransportRealtimeSnapshot(
                VideoDatagramTransport.Backend.NATIVE.label.equals(backend),
                nativeIngressQueueDepth,
                nativeIngressOccupancyHighWater,
                nativeIngressBackpressureEpisodes,
                nativeProducerFreeSlotWaitCount,
                nativeProducerFreeSlotWaitTotalNanos,
                nativeProducerFreeSlotWaitMaxNanos,
                nativeKernelSocketDropSupported,
                nativeKernelSocketDrops,
                receiveErrors,
                truncatedPackets);
    }

    /**
     * Writes the same five keys with -1 values, so a consumer of the line finds the same keys
     * whether or not telemetry is available.
     */
    static void appendUnavailableBorrowedRtpDiagnostics(
            final StringBuilder builder) {
        if (builder == null) {
            throw new NullPointerException("diagnostics line");
        }
        appendBorrowedRtpDiagnostics(builder, -1L, -1L, -1L, -1L, -1L);
    }

    /**
     * Key order is fixed, and both the live and the unavailable paths use this one formatter.
     */
    private static void appendBorrowedRtpDiagnostics(
            final StringBuilder builder,
            final long viewPackets,
            final long viewPayloadBytes,
            final long detachPackets,
            final long detachPayloadBytes,
            final long leaseViolations) {
        builder.append(" rtpBorrowedViewPackets=").append(viewPackets)
                .append(" rtpBorrowedViewPayloadBytes=")
                .append(viewPayloadBytes)
                .append(" rtpBorrowedDetachPackets=")
                .append(detachPackets)
                .append(" rtpBorrowedDetachPayloadBytes=")
                .append(detachPayloadBytes)
                .append(" rtpBorrowedLeaseViolations=")
                .append(leaseViolations);
    }

    /**
     * Takes one snapshot and passes it to the model in six calls: scalars, pipeline timing,
     * eviction, kernel drop events, phase events and media stages. All six see the same moment.
     */
    void publishTo(final StatsModel model) {
        final Snapshot snapshot = snapshot();
        model.publishVideoTransportTelemetry(
                snapshot.backend,
                snapshot.nativeOpenAttempts,
                snapshot.nativeOpenSuccesses,
                snapshot.nativeOpenFailures,
                snapshot.javaFallbacks,
                snapshot.lastFallbackReason,
                snapshot.lastNativeStatus,
                snapshot.receiveCalls,
                snapshot.receiveTimeouts,
                snapshot.receiveErrors,
                snapshot.packets,
                snapshot.nonemptyBatches,
                snapshot.maxBatchPackets,
                snapshot.truncatedPackets,
                snapshot.nativeDirectPackets,
                snapshot.nativeDirectBytes,
                snapshot.nativeIngressFullCopyPackets,
                snapshot.nativeIngressFullCopyBytes,
                snapshot.nativeIngressQueueDepth,
                snapshot.nativeIngressQueueMaxDepth,
                snapshot.nativeIngressOccupancyHighWater,
                snapshot.nativeIngressBackpressureEpisodes,
                snapshot.nativeProducerFreeSlotWaitCount,
                snapshot.nativeProducerFreeSlotWaitTotalNanos,
                snapshot.nativeProducerFreeSlotWaitMaxNanos,
                snapshot.nativeProducerFreeSlotWaitLt1ms,
                snapshot.nativeProducerFreeSlotWait1To4ms,
                snapshot.nativeProducerFreeSlotWait4To16ms,
                snapshot.nativeProducerFreeSlotWait16To64ms,
                snapshot.nativeProducerFreeSlotWaitGe64ms,
                snapshot.nativeIngressLastFullEventMonotonicNanos,
                snapshot.nativeIngressLastFullEventKernelDropDelta,
                snapshot.nativeKernelSocketDropSupported,
                snapshot.nativeKernelSocketDrops,
                snapshot.nativeIngressBatchSize,
                snapshot.nativeIngressRingSlotsConfigured,
                snapshot.nativeIngressRingSlotsActual,
                snapshot.nativeIngressRingPayloadCapacityBytes,
                snapshot.nativeIngressThreadPriorityRequested,
                snapshot.nativeIngressThreadPriorityApplied,
                snapshot.nativeIngressThreadPriorityFallbackApplied,
                snapshot.nativeIngressThreadPriorityFailures,
                snapshot.nativeIngressThreadPriorityFailure,
                snapshot.videoConsumerThreadPriorityRequested,
                snapshot.videoConsumerThreadPriorityApplied,
                snapshot.videoConsumerThreadPriorityFallbackApplied,
                snapshot.videoConsumerThreadPriorityFailures,
                snapshot.videoConsumerThreadPriorityFailure,
                snapshot.requestedReceiveBufferBytes,
                snapshot.normalizedReceiveBufferPayloadBudgetBytes,
                snapshot.receiveBufferClampRatioPpm,
                snapshot.nativeFirstDispatchP50Nanos,
                snapshot.nativeFirstDispatchP95Nanos,
                snapshot.nativeFirstDispatchMaxNanos,
                snapshot.nativeBatchDrainP50Nanos,
                snapshot.nativeBatchDrainP95Nanos,
                snapshot.nativeBatchDrainMaxNanos,
                snapshot.effectiveReceiveBufferBytes);
        model.publishVideoTransportPipelineTimingTelemetry(
                snapshot.nativePublishWaitStats,
                snapshot.nativeReceiveRearmGapStats,
                snapshot.nativeCompletionToTakeStats,
                snapshot.nativeTakeToFirstStats,
                snapshot.nativeHandlerDrainStats,
                snapshot.nativeTakeToReleaseStats,
                snapshot.nativeMaxSingleCallbackStats,
                snapshot.nativeCallbackCount,
                snapshot.nativeCallbacksOver1ms,
                snapshot.nativeCallbacksOver2ms);
        model.publishVideoTransportEvictionTelemetry(
                snapshot.nativeIngressEvictionStats);
        model.publishVideoTransportKernelDropEvents(
                snapshot.nativeKernelDropEventHeadSequence,
                snapshot.nativeKernelDropEventCount,
                snapshot.nativeKernelDropEventOverwritten,
                snapshot.nativeKernelDropEventValues);
        // Uses the same batch-size fallback of 32 as snapshot(), so the published size agrees with
        // the one that was checked there.
        model.publishVideoTransportKernelDropPhaseEvents(
                snapshot.kernelDropPhaseTelemetryEnabled,
                snapshot.nativeIngressBatchSize > 0
                        ? snapshot.nativeIngressBatchSize : 32,
                snapshot.nativeKernelDropEventHeadSequence,
                snapshot.nativeKernelDropEventCount,
                snapshot.nativeKernelDropEventOverwritten,
                snapshot.nativeKernelDropPhaseEventValues);
        model.publishVideoTransportMediaStageTelemetry(
                snapshot.mediaRtpParseCopyStats,
                snapshot.mediaFecOriginalStats,
                snapshot.mediaFecParityStats,
                snapshot.mediaReorderOfferStats,
                snapshot.mediaEmissionsDepacketizeStats,
                snapshot.mediaAuFinalizeStats,
                snapshot.mediaActualQueueAdmissionStats,
                snapshot.mediaReceiverResidualStats);
    }

    /**
     * Copies every field and window under the monitor, then sorts and computes percentiles on
     * private copies after releasing it. It throws IllegalStateException when the kernel drop ring
     * and the aggregate total disagree.
     */
    private Snapshot snapshot() {
        final Snapshot snapshot;
        final long[] firstDispatchSamples;
        final long[] drainSamples;
        final long firstDispatchLifetimeMaxNanos;
        final long batchDrainLifetimeMaxNanos;
        final long[][] pipelineSamples;
        final long[] pipelineLifetimeMaxNanos;
        final long[][] mediaStageSamples;
        final long[] mediaStageLifetimeMaxNanos;
        synchronized (this) {
            // Still uses the seqlock even inside the monitor, because lock-free writers change
            // these counters without taking it.
            final NativeHotCounterSnapshot nativeHot = readNativeHotCounters();
            // Copies only the filled part of the two parallel windows, which both use
            // nativeBatchTimingCount.
            firstDispatchSamples =
                    Arrays.copyOf(nativeFirstDispatchDelayNanos, nativeBatchTimingCount);
            drainSamples =
                    Arrays.copyOf(nativeBatchDrainDelayNanos, nativeBatchTimingCount);
            firstDispatchLifetimeMaxNanos = nativeFirstDispatchLifetimeMaxNanos;
            batchDrainLifetimeMaxNanos = nativeBatchDrainLifetimeMaxNanos;
            // Row order here must match indices 0–6 in setNativePipelineTimings.
            pipelineSamples = new long[][] {
                    nativePublishWaitNanos.copySamples(),
                    nativeReceiveRearmGapNanos.copySamples(),
                    nativeCompletionToTakeNanos.copySamples(),
                    nativeTakeToFirstNanos.copySamples(),
                    nativeHandlerDrainNanos.copySamples(),
                    nativeTakeToReleaseNanos.copySamples(),
                    nativeMaxSingleCallbackNanos.copySamples()
            };
            pipelineLifetimeMaxNanos = new long[] {
                    nativePublishWaitNanos.lifetimeMaxNanos(),
                    nativeReceiveRearmGapNanos.lifetimeMaxNanos(),
                    nativeCompletionToTakeNanos.lifetimeMaxNanos(),
                    nativeTakeToFirstNanos.lifetimeMaxNanos(),
                    nativeHandlerDrainNanos.lifetimeMaxNanos(),
                    nativeTakeToReleaseNanos.lifetimeMaxNanos(),
                    nativeMaxSingleCallbackNanos.lifetimeMaxNanos()
            };
            // Row order must match indices 0–7 in setMediaStageTimings.
            mediaStageSamples = new long[][] {
                    mediaRtpParseCopyNanos.copySamples(),
                    mediaFecOriginalNanos.copySamples(),
                    mediaFecParityNanos.copySamples(),
                    mediaReorderOfferNanos.copySamples(),
                    mediaEmissionsDepacketizeNanos.copySamples(),
                    mediaAuFinalizeNanos.copySamples(),
                    mediaActualQueueAdmissionNanos.copySamples(),
                    mediaReceiverResidualNanos.copySamples()
            };
            mediaStageLifetimeMaxNanos = new long[] {
                    mediaRtpParseCopyNanos.lifetimeMaxNanos(),
                    mediaFecOriginalNanos.lifetimeMaxNanos(),
                    mediaFecParityNanos.lifetimeMaxNanos(),
                    mediaReorderOfferNanos.lifetimeMaxNanos(),
                    mediaEmissionsDepacketizeNanos.lifetimeMaxNanos(),
                    mediaAuFinalizeNanos.lifetimeMaxNanos(),
                    mediaActualQueueAdmissionNanos.lifetimeMaxNanos(),
                    mediaReceiverResidualNanos.lifetimeMaxNanos()
            };
            snapshot = new Snapshot(backend,
                    nativeOpenAttempts,
                    nativeOpenSuccesses,
                    nativeOpenFailures,
                    javaFallbacks,
                    lastFallbackReason,
                    lastNativeStatus,
                    receiveCalls,
                    receiveTimeouts,
                    receiveErrors,
                    nativeHot.packets,
                    nativeHot.nonemptyBatches,
                    nativeHot.maxBatchPackets,
                    nativeHot.truncatedPackets,
                    nativeHot.nativeDirectPackets,
                    nativeHot.nativeDirectBytes,
                    nativeHot.nativeIngressFullCopyPackets,
                    nativeHot.nativeIngressFullCopyBytes,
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
                    nativeHot.nativeCallbackCount,
                    nativeHot.nativeCallbacksOver1ms,
                    nativeHot.nativeCallbacksOver2ms,
                    effectiveReceiveBufferBytes);
            // Forty-six values in a fixed order: totals, then the consumer-state, depth, dwell,
            // last-take and last-release histograms, signal counts, the first-delay and last-delay
            // histograms, applied totals, and the last-applied fields. The eviction publisher
            // reads them by position.
            snapshot.nativeIngressEvictionStats = new long[] {
                    nativeIngressEvictedBatches,
                    nativeIngressEvictedPackets,
                    nativeIngressEvictedBytes,
                    nativeIngressEvictionConsumerHandling,
                    nativeIngressEvictionConsumerReleasing,
                    nativeIngressEvictionConsumerIdle,
                    nativeIngressEvictionDepth1,
                    nativeIngressEvictionDepth2To4,
                    nativeIngressEvictionDepth5To8,
                    nativeIngressEvictionDepth9To16,
                    nativeIngressEvictionDepthGe17,
                    nativeIngressEvictionDwellLt1ms,
                    nativeIngressEvictionDwell1To4ms,
                    nativeIngressEvictionDwell4To16ms,
                    nativeIngressEvictionDwell16To64ms,
                    nativeIngressEvictionDwellGe64ms,
                    nativeIngressEvictionLastTakeAgeUnknown,
                    nativeIngressEvictionLastTakeAgeLt1ms,
                    nativeIngressEvictionLastTakeAge1To4ms,
                    nativeIngressEvictionLastTakeAge4To16ms,
                    nativeIngressEvictionLastTakeAge16To64ms,
                    nativeIngressEvictionLastTakeAgeGe64ms,
                    nativeIngressEvictionLastReleaseAgeUnknown,
                    nativeIngressEvictionLastReleaseAgeLt1ms,
                    nativeIngressEvictionLastReleaseAge1To4ms,
                    nativeIngressEvictionLastReleaseAge4To16ms,
                    nativeIngressEvictionLastReleaseAge16To64ms,
                    nativeIngressEvictionLastReleaseAgeGe64ms,
                    nativeIngressEvictionSignals,
                    nativeIngressEvictionSignaledBatches,
                    nativeIngressEvictionFirstSignalDelayLt1ms,
                    nativeIngressEvictionFirstSignalDelay1To4ms,
                    nativeIngressEvictionFirstSignalDelay4To16ms,
                    nativeIngressEvictionFirstSignalDelay16To64ms,
                    nativeIngressEvictionFirstSignalDelayGe64ms,
                    nativeIngressEvictionLastSignalDelayLt1ms,
                    nativeIngressEvictionLastSignalDelay1To4ms,
                    nativeIngressEvictionLastSignalDelay4To16ms,
                    nativeIngressEvictionLastSignalDelay16To64ms,
                    nativeIngressEvictionLastSignalDelayGe64ms,
                    nativeIngressEvictionAppliedSignals,
                    nativeIngressEvictionAppliedBatches,
                    nativeIngressEvictionLastAppliedFirstSequence,
                    nativeIngressEvictionLastAppliedLastSequence,
                    nativeIngressEvictionLastAppliedBatchCount,
                    nativeIngressEvictionLastAppliedMediaGeneration
            };
            // An empty ring must also have head 0, no overwrites and a zero aggregate total.
            if (nativeKernelDropEventCount == 0) {
                if (nativeKernelDropEventHeadSequence != 0L
                        || nativeKernelDropEventOverwritten != 0L
                        || nativeKernelSocketDrops != 0L) {
                    throw new IllegalStateException(
                            "empty native kernel drop ring is inconsistent");
                }
            } else {
                // The newest slot is the one just before the write index, wrapping so that write
                // index 0 gives slot 15.
                final int newest = nativeKernelDropEventWriteIndex == 0
                        ? KERNEL_DROP_EVENT_CAPACITY - 1
                        : nativeKernelDropEventWriteIndex - 1;
                // Checks that the aggregate equals the newest event total, which the record method
                // keeps true under the monitor.
                if (nativeKernelDropEventTotals[newest] != nativeKernelSocketDrops) {
                    throw new IllegalStateException(
                            "native kernel drop aggregate/event snapshot is inconsistent");
                }
            }
            snapshot.nativeKernelDropEventHeadSequence =
                    nativeKernelDropEventHeadSequence;
            snapshot.nativeKernelDropEventCount = nativeKernelDropEventCount;
            snapshot.nativeKernelDropEventOverwritten = nativeKernelDropEventOverwritten;
            snapshot.nativeKernelDropEventValues =
                    new long[nativeKernelDropEventCount * KERNEL_DROP_EVENT_FIELD_COUNT];
            // When the ring is full, the write index points at the oldest slot; before that the
            // oldest is slot 0. For example, count 16 and write index 5 put ordinals 0–15 on slots
            // 5–15 and then 0–4.
            final int oldest = nativeKernelDropEventCount == KERNEL_DROP_EVENT_CAPACITY
                    ? nativeKernelDropEventWriteIndex
                    : 0;
            // Flattens the events oldest first into eight-long records at the KERNEL_DROP_EVENT
            // offsets.
            for (int ordinal = 0; ordinal < nativeKernelDropEventCount; ++ordinal) {
                final int ring = (oldest + ordinal) % KERNEL_DROP_EVENT_CAPACITY;
                final int base = ordinal * KERNEL_DROP_EVENT_FIELD_COUNT;
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_SEQUENCE] =
                        nativeKernelDropEventSequences[ring];
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_LO_NANOS] =
                        nativeKernelDropEventLoNanos[ring];
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_RECEIVE_NANOS] =
                        nativeKernelDropEventReceiveNanos[ring];
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_HI_NANOS] =
                        nativeKernelDropEventHiNanos[ring];
                snapshot.nativeKernelDropEventValues[base + KERNEL_DROP_EVENT_TOTAL] =
                        nativeKernelDropEventTotals[ring];
                snapshot.nativeKernelDropEventValues[base + KERNEL_DROP_EVENT_DELTA] =
                        nativeKernelDropEventDeltas[ring];
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_PACKETS] =
                        nativeKernelDropEventPackets[ring];
                snapshot.nativeKernelDropEventValues[
                        base + KERNEL_DROP_EVENT_WAIT_NANOS] =
                        nativeKernelDropEventWaitNanos[ring];
            }
            // The phase array stays null when phase telemetry is disabled.
            snapshot.kernelDropPhaseTelemetryEnabled = kernelDropPhaseTelemetryEnabled;
            snapshot.nativeKernelDropPhaseEventValues = null;
            if (kernelDropPhaseTelemetryEnabled) {
                // An unconfigured batch size of 0 becomes 32, and any result outside 1–64 throws.
                final int configuredBatchSize = nativeIngressBatchSize > 0
                        ? nativeIngressBatchSize : 32;
                if (configuredBatchSize < 1 || configuredBatchSize > 64) {
                    throw new IllegalStateException(
                            "kernel drop phase configured batch size is invalid");
                }
                // Each phase record is the event sequence followed by the 27 stored values, laid
                // out oldest first like the event records.
                snapshot.nativeKernelDropPhaseEventValues =
                        new long[nativeKernelDropEventCount
                                * KERNEL_DROP_PHASE_EVENT_FIELD_COUNT];
                for (int ordinal = 0; ordinal < nativeKernelDropEventCount; ++ordinal) {
                    final int ring = (oldest + ordinal) % KERNEL_DROP_EVENT_CAPACITY;
                    final int base = ordinal * KERNEL_DROP_PHASE_EVENT_FIELD_COUNT;
                    snapshot.nativeKernelDropPhaseEventValues[
                            base + KERNEL_DROP_PHASE_EVENT_SEQUENCE] =
                            nativeKernelDropEventSequences[ring];
                    // Source blocks sit at ring slot × 27, matching the layout written in
                    // recordPositiveNativeKernelSocketDropObservation.
                    final int sourceBase = ring * 27;
                    System.arraycopy(
                            nativeKernelDropPhaseEventValues, sourceBase,
                            snapshot.nativeKernelDropPhaseEventValues,
                            base + KERNEL_DROP_PHASE_EVENT_VALUE_OFFSET,
                            27);
                }
            }
        }
        // Sorting happens after the monitor is released. The arrays are this call's private
        // copies, so no writer can see them.
        Arrays.sort(firstDispatchSamples);
        Arrays.sort(drainSamples);
        snapshot.setNativeBatchTimings(
                firstDispatchSamples, drainSamples,
                firstDispatchLifetimeMaxNanos, batchDrainLifetimeMaxNanos);
        // timingStats sorts each window copy in place before taking percentiles.
        snapshot.setNativePipelineTimings(
                pipelineSamples, pipelineLifetimeMaxNanos);
        snapshot.setMediaStageTimings(mediaStageSamples, mediaStageLifetimeMaxNanos);
        return snapshot;
    }

    /**
     * Spins without yielding until a pass starts and ends on the same even value, then returns
     * those eleven values as one set.
     */
    private NativeHotCounterSnapshot readNativeHotCounters() {
        while (true) {
            final long start = NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER.get(this);
            if ((start & 1L) != 0L) {
                continue;
            }
            final long packets = this.packets;
            final long nonemptyBatches = this.nonemptyBatches;
            final int maxBatchPackets = this.maxBatchPackets;
            final long truncatedPackets = this.truncatedPackets;
            final long nativeDirectPackets = this.nativeDirectPackets;
            final long nativeDirectBytes = this.nativeDirectBytes;
            final long nativeIngressFullCopyPackets =
                    this.nativeIngressFullCopyPackets;
            final long nativeIngressFullCopyBytes =
                    this.nativeIngressFullCopyBytes;
            final long nativeCallbackCount = this.nativeCallbackCount;
            final long nativeCallbacksOver1ms = this.nativeCallbacksOver1ms;
            final long nativeCallbacksOver2ms = this.nativeCallbacksOver2ms;
            final long end = NATIVE_HOT_COUNTERS_SEQUENCE_UPDATER.get(this);
            if (start == end && (end & 1L) == 0L) {
                return new NativeHotCounterSnapshot(
                        packets,
                        nonemptyBatches,
                        maxBatchPackets,
                        truncatedPackets,
                        nativeDirectPackets,
                        nativeDirectBytes,
                        nativeIngressFullCopyPackets,
                        nativeIngressFullCopyBytes,
                        nativeCallbackCount,
                        nativeCallbacksOver1ms,
                        nativeCallbacksOver2ms);
            }
        }
    }

    /**
     * Nearest-rank percentile, using index = ceil(n × p / 100) − 1. For 10 samples, p95 is index
     * (950 + 99) / 100 − 1 = 9 and p50 is index 4. A single sample gives index 0, and an empty
     * array returns -1.
     */
    private static long percentile(final long[] sorted, final int percentage) {
        if (sorted.length == 0) {
            return -1L;
        }
        final int index =
                Math.max(0, ((sorted.length * percentage + 99) / 100) - 1);
        return sorted[index];
    }

    /**
     * Sorts in place and returns the six TIMING_STAT values. The percentiles and over-threshold
     * counts cover the window only, while the max is the lifetime value. An empty window gives
     * count 0 and -1 percentiles.
     */
    private static long[] timingStats(
            final long[] samples,
            final long lifetimeMaxNanos) {
        Arrays.sort(samples);
        final long count = samples.length;
        final long p50 = percentile(samples, 50);
        final long p95 = percentile(samples, 95);
        long over1ms = 0L;
        long over2ms = 0L;
        for (final long sample : samples) {
            if (sample > ONE_MILLISECOND_NANOS) ++over1ms;
            if (sample > TWO_MILLISECONDS_NANOS) ++over2ms;
        }
        return new long[] {
                count, p50, p95, lifetimeMaxNanos, over1ms, over2ms
        };
    }

    /**
     * Null or blank input becomes the fallback. Anything else is returned trimmed.
     */
    private static String cleanReason(final String value, final String fallback) {
        return value == null || value.trim().length() == 0
                ? fallback
                : value.trim();
    }

    /**
     * A non-positive delta returns the value unchanged, so counters cannot go down. Totals near
     * the top clamp: MAX − 1 plus 5 gives MAX.
     */
    private static long saturatingAdd(final long value, final int delta) {
        if (delta <= 0) {
            return value;
        }
        return value <= Long.MAX_VALUE - delta ? value + delta : Long.MAX_VALUE;
    }

    /**
     * Long form with the same non-positive and saturation rules.
     */
    private static long saturatingAdd(final long value, final long delta) {
        if (delta <= 0L) return value;
        return value <= Long.MAX_VALUE - delta ? value + delta : Long.MAX_VALUE;
    }

    /**
     * Bucket boundaries are half-open, [0,1), [1,4), [4,16), [16,64) and [64,∞) milliseconds, so
     * exactly 4,000,000 ns lands in bucket 2.
     */
    private static int timingBucket(final long nanos) {
        if (nanos < ONE_MILLISECOND_NANOS) return 0;
        if (nanos < 4L * ONE_MILLISECOND_NANOS) return 1;
        if (nanos < 16L * ONE_MILLISECOND_NANOS) return 2;
        if (nanos < 64L * ONE_MILLISECOND_NANOS) return 3;
        return 4;
    }

    /**
     * Holder for one publish pass. Final fields come from the constructor under the monitor; the
     * array and percentile fields are filled afterwards by snapshot() and the setters.
     */
    private static final class Snapshot {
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
        final long nativeCallbackCount;
        final long nativeCallbacksOver1ms;
        final long nativeCallbacksOver2ms;
        /**
         * -1 until setNativeBatchTimings runs, and still -1 afterwards if the window was empty.
         */
        long nativeFirstDispatchP50Nanos = -1L;
        long nativeFirstDispatchP95Nanos = -1L;
        long nativeFirstDispatchMaxNanos = -1L;
        long nativeBatchDrainP50Nanos = -1L;
        long nativeBatchDrainP95Nanos = -1L;
        long nativeBatchDrainMaxNanos = -1L;
        final int effectiveReceiveBufferBytes;
        /**
         * Filled positionally by snapshot() in the forty-six-value order shown there.
         */
        long[] nativeIngressEvictionStats;
        private long[] nativePublishWaitStats;
        private long[] nativeReceiveRearmGapStats;
        private long[] nativeCompletionToTakeStats;
        private long[] nativeTakeToFirstStats;
        private long[] nativeHandlerDrainStats;
        private long[] nativeTakeToReleaseStats;
        private long[] nativeMaxSingleCallbackStats;
        private long[] mediaRtpParseCopyStats;
        private long[] mediaFecOriginalStats;
        private long[] mediaFecParityStats;
        private long[] mediaReorderOfferStats;
        private long[] mediaEmissionsDepacketizeStats;
        private long[] mediaAuFinalizeStats;
        private long[] mediaActualQueueAdmissionStats;
        private long[] mediaReceiverResidualStats;
        /**
         * Ring metadata together with the flattened oldest-first event records.
         */
        long nativeKernelDropEventHeadSequence;
        long nativeKernelDropEventOverwritten;
        int nativeKernelDropEventCount;
        long[] nativeKernelDropEventValues;
        boolean kernelDropPhaseTelemetryEnabled;
        /**
         * Null whenever kernelDropPhaseTelemetryEnabled is false.
         */
        long[] nativeKernelDropPhaseEventValues;

        /**
         * Positional copy. Many parameters share a type, so the argument order in snapshot() must
         * match this list exactly, because a swap would still compile.
         */
        Snapshot(final String backend,
                final long nativeOpenAttempts,
                final long nativeOpenSuccesses,
                final long nativeOpenFailures,
                final long javaFallbacks,
                final String lastFallbackReason,
                final int lastNativeStatus,
                final long receiveCalls,
                final long receiveTimeouts,
                final long receiveErrors,
                final long packets,
                final long nonemptyBatches,
                final int maxBatchPackets,
                final long truncatedPackets,
                final long nativeDirectPackets,
                final long nativeDirectBytes,
                final long nativeIngressFullCopyPackets,
                final long nativeIngressFullCopyBytes,
                final int nativeIngressQueueDepth,
                final int nativeIngressQueueMaxDepth,
                final int nativeIngressOccupancyHighWater,
                final long nativeIngressBackpressureEpisodes,
                final long nativeProducerFreeSlotWaitCount,
                final long nativeProducerFreeSlotWaitTotalNanos,
                final long nativeProducerFreeSlotWaitMaxNanos,
                final long nativeProducerFreeSlotWaitLt1ms,
                final long nativeProducerFreeSlotWait1To4ms,
                final long nativeProducerFreeSlotWait4To16ms,
                final long nativeProducerFreeSlotWait16To64ms,
                final long nativeProducerFreeSlotWaitGe64ms,
                final long nativeIngressLastFullEventMonotonicNanos,
                final long nativeIngressLastFullEventKernelDropDelta,
                final boolean nativeKernelSocketDropSupported,
                final long nativeKernelSocketDrops,
                final int nativeIngressBatchSize,
                final int nativeIngressRingSlotsConfigured,
                final int nativeIngressRingSlotsActual,
                final long nativeIngressRingPayloadCapacityBytes,
                final int nativeIngressThreadPriorityRequested,
                final int nativeIngressThreadPriorityApplied,
                final boolean nativeIngressThreadPriorityFallbackApplied,
                final long nativeIngressThreadPriorityFailures,
                final String nativeIngressThreadPriorityFailure,
                final int videoConsumerThreadPriorityRequested,
                final int videoConsumerThreadPriorityApplied,
                final boolean videoConsumerThreadPriorityFallbackApplied,
                final long videoConsumerThreadPriorityFailures,
                final String videoConsumerThreadPriorityFailure,
                final int requestedReceiveBufferBytes,
                final int normalizedReceiveBufferPayloadBudgetBytes,
                final long receiveBufferClampRatioPpm,
                final long nativeCallbackCount,
                final long nativeCallbacksOver1ms,
                final long nativeCallbacksOver2ms,
                final int effectiveReceiveBufferBytes) {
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
            this.nativeProducerFreeSlotWaitTotalNanos =
                    nativeProducerFreeSlotWaitTotalNanos;
            this.nativeProducerFreeSlotWaitMaxNanos =
                    nativeProducerFreeSlotWaitMaxNanos;
            this.nativeProducerFreeSlotWaitLt1ms = nativeProducerFreeSlotWaitLt1ms;
            this.nativeProducerFreeSlotWait1To4ms = nativeProducerFreeSlotWait1To4ms;
            this.nativeProducerFreeSlotWait4To16ms = nativeProducerFreeSlotWait4To16ms;
            this.nativeProducerFreeSlotWait16To64ms =
                    nativeProducerFreeSlotWait16To64ms;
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
            this.nativeIngressRingPayloadCapacityBytes =
                    nativeIngressRingPayloadCapacityBytes;
            this.nativeIngressThreadPriorityRequested =
                    nativeIngressThreadPriorityRequested;
            this.nativeIngressThreadPriorityApplied =
                    nativeIngressThreadPriorityApplied;
            this.nativeIngressThreadPriorityFallbackApplied =
                    nativeIngressThreadPriorityFallbackApplied;
            this.nativeIngressThreadPriorityFailures =
                    nativeIngressThreadPriorityFailures;
            this.nativeIngressThreadPriorityFailure =
                    nativeIngressThreadPriorityFailure;
            this.videoConsumerThreadPriorityRequested =
                    videoConsumerThreadPriorityRequested;
            this.videoConsumerThreadPriorityApplied =
                    videoConsumerThreadPriorityApplied;
            this.videoConsumerThreadPriorityFallbackApplied =
                    videoConsumerThreadPriorityFallbackApplied;
            this.videoConsumerThreadPriorityFailures =
                    videoConsumerThreadPriorityFailures;
            this.videoConsumerThreadPriorityFailure =
                    videoConsumerThreadPriorityFailure;
            this.requestedReceiveBufferBytes = requestedReceiveBufferBytes;
            this.normalizedReceiveBufferPayloadBudgetBytes =
                    normalizedReceiveBufferPayloadBudgetBytes;
            this.receiveBufferClampRatioPpm = receiveBufferClampRatioPpm;
            this.nativeCallbackCount = nativeCallbackCount;
            this.nativeCallbacksOver1ms = nativeCallbacksOver1ms;
            this.nativeCallbacksOver2ms = nativeCallbacksOver2ms;
            this.effectiveReceiveBufferBytes = effectiveReceiveBufferBytes;
        }

        /**
         * Expects arrays already sorted by snapshot(). The max fields take the lifetime maxima,
         * not the largest element in the window.
         */
        void setNativeBatchTimings(
                final long[] sortedFirstDispatchNanos,
                final long[] sortedBatchDrainNanos,
                final long firstDispatchLifetimeMaxNanos,
                final long batchDrainLifetimeMaxNanos) {
            nativeFirstDispatchP50Nanos =
                    percentile(sortedFirstDispatchNanos, 50);
            nativeFirstDispatchP95Nanos =
                    percentile(sortedFirstDispatchNanos, 95);
            nativeFirstDispatchMaxNanos = firstDispatchLifetimeMaxNanos;
            nativeBatchDrainP50Nanos =
                    percentile(sortedBatchDrainNanos, 50);
            nativeBatchDrainP95Nanos =
                    percentile(sortedBatchDrainNanos, 95);
            nativeBatchDrainMaxNanos = batchDrainLifetimeMaxNanos;
        }

        /**
         * Index i of both arrays must be the same series, in the order built in snapshot():
         * publish wait, rearm gap, completion-to-take, take-to-first, handler drain,
         * take-to-release, maximum single callback.
         */
        void setNativePipelineTimings(
                final long[][] sortedWindows,
                final long[] lifetimeMaxNanos) {
            nativePublishWaitStats =
                    timingStats(sortedWindows[0], lifetimeMaxNanos[0]);
            nativeReceiveRearmGapStats =
                    timingStats(sortedWindows[1], lifetimeMaxNanos[1]);
            nativeCompletionToTakeStats =
                    timingStats(sortedWindows[2], lifetimeMaxNanos[2]);
            nativeTakeToFirstStats =
                    timingStats(sortedWindows[3], lifetimeMaxNanos[3]);
            nativeHandlerDrainStats =
                    timingStats(sortedWindows[4], lifetimeMaxNanos[4]);
            nativeTakeToReleaseStats =
                    timingStats(sortedWindows[5], lifetimeMaxNanos[5]);
            nativeMaxSingleCallbackStats =
                    timingStats(sortedWindows[6], lifetimeMaxNanos[6]);
        }

        /**
         * Index order follows the media window rows in snapshot(): RTP parse and copy, FEC
         * original, FEC parity, reorder offer, emissions and depacketize, AU finalize, queue
         * admission, receiver residual.
         */
        void setMediaStageTimings(
                final long[][] sortedWindows,
                final long[] lifetimeMaxNanos) {
            mediaRtpParseCopyStats =
                    timingStats(sortedWindows[0], lifetimeMaxNanos[0]);
            mediaFecOriginalStats =
                    timingStats(sortedWindows[1], lifetimeMaxNanos[1]);
            mediaFecParityStats =
                    timingStats(sortedWindows[2], lifetimeMaxNanos[2]);
            mediaReorderOfferStats =
                    timingStats(sortedWindows[3], lifetimeMaxNanos[3]);
            mediaEmissionsDepacketizeStats =
                    timingStats(sortedWindows[4], lifetimeMaxNanos[4]);
            mediaAuFinalizeStats =
                    timingStats(sortedWindows[5], lifetimeMaxNanos[5]);
            mediaActualQueueAdmissionStats =
                    timingStats(sortedWindows[6], lifetimeMaxNanos[6]);
            mediaReceiverResidualStats =
                    timingStats(sortedWindows[7], lifetimeMaxNanos[7]);
        }
    }
}
