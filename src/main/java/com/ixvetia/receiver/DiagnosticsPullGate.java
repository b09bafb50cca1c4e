/*
 * Rate-limits diagnostics pulls: shouldPull grants a pull only while enabled and once the interval
 * has passed since the last granted pull, recording that time; disabling or reset clears it so the
 * next enabled call pulls at once.
 */
package com.ixvetia.receiver;

final class DiagnosticsPullGate {
    /**
     * Checked before subtracting, because nowMs minus Long.MIN_VALUE would overflow.
     */
    private static final long NEVER_PULLED = Long.MIN_VALUE;

    private final long minimumIntervalMs;
    private long lastPullMs = NEVER_PULLED;

    DiagnosticsPullGate(long minimumIntervalMs) {
        if (minimumIntervalMs <= 0L) {
            throw new IllegalArgumentException("diagnostics pull interval must be positive");
        }
        this.minimumIntervalMs = minimumIntervalMs;
    }

    boolean shouldPull(boolean enabled, long nowMs) {
        if (!enabled) {
            reset();
            return false;
        }
        // A clock that moved backwards also allows a pull.
        if (lastPullMs == NEVER_PULLED || nowMs < lastPullMs || nowMs - lastPullMs >= minimumIntervalMs) {
            lastPullMs = nowMs;
            return true;
        }
        return false;
    }

    void reset() {
        lastPullMs = NEVER_PULLED;
    }
}
