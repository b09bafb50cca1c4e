/*
 * Opens one native UDP socket through a NativeAccess bridge and receives datagrams in batches into
 * direct buffers. Received data goes either into one shared Batch through receiveBatch, or into
 * one slot of a fixed pool through receiveBatchLease. Both paths take stateLock to check the state
 * and claim the single receiveInFlight flag, call the native receive outside the lock, then retake
 * the lock and compare handle and handleEpoch to detect a close that raced the call. Batch reads
 * each packet from a 16-byte descriptor and a 2048-byte payload slot, and a leased slot stays
 * owned until BatchLease.release with the matching generation, or until close frees every slot.
 * Optional phase telemetry is read from a 160-byte carrier and checked by
 * KernelDropPhaseSnapshot.validate before it is published.
 */
package com.ixvetia.receiver;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/** 单句柄的原生 UDP 批量接收器，租约批次槽位由固定容量的池复用。 */
public final class NativeUdpBatchReceiver implements AutoCloseable {
    /**
     * Every packet gets a fixed slot of this many bytes, so packet i starts at i * 2048 in a
     * payload slab, and Batch.length rejects any descriptor length above it.
     */
    public static final int SLOT_SIZE = 2048;
    /**
     * Packet capacity of the shared batch; receiveBatch turns any native count above 64 into
     * ERROR_NATIVE_CONTRACT.
     */
    public static final int BATCH_SIZE = 64;

    /**
     * Each packet descriptor is four native-order ints: length, raw source IPv4, source port and
     * flags, at the offsets declared below.
     */
    public static final int DESCRIPTOR_SIZE = 16;
    /**
     * Zero doubles as the "no packets" status: Batch.count reports 0 for it, and released or
     * freshly opened batches are reset to it.
     */
    public static final int STATUS_TIMEOUT = 0;
    /**
     * Status codes are negative so that any positive receive result can mean a packet count;
     * statusName maps each one to a label.
     */
    public static final int ERROR_CLOSED = -1;
    public static final int ERROR_INVALID_HANDLE = -2;
    public static final int ERROR_INVALID_ARGUMENT = -3;
    public static final int ERROR_INVALID_BUFFER = -4;
    public static final int ERROR_CONCURRENT_RECEIVE = -5;
    public static final int ERROR_POLL = -6;
    public static final int ERROR_RECEIVE = -7;
    /** 原生契约错误：原生返回值超出 Java 可信边界。 */
    public static final int ERROR_NATIVE_CONTRACT = -8;

    /** 描述符标志位：报文已被截断。 */
    public static final int FLAG_TRUNCATED = 1;
    /** 租约槽位数可取 8、16、32、64、128。 */
    public static final int LEASE_CAPACITY = 16;
    /**
     * Default packets per lease slot, used by open and by the three-argument openWithAccess.
     */
    public static final int LEASE_BATCH_SIZE = 32;
    /**
     * Equals LEASE_CAPACITY * LEASE_PAYLOAD_CAPACITY: 16 * 65536 = 1048576 bytes across the
     * default slot pool.
     */
    public static final long LEASE_TOTAL_PAYLOAD_CAPACITY = 1048576L;
    /**
     * Equals LEASE_CAPACITY * LEASE_DESCRIPTOR_CAPACITY: 16 * 512 = 8192 descriptor bytes across
     * the default slot pool.
     */
    public static final long LEASE_TOTAL_DESCRIPTOR_CAPACITY = 8192L;
    static final long MAX_NATIVE_GENERATION = 36028797018963967L;
    /**
     * 32 * 2048 = 65536 payload bytes per default lease slot.
     */
    public static final int LEASE_PAYLOAD_CAPACITY = LEASE_BATCH_SIZE * SLOT_SIZE;
    /**
     * 32 * 16 = 512 descriptor bytes per default lease slot.
     */
    public static final int LEASE_DESCRIPTOR_CAPACITY = LEASE_BATCH_SIZE * DESCRIPTOR_SIZE;

    public static final int HARD_BATCH_LIMIT = 64;
    /**
     * Upper bound on batch size times slot count enforced by validateLeaseGeometry; the default 32
     * * 16 = 512 is well inside it.
     */
    public static final long HARD_MAX_LEASE_PACKET_CAPACITY = 8192L;
    /**
     * 16 MiB, which is 8192 packet slots * 2048 bytes each.
     */
    public static final long HARD_MAX_LEASE_TOTAL_PAYLOAD_CAPACITY = 16L * 1024L * 1024L;
    /**
     * 8192 * 16 = 131072 descriptor bytes at the packet-slot bound.
     */
    public static final long HARD_MAX_LEASE_TOTAL_DESCRIPTOR_CAPACITY = HARD_MAX_LEASE_PACKET_CAPACITY * DESCRIPTOR_SIZE;

    /**
     * Receive buffer size that open(port) passes to the native open; the kernel may grant a
     * different amount, read back as effectiveReceiveBufferBytes.
     */
    public static final int DEFAULT_RECEIVE_BUFFER_BYTES = 4 * 1024 * 1024;
    /**
     * 64 * 2048 = 131072 bytes for the shared batch payload slab.
     */
    public static final int PAYLOAD_CAPACITY = BATCH_SIZE * SLOT_SIZE;
    /**
     * 64 * 16 = 1024 bytes for the shared batch descriptors.
     */
    public static final int DESCRIPTOR_CAPACITY = BATCH_SIZE * DESCRIPTOR_SIZE;

    /**
     * Byte offsets inside one 16-byte descriptor; for packet 3 the port int is read at 3 * 16 + 8
     * = 56.
     */
    private static final int DESCRIPTOR_LENGTH_OFFSET = 0;
    private static final int DESCRIPTOR_IPV4_OFFSET = 4;
    private static final int DESCRIPTOR_PORT_OFFSET = 8;
    private static final int DESCRIPTOR_FLAGS_OFFSET = 12;
    /**
     * Must equal the value the loaded library reports from nativeSurfaceVersion, or the static
     * initializer records a link failure.
     */
    private static final int NATIVE_SURFACE_VERSION = 4;

    static final int DEBUG_PHASE_OVERFLOW_THEN_TIMESTAMP = 0;
    static final int DEBUG_PHASE_TIMESTAMP_THEN_OVERFLOW = 1;
    static final int DEBUG_PHASE_SHORT_TIMESTAMP = 2;
    static final int DEBUG_PHASE_DUPLICATE_TIMESTAMP = 3;
    static final int DEBUG_PHASE_CTRUNC = 4;
    static final int DEBUG_PHASE_OPTION_UNAVAILABLE = 5;
    static final int DEBUG_PHASE_CMSG_UNAVAILABLE = 6;
    static final int DEBUG_PHASE_CLOCK_UNAVAILABLE = 7;
    static final int DEBUG_PHASE_REALTIME_STEP = 8;
    static final int DEBUG_PHASE_FUTURE_TIMESTAMP = 9;
    static final int DEBUG_PHASE_VALID_TIMESTAMP = 10;
    static final int DEBUG_PHASE_CLOCK_APIS = 11;
    static final int DEBUG_PHASE_MULTI_DROP_ADVANCE = 12;
    static final int DEBUG_PHASE_DIVERGENCE_MAX = 13;
    static final int DEBUG_PHASE_DIVERGENCE_MIN = 14;
    static final int DEBUG_PHASE_DIVERGENCE_OPPOSITE_SIGN = 15;
    static final int DEBUG_PHASE_NO_STEP_BOUNDARY = 16;
    static final int DEBUG_PHASE_NO_STEP_BOUNDARY_CROSS = 17;
    static final int DEBUG_PHASE_STEP_BOUNDARY = 18;
    static final int DEBUG_PHASE_DEFINITE_STEP = 19;

    /**
     * Control-message scenario selectors handed to the native parse hook;
     * parseKernelDropControlForTesting passes DEBUG_CMSG_SINGLE.
     */
    static final int DEBUG_CMSG_NO_ANCILLARY = 0;
    static final int DEBUG_CMSG_SHORT_LENGTH = 1;
    static final int DEBUG_CMSG_UNRELATED = 2;
    static final int DEBUG_CMSG_SINGLE = 3;
    static final int DEBUG_CMSG_DUPLICATE = 4;
    static final int DEBUG_CMSG_BATCH_64 = 5;

    /**
     * The basic drop carrier is 16 bytes: an int supported flag at 0, an int at 4 that is zeroed
     * before each call, and a long total at 8.
     */
    static final int KERNEL_DROP_SNAPSHOT_CAPACITY = 16;
    static final int KERNEL_DROP_SUPPORTED_OFFSET = 0;
    static final int KERNEL_DROP_TOTAL_OFFSET = 8;

    /**
     * With telemetry on, the carrier grows to 160 bytes, and the native side must write version 1
     * at offset 16 and size 160 at offset 20 for publishNativeCarrier to accept it.
     */
    static final int KERNEL_DROP_PHASE_SNAPSHOT_VERSION = 1;
    static final int KERNEL_DROP_PHASE_SNAPSHOT_CAPACITY = 160;
    static final int KERNEL_DROP_PHASE_VERSION_OFFSET = 16;
    static final int KERNEL_DROP_PHASE_SIZE_OFFSET = 20;
    /**
     * Timing fields are 8-byte longs at 24 through 88; counters are 4-byte ints at 96 through 152;
     * the reserved int at 156 must read 0 and ends the 160-byte carrier.
     */
    static final int KERNEL_DROP_PHASE_NATIVE_ENTRY_NANOS_OFFSET = 24;
    static final int KERNEL_DROP_PHASE_NATIVE_EXIT_NANOS_OFFSET = 32;
    static final int KERNEL_DROP_PHASE_POLL_WALL_NANOS_OFFSET = 40;
    static final int KERNEL_DROP_PHASE_POLL_READY_TO_RECV_NANOS_OFFSET = 48;
    static final int KERNEL_DROP_PHASE_RECVMMSG_WALL_NANOS_OFFSET = 56;
    static final int KERNEL_DROP_PHASE_PARSE_WALL_NANOS_OFFSET = 64;
    static final int KERNEL_DROP_PHASE_THREAD_CPU_NANOS_OFFSET = 72;
    static final int KERNEL_DROP_PHASE_TIMESTAMP_AGE_NANOS_OFFSET = 80;
    static final int KERNEL_DROP_PHASE_CLOCK_STEP_NANOS_OFFSET = 88;
    static final int KERNEL_DROP_PHASE_POLL_ATTEMPTS_OFFSET = 96;
    static final int KERNEL_DROP_PHASE_POLL_EINTR_OFFSET = 100;
    static final int KERNEL_DROP_PHASE_SOCKET_REVENTS_OFFSET = 104;
    static final int KERNEL_DROP_PHASE_WAKE_REVENTS_OFFSET = 108;
    static final int KERNEL_DROP_PHASE_RECV_ATTEMPTS_OFFSET = 112;
    static final int KERNEL_DROP_PHASE_RECV_EINTR_OFFSET = 116;
    static final int KERNEL_DROP_PHASE_RETURNED_PACKETS_OFFSET = 120;
    static final int KERNEL_DROP_PHASE_BATCH_FULL_OFFSET = 124;
    static final int KERNEL_DROP_PHASE_POST_FD_READABLE_OFFSET = 128;
    static final int KERNEL_DROP_PHASE_MSG_CTRUNC_PACKETS_OFFSET = 132;
    static final int KERNEL_DROP_PHASE_DROP_PACKET_INDEX_OFFSET = 136;
    static final int KERNEL_DROP_PHASE_DROP_PACKET_MSG_CTRUNC_OFFSET = 140;
    static final int KERNEL_DROP_PHASE_TIMESTAMP_STATUS_OFFSET = 144;
    static final int KERNEL_DROP_PHASE_TIMESTAMP_CMSG_COUNT_OFFSET = 148;
    static final int KERNEL_DROP_PHASE_DROP_OBSERVATION_ADVANCE_COUNT_OFFSET = 152;
    static final int KERNEL_DROP_PHASE_RESERVED_1_OFFSET = 156;

    /**
     * Set once by the static initializer; open refuses to touch JNI_ACCESS while it is false.
     */
    private static final boolean NATIVE_AVAILABLE;
    /**
     * Holds the LinkageError or SecurityException caught while loading, or null when loading and
     * the version check succeeded.
     */
    private static final Throwable NATIVE_LOAD_FAILURE;
    /**
     * Routes each NativeAccess call to the matching static native method; test entry points can
     * pass a different NativeAccess instead.
     */
    private static final NativeAccess JNI_ACCESS;
    /**
     * Shared carrier for the static receiveBatchForTesting; the class-level synchronized keeps two
     * callers from using it at once.
     */
    private static final ByteBuffer TEST_KERNEL_DROP_SNAPSHOT_BUFFER =
        ByteBuffer.allocateDirect(KERNEL_DROP_SNAPSHOT_CAPACITY).order(ByteOrder.nativeOrder());

    /**
     * Guards state, handle, handleEpoch, the drop counters, receiveInFlight, nextLeaseGeneration
     * and every LeaseSlot state, and is the monitor close waits on.
     */
    private final Object stateLock = new Object();
    private final NativeAccess nativeAccess;
    /**
     * Packets per lease slot, one of 16, 32 or 64, and the upper bound a lease receive count may
     * reach before it is treated as a contract error.
     */
    private final int leaseBatchSize;
    /**
     * Fixed at construction; it decides the carrier size and whether the phase snapshots exist at
     * all.
     */
    private final boolean kernelDropPhaseTelemetryEnabled;
    /**
     * One result object reused and overwritten by every receiveBatchLease call, including early
     * failure returns, so callers must read it before the next call.
     */
    private final LeaseReceiveResult leaseReceiveResult;
    /**
     * Scratch snapshot that is filled during a receive and copied into leaseReceiveResult; it is
     * null when telemetry is off, and every use is guarded by the flag.
     */
    private final KernelDropPhaseSnapshot observedKernelDropPhaseSnapshot;
    private final ByteBuffer payloadSlab;
    private final ByteBuffer descriptorBuffer;
    /**
     * One carrier serves both receive paths; receiveInFlight admits only one receive at a time, so
     * they never write it together.
     */
    private final ByteBuffer kernelDropSnapshotBuffer;
    /**
     * Shared batch over payloadSlab and descriptorBuffer, holding up to 64 packets; its status is
     * overwritten by each receiveBatch and by close.
     */
    private final Batch batch;
    /** 固定容量的租约槽位池。 */
    private final LeaseSlot[] leaseSlots;

    /**
     * OPEN allows receives; CLOSING marks a close in progress; CLOSE_FAILED means the native close
     * threw, and a later close retries it; CLOSED is also the state before completeOpen runs.
     */
    private enum State { OPEN, CLOSING, CLOSE_FAILED, CLOSED }
    /**
     * One reusable receive target with its own buffers, batch and lease handle; its state and
     * generation are read and changed only under the owner's stateLock.
     */
    private static final class LeaseSlot {
        /**
         * Lifecycle: FREE to RECEIVING when a lease receive claims it, then LEASED on a positive
         * count or back to FREE otherwise; LEASED returns to FREE on release or close.
         */
        static final int FREE = 0;
        static final int RECEIVING = 1;
        static final int LEASED = 2;
        final ByteBuffer payloadSlab;
        final ByteBuffer descriptorBuffer;
        final Batch batch;
        final BatchLease lease;
        int state = FREE;
        /**
         * Generation of the current or last lease; BatchLease calls must present this exact value.
         */
        long generation;
        /**
         * With batchSize 32 this allocates 65536 payload bytes and 512 descriptor bytes in native
         * order, matching what the native receive writes.
         */
        LeaseSlot(NativeUdpBatchReceiver owner, int slotIndex, int batchSize) {
            payloadSlab = ByteBuffer.allocateDirect(batchSize * SLOT_SIZE)
                .order(ByteOrder.nativeOrder());
            descriptorBuffer = ByteBuffer.allocateDirect(batchSize * DESCRIPTOR_SIZE)
                .order(ByteOrder.nativeOrder());
            batch = new Batch(payloadSlab, descriptorBuffer, batchSize);
            lease = new BatchLease(owner, slotIndex);
        }
    }
    /**
     * Starts CLOSED so a receiver is unusable until completeOpen publishes OPEN under the lock.
     */
    private State state = State.CLOSED;
    /**
     * Positive native handle while open; close resets it to 0 after the native close succeeds.
     */
    private long handle;
    /**
     * Incremented by close and by a retarget, so a receive that captured an older epoch returns
     * ERROR_CLOSED even if the handle value itself did not change.
     */
    private long handleEpoch;
    private int localPort;
    private int effectiveReceiveBufferBytes;
    private boolean kernelSocketDropSupported;
    /**
     * Only moves forward: a receive updates it only when the observed total is at least the
     * current one.
     */
    private long kernelSocketDropTotal;
    /**
     * Single flag shared by both receive paths; it makes a second concurrent receive fail with
     * ERROR_CONCURRENT_RECEIVE, and close waits for it to clear.
     */
    private boolean receiveInFlight;
    /**
     * Starts at 1 and is consumed by every lease attempt that claims a slot, even one that then
     * times out, so generations are never reused.
     */
    private long nextLeaseGeneration = 1L;

    static {
        // Loads the native library and checks its surface version, keeping any failure for later
        // reporting instead of failing class initialization.
        boolean available = false;
        Throwable failure = null;
        try {
            System.loadLibrary("tvgame_udp_batch");
            // A version mismatch is thrown as UnsatisfiedLinkError so the same LinkageError catch
            // records it; for example, a library reporting 3 leaves NATIVE_AVAILABLE false.
            int surfaceVersion = nativeSurfaceVersion();
            if (surfaceVersion != NATIVE_SURFACE_VERSION) {
                throw new UnsatisfiedLinkError(
                    "tvgame_udp_batch JNI surface mismatch: expected "
                        + NATIVE_SURFACE_VERSION + ", got " + surfaceVersion);
            }
            available = true;
        } catch (LinkageError | SecurityException e) {
            failure = e;
        }
        NATIVE_AVAILABLE = available;
        NATIVE_LOAD_FAILURE = failure;
        // Built even when loading failed; open checks NATIVE_AVAILABLE first, so these methods run
        // only against a loaded library.
        JNI_ACCESS = new NativeAccess() {
            @Override
            public long open(int port, int receiveBufferBytes) {
                return nativeOpen(port, receiveBufferBytes);
            }

            @Override
            public int localPort(long handle) {
                return nativeLocalPort(handle);
            }

            @Override
            public int effectiveReceiveBufferBytes(long handle) {
                return nativeEffectiveReceiveBufferBytes(handle);
            }

            @Override
            public int receiveBatch(
                    long handle,
                    ByteBuffer payloadSlab,
                    ByteBuffer descriptorBuffer,
                    ByteBuffer kernelDropSnapshot,
                    int timeoutMs) {
                return nativeReceiveBatch(handle, payloadSlab, descriptorBuffer,
                    kernelDropSnapshot, timeoutMs);
            }

            @Override
            public int kernelSocketDropSupported(long handle) {
                return nativeKernelSocketDropSupported(handle);
            }

            @Override
            public long kernelSocketDropTotal(long handle) {
                return nativeKernelSocketDropTotal(handle);
            }

            @Override
            public void close(long handle) {
                nativeClose(handle);
            }
        };
    }

    private NativeUdpBatchReceiver(
            NativeAccess nativeAccess,
            int leaseBatchSize,
            boolean kernelDropPhaseTelemetryEnabled) {
        // Checks the batch size against the fixed pool of 16 slots before any buffer is allocated.
        validateLeaseGeometry(leaseBatchSize, LEASE_CAPACITY);
        this.nativeAccess = nativeAccess;
        this.leaseBatchSize = leaseBatchSize;
        this.kernelDropPhaseTelemetryEnabled = kernelDropPhaseTelemetryEnabled;
        // The result object carries its own snapshot copy, so the scratch snapshot can be cleared
        // on the next receive without changing a result a caller already holds.
        leaseReceiveResult = new LeaseReceiveResult(kernelDropPhaseTelemetryEnabled);
        observedKernelDropPhaseSnapshot = kernelDropPhaseTelemetryEnabled
            ? new KernelDropPhaseSnapshot()
            : null;
        payloadSlab = ByteBuffer.allocateDirect(PAYLOAD_CAPACITY).order(ByteOrder.nativeOrder());
        descriptorBuffer = ByteBuffer
            .allocateDirect(DESCRIPTOR_CAPACITY)
            .order(ByteOrder.nativeOrder());
        // Telemetry needs the 160-byte phase carrier; otherwise the 16-byte drop carrier is
        // enough.
        kernelDropSnapshotBuffer = ByteBuffer
            .allocateDirect(kernelDropPhaseTelemetryEnabled
                ? KERNEL_DROP_PHASE_SNAPSHOT_CAPACITY
                : KERNEL_DROP_SNAPSHOT_CAPACITY)
            .order(ByteOrder.nativeOrder());
        batch = new Batch(payloadSlab, descriptorBuffer, BATCH_SIZE);
        leaseSlots = new LeaseSlot[LEASE_CAPACITY];
        for (int index = 0; index < leaseSlots.length; index++) {
            // Each slot gets its own index so its BatchLease can find it again in leaseSlots.
            leaseSlots[index] = new LeaseSlot(this, index, leaseBatchSize);
        }
    }

    public static NativeUdpBatchReceiver open(int port)
            throws NativeUnavailableException, NativeOpenException {
        // Uses the 4 MiB default receive buffer.
        return open(port, DEFAULT_RECEIVE_BUFFER_BYTES);
    }

    public static NativeUdpBatchReceiver open(int port, int receiveBufferBytes)
            throws NativeUnavailableException, NativeOpenException {
        // Arguments are checked before library availability, so a bad port throws
        // IllegalArgumentException even when the native library is missing.
        validateOpenArguments(port, receiveBufferBytes);
        if (!NATIVE_AVAILABLE) {
            throw new NativeUnavailableException(NATIVE_LOAD_FAILURE);
        }
        try {
            return openWithAccess(port, receiveBufferBytes, JNI_ACCESS);
        } catch (LinkageError e) {
            throw new NativeUnavailableException(e);
        }
    }

    /**
     * Every testing entry point calls requireDebugTestAccess first, which always throws
     * UnsupportedOperationException, so these overloads never reach the code after it.
     */
    static NativeUdpBatchReceiver openForTesting(
            int port, int receiveBufferBytes, NativeAccess nativeAccess) throws NativeOpenException {
        return openForTesting(port, receiveBufferBytes, LEASE_BATCH_SIZE, nativeAccess);
    }

    static NativeUdpBatchReceiver openForTesting(
            int port,
            int receiveBufferBytes,
            int leaseBatchSize,
            NativeAccess nativeAccess) throws NativeOpenException {
        requireDebugTestAccess();
        validateOpenArguments(port, receiveBufferBytes);
        validateLeaseGeometry(leaseBatchSize, LEASE_CAPACITY);
        return openWithAccess(
            port,
            receiveBufferBytes,
            leaseBatchSize,
            false,
            nativeAccess);
    }

    static NativeUdpBatchReceiver openForTesting(
            int port,
            int receiveBufferBytes,
            int leaseBatchSize,
            boolean kernelDropPhaseTelemetryEnabled,
            NativeAccess nativeAccess) throws NativeOpenException {
        requireDebugTestAccess();
        validateOpenArguments(port, receiveBufferBytes);
        validateLeaseGeometry(leaseBatchSize, LEASE_CAPACITY);
        return openWithAccess(
            port,
            receiveBufferBytes,
            leaseBatchSize,
            kernelDropPhaseTelemetryEnabled,
            nativeAccess);
    }

    /**
     * Production path: default lease batch size and no phase telemetry.
     */
    private static NativeUdpBatchReceiver openWithAccess(
            int port,
            int receiveBufferBytes,
            NativeAccess nativeAccess) throws NativeOpenException {
        return openWithAccess(
            port,
            receiveBufferBytes,
            LEASE_BATCH_SIZE,
            false,
            nativeAccess);
    }

    private static NativeUdpBatchReceiver openWithAccess(
            int port,
            int receiveBufferBytes,
            int leaseBatchSize,
            boolean kernelDropPhaseTelemetryEnabled,
            NativeAccess nativeAccess) throws NativeOpenException {
        // Null access is rejected here because the constructor stores it and every later call goes
        // through it.
        Objects.requireNonNull(nativeAccess, "nativeAccess");
        validateLeaseGeometry(leaseBatchSize, LEASE_CAPACITY);
        // The receiver and all its direct buffers are allocated before the native open, so an
        // allocation failure leaves no native handle behind to close.
        NativeUdpBatchReceiver receiver = new NativeUdpBatchReceiver(
            nativeAccess,
            leaseBatchSize,
            kernelDropPhaseTelemetryEnabled);
        // A non-positive handle is a failure status; toStatus clamps it into int range, for
        // example -3 stays -3.
        long nativeHandle = nativeAccess.open(port, receiveBufferBytes);
        if (nativeHandle <= 0) {
            throw new NativeOpenException(toStatus(nativeHandle));
        }
        Throwable opening = null;
        try {
            int openedPort = nativeAccess.localPort(nativeHandle);
            // A negative port passes through as its status and 0 becomes status 0; a value above
            // 65535, such as 70000, becomes ERROR_NATIVE_CONTRACT.
            if (openedPort <= 0 || openedPort > 65535) {
                int status = openedPort > 0 ? ERROR_NATIVE_CONTRACT : openedPort;
                throw new NativeOpenException(status);
            }
            int effectiveBytes = nativeAccess.effectiveReceiveBufferBytes(nativeHandle);
            // A negative value is kept as the status, while 0 is not a usable buffer size and
            // becomes ERROR_NATIVE_CONTRACT.
            if (effectiveBytes <= 0) {
                int status = effectiveBytes < 0 ? effectiveBytes : ERROR_NATIVE_CONTRACT;
                throw new NativeOpenException(status);
            }
            int dropSupported = nativeAccess.kernelSocketDropSupported(nativeHandle);
            // Only 0 or 1 is accepted; a negative value keeps its code and any other value, such
            // as 2, becomes ERROR_NATIVE_CONTRACT.
            if (dropSupported != 0 && dropSupported != 1) {
                int status = dropSupported < 0 ? dropSupported : ERROR_NATIVE_CONTRACT;
                throw new NativeOpenException(status);
            }
            long dropTotal = nativeAccess.kernelSocketDropTotal(nativeHandle);
            // A negative total is a failure code; it is clamped to int range and reported as the
            // open status.
            if (dropTotal < 0) {
                throw new NativeOpenException(toStatus(dropTotal));
            }
            // State becomes OPEN only after every native query has passed, so no receive can see a
            // half-initialized receiver.
            receiver.completeOpen(
                nativeHandle,
                openedPort,
                effectiveBytes,
                dropSupported == 1,
                dropTotal);
            return receiver;
        } catch (NativeOpenException | RuntimeException | Error e) {
            opening = e;
            // 初始化失败时关闭已打开的原生句柄。
            try {
                // When this close succeeds, the original failure is rethrown below unchanged.
                nativeAccess.close(nativeHandle);
            } catch (RuntimeException | Error cleanupFailure) {
                if (opening != null) {
                    // A failing close leaves the handle's fate unknown, so both failures are
                    // reported together: the opening failure as cause and the cleanup failure as
                    // suppressed.
                    throw new NativeCleanupUnconfirmedException(
                        opening,
                        cleanupFailure);
                }
                throw cleanupFailure;
            }
            throw e;
        }
    }

    /**
     * Publishes the opened handle and its properties together under the lock, so a reader never
     * sees OPEN with stale values.
     */
    private void completeOpen(
            long nativeHandle,
            int openedPort,
            int effectiveBytes,
            boolean dropSupported,
            long dropTotal) {
        synchronized (stateLock) {
            handle = nativeHandle;
            // The first epoch is 1; close and retargeting increment it from here.
            handleEpoch = 1L;
            localPort = openedPort;
            effectiveReceiveBufferBytes = effectiveBytes;
            kernelSocketDropSupported = dropSupported;
            kernelSocketDropTotal = dropTotal;
            state = State.OPEN;
            // Resets the shared batch to status 0 with completion time 0, so count() is 0 before
            // any receive.
            batch.publishLocked(STATUS_TIMEOUT, 0L);
        }
    }

    /**
     * Port 0 is accepted and passed to the native open; the port actually bound is read back
     * through localPort.
     */
    private static void validateOpenArguments(int port, int receiveBufferBytes) {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port must be in [0, 65535]");
        }
        if (receiveBufferBytes <= 0) {
            throw new IllegalArgumentException("receiveBufferBytes must be positive");
        }
    }

    /**
     * Accepts exactly 16, 32 or 64 packets per slot, the values of LEASE_CAPACITY,
     * LEASE_BATCH_SIZE and BATCH_SIZE.
     */
    static void validateLeaseBatchSize(int batchSize) {
        if (batchSize != LEASE_CAPACITY
                && batchSize != LEASE_BATCH_SIZE
                && batchSize != BATCH_SIZE) {
            throw new IllegalArgumentException(
                "native ingress batch size must be one of "
                    + LEASE_CAPACITY + ", " + LEASE_BATCH_SIZE + ", " + BATCH_SIZE);
        }
    }

    /**
     * Accepts only the powers of two from 8 through 128; any other count, such as 24, throws.
     */
    static void validateLeaseCapacity(int capacity) {
        if (capacity != 8
                && capacity != 16
                && capacity != 32
                && capacity != 64
                && capacity != 128) {
            throw new IllegalArgumentException(
                "native ingress ring slots must be one of 8, 16, 32, 64, 128");
        }
    }

    static void validateLeaseGeometry(int batchSize, int capacity) {
        validateLeaseBatchSize(batchSize);
        validateLeaseCapacity(capacity);
        // The product is computed in long so it cannot wrap; 64 * 128 = 8192 passes, and every
        // accepted pair stays within 8192.
        if ((long) batchSize * (long) capacity > HARD_MAX_LEASE_PACKET_CAPACITY) {
            throw new IllegalArgumentException(
                "native ingress batch size * ring slots must not exceed "
                    + HARD_MAX_LEASE_PACKET_CAPACITY + " packet slots");
        }
    }

    public static boolean isNativeAvailable() {
        return NATIVE_AVAILABLE;
    }

    public static Throwable nativeLoadFailure() {
        return NATIVE_LOAD_FAILURE;
    }

    /**
     * Reads under the lock because completeOpen writes these fields from another thread.
     */
    public int localPort() {
        synchronized (stateLock) {
            return localPort;
        }
    }

    public int effectiveReceiveBufferBytes() {
        synchronized (stateLock) {
            return effectiveReceiveBufferBytes;
        }
    }

    public int configuredLeaseBatchSize() {
        return leaseBatchSize;
    }

    /**
     * Always 16, since the constructor sizes the pool with LEASE_CAPACITY.
     */
    public int actualLeaseCapacity() {
        return leaseSlots.length;
    }

    boolean kernelDropPhaseTelemetryEnabled() {
        return kernelDropPhaseTelemetryEnabled;
    }

    public boolean kernelSocketDropSupported() {
        synchronized (stateLock) {
            return kernelSocketDropSupported;
        }
    }

    public long kernelSocketDropTotal() {
        synchronized (stateLock) {
            return kernelSocketDropTotal;
        }
    }

    /**
     * True only in CLOSED, so a receiver whose close is running or failed reports false here while
     * receives still return ERROR_CLOSED.
     */
    public boolean isClosed() {
        synchronized (stateLock) {
            return state == State.CLOSED;
        }
    }

    /** 接收一批报文，返回包数或状态码；原生调用抛出的异常在发布状态后重新抛出。 */
    public int receiveBatch(int timeoutMs) {
        // Checked before taking the lock; the value is passed straight to the native receive.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        long activeHandle;
        long activeEpoch;
        synchronized (stateLock) {
            // Any state other than OPEN, including CLOSING and CLOSE_FAILED, ends here; the status
            // is also published so readers of batch() see the failure.
            if (state != State.OPEN) {
                batch.publishLocked(ERROR_CLOSED, System.nanoTime());
                return ERROR_CLOSED;
            }
            // Only one receive may use the handle and the shared carrier at a time, whether it
            // came through this method or receiveBatchLease.
            if (receiveInFlight) {
                batch.publishLocked(ERROR_CONCURRENT_RECEIVE, System.nanoTime());
                return ERROR_CONCURRENT_RECEIVE;
            }
            receiveInFlight = true;
            activeHandle = handle;
            activeEpoch = handleEpoch;
            // Resets the shared batch to status 0 before its buffers are overwritten, so count()
            // is 0 and index checks fail while the native call writes.
            batch.beginReceiveLocked();
        }

        Throwable failure = null;
        int receivedStatus;
        boolean stateRemainedCurrent;
        int observedSupported;
        long observedTotal;
        // Telemetry timestamps: entry to javaPreNative covers carrier preparation, javaPreNative
        // to nativeExit covers the native call itself; both are left at 0 when telemetry is off.
        long nativeEntryNanos = kernelDropPhaseTelemetryEnabled ? System.nanoTime() : 0L;
        long javaPreNativeNanos = 0L;
        long nativeExitNanos = 0L;
        if (kernelDropPhaseTelemetryEnabled) {
            observedKernelDropPhaseSnapshot.clear();
        }
        try {
            // Sentinel values go into the carrier first, so a native call that returns without
            // filling it fails the checks below instead of passing stale data.
            prepareKernelDropSnapshotCarrier();
            if (kernelDropPhaseTelemetryEnabled) {
                javaPreNativeNanos = System.nanoTime();
            }
            // Runs without stateLock so close can proceed and bump the epoch while this call
            // blocks.
            receivedStatus = nativeAccess.receiveBatch(
                activeHandle,
                payloadSlab,
                descriptorBuffer,
                kernelDropSnapshotBuffer,
                timeoutMs
            );
            if (kernelDropPhaseTelemetryEnabled) {
                nativeExitNanos = System.nanoTime();
            }
            // Defaults for negative results; the drop counters stay unchanged unless a
            // non-negative status brings valid observations.
            observedSupported = ERROR_NATIVE_CONTRACT;
            observedTotal = -1L;
            if (receivedStatus >= 0) {
                observedSupported = observedKernelDropSupported();
                observedTotal = observedKernelDropTotal();
                // Supported must be 0 or 1 and the total non-negative; the sentinels -1 and -1
                // left by a native call that wrote nothing fail here.
                if ((observedSupported == 0 || observedSupported == 1)
                        && observedTotal >= 0L) {
                    // Phase telemetry is parsed only for a positive packet count; a timeout leaves
                    // the scratch snapshot cleared.
                    if (receivedStatus > 0 && kernelDropPhaseTelemetryEnabled) {
                        try {
                            observedKernelDropPhaseSnapshot.publishNativeCarrier(
                                kernelDropSnapshotBuffer,
                                receivedStatus,
                                elapsedNanos(nativeEntryNanos, javaPreNativeNanos),
                                elapsedNanos(javaPreNativeNanos, nativeExitNanos));
                        } catch (IllegalStateException telemetryError) {
                            // A malformed phase carrier makes the whole receive a contract error
                            // instead of throwing, and the cleared snapshot is left disabled.
                            observedKernelDropPhaseSnapshot.clear();
                            receivedStatus = ERROR_NATIVE_CONTRACT;
                        }
                    }
                } else {
                    receivedStatus = ERROR_NATIVE_CONTRACT;
                }
            }
        } catch (RuntimeException | Error e) {
            failure = e;
            receivedStatus = ERROR_RECEIVE;
            observedSupported = ERROR_NATIVE_CONTRACT;
            observedTotal = -1L;
        }
        // Taken for every outcome; it becomes the published completion time of the batch.
        long postNativeNanos = System.nanoTime();
        if (failure == null && receivedStatus > 0 && kernelDropPhaseTelemetryEnabled) {
            observedKernelDropPhaseSnapshot.publishJavaPostNanos(
                elapsedNanos(nativeExitNanos, postNativeNanos));
        }

        synchronized (stateLock) {
            // Comparing the epoch as well as the handle catches a close that happened during the
            // native call even if the same handle value is current again.
            stateRemainedCurrent = state == State.OPEN
                && handle == activeHandle && handleEpoch == activeEpoch;
            if (!stateRemainedCurrent) {
                // A close during the call wins over any result, including a successful packet
                // count, because the buffers may no longer belong to an open socket.
                receivedStatus = ERROR_CLOSED;
            } else if (failure != null) {
                receivedStatus = ERROR_RECEIVE;
            } else if (receivedStatus > BATCH_SIZE) {
                receivedStatus = ERROR_NATIVE_CONTRACT;
            }
            // Counters advance only on a non-negative status with valid observations; with a
            // current total of 10, an observation of 12 is stored while 9 is ignored.
            if (receivedStatus >= 0
                    && (observedSupported == 0 || observedSupported == 1)
                    && observedTotal >= kernelSocketDropTotal) {
                kernelSocketDropSupported = observedSupported == 1;
                kernelSocketDropTotal = observedTotal;
            }
            // Publishes the final status after all checks, so count() never exceeds the batch
            // capacity.
            batch.publishLocked(receivedStatus, postNativeNanos);
            receiveInFlight = false;
            // Wakes a close that is waiting for receiveInFlight to clear.
            stateLock.notifyAll();
        }
        // A receive overtaken by close returns ERROR_CLOSED without rethrowing any native
        // exception it caught.
        if (!stateRemainedCurrent) {
            return ERROR_CLOSED;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        return receivedStatus;
    }

    /** 返回复用的结果实例；每次接收都会覆盖上一次结果。 */
    public LeaseReceiveResult receiveBatchLease(int timeoutMs) {
        // Plain public variant without the post-publish hook.
        return receiveBatchLease(timeoutMs, null);
    }

    /**
     * The afterPublish hook runs outside the lock after a positive count is accepted and before
     * the slot becomes LEASED; its failure turns the result into ERROR_NATIVE_CONTRACT.
     */
    LeaseReceiveResult receiveBatchLease(int timeoutMs, Runnable afterPublish) {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative");
        }
        long activeHandle;
        long activeEpoch;
        long activeGeneration;
        LeaseSlot slot;
        synchronized (stateLock) {
            // Each early return overwrites the shared result with no lease and generation 0, so a
            // previous lease taken from it is no longer visible there.
            if (state != State.OPEN) {
                return leaseReceiveResult.publish(
                    ERROR_CLOSED,
                    null,
                    0L,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal);
            }
            if (receiveInFlight) {
                return leaseReceiveResult.publish(
                    ERROR_CONCURRENT_RECEIVE,
                    null,
                    0L,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal);
            }
            // Takes the lowest-indexed free slot; slots still held by callers are skipped.
            slot = firstFreeLeaseSlotLocked();
            // A pool with all 16 slots leased is reported as ERROR_CONCURRENT_RECEIVE, the same
            // code as a receive already running.
            if (slot == null) {
                return leaseReceiveResult.publish(
                    ERROR_CONCURRENT_RECEIVE,
                    null,
                    0L,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal);
            }
            activeHandle = handle;
            activeEpoch = handleEpoch;
            // The generation is reserved under the lock before the receive starts, so two leases
            // can never share one.
            activeGeneration = nextLeaseGeneration;
            try {
                nextLeaseGeneration = Math.addExact(activeGeneration, 1L);
            } catch (ArithmeticException generationExhausted) {
                close();
                return leaseReceiveResult.publish(
                    ERROR_CLOSED,
                    null,
                    0L,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal);
            }
            // Marks the slot RECEIVING, so neither another lease attempt nor a release can touch
            // it during the native call.
            receiveInFlight = true;
            slot.state = LeaseSlot.RECEIVING;
            slot.generation = activeGeneration;
            slot.batch.beginReceiveLocked();
        }

        Throwable failure = null;
        Throwable callbackFailure = null;
        // Starts as ERROR_RECEIVE so a failure before the native call returns still carries an
        // error code.
        int receivedStatus = ERROR_RECEIVE;
        int observedSupported = ERROR_NATIVE_CONTRACT;
        long observedTotal = -1L;
        boolean stateRemainedCurrent;
        long nativeEntryNanos = kernelDropPhaseTelemetryEnabled ? System.nanoTime() : 0L;
        long javaPreNativeNanos = 0L;
        long nativeExitNanos = 0L;
        if (kernelDropPhaseTelemetryEnabled) {
            observedKernelDropPhaseSnapshot.clear();
        }
        try {
            prepareKernelDropSnapshotCarrier();
            if (kernelDropPhaseTelemetryEnabled) {
                javaPreNativeNanos = System.nanoTime();
            }
            // Writes into the slot's own buffers, so batches already leased from other slots are
            // left untouched.
            receivedStatus = nativeAccess.receiveBatch(
                activeHandle,
                slot.payloadSlab,
                slot.descriptorBuffer,
                kernelDropSnapshotBuffer,
                timeoutMs
            );
            if (kernelDropPhaseTelemetryEnabled) {
                nativeExitNanos = System.nanoTime();
            }
            if (receivedStatus >= 0) {
                observedSupported = observedKernelDropSupported();
                observedTotal = observedKernelDropTotal();
                // Same carrier checks as receiveBatch, written as a rejection test; a failure
                // discards the packet count.
                if ((observedSupported != 0 && observedSupported != 1)
                        || observedTotal < 0L) {
                    receivedStatus = ERROR_NATIVE_CONTRACT;
                } else if (receivedStatus > 0 && kernelDropPhaseTelemetryEnabled) {
                    try {
                        observedKernelDropPhaseSnapshot.publishNativeCarrier(
                            kernelDropSnapshotBuffer,
                            receivedStatus,
                            elapsedNanos(nativeEntryNanos, javaPreNativeNanos),
                            elapsedNanos(javaPreNativeNanos, nativeExitNanos));
                    } catch (IllegalStateException telemetryError) {
                        observedKernelDropPhaseSnapshot.clear();
                        receivedStatus = ERROR_NATIVE_CONTRACT;
                    }
                }
            }
        } catch (RuntimeException | Error e) {
            failure = e;
            receivedStatus = ERROR_RECEIVE;
        }
        // Computed for every outcome and used as the slot batch completion time.
        long postNativeNanos = System.nanoTime();
        if (failure == null && receivedStatus > 0 && kernelDropPhaseTelemetryEnabled) {
            observedKernelDropPhaseSnapshot.publishJavaPostNanos(
                elapsedNanos(nativeExitNanos, postNativeNanos));
        }

        boolean callbackSucceeded = false;
        // First locked phase: settle the status and drop counters, but keep the slot RECEIVING and
        // receiveInFlight set until after the callback.
        synchronized (stateLock) {
            stateRemainedCurrent = state == State.OPEN
                && handle == activeHandle && handleEpoch == activeEpoch;
            if (!stateRemainedCurrent) {
                receivedStatus = ERROR_CLOSED;
            } else if (failure != null) {
                receivedStatus = ERROR_RECEIVE;
            } else if (receivedStatus > leaseBatchSize) {
                receivedStatus = ERROR_NATIVE_CONTRACT;
            }
            if (receivedStatus >= 0
                    && (observedSupported == 0 || observedSupported == 1)
                    && observedTotal >= kernelSocketDropTotal) {
                kernelSocketDropSupported = observedSupported == 1;
                kernelSocketDropTotal = observedTotal;
            }
            // The callback runs only for a positive count that survived every check.
            callbackSucceeded = receivedStatus > 0;
        }
        // Runs without the lock while receiveInFlight is still set, so close waits for it and no
        // other receive can start.
        if (callbackSucceeded && afterPublish != null) {
            try {
                afterPublish.run();
            } catch (RuntimeException e) {
                callbackFailure = e;
            } catch (Error e) {
                callbackFailure = e;
            }
        }

        // Second locked phase: a close may have happened during the callback, so the state is
        // checked again before the slot is published.
        synchronized (stateLock) {
            stateRemainedCurrent = state == State.OPEN
                && handle == activeHandle && handleEpoch == activeEpoch;
            if (!stateRemainedCurrent) {
                receivedStatus = ERROR_CLOSED;
            } else if (callbackFailure != null) {
                receivedStatus = ERROR_NATIVE_CONTRACT;
            }
            // The slot batch receives its final status before the slot changes state, so a new
            // lease holder reads the published count.
            slot.batch.publishLocked(receivedStatus, postNativeNanos);
            if (receivedStatus > 0) {
                // Only a positive count leaves the slot owned by the caller; the result carries
                // the lease, its generation and a copy of the telemetry snapshot.
                slot.state = LeaseSlot.LEASED;
                leaseReceiveResult.publish(
                    receivedStatus,
                    slot.lease,
                    activeGeneration,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal,
                    observedKernelDropPhaseSnapshot);
            } else {
                // Timeouts and errors put the slot straight back in the pool, and the result
                // carries no lease.
                slot.state = LeaseSlot.FREE;
                leaseReceiveResult.publish(
                    receivedStatus,
                    null,
                    0L,
                    kernelSocketDropSupported,
                    kernelSocketDropTotal);
            }
            receiveInFlight = false;
            // Wakes a close waiting on receiveInFlight.
            stateLock.notifyAll();
        }
        // After a close the caller gets the ERROR_CLOSED result, and any caught exception is not
        // rethrown.
        if (!stateRemainedCurrent) {
            return leaseReceiveResult;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        // A native failure is rethrown before a callback failure, although a callback runs only
        // when there was no native failure.
        if (callbackFailure instanceof RuntimeException) {
            throw (RuntimeException) callbackFailure;
        }
        if (callbackFailure instanceof Error) {
            throw (Error) callbackFailure;
        }
        return leaseReceiveResult;
    }

    /**
     * Writes sentinels the native receive must overwrite: supported -1 and total -1 fail the
     * 0-or-1 and non-negative checks if left unchanged.
     */
    private void prepareKernelDropSnapshotCarrier() {
        kernelDropSnapshotBuffer.putInt(
            KERNEL_DROP_SUPPORTED_OFFSET, -1);
        kernelDropSnapshotBuffer.putInt(4, 0);
        kernelDropSnapshotBuffer.putLong(KERNEL_DROP_TOTAL_OFFSET, -1L);
        if (kernelDropPhaseTelemetryEnabled) {
            // With telemetry, version -1 and size 0 make publishNativeCarrier reject a carrier the
            // native side did not fill.
            kernelDropSnapshotBuffer.putInt(
                KERNEL_DROP_PHASE_VERSION_OFFSET, -1);
            kernelDropSnapshotBuffer.putInt(
                KERNEL_DROP_PHASE_SIZE_OFFSET, 0);
        }
    }

    private int observedKernelDropSupported() {
        return kernelDropSnapshotBuffer.getInt(KERNEL_DROP_SUPPORTED_OFFSET);
    }

    private long observedKernelDropTotal() {
        return kernelDropSnapshotBuffer.getLong(KERNEL_DROP_TOTAL_OFFSET);
    }

    /**
     * Caller must hold stateLock; returns null when every slot is RECEIVING or LEASED.
     */
    private LeaseSlot firstFreeLeaseSlotLocked() {
        for (LeaseSlot slot : leaseSlots) {
            if (slot.state == LeaseSlot.FREE) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Returns the slot batch only while that exact generation holds the lease; a lease released at
     * generation 5 and reused at generation 9 makes batch(5) throw.
     */
    private Batch requireLeasedBatch(int slotIndex, long generation) {
        synchronized (stateLock) {
            LeaseSlot slot = leaseSlots[slotIndex];
            if (slot.state != LeaseSlot.LEASED || slot.generation != generation) {
                throw new IllegalStateException("native batch lease is stale or not owned");
            }
            return slot.batch;
        }
    }

    /**
     * Checks the generation the same way, so a second release of the same generation throws
     * instead of freeing a slot that now belongs to a newer lease.
     */
    private void releaseLease(int slotIndex, long generation) {
        synchronized (stateLock) {
            LeaseSlot slot = leaseSlots[slotIndex];
            if (slot.state != LeaseSlot.LEASED || slot.generation != generation) {
                throw new IllegalStateException("native batch lease release is stale or duplicated");
            }
            // Resetting the status to 0 makes later index checks on this batch fail until the slot
            // is received into again.
            slot.batch.publishLocked(STATUS_TIMEOUT, 0L);
            slot.state = LeaseSlot.FREE;
            // Wakes threads waiting on stateLock, such as a close.
            stateLock.notifyAll();
        }
    }

    /**
     * The same Batch object is returned every time; its contents change with each receiveBatch and
     * with close.
     */
    public Batch batch() {
        return batch;
    }

    /** 关闭原生句柄，并等待进行中的接收结束。 */
    @Override
    public void close() {
        long activeHandle;
        boolean interrupted = false;
        synchronized (stateLock) {
            // Waits out a close already in progress; an interrupt is remembered and restored on
            // return rather than aborting the wait.
            while (state == State.CLOSING) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // A second close after completion is a no-op.
            if (state == State.CLOSED) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            activeHandle = handle;
            // CLOSE_FAILED reaches this point too, so a later close retries the native close on
            // the same handle.
            state = State.CLOSING;
            // Bumping the epoch before releasing the lock makes any receive now in its native call
            // finish with ERROR_CLOSED.
            handleEpoch++;
            batch.publishLocked(ERROR_CLOSED, System.nanoTime());
        }

        Throwable closeFailure = null;
        try {
            // The native close runs outside the lock so a receive blocked in the native call can
            // return and reacquire it.
            nativeAccess.close(activeHandle);
        } catch (RuntimeException | Error e) {
            closeFailure = e;
        }

        synchronized (stateLock) {
            if (closeFailure != null) {
                // The handle is kept and the state is not CLOSED, so the next close call tries
                // again; receives meanwhile return ERROR_CLOSED.
                state = State.CLOSE_FAILED;
                batch.publishLocked(ERROR_CLOSED, System.nanoTime());
                stateLock.notifyAll();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                if (closeFailure instanceof RuntimeException) {
                    throw (RuntimeException) closeFailure;
                }
                throw (Error) closeFailure;
            }
            // Waits for an in-flight receive to publish its result, so no receive can still be
            // writing into buffers after close returns.
            while (receiveInFlight) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // The handle is cleared only after the native close succeeded and no receive is
            // running.
            handle = 0L;
            state = State.CLOSED;
            batch.publishLocked(ERROR_CLOSED, System.nanoTime());
            // Frees every slot, including leased ones; their outstanding BatchLease calls then
            // throw because the slot is no longer LEASED.
            for (LeaseSlot slot : leaseSlots) {
                slot.batch.publishLocked(ERROR_CLOSED, System.nanoTime());
                slot.state = LeaseSlot.FREE;
            }
            stateLock.notifyAll();
        }
        // Restores an interrupt that arrived during either wait.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each testing accessor calls requireDebugTestAccess first and so throws before reading any
     * state.
     */
    long nativeHandleForTesting() {
        requireDebugTestAccess();
        synchronized (stateLock) {
            return handle;
        }
    }

    String stateNameForTesting() {
        requireDebugTestAccess();
        synchronized (stateLock) {
            return state.name();
        }
    }

    ByteBuffer payloadSlabForTesting() {
        requireDebugTestAccess();
        return payloadSlab;
    }

    ByteBuffer descriptorBufferForTesting() {
        requireDebugTestAccess();
        return descriptorBuffer;
    }

    long retargetHandleGenerationForTesting(long generation) {
        requireDebugTestAccess();
        synchronized (stateLock) {
            // Retargeting refuses to run during a receive or outside OPEN, and a positive new
            // handle bumps the epoch like a close does.
            if (state != State.OPEN || receiveInFlight) {
                return ERROR_CLOSED;
            }
            long retargetedHandle = nativeDebugRetargetGeneration(handle, generation);
            if (retargetedHandle > 0L) {
                handle = retargetedHandle;
                handleEpoch++;
            }
            return retargetedHandle;
        }
    }

    int waitUntilPollingForTesting(int timeoutMs) {
        requireDebugTestAccess();
        long activeHandle;
        synchronized (stateLock) {
            if (state != State.OPEN) {
                return ERROR_CLOSED;
            }
            activeHandle = handle;
        }
        return nativeDebugWaitUntilPolling(activeHandle, timeoutMs);
    }

    static int timestampPhaseConfiguredForTesting(long nativeHandle) {
        requireDebugTestAccess();
        return nativeDebugTimestampPhaseConfigured(nativeHandle);
    }

    static int nativeSurfaceVersionForTesting() {
        requireDebugTestAccess();
        return nativeSurfaceVersion();
    }

    static int kernelDropCompileSupportForTesting() {
        requireDebugTestAccess();
        return nativeDebugKernelDropCompileSupport();
    }

    static long parseKernelDropControlForTesting(int controlLength) {
        requireDebugTestAccess();
        return nativeDebugParseKernelDropControl(DEBUG_CMSG_SINGLE, controlLength, 0);
    }

    static long parseKernelDropControlScenarioForTesting(
            int cmsgScenario, int controlLength, int level) {
        requireDebugTestAccess();
        return nativeDebugParseKernelDropControl(cmsgScenario, controlLength, level);
    }

    static long extendKernelDropCounterForTesting(
            long observedNativeTotal, int low32, int wrapMode) {
        requireDebugTestAccess();
        return nativeDebugExtendKernelDropCounter(
            observedNativeTotal, low32, wrapMode);
    }

    static long kernelDropPhaseScenarioForTesting(int scenario) {
        requireDebugTestAccess();
        return nativeDebugKernelDropPhaseScenario(scenario);
    }

    /**
     * Static synchronized so concurrent callers of the two carrier-based test receives do not
     * share a carrier mid-call.
     */
    static synchronized int receiveBatchForTesting(
            long nativeHandle, ByteBuffer payload, ByteBuffer descriptors, int timeoutMs) {
        requireDebugTestAccess();
        return nativeReceiveBatch(
            nativeHandle,
            payload,
            descriptors,
            TEST_KERNEL_DROP_SNAPSHOT_BUFFER,
            timeoutMs);
    }

    static synchronized int receiveBatchWithKernelDropCarrierForTesting(
            long nativeHandle,
            ByteBuffer payload,
            ByteBuffer descriptors,
            ByteBuffer kernelDropSnapshot,
            int timeoutMs) {
        requireDebugTestAccess();
        return nativeReceiveBatch(
            nativeHandle,
            payload,
            descriptors,
            kernelDropSnapshot,
            timeoutMs);
    }

    static void closeHandleForTesting(long nativeHandle) {
        requireDebugTestAccess();
        nativeClose(nativeHandle);
    }

    /**
     * Always throws, so every method that calls it first ends here with
     * UnsupportedOperationException.
     */
    private static void requireDebugTestAccess() {
        throw new UnsupportedOperationException(
            "Native UDP test access is disabled in release builds");
    }

    /**
     * Positive statuses are packet counts and map to "batch"; any negative code not listed, such
     * as -9, maps to "unknown_error".
     */
    public static String statusName(int status) {
        return switch (status) {
            case ERROR_NATIVE_CONTRACT -> "native_contract_error";
            case ERROR_RECEIVE -> "receive_error";
            case ERROR_POLL -> "poll_error";
            case ERROR_CONCURRENT_RECEIVE -> "concurrent_receive";
            case ERROR_INVALID_BUFFER -> "invalid_buffer";
            case ERROR_INVALID_HANDLE -> "invalid_handle";
            case ERROR_CLOSED -> "closed";
            case ERROR_INVALID_ARGUMENT -> "invalid_argument";
            case STATUS_TIMEOUT -> "timeout";
            default -> status > 0 ? "batch" : "unknown_error";
        };
    }

    /**
     * Clamps a long native status into int range: a value below Integer.MIN_VALUE becomes
     * Integer.MIN_VALUE and anything in range is kept unchanged.
     */
    private static int toStatus(long value) {
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }

    /**
     * Clamps negative spans to 0, which also covers telemetry timestamps left at 0 because
     * telemetry was off.
     */
    private static long elapsedNanos(long start, long end) {
        long elapsed = end - start;
        return elapsed < 0L ? 0L : elapsed;
    }

    /**
     * Reports the JNI surface revision checked in the static initializer.
     */
    private static native int nativeSurfaceVersion();
    private static native int nativeDebugKernelDropCompileSupport();
    private static native long nativeDebugParseKernelDropControl(
        int cmsgScenario, int controlLength, int level);
    private static native long nativeDebugExtendKernelDropCounter(
        long observedNativeTotal, int low32, int wrapMode);
    private static native long nativeDebugKernelDropPhaseScenario(int scenario);
    private static native long nativeDebugRetargetGeneration(long handle, long generation);
    private static native int nativeDebugWaitUntilPolling(long handle, int timeoutMs);
    private static native int nativeDebugTimestampPhaseConfigured(long handle);

    /**
     * Returns a positive handle on success or a non-positive status.
     */
    private static native long nativeOpen(int port, int receiveBufferBytes);

    private static native void nativeClose(long handle);

    private static native int nativeLocalPort(long handle);

    private static native int nativeEffectiveReceiveBufferBytes(long handle);

    private static native int nativeKernelSocketDropSupported(long handle);

    private static native long nativeKernelSocketDropTotal(long handle);

    /**
     * Returns a packet count, 0 on timeout, or a negative status, and writes payloads, descriptors
     * and the drop carrier into the direct buffers passed in.
     */
    private static native int nativeReceiveBatch(
        long handle,
        ByteBuffer payload,
        ByteBuffer descriptors,
        ByteBuffer kernelDropStatistics,
        int timeoutMs
    );

    /**
     * Read view over one payload slab and descriptor buffer; every accessor checks the packet
     * index against the current count, so nothing is readable while the status is 0 or negative.
     */
    public static final class Batch {
        private final ByteBuffer payloadSlab;
        private final ByteBuffer descriptorBuffer;
        /**
         * Capacity in packets, 64 for the shared batch or leaseBatchSize for a slot; only the
         * testing accessor reads it.
         */
        private final int maximumPacketCount;
        /**
         * Volatile so a thread that reads a new status also sees the completionNanos written just
         * before it in publishLocked.
         */
        private volatile int result = STATUS_TIMEOUT;
        /**
         * Plain field written only in publishLocked; read it after status() to get the value that
         * matches that status.
         */
        private long completionNanos;

        private Batch(
            ByteBuffer payloadSlab,
            ByteBuffer descriptorBuffer,
            int maximumPacketCount) {
            this.payloadSlab = payloadSlab;
            this.descriptorBuffer = descriptorBuffer;
            this.maximumPacketCount = maximumPacketCount;
        }

        /**
         * Caller holds stateLock; it clears the count before the native call overwrites the
         * buffers.
         */
        private void beginReceiveLocked() {
            result = STATUS_TIMEOUT;
        }

        /** 调用方已持有状态锁。 */
        private void publishLocked(int status, long completionNanos) {
            // 先保存接收完成点，再用 volatile 发布批次结果。
            this.completionNanos = completionNanos;
            result = status;
        }

        /** 状态为超时或错误时计为 0 包。 */
        public int count() {
            // Example: status 12 gives 12, while ERROR_CLOSED (-1) and timeout (0) both give 0.
            int value = result;
            return value <= 0 ? 0 : value;
        }

        int maximumPacketCountForTesting() {
            requireDebugTestAccess();
            return maximumPacketCount;
        }

        public int status() {
            return result;
        }

        public long completionNanos() {
            return completionNanos;
        }

        /**
         * A descriptor length outside 0 to 2048 means the native side broke the slot layout, so it
         * throws instead of letting reads spill into the next slot.
         */
        public int length(int packetIndex) {
            int length = descriptorInt(packetIndex, DESCRIPTOR_LENGTH_OFFSET);
            if (length < 0 || length > SLOT_SIZE) {
                throw new IllegalStateException(
                    "native descriptor length is out of range: " + length
                );
            }
            return length;
        }

        /**
         * Returned exactly as the native side wrote it, with no byte-order conversion or range
         * check.
         */
        public int sourceIpv4Raw(int packetIndex) {
            return descriptorInt(packetIndex, DESCRIPTOR_IPV4_OFFSET);
        }

        /**
         * Rejects ports outside 0 to 65535, the same range open accepts.
         */
        public int sourcePort(int packetIndex) {
            int port = descriptorInt(packetIndex, DESCRIPTOR_PORT_OFFSET);
            if (port < 0 || port > 65535) {
                throw new IllegalStateException("native descriptor port is out of range: " + port);
            }
            return port;
        }

        /**
         * Raw flag bits; FLAG_TRUNCATED is the only bit tested here.
         */
        public int flags(int packetIndex) {
            return descriptorInt(packetIndex, DESCRIPTOR_FLAGS_OFFSET);
        }

        public boolean isTruncated(int packetIndex) {
            return (flags(packetIndex) & FLAG_TRUNCATED) != 0;
        }

        /**
         * Offset in the payload slab; packet 2 starts at 4096.
         */
        public int payloadOffset(int packetIndex) {
            checkPacketIndex(packetIndex);
            return packetIndex * SLOT_SIZE;
        }

        public byte payloadByte(int packetIndex, int offset) {
            return (byte) unsignedByteAt(packetIndex, offset);
        }

        public int payloadUnsignedByte(int packetIndex, int offset) {
            return unsignedByteAt(packetIndex, offset);
        }

        /**
         * Bounded by the packet's own length, not the 2048-byte slot, so bytes past the datagram
         * end stay unreadable.
         */
        public int unsignedByteAt(int packetIndex, int offset) {
            int packetLength = length(packetIndex);
            if (offset < 0 || offset >= packetLength) {
                throw new IndexOutOfBoundsException(
                    "payload byte " + offset + " outside packet length " + packetLength
                );
            }
            // Absolute get, which leaves the slab position unchanged.
            int absolute = packetIndex * SLOT_SIZE + offset;
            return payloadSlab.get(absolute) & 0xff;
        }

        /**
         * All ranges are checked by subtraction against lengths already known to be non-negative,
         * so no sum can overflow.
         */
        public void copyPayloadRangeTo(
                int packetIndex,
                int sourceOffset,
                byte[] destination,
                int destinationOffset,
                int copyLength) {
            Objects.requireNonNull(destination, "destination");
            int packetLength = length(packetIndex);
            // A source offset equal to the packet length is allowed, but only with a copy length
            // of 0.
            if (sourceOffset < 0 || sourceOffset > packetLength) {
                throw new IndexOutOfBoundsException(
                    "source offset " + sourceOffset + " outside packet length " + packetLength
                );
            }
            if (copyLength < 0 || copyLength > packetLength - sourceOffset) {
                throw new IndexOutOfBoundsException(
                    "copy length " + copyLength + " exceeds packet range "
                        + (packetLength - sourceOffset)
                );
            }
            // The destination checks mirror the source checks; an offset equal to the array length
            // is allowed for an empty copy.
            if (destinationOffset < 0 || destinationOffset > destination.length) {
                throw new IndexOutOfBoundsException(
                    "destination offset " + destinationOffset
                        + " outside array length " + destination.length
                );
            }
            if (copyLength > destination.length - destinationOffset) {
                throw new IndexOutOfBoundsException(
                    "copy length " + copyLength + " exceeds destination bytes "
                        + (destination.length - destinationOffset)
                );
            }
            ((Buffer) payloadSlab).position(packetIndex * SLOT_SIZE + sourceOffset);
            // The cast to Buffer above sets the slab position where this relative get starts; the
            // get advances it by copyLength, and every copy sets it again first.
            payloadSlab.get(destination, destinationOffset, copyLength);
        }

        /**
         * Copies the whole datagram starting at destinationOffset and returns its length, so a
         * 120-byte packet needs 120 bytes free from that offset.
         */
        public int copyPayloadTo(int packetIndex, byte[] destination, int destinationOffset) {
            int packetLength = length(packetIndex);
            copyPayloadRangeTo(packetIndex, 0, destination, destinationOffset, packetLength);
            return packetLength;
        }

        /**
         * Packet i's field is at i * 16 + fieldOffset, read in native byte order.
         */
        private int descriptorInt(int packetIndex, int fieldOffset) {
            checkPacketIndex(packetIndex);
            return descriptorBuffer.getInt(packetIndex * DESCRIPTOR_SIZE + fieldOffset);
        }

        /**
         * Uses count(), so while the status is 0 or negative every index, including 0, throws.
         */
        private void checkPacketIndex(int packetIndex) {
            int packetCount = count();
            if (packetIndex < 0 || packetIndex >= packetCount) {
                throw new IndexOutOfBoundsException(
                    "packet index " + packetIndex + " outside batch count " + packetCount
                );
            }
        }
    }

    /**
     * Mutable carrier reused by one receiver; each publish replaces every field, so values from an
     * earlier call do not survive.
     */
    public static final class LeaseReceiveResult {
        private int status = STATUS_TIMEOUT;
        private BatchLease lease;
        private long generation;
        private boolean kernelSocketDropSupported;
        private long kernelSocketDropTotal;
        /**
         * Present only with telemetry enabled; publish copies into it or clears it.
         */
        private final KernelDropPhaseSnapshot kernelDropPhaseSnapshot;

        private LeaseReceiveResult(boolean kernelDropPhaseTelemetryEnabled) {
            kernelDropPhaseSnapshot = kernelDropPhaseTelemetryEnabled
                ? new KernelDropPhaseSnapshot()
                : null;
        }

        /**
         * Passing a null snapshot clears the result's telemetry copy, so failures never carry
         * timing from an earlier success.
         */
        private LeaseReceiveResult publish(
                int status,
                BatchLease lease,
                long generation,
                boolean supported,
                long totalDrops) {
            return publish(
                status,
                lease,
                generation,
                supported,
                totalDrops,
                null);
        }

        /**
         * Copies the snapshot values instead of keeping a reference, so the next receive can clear
         * the scratch snapshot without touching this result.
         */
        private LeaseReceiveResult publish(
                int status,
                BatchLease lease,
                long generation,
                boolean supported,
                long totalDrops,
                KernelDropPhaseSnapshot phaseSnapshot) {
            this.status = status;
            this.lease = lease;
            this.generation = generation;
            kernelSocketDropSupported = supported;
            kernelSocketDropTotal = totalDrops;
            if (kernelDropPhaseSnapshot != null) {
                kernelDropPhaseSnapshot.copyFrom(phaseSnapshot);
            }
            return this;
        }
        public int status() { return status; }
        public BatchLease lease() { return lease; }
        public long generation() { return generation; }
        public boolean kernelSocketDropSupported() {
            return kernelSocketDropSupported;
        }
        public long kernelSocketDropTotal() { return kernelSocketDropTotal; }
        KernelDropPhaseSnapshot kernelDropPhaseSnapshot() {
            return kernelDropPhaseSnapshot;
        }
    }

    /**
     * Holds 27 telemetry values indexed by the constants below, together with a flag that is true
     * only after a carrier or test array passed validate.
     */
    static final class KernelDropPhaseSnapshot {
        static final int NATIVE_ENTRY_MONO_NANOS = 0;
        static final int NATIVE_EXIT_MONO_NANOS = 1;
        static final int JAVA_PRE_NATIVE_NANOS = 2;
        static final int JAVA_NATIVE_CALL_NANOS = 3;
        static final int JAVA_POST_NATIVE_NANOS = 4;
        static final int POLL_WALL_NANOS = 5;
        static final int POLL_READY_TO_RECV_NANOS = 6;
        static final int RECVMMSG_WALL_NANOS = 7;
        static final int PARSE_WALL_NANOS = 8;
        static final int THREAD_CPU_NANOS = 9;
        static final int POLL_ATTEMPTS = 10;
        static final int POLL_EINTR = 11;
        static final int SOCKET_REVENTS = 12;
        static final int WAKE_REVENTS = 13;
        static final int RECV_ATTEMPTS = 14;
        static final int RECV_EINTR = 15;
        static final int RETURNED_PACKETS = 16;
        static final int BATCH_FULL = 17;
        static final int POST_FD_READABLE = 18;
        static final int MSG_CTRUNC_PACKETS = 19;
        static final int DROP_OBSERVATION_PACKET_INDEX = 20;
        static final int DROP_OBSERVATION_PACKET_MSG_CTRUNC = 21;
        static final int DROP_OBSERVATION_ADVANCE_COUNT = 22;
        static final int TIMESTAMP_STATUS = 23;
        static final int TIMESTAMP_CMSG_COUNT = 24;
        static final int OBSERVATION_PACKET_TIMESTAMP_AGE_NANOS = 25;
        static final int REALTIME_MONOTONIC_STEP_NANOS = 26;
        static final int VALUE_COUNT = 27;
        /**
         * A realtime-to-monotonic step is counted as a clock step only above 5 ms either way; for
         * example 6_000_000 counts and 5_000_000 does not.
         */
        static final long REALTIME_STEP_THRESHOLD_NANOS = 5_000_000L;
        /**
         * Timestamp status codes 1 through 7 are the only ones validate accepts when an
         * observation exists; 0 is allowed only with no observation.
         */
        static final int TIMESTAMP_NOT_REQUESTED = 0;
        static final int TIMESTAMP_SOCKET_OPTION_UNAVAILABLE = 1;
        static final int TIMESTAMP_CMSG_UNAVAILABLE = 2;
        static final int TIMESTAMP_CMSG_TRUNCATED = 3;
        static final int TIMESTAMP_CLOCK_UNAVAILABLE = 4;
        static final int TIMESTAMP_REALTIME_STEP = 5;
        static final int TIMESTAMP_FUTURE = 6;
        static final int TIMESTAMP_VALID = 7;

        private final long[] values = new long[VALUE_COUNT];
        private boolean enabled;

        /**
         * Disables the snapshot and sets the three "absent" sentinels to -1, the values validate
         * expects when the native side reports no drop observation.
         */
        void clear() {
            enabled = false;
            for (int index = 0; index < values.length; ++index) {
                values[index] = 0L;
            }
            values[DROP_OBSERVATION_PACKET_INDEX] = -1L;
            values[POST_FD_READABLE] = -1L;
            values[OBSERVATION_PACKET_TIMESTAMP_AGE_NANOS] = -1L;
        }

        /**
         * Copies the 160-byte carrier into values and then validates it; any failure throws
         * IllegalStateException and leaves enabled false.
         */
        void publishNativeCarrier(
                ByteBuffer carrier,
                int returnedPackets,
                long javaPreNativeNanos,
                long javaNativeCallNanos) {
            // The header must show version 1, size 160, reserved 0 and a count from 1 to 64 before
            // any field is read.
            if (carrier == null || carrier.capacity() < KERNEL_DROP_PHASE_SNAPSHOT_CAPACITY
                    || returnedPackets <= 0 || returnedPackets > BATCH_SIZE
                    || javaPreNativeNanos < 0L || javaNativeCallNanos < 0L
                    || carrier.getInt(KERNEL_DROP_PHASE_VERSION_OFFSET)
                        != KERNEL_DROP_PHASE_SNAPSHOT_VERSION
                    || carrier.getInt(KERNEL_DROP_PHASE_SIZE_OFFSET)
                        != KERNEL_DROP_PHASE_SNAPSHOT_CAPACITY
                    || carrier.getInt(KERNEL_DROP_PHASE_RESERVED_1_OFFSET) != 0) {
                throw new IllegalStateException("kernel drop phase carrier header is invalid");
            }
            values[NATIVE_ENTRY_MONO_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_NATIVE_ENTRY_NANOS_OFFSET);
            values[NATIVE_EXIT_MONO_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_NATIVE_EXIT_NANOS_OFFSET);
            values[JAVA_PRE_NATIVE_NANOS] = javaPreNativeNanos;
            values[JAVA_NATIVE_CALL_NANOS] = javaNativeCallNanos;
            // The post-native span is not known yet; publishJavaPostNanos fills it after the
            // receive returns.
            values[JAVA_POST_NATIVE_NANOS] = 0L;
            values[POLL_WALL_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_POLL_WALL_NANOS_OFFSET);
            values[POLL_READY_TO_RECV_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_POLL_READY_TO_RECV_NANOS_OFFSET);
            values[RECVMMSG_WALL_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_RECVMMSG_WALL_NANOS_OFFSET);
            values[PARSE_WALL_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_PARSE_WALL_NANOS_OFFSET);
            values[THREAD_CPU_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_THREAD_CPU_NANOS_OFFSET);
            values[POLL_ATTEMPTS] = carrier.getInt(
                KERNEL_DROP_PHASE_POLL_ATTEMPTS_OFFSET);
            values[POLL_EINTR] = carrier.getInt(
                KERNEL_DROP_PHASE_POLL_EINTR_OFFSET);
            values[SOCKET_REVENTS] = carrier.getInt(
                KERNEL_DROP_PHASE_SOCKET_REVENTS_OFFSET);
            values[WAKE_REVENTS] = carrier.getInt(
                KERNEL_DROP_PHASE_WAKE_REVENTS_OFFSET);
            values[RECV_ATTEMPTS] = carrier.getInt(
                KERNEL_DROP_PHASE_RECV_ATTEMPTS_OFFSET);
            values[RECV_EINTR] = carrier.getInt(
                KERNEL_DROP_PHASE_RECV_EINTR_OFFSET);
            values[RETURNED_PACKETS] = carrier.getInt(
                KERNEL_DROP_PHASE_RETURNED_PACKETS_OFFSET);
            values[BATCH_FULL] = carrier.getInt(
                KERNEL_DROP_PHASE_BATCH_FULL_OFFSET);
            values[POST_FD_READABLE] = carrier.getInt(
                KERNEL_DROP_PHASE_POST_FD_READABLE_OFFSET);
            values[MSG_CTRUNC_PACKETS] = carrier.getInt(
                KERNEL_DROP_PHASE_MSG_CTRUNC_PACKETS_OFFSET);
            values[DROP_OBSERVATION_PACKET_INDEX] = carrier.getInt(
                KERNEL_DROP_PHASE_DROP_PACKET_INDEX_OFFSET);
            values[DROP_OBSERVATION_PACKET_MSG_CTRUNC] = carrier.getInt(
                KERNEL_DROP_PHASE_DROP_PACKET_MSG_CTRUNC_OFFSET);
            values[DROP_OBSERVATION_ADVANCE_COUNT] = carrier.getInt(
                KERNEL_DROP_PHASE_DROP_OBSERVATION_ADVANCE_COUNT_OFFSET);
            values[TIMESTAMP_STATUS] = carrier.getInt(
                KERNEL_DROP_PHASE_TIMESTAMP_STATUS_OFFSET);
            values[TIMESTAMP_CMSG_COUNT] = carrier.getInt(
                KERNEL_DROP_PHASE_TIMESTAMP_CMSG_COUNT_OFFSET);
            values[OBSERVATION_PACKET_TIMESTAMP_AGE_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_TIMESTAMP_AGE_NANOS_OFFSET);
            values[REALTIME_MONOTONIC_STEP_NANOS] = carrier.getLong(
                KERNEL_DROP_PHASE_CLOCK_STEP_NANOS_OFFSET);
            // Native data may report a missing observation, so testData is false here.
            validate(returnedPackets, false);
            enabled = true;
        }

        /**
         * Only valid after a successful publishNativeCarrier; both receive paths call it only for
         * a positive count with no failure.
         */
        void publishJavaPostNanos(long javaPostNativeNanos) {
            if (!enabled || javaPostNativeNanos < 0L) {
                throw new IllegalStateException("kernel drop phase Java tail is invalid");
            }
            values[JAVA_POST_NATIVE_NANOS] = javaPostNativeNanos;
        }

        /**
         * A null or disabled source clears this copy instead of copying, so a failed receive never
         * leaves old values enabled.
         */
        void copyFrom(KernelDropPhaseSnapshot source) {
            if (source == null || !source.enabled) {
                clear();
                return;
            }
            System.arraycopy(source.values, 0, values, 0, values.length);
            enabled = true;
        }

        /**
         * The array must hold exactly 27 values, and its own RETURNED_PACKETS value is used as the
         * expected count.
         */
        void publishForTesting(long[] publishedValues) {
            requireDebugTestAccess();
            if (publishedValues == null || publishedValues.length != VALUE_COUNT) {
                throw new IllegalArgumentException("kernel drop phase test values are invalid");
            }
            System.arraycopy(publishedValues, 0, values, 0, values.length);
            validate((int) values[RETURNED_PACKETS], true);
            enabled = true;
        }

        boolean enabled() {
            return enabled;
        }

        /**
         * Throws instead of returning stale values when the snapshot is disabled or the index is
         * outside 0 to 26.
         */
        long valueAt(int index) {
            if (!enabled || index < 0 || index >= values.length) {
                throw new IllegalStateException("kernel drop phase snapshot is unavailable");
            }
            return values[index];
        }

        /**
         * True only for an enabled snapshot whose packet index is set and whose advance count is
         * at least 1.
         */
        boolean hasDropObservation() {
            return enabled
                && values[DROP_OBSERVATION_PACKET_INDEX] >= 0L
                && values[DROP_OBSERVATION_ADVANCE_COUNT] > 0L;
        }

        /**
         * Checks timing, receive counters, ancillary counters and timestamp consistency in that
         * order, throwing IllegalStateException at the first group that fails.
         */
        private void validate(int returnedPackets, boolean testData) {
            long snapshotStart = values[NATIVE_ENTRY_MONO_NANOS];
            long snapshotEnd = values[NATIVE_EXIT_MONO_NANOS];
            long nativeRecordedWall = snapshotEnd - snapshotStart;
            // Example: entry 1_000 and exit 1_600 give a native wall of 600, so the Java-measured
            // call must be at least 600, thread CPU at most 600, and the four phase walls must sum
            // to at most 600.
            if (snapshotStart <= 0L || snapshotEnd < snapshotStart
                    || values[JAVA_PRE_NATIVE_NANOS] < 0L
                    || values[JAVA_NATIVE_CALL_NANOS] < nativeRecordedWall
                    || values[JAVA_POST_NATIVE_NANOS] < 0L
                    || values[POLL_WALL_NANOS] < 0L
                    || values[POLL_READY_TO_RECV_NANOS] < 0L
                    || values[RECVMMSG_WALL_NANOS] < 0L
                    || values[PARSE_WALL_NANOS] < 0L
                    || values[THREAD_CPU_NANOS] < 0L
                    || values[THREAD_CPU_NANOS] > nativeRecordedWall
                    || phaseWallSumExceeds(nativeRecordedWall)) {
                throw new IllegalStateException("kernel drop phase timing is invalid");
            }
            // Each loop must poll and receive at least once, and interrupted attempts must be
            // fewer than total attempts; the socket revents must fit 16 bits and have bit value 1
            // set.
            if (values[POLL_ATTEMPTS] < 1L
                    || values[POLL_EINTR] < 0L
                    || values[POLL_EINTR] >= values[POLL_ATTEMPTS]
                    || values[RECV_ATTEMPTS] < 1L
                    || values[RECV_EINTR] < 0L
                    || values[RECV_EINTR] >= values[RECV_ATTEMPTS]
                    || values[SOCKET_REVENTS] < 0L
                    || values[SOCKET_REVENTS] > 0xffffL
                    || (values[SOCKET_REVENTS] & 1L) == 0L
                    || values[WAKE_REVENTS] < 0L
                    || values[WAKE_REVENTS] > 0xffffL
                    || values[RETURNED_PACKETS] != returnedPackets
                    || values[BATCH_FULL] < 0L
                    || values[BATCH_FULL] > 1L
                    || values[POST_FD_READABLE] < -1L
                    || values[POST_FD_READABLE] > 1L
                    || values[MSG_CTRUNC_PACKETS] < 0L
                    || values[MSG_CTRUNC_PACKETS] > returnedPackets) {
                throw new IllegalStateException("kernel drop phase receive counters are invalid");
            }
            // RETURNED_PACKETS has already been checked to equal the returned count, so it bounds
            // the observation index and advance count.
            long ancillaryPacketCount = values[RETURNED_PACKETS];
            long packetIndex = values[DROP_OBSERVATION_PACKET_INDEX];
            long observationCtrunc = values[DROP_OBSERVATION_PACKET_MSG_CTRUNC];
            long advanceCount = values[DROP_OBSERVATION_ADVANCE_COUNT];
            long timestampStatus = values[TIMESTAMP_STATUS];
            long timestampCmsgCount = values[TIMESTAMP_CMSG_COUNT];
            long timestampAge = values[OBSERVATION_PACKET_TIMESTAMP_AGE_NANOS];
            long clockStep = values[REALTIME_MONOTONIC_STEP_NANOS];
            // The observed packet's truncation flag is 0 or 1 and cannot exceed the count of
            // truncated packets; for example, a flag of 1 with 0 truncated packets fails.
            if (observationCtrunc < 0L
                    || observationCtrunc > 1L
                    || observationCtrunc > values[MSG_CTRUNC_PACKETS]
                    || advanceCount < 0L
                    || advanceCount > ancillaryPacketCount
                    || timestampCmsgCount < 0L) {
                throw new IllegalStateException("kernel drop phase ancillary counters are invalid");
            }
            // A negative index means no drop observation; it must be exactly -1 with every related
            // field at its cleared value.
            if (packetIndex < 0L) {
                // Test arrays must always include an observation, so this branch throws for them.
                if (testData || packetIndex != -1L
                        || observationCtrunc != 0L || advanceCount != 0L
                        || timestampStatus != TIMESTAMP_NOT_REQUESTED
                        || timestampCmsgCount != 0L
                        || timestampAge != -1L || clockStep != 0L) {
                    throw new IllegalStateException("kernel drop phase missing observation is inconsistent");
                }
                return;
            }
            // With an observation present, the index must fall within the returned packets, the
            // age must be set only for TIMESTAMP_VALID, and truncation must agree with
            // TIMESTAMP_CMSG_TRUNCATED both ways.
            if (packetIndex >= ancillaryPacketCount
                    || advanceCount < 1L
                    || timestampStatus < TIMESTAMP_SOCKET_OPTION_UNAVAILABLE
                    || timestampStatus > TIMESTAMP_VALID
                    || (timestampStatus == TIMESTAMP_VALID
                        ? timestampAge < 0L
                        : timestampAge != -1L)
                    || (observationCtrunc == 1L
                        ? timestampStatus != TIMESTAMP_CMSG_TRUNCATED
                        : timestampStatus == TIMESTAMP_CMSG_TRUNCATED)) {
                throw new IllegalStateException("kernel drop phase observation timestamp is invalid");
            }
            // Per-status rules: apart from the option and truncation cases, every status needs at
            // least one timestamp control message, and the clock-step bounds differ by status.
            switch ((int) timestampStatus) {
                case TIMESTAMP_SOCKET_OPTION_UNAVAILABLE -> {
                    if (timestampCmsgCount != 0L
                            || clockStep != 0L) {
                        throw new IllegalStateException("timestamp option status is inconsistent");
                    }
                }
                case TIMESTAMP_CMSG_UNAVAILABLE -> {
                    if (timestampCmsgCount != 0L) {
                        throw new IllegalStateException("timestamp absence is inconsistent");
                    }
                }
                case TIMESTAMP_CMSG_TRUNCATED -> {
                    // 截断状态不约束 cmsg 计数与时钟跳变。
                }
                case TIMESTAMP_CLOCK_UNAVAILABLE -> {
                    // A missing clock still requires a received timestamp but no measured step.
                    if (timestampCmsgCount < 1L || clockStep != 0L) {
                        throw new IllegalStateException("timestamp clock status is inconsistent");
                    }
                }
                // A step status needs a step strictly beyond 5 ms either way, so 5_000_001 is
                // accepted and -5_000_000 is rejected.
                case TIMESTAMP_REALTIME_STEP -> {
                    if (timestampCmsgCount < 1L
                            || absoluteAtMost(clockStep, REALTIME_STEP_THRESHOLD_NANOS)) {
                        throw new IllegalStateException("timestamp step status is inconsistent");
                    }
                }
                // Future and valid timestamps require the step to stay within 5 ms either way, the
                // opposite of the step case.
                case TIMESTAMP_FUTURE, TIMESTAMP_VALID -> {
                    if (timestampCmsgCount < 1L
                            || !absoluteAtMost(clockStep, REALTIME_STEP_THRESHOLD_NANOS)) {
                        throw new IllegalStateException("timestamp age status is inconsistent");
                    }
                }
                default -> throw new IllegalStateException("timestamp status is unsupported");
            }
        }

        /**
         * Overflow while adding the four phase walls counts as exceeding the native wall, so huge
         * native values fail validation instead of wrapping to a small sum.
         */
        private boolean phaseWallSumExceeds(long nativeWall) {
            try {
                long total = values[POLL_WALL_NANOS];
                total = Math.addExact(total, values[POLL_READY_TO_RECV_NANOS]);
                total = Math.addExact(total, values[RECVMMSG_WALL_NANOS]);
                total = Math.addExact(total, values[PARSE_WALL_NANOS]);
                return total > nativeWall;
            } catch (ArithmeticException overflow) {
                return true;
            }
        }

        /**
         * Long.MIN_VALUE is excluded because Math.abs returns it unchanged as a negative number,
         * which would otherwise pass the limit check.
         */
        private static boolean absoluteAtMost(long value, long limit) {
            return value != Long.MIN_VALUE && Math.abs(value) <= limit;
        }
    }

    /**
     * Handle to one slot of its owner; it holds no generation itself, so every call must pass the
     * generation from the LeaseReceiveResult that produced it.
     */
    public static final class BatchLease {
        private final NativeUdpBatchReceiver owner;
        private final int slotIndex;

        private BatchLease(NativeUdpBatchReceiver owner, int slotIndex) {
            this.owner = owner;
            this.slotIndex = slotIndex;
        }

        /**
         * Throws IllegalStateException unless the slot is still LEASED under this generation.
         */
        public Batch batch(long generation) {
            return owner.requireLeasedBatch(slotIndex, generation);
        }

        /**
         * Frees the slot for reuse; calling it again with the same generation throws.
         */
        public void release(long generation) {
            owner.releaseLease(slotIndex, generation);
        }

        int slotIndex() {
            return slotIndex;
        }
    }

    /**
     * Native operations the receiver depends on, letting the JNI methods be replaced behind the
     * same contracts.
     */
    interface NativeAccess {
        long open(int port, int receiveBufferBytes);

        void close(long handle);

        int localPort(long handle);

        int effectiveReceiveBufferBytes(long handle);

        int receiveBatch(
            long handle,
            ByteBuffer payload,
            ByteBuffer descriptors,
            ByteBuffer kernelDropStatistics,
            int timeoutMs);

        /**
         * The defaults return 0, which open accepts as "drop counting unsupported" with a total of
         * 0.
         */
        default int kernelSocketDropSupported(long handle) {
            return STATUS_TIMEOUT;
        }

        default long kernelSocketDropTotal(long handle) {
            return STATUS_TIMEOUT;
        }

        /** 测试钩子，默认不做任何事。 */
        default void beforeInitializeForTesting() {
        }
    }

    /**
     * Checked exception for a library that failed to load or a native link failure during open;
     * the cause holds the underlying error.
     */
    public static final class NativeUnavailableException extends IOException {
        NativeUnavailableException(Throwable e) {
            super("tvgame_udp_batch native library is unavailable", e);
        }
    }

    /**
     * Carries the native status or the Java-side contract code that made open fail.
     */
    public static final class NativeOpenException extends IOException {
        private final int nativeStatus;

        NativeOpenException(int nativeStatus) {
            super("native UDP receiver open failed with status " + nativeStatus);
            this.nativeStatus = nativeStatus;
        }

        public int nativeStatus() {
            return nativeStatus;
        }
    }

    /**
     * Unchecked, so it can be thrown from openWithAccess alongside the declared
     * NativeOpenException when cleanup of a half-opened handle itself failed.
     */
    public static final class NativeCleanupUnconfirmedException
            extends IllegalStateException {
        private final Throwable cleanupFailure;

        NativeCleanupUnconfirmedException(
                Throwable initializationFailure,
                Throwable cleanupFailure) {
            super(
                "native UDP receiver initialization failed without confirmed cleanup",
                initializationFailure);
            this.cleanupFailure = cleanupFailure;
            // Throwable.addSuppressed rejects self-suppression, so the cleanup failure is attached
            // only when it is a different object from the cause.
            if (cleanupFailure != initializationFailure) {
                addSuppressed(cleanupFailure);
            }
        }

        public Throwable cleanupFailure() {
            return cleanupFailure;
        }
    }
}
