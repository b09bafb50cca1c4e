package com.ixvetia.receiver;

/**
 * Routes receiver restart events to the video health watchdog and applies each resulting decision
 * to the stats model.
 *
 * <p>A same-session stream replacement resets the watchdog; every other event crosses a receiver
 * restart boundary with the current packet and frame counters.</p>
 */
final class VideoReceiverRestartHealthDispatcher {

    enum Cause {
        STREAM_REPLACEMENT,
        ROUTE_HANDOFF,
        ROUTE_HANDOFF_TIMEOUT,
        WATCHDOG,
        DECODER_FATAL,
        RECEIVER_LIVENESS
    }

    private final VideoHealthWatchdog watchdog;
    private final StatsModel stats;

    VideoReceiverRestartHealthDispatcher(VideoHealthWatchdog watchdog, StatsModel stats) {
        // Null inputs are rejected here, so the dispatch paths never need null checks.
        if (watchdog == null || stats == null) {
            throw new IllegalArgumentException("restart dispatcher inputs are required");
        }
        this.watchdog = watchdog;
        this.stats = stats;
    }

    /**
     * sameSession matters only for stream replacement. Every other event passes false.
     */
    VideoHealthWatchdog.Decision onStreamReplacement(boolean sameSession, long nowMillis) {
        return dispatch(Cause.STREAM_REPLACEMENT, sameSession, nowMillis);
    }
    VideoHealthWatchdog.Decision onRouteHandoff(long nowMillis) {
        return dispatch(Cause.ROUTE_HANDOFF, false, nowMillis);
    }
    VideoHealthWatchdog.Decision onRouteHandoffTimeout(long nowMillis) {
        return dispatch(Cause.ROUTE_HANDOFF_TIMEOUT, false, nowMillis);
    }
    VideoHealthWatchdog.Decision onWatchdogRestart(long nowMillis) {
        return dispatch(Cause.WATCHDOG, false, nowMillis);
    }
    VideoHealthWatchdog.Decision onDecoderFatal(long nowMillis) {
        return dispatch(Cause.DECODER_FATAL, false, nowMillis);
    }
    VideoHealthWatchdog.Decision onReceiverLivenessRestart(long nowMillis) {
        return dispatch(Cause.RECEIVER_LIVENESS, false, nowMillis);
    }

    private VideoHealthWatchdog.Decision dispatch(
            Cause cause, boolean sameSessionReplacement, long nowMillis) {
        if (cause == null) throw new IllegalArgumentException("restart cause is required");
        // Only a same-session stream replacement resets the watchdog. A replacement across
        // sessions crosses the restart boundary like any other cause.
        return (cause == Cause.STREAM_REPLACEMENT && sameSessionReplacement)
                ? apply(watchdog.reset())
                : crossRestartBoundary(nowMillis);
    }

    /**
     * The watchdog decides first, then the stats model applies the decision, and the same decision
     * is returned to the caller.
     */
    private VideoHealthWatchdog.Decision crossRestartBoundary(long nowMillis) {
        // Current cumulative counters are handed over as the restart baseline.
        return apply(watchdog.onReceiverRestart(
                stats.videoPackets, stats.videoFrames, nowMillis));
    }

    private VideoHealthWatchdog.Decision apply(VideoHealthWatchdog.Decision decision) {
        stats.applyVideoHealthDecision(decision);
        return decision;
    }
}
