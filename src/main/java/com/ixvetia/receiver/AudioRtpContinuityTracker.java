/*
 * Classifies incoming audio RTP packets against the stream's current source and newest sequence
 * number, and keeps saturating counters of what it saw, all scoped to a caller-supplied
 * generation. reset opens a generation and zeroes everything; terminate closes it but keeps the
 * counters and the reported generation so snapshot can still read them. recordDatagram and
 * recordMalformed do nothing, and observe returns DROPPED_INACTIVE_GENERATION, unless their
 * generation equals the open one. observe binds the first SSRC and sequence it sees, then measures
 * each later packet against the newest sequence using 16-bit wraparound arithmetic and a 64-bit
 * mask of recently seen sequences. Every non-private method of the tracker is synchronized on it,
 * so all of this state is read and written under one lock.
 */
package com.ixvetia.receiver;

/** RTP continuity accounting for audio packets, scoped to a generation. */
final class AudioRtpContinuityTracker {
    /**
     * Packets with another payload type are only counted in payloadTypeMismatches; observe still
     * accepts them.
     */
    static final int AUDIO_PAYLOAD_TYPE = 97;
    /**
     * Payload length is divided by this to get a packet's frame count and any remainder is counted
     * as truncated bytes; payloads shorter than one frame are dropped.
     */
    static final int BYTES_PER_STEREO_PCM_FRAME = 4;
    /**
     * These -1 sentinels can never equal a live value, because SSRCs and timestamps are masked to
     * 0..2^32-1 and sequences to 0..65535.
     */
    static final long UNKNOWN_SSRC = -1L;
    static final int UNKNOWN_SEQUENCE = -1;
    static final long UNKNOWN_RTP_TIMESTAMP = -1L;

    /**
     * Marks "no generation"; reset rejects it as an argument so accepts can tell an open
     * generation from none.
     */
    private static final long UNSET_GENERATION = Long.MIN_VALUE;
    private static final int SEQUENCE_MODULUS = 0x1_0000;
    /**
     * Forward deltas of 1..32767 count as newer packets; 32768 and above are treated as older
     * ones.
     */
    private static final int HALF_SEQUENCE_SPACE = SEQUENCE_MODULUS / 2;
    /**
     * Width of recentSequenceMask, one bit per sequence step behind the newest.
     */
    private static final int RECENT_SEQUENCE_WINDOW = 64;
    private static final long UINT32_MASK = 0xFFFF_FFFFL;

    /**
     * Outcome of observe; every ACCEPTED_ value has shouldDeliver true and every DROPPED_ value
     * false.
     */
    enum Observation {
        ACCEPTED_FIRST_PACKET(true),
        ACCEPTED_IN_ORDER(true),
        ACCEPTED_FORWARD_GAP(true),
        ACCEPTED_DUPLICATE(true),
        ACCEPTED_LATE_OR_OUT_OF_ORDER(true),
        ACCEPTED_SOURCE_HANDOFF(true),
        DROPPED_INACTIVE_GENERATION(false),
        DROPPED_INVALID_PACKET(false),
        DROPPED_PAYLOAD_TOO_SHORT(false);

        private final boolean deliver;

        Observation(boolean deliver) {
            this.deliver = deliver;
        }

        boolean shouldDeliver() {
            return deliver;
        }
    }

    /**
     * Immutable copy of the tracker's state, built inside the synchronized snapshot method so its
     * fields are consistent with each other.
     */
    static final class Snapshot {
        /**
         * The last generation passed to reset; it survives terminate, while active turns false.
         */
        final long generation;
        final boolean active;
        final boolean sourceBound;
        final long activeSsrc;
        final int newestSequence;
        final long newestTimestamp;
        final long datagramsReceived;
        final long parseErrors;
        final long parsedPackets;
        final long acceptedPackets;
        final long droppedPackets;
        final long invalidPacketDrops;
        final long payloadTypeMismatches;
        final long payloadTooShortDrops;
        final long payloadFormatAnomalyPackets;
        final long truncatedPayloadBytes;
        final long sourceHandoffs;
        final long duplicatePackets;
        final long lateOrOutOfOrderPackets;
        final long forwardGapEvents;
        final long forwardGapPackets;
        final long timestampDiscontinuities;

        private Snapshot(
                long generation,
                boolean active,
                boolean sourceBound,
                long activeSsrc,
                int newestSequence,
                long newestTimestamp,
                long datagramsReceived,
                long parseErrors,
                long parsedPackets,
                long acceptedPackets,
                long droppedPackets,
                long invalidPacketDrops,
                long payloadTypeMismatches,
                long payloadTooShortDrops,
                long payloadFormatAnomalyPackets,
                long truncatedPayloadBytes,
                long sourceHandoffs,
                long duplicatePackets,
                long lateOrOutOfOrderPackets,
                long forwardGapEvents,
                long forwardGapPackets,
                long timestampDiscontinuities) {
            this.generation = generation;
            this.active = active;
            this.sourceBound = sourceBound;
            this.activeSsrc = activeSsrc;
            this.newestSequence = newestSequence;
            this.newestTimestamp = newestTimestamp;
            this.datagramsReceived = datagramsReceived;
            this.parseErrors = parseErrors;
            this.parsedPackets = parsedPackets;
            this.acceptedPackets = acceptedPackets;
            this.droppedPackets = droppedPackets;
            this.invalidPacketDrops = invalidPacketDrops;
            this.payloadTypeMismatches = payloadTypeMismatches;
            this.payloadTooShortDrops = payloadTooShortDrops;
            this.payloadFormatAnomalyPackets = payloadFormatAnomalyPackets;
            this.truncatedPayloadBytes = truncatedPayloadBytes;
            this.sourceHandoffs = sourceHandoffs;
            this.duplicatePackets = duplicatePackets;
            this.lateOrOutOfOrderPackets = lateOrOutOfOrderPackets;
            this.forwardGapEvents = forwardGapEvents;
            this.forwardGapPackets = forwardGapPackets;
            this.timestampDiscontinuities = timestampDiscontinuities;
        }
    }

    /**
     * activeGeneration gates input and is cleared by terminate; reportedGeneration changes only on
     * reset and sets the lowest generation reset will still accept.
     */
    private long activeGeneration = UNSET_GENERATION;
    private long reportedGeneration = UNSET_GENERATION;
    /**
     * Bound separately because an SSRC change clears only the sequence state, leaving the next
     * packet to rebind it.
     */
    private boolean sourceBound;
    private boolean sequenceBound;
    private long activeSsrc = UNKNOWN_SSRC;
    private int newestSequence = UNKNOWN_SEQUENCE;
    private long newestTimestamp = UNKNOWN_RTP_TIMESTAMP;
    /**
     * Frame count of the newest packet, used to predict the next packet's timestamp.
     */
    private int newestPacketFrames;
    /**
     * Bit i set means sequence newestSequence - i (mod 65536) has been seen; bit 0 is the newest
     * itself.
     */
    private long recentSequenceMask;

    private long datagramsReceived;
    private long parseErrors;
    private long parsedPackets;
    private long acceptedPackets;
    private long droppedPackets;
    private long invalidPacketDrops;
    private long payloadTypeMismatches;
    private long payloadTooShortDrops;
    private long payloadFormatAnomalyPackets;
    private long truncatedPayloadBytes;
    private long sourceHandoffs;
    private long duplicatePackets;
    private long lateOrOutOfOrderPackets;
    private long forwardGapEvents;
    private long forwardGapPackets;
    private long timestampDiscontinuities;

    /**
     * Opening a generation discards all counters and bindings; reopening the current generation is
     * allowed and just clears them again, but one lower than the last reported throws.
     */
    synchronized void reset(long generation) {
        if (generation == UNSET_GENERATION) {
            throw new IllegalArgumentException("audio RTP generation is reserved");
        }
        if (reportedGeneration != UNSET_GENERATION && generation < reportedGeneration) {
            throw new IllegalArgumentException("stale audio RTP generation cannot be restored");
        }
        activeGeneration = generation;
        reportedGeneration = generation;
        clearLiveIdentity();
        clearCounters();
    }

    /**
     * Stops accepting input without zeroing counters, so a snapshot taken afterwards still shows
     * the finished generation's totals.
     */
    synchronized void terminate() {
        activeGeneration = UNSET_GENERATION;
        clearLiveIdentity();
    }

    synchronized void recordDatagram(long generation) {
        if (!accepts(generation)) return;
        datagramsReceived = saturatedIncrement(datagramsReceived);
    }

    /**
     * A malformed datagram counts both as a parse error and as a drop.
     */
    synchronized void recordMalformed(long generation) {
        if (!accepts(generation)) return;
        parseErrors = saturatedIncrement(parseErrors);
        recordDrop();
    }

    /**
     * Drops only for an inactive generation, a null packet, or a payload shorter than one frame or
     * longer than its buffer; every other packet is accepted and classified.
     */
    synchronized Observation observe(long generation, RtpPacket packet) {
        if (!accepts(generation)) return Observation.DROPPED_INACTIVE_GENERATION;
        if (packet == null) {
            invalidPacketDrops = saturatedIncrement(invalidPacketDrops);
            recordDrop();
            return Observation.DROPPED_INVALID_PACKET;
        }
        parsedPackets = saturatedIncrement(parsedPackets);
        if (packet.payloadType != AUDIO_PAYLOAD_TYPE) {
            payloadTypeMismatches = saturatedIncrement(payloadTypeMismatches);
        }
        // A payloadLength beyond the array is handled like a too-short payload, so only lengths
        // the buffer can hold reach the frame arithmetic below.
        if (packet.payload == null
                || packet.payloadLength < BYTES_PER_STEREO_PCM_FRAME
                || packet.payloadLength > packet.payload.length) {
            payloadTooShortDrops = saturatedIncrement(payloadTooShortDrops);
            recordDrop();
            return Observation.DROPPED_PAYLOAD_TOO_SHORT;
        }

        // For example a 10-byte payload gives 2 frames and 2 truncated bytes, and the packet is
        // still accepted.
        int truncatedBytes = packet.payloadLength % BYTES_PER_STEREO_PCM_FRAME;
        if (truncatedBytes != 0) {
            payloadFormatAnomalyPackets = saturatedIncrement(payloadFormatAnomalyPackets);
            truncatedPayloadBytes = saturatedAdd(truncatedPayloadBytes, truncatedBytes);
        }

        boolean withinSourceGeneration = true;
        // A new SSRC counts as a handoff and clears the sequence state, so the packet falls into
        // the bind branch below and returns ACCEPTED_SOURCE_HANDOFF instead of being compared with
        // the old source's sequence numbers.
        long ssrc = unsigned32(packet.ssrc);
        if (!sourceBound) {
            sourceBound = true;
            activeSsrc = ssrc;
        } else if (ssrc != activeSsrc) {
            sourceHandoffs = saturatedIncrement(sourceHandoffs);
            withinSourceGeneration = false;
            activeSsrc = ssrc;
            clearSequenceIdentity();
        }

        acceptedPackets = saturatedIncrement(acceptedPackets);
        int sequence = packet.sequenceNumber & 0xFFFF;
        long timestamp = unsigned32(packet.timestamp);
        int packetFrames = packet.payloadLength / BYTES_PER_STEREO_PCM_FRAME;
        if (!sequenceBound) {
            bindSequence(sequence, timestamp, packetFrames);
            return withinSourceGeneration
                    ? Observation.ACCEPTED_FIRST_PACKET
                    : Observation.ACCEPTED_SOURCE_HANDOFF;
        }

        // Distance forward from the newest sequence modulo 65536; for example newest 65535 and
        // sequence 1 give delta 2.
        int delta = (sequence - newestSequence) & 0xFFFF;
        if (delta == 0) {
            duplicatePackets = saturatedIncrement(duplicatePackets);
            // A repeat of the newest sequence with a different timestamp also counts as a
            // timestamp discontinuity.
            if (timestamp != newestTimestamp) {
                timestampDiscontinuities = saturatedIncrement(timestampDiscontinuities);
            }
            return Observation.ACCEPTED_DUPLICATE;
        }

        // For example a delta of 3 counts one gap event and two missing packets, then the packet
        // becomes the newest.
        if (delta < HALF_SEQUENCE_SPACE) {
            observeForwardTimestamp(timestamp, delta);
            if (delta > 1) {
                forwardGapEvents = saturatedIncrement(forwardGapEvents);
                forwardGapPackets = saturatedAdd(forwardGapPackets, delta - 1L);
            }
            advanceSequence(sequence, timestamp, packetFrames, delta);
            return delta == 1
                    ? Observation.ACCEPTED_IN_ORDER
                    : Observation.ACCEPTED_FORWARD_GAP;
        }

        // Backward distance, 1..32768 here; newest 100 and sequence 98 give lateAge 2, bit 0b100.
        // Within the window a set bit marks a repeat; otherwise the bit is set so a second copy
        // counts as a duplicate. Older packets are always counted late, never duplicate, and no
        // late packet changes the newest sequence.
        int lateAge = (newestSequence - sequence) & 0xFFFF;
        if (lateAge < RECENT_SEQUENCE_WINDOW) {
            long bit = 1L << lateAge;
            if ((recentSequenceMask & bit) != 0L) {
                duplicatePackets = saturatedIncrement(duplicatePackets);
                return Observation.ACCEPTED_DUPLICATE;
            }
            recentSequenceMask |= bit;
        }
        lateOrOutOfOrderPackets = saturatedIncrement(lateOrOutOfOrderPackets);
        return Observation.ACCEPTED_LATE_OR_OUT_OF_ORDER;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(
                reportedGeneration,
                activeGeneration != UNSET_GENERATION,
                sourceBound,
                activeSsrc,
                newestSequence,
                newestTimestamp,
                datagramsReceived,
                parseErrors,
                parsedPackets,
                acceptedPackets,
                droppedPackets,
                invalidPacketDrops,
                payloadTypeMismatches,
                payloadTooShortDrops,
                payloadFormatAnomalyPackets,
                truncatedPayloadBytes,
                sourceHandoffs,
                duplicatePackets,
                lateOrOutOfOrderPackets,
                forwardGapEvents,
                forwardGapPackets,
                timestampDiscontinuities);
    }

    /**
     * Expects the timestamp to advance by one newest-packet length per sequence step, modulo 2^32;
     * newest 1000 with 240 frames and delta 2 expects 1480. Only a mismatch count is kept, and
     * newestTimestamp still takes the received value.
     */
    private void observeForwardTimestamp(long timestamp, int sequenceDelta) {
        long expected = (newestTimestamp
                + ((long) sequenceDelta * (long) newestPacketFrames))
                & UINT32_MASK;
        if (timestamp != expected) {
            timestampDiscontinuities = saturatedIncrement(timestampDiscontinuities);
        }
    }

    private void bindSequence(int sequence, long timestamp, int packetFrames) {
        sequenceBound = true;
        newestSequence = sequence;
        newestTimestamp = timestamp;
        newestPacketFrames = packetFrames;
        // The mask starts with only bit 0 set, marking the newest sequence as seen.
        recentSequenceMask = 1L;
    }

    private void advanceSequence(int sequence, long timestamp, int packetFrames, int delta) {
        // Shifting by delta ages every recorded bit by the same distance and drops those beyond
        // bit 63; a jump of 64 or more leaves nothing in the window, so the mask restarts at 1,
        // which also keeps Java from taking the shift count modulo 64.
        recentSequenceMask = delta < RECENT_SEQUENCE_WINDOW
                ? (recentSequenceMask << delta) | 1L
                : 1L;
        newestSequence = sequence;
        newestTimestamp = timestamp;
        newestPacketFrames = packetFrames;
    }

    private void recordDrop() {
        droppedPackets = saturatedIncrement(droppedPackets);
    }

    /**
     * Used by reset and terminate; counters are not touched here.
     */
    private void clearLiveIdentity() {
        sourceBound = false;
        activeSsrc = UNKNOWN_SSRC;
        clearSequenceIdentity();
    }

    private void clearSequenceIdentity() {
        sequenceBound = false;
        newestSequence = UNKNOWN_SEQUENCE;
        newestTimestamp = UNKNOWN_RTP_TIMESTAMP;
        newestPacketFrames = 0;
        recentSequenceMask = 0L;
    }

    private void clearCounters() {
        datagramsReceived = 0L;
        parseErrors = 0L;
        parsedPackets = 0L;
        acceptedPackets = 0L;
        droppedPackets = 0L;
        invalidPacketDrops = 0L;
        payloadTypeMismatches = 0L;
        payloadTooShortDrops = 0L;
        payloadFormatAnomalyPackets = 0L;
        truncatedPayloadBytes = 0L;
        sourceHandoffs = 0L;
        duplicatePackets = 0L;
        lateOrOutOfOrderPackets = 0L;
        forwardGapEvents = 0L;
        forwardGapPackets = 0L;
        timestampDiscontinuities = 0L;
    }

    /**
     * The first check matters because a caller passing Long.MIN_VALUE would otherwise match an
     * unset generation.
     */
    private boolean accepts(long generation) {
        return activeGeneration != UNSET_GENERATION && generation == activeGeneration;
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping and ignores zero or negative increments, so
     * counters never decrease.
     */
    private static long saturatedAdd(long value, long increment) {
        if (increment <= 0L) return value;
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    private static long saturatedIncrement(long value) {
        return saturatedAdd(value, 1L);
    }

    /**
     * A negative int argument is sign-extended to long, and the mask then yields its unsigned
     * value, so -1 becomes 4294967295.
     */
    private static long unsigned32(long value) {
        return value & UINT32_MASK;
    }
}
