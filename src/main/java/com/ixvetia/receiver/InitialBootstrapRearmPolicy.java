package com.ixvetia.receiver;

/**
 * Tracks the one committed initial-bootstrap server instance while status updates arrive.
 * A stopped status from that instance within a bounded window after the commit is
 * suppressed as stale; after the window expires, or for any other instance, the policy
 * asks for a rearm.
 */
final class InitialBootstrapRearmPolicy {
    /**
     * 16 seconds.
     */
    static final long STALE_STOPPED_WINDOW_NANOS = 16_000_000_000L;

    enum Decision {
        CONTINUE,
        SUPPRESS_STALE_STOPPED,
        REARM
    }

    private String committedServerInstanceId = "";
    private long staleStoppedDeadlineNanos;

    synchronized void onCommitted(String serverInstanceId, long nowNanos) {
        // An empty ID or a non-positive time clears the tracking instead of committing. An empty
        // ID means nothing is tracked.
        if (serverInstanceId == null || serverInstanceId.length() == 0 || nowNanos <= 0L) {
            clear();
            return;
        }
        committedServerInstanceId = serverInstanceId;
        long deadline = nowNanos + STALE_STOPPED_WINDOW_NANOS;
        // Saturates when nowNanos plus the window overflows past Long.MAX_VALUE.
        staleStoppedDeadlineNanos = deadline < nowNanos ? Long.MAX_VALUE : deadline;
    }

    synchronized Decision observe(boolean hasCommittedTicket, String serverInstanceId,
                                  boolean hasServerBinding, String phase, long nowNanos) {
        // A committed ticket skips every check and leaves the tracked instance in place.
        if (hasCommittedTicket) return Decision.CONTINUE;
        // While an instance is committed, its phases decide; any other instance rearms.
        if (committedServerInstanceId.length() > 0) {
            if (!committedServerInstanceId.equals(serverInstanceId)) {
                clear();
                return Decision.REARM;
            }
            if (isActivePhase(phase)) {
                // Once the committed instance is active, it is no longer tracked.
                clear();
                return Decision.CONTINUE;
            }
            if ("failed".equals(phase)) {
                clear();
                return Decision.REARM;
            }
            if ("stopped".equals(phase)) {
                // The deadline is inclusive. Suppressing keeps the instance tracked, so repeated
                // stopped statuses inside the window are all suppressed. A non-positive time
                // counts as expired.
                if (nowNanos > 0L && nowNanos <= staleStoppedDeadlineNanos) {
                    return Decision.SUPPRESS_STALE_STOPPED;
                }
                clear();
                return Decision.REARM;
            }
            // Other phases keep the instance tracked.
            return Decision.CONTINUE;
        }
        // With nothing tracked, a server binding or a terminal phase asks for a rearm.
        return hasServerBinding || "stopped".equals(phase) || "failed".equals(phase) ?
                Decision.REARM : Decision.CONTINUE;
    }

    synchronized void clear() {
        committedServerInstanceId = "";
        staleStoppedDeadlineNanos = 0L;
    }

    private static boolean isActivePhase(String phase) {
        return "starting".equals(phase) || "switching".equals(phase) || "ready".equals(phase);
    }
}
