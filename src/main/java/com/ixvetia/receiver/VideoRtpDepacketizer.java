package com.ixvetia.receiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Converts RTP packets into codec-specific NAL units. */
interface VideoRtpDepacketizer {

    int ANNEX_B_START_CODE_LENGTH = 4;

    /**
     * Receives one borrowed NAL unit range. A consumer that keeps the data
     * must copy the range before returning.
     */
    @FunctionalInterface
    interface BorrowedNalConsumer {

        boolean onNalUnit(byte[] buffer, int offset, int length);
    }

    /** Feeds one packet, passing each NAL unit to the consumer. */
    int depacketize(RtpPacket packet, BorrowedNalConsumer consumer);

    /**
     * Returns copies of the packet's NAL units, each prefixed with an
     * Annex B start code.
     */
    default List<byte[]> depacketize(RtpPacket packet) {
        List<byte[]> nalUnits = new ArrayList<>();
        depacketize(packet, (source, offset, length) -> {
            // The new array starts zeroed, so setting only the fourth byte gives the start code 00
            // 00 00 01 before the copied NAL data.
            byte[] nal = new byte[ANNEX_B_START_CODE_LENGTH + length];
            nal[ANNEX_B_START_CODE_LENGTH - 1] = 1;
            System.arraycopy(source, offset, nal, ANNEX_B_START_CODE_LENGTH, length);
            nalUnits.add(nal);
            return true;
        });
        // With no NAL units, this returns the shared immutable empty list, so callers must not add
        // to it.
        return nalUnits.isEmpty() ? Collections.emptyList() : nalUnits;
    }
}
