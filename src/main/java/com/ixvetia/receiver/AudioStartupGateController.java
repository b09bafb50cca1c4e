/*
 * Drives a one-shot startup sequence that first shrinks an audio output buffer to a single
 * packet's frames and then restores it to a larger size once playback has begun, as a state
 * machine that returns what to do rather than doing it. Each generation starts with
 * attachGeneration and then advances through onFirstCompletePacket, onTemporaryResizeResult,
 * onFirstOutputResult, observePlayback and onRestoreResult in that order; an event whose
 * generation or state does not match returns NO_ACTION and changes nothing. A Decision with action
 * RESIZE_TEMPORARY or RESTORE_TARGET asks the caller to perform that resize and report the outcome
 * through the next result method. Every non-private method is synchronized on the controller.
 */
package com.ixvetia.receiver;

/**
 * Tracks the audio startup buffer-resize lifecycle independently of Android audio APIs.
 */
final class AudioStartupGateController {
    /**
     * Longest wait after play starts for the playback head to move before the restore is issued
     * anyway; receiveTimeoutMs also caps waits at this value.
     */
    static final long PLAYBACK_HEAD_TIMEOUT_MS = 50L;
    static final int API_LEVEL_R = 30;
    static final int API_LEVEL_S = 31;

    /**
     * States only move to a higher number, except that clearState returns to STATE_CLEARED;
     * STATE_TERMINAL makes every later event return NO_ACTION until another generation is
     * attached.
     */
    private static final int STATE_CLEARED = 0;
    private static final int STATE_READY_FOR_FIRST_PACKET = 1;
    private static final int STATE_TEMPORARY_RESIZE_ISSUED = 2;
    private static final int STATE_TEMPORARY_RESIZE_APPLIED = 3;
    private static final int STATE_WAITING_FOR_PLAYBACK = 4;
    private static final int STATE_RESTORE_ISSUED = 5;
    private static final int STATE_TERMINAL = 6;
    private static final long NO_GENERATION = Long.MIN_VALUE;
    /**
     * Largest playback head value accepted; anything negative or wider than 32 bits counts as
     * unavailable.
     */
    private static final long MAX_RAW_PLAYBACK_HEAD = 0xFFFFFFFFL;

    enum Action {
        NONE,
        RESIZE_TEMPORARY,
        RESTORE_TARGET
    }

    enum Reason {
        NONE,
        READY,
        INVALID_GENERATION,
        STALE_GENERATION,
        API_31_OR_NEWER,
        UNSUPPORTED_API,
        INVALID_CONFIGURATION,
        INVALID_STARTUP_SAMPLE,
        NO_SHRINK_NEEDED,
        FIRST_COMPLETE_PACKET,
        TEMPORARY_RESIZE_APPLIED,
        TEMPORARY_RESIZE_FAILED,
        TEMPORARY_RESIZE_NOT_APPLIED,
        TEMPORARY_RESIZE_CLAMPED,
        PLAYBACK_STARTED,
        FIRST_WRITE_EMPTY,
        FIRST_PLAY_FAILED,
        INVALID_PLAYBACK_START_SAMPLE,
        PLAYBACK_HEAD_ADVANCED,
        PLAYBACK_HEAD_TIMEOUT,
        RESTORE_COMPLETED,
        RESTORE_FAILED
    }

    /**
     * requestedFrames carries a size only for RESIZE_TEMPORARY and RESTORE_TARGET and is 0 for
     * NONE; outcomes with no action reuse the shared constants below.
     */
    static final class Decision {
        final Action action;
        final int requestedFrames;
        final Reason reason;

        private Decision(Action action, int requestedFrames, Reason reason) {
            this.action = action;
            this.requestedFrames = requestedFrames;
            this.reason = reason;
        }

        private static Decision none(Reason reason) {
            return new Decision(Action.NONE, 0, reason);
        }

        private static Decision resizeTemporary(int frames) {
            return new Decision(Action.RESIZE_TEMPORARY, frames, Reason.FIRST_COMPLETE_PACKET);
        }

        private static Decision restoreTarget(int frames, Reason reason) {
            return new Decision(Action.RESTORE_TARGET, frames, reason);
        }

        static final Decision NO_ACTION = none(Reason.NONE);
        static final Decision READY = none(Reason.READY);
        static final Decision INVALID_GENERATION = none(Reason.INVALID_GENERATION);
        static final Decision STALE_GENERATION = none(Reason.STALE_GENERATION);
        static final Decision API_31_OR_NEWER = none(Reason.API_31_OR_NEWER);
        static final Decision UNSUPPORTED_API = none(Reason.UNSUPPORTED_API);
        static final Decision INVALID_CONFIGURATION = none(Reason.INVALID_CONFIGURATION);
        static final Decision INVALID_STARTUP_SAMPLE = none(Reason.INVALID_STARTUP_SAMPLE);
        static final Decision NO_SHRINK_NEEDED = none(Reason.NO_SHRINK_NEEDED);
        static final Decision TEMPORARY_RESIZE_APPLIED = none(Reason.TEMPORARY_RESIZE_APPLIED);
        static final Decision TEMPORARY_RESIZE_FAILED = none(Reason.TEMPORARY_RESIZE_FAILED);
        static final Decision TEMPORARY_RESIZE_NOT_APPLIED = none(Reason.TEMPORARY_RESIZE_NOT_APPLIED);
        static final Decision PLAYBACK_STARTED = none(Reason.PLAYBACK_STARTED);
        static final Decision RESTORE_COMPLETED = none(Reason.RESTORE_COMPLETED);
        static final Decision RESTORE_FAILED = none(Reason.RESTORE_FAILED);
    }

    private long generation = NO_GENERATION;
    private int state = STATE_CLEARED;
    private int targetFrames;
    private int temporaryFrames;
    private int restoreFrames;
    /**
     * -1 marks an unset sample; both are written only when playback starts and read while waiting
     * for the playback head.
     */
    private long baselinePlaybackHead = -1L;
    private long playbackStartedAtMs = -1L;

    /**
     * Generations must be positive and must increase while one is attached, but clear and
     * clearGeneration forget the stored one, after which any positive generation is accepted. Only
     * API level exactly API_LEVEL_R with a positive target reaches STATE_READY_FOR_FIRST_PACKET;
     * every other case ends terminal at once.
     */
    synchronized Decision attachGeneration(long newGeneration, int apiLevel, int configuredTargetFrames) {
        if (newGeneration <= 0L) return Decision.INVALID_GENERATION;
        if (generation != NO_GENERATION && newGeneration <= generation) {
            return Decision.STALE_GENERATION;
        }

        clearState();
        generation = newGeneration;
        if (apiLevel >= API_LEVEL_S) {
            state = STATE_TERMINAL;
            return Decision.API_31_OR_NEWER;
        }
        if (apiLevel != API_LEVEL_R) {
            state = STATE_TERMINAL;
            return Decision.UNSUPPORTED_API;
        }
        if (configuredTargetFrames <= 0) {
            state = STATE_TERMINAL;
            return Decision.INVALID_CONFIGURATION;
        }

        targetFrames = configuredTargetFrames;
        state = STATE_READY_FOR_FIRST_PACKET;
        return Decision.READY;
    }

    synchronized Decision onFirstCompletePacket(long eventGeneration, int packetFrames) {
        if (!matches(eventGeneration) || state != STATE_READY_FOR_FIRST_PACKET) {
            return Decision.NO_ACTION;
        }
        // Only a packet smaller than the target needs the shrink; target 1920 and a 480-frame
        // packet request a 480-frame buffer, while 1920 or more ends with NO_SHRINK_NEEDED.
        if (packetFrames <= 0 || packetFrames >= targetFrames) {
            state = STATE_TERMINAL;
            return packetFrames >= targetFrames
                    ? Decision.NO_SHRINK_NEEDED
                    : Decision.INVALID_STARTUP_SAMPLE;
        }
        temporaryFrames = packetFrames;
        state = STATE_TEMPORARY_RESIZE_ISSUED;
        return Decision.resizeTemporary(packetFrames);
    }

    synchronized Decision onTemporaryResizeResult(
            long eventGeneration,
            int requestedFrames,
            int effectiveFrames,
            int captureCeilingFrames) {
        if (!matches(eventGeneration) || state != STATE_TEMPORARY_RESIZE_ISSUED) {
            return Decision.NO_ACTION;
        }

        // With target 1920, ceiling 1920 and temporary 480: observed 960 counts as applied, 240 or
        // anything above 1920 is clamped and triggers a restore to 1920, exactly 1920 means the
        // resize had no effect and ends terminal, and 0 means it failed.
        int observedFrames = observedResizeFrames(requestedFrames, effectiveFrames);
        int requestableCeilingFrames = Math.max(targetFrames, captureCeilingFrames);
        if (observedFrames >= temporaryFrames && observedFrames < requestableCeilingFrames) {
            state = STATE_TEMPORARY_RESIZE_APPLIED;
            return Decision.TEMPORARY_RESIZE_APPLIED;
        }

        if (observedFrames > 0 && observedFrames != requestableCeilingFrames) {
            return issueRestore(Reason.TEMPORARY_RESIZE_CLAMPED, requestableCeilingFrames);
        }

        state = STATE_TERMINAL;
        return observedFrames <= 0
                ? Decision.TEMPORARY_RESIZE_FAILED
                : Decision.TEMPORARY_RESIZE_NOT_APPLIED;
    }

    synchronized Decision onFirstOutputResult(
            long eventGeneration,
            int writtenFrames,
            boolean playStarted,
            long playbackHeadBaseline,
            long elapsedRealtimeMs,
            int captureCeilingFrames) {
        if (!matches(eventGeneration) || state != STATE_TEMPORARY_RESIZE_APPLIED) {
            return Decision.NO_ACTION;
        }
        // Every failure from here on issues a restore to the larger of target and ceiling instead
        // of ending terminal.
        if (writtenFrames <= 0) return issueRestore(Reason.FIRST_WRITE_EMPTY, captureCeilingFrames);
        if (!playStarted) return issueRestore(Reason.FIRST_PLAY_FAILED, captureCeilingFrames);
        if (!isPlaybackHeadAvailable(playbackHeadBaseline) || elapsedRealtimeMs < 0L) {
            return issueRestore(Reason.INVALID_PLAYBACK_START_SAMPLE, captureCeilingFrames);
        }

        baselinePlaybackHead = playbackHeadBaseline;
        playbackStartedAtMs = elapsedRealtimeMs;
        state = STATE_WAITING_FOR_PLAYBACK;
        return Decision.PLAYBACK_STARTED;
    }

    synchronized Decision observePlayback(
            long eventGeneration,
            long playbackHeadFrames,
            long elapsedRealtimeMs,
            int captureCeilingFrames) {
        if (!matches(eventGeneration) || state != STATE_WAITING_FOR_PLAYBACK) {
            return Decision.NO_ACTION;
        }
        // Advance is measured modulo 2^32 and only forward moves under 2^31 count, so a head that
        // wrapped still counts: baseline 0xFFFFFFF0 and current 0x10 advance by 0x20.
        if (playbackHeadAdvanced(baselinePlaybackHead, playbackHeadFrames)) {
            return issueRestore(Reason.PLAYBACK_HEAD_ADVANCED, captureCeilingFrames);
        }
        // Without movement the restore is issued once 50 ms have passed since play started; before
        // that NO_ACTION is returned and the caller must call again.
        if (elapsedAtLeast(elapsedRealtimeMs, playbackStartedAtMs, PLAYBACK_HEAD_TIMEOUT_MS)) {
            return issueRestore(Reason.PLAYBACK_HEAD_TIMEOUT, captureCeilingFrames);
        }
        return Decision.NO_ACTION;
    }

    /**
     * While waiting for the playback head, shortens the receive timeout to the time left before
     * the 50 ms deadline, within 1..50 ms; start 1000, now 1030 and configured 200 give 20. A
     * clock reading before the start counts as zero elapsed, and in any other state the configured
     * value is returned unchanged.
     */
    synchronized int receiveTimeoutMs(
            long eventGeneration,
            long elapsedRealtimeMs,
            int configuredReceiveTimeoutMs) {
        if (!matches(eventGeneration) || state != STATE_WAITING_FOR_PLAYBACK) {
            return configuredReceiveTimeoutMs;
        }

        long elapsedMs = elapsedRealtimeMs < playbackStartedAtMs || playbackStartedAtMs < 0L
                ? 0L
                : elapsedRealtimeMs - playbackStartedAtMs;
        long remainingMs = elapsedMs >= PLAYBACK_HEAD_TIMEOUT_MS
                ? 1L
                : PLAYBACK_HEAD_TIMEOUT_MS - elapsedMs;
        int configuredMs = Math.max(1, Math.min((int) PLAYBACK_HEAD_TIMEOUT_MS, configuredReceiveTimeoutMs));
        return (int) Math.max(1L, Math.min(configuredMs, remainingMs));
    }

    synchronized Decision onRestoreResult(
            long eventGeneration,
            int requestedFrames,
            int effectiveFrames) {
        if (!matches(eventGeneration) || state != STATE_RESTORE_ISSUED) {
            return Decision.NO_ACTION;
        }
        // Success needs at least the requested restore size; a larger effective size also
        // completes.
        int observedFrames = observedResizeFrames(requestedFrames, effectiveFrames);
        state = STATE_TERMINAL;
        return observedFrames >= restoreFrames
                ? Decision.RESTORE_COMPLETED
                : Decision.RESTORE_FAILED;
    }

    /**
     * Clears only when the generation matches the attached one, so a clear for an earlier
     * generation leaves the current one intact.
     */
    synchronized void clearGeneration(long eventGeneration) {
        if (matches(eventGeneration)) clearState();
    }

    synchronized void clear() {
        clearState();
    }

    private Decision issueRestore(Reason reason, int captureCeilingFrames) {
        // Restores to the larger of the configured target and the caller's capture ceiling.
        restoreFrames = Math.max(targetFrames, captureCeilingFrames);
        state = STATE_RESTORE_ISSUED;
        return Decision.restoreTarget(restoreFrames, reason);
    }

    private boolean matches(long eventGeneration) {
        return generation != NO_GENERATION && generation == eventGeneration;
    }

    private void clearState() {
        generation = NO_GENERATION;
        state = STATE_CLEARED;
        targetFrames = 0;
        temporaryFrames = 0;
        restoreFrames = 0;
        baselinePlaybackHead = -1L;
        playbackStartedAtMs = -1L;
    }

    /**
     * An unavailable baseline or sample, such as the -1 left by clearState, never counts as
     * advancing.
     */
    private static boolean playbackHeadAdvanced(long baseline, long current) {
        if (!isPlaybackHeadAvailable(baseline) || !isPlaybackHeadAvailable(current)) return false;
        long advance = (current - baseline) & 0xFFFF_FFFFL;
        return advance > 0L && advance < 0x8000_0000L;
    }

    /**
     * False whenever either time is negative or the clock reads earlier than the start.
     */
    private static boolean elapsedAtLeast(long nowMs, long startMs, long durationMs) {
        return nowMs >= 0L && startMs >= 0L && nowMs >= startMs
                && nowMs - startMs >= durationMs;
    }

    private static boolean isPlaybackHeadAvailable(long frames) {
        return frames >= 0L && frames <= MAX_RAW_PLAYBACK_HEAD;
    }

    /**
     * The effective size wins when positive; otherwise the requested size is used, and
     * non-positive values collapse to 0, which the callers here treat as failure.
     */
    private static int observedResizeFrames(int requestedFrames, int effectiveFrames) {
        if (effectiveFrames > 0) return effectiveFrames;
        return requestedFrames <= 0 ? 0 : requestedFrames;
    }
}
