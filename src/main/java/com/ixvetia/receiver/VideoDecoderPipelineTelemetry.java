/*
 * Collects per-generation pacing figures for a video decoder feeding a Surface: how long access
 * units waited in a queue, how long Surface releases took, how Surface submissions are spaced in
 * wall-clock and presentation time, and how many frames were queued at each submission. Each
 * record method takes a generation and is dropped unless it matches the generation last accepted
 * by reset. The first accepted write after a generation change zeroes the payload, so counts from
 * an earlier generation are not added to. Writes bracket their updates with beginWrite and
 * endWrite, which move the volatile publication sequence from even to odd and on to the next even
 * value. snapshot copies the payload into an immutable Snapshot only when the caller's
 * generations, the accepted generation and the published generation all agree and the sequence
 * held still across the copy; otherwise it returns the all-zero EMPTY snapshot.
 */
package com.ixvetia.receiver;

/**
 * Telemetry for decoder-to-Surface pacing.
 *
 * <p>The writer updates plain fields between two increments of a volatile publication sequence;
 * an odd sequence marks a write in progress. Snapshot readers copy every field and retry a
 * bounded number of times when the sequence or the accepted generation changed meanwhile. Recording
 * and snapshots also hold the monitor, so a copy never sees the plain fields mid-write.</p>
 *
 * <p>The decoder hot path uses fixed numeric slots only, so recording allocates nothing.</p>
 */
final class VideoDecoderPipelineTelemetry {

    /**
     * Immutable copy of the payload taken by snapshot; every value is a long, including the frame
     * depths, so a single constructor shape covers all of them.
     */
    static final class Snapshot {
        /**
         * Returned whenever no consistent copy for the requested generation exists; its generation
         * is NO_GENERATION (-1) and every counter is zero, so callers can tell it apart from a
         * real snapshot by the negative generation.
         */
        private static final Snapshot EMPTY = new Snapshot(
                NO_GENERATION, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L,
                0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);

        /**
         * Generation the copied payload was written under; in a non-empty snapshot it always
         * equals the generation the caller asked for.
         */
        final long generation;
        /**
         * Count of accepted queue-age samples; the latest and maximum ages that follow are in
         * nanoseconds and are zero when no sample was taken.
         */
        final long queuedAccessUnitSamples;
        final long latestQueuedAccessUnitAgeNanos;
        final long maximumQueuedAccessUnitAgeNanos;
        /**
         * Release statistics: a sample count, the longest duration seen, and cumulative threshold
         * counters, so a 12 ms release is counted in the 2, 5 and 10 ms fields at once.
         */
        final long surfaceReleaseSamples;
        final long maximumSurfaceReleaseNanos;
        final long surfaceReleasesOver2Ms;
        final long surfaceReleasesOver5Ms;
        final long surfaceReleasesOver10Ms;
        final long surfaceReleasesOver20Ms;
        final long surfaceReleasesOver50Ms;
        final long surfaceReleasesOver100Ms;
        final long surfaceReleasesOver250Ms;
        /**
         * Start time of the most recent release that took longer than 2 ms; stays zero if none
         * did.
         */
        final long lastSlowSurfaceReleaseAtNanos;
        /**
         * Per-path submission counts; a submission whose path code matches none of the three
         * constants adds to none of them.
         */
        final long idleLatestOnlySubmits;
        final long inputBackpressureLatestOnlySubmits;
        final long postInputLatestOnlySubmits;
        /**
         * Wall-clock spacing between consecutive submissions, in nanoseconds; unlike the release
         * counters, the six range buckets are exclusive, so each interval sample adds to exactly
         * one of them.
         */
        final long surfaceSubmitIntervalSamples;
        final long latestSurfaceSubmitIntervalNanos;
        final long maximumSurfaceSubmitIntervalNanos;
        final long surfaceSubmitIntervalsAtMost8Ms;
        final long surfaceSubmitIntervals8To25Ms;
        final long surfaceSubmitIntervals25To42Ms;
        final long surfaceSubmitIntervals42To75Ms;
        final long surfaceSubmitIntervals75To150Ms;
        final long surfaceSubmitIntervalsOver150Ms;
        /**
         * Presentation-time spacing between consecutive submissions, in microseconds; the five
         * buckets are exclusive and the nonpositive one catches repeated or backward timestamps.
         */
        final long surfaceSubmitPtsDeltaSamples;
        final long latestSurfaceSubmitPtsDeltaUs;
        final long maximumSurfaceSubmitPtsDeltaUs;
        final long surfaceSubmitPtsDeltasNonpositive;
        final long surfaceSubmitPtsDeltasPositiveAtMost20Ms;
        final long surfaceSubmitPtsDeltas20To35Ms;
        final long surfaceSubmitPtsDeltas35To55Ms;
        final long surfaceSubmitPtsDeltasOver55Ms;
        /**
         * Frames queued at each submission; the last field counts submissions made with two or
         * more frames queued.
         */
        final long sameLoopSurfaceSubmitDepthSamples;
        final long latestSameLoopSurfaceSubmitDepth;
        final long maximumSameLoopSurfaceSubmitDepth;
        final long sameLoopSurfaceSubmitsAtDepthAtLeast2;

        /**
         * Arguments are positional and all of type long, so any new field must be added in the
         * same slot here, in EMPTY, in the snapshot copy and in the constructor call there, or
         * values will silently land in the wrong fields.
         */
        private Snapshot(
                long generation,
                long queuedAccessUnitSamples,
                long latestQueuedAccessUnitAgeNanos,
                long maximumQueuedAccessUnitAgeNanos,
                long surfaceReleaseSamples,
                long maximumSurfaceReleaseNanos,
                long surfaceReleasesOver2Ms,
                long surfaceReleasesOver5Ms,
                long surfaceReleasesOver10Ms,
                long surfaceReleasesOver20Ms,
                long surfaceReleasesOver50Ms,
                long surfaceReleasesOver100Ms,
                long surfaceReleasesOver250Ms,
                long lastSlowSurfaceReleaseAtNanos,
                long idleLatestOnlySubmits,
                long inputBackpressureLatestOnlySubmits,
                long postInputLatestOnlySubmits,
                long surfaceSubmitIntervalSamples,
                long latestSurfaceSubmitIntervalNanos,
                long maximumSurfaceSubmitIntervalNanos,
                long surfaceSubmitIntervalsAtMost8Ms,
                long surfaceSubmitIntervals8To25Ms,
                long surfaceSubmitIntervals25To42Ms,
                long surfaceSubmitIntervals42To75Ms,
                long surfaceSubmitIntervals75To150Ms,
                long surfaceSubmitIntervalsOver150Ms,
                long surfaceSubmitPtsDeltaSamples,
                long latestSurfaceSubmitPtsDeltaUs,
                long maximumSurfaceSubmitPtsDeltaUs,
                long surfaceSubmitPtsDeltasNonpositive,
                long surfaceSubmitPtsDeltasPositiveAtMost20Ms,
                long surfaceSubmitPtsDeltas20To35Ms,
                long surfaceSubmitPtsDeltas35To55Ms,
                long surfaceSubmitPtsDeltasOver55Ms,
                long sameLoopSurfaceSubmitDepthSamples,
                long latestSameLoopSurfaceSubmitDepth,
                long maximumSameLoopSurfaceSubmitDepth,
                long sameLoopSurfaceSubmitsAtDepthAtLeast2) {
            this.generation = generation;
            this.queuedAccessUnitSamples = queuedAccessUnitSamples;
            this.latestQueuedAccessUnitAgeNanos = latestQueuedAccessUnitAgeNanos;
            this.maximumQueuedAccessUnitAgeNanos = maximumQueuedAccessUnitAgeNanos;
            this.surfaceReleaseSamples = surfaceReleaseSamples;
            this.maximumSurfaceReleaseNanos = maximumSurfaceReleaseNanos;
            this.surfaceReleasesOver2Ms = surfaceReleasesOver2Ms;
            this.surfaceReleasesOver5Ms = surfaceReleasesOver5Ms;
            this.surfaceReleasesOver10Ms = surfaceReleasesOver10Ms;
            this.surfaceReleasesOver20Ms = surfaceReleasesOver20Ms;
            this.surfaceReleasesOver50Ms = surfaceReleasesOver50Ms;
            this.surfaceReleasesOver100Ms = surfaceReleasesOver100Ms;
            this.surfaceReleasesOver250Ms = surfaceReleasesOver250Ms;
            this.lastSlowSurfaceReleaseAtNanos = lastSlowSurfaceReleaseAtNanos;
            this.idleLatestOnlySubmits = idleLatestOnlySubmits;
            this.inputBackpressureLatestOnlySubmits = inputBackpressureLatestOnlySubmits;
            this.postInputLatestOnlySubmits = postInputLatestOnlySubmits;
            this.surfaceSubmitIntervalSamples = surfaceSubmitIntervalSamples;
            this.latestSurfaceSubmitIntervalNanos = latestSurfaceSubmitIntervalNanos;
            this.maximumSurfaceSubmitIntervalNanos = maximumSurfaceSubmitIntervalNanos;
            this.surfaceSubmitIntervalsAtMost8Ms = surfaceSubmitIntervalsAtMost8Ms;
            this.surfaceSubmitIntervals8To25Ms = surfaceSubmitIntervals8To25Ms;
            this.surfaceSubmitIntervals25To42Ms = surfaceSubmitIntervals25To42Ms;
            this.surfaceSubmitIntervals42To75Ms = surfaceSubmitIntervals42To75Ms;
            this.surfaceSubmitIntervals75To150Ms = surfaceSubmitIntervals75To150Ms;
            this.surfaceSubmitIntervalsOver150Ms = surfaceSubmitIntervalsOver150Ms;
            this.surfaceSubmitPtsDeltaSamples = surfaceSubmitPtsDeltaSamples;
            this.latestSurfaceSubmitPtsDeltaUs = latestSurfaceSubmitPtsDeltaUs;
            this.maximumSurfaceSubmitPtsDeltaUs = maximumSurfaceSubmitPtsDeltaUs;
            this.surfaceSubmitPtsDeltasNonpositive = surfaceSubmitPtsDeltasNonpositive;
            this.surfaceSubmitPtsDeltasPositiveAtMost20Ms =
                    surfaceSubmitPtsDeltasPositiveAtMost20Ms;
            this.surfaceSubmitPtsDeltas20To35Ms = surfaceSubmitPtsDeltas20To35Ms;
            this.surfaceSubmitPtsDeltas35To55Ms = surfaceSubmitPtsDeltas35To55Ms;
            this.surfaceSubmitPtsDeltasOver55Ms = surfaceSubmitPtsDeltasOver55Ms;
            this.sameLoopSurfaceSubmitDepthSamples = sameLoopSurfaceSubmitDepthSamples;
            this.latestSameLoopSurfaceSubmitDepth = latestSameLoopSurfaceSubmitDepth;
            this.maximumSameLoopSurfaceSubmitDepth = maximumSameLoopSurfaceSubmitDepth;
            this.sameLoopSurfaceSubmitsAtDepthAtLeast2 = sameLoopSurfaceSubmitsAtDepthAtLeast2;
        }
    }

    /**
     * Marks that no generation is accepted or published; every real generation is zero or greater,
     * so this value never matches one.
     */
    private static final long NO_GENERATION = -1L;
    /**
     * Release thresholds are compared with a strict greater-than, so a release of exactly
     * 2_000_000 ns does not count as over 2 ms.
     */
    private static final long RELEASE_2_MS_NANOS = 2_000_000L;
    private static final long RELEASE_5_MS_NANOS = 5_000_000L;
    private static final long RELEASE_10_MS_NANOS = 10_000_000L;
    private static final long RELEASE_20_MS_NANOS = 20_000_000L;
    private static final long RELEASE_50_MS_NANOS = 50_000_000L;
    private static final long RELEASE_100_MS_NANOS = 100_000_000L;
    private static final long RELEASE_250_MS_NANOS = 250_000_000L;
    /**
     * Interval bucket upper bounds in nanoseconds, compared with less-than-or-equal, so an
     * interval of exactly 25 ms falls in the 8 to 25 ms bucket.
     */
    private static final long SUBMIT_INTERVAL_8_MS_NANOS = 8_000_000L;
    private static final long SUBMIT_INTERVAL_25_MS_NANOS = 25_000_000L;
    private static final long SUBMIT_INTERVAL_42_MS_NANOS = 42_000_000L;
    private static final long SUBMIT_INTERVAL_75_MS_NANOS = 75_000_000L;
    private static final long SUBMIT_INTERVAL_150_MS_NANOS = 150_000_000L;
    /**
     * Presentation-time bucket bounds are in microseconds because presentation times arrive in
     * microseconds; 20_000 us is 20 ms.
     */
    private static final long PTS_DELTA_20_MS_MICROS = 20_000L;
    private static final long PTS_DELTA_35_MS_MICROS = 35_000L;
    private static final long PTS_DELTA_55_MS_MICROS = 55_000L;
    /** Bounds how often a snapshot retries after observing a write in progress or a torn read. */
    private static final int MAX_READ_ATTEMPTS = 8;

    /** Submission paths counted by {@link #recordSurfaceSubmission}. */
    static final int SUBMIT_PATH_IDLE_LATEST_ONLY = 0;
    /**
     * Path codes are compared by value only; a code outside these three is still accepted and
     * still updates the depth, interval and PTS statistics.
     */
    static final int SUBMIT_PATH_INPUT_BACKPRESSURE_LATEST_ONLY = 1;
    static final int SUBMIT_PATH_POST_INPUT_LATEST_ONLY = 2;

    /**
     * Even while the payload is stable and odd during a write; each completed or aborted write
     * raises it by exactly two.
     */
    private volatile long publicationSequence;
    /**
     * Set without the monitor by reset, so it can change while a writer or reader holds the lock;
     * that is why both beginWrite and snapshot check it again after reading other state.
     */
    private volatile long acceptedGeneration = NO_GENERATION;
    /**
     * Generation the current payload belongs to; it only advances inside beginWrite, so after
     * reset it keeps the old value until the first accepted write of the new generation.
     */
    private long publishedGeneration = NO_GENERATION;

    private long queuedAccessUnitSamples;
    private long latestQueuedAccessUnitAgeNanos;
    private long maximumQueuedAccessUnitAgeNanos;
    private long surfaceReleaseSamples;
    private long maximumSurfaceReleaseNanos;
    private long surfaceReleasesOver2Ms;
    private long surfaceReleasesOver5Ms;
    private long surfaceReleasesOver10Ms;
    private long surfaceReleasesOver20Ms;
    private long surfaceReleasesOver50Ms;
    private long surfaceReleasesOver100Ms;
    private long surfaceReleasesOver250Ms;
    private long lastSlowSurfaceReleaseAtNanos;
    private long idleLatestOnlySubmits;
    private long inputBackpressureLatestOnlySubmits;
    private long postInputLatestOnlySubmits;
    private long surfaceSubmitIntervalSamples;
    private long latestSurfaceSubmitIntervalNanos;
    private long maximumSurfaceSubmitIntervalNanos;
    private long surfaceSubmitIntervalsAtMost8Ms;
    private long surfaceSubmitIntervals8To25Ms;
    private long surfaceSubmitIntervals25To42Ms;
    private long surfaceSubmitIntervals42To75Ms;
    private long surfaceSubmitIntervals75To150Ms;
    private long surfaceSubmitIntervalsOver150Ms;
    private long surfaceSubmitPtsDeltaSamples;
    private long latestSurfaceSubmitPtsDeltaUs;
    private long maximumSurfaceSubmitPtsDeltaUs;
    private long surfaceSubmitPtsDeltasNonpositive;
    private long surfaceSubmitPtsDeltasPositiveAtMost20Ms;
    private long surfaceSubmitPtsDeltas20To35Ms;
    private long surfaceSubmitPtsDeltas35To55Ms;
    private long surfaceSubmitPtsDeltasOver55Ms;
    private long sameLoopSurfaceSubmitDepthSamples;
    private long latestSameLoopSurfaceSubmitDepth;
    private long maximumSameLoopSurfaceSubmitDepth;
    private long sameLoopSurfaceSubmitsAtDepthAtLeast2;

    /**
     * Writer-only state holding the previous submission's time and presentation time; it is never
     * copied into a Snapshot but is cleared with the payload so the first submission of a new
     * generation yields no interval or delta.
     */
    private long lastSurfaceSubmitAtNanos;
    private long lastSurfaceSubmitPresentationTimeUs;
    private boolean hasLastSurfaceSubmitPresentationTimeUs;
    /**
     * Even sequence value read at the start of the current write; endWrite adds two to it rather
     * than to the live field.
     */
    private long activePublicationSequence;

    /**
     * Both timestamps must be positive or the sample is ignored without touching the sequence.
     */
    synchronized void recordQueuedAccessUnitAge(
            long generation,
            long enqueuedAtNanos,
            long dequeuedAtNanos) {
        if (enqueuedAtNanos <= 0L || dequeuedAtNanos <= 0L || !beginWrite(generation)) {
            return;
        }

        // A dequeue at or before the enqueue time is recorded as age zero rather than as a
        // negative age; for example enqueue 1_000 and dequeue 4_000_000 give 3_999_000 ns.
        final long ageNanos = dequeuedAtNanos > enqueuedAtNanos
                ? dequeuedAtNanos - enqueuedAtNanos
                : 0L;
        queuedAccessUnitSamples = incrementSaturated(queuedAccessUnitSamples);
        latestQueuedAccessUnitAgeNanos = ageNanos;
        maximumQueuedAccessUnitAgeNanos = Math.max(maximumQueuedAccessUnitAgeNanos, ageNanos);

        endWrite();
    }

    /**
     * A zero duration is accepted, but a negative duration or a nonpositive start time drops the
     * sample.
     */
    synchronized void recordSurfaceRelease(
            long generation,
            long durationNanos,
            long spanStartedAtNanos) {
        if (durationNanos < 0L || spanStartedAtNanos <= 0L || !beginWrite(generation)) {
            return;
        }

        surfaceReleaseSamples = incrementSaturated(surfaceReleaseSamples);
        maximumSurfaceReleaseNanos = Math.max(maximumSurfaceReleaseNanos, durationNanos);

        // Only the 2 ms check stores the start time, so lastSlowSurfaceReleaseAtNanos refers to
        // the latest release above 2 ms, whatever higher thresholds it also crossed.
        if (durationNanos > RELEASE_2_MS_NANOS) {
            surfaceReleasesOver2Ms = incrementSaturated(surfaceReleasesOver2Ms);
            lastSlowSurfaceReleaseAtNanos = spanStartedAtNanos;
        }
        if (durationNanos > RELEASE_5_MS_NANOS) {
            surfaceReleasesOver5Ms = incrementSaturated(surfaceReleasesOver5Ms);
        }
        if (durationNanos > RELEASE_10_MS_NANOS) {
            surfaceReleasesOver10Ms = incrementSaturated(surfaceReleasesOver10Ms);
        }
        if (durationNanos > RELEASE_20_MS_NANOS) {
            surfaceReleasesOver20Ms = incrementSaturated(surfaceReleasesOver20Ms);
        }
        if (durationNanos > RELEASE_50_MS_NANOS) {
            surfaceReleasesOver50Ms = incrementSaturated(surfaceReleasesOver50Ms);
        }
        if (durationNanos > RELEASE_100_MS_NANOS) {
            surfaceReleasesOver100Ms = incrementSaturated(surfaceReleasesOver100Ms);
        }
        if (durationNanos > RELEASE_250_MS_NANOS) {
            surfaceReleasesOver250Ms = incrementSaturated(surfaceReleasesOver250Ms);
        }

        endWrite();
    }

    /**
     * A nonpositive timestamp or a queue depth below one drops the whole submission, including its
     * effect on the stored previous time and presentation time; the presentation time itself is
     * not range-checked.
     */
    synchronized void recordSurfaceSubmission(
            long generation,
            int submitPath,
            long submittedAtNanos,
            long presentationTimeUs,
            int queuedFramesAtSubmit) {
        if (submittedAtNanos <= 0L || queuedFramesAtSubmit <= 0 || !beginWrite(generation)) {
            return;
        }

        if (submitPath == SUBMIT_PATH_IDLE_LATEST_ONLY) {
            idleLatestOnlySubmits = incrementSaturated(idleLatestOnlySubmits);
        } else if (submitPath == SUBMIT_PATH_INPUT_BACKPRESSURE_LATEST_ONLY) {
            inputBackpressureLatestOnlySubmits =
                    incrementSaturated(inputBackpressureLatestOnlySubmits);
        } else if (submitPath == SUBMIT_PATH_POST_INPUT_LATEST_ONLY) {
            postInputLatestOnlySubmits = incrementSaturated(postInputLatestOnlySubmits);
        }

        sameLoopSurfaceSubmitDepthSamples = incrementSaturated(sameLoopSurfaceSubmitDepthSamples);
        latestSameLoopSurfaceSubmitDepth = queuedFramesAtSubmit;
        maximumSameLoopSurfaceSubmitDepth =
                Math.max(maximumSameLoopSurfaceSubmitDepth, queuedFramesAtSubmit);
        if (queuedFramesAtSubmit >= 2) {
            sameLoopSurfaceSubmitsAtDepthAtLeast2 =
                    incrementSaturated(sameLoopSurfaceSubmitsAtDepthAtLeast2);
        }

        // An interval needs a previous submission in this generation and a timestamp that did not
        // go backwards; a backward timestamp yields no interval sample but still becomes the new
        // reference below.
        if (lastSurfaceSubmitAtNanos > 0L && submittedAtNanos >= lastSurfaceSubmitAtNanos) {
            final long intervalNanos = submittedAtNanos - lastSurfaceSubmitAtNanos;
            surfaceSubmitIntervalSamples = incrementSaturated(surfaceSubmitIntervalSamples);
            latestSurfaceSubmitIntervalNanos = intervalNanos;
            maximumSurfaceSubmitIntervalNanos = Math.max(
                    maximumSurfaceSubmitIntervalNanos,
                    intervalNanos);

            // Exclusive buckets: a 30_000_000 ns interval fails the 8 and 25 ms checks and lands
            // in the 25 to 42 ms bucket.
            if (intervalNanos <= SUBMIT_INTERVAL_8_MS_NANOS) {
                surfaceSubmitIntervalsAtMost8Ms =
                        incrementSaturated(surfaceSubmitIntervalsAtMost8Ms);
            } else if (intervalNanos <= SUBMIT_INTERVAL_25_MS_NANOS) {
                surfaceSubmitIntervals8To25Ms =
                        incrementSaturated(surfaceSubmitIntervals8To25Ms);
            } else if (intervalNanos <= SUBMIT_INTERVAL_42_MS_NANOS) {
                surfaceSubmitIntervals25To42Ms =
                        incrementSaturated(surfaceSubmitIntervals25To42Ms);
            } else if (intervalNanos <= SUBMIT_INTERVAL_75_MS_NANOS) {
                surfaceSubmitIntervals42To75Ms =
                        incrementSaturated(surfaceSubmitIntervals42To75Ms);
            } else if (intervalNanos <= SUBMIT_INTERVAL_150_MS_NANOS) {
                surfaceSubmitIntervals75To150Ms =
                        incrementSaturated(surfaceSubmitIntervals75To150Ms);
            } else {
                surfaceSubmitIntervalsOver150Ms =
                        incrementSaturated(surfaceSubmitIntervalsOver150Ms);
            }
        }
        lastSurfaceSubmitAtNanos = submittedAtNanos;

        // The first accepted submission after a clear only stores its presentation time; deltas
        // start from the second one.
        if (hasLastSurfaceSubmitPresentationTimeUs) {
            // Saturating subtraction keeps extreme timestamps from wrapping; for example 133_000
            // minus 100_000 gives 33_000 us, which falls in the 20 to 35 ms bucket.
            final long ptsDeltaUs =
                    subtractSaturated(presentationTimeUs, lastSurfaceSubmitPresentationTimeUs);
            // The maximum is seeded from the first delta instead of from the zero left by the
            // clear, because deltas can be negative and a zero seed would report a maximum that
            // never occurred.
            final boolean firstPtsDelta = surfaceSubmitPtsDeltaSamples == 0L;
            surfaceSubmitPtsDeltaSamples = incrementSaturated(surfaceSubmitPtsDeltaSamples);
            latestSurfaceSubmitPtsDeltaUs = ptsDeltaUs;
            maximumSurfaceSubmitPtsDeltaUs = firstPtsDelta
                    ? ptsDeltaUs
                    : Math.max(maximumSurfaceSubmitPtsDeltaUs, ptsDeltaUs);

            if (ptsDeltaUs <= 0L) {
                surfaceSubmitPtsDeltasNonpositive =
                        incrementSaturated(surfaceSubmitPtsDeltasNonpositive);
            } else if (ptsDeltaUs <= PTS_DELTA_20_MS_MICROS) {
                surfaceSubmitPtsDeltasPositiveAtMost20Ms =
                        incrementSaturated(surfaceSubmitPtsDeltasPositiveAtMost20Ms);
            } else if (ptsDeltaUs <= PTS_DELTA_35_MS_MICROS) {
                surfaceSubmitPtsDeltas20To35Ms =
                        incrementSaturated(surfaceSubmitPtsDeltas20To35Ms);
            } else if (ptsDeltaUs <= PTS_DELTA_55_MS_MICROS) {
                surfaceSubmitPtsDeltas35To55Ms =
                        incrementSaturated(surfaceSubmitPtsDeltas35To55Ms);
            } else {
                surfaceSubmitPtsDeltasOver55Ms =
                        incrementSaturated(surfaceSubmitPtsDeltasOver55Ms);
            }
        }
        lastSurfaceSubmitPresentationTimeUs = presentationTimeUs;
        hasLastSurfaceSubmitPresentationTimeUs = true;

        endWrite();
    }

    /**
     * Only records the new accepted generation; the payload is zeroed lazily by the next accepted
     * write, so calling this with the generation already published keeps its accumulated counts.
     */
    void reset(long generation) {
        if (generation < 0L) {
            throw new IllegalArgumentException("decoder telemetry generation is invalid");
        }
        acceptedGeneration = generation;
    }

    /**
     * Withdraws acceptance: no generation can match -1, so every later record is dropped and every
     * snapshot returns EMPTY until reset is called with a real generation.
     */
    void reset() {
        acceptedGeneration = NO_GENERATION;
    }

    /**
     * The caller supplies two generations that must agree and be nonnegative; otherwise EMPTY is
     * returned without reading any state.
     */
    synchronized Snapshot snapshot(long authoritativeGeneration, long requestedGeneration) {
        if (authoritativeGeneration < 0L
                || authoritativeGeneration != requestedGeneration) {
            return Snapshot.EMPTY;
        }

        for (int attempt = 0; attempt < MAX_READ_ATTEMPTS; attempt++) {
            // Checked on every attempt because reset can change the accepted generation without
            // the monitor.
            if (acceptedGeneration != authoritativeGeneration) {
                return Snapshot.EMPTY;
            }

            // An odd value means a write is in progress, so this attempt is abandoned without
            // copying.
            final long readSequence = publicationSequence;
            if ((readSequence & 1L) != 0L) {
                continue;
            }

            // All fields are copied into locals before validation so that the values placed in the
            // Snapshot are exactly the ones the stability check below covers.
            final long snapshotGeneration = publishedGeneration;
            final long queued = queuedAccessUnitSamples;
            final long latestQueueAge = latestQueuedAccessUnitAgeNanos;
            final long maxQueueAge = maximumQueuedAccessUnitAgeNanos;
            final long releases = surfaceReleaseSamples;
            final long maxRelease = maximumSurfaceReleaseNanos;
            final long releases2 = surfaceReleasesOver2Ms;
            final long releases5 = surfaceReleasesOver5Ms;
            final long releases10 = surfaceReleasesOver10Ms;
            final long releases20 = surfaceReleasesOver20Ms;
            final long releases50 = surfaceReleasesOver50Ms;
            final long releases100 = surfaceReleasesOver100Ms;
            final long releases250 = surfaceReleasesOver250Ms;
            final long lastSlowRelease = lastSlowSurfaceReleaseAtNanos;
            final long idleDepthOne = idleLatestOnlySubmits;
            final long inputDepthOne =
                    inputBackpressureLatestOnlySubmits;
            final long postInputDepthOne = postInputLatestOnlySubmits;
            final long intervals = surfaceSubmitIntervalSamples;
            final long latestInterval = latestSurfaceSubmitIntervalNanos;
            final long maxInterval = maximumSurfaceSubmitIntervalNanos;
            final long intervalAtMost8Ms = surfaceSubmitIntervalsAtMost8Ms;
            final long intervals8To25 = surfaceSubmitIntervals8To25Ms;
            final long intervals25To42 = surfaceSubmitIntervals25To42Ms;
            final long intervals42To75 = surfaceSubmitIntervals42To75Ms;
            final long intervals75To150 = surfaceSubmitIntervals75To150Ms;
            final long intervalsOver150 = surfaceSubmitIntervalsOver150Ms;
            final long ptsDeltas = surfaceSubmitPtsDeltaSamples;
            final long latestPtsDelta = latestSurfaceSubmitPtsDeltaUs;
            final long maxPtsDelta = maximumSurfaceSubmitPtsDeltaUs;
            final long ptsDeltasNonpositive = surfaceSubmitPtsDeltasNonpositive;
            final long ptsDeltasAtMost20 = surfaceSubmitPtsDeltasPositiveAtMost20Ms;
            final long ptsDeltas20To35 = surfaceSubmitPtsDeltas20To35Ms;
            final long ptsDeltas35To55 = surfaceSubmitPtsDeltas35To55Ms;
            final long ptsDeltasOver55 = surfaceSubmitPtsDeltasOver55Ms;
            final long submitSamples = sameLoopSurfaceSubmitDepthSamples;
            final long latestSubmitDepth = latestSameLoopSurfaceSubmitDepth;
            final long maxSubmitDepth = maximumSameLoopSurfaceSubmitDepth;
            final long depthAtLeast2 = sameLoopSurfaceSubmitsAtDepthAtLeast2;

            // The copy counts only if the sequence is unchanged and even and the accepted
            // generation still matches; any change spends another attempt.
            if (publicationSequence != readSequence
                    || (readSequence & 1L) != 0L
                    || acceptedGeneration != authoritativeGeneration) {
                continue;
            }
            // The payload can still belong to an older generation when no write has arrived since
            // reset; returning EMPTY here keeps stale counts from being reported under the new
            // generation.
            if (snapshotGeneration != authoritativeGeneration) {
                return Snapshot.EMPTY;
            }

            return new Snapshot(
                    snapshotGeneration,
                    queued,
                    latestQueueAge,
                    maxQueueAge,
                    releases,
                    maxRelease,
                    releases2,
                    releases5,
                    releases10,
                    releases20,
                    releases50,
                    releases100,
                    releases250,
                    lastSlowRelease,
                    idleDepthOne,
                    inputDepthOne,
                    postInputDepthOne,
                    intervals,
                    latestInterval,
                    maxInterval,
                    intervalAtMost8Ms,
                    intervals8To25,
                    intervals25To42,
                    intervals42To75,
                    intervals75To150,
                    intervalsOver150,
                    ptsDeltas,
                    latestPtsDelta,
                    maxPtsDelta,
                    ptsDeltasNonpositive,
                    ptsDeltasAtMost20,
                    ptsDeltas20To35,
                    ptsDeltas35To55,
                    ptsDeltasOver55,
                    submitSamples,
                    latestSubmitDepth,
                    maxSubmitDepth,
                    depthAtLeast2);
        }

        // Reached after MAX_READ_ATTEMPTS (8) unstable attempts; the caller gets EMPTY rather than
        // a possibly torn copy.
        return Snapshot.EMPTY;
    }

    /**
     * Returns true only with the sequence left odd and the payload owned by this generation; the
     * caller must then call endWrite exactly once.
     */
    private boolean beginWrite(long generation) {
        if (generation < 0L || acceptedGeneration != generation) {
            return false;
        }
        final long readSequence = publicationSequence;
        // Moving to an odd value before any field changes lets a reader that loaded the even value
        // detect the write when it checks again.
        publicationSequence = readSequence + 1L;
        // Checked again after the sequence moved, because reset may have run after the first
        // check; on abort the sequence goes straight to the next even value so it does not stay
        // odd and readers still see that it changed, for example 4 becomes 5 and then 6.
        if (acceptedGeneration != generation) {
            publicationSequence = readSequence + 2L;
            return false;
        }
        activePublicationSequence = readSequence;
        // The first accepted write of a new generation zeroes the payload before adding its own
        // sample, so the sample is counted from a clean start.
        if (publishedGeneration != generation) {
            clearPublishedPayload(generation);
        }
        return true;
    }

    /**
     * Uses the value saved in beginWrite, so with a write that started at 4 the sequence ends at 6
     * whatever else happened to the field.
     */
    private void endWrite() {
        publicationSequence = activePublicationSequence + 2L;
    }

    /**
     * Also resets the writer-only previous-submission state, which is why the first submission of
     * a generation never produces an interval or presentation-time delta.
     */
    private void clearPublishedPayload(long generation) {
        publishedGeneration = generation;
        queuedAccessUnitSamples = 0L;
        latestQueuedAccessUnitAgeNanos = 0L;
        maximumQueuedAccessUnitAgeNanos = 0L;
        surfaceReleaseSamples = 0L;
        maximumSurfaceReleaseNanos = 0L;
        surfaceReleasesOver2Ms = 0L;
        surfaceReleasesOver5Ms = 0L;
        surfaceReleasesOver10Ms = 0L;
        surfaceReleasesOver20Ms = 0L;
        surfaceReleasesOver50Ms = 0L;
        surfaceReleasesOver100Ms = 0L;
        surfaceReleasesOver250Ms = 0L;
        lastSlowSurfaceReleaseAtNanos = 0L;
        idleLatestOnlySubmits = 0L;
        inputBackpressureLatestOnlySubmits = 0L;
        postInputLatestOnlySubmits = 0L;
        surfaceSubmitIntervalSamples = 0L;
        latestSurfaceSubmitIntervalNanos = 0L;
        maximumSurfaceSubmitIntervalNanos = 0L;
        surfaceSubmitIntervalsAtMost8Ms = 0L;
        surfaceSubmitIntervals8To25Ms = 0L;
        surfaceSubmitIntervals25To42Ms = 0L;
        surfaceSubmitIntervals42To75Ms = 0L;
        surfaceSubmitIntervals75To150Ms = 0L;
        surfaceSubmitIntervalsOver150Ms = 0L;
        surfaceSubmitPtsDeltaSamples = 0L;
        latestSurfaceSubmitPtsDeltaUs = 0L;
        maximumSurfaceSubmitPtsDeltaUs = 0L;
        surfaceSubmitPtsDeltasNonpositive = 0L;
        surfaceSubmitPtsDeltasPositiveAtMost20Ms = 0L;
        surfaceSubmitPtsDeltas20To35Ms = 0L;
        surfaceSubmitPtsDeltas35To55Ms = 0L;
        surfaceSubmitPtsDeltasOver55Ms = 0L;
        sameLoopSurfaceSubmitDepthSamples = 0L;
        latestSameLoopSurfaceSubmitDepth = 0L;
        maximumSameLoopSurfaceSubmitDepth = 0L;
        sameLoopSurfaceSubmitsAtDepthAtLeast2 = 0L;
        lastSurfaceSubmitAtNanos = 0L;
        lastSurfaceSubmitPresentationTimeUs = 0L;
        hasLastSurfaceSubmitPresentationTimeUs = false;
    }

    /**
     * Counters stop at Long.MAX_VALUE instead of wrapping to a negative count.
     */
    private static long incrementSaturated(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    private static long subtractSaturated(long minuend, long subtrahend) {
        final long difference = minuend - subtrahend;
        /* Signed subtraction overflows exactly when its operands have different signs and the
         * result sign differs from the minuend. Saturate rather than report a wrapped PTS delta;
         * malformed extreme timestamps therefore remain visible instead of becoming a small,
         * plausible interval. */
        if (((minuend ^ subtrahend) & (minuend ^ difference)) < 0L) {
            // For example, Long.MAX_VALUE minus -1 wraps to Long.MIN_VALUE; the operand signs
            // differ and the result's sign differs from the minuend's, so Long.MAX_VALUE is
            // returned instead.
            return minuend < subtrahend ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return difference;
    }
}
