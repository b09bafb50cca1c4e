/*
 * Compares successive video runtime snapshots for one binding of authority and generations, and
 * reports how far new data got through the receive pipeline since the last surface submission.
 * observe builds a Binding and Counters from each snapshot. An invalid snapshot clears all state,
 * and a new binding or any counter that went backwards starts a fresh baseline instead of
 * producing deltas. Otherwise deltas are taken against the baseline, which only moves forward when
 * surface submissions grew, so decoder work that never reaches the surface keeps piling up as
 * restart evidence. observe and reset share one lock over the binding, baseline and previous
 * fields.
 */
package com.ixvetia.receiver;

/**
 * Turns per-media-generation runtime counters into receiver-only video restart decisions.
 */
final class VideoHealthRestartGate {
    /**
     * Stages from UDP to SURFACE follow the order data reaches them; INVALID and REBASELINE mark
     * observations that produced no deltas, and NONE means no pipeline counter moved since the
     * baseline.
     */
    enum Stage {
        INVALID,
        REBASELINE,
        NONE,
        UDP,
        RTP,
        ACCESS_UNIT,
        DECODER_QUEUE,
        CODEC_INPUT,
        DECODER_OUTPUT,
        SURFACE
    }

    /**
     * When any part of this key differs from the stored binding, observe discards the baseline
     * rather than comparing counters across sources.
     */
    static final class Binding {
        final VideoHealthWatchdog.Identity authority;
        final long receiverGeneration;
        final long mediaSessionGeneration;
        final long decoderLifecycleGeneration;

        Binding(
                VideoHealthWatchdog.Identity authority,
                long receiverGeneration,
                long mediaSessionGeneration,
                long decoderLifecycleGeneration
        ) {
            this.authority = authority;
            this.receiverGeneration = receiverGeneration;
            this.mediaSessionGeneration = mediaSessionGeneration;
            this.decoderLifecycleGeneration = decoderLifecycleGeneration;
        }

        /**
         * Media session generation may be zero while the receiver and decoder generations must be
         * positive; observe treats a false result like a missing snapshot and clears all state.
         */
        boolean isValid() {
            return authority != null
                    && receiverGeneration > 0L
                    && mediaSessionGeneration >= 0L
                    && decoderLifecycleGeneration > 0L;
        }

        String diagnosticKey() {
            return authority.diagnosticKey()
                    + "/receiver=" + receiverGeneration
                    + "/media=" + mediaSessionGeneration
                    + "/decoder=" + decoderLifecycleGeneration;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Binding)) {
                return false;
            }
            Binding that = (Binding) other;
            // observe only calls this on a candidate that passed isValid, so authority is non-null
            // on this side.
            return receiverGeneration == that.receiverGeneration
                    && mediaSessionGeneration == that.mediaSessionGeneration
                    && decoderLifecycleGeneration == that.decoderLifecycleGeneration
                    && authority.equals(that.authority);
        }

        @Override
        public int hashCode() {
            int result = authority.hashCode();
            result = 31 * result + (int) (receiverGeneration ^ (receiverGeneration >>> 32));
            result = 31 * result + (int) (mediaSessionGeneration ^ (mediaSessionGeneration >>> 32));
            result = 31 * result + (int) (decoderLifecycleGeneration ^ (decoderLifecycleGeneration >>> 32));
            return result;
        }
    }

    /**
     * observe only builds these after checking that no counter fell below the previous snapshot,
     * and the baseline is an earlier accepted snapshot, so every field is zero or more.
     */
    static final class Deltas {
        final long udpDatagrams;
        final long acceptedRtpPackets;
        final long completeVclAccessUnits;
        final long decoderQueueAccepted;
        final long mediaCodecInputQueued;
        final long decoderOutputs;
        final long surfaceSubmissions;

        Deltas(
                long udpDatagrams,
                long acceptedRtpPackets,
                long completeVclAccessUnits,
                long decoderQueueAccepted,
                long mediaCodecInputQueued,
                long decoderOutputs,
                long surfaceSubmissions
        ) {
            this.udpDatagrams = udpDatagrams;
            this.acceptedRtpPackets = acceptedRtpPackets;
            this.completeVclAccessUnits = completeVclAccessUnits;
            this.decoderQueueAccepted = decoderQueueAccepted;
            this.mediaCodecInputQueued = mediaCodecInputQueued;
            this.decoderOutputs = decoderOutputs;
            this.surfaceSubmissions = surfaceSubmissions;
        }

        String diagnosticString() {
            return "udp=" + udpDatagrams
                    + " rtp=" + acceptedRtpPackets
                    + " au=" + completeVclAccessUnits
                    + " queue=" + decoderQueueAccepted
                    + " codecIn=" + mediaCodecInputQueued
                    + " decoderOut=" + decoderOutputs
                    + " surface=" + surfaceSubmissions;
        }

        /**
         * Returned with every INVALID and REBASELINE decision, since those observations have no
         * baseline to measure against.
         */
        static final Deltas ZERO = new Deltas(0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * restartEvidence is set only when decoder-side counters grew without any surface submission;
     * rebaselined is set for INVALID and REBASELINE results, whose deltas are ZERO.
     */
    static final class Decision {
        final Binding binding;
        final boolean restartEvidence;
        final boolean rebaselined;
        final Stage diagnosticStage;
        final Deltas deltas;

        Decision(Binding binding, boolean restartEvidence, boolean rebaselined, Stage stage, Deltas deltas) {
            this.binding = binding;
            this.restartEvidence = restartEvidence;
            this.rebaselined = rebaselined;
            diagnosticStage = stage;
            this.deltas = deltas;
        }
    }

    /**
     * The gate keeps two of these: the baseline that deltas are measured from, and the previous
     * snapshot used for rollback checks.
     */
    private static final class Counters {
        private final long udpDatagrams;
        private final long acceptedRtpPackets;
        private final long completeVclAccessUnits;
        private final long decoderQueueAccepted;
        private final long mediaCodecInputQueued;
        private final long decoderOutputs;
        private final long surfaceSubmissions;

        private Counters(
                long udpDatagrams,
                long acceptedRtpPackets,
                long completeVclAccessUnits,
                long decoderQueueAccepted,
                long mediaCodecInputQueued,
                long decoderOutputs,
                long surfaceSubmissions
        ) {
            this.udpDatagrams = udpDatagrams;
            this.acceptedRtpPackets = acceptedRtpPackets;
            this.completeVclAccessUnits = completeVclAccessUnits;
            this.decoderQueueAccepted = decoderQueueAccepted;
            this.mediaCodecInputQueued = mediaCodecInputQueued;
            this.decoderOutputs = decoderOutputs;
            this.surfaceSubmissions = surfaceSubmissions;
        }

        static Counters from(VideoRuntimeHealthSnapshot snapshot) {
            if (snapshot == null) {
                return null;
            }
            return new Counters(
                    snapshot.udpDatagrams,
                    snapshot.acceptedRtpPackets,
                    snapshot.completeVclAccessUnits,
                    snapshot.decoderQueueAccepted,
                    snapshot.mediaCodecInputQueued,
                    snapshot.decoderOutputs,
                    snapshot.surfaceSubmissions);
        }

        boolean isValid() {
            return udpDatagrams >= 0L
                    && acceptedRtpPackets >= 0L
                    && completeVclAccessUnits >= 0L
                    && decoderQueueAccepted >= 0L
                    && mediaCodecInputQueued >= 0L
                    && decoderOutputs >= 0L
                    && surfaceSubmissions >= 0L;
        }

        /**
         * A drop in any single counter means the counters no longer follow the stored baseline; a
         * null previous also counts as a rollback.
         */
        boolean hasRollbackFrom(Counters previous) {
            return previous == null
                    || udpDatagrams < previous.udpDatagrams
                    || acceptedRtpPackets < previous.acceptedRtpPackets
                    || completeVclAccessUnits < previous.completeVclAccessUnits
                    || decoderQueueAccepted < previous.decoderQueueAccepted
                    || mediaCodecInputQueued < previous.mediaCodecInputQueued
                    || decoderOutputs < previous.decoderOutputs
                    || surfaceSubmissions < previous.surfaceSubmissions;
        }

        /**
         * Example: a baseline with decoderOutputs 40 and a current value of 43 gives a delta of 3.
         */
        Deltas deltaFrom(Counters baseline) {
            return new Deltas(
                    udpDatagrams - baseline.udpDatagrams,
                    acceptedRtpPackets - baseline.acceptedRtpPackets,
                    completeVclAccessUnits - baseline.completeVclAccessUnits,
                    decoderQueueAccepted - baseline.decoderQueueAccepted,
                    mediaCodecInputQueued - baseline.mediaCodecInputQueued,
                    decoderOutputs - baseline.decoderOutputs,
                    surfaceSubmissions - baseline.surfaceSubmissions);
        }
    }

    /**
     * All three are null together after clear or set together by bind; baseline is never newer
     * than previous.
     */
    private Binding binding;
    private Counters baseline;
    private Counters previous;

    synchronized Decision observe(
            VideoHealthWatchdog.Identity authority,
            long receiverGeneration,
            VideoRuntimeHealthSnapshot rawSnapshot
    ) {
        Binding candidate = rawSnapshot == null
                ? null
                : new Binding(
                        authority,
                        receiverGeneration,
                        rawSnapshot.mediaSessionGeneration,
                        rawSnapshot.decoderLifecycleGeneration);
        Counters current = Counters.from(rawSnapshot);
        if (candidate == null || !candidate.isValid() || current == null || !current.isValid()) {
            clear();
            return new Decision(null, false, true, Stage.INVALID, Deltas.ZERO);
        }
        // Also taken on the first valid observation, since binding is null then and equals returns
        // false.
        if (!candidate.equals(binding)) {
            bind(candidate, current);
            return new Decision(candidate, false, true, Stage.REBASELINE, Deltas.ZERO);
        }
        // Same binding but a counter went backwards: the current counters become both baseline and
        // previous instead of yielding negative deltas.
        if (current.hasRollbackFrom(previous)) {
            bind(candidate, current);
            return new Decision(candidate, false, true, Stage.REBASELINE, Deltas.ZERO);
        }

        Deltas deltas = current.deltaFrom(baseline);
        // previous advances on every accepted snapshot while baseline stays put, so rollback
        // checks use the latest values and deltas keep growing from the last surface submission.
        previous = current;
        // New surface submissions show the whole pipeline moved, so the baseline advances and no
        // restart evidence is reported.
        if (deltas.surfaceSubmissions > 0L) {
            baseline = current;
            return new Decision(candidate, false, false, Stage.SURFACE, deltas);
        }
        // UDP, RTP and access-unit growth alone is not evidence. Example: baseline queue 5, output
        // 7, surface 9 and current queue 8, output 7, surface 9 give deltas 3, 0, 0, so evidence
        // is true and the stage is DECODER_QUEUE.
        boolean evidence = deltas.decoderQueueAccepted > 0L
                || deltas.mediaCodecInputQueued > 0L
                || deltas.decoderOutputs > 0L;
        return new Decision(candidate, evidence, false, deepestStage(deltas), deltas);
    }

    /**
     * The next valid observe then rebaselines.
     */
    synchronized void reset() {
        clear();
    }

    private void bind(Binding newBinding, Counters current) {
        binding = newBinding;
        baseline = current;
        previous = current;
    }

    private void clear() {
        binding = null;
        baseline = null;
        previous = null;
    }

    /**
     * Checks from the deepest stage outwards and returns the first that grew, so a sample where
     * both RTP and codec input grew reports CODEC_INPUT; SURFACE never comes from here because
     * observe handles surface growth first.
     */
    private static Stage deepestStage(Deltas deltas) {
        if (deltas.decoderOutputs > 0L) {
            return Stage.DECODER_OUTPUT;
        }
        if (deltas.mediaCodecInputQueued > 0L) {
            return Stage.CODEC_INPUT;
        }
        if (deltas.decoderQueueAccepted > 0L) {
            return Stage.DECODER_QUEUE;
        }
        if (deltas.completeVclAccessUnits > 0L) {
            return Stage.ACCESS_UNIT;
        }
        if (deltas.acceptedRtpPackets > 0L) {
            return Stage.RTP;
        }
        if (deltas.udpDatagrams > 0L) {
            return Stage.UDP;
        }
        return Stage.NONE;
    }
}
