/*
 * Collects one media session generation's frame lifecycle telemetry into an immutable value. It
 * records frames that reached the surface or ended as confirmed drops, expired or abandoned
 * observations, along with age percentiles for those outcomes, in-flight gauges with their peaks,
 * and per-reason counts indexed by VideoFrameDropReason ordinal. The constructor stores the counts
 * it is given and derives the confirmed and observed totals itself. Per-reason arrays are cloned
 * on the way in and copied again on the way out, so callers never share them with the snapshot.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

public final class VideoFrameTelemetrySnapshot {
    /**
     * Initialized inline to false, so every snapshot reports false; no constructor argument sets
     * it.
     */
    public final boolean actualPanelPresentMeasured = false;
    public final long mediaSessionGeneration;
    public final long surfaceSubmittedFrames;
    public final long confirmedDroppedFrames;
    /**
     * Sum of surfaceSubmittedFrames and confirmedDroppedFrames: 90 submitted and 6 dropped give
     * 96.
     */
    public final long confirmedTerminalFrames;
    public final long expiredFrames;
    public final long abandonedFrames;
    /**
     * Adds expired and abandoned frames to the confirmed total: 96 confirmed, 3 expired and 1
     * abandoned give 100.
     */
    public final long observedTerminalFrames;
    public final long lateSurfaceAfterExpiry;

    // Aliases of confirmedDroppedFrames and confirmedTerminalFrames; expired and
    // abandoned frames are not counted in them.
    public final long droppedFrames;
    public final long terminalFrames;

    public final long unkeyedDropObservations;
    /**
     * Each of the three age groups comes from a four-element array read in the order p50, p95,
     * p99, max.
     */
    public final long terminalFrameAgeP50Micros;
    public final long terminalFrameAgeP95Micros;
    public final long terminalFrameAgeP99Micros;
    public final long terminalFrameAgeMaxMicros;
    public final long surfaceSubmittedFrameAgeP50Micros;
    public final long surfaceSubmittedFrameAgeP95Micros;
    public final long surfaceSubmittedFrameAgeP99Micros;
    public final long surfaceSubmittedFrameAgeMaxMicros;
    public final long droppedFrameAgeP50Micros;
    public final long droppedFrameAgeP95Micros;
    public final long droppedFrameAgeP99Micros;
    public final long droppedFrameAgeMaxMicros;
    public final long newestSurfaceSubmittedFrameAgeMicros;
    public final VideoFrameKey newestSurfaceSubmittedFrameKey;
    /**
     * Current and peak counts of frames in flight overall and inside the decoder; inFlightCapacity
     * is reported alongside.
     */
    public final int inFlightFrames;
    public final int peakInFlightFrames;
    public final int decoderInFlightFrames;
    public final int peakDecoderInFlightFrames;
    public final int sampledTerminalFrames;
    /**
     * Derived in the constructor as sampled surface-submitted plus sampled dropped frames;
     * sampledTerminalFrames above is stored as passed, not summed.
     */
    public final int sampledConfirmedTerminalFrames;
    public final int sampledSurfaceSubmittedFrames;
    public final int sampledDroppedFrames;
    public final int sampledExpiredFrames;
    public final int sampledAbandonedFrames;
    public final int terminalSampleWindowCapacity;
    public final int inFlightCapacity;

    /**
     * Indexed by VideoFrameDropReason.ordinal(), so each array needs a slot for every reason that
     * will be looked up.
     */
    private final long[] confirmedDropReasonCounts;
    private final long[] expiredReasonCounts;
    private final long[] abandonedReasonCounts;
    private final long[] unkeyedDropReasonCounts;

    /**
     * Each age array needs at least four entries; it is read here and not kept. The four
     * reason-count arrays are cloned, so passing a null one throws NullPointerException.
     */
    VideoFrameTelemetrySnapshot(
            long mediaSessionGeneration,
            long surfaceSubmittedFrames,
            long confirmedDroppedFrames,
            long expiredFrames,
            long abandonedFrames,
            long lateSurfaceAfterExpiry,
            long unkeyedDropObservations,
            long[] terminalAgeMicros,
            long[] surfaceAgeMicros,
            long[] droppedAgeMicros,
            long newestSurfaceAgeMicros,
            VideoFrameKey newestSurfaceKey,
            int inFlightFrames,
            int peakInFlightFrames,
            int decoderInFlightFrames,
            int peakDecoderInFlightFrames,
            int sampledTerminalFrames,
            int sampledSurfaceSubmittedFrames,
            int sampledDroppedFrames,
            int sampledExpiredFrames,
            int sampledAbandonedFrames,
            int terminalSampleWindowCapacity,
            int inFlightCapacity,
            long[] confirmedDropReasonCounts,
            long[] expiredReasonCounts,
            long[] abandonedReasonCounts,
            long[] unkeyedDropReasonCounts) {
        this.mediaSessionGeneration = mediaSessionGeneration;
        this.surfaceSubmittedFrames = surfaceSubmittedFrames;
        this.confirmedDroppedFrames = confirmedDroppedFrames;
        this.confirmedTerminalFrames = surfaceSubmittedFrames + confirmedDroppedFrames;
        this.expiredFrames = expiredFrames;
        this.abandonedFrames = abandonedFrames;
        // Reads confirmedTerminalFrames, so it must stay after that field's assignment; the
        // compiler rejects the read of the blank final if it is moved above.
        this.observedTerminalFrames = expiredFrames + confirmedTerminalFrames + abandonedFrames;
        this.lateSurfaceAfterExpiry = lateSurfaceAfterExpiry;
        this.droppedFrames = confirmedDroppedFrames;
        this.terminalFrames = confirmedTerminalFrames;
        this.unkeyedDropObservations = unkeyedDropObservations;
        this.terminalFrameAgeP50Micros = terminalAgeMicros[0];
        this.terminalFrameAgeP95Micros = terminalAgeMicros[1];
        this.terminalFrameAgeP99Micros = terminalAgeMicros[2];
        this.terminalFrameAgeMaxMicros = terminalAgeMicros[3];
        this.surfaceSubmittedFrameAgeP50Micros = surfaceAgeMicros[0];
        this.surfaceSubmittedFrameAgeP95Micros = surfaceAgeMicros[1];
        this.surfaceSubmittedFrameAgeP99Micros = surfaceAgeMicros[2];
        this.surfaceSubmittedFrameAgeMaxMicros = surfaceAgeMicros[3];
        this.droppedFrameAgeP50Micros = droppedAgeMicros[0];
        this.droppedFrameAgeP95Micros = droppedAgeMicros[1];
        this.droppedFrameAgeP99Micros = droppedAgeMicros[2];
        this.droppedFrameAgeMaxMicros = droppedAgeMicros[3];
        this.newestSurfaceSubmittedFrameAgeMicros = newestSurfaceAgeMicros;
        this.newestSurfaceSubmittedFrameKey = newestSurfaceKey;
        this.inFlightFrames = inFlightFrames;
        this.peakInFlightFrames = peakInFlightFrames;
        this.decoderInFlightFrames = decoderInFlightFrames;
        this.peakDecoderInFlightFrames = peakDecoderInFlightFrames;
        this.sampledTerminalFrames = sampledTerminalFrames;
        this.sampledConfirmedTerminalFrames = sampledSurfaceSubmittedFrames + sampledDroppedFrames;
        this.sampledSurfaceSubmittedFrames = sampledSurfaceSubmittedFrames;
        this.sampledDroppedFrames = sampledDroppedFrames;
        this.sampledExpiredFrames = sampledExpiredFrames;
        this.sampledAbandonedFrames = sampledAbandonedFrames;
        this.terminalSampleWindowCapacity = terminalSampleWindowCapacity;
        this.inFlightCapacity = inFlightCapacity;
        this.confirmedDropReasonCounts = confirmedDropReasonCounts.clone();
        this.expiredReasonCounts = expiredReasonCounts.clone();
        this.abandonedReasonCounts = abandonedReasonCounts.clone();
        this.unkeyedDropReasonCounts = unkeyedDropReasonCounts.clone();
    }

    /**
     * A null reason yields 0 instead of throwing; only the confirmed-drop array is read, whatever
     * group the reason belongs to.
     */
    public long frameDropCount(VideoFrameDropReason reason) {
        return reason == null ? 0L : confirmedDropReasonCounts[reason.ordinal()];
    }

    public long frameExpiredCount(VideoFrameDropReason reason) {
        return reason == null ? 0L : expiredReasonCounts[reason.ordinal()];
    }

    public long frameAbandonedCount(VideoFrameDropReason reason) {
        return reason == null ? 0L : abandonedReasonCounts[reason.ordinal()];
    }

    /**
     * Adds the three per-reason arrays at one ordinal: a reason with 2 confirmed, 1 expired and 0
     * abandoned counts gives 3.
     */
    public long frameTerminationCount(VideoFrameDropReason reason) {
        if (reason == null) {
            return 0L;
        }
        int index = reason.ordinal();
        return confirmedDropReasonCounts[index]
                + expiredReasonCounts[index]
                + abandonedReasonCounts[index];
    }

    public long unkeyedDropObservationCount(VideoFrameDropReason reason) {
        return reason == null ? 0L : unkeyedDropReasonCounts[reason.ordinal()];
    }

    /**
     * The copy has the length of the array given to the constructor, and writes to it leave the
     * snapshot unchanged.
     */
    public long[] copyFrameDropReasonCounts() {
        return Arrays.copyOf(confirmedDropReasonCounts, confirmedDropReasonCounts.length);
    }

    public long[] copyExpiredReasonCounts() {
        return Arrays.copyOf(expiredReasonCounts, expiredReasonCounts.length);
    }

    public long[] copyAbandonedReasonCounts() {
        return Arrays.copyOf(abandonedReasonCounts, abandonedReasonCounts.length);
    }

    public long[] copyUnkeyedDropReasonCounts() {
        return Arrays.copyOf(unkeyedDropReasonCounts, unkeyedDropReasonCounts.length);
    }
}
