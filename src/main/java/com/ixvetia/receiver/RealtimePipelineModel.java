/*
 * Turns successive cumulative counter readings from the receive path into per-window diagnostics.
 * Each call to update takes a Sample. An invalid sample clears the baseline. A sample whose
 * binding differs from the baseline, or whose counters went backwards, becomes the new baseline. A
 * matching sample at least 900 ms later is diffed against the baseline by createSnapshot, which
 * produces deltas, per-second rates and one state code for each of six stages: sender, network,
 * recovery, queue, codec and surface. The only mutable state is the baseline Sample and the last
 * Snapshot, and the class has no synchronization, so concurrent callers would need outside
 * coordination.
 */
package com.ixvetia.receiver;

/**
 * State machine for the realtime path diagnostics. Counter deltas are turned
 * into rates and stage states only after at least MIN_WINDOW_MS has passed
 * since a baseline sample with the same binding.
 */
final class RealtimePipelineModel {
    /**
     * Codes stored in the Snapshot stage fields; the not-ready snapshots built by empty set every
     * stage to STATE_UNAVAILABLE.
     */
    static final int STATE_OK = 0;
    static final int STATE_WARNING = 1;
    static final int STATE_CRITICAL = 2;
    static final int STATE_UNAVAILABLE = 3;

    /**
     * update keeps returning the previous snapshot until a sample is at least this far past the
     * baseline; for example, with a baseline at 1000 ms, a sample at 1850 ms (elapsed 850) is held
     * back and one at 1900 ms (elapsed 900) produces a snapshot.
     */
    private static final long MIN_WINDOW_MS = 900L;
    /**
     * Queue-age limits of 16 ms and 33 ms, compared with strict greater-than against
     * latestQueueAgeNanos, and only when decoderPipelineAvailable is set.
     */
    private static final long QUEUE_WARNING_NANOS = 16_000_000L;
    private static final long QUEUE_CRITICAL_NANOS = 33_000_000L;
    /**
     * Ratios of the accepted RTP rate to the sender's reported RTP rate; with the sender at 1000
     * packets/s, accepting 600/s is below 700 and gives a network warning, while 90/s is below 100
     * and counts as source starvation.
     */
    private static final double NETWORK_INGRESS_WARNING_RATIO = 0.70;
    private static final double NETWORK_INGRESS_CRITICAL_RATIO = 0.10;

    /**
     * One raw reading. Most long fields are cumulative counters that are diffed between samples.
     * The generation fields, sender identity and availability flags form the binding. The sender
     * telemetry counts are already per senderTelemetryWindowMs and are not diffed. The queue age,
     * submit interval, surface age, rtt and ring depth values are copied into the snapshot as they
     * stand.
     */
    static final class Sample {
        final long sampleAtMs;
        final long receiverGeneration;
        final long mediaGeneration;
        final long decoderGeneration;
        final long pageGeneration;
        final int targetFps;
        final boolean senderReady;
        final String senderSessionId;
        final long senderGeneration;
        final String senderProfile;
        final boolean senderTelemetryAvailable;
        final long senderTelemetryWindowMs;
        final long senderMediaRtpPackets;
        final long senderMarkerAccessUnits;
        final boolean transportAvailable;
        final boolean nativeIngressAvailable;
        final boolean kernelDropsSupported;
        final boolean decoderPipelineAvailable;
        final boolean surfaceTelemetryAvailable;
        final long udpDatagrams;
        final long acceptedRtpPackets;
        final long reorderedRtpPackets;
        final long completeVclAccessUnits;
        final long damagedAccessUnits;
        final long decoderQueueOffers;
        final long decoderQueueAccepted;
        final long codecInputOffers;
        final long codecInputQueued;
        final long decoderOutputs;
        final long surfaceSubmissions;
        final long droppedFrames;
        final long queueDrops;
        final long decoderDrops;
        final long fatalDecoderFaults;
        final long ringFullEvents;
        final long ringWaitCount;
        final long ringWaitTotalNanos;
        final long kernelDrops;
        final long receiveErrors;
        final long truncatedPackets;
        final long rtpLossPackets;
        final long nackRequests;
        final long nackWindowRecoveries;
        final long fecRecoveredPackets;
        final long pliAckTimeouts;
        final long recoveryWaits;
        final long senderStarvationEvents;
        final long surfaceGaps100Ms;
        final long surfaceGaps250Ms;
        final long surfaceReleasesOver5Ms;
        final long surfaceIntervalsOver75Ms;
        final long surfaceIntervalsOver150Ms;
        final long latestQueueAgeNanos;
        final long latestSubmitIntervalNanos;
        final long lastSurfaceAgeMs;
        final long rttMs;
        final int ringDepth;
        final int ringHighWater;

        Sample(
                long sampleAtMs,
                long receiverGeneration,
                long mediaGeneration,
                long decoderGeneration,
                long pageGeneration,
                int targetFps,
                boolean senderReady,
                String senderSessionId,
                long senderGeneration,
                String senderProfile,
                boolean senderTelemetryAvailable,
                long senderTelemetryWindowMs,
                long senderMediaRtpPackets,
                long senderMarkerAccessUnits,
                boolean transportAvailable,
                boolean nativeIngressAvailable,
                boolean kernelDropsSupported,
                boolean decoderPipelineAvailable,
                boolean surfaceTelemetryAvailable,
                long udpDatagrams,
                long acceptedRtpPackets,
                long reorderedRtpPackets,
                long completeVclAccessUnits,
                long damagedAccessUnits,
                long decoderQueueOffers,
                long decoderQueueAccepted,
                long codecInputOffers,
                long codecInputQueued,
                long decoderOutputs,
                long surfaceSubmissions,
                long droppedFrames,
                long queueDrops,
                long decoderDrops,
                long fatalDecoderFaults,
                long ringFullEvents,
                long ringWaitCount,
                long ringWaitTotalNanos,
                long kernelDrops,
                long receiveErrors,
                long truncatedPackets,
                long rtpLossPackets,
                long nackRequests,
                long nackWindowRecoveries,
                long fecRecoveredPackets,
                long pliAckTimeouts,
                long recoveryWaits,
                long senderStarvationEvents,
                long surfaceGaps100Ms,
                long surfaceGaps250Ms,
                long surfaceReleasesOver5Ms,
                long surfaceIntervalsOver75Ms,
                long surfaceIntervalsOver150Ms,
                long latestQueueAgeNanos,
                long latestSubmitIntervalNanos,
                long lastSurfaceAgeMs,
                long rttMs,
                int ringDepth,
                int ringHighWater
        ) {
            this.sampleAtMs = sampleAtMs;
            this.receiverGeneration = receiverGeneration;
            this.mediaGeneration = mediaGeneration;
            this.decoderGeneration = decoderGeneration;
            this.pageGeneration = pageGeneration;
            this.targetFps = targetFps;
            this.senderReady = senderReady;
            this.senderSessionId = normalizeBinding(senderSessionId);
            this.senderGeneration = senderGeneration;
            this.senderProfile = normalizeBinding(senderProfile);
            this.senderTelemetryAvailable = senderTelemetryAvailable;
            this.senderTelemetryWindowMs = senderTelemetryWindowMs;
            this.senderMediaRtpPackets = senderMediaRtpPackets;
            this.senderMarkerAccessUnits = senderMarkerAccessUnits;
            this.transportAvailable = transportAvailable;
            this.nativeIngressAvailable = nativeIngressAvailable;
            this.kernelDropsSupported = kernelDropsSupported;
            this.decoderPipelineAvailable = decoderPipelineAvailable;
            this.surfaceTelemetryAvailable = surfaceTelemetryAvailable;
            this.udpDatagrams = udpDatagrams;
            this.acceptedRtpPackets = acceptedRtpPackets;
            this.reorderedRtpPackets = reorderedRtpPackets;
            this.completeVclAccessUnits = completeVclAccessUnits;
            this.damagedAccessUnits = damagedAccessUnits;
            this.decoderQueueOffers = decoderQueueOffers;
            this.decoderQueueAccepted = decoderQueueAccepted;
            this.codecInputOffers = codecInputOffers;
            this.codecInputQueued = codecInputQueued;
            this.decoderOutputs = decoderOutputs;
            this.surfaceSubmissions = surfaceSubmissions;
            this.droppedFrames = droppedFrames;
            this.queueDrops = queueDrops;
            this.decoderDrops = decoderDrops;
            this.fatalDecoderFaults = fatalDecoderFaults;
            this.ringFullEvents = ringFullEvents;
            this.ringWaitCount = ringWaitCount;
            this.ringWaitTotalNanos = ringWaitTotalNanos;
            this.kernelDrops = kernelDrops;
            this.receiveErrors = receiveErrors;
            this.truncatedPackets = truncatedPackets;
            this.rtpLossPackets = rtpLossPackets;
            this.nackRequests = nackRequests;
            this.nackWindowRecoveries = nackWindowRecoveries;
            this.fecRecoveredPackets = fecRecoveredPackets;
            this.pliAckTimeouts = pliAckTimeouts;
            this.recoveryWaits = recoveryWaits;
            this.senderStarvationEvents = senderStarvationEvents;
            this.surfaceGaps100Ms = surfaceGaps100Ms;
            this.surfaceGaps250Ms = surfaceGaps250Ms;
            this.surfaceReleasesOver5Ms = surfaceReleasesOver5Ms;
            this.surfaceIntervalsOver75Ms = surfaceIntervalsOver75Ms;
            this.surfaceIntervalsOver150Ms = surfaceIntervalsOver150Ms;
            this.latestQueueAgeNanos = latestQueueAgeNanos;
            this.latestSubmitIntervalNanos = latestSubmitIntervalNanos;
            this.lastSurfaceAgeMs = lastSurfaceAgeMs;
            this.rttMs = rttMs;
            this.ringDepth = ringDepth;
            this.ringHighWater = ringHighWater;
        }

        /**
         * A sample is usable only if its time and the receiver and decoder generations are
         * positive; media and page generation may be zero. A ready sender must have a non-empty
         * session id and profile and a positive generation. Sender telemetry is only accepted
         * together with a ready sender and a positive window. For example,
         * senderTelemetryAvailable true with senderReady false makes the whole sample invalid.
         */
        boolean hasValidBinding() {
            return sampleAtMs > 0L
                    && receiverGeneration > 0L
                    && mediaGeneration >= 0L
                    && decoderGeneration > 0L
                    && pageGeneration >= 0L
                    && (!senderReady
                    || (senderSessionId.length() > 0
                    && senderGeneration > 0L
                    && senderProfile.length() > 0))
                    && (!senderTelemetryAvailable
                    || (senderReady
                    && senderTelemetryWindowMs > 0L
                    && senderMediaRtpPackets >= 0L
                    && senderMarkerAccessUnits >= 0L));
        }

        /**
         * Two samples belong to the same window series when all generations, the sender identity
         * and the five transport, ingress, kernel, decoder and surface availability flags match.
         * senderTelemetryAvailable and targetFps are not compared, so they can change without
         * forcing a new baseline.
         */
        boolean sameBinding(Sample other) {
            return other != null
                    && receiverGeneration == other.receiverGeneration
                    && mediaGeneration == other.mediaGeneration
                    && decoderGeneration == other.decoderGeneration
                    && pageGeneration == other.pageGeneration
                    && senderReady == other.senderReady
                    && senderSessionId.equals(other.senderSessionId)
                    && senderGeneration == other.senderGeneration
                    && senderProfile.equals(other.senderProfile)
                    && transportAvailable == other.transportAvailable
                    && nativeIngressAvailable == other.nativeIngressAvailable
                    && kernelDropsSupported == other.kernelDropsSupported
                    && decoderPipelineAvailable == other.decoderPipelineAvailable
                    && surfaceTelemetryAvailable == other.surfaceTelemetryAvailable;
        }

        /**
         * Null becomes the empty string, so sameBinding can call equals and hasValidBinding can
         * check length without null tests; a null id and an empty id therefore compare equal.
         */
        private static String normalizeBinding(String value) {
            return value == null ? "" : value;
        }
    }

    /**
     * Result for one window. The count fields hold deltas over elapsedMs, not totals. The rate
     * fields are per second. The state fields hold STATE_* codes. When ready is false, only
     * message carries information.
     */
    static final class Snapshot {
        final boolean ready;
        final String message;
        final long elapsedMs;
        final int targetFps;
        final boolean transportAvailable;
        final boolean nativeIngressAvailable;
        final boolean kernelDropsSupported;
        final boolean decoderPipelineAvailable;
        final boolean surfaceTelemetryAvailable;
        final boolean senderTelemetryAvailable;
        final long udpDatagrams;
        final long acceptedRtpPackets;
        final long reorderedRtpPackets;
        final long completeAccessUnits;
        final long damagedAccessUnits;
        final long queueOffers;
        final long queueAccepted;
        final long codecOffers;
        final long codecQueued;
        final long decoderOutputs;
        final long surfaceSubmissions;
        final long droppedFrames;
        final long queueDrops;
        final long decoderDrops;
        final long fatalDecoderFaults;
        final long ringFullEvents;
        final long ringWaitCount;
        final long ringWaitTotalNanos;
        final long kernelDrops;
        final long receiveErrors;
        final long truncatedPackets;
        final long rtpLossPackets;
        final long nackRequests;
        final long nackWindowRecoveries;
        final long fecRecoveredPackets;
        final long pliAckTimeouts;
        final long recoveryWaits;
        final long senderStarvationEvents;
        final long surfaceGaps100Ms;
        final long surfaceGaps250Ms;
        final long surfaceReleasesOver5Ms;
        final long surfaceIntervalsOver75Ms;
        final long surfaceIntervalsOver150Ms;
        final long latestQueueAgeNanos;
        final long latestSubmitIntervalNanos;
        final long lastSurfaceAgeMs;
        final long rttMs;
        final int ringDepth;
        final int ringHighWater;
        final double udpRate;
        final double acceptedRtpRate;
        final double completeAccessUnitRate;
        final double queueAcceptedRate;
        final double codecQueuedRate;
        final double decoderOutputRate;
        final double surfaceFps;
        final double senderMediaRtpRate;
        final double senderEncodedFps;
        final int senderState;
        final int networkState;
        final int recoveryState;
        final int queueState;
        final int codecState;
        final int surfaceState;

        private Snapshot(
                boolean ready,
                String message,
                long elapsedMs,
                int targetFps,
                boolean transportAvailable,
                boolean nativeIngressAvailable,
                boolean kernelDropsSupported,
                boolean decoderPipelineAvailable,
                boolean surfaceTelemetryAvailable,
                boolean senderTelemetryAvailable,
                long udpDatagrams,
                long acceptedRtpPackets,
                long reorderedRtpPackets,
                long completeAccessUnits,
                long damagedAccessUnits,
                long queueOffers,
                long queueAccepted,
                long codecOffers,
                long codecQueued,
                long decoderOutputs,
                long surfaceSubmissions,
                long droppedFrames,
                long queueDrops,
                long decoderDrops,
                long fatalDecoderFaults,
                long ringFullEvents,
                long ringWaitCount,
                long ringWaitTotalNanos,
                long kernelDrops,
                long receiveErrors,
                long truncatedPackets,
                long rtpLossPackets,
                long nackRequests,
                long nackWindowRecoveries,
                long fecRecoveredPackets,
                long pliAckTimeouts,
                long recoveryWaits,
                long senderStarvationEvents,
                long surfaceGaps100Ms,
                long surfaceGaps250Ms,
                long surfaceReleasesOver5Ms,
                long surfaceIntervalsOver75Ms,
                long surfaceIntervalsOver150Ms,
                long latestQueueAgeNanos,
                long latestSubmitIntervalNanos,
                long lastSurfaceAgeMs,
                long rttMs,
                int ringDepth,
                int ringHighWater,
                double udpRate,
                double acceptedRtpRate,
                double completeAccessUnitRate,
                double queueAcceptedRate,
                double codecQueuedRate,
                double decoderOutputRate,
                double surfaceFps,
                double senderMediaRtpRate,
                double senderEncodedFps,
                int senderState,
                int networkState,
                int recoveryState,
                int queueState,
                int codecState,
                int surfaceState
        ) {
            this.ready = ready;
            this.message = message;
            this.elapsedMs = elapsedMs;
            this.targetFps = targetFps;
            this.transportAvailable = transportAvailable;
            this.nativeIngressAvailable = nativeIngressAvailable;
            this.kernelDropsSupported = kernelDropsSupported;
            this.decoderPipelineAvailable = decoderPipelineAvailable;
            this.surfaceTelemetryAvailable = surfaceTelemetryAvailable;
            this.senderTelemetryAvailable = senderTelemetryAvailable;
            this.udpDatagrams = udpDatagrams;
            this.acceptedRtpPackets = acceptedRtpPackets;
            this.reorderedRtpPackets = reorderedRtpPackets;
            this.completeAccessUnits = completeAccessUnits;
            this.damagedAccessUnits = damagedAccessUnits;
            this.queueOffers = queueOffers;
            this.queueAccepted = queueAccepted;
            this.codecOffers = codecOffers;
            this.codecQueued = codecQueued;
            this.decoderOutputs = decoderOutputs;
            this.surfaceSubmissions = surfaceSubmissions;
            this.droppedFrames = droppedFrames;
            this.queueDrops = queueDrops;
            this.decoderDrops = decoderDrops;
            this.fatalDecoderFaults = fatalDecoderFaults;
            this.ringFullEvents = ringFullEvents;
            this.ringWaitCount = ringWaitCount;
            this.ringWaitTotalNanos = ringWaitTotalNanos;
            this.kernelDrops = kernelDrops;
            this.receiveErrors = receiveErrors;
            this.truncatedPackets = truncatedPackets;
            this.rtpLossPackets = rtpLossPackets;
            this.nackRequests = nackRequests;
            this.nackWindowRecoveries = nackWindowRecoveries;
            this.fecRecoveredPackets = fecRecoveredPackets;
            this.pliAckTimeouts = pliAckTimeouts;
            this.recoveryWaits = recoveryWaits;
            this.senderStarvationEvents = senderStarvationEvents;
            this.surfaceGaps100Ms = surfaceGaps100Ms;
            this.surfaceGaps250Ms = surfaceGaps250Ms;
            this.surfaceReleasesOver5Ms = surfaceReleasesOver5Ms;
            this.surfaceIntervalsOver75Ms = surfaceIntervalsOver75Ms;
            this.surfaceIntervalsOver150Ms = surfaceIntervalsOver150Ms;
            this.latestQueueAgeNanos = latestQueueAgeNanos;
            this.latestSubmitIntervalNanos = latestSubmitIntervalNanos;
            this.lastSurfaceAgeMs = lastSurfaceAgeMs;
            this.rttMs = rttMs;
            this.ringDepth = ringDepth;
            this.ringHighWater = ringHighWater;
            this.udpRate = udpRate;
            this.acceptedRtpRate = acceptedRtpRate;
            this.completeAccessUnitRate = completeAccessUnitRate;
            this.queueAcceptedRate = queueAcceptedRate;
            this.codecQueuedRate = codecQueuedRate;
            this.decoderOutputRate = decoderOutputRate;
            this.surfaceFps = surfaceFps;
            this.senderMediaRtpRate = senderMediaRtpRate;
            this.senderEncodedFps = senderEncodedFps;
            this.senderState = senderState;
            this.networkState = networkState;
            this.recoveryState = recoveryState;
            this.queueState = queueState;
            this.codecState = codecState;
            this.surfaceState = surfaceState;
        }

        /**
         * Not-ready result with the given message, used when no valid binding exists.
         */
        private static Snapshot unavailable(String message) {
            return empty(false, message);
        }

        /**
         * Not-ready result returned while a fresh baseline has just been taken.
         */
        private static Snapshot warming(Sample baseline, String message) {
            return empty(false, message);
        }

        /**
         * All counts and rates are zero, lastSurfaceAgeMs and rttMs are -1, and all six stages are
         * STATE_UNAVAILABLE.
         */
        private static Snapshot empty(boolean ready, String message) {
            return new Snapshot(
                    ready, message, 0L, 0, false, false, false, false, false, false,
                    0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                    0L, 0L, -1L, -1L, 0, 0,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    STATE_UNAVAILABLE, STATE_UNAVAILABLE, STATE_UNAVAILABLE,
                    STATE_UNAVAILABLE, STATE_UNAVAILABLE, STATE_UNAVAILABLE
            );
        }
    }

    /**
     * Window start: the last sample accepted as a baseline, or null before the first valid sample,
     * after an invalid one, or after reset.
     */
    private Sample baseline;
    /**
     * Returned unchanged by update while the current window is still shorter than MIN_WINDOW_MS.
     */
    private Snapshot latest = Snapshot.unavailable("等待串流");

    /**
     * Feeds one sample through the state machine and returns the snapshot for the caller to show.
     * The result may be a fresh snapshot, a not-ready one, or the previous one unchanged.
     */
    Snapshot update(Sample sample) {
        // Dropping the baseline here means the next valid sample always starts a new warm-up
        // instead of being diffed across the invalid gap.
        if (sample == null || !sample.hasValidBinding()) {
            baseline = null;
            latest = Snapshot.unavailable("等待有效媒体代际");
            return latest;
        }
        // Diffing across a binding change or a counter reset would give meaningless or negative
        // deltas, so the sample becomes the new baseline. Because countersRegressed also treats a
        // non-advancing timestamp as regression, a repeated sample with the same sampleAtMs
        // replaces the baseline and restarts the wait.
        if (baseline == null
                || !baseline.sameBinding(sample)
                || countersRegressed(baseline, sample)) {
            baseline = sample;
            latest = Snapshot.warming(sample, "建立 1 秒基线");
            return latest;
        }
        long elapsed = sample.sampleAtMs - baseline.sampleAtMs;
        // The baseline is not advanced here, so the window keeps growing across short samples
        // until it reaches 900 ms. The returned snapshot may be the previous window's result or
        // the warming one.
        if (elapsed < MIN_WINDOW_MS) {
            return latest;
        }
        Snapshot snapshot = createSnapshot(baseline, sample, elapsed);
        // The diffed sample becomes the next baseline, so windows follow each other without gaps
        // or overlap.
        baseline = sample;
        latest = snapshot;
        return snapshot;
    }

    /**
     * After this, the next valid sample only sets a baseline, and a ready snapshot needs one more
     * sample at least 900 ms later.
     */
    void reset() {
        baseline = null;
        latest = Snapshot.unavailable("等待诊断采样");
    }

    /**
     * Reads the last stored snapshot without taking a sample or changing state.
     */
    Snapshot latest() {
        return latest;
    }

    /**
     * Called only from update once the two samples share a binding, no counter has decreased and
     * elapsed is at least MIN_WINDOW_MS, so every delta below is zero or positive.
     */
    private static Snapshot createSnapshot(Sample old, Sample now, long elapsed) {
        long udp = delta(old.udpDatagrams, now.udpDatagrams);
        long accepted = delta(old.acceptedRtpPackets, now.acceptedRtpPackets);
        long reordered = delta(old.reorderedRtpPackets,
                now.reorderedRtpPackets);
        long vcl = delta(old.completeVclAccessUnits,
                now.completeVclAccessUnits);
        long damaged = delta(old.damagedAccessUnits,
                now.damagedAccessUnits);
        long queueOffers = delta(old.decoderQueueOffers,
                now.decoderQueueOffers);
        long queueAccepted = delta(old.decoderQueueAccepted,
                now.decoderQueueAccepted);
        long codecOffers = delta(old.codecInputOffers,
                now.codecInputOffers);
        long codecQueued = delta(old.codecInputQueued,
                now.codecInputQueued);
        long outputs = delta(old.decoderOutputs, now.decoderOutputs);
        long submitted = delta(old.surfaceSubmissions,
                now.surfaceSubmissions);

        long dropped = delta(old.droppedFrames, now.droppedFrames);
        long queueDrops = delta(old.queueDrops, now.queueDrops);
        long decoderDrops = delta(old.decoderDrops, now.decoderDrops);
        long fatalFaults = delta(old.fatalDecoderFaults,
                now.fatalDecoderFaults);
        long ringFull = delta(old.ringFullEvents, now.ringFullEvents);
        long ringWaitCount = delta(old.ringWaitCount,
                now.ringWaitCount);
        long ringWaitTotal = delta(old.ringWaitTotalNanos,
                now.ringWaitTotalNanos);
        long kernelDrops = delta(old.kernelDrops, now.kernelDrops);
        long receiveErrors = delta(old.receiveErrors,
                now.receiveErrors);
        long truncated = delta(old.truncatedPackets,
                now.truncatedPackets);
        long rtpLoss = delta(old.rtpLossPackets,
                now.rtpLossPackets);
        long nackRequests = delta(old.nackRequests,
                now.nackRequests);
        long nackResolved = delta(old.nackWindowRecoveries,
                now.nackWindowRecoveries);
        long fecRecovered = delta(old.fecRecoveredPackets,
                now.fecRecoveredPackets);
        long pliAckTimeouts = delta(old.pliAckTimeouts,
                now.pliAckTimeouts);
        long recoveryWaits = delta(old.recoveryWaits,
                now.recoveryWaits);
        long senderStarvation = delta(old.senderStarvationEvents,
                now.senderStarvationEvents);
        long freeze100 = delta(old.surfaceGaps100Ms,
                now.surfaceGaps100Ms);
        long freeze250 = delta(old.surfaceGaps250Ms,
                now.surfaceGaps250Ms);
        long slowRelease = delta(old.surfaceReleasesOver5Ms,
                now.surfaceReleasesOver5Ms);
        long largeInterval = delta(old.surfaceIntervalsOver75Ms,
                now.surfaceIntervalsOver75Ms);
        long hugeInterval = delta(old.surfaceIntervalsOver150Ms,
                now.surfaceIntervalsOver150Ms);
        // Window rates are per second over elapsed; for example, 27 surface submissions in 900 ms
        // give 30.0.
        double udpRate = rate(udp, elapsed);
        double acceptedRate = rate(accepted, elapsed);
        double vclRate = rate(vcl, elapsed);
        double queueRate = rate(queueAccepted, elapsed);
        double codecRate = rate(codecQueued, elapsed);
        double decodeRate = rate(outputs, elapsed);
        double surfaceRate = rate(submitted, elapsed);
        // The sender's counts cover its own reporting window, so they are divided by
        // senderTelemetryWindowMs, not by elapsed; 120 marker access units over 2000 ms give 60.0.
        double senderRtpRate = now.senderTelemetryAvailable
            ? rate(now.senderMediaRtpPackets, now.senderTelemetryWindowMs)
            : 0.0;
        double senderFrameRate = now.senderTelemetryAvailable
            ? rate(now.senderMarkerAccessUnits, now.senderTelemetryWindowMs)
            : 0.0;
        // Sender frame rate is graded against targetFps. With a target of 60, below 42 is
        // critical, and from 42 up to but not including 57 is a warning. With targetFps of zero or
        // less, a ready sender with telemetry is always OK.
        int senderState;
        if (now.senderReady) {
            if (!now.senderTelemetryAvailable) {
                senderState = STATE_UNAVAILABLE;
            } else if (now.targetFps > 0
                    && senderFrameRate < now.targetFps * 0.70) {
                senderState = STATE_CRITICAL;
            } else if (now.targetFps > 0
                    && senderFrameRate < now.targetFps * 0.95) {
                senderState = STATE_WARNING;
            } else {
                senderState = STATE_OK;
            }
        } else {
            // A sender that is not ready is reported as critical.
            senderState = STATE_CRITICAL;
        }

        // A ratio against the sender's RTP rate is only meaningful when the sender reported at
        // least one media packet in its window.
        boolean senderClockComparable =
            now.senderTelemetryAvailable && now.senderMediaRtpPackets > 0L;

        // Starvation means less than one datagram or one accepted packet per second, or accepted
        // packets under 10% of the sender rate; with the sender at 500 packets/s, an accepted rate
        // of 40 is below 50 and counts.
        boolean sourceStarvation =
            senderClockComparable
                && (udpRate < 1.0
                || acceptedRate < 1.0
                || acceptedRate
                < senderRtpRate * NETWORK_INGRESS_CRITICAL_RATIO);

        // Ingress that trails the sender's RTP rate, but is not starved,
        // only counts as a warning.
        boolean ingressBelowSender =
            senderClockComparable
                && !sourceStarvation
                && acceptedRate
                < senderRtpRate * NETWORK_INGRESS_WARNING_RATIO;

        // Sender telemetry reporting no media packets means the sender is
        // idle, so its starvation events are not a network fault.
        boolean senderIdleForConnection =
            now.senderTelemetryAvailable
                && now.senderMediaRtpPackets <= 0L;

        // Any starvation event in the window counts unless sender telemetry shows an idle sender.
        // Without sender telemetry, senderIdleForConnection is false, so the events still count.
        boolean senderStarved =
            senderStarvation > 0L && !senderIdleForConnection;

        // Kernel drops count only when native ingress reports them and supports them, and
        // ring-full events only with native ingress; receive errors and truncation are not gated
        // this way.
        boolean kernelDropped = now.nativeIngressAvailable
                && now.kernelDropsSupported
                && kernelDrops > 0L;
        boolean ringOverflowed = now.nativeIngressAvailable
                && ringFull > 0L;

        // The stage is unavailable without transport. With transport and clean counters, it is OK
        // only when native ingress is available and stays unavailable otherwise.
        int networkState = STATE_UNAVAILABLE;
        if (now.transportAvailable) {
            if (kernelDropped
                    || receiveErrors > 0L
                    || truncated > 0L
                    || sourceStarvation
                    || senderStarved) {
                networkState = STATE_CRITICAL;
            } else if (ringOverflowed
                    || rtpLoss > 0L
                    || ingressBelowSender) {
                networkState = STATE_WARNING;
            } else {
                networkState = now.nativeIngressAvailable
                        ? STATE_OK : STATE_UNAVAILABLE;
            }
        }

        // Two or more damaged access units, or any PLI ack timeout, is critical. A single damaged
        // unit, or any loss, NACK, FEC or recovery-wait activity, is a warning. For example,
        // damaged 1 gives a warning and damaged 2 is critical. Availability flags do not gate this
        // stage.
        int recoveryState = damaged > 1L || pliAckTimeouts > 0L
                ? STATE_CRITICAL
                : damaged > 0L
                        || rtpLoss > 0L
                        || nackRequests > 0L
                        || nackResolved > 0L
                        || fecRecovered > 0L
                        || recoveryWaits > 0L
                        ? STATE_WARNING : STATE_OK;
        // More than one queue drop, or a queue age over 33 ms, is critical. One drop, more than
        // one offer not accepted, or an age over 16 ms is a warning. For example, 62 offers with
        // 60 accepted differ by 2 and warn, while a gap of 1 is tolerated.
        int queueState = queueDrops > 1L
                || (now.decoderPipelineAvailable
                && now.latestQueueAgeNanos
                > QUEUE_CRITICAL_NANOS)
                ? STATE_CRITICAL
                : queueDrops > 0L
                        || queueOffers - queueAccepted > 1L
                        || (now.decoderPipelineAvailable
                        && now.latestQueueAgeNanos
                        > QUEUE_WARNING_NANOS)
                        ? STATE_WARNING : STATE_OK;
        // Any fatal fault or decoder drop is critical. So is producing under 85% of queued inputs:
        // with 60 queued, 50 outputs are below 51. Under 95% (56 is below 57), or more than one
        // rejected codec offer, is a warning, and 58 outputs is OK. This stage is not gated on
        // decoderPipelineAvailable.
        int codecState =
            fatalFaults > 0L
                || decoderDrops > 0L
                || downstreamFallsBehind(codecQueued, outputs, 0.85)
                ? STATE_CRITICAL
                : codecOffers - codecQueued > 1L
                || downstreamFallsBehind(codecQueued, outputs, 0.95)
                    ? STATE_WARNING
                    : STATE_OK;

        // The fallback surface state when no threshold is hit is OK with surface telemetry and
        // unavailable without it.
        int surfaceBaseState =
            now.surfaceTelemetryAvailable
                ? STATE_OK : STATE_UNAVAILABLE;

        // With surface telemetry, any 250 ms gap, a last frame older than 100 ms, or submissions
        // under 85% of decoder outputs is critical. Any 100 ms gap, a 75 ms interval, or
        // submissions under 95% of outputs is a warning. slowRelease and hugeInterval are only
        // reported, not graded.
        int surfaceState =
            now.surfaceTelemetryAvailable
                && (freeze250 > 0L
                || now.lastSurfaceAgeMs > 100L
                || downstreamFallsBehind(outputs, submitted, 0.85))
                ? STATE_CRITICAL
                : now.surfaceTelemetryAvailable
                && (freeze100 > 0L
                || largeInterval > 0L
                || downstreamFallsBehind(outputs, submitted,
                0.95))
                    ? STATE_WARNING
                    : surfaceBaseState;

        // A ready snapshot carries an empty message. It takes deltas and rates from this window,
        // and its point-in-time values and flags from the newer sample.
        return new Snapshot(
                true, "", elapsed, now.targetFps,
                now.transportAvailable, now.nativeIngressAvailable,
                now.kernelDropsSupported, now.decoderPipelineAvailable,
                now.surfaceTelemetryAvailable, now.senderTelemetryAvailable,
                udp, accepted, reordered, vcl, damaged,
                queueOffers, queueAccepted, codecOffers, codecQueued,
                outputs, submitted, dropped, queueDrops, decoderDrops,
                fatalFaults, ringFull, ringWaitCount, ringWaitTotal,
                kernelDrops, receiveErrors, truncated, rtpLoss,
                nackRequests, nackResolved, fecRecovered, pliAckTimeouts,
                recoveryWaits, senderStarvation,
                freeze100, freeze250, slowRelease, largeInterval,
                hugeInterval, now.latestQueueAgeNanos,
                now.latestSubmitIntervalNanos, now.lastSurfaceAgeMs,
                now.rttMs, now.ringDepth, now.ringHighWater,
                udpRate, acceptedRate, vclRate, queueRate,
                codecRate, decodeRate, surfaceRate,
                senderRtpRate, senderFrameRate, senderState, networkState,
                recoveryState, queueState, codecState, surfaceState
        );
    }

    /**
     * True when time did not advance or any cumulative counter is lower than in the baseline, such
     * as after a counter source restarts. The sender window counts are left out because they are
     * not cumulative.
     */
    private static boolean countersRegressed(Sample old, Sample now) {
        return now.sampleAtMs <= old.sampleAtMs
                || now.udpDatagrams < old.udpDatagrams
                || now.acceptedRtpPackets < old.acceptedRtpPackets
                || now.reorderedRtpPackets < old.reorderedRtpPackets
                || now.completeVclAccessUnits < old.completeVclAccessUnits
                || now.damagedAccessUnits < old.damagedAccessUnits
                || now.decoderQueueOffers < old.decoderQueueOffers
                || now.decoderQueueAccepted < old.decoderQueueAccepted
                || now.codecInputOffers < old.codecInputOffers
                || now.codecInputQueued < old.codecInputQueued
                || now.decoderOutputs < old.decoderOutputs
                || now.surfaceSubmissions < old.surfaceSubmissions
                || now.droppedFrames < old.droppedFrames
                || now.queueDrops < old.queueDrops
                || now.decoderDrops < old.decoderDrops
                || now.fatalDecoderFaults < old.fatalDecoderFaults
                || now.ringFullEvents < old.ringFullEvents
                || now.ringWaitCount < old.ringWaitCount
                || now.ringWaitTotalNanos < old.ringWaitTotalNanos
                || now.kernelDrops < old.kernelDrops
                || now.receiveErrors < old.receiveErrors
                || now.truncatedPackets < old.truncatedPackets
                || now.rtpLossPackets < old.rtpLossPackets
                || now.nackRequests < old.nackRequests
                || now.nackWindowRecoveries < old.nackWindowRecoveries
                || now.fecRecoveredPackets < old.fecRecoveredPackets
                || now.pliAckTimeouts < old.pliAckTimeouts
                || now.recoveryWaits < old.recoveryWaits
                || now.senderStarvationEvents < old.senderStarvationEvents
                || now.surfaceGaps100Ms < old.surfaceGaps100Ms
                || now.surfaceGaps250Ms < old.surfaceGaps250Ms
                || now.surfaceReleasesOver5Ms < old.surfaceReleasesOver5Ms
                || now.surfaceIntervalsOver75Ms < old.surfaceIntervalsOver75Ms
                || now.surfaceIntervalsOver150Ms < old.surfaceIntervalsOver150Ms;
    }

    /**
     * Plain subtraction; non-negative results rely on update rejecting regressed counters before
     * createSnapshot runs.
     */
    private static long delta(long old, long now) {
        return now - old;
    }

    /**
     * Requires more than one upstream item, so windows with 0 or 1 items never flag. For example,
     * upstream 1 with downstream 0 is false, and upstream 20 with downstream 16 at ratio 0.85 is
     * true because 16 is below 17.
     */
    private static boolean downstreamFallsBehind(
            long upstream,
            long downstream,
            double requiredRatio
    ) {
        return upstream > 1L && downstream < upstream * requiredRatio;
    }

    /**
     * A non-positive window yields 0.0 instead of dividing by zero. Multiplying by 1000.0 first
     * makes the arithmetic floating-point, so 5 counts over 900 ms give about 5.56, not a
     * truncated value.
     */
    private static double rate(long count, long elapsedMs) {
        return elapsedMs <= 0L ? 0.0 : count * 1000.0 / elapsedMs;
    }
}
