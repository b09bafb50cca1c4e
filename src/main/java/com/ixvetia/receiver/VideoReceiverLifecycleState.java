package com.ixvetia.receiver;

/** Serializes receiver ownership across threads. */
final class VideoReceiverLifecycleState {

    enum StartDecision { NONE, START, RESTART }

    private boolean receiverPresent;
    private boolean stopPending;
    private boolean restartPending;
    private boolean startReserved;

    /** Reserves at most one worker start. */
    synchronized StartDecision reserveStart(boolean resumeRequested) {
        // Only one start can be reserved at a time. Nothing starts while a receiver is present or
        // a stop is draining.
        if (!resumeRequested || receiverPresent || stopPending || startReserved) {
            return StartDecision.NONE;
        }
        startReserved = true;
        // A recorded restart is reported here but cleared only by startSucceeded(). A failed start
        // keeps it for the retry.
        return restartPending ? StartDecision.RESTART : StartDecision.START;
    }

    /** A started receiver worker establishes ownership and clears pending stop and restart. */
    synchronized void startSucceeded() {
        receiverPresent = true;
        stopPending = false;
        restartPending = false;
        startReserved = false;
    }

    /** A failed start does not establish ownership and may be retried. */
    synchronized void startFailed() {
        startReserved = false;
    }

    /** Marks ownership draining. {@code restart} is preserved even if a timeout follows. */
    synchronized void requestStop(boolean restart) {
        // stopPending is set only with a receiver present. A restart is recorded even without one,
        // so the next reserveStart returns RESTART.
        if (receiverPresent) stopPending = true;
        if (restart) restartPending = true;
    }

    /** Keeps a present receiver stop-pending without erasing an already recorded restart. */
    synchronized void stopTimedOut() {
        if (receiverPresent) stopPending = true;
    }

    /**
     * Called when the receiver worker exits. An exit without a pending stop becomes a pending
     * restart.
     */
    synchronized void threadStopped() {
        // An exit nobody asked for turns into a pending restart. Its flags are cleared so a new
        // start can be reserved.
        if (receiverPresent && !stopPending) restartPending = true;
        receiverPresent = false;
        stopPending = false;
        startReserved = false;
    }

    synchronized boolean hasReceiver() {
        return receiverPresent;
    }

    synchronized boolean isStopPending() {
        return stopPending;
    }

    synchronized boolean isRestartPending() {
        return restartPending;
    }
}
