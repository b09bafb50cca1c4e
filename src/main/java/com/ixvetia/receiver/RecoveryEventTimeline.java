/*
 * Keeps a fixed-size ring of recent video recovery events, such as entering recovery, PLI requests
 * and acks, IDR arrival and kernel or local packet drops, and turns them into bounded log lines.
 * Each event field lives in its own parallel array indexed by a shared slot. activateReceiver,
 * advanceMediaGeneration and bindSource set the active context, and a record is kept only if its
 * generations match that context. Missing cause, attempt, epoch and SSRC values are filled from
 * the active state. formatFullDiagnostics copies the ring under the lock and then formats it
 * outside the lock into a header line and chunk lines. A capacity of zero turns every method into
 * a no-op.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

final class RecoveryEventTimeline {
    /**
     * Negative sentinels mean "not supplied". Recording treats a negative epoch, SSRC or media
     * generation as "use the active value".
     */
    static final long UNKNOWN_GENERATION = -1L;
    static final long UNKNOWN_SOURCE_EPOCH = -1L;
    static final long UNKNOWN_SSRC = -1L;
    static final long UNKNOWN_RTP_TIMESTAMP = -1L;
    /**
     * Zero, not -1, because stored trace handles are clamped to be non-negative.
     */
    static final long UNKNOWN_TRACE_HANDLE = 0L;
    static final int DEFAULT_CAPACITY = 128;

    /**
     * Hard upper bound on the length of every returned diagnostic line, header included;
     * formatting throws rather than return a longer line.
     */
    static final int MAX_LOGCAT_LINE_CHARS = 3_500;
    /**
     * One header plus at most 16 chunk lines; a full 128-event ring at 12 events per chunk needs
     * only 11 chunks.
     */
    static final int MAX_FULL_DIAGNOSTIC_LINES = 17;

    static final int EVENT_RECOVERY_ENTER = 1;
    static final int EVENT_PLI_ENQUEUED = 2;
    static final int EVENT_PLI_SENT = 3;
    static final int EVENT_PLI_ACK = 4;
    static final int EVENT_PLI_ACK_TIMEOUT = 5;
    static final int EVENT_PLI_EXHAUSTED = 6;
    static final int EVENT_RECOVERY_IDR_RTP = 7;
    static final int EVENT_RECOVERY_IDR_QUEUE_INPUT = 8;
    static final int EVENT_POST_RECOVERY_SURFACE_SUBMIT = 9;
    static final int EVENT_KERNEL_SOCKET_DROP_OBSERVED = 10;

    static final int CAUSE_NONE = 0;
    static final int CAUSE_GENERATION_RESET = 1;
    static final int CAUSE_MALFORMED_ACCESS_UNIT = 2;
    static final int CAUSE_DAMAGED_ACCESS_UNIT = 3;
    static final int CAUSE_STALE_REFERENCE = 4;
    static final int CAUSE_QUEUE_CAPACITY_FULL = 5;
    static final int CAUSE_DECODER_DROP = 6;
    static final int CAUSE_SSRC_SWITCH = 7;
    static final int CAUSE_LOCAL_INGRESS_EVICTION = 8;

    private static final int TARGET_EVENTS_PER_CHUNK = 12;
    private static final int MAX_DIAGNOSTIC_TOKEN_CHARS = 96;
    /**
     * Shared capacity-zero instance: every mutator returns at its capacity check, and formatting
     * yields only a header.
     */
    private static final RecoveryEventTimeline DISABLED =
            new RecoveryEventTimeline(0, createSystemNanoClock());

    interface NanoClock {
        long nanoTime();
    }

    private static NanoClock createSystemNanoClock() {
        return new NanoClock() {
            @Override public long nanoTime() {
                return System.nanoTime();
            }
        };
    }

    private final NanoClock clock;
    private final int capacity;
    /**
     * Slot i of every array below describes the same event; all are written together in
     * recordAtWithTraceAndIngressEviction.
     */
    private final long[] eventSequences;
    private final int[] eventTypes;
    private final long[] eventTimesNanos;
    private final long[] receiverGenerations;
    private final long[] mediaGenerations;
    private final long[] sourceEpochs;
    private final long[] sourceSsrcs;
    private final int[] recoveryCauses;
    private final int[] attemptOrdinals;
    private final long[] rtpTimestamps;
    private final long[] traceHandles;
    private final long[] ingressEvictionFirstSequences;
    private final long[] ingressEvictionLastSequences;
    private final long[] ingressEvictionCounts;
    private final long[] kernelDropSequences;
    /**
     * Next slot to write; once the ring is full it is also the oldest slot.
     */
    private int writeIndex;
    private int count;
    /**
     * Starts at 1 and wraps from Long.MAX_VALUE back to 1, so 0 in latestEventSequence means
     * nothing has been recorded.
     */
    private long nextEventSequence = 1L;
    private long latestEventSequence;
    /**
     * Events lost to wraparound; it saturates at Long.MAX_VALUE instead of overflowing.
     */
    private long overwritten;
    private long activeReceiverGeneration = UNKNOWN_GENERATION;
    private long activeMediaGeneration = UNKNOWN_GENERATION;
    private long activeSourceEpoch = UNKNOWN_SOURCE_EPOCH;
    private long activeSourceSsrc = UNKNOWN_SSRC;
    private int activeRecoveryCause = CAUSE_NONE;
    /**
     * The active cause and attempt carry context from a recovery-enter event to later events that
     * leave them unset.
     */
    private int activeAttemptOrdinal;

    RecoveryEventTimeline() {
        this(DEFAULT_CAPACITY, createSystemNanoClock());
    }

    RecoveryEventTimeline(NanoClock clock) {
        this(DEFAULT_CAPACITY, clock);
    }

    /**
     * Capacity is limited to 0..DEFAULT_CAPACITY, and each array is sized to it up front, so
     * recording never allocates.
     */
    RecoveryEventTimeline(int capacity, NanoClock clock) {
        if (capacity < 0 || capacity > DEFAULT_CAPACITY) {
            throw new IllegalArgumentException("recovery timeline capacity is invalid");
        }
        if (clock == null) {
            throw new NullPointerException("recovery timeline clock is required");
        }
        this.capacity = capacity;
        this.clock = clock;
        eventSequences = new long[capacity];
        eventTypes = new int[capacity];
        eventTimesNanos = new long[capacity];
        receiverGenerations = new long[capacity];
        mediaGenerations = new long[capacity];
        sourceEpochs = new long[capacity];
        sourceSsrcs = new long[capacity];
        recoveryCauses = new int[capacity];
        attemptOrdinals = new int[capacity];
        rtpTimestamps = new long[capacity];
        traceHandles = new long[capacity];
        ingressEvictionFirstSequences = new long[capacity];
        ingressEvictionLastSequences = new long[capacity];
        ingressEvictionCounts = new long[capacity];
        kernelDropSequences = new long[capacity];
    }

    static RecoveryEventTimeline disabled() {
        return DISABLED;
    }

    /**
     * Gives callers the timeline's own clock, so times they pass to recordAt share its time base,
     * which tests can replace through NanoClock.
     */
    long nanoTime() {
        return clock.nanoTime();
    }

    /**
     * Receiver generations must be positive; starting one clears the source binding and any
     * recovery in progress but does not clear stored events.
     */
    synchronized void activateReceiver(long receiverGeneration, long mediaGeneration) {
        if (capacity == 0 || receiverGeneration <= 0L || mediaGeneration < 0L) {
            return;
        }
        activeReceiverGeneration = receiverGeneration;
        activeMediaGeneration = mediaGeneration;
        activeSourceEpoch = UNKNOWN_SOURCE_EPOCH;
        activeSourceSsrc = UNKNOWN_SSRC;
        activeRecoveryCause = CAUSE_NONE;
        activeAttemptOrdinal = 0;
    }

    /**
     * Only moves forward (an equal value is allowed) within the active receiver; events tagged
     * with the old media generation are dropped after this.
     */
    synchronized void advanceMediaGeneration(long receiverGeneration, long mediaGeneration) {
        if (capacity == 0
                || receiverGeneration != activeReceiverGeneration
                || mediaGeneration < 0L
                || mediaGeneration < activeMediaGeneration) {
            return;
        }
        activeMediaGeneration = mediaGeneration;
        activeRecoveryCause = CAUSE_NONE;
        activeAttemptOrdinal = 0;
    }

    /**
     * The SSRC is masked to 32 bits, so the stored value equals what recording compares it
     * against.
     */
    synchronized void bindSource(long receiverGeneration, long sourceEpoch, long ssrc) {
        if (capacity == 0
                || receiverGeneration != activeReceiverGeneration
                || sourceEpoch < 0L
                || ssrc < 0L) {
            return;
        }
        activeSourceEpoch = sourceEpoch;
        activeSourceSsrc = ssrc & 0xffffffffL;
    }

    /**
     * Stamps the event with the clock's current time and no trace handle.
     */
    void record(int eventType,
                long receiverGeneration, long mediaGeneration,
                long sourceEpoch, long ssrc, int recoveryCause,
                int attemptOrdinal, long rtpTimestamp) {
        recordWithTrace(
                eventType,
                receiverGeneration,
                mediaGeneration,
                sourceEpoch,
                ssrc,
                recoveryCause,
                attemptOrdinal,
                rtpTimestamp,
                UNKNOWN_TRACE_HANDLE);
    }

    void recordWithTrace(int eventType,
                         long receiverGeneration,
                         long mediaGeneration,
                         long sourceEpoch,
                         long ssrc,
                         int recoveryCause,
                         int attemptOrdinal,
                         long rtpTimestamp,
                         long traceHandle) {
        recordAtWithTrace(
                clock.nanoTime(),
                eventType,
                receiverGeneration,
                mediaGeneration,
                sourceEpoch,
                ssrc,
                recoveryCause,
                attemptOrdinal,
                rtpTimestamp,
                traceHandle);
    }

    void recordAt(long timestampNanos,
                  int eventType,
                  long receiverGeneration,
                  long mediaGeneration,
                  long sourceEpoch,
                  long ssrc,
                  int recoveryCause,
                  int attemptOrdinal,
                  long rtpTimestamp) {
        recordAtWithTrace(
                timestampNanos,
                eventType,
                receiverGeneration,
                mediaGeneration,
                sourceEpoch,
                ssrc,
                recoveryCause,
                attemptOrdinal,
                rtpTimestamp,
                UNKNOWN_TRACE_HANDLE);
    }

    /**
     * Adds zero eviction and kernel-drop fields; a zero eviction count keeps those fields out of
     * the formatted event.
     */
    synchronized void recordAtWithTrace(long timestampNanos,
                                        int eventType,
                                        long receiverGeneration,
                                        long mediaGeneration,
                                        long sourceEpoch,
                                        long ssrc,
                                        int recoveryCause,
                                        int attemptOrdinal,
                                        long rtpTimestamp,
                                        long traceHandle) {
        recordAtWithTraceAndIngressEviction(
                timestampNanos,
                eventType,
                receiverGeneration,
                mediaGeneration,
                sourceEpoch,
                ssrc,
                recoveryCause,
                attemptOrdinal,
                rtpTimestamp,
                traceHandle,
                0L,
                0L,
                0L,
                0L);
    }

    /**
     * Logged as a recovery-enter event with the local-eviction cause, so it resets the active
     * attempt like any other recovery start. An invalid range, such as count 5 with firstSequence
     * 0, is still recorded but with all three range fields zeroed; first 10, last 14, count 5 is
     * kept as given.
     */
    void recordLocalIngressEviction(long receiverGeneration,
                                    long mediaGeneration,
                                    long ssrc,
                                    long firstSequence,
                                    long lastSequence,
                                    long count) {
        boolean validRange = count > 0L && firstSequence > 0L && lastSequence >= firstSequence;
        recordAtWithTraceAndIngressEviction(
                clock.nanoTime(),
                EVENT_RECOVERY_ENTER,
                receiverGeneration,
                mediaGeneration,
                UNKNOWN_SOURCE_EPOCH,
                ssrc,
                CAUSE_LOCAL_INGRESS_EVICTION,
                0,
                UNKNOWN_RTP_TIMESTAMP,
                UNKNOWN_TRACE_HANDLE,
                validRange ? firstSequence : 0L,
                validRange ? lastSequence : 0L,
                validRange ? count : 0L,
                0L);
    }

    void recordKernelSocketDropObserved(long receiverGeneration,
                                        long mediaGeneration,
                                        long ssrc,
                                        long kernelDropSequence,
                                        long sourceElapsedNanos) {
        // The event's time is sourceElapsedNanos rather than the clock, so a negative value or a
        // non-positive drop sequence drops the event entirely.
        if (kernelDropSequence <= 0L || sourceElapsedNanos < 0L) {
            return;
        }
        recordAtWithTraceAndIngressEviction(
                sourceElapsedNanos,
                EVENT_KERNEL_SOCKET_DROP_OBSERVED,
                receiverGeneration,
                mediaGeneration,
                UNKNOWN_SOURCE_EPOCH,
                ssrc,
                CAUSE_NONE,
                0,
                UNKNOWN_RTP_TIMESTAMP,
                UNKNOWN_TRACE_HANDLE,
                0L,
                0L,
                0L,
                kernelDropSequence);
    }

    private synchronized void recordAtWithTraceAndIngressEviction(
            long timestampNanos,
            int eventType,
            long receiverGeneration,
            long mediaGeneration,
            long sourceEpoch,
            long ssrc,
            int recoveryCause,
            int attemptOrdinal,
            long rtpTimestamp,
            long traceHandle,
            long ingressEvictionFirstSequence,
            long ingressEvictionLastSequence,
            long ingressEvictionCount,
            long kernelDropSequence) {
        // The capacity check has to stay first: with capacity zero the writeIndex modulo further
        // down would divide by zero.
        if (capacity == 0 || !isEventType(eventType) || receiverGeneration <= 0L) {
            return;
        }
        // Events from any receiver generation other than the active one are ignored, including all
        // events before activateReceiver has run.
        if (receiverGeneration != activeReceiverGeneration) return;
        final long effectiveMediaGeneration =
                mediaGeneration >= 0L ? mediaGeneration : activeMediaGeneration;
        // A negative media generation means "use the active one"; an explicit value must equal it
        // exactly, so stale frames from an earlier media generation are dropped.
        if (effectiveMediaGeneration < 0L || effectiveMediaGeneration != activeMediaGeneration) {
            return;
        }
        final long effectiveSourceEpoch =
                sourceEpoch >= 0L ? sourceEpoch : activeSourceEpoch;
        // A mismatch is rejected only when both the event and the active state know the epoch; if
        // either is unknown, the event keeps whatever value is known.
        if (sourceEpoch >= 0L
                && activeSourceEpoch >= 0L
                && sourceEpoch != activeSourceEpoch) {
            return;
        }
        // Masking before comparing means an ssrc with bits above 32 set, such as 0x1_0000_0005, is
        // treated as 5.
        final long effectiveSsrc = ssrc >= 0L
                ? ssrc & 0xffffffffL
                : activeSourceSsrc;
        if (ssrc >= 0L
                && activeSourceSsrc >= 0L
                && effectiveSsrc != activeSourceSsrc) {
            return;
        }
        int normalizedCause;
        final int normalizedAttemptOrdinal;
        // Kernel drop events carry no recovery context and leave the active cause and attempt
        // untouched.
        if (eventType == EVENT_KERNEL_SOCKET_DROP_OBSERVED) {
            normalizedCause = CAUSE_NONE;
            normalizedAttemptOrdinal = 0;
        } else {
            normalizedCause = normalizeCause(recoveryCause);
            // A recovery-enter event replaces the active cause even when its own cause is none.
            // Example: enter with decoder-drop stores decoder-drop with attempt 0; a later
            // pli-send with cause 0 and attempt 2 stores decoder-drop with attempt 2; a pli-ack
            // with attempt 0 then also gets attempt 2.
            if (eventType == EVENT_RECOVERY_ENTER) {
                activeRecoveryCause = normalizedCause;
                activeAttemptOrdinal = 0;
            } else if (normalizedCause == CAUSE_NONE) {
                // Events without their own cause inherit the active recovery's cause.
                normalizedCause = activeRecoveryCause;
            }
            final int attemptCandidate = Math.max(0, attemptOrdinal);
            // A positive attempt becomes the new active attempt even on recovery-enter, after the
            // reset above.
            if (attemptCandidate > 0) {
                activeAttemptOrdinal = attemptCandidate;
                normalizedAttemptOrdinal = attemptCandidate;
            } else if (eventType == EVENT_RECOVERY_ENTER) {
                normalizedAttemptOrdinal = 0;
            } else {
                normalizedAttemptOrdinal = activeAttemptOrdinal;
            }
        }

        int slot = writeIndex;
        long eventSequence = nextEventSequence;
        nextEventSequence =
                eventSequence == Long.MAX_VALUE ? 1L : eventSequence + 1L;
        latestEventSequence = eventSequence;
        eventSequences[slot] = eventSequence;
        eventTypes[slot] = eventType;
        // Times, trace handles and kernel drop sequences are clamped to zero or more; RTP
        // timestamps are kept to 32 bits, or -1 when unknown.
        eventTimesNanos[slot] = Math.max(0L, timestampNanos);
        receiverGenerations[slot] = receiverGeneration;
        mediaGenerations[slot] = effectiveMediaGeneration;
        sourceEpochs[slot] = effectiveSourceEpoch;
        sourceSsrcs[slot] = effectiveSsrc;
        recoveryCauses[slot] = normalizedCause;
        attemptOrdinals[slot] = normalizedAttemptOrdinal;
        rtpTimestamps[slot] =
                rtpTimestamp < 0L ? UNKNOWN_RTP_TIMESTAMP : rtpTimestamp & 0xffffffffL;
        traceHandles[slot] = Math.max(0L, traceHandle);
        ingressEvictionFirstSequences[slot] = ingressEvictionFirstSequence;
        ingressEvictionLastSequences[slot] = ingressEvictionLastSequence;
        ingressEvictionCounts[slot] = ingressEvictionCount;
        kernelDropSequences[slot] = Math.max(0L, kernelDropSequence);
        // When the ring is full this write has replaced the oldest event, which is counted in
        // overwritten instead of growing count.
        writeIndex = (slot + 1) % capacity;
        if (count < capacity) {
            count++;
        } else {
            overwritten = saturatingIncrement(overwritten);
        }
        // The surface-submit event itself is stored with the recovery's cause and attempt; only
        // events after it start clean.
        if (eventType == EVENT_POST_RECOVERY_SURFACE_SUBMIT) {
            activeRecoveryCause = CAUSE_NONE;
            activeAttemptOrdinal = 0;
        }
    }

    /**
     * A cheap summary that copies no events, for lines where the full timeline would be too large;
     * a null builder is ignored.
     */
    synchronized void appendLightweightCounters(StringBuilder out) {
        if (out == null) return;
        out.append(" timelineHeadSeq=").append(latestEventSequence)
                .append(" timelineCount=").append(count)
                .append(" timelineOverwritten=").append(overwritten);
    }

    /**
     * Slot 0 is held for the header, built last because it needs the final chunk count. Each chunk
     * takes up to 12 events joined by '|' and ends early once the next event would push the line
     * past the bound. An empty timeline returns the header alone with chunkCount=0, and the result
     * is trimmed to the lines actually used.
     */
    String[] formatFullDiagnostics(String kind, String requestId) {
        final String safeKind = boundedDiagnosticToken(kind);
        final String safeRequestId = boundedDiagnosticToken(requestId);
        // Events are formatted from this copy after the lock is released, so recording is blocked
        // only for the copy.
        FullSnapshot snapshot = captureFullSnapshot();
        String[] raw = new String[snapshot.count + 1];
        int rawIndex = 1;
        int event = 0;
        int chunkIndex = 0;
        while (event < snapshot.count) {
            StringBuilder chunk = newChunk(safeKind, safeRequestId, chunkIndex);
            int inItem = 0;
            while (event < snapshot.count && inItem < TARGET_EVENTS_PER_CHUNK) {
                String item = formatEvent(snapshot, event);
                // The first event of a chunk is always appended, so an event that alone is too
                // long is caught by the line-length check below.
                if (inItem > 0 && chunk.length() + 1 + item.length() > MAX_LOGCAT_LINE_CHARS) break;
                if (inItem > 0) chunk.append('|');
                chunk.append(item);
                inItem++;
                event++;
            }
            if (inItem == 0) {
                throw new IllegalStateException("recovery timeline event exceeds logcat chunk bound");
            }
            String line = chunk.toString();
            if (line.length() > MAX_LOGCAT_LINE_CHARS) {
                throw new IllegalStateException("recovery timeline chunk exceeds logcat bound");
            }
            // Would this line be past the 17-line total, counting the header? If so, the method
            // throws rather than return a partial timeline.
            if (rawIndex + 1 > MAX_FULL_DIAGNOSTIC_LINES) {
                throw new IllegalStateException("recovery timeline exceeded bounded chunk count");
            }
            raw[rawIndex++] = line;
            chunkIndex++;
        }
        raw[0] = "debug-diagnostics recovery-timeline-header kind=" + safeKind
                + " requestId=" + safeRequestId
                + " chunkCount=" + chunkIndex
                + " timelineHeadSeq=" + snapshot.latestEventSequence
                + " timelineCount=" + snapshot.count
                + " timelineOverwritten=" + snapshot.overwritten
                + " timelineCapacity=" + capacity;
        if (raw[0].length() > MAX_LOGCAT_LINE_CHARS) {
            throw new IllegalStateException("recovery timeline header exceeds logcat bound");
        }
        return Arrays.copyOf(raw, rawIndex);
    }

    private FullSnapshot captureFullSnapshot() {
        // Allocated before taking the lock, so only copying runs while holding it.
        FullSnapshot snapshot = new FullSnapshot(capacity);
        synchronized (this) {
            snapshot.count = count;
            snapshot.latestEventSequence = latestEventSequence;
            snapshot.overwritten = overwritten;
            // Oldest-first order: when the ring is full the oldest event sits at writeIndex,
            // otherwise at slot 0. With capacity 4 after 6 events, writeIndex is 2 and slots 2, 3,
            // 0, 1 give sequences 3, 4, 5, 6.
            int physical = count == capacity ? writeIndex : 0;
            for (int index = 0; index < count; index++) {
                int slot = (physical + index) % capacity;
                snapshot.eventSequences[index] = eventSequences[slot];
                snapshot.eventTypes[index] = eventTypes[slot];
                snapshot.eventTimesNanos[index] = eventTimesNanos[slot];
                snapshot.receiverGenerations[index] = receiverGenerations[slot];
                snapshot.mediaGenerations[index] = mediaGenerations[slot];
                snapshot.sourceEpochs[index] = sourceEpochs[slot];
                snapshot.sourceSsrcs[index] = sourceSsrcs[slot];
                snapshot.recoveryCauses[index] = recoveryCauses[slot];
                snapshot.attemptOrdinals[index] = attemptOrdinals[slot];
                snapshot.rtpTimestamps[index] = rtpTimestamps[slot];
                snapshot.traceHandles[index] = traceHandles[slot];
                snapshot.ingressEvictionFirstSequences[index] =
                        ingressEvictionFirstSequences[slot];
                snapshot.ingressEvictionLastSequences[index] =
                        ingressEvictionLastSequences[slot];
                snapshot.ingressEvictionCounts[index] = ingressEvictionCounts[slot];
                snapshot.kernelDropSequences[index] = kernelDropSequences[slot];
            }
        }
        return snapshot;
    }

    private static StringBuilder newChunk(String kind, String requestId, int chunkIndex) {
        return new StringBuilder(MAX_LOGCAT_LINE_CHARS)
                .append("debug-diagnostics recovery-timeline-chunk kind=").append(kind)
                .append(" requestId=").append(requestId)
                .append(" chunkIndex=").append(chunkIndex)
                .append(" events=");
    }

    private static String formatEvent(FullSnapshot snapshot, int index) {
        // Kernel drop events print cause none and attempt 0 whatever the slot holds.
        boolean kernelDropEvent =
                snapshot.eventTypes[index] == EVENT_KERNEL_SOCKET_DROP_OBSERVED;
        int cause = kernelDropEvent
                ? CAUSE_NONE
                : snapshot.recoveryCauses[index];
        int attempt = kernelDropEvent
                ? 0
                : snapshot.attemptOrdinals[index];
        String item = "seq=" + snapshot.eventSequences[index]
                + ",type=" + eventTypeName(snapshot.eventTypes[index])
                + ",timeNs=" + snapshot.eventTimesNanos[index]
                + ",receiverGen=" + snapshot.receiverGenerations[index]
                + ",mediaGen=" + snapshot.mediaGenerations[index]
                + ",sourceEpoch=" + snapshot.sourceEpochs[index]
                + ",ssrc=" + snapshot.sourceSsrcs[index]
                + ",cause=" + recoveryCauseName(cause)
                + ",attemptOrdinal=" + attempt
                + ",rtpTimestamp=" + snapshot.rtpTimestamps[index]
                + ",traceHandle=" + snapshot.traceHandles[index];
        // Eviction fields print only when a count was stored, so an eviction recorded with an
        // invalid range prints like a plain recovery-enter.
        if (snapshot.ingressEvictionCounts[index] > 0L) {
            item += ",ingressEvictFirstSeq=" + snapshot.ingressEvictionFirstSequences[index]
                    + ",ingressEvictLastSeq=" + snapshot.ingressEvictionLastSequences[index]
                    + ",ingressEvictCount=" + snapshot.ingressEvictionCounts[index];
        }
        if (snapshot.kernelDropSequences[index] > 0L) {
            item += ",kernelDropSeq=" + snapshot.kernelDropSequences[index];
        }
        return item;
    }

    /**
     * A null token becomes empty and longer tokens are cut to 96 chars, which keeps the fixed line
     * prefixes bounded.
     */
    private static String boundedDiagnosticToken(String raw) {
        if (raw == null) return "";
        if (raw.length() <= MAX_DIAGNOSTIC_TOKEN_CHARS) return raw;
        return raw.substring(0, MAX_DIAGNOSTIC_TOKEN_CHARS);
    }

    synchronized int count() {
        return count;
    }

    synchronized long latestEventSequence() {
        return latestEventSequence;
    }

    synchronized long overwrittenCount() {
        return overwritten;
    }

    private static String eventTypeName(int eventType) {
        switch (eventType) {
            case EVENT_RECOVERY_ENTER: return "recovery-enter";
            case EVENT_PLI_ENQUEUED: return "pli-enqueue";
            case EVENT_PLI_SENT: return "pli-send";
            case EVENT_PLI_ACK: return "pli-ack";
            case EVENT_PLI_ACK_TIMEOUT: return "pli-timeout";
            case EVENT_PLI_EXHAUSTED: return "pli-exhaustion";
            case EVENT_RECOVERY_IDR_RTP: return "recovery-idr-rtp";
            case EVENT_RECOVERY_IDR_QUEUE_INPUT: return "recovery-idr-queue-input";
            case EVENT_POST_RECOVERY_SURFACE_SUBMIT: return "post-recovery-surface-submit";
            case EVENT_KERNEL_SOCKET_DROP_OBSERVED: return "kernel-socket-drop-observed";
            default: return "unknown";
        }
    }

    private static String recoveryCauseName(int cause) {
        switch (cause) {
            case CAUSE_GENERATION_RESET: return "generation-reset";
            case CAUSE_MALFORMED_ACCESS_UNIT: return "malformed-au";
            case CAUSE_DAMAGED_ACCESS_UNIT: return "damaged-au";
            case CAUSE_STALE_REFERENCE: return "stale-reference";
            case CAUSE_QUEUE_CAPACITY_FULL: return "queue-capacity-full";
            case CAUSE_DECODER_DROP: return "decoder-drop";
            case CAUSE_SSRC_SWITCH: return "ssrc-switch";
            case CAUSE_LOCAL_INGRESS_EVICTION: return "local-ingress-eviction";
            default: return "none";
        }
    }

    /**
     * Valid types are the contiguous range 1 through 10, so a new event constant must extend this
     * range and eventTypeName.
     */
    private static boolean isEventType(int eventType) {
        return eventType >= EVENT_RECOVERY_ENTER
                && eventType <= EVENT_KERNEL_SOCKET_DROP_OBSERVED;
    }

    /**
     * Any value outside 1..8 becomes none, so a later event of that kind inherits the active
     * cause.
     */
    private static int normalizeCause(int cause) {
        return cause >= CAUSE_GENERATION_RESET && cause <= CAUSE_LOCAL_INGRESS_EVICTION
                ? cause : CAUSE_NONE;
    }

    private static long saturatingIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    /**
     * Holds an oldest-first copy of the ring: index 0 is the oldest event, and only the first
     * count entries are filled.
     */
    private static final class FullSnapshot {
        final long[] eventSequences;
        final int[] eventTypes;
        final long[] eventTimesNanos;
        final long[] receiverGenerations;
        final long[] mediaGenerations;
        final long[] sourceEpochs;
        final long[] sourceSsrcs;
        final int[] recoveryCauses;
        final int[] attemptOrdinals;
        final long[] rtpTimestamps;
        final long[] traceHandles;
        final long[] ingressEvictionFirstSequences;
        final long[] ingressEvictionLastSequences;
        final long[] ingressEvictionCounts;
        final long[] kernelDropSequences;
        int count;
        long latestEventSequence;
        long overwritten;

        FullSnapshot(int capacity) {
            eventSequences = new long[capacity];
            eventTypes = new int[capacity];
            eventTimesNanos = new long[capacity];
            receiverGenerations = new long[capacity];
            mediaGenerations = new long[capacity];
            sourceEpochs = new long[capacity];
            sourceSsrcs = new long[capacity];
            recoveryCauses = new int[capacity];
            attemptOrdinals = new int[capacity];
            rtpTimestamps = new long[capacity];
            traceHandles = new long[capacity];
            ingressEvictionFirstSequences = new long[capacity];
            ingressEvictionLastSequences = new long[capacity];
            ingressEvictionCounts = new long[capacity];
            kernelDropSequences = new long[capacity];
        }
    }
}
