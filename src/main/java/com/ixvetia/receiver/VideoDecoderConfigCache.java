/*
 * Keeps at most one copy per parameter-set slot: slots 0 and 1 for H.264 NAL types 7 and 8, slots
 * 0 to 2 for HEVC types 32 to 34. Each copy is stored with its start code, and the bytes of all
 * copies count against a total cap. Both observe methods reset the cache when the codec changes,
 * classify the NAL header, and replace a slot only if its bytes differ and the new total fits.
 * missingPrefixBytes and copyMissingPrefix then compare the keyframe's present-slot mask with the
 * codec's required mask to size the cached sets and write them in slot order.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

/**
 * Retains the latest H.264/HEVC parameter sets for one codec so that a later
 * keyframe lacking them can be given a prefix built from the cache.
 */
final class VideoDecoderConfigCache {
    static final int MAX_PARAMETER_SET_NAL_BYTES = 64 * 1024;
    static final int MAX_TOTAL_CACHE_BYTES = 192 * 1024;

    private static final int BIT_FIRST = 1;
    private static final int BIT_SECOND = 1 << 1;
    private static final int BIT_THIRD = 1 << 2;

    private VideoAccessUnitClassifier.Codec codec;
    private final byte[][] parameterSets = new byte[3][];
    private int cachedBytes;

    synchronized void reset(VideoAccessUnitClassifier.Codec codec) {
        this.codec = codec;
        Arrays.fill(parameterSets, null);
        cachedBytes = 0;
    }

    /**
     * Caches a parameter-set NAL given with its Annex B start code and returns
     * its slot bit, or zero when it is not a parameter set. A NAL over the
     * per-set or total size limit keeps its bit but is not stored.
     */
    synchronized int observeAnnexBNal(
            VideoAccessUnitClassifier.Codec codec,
            byte[] nal,
            int boundedLength) {
        if (codec == null) return 0;
        // A codec switch drops every cached set before classifying, so sets from two codecs never
        // mix.
        if (this.codec != codec) reset(codec);

        int header = annexBHeaderOffset(nal, boundedLength);
        if (header < 0) return 0;
        int slot = parameterSetSlot(
                codec, nal, header, boundedLength);
        if (slot < 0) return 0;
        int bit = 1 << slot;
        // The per-set size limit is measured including the start code.
        if (boundedLength > MAX_PARAMETER_SET_NAL_BYTES) return bit;

        byte[] existing = parameterSets[slot];
        int oldBytes = existing == null ? 0 : existing.length;
        // Identical bytes, start code included, leave the cache unchanged; the same NAL behind a
        // 3-byte rather than a 4-byte start code counts as different and is replaced.
        if (sameBytes(existing, nal, boundedLength)) return bit;

        // Example: with a total of 1000, a 40-byte old copy and a 60-byte new NAL give 1020. If
        // the result exceeded 196608, the old copy would stay.
        int newTotal = cachedBytes - oldBytes + boundedLength;
        if (newTotal > MAX_TOTAL_CACHE_BYTES) return bit;
        parameterSets[slot] = Arrays.copyOf(nal, boundedLength);
        cachedBytes = newTotal;
        return bit;
    }

    /** Caches a NAL unit given without start code, stored with a 4-byte one. */
    synchronized int observeNalUnit(
            VideoAccessUnitClassifier.Codec codec,
            byte[] source,
            int offset,
            int length) {
        if (codec == null || source == null || offset < 0 || length <= 0
                || offset > source.length - length) {
            return 0;
        }
        if (this.codec != codec) reset(codec);
        int slot = parameterSetSlot(
                codec, source, offset, offset + length);
        if (slot < 0) return 0;
        int bit = 1 << slot;
        // Four bytes are subtracted for the start code added on storage, so a stored copy meets
        // the same limit as an Annex B input.
        if (length > MAX_PARAMETER_SET_NAL_BYTES - 4) return bit;

        int annexBBytes = length + 4;
        byte[] existing = parameterSets[slot];
        int oldBytes = existing == null ? 0 : existing.length;
        if (sameCanonicalAnnexB(existing, source, offset, length)) {
            return bit;
        }
        int newTotal = cachedBytes - oldBytes + annexBBytes;
        if (newTotal > MAX_TOTAL_CACHE_BYTES) return bit;
        byte[] next = new byte[annexBBytes];
        // A new array is zero-filled, so bytes 0 to 2 are already zero and the copy begins with 00
        // 00 00 01.
        next[3] = 1;
        System.arraycopy(source, offset, next, 4, length);
        parameterSets[slot] = next;
        cachedBytes = newTotal;
        return bit;
    }

    synchronized int requiredMask(VideoAccessUnitClassifier.Codec codec) {
        if (codec == VideoAccessUnitClassifier.Codec.H264) {
            return BIT_FIRST | BIT_SECOND;
        }
        if (codec == VideoAccessUnitClassifier.Codec.HEVC) {
            return BIT_FIRST | BIT_SECOND | BIT_THIRD;
        }
        return 0;
    }

    /**
     * Returns the complete prefix size, or -1 if any required slot is absent
     * or the cache was initialised for another codec.
     */
    synchronized int missingPrefixBytes(
            VideoAccessUnitClassifier.Codec codec,
            int keyframePresentMask) {
        int required = requiredMask(codec);
        if (required == 0) return -1;
        // Example for HEVC: required 0b111 and keyframe mask 0b001 give missing 0b110, so slots 1
        // and 2 are summed.
        int missing = required & ~keyframePresentMask;
        if (missing == 0) return 0;
        // This check comes after the zero case, so a keyframe carrying all of its own sets needs
        // no cache even when the cache holds another codec.
        if (this.codec != codec) return -1;

        int total = 0;
        for (int slot = 0; slot < parameterSets.length; slot++) {
            if ((missing & (1 << slot)) == 0) continue;
            byte[] cached = parameterSets[slot];
            if (cached == null) return -1;
            total += cached.length;
        }
        return total;
    }

    synchronized int copyMissingPrefix(
            VideoAccessUnitClassifier.Codec codec,
            int keyframePresentMask,
            byte[] output,
            int offset) {
        int required = missingPrefixBytes(codec, keyframePresentMask);
        // The bounds check makes every copy below fit, and a -1 from missingPrefixBytes becomes an
        // exception.
        if (required < 0 || output == null || offset < 0
                || offset > output.length - required) {
            throw new IllegalArgumentException(
                    "decoder config prefix destination is invalid");
        }
        int missing = requiredMask(codec) & ~keyframePresentMask;
        for (int slot = 0; slot < parameterSets.length; slot++) {
            if ((missing & (1 << slot)) == 0) continue;
            byte[] cached = parameterSets[slot];
            System.arraycopy(cached, 0, output, offset, cached.length);
            offset += cached.length;
        }
        // Returns the offset just past the written prefix, not the number of bytes written.
        return offset;
    }

    synchronized int cachedBytes() {
        return cachedBytes;
    }

    private static boolean sameBytes(
            byte[] existing,
            byte[] candidate,
            int length) {
        if (existing == null || candidate == null
                || existing.length != length) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (existing[index] != candidate[index]) return false;
        }
        return true;
    }

    private static boolean sameCanonicalAnnexB(
            byte[] cached,
            byte[] source,
            int offset,
            int nalLength) {
        if (cached == null || cached.length != nalLength + 4
                || cached[0] != 0 || cached[1] != 0
                || cached[2] != 0 || cached[3] != 1) {
            return false;
        }
        for (int index = 0; index < nalLength; index++) {
            if (cached[index + 4] != source[offset + index]) return false;
        }
        return true;
    }

    private static int parameterSetSlot(
            VideoAccessUnitClassifier.Codec codec,
            byte[] data,
            int offset,
            int limit) {
        if (codec == VideoAccessUnitClassifier.Codec.H264) {
            // Rejects a NAL with its forbidden bit set or with fewer than two bytes before the
            // limit; the type is the low five bits of the header.
            if (offset + 1 >= limit || (data[offset] & 0x80) != 0) {
                return -1;
            }
            int type = data[offset] & 0x1F;
            if (type == 7) return 0;
            if (type == 8) return 1;
            return -1;
        }
        // HEVC needs at least three bytes, a clear forbidden bit, and non-zero low three bits in
        // the second header byte; the type is bits 1 to 6 of the first byte.
        if (offset + 2 >= limit || (data[offset] & 0x80) != 0
                || (data[offset + 1] & 0x07) == 0) {
            return -1;
        }
        int type = (data[offset] & 0x7E) >> 1;
        if (type == 32) return 0;
        if (type == 33) return 1;
        if (type == 34) return 2;
        return -1;
    }

    private static int annexBHeaderOffset(
            byte[] source,
            int length) {
        if (source == null || length <= 0 || length > source.length) return -1;
        // Returns the header offset after a 4-byte or 3-byte start code; any other prefix yields
        // -1, and the NAL is then not cached.
        if (length >= 4 && source[0] == 0 && source[1] == 0
                && source[2] == 0 && source[3] == 1) {
            return 4;
        }
        if (length >= 3 && source[0] == 0 && source[1] == 0
                && source[2] == 1) {
            return 3;
        }
        return -1;
    }
}
