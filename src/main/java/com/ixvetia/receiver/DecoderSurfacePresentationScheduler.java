/*
 * Turns each decoded sample's presentation timestamp into a target time on the caller's monotonic
 * clock. It measures the sample's media offset from an anchor sample and adds a fixed lead.
 * scheduleTargetNanos is the only method that changes state. It re-anchors on the first call, on a
 * generation change, on a timestamp regression or arithmetic overflow, and when a queue too far
 * ahead or behind persists for the configured number of consecutive calls; otherwise it
 * soft-clamps or returns the anchored target. Each call then updates the cadence-drift and
 * target-lead histograms and the reanchor counters. Readers call snapshot, which copies everything
 * under the same lock and retries while the volatile sequence counter shows a schedule call in
 * progress.
 */
package com.ixvetia.receiver;

/**
 * Computes presentation target times for decoded frames relative to an anchor
 * taken from the first sample of a media and decoder lifecycle generation.
 *
 * <p>Snapshot reads use a sequence counter: an odd value means a schedule call is
 * mutating state, and an unchanged even value before and after the copy means the
 * copy did not overlap a write.</p>
 */
final class DecoderSurfacePresentationScheduler {
    /**
     * Zero is a sentinel that the constructor replaces with one frame duration, so a literal zero
     * late threshold cannot be configured.
     */
    static final long LATE_THRESHOLD_USE_FRAME_DURATION_NANOS = 0L;
    /**
     * Direction of the current consecutive-breach streak; NONE means no streak is pending.
     */
    private static final int THRESHOLD_DIRECTION_NONE = 0;
    private static final int THRESHOLD_DIRECTION_FUTURE = 1;
    private static final int THRESHOLD_DIRECTION_LATE = 2;
    private static final long NANOS_PER_MICROSECOND = 1_000L;

    /**
     * The lead added to every anchored target; the defaults satisfy the constructor rule that the
     * maximum queue is at least the lead, with equality.
     */
    static final long DEFAULT_PRESENTATION_LEAD_NANOS = 8_000_000L;
    static final long DEFAULT_MAX_FUTURE_QUEUE_NANOS = 8_000_000L;

    /**
     * Integer nanoseconds per frame, for example 1_000_000_000 / 60 = 16_666_666 at 60 fps.
     */
    private final long frameDurationNanos;
    private final long presentationLeadNanos;
    private final long maximumFutureQueueNanos;
    private final long lateThresholdNanos;
    private final int reanchorConfirmFrames;

    /**
     * Set only by reanchor, and only to true, so after the first schedule call every later call
     * compares against an anchor.
     */
    private boolean anchored;
    private long activeMediaGeneration;
    private long activeDecoderLifecycleGeneration;
    /**
     * Together with anchorMonotonicTimeNanos this forms the anchor pair: target = anchorMonotonic
     * + lead + (pts - anchorPts) * 1000.
     */
    private long anchorPresentationTimeUs;
    private long anchorMonotonicTimeNanos;
    /**
     * Streak state read and advanced by thresholdBreachConfirmed and cleared by any in-range
     * sample or reanchor.
     */
    private int pendingThresholdDirection;
    private int pendingThresholdCount;
    /**
     * The previous call's sample, written on every call by recordCadenceDrift; it is used for
     * regression detection and cadence drift, independent of the anchor.
     */
    private boolean previousSampleValid;
    private long previousSampleMediaGeneration;
    private long previousSampleDecoderLifecycleGeneration;
    private long previousPresentationTimeUs;
    private long previousMonotonicNowNanos;

    /**
     * Incremented at the start and end of each schedule call, so it is odd only while a call is
     * mutating; it starts at zero, which is even.
     */
    private volatile long mutationSequence;
    /**
     * Counters below only grow, except the per-generation and consecutive-reanchor values that
     * recordScheduleResult resets.
     */
    private long scheduleCalls;
    private long currentGenerationScheduleCalls;
    private long currentGenerationReanchors;
    private long reanchorsInitial;
    private long reanchorsMediaGeneration;
    private long reanchorsDecoderLifecycle;
    private long reanchorsFuture;
    private long reanchorsLate;
    private long reanchorsDiscontinuity;
    private long reanchorsOverflow;
    private long softClampsFuture;
    private long softClampsLate;
    /**
     * Histogram of target minus now per call, bucketed in recordScheduleResult.
     */
    private long targetBehindNow;
    private long targetZeroToFourMs;
    private long targetFourToEightMs;
    private long targetEightToTwelveMs;
    private long targetTwelveToTwentyMs;
    private long targetOverTwentyMs;
    /**
     * Histogram of media step minus clock step between consecutive comparable samples, bucketed in
     * recordCadenceDrift.
     */
    private long cadenceDriftNegativeOverTwoMs;
    private long cadenceDriftNegativeAtMostTwoMs;
    private long cadenceDriftZero;
    private long cadenceDriftPositiveAtMostTwoMs;
    private long cadenceDriftPositiveOverTwoMs;
    private long cadenceDriftOverflow;
    /**
     * Length of the current run of calls that re-anchored, and the longest run seen.
     */
    private long currentConsecutiveReanchors;
    private long maximumConsecutiveReanchors;

    /**
     * Uses the default lead and queue limit, one frame as the late threshold and a confirm count
     * of one. With one confirm frame every future or late breach re-anchors immediately, so no
     * soft clamps occur.
     */
    DecoderSurfacePresentationScheduler(int targetFramesPerSecond) {
        this(
                targetFramesPerSecond,
                DEFAULT_PRESENTATION_LEAD_NANOS,
                DEFAULT_MAX_FUTURE_QUEUE_NANOS,
                LATE_THRESHOLD_USE_FRAME_DURATION_NANOS
        );
    }

    /**
     * Same as the full constructor with a reanchor confirm count of one.
     */
    DecoderSurfacePresentationScheduler(
            int targetFramesPerSecond,
            long presentationLeadNanos,
            long maximumFutureQueueNanos,
            long lateThresholdNanos
    ) {
        this(
                targetFramesPerSecond,
                presentationLeadNanos,
                maximumFutureQueueNanos,
                lateThresholdNanos,
                MIN_REANCHOR_CONFIRM_FRAMES
        );
    }

    /**
     * Validates every argument before assigning, so a rejected configuration leaves no partly
     * built instance.
     */
    DecoderSurfacePresentationScheduler(
            int targetFramesPerSecond,
            long presentationLeadNanos,
            long maximumFutureQueueNanos,
            long lateThresholdNanos,
            int reanchorConfirmFrames
    ) {
        if (targetFramesPerSecond <= 0) {
            throw new IllegalArgumentException("framesPerSecond must be positive");
        }
        // A rate above one billion per second divides to zero and is rejected by the next check.
        frameDurationNanos = 1_000_000_000L / targetFramesPerSecond;
        if (frameDurationNanos <= 0) {
            throw new IllegalArgumentException("framesPerSecond is too large");
        }
        if (presentationLeadNanos < 0) {
            throw new IllegalArgumentException("presentationLeadNanos must be non-negative");
        }
        // Because the lead is checked non-negative first, this also forces the maximum queue to be
        // non-negative.
        if (maximumFutureQueueNanos < presentationLeadNanos) {
            throw new IllegalArgumentException(
                    "maximumFutureQueueNanos must be at least presentationLeadNanos"
            );
        }
        if (lateThresholdNanos < 0) {
            throw new IllegalArgumentException("lateThresholdNanos must be non-negative");
        }
        if (reanchorConfirmFrames < MIN_REANCHOR_CONFIRM_FRAMES
                || reanchorConfirmFrames > MAX_REANCHOR_CONFIRM_FRAMES) {
            throw new IllegalArgumentException(
                    "reanchorConfirmFrames must be between one and three"
            );
        }
        this.presentationLeadNanos = presentationLeadNanos;
        this.maximumFutureQueueNanos = maximumFutureQueueNanos;
        // The zero sentinel becomes one frame, for example 16_666_666 ns at 60 fps.
        this.lateThresholdNanos = lateThresholdNanos == LATE_THRESHOLD_USE_FRAME_DURATION_NANOS
                ? frameDurationNanos
                : lateThresholdNanos;
        this.reanchorConfirmFrames = reanchorConfirmFrames;
    }

    /**
     * Returns the absolute monotonic time in nanoseconds at which the sample should be shown.
     * monotonicNowNanos must come from the same clock on every call, because targets and queue
     * depth are differences against the stored anchor time. The checks run in a fixed order, so a
     * generation change is counted as such, not as a discontinuity, even when the timestamp also
     * went backwards.
     */
    synchronized long scheduleTargetNanos(
            long mediaGeneration,
            long decoderLifecycleGeneration,
            long presentationTimeUs,
            long monotonicNowNanos
    ) {
        // The counter turns odd before any field is written, so a concurrent snapshot read sees an
        // odd or changed value and discards its copy.
        beginMutation();
        int reanchorReason = REANCHOR_NONE;
        long targetNanos;
        if (!anchored) {
            reanchorReason = REANCHOR_INITIAL;
            targetNanos = reanchor(
                    mediaGeneration,
                    decoderLifecycleGeneration,
                    presentationTimeUs,
                    monotonicNowNanos
            );
        } else if (mediaGeneration != activeMediaGeneration) {
            reanchorReason = REANCHOR_MEDIA_GENERATION;
            targetNanos = reanchor(
                    mediaGeneration,
                    decoderLifecycleGeneration,
                    presentationTimeUs,
                    monotonicNowNanos
            );
        } else if (decoderLifecycleGeneration != activeDecoderLifecycleGeneration) {
            reanchorReason = REANCHOR_DECODER_LIFECYCLE;
            targetNanos = reanchor(
                    mediaGeneration,
                    decoderLifecycleGeneration,
                    presentationTimeUs,
                    monotonicNowNanos
            );
        } else if (presentationRegressedFromPreviousSample(
                mediaGeneration,
                decoderLifecycleGeneration,
                presentationTimeUs
        )) {
            // Within unchanged generations, a timestamp below the previous sample's restarts the
            // timeline at once, without waiting for confirmation.
            reanchorReason = REANCHOR_DISCONTINUITY;
            targetNanos = reanchor(
                    mediaGeneration,
                    decoderLifecycleGeneration,
                    presentationTimeUs,
                    monotonicNowNanos
            );
        } else {
            // The offset is taken from the anchor, not from the previous sample. For example,
            // anchor pts 1_000_000 us and pts 1_033_333 us give 33_333 us.
            long deltaUs = presentationTimeUs - anchorPresentationTimeUs;
            // Both the microsecond difference and its conversion to nanoseconds are checked before
            // use; either overflow re-anchors instead of producing a wrapped target.
            if (subtractionOverflowed(presentationTimeUs, anchorPresentationTimeUs, deltaUs)
                    || multiplicationWouldOverflow(deltaUs, NANOS_PER_MICROSECOND)) {
                reanchorReason = REANCHOR_OVERFLOW;
                targetNanos = reanchor(
                        mediaGeneration,
                        decoderLifecycleGeneration,
                        presentationTimeUs,
                        monotonicNowNanos
                );
            } else {
                // Continuing the example with the default lead: 8_000_000 + 33_333_000 =
                // 41_333_000 ns after the anchor time.
                long absoluteLeadNanos =
                        presentationLeadNanos + (deltaUs * NANOS_PER_MICROSECOND);
                if (additionOverflowed(
                        presentationLeadNanos,
                        deltaUs * NANOS_PER_MICROSECOND,
                        absoluteLeadNanos
                )) {
                    reanchorReason = REANCHOR_OVERFLOW;
                    targetNanos = reanchor(
                            mediaGeneration,
                            decoderLifecycleGeneration,
                            presentationTimeUs,
                            monotonicNowNanos
                    );
                } else {
                    // How far the target lies ahead of now. Continuing the example, 30_000_000 ns
                    // elapsed since the anchor gives 41_333_000 - 30_000_000 = 11_333_000 ns,
                    // which exceeds the default 8_000_000 limit and takes the future branch.
                    long queueNanos =
                            absoluteLeadNanos - (monotonicNowNanos - anchorMonotonicTimeNanos);
                    if (subtractionOverflowed(
                            absoluteLeadNanos,
                            monotonicNowNanos - anchorMonotonicTimeNanos,
                            queueNanos
                    )) {
                        reanchorReason = REANCHOR_OVERFLOW;
                        targetNanos = reanchor(
                                mediaGeneration,
                                decoderLifecycleGeneration,
                                presentationTimeUs,
                                monotonicNowNanos
                        );
                    } else if (queueNanos > maximumFutureQueueNanos) {
                        // A too-far-ahead target re-anchors only after reanchorConfirmFrames
                        // consecutive future breaches; earlier breaches are soft-clamped instead.
                        if (thresholdBreachConfirmed(THRESHOLD_DIRECTION_FUTURE)) {
                            reanchorReason = REANCHOR_FUTURE;
                            targetNanos = reanchor(
                                    mediaGeneration,
                                    decoderLifecycleGeneration,
                                    presentationTimeUs,
                                    monotonicNowNanos
                            );
                        } else {
                            softClampsFuture++;
                            // The anchor stays unchanged, so the next in-range sample returns to
                            // the anchored timeline.
                            targetNanos = futureSoftClampTargetNanos(monotonicNowNanos);
                        }
                    } else if (queueNanos <= -lateThresholdNanos) {
                        // Late means the target is at least one late threshold behind now; at 60
                        // fps with the default that is a queue of -16_666_666 ns or lower. A
                        // timestamp before the anchor itself is a discontinuity and re-anchors
                        // without confirmation.
                        if (deltaUs < 0) {
                            reanchorReason = REANCHOR_DISCONTINUITY;
                            targetNanos = reanchor(
                                    mediaGeneration,
                                    decoderLifecycleGeneration,
                                    presentationTimeUs,
                                    monotonicNowNanos
                            );
                        } else if (thresholdBreachConfirmed(THRESHOLD_DIRECTION_LATE)) {
                            reanchorReason = REANCHOR_LATE;
                            targetNanos = reanchor(
                                    mediaGeneration,
                                    decoderLifecycleGeneration,
                                    presentationTimeUs,
                                    monotonicNowNanos
                            );
                        } else {
                            // Keep the anchored target until the late breach is confirmed.
                            softClampsLate++;
                            targetNanos = anchorMonotonicTimeNanos + absoluteLeadNanos;
                        }
                    } else {
                        // An in-range sample breaks any pending streak, so breaches must be
                        // consecutive to count toward confirmation.
                        clearThresholdConfirmation();
                        targetNanos = anchorMonotonicTimeNanos + absoluteLeadNanos;
                    }
                }
            }
        }
        // Drift recording runs after the target decision because it overwrites the previous-sample
        // fields that the regression check above compared against.
        recordCadenceDrift(
                mediaGeneration,
                decoderLifecycleGeneration,
                presentationTimeUs,
                monotonicNowNanos
        );
        // The lead histogram buckets target minus now. A reanchored frame with the default lead
        // lands at exactly 8_000_000, which goes in the eight-to-twelve bucket.
        recordScheduleResult(mediaGeneration, reanchorReason, targetNanos - monotonicNowNanos);
        // The counter is even again, so readers may accept a copy taken from now until the next
        // call.
        endMutation();
        return targetNanos;
    }

    /**
     * Makes up to SNAPSHOT_ATTEMPTS tries. A try is skipped when the counter is odd and discarded
     * when it changed during the copy.
     */
    Snapshot snapshot() {
        for (int attempt = 0; attempt < SNAPSHOT_ATTEMPTS; attempt++) {
            long before = mutationSequence;
            if ((before & 1L) != 0) {
                continue;
            }
            Snapshot immutableCopy = copySnapshot();
            long after = mutationSequence;
            if (before == after && (after & 1L) == 0) {
                return immutableCopy;
            }
        }
        // Null is returned when every attempt overlapped a schedule call, so callers must handle a
        // missing snapshot.
        return null;
    }

    /**
     * Holds the same lock as scheduleTargetNanos, so the fields are read together and cannot be
     * split by a concurrent schedule call.
     */
    private synchronized Snapshot copySnapshot() {
        return new Snapshot(
                anchored,
                activeMediaGeneration,
                activeDecoderLifecycleGeneration,
                presentationLeadNanos,
                maximumFutureQueueNanos,
                lateThresholdNanos,
                reanchorConfirmFrames,
                scheduleCalls,
                currentGenerationScheduleCalls,
                currentGenerationReanchors,
                reanchorsInitial,
                reanchorsMediaGeneration,
                reanchorsDecoderLifecycle,
                reanchorsFuture,
                reanchorsLate,
                reanchorsDiscontinuity,
                reanchorsOverflow,
                softClampsFuture,
                softClampsLate,
                targetBehindNow,
                targetZeroToFourMs,
                targetFourToEightMs,
                targetEightToTwelveMs,
                targetTwelveToTwentyMs,
                targetOverTwentyMs,
                cadenceDriftNegativeOverTwoMs,
                cadenceDriftNegativeAtMostTwoMs,
                cadenceDriftZero,
                cadenceDriftPositiveAtMostTwoMs,
                cadenceDriftPositiveOverTwoMs,
                cadenceDriftOverflow,
                currentConsecutiveReanchors,
                maximumConsecutiveReanchors
        );
    }

    /**
     * Clears any breach streak, records the generations and the anchor pair, and returns now plus
     * the lead, for example now + 8_000_000 with defaults. The previous-sample fields are left for
     * recordCadenceDrift to update.
     */
    private long reanchor(
            long mediaGeneration,
            long decoderLifecycleGeneration,
            long presentationTimeUs,
            long monotonicNowNanos
    ) {
        clearThresholdConfirmation();
        anchored = true;
        activeMediaGeneration = mediaGeneration;
        activeDecoderLifecycleGeneration = decoderLifecycleGeneration;
        anchorPresentationTimeUs = presentationTimeUs;
        anchorMonotonicTimeNanos = monotonicNowNanos;
        return anchorMonotonicTimeNanos + presentationLeadNanos;
    }

    /**
     * Counts consecutive breaches in one direction; a change of direction restarts the count at
     * one. With a confirm count of three, three future breaches in a row return false, false,
     * true, while future, late, future returns false every time.
     */
    private boolean thresholdBreachConfirmed(int direction) {
        if (pendingThresholdDirection != direction) {
            clearThresholdConfirmation();
            pendingThresholdDirection = direction;
        }
        pendingThresholdCount++;
        return pendingThresholdCount >= reanchorConfirmFrames;
    }

    private long futureSoftClampTargetNanos(long monotonicNowNanos) {
        // Clamp the target to now plus the presentation lead.
        return monotonicNowNanos + presentationLeadNanos;
    }

    /**
     * Resetting both fields together keeps a count from carrying over into a new direction.
     */
    private void clearThresholdConfirmation() {
        pendingThresholdDirection = THRESHOLD_DIRECTION_NONE;
        pendingThresholdCount = 0;
    }

    /**
     * Compares each sample's media step with its clock step against the previous sample: drift =
     * mediaDelta * 1000 - clockDelta. For example, a 16_667 us step taken over 20_000_000 ns gives
     * -3_333_000, which counts as negative over two milliseconds.
     */
    private void recordCadenceDrift(
            long mediaGeneration,
            long decoderLifecycleGeneration,
            long presentationTimeUs,
            long monotonicNowNanos
    ) {
        // The first sample, and the first sample after either generation changes, only seed the
        // previous-sample fields and add no drift bucket.
        boolean comparable = previousSampleValid
                && previousSampleMediaGeneration == mediaGeneration
                && previousSampleDecoderLifecycleGeneration == decoderLifecycleGeneration;
        if (comparable) {
            long mediaDeltaUs = presentationTimeUs - previousPresentationTimeUs;
            long monotonicDeltaNanos = monotonicNowNanos - previousMonotonicNowNanos;
            if (subtractionOverflowed(
                    presentationTimeUs,
                    previousPresentationTimeUs,
                    mediaDeltaUs
            ) || multiplicationWouldOverflow(mediaDeltaUs, NANOS_PER_MICROSECOND)) {
                cadenceDriftOverflow++;
            } else {
                long mediaDeltaNanos = mediaDeltaUs * NANOS_PER_MICROSECOND;
                long driftNanos = mediaDeltaNanos - monotonicDeltaNanos;
                if (subtractionOverflowed(
                        mediaDeltaNanos,
                        monotonicDeltaNanos,
                        driftNanos
                )) {
                    cadenceDriftOverflow++;
                } else if (driftNanos < -TWO_MILLISECONDS_NANOS) {
                    cadenceDriftNegativeOverTwoMs++;
                } else if (driftNanos < 0) {
                    cadenceDriftNegativeAtMostTwoMs++;
                } else if (driftNanos == 0) {
                    cadenceDriftZero++;
                } else if (driftNanos
                        <= TWO_MILLISECONDS_NANOS) {
                    cadenceDriftPositiveAtMostTwoMs++;
                } else {
                    cadenceDriftPositiveOverTwoMs++;
                }
            }
        }
        // Stored on every call, including calls that re-anchored, so the next call always compares
        // against the immediately preceding sample.
        previousSampleValid = true;
        previousSampleMediaGeneration = mediaGeneration;
        previousSampleDecoderLifecycleGeneration = decoderLifecycleGeneration;
        previousPresentationTimeUs = presentationTimeUs;
        previousMonotonicNowNanos = monotonicNowNanos;
    }

    /**
     * False on the first sample or across a generation change. An equal timestamp is not a
     * regression, and neither is a difference that overflows.
     */
    private boolean presentationRegressedFromPreviousSample(
            long mediaGeneration,
            long decoderLifecycleGeneration,
            long presentationTimeUs
    ) {
        if (!previousSampleValid
                || previousSampleMediaGeneration != mediaGeneration
                || previousSampleDecoderLifecycleGeneration != decoderLifecycleGeneration) {
            return false;
        }
        long deltaUs = presentationTimeUs - previousPresentationTimeUs;
        return !subtractionOverflowed(
                presentationTimeUs,
                previousPresentationTimeUs,
                deltaUs
        ) && deltaUs < 0;
    }

    /**
     * A reanchor caused by the first call or a new media generation restarts the per-generation
     * counters at one, for this call and its reanchor. A decoder-lifecycle reanchor adds to the
     * current generation instead.
     */
    private void recordScheduleResult(long mediaGeneration, int reanchorReason, long targetLeadNanos) {
        scheduleCalls++;
        if (reanchorReason == REANCHOR_INITIAL || reanchorReason == REANCHOR_MEDIA_GENERATION) {
            currentGenerationScheduleCalls = 1;
            currentGenerationReanchors = 1;
            // Zeroing here, before the increment below, makes the new generation's first reanchor
            // a run of one rather than extending the previous run.
            currentConsecutiveReanchors = 0;
        } else {
            currentGenerationScheduleCalls++;
            if (reanchorReason != REANCHOR_NONE) {
                currentGenerationReanchors++;
            }
        }

        // Any call that did not re-anchor ends the run, so maximumConsecutiveReanchors records the
        // longest unbroken sequence of reanchors.
        if (reanchorReason == REANCHOR_NONE) {
            currentConsecutiveReanchors = 0;
        } else {
            currentConsecutiveReanchors++;
            if (currentConsecutiveReanchors > maximumConsecutiveReanchors) {
                maximumConsecutiveReanchors = currentConsecutiveReanchors;
            }
            switch (reanchorReason) {
                case REANCHOR_INITIAL:
                    reanchorsInitial++;
                    break;
                case REANCHOR_MEDIA_GENERATION:
                    reanchorsMediaGeneration++;
                    break;
                case REANCHOR_DECODER_LIFECYCLE:
                    reanchorsDecoderLifecycle++;
                    break;
                case REANCHOR_FUTURE:
                    reanchorsFuture++;
                    break;
                case REANCHOR_LATE:
                    reanchorsLate++;
                    break;
                case REANCHOR_DISCONTINUITY:
                    reanchorsDiscontinuity++;
                    break;
                case REANCHOR_OVERFLOW:
                    reanchorsOverflow++;
                    break;
                default:
                    break;
            }
        }

        // The buckets are: below zero, [0, 4 ms), [4, 8 ms), [8, 12 ms), [12, 20 ms] inclusive,
        // and above 20 ms.
        if (targetLeadNanos < 0) {
            targetBehindNow++;
        } else if (targetLeadNanos < FOUR_MILLISECONDS_NANOS) {
            targetZeroToFourMs++;
        } else if (targetLeadNanos < EIGHT_MILLISECONDS_NANOS) {
            targetFourToEightMs++;
        } else if (targetLeadNanos < TWELVE_MILLISECONDS_NANOS) {
            targetEightToTwelveMs++;
        } else if (targetLeadNanos <= TWENTY_MILLISECONDS_NANOS) {
            targetTwelveToTwentyMs++;
        } else {
            targetOverTwentyMs++;
        }
    }

    private void beginMutation() {
        mutationSequence++;
    }

    private void endMutation() {
        mutationSequence++;
    }

    /**
     * Checks against the quotient before multiplying, so the product is never formed when it would
     * wrap; the factor must be positive, and here it is always 1000.
     */
    private static boolean multiplicationWouldOverflow(long value, long factor) {
        return value > Long.MAX_VALUE / factor || value < Long.MIN_VALUE / factor;
    }

    /**
     * A sum overflows exactly when both operands differ in sign from the result, which makes the
     * AND of the two XORs negative.
     */
    private static boolean additionOverflowed(long left, long right, long result) {
        return ((left ^ result) & (right ^ result)) < 0;
    }

    /**
     * A difference overflows exactly when the operands have different signs and the result's sign
     * differs from the minuend's.
     */
    private static boolean subtractionOverflowed(long minuend, long subtrahend, long result) {
        return ((minuend ^ result) & (subtrahend ^ minuend)) < 0;
    }

    /**
     * Bounds snapshot retries, so a reader never spins indefinitely against a busy scheduler.
     */
    private static final int SNAPSHOT_ATTEMPTS = 4;
    private static final long TWO_MILLISECONDS_NANOS = 2_000_000L;
    private static final long FOUR_MILLISECONDS_NANOS = 4_000_000L;
    private static final long EIGHT_MILLISECONDS_NANOS = 8_000_000L;
    private static final long TWELVE_MILLISECONDS_NANOS = 12_000_000L;
    private static final long TWENTY_MILLISECONDS_NANOS = 20_000_000L;
    /**
     * Inclusive range of accepted confirm counts, enforced by the constructor.
     */
    private static final int MIN_REANCHOR_CONFIRM_FRAMES = 1;
    private static final int MAX_REANCHOR_CONFIRM_FRAMES = 3;

    /**
     * Reason codes passed from scheduleTargetNanos to recordScheduleResult; NONE covers both
     * anchored targets and soft clamps.
     */
    private static final int REANCHOR_NONE = 0;
    private static final int REANCHOR_INITIAL = 1;
    private static final int REANCHOR_MEDIA_GENERATION = 2;
    private static final int REANCHOR_DECODER_LIFECYCLE = 3;
    private static final int REANCHOR_FUTURE = 4;
    private static final int REANCHOR_LATE = 5;
    private static final int REANCHOR_DISCONTINUITY = 6;
    private static final int REANCHOR_OVERFLOW = 7;

    /**
     * An immutable copy of the configuration and counters; the anchor times and the breach streak
     * are not included.
     */
    static final class Snapshot {
        final boolean anchored;
        final long activeMediaGeneration;
        final long activeDecoderLifecycleGeneration;
        final long presentationLeadNanos;
        final long maximumFutureQueueNanos;
        final long lateThresholdNanos;
        final int reanchorConfirmFrames;
        final long scheduleCalls;
        final long currentGenerationScheduleCalls;
        final long currentGenerationReanchors;
        final long reanchorsInitial;
        final long reanchorsMediaGeneration;
        final long reanchorsDecoderLifecycle;
        final long reanchorsFuture;
        final long reanchorsLate;
        final long reanchorsDiscontinuity;
        final long reanchorsOverflow;
        final long softClampsFuture;
        final long softClampsLate;
        final long targetBehindNow;
        final long targetZeroToFourMs;
        final long targetFourToEightMs;
        final long targetEightToTwelveMs;
        final long targetTwelveToTwentyMs;
        final long targetOverTwentyMs;
        final long cadenceDriftNegativeOverTwoMs;
        final long cadenceDriftNegativeAtMostTwoMs;
        final long cadenceDriftZero;
        final long cadenceDriftPositiveAtMostTwoMs;
        final long cadenceDriftPositiveOverTwoMs;
        final long cadenceDriftOverflow;
        final long currentConsecutiveReanchors;
        final long maximumConsecutiveReanchors;

        Snapshot(
                boolean anchored,
                long activeMediaGeneration,
                long activeDecoderLifecycleGeneration,
                long presentationLeadNanos,
                long maximumFutureQueueNanos,
                long lateThresholdNanos,
                int reanchorConfirmFrames,
                long scheduleCalls,
                long currentGenerationScheduleCalls,
                long currentGenerationReanchors,
                long reanchorsInitial,
                long reanchorsMediaGeneration,
                long reanchorsDecoderLifecycle,
                long reanchorsFuture,
                long reanchorsLate,
                long reanchorsDiscontinuity,
                long reanchorsOverflow,
                long softClampsFuture,
                long softClampsLate,
                long targetBehindNow,
                long targetZeroToFourMs,
                long targetFourToEightMs,
                long targetEightToTwelveMs,
                long targetTwelveToTwentyMs,
                long targetOverTwentyMs,
                long cadenceDriftNegativeOverTwoMs,
                long cadenceDriftNegativeAtMostTwoMs,
                long cadenceDriftZero,
                long cadenceDriftPositiveAtMostTwoMs,
                long cadenceDriftPositiveOverTwoMs,
                long cadenceDriftOverflow,
                long currentConsecutiveReanchors,
                long maximumConsecutiveReanchors
        ) {
            this.anchored = anchored;
            this.activeMediaGeneration = activeMediaGeneration;
            this.activeDecoderLifecycleGeneration = activeDecoderLifecycleGeneration;
            this.presentationLeadNanos = presentationLeadNanos;
            this.maximumFutureQueueNanos = maximumFutureQueueNanos;
            this.lateThresholdNanos = lateThresholdNanos;
            this.reanchorConfirmFrames = reanchorConfirmFrames;
            this.scheduleCalls = scheduleCalls;
            this.currentGenerationScheduleCalls = currentGenerationScheduleCalls;
            this.currentGenerationReanchors = currentGenerationReanchors;
            this.reanchorsInitial = reanchorsInitial;
            this.reanchorsMediaGeneration = reanchorsMediaGeneration;
            this.reanchorsDecoderLifecycle = reanchorsDecoderLifecycle;
            this.reanchorsFuture = reanchorsFuture;
            this.reanchorsLate = reanchorsLate;
            this.reanchorsDiscontinuity = reanchorsDiscontinuity;
            this.reanchorsOverflow = reanchorsOverflow;
            this.softClampsFuture = softClampsFuture;
            this.softClampsLate = softClampsLate;
            this.targetBehindNow = targetBehindNow;
            this.targetZeroToFourMs = targetZeroToFourMs;
            this.targetFourToEightMs = targetFourToEightMs;
            this.targetEightToTwelveMs = targetEightToTwelveMs;
            this.targetTwelveToTwentyMs = targetTwelveToTwentyMs;
            this.targetOverTwentyMs = targetOverTwentyMs;
            this.cadenceDriftNegativeOverTwoMs = cadenceDriftNegativeOverTwoMs;
            this.cadenceDriftNegativeAtMostTwoMs = cadenceDriftNegativeAtMostTwoMs;
            this.cadenceDriftZero = cadenceDriftZero;
            this.cadenceDriftPositiveAtMostTwoMs = cadenceDriftPositiveAtMostTwoMs;
            this.cadenceDriftPositiveOverTwoMs = cadenceDriftPositiveOverTwoMs;
            this.cadenceDriftOverflow = cadenceDriftOverflow;
            this.currentConsecutiveReanchors = currentConsecutiveReanchors;
            this.maximumConsecutiveReanchors = maximumConsecutiveReanchors;
        }
    }
}
