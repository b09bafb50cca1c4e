/*
 * Holds one immutable snapshot of counters and state for the latest-frame video queue. It covers
 * admission offers and per-reason rejections, drops and replacements, and recovery episodes with
 * their causes, reject runs and durations. Every field is public and final and is set once by the
 * constructor, so a snapshot can be read field by field without locking once it has been built.
 * The two derived totals, admissionRejectReasonTotal and admissionQueueDropTotal, add stored
 * counters at call time and keep no state of their own, so they always agree with the fields of
 * the same snapshot.
 */
package com.ixvetia.receiver;

/** Immutable diagnostic view of the video decoder's latest-frame queue. */
public final class VideoLatestFrameDiagnostics {
    /**
     * Recovery cause codes held in currentRecoveryEpisodeCause and lastRecoveryEpisodeCause. Zero
     * is reserved for no episode, and the six non-zero codes follow the same order as the
     * recoveryEpisodesStartedBy counters at the end of the field list.
     */
    public static final int RECOVERY_CAUSE_NONE = 0;
    public static final int RECOVERY_CAUSE_GENERATION_RESET = 1;
    public static final int RECOVERY_CAUSE_MALFORMED_ACCESS_UNIT = 2;
    public static final int RECOVERY_CAUSE_DAMAGED_ACCESS_UNIT = 3;
    public static final int RECOVERY_CAUSE_STALE_REFERENCE = 4;
    public static final int RECOVERY_CAUSE_QUEUE_CAPACITY_FULL = 5;
    public static final int RECOVERY_CAUSE_DECODER_DROP = 6;
    /**
     * Admission rejection reason codes start at 1 and have no zero entry. Their order matches the
     * seven admission...Rejects counters declared below, which admissionRejectReasonTotal sums.
     */
    public static final int ADMISSION_REJECT_MALFORMED = 1;
    public static final int ADMISSION_REJECT_WAIT_INELIGIBLE_RECOVERY = 2;
    public static final int ADMISSION_REJECT_WAIT_NON_RECOVERY = 3;
    public static final int ADMISSION_REJECT_STALE_REFERENCE = 4;
    public static final int ADMISSION_REJECT_STALE_NON_REFERENCE = 5;
    public static final int ADMISSION_REJECT_QUEUED_REFERENCE_INCOMING_REFERENCE = 6;
    public static final int ADMISSION_REJECT_QUEUED_REFERENCE_INCOMING_NON_REFERENCE = 7;

    public final long mediaSessionGeneration;
    /**
     * A replacement counts as a lost unit, because admissionQueueDropTotal adds queueReplacements
     * to the rejection and physical-full counts.
     */
    public final long queueReplacements;
    public final long recoveryWaitEntries;
    public final long recoveryWaitDrops;
    public final long catchUpDrops;
    public final long staleDrops;
    public final long recoveries;
    public final int queuePeak;
    public final boolean waitingForRecovery;
    /**
     * Both values are in microseconds, so latestBacklogMicros can be compared directly with
     * staleThresholdMicros.
     */
    public final long latestBacklogMicros;
    public final long staleThresholdMicros;
    public final long admissionOffers;
    public final long admissionAccepted;
    /**
     * admissionRejected is its own stored counter and is not computed from the per-reason counters
     * below. admissionRejectReasonTotal gives the per-reason sum, so the two can be compared
     * within one snapshot.
     */
    public final long admissionRejected;
    /**
     * admissionPhysicalFull is kept apart from admissionRejected and has no reason code.
     * admissionQueueDropTotal adds it to the rejection count.
     */
    public final long admissionPhysicalFull;
    public final long admissionMalformedRejects;
    public final long admissionWaitIneligibleRecoveryRejects;
    public final long admissionWaitNonRecoveryRejects;
    public final long admissionStaleReferenceRejects;
    public final long admissionStaleNonReferenceRejects;
    public final long admissionQueuedReferenceIncomingReferenceRejects;
    public final long admissionQueuedReferenceIncomingNonReferenceRejects;
    /**
     * Cause of the active recovery episode. A value of {@link #RECOVERY_CAUSE_NONE} means
     * no episode is currently active.
     */
    public final int currentRecoveryEpisodeCause;
    /** Cause of the most recent episode, or {@link #RECOVERY_CAUSE_NONE} before the first one. */
    public final int lastRecoveryEpisodeCause;
    /** Rejections folded into the active recovery episode. */
    public final long currentRecoveryEpisodeRejects;
    /** Consecutive rejections in the active recovery episode. */
    public final long currentRecoveryEpisodeConsecutiveRejects;
    /** Longest run of consecutive rejections observed. */
    public final long maxRecoveryEpisodeConsecutiveRejects;
    /** Age of the active recovery episode. */
    public final long currentRecoveryEpisodeDurationMicros;
    /** Length of the most recently closed recovery episode. */
    public final long lastRecoveryEpisodeDurationMicros;
    /** Longest recovery episode observed. */
    public final long maxRecoveryEpisodeDurationMicros;
    /** Recovery-episode start counters by first cause. */
    public final long recoveryEpisodesStartedByGenerationReset;
    /**
     * Together with the counter above, there is one start counter for each non-zero recovery cause
     * code, from GENERATION_RESET (1) through DECODER_DROP (6).
     */
    public final long recoveryEpisodesStartedByMalformedAccessUnit;
    public final long recoveryEpisodesStartedByDamagedAccessUnit;
    public final long recoveryEpisodesStartedByStaleReference;
    public final long recoveryEpisodesStartedByQueueCapacityFull;
    public final long recoveryEpisodesStartedByDecoderDrop;

    /**
     * The constructor is package-private, so only code in com.ixvetia.receiver can build a
     * snapshot. It copies each argument into the matching field without validation, so any range
     * or consistency rule on the values is up to the caller. Most parameters are long and are
     * passed by position, so a swapped pair still compiles; keep the parameter order in step with
     * the field order when adding a counter.
     */
    VideoLatestFrameDiagnostics(long mediaSessionGeneration, long queueReplacements,
                                long recoveryWaitEntries, long recoveryWaitDrops,
                                long catchUpDrops, long staleDrops,
                                long recoveries, int queuePeak,
                                boolean waitingForRecovery,
                                long latestBacklogMicros,
                                long staleThresholdMicros,
                                long admissionOffers,
                                long admissionAccepted,
                                long admissionRejected,
                                long admissionPhysicalFull,
                                long admissionMalformedRejects,
                                long admissionWaitIneligibleRecoveryRejects,
                                long admissionWaitNonRecoveryRejects,
                                long admissionStaleReferenceRejects,
                                long admissionStaleNonReferenceRejects,
                                long admissionQueuedReferenceIncomingReferenceRejects,
                                long admissionQueuedReferenceIncomingNonReferenceRejects,
                                int currentRecoveryEpisodeCause,
                                int lastRecoveryEpisodeCause,
                                long currentRecoveryEpisodeRejects,
                                long currentRecoveryEpisodeConsecutiveRejects,
                                long maxRecoveryEpisodeConsecutiveRejects,
                                long currentRecoveryEpisodeDurationMicros,
                                long lastRecoveryEpisodeDurationMicros,
                                long maxRecoveryEpisodeDurationMicros,
                                long recoveryEpisodesStartedByGenerationReset,
                                long recoveryEpisodesStartedByMalformedAccessUnit,
                                long recoveryEpisodesStartedByDamagedAccessUnit,
                                long recoveryEpisodesStartedByStaleReference,
                                long recoveryEpisodesStartedByQueueCapacityFull,
                                long recoveryEpisodesStartedByDecoderDrop) {
        this.mediaSessionGeneration = mediaSessionGeneration;
        this.queueReplacements = queueReplacements;
        this.recoveryWaitEntries = recoveryWaitEntries;
        this.recoveryWaitDrops = recoveryWaitDrops;
        this.catchUpDrops = catchUpDrops;
        this.staleDrops = staleDrops;
        this.recoveries = recoveries;
        this.queuePeak = queuePeak;
        this.waitingForRecovery = waitingForRecovery;
        this.latestBacklogMicros = latestBacklogMicros;
        this.staleThresholdMicros = staleThresholdMicros;
        this.admissionOffers = admissionOffers;
        this.admissionAccepted = admissionAccepted;
        this.admissionRejected = admissionRejected;
        this.admissionPhysicalFull = admissionPhysicalFull;
        this.admissionMalformedRejects = admissionMalformedRejects;
        this.admissionWaitIneligibleRecoveryRejects = admissionWaitIneligibleRecoveryRejects;
        this.admissionWaitNonRecoveryRejects = admissionWaitNonRecoveryRejects;
        this.admissionStaleReferenceRejects = admissionStaleReferenceRejects;
        this.admissionStaleNonReferenceRejects = admissionStaleNonReferenceRejects;
        this.admissionQueuedReferenceIncomingReferenceRejects =
                admissionQueuedReferenceIncomingReferenceRejects;
        this.admissionQueuedReferenceIncomingNonReferenceRejects =
                admissionQueuedReferenceIncomingNonReferenceRejects;
        this.currentRecoveryEpisodeCause = currentRecoveryEpisodeCause;
        this.lastRecoveryEpisodeCause = lastRecoveryEpisodeCause;
        this.currentRecoveryEpisodeRejects = currentRecoveryEpisodeRejects;
        this.currentRecoveryEpisodeConsecutiveRejects =
                currentRecoveryEpisodeConsecutiveRejects;
        this.maxRecoveryEpisodeConsecutiveRejects =
                maxRecoveryEpisodeConsecutiveRejects;
        this.currentRecoveryEpisodeDurationMicros =
                currentRecoveryEpisodeDurationMicros;
        this.lastRecoveryEpisodeDurationMicros = lastRecoveryEpisodeDurationMicros;
        this.maxRecoveryEpisodeDurationMicros = maxRecoveryEpisodeDurationMicros;
        this.recoveryEpisodesStartedByGenerationReset =
                recoveryEpisodesStartedByGenerationReset;
        this.recoveryEpisodesStartedByMalformedAccessUnit =
                recoveryEpisodesStartedByMalformedAccessUnit;
        this.recoveryEpisodesStartedByDamagedAccessUnit =
                recoveryEpisodesStartedByDamagedAccessUnit;
        this.recoveryEpisodesStartedByStaleReference =
                recoveryEpisodesStartedByStaleReference;
        this.recoveryEpisodesStartedByQueueCapacityFull =
                recoveryEpisodesStartedByQueueCapacityFull;
        this.recoveryEpisodesStartedByDecoderDrop =
                recoveryEpisodesStartedByDecoderDrop;
    }

    /** Sum of all admission rejection reasons represented by this snapshot. */
    public long admissionRejectReasonTotal() {
        // Adds the seven per-reason counters in reason-code order, from MALFORMED (1) to
        // QUEUED_REFERENCE_INCOMING_NON_REFERENCE (7); for example, counts 2, 0, 1, 0, 3, 0, 0
        // give 6. A new reason counter must also be added here, or this total will undercount.
        return admissionMalformedRejects
                + admissionWaitIneligibleRecoveryRejects
                + admissionWaitNonRecoveryRejects
                + admissionStaleReferenceRejects
                + admissionStaleNonReferenceRejects
                + admissionQueuedReferenceIncomingReferenceRejects
                + admissionQueuedReferenceIncomingNonReferenceRejects;
    }

    /**
     * Total units lost at receiver admission, including physical-capacity fullness and queue
     * replacements.
     */
    public long admissionQueueDropTotal() {
        // Counts rejections, physical-full events and replacements as losses; for example,
        // admissionRejected 5, admissionPhysicalFull 2 and queueReplacements 3 give 10. It uses
        // the single admissionRejected counter, not admissionRejectReasonTotal.
        return admissionRejected + admissionPhysicalFull + queueReplacements;
    }
}
