/*
 * Admits diagnostics requests into a FIFO bounded by capacity and runs them strictly one at a
 * time. enqueue appends under the lock and, when no pipeline task is pending, submits captureNext
 * to the background executor. captureNext takes the head request, captures a snapshot outside the
 * lock, then posts delivery to the delivery executor together with a DeliveryCompletionImpl. Each
 * resolution of the active request (capture failure, delivery completion or delivery failure)
 * clears it and resubmits captureNext while requests remain, so pipelineScheduled stays true
 * across the whole chain. Callbacks and executor submissions run outside the lock, and stop fails
 * every outstanding request with STOPPED and makes later completions no-ops.
 */
package com.ixvetia.receiver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs one diagnostics capture per background-executor task while never exceeding the admitted
 * number of requests that have been queued or captured but not yet delivered/resolved.
 */
final class BoundedFifoDiagnosticsExecutor<RequestT, SnapshotT> {
    /**
     * Only ACCEPTED means the request is held; BACKGROUND_EXECUTOR_REJECTED is returned after this
     * request has already gone to the failure callback along with the rest of the queue.
     */
    enum EnqueueResult { ACCEPTED, FULL, STOPPED, BACKGROUND_EXECUTOR_REJECTED }

    enum FailureReason {
        CAPTURE_FAILED,
        BACKGROUND_EXECUTOR_REJECTED,
        DELIVERY_EXECUTOR_REJECTED,
        DELIVERY_FAILED,
        STOPPED
    }

    /**
     * Returning null is treated the same as throwing: the request fails with CAPTURE_FAILED.
     */
    interface Capture<RequestT, SnapshotT> {
        SnapshotT capture(RequestT request);
    }

    /**
     * Handed to AsyncDelivery with each snapshot; only the first complete or fail call on a given
     * instance has any effect, and calls made after stop are ignored.
     */
    interface DeliveryCompletion {
        void complete();

        void fail();
    }

    interface AsyncDelivery<SnapshotT> {
        void deliver(SnapshotT snapshot, DeliveryCompletion completion);
    }

    /**
     * Synchronous form, adapted by synchronousDelivery so that returning normally completes the
     * request and throwing fails it with DELIVERY_FAILED.
     */
    interface Delivery<SnapshotT> {
        void deliver(SnapshotT snapshot);
    }

    /**
     * Invoked outside the lock; any RuntimeException it throws is swallowed by notifyFailure.
     */
    interface Failure<RequestT> {
        void fail(RequestT request, FailureReason reason);
    }

    private final int capacity;
    private final Executor backgroundExecutor;
    private final Executor deliveryExecutor;
    private final Capture<RequestT, SnapshotT> capture;
    private final AsyncDelivery<SnapshotT> delivery;
    private final Failure<RequestT> failure;
    private final Object lock = new Object();
    /**
     * Admitted requests not yet taken by captureNext; together with activeRequest they make up the
     * count checked against capacity.
     */
    private final ArrayDeque<RequestT> pendingRequests = new ArrayDeque<>();

    /**
     * The single request being captured or delivered; it is null between requests, so at most one
     * is in flight.
     */
    private RequestT activeRequest;
    /**
     * Completion registered for the active request once its snapshot exists; identity comparisons
     * against it reject stale or duplicate resolutions.
     */
    private DeliveryCompletionImpl activeCompletion;
    /**
     * True while a captureNext task is queued or the capture, delivery and resubmission chain is
     * still running, so enqueue submits a new task only when this is false.
     */
    private boolean pipelineScheduled;
    /**
     * Set once by stop and never cleared, so every later enqueue returns STOPPED.
     */
    private boolean stopped;

    BoundedFifoDiagnosticsExecutor(
            int capacity,
            Executor backgroundExecutor,
            Executor deliveryExecutor,
            Capture<RequestT, SnapshotT> capture,
            Delivery<SnapshotT> delivery,
            Failure<RequestT> failure) {
        this(capacity, backgroundExecutor, deliveryExecutor, capture, synchronousDelivery(delivery), failure);
    }

    BoundedFifoDiagnosticsExecutor(
            int capacity,
            Executor backgroundExecutor,
            Executor deliveryExecutor,
            Capture<RequestT, SnapshotT> capture,
            AsyncDelivery<SnapshotT> delivery,
            Failure<RequestT> failure) {
        if (capacity <= 0 || backgroundExecutor == null || deliveryExecutor == null
                || capture == null || delivery == null || failure == null) {
            throw new IllegalArgumentException("explicit diagnostics dispatcher dependencies must be valid");
        }
        this.capacity = capacity;
        this.backgroundExecutor = backgroundExecutor;
        this.deliveryExecutor = deliveryExecutor;
        this.capture = capture;
        this.delivery = delivery;
        this.failure = failure;
    }

    /**
     * Wraps a blocking delivery: complete runs only if deliver returns, and an exception
     * propagates to the delivery task in captureNext, which turns it into DELIVERY_FAILED.
     */
    private static <SnapshotT> AsyncDelivery<SnapshotT> synchronousDelivery(Delivery<SnapshotT> delivery) {
        if (delivery == null) {
            throw new IllegalArgumentException("explicit diagnostics delivery must be non-null");
        }
        return new AsyncDelivery<SnapshotT>() {
            @Override
            public void deliver(SnapshotT snapshot, DeliveryCompletion completion) {
                delivery.deliver(snapshot);
                completion.complete();
            }
        };
    }

    EnqueueResult enqueue(RequestT request) {
        if (request == null) {
            throw new IllegalArgumentException("diagnostics request must be non-null");
        }
        final boolean scheduleBackground;
        synchronized (lock) {
            if (stopped) return EnqueueResult.STOPPED;
            // Capacity counts queued plus in-flight requests: with capacity 2, one active and one
            // queued request, a third enqueue returns FULL until the active one resolves.
            if (outstandingCountLocked() >= capacity) return EnqueueResult.FULL;
            pendingRequests.addLast(request);
            // Only the caller that flips pipelineScheduled submits a task; other callers rely on
            // the running chain to reach their request.
            scheduleBackground = !pipelineScheduled;
            if (scheduleBackground) pipelineScheduled = true;
        }
        if (!scheduleBackground) return EnqueueResult.ACCEPTED;
        if (scheduleBackground()) return EnqueueResult.ACCEPTED;
        // Submission failed while nothing was running, so the whole queue, this request included,
        // is failed rather than left stranded.
        failPendingAfterBackgroundRejection();
        return EnqueueResult.BACKGROUND_EXECUTOR_REJECTED;
    }

    void stop() {
        final List<RequestT> outstanding = new ArrayList<>();
        synchronized (lock) {
            if (stopped) return;
            stopped = true;
            pipelineScheduled = false;
            if (activeRequest != null) outstanding.add(activeRequest);
            // Marking the completion resolved turns a later complete or fail from the delivery
            // code into a no-op, and makes the delivery task skip delivery if it has not yet run.
            if (activeCompletion != null) activeCompletion.resolved = true;
            activeRequest = null;
            activeCompletion = null;
            while (!pendingRequests.isEmpty()) outstanding.add(pendingRequests.removeFirst());
        }
        // Notified outside the lock, the active request first and then the queue in admission
        // order.
        for (RequestT request : outstanding) notifyFailure(request, FailureReason.STOPPED);
    }

    /**
     * Caller must hold lock.
     */
    private int outstandingCountLocked() {
        return pendingRequests.size() + (activeRequest == null ? 0 : 1);
    }

    /**
     * Any RuntimeException from execute, such as a rejection, is reported as false so the caller
     * can fail the queue.
     */
    private boolean scheduleBackground() {
        try {
            backgroundExecutor.execute(this::captureNext);
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    private void captureNext() {
        final RequestT request;
        synchronized (lock) {
            // stop has already drained and notified the queue, so this task simply exits.
            if (stopped) {
                pipelineScheduled = false;
                activeRequest = null;
                pendingRequests.clear();
                return;
            }
            request = pendingRequests.pollFirst();
            // An empty queue ends the chain and clears pipelineScheduled, so the next enqueue
            // submits a fresh task.
            if (request == null) {
                pipelineScheduled = false;
                return;
            }
            activeRequest = request;
        }

        SnapshotT snapshot;
        try {
            // Capture runs outside the lock so that a slow snapshot does not block enqueue or
            // stop.
            snapshot = capture.capture(request);
        } catch (RuntimeException error) {
            snapshot = null;
        }
        if (snapshot == null) {
            resolveCaptureFailure(request, FailureReason.CAPTURE_FAILED);
            return;
        }

        final DeliveryCompletionImpl completion = new DeliveryCompletionImpl(request);
        synchronized (lock) {
            // If stop ran during capture, the request was already failed with STOPPED, so the
            // snapshot is dropped.
            if (stopped || activeRequest != request) return;
            activeCompletion = completion;
        }
        try {
            final SnapshotT deliveredSnapshot = snapshot;
            deliveryExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the delivery thread because stop may have run between
                    // submission and execution.
                    if (!completion.isActive()) return;
                    try {
                        delivery.deliver(deliveredSnapshot, completion);
                    } catch (RuntimeException error) {
                        // A throwing delivery fails the request with DELIVERY_FAILED unless
                        // complete or fail has already resolved it.
                        completion.fail();
                    }
                }
            });
        } catch (RuntimeException error) {
            // Rejection by the delivery executor resolves the request immediately and moves the
            // chain on to the next request.
            completion.fail(FailureReason.DELIVERY_EXECUTOR_REJECTED);
        }
    }

    /**
     * Clears the active request, reports the failure and resubmits captureNext while requests
     * remain; after stop, or for a request that is no longer active, it does nothing.
     */
    private void resolveCaptureFailure(RequestT request, FailureReason reason) {
        final boolean scheduleNext;
        synchronized (lock) {
            if (stopped || activeRequest != request) return;
            activeRequest = null;
            activeCompletion = null;
            scheduleNext = !pendingRequests.isEmpty();
            if (!scheduleNext) pipelineScheduled = false;
        }
        notifyFailure(request, reason);
        // If resubmission fails, the remaining queue is failed with BACKGROUND_EXECUTOR_REJECTED.
        if (scheduleNext && !scheduleBackground()) failPendingAfterBackgroundRejection();
    }

    private void resolveDelivery(RequestT request, DeliveryCompletionImpl completion, FailureReason reason) {
        final boolean scheduleNext;
        synchronized (lock) {
            // Guards against stop, a completion left over from an earlier request, and a second
            // complete or fail on the same completion.
            if (stopped || activeRequest != request || activeCompletion != completion || completion.resolved) return;
            completion.resolved = true;
            activeCompletion = null;
            activeRequest = null;
            scheduleNext = !pendingRequests.isEmpty();
            if (!scheduleNext) pipelineScheduled = false;
        }
        // A null reason means successful delivery, which has no callback.
        if (reason != null) notifyFailure(request, reason);
        if (scheduleNext && !scheduleBackground()) failPendingAfterBackgroundRejection();
    }

    /**
     * Empties the queue after a background submission failed and ends the chain; if stop already
     * ran, its STOPPED notifications stand and nothing is notified again.
     */
    private void failPendingAfterBackgroundRejection() {
        final List<RequestT> pending = new ArrayList<>();
        synchronized (lock) {
            if (stopped) {
                pipelineScheduled = false;
                activeRequest = null;
                pendingRequests.clear();
                return;
            }
            pipelineScheduled = false;
            activeRequest = null;
            while (!pendingRequests.isEmpty()) pending.add(pendingRequests.removeFirst());
        }
        for (RequestT request : pending) {
            notifyFailure(request, FailureReason.BACKGROUND_EXECUTOR_REJECTED);
        }
    }

    /**
     * Swallowing callback exceptions keeps one failing callback from aborting the loop over
     * remaining requests or the resubmission of the chain.
     */
    private void notifyFailure(RequestT request, FailureReason reason) {
        try {
            failure.fail(request, reason);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Bound to one request; resolved is read and written only under the executor's lock.
     */
    private final class DeliveryCompletionImpl implements DeliveryCompletion {
        private final RequestT request;
        private boolean resolved;

        DeliveryCompletionImpl(RequestT request) {
            this.request = request;
        }

        @Override
        public void complete() {
            resolveDelivery(request, this, null);
        }

        @Override
        public void fail() {
            fail(FailureReason.DELIVERY_FAILED);
        }

        /**
         * Used by captureNext to report DELIVERY_EXECUTOR_REJECTED instead of DELIVERY_FAILED.
         */
        void fail(FailureReason reason) {
            resolveDelivery(request, this, reason);
        }

        /**
         * True only while this is still the current completion of the current request and nothing
         * has stopped or resolved it.
         */
        boolean isActive() {
            synchronized (lock) {
                return !stopped
                        && !resolved
                        && activeRequest == request
                        && activeCompletion == this;
            }
        }
    }

    /**
     * A separate counting gate: tryAcquire hands out at most capacity leases at once and returns
     * null when full or poisoned; poisoning blocks only new acquisitions, and leases already
     * issued still release normally.
     */
    static final class AdmissionGate {
        private final int capacity;
        private int outstanding;
        private boolean poisoned;

        AdmissionGate(int capacity) {
            if (capacity <= 0) {
                throw new IllegalArgumentException("diagnostics admission capacity must be positive");
            }
            this.capacity = capacity;
        }

        synchronized AdmissionLease tryAcquire() {
            if (poisoned || outstanding >= capacity) return null;
            outstanding += 1;
            return new AdmissionLease(this);
        }

        synchronized void poison() {
            poisoned = true;
        }

        synchronized int outstanding() {
            return outstanding;
        }

        synchronized boolean isPoisoned() {
            return poisoned;
        }

        /**
         * Ignores null, foreign and already-released leases, so each lease lowers the count at
         * most once and the count never drops below zero.
         */
        private synchronized void release(AdmissionLease lease) {
            if (lease == null || lease.owner != this || lease.released) return;
            lease.released = true;
            if (outstanding > 0) outstanding -= 1;
        }
    }

    /**
     * released is touched only by the owning gate's synchronized release, so it is guarded by that
     * gate's monitor.
     */
    static final class AdmissionLease {
        private final AdmissionGate owner;
        private boolean released;

        private AdmissionLease(AdmissionGate owner) {
            this.owner = owner;
        }

        void releaseOnce() {
            owner.release(this);
        }
    }
}
