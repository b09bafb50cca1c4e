/*
 * Decides whether a presentation's codec string may pass, after trimming and case-folding it to
 * h264 or hevc; any other value, including null, is rejected. A non-blank requested codec fixes
 * the one accepted value. A null or blank requested codec selects auto mode, where a recognised
 * prepared codec, or else the first accepted codec, becomes the selection that later codecs must
 * match.
 */
package com.ixvetia.receiver;

/** Enforces one stream-level video codec for decoder codec-config validation. */
final class VideoCodecGate {
    private static final String CODEC_H264 = "h264";
    private static final String CODEC_HEVC = "hevc";

    private final boolean autoMode;
    private final String authoritativeCodec;
    private String selectedCodec;

    VideoCodecGate(String requestedCodec) {
        this(requestedCodec, null);
    }

    /** In auto mode, starts with the given prepared codec as the selection. */
    VideoCodecGate(String requestedCodec, String preparedCodec) {
        autoMode = requestedCodec == null || requestedCodec.trim().isEmpty();
        authoritativeCodec = autoMode ? null : normalizeCodec(requestedCodec);
        selectedCodec = autoMode ? normalizeCodec(preparedCodec) : null;
    }

    synchronized boolean accepts(String presentationCodec) {
        String codec = normalizeCodec(presentationCodec);
        if (codec == null) {
            return false;
        }
        if (!autoMode) {
            return authoritativeCodec != null && authoritativeCodec.equals(codec);
        }
        // In auto mode with nothing prepared, the first recognised codec is latched: accepts("
        // HEVC ") stores hevc, and a later accepts("h264") returns false.
        if (selectedCodec == null) {
            selectedCodec = codec;
            return true;
        }
        return selectedCodec.equals(codec);
    }

    /**
     * Only auto mode can require a restart, when a known codec differs from
     * the one already selected.
     */
    synchronized boolean requiresLegacyRestart(String presentationCodec) {
        if (!autoMode || authoritativeCodec != null) {
            return false;
        }
        String actualCodec = normalizeCodec(presentationCodec);
        // A null on either side returns false, so an unrecognised codec or an empty selection
        // never asks for a restart.
        return selectedCodec != null && actualCodec != null
                && !selectedCodec.equals(actualCodec);
    }

    private static String normalizeCodec(String codec) {
        if (codec == null) {
            return null;
        }
        String normalized = codec.trim();
        if (CODEC_H264.equalsIgnoreCase(normalized)) {
            return CODEC_H264;
        }
        if (CODEC_HEVC.equalsIgnoreCase(normalized)) {
            return CODEC_HEVC;
        }
        return null;
    }
}
