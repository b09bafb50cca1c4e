package com.ixvetia.receiver;

import android.os.Process;

import java.io.IOException;
import java.net.SocketException;

/**
 * Video ingress over the JNI batch receiver ({@code tvgame_udp_batch}).
 *
 * <p>A producer thread receives leased batches of up to 32 datagrams with one native call each
 * and queues them in a {@link NativeVideoIngressBatchRing}, so the socket is drained again while
 * the consumer is still handling the previous batch. Each {@link #receive} call takes one batch,
 * hands its datagrams to the handler as borrowed views straight over the native buffers (no
 * copy), and then gives the lease back to the receiver.
 *
 * <p>Without the native library {@link #factory()} throws
 * {@link VideoDatagramTransport.NativeUnavailableException}, and the selector falls back to
 * {@link JavaVideoDatagramTransport}.
 */
final class NativeVideoDatagramTransport implements VideoDatagramTransport {
    /**
     * Ownership of one leased native batch while it sits in the ring. The ring calls release()
     * exactly once, from whichever thread drops or finishes the batch.
     */
    interface BatchAccess {
        void release();
    }

    /**
     * How long one native receive waits before the producer re-arms it. Closing the receiver
     * wakes a waiting receive at once, so this only bounds an idle loop.
     */
    private static final int PRODUCER_RECEIVE_TIMEOUT_MS = 100;
    /** Ring queue telemetry is validated and merged under the telemetry lock, so it is sampled. */
    private static final long QUEUE_TELEMETRY_INTERVAL_NANOS = 100_000_000L;
    private static final long ONE_MILLISECOND_NANOS = 1_000_000L;
    private static final long TWO_MILLISECONDS_NANOS = 2_000_000L;

    private final NativeUdpBatchReceiver receiver;
    private final NativeVideoIngressBatchRing ring;
    private final VideoTransportTelemetry telemetry;
    private final int effectiveReceiveBufferBytes;
    /**
     * Phase telemetry needs a phase snapshot for every kernel drop event, and the release receiver
     * does not collect one, so in that mode drops only update the aggregate.
     */
    private final boolean kernelDropEventsEnabled;
    private final Thread producer;

    private final Object lifecycleLock = new Object();
    private volatile LifecycleState lifecycleState = LifecycleState.OPEN;
    private boolean receiveInFlight;
    private Thread deliveringHandlerThread;

    // Consumer thread only; receive() admits one caller at a time.
    private final NativeVideoIngressBatchRing.TakeResult takeResult =
            new NativeVideoIngressBatchRing.TakeResult();
    private final NativeVideoIngressBatchRing.Snapshot ringSnapshot =
            new NativeVideoIngressBatchRing.Snapshot();
    private final NativeBorrowedDatagram borrowedDatagram = new NativeBorrowedDatagram();
    private long transactionEpoch;
    private long signaledEvictedPackets;
    private long signaledEvictedBytes;
    private boolean queueTelemetryPublished;
    private long lastQueueTelemetryNanos;
    private int cachedSourceIpv4Raw;
    private String cachedSourceHost;

    // Producer thread only.
    private boolean observedKernelDropSupported;
    private long observedKernelDropTotal;
    /** Drops seen on a receive that delivered nothing, carried to the next published batch. */
    private long pendingKernelDropDelta;
    private long lastKernelDropEventSequence;

    private NativeVideoDatagramTransport(
            NativeUdpBatchReceiver receiver,
            NativeVideoIngressBatchRing ring,
            VideoTransportTelemetry telemetry) {
        this.receiver = receiver;
        this.ring = ring;
        this.telemetry = telemetry;
        effectiveReceiveBufferBytes = receiver.effectiveReceiveBufferBytes();
        kernelDropEventsEnabled = !telemetry.kernelDropPhaseTelemetryEnabled();
        observedKernelDropSupported = receiver.kernelSocketDropSupported();
        observedKernelDropTotal = receiver.kernelSocketDropTotal();
        producer = new Thread(this::runProducer, "tvgame-native-video-ingress");
        producer.setDaemon(true);
    }

    static VideoDatagramTransport.NativeFactory factory() {
        return new VideoDatagramTransport.NativeFactory() {
            @Override
            public VideoDatagramTransport open(
                    int port,
                    int requestedReceiveBufferBytes,
                    VideoTransportTelemetry telemetry
            ) throws NativeUnavailableException, NativeOpenException {
                return NativeVideoDatagramTransport.open(
                        port, requestedReceiveBufferBytes, telemetry);
            }
        };
    }

    /**
     * Maps the receiver's failures onto the selector's contract: an unavailable library or a
     * failed open with its handle closed allow the Java fallback; a handle whose cleanup is
     * unknown does not, because Java could then bind a port the native socket still holds.
     */
    private static NativeVideoDatagramTransport open(
            int port,
            int requestedReceiveBufferBytes,
            VideoTransportTelemetry telemetry
    ) throws NativeUnavailableException, NativeOpenException {
        if (telemetry == null) {
            throw new NullPointerException("telemetry");
        }
        // Checked here because the receiver reports bad arguments with a bare
        // IllegalArgumentException, which the selector treats as fatal. Nothing is open yet, so
        // cleanup is trivially confirmed.
        if (port < 0 || port > 65535 || requestedReceiveBufferBytes <= 0) {
            throw new NativeOpenException(
                    "native video transport arguments are invalid",
                    NativeUdpBatchReceiver.ERROR_INVALID_ARGUMENT,
                    true,
                    null);
        }
        NativeUdpBatchReceiver receiver;
        try {
            receiver = NativeUdpBatchReceiver.open(port, requestedReceiveBufferBytes);
        } catch (NativeUdpBatchReceiver.NativeUnavailableException unavailable) {
            throw new NativeUnavailableException(unavailable.getMessage(), unavailable);
        } catch (NativeUdpBatchReceiver.NativeOpenException openFailure) {
            // The receiver closes its handle before throwing this.
            throw new NativeOpenException(
                    openFailure.getMessage(), openFailure.nativeStatus(), true, openFailure);
        } catch (NativeUdpBatchReceiver.NativeCleanupUnconfirmedException unconfirmed) {
            throw new NativeCleanupUnconfirmedException(unconfirmed.getMessage(), unconfirmed);
        }
        try {
            return start(receiver, telemetry);
        } catch (NativeOpenException | RuntimeException | Error failure) {
            try {
                receiver.close();
            } catch (RuntimeException | Error cleanupFailure) {
                NativeCleanupUnconfirmedException unconfirmed =
                        new NativeCleanupUnconfirmedException(
                                "native video transport setup failed without confirmed cleanup",
                                failure);
                if (cleanupFailure != failure) {
                    unconfirmed.addSuppressed(cleanupFailure);
                }
                throw unconfirmed;
            }
            throw failure;
        }
    }

    private static NativeVideoDatagramTransport start(
            NativeUdpBatchReceiver receiver,
            VideoTransportTelemetry telemetry) throws NativeOpenException {
        int batchSize = BuildConfig.TVGAME_NATIVE_INGRESS_BATCH_SIZE;
        int ringSlots = BuildConfig.TVGAME_NATIVE_INGRESS_RING_SLOTS;
        // Each ring slot holds at most one lease, and the slot being received into holds none
        // yet, so a ring no larger than the lease pool can never leave the receiver without a free
        // lease slot.
        if (receiver.configuredLeaseBatchSize() != batchSize
                || ringSlots > receiver.actualLeaseCapacity()) {
            throw new NativeOpenException(
                    "native lease geometry does not fit the ingress ring",
                    NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT,
                    true,
                    null);
        }
        telemetry.recordNativeIngressConfiguration(
                batchSize,
                BuildConfig.TVGAME_NATIVE_INGRESS_THREAD_PRIORITY,
                BuildConfig.TVGAME_VIDEO_CONSUMER_THREAD_PRIORITY,
                ringSlots,
                ringSlots,
                (long) ringSlots * batchSize * NativeUdpBatchReceiver.SLOT_SIZE);
        NativeVideoIngressBatchRing ring = new NativeVideoIngressBatchRing(
                batchSize,
                ringSlots,
                ringFullObserver(receiver, telemetry),
                BuildConfig.TVGAME_NATIVE_INGRESS_EVICT_OLDEST_QUEUED
                        ? NativeVideoIngressBatchRing.OverflowPolicy.EVICT_OLDEST_QUEUED
                        : NativeVideoIngressBatchRing.OverflowPolicy.BLOCK);
        telemetry.updateNativeKernelSocketDrops(
                receiver.kernelSocketDropSupported(), receiver.kernelSocketDropTotal());
        NativeVideoDatagramTransport transport =
                new NativeVideoDatagramTransport(receiver, ring, telemetry);
        transport.producer.start();
        return transport;
    }

    private static NativeVideoIngressBatchRing.RingFullObserver ringFullObserver(
            NativeUdpBatchReceiver receiver,
            VideoTransportTelemetry telemetry) {
        return (monotonicNanos, fullEpisodeCount, waitedForFreeSlot) -> {
            boolean dropSupported = receiver.kernelSocketDropSupported();
            long dropTotal = receiver.kernelSocketDropTotal();
            if (waitedForFreeSlot) {
                telemetry.recordNativeIngressRingFullStarted(
                        monotonicNanos, fullEpisodeCount, dropSupported, dropTotal);
            } else {
                telemetry.recordNativeIngressEvictionStarted(
                        monotonicNanos, fullEpisodeCount, dropSupported, dropTotal);
            }
        };
    }

    @Override
    public Backend backend() {
        return Backend.NATIVE;
    }

    @Override
    public int effectiveReceiveBufferBytes() {
        return effectiveReceiveBufferBytes;
    }

    /**
     * Waits up to timeoutMs for one queued batch and delivers it; returns the datagrams the batch
     * held (truncated ones included, though never delivered), or 0 on timeout.
     */
    @Override
    public int receive(int timeoutMs, DatagramHandler handler) throws Exception {
        // As in the Java transport: only a positive wait, so every call returns.
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs must be > 0");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        telemetry.recordReceiveCall();
        if (!beginReceive()) {
            telemetry.recordReceiveError();
            throw new SocketException("Socket closed");
        }
        try {
            return receiveBatch(timeoutMs, handler);
        } finally {
            finishReceive();
        }
    }

    private int receiveBatch(int timeoutMs, DatagramHandler handler) throws Exception {
        ring.take(timeoutMs, takeResult);
        long takeNanos = System.nanoTime();
        NativeVideoIngressBatchRing.Batch batch = takeResult.batch;
        if (batch == null) {
            int terminalStatus = ring.terminalStatus();
            if (terminalStatus != 0) {
                if (lifecycleState != LifecycleState.OPEN) {
                    throw new SocketException("Socket closed");
                }
                // The producer already counted the failure when it ended the ring.
                throw new IOException(
                        "native video ingress stopped: "
                                + NativeUdpBatchReceiver.statusName(terminalStatus),
                        ring.terminalCause());
            }
            telemetry.recordTimeout();
            publishQueueTelemetry(takeNanos, false);
            return 0;
        }

        long ringGeneration = batch.generationToken();
        LeaseAccess access = (LeaseAccess) batch.lease;
        NativeUdpBatchReceiver.Batch packets = access.batch;
        int packetCount = batch.packetCount;
        int truncatedCount = batch.truncatedCount;
        long completionNanos = batch.completionNanos;
        boolean evictionSignaled = takeResult.localIngressEvictionBeforeBatch;
        int callbackCount = 0;
        int callbacksOver1ms = 0;
        int callbacksOver2ms = 0;
        long maxCallbackNanos = -1L;
        long firstCallbackStartNanos = 0L;
        long lastCallbackEndNanos = 0L;
        long directBytes = 0L;
        try {
            beginHandlerDelivery();
            try {
                if (evictionSignaled) {
                    signalEviction(handler, takeNanos);
                }
                if (access.kernelDropDelta > 0L) {
                    // The kernel reports a count only, so the bytes are unknown and given as 0.
                    handler.onKernelSocketDropObserved(access.kernelDropDelta, 0L);
                }
                Thread current = Thread.currentThread();
                for (int index = 0; index < packetCount; index++) {
                    // Once close has begun the rest of the batch is dropped, as the Java
                    // transport drops a datagram that arrives while closing.
                    if (lifecycleState != LifecycleState.OPEN) {
                        break;
                    }
                    if (packets.isTruncated(index)) {
                        continue;
                    }
                    int length = packets.length(index);
                    String host = sourceHost(packets.sourceIpv4Raw(index));
                    long callbackStartNanos = System.nanoTime();
                    borrowedDatagram.activate(packets, index, length, current);
                    try {
                        handler.onDatagram(host, borrowedDatagram, completionNanos);
                    } finally {
                        // Cleared even if the handler throws, so the view cannot outlive the
                        // lease.
                        borrowedDatagram.invalidate(current);
                    }
                    long callbackEndNanos = System.nanoTime();
                    long callbackNanos = Math.max(0L, callbackEndNanos - callbackStartNanos);
                    if (callbackCount == 0) {
                        firstCallbackStartNanos = callbackStartNanos;
                    }
                    callbackCount++;
                    lastCallbackEndNanos = callbackEndNanos;
                    directBytes += length;
                    maxCallbackNanos = Math.max(maxCallbackNanos, callbackNanos);
                    if (callbackNanos > ONE_MILLISECOND_NANOS) {
                        callbacksOver1ms++;
                    }
                    if (callbackNanos > TWO_MILLISECONDS_NANOS) {
                        callbacksOver2ms++;
                    }
                }
                if (lifecycleState == LifecycleState.OPEN) {
                    handler.onReceiveCompleted(completionNanos);
                }
            } finally {
                finishHandlerDelivery();
            }
        } finally {
            ring.releaseRead(batch, ringGeneration);
        }
        long releasedNanos = System.nanoTime();

        boolean delivered = callbackCount > 0;
        long firstDispatchNanos = delivered
                ? Math.max(0L, firstCallbackStartNanos - completionNanos) : -1L;
        long drainNanos = delivered
                ? Math.max(firstDispatchNanos, lastCallbackEndNanos - completionNanos) : -1L;
        telemetry.recordNativeBatch(
                packetCount,
                truncatedCount,
                callbackCount,
                directBytes,
                0,
                0L,
                firstDispatchNanos,
                drainNanos);
        telemetry.recordNativeConsumerBatchTiming(
                Math.max(0L, takeNanos - completionNanos),
                delivered ? Math.max(0L, firstCallbackStartNanos - takeNanos) : -1L,
                delivered ? Math.max(0L, lastCallbackEndNanos - firstCallbackStartNanos) : -1L,
                Math.max(0L, releasedNanos - takeNanos),
                maxCallbackNanos,
                callbackCount,
                callbacksOver1ms,
                callbacksOver2ms);
        publishQueueTelemetry(releasedNanos, evictionSignaled);
        return packetCount;
    }

    /**
     * Tells the handler that queued batches were evicted before this one. The packet and byte
     * counts are the ring's eviction totals since the previous signal; nothing was lost in the
     * kernel for this discontinuity, so the kernel counts are 0.
     */
    private void signalEviction(DatagramHandler handler, long signalNanos) {
        ring.writeSnapshot(ringSnapshot);
        long evictedPackets = Math.max(0L, ringSnapshot.evictedPackets - signaledEvictedPackets);
        long evictedBytes = Math.max(0L, ringSnapshot.evictedBytes - signaledEvictedBytes);
        signaledEvictedPackets = Math.max(signaledEvictedPackets, ringSnapshot.evictedPackets);
        signaledEvictedBytes = Math.max(signaledEvictedBytes, ringSnapshot.evictedBytes);
        transactionEpoch++;
        telemetry.recordNativeIngressEvictionSignal(
                takeResult.localIngressEvictionCount,
                takeResult.localIngressEvictionFirstSequence,
                takeResult.localIngressEvictionLastSequence,
                takeResult.localIngressEvictionFirstEventNanos,
                takeResult.localIngressEvictionLastEventNanos,
                signalNanos);
        handler.onDiscontinuity(
                Discontinuity.LOCAL_INGRESS_EVICTION,
                0L,
                0L,
                evictedPackets,
                evictedBytes,
                transactionEpoch);
    }

    private void publishQueueTelemetry(long nowNanos, boolean force) {
        if (!force && queueTelemetryPublished
                && nowNanos - lastQueueTelemetryNanos < QUEUE_TELEMETRY_INTERVAL_NANOS) {
            return;
        }
        ring.writeSnapshot(ringSnapshot);
        telemetry.updateNativeIngressQueue(ringSnapshot);
        queueTelemetryPublished = true;
        lastQueueTelemetryNanos = nowNanos;
    }

    /**
     * The descriptor holds the IPv4 address as a host-order int, a.b.c.d as
     * a << 24 | b << 16 | c << 8 | d. The dotted form matches InetAddress.getHostAddress(), which
     * is what the source gate compares. Consecutive datagrams from one sender reuse the string.
     */
    private String sourceHost(int ipv4Raw) {
        if (cachedSourceHost == null || ipv4Raw != cachedSourceIpv4Raw) {
            cachedSourceIpv4Raw = ipv4Raw;
            cachedSourceHost = ((ipv4Raw >>> 24) & 0xFF) + "."
                    + ((ipv4Raw >>> 16) & 0xFF) + "."
                    + ((ipv4Raw >>> 8) & 0xFF) + "."
                    + (ipv4Raw & 0xFF);
        }
        return cachedSourceHost;
    }

    /**
     * Closes the ring first (dropping queued batches while their leases can still be returned),
     * waits for a receive in progress to hand back its batch, then closes the native receiver,
     * which wakes the producer, and waits for the producer to end. A failed native close leaves
     * the transport retryable: the next close() calls it again.
     */
    @Override
    public void close() {
        boolean interrupted = false;
        synchronized (lifecycleLock) {
            // close() waits for the handler's own receive to finish, so closing from the handler
            // would wait on itself forever.
            if (deliveringHandlerThread == Thread.currentThread()) {
                throw new IllegalStateException(
                        "Native transport cannot close from its datagram handler");
            }
            while (lifecycleState == LifecycleState.CLOSING) {
                try {
                    lifecycleLock.wait();
                } catch (InterruptedException waitInterrupted) {
                    interrupted = true;
                }
            }
            if (lifecycleState == LifecycleState.CLOSED) {
                restoreInterrupt(interrupted);
                return;
            }
            lifecycleState = LifecycleState.CLOSING;
            lifecycleLock.notifyAll();
        }
        Throwable ringFailure = null;
        try {
            ring.close();
        } catch (RuntimeException | Error failure) {
            ringFailure = failure;
        }
        synchronized (lifecycleLock) {
            while (receiveInFlight) {
                try {
                    lifecycleLock.wait();
                } catch (InterruptedException waitInterrupted) {
                    interrupted = true;
                }
            }
        }
        try {
            receiver.close();
        } catch (RuntimeException | Error failure) {
            synchronized (lifecycleLock) {
                lifecycleState = LifecycleState.CLOSE_FAILED;
                lifecycleLock.notifyAll();
            }
            restoreInterrupt(interrupted);
            if (ringFailure != null && ringFailure != failure) {
                failure.addSuppressed(ringFailure);
            }
            throw failure;
        }
        while (producer.isAlive()) {
            try {
                producer.join();
            } catch (InterruptedException joinInterrupted) {
                interrupted = true;
            }
        }
        synchronized (lifecycleLock) {
            lifecycleState = LifecycleState.CLOSED;
            lifecycleLock.notifyAll();
        }
        restoreInterrupt(interrupted);
        // The transport is closed either way; a lease that failed to release is still reported.
        if (ringFailure instanceof RuntimeException) {
            throw (RuntimeException) ringFailure;
        }
        if (ringFailure instanceof Error) {
            throw (Error) ringFailure;
        }
    }

    private static void restoreInterrupt(boolean interrupted) {
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean beginReceive() {
        synchronized (lifecycleLock) {
            if (lifecycleState != LifecycleState.OPEN) {
                return false;
            }
            // The take result and the borrowed view are reused on every call.
            if (receiveInFlight) {
                throw new IllegalStateException(
                        "native transport receives on one thread at a time");
            }
            receiveInFlight = true;
            return true;
        }
    }

    private void finishReceive() {
        synchronized (lifecycleLock) {
            receiveInFlight = false;
            lifecycleLock.notifyAll();
        }
    }

    private void beginHandlerDelivery() {
        synchronized (lifecycleLock) {
            deliveringHandlerThread = Thread.currentThread();
        }
    }

    private void finishHandlerDelivery() {
        synchronized (lifecycleLock) {
            deliveringHandlerThread = null;
        }
    }

    private boolean isClosing() {
        return lifecycleState != LifecycleState.OPEN;
    }

    /**
     * Anything unexpected on the producer ends the ring with a status, so the consumer's next
     * receive fails instead of timing out forever.
     */
    private void runProducer() {
        try {
            applyIngressThreadPriority();
            produce();
        } catch (Throwable failure) {
            endRing(NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT, failure);
        }
    }

    private void applyIngressThreadPriority() {
        int requested = BuildConfig.TVGAME_NATIVE_INGRESS_THREAD_PRIORITY;
        int applied = Integer.MIN_VALUE;
        String failure = null;
        try {
            Process.setThreadPriority(requested);
        } catch (RuntimeException | LinkageError rejected) {
            failure = rejected.getClass().getSimpleName() + ": " + rejected.getMessage();
        }
        try {
            applied = Process.getThreadPriority(Process.myTid());
        } catch (RuntimeException | LinkageError ignored) {
            // Integer.MIN_VALUE records that the priority could not be read.
        }
        telemetry.recordNativeIngressThreadPriorityResult(requested, applied, false, failure);
    }

    private void produce() {
        long lastReturnNanos = -1L;
        while (true) {
            NativeVideoIngressBatchRing.Batch reservation = ring.reserveReceive();
            if (reservation == null) {
                return;
            }
            long reservationGeneration = reservation.generationToken();
            long startNanos = System.nanoTime();
            long rearmGapNanos = lastReturnNanos < 0L
                    ? -1L : Math.max(0L, startNanos - lastReturnNanos);
            NativeUdpBatchReceiver.LeaseReceiveResult result;
            try {
                // Marking the slot completed inside the receive lets an idle consumer see that a
                // batch is on its way.
                result = receiver.receiveBatchLease(
                        PRODUCER_RECEIVE_TIMEOUT_MS,
                        () -> ring.markReceiveCompleted(reservation, reservationGeneration));
            } catch (RuntimeException | Error failure) {
                // The receiver has already freed its slot; only the reservation is left.
                ring.cancelReceive(reservation, reservationGeneration);
                if (!isClosing()) {
                    telemetry.recordNativeReceiveError(NativeUdpBatchReceiver.ERROR_RECEIVE);
                    endRing(NativeUdpBatchReceiver.ERROR_RECEIVE, failure);
                }
                return;
            }
            long returnNanos = System.nanoTime();
            lastReturnNanos = returnNanos;
            // The result object is overwritten by the next receive, so it is copied out now.
            int status = result.status();
            NativeUdpBatchReceiver.BatchLease lease = result.lease();
            long leaseGeneration = result.generation();
            boolean dropSupported = result.kernelSocketDropSupported();
            long dropTotal = result.kernelSocketDropTotal();

            if (status <= 0) {
                ring.cancelReceive(reservation, reservationGeneration);
                if (status == NativeUdpBatchReceiver.STATUS_TIMEOUT) {
                    pendingKernelDropDelta += observeKernelDrops(
                            dropSupported, dropTotal, -1L, -1L, -1L, 0);
                    continue;
                }
                if (status == NativeUdpBatchReceiver.ERROR_CLOSED) {
                    if (!isClosing()) {
                        endRing(status, new SocketException("native receiver closed"));
                    }
                    return;
                }
                telemetry.recordNativeReceiveError(status);
                endRing(status, new IOException(
                        "native receive failed: " + NativeUdpBatchReceiver.statusName(status)));
                return;
            }

            LeaseAccess access = new LeaseAccess(receiver, lease, leaseGeneration);
            int payloadBytes = 0;
            int truncatedCount = 0;
            long deliverableBytes = 0L;
            long completionNanos;
            try {
                NativeUdpBatchReceiver.Batch packets = lease.batch(leaseGeneration);
                for (int index = 0; index < status; index++) {
                    int length = packets.length(index);
                    payloadBytes += length;
                    if (packets.isTruncated(index)) {
                        truncatedCount++;
                    } else {
                        deliverableBytes += length;
                    }
                }
                completionNanos = packets.completionNanos();
                access.batch = packets;
            } catch (RuntimeException failure) {
                // A stale lease after close, or a descriptor outside the native contract.
                try {
                    access.release();
                } catch (RuntimeException releaseFailure) {
                    failure.addSuppressed(releaseFailure);
                }
                ring.cancelReceive(reservation, reservationGeneration);
                if (!isClosing()) {
                    telemetry.recordNativeReceiveError(
                            NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT);
                    endRing(NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT, failure);
                }
                return;
            }
            // The receive ran between startNanos and returnNanos, and completionNanos was taken
            // inside it, which bounds when the kernel reported the drops.
            long receiveNanos = Math.min(Math.max(completionNanos, startNanos), returnNanos);
            long dropDelta = observeKernelDrops(
                    dropSupported, dropTotal, startNanos, receiveNanos, returnNanos, status);
            long dropSequence = lastKernelDropEventSequence;
            access.kernelDropDelta = pendingKernelDropDelta + dropDelta;
            pendingKernelDropDelta = 0L;

            long publishStartNanos = System.nanoTime();
            boolean accepted;
            try {
                // On rejection the ring releases the lease itself.
                accepted = ring.publishReceived(
                        reservation,
                        reservationGeneration,
                        access,
                        status,
                        payloadBytes,
                        truncatedCount,
                        status - truncatedCount,
                        deliverableBytes,
                        completionNanos,
                        dropSequence);
            } catch (RuntimeException failure) {
                if (!isClosing()) {
                    telemetry.recordNativeReceiveError(
                            NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT);
                    endRing(NativeUdpBatchReceiver.ERROR_NATIVE_CONTRACT, failure);
                }
                return;
            }
            telemetry.recordNativeProducerTiming(
                    Math.max(0L, System.nanoTime() - publishStartNanos), rearmGapNanos);
            if (!accepted) {
                // Only a terminal ring refuses a well-formed batch.
                return;
            }
        }
    }

    /**
     * Folds one receive's kernel drop reading into telemetry and returns the drops this socket
     * has newly seen. A rise seen on a delivered batch (packetCount > 0, valid time bounds) is
     * stored as a drop event, whose sequence is left in lastKernelDropEventSequence (0 if none).
     */
    private long observeKernelDrops(
            boolean supported,
            long total,
            long measurementLoNanos,
            long kernelReceiveNanos,
            long measurementHiNanos,
            int packetCount) {
        long delta = supported && total > observedKernelDropTotal
                ? total - observedKernelDropTotal : 0L;
        long sequence = 0L;
        if (delta > 0L && kernelDropEventsEnabled && packetCount > 0 && measurementLoNanos >= 0L) {
            // The telemetry demands the aggregate it holds as the previous total. It also keeps
            // totals from earlier sockets, so it is read and used under its own lock; when it is
            // ahead of this socket no event is stored.
            synchronized (telemetry) {
                sequence = telemetry.recordPositiveNativeKernelSocketDropObservation(
                        true,
                        telemetry.nativeKernelSocketDrops,
                        total,
                        measurementLoNanos,
                        kernelReceiveNanos,
                        measurementHiNanos,
                        packetCount,
                        Math.max(0L, kernelReceiveNanos - measurementLoNanos));
            }
        } else if (supported != observedKernelDropSupported || delta > 0L) {
            telemetry.updateNativeKernelSocketDrops(supported, total);
        }
        observedKernelDropSupported = supported;
        if (total > observedKernelDropTotal) {
            observedKernelDropTotal = total;
        }
        lastKernelDropEventSequence = sequence;
        return delta;
    }

    private void endRing(int status, Throwable cause) {
        try {
            ring.fail(status, cause);
        } catch (RuntimeException | Error releaseFailure) {
            // The ring is terminal even when a queued lease failed to release; that failure joins
            // the ring's terminal cause where possible and is otherwise dropped here.
        }
    }

    private enum LifecycleState {
        OPEN,
        CLOSING,
        CLOSE_FAILED,
        CLOSED
    }

    /**
     * One leased native batch. The producer fills batch and kernelDropDelta before publishing;
     * the ring's lock hands them to the consumer.
     */
    private static final class LeaseAccess implements BatchAccess {
        private final NativeUdpBatchReceiver receiver;
        private final NativeUdpBatchReceiver.BatchLease lease;
        private final long generation;
        NativeUdpBatchReceiver.Batch batch;
        long kernelDropDelta;

        LeaseAccess(
                NativeUdpBatchReceiver receiver,
                NativeUdpBatchReceiver.BatchLease lease,
                long generation) {
            this.receiver = receiver;
            this.lease = lease;
            this.generation = generation;
        }

        @Override
        public void release() {
            try {
                lease.release(generation);
            } catch (IllegalStateException stale) {
                // Closing the receiver frees every lease slot at once, so a lease handed back
                // afterwards is already free.
                if (!receiver.isClosed()) {
                    throw stale;
                }
            }
        }
    }

    /**
     * A view of one datagram in a leased native batch. It is valid only on the consumer thread
     * and only between activate and invalidate for its current token.
     */
    private static final class NativeBorrowedDatagram extends ThreadConfinedBorrowedDatagram {
        private NativeUdpBatchReceiver.Batch batch;
        private int packetIndex;

        NativeBorrowedDatagram() {
            super("native datagram");
        }

        void activate(
                NativeUdpBatchReceiver.Batch batch,
                int packetIndex,
                int length,
                Thread ownerThread) {
            activate(length, ownerThread);
            this.batch = batch;
            this.packetIndex = packetIndex;
        }

        @Override
        int sourceUnsignedByteAt(int index) {
            return batch.unsignedByteAt(packetIndex, index);
        }

        @Override
        void copySource(int sourceIndex, byte[] destination, int destinationOffset, int length) {
            batch.copyPayloadRangeTo(packetIndex, sourceIndex, destination, destinationOffset, length);
        }

        @Override
        void clearSource() {
            batch = null;
            packetIndex = 0;
        }
    }
}
