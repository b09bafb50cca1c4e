package com.ixvetia.receiver;

import java.util.List;

/** Sink for selective repair requests and keyframe requests. */
interface MediaRecoveryFeedback {
    /** Enqueues a NACK without a deadline. */
    default boolean enqueueNack(long generation, List<Integer> missingSequences) {
        // Long.MAX_VALUE stands for "no deadline".
        return enqueueNack(generation, missingSequences, Long.MAX_VALUE);
    }

    /** Enqueues a NACK stamped with an absolute {@code deadlineNanos}. */
    boolean enqueueNack(
            long generation,
            List<Integer> missingSequences,
            long deadlineNanos);

    boolean enqueuePli(long generation);

    void revokeReceiver();

    void completeRecoveryPoint(long generation);

    void commitSource(long sourceId);

    Policy policy();

    /**
     * Immutable feedback capability used by the decoder receive path.
     *
     * <p>{@link #DISABLED} turns recovery off. {@link #enabled} permits recovery without FEC.
     * {@link #fecEnabled} additionally enables FEC for the supplied positive generation and feedback tag.
     */
    final class Policy {
        static final Policy DISABLED = new Policy(false, false, false, 0, 0, 0);

        /**
         * Shared instances indexed [reliable ? 1 : 0][maxSequences], with row slot 0 unused.
         * Sharing works because FEC is off in them, so deactivateFec changes none of their
         * answers.
         */
        private static final Policy[][] ENABLED_BY_RELIABILITY_AND_MAX_SEQUENCES =
                createEnabledPolicies();

        final boolean enabled;
        final boolean fecEnabled;
        final boolean reliableKeyframeEnabled;
        final int maxSequences;
        final long streamGeneration;
        final long feedbackTag;
        /**
         * Volatile so a deactivation on one thread is seen by the receive path.
         */
        private volatile boolean fecLeaseActive;

        private Policy(
                boolean enabled,
                boolean fecEnabled,
                boolean reliableKeyframeEnabled,
                int maxSequences,
                long streamGeneration,
                long feedbackTag) {
            this.enabled = enabled;
            // Sub-features are forced off unless recovery is enabled.
            this.fecEnabled = enabled && fecEnabled;
            this.reliableKeyframeEnabled = enabled && reliableKeyframeEnabled;
            // Clamped to 1..16, and 0 when disabled.
            this.maxSequences = enabled ? Math.max(1, Math.min(16, maxSequences)) : 0;
            // Generation and tag are kept only with FEC; otherwise both are 0.
            this.streamGeneration = this.fecEnabled ? streamGeneration : 0;
            this.feedbackTag = this.fecEnabled ? feedbackTag : 0;
            this.fecLeaseActive = this.fecEnabled;
        }

        static Policy enabled(int maxSequences) {
            return enabled(maxSequences, false);
        }

        static Policy enabled(int maxSequences, boolean reliableKeyframe) {
            // Out-of-range counts return DISABLED rather than being clamped.
            if (maxSequences < 1 || maxSequences > 16) return DISABLED;
            return ENABLED_BY_RELIABILITY_AND_MAX_SEQUENCES[reliableKeyframe ? 1 : 0][maxSequences];
        }

        static Policy fecEnabled(int maxSequences, long streamGeneration, long feedbackTag) {
            return fecEnabled(maxSequences, streamGeneration, feedbackTag, false);
        }

        static Policy fecEnabled(
                int maxSequences,
                long streamGeneration,
                long feedbackTag,
                boolean reliableKeyframe) {
            // A non-positive generation disables recovery entirely.
            if (maxSequences < 1 || maxSequences > 16 || streamGeneration <= 0) return DISABLED;
            // A fresh instance each time, because each FEC policy has its own lease.
            return new Policy(
                    true,
                    true,
                    reliableKeyframe,
                    maxSequences,
                    streamGeneration,
                    feedbackTag);
        }

        /** Whether FEC is enabled and its lease has not been deactivated. */
        boolean isFecActive() {
            return fecEnabled && fecLeaseActive;
        }

        /** Whether the receiver should observe media for selective recovery/keyframe requests. */
        boolean isRecoveryActive() {
            // Without FEC, recovery stays on; with FEC, it ends once the lease is deactivated.
            return enabled && (!fecEnabled || fecLeaseActive);
        }

        /** Whether reliable keyframe handling is active. */
        boolean isReliableKeyframeActive() {
            return enabled && reliableKeyframeEnabled;
        }

        /** Terminal fail-closed transition; it never changes the negotiated generation. */
        void deactivateFec() {
            fecLeaseActive = false;
        }

        private static Policy[][] createEnabledPolicies() {
            // 17 columns so the index equals maxSequences.
            final Policy[][] policies = new Policy[2][17];
            for (int reliable = 0; reliable <= 1; reliable++) {
                for (int sequences = 1; sequences <= 16; sequences++) {
                    policies[reliable][sequences] = new Policy(
                            true,
                            false,
                            reliable == 1,
                            sequences,
                            0,
                            0);
                }
            }
            return policies;
        }
    }
}
