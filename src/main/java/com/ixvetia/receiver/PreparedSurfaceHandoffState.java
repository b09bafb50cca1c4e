/*
 * Tracks at most one in-flight handoff of a display surface from a source receiver to a target
 * receiver; every entry point is synchronized on this object. begin validates and stores a Token,
 * replacing any live one, bindTarget attaches the target receiver once, presentationDecision tells
 * the render path whether to keep showing the source frame, and onFirstSurfaceSubmission promotes
 * the token when the bound target submits its first surface. markFinalReadyCommitted and promotion
 * may arrive in either order, and the handoff ends when both have happened. bindTarget,
 * presentationDecision, onFirstSurfaceSubmission and markFinalReadyCommitted first check the
 * phase's active deadline and end the handoff as DEADLINE_EXPIRED once it has passed. Ending
 * copies token fields into the last* fields so diagnosticLine can still report the finished
 * handoff, and revision is incremented on every state change.
 */
package com.ixvetia.receiver;

final class PreparedSurfaceHandoffState {
    /**
     * Returned by presentationDecision; RETAIN_SOURCE_FRAME is returned only while the token is
     * unpromoted and its source frame was declared retainable.
     */
    enum PresentationDecision {
        USE_CURRENT_RECEIVER,
        RETAIN_SOURCE_FRAME
    }

    /**
     * NO_ACTIVE_HANDOFF also covers a token that just expired; PROMOTED is returned again to the
     * bound target on repeat calls after promotion.
     */
    enum FirstSubmissionResult {
        NO_ACTIVE_HANDOFF,
        WRONG_BINDING,
        PROMOTED
    }

    /**
     * Stored in lastEndReason; NONE there means the latest begin has not ended yet or nothing ever
     * began, since normalizedReason turns a NONE or null end request into REVOKED.
     */
    enum EndReason {
        NONE,
        REQUEST_REPLACED,
        PREPARE_FAILED,
        STATUS_FAILED,
        REVOKED,
        FATAL,
        SURFACE_DESTROYED,
        CONTROL_EPOCH_REPLACED,
        ACTIVITY_STOPPED,
        RECEIVER_STOPPED,
        DEADLINE_EXPIRED,
        BINDING_CHANGED,
        FINAL_READY_COMMITTED
    }

    /**
     * Sentinel shared by generation and timestamp fields that are not yet known; the validating
     * paths reject negative inputs, so it cannot collide with an accepted value.
     */
    private static final long UNKNOWN_GENERATION = -1L;

    /**
     * A token starts in RETAINING_OLD_PRESENTATION and moves to PROMOTED_AWAITING_FINAL only in
     * onFirstSurfaceSubmission; nothing moves it back.
     */
    private enum Phase {
        RETAINING_OLD_PRESENTATION,
        PROMOTED_AWAITING_FINAL
    }

    /**
     * One transition: final fields fix its identity at begin, and the mutable fields below record
     * the target binding and progress. Object identities are compared with ==, strings with
     * equals.
     */
    private static final class Token {
        final Object switchIdentity;
        final String host;
        final long controlEpoch;
        final long visibleSessionGeneration;
        final Object surfaceIdentity;
        final Object sourceReceiverIdentity;
        final Object sourceThreadIdentity;
        final long sourceReceiverGeneration;
        final long sourceMediaGeneration;
        final String requestId;
        final String transitionId;
        final String serverInstanceId;
        final Object remoteAddress;
        final String fromSessionId;
        final long fromGeneration;
        final boolean sourceFrameRetainable;

        // Presentation and response deadlines are tracked separately; the
        // phase decides which one is active.
        final long startedAtNanos;
        final long presentationDeadlineNanos;
        final long responseDeadlineNanos;

        /**
         * targetReceiverIdentity stays null until bindTarget succeeds, and a later bindTarget
         * cannot change it; targetReceiverGeneration stays 0 until then.
         */
        Phase phase = Phase.RETAINING_OLD_PRESENTATION;
        Object targetReceiverIdentity;
        Object targetThreadIdentity;
        long targetReceiverGeneration;
        long targetMediaGeneration = UNKNOWN_GENERATION;
        long targetBoundAtNanos = UNKNOWN_GENERATION;
        long firstSurfaceAtNanos = UNKNOWN_GENERATION;
        /**
         * Can be set before promotion; onFirstSurfaceSubmission then ends the handoff right after
         * promoting.
         */
        boolean finalReadyCommitted;

        Token(
                Object switchIdentity,
                String host,
                long controlEpoch,
                long visibleSessionGeneration,
                Object surfaceIdentity,
                Object sourceReceiverIdentity,
                Object sourceThreadIdentity,
                long sourceReceiverGeneration,
                long sourceMediaGeneration,
                String requestId,
                String transitionId,
                String serverInstanceId,
                Object remoteAddress,
                String fromSessionId,
                long fromGeneration,
                boolean sourceFrameRetainable,
                long startedAtNanos,
                long presentationDeadlineNanos,
                long responseDeadlineNanos) {
            this.switchIdentity = switchIdentity;
            this.host = host;
            this.controlEpoch = controlEpoch;
            this.visibleSessionGeneration = visibleSessionGeneration;
            this.surfaceIdentity = surfaceIdentity;
            this.sourceReceiverIdentity = sourceReceiverIdentity;
            this.sourceThreadIdentity = sourceThreadIdentity;
            this.sourceReceiverGeneration = sourceReceiverGeneration;
            this.sourceMediaGeneration = sourceMediaGeneration;
            this.requestId = requestId;
            this.transitionId = transitionId;
            this.serverInstanceId = serverInstanceId;
            this.remoteAddress = remoteAddress;
            this.fromSessionId = fromSessionId;
            this.fromGeneration = fromGeneration;
            this.sourceFrameRetainable = sourceFrameRetainable;
            this.startedAtNanos = startedAtNanos;
            this.presentationDeadlineNanos = presentationDeadlineNanos;
            this.responseDeadlineNanos = responseDeadlineNanos;
        }

        /**
         * Because begin requires presentationDeadline <= responseDeadline, promotion can only
         * extend the window. With start 1000, presentation 5000 and response 9000, a call at 6000
         * expires an unpromoted token but passes a promoted one.
         */
        long activeDeadlineNanos() {
            return phase == Phase.PROMOTED_AWAITING_FINAL
                    ? responseDeadlineNanos
                    : presentationDeadlineNanos;
        }

        String activeDeadlineKind() {
            return phase == Phase.PROMOTED_AWAITING_FINAL ? "response" : "presentation";
        }

        /**
         * Receivers and sourceFrameRetainable take no part in this check; fromSessionId is checked
         * separately by markFinalReadyCommitted. The token's strings are non-empty because begin
         * rejected them otherwise, so the equals calls here are made on non-null receivers.
         */
        boolean matchesTransition(
                Object switchIdentity,
                String host,
                long controlEpoch,
                long visibleSessionGeneration,
                Object surfaceIdentity,
                String requestId,
                String transitionId,
                String serverInstanceId,
                Object remoteAddress) {
            return this.switchIdentity == switchIdentity
                    && this.host.equals(host)
                    && this.controlEpoch == controlEpoch
                    && this.visibleSessionGeneration == visibleSessionGeneration
                    && this.surfaceIdentity == surfaceIdentity
                    && this.requestId.equals(requestId)
                    && this.transitionId.equals(transitionId)
                    && this.serverInstanceId.equals(serverInstanceId)
                    && this.remoteAddress.equals(remoteAddress);
        }
    }

    /**
     * The single live handoff, or null; revision counts every change to this object so callers can
     * detect any change.
     */
    private Token active;
    private long revision;

    /**
     * Snapshot of the most recent handoff for diagnosticLine while inactive; begin seeds it and
     * endLocked overwrites it from the token.
     */
    private EndReason lastEndReason = EndReason.NONE;
    private Phase lastPhase;
    private String lastRequestId = "";
    private String lastTransitionId = "";
    private long lastReceiverGeneration;
    private long lastFirstSurfaceAtNanos = UNKNOWN_GENERATION;
    private long lastStartedAtNanos = UNKNOWN_GENERATION;
    private long lastEndedAtNanos = UNKNOWN_GENERATION;
    private long lastPresentationDeadlineNanos = UNKNOWN_GENERATION;
    private long lastResponseDeadlineNanos = UNKNOWN_GENERATION;

    synchronized boolean begin(
            Object switchIdentity,
            String host,
            long controlEpoch,
            long visibleSessionGeneration,
            Object surfaceIdentity,
            Object sourceReceiverIdentity,
            Object sourceThreadIdentity,
            long sourceReceiverGeneration,
            long sourceMediaGeneration,
            String requestId,
            String transitionId,
            String serverInstanceId,
            Object remoteAddress,
            String fromSessionId,
            long fromGeneration,
            boolean sourceFrameRetainable,
            long startedAtNanos,
            long presentationDeadlineNanos,
            long responseDeadlineNanos) {
        // A rejected request returns false and leaves any existing token untouched. Both deadlines
        // must fall after the start, the presentation deadline must not be later than the response
        // deadline, and controlEpoch is not checked. The source receiver fields are required only
        // when the source frame is retainable; there sourceMediaGeneration may be 0, but
        // sourceReceiverGeneration must be positive.
        if (switchIdentity == null
                || !hasText(host)
                || visibleSessionGeneration <= 0L
                || surfaceIdentity == null
                || !hasText(requestId)
                || !hasText(transitionId)
                || !hasText(serverInstanceId)
                || remoteAddress == null
                || !hasText(fromSessionId)
                || fromGeneration <= 0L
                || startedAtNanos <= 0L
                || presentationDeadlineNanos <= startedAtNanos
                || responseDeadlineNanos <= startedAtNanos
                || presentationDeadlineNanos > responseDeadlineNanos
                || (sourceFrameRetainable
                && (sourceReceiverIdentity == null
                || sourceThreadIdentity == null
                || sourceReceiverGeneration <= 0L
                || sourceMediaGeneration < 0L))) {
            return false;
        }
        // The old token is ended first so that its snapshot and REQUEST_REPLACED are recorded; the
        // lines after the new token overwrite those last* fields for the new handoff.
        if (active != null) {
            endLocked(EndReason.REQUEST_REPLACED);
        }
        active = new Token(
                switchIdentity,
                host,
                controlEpoch,
                visibleSessionGeneration,
                surfaceIdentity,
                sourceReceiverIdentity,
                sourceThreadIdentity,
                sourceReceiverGeneration,
                sourceMediaGeneration,
                requestId,
                transitionId,
                serverInstanceId,
                remoteAddress,
                fromSessionId,
                fromGeneration,
                sourceFrameRetainable,
                startedAtNanos,
                presentationDeadlineNanos,
                responseDeadlineNanos);
        revision++;
        lastEndReason = EndReason.NONE;
        lastRequestId = requestId;
        lastTransitionId = transitionId;
        // 0 until bindTarget records the target's generation.
        lastReceiverGeneration = 0L;
        lastFirstSurfaceAtNanos = UNKNOWN_GENERATION;
        lastStartedAtNanos = startedAtNanos;
        lastEndedAtNanos = UNKNOWN_GENERATION;
        lastPresentationDeadlineNanos = presentationDeadlineNanos;
        lastResponseDeadlineNanos = responseDeadlineNanos;
        lastPhase = Phase.RETAINING_OLD_PRESENTATION;
        return true;
    }

    synchronized boolean bindTarget(
            Object switchIdentity,
            String host,
            long controlEpoch,
            long visibleSessionGeneration,
            Object surfaceIdentity,
            String requestId,
            String transitionId,
            String serverInstanceId,
            Object remoteAddress,
            Object targetReceiverIdentity,
            Object targetThreadIdentity,
            long targetReceiverGeneration,
            long targetBoundAtNanos) {
        // The bind time doubles as the clock for the deadline check, so a late bind ends the
        // handoff and returns false.
        Token token = activeTokenBeforeDeadline(targetBoundAtNanos);
        if (token == null
                || !token.matchesTransition(
                switchIdentity,
                host,
                controlEpoch,
                visibleSessionGeneration,
                surfaceIdentity,
                requestId,
                transitionId,
                serverInstanceId,
                remoteAddress)
                || targetReceiverIdentity == null
                || targetThreadIdentity == null
                || targetReceiverGeneration <= 0L) {
            return false;
        }
        // Binding happens once: repeating the same target returns true with no change, and a
        // different target returns false while the first binding stays.
        if (token.targetReceiverIdentity != null) {
            return token.targetReceiverIdentity == targetReceiverIdentity
                    && token.targetThreadIdentity == targetThreadIdentity
                    && token.targetReceiverGeneration == targetReceiverGeneration;
        }
        token.targetReceiverIdentity = targetReceiverIdentity;
        token.targetThreadIdentity = targetThreadIdentity;
        token.targetReceiverGeneration = targetReceiverGeneration;
        token.targetBoundAtNanos = targetBoundAtNanos;
        lastReceiverGeneration = targetReceiverGeneration;
        revision++;
        return true;
    }

    /**
     * Unlike the other checks, any mismatch here ends the handoff with BINDING_CHANGED before
     * returning USE_CURRENT_RECEIVER, so later calls see no active token.
     */
    synchronized PresentationDecision presentationDecision(
            Object surfaceIdentity,
            Object receiverIdentity,
            Object threadIdentity,
            long receiverGeneration,
            long controlEpoch,
            long visibleSessionGeneration,
            long nowNanos) {
        Token token = activeTokenBeforeDeadline(nowNanos);
        if (token == null) {
            return PresentationDecision.USE_CURRENT_RECEIVER;
        }
        if (token.surfaceIdentity != surfaceIdentity
                || token.controlEpoch != controlEpoch
                || token.visibleSessionGeneration != visibleSessionGeneration) {
            endLocked(EndReason.BINDING_CHANGED);
            return PresentationDecision.USE_CURRENT_RECEIVER;
        }
        // Before a target is bound, the caller may be the recorded source receiver or no receiver
        // at all, which is passed as null, null and 0; any other receiver ends the handoff.
        if (token.targetReceiverIdentity == null) {
            boolean source = token.sourceReceiverIdentity == receiverIdentity
                    && token.sourceThreadIdentity == threadIdentity
                    && token.sourceReceiverGeneration == receiverGeneration;
            boolean nullSource = receiverIdentity == null
                    && threadIdentity == null
                    && receiverGeneration == 0L;
            if (!source && !nullSource) {
                endLocked(EndReason.BINDING_CHANGED);
                return PresentationDecision.USE_CURRENT_RECEIVER;
            }
        } else if (token.targetReceiverIdentity != receiverIdentity
                || token.targetThreadIdentity != threadIdentity
                || token.targetReceiverGeneration != receiverGeneration) {
            endLocked(EndReason.BINDING_CHANGED);
            return PresentationDecision.USE_CURRENT_RECEIVER;
        }
        // With sourceFrameRetainable false the token stays live, but the answer is still
        // USE_CURRENT_RECEIVER.
        return token.phase != Phase.PROMOTED_AWAITING_FINAL && token.sourceFrameRetainable
                ? PresentationDecision.RETAIN_SOURCE_FRAME
                : PresentationDecision.USE_CURRENT_RECEIVER;
    }

    synchronized FirstSubmissionResult onFirstSurfaceSubmission(
            Object receiverIdentity,
            Object threadIdentity,
            long receiverGeneration,
            long targetMediaGeneration,
            Object surfaceIdentity,
            long controlEpoch,
            long visibleSessionGeneration,
            long firstSurfaceAtNanos) {
        Token token = activeTokenBeforeDeadline(firstSurfaceAtNanos);
        if (token == null) {
            return FirstSubmissionResult.NO_ACTIVE_HANDOFF;
        }
        // After promotion the call is idempotent: it changes nothing, and surface, epoch and
        // session generation are not rechecked. A mismatch returns WRONG_BINDING without ending
        // the handoff.
        if (token.phase == Phase.PROMOTED_AWAITING_FINAL) {
            return token.targetReceiverIdentity == receiverIdentity
                    && token.targetThreadIdentity == threadIdentity
                    && token.targetReceiverGeneration == receiverGeneration
                    ? FirstSubmissionResult.PROMOTED
                    : FirstSubmissionResult.WRONG_BINDING;
        }
        // Promotion needs a bound target matching exactly and a non-negative media generation, so
        // the -1 sentinel is never stored as targetMediaGeneration.
        if (token.targetReceiverIdentity == null
                || token.targetReceiverIdentity != receiverIdentity
                || token.targetThreadIdentity != threadIdentity
                || token.targetReceiverGeneration != receiverGeneration
                || token.surfaceIdentity != surfaceIdentity
                || token.controlEpoch != controlEpoch
                || token.visibleSessionGeneration != visibleSessionGeneration
                || targetMediaGeneration < 0L) {
            return FirstSubmissionResult.WRONG_BINDING;
        }

        // From here activeDeadlineNanos switches to the response deadline.
        token.phase = Phase.PROMOTED_AWAITING_FINAL;
        token.targetMediaGeneration = targetMediaGeneration;
        token.firstSurfaceAtNanos = firstSurfaceAtNanos;
        lastFirstSurfaceAtNanos = firstSurfaceAtNanos;
        revision++;
        // The final-ready signal arrived before promotion, so the handoff completes now and its
        // end time is the first-surface time.
        if (token.finalReadyCommitted) {
            endLocked(EndReason.FINAL_READY_COMMITTED, firstSurfaceAtNanos);
        }
        return FirstSubmissionResult.PROMOTED;
    }

    synchronized boolean markFinalReadyCommitted(
            Object switchIdentity,
            String host,
            long controlEpoch,
            long visibleSessionGeneration,
            Object surfaceIdentity,
            String requestId,
            String transitionId,
            String serverInstanceId,
            Object remoteAddress,
            String fromSessionId,
            long fromGeneration,
            Object receiverIdentity,
            Object threadIdentity,
            long receiverGeneration,
            long nowNanos) {
        Token token = activeTokenBeforeDeadline(nowNanos);
        // fromSessionId must be non-empty and must differ from the session the token switched
        // from. The receiver triple must equal the token's current target fields.
        if (token == null
                || !token.matchesTransition(
                switchIdentity,
                host,
                controlEpoch,
                visibleSessionGeneration,
                surfaceIdentity,
                requestId,
                transitionId,
                serverInstanceId,
                remoteAddress)
                || !hasText(fromSessionId)
                || token.fromSessionId.equals(fromSessionId)
                || fromGeneration <= 0L
                || token.targetReceiverIdentity != receiverIdentity
                || token.targetThreadIdentity != threadIdentity
                || token.targetReceiverGeneration != receiverGeneration) {
            return false;
        }
        token.finalReadyCommitted = true;
        revision++;
        // If the token is not yet promoted it stays live with the flag set, and
        // onFirstSurfaceSubmission ends it later.
        if (token.phase == Phase.PROMOTED_AWAITING_FINAL) {
            endLocked(EndReason.FINAL_READY_COMMITTED, nowNanos);
        }
        return true;
    }

    /**
     * Ends only if switchIdentity is the same object as the live token's, so a caller holding an
     * identity from a replaced handoff cannot end the newer one.
     */
    synchronized boolean endExact(Object switchIdentity, EndReason reason) {
        if (active == null || active.switchIdentity != switchIdentity) {
            return false;
        }
        endLocked(normalizedReason(reason));
        return true;
    }

    /**
     * Ends whatever handoff is live, regardless of identity.
     */
    synchronized boolean endCurrent(EndReason reason) {
        if (active == null) {
            return false;
        }
        endLocked(normalizedReason(reason));
        return true;
    }

    synchronized boolean isActive() {
        return active != null;
    }

    synchronized boolean isPromoted() {
        return active != null && active.phase == Phase.PROMOTED_AWAITING_FINAL;
    }

    synchronized EndReason lastEndReason() {
        return lastEndReason;
    }

    synchronized long revision() {
        return revision;
    }

    /**
     * Reports the last* snapshot when inactive and the live token otherwise. No deadline check
     * runs here, so an expired token is still reported as live until some other call ends it.
     */
    synchronized String diagnosticLine(long nowNanos) {
        if (active == null) {
            return "preparedHandoff=INACTIVE"
                    + " preparedHandoffPhase="
                    + (lastPhase == null ? "INACTIVE" : lastPhase.name())
                    + " preparedHandoffReason="
                    + wireReason(lastEndReason)
                    + " preparedHandoffRevision="
                    + revision
                    + " preparedHandoffRequest="
                    + emptyAsDash(lastRequestId)
                    + " preparedHandoffTransition="
                    + emptyAsDash(lastTransitionId)
                    + " preparedHandoffReceiverGen="
                    + lastReceiverGeneration
                    + " preparedHandoffFirstSurfaceNs="
                    + lastFirstSurfaceAtNanos
                    + " preparedHandoffElapsedMs="
                    + elapsedMillis(lastStartedAtNanos, lastEndedAtNanos)
                    + " preparedHandoffPresentationDeadlineNs="
                    + lastPresentationDeadlineNanos
                    + " preparedHandoffResponseDeadlineNs="
                    + lastResponseDeadlineNanos;
        }
        long remainingNanos = active.activeDeadlineNanos() - nowNanos;
        // Clamped for display: with a deadline of 5_000_000_000 and now at 5_200_000_000,
        // remaining is -200 ms and is shown as 0.
        long displayedRemainingNanos = remainingNanos < 0L ? 0L : remainingNanos;
        return "preparedHandoff="
                + active.phase.name()
                + " preparedHandoffPhase="
                + active.phase.name()
                + " preparedHandoffReason="
                + activeReason(active)
                + " preparedHandoffRevision="
                + revision
                + " preparedHandoffRequest="
                + active.requestId
                + " preparedHandoffTransition="
                + active.transitionId
                + " preparedHandoffReceiverGen="
                + active.targetReceiverGeneration
                + " preparedHandoffRetainSource="
                + active.sourceFrameRetainable
                + " preparedHandoffFinalReady="
                + active.finalReadyCommitted
                + " preparedHandoffDeadlineKind="
                + active.activeDeadlineKind()
                + " preparedHandoffRemainingMs="
                + (displayedRemainingNanos / 1_000_000L)
                + " preparedHandoffElapsedMs="
                + elapsedMillis(active.startedAtNanos, nowNanos)
                + " preparedHandoffFirstSurfaceNs="
                + active.firstSurfaceAtNanos
                + " preparedHandoffPresentationDeadlineNs="
                + active.presentationDeadlineNanos
                + " preparedHandoffResponseDeadlineNs="
                + active.responseDeadlineNanos;
    }

    /**
     * Human-readable state for the live token; the promoted phase takes precedence over
     * retainability.
     */
    private static String activeReason(Token token) {
        if (token.phase == Phase.PROMOTED_AWAITING_FINAL) {
            return "awaiting-authoritative-final-ready";
        }
        return token.sourceFrameRetainable
                ? "retaining-old-presentation"
                : "source-frame-not-fresh";
    }

    /**
     * Ends the handoff as a side effect when the time is non-positive or has reached the deadline;
     * the deadline itself counts as expired, so now == deadline returns null.
     */
    private Token activeTokenBeforeDeadline(long nowNanos) {
        if (active == null) {
            return null;
        }
        if (nowNanos <= 0L || nowNanos >= active.activeDeadlineNanos()) {
            endLocked(EndReason.DEADLINE_EXPIRED, nowNanos);
            return null;
        }
        return active;
    }

    /**
     * Used when the caller has no timestamp, so the end time comes from System.nanoTime.
     */
    private void endLocked(EndReason reason) {
        endLocked(reason, System.nanoTime());
    }

    /**
     * The snapshot is taken only when a token exists, but the reason, end time and revision bump
     * are recorded either way.
     */
    private void endLocked(EndReason reason, long endedAtNanos) {
        if (active != null) {
            lastRequestId = active.requestId;
            lastTransitionId = active.transitionId;
            lastReceiverGeneration = active.targetReceiverGeneration;
            lastFirstSurfaceAtNanos = active.firstSurfaceAtNanos;
            lastStartedAtNanos = active.startedAtNanos;
            lastPresentationDeadlineNanos = active.presentationDeadlineNanos;
            lastResponseDeadlineNanos = active.responseDeadlineNanos;
            lastPhase = active.phase;
        }
        active = null;
        lastEndedAtNanos = endedAtNanos;
        lastEndReason = normalizedReason(reason);
        revision++;
    }

    /**
     * Returns -1 when the start is unknown or the end precedes it, which includes an end still at
     * the -1 sentinel. Start 2_000_000 and end 7_500_000 give 5, because the division truncates.
     */
    private static long elapsedMillis(long startedAtNanos, long endedAtNanos) {
        if (startedAtNanos <= 0L || endedAtNanos < startedAtNanos) {
            return -1L;
        }
        return (endedAtNanos - startedAtNanos) / 1_000_000L;
    }

    /**
     * Keeps NONE reserved for "not ended", so an explicit end always records a real reason.
     */
    private static EndReason normalizedReason(EndReason reason) {
        return reason == null || reason == EndReason.NONE ? EndReason.REVOKED : reason;
    }

    /**
     * FINAL_READY_COMMITTED becomes "final-ready-committed"; Locale.ROOT keeps the lowercasing
     * independent of the device locale.
     */
    private static String wireReason(EndReason reason) {
        if (reason == null) {
            return "none";
        }
        return reason.name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
    }

    /**
     * Null or empty becomes "--", which keeps the space-separated key=value line parseable.
     */
    private static String emptyAsDash(String value) {
        return hasText(value) ? value : "--";
    }

    private static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }
}
