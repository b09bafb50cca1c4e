/*
 * Checks RtpPacket parsing. Header fields must read as unsigned values. The payload must start
 * after the CSRC list and any header extension and end before the padding. Malformed input must
 * raise IllegalArgumentException. A borrowed parse reads through a datagram view and throws
 * LeaseViolationException once that view's activation token has moved on, while a detached owned
 * copy keeps working.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RtpPacketTest {

    @Test
    public void headerFieldsAreUnsignedAndMarkerIsSeparateFromPayloadType() {
        // Byte 1 is 0xE2: the 0x80 bit is the marker and the low seven bits give payload type
        // 0x62, which is 98. The sequence, timestamp and SSRC all have their top bit set, so a
        // signed read would make them negative.
        byte[] data = {
                (byte) 0x80, (byte) 0xE2, (byte) 0xFF, (byte) 0xFE,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xF0,
                (byte) 0x80, 0x00, 0x00, 0x01,
                0x42};

        RtpPacket packet = RtpPacket.parse(data, data.length);

        assertEquals(0xFFFE, packet.sequenceNumber);
        assertEquals(0xFFFFFFF0L, packet.timestamp);
        assertEquals(0x80000001L, packet.ssrc);
        assertEquals(98, packet.payloadType);
        assertTrue(packet.marker);
    }

    @Test
    public void payloadSkipsCsrcsAndExtensionAndExcludesPaddingInAnOwnedCopy() {
        // 0xB2 means version 2 with the padding (0x20) and extension (0x10) bits set and two
        // CSRCs. The payload starts at 12 + 8 + 4 + 4 = 28, and the last byte within the given
        // length, 3, strips three padding bytes.
        byte[] data = {
                (byte) 0xB2, 0x60, 0x00, 0x07, 0, 0, 0, 1, 0, 0, 0, 2,
                // two CSRCs
                1, 1, 1, 1, 2, 2, 2, 2,
                // extension header with one 32-bit word, then the word
                (byte) 0xBE, (byte) 0xDE, 0x00, 0x01, 9, 9, 9, 9,
                // payload
                0x11, 0x22, 0x33,
                // three padding bytes, the last one counting them
                0, 0, 3,
                // beyond the given length
                0x77};

        // The length leaves out the trailing 0x77, so padding is counted back from byte 33.
        RtpPacket packet = RtpPacket.parse(data, data.length - 1);
        // The source's first payload byte is overwritten after parsing, so the 0x11 still seen in
        // packet.payload proves the payload is an owned copy.
        data[28] = 0;

        assertFalse(packet.hasBorrowedPayload());
        assertEquals(3, packet.payloadLength);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, packet.payload);
        assertEquals(0x33, packet.payloadUnsignedByteAt(2));
        assertFalse(packet.marker);
    }

    @Test
    public void malformedPacketsAreRejected() {
        // The smallest well-formed packet: a 12-byte header with version 2 and no flags, then two
        // payload bytes.
        byte[] valid = {(byte) 0x80, 96, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 5, 6};
        // Null data, a length past the end of the array and a length shorter than the fixed header
        // are all rejected.
        assertRejected(null, 12);
        assertRejected(valid, valid.length + 1);
        assertRejected(valid, 11);
        // version 1
        assertRejected(withFirstByte(valid, 0x40), valid.length);
        // one CSRC announced, but only two bytes follow the fixed header
        assertRejected(withFirstByte(valid, 0x81), valid.length);
        // extension announced without room for its header
        assertRejected(withFirstByte(valid, 0x90), valid.length);
        // padding count 6 reaches back into the header; count 0 is invalid
        assertRejected(withFirstByte(valid, 0xA0), valid.length);
        // The padding count is the last byte within the length, index 13; setting it to 0 is
        // rejected.
        byte[] zeroPadding = withFirstByte(valid, 0xA0);
        zeroPadding[13] = 0;
        assertRejected(zeroPadding, valid.length);

        // The extension header announces two 32-bit words (8 bytes), but only four bytes follow
        // it.
        byte[] longExtension = {(byte) 0x90, 96, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1,
                0, 0, 0, 2, 1, 2, 3, 4};
        assertRejected(longExtension, longExtension.length);
    }

    @Test
    public void borrowedPayloadIsReadThroughTheViewAndGoesStaleWithIt() {
        TestDatagram datagram = new TestDatagram(new byte[] {
                (byte) 0x80, 96, 0, 9, 0, 0, 0, 1, 0, 0, 0, 1, (byte) 0xAB, (byte) 0xCD});

        // A borrowed parse leaves payload null and reads payload bytes through the datagram while
        // its token is unchanged.
        RtpPacket packet = RtpPacket.parseBorrowed(datagram);
        assertTrue(packet.hasBorrowedPayload());
        assertNull(packet.payload);
        assertEquals(0xCD, packet.payloadUnsignedByteAt(1));
        // detachOwned copies the payload into an owned packet that keeps the header fields, here
        // sequence 9.
        RtpPacket owned = packet.detachOwned();
        assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD}, owned.payload);
        assertEquals(9, owned.sequenceNumber);

        // Advancing the token plays the transport reusing the datagram; every borrowed read after
        // that must throw.
        datagram.token++;
        try {
            packet.payloadUnsignedByteAt(0);
            fail("a borrowed packet must not read a datagram that was reactivated");
        } catch (BorrowedVideoDatagram.LeaseViolationException expected) {
        }
        assertEquals(0xCD, owned.payloadUnsignedByteAt(1));
    }

    private static byte[] withFirstByte(byte[] data, int first) {
        byte[] copy = data.clone();
        copy[0] = (byte) first;
        return copy;
    }

    private static void assertRejected(byte[] data, int length) {
        try {
            RtpPacket.parse(data, length);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A datagram view whose token the test can move on, as the transport does per datagram. */
    private static final class TestDatagram implements BorrowedVideoDatagram {
        private final byte[] bytes;
        /**
         * Package-visible and mutable so the test can advance it; activationToken reports its
         * current value.
         */
        long token = 1L;

        TestDatagram(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public long activationToken() {
            return token;
        }

        @Override
        public int length() {
            return bytes.length;
        }

        @Override
        public int unsignedByteAt(int offset) {
            return bytes[offset] & 0xFF;
        }

        @Override
        public void copyTo(int offset, byte[] destination, int destinationOffset, int length) {
            System.arraycopy(bytes, offset, destination, destinationOffset, length);
        }
    }
}
