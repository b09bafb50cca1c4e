/*
 * Folds fatal-fault counts that restart with each receiver generation into one running total that
 * never decreases. bindReceiver and observe share the bound generation and its last-seen count
 * under the object lock. Reports from older generations, or from non-positive generations, change
 * nothing. Only a rise within the bound generation adds to the total.
 */
package com.ixvetia.receiver;

final class ReceiverFatalFaultBridge {
    private long receiverGeneration = -1L;
    private long receiverFatalFaults;
    private long totalFatalFaults;

    synchronized void bindReceiver(long generation) {
        if (generation <= 0L || generation <= receiverGeneration) {
            // Only a strictly newer generation resets the per-receiver count.
            return;
        }
        receiverGeneration = generation;
        receiverFatalFaults = 0L;
    }

    synchronized long observe(long generation, long fatalFaults) {
        long normalized = Math.max(0L, fatalFaults);
        if (generation <= 0L) {
            return totalFatalFaults;
        }
        if (generation < receiverGeneration) {
            return totalFatalFaults;
        }
        // The first report from a newer generation only sets the baseline, so faults it already
        // counts are not added to the total.
        if (generation > receiverGeneration) {
            receiverGeneration = generation;
            receiverFatalFaults = normalized;
            return totalFatalFaults;
        }
        // A rise from 3 to 5 adds 2, while a drop from 5 to 2 adds nothing and moves the baseline
        // to 2.
        if (normalized > receiverFatalFaults) {
            totalFatalFaults = saturatedAdd(
                    totalFatalFaults, normalized - receiverFatalFaults);
        }
        receiverFatalFaults = normalized;
        return totalFatalFaults;
    }

    synchronized long totalFatalFaults() {
        return totalFatalFaults;
    }

    private static long saturatedAdd(long left, long right) {
        // Caps at Long.MAX_VALUE instead of wrapping negative, which works because right is always
        // positive here.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
