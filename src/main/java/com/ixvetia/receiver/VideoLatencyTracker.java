/*
 * Follows each video frame, keyed by generation, SSRC and RTP timestamp, through packet arrival,
 * access-unit completion, decoder take, decoder input, decoder output and surface submission,
 * giving callers a handle that packs a slot and a trace id. Each terminal outcome writes an age
 * sample and a tombstone, then clears the slot, so late packets or decoder callbacks for a
 * finished frame are recognized instead of opening new traces. Events feed three windows: a
 * per-metric window filled only on successful submission, a terminal-age ring, and per-stage
 * 128-sample rings with millisecond buckets. Mutations run under the instance lock, while snapshot
 * methods copy under it and sort afterwards. No generation is accepted until reset runs.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

/**
 * Fixed-capacity latency accounting for the H.264 video path.
 *
 * <p>Each frame is traced from its first RTP packet through access-unit completion,
 * decoder input and output to surface submission. Terminal outcomes, per-stage
 * interval samples and the legacy per-metric sample window are kept in
 * fixed-size primitive arrays.
 */
final class VideoLatencyTracker {

    /**
     * Indices into the legacy window, stored in microseconds: indices 0 to 5 are consecutive stage
     * deltas, and index 6 spans the whole path from first packet to surface.
     */
    public static final int METRIC_FIRST_PACKET_TO_AU_COMPLETE = 0;
    public static final int METRIC_AU_COMPLETE_TO_ENQUEUE = 1;
    public static final int METRIC_ENQUEUE_TO_DECODER_TAKE = 2;
    public static final int METRIC_DECODER_TAKE_TO_INPUT_QUEUE = 3;
    public static final int METRIC_INPUT_QUEUE_TO_OUTPUT = 4;
    public static final int METRIC_OUTPUT_TO_SURFACE_SUBMIT = 5;
    public static final int METRIC_FIRST_PACKET_TO_SURFACE_SUBMIT = 6;
    public static final int METRIC_COUNT = 7;

    /**
     * Snapshot array layout: slot 0 holds the sample count, then a p50/p95 pair per metric at 1 +
     * 2 * metric (slots 1 to 14), then decoder in-flight at 15, its peak at 16 and drop count at
     * 17, which makes 18 slots.
     */
    public static final int SNAPSHOT_SAMPLE_COUNT = 0;
    public static final int SNAPSHOT_PERCENTILES_START = 1;
    public static final int SNAPSHOT_IN_FLIGHT = METRIC_COUNT * 2 + 1;
    public static final int SNAPSHOT_PEAK_IN_FLIGHT = SNAPSHOT_IN_FLIGHT + 1;
    public static final int SNAPSHOT_TRACE_DROPS = SNAPSHOT_IN_FLIGHT + 2;
    public static final int SNAPSHOT_LENGTH = SNAPSHOT_IN_FLIGHT + 3;

    /**
     * Returned by onSurfaceSubmitted when nothing matched. NO_TRACE_HANDLE is 0, which no real
     * handle can equal because handleFor puts slot + 1, at least 1, in the low byte.
     */
    public static final long NO_MATCHED_GENERATION = -1L;
    public static final long NO_TRACE_HANDLE = 0L;

    /**
     * Marks an unset generation. It is also reused as the unset presentation time in tombstones
     * and as the empty marker of tombstone entries.
     */
    private static final long UNSET_GENERATION = Long.MIN_VALUE;
    private static final int DEFAULT_TRACE_CAPACITY = 64;
    private static final int DEFAULT_SAMPLE_CAPACITY = 240;
    /**
     * The low 8 bits of a handle hold slot + 1, which is why the constructor requires fewer than
     * 255 slots.
     */
    private static final long HANDLE_SLOT_MASK = 0xFFL;
    private static final int HANDLE_SLOT_BITS = 8;
    /**
     * Ring size per stage for frame-stage samples; once 128 samples are held, the oldest is
     * overwritten.
     */
    private static final int STAGE_SELECTION_CAPACITY = 128;
    /**
     * Stages 0 to 4 measure the gap between the same event on consecutive frames of one stream,
     * using anchors. Stages 5 to 9 measure the time between two events of one trace.
     */
    private static final int STAGE_RTP_INTER = 0;
    private static final int STAGE_AU_INTER = 1;
    private static final int STAGE_ENQUEUE_INTER = 2;
    private static final int STAGE_DECODER_OUTPUT_INTER = 3;
    private static final int STAGE_SURFACE_INTER = 4;
    private static final int STAGE_SAME_RTP_TO_AU_COMPLETE = 5;
    private static final int STAGE_SAME_AU_COMPLETE_TO_INPUT = 6;
    private static final int STAGE_SAME_INPUT_TO_OUTPUT = 7;
    private static final int STAGE_SAME_OUTPUT_TO_SURFACE = 8;
    private static final int STAGE_SAME_RTP_TO_SURFACE = 9;
    private static final int STAGE_COUNT_LOCAL = 10;
    /**
     * Seven histogram buckets: up to 25, 35, 42, 50, 75 and 100 ms inclusive, then everything
     * above 100 ms.
     */
    private static final int STAGE_BUCKET_COUNT_LOCAL = 7;
    private static final long STAGE_BUCKET_25_MS_NANOS = 25L * 1_000_000L;
    private static final long STAGE_BUCKET_35_MS_NANOS = 35L * 1_000_000L;
    private static final long STAGE_BUCKET_42_MS_NANOS = 42L * 1_000_000L;
    private static final long STAGE_BUCKET_50_MS_NANOS = 50L * 1_000_000L;
    private static final long STAGE_BUCKET_75_MS_NANOS = 75L * 1_000_000L;
    private static final long STAGE_BUCKET_100_MS_NANOS = 100L * 1_000_000L;

    /**
     * Reusable copy of the legacy sample window. The tracker copies into it under
     * its lock and percentiles are computed after the lock is released.
     */
    static final class SnapshotBuffer {
        /**
         * One row per metric, sized to the tracker's sample capacity; after a copy only the first
         * sampleCount entries of each row are valid.
         */
        private final long[][] samplesMicros;
        private int sampleCount;
        private int decoderInFlight;
        private int peakDecoderInFlight;
        private long traceDrops;

        private SnapshotBuffer(int sampleCapacity) {
            samplesMicros = new long[METRIC_COUNT][sampleCapacity];
        }

        /**
         * Every metric row has the same length, so row 0 gives the capacity.
         */
        private int capacity() { return samplesMicros[0].length; }

        /**
         * Each metric row is sorted in place on its own, so after this call the rows no longer
         * line up frame by frame. With no samples each pair is -1. Example: ten samples give p50
         * from the fifth smallest value and p95 from the largest.
         */
        private void writePercentiles(long[] out) {
            out[SNAPSHOT_SAMPLE_COUNT] = sampleCount;
            for (int metric = 0; metric < METRIC_COUNT; metric++) {
                int percentileIndex = SNAPSHOT_PERCENTILES_START + metric * 2;
                if (sampleCount <= 0) {
                    out[percentileIndex] = -1L;
                    out[percentileIndex + 1] = -1L;
                } else {
                    Arrays.sort(samplesMicros[metric], 0, sampleCount);
                    out[percentileIndex] =
                            percentile(samplesMicros[metric], sampleCount, 50);
                    out[percentileIndex + 1] =
                            percentile(samplesMicros[metric], sampleCount, 95);
                }
            }
            out[SNAPSHOT_IN_FLIGHT] = decoderInFlight;
            out[SNAPSHOT_PEAK_IN_FLIGHT] = peakDecoderInFlight;
            out[SNAPSHOT_TRACE_DROPS] = traceDrops;
        }
    }

    /**
     * Result of snapshotSurfaceLatency: the p95 of the whole-path samples, together with the
     * generation and the time the newest frame reached the surface.
     */
    static final class SurfaceLatencySnapshot {
        final long generation;
        final long newestSubmittedAtNanos;
        final int sampleCount;
        final long p95Micros;

        SurfaceLatencySnapshot(long generation, long newestSubmittedAtNanos,
                               int sampleCount, long p95Micros) {
            this.generation = generation;
            this.newestSubmittedAtNanos = newestSubmittedAtNanos;
            this.sampleCount = sampleCount;
            this.p95Micros = p95Micros;
        }

        /**
         * Returns the p95 only when the snapshot belongs to expectedGeneration, holds samples, and
         * its newest submission is not in the future and is no older than maxAgeNanos; otherwise
         * returns -1. Example: newest at 1_000_000_000 ns and now at 1_200_000_000 ns is an age of
         * 200 ms, so a 250 ms limit returns the p95 and a 150 ms limit returns -1.
         */
        long freshP95Micros(long expectedGeneration,
                            long nowNanos,
                            long maxAgeNanos) {
            long ageNanos = nowNanos - newestSubmittedAtNanos;
            return generation == expectedGeneration
                    && sampleCount > 0
                    && newestSubmittedAtNanos > 0L
                    && maxAgeNanos > 0L
                    && ageNanos >= 0L
                    && ageNanos <= maxAgeNanos
                    ? p95Micros
                    : -1L;
        }
    }

    /**
     * Tombstones older than 30 s stop matching late packets, decoder output and surface callbacks.
     */
    private static final long TOMBSTONE_RETENTION_NANOS = 30_000_000_000L;

    /**
     * Outcome codes stored in the terminal and tombstone arrays. Code 0 is never assigned, so a
     * never-written tombstone entry fails every outcome test.
     */
    private static final byte OUTCOME_SURFACE_SUBMITTED = 1;
    private static final byte OUTCOME_CONFIRMED_DROPPED = 2;
    private static final byte OUTCOME_EXPIRED = 3;
    private static final byte OUTCOME_ABANDONED = 4;

    /**
     * Mutable state of one slot. A timestamp stays 0 until its stage happens, and the ordering
     * checks treat 0 as missing; clear() returns the slot to the free pool.
     */
    private static final class Trace {
        private final int slot;
        private boolean active;
        /**
         * True while this trace is counted in decoderInFlight, so that decoder input adds it and
         * output or termination removes it only once.
         */
        private boolean inDecoder;
        private long traceId;
        private long generation;
        private long ssrc;
        private long rtpTimestamp;
        private long presentationTimeUs;
        private long firstPacketNanos;
        private long auCompletedNanos;
        private long enqueuedNanos;
        private long decoderTakeNanos;
        private long decoderQueuedNanos;
        private long decoderOutputNanos;
        private long surfaceSubmittedNanos;

        private Trace(int slot) { this.slot = slot; }

        /**
         * Resets every field, with ssrc going to -1, the same value normalizeSsrc gives frames
         * without an SSRC.
         */
        private void clear() {
            active = false;
            inDecoder = false;
            traceId = 0L;
            generation = 0L;
            ssrc = -1L;
            rtpTimestamp = 0L;
            presentationTimeUs = 0L;
            firstPacketNanos = 0L;
            auCompletedNanos = 0L;
            enqueuedNanos = 0L;
            decoderTakeNanos = 0L;
            decoderQueuedNanos = 0L;
            decoderOutputNanos = 0L;
            surfaceSubmittedNanos = 0L;
        }
    }

    // Fixed-capacity trace slots, searched linearly.
    private final Trace[] traces;
    /**
     * Legacy window. recordLegacySuccess writes every metric row at the same sampleIndex, so
     * column i holds one frame's deltas until a snapshot sorts its copies.
     */
    private final long[][] samplesMicros;
    /**
     * Terminal-age ring in microseconds, with a parallel outcome byte per entry; it is sized like
     * the legacy window.
     */
    private final long[] terminalAgeMicros;
    private final byte[] terminalOutcomes;
    /**
     * Per-reason counters indexed by VideoFrameDropReason ordinal: one array per outcome class,
     * plus one for drops with no trace. They are cumulative, and reset() leaves them untouched.
     */
    private final long[] confirmedDropReasonCounts =
            new long[VideoFrameDropReason.values().length];
    private final long[] expiredReasonCounts =
            new long[VideoFrameDropReason.values().length];
    private final long[] abandonedReasonCounts =
            new long[VideoFrameDropReason.values().length];
    private final long[] unkeyedDropReasonCounts =
            new long[VideoFrameDropReason.values().length];
    /**
     * Tombstones are 256 entries arranged as 64 buckets of four, chosen by tombstoneBucket. Each
     * entry keeps a finished frame's key, its end time, its handle, its decoder presentation time
     * and its outcome.
     */
    private final long[] tombstoneGeneration = new long[256];
    private final long[] tombstoneSsrc = new long[256];
    private final long[] tombstoneTimestamp = new long[256];
    private final long[] tombstoneAtNanos = new long[256];
    private final long[] tombstoneHandle = new long[256];
    private final long[] tombstonePresentationTimeUs = new long[256];
    private final byte[] tombstoneOutcome = new byte[256];
    /**
     * Set once a late surface submission has been counted against this tombstone, so a repeat is
     * not counted again.
     */
    private final boolean[] tombstoneLateSurfaceRecorded = new boolean[256];
    /**
     * Per-stage rings hold microsecond samples and the bucket each sample fell in, so its
     * histogram count can be removed when it is overwritten. Alongside them are the current count,
     * the next write position, and cumulative event, overwritten-sample and invalid-event
     * counters.
     */
    private final long[][] frameStageSamplesMicros =
            new long[STAGE_COUNT_LOCAL][STAGE_SELECTION_CAPACITY];
    private final byte[][] frameStageSampleBuckets =
            new byte[STAGE_COUNT_LOCAL][STAGE_SELECTION_CAPACITY];
    private final int[] frameStageSampleCounts = new int[STAGE_COUNT_LOCAL];
    private final int[] frameStageWriteIndices = new int[STAGE_COUNT_LOCAL];
    private final long[] frameStageEventCounts = new long[STAGE_COUNT_LOCAL];
    private final long[] frameStageDroppedSampleCounts = new long[STAGE_COUNT_LOCAL];
    private final long[] frameStageInvalidEventCounts = new long[STAGE_COUNT_LOCAL];
    /**
     * Histogram of the samples currently held in each stage ring.
     */
    private final long[][] frameStageBucketCounts =
            new long[STAGE_COUNT_LOCAL][STAGE_BUCKET_COUNT_LOCAL];
    /**
     * Anchors exist only for the five inter-frame stages, 0 to 4. Each holds the generation and
     * SSRC last seen at that stage and the time of its last accepted event.
     */
    private final boolean[] frameStageHasAnchor = new boolean[STAGE_COUNT_LOCAL - 5];
    private final long[] frameStageAnchorGeneration = new long[STAGE_COUNT_LOCAL - 5];
    private final long[] frameStageAnchorSsrc = new long[STAGE_COUNT_LOCAL - 5];
    private final long[] frameStageAnchorNanos = new long[STAGE_COUNT_LOCAL - 5];

    /**
     * Legacy-window ring position and fill count.
     */
    private int sampleCount;
    private int sampleIndex;
    /**
     * Terminal-age ring position and fill count.
     */
    private int terminalSampleCount;
    private int terminalSampleIndex;
    /**
     * Active-trace count and its peak; nothing here ever resets the peak.
     */
    private int inFlightFrames;
    private int peakInFlightFrames;
    /**
     * Traces between decoder input and output or termination; reset() lowers the peak to the
     * current value.
     */
    private int decoderInFlight;
    private int peakDecoderInFlight;
    /**
     * activeGeneration gates every callback and is UNSET_GENERATION before the first reset and
     * after terminate. reportedGeneration keeps the last reset's value, so snapshots taken after
     * terminate still carry it.
     */
    private long activeGeneration = UNSET_GENERATION;
    private long reportedGeneration = UNSET_GENERATION;
    /**
     * traceDrops is the legacy aggregate of all non-submitted outcomes plus unkeyed drops, and
     * reset zeroes it; the other counters in this group are cumulative.
     */
    private long traceDrops;
    private long confirmedDroppedFrames;
    private long expiredFrames;
    private long abandonedFrames;
    private long lateSurfaceAfterExpiry;
    private long surfaceSubmittedFrames;
    private long unkeyedDropObservations;
    /**
     * Key and time of the most recent surface submission, used for freshness checks and telemetry
     * age.
     */
    private long newestSurfaceSubmittedAtNanos;
    private long newestSurfaceSubmittedGeneration = UNSET_GENERATION;
    private long newestSurfaceSubmittedSsrc = -1L;
    private long newestSurfaceSubmittedRtpTimestamp;
    private long nextTraceId = 1L;

    /**
     * Both capacities must be positive, and traceCapacity must stay below 255 so that slot + 1
     * fits the handle's low byte. Tombstone generations start unset so that empty entries match no
     * accepted generation's key.
     */
    VideoLatencyTracker(int traceCapacity, int sampleCapacity) {
        if (traceCapacity <= 0 || traceCapacity >= HANDLE_SLOT_MASK
                || sampleCapacity <= 0) {
            throw new IllegalArgumentException("video latency tracker capacity is invalid");
        }
        traces = new Trace[traceCapacity];
        for (int index = 0; index < traces.length; index++) {
            traces[index] = new Trace(index);
        }
        samplesMicros = new long[METRIC_COUNT][sampleCapacity];
        terminalAgeMicros = new long[sampleCapacity];
        terminalOutcomes = new byte[sampleCapacity];
        Arrays.fill(tombstoneGeneration, UNSET_GENERATION);
    }

    VideoLatencyTracker() { this(DEFAULT_TRACE_CAPACITY, DEFAULT_SAMPLE_CAPACITY); }

    /**
     * Sized to this tracker's sample capacity, which copyWindow requires.
     */
    SnapshotBuffer newSnapshotBuffer() {
        return new SnapshotBuffer(samplesMicros[0].length);
    }

    synchronized void reset(long mediaSessionGeneration) {
        reset(mediaSessionGeneration, System.nanoTime());
    }

    /**
     * Only a switch away from a set, different generation drops the active traces as
     * SESSION_RESET; resetting to the same generation keeps them. Either way both the legacy and
     * the frame-stage windows are emptied, while cumulative counters and tombstones remain.
     */
    synchronized void reset(long mediaSessionGeneration, long nowNanos) {
        long previous = activeGeneration;
        // A new generation drops traces still active from the previous one; late
        // callbacks from the old generation are rejected by accepts(long).
        if (previous != UNSET_GENERATION && previous != mediaSessionGeneration) {
            dropAllActiveLocked(VideoFrameDropReason.SESSION_RESET, nowNanos);
        }
        activeGeneration = mediaSessionGeneration;
        reportedGeneration = mediaSessionGeneration;
        // Runs after the drop above, because clearLegacyWindow clears only inactive slots and
        // takes the decoder peak from the already reduced in-flight count.
        clearLegacyWindow();
        clearFrameStageWindow();
    }

    synchronized void terminate() {
        terminate(System.nanoTime());
    }

    /**
     * Drops every active trace as SESSION_STOPPED, then unsets the generation so that later
     * callbacks are ignored until the next reset.
     */
    synchronized void terminate(long nowNanos) {
        dropAllActiveLocked(VideoFrameDropReason.SESSION_STOPPED, nowNanos);
        activeGeneration = UNSET_GENERATION;
        decoderInFlight = 0;
    }

    /**
     * Ends every active trace with a caller-chosen reason and forces the decoder in-flight count
     * to zero.
     */
    synchronized void dropAllActive(VideoFrameDropReason reason, long nowNanos) {
        requireDropReason(reason);
        dropAllActiveLocked(reason, nowNanos);
    }

    /**
     * Returns the handle of the trace for this frame key, opening a trace if none exists, and a
     * duplicate packet keeps the earliest arrival time. Returns NO_TRACE_HANDLE for a rejected
     * generation, a non-positive time, or a key tombstoned within 30 s either side of nowNanos.
     * Example: timestamp -1 is keyed as 4294967295.
     */
    synchronized long onRtpPacket(long generation, long ssrc, long rtpTimestamp, long nowNanos) {
        if (!accepts(generation) || nowNanos <= 0) return NO_TRACE_HANDLE;
        long normalizedSsrc = normalizeSsrc(ssrc);
        long normalizedTimestamp = unsignedRtpTimestamp(rtpTimestamp);
        Trace trace = findByFrameKey(generation, normalizedSsrc, normalizedTimestamp);
        if (trace != null) {
            if (nowNanos < trace.firstPacketNanos) trace.firstPacketNanos = nowNanos;
            return handleFor(trace);
        }
        // Tombstones keep late or duplicate packets of a recently finished frame
        // from opening a new trace while still inside the retention window.
        if (isRecentlyTerminal(generation, normalizedSsrc, normalizedTimestamp, nowNanos)) {
            return NO_TRACE_HANDLE;
        }
        // When every slot is busy, acquireTrace first ends another frame, so that frame's terminal
        // bookkeeping runs before this trace is filled.
        trace = acquireTrace(nowNanos);
        trace.active = true;
        trace.traceId = allocateTraceId();
        trace.generation = generation;
        trace.ssrc = normalizedSsrc;
        trace.rtpTimestamp = normalizedTimestamp;
        trace.firstPacketNanos = nowNanos;
        // The first packet of each new frame is the event that the RTP inter-frame stage measures.
        recordInterFrameStage(STAGE_RTP_INTER, trace, nowNanos);
        inFlightFrames++;
        if (inFlightFrames > peakInFlightFrames) peakInFlightFrames = inFlightFrames;
        return handleFor(trace);
    }

    /**
     * If the frame ended within the retention window, onRtpPacket returns no handle and nothing is
     * recorded. Otherwise the frame may be opened here only to be dropped at once. Its terminal
     * age is measured from its first packet time, which for a newly opened trace is receivedNanos.
     */
    synchronized void onRejectedFrame(
            long mediaSessionGeneration, long ssrc, long rtpTimestamp,
            long receivedNanos, VideoFrameDropReason reason, long nowNanos) {
        // Correlate the frame by its receive time, but record the drop at the
        // rejection time.
        requireDropReason(reason);
        long handle = onRtpPacket(
                mediaSessionGeneration, ssrc, rtpTimestamp, receivedNanos);
        dropByHandleLocked(handle, reason, nowNanos);
    }

    /**
     * Records a drop that cannot be tied to a trace; no terminal sample, slot or tombstone is
     * touched.
     */
    synchronized void onUnkeyedDrop(VideoFrameDropReason reason) {
        requireDropReason(reason);
        unkeyedDropObservations++;
        unkeyedDropReasonCounts[reason.ordinal()]++;
        // The legacy aggregate counts keyed and unkeyed drops alike.
        traceDrops++;
    }

    /**
     * Handles frames known only by RTP timestamp: SSRC -1 keys them, the trace opens at
     * firstPacketNanos, and the access unit completes with nowNanos as the enqueue time. If
     * onRtpPacket returns NO_TRACE_HANDLE, the completion step does nothing.
     */
    synchronized long onAccessUnitEnqueued(
            long generation, long rtpTimestamp, long firstPacketNanos,
            long auCompletedNanos, long nowNanos) {
        long handle = onRtpPacket(generation, -1L, rtpTimestamp, firstPacketNanos);
        onAccessUnitCompleted(handle, auCompletedNanos, nowNanos);
        return handle;
    }

    /**
     * Requires first packet <= completion <= enqueue. Example: first packet at 100 ms, completion
     * at 98 ms and enqueue at 101 ms drops the trace as ACCESS_UNIT_DAMAGED at 101 ms, with a
     * terminal age of 1 ms. A valid first completion adds an AU inter-frame event and a
     * first-packet-to-completion sample, then stores both times for the decoder-input check.
     */
    synchronized void onAccessUnitCompleted(
            long handle, long auCompletedNanos, long enqueuedNanos) {
        Trace trace = traceForHandle(handle);
        if (trace == null) return;
        // Out-of-order timestamps mark the access unit as damaged.
        if (auCompletedNanos < trace.firstPacketNanos
                || enqueuedNanos < auCompletedNanos) {
            recordInvalidFrameStageMetric(STAGE_AU_INTER);
            recordInvalidSameTraceMetric(STAGE_SAME_RTP_TO_AU_COMPLETE);
            recordDropped(trace, VideoFrameDropReason.ACCESS_UNIT_DAMAGED,
                    Math.max(auCompletedNanos, enqueuedNanos));
            return;
        }
        if (trace.auCompletedNanos > 0L) {
            // A repeated completion is counted as invalid and keeps the first timestamps.
            recordInvalidFrameStageMetric(STAGE_AU_INTER);
            recordInvalidSameTraceMetric(STAGE_SAME_RTP_TO_AU_COMPLETE);
            return;
        }
        recordInterFrameStage(STAGE_AU_INTER, trace, auCompletedNanos);
        recordSameTraceDelta(STAGE_SAME_RTP_TO_AU_COMPLETE,
                trace.firstPacketNanos, auCompletedNanos);
        trace.auCompletedNanos = auCompletedNanos;
        trace.enqueuedNanos = enqueuedNanos;
    }

    /**
     * Stores the decoder take time without any order check, overwriting an earlier one;
     * hasOrderedDecoderInputTimeline validates it later.
     */
    synchronized void onDecoderTake(long handle, long nowNanos) {
        Trace trace = traceForHandle(handle);
        if (trace != null && nowNanos > 0L) trace.decoderTakeNanos = nowNanos;
    }

    /**
     * For an unknown handle, tries to attach the presentation time to an expired tombstone with
     * that handle. For a live trace, the first call with an ordered timeline stores the
     * presentation time that onDecoderOutput matches later, and counts the trace into
     * decoderInFlight once. Example: first packet 10, completion 20, enqueue 21, take 25 and now
     * 30 is ordered; a take of 0, left when onDecoderTake never ran, fails the check.
     */
    synchronized void onDecoderQueued(
            long handle, long presentationTimeUs, long nowNanos) {
        Trace trace = traceForHandle(handle);
        if (trace == null) {
            bindExpiredTombstonePresentationTimeUs(
                    handle, presentationTimeUs, nowNanos);
            return;
        }
        if (!isCurrentActiveTrace(trace)) return;
        // Only the first decoder input with an ordered timeline is recorded.
        if (trace.decoderQueuedNanos > 0L
                || !hasOrderedDecoderInputTimeline(trace, nowNanos)) {
            recordInvalidDecoderInputEvent();
            return;
        }
        trace.presentationTimeUs = presentationTimeUs;
        trace.decoderQueuedNanos = nowNanos;
        recordInterFrameStage(STAGE_ENQUEUE_INTER, trace, nowNanos);
        recordSameTraceDelta(STAGE_SAME_AU_COMPLETE_TO_INPUT, trace.auCompletedNanos, nowNanos);
        if (!trace.inDecoder) {
            trace.inDecoder = true;
            decoderInFlight++;
            if (decoderInFlight > peakDecoderInFlight) peakDecoderInFlight = decoderInFlight;
        }
    }

    /**
     * Matches by presentation time among queued active traces of the current generation, and the
     * first matching slot wins. Failing that, a retained expired tombstone with that presentation
     * time supplies its old handle, so a later surface call counts as late. Anything else,
     * including a non-positive time, becomes an invalid output event plus an unkeyed
     * DECODER_OUTPUT_UNMATCHED drop.
     */
    synchronized long onDecoderOutput(long presentationTimeUs, long nowNanos) {
        if (activeGeneration == UNSET_GENERATION) return NO_TRACE_HANDLE;
        Trace trace = findByPresentationTimeUs(presentationTimeUs);
        if (trace != null && nowNanos > 0L) return recordDecoderOutput(trace, nowNanos);
        long expiredHandle = nowNanos <= 0L
                ? NO_TRACE_HANDLE
                : findExpiredHandleByPresentationTimeUs(
                        presentationTimeUs, nowNanos);
        if (expiredHandle != NO_TRACE_HANDLE) return expiredHandle;
        recordInvalidDecoderOutputEvent();
        onUnkeyedDrop(VideoFrameDropReason.DECODER_OUTPUT_UNMATCHED);
        return NO_TRACE_HANDLE;
    }

    /**
     * Works like the matched branch of onDecoderOutput but is keyed by handle, with no tombstone
     * fallback and no unkeyed drop.
     */
    synchronized long onDecoderOutputByTraceHandle(long handle, long nowNanos) {
        Trace trace = traceForHandle(handle);
        if (trace != null && nowNanos > 0L) return recordDecoderOutput(trace, nowNanos);
        recordInvalidDecoderOutputEvent();
        return NO_TRACE_HANDLE;
    }

    /**
     * Returns the trace's generation on success, otherwise NO_MATCHED_GENERATION. An unknown
     * handle may count a late submission of an expired frame. A repeated submission, or a timeline
     * with a missing or out-of-order stage, ends the trace as DECODER_OUTPUT_UNMATCHED.
     */
    synchronized long onSurfaceSubmitted(long handle, long nowNanos) {
        Trace trace = traceForHandle(handle);
        if (trace == null) {
            recordLateSurfaceAfterExpiry(handle, nowNanos);
            return NO_MATCHED_GENERATION;
        }
        if (!isCurrentActiveTrace(trace)) return NO_MATCHED_GENERATION;
        if (nowNanos <= 0L) {
            recordInvalidSurfaceEvent();
            return NO_MATCHED_GENERATION;
        }
        if (trace.surfaceSubmittedNanos > 0L
                || !hasCompleteOrderedTimeline(trace, nowNanos)) {
            recordInvalidSurfaceEvent();
            recordDropped(trace, VideoFrameDropReason.DECODER_OUTPUT_UNMATCHED, nowNanos);
            return NO_MATCHED_GENERATION;
        }
        trace.surfaceSubmittedNanos = nowNanos;
        recordInterFrameStage(STAGE_SURFACE_INTER, trace, nowNanos);
        recordSameTraceDelta(STAGE_SAME_OUTPUT_TO_SURFACE,
                trace.decoderOutputNanos, nowNanos);
        recordSameTraceDelta(STAGE_SAME_RTP_TO_SURFACE,
                trace.firstPacketNanos, nowNanos);
        leaveDecoder(trace);
        // Read before recordTerminal, because clear() zeroes the generation; recordLegacySuccess
        // likewise runs first, while the stage timestamps are still set.
        long matchedGeneration = trace.generation;
        recordLegacySuccess(trace);
        recordTerminal(trace, OUTCOME_SURFACE_SUBMITTED, null, nowNanos);
        return matchedGeneration;
    }

    /**
     * Drops with LATEST_INCOMING_REJECTED at the current System.nanoTime.
     */
    synchronized void onTraceDropped(long handle) {
        onFrameDropped(
                handle, VideoFrameDropReason.LATEST_INCOMING_REJECTED, System.nanoTime());
    }

    synchronized void onFrameDropped(
            long handle, VideoFrameDropReason reason, long nowNanos) {
        requireDropReason(reason);
        dropByHandleLocked(handle, reason, nowNanos);
    }

    /**
     * Drops each active trace whose first packet is at least traceTimeoutNanos old as
     * TRACE_TIMEOUT, and returns how many were dropped. Example: with a 500 ms timeout and now at
     * 2.0 s, a trace that started at 1.5 s is dropped and one that started at 1.6 s is kept.
     */
    synchronized int expireIncomplete(long nowNanos, long traceTimeoutNanos) {
        if (nowNanos <= 0L || traceTimeoutNanos <= 0L) return 0;
        int dropped = 0;
        for (Trace trace : traces) {
            if (trace.active && nowNanos - trace.firstPacketNanos >= traceTimeoutNanos) {
                recordDropped(
                        trace, VideoFrameDropReason.TRACE_TIMEOUT, nowNanos);
                dropped++;
            }
        }
        return dropped;
    }

    /**
     * copyWindow holds the lock only for the copy; sorting and percentiles then run on destination
     * alone, and nothing locks the buffer against two callers using it at once.
     */
    void writeSnapshot(SnapshotBuffer destination, long[] out) {
        if (destination == null || out == null || out.length < SNAPSHOT_LENGTH) {
            throw new IllegalArgumentException("video latency snapshot destination is invalid");
        }
        copyWindow(destination);
        destination.writePercentiles(out);
    }

    /** Copies the first-packet-to-surface samples under the lock and sorts them outside it. */
    SurfaceLatencySnapshot snapshotSurfaceLatency(long expectedGeneration) {
        int count;
        // Allocated before the lock is taken, so only the copy runs under it.
        long[] sorted = new long[samplesMicros[METRIC_FIRST_PACKET_TO_SURFACE_SUBMIT].length];
        long newestSubmittedAt;
        synchronized (this) {
            // Returns null unless the tracker and the newest submission both belong to
            // expectedGeneration and at least one sample exists. The first sampleCount entries are
            // the valid ones, because the ring fills from index 0 before it wraps.
            if (activeGeneration != expectedGeneration
                    || newestSurfaceSubmittedGeneration != expectedGeneration
                    || sampleCount <= 0) {
                return null;
            }
            count = sampleCount;
            System.arraycopy(samplesMicros[METRIC_FIRST_PACKET_TO_SURFACE_SUBMIT], 0, sorted, 0, count);
            newestSubmittedAt = newestSurfaceSubmittedAtNanos;
        }
        Arrays.sort(sorted, 0, count);
        long p95 = percentile(sorted, count, 95);
        return new SurfaceLatencySnapshot(
                expectedGeneration, newestSubmittedAt, count, p95);
    }

    /**
     * Terminal-age percentiles are computed from the copies after the lock is released.
     */
    VideoFrameTelemetrySnapshot snapshotTelemetry(long nowNanos) {
        return copyTelemetryWindow(nowNanos).toSnapshot();
    }

    /**
     * Each call gets its own capture, so sorting it touches no shared state.
     */
    VideoFrameStageSnapshot snapshotFrameStageDiagnostics() {
        FrameStageCapture capture = new FrameStageCapture();
        copyFrameStageWindow(capture);
        return capture.toSnapshot();
    }

    /**
     * Rejects a buffer smaller than the sample capacity, then copies only the filled prefix of
     * each metric row, plus the decoder counts and traceDrops.
     */
    private synchronized void copyWindow(SnapshotBuffer destination) {
        if (destination.capacity() < samplesMicros[0].length) {
            throw new IllegalArgumentException("video latency snapshot buffer is too small");
        }
        destination.sampleCount = sampleCount;
        for (int metric = 0; metric < METRIC_COUNT; metric++) {
            System.arraycopy(samplesMicros[metric], 0,
                    destination.samplesMicros[metric], 0, sampleCount);
        }
        destination.decoderInFlight = decoderInFlight;
        destination.peakDecoderInFlight = peakDecoderInFlight;
        destination.traceDrops = traceDrops;
    }

    /**
     * Splits the terminal ring by outcome. Submitted and confirmed-dropped ages get their own
     * arrays for percentiles, while expired and abandoned outcomes are only counted; ring order is
     * harmless because every array is sorted later. Newest age is in microseconds: newest at
     * 1_000_000_000 ns and now at 1_004_500_000 ns gives 4500. It is -1 with no submission or a
     * non-positive nowNanos, and 0 if the clock reads earlier. Reason counts are cloned so the
     * snapshot does not share live arrays.
     */
    private synchronized TelemetryWindow copyTelemetryWindow(long nowNanos) {
        long[] all = new long[terminalSampleCount];
        long[] submitted = new long[terminalSampleCount];
        long[] dropped = new long[terminalSampleCount];
        int submittedCount = 0;
        int droppedCount = 0;
        int expiredCount = 0;
        int abandonedCount = 0;
        for (int index = 0; index < terminalSampleCount; index++) {
            all[index] = terminalAgeMicros[index];
            byte outcome = terminalOutcomes[index];
            if (outcome == OUTCOME_SURFACE_SUBMITTED) {
                submitted[submittedCount++] = terminalAgeMicros[index];
            } else if (outcome == OUTCOME_CONFIRMED_DROPPED) {
                dropped[droppedCount++] = terminalAgeMicros[index];
            } else if (outcome == OUTCOME_EXPIRED) {
                expiredCount++;
            } else if (outcome == OUTCOME_ABANDONED) {
                abandonedCount++;
            }
        }
        long age = newestSurfaceSubmittedAtNanos > 0L && nowNanos > 0L
                ? Math.max(0L, nowNanos - newestSurfaceSubmittedAtNanos) / 1_000L
                : -1L;
        VideoFrameKey newestKey = newestSurfaceSubmittedAtNanos <= 0L
                ? null
                : new VideoFrameKey(
                        newestSurfaceSubmittedGeneration,
                        newestSurfaceSubmittedSsrc,
                        newestSurfaceSubmittedRtpTimestamp);
        return new TelemetryWindow(
                reportedGeneration,
                surfaceSubmittedFrames,
                confirmedDroppedFrames,
                expiredFrames,
                abandonedFrames,
                lateSurfaceAfterExpiry,
                unkeyedDropObservations,
                all,
                submitted,
                submittedCount,
                dropped,
                droppedCount,
                expiredCount,
                abandonedCount,
                age,
                newestKey,
                inFlightFrames,
                peakInFlightFrames,
                decoderInFlight,
                peakDecoderInFlight,
                terminalAgeMicros.length,
                traces.length,
                confirmedDropReasonCounts.clone(),
                expiredReasonCounts.clone(),
                abandonedReasonCounts.clone(),
                unkeyedDropReasonCounts.clone());
    }

    /**
     * Copies each stage's filled prefix, count, counters and histogram; the first count entries
     * are valid because each ring fills from index 0 before it wraps.
     */
    private synchronized void copyFrameStageWindow(FrameStageCapture capture) {
        capture.mediaSessionGeneration = reportedGeneration;
        for (int stage = 0; stage < STAGE_COUNT_LOCAL; stage++) {
            int count = frameStageSampleCounts[stage];
            capture.sampleCounts[stage] = count;
            capture.eventCounts[stage] = frameStageEventCounts[stage];
            capture.droppedSampleCounts[stage] = frameStageDroppedSampleCounts[stage];
            capture.invalidEventCounts[stage] = frameStageInvalidEventCounts[stage];
            System.arraycopy(frameStageSamplesMicros[stage], 0,
                    capture.samplesMicros[stage], 0, count);
            System.arraycopy(frameStageBucketCounts[stage], 0,
                    capture.bucketCounts[stage], 0, STAGE_BUCKET_COUNT_LOCAL);
        }
    }

    /**
     * Only inactive slots are cleared, so traces in progress survive a same-generation reset. The
     * decoder peak restarts at the current in-flight value.
     */
    private void clearLegacyWindow() {
        for (Trace trace : traces) {
            if (!trace.active) trace.clear();
        }
        for (long[] metricSamples : samplesMicros) Arrays.fill(metricSamples, 0L);
        sampleCount = 0;
        sampleIndex = 0;
        peakDecoderInFlight = decoderInFlight;
        traceDrops = 0L;
    }

    /**
     * Also forgets every inter-frame anchor, so the first event of each stage after a reset
     * records no interval.
     */
    private void clearFrameStageWindow() {
        for (int stage = 0; stage < STAGE_COUNT_LOCAL; stage++) {
            Arrays.fill(frameStageSamplesMicros[stage], 0L);
            Arrays.fill(frameStageSampleBuckets[stage], (byte) 0);
            Arrays.fill(frameStageBucketCounts[stage], 0L);
        }
        Arrays.fill(frameStageSampleCounts, 0);
        Arrays.fill(frameStageWriteIndices, 0);
        Arrays.fill(frameStageEventCounts, 0L);
        Arrays.fill(frameStageDroppedSampleCounts, 0L);
        Arrays.fill(frameStageInvalidEventCounts, 0L);
        Arrays.fill(frameStageHasAnchor, false);
        Arrays.fill(frameStageAnchorGeneration, 0L);
        Arrays.fill(frameStageAnchorSsrc, 0L);
        Arrays.fill(frameStageAnchorNanos, 0L);
    }

    /**
     * A non-current trace yields NO_TRACE_HANDLE. A repeated or out-of-order output still returns
     * the handle but records no sample, so the caller can go on to surface submission, where the
     * timeline is checked again. A valid output records the stage and removes the trace from
     * decoderInFlight.
     */
    private long recordDecoderOutput(Trace trace, long nowNanos) {
        if (!isCurrentActiveTrace(trace)) {
            recordInvalidDecoderOutputEvent();
            return NO_TRACE_HANDLE;
        }
        if (trace.decoderOutputNanos > 0L
                || !hasOrderedDecoderOutputTimeline(trace, nowNanos)) {
            recordInvalidDecoderOutputEvent();
            return handleFor(trace);
        }
        trace.decoderOutputNanos = nowNanos;
        recordInterFrameStage(STAGE_DECODER_OUTPUT_INTER, trace, nowNanos);
        recordSameTraceDelta(STAGE_SAME_INPUT_TO_OUTPUT,
                trace.decoderQueuedNanos, nowNanos);
        leaveDecoder(trace);
        return handleFor(trace);
    }

    /**
     * Charges an invalid decoder input to both the enqueue inter stage and the completion-to-input
     * delta.
     */
    private void recordInvalidDecoderInputEvent() {
        recordInvalidFrameStageMetric(STAGE_ENQUEUE_INTER);
        recordInvalidSameTraceMetric(STAGE_SAME_AU_COMPLETE_TO_INPUT);
    }

    /**
     * Marks the decoder-output inter stage and the input-to-output delta with one invalid event
     * each.
     */
    private void recordInvalidDecoderOutputEvent() {
        frameStageEventCounts[STAGE_DECODER_OUTPUT_INTER]++;
        frameStageInvalidEventCounts[STAGE_DECODER_OUTPUT_INTER]++;
        recordInvalidSameTraceMetric(STAGE_SAME_INPUT_TO_OUTPUT);
    }

    /**
     * An invalid surface event is charged to the surface inter stage and both deltas that end at
     * the surface.
     */
    private void recordInvalidSurfaceEvent() {
        recordInvalidFrameStageMetric(STAGE_SURFACE_INTER);
        recordInvalidSameTraceMetric(STAGE_SAME_OUTPUT_TO_SURFACE);
        recordInvalidSameTraceMetric(STAGE_SAME_RTP_TO_SURFACE);
    }

    private void recordInvalidSameTraceMetric(int stage) {
        // A missing timestamp is not a negative sample.  Keep the event visible,
        // but do not append distribution data.
        recordInvalidFrameStageMetric(stage);
    }

    private void recordInvalidFrameStageMetric(int stage) {
        frameStageEventCounts[stage]++;
        frameStageInvalidEventCounts[stage]++;
    }

    /**
     * Turns consecutive events of one stream into intervals. The first event, or the first after a
     * change of generation or SSRC, only sets the anchor. A later event must be strictly later
     * than the anchor; it then moves the anchor and records the gap. Example: RTP events at 100 ms
     * and 133 ms on one stream give a 33 ms sample in bucket 1.
     */
    private void recordInterFrameStage(int stage, Trace trace, long nowNanos) {
        frameStageEventCounts[stage]++;
        if (trace == null || nowNanos <= 0L) {
            frameStageInvalidEventCounts[stage]++;
            return;
        }
        if (!frameStageHasAnchor[stage]
                || frameStageAnchorGeneration[stage] != trace.generation
                || frameStageAnchorSsrc[stage] != trace.ssrc) {
            frameStageHasAnchor[stage] = true;
            frameStageAnchorGeneration[stage] = trace.generation;
            frameStageAnchorSsrc[stage] = trace.ssrc;
            frameStageAnchorNanos[stage] = nowNanos;
            return;
        }
        long previous = frameStageAnchorNanos[stage];
        if (nowNanos <= previous) {
            // A non-increasing event closes no usable interval. Keeping the original
            // anchor also prevents reordered events from borrowing elapsed time
            // from other frames.
            frameStageInvalidEventCounts[stage]++;
            return;
        }
        frameStageAnchorNanos[stage] = nowNanos;
        recordFrameStageSample(stage, nowNanos - previous);
    }

    /**
     * A start of 0 or less means the earlier stage never happened; an end equal to start records a
     * 0 sample.
     */
    private void recordSameTraceDelta(int stage, long start, long end) {
        frameStageEventCounts[stage]++;
        if (start <= 0L || end < start) {
            frameStageInvalidEventCounts[stage]++;
            return;
        }
        recordFrameStageSample(stage, end - start);
    }

    /**
     * Ring write. When 128 samples are held, the sample at head is overwritten, its bucket count
     * is removed and the overwrite is counted. The stored sample is in microseconds, while the
     * bucket is chosen from full nanoseconds. Example: 42_500_000 ns stores 42500 in bucket 3,
     * because it is above 42 ms.
     */
    private void recordFrameStageSample(int stage, long elapsedNanos) {
        int head = frameStageWriteIndices[stage];
        int count = frameStageSampleCounts[stage];
        if (count == STAGE_SELECTION_CAPACITY) {
            int oldBucket = frameStageSampleBuckets[stage][head] & 0xFF;
            frameStageBucketCounts[stage][oldBucket]--;
            frameStageDroppedSampleCounts[stage]++;
        } else {
            frameStageSampleCounts[stage] = count + 1;
        }
        int bucket = frameStageBucket(elapsedNanos);
        frameStageSamplesMicros[stage][head] = elapsedNanos / 1_000L;
        frameStageSampleBuckets[stage][head] = (byte) bucket;
        frameStageBucketCounts[stage][bucket]++;
        frameStageWriteIndices[stage] = (head + 1) % STAGE_SELECTION_CAPACITY;
    }

    /**
     * Writes all seven deltas at the same sampleIndex, then advances the index once.
     * onSurfaceSubmitted calls this only after hasCompleteOrderedTimeline passes, so each delta is
     * non-negative.
     */
    private void recordLegacySuccess(Trace trace) {
        recordLegacyMetric(METRIC_FIRST_PACKET_TO_AU_COMPLETE,
                trace.auCompletedNanos - trace.firstPacketNanos);
        recordLegacyMetric(METRIC_AU_COMPLETE_TO_ENQUEUE,
                trace.enqueuedNanos - trace.auCompletedNanos);
        recordLegacyMetric(METRIC_ENQUEUE_TO_DECODER_TAKE,
                trace.decoderTakeNanos - trace.enqueuedNanos);
        recordLegacyMetric(METRIC_DECODER_TAKE_TO_INPUT_QUEUE,
                trace.decoderQueuedNanos - trace.decoderTakeNanos);
        recordLegacyMetric(METRIC_INPUT_QUEUE_TO_OUTPUT,
                trace.decoderOutputNanos - trace.decoderQueuedNanos);
        recordLegacyMetric(METRIC_OUTPUT_TO_SURFACE_SUBMIT,
                trace.surfaceSubmittedNanos - trace.decoderOutputNanos);
        recordLegacyMetric(METRIC_FIRST_PACKET_TO_SURFACE_SUBMIT,
                trace.surfaceSubmittedNanos - trace.firstPacketNanos);
        sampleIndex = (sampleIndex + 1) % samplesMicros[0].length;
        sampleCount = Math.min(samplesMicros[0].length, sampleCount + 1);
    }

    /**
     * Converts to microseconds by truncating division and clamps negative values to 0.
     */
    private void recordLegacyMetric(int metric, long deltaNanos) {
        samplesMicros[metric][sampleIndex] = Math.max(0L, deltaNanos / 1_000L);
    }

    /**
     * False while no generation is set, whatever generation is passed in.
     */
    private boolean accepts(long generation) {
        return activeGeneration != UNSET_GENERATION
                && generation == activeGeneration;
    }

    private boolean isCurrentActiveTrace(Trace trace) {
        return trace != null && trace.active && accepts(trace.generation);
    }

    /**
     * Returns the first free slot. When every slot is active, the trace with the earliest first
     * packet is ended as TRACE_CAPACITY_EVICTED and its cleared slot is reused.
     */
    private Trace acquireTrace(long nowNanos) {
        Trace oldest = null;
        for (Trace trace : traces) {
            if (!trace.active) return trace;
            if (oldest == null || trace.firstPacketNanos < oldest.firstPacketNanos) {
                oldest = trace;
            }
        }
        recordDropped(
                oldest, VideoFrameDropReason.TRACE_CAPACITY_EVICTED, nowNanos);
        return oldest;
    }

    /**
     * Linear scan over every slot; only active traces can match.
     */
    private Trace findByFrameKey(long generation, long ssrc, long rtpTimestamp) {
        for (Trace trace : traces) {
            if (trace.active && trace.generation == generation
                    && trace.ssrc == ssrc && trace.rtpTimestamp == rtpTimestamp) {
                return trace;
            }
        }
        return null;
    }

    /**
     * Only traces that reached decoder input carry a presentation time; if several share one, the
     * lowest slot wins.
     */
    private Trace findByPresentationTimeUs(long presentationTimeUs) {
        for (Trace trace : traces) {
            if (trace.active && trace.generation == activeGeneration
                    && trace.decoderQueuedNanos > 0L
                    && trace.presentationTimeUs == presentationTimeUs) return trace;
        }
        return null;
    }

    /**
     * Decodes slot + 1 from the low byte and accepts the slot only if it is active and its trace
     * id equals the upper bits. Example: handle 1283 is id 5 in slot 2; once that slot ends and is
     * reused with id 6, handle 1283 returns null.
     */
    private Trace traceForHandle(long handle) {
        if (handle == NO_TRACE_HANDLE) return null;
        int slotPlusOne = (int) (handle & HANDLE_SLOT_MASK);
        int slot = slotPlusOne - 1;
        if (slot < 0 || slot >= traces.length) return null;
        Trace trace = traces[slot];
        return trace.active && trace.traceId == (handle >>> HANDLE_SLOT_BITS) ? trace : null;
    }

    private long handleFor(Trace trace) {
        // The low byte holds slot + 1; the remaining bits hold the trace id, so
        // stale callbacks for a reused slot no longer match.
        return trace.traceId << HANDLE_SLOT_BITS | (trace.slot + 1L);
    }

    /**
     * Example: after id 2^55 - 2 is handed out, the next call returns 1 and the following call
     * returns 2.
     */
    private long allocateTraceId() {
        long assigned = nextTraceId++;
        // Ids wrap below 2^55 - 1 so the shifted handle stays positive.
        if (assigned <= 0L || assigned >= (1L << 55) - 1L) {
            nextTraceId = 2L;
            return 1L;
        }
        return assigned;
    }

    /**
     * An unknown or stale handle is ignored.
     */
    private void dropByHandleLocked(
            long handle, VideoFrameDropReason reason, long nowNanos) {
        Trace trace = traceForHandle(handle);
        if (trace != null) recordDropped(trace, reason, nowNanos);
    }

    /**
     * recordTerminal already decrements decoderInFlight for each trace it ends; afterwards the
     * count is set to zero outright.
     */
    private void dropAllActiveLocked(VideoFrameDropReason reason, long nowNanos) {
        for (Trace trace : traces) {
            if (trace.active) recordDropped(trace, reason, nowNanos);
        }
        decoderInFlight = 0;
    }

    /**
     * Maps the reason to an outcome class, testing confirmed first, then expired, then abandoned;
     * a reason in none of these classes throws. Public callers reach this after requireDropReason,
     * and internal callers pass fixed constants.
     */
    private void recordDropped(Trace trace, VideoFrameDropReason reason, long nowNanos) {
        byte outcome;
        if (reason.isConfirmedDrop()) {
            outcome = OUTCOME_CONFIRMED_DROPPED;
        } else if (reason.isExpiredObservation()) {
            outcome = OUTCOME_EXPIRED;
        } else if (reason.isAbandonedObservation()) {
            outcome = OUTCOME_ABANDONED;
        } else {
            throw new IllegalArgumentException("video frame reason has no terminal class");
        }
        recordTerminal(trace, outcome, reason, nowNanos);
    }

    /**
     * Null or already-ended traces are ignored, so a second terminal call for one frame records
     * nothing. The end time is clamped to the first packet, so age is never negative: a first
     * packet at 1_000_000_000 ns and an end at 1_045_500_000 ns store 45500. reason is read only
     * for non-submitted outcomes, so it may be null for a submission.
     */
    private void recordTerminal(Trace trace, byte outcome,
                                VideoFrameDropReason reason, long nowNanos) {
        if (trace == null || !trace.active) return;
        long terminalNanos = Math.max(trace.firstPacketNanos, nowNanos);
        terminalAgeMicros[terminalSampleIndex] =
                (terminalNanos - trace.firstPacketNanos) / 1_000L;
        terminalOutcomes[terminalSampleIndex] = outcome;
        terminalSampleIndex = (terminalSampleIndex + 1) % terminalAgeMicros.length;
        terminalSampleCount = Math.min(terminalAgeMicros.length, terminalSampleCount + 1);
        // The tombstone is written here, before clear() erases the key and timestamps.
        rememberTerminal(trace, outcome, terminalNanos);

        if (outcome == OUTCOME_SURFACE_SUBMITTED) {
            surfaceSubmittedFrames++;
            newestSurfaceSubmittedAtNanos = terminalNanos;
            newestSurfaceSubmittedGeneration = trace.generation;
            newestSurfaceSubmittedSsrc = trace.ssrc;
            newestSurfaceSubmittedRtpTimestamp = trace.rtpTimestamp;
        } else if (outcome == OUTCOME_CONFIRMED_DROPPED) {
            confirmedDroppedFrames++;
            confirmedDropReasonCounts[reason.ordinal()]++;
            traceDrops++;
        } else if (outcome == OUTCOME_EXPIRED) {
            expiredFrames++;
            expiredReasonCounts[reason.ordinal()]++;
            traceDrops++;
        } else if (outcome == OUTCOME_ABANDONED) {
            abandonedFrames++;
            abandonedReasonCounts[reason.ordinal()]++;
            traceDrops++;
        }
        // leaveDecoder must run before clear(), which resets the inDecoder flag it reads.
        leaveDecoder(trace);
        trace.clear();
        inFlightFrames = Math.max(0, inFlightFrames - 1);
    }

    /**
     * The inDecoder guard makes a second call harmless; the floor at zero covers a count already
     * forced to zero by dropAllActiveLocked or terminate.
     */
    private void leaveDecoder(Trace trace) {
        if (trace != null && trace.inDecoder) {
            trace.inDecoder = false;
            decoderInFlight = Math.max(0, decoderInFlight - 1);
        }
    }

    /**
     * Picks one of the four entries in the key's bucket. An entry with the same key is reused;
     * otherwise the pick moves to an unset entry, or, when all four are set, to the one with the
     * oldest end time. The late-surface flag restarts for the new record.
     */
    private void rememberTerminal(Trace trace, byte outcome, long nowNanos) {
        int bucket = tombstoneBucket(
                trace.generation, trace.ssrc, trace.rtpTimestamp);
        int base = bucket * 4;
        int index = base;
        for (int candidate = base; candidate < base + 4; candidate++) {
            if (sameKey(candidate, trace.generation, trace.ssrc, trace.rtpTimestamp)) {
                index = candidate;
                break;
            }
            if (tombstoneGeneration[candidate] == UNSET_GENERATION
                    || tombstoneAtNanos[candidate] < tombstoneAtNanos[index]) {
                index = candidate;
            }
        }
        tombstoneGeneration[index] = trace.generation;
        tombstoneSsrc[index] = trace.ssrc;
        tombstoneTimestamp[index] = trace.rtpTimestamp;
        tombstoneAtNanos[index] = nowNanos;
        tombstoneHandle[index] = handleFor(trace);
        // Without a decoder input the presentation time stays unset and can be
        // bound later by a decoder callback carrying the handle.
        tombstonePresentationTimeUs[index] = trace.decoderQueuedNanos > 0L
                ? trace.presentationTimeUs
                : UNSET_GENERATION;
        tombstoneOutcome[index] = outcome;
        tombstoneLateSurfaceRecorded[index] = false;
    }

    /**
     * Scans all 256 entries rather than one bucket, since the search key is the presentation time,
     * not the frame key. Only expired outcomes of the current generation within the retention
     * window qualify.
     */
    private long findExpiredHandleByPresentationTimeUs(
            long presentationTimeUs, long nowNanos) {
        for (int index = 0; index < tombstoneOutcome.length; index++) {
            long age = nowNanos - tombstoneAtNanos[index];
            if (tombstoneOutcome[index] == OUTCOME_EXPIRED
                    && tombstoneGeneration[index] == activeGeneration
                    && tombstonePresentationTimeUs[index] == presentationTimeUs
                    && tombstoneHandle[index] != NO_TRACE_HANDLE
                    && age >= 0L && age <= TOMBSTONE_RETENTION_NANOS) {
                return tombstoneHandle[index];
            }
        }
        return NO_TRACE_HANDLE;
    }

    /**
     * Stops at the first retained expired tombstone carrying the handle, and fills the
     * presentation time only if rememberTerminal left it unset, so the first binding wins.
     */
    private void bindExpiredTombstonePresentationTimeUs(
            long handle, long presentationTimeUs, long nowNanos) {
        if (handle == NO_TRACE_HANDLE || activeGeneration == UNSET_GENERATION
                || nowNanos <= 0L) {
            return;
        }
        for (int index = 0; index < tombstoneOutcome.length; index++) {
            long age = nowNanos - tombstoneAtNanos[index];
            if (tombstoneOutcome[index] == OUTCOME_EXPIRED
                    && tombstoneGeneration[index] == activeGeneration
                    && tombstoneHandle[index] == handle
                    && age >= 0L && age <= TOMBSTONE_RETENTION_NANOS) {
                // Bind the decoder key of an expired frame so its delayed output
                // is recognized instead of being counted as unmatched.
                if (tombstonePresentationTimeUs[index] == UNSET_GENERATION) {
                    tombstonePresentationTimeUs[index] = presentationTimeUs;
                }
                return;
            }
        }
    }

    /**
     * Counts a late surface submission for an expired frame at most once per tombstone, within the
     * retention window.
     */
    private void recordLateSurfaceAfterExpiry(long handle, long nowNanos) {
        if (handle == NO_TRACE_HANDLE || nowNanos <= 0L) return;
        for (int index = 0; index < tombstoneOutcome.length; index++) {
            long age = nowNanos - tombstoneAtNanos[index];
            if (tombstoneOutcome[index] == OUTCOME_EXPIRED
                    && tombstoneHandle[index] == handle
                    && !tombstoneLateSurfaceRecorded[index]
                    && age >= 0L
                    && age <= TOMBSTONE_RETENTION_NANOS) {
                tombstoneLateSurfaceRecorded[index] = true;
                lateSurfaceAfterExpiry++;
                return;
            }
        }
    }

    /**
     * Checks only the key's own bucket. The age may be negative down to -30 s, so a packet stamped
     * before the recorded end time, such as the receive time passed through onRejectedFrame, still
     * matches.
     */
    private boolean isRecentlyTerminal(
            long generation, long ssrc, long rtpTimestamp, long nowNanos) {
        int base = tombstoneBucket(generation, ssrc, rtpTimestamp) * 4;
        for (int index = base; index < base + 4; index++) {
            long ageNanos = nowNanos - tombstoneAtNanos[index];
            if (sameKey(index, generation, ssrc, rtpTimestamp)
                    && ageNanos <= TOMBSTONE_RETENTION_NANOS
                    && ageNanos >= -TOMBSTONE_RETENTION_NANOS) return true;
        }
        return false;
    }

    /**
     * Exact match on all three key parts.
     */
    private boolean sameKey(int index, long generation, long ssrc, long rtpTimestamp) {
        return tombstoneGeneration[index] == generation
                && tombstoneSsrc[index] == ssrc
                && tombstoneTimestamp[index] == rtpTimestamp;
    }

    private static void requireDropReason(VideoFrameDropReason reason) {
        if (reason == null) {
            throw new IllegalArgumentException("video frame drop reason is required");
        }
    }

    /**
     * Requires every stage up to decoder take to be present and non-decreasing, ending at
     * nowNanos. Because firstPacketNanos must be positive, the chained comparisons make every
     * later timestamp positive too.
     */
    private static boolean hasOrderedDecoderInputTimeline(
            Trace trace, long nowNanos) {
        return trace.firstPacketNanos > 0L
                && trace.auCompletedNanos >= trace.firstPacketNanos
                && trace.enqueuedNanos >= trace.auCompletedNanos
                && trace.decoderTakeNanos >= trace.enqueuedNanos
                && nowNanos >= trace.decoderTakeNanos;
    }

    private static boolean hasOrderedDecoderOutputTimeline(
            Trace trace, long nowNanos) {
        // Output cannot arrive before decoder input. Equality is allowed for
        // coarse clocks.
        return trace.decoderQueuedNanos > 0L
                && hasOrderedDecoderInputTimeline(trace, trace.decoderQueuedNanos)
                && nowNanos >= trace.decoderQueuedNanos;
    }

    /**
     * The stored output time is used as the pivot, so a missing output (0) fails against a
     * positive input time; the surface time must then not precede the output.
     */
    private static boolean hasCompleteOrderedTimeline(
            Trace trace, long nowNanos) {
        return hasOrderedDecoderOutputTimeline(trace, trace.decoderOutputNanos)
                && trace.decoderOutputNanos >= trace.decoderQueuedNanos
                && nowNanos >= trace.decoderOutputNanos;
    }

    /**
     * Sorts the given array in place and returns p50, p95, p99 and the maximum; with no samples
     * all four values are -1.
     */
    private static long[] percentiles(long[] unsorted, int count) {
        if (count <= 0) return new long[] { -1L, -1L, -1L, -1L };
        Arrays.sort(unsorted, 0, count);
        return new long[] {
            percentile(unsorted, count, 50),
            percentile(unsorted, count, 95),
            percentile(unsorted, count, 99),
            unsorted[count - 1]
        };
    }

    /**
     * Nearest rank: index = ceil(p / 100 * count) - 1, clamped to the array. Example: count 10
     * gives index 4 for p50 and index 9 for p95, and count 1 gives index 0 for any p.
     */
    private static long percentile(long[] sortedSamples, int count, int percentile) {
        int rank = (int) Math.ceil(percentile / 100.0d * count) - 1;
        return sortedSamples[Math.max(0, Math.min(count - 1, rank))];
    }

    /**
     * Upper bounds are inclusive, so exactly 25 ms falls in bucket 0 and anything over 100 ms
     * falls in bucket 6.
     */
    private static int frameStageBucket(long elapsedNanos) {
        if (elapsedNanos <= STAGE_BUCKET_25_MS_NANOS) return 0;
        if (elapsedNanos <= STAGE_BUCKET_35_MS_NANOS) return 1;
        if (elapsedNanos <= STAGE_BUCKET_42_MS_NANOS) return 2;
        if (elapsedNanos <= STAGE_BUCKET_50_MS_NANOS) return 3;
        if (elapsedNanos <= STAGE_BUCKET_75_MS_NANOS) return 4;
        if (elapsedNanos <= STAGE_BUCKET_100_MS_NANOS) return 5;
        return 6;
    }

    /**
     * Negative input means no SSRC and maps to -1; otherwise only the low 32 bits are kept, so
     * 0x1_2345_6789 becomes 0x2345_6789.
     */
    private static long normalizeSsrc(long ssrc) {
        return ssrc < 0L ? -1L : ssrc & 0xFFFF_FFFFL;
    }

    /**
     * Mixes the three key parts by multiplication and xor, folds the high 32 bits into the low
     * ones and keeps 6 bits, giving a bucket from 0 to 63. Equal keys always land in the same
     * bucket.
     */
    private static int tombstoneBucket(
            long generation, long ssrc, long rtpTimestamp) {
        long mixed = generation * -7046029254386353131L
                ^ ssrc * -4417276706812531889L
                ^ rtpTimestamp * 1609587929392839161L;
        return ((int) (mixed ^ (mixed >>> 32))) & 63;
    }

    /**
     * Example: -1 becomes 4294967295.
     */
    private static long unsignedRtpTimestamp(long rtpTimestamp) {
        // RTP timestamps are modulo-2^32 values.
        return rtpTimestamp & 0xFFFF_FFFFL;
    }

    /**
     * Telemetry state copied under the lock; toSnapshot then sorts the copied arrays and computes
     * percentiles without the lock.
     */
    private static final class TelemetryWindow {
        private final long generation;
        private final long submittedTotal;
        private final long confirmedDroppedTotal;
        private final long expiredTotal;
        private final long abandonedTotal;
        private final long lateSurfaceAfterExpiryTotal;
        private final long unkeyedTotal;
        private final long[] all;
        private final long[] submitted;
        private final int submittedCount;
        private final long[] dropped;
        private final int droppedCount;
        private final int expiredCount;
        private final int abandonedCount;
        private final long newestAgeMicros;
        private final VideoFrameKey newestKey;
        private final int inFlight;
        private final int peakInFlight;
        private final int decoderInFlight;
        private final int peakDecoderInFlight;
        private final int sampleCapacity;
        private final int traceCapacity;
        private final long[] confirmedDropReasonCounts;
        private final long[] expiredReasonCounts;
        private final long[] abandonedReasonCounts;
        private final long[] unkeyedReasonCounts;

        private TelemetryWindow(
                long generation, long submittedTotal, long confirmedDroppedTotal,
                long expiredTotal, long abandonedTotal,
                long lateSurfaceAfterExpiryTotal, long unkeyedTotal, long[] all,
                long[] submitted, int submittedCount, long[] dropped,
                int droppedCount, int expiredCount, int abandonedCount,
                long newestAgeMicros, VideoFrameKey newestKey,
                int inFlight, int peakInFlight, int decoderInFlight,
                int peakDecoderInFlight, int sampleCapacity, int traceCapacity,
                long[] confirmedDropReasonCounts, long[] expiredReasonCounts,
                long[] abandonedReasonCounts, long[] unkeyedReasonCounts) {
            this.generation = generation;
            this.submittedTotal = submittedTotal;
            this.confirmedDroppedTotal = confirmedDroppedTotal;
            this.expiredTotal = expiredTotal;
            this.abandonedTotal = abandonedTotal;
            this.lateSurfaceAfterExpiryTotal = lateSurfaceAfterExpiryTotal;
            this.unkeyedTotal = unkeyedTotal;
            this.all = all;
            this.submitted = submitted;
            this.submittedCount = submittedCount;
            this.dropped = dropped;
            this.droppedCount = droppedCount;
            this.expiredCount = expiredCount;
            this.abandonedCount = abandonedCount;
            this.newestAgeMicros = newestAgeMicros;
            this.newestKey = newestKey;
            this.inFlight = inFlight;
            this.peakInFlight = peakInFlight;
            this.decoderInFlight = decoderInFlight;
            this.peakDecoderInFlight = peakDecoderInFlight;
            this.sampleCapacity = sampleCapacity;
            this.traceCapacity = traceCapacity;
            this.confirmedDropReasonCounts = confirmedDropReasonCounts;
            this.expiredReasonCounts = expiredReasonCounts;
            this.abandonedReasonCounts = abandonedReasonCounts;
            this.unkeyedReasonCounts = unkeyedReasonCounts;
        }

        /**
         * all is sized to the terminal count, so its length is that count, while submitted and
         * dropped are filled only up to their own counts.
         */
        private VideoFrameTelemetrySnapshot toSnapshot() {
            return new VideoFrameTelemetrySnapshot(
                    generation,
                    submittedTotal,
                    confirmedDroppedTotal,
                    expiredTotal,
                    abandonedTotal,
                    lateSurfaceAfterExpiryTotal,
                    unkeyedTotal,
                    percentiles(all, all.length),
                    percentiles(submitted, submittedCount),
                    percentiles(dropped, droppedCount),
                    newestAgeMicros,
                    newestKey,
                    inFlight,
                    peakInFlight,
                    decoderInFlight,
                    peakDecoderInFlight,
                    all.length,
                    submittedCount,
                    droppedCount,
                    expiredCount,
                    abandonedCount,
                    sampleCapacity,
                    traceCapacity,
                    confirmedDropReasonCounts,
                    expiredReasonCounts,
                    abandonedReasonCounts,
                    unkeyedReasonCounts);
        }
    }

    /**
     * Per-call copy of the stage rings and counters, sized like the live arrays.
     */
    private static final class FrameStageCapture {
        private long mediaSessionGeneration;
        private final long[][] samplesMicros =
                new long[STAGE_COUNT_LOCAL][STAGE_SELECTION_CAPACITY];
        private final int[] sampleCounts = new int[STAGE_COUNT_LOCAL];
        private final long[] eventCounts = new long[STAGE_COUNT_LOCAL];
        private final long[] droppedSampleCounts = new long[STAGE_COUNT_LOCAL];
        private final long[] invalidEventCounts = new long[STAGE_COUNT_LOCAL];
        private final long[][] bucketCounts =
                new long[STAGE_COUNT_LOCAL][STAGE_BUCKET_COUNT_LOCAL];

        /**
         * Sorts each stage's copied prefix and reports p50, p95 and the maximum, or -1 for all
         * three when the stage holds no samples.
         */
        private VideoFrameStageSnapshot toSnapshot() {
            VideoFrameStageSnapshot.Metric[] metrics =
                    new VideoFrameStageSnapshot.Metric[STAGE_COUNT_LOCAL];
            for (int stage = 0; stage < STAGE_COUNT_LOCAL; stage++) {
                int count = sampleCounts[stage];
                Arrays.sort(samplesMicros[stage], 0, count);
                metrics[stage] = new VideoFrameStageSnapshot.Metric(
                        stage,
                        eventCounts[stage],
                        count,
                        droppedSampleCounts[stage],
                        invalidEventCounts[stage],
                        count <= 0 ? -1L
                                : percentile(samplesMicros[stage], count, 50),
                        count <= 0 ? -1L
                                : percentile(samplesMicros[stage], count, 95),
                        count <= 0 ? -1L : samplesMicros[stage][count - 1],
                        bucketCounts[stage]);
            }
            return new VideoFrameStageSnapshot(mediaSessionGeneration, metrics);
        }
    }
}
