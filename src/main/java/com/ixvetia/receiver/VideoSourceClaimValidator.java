/*
 * Decides whether one RTP packet may claim a video source: the payload must be present and
 * consistent, the payload type must equal the constant for the selected codec, and the payload
 * must be a parameter set NAL unit or an aggregation packet holding at least one. canClaim picks
 * the codec path. Each path checks the NAL header and walks aggregated children as 16-bit
 * length-prefixed units, rejecting the whole packet on any malformed child. A codec name other
 * than h264 or hevc yields false.
 */
package com.ixvetia.receiver;

/** Checks whether an RTP packet carries parameter sets of the selected codec. */
final class VideoSourceClaimValidator {

    private static final int H264_STAP_A = 24;
    private static final int HEVC_AP = 48;
    private static final int H264_PAYLOAD_TYPE = 96;
    private static final int HEVC_PAYLOAD_TYPE = 98;

    boolean canClaim(String selectedCodec, RtpPacket packet) {
        // Without a borrowed payload, an owned array whose length equals payloadLength is
        // required; a borrowed payload is checked on payloadLength alone.
        if (packet == null
            || packet.payloadLength <= 0
            || !packet.hasBorrowedPayload()
                && (packet.payload == null
                || packet.payloadLength != packet.payload.length)) {
            return false;
        }
        if ("h264".equals(selectedCodec)) {
            return packet.payloadType == H264_PAYLOAD_TYPE
                && isH264ParameterSetPacket(packet);
        }
        return "hevc".equals(selectedCodec)
            && packet.payloadType == HEVC_PAYLOAD_TYPE
            && isHevcParameterSetPacket(packet);
    }

    private static boolean isH264ParameterSetPacket(RtpPacket packet) {
        int end = packet.payloadLength;
        // Fewer than two payload bytes or a set forbidden bit fails at once.
        if (end < 2 || hasH264ForbiddenBit(packet, 0)) {
            return false;
        }
        int nalType = packet.payloadUnsignedByteAt(0) & 0x1F;
        // Parameter sets and STAP-A packets must carry a non-zero NRI.
        if (isH264ParameterSet(nalType)) {
            return hasH264ReferencePriority(packet, 0);
        }
        if (nalType != H264_STAP_A || !hasH264ReferencePriority(packet, 0)) {
            return false;
        }
        boolean sawParameterSet = false;
        // Children start after the one-byte STAP-A header, each as a big-endian 16-bit length
        // followed by the NAL unit; bytes 0x00 0x05 at offset 1 claim a 5-byte child at offsets 3
        // to 7.
        int offset = 1;
        while (offset < end) {
            if (end - offset < 2) {
                return false;
            }
            int length = unsignedShort(packet, offset);
            offset += 2;
            // A child shorter than two bytes or running past the payload end rejects the whole
            // packet.
            if (length < 2 || length > end - offset) {
                return false;
            }
            int childType = packet.payloadUnsignedByteAt(offset) & 0x1F;
            // Aggregated children must be single NAL units (types 1..23).
            if (hasH264ForbiddenBit(packet, offset)
                || childType < 1 || childType > 23) {
                return false;
            }
            if (isH264ParameterSet(childType)) {
                if (!hasH264ReferencePriority(packet, offset)) {
                    return false;
                }
                sawParameterSet = true;
            }
            offset += length;
        }
        // Well-formed children alone are not enough; at least one must be of type 7 or 8.
        return sawParameterSet && offset == end;
    }

    private static boolean hasH264ForbiddenBit(RtpPacket packet, int offset) {
        return (packet.payloadUnsignedByteAt(offset) & 0x80) != 0;
    }

    private static boolean hasH264ReferencePriority(
            RtpPacket packet,
            int offset) {
        // 0x60 selects the two NRI bits, so any non-zero value passes.
        return (packet.payloadUnsignedByteAt(offset) & 0x60) != 0;
    }

    private static boolean isH264ParameterSet(int nalType) {
        return nalType == 7 || nalType == 8;
    }

    private static boolean isHevcParameterSetPacket(RtpPacket packet) {
        int end = packet.payloadLength;
        if (!hasValidHevcHeader(packet, 0, end)) {
            return false;
        }
        int type = hevcType(packet, 0);
        if (isHevcParameterSet(type)) {
            return true;
        }
        if (type != HEVC_AP) {
            return false;
        }
        boolean sawParameterSet = false;
        // The HEVC aggregation header takes two bytes, so children start at offset 2 with the same
        // length prefix as in H.264.
        int offset = 2;
        while (offset < end) {
            if (end - offset < 2) {
                return false;
            }
            int length = unsignedShort(packet, offset);
            offset += 2;
            // Each HEVC child needs at least three bytes and a valid two-byte header before its
            // type is read.
            if (length < 3 || length > end - offset
                || !hasValidHevcHeader(packet, offset, length)) {
                return false;
            }
            int childType = hevcType(packet, offset);
            // Aggregated children may not be APs, FUs or any higher type.
            if (childType >= HEVC_AP) {
                return false;
            }
            if (isHevcParameterSet(childType)) {
                sawParameterSet = true;
            }
            offset += length;
        }
        return sawParameterSet && offset == end;
    }

    private static boolean hasValidHevcHeader(
            RtpPacket packet,
            int offset,
            int length) {
        // The bounds check compares offset with payloadLength - length rather than adding offset
        // and length.
        if (packet == null
            || offset < 0
            || length < 3
            || offset > packet.payloadLength - length) {
            return false;
        }
        // forbidden_zero_bit is the most significant bit of byte 0.
        if ((packet.payloadUnsignedByteAt(offset) & 0x80) != 0) {
            return false;
        }
        // temporal_id_plus1 in the low three bits of byte 1 must not be zero.
        return (packet.payloadUnsignedByteAt(offset + 1) & 0x07) != 0;
    }

    private static int hevcType(RtpPacket packet, int offset) {
        // The type is the six bits after the forbidden bit in byte 0; a byte 0 of 0x40 gives type
        // 32.
        return (packet.payloadUnsignedByteAt(offset) & 0x7E) >> 1;
    }

    private static int unsignedShort(RtpPacket packet, int offset) {
        return (packet.payloadUnsignedByteAt(offset) << 8)
            | packet.payloadUnsignedByteAt(offset + 1);
    }

    private static boolean isHevcParameterSet(int nalType) {
        // Types 32, 33 and 34 are the HEVC VPS, SPS and PPS.
        return nalType == 32 || nalType == 33 || nalType == 34;
    }
}
