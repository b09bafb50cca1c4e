/*
 * Buffers recent RTP packets and XOR parity datagrams for one bound stream and rebuilds at most
 * one lost packet per parity group. A caller first binds a generation, feedback tag, SSRC and
 * payload type; until then every offer returns null. Originals go into a 128-slot table keyed by
 * the low seven sequence bits and parity groups into a 32-slot table. Each offer of either kind
 * tries recovery and returns the rebuilt packet or null. Entries leave through an 8 ms TTL, an
 * optional access-unit deadline, eviction or clear(), and each outcome is counted in the shared
 * StatsModel.
 */
package com.ixvetia.receiver;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

final class FecRecoveryBuffer {
    /**
     * Must stay equal to the slot mask 0x7F used by storeOriginal, findOriginal and
     * existingOriginalDeadline, or slot indexes would fall outside the arrays.
     */
    static final int ORIGINAL_CAPACITY = 128;
    /**
     * When all parity slots are busy, findOrAllocateParitySlot evicts the group received earliest.
     */
    static final int PARITY_CAPACITY = 32;

    /**
     * The header-length field at byte 10 must equal this value, and the parity payload starts
     * right after it.
     */
    static final int HEADER_BYTES = 64;
    static final int CRC_BYTES = 4;
    /**
     * Upper bound for a stored original, for each length-table entry and for the parity payload.
     */
    static final int MAX_PACKET_BYTES = 1400;
    /**
     * Largest parity datagram accepted: 64 + 1400 + 4 = 1468 bytes, which is also the size of the
     * validation scratch.
     */
    private static final int MAX_FEC_DATAGRAM_BYTES = HEADER_BYTES + MAX_PACKET_BYTES + CRC_BYTES;
    /**
     * Age limit counted from the receive time of an original or parity entry.
     */
    static final long TTL_NANOS = TimeUnit.MILLISECONDS.toNanos(8);
    /**
     * Sentinel for "no deadline"; earlierDeadline and deadlineReached treat it as absent rather
     * than as a far-off time.
     */
    static final long NO_AU_DEADLINE_NANOS = Long.MAX_VALUE;

    /**
     * Both looksLikeFec overloads compare the first eight datagram bytes against this prefix.
     */
    private static final byte[] MAGIC = {'T', 'V', 'G', 'F', 'E', 'C', '0', '1'};
    private static final int VERSION = 1;
    /**
     * The length table holds sixteen 11-bit entries, 176 bits or 22 bytes, covering bytes 40..61;
     * bytes 62..63 must then be zero.
     */
    private static final int LENGTH_TABLE_OFFSET = 40;
    private static final long TEN_MS_NANOS = TimeUnit.MILLISECONDS.toNanos(10);
    private static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Parity admission limits: a datagram is refused when 32 were already accepted in the last 10
     * ms or 512 in the last second.
     */
    static final int MAX_PARITY_PER_TEN_MS = 32;
    static final int MAX_PARITY_PER_SECOND = 512;
    /**
     * Results of expirationReason; only DEADLINE_EXPIRED goes to the deadline counter, and TTL
     * expiry of parity goes to the expired counter.
     */
    private static final int NOT_EXPIRED = 0;
    private static final int TTL_EXPIRED = 1;
    private static final int DEADLINE_EXPIRED = 2;

    private final StatsModel stats;
    /**
     * Original slots are parallel arrays indexed by sequence & 0x7F; the other fields of a slot
     * mean something only while originalUsed is true.
     */
    private final byte[][] originalPackets = new byte[ORIGINAL_CAPACITY][MAX_PACKET_BYTES];
    private final boolean[] originalUsed = new boolean[ORIGINAL_CAPACITY];
    private final int[] originalSequence = new int[ORIGINAL_CAPACITY];
    private final int[] originalLength = new int[ORIGINAL_CAPACITY];
    private final int[] originalPayloadType = new int[ORIGINAL_CAPACITY];
    private final long[] originalTimestamp = new long[ORIGINAL_CAPACITY];
    private final long[] originalSsrc = new long[ORIGINAL_CAPACITY];
    private final long[] originalReceivedAtNanos = new long[ORIGINAL_CAPACITY];
    private final long[] originalDeadlineNanos = new long[ORIGINAL_CAPACITY];

    /**
     * Parity slots are parallel arrays; parityLengths keeps the header's per-member original
     * lengths and parityMaximumLength the number of payload bytes stored.
     */
    private final byte[][] parityPackets = new byte[PARITY_CAPACITY][MAX_PACKET_BYTES];
    private final int[][] parityLengths = new int[PARITY_CAPACITY][16];
    private final boolean[] parityUsed = new boolean[PARITY_CAPACITY];
    private final int[] parityBaseSequence = new int[PARITY_CAPACITY];
    private final int[] parityCount = new int[PARITY_CAPACITY];
    private final int[] parityPayloadType = new int[PARITY_CAPACITY];
    private final int[] parityMaximumLength = new int[PARITY_CAPACITY];
    private final long[] parityTimestamp = new long[PARITY_CAPACITY];
    private final long[] paritySsrc = new long[PARITY_CAPACITY];
    private final long[] parityReceivedAtNanos = new long[PARITY_CAPACITY];
    private final long[] parityDeadlineNanos = new long[PARITY_CAPACITY];
    /**
     * Reused working buffer for each XOR rebuild, sized for the largest packet.
     */
    private final byte[] recoveryScratch = new byte[MAX_PACKET_BYTES];
    /**
     * Holds a copy of a borrowed datagram so header parsing can use the same byte[] readers as the
     * array path.
     */
    private final byte[] parityValidationScratch = new byte[MAX_FEC_DATAGRAM_BYTES];
    private final CRC32 parityValidationCrc32 = new CRC32();
    /**
     * Ring of accept times, oldest at parityRateHead, parityRateCount entries; its capacity equals
     * the per-second limit, so a full ring means that limit is reached.
     */
    private final long[] parityRateNanos = new long[MAX_PARITY_PER_SECOND];
    private int parityRateHead;
    private int parityRateCount;

    /**
     * Parity headers must match generation, feedback tag and SSRC; originals must match SSRC and
     * payload type.
     */
    private boolean bound;
    private long boundGeneration;
    private long boundFeedbackTag;
    private long boundSsrc;
    private int boundPayloadType;
    /**
     * Counters read only through the ForTest accessors; -1 means no recovery has happened yet.
     */
    private long parityRateRejectedForTest;
    private long deadlineExpiredEntriesForTest;
    private long lastRecoveryAgeNanosForTest = -1L;

    FecRecoveryBuffer(StatsModel stats) {
        if (stats == null) {
            throw new NullPointerException("FEC stats are required");
        }
        this.stats = stats;
        // Unused slots start without a deadline so earlierDeadline ignores them.
        Arrays.fill(originalDeadlineNanos, NO_AU_DEADLINE_NANOS);
        Arrays.fill(parityDeadlineNanos, NO_AU_DEADLINE_NANOS);
    }

    static boolean looksLikeFec(byte[] bytes, int offset, int length) {
        // Writing the bound as offset > bytes.length - length avoids int overflow that offset +
        // length could cause.
        if (bytes == null || offset < 0 || length < MAGIC.length || offset > bytes.length - length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[offset + i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean looksLikeFec(BorrowedVideoDatagram datagram) {
        if (datagram == null || datagram.length() < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            // The magic byte is masked to 0..255 so it compares equal to an unsigned byte value.
            if (datagram.unsignedByteAt(i) != (MAGIC[i] & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts only payload types 96 and 98 and a positive generation; anything else leaves the
     * buffer cleared and unbound, so later offers return null.
     */
    void bind(long generation, long feedbackTag, long ssrc, int payloadType) {
        // Masked to 32 bits so it compares equal to the unsigned SSRC read from parity headers.
        long unsignedSsrc = ssrc & 0xFFFF_FFFFL;
        if (generation <= 0L || (payloadType != 96
                && payloadType != 98)) {
            clear();
            return;
        }
        // Binding the same values again keeps buffered packets; any change wipes all state before
        // the new binding takes effect.
        if (bound
                && boundGeneration == generation
                && boundFeedbackTag == feedbackTag
                && boundSsrc == unsignedSsrc
                && boundPayloadType == payloadType) {
            return;
        }
        clear();
        bound = true;
        boundGeneration = generation;
        boundFeedbackTag = feedbackTag;
        boundSsrc = unsignedSsrc;
        boundPayloadType = payloadType;
    }

    void clear() {
        // With no binding and no rate history the state is already empty, so the wipe and the drop
        // report are skipped.
        if (!bound && parityRateCount == 0) {
            return;
        }
        // Counted before the wipe so each discarded parity group is reported as one drop;
        // discarded originals are not reported.
        int dropped = activeParityCount();
        Arrays.fill(originalUsed, false);
        Arrays.fill(parityUsed, false);
        Arrays.fill(originalDeadlineNanos, NO_AU_DEADLINE_NANOS);
        Arrays.fill(parityDeadlineNanos, NO_AU_DEADLINE_NANOS);
        bound = false;
        boundGeneration = 0L;
        boundFeedbackTag = 0L;
        boundSsrc = 0L;
        boundPayloadType = 0;
        // The rate history is reset as well, so a new binding starts with the full parity budget.
        parityRateHead = 0;
        parityRateCount = 0;
        Arrays.fill(parityRateNanos, 0L);
        if (dropped > 0) {
            stats.recordMediaFecDrop(dropped);
        }
    }

    RtpPacket offerOriginal(byte[] bytes, int offset, int length, RtpPacket packet, long nowNanos) {
        return offerOriginal(bytes, offset, length, packet, nowNanos, NO_AU_DEADLINE_NANOS);
    }

    /**
     * Validates the packet against the binding, merges deadlines, stores the packet and then tries
     * recovery with any parity group that covers it.
     */
    RtpPacket offerOriginal(
            byte[] bytes, int offset, int length, RtpPacket packet, long nowNanos, long auDeadlineNanos
    ) {
        // Twelve bytes is the fixed RTP header size; anything shorter or above the slot size is
        // refused without touching stats.
        if (!bound || bytes == null || packet == null || offset < 0
                || length < 12 || length > MAX_PACKET_BYTES
                || offset > bytes.length - length
                || packet.ssrc != boundSsrc
                || packet.payloadType != boundPayloadType) {
            return null;
        }
        // The AU deadline is merged with those of parity groups sharing the timestamp, which are
        // tightened in turn, and with a stored copy of the same packet; for example none, 500 and
        // 450 give 450.
        long deadlineNanos = tightenParityDeadlineForAu(
                packet.timestamp, packet.ssrc, packet.payloadType, auDeadlineNanos
        );
        deadlineNanos = earlierDeadline(
                deadlineNanos,
                existingOriginalDeadline(
                        packet.sequenceNumber, packet.timestamp, packet.ssrc, packet.payloadType
                )
        );
        // A packet whose merged deadline has passed is not stored; the sweep also removes other
        // entries past their deadline or TTL.
        if (deadlineReached(nowNanos, deadlineNanos)) {
            recordDeadlineExpired();
            expire(nowNanos);
            return null;
        }
        storeOriginal(
                bytes, offset, length, packet.sequenceNumber, packet.timestamp, packet.ssrc,
                packet.payloadType, nowNanos, deadlineNanos
        );
        // Recovery is tried only against parity groups that include this packet's sequence.
        return recoverAfterOriginal(packet, nowNanos);
    }

    RtpPacket offerOriginal(BorrowedVideoDatagram datagram, RtpPacket packet, long nowNanos) {
        return offerOriginal(datagram, packet, nowNanos, NO_AU_DEADLINE_NANOS);
    }

    /**
     * Same flow as the byte[] overload, with the datagram length as packet length and bytes copied
     * through copyTo.
     */
    RtpPacket offerOriginal(
            BorrowedVideoDatagram datagram, RtpPacket packet, long nowNanos, long auDeadlineNanos
    ) {
        if (!bound || datagram == null || packet == null
                || datagram.length() < 12
                || datagram.length() > MAX_PACKET_BYTES
                || packet.ssrc != boundSsrc
                || packet.payloadType != boundPayloadType) {
            return null;
        }
        long deadlineNanos = tightenParityDeadlineForAu(
                packet.timestamp, packet.ssrc, packet.payloadType, auDeadlineNanos
        );
        deadlineNanos = earlierDeadline(
                deadlineNanos,
                existingOriginalDeadline(
                        packet.sequenceNumber, packet.timestamp, packet.ssrc, packet.payloadType
                )
        );
        if (deadlineReached(nowNanos, deadlineNanos)) {
            recordDeadlineExpired();
            expire(nowNanos);
            return null;
        }
        storeOriginal(datagram, datagram.length(), packet.sequenceNumber, packet.timestamp, packet.ssrc,
                packet.payloadType, nowNanos, deadlineNanos
        );
        return recoverAfterOriginal(packet, nowNanos);
    }

    /**
     * Scans every parity slot, expiring stale ones on the way, and returns the first recovered
     * packet; further groups that could recover wait for a later offer.
     */
    private RtpPacket recoverAfterOriginal(RtpPacket packet, long nowNanos) {
        for (int i = 0; i < parityUsed.length; i++) {
            if (expireParitySlotIfNeeded(i, nowNanos)) {
                continue;
            }
            if (parityUsed[i]
                    && parityTimestamp[i] == packet.timestamp
                    && paritySsrc[i] == packet.ssrc
                    && parityPayloadType[i] == packet.payloadType
                    && sequenceInGroup(packet.sequenceNumber, parityBaseSequence[i], parityCount[i])) {
                RtpPacket recovered = recoverIfReady(i, nowNanos);
                if (recovered != null) {
                    return recovered;
                }
            }
        }
        return null;
    }

    RtpPacket offerParity(byte[] bytes, int offset, int length, long nowNanos) {
        return offerParity(bytes, offset, length, nowNanos, NO_AU_DEADLINE_NANOS);
    }

    /**
     * Checks run in a fixed order: magic and binding (drop), rate limit (drop), header and CRC
     * (invalid), length table and total length (invalid), deadline, then the group is stored and
     * recovery is tried.
     */
    RtpPacket offerParity(
            byte[] bytes, int offset, int length, long nowNanos, long deadlineNanos
    ) {
        if (!bound || !looksLikeFec(bytes, offset, length)) {
            stats.recordMediaFecDrop(1L);
            return null;
        }
        // The rate check runs before header validation, so malformed datagrams also use up the
        // budget.
        if (!acceptParityRate(nowNanos)) {
            parityRateRejectedForTest++;
            stats.recordMediaFecDrop(1L);
            return null;
        }
        // Header layout: magic 0..7, version 8, zero byte 9, header length 10..11, generation
        // 12..19, feedback tag 20..27, SSRC 28..31, timestamp 32..35, base sequence 36..37, member
        // count 38, payload type 39, length table 40..61, zero 62..63; a CRC-32 over everything
        // before it closes the datagram.
        if (length < HEADER_BYTES + 16 || length > MAX_FEC_DATAGRAM_BYTES
                || readUnsignedByte(bytes, offset + 8) != VERSION
                || readUnsignedByte(bytes, offset + 9) != 0
                || readUnsignedShort(bytes, offset + 10) != HEADER_BYTES
                || readLong(bytes, offset + 12) != boundGeneration
                || readLong(bytes, offset + 20) != boundFeedbackTag
                || readUnsignedInt(bytes, offset + 28) != boundSsrc
                || readUnsignedByte(bytes, offset + 38) < 4
                || readUnsignedByte(bytes, offset + 38) > 16
                || readUnsignedByte(bytes, offset + 39) != boundPayloadType
                || readUnsignedShort(bytes, offset + 62) != 0
                || crc32(bytes, offset, length - CRC_BYTES)
                        != readUnsignedInt(bytes, offset + length - CRC_BYTES)) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }

        // The checks above keep count within 4..16.
        int count = readUnsignedByte(bytes, offset + 38);
        int maxLength = 0;
        // Entries for group members must lie in 12..1400 and the unused ones must be zero;
        // maxLength becomes the longest member and the parity payload size.
        for (int i = 0; i < 16; i++) {
            int packetLength = readPackedLength(bytes, offset, i);
            if (i < count) {
                if (packetLength < 12 || packetLength > MAX_PACKET_BYTES) {
                    stats.recordMediaFecInvalid(1L);
                    return null;
                }
            } else if (packetLength != 0) {
                stats.recordMediaFecInvalid(1L);
                return null;
            }
            if (packetLength > maxLength) {
                maxLength = packetLength;
            }
        }
        // The datagram must be exactly header, payload and CRC; for member lengths 200, 300, 250
        // and 100 that is 64 + 300 + 4 = 368 bytes.
        if (length != HEADER_BYTES + maxLength + CRC_BYTES) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        if (deadlineReached(nowNanos, deadlineNanos)) {
            recordDeadlineExpired();
            expire(nowNanos);
            return null;
        }

        // Sweeping first frees expired slots so the allocation below can reuse them.
        expire(nowNanos);
        int slot = findOrAllocateParitySlot(
                readUnsignedShort(bytes, offset + 36), readUnsignedInt(bytes, offset + 32),
                boundSsrc, boundPayloadType, nowNanos
        );
        // A negative slot means the same group is already held, so the datagram counts as a drop.
        if (slot < 0) {
            stats.recordMediaFecDrop(1L);
            return null;
        }
        for (int i = 0; i < 16; i++) {
            parityLengths[slot][i] = readPackedLength(bytes, offset, i);
        }
        parityUsed[slot] = true;
        parityBaseSequence[slot] = readUnsignedShort(bytes, offset + 36);
        parityCount[slot] = count;
        parityPayloadType[slot] = boundPayloadType;
        parityMaximumLength[slot] = maxLength;
        parityTimestamp[slot] = readUnsignedInt(bytes, offset + 32);
        paritySsrc[slot] = boundSsrc;
        parityReceivedAtNanos[slot] = nowNanos;
        parityDeadlineNanos[slot] = deadlineNanos;
        // Only the payload is kept; the header and CRC trailer are not copied.
        System.arraycopy(bytes, offset + HEADER_BYTES, parityPackets[slot], 0, maxLength);
        // If the other members have already arrived, the group can recover a packet at once.
        return recoverIfReady(slot, nowNanos);
    }

    RtpPacket offerParity(BorrowedVideoDatagram datagram, long nowNanos) {
        return offerParity(datagram, nowNanos, NO_AU_DEADLINE_NANOS);
    }

    /**
     * Same flow as the byte[] overload, but the bytes are copied into scratch first and the CRC
     * comes from java.util.zip.CRC32, which computes the same standard CRC-32 as the crc32 helper.
     */
    RtpPacket offerParity(BorrowedVideoDatagram datagram, long nowNanos, long deadlineNanos) {
        if (!bound || !looksLikeFec(datagram)) {
            stats.recordMediaFecDrop(1L);
            return null;
        }
        if (!acceptParityRate(nowNanos)) {
            parityRateRejectedForTest++;
            stats.recordMediaFecDrop(1L);
            return null;
        }
        int length = datagram.length();
        // This length check must come before the copy so the bytes fit the 1468-byte scratch.
        if (length < HEADER_BYTES + 16 || length > MAX_FEC_DATAGRAM_BYTES) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        datagram.copyTo(0, parityValidationScratch, 0, length);
        if (readUnsignedByte(parityValidationScratch, 8) != VERSION
                || readUnsignedByte(parityValidationScratch, 9) != 0
                || readUnsignedShort(parityValidationScratch, 10) != HEADER_BYTES
                || readLong(parityValidationScratch, 12) != boundGeneration
                || readLong(parityValidationScratch, 20) != boundFeedbackTag
                || readUnsignedInt(parityValidationScratch, 28) != boundSsrc
                || readUnsignedByte(parityValidationScratch, 38) < 4
                || readUnsignedByte(parityValidationScratch, 38) > 16
                || readUnsignedByte(parityValidationScratch, 39) != boundPayloadType
                || readUnsignedShort(parityValidationScratch, 62) != 0) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        parityValidationCrc32.reset();
        parityValidationCrc32.update(parityValidationScratch, 0, length - CRC_BYTES);
        if (parityValidationCrc32.getValue()
                != readUnsignedInt(parityValidationScratch, length - CRC_BYTES)) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        int count = readUnsignedByte(parityValidationScratch, 38);
        int maxLength = 0;
        for (int i = 0; i < 16; i++) {
            int packetLength = readPackedLength(parityValidationScratch, 0, i);
            if (i < count) {
                if (packetLength < 12 || packetLength > MAX_PACKET_BYTES) {
                    stats.recordMediaFecInvalid(1L);
                    return null;
                }
            } else if (packetLength != 0) {
                stats.recordMediaFecInvalid(1L);
                return null;
            }
            if (packetLength > maxLength) {
                maxLength = packetLength;
            }
        }
        if (length != HEADER_BYTES + maxLength + CRC_BYTES) {
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        if (deadlineReached(nowNanos, deadlineNanos)) {
            recordDeadlineExpired();
            expire(nowNanos);
            return null;
        }

        expire(nowNanos);
        int slot = findOrAllocateParitySlot(
                readUnsignedShort(parityValidationScratch, 36),
                readUnsignedInt(parityValidationScratch, 32),
                boundSsrc, boundPayloadType, nowNanos
        );
        if (slot < 0) {
            stats.recordMediaFecDrop(1L);
            return null;
        }
        for (int i = 0; i < 16; i++) {
            parityLengths[slot][i] = readPackedLength(parityValidationScratch, 0, i);
        }
        parityUsed[slot] = true;
        parityBaseSequence[slot] = readUnsignedShort(parityValidationScratch, 36);
        parityCount[slot] = count;
        parityPayloadType[slot] = boundPayloadType;
        parityMaximumLength[slot] = maxLength;
        parityTimestamp[slot] = readUnsignedInt(parityValidationScratch, 32);
        paritySsrc[slot] = boundSsrc;
        parityReceivedAtNanos[slot] = nowNanos;
        parityDeadlineNanos[slot] = deadlineNanos;
        System.arraycopy(
                parityValidationScratch,
                HEADER_BYTES,
                parityPackets[slot],
                0,
                maxLength
        );
        return recoverIfReady(slot, nowNanos);
    }

    /**
     * Sweeps both tables, freeing entries past their deadline or TTL and counting each.
     */
    void expire(long nowNanos) {
        for (int i = 0; i < originalUsed.length; i++) {
            expireOriginalSlotIfNeeded(i, nowNanos);
        }
        for (int i = 0; i < parityUsed.length; i++) {
            expireParitySlotIfNeeded(i, nowNanos);
        }
    }

    /**
     * Rebuilds the one missing member of a parity group by XORing the parity payload with every
     * present member, then checks that the result is the expected RTP packet.
     */
    private RtpPacket recoverIfReady(int parityIndex, long nowNanos) {
        if (!parityUsed[parityIndex]) {
            return null;
        }
        if (expireParitySlotIfNeeded(parityIndex, nowNanos)) {
            return null;
        }
        long recoveredDeadline = parityDeadlineNanos[parityIndex];
        long recoveredReceivedAtNanos = parityReceivedAtNanos[parityIndex];
        int missingGroupIndex = -1;
        int missingCount = 0;
        // The first pass counts missing members, checks the stored lengths and collects the
        // earliest deadline and receive time.
        for (int groupIndex = 0; groupIndex < parityCount[parityIndex]; groupIndex++) {
            int originalIndex = findOriginal(
                    parityBaseSequence[parityIndex] + groupIndex,
                    parityTimestamp[parityIndex], paritySsrc[parityIndex],
                    parityPayloadType[parityIndex], nowNanos
            );
            if (originalIndex < 0) {
                missingCount++;
                // XOR parity can rebuild only one missing member, so with two or more missing the
                // group stays stored and waits.
                if (missingCount > 1) {
                    return null;
                }
                missingGroupIndex = groupIndex;
            } else {
                // A stored packet whose length differs from the header table is not the one the
                // parity covers, so the group is dropped as invalid.
                if (originalLength[originalIndex] != parityLengths[parityIndex][groupIndex]) {
                    clearParitySlot(parityIndex);
                    stats.recordMediaFecInvalid(1L);
                    return null;
                }
                recoveredDeadline = earlierDeadline(
                        recoveredDeadline, originalDeadlineNanos[originalIndex]
                );
                recoveredReceivedAtNanos = Math.min(
                        recoveredReceivedAtNanos, originalReceivedAtNanos[originalIndex]
                );
            }
        }
        // With every member present the parity has nothing to rebuild, so it is freed and counted
        // as a drop.
        if (missingCount == 0) {
            clearParitySlot(parityIndex);
            stats.recordMediaFecDrop(1L);
            return null;
        }

        int parityLength = parityMaximumLength[parityIndex];
        // Starting from the parity payload, XORing each present member cancels it out, leaving the
        // missing packet.
        System.arraycopy(parityPackets[parityIndex], 0, recoveryScratch, 0, parityLength);
        for (int groupIndex = 0; groupIndex < parityCount[parityIndex]; groupIndex++) {
            if (groupIndex == missingGroupIndex) {
                continue;
            }
            int originalIndex = findOriginal(
                    parityBaseSequence[parityIndex] + groupIndex,
                    parityTimestamp[parityIndex], paritySsrc[parityIndex],
                    parityPayloadType[parityIndex], nowNanos
            );
            if (originalIndex < 0) {
                return null;
            }
            // Shorter members affect only their own length; the bytes past their end act as zero
            // padding.
            for (int inner = 0; inner < originalLength[originalIndex]; inner++) {
                recoveryScratch[inner] ^= originalPackets[originalIndex][inner];
            }
        }

        // For members of 100, 120 and 90 bytes with the 90-byte one missing, the parity is 120
        // bytes, and after the XOR bytes 90..119 must all be zero.
        int recoveredLength = parityLengths[parityIndex][missingGroupIndex];
        for (int i = recoveredLength; i < parityLength; i++) {
            if (recoveryScratch[i] != 0) {
                clearParitySlot(parityIndex);
                stats.recordMediaFecInvalid(1L);
                return null;
            }
        }
        RtpPacket recovered;
        try {
            // A parse failure means the XOR result is not a valid RTP packet, so the group is
            // dropped as invalid.
            recovered = RtpPacket.parse(recoveryScratch, recoveredLength);
        } catch (IllegalArgumentException error) {
            clearParitySlot(parityIndex);
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        // The expected sequence wraps at 16 bits: base 65534 plus index 3 gives 1.
        int expectedSequence = (parityBaseSequence[parityIndex] + missingGroupIndex) & 0xFFFF;
        if (recovered.sequenceNumber != expectedSequence
                || recovered.timestamp != parityTimestamp[parityIndex]
                || recovered.ssrc != paritySsrc[parityIndex]
                || recovered.payloadType != parityPayloadType[parityIndex]) {
            clearParitySlot(parityIndex);
            stats.recordMediaFecInvalid(1L);
            return null;
        }
        // The rebuilt packet is stored as an original so later groups can use it, carrying the
        // earliest deadline found among the group.
        storeOriginal(recoveryScratch, 0, recoveredLength, recovered.sequenceNumber,
                recovered.timestamp, recovered.ssrc, recovered.payloadType, nowNanos,
                recoveredDeadline
        );
        // Age runs from the earliest receive time in the group and is clamped at zero if the clock
        // went backwards.
        lastRecoveryAgeNanosForTest = Math.max(0L, nowNanos - recoveredReceivedAtNanos);
        stats.recordMediaFecRecoveryAge(lastRecoveryAgeNanosForTest);
        clearParitySlot(parityIndex);
        stats.recordMediaFecRecovered(1L);
        return recovered;
    }

    /**
     * Places a packet in slot sequence & 0x7F, so sequences 5 and 133 share slot 5 and the later
     * one replaces the earlier.
     */
    private void storeOriginal(
            byte[] bytes, int offset, int length, int sequence, long timestamp, long ssrc,
            int payloadType, long nowNanos, long deadlineNanos
    ) {
        int index = sequence & 0x7F;
        // Expiring the slot first keeps a stale occupant from being counted as a collision drop.
        expireOriginalSlotIfNeeded(index, nowNanos);
        // The same packet arriving again keeps the earlier of its two deadlines instead of taking
        // the new one.
        boolean replacingSamePacket = originalUsed[index]
                && originalSequence[index] == (sequence & 0xFFFF)
                && originalTimestamp[index] == timestamp
                && originalSsrc[index] == (ssrc & 0xFFFF_FFFFL)
                && originalPayloadType[index] == payloadType;
        // A different packet already in the slot is overwritten and counted as a drop.
        if (originalUsed[index] && (originalSequence[index] != (sequence & 0xFFFF)
                || originalTimestamp[index] != timestamp
                || originalSsrc[index] != (ssrc & 0xFFFF_FFFFL)
                || originalPayloadType[index] != payloadType)) {
            stats.recordMediaFecDrop(1L);
        }
        System.arraycopy(bytes, offset, originalPackets[index], 0, length);
        originalUsed[index] = true;
        originalSequence[index] = sequence & 0xFFFF;
        originalLength[index] = length;
        originalPayloadType[index] = payloadType;
        originalTimestamp[index] = timestamp;
        originalSsrc[index] = ssrc & 0xFFFF_FFFFL;
        // The receive time is refreshed even for a repeat, which restarts its TTL.
        originalReceivedAtNanos[index] = nowNanos;
        originalDeadlineNanos[index] = replacingSamePacket
                ? earlierDeadline(originalDeadlineNanos[index], deadlineNanos)
                : deadlineNanos;
    }

    /**
     * Same logic as the byte[] overload, copying bytes through the borrowed datagram.
     */
    private void storeOriginal(
            BorrowedVideoDatagram datagram, int length, int sequence, long timestamp, long ssrc,
            int payloadType, long nowNanos, long deadlineNanos
    ) {
        int index = sequence & 0x7F;
        expireOriginalSlotIfNeeded(index, nowNanos);
        boolean replacingSamePacket = originalUsed[index]
                && originalSequence[index] == (sequence & 0xFFFF)
                && originalTimestamp[index] == timestamp
                && originalSsrc[index] == (ssrc & 0xFFFF_FFFFL)
                && originalPayloadType[index] == payloadType;
        if (originalUsed[index] && (originalSequence[index] != (sequence & 0xFFFF)
                || originalTimestamp[index] != timestamp
                || originalSsrc[index] != (ssrc & 0xFFFF_FFFFL)
                || originalPayloadType[index] != payloadType)) {
            stats.recordMediaFecDrop(1L);
        }
        datagram.copyTo(0, originalPackets[index], 0, length);
        originalUsed[index] = true;
        originalSequence[index] = sequence & 0xFFFF;
        originalLength[index] = length;
        originalPayloadType[index] = payloadType;
        originalTimestamp[index] = timestamp;
        originalSsrc[index] = ssrc & 0xFFFF_FFFFL;
        originalReceivedAtNanos[index] = nowNanos;
        originalDeadlineNanos[index] = replacingSamePacket
                ? earlierDeadline(originalDeadlineNanos[index], deadlineNanos)
                : deadlineNanos;
    }

    /**
     * Returns the slot only when sequence, timestamp, SSRC and payload type all match, else -1;
     * the slot is expired first so stale packets are never used.
     */
    private int findOriginal(int sequence, long timestamp, long ssrc, int payloadType, long nowNanos) {
        int index = sequence & 0x7F;
        expireOriginalSlotIfNeeded(index, nowNanos);
        if (!originalUsed[index]
                || originalSequence[index] != (sequence & 0xFFFF)
                || originalTimestamp[index] != timestamp
                || originalSsrc[index] != (ssrc & 0xFFFF_FFFFL)
                || originalPayloadType[index] != payloadType) {
            return -1;
        }
        return index;
    }

    /**
     * Merges the given deadline with every parity group of the same frame, writes the result back
     * into those groups and returns it, so an AU deadline spreads in both directions.
     */
    private long tightenParityDeadlineForAu(
            long timestamp, long ssrc, int payloadType, long deadlineNanos
    ) {
        long unsignedSsrc = ssrc & 0xFFFF_FFFFL;
        for (int index = 0; index < parityUsed.length; index++) {
            if (parityUsed[index]
                    && parityTimestamp[index] == timestamp
                    && paritySsrc[index] == unsignedSsrc
                    && parityPayloadType[index] == payloadType) {
                deadlineNanos = earlierDeadline(deadlineNanos, parityDeadlineNanos[index]);
                parityDeadlineNanos[index] = deadlineNanos;
            }
        }
        return deadlineNanos;
    }

    /**
     * Applies an access-unit deadline to buffered originals and parity of one frame, freeing and
     * counting those already past it; calls without a deadline or for another stream do nothing.
     */
    void tightenAuDeadline(
            long timestamp, long ssrc, int payloadType, long deadlineNanos, long nowNanos
    ) {
        long unsignedSsrc = ssrc & 0xFFFF_FFFFL;
        long unsignedTimestamp = timestamp & 0xFFFF_FFFFL;
        if (!bound || deadlineNanos == NO_AU_DEADLINE_NANOS
                || unsignedSsrc != boundSsrc || payloadType != boundPayloadType) {
            return;
        }
        for (int index = 0; index < originalUsed.length; index++) {
            // The expiry check comes last in the condition, so only entries of this frame are
            // swept here.
            if (!originalUsed[index]
                    || originalTimestamp[index] != unsignedTimestamp
                    || originalSsrc[index] != unsignedSsrc
                    || originalPayloadType[index] != payloadType
                    || expireOriginalSlotIfNeeded(index, nowNanos)) {
                continue;
            }
            originalDeadlineNanos[index] = earlierDeadline(originalDeadlineNanos[index], deadlineNanos);
            // Reached deadlines free originals directly and free parity through clearParitySlot,
            // each counted as deadline expiry.
            if (deadlineReached(nowNanos, originalDeadlineNanos[index])) {
                originalUsed[index] = false;
                originalDeadlineNanos[index] = NO_AU_DEADLINE_NANOS;
                recordDeadlineExpired();
            }
        }
        for (int index = 0; index < parityUsed.length; index++) {
            if (!parityUsed[index]
                    || parityTimestamp[index] != unsignedTimestamp
                    || paritySsrc[index] != unsignedSsrc
                    || parityPayloadType[index] != payloadType
                    || expireParitySlotIfNeeded(index, nowNanos)) {
                continue;
            }
            parityDeadlineNanos[index] = earlierDeadline(parityDeadlineNanos[index], deadlineNanos);
            if (deadlineReached(nowNanos, parityDeadlineNanos[index])) {
                clearParitySlot(index);
                recordDeadlineExpired();
            }
        }
    }

    /**
     * Returns the stored deadline of an identical packet, or the sentinel when the slot holds
     * something else or nothing.
     */
    private long existingOriginalDeadline(int sequence, long timestamp, long ssrc, int payloadType) {
        int index = sequence & 0x7F;
        if (!originalUsed[index]
                || originalSequence[index] != (sequence & 0xFFFF)
                || originalTimestamp[index] != timestamp
                || originalSsrc[index] != (ssrc & 0xFFFF_FFFFL)
                || originalPayloadType[index] != payloadType) {
            return NO_AU_DEADLINE_NANOS;
        }
        return originalDeadlineNanos[index];
    }

    /**
     * Returns true when the slot was freed; only deadline expiry of originals is reported, TTL
     * expiry is not.
     */
    private boolean expireOriginalSlotIfNeeded(int index, long nowNanos) {
        if (!originalUsed[index]) {
            return false;
        }
        int reason = expirationReason(
                nowNanos, originalReceivedAtNanos[index], originalDeadlineNanos[index]
        );
        if (reason == NOT_EXPIRED) {
            return false;
        }
        originalUsed[index] = false;
        originalDeadlineNanos[index] = NO_AU_DEADLINE_NANOS;
        if (reason == DEADLINE_EXPIRED) {
            recordDeadlineExpired();
        }
        return true;
    }

    /**
     * Returns true when the slot was freed, counting deadline and TTL expiry in separate stats.
     */
    private boolean expireParitySlotIfNeeded(int index, long nowNanos) {
        if (!parityUsed[index]) {
            return false;
        }
        int reason = expirationReason(
                nowNanos, parityReceivedAtNanos[index], parityDeadlineNanos[index]
        );
        if (reason == NOT_EXPIRED) {
            return false;
        }
        clearParitySlot(index);
        if (reason == DEADLINE_EXPIRED) {
            recordDeadlineExpired();
        } else {
            stats.recordMediaFecExpired(1L);
        }
        return true;
    }

    private void recordDeadlineExpired() {
        deadlineExpiredEntriesForTest++;
        stats.recordMediaFecDeadlineExpired(1L);
    }

    /**
     * Prefers the first free slot and returns -1 for a group already held; otherwise evicts the
     * group with the earliest receive time and counts a drop.
     */
    private int findOrAllocateParitySlot(
            int baseSequence, long timestamp, long ssrc, int payloadType, long nowNanos
    ) {
        int empty = -1;
        int oldest = -1;
        long oldestTime = Long.MAX_VALUE;
        for (int i = 0; i < parityUsed.length; i++) {
            if (!parityUsed[i]) {
                if (empty < 0) {
                    empty = i;
                }
                continue;
            }
            if (parityBaseSequence[i] == baseSequence
                    && parityTimestamp[i] == timestamp
                    && paritySsrc[i] == ssrc
                    && parityPayloadType[i] == payloadType) {
                // Treat an exact parity group as a datagram replay.
                return -1;
            }
            if (parityReceivedAtNanos[i] < oldestTime) {
                oldest = i;
                oldestTime = parityReceivedAtNanos[i];
            }
        }
        if (empty >= 0) {
            return empty;
        }
        if (oldest >= 0) {
            clearParitySlot(oldest);
            stats.recordMediaFecDrop(1L);
            parityReceivedAtNanos[oldest] = nowNanos;
        }
        return oldest;
    }

    /**
     * Keeps a sliding window of accept times, dropping entries a second or older before checking
     * both limits, and records the new time only when accepted.
     */
    private boolean acceptParityRate(long nowNanos) {
        while (parityRateCount > 0) {
            long age = nowNanos - parityRateNanos[parityRateHead];
            // A negative age means the clock went backwards, so the whole history is discarded.
            if (age < 0L) {
                parityRateHead = 0;
                parityRateCount = 0;
                break;
            }
            if (age < ONE_SECOND_NANOS) {
                break;
            }
            parityRateHead = (parityRateHead + 1) % MAX_PARITY_PER_SECOND;
            parityRateCount--;
        }
        if (parityRateCount >= MAX_PARITY_PER_SECOND) {
            return false;
        }
        int recentCount = 0;
        // Times are appended in order, so the scan goes from newest to oldest and stops at the
        // first one 10 ms old or more; with 31 recent the datagram is accepted as the 32nd, and
        // with 32 it is refused.
        for (int i = 1; i <= parityRateCount; i++) {
            int index = parityRateHead + parityRateCount - i;
            if (index >= MAX_PARITY_PER_SECOND) {
                index -= MAX_PARITY_PER_SECOND;
            }
            long age = nowNanos - parityRateNanos[index];
            if (age >= 0L && age < TEN_MS_NANOS) {
                recentCount++;
                if (recentCount >= MAX_PARITY_PER_TEN_MS) {
                    return false;
                }
            } else {
                break;
            }
        }
        // The new time goes at the wrapped tail of the ring.
        int tail = parityRateHead + parityRateCount;
        if (tail >= MAX_PARITY_PER_SECOND) {
            tail -= MAX_PARITY_PER_SECOND;
        }
        parityRateNanos[tail] = nowNanos;
        parityRateCount++;
        return true;
    }

    /**
     * Other fields of the slot are left as they are; a false parityUsed makes every reader ignore
     * them.
     */
    private void clearParitySlot(int index) {
        parityUsed[index] = false;
        parityCount[index] = 0;
        parityMaximumLength[index] = 0;
        parityDeadlineNanos[index] = NO_AU_DEADLINE_NANOS;
    }

    private int activeParityCount() {
        int count = 0;
        for (boolean used : parityUsed) {
            if (used) {
                count++;
            }
        }
        return count;
    }

    /**
     * A reached deadline takes precedence over TTL; with receipt at 1 ms and now 10 ms the age is
     * 9 ms, at least 8 ms, so the result is TTL_EXPIRED.
     */
    private static int expirationReason(long nowNanos, long receivedNanos, long deadlineNanos) {
        if (deadlineReached(nowNanos, deadlineNanos)) {
            return DEADLINE_EXPIRED;
        }
        long age = nowNanos - receivedNanos;
        return age < 0L || age >= TTL_NANOS ? TTL_EXPIRED : NOT_EXPIRED;
    }

    /**
     * Picks the earlier deadline, treating the sentinel as "none" so a real deadline always wins
     * over it.
     */
    private static long earlierDeadline(long first, long second) {
        if (first == NO_AU_DEADLINE_NANOS) {
            return second;
        }
        if (second == NO_AU_DEADLINE_NANOS) {
            return first;
        }
        return Math.min(first, second);
    }

    /**
     * Reads entry index as 11 bits, most significant first; entry 2 covers bits 22..32, which
     * start at byte 42 bit 6 and end in byte 44.
     */
    private static int readPackedLength(byte[] bytes, int offset, int index) {
        int position = index * 11;
        int value = 0;
        for (int bit = 0; bit < 11; bit++) {
            int absolute = position + bit;
            int packed = bytes[offset + LENGTH_TABLE_OFFSET + (absolute >>> 3)] & 0xFF;
            int one = (packed >>> (7 - (absolute & 7))) & 1;
            value = (value << 1) | one;
        }
        return value;
    }

    private static int readUnsignedByte(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF;
    }

    /**
     * Multi-byte header fields are big-endian; SSRC and timestamp are read as unsigned values in a
     * long.
     */
    private static int readUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    private static long readUnsignedInt(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 0xFF) << 24)
                | ((long) (bytes[offset + 1] & 0xFF) << 16)
                | ((long) (bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFFL);
    }

    private static long readLong(byte[] bytes, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFFL);
        }
        return value;
    }

    /**
     * Bitwise reflected CRC-32 with polynomial 0xEDB88320, all-ones start and final complement,
     * the same value java.util.zip.CRC32 gives.
     */
    private static long crc32(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF_FFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[offset + i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ ((crc & 1) == 0 ? 0 : 0xEDB8_8320);
            }
        }
        return (~crc) & 0xFFFF_FFFFL;
    }

    /**
     * Counts occupied original slots, including any whose TTL has passed but that no sweep has yet
     * freed.
     */
    int activeOriginalCountForTest() {
        int count = 0;
        for (boolean used : originalUsed) {
            if (used) {
                count++;
            }
        }
        return count;
    }

    int activeParityCountForTest() {
        return activeParityCount();
    }

    long parityRateRejectedCountForTest() {
        return parityRateRejectedForTest;
    }

    long deadlineExpiredEntryCountForTest() {
        return deadlineExpiredEntriesForTest;
    }

    long lastRecoveryAgeNanosForTest() {
        return lastRecoveryAgeNanosForTest;
    }

    /**
     * Inclusive: the deadline is reached at exactly nowNanos, and the sentinel is never reached.
     */
    private static boolean deadlineReached(long nowNanos, long deadlineNanos) {
        return deadlineNanos != NO_AU_DEADLINE_NANOS && nowNanos >= deadlineNanos;
    }

    /**
     * The distance is taken modulo 65536, so with base 65530 and count 8, sequence 1 (distance 7)
     * is in the group and sequence 2 (distance 8) is not.
     */
    private static boolean sequenceInGroup(int sequence, int base, int count) {
        int distance = (sequence - base) & 0xFFFF;
        return distance < count;
    }
}
