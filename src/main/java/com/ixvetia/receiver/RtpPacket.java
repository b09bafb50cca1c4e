package com.ixvetia.receiver;

import java.util.Arrays;

/**
 * One RTP version 2 packet (RFC 3550), immutable once parsed.
 *
 * <p>The 32-bit header fields are kept unsigned in a long because the FEC and reorder paths
 * compare them with values read as {@code readUnsignedInt} or masked with 0xFFFFFFFF; a signed
 * SSRC above 2^31 would never match. The sequence number is 0..65535 for the same reason.
 *
 * <p>A packet either owns its payload or borrows it. An owned payload is a fresh array that starts
 * at index 0 and is exactly {@link #payloadLength} long, so callers may reuse their receive buffer
 * at once. A borrowed payload ({@link #parseBorrowed}) stays in the transport's datagram buffer:
 * {@link #payload} is null, bytes are read through {@link #payloadUnsignedByteAt}, and every
 * access checks the datagram's activation token, so a packet kept past its datagram callback
 * throws {@link BorrowedVideoDatagram.LeaseViolationException} instead of reading reused bytes.
 * Whoever holds a packet beyond that callback must call {@link #detachOwned()} first.
 */
final class RtpPacket {
    private static final int FIXED_HEADER_BYTES = 12;
    private static final int RTP_VERSION = 2;

    final int sequenceNumber;
    final long timestamp;
    final long ssrc;
    /** 0..127; the marker bit is reported separately. */
    final int payloadType;
    /** Set on the last packet of an access unit, which is where the video path closes it. */
    final boolean marker;
    /** Owned payload, or null when the payload is borrowed. */
    final byte[] payload;
    final int payloadLength;

    private final BorrowedVideoDatagram borrowedDatagram;
    private final long borrowedToken;
    private final int borrowedPayloadOffset;

    private RtpPacket(
            int sequenceNumber,
            long timestamp,
            long ssrc,
            int payloadType,
            boolean marker,
            byte[] payload,
            int payloadLength,
            BorrowedVideoDatagram borrowedDatagram,
            long borrowedToken,
            int borrowedPayloadOffset) {
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
        this.payloadType = payloadType;
        this.marker = marker;
        this.payload = payload;
        this.payloadLength = payloadLength;
        this.borrowedDatagram = borrowedDatagram;
        this.borrowedToken = borrowedToken;
        this.borrowedPayloadOffset = borrowedPayloadOffset;
    }

    /**
     * Parses bytes [0, length) of data into a packet that owns a copy of its payload.
     *
     * @throws IllegalArgumentException for null data, a length outside [12, data.length], or any
     *     malformed header, extension or padding. Both callers count exactly this exception as a
     *     malformed packet.
     */
    static RtpPacket parse(byte[] data, int length) {
        if (data == null) {
            throw new IllegalArgumentException("RTP packet data is null");
        }
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException(
                    "RTP packet length " + length + " outside buffer of " + data.length);
        }
        return parse(data, null, 0L, length);
    }

    /**
     * Parses the datagram's current activation without copying the payload. The result is valid
     * only on the receiving thread and only until the datagram callback returns.
     *
     * @throws IllegalArgumentException for a null datagram or a malformed packet
     * @throws BorrowedVideoDatagram.LeaseViolationException when the view is no longer active
     */
    static RtpPacket parseBorrowed(BorrowedVideoDatagram datagram) {
        if (datagram == null) {
            throw new IllegalArgumentException("RTP datagram is null");
        }
        // One token for the whole parse, so the header and every later payload read refer to the
        // same activation.
        long token = datagram.activationToken();
        return parse(null, datagram, token, datagram.length(token));
    }

    boolean hasBorrowedPayload() {
        return borrowedDatagram != null;
    }

    /**
     * Returns payload byte index as 0..255 for either kind of packet.
     *
     * @throws IndexOutOfBoundsException outside [0, payloadLength)
     */
    int payloadUnsignedByteAt(int index) {
        if (index < 0 || index >= payloadLength) {
            throw new IndexOutOfBoundsException(
                    "payload byte " + index + " outside length " + payloadLength);
        }
        if (borrowedDatagram == null) {
            return payload[index] & 0xFF;
        }
        return borrowedDatagram.unsignedByteAt(borrowedToken, borrowedPayloadOffset + index);
    }

    /**
     * Returns a packet with the same header that owns its payload; an owned packet returns
     * itself. Copying a borrowed payload after its callback has ended throws
     * {@link BorrowedVideoDatagram.LeaseViolationException}.
     */
    RtpPacket detachOwned() {
        if (borrowedDatagram == null) {
            return this;
        }
        byte[] copy = new byte[payloadLength];
        borrowedDatagram.copyTo(borrowedToken, borrowedPayloadOffset, copy, 0, payloadLength);
        return new RtpPacket(sequenceNumber, timestamp, ssrc, payloadType, marker,
                copy, payloadLength, null, 0L, 0);
    }

    /**
     * Exactly one of data and datagram is non-null. Layout: 12 fixed bytes, 4 bytes per CSRC,
     * then an optional extension (4-byte header whose second half counts 32-bit words), payload,
     * and optional padding whose last byte counts the padding bytes including itself.
     */
    private static RtpPacket parse(
            byte[] data, BorrowedVideoDatagram datagram, long token, int length) {
        if (length < FIXED_HEADER_BYTES) {
            throw new IllegalArgumentException("RTP packet shorter than 12 bytes: " + length);
        }
        int first = byteAt(data, datagram, token, 0);
        if ((first >>> 6) != RTP_VERSION) {
            throw new IllegalArgumentException("RTP version is " + (first >>> 6) + ", not 2");
        }
        int second = byteAt(data, datagram, token, 1);
        int sequence = (byteAt(data, datagram, token, 2) << 8) | byteAt(data, datagram, token, 3);
        long rtpTimestamp = unsigned32(data, datagram, token, 4);
        long source = unsigned32(data, datagram, token, 8);

        int headerEnd = FIXED_HEADER_BYTES + 4 * (first & 0x0F);
        if (headerEnd > length) {
            throw new IllegalArgumentException("RTP CSRC list exceeds packet length");
        }
        if ((first & 0x10) != 0) {
            if (length - headerEnd < 4) {
                throw new IllegalArgumentException("RTP extension header exceeds packet length");
            }
            int words = (byteAt(data, datagram, token, headerEnd + 2) << 8)
                    | byteAt(data, datagram, token, headerEnd + 3);
            // At most 12 + 60 + 4 + 4 * 65535 bytes, so the sum cannot overflow.
            headerEnd += 4 + 4 * words;
            if (headerEnd > length) {
                throw new IllegalArgumentException("RTP extension exceeds packet length");
            }
        }
        int payloadEnd = length;
        if ((first & 0x20) != 0) {
            int padding = byteAt(data, datagram, token, length - 1);
            // The count includes its own byte, so zero is invalid, and padding may not reach back
            // into the header.
            if (padding == 0 || padding > length - headerEnd) {
                throw new IllegalArgumentException("RTP padding count " + padding + " is invalid");
            }
            payloadEnd -= padding;
        }
        int payloadBytes = payloadEnd - headerEnd;
        boolean markerBit = (second & 0x80) != 0;
        int type = second & 0x7F;
        if (data != null) {
            return new RtpPacket(sequence, rtpTimestamp, source, type, markerBit,
                    Arrays.copyOfRange(data, headerEnd, payloadEnd), payloadBytes, null, 0L, 0);
        }
        return new RtpPacket(sequence, rtpTimestamp, source, type, markerBit,
                null, payloadBytes, datagram, token, headerEnd);
    }

    private static int byteAt(
            byte[] data, BorrowedVideoDatagram datagram, long token, int index) {
        return data != null ? data[index] & 0xFF : datagram.unsignedByteAt(token, index);
    }

    private static long unsigned32(
            byte[] data, BorrowedVideoDatagram datagram, long token, int index) {
        return ((long) byteAt(data, datagram, token, index) << 24)
                | ((long) byteAt(data, datagram, token, index + 1) << 16)
                | ((long) byteAt(data, datagram, token, index + 2) << 8)
                | (long) byteAt(data, datagram, token, index + 3);
    }
}
