/*
 * Identifies one video frame by media session generation, SSRC and RTP timestamp, with equals and
 * hashCode taken over all three fields. The constructor brings both RTP fields to unsigned 32-bit
 * form, so a value passed as a sign-extended int and its unsigned long form produce equal keys.
 */
package com.ixvetia.receiver;

public final class VideoFrameKey {
    /**
     * Normalized SSRCs lie in 0..4294967295, so -1 never collides with a real one.
     */
    public static final long UNKNOWN_SSRC = -1L;

    public final long mediaSessionGeneration;
    public final long ssrc;
    public final long rtpTimestamp;

    VideoFrameKey(long mediaSessionGeneration, long ssrc, long rtpTimestamp) {
        this.mediaSessionGeneration = mediaSessionGeneration;
        this.ssrc = normalizeSsrc(ssrc);
        // Keeps only the low 32 bits: -1L becomes 4294967295 and 4294967296L becomes 0.
        this.rtpTimestamp = 0xFFFFFFFFL & rtpTimestamp;
    }

    public boolean hasKnownSsrc() {
        return ssrc != UNKNOWN_SSRC;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoFrameKey)) {
            return false;
        }
        VideoFrameKey key = (VideoFrameKey) other;
        return mediaSessionGeneration == key.mediaSessionGeneration
                && ssrc == key.ssrc
                && rtpTimestamp == key.rtpTimestamp;
    }

    @Override
    public int hashCode() {
        long value = mediaSessionGeneration;
        value = 31L * value + ssrc;
        value = 31L * value + rtpTimestamp;
        // Folds the high half of the combined value into the low half before truncating to int.
        return (int) (value ^ value >>> 32);
    }

    @Override
    public String toString() {
        return "VideoFrameKey{"
                + "generation=" + mediaSessionGeneration
                + ", ssrc=" + ssrc
                + ", rtpTimestamp=" + rtpTimestamp
                + '}';
    }

    // A negative value marks the SSRC as unknown; otherwise it is kept as an unsigned 32-bit value.
    private static long normalizeSsrc(long ssrc) {
        return ssrc < 0L ? UNKNOWN_SSRC : ssrc & 0xFFFFFFFFL;
    }
}
