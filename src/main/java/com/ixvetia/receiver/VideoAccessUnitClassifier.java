package com.ixvetia.receiver;

/**
 * Classifies one Annex B access unit by its NAL unit headers only, without parsing slices.
 *
 * <p>The latest-frame controller uses the result to decide what may be shed (only units that are
 * certainly not references), what ends a recovery wait (only units a decoder can start from), and
 * what must be dropped as damaged. Every doubt therefore leans towards "may be a reference" and
 * away from "reliable recovery point".
 */
final class VideoAccessUnitClassifier {
    enum Codec {
        H264,
        HEVC
    }

    /** Immutable, so it can be stored with a queued frame. */
    static final class Analysis {
        /** At least one coded slice is present. A parameter-set-only unit has none. */
        final boolean hasVcl;
        /** Every slice is one a decoder can start from with no earlier picture. */
        final boolean reliableRecoveryPoint;
        /** A later picture may predict from this one, or it carries parameter sets. */
        final boolean mayBeReference;
        /** The unit breaks Annex B framing or NAL header rules and must not be decoded. */
        final boolean malformed;

        private Analysis(
                boolean hasVcl,
                boolean reliableRecoveryPoint,
                boolean mayBeReference,
                boolean malformed) {
            this.hasVcl = hasVcl;
            this.reliableRecoveryPoint = reliableRecoveryPoint;
            this.mayBeReference = mayBeReference;
            this.malformed = malformed;
        }
    }

    private static final Analysis MALFORMED = new Analysis(false, false, true, true);

    private static final int H264_IDR = 5;
    private static final int H264_SPS = 7;
    private static final int H264_PPS = 8;

    private static final int HEVC_BLA_W_LP = 16;
    private static final int HEVC_BLA_W_RADL = 17;
    private static final int HEVC_IDR_N_LP = 20;
    private static final int HEVC_CRA = 21;
    private static final int HEVC_VPS = 32;
    private static final int HEVC_PPS = 34;

    private VideoAccessUnitClassifier() {}

    /**
     * Analyses au[offset, offset + length), which must begin with a start code (leading zero
     * bytes allowed). Each NAL unit runs to the next 00 00 01 with its trailing zero bytes
     * removed, so 3- and 4-byte start codes are both accepted.
     *
     * @throws IllegalArgumentException for a null codec or array, or a range outside the array
     */
    static Analysis analyze(Codec codec, byte[] au, int offset, int length) {
        if (codec == null || au == null) {
            throw new IllegalArgumentException("codec and access unit are required");
        }
        if (offset < 0 || length < 0 || offset > au.length - length) {
            throw new IllegalArgumentException("access unit range is outside the array");
        }
        int end = offset + length;
        int position = offset;
        while (position < end && au[position] == 0) {
            position++;
        }
        // At least two zeros and a one: an empty unit or one without a start code is damaged.
        if (position - offset < 2 || position >= end || au[position] != 1) {
            return MALFORMED;
        }
        Tally tally = new Tally(codec);
        int nalStart = position + 1;
        while (true) {
            int nextStartCode = findStartCode(au, nalStart, end);
            int nalEnd = nextStartCode < 0 ? end : nextStartCode;
            while (nalEnd > nalStart && au[nalEnd - 1] == 0) {
                nalEnd--;
            }
            if (nalEnd == nalStart || !tally.add(au, nalStart, nalEnd - nalStart)) {
                return MALFORMED;
            }
            if (nextStartCode < 0) {
                break;
            }
            nalStart = nextStartCode + 3;
        }
        return tally.result();
    }

    /** Returns the index of the next 00 00 01 at or after from, or -1. */
    private static int findStartCode(byte[] au, int from, int end) {
        for (int index = from; index + 2 < end; index++) {
            if ((au[index + 2] & 0xFF) > 1) {
                // A byte other than 0 or 1 can be no part of a start code, so no start code
                // begins at index, index + 1 or index + 2.
                index += 2;
            } else if (au[index] == 0 && au[index + 1] == 0 && au[index + 2] == 1) {
                return index;
            }
        }
        return -1;
    }

    /** Accumulates the NAL units of one access unit. */
    private static final class Tally {
        private final Codec codec;
        private boolean vcl;
        private boolean reference;
        private boolean allRecoveryPoints = true;
        private boolean randomAccessSlice;
        private boolean otherSlice;

        Tally(Codec codec) {
            this.codec = codec;
        }

        /** Returns false when the NAL unit makes the access unit malformed. */
        boolean add(byte[] au, int start, int length) {
            return codec == Codec.H264 ? addH264(au, start, length) : addHevc(au, start, length);
        }

        /**
         * H.264 header: forbidden bit, 2-bit nal_ref_idc, 5-bit type. Types 24-31 are RTP
         * aggregation and fragmentation units that must not survive depacketization.
         */
        private boolean addH264(byte[] au, int start, int length) {
            int header = au[start] & 0xFF;
            int type = header & 0x1F;
            int nri = (header >> 5) & 0x03;
            if (length < 2 || (header & 0x80) != 0 || type == 0 || type >= 24) {
                return false;
            }
            if (type == H264_SPS || type == H264_PPS) {
                // A parameter set with nal_ref_idc 0 is invalid, and dropping a unit carrying one
                // could lose the decoder configuration.
                if (nri == 0) {
                    return false;
                }
                reference = true;
                return true;
            }
            if (type > H264_IDR) {
                return true;
            }
            vcl = true;
            if (nri != 0) {
                reference = true;
            }
            if (type == H264_IDR) {
                // An IDR picture is always a reference, and all its slices must be IDR slices.
                if (nri == 0) {
                    return false;
                }
                randomAccessSlice = true;
            } else {
                otherSlice = true;
                allRecoveryPoints = false;
            }
            return !(randomAccessSlice && otherSlice);
        }

        /**
         * HEVC header: forbidden bit, 6-bit type, 6-bit layer id, 3-bit TemporalId + 1. Only the
         * base layer is classified.
         */
        private boolean addHevc(byte[] au, int start, int length) {
            if (length < 3) {
                return false;
            }
            int first = au[start] & 0xFF;
            int second = au[start + 1] & 0xFF;
            int type = (first >> 1) & 0x3F;
            int layerId = ((first & 0x01) << 5) | (second >> 3);
            if ((first & 0x80) != 0 || (second & 0x07) == 0 || (type >= 48 && type <= 50)) {
                return false;
            }
            if (layerId != 0) {
                return true;
            }
            if (type >= HEVC_VPS && type <= HEVC_PPS) {
                reference = true;
                return true;
            }
            if (type > 31) {
                return true;
            }
            // Reserved VCL types: 10-15 (RSV_VCL_N10..R15) and 22-31 (reserved IRAP and non-IRAP).
            if ((type >= 10 && type <= 15) || type >= 22) {
                return false;
            }
            vcl = true;
            // Even types below 16 are the sub-layer non-reference (_N) pictures; everything
            // else, including every IRAP type, may be referenced.
            if (type >= 16 || (type & 1) == 1) {
                reference = true;
            }
            if (type >= HEVC_BLA_W_LP && type <= HEVC_CRA) {
                randomAccessSlice = true;
            } else {
                otherSlice = true;
            }
            // BLA_W_RADL, BLA_N_LP, IDR_W_RADL and IDR_N_LP have no leading pictures that need
            // earlier frames. CRA and BLA_W_LP may be followed by RASL pictures that do, so they
            // only count once the decoder is known to drop those.
            if (type < HEVC_BLA_W_RADL || type > HEVC_IDR_N_LP) {
                allRecoveryPoints = false;
            }
            return !(randomAccessSlice && otherSlice);
        }

        Analysis result() {
            return new Analysis(vcl, vcl && allRecoveryPoints, reference, false);
        }
    }
}
