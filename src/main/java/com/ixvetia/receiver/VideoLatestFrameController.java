package com.ixvetia.receiver;

/**
 * RTP admission and recovery policy for a bounded latest-frame H.264 playout queue.
 *
 * <p>The controller never touches media buffers. The receiver asks for an admission decision
 * before enqueueing, performs the actual queue operation, and then reports the outcome. Stale
 * non-reference pictures are dropped at admission; missing or damaged references put the
 * controller into a recovery wait that only a reliable recovery point newer than the recorded
 * barrier can end.
 */
final class VideoLatestFrameController {
    enum AdmissionAction {
        /** Enqueue the incoming access unit normally. */
        ENQUEUE,
        /** Enqueue the incoming access unit as the recovery point that may end the wait. */
        ENQUEUE_RECOVERY_PRIORITY,
        /** Reject the incoming access unit. */
        DROP_INCOMING
    }

    // Recovery episode causes as reported in the diagnostics.
    private static final int CAUSE_NONE = 0;
    /**
     * normalizeRecoveryCause accepts only the range from CAUSE_GENERATION_RESET to
     * CAUSE_DECODER_DROP. A new cause must stay inside that range, or the bounds there must move.
     */
    private static final int CAUSE_GENERATION_RESET = 1;
    private static final int CAUSE_MALFORMED_ACCESS_UNIT = 2;
    private static final int CAUSE_DAMAGED_ACCESS_UNIT = 3;
    private static final int CAUSE_STALE_REFERENCE = 4;
    private static final int CAUSE_QUEUE_CAPACITY_FULL = 5;
    private static final int CAUSE_DECODER_DROP = 6;

    private final VideoBacklogEstimator backlogEstimator;

    /**
     * Changed only by reset. selectPendingRecoverySuffixAfterDrop checks callers against it.
     */
    private long mediaSessionGeneration;
    private long queueReplacements;
    private long recoveryWaitEntries;
    private long recoveryWaitDrops;
    private long catchUpDrops;
    private long staleDrops;
    private long recoveries;
    private int queuePeak;

    private boolean waitingForRecovery;
    private boolean recoveryBarrierKnown;
    private long recoveryAfterTimestamp;

    private long admissionOffers;
    private long admissionAccepted;
    private long admissionRejected;
    private long admissionPhysicalFull;
    private long admissionMalformedRejects;
    private long admissionWaitIneligibleRecoveryRejects;
    private long admissionWaitNonRecoveryRejects;
    private long admissionStaleReferenceRejects;
    private long admissionStaleNonReferenceRejects;
    private long admissionQueuedReferenceIncomingReferenceRejects;
    private long admissionQueuedReferenceIncomingNonReferenceRejects;

    private int currentRecoveryEpisodeCause = CAUSE_NONE;
    private int lastRecoveryEpisodeCause = CAUSE_NONE;
    private long currentRecoveryEpisodeStartedAtNanos = -1L;
    private long currentRecoveryEpisodeRejects;
    private long currentRecoveryEpisodeConsecutiveRejects;
    private long maxRecoveryEpisodeConsecutiveRejects;
    private long lastRecoveryEpisodeDurationNanos;
    private long maxRecoveryEpisodeDurationNanos;

    private long recoveryEpisodesStartedByGenerationReset;
    private long recoveryEpisodesStartedByMalformedAccessUnit;
    private long recoveryEpisodesStartedByDamagedAccessUnit;
    private long recoveryEpisodesStartedByStaleReference;
    private long recoveryEpisodesStartedByQueueCapacityFull;
    private long recoveryEpisodesStartedByDecoderDrop;

    // Rate-limits the receiver's recovery point request; it never ends the recovery wait by itself.
    private boolean recoveryPointRequestPending;
    private long recoveryPointRetryNotBeforeNanos = Long.MIN_VALUE;
    private int pendingRecoveryEnterCause = CAUSE_NONE;

    /**
     * The estimator derives its stale threshold from the stream's frame rate; snapshot reports
     * that nanosecond value divided by 1000.
     */
    VideoLatestFrameController(int configuredFps) {
        backlogEstimator = new VideoBacklogEstimator(configuredFps);
    }

    /**
     * Classifies one parsed access unit against the current controller state.
     *
     * <p>Malformed units are dropped and start a recovery wait. Reliable recovery points are
     * enqueued unless the controller is waiting and the timestamp is not newer than the barrier.
     * Other units are dropped while waiting; while the backlog is stale only possible references
     * are enqueued.
     */
    synchronized AdmissionAction decideAdmission(VideoAccessUnitClassifier.Analysis analysis,
                                                 long rtpTimestamp,
                                                 long estimatorNowNanos) {
        // A missing or malformed analysis is dropped before the estimator sees it, and its
        // timestamp becomes the barrier.
        if (analysis == null || analysis.malformed) {
            enterRecoveryWaitAfter(rtpTimestamp,
                    CAUSE_MALFORMED_ACCESS_UNIT,
                    estimatorNowNanos);
            recoveryWaitDrops++;
            recordAdmissionReject(AdmissionRejectReason.MALFORMED);
            return AdmissionAction.DROP_INCOMING;
        }

        // Every well-formed offer feeds the estimator before any decision, including offers
        // dropped below. Malformed offers never reach it.
        boolean staleBeforeOffer =
                backlogEstimator.observeAndIsStale(rtpTimestamp, estimatorNowNanos);

        if (analysis.reliableRecoveryPoint) {
            // With no known barrier, as after a reset that rejects the incoming frame, any
            // reliable recovery point is eligible.
            boolean eligible = !waitingForRecovery || isEligibleRecoveryTimestamp(rtpTimestamp);
            if (!eligible) {
                recoveryWaitDrops++;
                catchUpDrops++;
                recordAdmissionReject(AdmissionRejectReason.WAIT_INELIGIBLE_RECOVERY);
                return AdmissionAction.DROP_INCOMING;
            }
            // A recovery point that ends a wait or a stale backlog restarts the estimator.
            if (waitingForRecovery || staleBeforeOffer) {
                backlogEstimator.rebase(rtpTimestamp, estimatorNowNanos);
            }
            // The wait does not end here. It ends in onRecoveryFrameQueued once the caller has
            // actually enqueued this unit. Enqueue decisions record no admission counters; the
            // caller reports the outcome through onAdmissionAccepted or onPhysicalQueueFull.
            return waitingForRecovery
                    ? AdmissionAction.ENQUEUE_RECOVERY_PRIORITY
                    : AdmissionAction.ENQUEUE;
        }

        if (waitingForRecovery) {
            // A possible reference dropped during the wait pushes the barrier past it, so an older
            // recovery point can no longer end the wait. The cause passed is ignored because the
            // wait is already open.
            if (analysis.mayBeReference) {
                enterRecoveryWaitAfter(rtpTimestamp,
                        currentRecoveryEpisodeCause,
                        estimatorNowNanos);
            }
            recoveryWaitDrops++;
            catchUpDrops++;
            recordAdmissionReject(AdmissionRejectReason.WAIT_NON_RECOVERY);
            return AdmissionAction.DROP_INCOMING;
        }

        // While the backlog is stale, only non-reference pictures are shed to catch up. Possible
        // references are still enqueued.
        if (staleBeforeOffer) {
            if (analysis.mayBeReference) {
                return AdmissionAction.ENQUEUE;
            }
            staleDrops++;
            catchUpDrops++;
            recordAdmissionReject(AdmissionRejectReason.STALE_NON_REFERENCE);
            return AdmissionAction.DROP_INCOMING;
        }

        return AdmissionAction.ENQUEUE;
    }

    /** Records that the offer admitted by {@link #decideAdmission} was actually enqueued. */
    synchronized void onAdmissionAccepted() {
        admissionOffers++;
        admissionAccepted++;
        // An accepted offer breaks the open episode's consecutive-reject run. The episode total is
        // kept.
        if (waitingForRecovery) {
            currentRecoveryEpisodeConsecutiveRejects = 0;
        }
    }

    /**
     * Records an admitted offer that the physical queue rejected because it was full. A recovery
     * wait starts only when the rejected frame may have been a reference.
     */
    synchronized void onPhysicalQueueFull(VideoAccessUnitClassifier.Analysis analysis,
                                          long rtpTimestamp,
                                          long nowNanos) {
        admissionOffers++;
        admissionPhysicalFull++;
        catchUpDrops++;
        // A missing analysis is treated as a possible reference, so the wait starts.
        if (analysis == null || analysis.mayBeReference) {
            enterRecoveryWaitAfter(rtpTimestamp,
                    CAUSE_QUEUE_CAPACITY_FULL,
                    nowNanos);
            recoveryWaitDrops++;
            // The full-queue rejection is counted toward the episode here because it does not go
            // through recordAdmissionReject. admissionRejected is not incremented for it.
            recordRecoveryEpisodeRejects(1);
        }
    }

    /** Records the observed queue depth; only the peak is kept. */
    synchronized void recordQueueDepth(int depth) {
        if (depth > queuePeak) {
            queuePeak = depth;
        }
    }

    /**
     * Uses System.nanoTime. Callers of the explicit-time overloads must use the same clock, so
     * that durations and retry times stay comparable.
     */
    synchronized void onDamagedAccessUnit(long rtpTimestamp) {
        onDamagedAccessUnit(rtpTimestamp, System.nanoTime());
    }

    /** Starts or extends a recovery wait for an access unit found damaged after admission. */
    synchronized void onDamagedAccessUnit(long rtpTimestamp, long nowNanos) {
        enterRecoveryWaitAfter(rtpTimestamp,
                CAUSE_DAMAGED_ACCESS_UNIT,
                nowNanos);
        recoveryWaitDrops++;
        recordRecoveryEpisodeRejects(1);
    }

    synchronized boolean onDecoderDropBeforeQueue(VideoAccessUnitClassifier.Analysis analysis,
                                                  long rtpTimestamp) {
        return onDecoderDropBeforeQueue(analysis, rtpTimestamp, System.nanoTime());
    }

    /**
     * Records an access unit dropped before it reached the queue. Returns whether a recovery wait
     * was entered, which happens only for possible references.
     */
    synchronized boolean onDecoderDropBeforeQueue(VideoAccessUnitClassifier.Analysis analysis,
                                                  long rtpTimestamp,
                                                  long nowNanos) {
        catchUpDrops++;
        // Only a known non-reference skips the wait. A missing analysis enters it.
        if (analysis != null && !analysis.mayBeReference) {
            return false;
        }
        enterRecoveryWaitAfter(rtpTimestamp,
                CAUSE_DECODER_DROP,
                nowNanos);
        recoveryWaitDrops++;
        recordRecoveryEpisodeRejects(1);
        return true;
    }

    /** Counts queued frames purged during a recovery wait. */
    synchronized void onRecoveryQueuePurged(int purgedFrames) {
        // Zero or negative counts change nothing.
        if (purgedFrames <= 0) return;
        recoveryWaitDrops += purgedFrames;
        catchUpDrops += purgedFrames;
        recordRecoveryEpisodeRejects(purgedFrames);
    }

    /** Counts queued frames replaced during a recovery wait; they also count as purged. */
    synchronized void onRecoveryQueueReplaced(int replacedFrames) {
        if (replacedFrames <= 0) return;
        queueReplacements = saturatingAdd(queueReplacements, replacedFrames);
        // Replaced frames also go through the purge path, so they add to recoveryWaitDrops,
        // catchUpDrops and the episode rejects.
        onRecoveryQueuePurged(replacedFrames);
    }

    synchronized boolean onRecoveryFrameQueued(VideoAccessUnitClassifier.Analysis analysis,
                                               long rtpTimestamp) {
        return onRecoveryFrameQueued(analysis, rtpTimestamp, System.nanoTime());
    }

    /**
     * Ends the recovery wait when a reliable recovery point newer than the barrier was queued.
     * Returns whether the wait ended.
     */
    synchronized boolean onRecoveryFrameQueued(VideoAccessUnitClassifier.Analysis analysis,
                                               long rtpTimestamp,
                                               long nowNanos) {
        if (waitingForRecovery
                && analysis != null
                && analysis.reliableRecoveryPoint
                && isEligibleRecoveryTimestamp(rtpTimestamp)) {
            // The barrier and any pending or deferred request are cleared together, so a request
            // from this episode cannot fire after recovery.
            waitingForRecovery = false;
            recoveryBarrierKnown = false;
            recoveryPointRequestPending = false;
            recoveryPointRetryNotBeforeNanos = Long.MIN_VALUE;
            recoveries++;
            finishRecoveryEpisode(nowNanos);
            return true;
        }
        return false;
    }

    /**
     * Selects the queued suffix that is safe to keep after a dropped access unit while waiting for
     * recovery in the given media session. A known barrier newer than the dropped timestamp
     * replaces it. Returns 0 when not waiting or when the session does not match.
     */
    synchronized int selectPendingRecoverySuffixAfterDrop(
            long expectedMediaSessionGeneration,
            long droppedRtpTimestamp,
            long firstGeneration,
            long firstRtpTimestamp,
            VideoAccessUnitClassifier.Analysis firstAnalysis,
            long secondGeneration,
            long secondRtpTimestamp,
            VideoAccessUnitClassifier.Analysis secondAnalysis) {
        // Calls carrying another media session generation are ignored, since reset replaces the
        // generation.
        if (!waitingForRecovery || mediaSessionGeneration != expectedMediaSessionGeneration) {
            return 0;
        }
        // A known barrier newer than the dropped unit is the stricter bound, so suffix selection
        // uses it instead.
        if (recoveryBarrierKnown
                && isStrictlyNewerRtpTimestamp(recoveryAfterTimestamp, droppedRtpTimestamp)) {
            droppedRtpTimestamp = recoveryAfterTimestamp;
        }
        return VideoPendingRecoveryPolicy.selectSafeSuffix(expectedMediaSessionGeneration,
                droppedRtpTimestamp,
                firstGeneration,
                firstRtpTimestamp,
                firstAnalysis,
                secondGeneration,
                secondRtpTimestamp,
                secondAnalysis);
    }

    /**
     * Resets all diagnostic, recovery, estimator, and media-session state. When
     * {@code rejectIncomingFrame} is set, a recovery wait without a barrier starts at once.
     */
    synchronized void reset(long newMediaSessionGeneration, boolean rejectIncomingFrame) {
        reset(newMediaSessionGeneration, rejectIncomingFrame, System.nanoTime());
    }

    synchronized void reset(long newMediaSessionGeneration,
                            boolean rejectIncomingFrame,
                            long nowNanos) {
        mediaSessionGeneration = newMediaSessionGeneration;
        backlogEstimator.reset();
        queueReplacements = 0;
        recoveryWaitEntries = 0;
        recoveryWaitDrops = 0;
        catchUpDrops = 0;
        staleDrops = 0;
        recoveries = 0;
        admissionOffers = 0;
        admissionAccepted = 0;
        admissionRejected = 0;
        admissionPhysicalFull = 0;
        admissionMalformedRejects = 0;
        admissionWaitIneligibleRecoveryRejects = 0;
        admissionWaitNonRecoveryRejects = 0;
        admissionStaleReferenceRejects = 0;
        admissionStaleNonReferenceRejects = 0;
        admissionQueuedReferenceIncomingReferenceRejects = 0;
        admissionQueuedReferenceIncomingNonReferenceRejects = 0;
        currentRecoveryEpisodeCause = CAUSE_NONE;
        lastRecoveryEpisodeCause = CAUSE_NONE;
        currentRecoveryEpisodeStartedAtNanos = -1L;
        currentRecoveryEpisodeRejects = 0;
        currentRecoveryEpisodeConsecutiveRejects = 0;
        maxRecoveryEpisodeConsecutiveRejects = 0;
        lastRecoveryEpisodeDurationNanos = 0;
        maxRecoveryEpisodeDurationNanos = 0;
        recoveryEpisodesStartedByGenerationReset = 0;
        recoveryEpisodesStartedByMalformedAccessUnit = 0;
        recoveryEpisodesStartedByDamagedAccessUnit = 0;
        recoveryEpisodesStartedByStaleReference = 0;
        recoveryEpisodesStartedByQueueCapacityFull = 0;
        recoveryEpisodesStartedByDecoderDrop = 0;
        queuePeak = 0;
        waitingForRecovery = false;
        recoveryBarrierKnown = false;
        recoveryAfterTimestamp = 0;
        recoveryPointRequestPending = false;
        recoveryPointRetryNotBeforeNanos = Long.MIN_VALUE;
        pendingRecoveryEnterCause = CAUSE_NONE;
        if (rejectIncomingFrame) {
            // This path sets no barrier and leaves no recovery point request pending. For this
            // wait only rearmRecoveryPointRequest or deferRecoveryPointRequest can make one
            // pending.
            enterRecoveryWaitWithoutBarrier(CAUSE_GENERATION_RESET,
                    nowNanos);
        }
    }

    /** Returns the cause of the last entered recovery wait once, then clears it. */
    synchronized int consumeRecoveryEnterCauseForDiagnostics() {
        // Each entry cause is reported once. Later calls return CAUSE_NONE until a new wait
        // starts.
        int cause = pendingRecoveryEnterCause;
        pendingRecoveryEnterCause = CAUSE_NONE;
        return cause;
    }

    /** Diagnostic read; never advances recovery state. */
    synchronized boolean isWaitingForRecoveryForDiagnostics() {
        return waitingForRecovery;
    }

    /** Consumes a pending recovery point request regardless of its retry time. */
    synchronized boolean consumeRecoveryPointRequest() {
        if (!recoveryPointRequestPending) {
            return false;
        }
        recoveryPointRequestPending = false;
        return true;
    }

    /** Consumes a pending recovery point request once its retry time has been reached. */
    synchronized boolean consumeRecoveryPointRequest(long requestedAtNanos) {
        // A retry time of Long.MIN_VALUE means the request can be consumed at once.
        if (!recoveryPointRequestPending || requestedAtNanos < recoveryPointRetryNotBeforeNanos) {
            return false;
        }
        recoveryPointRequestPending = false;
        return true;
    }

    /** Makes a recovery point request pending again, without delay, while waiting. */
    synchronized void rearmRecoveryPointRequest() {
        if (!waitingForRecovery) return;
        recoveryPointRequestPending = true;
        recoveryPointRetryNotBeforeNanos = Long.MIN_VALUE;
    }

    /** Makes a recovery point request pending again, not before {@code nowNanos + delayNanos}. */
    synchronized void deferRecoveryPointRequest(long nowNanos, long delayNanos) {
        // A non-positive delay leaves the request state unchanged.
        if (!waitingForRecovery || delayNanos <= 0) return;
        recoveryPointRequestPending = true;
        // Clamped to Long.MAX_VALUE on overflow. For example, nowNanos = Long.MAX_VALUE - 10 with
        // delayNanos 20 gives Long.MAX_VALUE.
        recoveryPointRetryNotBeforeNanos = nowNanos <= Long.MAX_VALUE - delayNanos
                ? nowNanos + delayNanos
                : Long.MAX_VALUE;
    }

    synchronized VideoLatestFrameDiagnostics snapshot() {
        return snapshot(System.nanoTime());
    }

    /**
     * Diagnostic-only read of the current state; durations are reported in microseconds, the open
     * episode measured up to {@code diagnosticNowNanos}.
     */
    synchronized VideoLatestFrameDiagnostics snapshot(long diagnosticNowNanos) {
        // The open duration is 0 when not waiting. The divisions by 1000 below truncate, so 1999
        // ns reports as 1 µs.
        long openDurationNanos = waitingForRecovery
                ? nonNegativeElapsed(
                        currentRecoveryEpisodeStartedAtNanos,
                        diagnosticNowNanos)
                : 0L;
        return new VideoLatestFrameDiagnostics(
                mediaSessionGeneration,
                queueReplacements,
                recoveryWaitEntries,
                recoveryWaitDrops,
                catchUpDrops,
                staleDrops,
                recoveries,
                queuePeak,
                waitingForRecovery,
                backlogEstimator.latestExcessNanos() / 1000L,
                backlogEstimator.staleThresholdNanos() / 1000L,
                admissionOffers,
                admissionAccepted,
                admissionRejected,
                admissionPhysicalFull,
                admissionMalformedRejects,
                admissionWaitIneligibleRecoveryRejects,
                admissionWaitNonRecoveryRejects,
                admissionStaleReferenceRejects,
                admissionStaleNonReferenceRejects,
                admissionQueuedReferenceIncomingReferenceRejects,
                admissionQueuedReferenceIncomingNonReferenceRejects,
                currentRecoveryEpisodeCause,
                lastRecoveryEpisodeCause,
                currentRecoveryEpisodeRejects,
                currentRecoveryEpisodeConsecutiveRejects,
                maxRecoveryEpisodeConsecutiveRejects,
                openDurationNanos / 1000L,
                lastRecoveryEpisodeDurationNanos / 1000L,
                maxRecoveryEpisodeDurationNanos / 1000L,
                recoveryEpisodesStartedByGenerationReset,
                recoveryEpisodesStartedByMalformedAccessUnit,
                recoveryEpisodesStartedByDamagedAccessUnit,
                recoveryEpisodesStartedByStaleReference,
                recoveryEpisodesStartedByQueueCapacityFull,
                recoveryEpisodesStartedByDecoderDrop);
    }

    private boolean isEligibleRecoveryTimestamp(long rtpTimestamp) {
        return !recoveryBarrierKnown
                || isStrictlyNewerRtpTimestamp(rtpTimestamp, recoveryAfterTimestamp);
    }

    private void enterRecoveryWaitWithoutBarrier(int cause, long nowNanos) {
        // Entering is idempotent. While waiting, a second cause neither replaces the first nor
        // counts another entry or episode.
        if (waitingForRecovery) return;
        waitingForRecovery = true;
        recoveryWaitEntries++;
        currentRecoveryEpisodeCause = normalizeRecoveryCause(cause);
        // -1 marks that no episode is open, so a negative clock reading is clamped to 0 to keep a
        // started episode distinguishable.
        currentRecoveryEpisodeStartedAtNanos = Math.max(0, nowNanos);
        currentRecoveryEpisodeRejects = 0;
        currentRecoveryEpisodeConsecutiveRejects = 0;
        pendingRecoveryEnterCause = currentRecoveryEpisodeCause;
        recordRecoveryEpisodeCause(pendingRecoveryEnterCause);
    }

    private void enterRecoveryWaitAfter(
            long rtpTimestamp,
            int cause,
            long nowNanos) {
        boolean alreadyWaiting = waitingForRecovery;
        enterRecoveryWaitWithoutBarrier(cause, nowNanos);
        // A recovery point request is armed only on the first entry. Extending an open wait keeps
        // any deferred retry time.
        if (!alreadyWaiting) {
            recoveryPointRequestPending = true;
            recoveryPointRetryNotBeforeNanos = Long.MIN_VALUE;
        }
        // The barrier only moves forward in RTP time.
        if (!recoveryBarrierKnown
                || isStrictlyNewerRtpTimestamp(rtpTimestamp, recoveryAfterTimestamp)) {
            recoveryBarrierKnown = true;
            // Stored masked to 32 bits so the barrier is always a plain RTP value. It is
            // meaningful only while recoveryBarrierKnown is set.
            recoveryAfterTimestamp = rtpTimestamp & 0xffffffffL;
        }
    }

    private void recordAdmissionReject(AdmissionRejectReason reason) {
        admissionOffers++;
        admissionRejected++;
        switch (reason) {
            case MALFORMED:
                admissionMalformedRejects++;
                break;
            case WAIT_INELIGIBLE_RECOVERY:
                admissionWaitIneligibleRecoveryRejects++;
                break;
            case WAIT_NON_RECOVERY:
                admissionWaitNonRecoveryRejects++;
                break;
            case STALE_REFERENCE:
                admissionStaleReferenceRejects++;
                break;
            case STALE_NON_REFERENCE:
                admissionStaleNonReferenceRejects++;
                break;
            case QUEUED_REFERENCE_REJECTS_REFERENCE:
                admissionQueuedReferenceIncomingReferenceRejects++;
                break;
            case QUEUED_REFERENCE_REJECTS_NON_REFERENCE:
                admissionQueuedReferenceIncomingNonReferenceRejects++;
                break;
            default:
                // Every current reason has a case, so this is reached only if a reason is added
                // without a counter.
                throw new IllegalArgumentException("unknown admission reject reason");
        }
        recordRecoveryEpisodeRejects(1);
    }

    private void recordRecoveryEpisodeRejects(long count) {
        // Rejects are attributed to an episode only while a wait is open.
        if (!waitingForRecovery || count <= 0) return;
        currentRecoveryEpisodeRejects =
                saturatingAdd(currentRecoveryEpisodeRejects, count);
        currentRecoveryEpisodeConsecutiveRejects =
                saturatingAdd(currentRecoveryEpisodeConsecutiveRejects, count);
        if (currentRecoveryEpisodeConsecutiveRejects
                > maxRecoveryEpisodeConsecutiveRejects) {
            maxRecoveryEpisodeConsecutiveRejects =
                    currentRecoveryEpisodeConsecutiveRejects;
        }
    }

    private void finishRecoveryEpisode(long nowNanos) {
        long durationNanos = nonNegativeElapsed(
                currentRecoveryEpisodeStartedAtNanos,
                nowNanos);
        lastRecoveryEpisodeCause = currentRecoveryEpisodeCause;
        lastRecoveryEpisodeDurationNanos = durationNanos;
        if (durationNanos > maxRecoveryEpisodeDurationNanos) {
            maxRecoveryEpisodeDurationNanos = durationNanos;
        }
        currentRecoveryEpisodeCause = CAUSE_NONE;
        currentRecoveryEpisodeStartedAtNanos = -1L;
        currentRecoveryEpisodeRejects = 0;
        currentRecoveryEpisodeConsecutiveRejects = 0;
    }

    private void recordRecoveryEpisodeCause(int cause) {
        switch (cause) {
            case CAUSE_GENERATION_RESET:
                recoveryEpisodesStartedByGenerationReset++;
                break;
            case CAUSE_MALFORMED_ACCESS_UNIT:
                recoveryEpisodesStartedByMalformedAccessUnit++;
                break;
            case CAUSE_DAMAGED_ACCESS_UNIT:
                recoveryEpisodesStartedByDamagedAccessUnit++;
                break;
            case CAUSE_STALE_REFERENCE:
                recoveryEpisodesStartedByStaleReference++;
                break;
            case CAUSE_QUEUE_CAPACITY_FULL:
                recoveryEpisodesStartedByQueueCapacityFull++;
                break;
            case CAUSE_DECODER_DROP:
                recoveryEpisodesStartedByDecoderDrop++;
                break;
            default:
                break;
        }
    }

    /** Reasons for rejecting an offer at admission, each with its own counter. */
    private enum AdmissionRejectReason {
        MALFORMED,
        WAIT_INELIGIBLE_RECOVERY,
        WAIT_NON_RECOVERY,
        STALE_REFERENCE,
        STALE_NON_REFERENCE,
        QUEUED_REFERENCE_REJECTS_REFERENCE,
        QUEUED_REFERENCE_REJECTS_NON_REFERENCE
    }

    /** Compares 32-bit RTP timestamps with wraparound. */
    static boolean isStrictlyNewerRtpTimestamp(long candidate, long reference) {
        long distance = (candidate & 0xffffffffL)
                - (reference & 0xffffffffL);
        // Casting the 32-bit difference to int reduces it modulo 2^32, so a candidate counts as
        // newer when it lies less than 2^31 ticks ahead. For example, candidate 5 against
        // reference 0xFFFFFFF0 gives 5 - 4294967280 = -4294967275, which casts to 21, so 5 is
        // newer across the wrap. Equal timestamps, and ones exactly 2^31 apart, are newer in
        // neither direction.
        return ((int) distance) > 0;
    }

    private static long nonNegativeElapsed(long startedAtNanos, long nowNanos) {
        // A negative start means no episode is open. A clock reading at or before the start yields
        // 0 rather than a negative duration.
        if (startedAtNanos < 0 || nowNanos <= startedAtNanos) return 0L;
        return nowNanos - startedAtNanos;
    }

    private static int normalizeRecoveryCause(int cause) {
        // Causes outside 1..6 collapse to CAUSE_NONE, which no per-cause counter records.
        return cause >= CAUSE_GENERATION_RESET
                && cause <= CAUSE_DECODER_DROP
                ? cause
                : CAUSE_NONE;
    }

    private static long saturatingAdd(long current, long increment) {
        // Non-positive increments are ignored, and the sum saturates at Long.MAX_VALUE instead of
        // wrapping.
        if (increment <= 0) return current;
        return current <= Long.MAX_VALUE - increment
                ? current + increment
                : Long.MAX_VALUE;
    }
}
