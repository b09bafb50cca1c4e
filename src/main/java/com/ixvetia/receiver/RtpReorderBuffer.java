/*
 * Restores sequence order for RTP packets from one bound source: packets ahead of the next
 * expected 16-bit sequence number are held, then released when the missing ones arrive, when a gap
 * deadline passes, or when the held window fills. Each offer or expire call fills an Output owned
 * by this buffer under its lock, then publishes it, or aborts it on failure; the Result overloads
 * copy the published Output into an immutable Result and finish it. A gap opens an access-unit
 * budget keyed by RTP timestamp, and its deadline drives forced advances and receive timeouts.
 * Switching SSRC retires the old source and resets all sequence state.
 */
package com.ixvetia.receiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every non-private method except newOutput is synchronized on the buffer, so the private helpers
 * below assume the lock is held and change the fields freely.
 */
final class RtpReorderBuffer {
    /**
     * RTP sequence numbers are 16 bits wide; a forward distance below HALF_SEQUENCE_SPACE (32768)
     * counts as ahead of the expected number and anything larger counts as behind it.
     */
    private static final int SEQUENCE_MODULUS = 0x10000;
    private static final int HALF_SEQUENCE_SPACE = SEQUENCE_MODULUS / 2;
    /**
     * Up to 128 emitted sequence numbers are remembered, so a packet that is behind can be classed
     * as a duplicate rather than as late.
     */
    private static final int DELIVERED_HISTORY_SIZE = 128;
    /**
     * The retired set only grows, so after 64 replacements canAcceptSessionLocked refuses every
     * further new SSRC.
     */
    private static final int MAX_RETIRED_SSRC = 64;
    /**
     * Upper bound on NACK sequences reported per call; it also sizes Output.nackSequences.
     */
    private static final int MAX_NACK_SEQUENCES = 16;
    /**
     * Gap deadline used while recovery mode is on: 16 ms after the gap starts, in place of
     * maxDelayNanos.
     */
    private static final long RECOVERY_DELAY_NANOS = 16_000_000L;

    private final int maxPackets;
    private final long maxDelayNanos;
    /**
     * Held packets keyed by masked sequence number; every value owns its payload, which
     * HeldPacket's constructor enforces.
     */
    private final Map<Integer, HeldPacket> pending = new HashMap<>();
    /**
     * Ring of recently delivered sequences in insertion order; once the ring is full,
     * deliveredHistoryHead points at the oldest entry.
     */
    private final short[] deliveredHistory = new short[DELIVERED_HISTORY_SIZE];
    /**
     * One bit for each of the 65536 sequence numbers (1024 longs), mirroring exactly the entries
     * in deliveredHistory so lookups need no scan.
     */
    private final long[] deliveredMembershipBits = new long[SEQUENCE_MODULUS / Long.SIZE];
    private final Set<Long> retiredSsrc = new HashSet<>();
    /**
     * Sequences already reported as NACK candidates in the current gap; cleared whenever a gap
     * starts or ends.
     */
    private final Set<Integer> nackSuggested = new HashSet<>();
    /**
     * Subset of suggested sequences the caller marked as requested; if one arrives before the
     * deadline, it counts as a NACK window recovery.
     */
    private final Set<Integer> nackRequested = new HashSet<>();

    private boolean closed;
    private boolean sessionBound;
    private boolean recoveryEnabled;
    private long activeSsrc;
    /**
     * -1 means nothing has been emitted since the last reset, so the next packet is emitted as-is
     * whatever its number.
     */
    private int expectedSequence = -1;
    private int deliveredHistoryHead;
    private int deliveredHistoryCount;
    private long lastEmittedRtpTimestamp;
    /**
     * Budget times stay at Long.MAX_VALUE while no budget is active, so deadlineAtNanos never
     * expires and elapsedNanos reports zero.
     */
    private long accessUnitBudgetStartedAtNanos = Long.MAX_VALUE;
    /**
     * Deadline derived from maxDelayNanos, kept so that leaving recovery mode can fall back to it.
     */
    private long accessUnitBudgetLegacyDeadlineNanos = Long.MAX_VALUE;
    private long accessUnitBudgetDeadlineNanos = Long.MAX_VALUE;
    /**
     * RTP timestamp of the packet that opened the current gap, reported in gap advances and
     * active-gap captures.
     */
    private long gapRtpTimestamp;
    private long accessUnitBudgetRtpTimestamp;
    private boolean gapActive;
    private boolean accessUnitBudgetActive;
    /**
     * Prebuilt Result carrying only the budget fields, rebuilt whenever those fields change, so
     * expire can return it without allocating.
     */
    private Result retainedBudgetOnlyResult = Result.empty();

    RtpReorderBuffer(int maxPackets, long maxDeliveryLatencyNanos) {
        // maxPackets must stay below HALF_SEQUENCE_SPACE so every held packet lies in the forward
        // half of the sequence space, where forwardDistance reads it as ahead.
        if (maxPackets <= 0 || maxPackets >= HALF_SEQUENCE_SPACE) {
            throw new IllegalArgumentException("RTP reorder packet limit is invalid");
        }
        if (maxDeliveryLatencyNanos <= 0L) {
            throw new IllegalArgumentException("RTP reorder deadline is invalid");
        }
        this.maxPackets = maxPackets;
        this.maxDelayNanos = maxDeliveryLatencyNanos;
    }

    /**
     * Not synchronized because it reads only final fields; requireOutput rejects any Output whose
     * capacity differs from maxPackets + 2, and addEmission and recordGapAdvance throw rather than
     * overflow that capacity.
     */
    Output newOutput() {
        return new Output(this, maxPackets + 2);
    }

    /**
     * True only when a source is already bound and this SSRC would replace it; an unbound or
     * closed buffer returns false.
     */
    synchronized boolean requiresSessionAuthorization(long ssrc) {
        return !closed
                && sessionBound
                && activeSsrc != unsignedSsrc(ssrc);
    }

    synchronized boolean canAcceptSession(long ssrc, boolean sessionCanReset) {
        return canAcceptSessionLocked(unsignedSsrc(ssrc), sessionCanReset);
    }

    /**
     * Convenience form with recovery off and no NACK suggestions; the receive time also serves as
     * the current time.
     */
    synchronized Result offer(RtpPacket packet, long receivedAtNanos, boolean sessionCanReset) {
        return offer(packet, receivedAtNanos, sessionCanReset, false, 0);
    }

    synchronized Result offer(
            RtpPacket packet,
            long receivedAtNanos,
            boolean sessionCanReset,
            boolean recoveryEnabled,
            int maxNackSequences) {
        return offer(packet, receivedAtNanos, receivedAtNanos, sessionCanReset, recoveryEnabled, maxNackSequences);
    }

    /**
     * Uses a fresh Output for each call; the finally block finishes it after the copy, which
     * releases its packet references even when toResult throws.
     */
    synchronized Result offer(
            RtpPacket packet,
            long receivedAtNanos,
            long nowNanos,
            boolean sessionCanReset,
            boolean recoveryEnabled,
            int maxNackSequences) {
        Output output = newOutput();
        try {
            offer(
                    packet,
                    receivedAtNanos,
                    nowNanos,
                    sessionCanReset,
                    recoveryEnabled,
                    maxNackSequences,
                    output);
            return output.toResult();
        } finally {
            output.finish();
        }
    }

    synchronized void offer(
            RtpPacket packet,
            long receivedAtNanos,
            boolean sessionCanReset,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        offer(
                packet,
                receivedAtNanos,
                receivedAtNanos,
                sessionCanReset,
                recoveryEnabled,
                maxNackSequences,
                output);
    }

    synchronized void offer(
            RtpPacket packet,
            long receivedAtNanos,
            long nowNanos,
            boolean sessionCanReset,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        // Validation and the IDLE-to-WRITING transition come first, so a misused Output throws
        // before any buffer state changes.
        requireOutput(output);
        output.acquireForWrite(this);
        try {
            // A closed buffer or a null packet still publishes an empty Output, so the caller's
            // toResult and finish sequence works unchanged.
            if (closed || packet == null) {
                output.publish(this);
                return;
            }
            // Recovery mode is applied before deadlines are checked, so leaving recovery can pull
            // the current deadline earlier within this same call.
            applyRecoveryMode(recoveryEnabled);
            long packetSsrc = unsignedSsrc(packet.ssrc);
            if (!canAcceptSessionLocked(packetSsrc, sessionCanReset)) {
                // The packet is counted as rejected and nothing else changes; session and sequence
                // state are left untouched.
                output.rejectedSessionPackets = 1;
                output.publish(this);
                return;
            }
            boolean firstSession = !sessionBound;
            // Replacement is decided only after canAcceptSessionLocked has allowed a new SSRC, so
            // reaching this point with a different SSRC means the caller permitted a reset.
            boolean replacedSession = sessionBound && packetSsrc != activeSsrc;
            if (firstSession) {
                bindSession(packetSsrc);
            } else if (replacedSession) {
                // The old SSRC is retired before the reset, so canAcceptSessionLocked refuses it
                // from now on.
                retiredSsrc.add(activeSsrc);
                resetSequenceState();
                activeSsrc = packetSsrc;
            }
            output.sessionReset = replacedSession;
            output.sourceCommitted = firstSession || replacedSession;
            output.sourceSsrc = output.sourceCommitted ? packetSsrc : 0L;

            // Expired gaps are released before the new packet is judged, so its sequence is
            // compared with the expected number left after those forced advances.
            releaseExpired(receivedAtNanos, nowNanos, output);
            acceptCurrentSessionPacket(packet, receivedAtNanos, nowNanos, output);
            // Window pressure runs after acceptance, because the new packet may be the one that
            // fills the window or widens the distance.
            releaseWindowPressure(receivedAtNanos, nowNanos, output);
            // The NACK list, active gap and retained budget are captured last, so they reflect the
            // state left after every emission in this call.
            collectNackSuggestions(output, maxNackSequences);
            captureActiveGap(output, nowNanos);
            captureRetainedAccessUnitBudget(output);
            output.publish(this);
        } catch (RuntimeException | Error throwable) {
            output.abort(this);
            throw throwable;
        }
    }

    synchronized Result offerAdmittedFecPair(
            RtpPacket firstPacket,
            RtpPacket recoveredPacket,
            long receivedAtNanos,
            boolean recoveryEnabled,
            int maxNackSequences) {
        return offerAdmittedFecPair(
                firstPacket,
                recoveredPacket,
                receivedAtNanos,
                receivedAtNanos,
                recoveryEnabled,
                maxNackSequences);
    }

    synchronized Result offerAdmittedFecPair(
            RtpPacket firstPacket,
            RtpPacket recoveredPacket,
            long receivedAtNanos,
            long nowNanos,
            boolean recoveryEnabled,
            int maxNackSequences) {
        Output output = newOutput();
        try {
            offerAdmittedFecPair(
                    firstPacket,
                    recoveredPacket,
                    receivedAtNanos,
                    nowNanos,
                    recoveryEnabled,
                    maxNackSequences,
                    output);
            return output.toResult();
        } finally {
            output.finish();
        }
    }

    synchronized void offerAdmittedFecPair(
            RtpPacket firstPacket,
            RtpPacket recoveredPacket,
            long receivedAtNanos,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        offerAdmittedFecPair(
                firstPacket,
                recoveredPacket,
                receivedAtNanos,
                receivedAtNanos,
                recoveryEnabled,
                maxNackSequences,
                output);
    }

    /**
     * Accepts a packet together with one recovered by FEC; unlike offer it never binds or replaces
     * a session, so both packets must carry the already active SSRC.
     */
    synchronized void offerAdmittedFecPair(
            RtpPacket firstPacket,
            RtpPacket recoveredPacket,
            long receivedAtNanos,
            long nowNanos,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        requireOutput(output);
        output.acquireForWrite(this);
        try {
            if (closed || firstPacket == null || recoveredPacket == null) {
                output.publish(this);
                return;
            }

            applyRecoveryMode(recoveryEnabled);

            long firstSsrc = unsignedSsrc(firstPacket.ssrc);
            long recoveredSsrc = unsignedSsrc(recoveredPacket.ssrc);
            // Any mismatch, or an unbound buffer, rejects both packets and counts two rejected
            // session packets.
            if (!sessionBound || firstSsrc != recoveredSsrc || firstSsrc != activeSsrc) {
                output.rejectedSessionPackets = 2;
                output.publish(this);
                return;
            }

            releaseExpired(receivedAtNanos, nowNanos, output);
            // The first packet goes in before the recovered one; with expected 10, a first packet
            // 11 is held, then a recovered 10 is emitted and drainContiguous releases 11 right
            // after it.
            acceptCurrentSessionPacket(firstPacket, receivedAtNanos, nowNanos, output);
            acceptCurrentSessionPacket(recoveredPacket, receivedAtNanos, nowNanos, output);
            releaseWindowPressure(receivedAtNanos, nowNanos, output);
            collectNackSuggestions(output, maxNackSequences);
            captureActiveGap(output, nowNanos);
            captureRetainedAccessUnitBudget(output);
            output.publish(this);
        } catch (RuntimeException | Error throwable) {
            output.abort(this);
            throw throwable;
        }
    }

    private void requireOutput(Output output) {
        // Checks ownership and capacity, which together tie the Output to this buffer's
        // maxPackets.
        if (output == null || output.owner != this || output.capacity != maxPackets + 2) {
            throw new IllegalArgumentException("RTP reorder output does not belong to this window");
        }
    }

    /**
     * Example: bound to SSRC 5 with retired {7}, a packet from 7 is refused even when
     * sessionCanReset is true, while one from 9 is accepted if fewer than 64 SSRCs are retired.
     */
    private boolean canAcceptSessionLocked(long ssrc, boolean sessionCanReset) {
        if (closed) {
            return false;
        }
        if (!sessionBound || ssrc == activeSsrc) {
            return true;
        }
        return sessionCanReset
                && !retiredSsrc.contains(ssrc)
                && retiredSsrc.size() < MAX_RETIRED_SSRC;
    }

    /**
     * Convenience form with recovery off and no NACK suggestions.
     */
    synchronized Result expire(long nowNanos) {
        return expire(nowNanos, false, 0);
    }

    /**
     * When the published Output holds nothing but the retained budget, the cached result is
     * returned; it matches what toResult would build, because refreshRetainedBudgetOnlyResult
     * rebuilds it whenever the budget timestamp, start or deadline changes.
     */
    synchronized Result expire(long nowNanos, boolean recoveryEnabled, int maxNackSequences) {
        Output output = newOutput();
        try {
            expire(nowNanos, recoveryEnabled, maxNackSequences, output);
            if (output.emissionCount == 0
                    && output.duplicatePackets == 0
                    && output.latePackets == 0
                    && output.rejectedSessionPackets == 0
                    && !output.sessionReset
                    && !output.sourceCommitted
                    && output.nackSequenceCount == 0
                    && output.nackWindowRecoveries == 0
                    && output.gapAdvanceCount == 0
                    && !output.activeGap
                    && output.retainedAuBudget) {
                return retainedBudgetOnlyResult;
            }
            return output.toResult();
        } finally {
            output.finish();
        }
    }

    /**
     * Uses the current time as the receive time, so deadlines are compared against nowNanos.
     */
    synchronized void expire(
            long nowNanos,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        expire(nowNanos, nowNanos, recoveryEnabled, maxNackSequences, output);
    }

    /**
     * With nothing held there is nothing to release or NACK, but the retained budget is still
     * captured so callers keep seeing it between gaps.
     */
    synchronized void expire(
            long receivedAtNanos,
            long nowNanos,
            boolean recoveryEnabled,
            int maxNackSequences,
            Output output) {
        requireOutput(output);
        output.acquireForWrite(this);
        try {
            if (!closed) {
                applyRecoveryMode(recoveryEnabled);
                if (!pending.isEmpty()) {
                    releaseExpired(receivedAtNanos, nowNanos, output);
                    collectNackSuggestions(output, maxNackSequences);
                    captureActiveGap(output, nowNanos);
                }
                captureRetainedAccessUnitBudget(output);
            }
            output.publish(this);
        } catch (RuntimeException | Error throwable) {
            output.abort(this);
            throw throwable;
        }
    }

    /**
     * Records only sequences suggested in the current gap; calls for another SSRC, or made after
     * the gap has closed, are ignored because nackSuggested no longer holds them.
     */
    synchronized void markNackRequested(long ssrc, List<Integer> sequenceNumbers) {
        if (closed
                || !gapActive
                || !sessionBound
                || activeSsrc != unsignedSsrc(ssrc)
                || sequenceNumbers == null) {
            return;
        }
        for (Integer sequenceNumber : sequenceNumbers) {
            if (sequenceNumber == null || !nackSuggested.contains(sequenceNumber)) {
                continue;
            }
            nackRequested.add(sequenceNumber);
        }
    }

    synchronized void markNackRequested(long ssrc, int[] sequenceNumbers, int count) {
        if (closed
                || !gapActive
                || !sessionBound
                || activeSsrc != unsignedSsrc(ssrc)
                || sequenceNumbers == null) {
            return;
        }
        // count is clamped between zero and the array length, so a negative count records nothing;
        // each entry is masked to 16 bits, so 65537 matches 1.
        int max = Math.max(0, Math.min(count, sequenceNumbers.length));
        for (int index = 0; index < max; index++) {
            int sequence = sequenceNumbers[index] & 0xFFFF;
            if (!nackSuggested.contains(sequence)) {
                continue;
            }
            nackRequested.add(sequence);
        }
    }

    /**
     * Ignored unless a gap is active for this SSRC; the suggested and requested sets belong to
     * that gap.
     */
    synchronized void rearmNackSuggestions(long ssrc, List<Integer> sequenceNumbers) {
        if (closed
                || !gapActive
                || !sessionBound
                || activeSsrc != unsignedSsrc(ssrc)
                || sequenceNumbers == null) {
            return;
        }
        for (Integer sequenceNumber : sequenceNumbers) {
            if (sequenceNumber == null) {
                continue;
            }
            // Forget the sequence so a later collection may suggest it again.
            nackSuggested.remove(sequenceNumber);
            nackRequested.remove(sequenceNumber);
        }
    }

    /**
     * Unlike markNackRequested, rearming needs no prior suggestion; each entry, masked to 16 bits,
     * is removed from both sets whatever state it was in.
     */
    synchronized void rearmNackSuggestions(long ssrc, int[] sequenceNumbers, int count) {
        if (closed
                || !gapActive
                || !sessionBound
                || activeSsrc != unsignedSsrc(ssrc)
                || sequenceNumbers == null) {
            return;
        }
        int max = Math.max(0, Math.min(count, sequenceNumbers.length));
        for (int index = 0; index < max; index++) {
            int sequence = sequenceNumbers[index] & 0xFFFF;
            nackSuggested.remove(sequence);
            nackRequested.remove(sequence);
        }
    }

    /**
     * Rounds the time left before the gap deadline up to whole milliseconds and clamps it between
     * 1 and the default; for example 2,500,000 ns left gives 3 ms, and a passed deadline gives 1.
     */
    synchronized int receiveTimeoutMillis(long nowNanos, int defaultTimeoutMillis) {
        int maximum = Math.max(1, defaultTimeoutMillis);
        // Without held packets nothing can expire, so the default wait applies; a non-positive
        // default becomes 1.
        if (closed || pending.isEmpty()) {
            return maximum;
        }
        long remaining = deadlineAtNanos() - nowNanos;
        if (remaining <= 0L) {
            return 1;
        }
        long millis = remaining / 1_000_000L;
        if ((remaining % 1_000_000L) != 0L) {
            millis++;
        }
        return (int) Math.max(1L, Math.min(maximum, millis));
    }

    synchronized int bufferedPacketCount() {
        return pending.size();
    }

    /**
     * Keeps the session binding and the retired SSRC set; only sequence, history, gap and budget
     * state are dropped.
     */
    synchronized void discardForTransportDiscontinuity() {
        if (closed) {
            return;
        }
        // Drop all sequence-dependent state; the next accepted packet starts afresh.
        resetSequenceState();
    }

    /**
     * The closed flag is only ever set, so afterwards every offer and expire publishes an empty
     * Output and the NACK methods return at once.
     */
    synchronized void close() {
        closed = true;
        resetSequenceState();
    }

    /**
     * Binding resets sequence state, so the first packet of the session is emitted whatever its
     * number.
     */
    private void bindSession(long ssrc) {
        sessionBound = true;
        activeSsrc = ssrc;
        resetSequenceState();
    }

    /**
     * Classifies the packet by its forward distance from expectedSequence. With expected 100:
     * packet 100 is emitted and any held successors drained; 103 is held and opens a gap if none
     * is active; 99 counts as a duplicate if it is still in the delivered history, and as late
     * otherwise.
     */
    private void acceptCurrentSessionPacket(
            RtpPacket packet,
            long receivedAtNanos,
            long nowNanos,
            Output output) {
        int sequence = packet.sequenceNumber & 0xFFFF;
        if (expectedSequence < 0) {
            emit(packet, receivedAtNanos, 0, false, output);
            retireAccessUnitBudgetAfterCleanProgress();
            return;
        }

        int forwardDistance = forwardDistance(expectedSequence, sequence);
        if (forwardDistance == 0) {
            // Runs before emit, while the gap is still active, so a NACKed packet arriving in
            // order counts as a recovery.
            recordNackWindowRecovery(sequence, receivedAtNanos, output);
            emit(packet, receivedAtNanos, 0, false, output);
            drainContiguous(output);
            return;
        }
        if (forwardDistance < HALF_SEQUENCE_SPACE) {
            // A second copy of an already held sequence is dropped and counted as a duplicate; the
            // first copy stays held.
            if (pending.containsKey(sequence)) {
                output.duplicatePackets++;
                return;
            }
            // Held packets must own their payload.
            RtpPacket held;
            // A borrowed payload is copied into an owned packet before holding, and the copy is
            // counted in the Output's detach statistics.
            if (packet.hasBorrowedPayload()) {
                held = packet.detachOwned();
                output.recordBorrowedDetach(packet.payloadLength);
            } else {
                held = packet;
            }
            pending.put(sequence, new HeldPacket(held, receivedAtNanos));
            recordNackWindowRecovery(sequence, receivedAtNanos, output);
            // Only the first held packet of a gap opens it; later held packets leave the gap and
            // its budget as they are.
            if (!gapActive) {
                startGap(packet.timestamp, nowNanos);
            }
            return;
        }

        // A distance of 32768 or more means the packet is behind; the delivered bitset separates
        // repeats of emitted packets from ones that were skipped or have aged out of the 128-entry
        // history.
        if (wasRecentlyDelivered(sequence)) {
            output.duplicatePackets++;
        } else {
            output.latePackets++;
        }
    }

    /**
     * Repeats forced advances while the deadline has passed. A new gap in the same access unit
     * keeps the old deadline, so all of that unit's held packets are released in one call; the
     * loop ends once the deadline lies ahead or nothing is held.
     */
    private void releaseExpired(long receivedAtNanos, long nowNanos, Output output) {
        while (!pending.isEmpty() && receivedAtNanos >= deadlineAtNanos()) {
            forceAdvance(nowNanos, AdvanceReason.DEADLINE, output);
        }
    }

    /**
     * Example with maxPackets 8 and expected 100: holding only 105 returns at once, but holding
     * 110 (distance 10) forces an advance that emits 110 with 10 lost; holding 8 packets forces
     * advances until fewer than 8 remain.
     */
    private void releaseWindowPressure(long receivedAtNanos, long nowNanos, Output output) {
        while (!pending.isEmpty()) {
            if (receivedAtNanos >= deadlineAtNanos()) {
                forceAdvance(nowNanos, AdvanceReason.DEADLINE, output);
                continue;
            }
            int nearest = nearestPendingDistance();
            if (pending.size() < maxPackets && nearest < maxPackets) {
                return;
            }
            forceAdvance(nowNanos, AdvanceReason.WINDOW_PRESSURE, output);
        }
    }

    /**
     * Gives up on the missing numbers before the nearest held packet. With expected 100 and held
     * {103, 104, 107}: the advance is recorded, 103 is emitted with 3 lost, 104 follows as
     * contiguous, and a new gap starts at 107.
     */
    private void forceAdvance(long nowNanos, AdvanceReason reason, Output output) {
        HeldPacket nearest = nearestPendingPacket();
        // Without a representable forward distance, clear the held state instead
        // of reporting a loss count from a wrapped distance.
        int missing = nearest == null
                ? HALF_SEQUENCE_SPACE
                : forwardDistance(expectedSequence, nearest.packet.sequenceNumber);
        if (nearest == null || missing <= 0 || missing >= HALF_SEQUENCE_SPACE) {
            pending.clear();
            clearGapAndAccessUnitBudget();
            return;
        }
        // Recorded with the budget start and deadline before the emission changes any state.
        output.recordGapAdvance(
                gapRtpTimestamp,
                accessUnitBudgetStartedAtNanos,
                accessUnitBudgetDeadlineNanos,
                elapsedNanos(accessUnitBudgetStartedAtNanos, nowNanos),
                reason);
        pending.remove(nearest.packet.sequenceNumber & 0xFFFF);
        emit(nearest.packet, nearest.receivedAtNanos, missing, true, output);
        drainContiguous(output);
        // The old gap ends here; if packets remain held, a new gap starts at the next nearest one,
        // and startGap keeps the current budget when that packet shares the budget's RTP
        // timestamp.
        clearGap();
        if (pending.isEmpty()) {
            // With nothing left held, the budget is dropped only if the last emitted packet
            // carries a different RTP timestamp.
            retireAccessUnitBudgetAfterCleanProgress();
        } else {
            HeldPacket newGapStart = nearestPendingPacket();
            if (newGapStart != null) {
                startGap(newGapStart.packet.timestamp, nowNanos);
            }
        }
    }

    /**
     * Emits held packets while the next expected number is among them; each emit advances
     * expectedSequence, so the loop stops at the first hole, and the gap closes once nothing is
     * held.
     */
    private void drainContiguous(Output output) {
        if (pending.isEmpty()) {
            clearGap();
            retireAccessUnitBudgetAfterCleanProgress();
            return;
        }
        // expectedSequence is non-negative after any emit; the check keeps a reset state from
        // looking up key -1.
        while (expectedSequence >= 0) {
            HeldPacket next = pending.remove(expectedSequence);
            if (next == null) {
                break;
            }
            emit(next.packet, next.receivedAtNanos, 0, true, output);
        }
        if (pending.isEmpty()) {
            clearGap();
            retireAccessUnitBudgetAfterCleanProgress();
        }
    }

    /**
     * Every delivered packet, in order or released from the held map, passes through here, which
     * moves expectedSequence past it and records it as delivered.
     */
    private void emit(
            RtpPacket packet,
            long receivedAtNanos,
            int missingBefore,
            boolean reordered,
            Output output) {
        int sequence = packet.sequenceNumber & 0xFFFF;
        output.addEmission(packet, receivedAtNanos, missingBefore, reordered);
        expectedSequence = nextSequence(sequence);
        lastEmittedRtpTimestamp = unsignedTimestamp(packet.timestamp);
        rememberDelivered(sequence);
    }

    /**
     * A sequence already in the history is not added again, so each set bit has exactly one ring
     * entry; otherwise evicting one copy would clear the bit while another copy is still recorded.
     */
    private void rememberDelivered(int sequence) {
        sequence &= 0xFFFF;
        if (wasRecentlyDelivered(sequence)) {
            return;
        }
        // When the ring is full, the oldest entry at head is evicted: its bit is cleared, its slot
        // reused, and head moves forward one slot.
        if (deliveredHistoryCount == DELIVERED_HISTORY_SIZE) {
            clearDeliveredMembership(deliveredHistory[deliveredHistoryHead] & 0xFFFF);
            deliveredHistory[deliveredHistoryHead] = (short) sequence;
            deliveredHistoryHead = (deliveredHistoryHead + 1) % DELIVERED_HISTORY_SIZE;
        } else {
            // Until the ring fills, new entries go right after the newest one, at (head + count)
            // modulo 128.
            deliveredHistory[(deliveredHistoryHead + deliveredHistoryCount) % DELIVERED_HISTORY_SIZE] =
                    (short) sequence;
            deliveredHistoryCount++;
        }
        setDeliveredMembership(sequence);
    }

    private boolean wasRecentlyDelivered(int sequence) {
        sequence &= 0xFFFF;
        // Bit lookup: sequence 130 lives in word 130 >>> 6 = 2, at bit 130 & 63 = 2.
        return (deliveredMembershipBits[sequence >>> 6] & (1L << (sequence & 63))) != 0L;
    }

    private void setDeliveredMembership(int sequence) {
        sequence &= 0xFFFF;
        deliveredMembershipBits[sequence >>> 6] |= 1L << (sequence & 63);
    }

    private void clearDeliveredMembership(int sequence) {
        sequence &= 0xFFFF;
        deliveredMembershipBits[sequence >>> 6] &= ~(1L << (sequence & 63));
    }

    /**
     * Linear scan over the held keys for the smallest forward distance from expectedSequence; it
     * starts at HALF_SEQUENCE_SPACE, so an empty map yields 32768.
     */
    private int nearestPendingDistance() {
        int nearest = HALF_SEQUENCE_SPACE;
        for (Integer sequence : pending.keySet()) {
            nearest = Math.min(nearest, forwardDistance(expectedSequence, sequence));
        }
        return nearest;
    }

    /**
     * Same scan, returning the packet; only distances below 32768 qualify, so null means no held
     * packet lies ahead of expectedSequence.
     */
    private HeldPacket nearestPendingPacket() {
        HeldPacket nearest = null;
        int nearestDistance = HALF_SEQUENCE_SPACE;
        for (HeldPacket held : pending.values()) {
            int distance = forwardDistance(expectedSequence, held.packet.sequenceNumber);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = held;
            }
        }
        return nearest;
    }

    /**
     * Deadlines apply only while a gap is open; a budget retained after its gap has closed never
     * forces an advance.
     */
    private long deadlineAtNanos() {
        return gapActive ? accessUnitBudgetDeadlineNanos : Long.MAX_VALUE;
    }

    /**
     * Leaves the session binding, the retired SSRCs and the recovery mode untouched.
     */
    private void resetSequenceState() {
        pending.clear();
        deliveredHistoryHead = 0;
        deliveredHistoryCount = 0;
        Arrays.fill(deliveredMembershipBits, 0L);
        expectedSequence = -1;
        lastEmittedRtpTimestamp = 0L;
        clearGapAndAccessUnitBudget();
    }

    /**
     * Entering recovery does not shorten a running budget; only a budget started while recovery is
     * on gets the 16 ms deadline.
     */
    private void applyRecoveryMode(boolean requested) {
        if (recoveryEnabled && !requested && accessUnitBudgetActive) {
            // Leaving recovery mode: fall back to the legacy deadline if it is earlier.
            accessUnitBudgetDeadlineNanos =
                    Math.min(accessUnitBudgetDeadlineNanos, accessUnitBudgetLegacyDeadlineNanos);
            refreshRetainedBudgetOnlyResult();
        }
        recoveryEnabled = requested;
    }

    /**
     * Example: a gap at RTP timestamp 9000 opened at time t sets deadline t + delay; a later gap
     * in the same unit keeps that deadline, so repeated losses in one access unit share a single
     * wait budget.
     */
    private void startGap(long rtpTimestamp, long startedAtNanos) {
        long timestamp = unsignedTimestamp(rtpTimestamp);
        // A different RTP timestamp starts a fresh access-unit budget.
        if (!accessUnitBudgetActive || accessUnitBudgetRtpTimestamp != timestamp) {
            accessUnitBudgetActive = true;
            accessUnitBudgetRtpTimestamp = timestamp;
            accessUnitBudgetStartedAtNanos = startedAtNanos;
            accessUnitBudgetLegacyDeadlineNanos = safeAdd(startedAtNanos, maxDelayNanos);
            accessUnitBudgetDeadlineNanos = recoveryEnabled
                    ? safeAdd(startedAtNanos, RECOVERY_DELAY_NANOS)
                    : accessUnitBudgetLegacyDeadlineNanos;
            refreshRetainedBudgetOnlyResult();
        }
        gapActive = true;
        gapRtpTimestamp = timestamp;
        // NACK bookkeeping belongs to a single gap, so sequences may be suggested again in the new
        // one.
        nackSuggested.clear();
        nackRequested.clear();
    }

    /**
     * Ends only the gap; the access-unit budget stays active, so a later gap with the same RTP
     * timestamp reuses its deadline.
     */
    private void clearGap() {
        gapActive = false;
        gapRtpTimestamp = 0L;
        nackSuggested.clear();
        nackRequested.clear();
    }

    /**
     * Full reset of gap and budget; the cached result falls back to the shared empty Result.
     */
    private void clearGapAndAccessUnitBudget() {
        clearGap();
        accessUnitBudgetActive = false;
        accessUnitBudgetRtpTimestamp = 0L;
        accessUnitBudgetStartedAtNanos = Long.MAX_VALUE;
        accessUnitBudgetLegacyDeadlineNanos = Long.MAX_VALUE;
        accessUnitBudgetDeadlineNanos = Long.MAX_VALUE;
        retainedBudgetOnlyResult = Result.empty();
    }

    /**
     * Runs after clean progress and keeps the budget while the latest emission still shares its
     * RTP timestamp.
     */
    private void retireAccessUnitBudgetAfterCleanProgress() {
        if (!gapActive && pending.isEmpty() && accessUnitBudgetActive
                && lastEmittedRtpTimestamp != accessUnitBudgetRtpTimestamp) {
            // A later RTP timestamp was emitted cleanly, so the budgeted unit is done.
            clearGapAndAccessUnitBudget();
        }
    }

    /**
     * Wait time is measured from the budget start, not from the gap start, so a second gap in one
     * access unit reports the whole wait.
     */
    private void captureActiveGap(Output output, long nowNanos) {
        if (!gapActive) {
            return;
        }
        output.captureActiveGap(
                gapRtpTimestamp,
                accessUnitBudgetStartedAtNanos,
                accessUnitBudgetDeadlineNanos,
                elapsedNanos(accessUnitBudgetStartedAtNanos, nowNanos));
    }

    /**
     * Captured even with no active gap, so callers still see a budget that outlives its gap.
     */
    private void captureRetainedAccessUnitBudget(Output output) {
        if (!accessUnitBudgetActive) {
            return;
        }
        output.captureRetainedAccessUnitBudget(
                accessUnitBudgetRtpTimestamp,
                accessUnitBudgetStartedAtNanos,
                accessUnitBudgetDeadlineNanos);
    }

    /**
     * Keeps the cached expire result in step with the budget fields; it must run after each change
     * to the budget timestamp, start or deadline.
     */
    private void refreshRetainedBudgetOnlyResult() {
        retainedBudgetOnlyResult = accessUnitBudgetActive
                ? Result.retainedAccessUnitBudget(
                accessUnitBudgetRtpTimestamp,
                accessUnitBudgetStartedAtNanos,
                accessUnitBudgetDeadlineNanos)
                : Result.empty();
    }

    /**
     * Suggests each missing sequence between expectedSequence and the nearest held packet, at most
     * min(16, maxNackSequences) per call, skipping any already suggested in this gap. Example:
     * expected 100 with nearest held 104 suggests 100 to 103 once, and a later call suggests none
     * unless they are rearmed.
     */
    private void collectNackSuggestions(Output output, int maxNackSequences) {
        int maximum = Math.min(MAX_NACK_SEQUENCES, maxNackSequences);
        if (!recoveryEnabled || !gapActive || pending.isEmpty()
                || expectedSequence < 0 || maximum <= 0) {
            return;
        }
        int distance = nearestPendingDistance();
        for (int offset = 0;
             offset < distance && output.nackSequenceCount < maximum;
             offset++) {
            int sequence = (expectedSequence + offset) & 0xFFFF;
            if (nackSuggested.add(sequence)) {
                output.addNackSequence(sequence);
            }
        }
        // nackSsrc is set only when this call added sequences, so it stays 0 alongside an empty
        // list.
        if (output.nackSequenceCount > 0) {
            output.nackSsrc = activeSsrc;
        }
    }

    /**
     * Removing from nackRequested makes each requested sequence count at most once; arrivals at or
     * after the deadline do not count.
     */
    private void recordNackWindowRecovery(int sequence, long receivedAtNanos, Output output) {
        if (gapActive
                && receivedAtNanos < accessUnitBudgetDeadlineNanos
                && nackRequested.remove(sequence)) {
            output.nackWindowRecoveries++;
        }
    }

    /**
     * Zero when no budget has started (Long.MAX_VALUE) or when the clock has not moved past the
     * start.
     */
    private static long elapsedNanos(long startedAtNanos, long nowNanos) {
        if (startedAtNanos == Long.MAX_VALUE || nowNanos <= startedAtNanos) {
            return 0;
        }
        return nowNanos - startedAtNanos;
    }

    /**
     * Example: expected 65534 and actual 1 give (1 - 65534) & 0xFFFF = 3, so a packet past the
     * wraparound reads as three steps ahead.
     */
    private static int forwardDistance(int expected, int actual) {
        return (actual - expected) & 0xFFFF;
    }

    private static int nextSequence(int sequence) {
        return (sequence + 1) & 0xFFFF;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping to a negative deadline that would already be
     * past; only positive delays are guarded, and both callers pass positive ones.
     */
    private static long safeAdd(long monotonicNanos, long delay) {
        if (delay > 0L && monotonicNanos > Long.MAX_VALUE - delay) {
            return Long.MAX_VALUE;
        }
        return monotonicNanos + delay;
    }

    /**
     * Masks to 32 bits so an SSRC given as a sign-extended negative int compares equal to its
     * unsigned form; -1 becomes 4294967295.
     */
    private static long unsignedSsrc(long ssrc) {
        return ssrc & 0xFFFF_FFFFL;
    }

    private static long unsignedTimestamp(long timestamp) {
        return timestamp & 0xFFFF_FFFFL;
    }

    /**
     * Why a forced advance happened: the gap deadline passed, or the held window was too full or
     * too wide.
     */
    enum AdvanceReason {
        DEADLINE,
        WINDOW_PRESSURE
    }

    /**
     * lostBefore counts the sequence numbers a forced advance skipped just before this packet;
     * reordered is true for packets that came out of the held map.
     */
    static final class Emission {
        final RtpPacket packet;
        final long receivedAtNanos;
        final int lostBefore;
        final boolean reordered;

        private Emission(
                RtpPacket packet,
                long receivedAtNanos,
                int lostBefore,
                boolean reordered) {
            this.packet = packet;
            this.receivedAtNanos = receivedAtNanos;
            this.lostBefore = lostBefore;
            this.reordered = reordered;
        }
    }

    /**
     * One forced advance, with the timing of the access-unit budget that was in force at that
     * moment.
     */
    static final class GapAdvance {
        final long rtpTimestamp;
        final long gapStartedAtNanos;
        final long gapDeadlineNanos;
        final long gapWaitNanos;
        final AdvanceReason reason;

        private GapAdvance(
                long rtpTimestamp,
                long gapStartedAtNanos,
                long gapDeadlineNanos,
                long gapWaitNanos,
                AdvanceReason reason) {
            this.rtpTimestamp = unsignedTimestamp(rtpTimestamp);
            this.gapStartedAtNanos = gapStartedAtNanos;
            this.gapDeadlineNanos = gapDeadlineNanos;
            this.gapWaitNanos = gapWaitNanos;
            this.reason = reason;
        }
    }

    /**
     * Immutable snapshot of one call's outcome; EMPTY is shared by every call that recorded
     * nothing.
     */
    static final class Result {
        private static final Result EMPTY = new Result(
                Collections.emptyList(),
                0,
                0,
                0,
                false,
                false,
                0,
                Collections.emptyList(),
                0,
                0,
                Collections.emptyList(),
                false,
                0,
                0,
                0,
                0,
                false,
                0,
                0,
                0);

        final List<Emission> emissions;
        final int duplicatePackets;
        final int latePackets;
        final int rejectedSessionPackets;
        final boolean sessionReset;
        final boolean sourceCommitted;
        final long sourceSsrc;
        final List<Integer> nackSequences;
        final long nackSsrc;
        final int nackWindowRecoveries;
        final List<GapAdvance> gapAdvances;
        // Current active gap, if the RTP window is stalled after this result.
        final boolean activeGap;
        final long activeGapRtpTimestamp;
        final long activeGapStartedAtNanos;
        final long activeGapDeadlineNanos;
        final long activeGapWaitNanos;
        // Retained RTP identity/deadline of the current access-unit budget, even
        // though this result itself may contain clean emissions.
        final boolean retainedAuBudget;
        final long retainedAuRtpTimestamp;
        final long retainedAuStartedAtNanos;
        final long retainedAuDeadlineNanos;

        private Result(
                List<Emission> emissions,
                int duplicatePackets,
                int latePackets,
                int rejectedSessionPackets,
                boolean sessionReset,
                boolean sourceCommitted,
                long sourceSsrc,
                List<Integer> nackSequences,
                long nackSsrc,
                int nackWindowRecoveries,
                List<GapAdvance> gapAdvances,
                boolean activeGap,
                long activeGapRtpTimestamp,
                long activeGapStartedAtNanos,
                long activeGapDeadlineNanos,
                long activeGapWaitNanos,
                boolean retainedAuBudget,
                long retainedAuRtpTimestamp,
                long retainedAuStartedAtNanos,
                long retainedAuDeadlineNanos) {
            this.emissions = emissions;
            this.duplicatePackets = duplicatePackets;
            this.latePackets = latePackets;
            this.rejectedSessionPackets = rejectedSessionPackets;
            this.sessionReset = sessionReset;
            this.sourceCommitted = sourceCommitted;
            this.sourceSsrc = sourceSsrc;
            this.nackSequences = nackSequences;
            this.nackSsrc = nackSsrc;
            this.nackWindowRecoveries = nackWindowRecoveries;
            this.gapAdvances = gapAdvances;
            this.activeGap = activeGap;
            this.activeGapRtpTimestamp = activeGapRtpTimestamp;
            this.activeGapStartedAtNanos = activeGapStartedAtNanos;
            this.activeGapDeadlineNanos = activeGapDeadlineNanos;
            this.activeGapWaitNanos = activeGapWaitNanos;
            this.retainedAuBudget = retainedAuBudget;
            this.retainedAuRtpTimestamp = retainedAuRtpTimestamp;
            this.retainedAuStartedAtNanos = retainedAuStartedAtNanos;
            this.retainedAuDeadlineNanos = retainedAuDeadlineNanos;
        }

        private static Result empty() {
            return EMPTY;
        }
        private static Result rejectedSession() {
            return new Result(
                    Collections.emptyList(), 0, 0, 1, false, false, 0,
                    Collections.emptyList(), 0, 0,
                    Collections.emptyList(), false, 0, 0, 0, 0,
                    false, 0, 0, 0);
        }
        private static Result rejectedAdmittedPair() {
            return new Result(
                    Collections.emptyList(), 0, 0, 2, false, false, 0,
                    Collections.emptyList(), 0, 0,
                    Collections.emptyList(), false, 0, 0, 0, 0,
                    false, 0, 0, 0);
        }
        private static Result retainedAccessUnitBudget(
                long rtpTimestamp,
                long startedAtNanos,
                long deadlineNanos) {
            return new Result(
                    Collections.emptyList(), 0, 0, 0, false, false, 0,
                    Collections.emptyList(), 0, 0,
                    Collections.emptyList(), false, 0, 0, 0, 0,
                    true,
                    unsignedTimestamp(rtpTimestamp),
                    startedAtNanos,
                    deadlineNanos);
        }
    }

    /**
     * Reusable result storage owned by one buffer. A write must be published or
     * aborted before the output can be finished; finishing clears the emitted
     * packet references.
     */
    static final class Output {
        /**
         * IDLE to WRITING on acquireForWrite, WRITING to READY on publish, READY to IDLE on
         * finish, and back to IDLE from any state on abort.
         */
        private static final int IDLE = 0;
        private static final int WRITING = 1;
        private static final int READY = 2;

        final RtpReorderBuffer owner;
        final int capacity;
        final RtpPacket[] emissionPackets;
        final long[] emissionReceivedAtNanos;
        /**
         * Stored as short: addEmission admits only 0 to 32767, which fits, and toResult masks it
         * back to an unsigned int.
         */
        final short[] emissionLostBefore;
        final boolean[] emissionReordered;
        final long[] gapAdvanceRtpTimestamps;
        final long[] gapAdvanceStartedAtNanos;
        final long[] gapAdvanceDeadlineNanos;
        final long[] gapAdvanceWaitNanos;
        /**
         * Encodes AdvanceReason as a boolean: true for WINDOW_PRESSURE, false for DEADLINE.
         */
        final boolean[] gapAdvanceWindowPressure;
        final int[] nackSequences = new int[MAX_NACK_SEQUENCES];

        int emissionCount;
        int duplicatePackets;
        int latePackets;
        int rejectedSessionPackets;
        boolean sessionReset;
        boolean sourceCommitted;
        long sourceSsrc;
        int nackSequenceCount;
        long nackSsrc;
        int nackWindowRecoveries;
        /**
         * Counts held packets whose borrowed payload was detached; these are not copied into
         * Result, so only callers reading the Output directly see them.
         */
        long rtpBorrowedDetachPackets;
        long rtpBorrowedDetachPayloadBytes;
        int gapAdvanceCount;
        boolean activeGap;
        long activeGapRtpTimestamp;
        long activeGapStartedAtNanos;
        long activeGapDeadlineNanos;
        long activeGapWaitNanos;
        boolean retainedAuBudget;
        long retainedAuRtpTimestamp;
        long retainedAuStartedAtNanos;
        long retainedAuDeadlineNanos;

        private int state = IDLE;

        private Output(RtpReorderBuffer owner, int capacity) {
            this.owner = owner;
            this.capacity = capacity;
            this.emissionPackets = new RtpPacket[capacity];
            this.emissionReceivedAtNanos = new long[capacity];
            this.emissionLostBefore = new short[capacity];
            this.emissionReordered = new boolean[capacity];
            this.gapAdvanceRtpTimestamps = new long[capacity];
            this.gapAdvanceStartedAtNanos = new long[capacity];
            this.gapAdvanceDeadlineNanos = new long[capacity];
            this.gapAdvanceWaitNanos = new long[capacity];
            this.gapAdvanceWindowPressure = new boolean[capacity];
        }

        /**
         * Reuse requires IDLE, so a caller-supplied Output must be finished after each published
         * call before it is passed in again.
         */
        private void acquireForWrite(RtpReorderBuffer expectedOwner) {
            requireOwner(expectedOwner);
            if (state != IDLE) {
                throw new IllegalStateException("RTP reorder output must be finished before reuse");
            }
            state = WRITING;
            resetStorage();
        }

        private void publish(RtpReorderBuffer expectedOwner) {
            requireOwner(expectedOwner);
            if (state != WRITING) {
                throw new IllegalStateException("RTP reorder output is not writable");
            }
            state = READY;
        }

        /**
         * Works from any state, so the failure path in offer and expire can always return the
         * Output to IDLE.
         */
        private void abort(RtpReorderBuffer expectedOwner) {
            requireOwner(expectedOwner);
            // No publication means no caller may consume borrowed/partial output.
            resetStorage();
            state = IDLE;
        }

        /**
         * Finishing an idle Output does nothing, which lets the Result overloads call it in
         * finally after an abort.
         */
        void finish() {
            if (state == WRITING) {
                throw new IllegalStateException("RTP reorder output cannot finish while being written");
            }
            if (state == IDLE) {
                return;
            }
            clearConsumedPacketReferences();
            state = IDLE;
        }

        private void requireOwner(RtpReorderBuffer expectedOwner) {
            if (owner != expectedOwner) {
                throw new IllegalArgumentException("RTP reorder output owner mismatch");
            }
        }

        private void requireReady() {
            if (state != READY) {
                throw new IllegalStateException("RTP reorder output is not ready");
            }
        }

        /**
         * Packet references are cleared before emissionCount is zeroed, because
         * clearConsumedPacketReferences walks only the first emissionCount slots.
         */
        private void resetStorage() {
            clearConsumedPacketReferences();
            emissionCount = 0;
            duplicatePackets = 0;
            latePackets = 0;
            rejectedSessionPackets = 0;
            sessionReset = false;
            sourceCommitted = false;
            sourceSsrc = 0;
            nackSequenceCount = 0;
            nackSsrc = 0;
            nackWindowRecoveries = 0;
            rtpBorrowedDetachPackets = 0;
            rtpBorrowedDetachPayloadBytes = 0;
            gapAdvanceCount = 0;
            activeGap = false;
            activeGapRtpTimestamp = 0;
            activeGapStartedAtNanos = 0;
            activeGapDeadlineNanos = 0;
            activeGapWaitNanos = 0;
            retainedAuBudget = false;
            retainedAuRtpTimestamp = 0;
            retainedAuStartedAtNanos = 0;
            retainedAuDeadlineNanos = 0;
        }

        /**
         * Package-visible so a caller can drop packet references early; it does not change the
         * state.
         */
        void clearConsumedPacketReferences() {
            for (int index = 0; index < emissionCount; index++) {
                emissionPackets[index] = null;
            }
        }

        /**
         * lostBefore must fit below HALF_SEQUENCE_SPACE because it is stored as a short.
         */
        private void addEmission(
                RtpPacket packet,
                long receivedAtNanos,
                int lostBefore,
                boolean reordered) {
            // Overflow here means the buffer violated its bound; never wrap.
            if (emissionCount >= capacity || lostBefore < 0 || lostBefore >= HALF_SEQUENCE_SPACE) {
                throw new IllegalStateException("RTP reorder emission capacity exceeded");
            }
            emissionPackets[emissionCount] = packet;
            emissionReceivedAtNanos[emissionCount] = receivedAtNanos;
            emissionLostBefore[emissionCount] = (short) lostBefore;
            emissionReordered[emissionCount] = reordered;
            emissionCount++;
        }

        /**
         * One entry per forced advance; exceeding capacity throws instead of overwriting earlier
         * entries.
         */
        private void recordGapAdvance(
                long rtpTimestamp,
                long gapStartedAtNanos,
                long gapDeadlineNanos,
                long gapWaitNanos,
                AdvanceReason reason) {
            if (gapAdvanceCount >= capacity) {
                throw new IllegalStateException("RTP reorder gap capacity exceeded");
            }
            gapAdvanceRtpTimestamps[gapAdvanceCount] = unsignedTimestamp(rtpTimestamp);
            gapAdvanceStartedAtNanos[gapAdvanceCount] = gapStartedAtNanos;
            gapAdvanceDeadlineNanos[gapAdvanceCount] = gapDeadlineNanos;
            gapAdvanceWaitNanos[gapAdvanceCount] = gapWaitNanos;
            gapAdvanceWindowPressure[gapAdvanceCount] =
                    reason == AdvanceReason.WINDOW_PRESSURE;
            gapAdvanceCount++;
        }

        private void addNackSequence(int sequenceNumber) {
            if (nackSequenceCount >= nackSequences.length) {
                throw new IllegalStateException("RTP reorder NACK capacity exceeded");
            }
            nackSequences[nackSequenceCount++] = sequenceNumber & 0xFFFF;
        }

        /**
         * Negative payload lengths add nothing to the byte count.
         */
        private void recordBorrowedDetach(int payloadLength) {
            rtpBorrowedDetachPackets++;
            rtpBorrowedDetachPayloadBytes += Math.max(0, payloadLength);
        }

        private void captureActiveGap(
                long rtpTimestamp,
                long startedAtNanos,
                long deadlineNanos,
                long waitNanos) {
            activeGap = true;
            activeGapRtpTimestamp = unsignedTimestamp(rtpTimestamp);
            activeGapStartedAtNanos = startedAtNanos;
            activeGapDeadlineNanos = deadlineNanos;
            activeGapWaitNanos = waitNanos;
        }

        private void captureRetainedAccessUnitBudget(
                long rtpTimestamp,
                long startedAtNanos,
                long deadlineNanos) {
            retainedAuBudget = true;
            retainedAuRtpTimestamp = unsignedTimestamp(rtpTimestamp);
            retainedAuStartedAtNanos = startedAtNanos;
            retainedAuDeadlineNanos = deadlineNanos;
        }

        /**
         * Copies the NACK list so the array can be reused; callable only between publish and
         * finish.
         */
        List<Integer> snapshotNackSequences() {
            requireReady();
            if (nackSequenceCount == 0) {
                return Collections.emptyList();
            }
            List<Integer> snapshot = new ArrayList<>(nackSequenceCount);
            for (int index = 0; index < nackSequenceCount; index++) {
                snapshot.add(nackSequences[index]);
            }
            return snapshot;
        }

        /**
         * Returns the shared empty Result when nothing was recorded; otherwise copies each array
         * prefix into unmodifiable lists.
         */
        private Result toResult() {
            requireReady();
            if (emissionCount == 0
                    && duplicatePackets == 0
                    && latePackets == 0
                    && rejectedSessionPackets == 0
                    && !sessionReset
                    && !sourceCommitted
                    && nackSequenceCount == 0
                    && nackWindowRecoveries == 0
                    && gapAdvanceCount == 0
                    && !activeGap
                    && !retainedAuBudget) {
                return Result.empty();
            }
            List<Emission> snapshotEmissions = new ArrayList<>(emissionCount);
            for (int index = 0; index < emissionCount; index++) {
                // Packets emitted straight from offer may still borrow the caller's payload, while
                // held packets were detached when they were stored.
                RtpPacket transferredPacket = emissionPackets[index];
                // Packets handed to the caller must own their payload.
                if (transferredPacket != null && transferredPacket.hasBorrowedPayload()) {
                    transferredPacket = transferredPacket.detachOwned();
                }
                snapshotEmissions.add(new Emission(
                        transferredPacket,
                        emissionReceivedAtNanos[index],
                        emissionLostBefore[index] & 0xFFFF,
                        emissionReordered[index]));
            }
            List<Integer> immutableNacks = Collections.unmodifiableList(snapshotNackSequences());
            List<GapAdvance> snapshotGaps = new ArrayList<>(gapAdvanceCount);
            for (int index = 0; index < gapAdvanceCount; index++) {
                snapshotGaps.add(new GapAdvance(
                        gapAdvanceRtpTimestamps[index],
                        gapAdvanceStartedAtNanos[index],
                        gapAdvanceDeadlineNanos[index],
                        gapAdvanceWaitNanos[index],
                        gapAdvanceWindowPressure[index]
                                ? AdvanceReason.WINDOW_PRESSURE
                                : AdvanceReason.DEADLINE));
            }
            return new Result(
                    Collections.unmodifiableList(snapshotEmissions),
                    duplicatePackets,
                    latePackets,
                    rejectedSessionPackets,
                    sessionReset,
                    sourceCommitted,
                    sourceSsrc,
                    immutableNacks,
                    nackSsrc,
                    nackWindowRecoveries,
                    Collections.unmodifiableList(snapshotGaps),
                    activeGap,
                    activeGapRtpTimestamp,
                    activeGapStartedAtNanos,
                    activeGapDeadlineNanos,
                    activeGapWaitNanos,
                    retainedAuBudget,
                    retainedAuRtpTimestamp,
                    retainedAuStartedAtNanos,
                    retainedAuDeadlineNanos);
        }
    }

    /**
     * receivedAtNanos keeps the arrival time of the held packet and is carried into its Emission
     * when the packet is finally released.
     */
    private static final class HeldPacket {
        private final RtpPacket packet;
        private final long receivedAtNanos;

        private HeldPacket(RtpPacket packet, long receivedAtNanos) {
            if (packet == null || packet.hasBorrowedPayload()) {
                throw new IllegalArgumentException("held RTP packet must own its payload");
            }
            this.packet = packet;
            this.receivedAtNanos = receivedAtNanos;
        }
    }
}
