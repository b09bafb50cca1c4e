/*
 * Hands batches of received datagrams from a producer thread to a consumer thread through a fixed
 * array of reusable slots. Each slot moves through the states free, receiving,
 * completed-pending-publish, queued, in-use and releasing. The producer calls reserveReceive, then
 * markReceiveCompleted, then publishReceived or cancelReceive; the consumer calls take and then
 * releaseRead, and fail or close drains the queue. Every state change happens under one monitor,
 * while lease releases run outside it with the slot parked as releasing. A generation token issued
 * per reservation must accompany every later call, and the same monitor guards the telemetry that
 * writeSnapshot copies out.
 */
package com.ixvetia.receiver;

/**
 * Fixed-capacity hand-off between the native UDP receiver thread and the decode-submission
 * consumer.
 *
 * <p>Every batch returned by {@link #take(int)} keeps its lease until the consumer releases it
 * with {@link #releaseRead(Batch, long)}. A submission rejected by this ring retains no authority:
 * {@link #publishReceived(Batch, long, NativeVideoDatagramTransport.BatchAccess, int, int, int, int, long, long)}
 * releases the supplied lease inside the ring before throwing.
 */
final class NativeVideoIngressBatchRing {
    /**
     * Default slot count used by the constructors that take no capacity.
     */
    static final int CAPACITY = 16;
    /**
     * Values stored in states[] for each slot: the normal path is FREE, RECEIVING,
     * COMPLETED_PENDING_PUBLISH, QUEUED, IN_USE, RELEASING and back to FREE. Cancels, rejected
     * publishes, evictions and termination return a slot to FREE earlier, passing through
     * RELEASING whenever a lease must be released first.
     */
    private static final int FREE = 0;
    private static final int RECEIVING = 1;
    private static final int COMPLETED_PENDING_PUBLISH = 2;
    private static final int QUEUED = 3;
    private static final int IN_USE = 4;
    private static final int RELEASING = 5;
    /**
     * Exclusive upper bounds of the 1, 4, 16 and 64 ms histogram buckets used for producer waits
     * and eviction ages; a 3,999,999 ns wait lands in the 1-to-4 ms bucket and 4,000,000 ns in the
     * 4-to-16 ms one.
     */
    static final long WAIT_BUCKET_1_MS_NANOS = 1_000_000L;
    static final long WAIT_BUCKET_4_MS_NANOS = 4_000_000L;
    static final long WAIT_BUCKET_16_MS_NANOS = 16_000_000L;
    static final long WAIT_BUCKET_64_MS_NANOS = 64_000_000L;
    /**
     * Values of consumerPhase: take sets handling, releaseRead sets releasing and then idle, and
     * each eviction is counted against whichever phase is current at that moment.
     */
    static final int CONSUMER_PHASE_IDLE = 0;
    static final int CONSUMER_PHASE_HANDLING = 1;
    static final int CONSUMER_PHASE_RELEASING = 2;

    /**
     * Invoked with the monitor released: waitedForFreeSlot is true when reserveReceive is about to
     * block and false when publishReceived evicted instead. Anything it throws is caught and
     * dropped.
     */
    interface RingFullObserver {
        void onRingFull(long monotonicNanos, long fullEpisodeCount, boolean waitedForFreeSlot);
    }

    /**
     * Fixed at construction and read only by publishReceived; reserveReceive blocks for a free
     * slot under either policy.
     */
    enum OverflowPolicy {
        /** The producer waits until a slot becomes free. */
        BLOCK,
        /**
         * Release the oldest queued batch so that the new one can be queued. This can create a
         * packet-sequence gap.
         */
        EVICT_OLDEST_QUEUED
    }

    /**
     * Filled by take(int, TakeResult) so the consumer can reuse one instance per loop; the
     * eviction fields summarize every eviction since the previous successful take, with the
     * sequences and nanoTime stamps of the first and last of that run.
     */
    static final class TakeResult {
        Batch batch;
        /**
         * Set when take returned no batch while a receive had completed but was not yet published;
         * reported at most once per reservation generation.
         */
        boolean completedPendingPublish;
        /** True when queued batches were evicted before {@link #batch} was taken. */
        boolean localIngressEvictionBeforeBatch;
        long localIngressEvictionCount;
        long localIngressEvictionFirstSequence;
        long localIngressEvictionLastSequence;
        long localIngressEvictionFirstEventNanos;
        long localIngressEvictionLastEventNanos;

        /**
         * Called at the start of every take so values from an earlier call never show up in an
         * empty result.
         */
        private void reset() {
            batch = null;
            completedPendingPublish = false;
            localIngressEvictionBeforeBatch = false;
            localIngressEvictionCount = 0;
            localIngressEvictionFirstSequence = 0;
            localIngressEvictionLastSequence = 0;
            localIngressEvictionFirstEventNanos = 0;
            localIngressEvictionLastEventNanos = 0;
        }
    }

    /**
     * One preallocated Batch per ring index, reused for the ring's lifetime. Ownership checks
     * compare object identity as well as generation, so callers must hand back the exact Batch
     * they were given.
     */
    static final class Batch {
        /**
         * Fixed index into slots and states, and the value stored in queue entries.
         */
        private final int slotIndex;
        final int maximumPacketCount;
        /**
         * Zero while the slot is free; otherwise the positive token assigned by reserveReceive and
         * checked by every later call on this reservation.
         */
        private long generation;
        /**
         * Set only by an accepted publish; the ring nulls it before releasing, so each lease is
         * released by exactly one path.
         */
        NativeVideoDatagramTransport.BatchAccess lease;
        int packetCount;
        int payloadBytes;
        int truncatedCount;
        int deliverablePackets;
        long deliverableBytes;
        long completionNanos;
        /**
         * Caller-supplied non-negative value stored with the batch at publish time; zero when the
         * shorter publishReceived overload was used.
         */
        long kernelDropEventSequence;
        /** Monotonic backpressure latency for this slot reservation; -1 when receive did not block. */
        long producerFreeSlotWaitNanos = -1;
        /** Monotonic stamp of a blocking ring-full observation for this reservation, or zero. */
        long ringFullEventMonotonicNanos;

        Batch(int slotIndex, int maximumPacketCount) {
            this.slotIndex = slotIndex;
            this.maximumPacketCount = maximumPacketCount;
        }

        /**
         * Token the holder passes back to markReceiveCompleted, publishReceived, cancelReceive and
         * releaseRead; read after the slot was freed it yields zero, which every ownership check
         * rejects.
         */
        long generationToken() { return generation; }

        /**
         * Restores unowned values, including generation zero so stale handles fail, and puts the
         * wait fields back to their not-blocked markers of -1 and zero.
         */
        void reset() {
            generation = 0;
            lease = null;
            packetCount = 0;
            payloadBytes = 0;
            truncatedCount = 0;
            deliverablePackets = 0;
            deliverableBytes = 0;
            completionNanos = 0;
            kernelDropEventSequence = 0;
            producerFreeSlotWaitNanos = -1;
            ringFullEventMonotonicNanos = 0;
        }
    }

    /**
     * Plain copy of the counters, filled under the monitor so all fields belong to one instant;
     * version rises with each counted change, letting a poller skip unchanged copies.
     */
    static final class Snapshot {
        long version;
        int currentDepth;
        int maxDepth;
        int currentRetainedPackets;
        int maxRetainedPackets;
        long currentRetainedBytes;
        long maxRetainedBytes;
        long oldestQueuedCompletionNanos;
        int occupancyHighWater;
        long ringFullEpisodes;
        long producerFreeSlotWaitCount;
        long producerFreeSlotWaitTotalNanos;
        long producerFreeSlotWaitMaxNanos;
        long producerFreeSlotWaitLt1ms;
        long producerFreeSlotWait1To4ms;
        long producerFreeSlotWait4To16ms;
        long producerFreeSlotWait16To64ms;
        long producerFreeSlotWaitGe64ms;
        int activeFreeSlotWaiters;
        long lastRingFullEventMonotonicNanos;
        long evictedBatches;
        long evictedPackets;
        long evictedBytes;
        long evictionConsumerHandling;
        long evictionConsumerReleasing;
        long evictionConsumerIdle;
        long evictionDepth1;
        long evictionDepth2To4;
        long evictionDepth5To8;
        long evictionDepth9To16;
        long evictionDepthGe17;
        long evictionDwellLt1ms;
        long evictionDwell1To4ms;
        long evictionDwell4To16ms;
        long evictionDwell16To64ms;
        long evictionDwellGe64ms;
        long evictionLastTakeAgeUnknown;
        long evictionLastTakeAgeLt1ms;
        long evictionLastTakeAge1To4ms;
        long evictionLastTakeAge4To16ms;
        long evictionLastTakeAge16To64ms;
        long evictionLastTakeAgeGe64ms;
        long evictionLastReleaseAgeUnknown;
        long evictionLastReleaseAgeLt1ms;
        long evictionLastReleaseAge1To4ms;
        long evictionLastReleaseAge4To16ms;
        long evictionLastReleaseAge16To64ms;
        long evictionLastReleaseAgeGe64ms;
    }

    /**
     * Guards every mutable field below and is the single wait/notify channel shared by producer,
     * consumer, terminate and the test helpers, which is why each state change calls notifyAll.
     */
    private final Object lock = new Object();
    private final int capacity;
    private final int batchSize;
    private final RingFullObserver ringFullObserver;
    private final OverflowPolicy overflowPolicy;
    private final Batch[] slots;
    /**
     * Parallel to slots: the state constant of each index.
     */
    private final int[] states;
    /**
     * Circular FIFO of slot indices; the live entries are queue[(queueHead + i) % capacity] for i
     * below queueSize.
     */
    private final int[] queue;
    private int queueHead;
    private int queueSize;
    /**
     * Zero while running; the first negative status given to terminate stays.
     */
    private int terminalStatus;
    private Throwable terminalCause;
    /**
     * Set by the first take and not cleared afterwards; awaitConsumerReady waits for it.
     */
    private boolean consumerReady;
    private int consumerReadyWaiters;
    /**
     * True while terminate is releasing drained leases outside the monitor, so that a concurrent
     * terminate waits for it to finish.
     */
    private boolean terminalReleaseInProgress;
    /**
     * Starts at 1 so every live token is positive and zero can mean free.
     */
    private long nextGeneration = 1L;
    /**
     * Packets of queued and in-use batches: added on publish and removed by releaseRead, eviction
     * or the terminate drain. retainedBytes below follows the same rule.
     */
    private int retainedPackets;
    private long retainedBytes;
    private int maxQueueDepth;
    private int maxRetainedPackets;
    private long maxRetainedBytes;
    private int occupancyHighWater;
    /**
     * Counts both blocking ring-full waits and evictions.
     */
    private long ringFullEpisodes;
    private long producerFreeSlotWaitCount;
    private long producerFreeSlotWaitTotalNanos;
    private long producerFreeSlotWaitMaxNanos;
    private long producerFreeSlotWaitLt1ms;
    private long producerFreeSlotWait1To4ms;
    private long producerFreeSlotWait4To16ms;
    private long producerFreeSlotWait16To64ms;
    private long producerFreeSlotWaitGe64ms;
    private int freeSlotWaiters;
    private long lastRingFullEventMonotonicNanos;
    private long evictedBatches;
    private long evictedPackets;
    private long evictedBytes;
    private int consumerPhase;
    private long nextEvictionSequence = 1L;
    /**
     * Evictions not yet reported to the consumer; take copies them into its result and clears
     * them.
     */
    private long pendingEvictionCount;
    private long pendingEvictionFirstSequence;
    private long pendingEvictionLastSequence;
    private long pendingEvictionFirstEventNanos;
    private long pendingEvictionLastEventNanos;
    /**
     * Zero until the first take, which eviction accounting then records as an unknown age;
     * lastConsumerReleaseNanos below works the same way for releases.
     */
    private long lastConsumerTakeNanos;
    private long lastConsumerReleaseNanos;
    private long evictionConsumerHandling;
    private long evictionConsumerReleasing;
    private long evictionConsumerIdle;
    private long evictionDepth1;
    private long evictionDepth2To4;
    private long evictionDepth5To8;
    private long evictionDepth9To16;
    private long evictionDepthGe17;
    private long evictionDwellLt1ms;
    private long evictionDwell1To4ms;
    private long evictionDwell4To16ms;
    private long evictionDwell16To64ms;
    private long evictionDwellGe64ms;
    private long evictionLastTakeAgeUnknown;
    private long evictionLastTakeAgeLt1ms;
    private long evictionLastTakeAge1To4ms;
    private long evictionLastTakeAge4To16ms;
    private long evictionLastTakeAge16To64ms;
    private long evictionLastTakeAgeGe64ms;
    private long evictionLastReleaseAgeUnknown;
    private long evictionLastReleaseAgeLt1ms;
    private long evictionLastReleaseAge1To4ms;
    private long evictionLastReleaseAge4To16ms;
    private long evictionLastReleaseAge16To64ms;
    private long evictionLastReleaseAgeGe64ms;
    /**
     * Generation of the last pending completion already reported through TakeResult, so take flags
     * each one only once.
     */
    private long consumedCompletionGeneration;
    /**
     * Bumped whenever a snapshot-visible counter changes.
     */
    private long telemetryVersion;

    /**
     * The shorter constructors fill in the default capacity, no observer and the BLOCK policy.
     */
    NativeVideoIngressBatchRing() {
        this(NativeUdpBatchReceiver.LEASE_BATCH_SIZE, CAPACITY);
    }

    NativeVideoIngressBatchRing(int batchSize) {
        this(batchSize, CAPACITY);
    }

    NativeVideoIngressBatchRing(int batchSize, int capacity) {
        this(batchSize, capacity, null, OverflowPolicy.BLOCK);
    }

    NativeVideoIngressBatchRing(int batchSize, int capacity, OverflowPolicy overflowPolicy) {
        this(batchSize, capacity, null, overflowPolicy);
    }

    NativeVideoIngressBatchRing(int batchSize, RingFullObserver ringFullObserver) {
        this(batchSize, CAPACITY, ringFullObserver);
    }

    NativeVideoIngressBatchRing(
            int batchSize,
            int capacity,
            RingFullObserver ringFullObserver) {
        this(batchSize, capacity, ringFullObserver, OverflowPolicy.BLOCK);
    }

    NativeVideoIngressBatchRing(
            int batchSize,
            int capacity,
            RingFullObserver ringFullObserver,
            OverflowPolicy overflowPolicy) {
        // Geometry is checked before anything is allocated. A null observer is allowed and tested
        // before each callback, but a null policy is rejected.
        NativeUdpBatchReceiver.validateLeaseGeometry(batchSize, capacity);
        if (overflowPolicy == null) {
            throw new NullPointerException("native ingress overflow policy");
        }
        this.batchSize = batchSize;
        this.capacity = capacity;
        this.ringFullObserver = ringFullObserver;
        this.overflowPolicy = overflowPolicy;
        this.slots = new Batch[capacity];
        this.states = new int[capacity];
        this.queue = new int[capacity];
        // Every Batch is created here; the identity check in the ownership guards relies on these
        // objects never being replaced.
        for (int index = 0; index < capacity; ++index) {
            slots[index] = new Batch(index, batchSize);
        }
    }

    int capacity() {
        return capacity;
    }

    /**
     * Widening to long before multiplying keeps capacity times batch size times slot size from
     * overflowing int; the descriptor total below does the same.
     */
    long totalPayloadCapacityBytes() {
        // 2048 payload bytes per datagram
        return (long) capacity * batchSize * NativeUdpBatchReceiver.SLOT_SIZE;
    }

    long totalDescriptorCapacityBytes() {
        // 16 descriptor bytes per datagram
        return (long) capacity * batchSize * NativeUdpBatchReceiver.DESCRIPTOR_SIZE;
    }

    /**
     * Claims a FREE slot, moves it to RECEIVING with a fresh generation and returns it, or returns
     * null once the ring is terminal. When no slot is free, it records a ring-full episode, calls
     * the observer with the monitor released, then blocks until a slot frees or the ring
     * terminates. Interrupts do not end the wait but are restored before returning. The blocked
     * time, measured from the ring-full stamp, goes into the wait histogram and onto the returned
     * batch.
     */
    Batch reserveReceive() {
        boolean reportedRingFull = false;
        long ringFullEventMonotonicNanos = 0;
        long ringFullEpisodeCount = 0;
        synchronized (lock) {
            // A terminal ring skips the ring-full bookkeeping and falls through to return null.
            if (findStateLocked(FREE) < 0 && terminalStatus == 0) {
                ringFullEventMonotonicNanos = System.nanoTime();
                ringFullEpisodes = saturatingIncrement(ringFullEpisodes);
                lastRingFullEventMonotonicNanos = ringFullEventMonotonicNanos;
                ringFullEpisodeCount = ringFullEpisodes;
                telemetryVersion++;
                // The producer is counted as a waiter from here, before the observer runs, so
                // waitUntilFreeSlotWaiterForTesting sees it as soon as fullness is detected;
                // notifyAll wakes such a waiter.
                ++freeSlotWaiters;
                reportedRingFull = true;
                lock.notifyAll();
            }
        }
        // The observer runs with the monitor released so a slow callback cannot hold up take or
        // releaseRead.
        if (reportedRingFull && ringFullObserver != null) {
            try {
                ringFullObserver.onRingFull(
                        ringFullEventMonotonicNanos,
                        ringFullEpisodeCount,
                        true);
            } catch (Throwable ignored) {
                // Observer failures are ignored.
            }
        }
        int selected;
        long producerFreeSlotWaitNanos = -1;
        long waitStartedNanos = 0;
        boolean interrupted = false;
        Batch reservation;
        synchronized (lock) {
            // The loop re-checks first because a slot may have freed while the monitor was
            // released for the observer; in that case no wait happens.
            if (reportedRingFull) {
                waitStartedNanos = ringFullEventMonotonicNanos;
                try {
                    while ((selected = findStateLocked(FREE)) < 0 && terminalStatus == 0) {
                        try {
                            lock.wait();
                        } catch (InterruptedException exception) {
                            // Remember the interruption and keep waiting until a slot is
                            // released or the ring terminates.
                            interrupted = true;
                        }
                    }
                } finally {
                    // Because this runs in finally, the waiter count and histogram are updated
                    // even if an Error escapes the wait. For example, a ring-full stamp at
                    // 10,000,000 ns and a free slot found at 12,500,000 ns give 2,500,000 ns,
                    // counted in the 1-to-4 ms bucket.
                    --freeSlotWaiters;
                    long completedWaitNanos = System.nanoTime();
                    producerFreeSlotWaitNanos = elapsedNanos(waitStartedNanos, completedWaitNanos);
                    recordProducerFreeSlotWaitLocked(producerFreeSlotWaitNanos);
                    lock.notifyAll();
                }
            } else {
                // No wait took place, so if no slot is free by now the check below throws.
                selected = findStateLocked(FREE);
            }
            // Termination wins over a found slot, so a producer woken by close or fail gets null.
            if (terminalStatus != 0) {
                reservation = null;
            } else {
                if (selected < 0) {
                    throw new IllegalStateException("native ingress free-slot permit was lost");
                }
                reservation = slots[selected];
                // The slot is reset first and then given a new generation, so any handle left from
                // its previous use now fails ownership checks.
                reservation.reset();
                reservation.generation = allocateGenerationLocked();
                reservation.producerFreeSlotWaitNanos = producerFreeSlotWaitNanos;
                reservation.ringFullEventMonotonicNanos = ringFullEventMonotonicNanos;
                states[selected] = RECEIVING;
                updateOccupancyHighWaterLocked();
                lock.notifyAll();
            }
        }
        if (interrupted) {
            // Restore the interruption status after the monitor has been released.
            Thread.currentThread().interrupt();
        }
        return reservation;
    }

    /**
     * Abandons a reservation that is still RECEIVING or COMPLETED_PENDING_PUBLISH and frees its
     * slot without releasing anything, since a lease reaches the slot only on publish. A null
     * reservation is ignored; a stale generation or any other state throws.
     */
    void cancelReceive(Batch reservation, long generation) {
        if (reservation == null) {
            return;
        }
        synchronized (lock) {
            requireOwnedReservationStateLocked(reservation, generation);
            states[reservation.slotIndex] = FREE;
            reservation.reset();
            lock.notifyAll();
        }
    }

    /**
     * Moves RECEIVING to COMPLETED_PENDING_PUBLISH, the state that take reports through
     * completedPendingPublish; unlike cancelReceive, a null reservation throws here.
     */
    void markReceiveCompleted(Batch reservation, long generation) {
        if (reservation == null) {
            throw new NullPointerException("native receive reservation");
        }
        synchronized (lock) {
            requireOwnedStateLocked(reservation, generation, RECEIVING);
            states[reservation.slotIndex] = COMPLETED_PENDING_PUBLISH;
            lock.notifyAll();
        }
    }

    /**
     * Publish a completed receive. The caller gives away the supplied lease in every invocation;
     * on rejection this method releases it before throwing.
     */
    boolean publishReceived(
            Batch reservation,
            long generation,
            NativeVideoDatagramTransport.BatchAccess lease,
            int packetCount,
            int payloadBytes,
            int truncatedCount,
            int deliverablePackets,
            long deliverableBytes,
            long completionNanos) {
        // Uses zero as the kernel drop event sequence.
        return publishReceived(
                reservation, generation, lease, packetCount, payloadBytes, truncatedCount,
                deliverablePackets, deliverableBytes, completionNanos, 0L);
    }

    /**
     * Queues a completed receive and returns true, or returns false when the ring is terminal.
     * Invalid metadata, a bad handle or a null reservation throws. In every case except acceptance
     * the lease is released before returning or throwing. With a null or mismatched reservation
     * the slot is left untouched; otherwise it passes through RELEASING to FREE. Under
     * EVICT_OLDEST_QUEUED with no free slot, the oldest queued batch is released so one slot
     * becomes free.
     */
    boolean publishReceived(
            Batch reservation,
            long generation,
            NativeVideoDatagramTransport.BatchAccess lease,
            int packetCount,
            int payloadBytes,
            int truncatedCount,
            int deliverablePackets,
            long deliverableBytes,
            long completionNanos,
            long kernelDropEventSequence) {
        if (reservation == null) {
            NullPointerException exception = new NullPointerException("native receive reservation");
            releaseRejectedSubmission(lease, exception);
            throw exception;
        }
        // Metadata is checked before taking the monitor because it reads only the arguments and
        // the fixed batch size; the kernel sequence error counts only when everything else is
        // valid.
        RuntimeException metadataFailure =
                validateReceiveMetadata(
                        lease,
                        packetCount,
                        payloadBytes,
                        truncatedCount,
                        deliverablePackets,
                        deliverableBytes,
                        completionNanos);
        RuntimeException kernelDropFailure = kernelDropEventSequence < 0
                ? new IllegalArgumentException("kernel drop event sequence must be non-negative")
                : null;
        if (metadataFailure == null) {
            metadataFailure = kernelDropFailure;
        }
        final boolean releaseAfterState;
        final boolean publishedAccepted;
        final boolean hadTerminalStatus;
        boolean evictUnderLock = false;
        Batch evictedSlot = null;
        NativeVideoDatagramTransport.BatchAccess evictedAccess = null;
        long evictedFullEpisode = 0L;
        long evictedEventNanos = 0L;
        RuntimeException ownershipFailure;
        // The ownership failure is captured instead of thrown so the lease can be released after
        // the monitor is left.
        synchronized (lock) {
            try {
                requireOwnedStateLocked(reservation, generation, COMPLETED_PENDING_PUBLISH);
                ownershipFailure = null;
            } catch (RuntimeException exception) {
                ownershipFailure = exception;
            }
            if (ownershipFailure != null) {
                releaseAfterState = false;
                publishedAccepted = false;
                hadTerminalStatus = false;
            } else if (metadataFailure != null || terminalStatus != 0) {
                states[reservation.slotIndex] = RELEASING;
                releaseAfterState = lease != null;
                publishedAccepted = false;
                hadTerminalStatus = terminalStatus != 0;
                lock.notifyAll();
            } else {
                // The reservation being published already holds a slot, so no FREE slot means
                // every other slot is busy. Only a non-empty queue offers a victim; otherwise the
                // batch is queued without any eviction.
                if (overflowPolicy == OverflowPolicy.EVICT_OLDEST_QUEUED
                        && findStateLocked(FREE) < 0 && queueSize > 0) {
                    evictUnderLock = true;
                    evictedEventNanos = System.nanoTime();
                    // The victim is the queue head, the oldest published batch. Its state and
                    // lease are verified before dequeuing, so a mismatch throws with the queue
                    // unchanged.
                    int victimSlot = queue[queueHead];
                    evictedSlot = slots[victimSlot];
                    requireOwnedStateLocked(
                            evictedSlot, evictedSlot.generation, QUEUED);
                    evictedAccess = evictedSlot.lease;
                    if (evictedAccess == null) {
                        throw new IllegalStateException("queued native ingress slot has no lease");
                    }
                    int removed = removeQueueHeadLocked();
                    if (removed != victimSlot) {
                        throw new IllegalStateException(
                                "native ingress queue head changed during eviction");
                    }
                    // Clearing the lease and marking RELEASING gives this call the duty to release
                    // it. Retained totals drop now, whereas releaseRead drops them only after its
                    // own release.
                    evictedSlot.lease = null;
                    states[victimSlot] = RELEASING;
                    retainedPackets = saturatingSubtract(
                            retainedPackets, evictedSlot.packetCount);
                    retainedBytes = saturatingSubtract(
                            retainedBytes, evictedSlot.payloadBytes);
                    evictedBatches = saturatingIncrement(evictedBatches);
                    evictedPackets = saturatingAdd(
                            evictedPackets, evictedSlot.packetCount);
                    evictedBytes = saturatingAdd(
                            evictedBytes, evictedSlot.payloadBytes);
                    // Each eviction takes the next sequence number, starting at 1; the first and
                    // last of a run are kept until take reports them.
                    long evictedExistingSequence = nextEvictionSequence;
                    nextEvictionSequence = saturatingIncrement(nextEvictionSequence);
                    long evictionDwellNanos = elapsedNanos(
                            evictedSlot.completionNanos, evictedEventNanos);
                    long evictionTakeAgeNanos = lastConsumerTakeNanos == 0
                            ? -1 : elapsedNanos(lastConsumerTakeNanos, evictedEventNanos);
                    long evictionReleaseAgeNanos = lastConsumerReleaseNanos == 0
                            ? -1 : elapsedNanos(lastConsumerReleaseNanos, evictedEventNanos);
                    // Depth is counted before the eviction, so queueSize + 1 adds back the victim
                    // just removed: with 14 left after removal, it records depth 15, which falls
                    // in the 9-to-16 bucket.
                    recordEvictionContextLocked(
                            queueSize + 1,
                            evictionDwellNanos,
                            evictionTakeAgeNanos,
                            evictionReleaseAgeNanos);
                    if (pendingEvictionCount == 0) {
                        pendingEvictionFirstSequence = evictedExistingSequence;
                        pendingEvictionFirstEventNanos = evictedEventNanos;
                    }
                    pendingEvictionCount = saturatingIncrement(pendingEvictionCount);
                    pendingEvictionLastSequence = evictedExistingSequence;
                    pendingEvictionLastEventNanos = evictedEventNanos;
                    // An eviction also counts as a ring-full episode, sharing the counter and
                    // timestamp with blocking waits.
                    evictedFullEpisode = saturatingIncrement(ringFullEpisodes);
                    ringFullEpisodes = evictedFullEpisode;
                    lastRingFullEventMonotonicNanos = evictedEventNanos;
                }
                reservation.lease = lease;
                reservation.packetCount = packetCount;
                reservation.payloadBytes = payloadBytes;
                reservation.truncatedCount = truncatedCount;
                reservation.deliverablePackets = deliverablePackets;
                reservation.deliverableBytes = deliverableBytes;
                reservation.completionNanos = completionNanos;
                reservation.kernelDropEventSequence = kernelDropEventSequence;
                // Appends at the tail of the circular queue: with capacity 16, head 14 and 3
                // queued, the new index goes to (14 + 3) % 16 = 1. There is always room, because
                // each queued entry is a distinct slot other than this one.
                queue[(queueHead + queueSize) % capacity] = reservation.slotIndex;
                ++queueSize;
                if (queueSize > maxQueueDepth) {
                    maxQueueDepth = queueSize;
                }
                states[reservation.slotIndex] = QUEUED;
                retainedPackets = saturatingAdd(retainedPackets, packetCount);
                retainedBytes = saturatingAdd(retainedBytes, payloadBytes);
                if (retainedPackets > maxRetainedPackets) {
                    maxRetainedPackets = retainedPackets;
                }
                if (retainedBytes > maxRetainedBytes) {
                    maxRetainedBytes = retainedBytes;
                }
                telemetryVersion++;
                lock.notifyAll();
                releaseAfterState = false;
                // An evicting publish has still queued its batch; it returns true only after the
                // evicted lease is released below.
                publishedAccepted = !evictUnderLock;
                hadTerminalStatus = false;
            }
        }
        // The slot did not match this handle, so its state is left alone and only the caller's
        // lease is released.
        if (ownershipFailure != null) {
            releaseRejectedSubmission(lease, ownershipFailure);
            throw ownershipFailure;
        }
        // The observer and the evicted release both run with the monitor released. The evicted
        // slot stays RELEASING until the release finishes, then becomes FREE.
        if (evictUnderLock) {
            if (ringFullObserver != null) {
                try {
                    ringFullObserver.onRingFull(
                            evictedEventNanos, evictedFullEpisode, false);
                } catch (Throwable ignored) {
                    // Observer failure must not leak the evicted lease.
                }
            }
            Throwable evictedReleaseFailure = null;
            try {
                evictedAccess.release();
            } catch (Throwable releaseFailure) {
                evictedReleaseFailure = releaseFailure;
            }
            synchronized (lock) {
                if (states[evictedSlot.slotIndex] != RELEASING) {
                    throw new IllegalStateException(
                            "evicted native ingress slot lost releasing ownership");
                }
                states[evictedSlot.slotIndex] = FREE;
                evictedSlot.reset();
                // A release failure is added to the terminal cause only if the ring has already
                // terminated. Either way it is then thrown to the producer, even though the
                // producer's batch was queued.
                if (terminalStatus != 0 && evictedReleaseFailure != null) {
                    appendTerminalFailureLocked(evictedReleaseFailure);
                }
                telemetryVersion++;
                lock.notifyAll();
            }
            if (evictedReleaseFailure != null) {
                rethrowUnchecked(evictedReleaseFailure);
            }
            return true;
        }
        if (publishedAccepted) {
            return true;
        }
        // Rejected path: release the lease, free the slot, then throw the metadata error with any
        // release failure suppressed onto it, or rethrow the release failure, or return false for
        // a terminal ring.
        Throwable releaseFailure = null;
        if (releaseAfterState) {
            try {
                lease.release();
            } catch (Throwable failure) {
                releaseFailure = failure;
            }
        }
        synchronized (lock) {
            states[reservation.slotIndex] = FREE;
            reservation.reset();
            if (hadTerminalStatus && releaseFailure != null) {
                appendTerminalFailureLocked(releaseFailure);
            }
            lock.notifyAll();
        }
        if (metadataFailure != null) {
            if (releaseFailure != null && releaseFailure != metadataFailure) {
                metadataFailure.addSuppressed(releaseFailure);
            }
            throw metadataFailure;
        }
        if (releaseFailure != null) {
            rethrowUnchecked(releaseFailure);
        }
        return false;
    }

    /**
     * Allocates a TakeResult and discards the eviction and pending-publish details, returning only
     * the batch or null.
     */
    Batch take(int timeoutMs) throws InterruptedException {
        TakeResult result = new TakeResult();
        take(timeoutMs, result);
        return result.batch;
    }

    /**
     * Hands the oldest queued batch to the consumer as IN_USE, waiting up to timeoutMs while the
     * queue is empty; a timeout of zero means no wait. It returns with a null batch on timeout or
     * termination, and an InterruptedException from the wait propagates. The first call also marks
     * the consumer ready.
     */
    void take(int timeoutMs, TakeResult result) throws InterruptedException {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        if (result == null) {
            throw new NullPointerException("native ingress take result");
        }
        result.reset();
        synchronized (lock) {
            if (!consumerReady) {
                consumerReady = true;
                lock.notifyAll();
            }
            // The remaining time is recomputed from the start time after each wake, so spurious
            // wakes do not extend the wait. For example, timeoutMs 5 gives 5,000,000 ns and
            // wait(5, 0); a wake after 2,300,000 ns leaves 2,700,000 ns and wait(2, 700000).
            if (queueSize == 0 && terminalStatus == 0 && timeoutMs > 0) {
                long remaining = ((long) timeoutMs) * 1_000_000L;
                long deadlineStart = System.nanoTime();
                while (queueSize == 0 && terminalStatus == 0 && remaining > 0) {
                    lock.wait(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
                    remaining = ((long) timeoutMs) * 1_000_000L
                            - Math.max(0, System.nanoTime() - deadlineStart);
                }
            }
            // Nothing to hand out. If some receive has completed but is not published, the
            // generation of the lowest such slot is reported once, so a consumer polling in a loop
            // sees each pending completion a single time.
            if (terminalStatus != 0 || queueSize == 0) {
                if (terminalStatus == 0
                        && findStateLocked(COMPLETED_PENDING_PUBLISH) >= 0) {
                    long pendingGeneration = slots[
                            findStateLocked(COMPLETED_PENDING_PUBLISH)
                    ].generation;
                    if (pendingGeneration != consumedCompletionGeneration) {
                        consumedCompletionGeneration = pendingGeneration;
                        result.completedPendingPublish = true;
                    }
                }
                return;
            }
            // The queue head is the oldest published batch; it is confirmed still QUEUED before it
            // becomes IN_USE.
            int selected = removeQueueHeadLocked();
            Batch batch = slots[selected];
            requireOwnedStateLocked(batch, batch.generation, QUEUED);
            states[selected] = IN_USE;
            consumerPhase = CONSUMER_PHASE_HANDLING;
            lastConsumerTakeNanos = System.nanoTime();
            telemetryVersion++;
            lock.notifyAll();
            result.batch = batch;
            // Evictions since the last take are attached to this batch, meaning they were
            // published before it, and are then cleared.
            result.localIngressEvictionBeforeBatch = pendingEvictionCount > 0;
            result.localIngressEvictionCount = pendingEvictionCount;
            result.localIngressEvictionFirstSequence = pendingEvictionFirstSequence;
            result.localIngressEvictionLastSequence = pendingEvictionLastSequence;
            result.localIngressEvictionFirstEventNanos = pendingEvictionFirstEventNanos;
            result.localIngressEvictionLastEventNanos = pendingEvictionLastEventNanos;
            pendingEvictionCount = 0;
            pendingEvictionFirstSequence = 0;
            pendingEvictionLastSequence = 0;
            pendingEvictionFirstEventNanos = 0;
            pendingEvictionLastEventNanos = 0;
        }
    }

    /** Waits until the consumer has called {@link #take} or the ring has terminated. */
    boolean awaitConsumerReady() {
        // Only consumer readiness or ring termination ends the wait.
        boolean interrupted = false;
        // Returns true only if the consumer became ready while the ring is not terminal; a ring
        // that terminates after readiness also yields false.
        boolean ready;
        synchronized (lock) {
            if (!consumerReady && terminalStatus == 0) {
                // Registering as a waiter and notifying lets
                // waitUntilConsumerReadyWaiterForTesting observe the blocked caller.
                ++consumerReadyWaiters;
                lock.notifyAll();
                try {
                    while (!consumerReady && terminalStatus == 0) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            // Keep waiting; the interruption is restored afterwards.
                            interrupted = true;
                        }
                    }
                } finally {
                    --consumerReadyWaiters;
                    lock.notifyAll();
                }
            }
            ready = consumerReady && terminalStatus == 0;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return ready;
    }

    /** Test-only proof that the consumer startup wait is genuinely active. */
    boolean waitUntilConsumerReadyWaiterForTesting(int timeoutMs) throws InterruptedException {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        long remaining = timeoutMs * 1_000_000L;
        long deadlineStart = System.nanoTime();
        synchronized (lock) {
            // Uses the same deadline recomputation as take, returning once a caller is blocked in
            // awaitConsumerReady, the ring terminates or time runs out; the result says whether
            // such a waiter exists.
            while (consumerReadyWaiters == 0 && terminalStatus == 0 && remaining > 0) {
                lock.wait(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
                remaining = timeoutMs * 1_000_000L
                        - Math.max(0, System.nanoTime() - deadlineStart);
            }
            return consumerReadyWaiters > 0;
        }
    }

    boolean waitUntilFreeSlotWaiterForTesting(int timeoutMs) throws InterruptedException {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        long remaining = timeoutMs * 1_000_000L;
        long deadlineStart = System.nanoTime();
        synchronized (lock) {
            // Same pattern as the consumer-ready helper, but for producers blocked in
            // reserveReceive waiting for a free slot.
            while (freeSlotWaiters == 0 && terminalStatus == 0 && remaining > 0) {
                lock.wait(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
                remaining = timeoutMs * 1_000_000L
                        - Math.max(0, System.nanoTime() - deadlineStart);
            }
            return freeSlotWaiters > 0;
        }
    }

    /**
     * Ends the consumer's hold on a batch from take: IN_USE becomes RELEASING, the lease is
     * released outside the monitor, and the slot becomes FREE with the retained totals reduced. A
     * null batch is ignored; a stale generation or wrong state throws before anything changes. A
     * release failure is rethrown after the slot is already free.
     */
    void releaseRead(Batch batch, long generation) {
        if (batch == null) {
            return;
        }
        NativeVideoDatagramTransport.BatchAccess lease;
        Throwable releaseFailure = null;
        synchronized (lock) {
            requireOwnedStateLocked(batch, generation, IN_USE);
            lease = batch.lease;
            batch.lease = null;
            states[batch.slotIndex] = RELEASING;
            consumerPhase = CONSUMER_PHASE_RELEASING;
            lock.notifyAll();
        }
        if (lease != null) {
            try {
                lease.release();
            } catch (Throwable failure) {
                releaseFailure = failure;
            }
        }
        synchronized (lock) {
            // packetCount and payloadBytes are still intact here because reset runs only after
            // they are subtracted.
            retainedPackets = saturatingSubtract(retainedPackets, batch.packetCount);
            retainedBytes = saturatingSubtract(retainedBytes, batch.payloadBytes);
            states[batch.slotIndex] = FREE;
            batch.reset();
            lastConsumerReleaseNanos = System.nanoTime();
            consumerPhase = CONSUMER_PHASE_IDLE;
            telemetryVersion++;
            lock.notifyAll();
        }
        if (releaseFailure != null) {
            rethrowUnchecked(releaseFailure);
        }
    }

    /**
     * Only negative statuses are accepted, since zero means running; close is the same as
     * terminating with -1 and no cause.
     */
    void fail(int terminalStatus, Throwable cause) {
        if (terminalStatus >= 0) {
            throw new IllegalArgumentException("terminal status must be negative");
        }
        terminate(terminalStatus, cause);
    }

    void close() {
        terminate(-1, null);
    }

    int terminalStatus() {
        synchronized (lock) {
            return terminalStatus;
        }
    }

    Throwable terminalCause() {
        synchronized (lock) {
            return terminalCause;
        }
    }

    /**
     * Allocates a fresh Snapshot on every call.
     */
    Snapshot snapshot() {
        Snapshot snapshot = new Snapshot();
        writeSnapshot(snapshot);
        return snapshot;
    }

    /**
     * Atomically populate {@code destination}. Unlike {@link #snapshot()}, this method
     * allocates nothing.
     */
    void writeSnapshot(Snapshot destination) {
        if (destination == null) {
            throw new NullPointerException("native ingress snapshot");
        }
        synchronized (lock) {
            writeSnapshotLocked(destination);
        }
    }

    /**
     * The caller holds the monitor, so every field, including the queue scan for the oldest
     * completion, reflects one moment.
     */
    private void writeSnapshotLocked(Snapshot snapshot) {
        snapshot.version = telemetryVersion;
        snapshot.currentDepth = queueSize;
        snapshot.maxDepth = maxQueueDepth;
        snapshot.currentRetainedPackets = retainedPackets;
        snapshot.maxRetainedPackets = maxRetainedPackets;
        snapshot.currentRetainedBytes = retainedBytes;
        snapshot.maxRetainedBytes = maxRetainedBytes;
        snapshot.oldestQueuedCompletionNanos = oldestQueuedCompletionNanosLocked();
        snapshot.occupancyHighWater = occupancyHighWater;
        snapshot.ringFullEpisodes = ringFullEpisodes;
        snapshot.producerFreeSlotWaitCount = producerFreeSlotWaitCount;
        snapshot.producerFreeSlotWaitTotalNanos = producerFreeSlotWaitTotalNanos;
        snapshot.producerFreeSlotWaitMaxNanos = producerFreeSlotWaitMaxNanos;
        snapshot.producerFreeSlotWaitLt1ms = producerFreeSlotWaitLt1ms;
        snapshot.producerFreeSlotWait1To4ms = producerFreeSlotWait1To4ms;
        snapshot.producerFreeSlotWait4To16ms = producerFreeSlotWait4To16ms;
        snapshot.producerFreeSlotWait16To64ms = producerFreeSlotWait16To64ms;
        snapshot.producerFreeSlotWaitGe64ms = producerFreeSlotWaitGe64ms;
        snapshot.activeFreeSlotWaiters = freeSlotWaiters;
        snapshot.lastRingFullEventMonotonicNanos = lastRingFullEventMonotonicNanos;
        snapshot.evictedBatches = evictedBatches;
        snapshot.evictedPackets = evictedPackets;
        snapshot.evictedBytes = evictedBytes;
        snapshot.evictionConsumerHandling = evictionConsumerHandling;
        snapshot.evictionConsumerReleasing = evictionConsumerReleasing;
        snapshot.evictionConsumerIdle = evictionConsumerIdle;
        snapshot.evictionDepth1 = evictionDepth1;
        snapshot.evictionDepth2To4 = evictionDepth2To4;
        snapshot.evictionDepth5To8 = evictionDepth5To8;
        snapshot.evictionDepth9To16 = evictionDepth9To16;
        snapshot.evictionDepthGe17 = evictionDepthGe17;
        snapshot.evictionDwellLt1ms = evictionDwellLt1ms;
        snapshot.evictionDwell1To4ms = evictionDwell1To4ms;
        snapshot.evictionDwell4To16ms = evictionDwell4To16ms;
        snapshot.evictionDwell16To64ms = evictionDwell16To64ms;
        snapshot.evictionDwellGe64ms = evictionDwellGe64ms;
        snapshot.evictionLastTakeAgeUnknown = evictionLastTakeAgeUnknown;
        snapshot.evictionLastTakeAgeLt1ms = evictionLastTakeAgeLt1ms;
        snapshot.evictionLastTakeAge1To4ms = evictionLastTakeAge1To4ms;
        snapshot.evictionLastTakeAge4To16ms = evictionLastTakeAge4To16ms;
        snapshot.evictionLastTakeAge16To64ms = evictionLastTakeAge16To64ms;
        snapshot.evictionLastTakeAgeGe64ms = evictionLastTakeAgeGe64ms;
        snapshot.evictionLastReleaseAgeUnknown = evictionLastReleaseAgeUnknown;
        snapshot.evictionLastReleaseAgeLt1ms = evictionLastReleaseAgeLt1ms;
        snapshot.evictionLastReleaseAge1To4ms = evictionLastReleaseAge1To4ms;
        snapshot.evictionLastReleaseAge4To16ms = evictionLastReleaseAge4To16ms;
        snapshot.evictionLastReleaseAge16To64ms = evictionLastReleaseAge16To64ms;
        snapshot.evictionLastReleaseAgeGe64ms = evictionLastReleaseAgeGe64ms;
    }

    /**
     * Returns -1 for a null or out-of-range handle; otherwise the raw state constant of its slot.
     */
    int stateForTesting(Batch batch) {
        synchronized (lock) {
            if (batch == null || batch.slotIndex < 0 || batch.slotIndex >= capacity) {
                return -1;
            }
            return states[batch.slotIndex];
        }
    }

    int receivingCountForTesting() {
        synchronized (lock) {
            return countStateLocked(RECEIVING);
        }
    }

    int completedPendingPublishCountForTesting() {
        synchronized (lock) {
            return countStateLocked(COMPLETED_PENDING_PUBLISH);
        }
    }

    /**
     * Linear scan that returns the lowest index in the given state, or -1; reserveReceive
     * therefore picks the lowest-numbered free slot.
     */
    private int findStateLocked(int expectedState) {
        for (int index = 0; index < capacity; ++index) {
            if (states[index] == expectedState) {
                return index;
            }
        }
        return -1;
    }

    private int countStateLocked(int expectedState) {
        int count = 0;
        for (int state : states) {
            if (state == expectedState) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The caller must ensure queueSize > 0. The vacated entry is zeroed and the head advances
     * modulo capacity, so head 15 of 16 wraps to 0.
     */
    private int removeQueueHeadLocked() {
        int selected = queue[queueHead];
        queue[queueHead] = 0;
        queueHead = (queueHead + 1) % capacity;
        --queueSize;
        return selected;
    }

    /**
     * Sets the terminal status once, drains every queued batch, releases their leases outside the
     * monitor, then frees those slots. Slots in other states stay with their holders, whose next
     * calls see the terminal status and clean up. A second call waits for any release in progress,
     * then returns without changing the first status or cause.
     */
    private void terminate(int terminalStatus, Throwable terminalCause) {
        NativeVideoDatagramTransport.BatchAccess[] queued;
        int[] releasingSlots;
        Throwable releaseFailure = null;
        // Interruption never skips releasing the queued leases; it is restored afterwards.
        boolean interrupted = false;
        synchronized (lock) {
            while (terminalReleaseInProgress) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (this.terminalStatus != 0) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                // Already terminal: the first status and cause are kept.
                return;
            }
            this.terminalStatus = terminalStatus;
            this.terminalCause = terminalCause;
            // Emptying the queue in the same section that sets the status means take finds no
            // queued batch once the ring is terminal.
            queued = new NativeVideoDatagramTransport.BatchAccess[queueSize];
            releasingSlots = new int[queueSize];
            for (int index = 0; index < queued.length; ++index) {
                int selected = removeQueueHeadLocked();
                Batch batch = slots[selected];
                queued[index] = batch.lease;
                releasingSlots[index] = selected;
                batch.lease = null;
                states[selected] = RELEASING;
            }
            // Set only when there is something to release, so a concurrent terminate waits exactly
            // while drained leases are out.
            terminalReleaseInProgress = queued.length > 0;
            lock.notifyAll();
        }
        for (NativeVideoDatagramTransport.BatchAccess lease : queued) {
            if (lease == null) {
                continue;
            }
            try {
                lease.release();
            } catch (Throwable failure) {
                // The first failure is thrown after every lease has been tried, with later ones
                // suppressed onto it; unlike publish and eviction failures, these are not added to
                // terminalCause.
                if (releaseFailure == null) {
                    releaseFailure = failure;
                } else if (releaseFailure != failure) {
                    releaseFailure.addSuppressed(failure);
                }
            }
        }
        synchronized (lock) {
            for (int index = 0; index < releasingSlots.length; ++index) {
                int selected = releasingSlots[index];
                retainedPackets = saturatingSubtract(
                        retainedPackets, slots[selected].packetCount);
                retainedBytes = saturatingSubtract(
                        retainedBytes, slots[selected].payloadBytes);
                states[selected] = FREE;
                slots[selected].reset();
            }
            if (releasingSlots.length > 0) {
                telemetryVersion++;
            }
            terminalReleaseInProgress = false;
            lock.notifyAll();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (releaseFailure != null) {
            rethrowUnchecked(releaseFailure);
        }
    }

    /**
     * Smallest completion stamp among queued batches, or 0 when the queue is empty; non-positive
     * stamps are skipped.
     */
    private long oldestQueuedCompletionNanosLocked() {
        if (queueSize == 0) {
            return 0;
        }
        long oldest = Long.MAX_VALUE;
        for (int queueIndex = 0; queueIndex < queueSize; ++queueIndex) {
            int slot = queue[(queueHead + queueIndex) % capacity];
            long completion = slots[slot].completionNanos;
            if (completion > 0 && completion < oldest) {
                oldest = completion;
            }
        }
        return oldest == Long.MAX_VALUE ? 0 : oldest;
    }

    /**
     * Keeps the first terminal cause and suppresses later failures onto it; a null cause, as left
     * by close, is simply replaced.
     */
    private void appendTerminalFailureLocked(Throwable failure) {
        if (terminalCause == null) {
            terminalCause = failure;
        } else if (terminalCause != failure) {
            terminalCause.addSuppressed(failure);
        }
    }

    /**
     * Unchecked failures propagate unchanged; any checked Throwable is wrapped in an
     * AssertionError.
     */
    private static void rethrowUnchecked(Throwable failure) {
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        throw new AssertionError("lease release threw a checked failure", failure);
    }

    /**
     * Tokens run 1, 2, 3 and so on. Reaching Long.MAX_VALUE throws instead of wrapping to
     * non-positive values, which the ownership checks treat as invalid.
     */
    private long allocateGenerationLocked() {
        long selected = nextGeneration;
        if (selected <= 0 || selected == Long.MAX_VALUE) {
            throw new IllegalStateException("native ingress generation exhausted");
        }
        nextGeneration = selected + 1L;
        return selected;
    }

    /**
     * Returns the first problem found instead of throwing it, so publishReceived can release the
     * lease before throwing. Example: packetCount 4 with truncatedCount 1 requires
     * deliverablePackets 3, and deliverableBytes may exceed neither payloadBytes nor 3 *
     * SLOT_SIZE.
     */
    private RuntimeException validateReceiveMetadata(
            NativeVideoDatagramTransport.BatchAccess lease,
            int packetCount,
            int payloadBytes,
            int truncatedCount,
            int deliverablePackets,
            long deliverableBytes,
            long completionNanos) {
        if (lease == null) {
            return new NullPointerException("native lease batch");
        }
        if (packetCount <= 0 || packetCount > batchSize) {
            return new IllegalArgumentException(
                    "packetCount is outside native lease-slice contract");
        }
        if (payloadBytes < 0
                || payloadBytes > packetCount * NativeUdpBatchReceiver.SLOT_SIZE) {
            return new IllegalArgumentException("payloadBytes is outside native batch capacity");
        }
        if (truncatedCount < 0 || truncatedCount > packetCount) {
            return new IllegalArgumentException("truncatedCount is outside packetCount");
        }
        if (deliverablePackets != packetCount - truncatedCount) {
            return new IllegalArgumentException(
                    "deliverablePackets does not match packetCount - truncatedCount");
        }
        if (deliverableBytes < 0
                || deliverableBytes > payloadBytes
                || deliverableBytes > deliverablePackets * (long) NativeUdpBatchReceiver.SLOT_SIZE) {
            return new IllegalArgumentException("deliverableBytes is outside native deliverable capacity");
        }
        if (completionNanos <= 0) {
            return new IllegalArgumentException("completionNanos must be positive");
        }
        return null;
    }

    /**
     * Only a RuntimeException from release is suppressed onto the primary failure; an Error from
     * release propagates in its place.
     */
    private static void releaseRejectedSubmission(
            NativeVideoDatagramTransport.BatchAccess lease,
            RuntimeException primaryFailure) {
        if (lease == null) {
            return;
        }
        try {
            lease.release();
        } catch (RuntimeException releaseFailure) {
            primaryFailure.addSuppressed(releaseFailure);
        }
    }

    /**
     * A handle counts as owned only if it is the very object stored at its index, carries a
     * positive generation equal to the slot's, and its slot is in the expected state.
     */
    private void requireOwnedStateLocked(
            Batch reservation, long generation, int expectedState) {
        if (reservation.slotIndex < 0
                || reservation.slotIndex >= capacity
                || slots[reservation.slotIndex] != reservation
                || generation <= 0
                || reservation.generation != generation
                || states[reservation.slotIndex] != expectedState) {
            throw new IllegalStateException("native ingress lease ownership mismatch");
        }
    }

    /**
     * Same identity and generation rule, but either pre-publish state is accepted, as
     * cancelReceive requires.
     */
    private void requireOwnedReservationStateLocked(
            Batch reservation, long generation) {
        if (reservation.slotIndex < 0
                || reservation.slotIndex >= capacity
                || slots[reservation.slotIndex] != reservation
                || generation <= 0
                || reservation.generation != generation) {
            throw new IllegalStateException("native ingress lease ownership mismatch");
        }
        int state = states[reservation.slotIndex];
        if (state != RECEIVING && state != COMPLETED_PENDING_PUBLISH) {
            throw new IllegalStateException("native ingress lease ownership mismatch");
        }
    }

    /**
     * Non-positive increments are ignored and sums stop at Integer.MAX_VALUE.
     */
    private static int saturatingAdd(int current, int increment) {
        if (increment <= 0) {
            return current;
        }
        return current <= Integer.MAX_VALUE - increment
                ? current + increment
                : Integer.MAX_VALUE;
    }

    /**
     * Floors at zero, so saturatingSubtract(3, 5) returns 0 and retained totals cannot go
     * negative; the long version below behaves the same.
     */
    private static int saturatingSubtract(int current, int decrement) {
        if (decrement <= 0) {
            return current;
        }
        return Math.max(0, current - decrement);
    }

    private static long saturatingSubtract(long current, long decrement) {
        if (decrement <= 0L) {
            return current;
        }
        return Math.max(0L, current - decrement);
    }

    private static long saturatingAdd(long current, long increment) {
        if (increment <= 0L) {
            return current;
        }
        return current <= Long.MAX_VALUE - increment
                ? current + increment
                : Long.MAX_VALUE;
    }

    /**
     * Counters stop at Long.MAX_VALUE instead of wrapping negative.
     */
    private static long saturatingIncrement(long current) {
        return current == Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L;
    }

    /**
     * A negative difference is clamped to zero, for example when a caller-supplied completion
     * stamp is later than the eviction time.
     */
    private static long elapsedNanos(long earlier, long later) {
        long elapsed = later - earlier;
        return elapsed < 0 ? 0 : elapsed;
    }

    /**
     * Adds one producer wait to the count, the total, the maximum and exactly one histogram
     * bucket.
     */
    private void recordProducerFreeSlotWaitLocked(long waitNanos) {
        producerFreeSlotWaitCount = saturatingIncrement(producerFreeSlotWaitCount);
        producerFreeSlotWaitTotalNanos = saturatingAdd(
                producerFreeSlotWaitTotalNanos, waitNanos);
        if (waitNanos > producerFreeSlotWaitMaxNanos) {
            producerFreeSlotWaitMaxNanos = waitNanos;
        }
        if (waitNanos < WAIT_BUCKET_1_MS_NANOS) {
            producerFreeSlotWaitLt1ms = saturatingIncrement(producerFreeSlotWaitLt1ms);
        } else if (waitNanos < WAIT_BUCKET_4_MS_NANOS) {
            producerFreeSlotWait1To4ms = saturatingIncrement(producerFreeSlotWait1To4ms);
        } else if (waitNanos < WAIT_BUCKET_16_MS_NANOS) {
            producerFreeSlotWait4To16ms =
                    saturatingIncrement(producerFreeSlotWait4To16ms);
        } else if (waitNanos < WAIT_BUCKET_64_MS_NANOS) {
            producerFreeSlotWait16To64ms =
                    saturatingIncrement(producerFreeSlotWait16To64ms);
        } else {
            producerFreeSlotWaitGe64ms = saturatingIncrement(producerFreeSlotWaitGe64ms);
        }
        telemetryVersion++;
    }

    /**
     * Any slot not FREE counts as occupied, including the reservation just made; the version moves
     * only when the high-water mark rises.
     */
    private void updateOccupancyHighWaterLocked() {
        int occupied = capacity - countStateLocked(FREE);
        if (occupied > occupancyHighWater) {
            occupancyHighWater = occupied;
            telemetryVersion++;
        }
    }

    /**
     * Maps an age to buckets 0 to 4 using the wait-histogram bounds, with -1 for the negative
     * marker meaning no take or release has happened yet; 2,000,000 ns maps to 1.
     */
    private static int ageBucket(long ageNanos) {
        if (ageNanos < 0) return -1;
        if (ageNanos < WAIT_BUCKET_1_MS_NANOS) return 0;
        if (ageNanos < WAIT_BUCKET_4_MS_NANOS) return 1;
        if (ageNanos < WAIT_BUCKET_16_MS_NANOS) return 2;
        if (ageNanos < WAIT_BUCKET_64_MS_NANOS) return 3;
        return 4;
    }

    /**
     * Classifies one eviction four ways: the consumer phase at that moment, the queue depth
     * including the victim, how long the victim waited since its completion stamp, and the time
     * since the consumer's last take and last release.
     */
    private void recordEvictionContextLocked(
            int depthBeforeEviction,
            long dwellNanos,
            long takeAgeNanos,
            long releaseAgeNanos) {
        if (consumerPhase == CONSUMER_PHASE_HANDLING) {
            evictionConsumerHandling = saturatingIncrement(evictionConsumerHandling);
        } else if (consumerPhase == CONSUMER_PHASE_RELEASING) {
            evictionConsumerReleasing = saturatingIncrement(evictionConsumerReleasing);
        } else {
            evictionConsumerIdle = saturatingIncrement(evictionConsumerIdle);
        }
        if (depthBeforeEviction <= 1) {
            evictionDepth1 = saturatingIncrement(evictionDepth1);
        } else if (depthBeforeEviction <= 4) {
            evictionDepth2To4 = saturatingIncrement(evictionDepth2To4);
        } else if (depthBeforeEviction <= 8) {
            evictionDepth5To8 = saturatingIncrement(evictionDepth5To8);
        } else if (depthBeforeEviction <= 16) {
            evictionDepth9To16 = saturatingIncrement(evictionDepth9To16);
        } else {
            evictionDepthGe17 = saturatingIncrement(evictionDepthGe17);
        }
        int bucket = ageBucket(dwellNanos);
        if (bucket == 0) {
            evictionDwellLt1ms = saturatingIncrement(evictionDwellLt1ms);
        } else if (bucket == 1) {
            evictionDwell1To4ms = saturatingIncrement(evictionDwell1To4ms);
        } else if (bucket == 2) {
            evictionDwell4To16ms = saturatingIncrement(evictionDwell4To16ms);
        } else if (bucket == 3) {
            evictionDwell16To64ms = saturatingIncrement(evictionDwell16To64ms);
        } else {
            evictionDwellGe64ms = saturatingIncrement(evictionDwellGe64ms);
        }
        bucket = ageBucket(takeAgeNanos);
        if (bucket < 0) {
            evictionLastTakeAgeUnknown = saturatingIncrement(evictionLastTakeAgeUnknown);
        } else if (bucket == 0) {
            evictionLastTakeAgeLt1ms = saturatingIncrement(evictionLastTakeAgeLt1ms);
        } else if (bucket == 1) {
            evictionLastTakeAge1To4ms = saturatingIncrement(evictionLastTakeAge1To4ms);
        } else if (bucket == 2) {
            evictionLastTakeAge4To16ms = saturatingIncrement(evictionLastTakeAge4To16ms);
        } else if (bucket == 3) {
            evictionLastTakeAge16To64ms = saturatingIncrement(evictionLastTakeAge16To64ms);
        } else {
            evictionLastTakeAgeGe64ms = saturatingIncrement(evictionLastTakeAgeGe64ms);
        }
        bucket = ageBucket(releaseAgeNanos);
        if (bucket < 0) {
            evictionLastReleaseAgeUnknown = saturatingIncrement(evictionLastReleaseAgeUnknown);
        } else if (bucket == 0) {
            evictionLastReleaseAgeLt1ms = saturatingIncrement(evictionLastReleaseAgeLt1ms);
        } else if (bucket == 1) {
            evictionLastReleaseAge1To4ms = saturatingIncrement(evictionLastReleaseAge1To4ms);
        } else if (bucket == 2) {
            evictionLastReleaseAge4To16ms = saturatingIncrement(evictionLastReleaseAge4To16ms);
        } else if (bucket == 3) {
            evictionLastReleaseAge16To64ms = saturatingIncrement(evictionLastReleaseAge16To64ms);
        } else {
            evictionLastReleaseAgeGe64ms = saturatingIncrement(evictionLastReleaseAgeGe64ms);
        }
    }
}
