/*
 * Holds one video route handoff as a state machine guarded by the instance lock: offer opens it
 * with a source generation and a normalized host and codec, assignTo binds a newer target
 * generation, and consume accepts that target when the reported host and codec match. A first
 * consumed target becomes the new source and leaves the transaction carryover-ready, so a second,
 * carryover target can be assigned, and consuming that one clears everything. targetFailed,
 * expireAssignment and the cancel methods undo an assignment or the whole transaction, and a
 * transaction counts as active while both host and codec are set.
 */
package com.ixvetia.receiver;

/** Tracks one handoff of video from a source generation to a target generation. */
final class VideoRouteHandoffState {

    static final long ASSIGNMENT_TIMEOUT_MS = 3_000L;

    private long sourceGeneration = -1L;
    private long targetGeneration = -1L;
    private long assignedAtMs = -1L;
    private String expectedHost;
    private String expectedCodec;
    private boolean carryoverReady;
    private boolean targetCarryover;
    private boolean expiryPending;

    /**
     * Starts a handoff from the given source generation. A carryover-ready
     * transaction without a target that has the same source is replaced;
     * any other active transaction blocks the offer.
     */
    synchronized boolean offer(long sourceGeneration, String expectedHost, String expectedCodec) {
        String host = normalizeHost(expectedHost);
        String codec = normalizeCodec(expectedCodec);
        // Replacement is allowed only in the carryover-ready stage with no target and the same
        // source: after consume(6, ...) moved the source to 6, offer(6, ...) succeeds while
        // offer(7, ...) is refused.
        boolean replaceDescendantTransaction = hasActive()
                && carryoverReady
                && targetGeneration < 0L
                && this.sourceGeneration == sourceGeneration;
        // Refuses when a non-replaceable transaction is active, when the source is zero or less,
        // when the host is blank, or when the codec is neither h264 nor hevc after trimming and
        // case folding.
        if (hasActive() && !replaceDescendantTransaction
                || sourceGeneration <= 0L
                || host == null
                || codec == null) {
            return false;
        }
        if (replaceDescendantTransaction) {
            clear();
        }
        this.sourceGeneration = sourceGeneration;
        this.expectedHost = host;
        this.expectedCodec = codec;
        this.targetGeneration = -1L;
        this.assignedAtMs = -1L;
        this.carryoverReady = false;
        this.targetCarryover = false;
        this.expiryPending = false;
        return true;
    }

    synchronized Assignment assignTo(long targetGeneration, long assignedAtMs) {
        return assignTo(targetGeneration, assignedAtMs, null);
    }

    synchronized Assignment assignTo(
            long targetGeneration,
            long assignedAtMs,
            String actualTargetCodec) {
        // The target must be newer than the source: with source 5, target 5 returns null and
        // target 6 is accepted.
        if (!hasActive()
                || targetGeneration <= sourceGeneration
                || assignedAtMs < 0L) {
            return null;
        }
        // Repeating the assignment of the same target returns the existing assignment and keeps
        // its original time; a different target while one is bound gets null.
        if (this.targetGeneration > 0L) {
            return this.targetGeneration == targetGeneration ? currentAssignment() : null;
        }
        String codec = normalizeCodec(actualTargetCodec);
        // Only the carryover stage lets the reported codec override the expected one; a null or
        // unknown codec keeps the old value.
        boolean carryover = carryoverReady;
        if (carryover && codec != null) {
            // A carryover target is expected to use the codec it actually reports.
            expectedCodec = codec;
        }
        this.targetGeneration = targetGeneration;
        this.assignedAtMs = assignedAtMs;
        this.targetCarryover = carryover;
        this.expiryPending = false;
        return currentAssignment();
    }

    synchronized boolean consume(
            long targetGeneration,
            String host,
            String codec) {
        if (!hasActive()
                || this.targetGeneration != targetGeneration
                || !expectedHost.equals(normalizeHost(host))
                || !expectedCodec.equals(normalizeCodec(codec))) {
            return false;
        }
        // A carryover target ends the handoff. A first target instead becomes the source, so a
        // later target can continue from it, and cancelUnclaimed then leaves it alone.
        if (targetCarryover) {
            clear();
        } else {
            sourceGeneration = targetGeneration;
            this.targetGeneration = -1L;
            assignedAtMs = -1L;
            carryoverReady = true;
            targetCarryover = false;
            expiryPending = false;
        }
        return true;
    }

    synchronized boolean targetFailed(long targetGeneration) {
        if (!hasActive() || this.targetGeneration != targetGeneration) {
            return false;
        }
        // After a reported timeout, a failure ends the transaction; otherwise only the target is
        // dropped, so assignTo can bind a new target for the same source.
        if (expiryPending) {
            clear();
        } else {
            this.targetGeneration = -1L;
            assignedAtMs = -1L;
            targetCarryover = false;
        }
        return true;
    }

    /** Marks a timed-out assignment as pending expiry; reports it only once. */
    synchronized boolean expireAssignment(long targetGeneration, long nowMs) {
        // With assignedAtMs 1000, nowMs 3999 gives 2999 ms and returns false, while 4000 reaches
        // the 3000 ms timeout; a clock earlier than the assignment is ignored.
        if (!hasActive()
                || this.targetGeneration != targetGeneration
                || assignedAtMs < 0L
                || nowMs < assignedAtMs
                || nowMs - assignedAtMs < ASSIGNMENT_TIMEOUT_MS) {
            return false;
        }
        // Later calls return false until assignTo binds a target again and resets the flag.
        if (expiryPending) {
            return false;
        }
        expiryPending = true;
        return true;
    }

    synchronized void cancel() {
        clear();
    }

    /** Clears the transaction unless a consumed target has made it carryover-ready. */
    synchronized void cancelUnclaimed() {
        if (hasActive() && !carryoverReady) {
            clear();
        }
    }

    synchronized boolean hasActive() {
        return expectedHost != null && expectedCodec != null;
    }

    private Assignment currentAssignment() {
        return new Assignment(targetGeneration, expectedHost, expectedCodec);
    }

    private void clear() {
        sourceGeneration = -1L;
        targetGeneration = -1L;
        assignedAtMs = -1L;
        expectedHost = null;
        expectedCodec = null;
        carryoverReady = false;
        targetCarryover = false;
        expiryPending = false;
    }

    private static String normalizeHost(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    private static String normalizeCodec(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        // Codec names match regardless of case and are stored in lower case, so the equals checks
        // in consume compare canonical values.
        if ("h264".equalsIgnoreCase(normalized)) {
            return "h264";
        }
        if ("hevc".equalsIgnoreCase(normalized)) {
            return "hevc";
        }
        return null;
    }

    static final class Assignment {

        final long targetGeneration;
        final String expectedHost;
        final String expectedCodec;

        private Assignment(long targetGeneration, String expectedHost, String expectedCodec) {
            this.targetGeneration = targetGeneration;
            this.expectedHost = expectedHost;
            this.expectedCodec = expectedCodec;
        }
    }
}
