package com.ixvetia.receiver;

/**
 * Estimates socket backlog from RTP timestamp/arrival-clock divergence.
 *
 * Arrival readings are compared against a moving minimum offset rather than a
 * fixed baseline, so a genuine queued-stream lag stands above the learned
 * minimum. The threshold is a latency budget and does not drop any datagram
 * directly.
 */
final class VideoBacklogEstimator {
    private static final long RTP_CLOCK_HZ = 90_000L;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long MIN_STALE_THRESHOLD_NANOS = 40_000_000L;
    private static final long MAX_STALE_THRESHOLD_NANOS = 100_000_000L;
    /**
     * 180_000 ticks, which is two seconds of the 90 kHz RTP clock.
     */
    private static final long MAX_FORWARD_RTP_TICKS = RTP_CLOCK_HZ * 2L;
    private static final long BASELINE_RISE_PER_SAMPLE_NANOS = 250_000L;
    private static final long MAX_ARRIVAL_GAP_NANOS = 2_000_000_000L;
    private static final int MIN_BASELINE_SAMPLES = 3;

    private final long staleThresholdNanos;
    private boolean initialized;
    private long lastRawTimestamp;
    private long unwrappedTimestamp;
    private long anchorUnwrappedTimestamp;
    private long lastArrivalNanos;
    private long baselineOffsetNanos;
    private int sampleCount;
    private long latestExcessNanos;

    VideoBacklogEstimator(int configuredFps) {
        if (configuredFps <= 0) {
            throw new IllegalArgumentException("configured FPS is invalid");
        }
        // At 60 fps the interval is 16_666_666 ns, so three frames give about 50 ms, which is
        // inside the range. At 120 fps the 25 ms result is raised to 40 ms, and at 24 fps the 125
        // ms result is lowered to 100 ms.
        long frameIntervalNanos = NANOS_PER_SECOND / (long) configuredFps;
        // Three target frame periods, clamped to the allowed range.
        staleThresholdNanos = clamp(
                frameIntervalNanos * 3L,
                MIN_STALE_THRESHOLD_NANOS,
                MAX_STALE_THRESHOLD_NANOS);
    }

    synchronized boolean observeAndIsStale(long rawTimestamp, long arrivalNanos) {
        // A non-positive arrival time is ignored and leaves all state unchanged.
        if (arrivalNanos <= 0) {
            return false;
        }
        // RTP timestamps are unsigned 32-bit values. Masking makes a sign-extended input compare
        // equal to its unsigned form.
        rawTimestamp &= 0xffff_ffffL;
        if (!initialized) {
            establishBaseline(rawTimestamp, arrivalNanos);
            return false;
        }
        // The int cast keeps only the 32-bit difference, so a wrap still reads as a small forward
        // step. For example, 0xFFFF_FFF0 followed by 0x10 gives 32.
        int forwardJump = (int) (rawTimestamp - lastRawTimestamp);
        long arrivalGap = arrivalNanos - lastArrivalNanos;
        if (forwardJump < 0 || forwardJump > MAX_FORWARD_RTP_TICKS
                || arrivalGap < 0 || arrivalGap > MAX_ARRIVAL_GAP_NANOS) {
            // A backwards or oversized jump makes the old RTP/clock
            // relationship meaningless, so start over from this packet.
            establishBaseline(rawTimestamp, arrivalNanos);
            return false;
        }
        lastRawTimestamp = rawTimestamp;
        lastArrivalNanos = arrivalNanos;
        // The unwrapped timestamp keeps counting past 2^32, so later differences from the anchor
        // never wrap.
        unwrappedTimestamp += forwardJump;
        // Relative to the anchor, so media time is zero at the baseline packet and grows from
        // there.
        long timestampNanos = rtpTicksToNanos(unwrappedTimestamp - anchorUnwrappedTimestamp);
        long offset = arrivalNanos - timestampNanos;
        // The excess is measured against the baseline as it stood before this sample adjusts it.
        latestExcessNanos = Math.max(0L, offset - baselineOffsetNanos);
        sampleCount++;

        if (offset < baselineOffsetNanos) {
            baselineOffsetNanos = offset;
        } else {
            // Very slow drift can follow, while a short excess burst cannot
            // quickly become the new meaning of zero latency.
            baselineOffsetNanos += Math.min(offset - baselineOffsetNanos,
                    BASELINE_RISE_PER_SAMPLE_NANOS);
        }
        // The anchor counts as sample one, so at least two packets after a baseline are needed
        // before a stale result.
        return sampleCount >= MIN_BASELINE_SAMPLES
                && latestExcessNanos > staleThresholdNanos;
    }

    synchronized void reset() {
        initialized = false;
        lastRawTimestamp = 0L;
        unwrappedTimestamp = 0L;
        anchorUnwrappedTimestamp = 0L;
        lastArrivalNanos = 0L;
        baselineOffsetNanos = 0L;
        sampleCount = 0;
        latestExcessNanos = 0L;
    }

    /**
     * Resets the estimator and, when the arrival time is valid, anchors the
     * baseline on the given datagram. An invalid arrival time leaves the
     * estimator disarmed until a later datagram is observed.
     */
    synchronized void rebase(long rawTimestamp, long arrivalNanos) {
        reset();
        if (arrivalNanos > 0) {
            establishBaseline(rawTimestamp & 0xffff_ffffL, arrivalNanos);
        }
    }

    synchronized long staleThresholdNanos() {
        return staleThresholdNanos;
    }

    synchronized long latestExcessNanos() {
        return latestExcessNanos;
    }

    private void establishBaseline(long rawTimestamp, long arrivalNanos) {
        initialized = true;
        lastRawTimestamp = rawTimestamp;
        unwrappedTimestamp = rawTimestamp;
        anchorUnwrappedTimestamp = rawTimestamp;
        lastArrivalNanos = arrivalNanos;
        // Media time is zero at the anchor, so the first offset is just the arrival time.
        baselineOffsetNanos = arrivalNanos;
        sampleCount = 1;
        latestExcessNanos = 0L;
    }

    private static long rtpTicksToNanos(long ticks) {
        long seconds = ticks / RTP_CLOCK_HZ;
        long wholeSecondsAsNanos = seconds * NANOS_PER_SECOND;
        // Whole seconds and the remainder are converted separately, so ticks are never multiplied
        // by 1e9 directly. For example, 135_000 ticks gives 1 s plus 45_000 * 1e9 / 90_000 = 1.5
        // s.
        long fractionalNanos = (ticks % RTP_CLOCK_HZ) * NANOS_PER_SECOND / RTP_CLOCK_HZ;
        return wholeSecondsAsNanos + fractionalNanos;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}
