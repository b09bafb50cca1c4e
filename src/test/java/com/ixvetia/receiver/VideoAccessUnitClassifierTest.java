/*
 * Checks the flags VideoAccessUnitClassifier.analyze reports for Annex B access units in H.264 and
 * HEVC: malformed, hasVcl, reliableRecoveryPoint and mayBeReference. Access units are built from
 * start-code arrays and single header bytes by accessUnit, then analyzed over an offset and
 * length. Malformed units are expected to be flagged conservatively: never a recovery point,
 * always possibly a reference.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvetia.receiver.VideoAccessUnitClassifier.Analysis;
import com.ixvetia.receiver.VideoAccessUnitClassifier.Codec;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class VideoAccessUnitClassifierTest {
    /**
     * The four-byte and three-byte Annex B start codes, which may be mixed within one access unit.
     */
    private static final int[] LONG_START = {0, 0, 0, 1};
    private static final int[] SHORT_START = {0, 0, 1};

    @Test
    public void h264IdrWithParameterSetsIsAReliableRecoveryPoint() {
        // SPS, PPS and two IDR slices, mixing start code lengths, with trailing zero bytes, inside
        // a larger pooled buffer.
        byte[] au = accessUnit(
                LONG_START, 0x67, 0x42, 0x00, 0x1F,
                SHORT_START, 0x68, 0xCE, 0x3C, 0x80,
                LONG_START, 0x65, 0x88, 0x84, 0x00, 0x00,
                SHORT_START, 0x65, 0x88, 0x21);
        // The unit is copied to offset 3 of a buffer that is 8 bytes larger, so analysis must
        // honour the offset and length rather than the array bounds.
        byte[] pooled = new byte[au.length + 8];
        System.arraycopy(au, 0, pooled, 3, au.length);

        Analysis analysis = VideoAccessUnitClassifier.analyze(Codec.H264, pooled, 3, au.length);

        assertFalse(analysis.malformed);
        assertTrue(analysis.hasVcl);
        assertTrue(analysis.reliableRecoveryPoint);
        assertTrue(analysis.mayBeReference);
    }

    @Test
    public void h264NonReferenceSliceMayBeShed() {
        // 0x09 is an access unit delimiter. 0x01 is a non-IDR slice with nal_ref_idc 0, so nothing
        // may refer to it.
        Analysis analysis = analyze(Codec.H264,
                LONG_START, 0x09, 0xF0,
                LONG_START, 0x01, 0x9A, 0x02);

        assertFalse(analysis.malformed);
        assertTrue(analysis.hasVcl);
        assertFalse(analysis.reliableRecoveryPoint);
        assertFalse(analysis.mayBeReference);
    }

    @Test
    public void hevcIdrIsAReliableRecoveryPointButCraIsNot() {
        // The HEVC NAL type is bits 1 to 6 of the first byte: 0x40 gives 32 (VPS), 0x42 gives 33
        // (SPS), 0x44 gives 34 (PPS) and 0x26 gives 19 (IDR_W_RADL). A second byte of 0x01 means
        // TemporalId + 1 is 1.
        Analysis idr = analyze(Codec.HEVC,
                LONG_START, 0x40, 0x01, 0x0C,
                LONG_START, 0x42, 0x01, 0x01,
                LONG_START, 0x44, 0x01, 0xC1,
                LONG_START, 0x26, 0x01, 0xAF);
        // 0x2A gives type 21, a CRA picture, which is judged not reliable for recovery yet still a
        // possible reference.
        Analysis cra = analyze(Codec.HEVC, LONG_START, 0x2A, 0x01, 0xAF);

        assertFalse(idr.malformed);
        assertTrue(idr.hasVcl);
        assertTrue(idr.reliableRecoveryPoint);
        assertTrue(idr.mayBeReference);
        assertFalse(cra.malformed);
        assertFalse(cra.reliableRecoveryPoint);
        assertTrue(cra.mayBeReference);
    }

    @Test
    public void hevcSubLayerNonReferencePictureMayBeShed() {
        // 0x00 is type 0 (TRAIL_N), a sub-layer non-reference picture; 0x02 is type 1 (TRAIL_R).
        Analysis trailN = analyze(Codec.HEVC, LONG_START, 0x00, 0x01, 0xD0);
        Analysis trailR = analyze(Codec.HEVC, LONG_START, 0x02, 0x01, 0xD0);

        assertTrue(trailN.hasVcl);
        assertFalse(trailN.mayBeReference);
        assertTrue(trailR.mayBeReference);
    }

    @Test
    public void parameterSetsAloneAreWellFormedWithoutVcl() {
        Analysis analysis = analyze(Codec.H264,
                LONG_START, 0x67, 0x42, 0x00,
                LONG_START, 0x68, 0xCE);

        assertFalse(analysis.malformed);
        assertFalse(analysis.hasVcl);
        assertFalse(analysis.reliableRecoveryPoint);
    }

    @Test
    public void malformedAccessUnitsAreFlagged() {
        // no start code, and an empty unit
        assertMalformed(Codec.H264, new int[] {0x65, 0x88, 0x84});
        assertMalformed(Codec.H264, LONG_START);
        // an empty NAL unit between two start codes
        assertMalformed(Codec.H264, LONG_START, SHORT_START, 0x65, 0x88);
        // forbidden bit
        assertMalformed(Codec.H264, LONG_START, 0xE5, 0x88);
        // FU-A left over from depacketization
        assertMalformed(Codec.H264, LONG_START, 0x7C, 0x85, 0x88);
        // IDR slice next to a non-IDR slice
        assertMalformed(Codec.H264, LONG_START, 0x65, 0x88, LONG_START, 0x41, 0x9A);
        // HEVC TemporalId + 1 of zero
        assertMalformed(Codec.HEVC, LONG_START, 0x26, 0x00, 0xAF);
        // HEVC fragmentation unit (type 49)
        assertMalformed(Codec.HEVC, LONG_START, 0x62, 0x01, 0x93, 0xAF);
        // HEVC IRAP slice next to a trailing picture slice
        assertMalformed(Codec.HEVC, LONG_START, 0x26, 0x01, 0xAF, LONG_START, 0x02, 0x01, 0xD0);
    }

    /**
     * A malformed unit must also report no recovery point and a possible reference, so nothing can
     * be shed because of a misread header.
     */
    private static void assertMalformed(Codec codec, Object... parts) {
        Analysis analysis = analyze(codec, parts);
        assertTrue(analysis.malformed);
        assertFalse(analysis.reliableRecoveryPoint);
        assertTrue(analysis.mayBeReference);
    }

    private static Analysis analyze(Codec codec, Object... parts) {
        byte[] au = accessUnit(parts);
        return VideoAccessUnitClassifier.analyze(codec, au, 0, au.length);
    }

    /** Concatenates int[] byte runs and single int bytes. */
    private static byte[] accessUnit(Object... parts) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so values 0x00 to 0xFF
        // map straight to bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof int[]) {
                for (int value : (int[]) part) {
                    out.write(value);
                }
            } else {
                // Any part that is not an int[] must be an Integer; another type would throw
                // ClassCastException.
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
