/*
 * Collects four-timestamp exchanges for one remote clock identity and turns them into an offset
 * estimate. addSample validates each exchange, derives its round trip and offset, and keeps the
 * newest 16 for the current clock, restarting the series whenever the clock identity changes.
 * snapshot ranks the retained samples by round trip, takes the median offset of the lowest five,
 * and reports an uncertainty bound, RTT percentiles and a validity verdict. Every public method
 * synchronizes on the instance, so the series and its last-seen timestamps stay consistent between
 * calls.
 */
package com.ixvetia.receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Estimates the offset between the local and a remote clock from four-timestamp exchanges. */
public final class ClockSyncEstimator {
    /**
     * Validity thresholds applied in snapshot; MAX_ACCEPTED_RTT_NS instead rejects individual
     * samples in addSample.
     */
    private static final int MIN_VALID_SAMPLES = 3;
    private static final long MAX_ACCEPTED_RTT_NS = 750_000_000L;
    private static final long MAX_VALID_P95_RTT_NS = 250_000_000L;
    private static final long MAX_VALID_MEDIAN_RTT_NS = 100_000_000L;
    private static final long MIN_UNCERTAINTY_NS = 100_000L;

    /**
     * offsetNs is remote minus local time, uncertaintyNs bounds it, and ageNs is measured from the
     * newest client-receive time among the samples used for the offset.
     */
    public static final class Estimate {
        public final long offsetNs;
        public final long rttP50Ns;
        public final long rttP95Ns;
        public final long uncertaintyNs;
        public final int sampleCount;
        public final long ageNs;
        public final boolean valid;

        private Estimate(long offsetNs, long rttP50Ns, long rttP95Ns, long uncertaintyNs,
                         int sampleCount, long ageNs, boolean valid) {
            this.offsetNs = offsetNs;
            this.rttP50Ns = rttP50Ns;
            this.rttP95Ns = rttP95Ns;
            this.uncertaintyNs = uncertaintyNs;
            this.sampleCount = sampleCount;
            this.ageNs = ageNs;
            this.valid = valid;
        }
    }

    private static final int MAX_SAMPLES = 16;
    private static final int LOW_RTT_SAMPLE_COUNT = 5;
    private static final long MAX_VALID_AGE_NS = 5_000_000_000L;

    private final List<Observation> observations = new ArrayList<>(MAX_SAMPLES);
    /**
     * Set after the first accepted sample of the current series; from then on the lastT fields
     * hold that latest sample's timestamps for the monotonic check.
     */
    private boolean hasSequence;
    private long lastT0Ns;
    private long lastT1Ns;
    private long lastT2Ns;
    private long lastT3Ns;
    /**
     * Identity the current series belongs to; null until a clock is bound and again after clear.
     */
    private String clockId;

    /** Clears the current indexed clock series. */
    public synchronized void clear() {
        clearLocked();
        clockId = null;
    }

    /** Starts a new series when the authoritative clock identity changes. */
    public synchronized boolean bindClock(String clockId) {
        // An invalid identifier returns false and keeps the current series, and rebinding the same
        // identifier keeps its samples.
        if (!validIdentifier(clockId)) return false;
        if (this.clockId == null || !this.clockId.equals(clockId)) {
            clearLocked();
            this.clockId = clockId;
        }
        return true;
    }

    /**
     * Records one complete four-timestamp exchange: t0Ns client send, t1Ns server receive,
     * t2Ns server send and t3Ns client receive.
     */
    public synchronized boolean addSample(String clockId, String requestId, long t0Ns, long t1Ns,
                                          long t2Ns, long t3Ns) {
        // Requires both identifiers to be 1 to 128 characters, non-negative client-send and
        // server-receive times, a server send no earlier than its receive, and a client receive
        // strictly after its send.
        if (!validIdentifier(clockId) || !validIdentifier(requestId)
                || t0Ns < 0L || t1Ns < 0L || t2Ns < t1Ns || t3Ns <= t0Ns) {
            return false;
        }
        long elapsed = t3Ns - t0Ns;
        long remote = t2Ns - t1Ns;
        // Server dwell cannot exceed the full round trip.
        if (remote > elapsed) return false;
        // Round trip excludes server dwell: t0=1000, t1=5000, t2=5200, t3=1400 gives elapsed 400,
        // remote 200 and rtt 200 ns.
        long rtt = elapsed - remote;
        if (rtt < 0L || rtt > MAX_ACCEPTED_RTT_NS) return false;

        boolean clockChanged = this.clockId == null || !this.clockId.equals(clockId);
        // Within one clock, each timestamp must strictly exceed the previous accepted sample's, so
        // reordered or replayed exchanges are rejected; a new clock identity skips this check and
        // the duplicate check.
        if (!clockChanged && hasSequence
                && (t0Ns <= lastT0Ns || t1Ns <= lastT1Ns || t2Ns <= lastT2Ns || t3Ns <= lastT3Ns)) {
            return false;
        }
        // Request identifiers must be unique among the retained samples of the current clock.
        if (!clockChanged && containsRequestId(requestId)) return false;

        long offset;
        try {
            // Offset is server midpoint minus client midpoint; for the sample above, 5100 - 1200 =
            // 3900 ns, so the remote clock reads ahead.
            offset = Math.subtractExact(midpoint(t1Ns, t2Ns), midpoint(t0Ns, t3Ns));
        } catch (ArithmeticException e) {
            return false;
        }
        // All fallible arithmetic completes before the stream bind and indexed series replacement.
        // A rejected sample or overflowing offset therefore cannot reset the active clock.
        if (clockChanged) {
            clearLocked();
            this.clockId = clockId;
        }
        // At most 16 samples are kept, the oldest accepted one being dropped first.
        if (observations.size() == MAX_SAMPLES) observations.remove(0);
        observations.add(new Observation(requestId, t0Ns, t1Ns, t2Ns, t3Ns, rtt, offset));
        hasSequence = true;
        lastT0Ns = t0Ns;
        lastT1Ns = t1Ns;
        lastT2Ns = t2Ns;
        lastT3Ns = t3Ns;
        return true;
    }

    /** Returns median-offset and RTT statistics over the recorded samples. */
    public synchronized Estimate snapshot(long nowNs) {
        if (observations.isEmpty()) {
            // With no samples the estimate is invalid, with maximal uncertainty and age.
            return new Estimate(0L, 0L, 0L, Long.MAX_VALUE, 0, Long.MAX_VALUE, false);
        }
        Observation[] selected = observations.toArray(new Observation[observations.size()]);
        // Equal-RTT ties prefer the newest samples.
        Arrays.sort(selected, new Comparator<Observation>() {
            @Override
            public int compare(Observation a, Observation b) {
                int byRtt = Long.compare(a.rttNs, b.rttNs);
                return byRtt == 0 ? Long.compare(b.t0Ns, a.t0Ns) : byRtt;
            }
        });
        // The offset comes only from the up to five lowest-RTT samples, whose half-RTT error
        // bounds are smallest.
        int selectedCount = Math.min(LOW_RTT_SAMPLE_COUNT, selected.length);
        long[] offsets = new long[selectedCount];
        for (int i = 0; i < selectedCount; ++i) offsets[i] = selected[i].offsetNs;
        Arrays.sort(offsets);
        long offset = percentile50(offsets);
        long newestT3 = 0L;
        long halfRttSpread = MIN_UNCERTAINTY_NS;
        for (int i = 0; i < selectedCount; ++i) {
            Observation observation = selected[i];
            newestT3 = Math.max(newestT3, observation.t3Ns);
            // Half the RTT rounded up plus the sample's distance from the median offset: rtt 201
            // and an offset 50 ns off the median give 101 + 50 = 151; the largest such value, but
            // at least 100 µs, becomes the uncertainty.
            long halfRtt = observation.rttNs / 2L + observation.rttNs % 2L;
            long distance = absoluteDifference(offset, observation.offsetNs);
            halfRttSpread = Math.max(halfRttSpread, saturatingAdd(halfRtt, distance));
        }

        // RTT percentiles use all retained samples; selected is already sorted by RTT, so rtts is
        // sorted as percentile requires.
        long[] rtts = new long[selected.length];
        for (int i = 0; i < selected.length; ++i) rtts[i] = selected[i].rttNs;
        long rttP50 = percentile(rtts, 50);
        long rttP95 = percentile(rtts, 95);
        // A now earlier than the newest receive time yields maximal age, which makes the estimate
        // invalid.
        long age = nowNs >= newestT3 ? nowNs - newestT3 : Long.MAX_VALUE;
        boolean valid = observations.size() >= MIN_VALID_SAMPLES
                && age <= MAX_VALID_AGE_NS
                && rttP50 <= MAX_VALID_MEDIAN_RTT_NS
                && rttP95 <= MAX_VALID_P95_RTT_NS
                && halfRttSpread <= 25_000_000L;
        return new Estimate(offset, rttP50, rttP95, halfRttSpread,
                observations.size(), age, valid);
    }

    private boolean containsRequestId(String requestId) {
        for (Observation observation : observations) {
            if (observation.requestId.equals(requestId)) return true;
        }
        return false;
    }

    private void clearLocked() {
        observations.clear();
        hasSequence = false;
        lastT0Ns = 0L;
        lastT1Ns = 0L;
        lastT2Ns = 0L;
        lastT3Ns = 0L;
    }

    private static boolean validIdentifier(String value) {
        return value != null && value.length() > 0 && value.length() <= 128;
    }

    private static final class Observation {
        final String requestId;
        final long t0Ns;
        final long t1Ns;
        final long t2Ns;
        final long t3Ns;
        final long rttNs;
        final long offsetNs;

        Observation(String requestId, long t0Ns, long t1Ns, long t2Ns, long t3Ns,
                    long rttNs, long offsetNs) {
            this.requestId = requestId;
            this.t0Ns = t0Ns;
            this.t1Ns = t1Ns;
            this.t2Ns = t2Ns;
            this.t3Ns = t3Ns;
            this.rttNs = rttNs;
            this.offsetNs = offsetNs;
        }
    }

    /**
     * Floor midpoint computed without summing the endpoints; addSample only calls it with end >=
     * start >= 0, so end - start cannot overflow.
     */
    private static long midpoint(long start, long end) {
        return start + (end - start) / 2L;
    }

    private static long percentile50(long[] sorted) {
        int upper = sorted.length / 2;
        if ((sorted.length & 1) == 1) return sorted[upper];
        // Even length: average the two middle values without overflow.
        return averageWithoutOverflow(sorted[upper - 1], sorted[upper]);
    }

    private static long percentile(long[] sorted, int percentile) {
        // Nearest-rank percentile: with 16 values, p95 gives rank ceil(15.2) = 16 and index 15,
        // and p50 gives rank 8 and index 7.
        int rank = (int) Math.ceil((percentile / 100.0d) * sorted.length);
        return sorted[Math.max(0, Math.min(sorted.length - 1, rank - 1))];
    }

    private static long absoluteDifference(long a, long b) {
        try {
            long difference = Math.subtractExact(a, b);
            // Long.MIN_VALUE has no positive counterpart, so it and any overflowing difference
            // saturate to Long.MAX_VALUE.
            return difference == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(difference);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private static long averageWithoutOverflow(long a, long b) {
        // Floor of the mean from shared bits plus half the differing bits: 3 and 6 give 2 + (5 >>
        // 1) = 4.
        return (a & b) + ((a ^ b) >> 1);
    }

    private static long saturatingAdd(long a, long b) {
        // Returns Long.MAX_VALUE for a negative input or when the sum would overflow.
        return a < 0L || b < 0L || Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }
}
