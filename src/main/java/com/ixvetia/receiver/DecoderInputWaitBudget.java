/*
 * Bounds the total time spent waiting for one decoder input buffer, split into waits no longer
 * than a maximum slice. The first startAfterImmediateMiss fixes the start and the deadline.
 * nextSliceTimeoutMicros then sizes each wait from the time remaining. markInputAcquired or
 * markTimedOut ends the budget exactly once, after which every slice is zero.
 */
package com.ixvetia.receiver;

/** Monotonic multi-slice deadline for one decoder-input acquisition. */
final class DecoderInputWaitBudget {
    private final long totalBudgetNanos;
    private final long maximumSliceMicros;
    private boolean started;
    private long startedAtNanos;
    private boolean terminal;

    DecoderInputWaitBudget(long totalBudgetNanos, long maximumSliceMicros) {
        if (totalBudgetNanos <= 0L || maximumSliceMicros <= 0L) {
            throw new IllegalArgumentException(
                    "decoder input wait budget is invalid");
        }
        this.totalBudgetNanos = totalBudgetNanos;
        this.maximumSliceMicros = maximumSliceMicros;
    }

    long startAfterImmediateMiss(long nowNanos) {
        // Later calls keep the first start, so repeated misses never push the deadline out.
        if (!started) {
            started = true;
            startedAtNanos = nowNanos;
        }
        return startedAtNanos + totalBudgetNanos;
    }

    boolean isStarted() {
        return started;
    }

    long deadlineNanos() {
        return started ? startedAtNanos + totalBudgetNanos : 0L;
    }

    long nextSliceTimeoutMicros(long nowNanos) {
        if (!isStarted() || terminal) {
            return 0L;
        }
        long elapsedNanos = nowNanos - startedAtNanos;
        // A clock reading before the start yields zero rather than a slice built from more time
        // than the total budget.
        if (elapsedNanos < 0L) {
            return 0L;
        }
        long remainingNanos = totalBudgetNanos - elapsedNanos;
        if (remainingNanos <= 0L) {
            return 0L;
        }
        // Truncates to whole microseconds. With a 5 ms total, a 2000 µs maximum and 4.2 ms
        // elapsed, 800000 ns remain, giving 800 µs. A remainder of 999 ns gives 0 and ends
        // waiting.
        long remainingMicros = remainingNanos / 1000L;
        if (remainingMicros <= 0L) {
            return 0L;
        }
        return Math.min(maximumSliceMicros, remainingMicros);
    }

    /** Returns true only if the budget was not already terminal. */
    boolean markInputAcquired() {
        if (terminal) {
            return false;
        }
        // Both markers share this flag, so only the first of them to be called returns true.
        terminal = true;
        return true;
    }

    boolean markTimedOut() {
        if (terminal) {
            return false;
        }
        terminal = true;
        return true;
    }

    boolean isTerminal() {
        return terminal;
    }
}
