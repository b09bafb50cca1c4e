package com.ixvetia.receiver;

/** Pure policy choosing which of two pending access units to keep for recovery. */
final class VideoPendingRecoveryPolicy {

    /**
     * Bit flags, so KEEP_BOTH is 3. Callers can test KEEP_FIRST and KEEP_SECOND separately.
     */
    static final int KEEP_NONE = 0;
    static final int KEEP_FIRST = 1;
    static final int KEEP_SECOND = 1 << 1;
    static final int KEEP_BOTH = KEEP_FIRST | KEEP_SECOND;

    private VideoPendingRecoveryPolicy() {}

    /**
     * Chooses the retained suffix of two pending access units.
     *
     * <p>The second unit is kept alone when it is an eligible recovery point that is strictly
     * newer than the first (or the first is not eligible). Otherwise an eligible first unit is
     * kept, together with the second when that one safely continues it.</p>
     */
    static int selectSafeSuffix(long currentGeneration,
                                long baseRtpTimestamp,
                                long firstGeneration,
                                long firstRtpTimestamp,
                                VideoAccessUnitClassifier.Analysis firstAnalysis,
                                long secondGeneration,
                                long secondRtpTimestamp,
                                VideoAccessUnitClassifier.Analysis secondAnalysis) {
        // Eligibility of the first unit is computed once. It decides both whether the second may
        // replace it and whether anything is kept.
        boolean first = isEligibleRecovery(currentGeneration, baseRtpTimestamp,
                firstGeneration, firstRtpTimestamp, firstAnalysis);
        // If both units are eligible with equal timestamps, the second is not preferred and the
        // first is kept.
        if (isEligibleRecovery(currentGeneration, baseRtpTimestamp,
                secondGeneration, secondRtpTimestamp, secondAnalysis)
                && (!first || VideoLatestFrameController.isStrictlyNewerRtpTimestamp(
                secondRtpTimestamp, firstRtpTimestamp))) return KEEP_SECOND;
        if (!first) return KEEP_NONE;
        // The second rides along only as a continuation. It must be from the current generation,
        // have VCL, not be malformed and be newer than the first, but it need not be a recovery
        // point.
        return isSafeContinuation(currentGeneration, firstRtpTimestamp,
                secondGeneration, secondRtpTimestamp, secondAnalysis)
                ? KEEP_BOTH : KEEP_FIRST;
    }

    private static boolean isEligibleRecovery(long currentGeneration,
                                              long baseRtpTimestamp,
                                              long generation,
                                              long rtpTimestamp,
                                              VideoAccessUnitClassifier.Analysis analysis) {
        // A recovery unit must belong to the current generation, have VCL, be a reliable recovery
        // point, not be malformed, and be strictly newer than the base timestamp.
        return currentGeneration == generation
                && analysis != null
                && analysis.hasVcl
                && analysis.reliableRecoveryPoint
                && !analysis.malformed
                && VideoLatestFrameController.isStrictlyNewerRtpTimestamp(
                rtpTimestamp, baseRtpTimestamp);
    }

    private static boolean isSafeContinuation(long currentGeneration,
                                              long previousRtpTimestamp,
                                              long generation,
                                              long rtpTimestamp,
                                              VideoAccessUnitClassifier.Analysis analysis) {
        return currentGeneration == generation
                && analysis != null
                && analysis.hasVcl
                && !analysis.malformed
                && VideoLatestFrameController.isStrictlyNewerRtpTimestamp(
                rtpTimestamp, previousRtpTimestamp);
    }
}
