/*
 * Sizing and bookkeeping rules for a 48 kHz, two-channel, 16-bit audio output, where one frame is
 * four bytes and byte counts are kept frame aligned. planBuffer turns a platform minimum into
 * buffer capacities, assessResize and shouldAttemptMinimumFallback judge the frame counts reported
 * after a resize, and accountWrite plus OutputAttempt classify each write and any play call that
 * follows it. AdaptiveBufferController keeps per-track underrun counts and a target size that only
 * grows, stepping 20, 30 and 40 ms through nextAdaptiveTargetFrames; a caller attaches a track,
 * observes it repeatedly, then detaches it. PlaybackQueueTracker estimates queued frames from
 * submitted counts and a wrapping playback head.
 */
package com.ixvetia.receiver;

final class L16AudioOutputPolicy {

    static final int SAMPLE_RATE = 48_000;
    static final int CHANNEL_COUNT = 2;
    static final int BYTES_PER_SAMPLE = 2;
    static final int BYTES_PER_FRAME = CHANNEL_COUNT * BYTES_PER_SAMPLE;
    static final int PERFORMANCE_MODE_NONE = 0;
    static final int PERFORMANCE_MODE_LOW_LATENCY = 1;
    /**
     * Targets in frames at 48 kHz: 48000 / 50 = 960 frames for 20 ms, and the next two lines give
     * 1440 frames for 30 ms and 1920 frames for 40 ms.
     */
    static final int TARGET_BUFFER_20_MS_FRAMES = SAMPLE_RATE / 50;
    static final int TARGET_BUFFER_30_MS_FRAMES = SAMPLE_RATE * 3 / 100;
    static final int TARGET_BUFFER_40_MS_FRAMES = SAMPLE_RATE * 2 / 50;
    /**
     * Replaces the platform minimum when that is zero or negative; 4096 bytes is 1024 frames.
     */
    static final int FALLBACK_MIN_BUFFER_BYTES = 4096;
    /**
     * Minimum spacing in milliseconds between two upgrades of the adaptive target while one track
     * stays attached.
     */
    static final long ADAPTATION_THROTTLE_MS = 250L;
    /**
     * Largest int that is a multiple of four (Integer.MAX_VALUE minus its remainder of 3), so
     * clamped results stay frame aligned.
     */
    private static final int MAX_ALIGNED_INT = Integer.MAX_VALUE - (Integer.MAX_VALUE % BYTES_PER_FRAME);

    private L16AudioOutputPolicy() {
    }

    /**
     * Byte capacities derived from one platform minimum; minimumEstimated records that the
     * fallback size replaced a non-positive report.
     */
    static final class BufferPlan {
        final int minimumBytes;
        final int minimumFrames;
        final boolean minimumEstimated;
        final int aggressiveCapacityBytes;
        final int minimumCapacityBytes;
        final int creationCapacityBytes;

        private BufferPlan(
                int minimumBytes,
                int minimumFrames,
                boolean minimumEstimated,
                int aggressiveCapacityBytes,
                int minimumCapacityBytes,
                int creationCapacityBytes
        ) {
            this.minimumBytes = minimumBytes;
            this.minimumFrames = minimumFrames;
            this.minimumEstimated = minimumEstimated;
            this.aggressiveCapacityBytes = aggressiveCapacityBytes;
            this.minimumCapacityBytes = minimumCapacityBytes;
            this.creationCapacityBytes = creationCapacityBytes;
        }
    }

    /**
     * Example: a reported 3842 bytes aligns up to 3844 (961 frames); the 40 ms capacity is 7680
     * bytes, so minimumCapacityBytes is 7680 and creationCapacityBytes is max(7680, 2 x 3844) =
     * 7688. A report of 0 uses 4096 bytes instead and gives a creation capacity of 8192.
     */
    static BufferPlan planBuffer(int reportedMinimumBytes) {
        final boolean estimated = reportedMinimumBytes <= 0;
        final int minimumBytes = alignUpToFrame(estimated
                ? FALLBACK_MIN_BUFFER_BYTES
                : reportedMinimumBytes);
        final int aggressiveCapacityBytes = alignedFramesToBytes(TARGET_BUFFER_40_MS_FRAMES);
        final int minimumCapacityBytes = Math.max(minimumBytes, aggressiveCapacityBytes);
        // Doubling is done in long, so a minimum near Integer.MAX_VALUE cannot overflow before it
        // is clamped to MAX_ALIGNED_INT.
        final long twoPlatformWindows = Math.max((long) aggressiveCapacityBytes, minimumBytes * 2L);
        final int creationCapacityBytes = alignUpToFrame((int) Math.min(
                MAX_ALIGNED_INT,
                twoPlatformWindows));
        return new BufferPlan(
                minimumBytes,
                minimumBytes / BYTES_PER_FRAME,
                estimated,
                aggressiveCapacityBytes,
                minimumCapacityBytes,
                creationCapacityBytes
        );
    }

    /**
     * Result of judging one resize; fallbackAttempted is copied from the fallbackWasUsable
     * argument as passed.
     */
    static final class ResizeOutcome {
        final boolean candidateUsable;
        final boolean targetSizeAccepted;
        final boolean fallbackAttempted;
        final boolean fallbackApplied;
        final int effectiveFrames;

        private ResizeOutcome(
                boolean candidateUsable,
                boolean targetSizeAccepted,
                boolean fallbackAttempted,
                boolean fallbackApplied,
                int effectiveFrames
        ) {
            this.candidateUsable = candidateUsable;
            this.targetSizeAccepted = targetSizeAccepted;
            this.fallbackAttempted = fallbackAttempted;
            this.fallbackApplied = fallbackApplied;
            this.effectiveFrames = effectiveFrames;
        }
    }

    /**
     * Chooses which reported frame count to trust: the fallback status first, then the status
     * after a usable fallback, then the candidate status; if none is positive, effectiveFrames
     * keeps the non-positive fallbackStatusFrames.
     */
    static ResizeOutcome assessResize(
            BufferPlan plan,
            int requestedFrames,
            int candidateStatusFrames,
            int statusAfterFallbackFrames,
            boolean fallbackWasUsable,
            int fallbackStatusFrames
    ) {
        int effectiveFrames;
        if (fallbackStatusFrames > 0) {
            effectiveFrames = fallbackStatusFrames;
        } else if (fallbackWasUsable && statusAfterFallbackFrames > 0) {
            effectiveFrames = statusAfterFallbackFrames;
        } else if (candidateStatusFrames > 0) {
            effectiveFrames = candidateStatusFrames;
        } else {
            effectiveFrames = fallbackStatusFrames;
        }
        final boolean fallbackApplied =
                fallbackWasUsable && statusAfterFallbackFrames > 0;
        // candidateUsable needs at least the requested frames while targetSizeAccepted needs at
        // most, so both hold only on an exact match; requested 960 with effective 1024 is usable
        // but not accepted.
        final boolean candidateUsable = requestedFrames > 0
                && effectiveFrames >= requestedFrames;
        return new ResizeOutcome(
                candidateUsable,
                isRuntimeTargetAccepted(effectiveFrames, requestedFrames),
                fallbackWasUsable,
                fallbackApplied,
                effectiveFrames
        );
    }

    /**
     * Raises a small target by one stage: 0 to 959 frames give 960, 960 to 1439 give 1440, and
     * 1440 to 1919 give 1920. Negative input counts as 0.
     */
    static int nextAdaptiveTargetFrames(int current, int primaryHardwareMinFrames) {
        final int actual = Math.max(0, current);
        if (actual < TARGET_BUFFER_20_MS_FRAMES) {
            return TARGET_BUFFER_20_MS_FRAMES;
        }
        if (actual < TARGET_BUFFER_30_MS_FRAMES) {
            return TARGET_BUFFER_30_MS_FRAMES;
        }
        if (actual < TARGET_BUFFER_40_MS_FRAMES) {
            return TARGET_BUFFER_40_MS_FRAMES;
        }
        // From 40 ms upward, the result only grows when the hardware minimum is larger. For
        // example, 2000 frames with a minimum of 1024 stays 2000, and the controller then records
        // no upgrade.
        return Math.max(actual, primaryHardwareMinFrames);
    }

    /**
     * Rounds down to whole frames and treats negative sizes as 0; 1003 bytes gives 1000.
     */
    static int frameAlignedPayloadBytes(int payloadBytes) {
        return alignDownToFrame(Math.max(0, payloadBytes));
    }

    static final class WriteAccounting {
        final int acceptedBytes;
        final int droppedBytes;
        final boolean partialWrite;
        final boolean zeroWrite;
        final boolean writeError;

        private WriteAccounting(
                int acceptedBytes,
                int droppedBytes,
                boolean partialWrite,
                boolean zeroWrite,
                boolean writeError
        ) {
            this.acceptedBytes = acceptedBytes;
            this.droppedBytes = droppedBytes;
            this.partialWrite = partialWrite;
            this.zeroWrite = zeroWrite;
            this.writeError = writeError;
        }
    }

    /**
     * Example with a 1000-byte payload and 802 bytes of capacity: 800 bytes are writable. A write
     * result of 402 accepts 400, drops 600 and marks a partial write; a result of 0 marks a zero
     * write and a negative result marks a write error, each with nothing accepted.
     */
    static WriteAccounting accountWrite(
            int payloadBytes,
            int usableCapacityBytes,
            int writeResultBytes
    ) {
        final int safePayloadBytes = Math.max(0, payloadBytes);
        final int writableBytes = Math.min(
                safePayloadBytes,
                frameAlignedPayloadBytes(usableCapacityBytes));
        // The device's count is capped at the writable size and aligned down, so a result that
        // ends mid-frame never counts the partial frame.
        final int acceptedBytes = writeResultBytes > 0
                ? frameAlignedPayloadBytes(Math.min(writableBytes, writeResultBytes))
                : 0;
        // droppedBytes is measured against the whole payload, so bytes beyond the usable capacity
        // count as dropped even when the write is full.
        return new WriteAccounting(
                acceptedBytes,
                safePayloadBytes - acceptedBytes,
                writeResultBytes > 0 && acceptedBytes < writableBytes,
                writeResultBytes == 0 && writableBytes > 0,
                writeResultBytes < 0 && writableBytes > 0
        );
    }

    private static int alignDownToFrame(int bytes) {
        return bytes - (bytes % BYTES_PER_FRAME);
    }

    /**
     * Never returns less than one frame, so zero or negative input gives 4; 5 rounds up to 8, and
     * values within one frame of Integer.MAX_VALUE clamp to MAX_ALIGNED_INT.
     */
    private static int alignUpToFrame(int bytes) {
        final int safeBytes = Math.max(BYTES_PER_FRAME, bytes);
        final int remainder = safeBytes % BYTES_PER_FRAME;
        if (remainder == 0) {
            return safeBytes;
        }
        return (int) Math.min(MAX_ALIGNED_INT, (long) safeBytes + BYTES_PER_FRAME - remainder);
    }

    private static int alignedFramesToBytes(int frames) {
        // Zero or negative frame counts are treated as one frame, and the product is formed in
        // long before clamping; 1920 frames gives 7680 bytes.
        final long requested = Math.max(1, frames) * (long) BYTES_PER_FRAME;
        return alignUpToFrame((int) Math.min(MAX_ALIGNED_INT, requested));
    }

    /**
     * Any mode other than low latency, including unknown values, starts at the 40 ms target of
     * 1920 frames.
     */
    static int initialTargetFrames(int requestedPerformanceMode) {
        return requestedPerformanceMode == PERFORMANCE_MODE_LOW_LATENCY
                ? TARGET_BUFFER_20_MS_FRAMES
                : TARGET_BUFFER_40_MS_FRAMES;
    }

    /**
     * Low latency counts as active only when it was both requested and reported as effective.
     */
    static boolean isLowLatencyActive(
            int requestedPerformanceMode,
            int effectivePerformanceMode
    ) {
        return requestedPerformanceMode == PERFORMANCE_MODE_LOW_LATENCY
                && effectivePerformanceMode == PERFORMANCE_MODE_LOW_LATENCY;
    }

    /**
     * Accepts a positive reported size that does not exceed the target, so an oversize result
     * fails here even when assessResize marks it usable.
     */
    static boolean isRuntimeTargetAccepted(int effectiveFrames, int targetFrames) {
        return effectiveFrames > 0
                && targetFrames > 0
                && effectiveFrames <= targetFrames;
    }

    interface RunGate {
        boolean isRunning();
    }

    interface OutputDevice {
        int write(byte[] data, int offset, int length);
        void play();
    }

    /**
     * Outcome of one write-then-play attempt; perform clears every field before it starts, so one
     * instance can be reused.
     */
    static final class OutputAttempt {
        int writeResultBytes;
        boolean stoppedBeforeWrite;
        boolean stoppedBeforePlay;
        boolean writeException;
        boolean deadObject;
        boolean playAttempted;
        boolean playSucceeded;
        boolean playException;

        void perform(
                OutputDevice output,
                RunGate gate,
                byte[] buffer,
                int bytes,
                boolean trackPlaying,
                int deadObjectResult
        ) {
            writeResultBytes = 0;
            stoppedBeforeWrite = false;
            stoppedBeforePlay = false;
            writeException = false;
            deadObject = false;
            playAttempted = false;
            playSucceeded = false;
            playException = false;
            // The gate is checked before the write and again before play, so a stop between the
            // two steps is reported as stoppedBeforePlay and playback is not started.
            if (!gate.isRunning()) {
                stoppedBeforeWrite = true;
                return;
            }
            try {
                writeResultBytes = output.write(buffer, 0, bytes);
            } catch (RuntimeException ignored) {
                writeException = true;
                return;
            }
            // Compared against the caller-supplied code before any early return, so a dead-object
            // result is flagged even though play is then skipped.
            deadObject = writeResultBytes == deadObjectResult;
            // Play is skipped when nothing was written or while the track already plays.
            if (writeResultBytes <= 0 || trackPlaying) {
                return;
            }
            if (!gate.isRunning()) {
                stoppedBeforePlay = true;
                return;
            }
            playAttempted = true;
            try {
                output.play();
                playSucceeded = true;
            } catch (RuntimeException ignored) {
                playException = true;
            }
        }
    }

    /**
     * Frames still queued are frames submitted minus frames played, and frames played come from a
     * 32-bit playback head that can wrap. The class has no synchronization.
     */
    static final class PlaybackQueueTracker {
        private long submittedFrames;
        private long playbackHeadWrapOffset;
        private long lastPlaybackHead = -1L;
        private long playedFrames;

        /**
         * Non-positive counts are ignored, and the total saturates at Long.MAX_VALUE instead of
         * overflowing.
         */
        void recordSubmittedFrames(int frames) {
            if (frames <= 0) {
                return;
            }
            if (submittedFrames > Long.MAX_VALUE - frames) {
                submittedFrames = Long.MAX_VALUE;
                return;
            }
            submittedFrames += frames;
        }

        long updatePlaybackHead(int headPosition) {
            // The head is read as unsigned, and any decrease from the previous reading counts as
            // one wrap of 2^32. For example, 4294967290 followed by 10 gives 4294967306 frames
            // played. The -1 start value stops the first reading from counting as a wrap.
            final long unsignedHead = Integer.toUnsignedLong(headPosition);
            if (lastPlaybackHead >= 0L && unsignedHead < lastPlaybackHead) {
                playbackHeadWrapOffset += 1L << Integer.SIZE;
            }
            lastPlaybackHead = unsignedHead;
            playedFrames = playbackHeadWrapOffset + unsignedHead;
            return queuedFrames();
        }

        long queuedFrames() {
            // Clamped at 0, so a head that runs past the submitted count never gives a negative
            // queue.
            return Math.max(0L, submittedFrames - playedFrames);
        }

        void reset() {
            submittedFrames = 0L;
            playbackHeadWrapOffset = 0L;
            lastPlaybackHead = -1L;
            playedFrames = 0L;
        }
    }

    /**
     * Every method that callers use is synchronized, so attach, observe and detach can come from
     * different threads. targetFrames is never lowered, so a size learned on one track carries
     * over to the next.
     */
    static final class AdaptiveBufferController {

        private long trackGeneration;
        private boolean trackAttached;
        private long currentTrackUnderruns;
        private long historicalUnderruns;
        private int targetFrames;
        private int primaryHardwareMinFrames;
        private boolean upgradePending;
        private long lastRawUnderruns = -1L;
        private long lastUpgradeAtMs = Long.MIN_VALUE;

        /**
         * Takes the larger of the learned target and the mode's baseline, so a low-latency request
         * after an upgrade to 1440 gets 1440, not 960.
         */
        synchronized int targetForTrack(int requestedPerformanceMode) {
            final int baseline = initialTargetFrames(requestedPerformanceMode);
            return Math.max(targetFrames, baseline);
        }

        synchronized void attachTrack(
                int requestedPerformanceMode,
                int hardwareMinimumFrames,
                int effectiveTargetFrames,
                long initialUnderruns,
                long nowMs
        ) {
            // Attaching over an attached track first folds its underruns into the history, using
            // the last raw count seen.
            if (trackAttached) {
                detachTrack(lastRawUnderruns);
            }
            trackGeneration++;
            trackAttached = true;
            primaryHardwareMinFrames = Math.max(1, hardwareMinimumFrames);
            targetFrames = Math.max(
                    Math.max(targetFrames, effectiveTargetFrames),
                    initialTargetFrames(requestedPerformanceMode));
            // A negative initial count is tallied as 0 but kept raw in lastRawUnderruns, so the
            // next non-negative reading is then counted in full.
            currentTrackUnderruns = initialUnderruns >= 0L
                    ? initialUnderruns
                    : 0L;
            lastRawUnderruns = initialUnderruns;
            // Backdating by the throttle lets an underrun seen right after attaching upgrade at
            // once; saturatedSubtract keeps a very small nowMs from wrapping.
            lastUpgradeAtMs = saturatedSubtract(nowMs, ADAPTATION_THROTTLE_MS);
            upgradePending = false;
        }

        synchronized AdaptiveObservation observe(long rawUnderruns, long nowMs) {
            if (!trackAttached) {
                return snapshot(false);
            }
            // An underrun sets upgradePending, which stays set across calls until the throttle
            // allows a step. Example: attached at 1000 ms with target 960, an underrun at 1000
            // raises it to 1440; another at 1100 stays pending, and the call at 1250 raises it to
            // 1920.
            final long delta = updateCurrentUnderruns(rawUnderruns);
            if (delta > 0L) {
                upgradePending = true;
            }
            boolean upgraded = false;
            // elapsedAtLeast is false when the clock reads earlier than the last upgrade, so the
            // request stays pending instead of upgrading.
            if (upgradePending
                    && elapsedAtLeast(nowMs, lastUpgradeAtMs, ADAPTATION_THROTTLE_MS)) {
                final int nextTarget = nextAdaptiveTargetFrames(
                        targetFrames,
                        primaryHardwareMinFrames);
                if (nextTarget > targetFrames) {
                    targetFrames = nextTarget;
                    upgraded = true;
                    lastUpgradeAtMs = nowMs;
                }
                // Cleared even when the target could not grow, so a new underrun is needed before
                // another step is tried.
                upgradePending = false;
            }
            return snapshot(upgraded);
        }

        /**
         * Adds the final per-track count to the history once, then zeroes the per-track state;
         * calling it again while detached leaves the totals unchanged.
         */
        synchronized AdaptiveObservation detachTrack(long finalRawUnderruns) {
            if (trackAttached) {
                updateCurrentUnderruns(finalRawUnderruns);
                historicalUnderruns = saturatedAdd(
                        historicalUnderruns,
                        currentTrackUnderruns);
            }
            trackAttached = false;
            currentTrackUnderruns = 0L;
            lastRawUnderruns = -1L;
            upgradePending = false;
            return snapshot(false);
        }

        synchronized AdaptiveObservation snapshot() {
            return snapshot(false);
        }

        private long updateCurrentUnderruns(long rawUnderruns) {
            if (rawUnderruns < 0L) {
                return 0L;
            }
            // A first reading, or one lower than the last (a counter that restarted), counts in
            // full; otherwise only the increase counts. A last value of 5 followed by 8 adds 3,
            // and 8 followed by 2 adds 2. Negative readings are ignored and leave the last value
            // unchanged.
            final long delta = lastRawUnderruns < 0L
                    || rawUnderruns < lastRawUnderruns
                    ? rawUnderruns
                    : rawUnderruns - lastRawUnderruns;
            currentTrackUnderruns = saturatedAdd(currentTrackUnderruns, delta);
            lastRawUnderruns = rawUnderruns;
            return delta;
        }

        /**
         * The total adds the live per-track count to the history; detaching zeroes the per-track
         * count after folding it in, so nothing is counted twice.
         */
        private AdaptiveObservation snapshot(boolean upgraded) {
            return new AdaptiveObservation(
                    trackGeneration,
                    trackAttached ? currentTrackUnderruns : 0L,
                    saturatedAdd(historicalUnderruns, currentTrackUnderruns),
                    targetFrames,
                    upgraded);
        }

        private static boolean elapsedAtLeast(long nowMs, long previousMs, long minimumMs) {
            return nowMs >= previousMs && nowMs - previousMs >= minimumMs;
        }

        /**
         * Non-positive right operands are ignored, so counts never fall, and sums cap at
         * Long.MAX_VALUE.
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

        /**
         * Clamps to Long.MIN_VALUE when the difference would fall below it.
         */
        private static long saturatedSubtract(long left, long right) {
            if (left < Long.MIN_VALUE + right) {
                return Long.MIN_VALUE;
            }
            return left - right;
        }

    }

    /**
     * Snapshot of the controller; trackGeneration rises on each attach, so observations from
     * different tracks can be told apart.
     */
    static final class AdaptiveObservation {
        final long trackGeneration;
        final long currentTrackUnderruns;
        final long totalUnderruns;
        final int targetFrames;
        final boolean upgraded;

        private AdaptiveObservation(
                long trackGeneration,
                long currentTrackUnderruns,
                long totalUnderruns,
                int targetFrames,
                boolean upgraded
        ) {
            this.trackGeneration = trackGeneration;
            this.currentTrackUnderruns = currentTrackUnderruns;
            this.totalUnderruns = totalUnderruns;
            this.targetFrames = targetFrames;
            this.upgraded = upgraded;
        }
    }

    /**
     * True when a positive minimum exists, the original request and the candidate's reported
     * frames both fall short of it, and the candidate request reached it. For example: minimum
     * 1024, requested 960, candidate requested 1024 and reported 960.
     */
    static boolean shouldAttemptMinimumFallback(
            int minimumStatusFrames,
            int candidateStatusFrames,
            int requestedFrames,
            int candidateRequestedFrames
    ) {
        return minimumStatusFrames > 0
                && candidateStatusFrames < minimumStatusFrames
                && requestedFrames < minimumStatusFrames
                && candidateRequestedFrames >= minimumStatusFrames;
    }
}
