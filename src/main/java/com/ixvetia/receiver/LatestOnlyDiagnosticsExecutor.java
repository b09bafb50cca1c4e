/*
 * Runs a capture function on a background executor and passes its results to a delivery executor,
 * collapsing requests and snapshots into single pending slots guarded by one lock. enqueue fills
 * the request slot and starts at most one drainRequests worker. That worker loops until the slot
 * is empty and sends each non-null snapshot through publishLatest, which starts at most one
 * deliverLatest task. stop clears both slots, and every later step checks the flag.
 */
package com.ixvetia.receiver;

import java.util.concurrent.Executor;

/**
 * Diagnostics are latest-value, not FIFO commands. This executor ensures that:
 * - the capture function never runs concurrently;
 * - intermediate requests are discarded and only the newest pending request is captured;
 * - only the newest captured snapshot is handed to the delivery function.
 */
final class LatestOnlyDiagnosticsExecutor<RequestT, SnapshotT> {

    interface Capture<RequestT, SnapshotT> {
        SnapshotT capture(RequestT request);
    }

    interface Delivery<SnapshotT> {
        void deliver(SnapshotT snapshot);
    }

    private final Executor backgroundExecutor;
    private final Executor deliveryExecutor;
    private final Capture<RequestT, SnapshotT> capture;
    private final Delivery<SnapshotT> delivery;
    private final Object lock = new Object();

    /**
     * Single slots that newer values overwrite. Each scheduled flag is true from the moment a task
     * is submitted until that task clears it, which keeps at most one worker and one delivery task
     * outstanding.
     */
    private RequestT pendingRequest;
    private SnapshotT pendingSnapshot;
    private boolean workerScheduled;
    private boolean deliveryScheduled;
    private boolean stopped;

    LatestOnlyDiagnosticsExecutor(
            Executor backgroundExecutor,
            Executor deliveryExecutor,
            Capture<RequestT, SnapshotT> capture,
            Delivery<SnapshotT> delivery
    ) {
        if (backgroundExecutor == null
                || deliveryExecutor == null
                || capture == null
                || delivery == null) {
            throw new IllegalArgumentException(
                    "diagnostics executor dependencies must be non-null");
        }
        this.backgroundExecutor = backgroundExecutor;
        this.deliveryExecutor = deliveryExecutor;
        this.capture = capture;
        this.delivery = delivery;
    }

    /**
     * Replaces any queued request with {@code newRequest}. If the executor is stopped, the request
     * is rejected without scheduling work.
     */
    boolean enqueue(RequestT newRequest) {
        if (newRequest == null) {
            throw new IllegalArgumentException("diagnostics request must be non-null");
        }
        final boolean shouldScheduleWorker;
        synchronized (lock) {
            if (stopped) {
                return false;
            }
            pendingRequest = newRequest;
            shouldScheduleWorker = !workerScheduled;
            if (shouldScheduleWorker) {
                workerScheduled = true;
            }
        }
        if (shouldScheduleWorker) {
            try {
                backgroundExecutor.execute(this::drainRequests);
            } catch (RuntimeException rejected) {
                synchronized (lock) {
                    workerScheduled = false;
                    pendingRequest = null;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects future work and discards any captured-but-undelivered snapshot. A capture already
     * executing may still return; the stopped executor prevents it from being scheduled for delivery.
     */
    void stop() {
        synchronized (lock) {
            stopped = true;
            pendingRequest = null;
            pendingSnapshot = null;
        }
    }

    private void drainRequests() {
        while (true) {
            final RequestT request;
            synchronized (lock) {
                if (stopped) {
                    workerScheduled = false;
                    pendingRequest = null;
                    return;
                }
                // Taking and clearing the request under the lock means a request enqueued during a
                // capture is picked up by the next pass of this loop, not by a second worker.
                request = pendingRequest;
                pendingRequest = null;
                if (request == null) {
                    workerScheduled = false;
                    return;
                }
            }

            final SnapshotT snapshot;
            // Capture runs outside the lock so enqueue never waits on it; a capture that throws
            // drops that request, and the loop moves on to the next one.
            try {
                snapshot = capture.capture(request);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (snapshot != null) {
                publishLatest(snapshot);
            }
        }
    }

    private void publishLatest(SnapshotT snapshot) {
        final boolean shouldScheduleDelivery;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            pendingSnapshot = snapshot;
            shouldScheduleDelivery = !deliveryScheduled;
            if (shouldScheduleDelivery) {
                deliveryScheduled = true;
            }
        }
        if (shouldScheduleDelivery) {
            try {
                deliveryExecutor.execute(this::deliverLatest);
            } catch (RuntimeException rejected) {
                synchronized (lock) {
                    deliveryScheduled = false;
                    pendingSnapshot = null;
                }
            }
        }
    }

    private void deliverLatest() {
        final SnapshotT snapshot;
        synchronized (lock) {
            if (stopped) {
                deliveryScheduled = false;
                pendingSnapshot = null;
                return;
            }
            snapshot = pendingSnapshot;
            pendingSnapshot = null;
            // The flag is cleared before delivering, so a snapshot published while delivery runs
            // schedules a fresh delivery task.
            deliveryScheduled = false;
        }
        if (snapshot != null) {
            delivery.deliver(snapshot);
        }
    }
}
