/*
 * Decides whether each decoder output candidate is committed at its planned time, committed
 * immediately, or held, and counts how each hold window ends for the current media generation.
 * evaluateCandidate opens a window when a candidate is already late, with a deadline of planned
 * time plus windowNanos. While the window is open, later late candidates replace the held
 * revision, until one is planned at or past the deadline. recordRelease and recordLifecycleFlush
 * close the window and add its hold duration to the totals. Every mutation passes beginMutation,
 * which rejects generations other than the one accepted by reset; snapshot copies the payload
 * under the sequence check.
 */
package com.ixvetia.receiver;

/**
 * Holds one decoder Surface output candidate for at most one coalesce window
 * per media generation and counts how each window ends.
 *
 * <p>Mutations publish holder state by incrementing a sequence to odd,
 * updating payload fields, and then publishing the next even value.
 * Snapshots read through a four-attempt seqlock. Callers still decide which
 * mutation thread is safe; this class only prevents torn snapshots.</p>
 */
final class DecoderSurfaceOutputCoalescer {
    /**
     * Action codes returned by evaluateCandidate.
     */
    static final int ACTION_HOLD = 0;
    static final int ACTION_COMMIT_PLANNED_TARGET = 1;
    static final int ACTION_COMMIT_AT_NOW = 2;
    static final long NO_GENERATION = -1L;
    static final long NO_CANDIDATE_REVISION = -1L;

    private static final int SNAPSHOT_ATTEMPTS = 4;

    private final long windowNanos;

    /**
     * Set only by reset. reset(long) never moves it backwards, but reset() returns it to
     * NO_GENERATION, and then beginMutation rejects every generation until the next reset(long).
     */
    private volatile long acceptedGeneration = NO_GENERATION;
    /**
     * Odd while a mutation is in progress and even otherwise; snapshot compares it before and
     * after copying.
     */
    private volatile long mutationSequence;

    /**
     * Generation that the payload fields below belong to. It lags acceptedGeneration until the new
     * generation's first mutation, so every reader compares both.
     */
    private long publishedGeneration = NO_GENERATION;
    private boolean active;
    private long heldCandidateRevision = NO_CANDIDATE_REVISION;
    private long windowStartedAtNanos;
    private long deadlineNanos;
    private long windows;
    private long releases;
    private long supersededAcrossDrain;
    private long deadlineReleases;
    private long lifecycleFlushes;
    private long holdTotalNanos;
    private long holdMaximumNanos;
    private long holdOverBudget;
    private long heldMaximum;

    DecoderSurfaceOutputCoalescer(long windowNanos) {
        // Zero is allowed and turns coalescing off (see enabled).
        if (windowNanos < 0) {
            throw new IllegalArgumentException(
                    "surface output coalesce window must be non-negative");
        }
        this.windowNanos = windowNanos;
    }

    boolean enabled() {
        return windowNanos > 0;
    }

    long windowNanos() {
        return windowNanos;
    }

    synchronized void reset(long generation) {
        if (generation < 0) {
            throw new IllegalArgumentException("media generation is invalid");
        }
        // Stale generations are ignored: with 5 accepted, reset(3) leaves 5.
        if (acceptedGeneration > generation) {
            return;
        }
        acceptedGeneration = generation;
    }

    synchronized void reset() {
        acceptedGeneration = NO_GENERATION;
    }

    boolean isHoldingCandidateRevision(long generation, long candidateRevision) {
        return generation >= 0
                && acceptedGeneration == generation
                && publishedGeneration == generation
                && active
                && candidateRevision != NO_CANDIDATE_REVISION
                && heldCandidateRevision == candidateRevision;
    }

    /**
     * The subtraction form keeps the comparison correct if nanosecond clock values wrap. With
     * deadline 1000 and now 1000 the difference is 0, so the deadline counts as reached.
     */
    boolean deadlineReached(long generation, long nowNanos) {
        return generation >= 0
                && acceptedGeneration == generation
                && publishedGeneration == generation
                && active
                && nowNanos - deadlineNanos >= 0;
    }

    /**
     * Returns the given ordinary wait, shortened to the time left until the
     * hold deadline while a window of the current generation is active.
     */
    long boundedWaitNanos(long generation, long nowNanos, long maximumWaitNanos) {
        if (maximumWaitNanos < 0) {
            throw new IllegalArgumentException("ordinary wait must be non-negative");
        }
        if (generation < 0
                || acceptedGeneration != generation
                || publishedGeneration != generation
                || !active) {
            return maximumWaitNanos;
        }
        // With deadline 5000, now 4200 and maximum 1000, this returns 800; with now 5100 it
        // returns 0.
        long remainingNanos = deadlineNanos - nowNanos;
        return remainingNanos <= 0L ? 0L : Math.min(maximumWaitNanos, remainingNanos);
    }

    synchronized int evaluateCandidate(
            long generation,
            long candidateRevision,
            long nowNanos,
            long plannedReleaseTimeNanos
    ) {
        if (candidateRevision == NO_CANDIDATE_REVISION) {
            throw new IllegalArgumentException("candidate revision is invalid");
        }
        // When disabled, or when beginMutation rejects the generation, the candidate commits at
        // its planned target and nothing is recorded.
        if (!enabled()) {
            return ACTION_COMMIT_PLANNED_TARGET;
        }
        if (!beginMutation(generation)) {
            return ACTION_COMMIT_PLANNED_TARGET;
        }
        int action;
        // Example with windowNanos 500 and a window opened for planned time 1000, so the deadline
        // is 1500. A candidate planned for 1600 gets ACTION_COMMIT_AT_NOW. One planned for 1200 at
        // now 1300 is late, so it is held and replaces the revision. One planned for 1400 at now
        // 1350 is not late and gets ACTION_COMMIT_PLANNED_TARGET, while the window stays active.
        if (active && plannedReleaseTimeNanos - deadlineNanos >= 0L) {
            action = ACTION_COMMIT_AT_NOW;
        } else if (nowNanos - plannedReleaseTimeNanos > 0L) {
            if (!active) {
                active = true;
                // The window starts at the planned release time, not at now, so the recorded hold
                // duration also includes the candidate's lateness.
                windowStartedAtNanos = plannedReleaseTimeNanos;
                deadlineNanos = plannedReleaseTimeNanos + windowNanos;
                windows = incrementSaturated(windows);
                // Only this branch writes heldMaximum, so it is at most 1.
                heldMaximum = Math.max(heldMaximum, 1L);
            }
            heldCandidateRevision = candidateRevision;
            action = ACTION_HOLD;
        } else {
            action = ACTION_COMMIT_PLANNED_TARGET;
        }
        endMutation();
        return action;
    }

    /**
     * Counts only while a window is active and leaves the window open. With no active window, the
     * sequence is still closed back to even.
     */
    synchronized void recordSupersededAcrossDrain(long generation) {
        if (!beginMutation(generation)) {
            return;
        }
        if (!active) {
            endMutation();
            return;
        }
        supersededAcrossDrain = incrementSaturated(supersededAcrossDrain);
        endMutation();
    }

    synchronized void recordRelease(long generation, long nowNanos, boolean deadlineRelease) {
        if (!beginMutation(generation)) {
            return;
        }
        if (!active) {
            endMutation();
            return;
        }
        releases = incrementSaturated(releases);
        if (deadlineRelease) {
            deadlineReleases = incrementSaturated(deadlineReleases);
        }
        // Runs before clearActiveWindow, because that zeroes windowStartedAtNanos, which the
        // duration is measured from.
        recordHoldDuration(nowNanos);
        clearActiveWindow();
        endMutation();
    }

    /**
     * Closes the window like recordRelease, but counts a lifecycle flush instead of a release.
     */
    synchronized void recordLifecycleFlush(long generation, long nowNanos) {
        if (!beginMutation(generation)) {
            return;
        }
        if (!active) {
            endMutation();
            return;
        }
        lifecycleFlushes = incrementSaturated(lifecycleFlushes);
        recordHoldDuration(nowNanos);
        clearActiveWindow();
        endMutation();
    }

    synchronized Snapshot snapshot(long generation, long publishedGeneration) {
        // The caller passes its own view of the published generation; if that differs from the
        // requested one, null is returned.
        if (generation < 0 || generation != publishedGeneration) {
            return null;
        }
        for (int attempt = 0; attempt < SNAPSHOT_ATTEMPTS; attempt++) {
            long accepted = acceptedGeneration;
            if (accepted != generation) {
                return null;
            }
            long sequence = mutationSequence;
            // An odd sequence means a mutation is running, so this attempt is skipped. After four
            // unstable attempts the method returns null.
            if ((sequence & 1L) != 0L) {
                continue;
            }
            Snapshot result;
            // A generation that is accepted but has had no mutation yet reports an empty snapshot
            // with zero counters.
            if (this.publishedGeneration == generation) {
                result = new Snapshot(
                        generation,
                        windowNanos,
                        active,
                        heldCandidateRevision,
                        windowStartedAtNanos,
                        deadlineNanos,
                        windows,
                        releases,
                        supersededAcrossDrain,
                        deadlineReleases,
                        lifecycleFlushes,
                        holdTotalNanos,
                        holdMaximumNanos,
                        holdOverBudget,
                        heldMaximum
                );
            } else {
                result = emptySnapshot(generation);
            }
            long sequenceAfter = mutationSequence;
            long acceptedAfter = acceptedGeneration;
            // The copy is used only if neither the sequence nor the accepted generation changed
            // while it was taken.
            if (sequence == sequenceAfter
                    && (sequenceAfter & 1L) == 0L
                    && accepted == acceptedAfter
                    && acceptedAfter == generation) {
                return result;
            }
        }
        return null;
    }

    private Snapshot emptySnapshot(long generation) {
        return new Snapshot(
                generation,
                windowNanos,
                false,
                NO_CANDIDATE_REVISION,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L
        );
    }

    private void recordHoldDuration(long nowNanos) {
        // A negative duration is clamped: started 2000 with now 1800 records 0.
        long duration = nowNanos - windowStartedAtNanos;
        if (duration < 0) {
            duration = 0;
        }
        holdTotalNanos = addSaturated(holdTotalNanos, duration);
        holdMaximumNanos = Math.max(holdMaximumNanos, duration);
        // With windowNanos 500, a window started at 1000 and closed at 1600 holds for 600, which
        // is more than 500 and counts as over budget.
        if (duration > windowNanos) {
            holdOverBudget = incrementSaturated(holdOverBudget);
        }
    }

    private void clearActiveWindow() {
        active = false;
        heldCandidateRevision = NO_CANDIDATE_REVISION;
        windowStartedAtNanos = 0L;
        deadlineNanos = 0L;
    }

    private boolean beginMutation(long generation) {
        if (!enabled() || generation < 0 || acceptedGeneration != generation) {
            return false;
        }
        // The sequence is made odd before acceptedGeneration is checked again. If the generation
        // changed in between, the second increment restores an even value and false is returned,
        // so callers must not call endMutation on a false result.
        mutationSequence++;
        if (acceptedGeneration != generation) {
            mutationSequence++;
            return false;
        }
        // The payload is reset lazily, on the first mutation after a newer generation is accepted.
        if (publishedGeneration != generation) {
            clearPublishedPayload(generation);
        }
        return true;
    }

    private void endMutation() {
        mutationSequence++;
    }

    private void clearPublishedPayload(long generation) {
        publishedGeneration = generation;
        clearActiveWindow();
        windows = 0L;
        releases = 0L;
        supersededAcrossDrain = 0L;
        deadlineReleases = 0L;
        lifecycleFlushes = 0L;
        holdTotalNanos = 0L;
        holdMaximumNanos = 0L;
        holdOverBudget = 0L;
        heldMaximum = 0L;
    }

    private static long addSaturated(long left, long right) {
        // Example: left Long.MAX_VALUE - 3 and right 10 returns Long.MAX_VALUE instead of wrapping
        // negative.
        if (right > 0 && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static long incrementSaturated(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    /**
     * Immutable copy of the payload that snapshot returns; fields keep the holder's names and
     * meanings.
     */
    static final class Snapshot {
        final long generation;
        final long windowNanos;
        final boolean active;
        final long heldCandidateRevision;
        final long windowStartedAtNanos;
        final long deadlineNanos;
        final long windows;
        final long releases;
        final long supersededAcrossDrain;
        final long deadlineReleases;
        final long lifecycleFlushes;
        final long holdTotalNanos;
        final long holdMaximumNanos;
        final long holdOverBudget;
        final long heldMaximum;

        private Snapshot(
                long generation,
                long windowNanos,
                boolean active,
                long heldCandidateRevision,
                long windowStartedAtNanos,
                long deadlineNanos,
                long windows,
                long releases,
                long supersededAcrossDrain,
                long deadlineReleases,
                long lifecycleFlushes,
                long holdTotalNanos,
                long holdMaximumNanos,
                long holdOverBudget,
                long heldMaximum
        ) {
            this.generation = generation;
            this.windowNanos = windowNanos;
            this.active = active;
            this.heldCandidateRevision = heldCandidateRevision;
            this.windowStartedAtNanos = windowStartedAtNanos;
            this.deadlineNanos = deadlineNanos;
            this.windows = windows;
            this.releases = releases;
            this.supersededAcrossDrain = supersededAcrossDrain;
            this.deadlineReleases = deadlineReleases;
            this.lifecycleFlushes = lifecycleFlushes;
            this.holdTotalNanos = holdTotalNanos;
            this.holdMaximumNanos = holdMaximumNanos;
            this.holdOverBudget = holdOverBudget;
            this.heldMaximum = heldMaximum;
        }
    }
}
