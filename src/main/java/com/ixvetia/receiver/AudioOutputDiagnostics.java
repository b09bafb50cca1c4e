/*
 * Accumulates playback-output diagnostics behind the instance lock so that one set of counters and
 * settings can be updated from several threads and read as a consistent whole. The package-private
 * record methods each update a slice of state. snapshot() copies all of it into an immutable
 * Snapshot, turning raw nanosecond stage times and the queue-sample ring into microsecond
 * latencies, percentiles and a maximum. beginTrackGeneration starts a new timing generation: it
 * clears the per-generation stage times, timestamp polls, startup state and queue samples. Timing,
 * timestamp and queue records that carry any other generation are ignored, while error, drop,
 * rebuild and startup counters keep accumulating across generations.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

public final class AudioOutputDiagnostics {

    /**
     * Marks an int setting that has not been recorded yet; it differs from zero and from any
     * positive frame count, while long fields use -1 for the same purpose.
     */
    public static final int VALUE_UNAVAILABLE = Integer.MIN_VALUE;
    /**
     * These strategy codes are only stored and reported; the class never branches on them, and 0
     * is the value reported before recordTrackConfiguration runs.
     */
    public static final int BUILD_STRATEGY_UNAVAILABLE = 0;
    public static final int BUILD_STRATEGY_AGGRESSIVE_LOW_LATENCY = 1;
    public static final int BUILD_STRATEGY_MINIMUM_LOW_LATENCY = 2;
    public static final int BUILD_STRATEGY_SAFE_NORMAL = 3;

    /**
     * Bounds the queue-sample ring, so the reported percentiles and maximum cover at most the
     * latest 64 samples of the current generation.
     */
    private static final int QUEUE_SAMPLE_CAPACITY = 64;

    /**
     * Immutable copy of the diagnostics; the constructor is private, so only snapshot() builds
     * one, and readers need no lock once they hold it.
     */
    public static final class Snapshot {
        public final int requestedPerformanceMode;
        public final int actualPerformanceMode;
        public final boolean lowLatencyActive;
        public final int minimumBufferFrames;
        public final boolean minimumBufferEstimated;
        public final int requestedTargetBufferFrames;
        public final int capacityBufferFrames;
        public final int effectiveBufferFrames;
        public final boolean targetSizeAccepted;
        public final boolean minimumBufferFallbackUsed;
        public final int trackBuildStrategy;
        public final int requestedStartThresholdFrames;
        public final int actualStartThresholdFrames;
        public final boolean startThresholdSupported;
        public final int requestedThreadPriority;
        public final int actualThreadPriority;
        public final long trackGeneration;
        public final long currentTrackUnderrunCount;
        public final long totalUnderrunCount;
        public final long partialWrites;
        public final long zeroWrites;
        public final long writeErrors;
        public final long playErrors;
        public final long trackRebuilds;
        public final long trackRebuildFailures;
        public final long discardedQueuedFrames;
        public final long droppedBytes;
        public final long droppedFrames;
        public final long nonFrameAlignedWriteResults;
        public final long localQueuedFrames;
        /**
         * Microseconds from the first accepted RTP packet of the generation to the named stage, or
         * -1 when either time is missing or the stage time precedes the first packet.
         */
        public final long firstPacketToAcceptedWriteMicros;
        public final long firstPacketToPlayMicros;
        public final long firstPacketToPlaybackHeadMicros;
        public final long audioTimestampPolls;
        public final long audioTimestampSuccesses;
        public final long audioTimestampFramePosition;
        public final long audioTimestampAgeMicros;
        /**
         * Holds the name() of a startup-gate reason constant rather than the enum itself.
         */
        public final String startupState;
        public final int startupRequestedFrames;
        public final int startupActualFrames;
        public final int startupTargetFrames;
        public final long startupResizeAttempts;
        public final long startupResizeSuccesses;
        public final long startupTimeouts;
        public final long startupRestoreAttempts;
        public final long startupRestoreFailures;
        /**
         * Computed from the sorted ring contents; each is -1 when the current generation has no
         * samples.
         */
        public final long queuedFramesP50;
        public final long queuedFramesP95;
        public final long queuedFramesMax;

        private Snapshot(
                int requestedPerformanceMode,
                int actualPerformanceMode,
                boolean lowLatencyActive,
                int minimumBufferFrames,
                boolean minimumBufferEstimated,
                int requestedTargetBufferFrames,
                int capacityBufferFrames,
                int effectiveBufferFrames,
                boolean targetSizeAccepted,
                boolean minimumBufferFallbackUsed,
                int trackBuildStrategy,
                int requestedStartThresholdFrames,
                int actualStartThresholdFrames,
                boolean startThresholdSupported,
                int requestedThreadPriority,
                int actualThreadPriority,
                long trackGeneration,
                long currentTrackUnderrunCount,
                long totalUnderrunCount,
                long partialWrites,
                long zeroWrites,
                long writeErrors,
                long playErrors,
                long trackRebuilds,
                long trackRebuildFailures,
                long discardedQueuedFrames,
                long droppedBytes,
                long droppedFrames,
                long nonFrameAlignedWriteResults,
                long localQueuedFrames,
                long firstPacketToAcceptedWriteMicros,
                long firstPacketToPlayMicros,
                long firstPacketToPlaybackHeadMicros,
                long audioTimestampPolls,
                long audioTimestampSuccesses,
                long audioTimestampFramePosition,
                long audioTimestampAgeMicros,
                String startupState,
                int startupRequestedFrames,
                int startupActualFrames,
                int startupTargetFrames,
                long startupResizeAttempts,
                long startupResizeSuccesses,
                long startupTimeouts,
                long startupRestoreAttempts,
                long startupRestoreFailures,
                long queuedFramesP50,
                long queuedFramesP95,
                long queuedFramesMax
        ) {
            this.requestedPerformanceMode = requestedPerformanceMode;
            this.actualPerformanceMode = actualPerformanceMode;
            this.lowLatencyActive = lowLatencyActive;
            this.minimumBufferFrames = minimumBufferFrames;
            this.minimumBufferEstimated = minimumBufferEstimated;
            this.requestedTargetBufferFrames = requestedTargetBufferFrames;
            this.capacityBufferFrames = capacityBufferFrames;
            this.effectiveBufferFrames = effectiveBufferFrames;
            this.targetSizeAccepted = targetSizeAccepted;
            this.minimumBufferFallbackUsed = minimumBufferFallbackUsed;
            this.trackBuildStrategy = trackBuildStrategy;
            this.requestedStartThresholdFrames = requestedStartThresholdFrames;
            this.actualStartThresholdFrames = actualStartThresholdFrames;
            this.startThresholdSupported = startThresholdSupported;
            this.requestedThreadPriority = requestedThreadPriority;
            this.actualThreadPriority = actualThreadPriority;
            this.trackGeneration = trackGeneration;
            this.currentTrackUnderrunCount = currentTrackUnderrunCount;
            this.totalUnderrunCount = totalUnderrunCount;
            this.partialWrites = partialWrites;
            this.zeroWrites = zeroWrites;
            this.writeErrors = writeErrors;
            this.playErrors = playErrors;
            this.trackRebuilds = trackRebuilds;
            this.trackRebuildFailures = trackRebuildFailures;
            this.discardedQueuedFrames = discardedQueuedFrames;
            this.droppedBytes = droppedBytes;
            this.droppedFrames = droppedFrames;
            this.nonFrameAlignedWriteResults = nonFrameAlignedWriteResults;
            this.localQueuedFrames = localQueuedFrames;
            this.firstPacketToAcceptedWriteMicros = firstPacketToAcceptedWriteMicros;
            this.firstPacketToPlayMicros = firstPacketToPlayMicros;
            this.firstPacketToPlaybackHeadMicros = firstPacketToPlaybackHeadMicros;
            this.audioTimestampPolls = audioTimestampPolls;
            this.audioTimestampSuccesses = audioTimestampSuccesses;
            this.audioTimestampFramePosition = audioTimestampFramePosition;
            this.audioTimestampAgeMicros = audioTimestampAgeMicros;
            this.startupState = startupState;
            this.startupRequestedFrames = startupRequestedFrames;
            this.startupActualFrames = startupActualFrames;
            this.startupTargetFrames = startupTargetFrames;
            this.startupResizeAttempts = startupResizeAttempts;
            this.startupResizeSuccesses = startupResizeSuccesses;
            this.startupTimeouts = startupTimeouts;
            this.startupRestoreAttempts = startupRestoreAttempts;
            this.startupRestoreFailures = startupRestoreFailures;
            this.queuedFramesP50 = queuedFramesP50;
            this.queuedFramesP95 = queuedFramesP95;
            this.queuedFramesMax = queuedFramesMax;
        }
    }

    /**
     * Int settings start at VALUE_UNAVAILABLE so a snapshot taken before any record call shows
     * them as unknown rather than zero.
     */
    private int requestedPerformanceMode = VALUE_UNAVAILABLE;
    private int actualPerformanceMode = VALUE_UNAVAILABLE;
    private boolean lowLatencyActive;
    private int minimumBufferFrames = VALUE_UNAVAILABLE;
    private boolean minimumBufferEstimated;
    private int requestedTargetBufferFrames = VALUE_UNAVAILABLE;
    private int capacityBufferFrames = VALUE_UNAVAILABLE;
    private int effectiveBufferFrames = VALUE_UNAVAILABLE;
    private boolean targetSizeAccepted;
    private boolean minimumBufferFallbackUsed;
    private int trackBuildStrategy = BUILD_STRATEGY_UNAVAILABLE;
    private int requestedStartThresholdFrames = VALUE_UNAVAILABLE;
    private int actualStartThresholdFrames = VALUE_UNAVAILABLE;
    private boolean startThresholdSupported;
    private int requestedThreadPriority = VALUE_UNAVAILABLE;
    private int actualThreadPriority = VALUE_UNAVAILABLE;
    /**
     * Error, drop and rebuild counters are cumulative for the lifetime of this object;
     * beginTrackGeneration leaves them alone.
     */
    private long trackGeneration;
    private long currentTrackUnderrunCount;
    private long totalUnderrunCount;
    private long partialWrites;
    private long zeroWrites;
    private long writeErrors;
    private long playErrors;
    private long trackRebuilds;
    private long trackRebuildFailures;
    private long discardedQueuedFrames;
    private long droppedBytes;
    private long droppedFrames;
    private long nonFrameAlignedWriteResults;
    /**
     * Overwritten by recordRuntime and forced to zero by recordDiscardedOutput, whichever ran
     * last.
     */
    private long localQueuedFrames;
    /**
     * Generation whose timing, timestamp and queue events are accepted; it starts at 0, so events
     * tagged 0 are accepted even before beginTrackGeneration is called.
     */
    private long timingTrackGeneration;
    /**
     * Each first-event time is -1 until latched, and only the first valid value per generation is
     * kept.
     */
    private long firstAcceptedRtpAtNanos = -1L;
    private long firstAcceptedWriteAtNanos = -1L;
    private long firstPlayAtNanos = -1L;
    private long firstPlaybackHeadAdvanceAtNanos = -1L;
    private long audioTimestampPolls;
    private long audioTimestampSuccesses;
    private long audioTimestampFramePosition = -1L;
    private long audioTimestampAgeMicros = -1L;
    /**
     * Startup state and the three startup frame values reset per generation, but the startup
     * counters below keep accumulating.
     */
    private String startupState = AudioStartupGateController.Reason.NONE.name();
    private int startupRequestedFrames = VALUE_UNAVAILABLE;
    private int startupActualFrames = VALUE_UNAVAILABLE;
    private int startupTargetFrames = VALUE_UNAVAILABLE;
    private long startupResizeAttempts;
    private long startupResizeSuccesses;
    private long startupTimeouts;
    private long startupRestoreAttempts;
    private long startupRestoreFailures;
    /**
     * Circular buffer: the cursor is the next slot to overwrite and the count is how many slots
     * hold valid samples, at most the array length.
     */
    private final long[] queueSamples = new long[QUEUE_SAMPLE_CAPACITY];
    private int queueSampleCursor;
    private int queueSampleCount;

    /**
     * Last call wins; no history of earlier priorities is kept.
     */
    synchronized void recordThreadPriority(int requestedPriority, int actualPriority) {
        requestedThreadPriority = requestedPriority;
        actualThreadPriority = actualPriority;
    }

    /**
     * Replaces the whole track configuration at once; recordBufferRuntime later overwrites only
     * the four buffer-size fields and leaves the mode and strategy fields as set here.
     */
    synchronized void recordTrackConfiguration(
            int requestedMode,
            int actualMode,
            boolean lowLatencyActive,
            int minimumBufferFrames,
            boolean minimumBufferEstimated,
            int requestedTargetBufferFrames,
            int capacityBufferFrames,
            int effectiveBufferFrames,
            boolean targetSizeAccepted,
            boolean minimumFallbackUsed,
            int buildStrategy
    ) {
        requestedPerformanceMode = requestedMode;
        actualPerformanceMode = actualMode;
        this.lowLatencyActive = lowLatencyActive;
        this.minimumBufferFrames = minimumBufferFrames;
        this.minimumBufferEstimated = minimumBufferEstimated;
        this.requestedTargetBufferFrames = requestedTargetBufferFrames;
        this.capacityBufferFrames = capacityBufferFrames;
        this.effectiveBufferFrames = effectiveBufferFrames;
        this.targetSizeAccepted = targetSizeAccepted;
        minimumBufferFallbackUsed = minimumFallbackUsed;
        trackBuildStrategy = buildStrategy;
    }

    synchronized void recordStartThreshold(
            int requestedThresholdFrames,
            int actualThresholdFrames,
            boolean supported
    ) {
        requestedStartThresholdFrames = requestedThresholdFrames;
        actualStartThresholdFrames = actualThresholdFrames;
        startThresholdSupported = supported;
    }

    /**
     * A null accounting is ignored, and negative dropped bytes count as zero. Frames are derived
     * per call by integer division, so a remainder smaller than one frame adds to droppedBytes but
     * never to droppedFrames, and remainders from separate calls are not combined.
     */
    synchronized void recordWrite(L16AudioOutputPolicy.WriteAccounting accounting) {
        if (accounting == null) return;
        if (accounting.partialWrite) partialWrites += 1L;
        if (accounting.zeroWrite) zeroWrites += 1L;
        if (accounting.writeError) writeErrors += 1L;
        long safeDroppedBytes = Math.max(0, accounting.droppedBytes);
        droppedBytes = saturatedAdd(droppedBytes, safeDroppedBytes);
        droppedFrames = saturatedAdd(droppedFrames, safeDroppedBytes / L16AudioOutputPolicy.BYTES_PER_FRAME);
    }

    /**
     * Only positive results that are not whole frames are counted; zero and negative results never
     * match.
     */
    synchronized void recordNonFrameAlignedWriteResult(int writeResult) {
        if (writeResult > 0 && writeResult % L16AudioOutputPolicy.BYTES_PER_FRAME != 0) {
            nonFrameAlignedWriteResults += 1L;
        }
    }

    synchronized void recordPlayError() {
        playErrors += 1L;
    }

    synchronized void recordTrackRebuildResult(boolean success) {
        if (success) {
            trackRebuilds += 1L;
        } else {
            trackRebuildFailures += 1L;
        }
    }

    /**
     * Negative arguments count as zero. The frames argument feeds discardedQueuedFrames, while
     * droppedFrames is derived from the bytes argument, so the two can differ. The local queue
     * reads as empty until the next recordRuntime call.
     */
    synchronized void recordDiscardedOutput(long frames, long bytes) {
        discardedQueuedFrames = saturatedAdd(discardedQueuedFrames, Math.max(0L, frames));
        droppedBytes = saturatedAdd(droppedBytes, Math.max(0L, bytes));
        droppedFrames = saturatedAdd(
                droppedFrames, Math.max(0L, bytes) / L16AudioOutputPolicy.BYTES_PER_FRAME);
        localQueuedFrames = 0L;
    }

    /**
     * Negative generations are stored as 0. Resetting the count and cursor makes snapshot see no
     * samples for the new generation. Events still tagged with the previous generation are ignored
     * from this point on.
     */
    synchronized void beginTrackGeneration(long generation) {
        timingTrackGeneration = Math.max(0L, generation);
        firstAcceptedRtpAtNanos = -1L;
        firstAcceptedWriteAtNanos = -1L;
        firstPlayAtNanos = -1L;
        firstPlaybackHeadAdvanceAtNanos = -1L;
        audioTimestampPolls = 0L;
        audioTimestampSuccesses = 0L;
        audioTimestampFramePosition = -1L;
        audioTimestampAgeMicros = -1L;
        startupState = AudioStartupGateController.Reason.NONE.name();
        startupRequestedFrames = VALUE_UNAVAILABLE;
        startupActualFrames = VALUE_UNAVAILABLE;
        startupTargetFrames = VALUE_UNAVAILABLE;
        queueSampleCount = 0;
        queueSampleCursor = 0;
        Arrays.fill(queueSamples, 0L);
    }

    /**
     * First-write-wins latch: a call is dropped when its generation is stale, its timestamp is
     * negative, or an earlier valid call already set the value.
     */
    synchronized void recordAcceptedRtp(long generation, long timestampNanos) {
        if (generation != timingTrackGeneration || timestampNanos < 0L || firstAcceptedRtpAtNanos >= 0L) {
            return;
        }
        firstAcceptedRtpAtNanos = timestampNanos;
    }

    /**
     * Same latch as recordAcceptedRtp, applied to the first accepted write.
     */
    synchronized void recordAcceptedWrite(long generation, long timestampNanos) {
        if (generation != timingTrackGeneration || timestampNanos < 0L || firstAcceptedWriteAtNanos >= 0L) {
            return;
        }
        firstAcceptedWriteAtNanos = timestampNanos;
    }

    /**
     * Same latch, applied to the first play call.
     */
    synchronized void recordPlay(long generation, long timestampNanos) {
        if (generation != timingTrackGeneration || timestampNanos < 0L || firstPlayAtNanos >= 0L) {
            return;
        }
        firstPlayAtNanos = timestampNanos;
    }

    /**
     * Same latch, applied to the first observed playback-head advance.
     */
    synchronized void recordPlaybackHeadAdvance(long generation, long timestampNanos) {
        if (
                generation != timingTrackGeneration
                        || timestampNanos < 0L
                        || firstPlaybackHeadAdvanceAtNanos >= 0L
        ) {
            return;
        }
        firstPlaybackHeadAdvanceAtNanos = timestampNanos;
    }

    /**
     * Every poll for the current generation counts, but the frame position and age change only on
     * a successful poll with all values non-negative, so a failed poll keeps the last good
     * reading. For example, now 5_250_000 ns and timestamp 3_000_000 ns give an age of 2_250 µs,
     * and a timestamp later than now gives 0.
     */
    synchronized void recordAudioTimestamp(
            long generation,
            boolean success,
            long framePosition,
            long timestampNanos,
            long nowNanos
    ) {
        if (generation != timingTrackGeneration) return;
        audioTimestampPolls += 1L;
        if (success && framePosition >= 0L && timestampNanos >= 0L && nowNanos >= 0L) {
            audioTimestampSuccesses += 1L;
            audioTimestampFramePosition = framePosition;
            audioTimestampAgeMicros = nowNanos >= timestampNanos ? (nowNanos - timestampNanos) / 1_000L : 0L;
        }
    }

    /**
     * A null decision is ignored. A non-positive target is stored as VALUE_UNAVAILABLE. Resize
     * attempts follow the action while resize successes follow the reason alone, so the two are
     * counted independently. Timeouts are counted only when a restore action carries the
     * playback-head-timeout reason, and restore failures are counted by reason whatever the
     * action.
     */
    synchronized void recordStartupDecision(AudioStartupGateController.Decision decision, int actualFrames, int targetFrames) {
        if (decision == null) return;
        startupState = decision.reason.name();
        startupTargetFrames = targetFrames > 0 ? targetFrames : VALUE_UNAVAILABLE;
        if (decision.action == AudioStartupGateController.Action.RESIZE_TEMPORARY) {
            startupResizeAttempts += 1L;
            // Stored as given, without the positive check applied to the target and actual frames.
            startupRequestedFrames = decision.requestedFrames;
        }
        if (decision.reason == AudioStartupGateController.Reason.TEMPORARY_RESIZE_APPLIED) {
            startupResizeSuccesses += 1L;
        }
        if (decision.action == AudioStartupGateController.Action.RESTORE_TARGET) {
            startupRestoreAttempts += 1L;
            if (decision.reason == AudioStartupGateController.Reason.PLAYBACK_HEAD_TIMEOUT) {
                startupTimeouts += 1L;
            }
        }
        if (decision.reason == AudioStartupGateController.Reason.RESTORE_FAILED) {
            startupRestoreFailures += 1L;
        }
        // The actual size is updated only for positive values on one of the four resize outcomes;
        // any other decision keeps the previous value.
        if (actualFrames > 0 && (
                decision.reason == AudioStartupGateController.Reason.TEMPORARY_RESIZE_APPLIED
                        || decision.reason == AudioStartupGateController.Reason.TEMPORARY_RESIZE_FAILED
                        || decision.reason == AudioStartupGateController.Reason.TEMPORARY_RESIZE_NOT_APPLIED
                        || decision.reason == AudioStartupGateController.Reason.TEMPORARY_RESIZE_CLAMPED
        )) {
            startupActualFrames = actualFrames;
        }
    }

    /**
     * Stale generations and negative frame counts are dropped. For example, after 70 accepted
     * samples the count stays at 64 and the cursor is 6, with slots 0 to 5 holding samples 65 to
     * 70.
     */
    synchronized void recordQueueSample(long generation, long frames) {
        if (generation != timingTrackGeneration || frames < 0L) return;
        queueSamples[queueSampleCursor] = frames;
        queueSampleCursor = (queueSampleCursor + 1) % queueSamples.length;
        if (queueSampleCount < queueSamples.length) queueSampleCount += 1;
    }

    /**
     * Updates only the buffer-size fields, so the mode, minimum-buffer and strategy values from
     * recordTrackConfiguration stay as they were.
     */
    synchronized void recordBufferRuntime(
            int requestedTargetBufferFrames,
            int capacityBufferFrames,
            int effectiveBufferFrames,
            boolean targetSizeAccepted
    ) {
        this.requestedTargetBufferFrames = requestedTargetBufferFrames;
        this.capacityBufferFrames = capacityBufferFrames;
        this.effectiveBufferFrames = effectiveBufferFrames;
        this.targetSizeAccepted = targetSizeAccepted;
    }

    /**
     * Negative inputs are stored as zero. This trackGeneration is the one reported in the
     * snapshot; it is separate from timingTrackGeneration, which only beginTrackGeneration sets.
     */
    synchronized void recordRuntime(
            long currentGeneration,
            long currentUnderruns,
            long totalUnderruns,
            long localQueuedFrames
    ) {
        trackGeneration = Math.max(0L, currentGeneration);
        currentTrackUnderrunCount = Math.max(0L, currentUnderruns);
        totalUnderrunCount = Math.max(0L, totalUnderruns);
        this.localQueuedFrames = Math.max(0L, localQueuedFrames);
    }

    /**
     * Copying the first queueSampleCount slots works because the cursor starts at 0 after each
     * reset: before wrap-around those are exactly the filled slots, and after it they are all 64.
     * The copy is sorted, so the ring order is untouched. Everything is read under the same lock,
     * so all fields come from one moment.
     */
    public synchronized Snapshot snapshot() {
        long[] samples = Arrays.copyOf(queueSamples, queueSampleCount);
        Arrays.sort(samples);
        return new Snapshot(
                requestedPerformanceMode,
                actualPerformanceMode,
                lowLatencyActive,
                minimumBufferFrames,
                minimumBufferEstimated,
                requestedTargetBufferFrames,
                capacityBufferFrames,
                effectiveBufferFrames,
                targetSizeAccepted,
                minimumBufferFallbackUsed,
                trackBuildStrategy,
                requestedStartThresholdFrames,
                actualStartThresholdFrames,
                startThresholdSupported,
                requestedThreadPriority,
                actualThreadPriority,
                trackGeneration,
                currentTrackUnderrunCount,
                totalUnderrunCount,
                partialWrites,
                zeroWrites,
                writeErrors,
                playErrors,
                trackRebuilds,
                trackRebuildFailures,
                discardedQueuedFrames,
                droppedBytes,
                droppedFrames,
                nonFrameAlignedWriteResults,
                localQueuedFrames,
                stageDeltaMicros(firstAcceptedRtpAtNanos, firstAcceptedWriteAtNanos),
                stageDeltaMicros(firstAcceptedRtpAtNanos, firstPlayAtNanos),
                stageDeltaMicros(firstAcceptedRtpAtNanos, firstPlaybackHeadAdvanceAtNanos),
                audioTimestampPolls,
                audioTimestampSuccesses,
                audioTimestampFramePosition,
                audioTimestampAgeMicros,
                startupState,
                startupRequestedFrames,
                startupActualFrames,
                startupTargetFrames,
                startupResizeAttempts,
                startupResizeSuccesses,
                startupTimeouts,
                startupRestoreAttempts,
                startupRestoreFailures,
                percentile(samples, 50),
                percentile(samples, 95),
                maximum(samples)
        );
    }

    /**
     * A missing end time (-1) also yields -1, because it is below any valid start time. For
     * example, from 1_000_000 ns to 4_500_000 ns gives 3_500 µs, and sub-microsecond parts are
     * truncated.
     */
    private static long stageDeltaMicros(long from, long to) {
        if (from < 0L || to < from) {
            return -1L;
        }
        return (to - from) / 1_000L;
    }

    /**
     * Requires ascending input. For 10 samples, p95 gives (950 + 99) / 100 - 1 = 9, the largest
     * value, and p50 gives 4, the fifth smallest. With a single sample both give index 0. The max
     * guard matters only for a percentile of 0, and with at most 64 samples the product cannot
     * overflow.
     */
    private static long percentile(long[] sortedSamples, int percentile) {
        if (sortedSamples.length == 0) {
            return -1L;
        }
        // Nearest-rank percentile: ceil(n * p / 100) - 1 as a zero-based index.
        int rank = Math.max(0, (sortedSamples.length * percentile + 99) / 100 - 1);
        return sortedSamples[rank];
    }

    /**
     * Relies on ascending order, so the last element is the largest; -1 when there are no samples.
     */
    private static long maximum(long[] sortedSamples) {
        return sortedSamples.length == 0 ? -1L : sortedSamples[sortedSamples.length - 1];
    }

    /**
     * Non-positive increments leave the total unchanged, and the sum stops at Long.MAX_VALUE
     * instead of wrapping negative. For example, MAX_VALUE - 5 plus 10 stays at MAX_VALUE.
     */
    private static long saturatedAdd(long left, long right) {
        if (right <= 0L) {
            return left;
        }
        if (left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }
}
