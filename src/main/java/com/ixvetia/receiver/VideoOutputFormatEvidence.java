/*
 * Records, as immutable values, the output format a decoder reported and the time a buffer in that
 * format reached the Surface. Raw decoder strings and sizes enter through parseFormat, which trims
 * and bounds the strings, checks the coded size and crop, and returns a FormatCandidate or null.
 * create then attaches the request id, generations, format revision and submit time, and also
 * returns null on any invalid input. A finished record can be checked against an expected visible
 * size or turned into a text key for comparing formats.
 */
package com.ixvetia.receiver;

/**
 * Evidence that one decoder lifecycle exposed a concrete output format and submitted one buffer to
 * the active Surface.
 */
public final class VideoOutputFormatEvidence {

    /**
     * Inclusive upper bound on the coded width and height that parseFormat accepts.
     */
    private static final int MAX_DIMENSION = 16_384;
    public final String requestId;
    public final long mediaSessionGeneration;
    public final long decoderLifecycleGeneration;
    public final long formatRevision;
    public final String inputMimeType;
    public final String mimeType;
    public final String decoderName;
    public final int codedWidth;
    public final int codedHeight;
    public final int cropLeft;
    public final int cropTop;
    public final int cropRight;
    public final int cropBottom;
    public final int visibleWidth;
    public final int visibleHeight;
    public final long surfaceSubmittedAtNanos;

    /**
     * Copies each format field rather than keeping the candidate, so the evidence exposes flat
     * fields only.
     */
    private VideoOutputFormatEvidence(String requestId,
                                      long mediaSessionGeneration,
                                      long decoderLifecycleGeneration,
                                      long formatRevision,
                                      FormatCandidate format,
                                      long surfaceSubmittedAtNanos) {
        this.requestId = requestId;
        this.mediaSessionGeneration = mediaSessionGeneration;
        this.decoderLifecycleGeneration = decoderLifecycleGeneration;
        this.formatRevision = formatRevision;
        this.inputMimeType = format.inputMimeType;
        this.mimeType = format.mimeType;
        this.decoderName = format.decoderName;
        this.codedWidth = format.codedWidth;
        this.codedHeight = format.codedHeight;
        this.cropLeft = format.cropLeft;
        this.cropTop = format.cropTop;
        this.cropRight = format.cropRight;
        this.cropBottom = format.cropBottom;
        this.visibleWidth = format.visibleWidth;
        this.visibleHeight = format.visibleHeight;
        this.surfaceSubmittedAtNanos = surfaceSubmittedAtNanos;
    }

    /**
     * Returns false for a zero or negative expected size even though the visible dimensions are
     * always at least 1, so a caller passing an unset size never gets a match.
     */
    public boolean hasVisibleSize(int expectedWidth, int expectedHeight) {
        return expectedWidth > 0 && expectedHeight > 0
                && visibleWidth == expectedWidth && visibleHeight == expectedHeight;
    }

    /**
     * Joins the six format parts with newline separators. parseFormat rejects ISO control
     * characters, newline included, so no string field can contain the separator and different
     * formats cannot produce the same key.
     */
    public String formatBindingKey() {
        return inputMimeType + "\n" + mimeType + '\n' + decoderName + '\n'
                + codedWidth + 'x' + codedHeight + '\n'
                + cropLeft + ',' + cropTop + ',' + cropRight + ',' + cropBottom + '\n'
                + visibleWidth + 'x' + visibleHeight;
    }

    static VideoOutputFormatEvidence create(String requestId,
                                            long mediaSessionGeneration,
                                            long decoderLifecycleGeneration,
                                            long formatRevision,
                                            FormatCandidate format,
                                            long surfaceSubmittedAtNanos) {
        // Invalid input returns null instead of throwing. The media generation may be 0, but the
        // decoder lifecycle must be at least 1 and the submit time must be positive.
        if (!isValidToken(requestId) || mediaSessionGeneration < 0L
                || decoderLifecycleGeneration <= 0L || formatRevision < 0L || format == null
                || surfaceSubmittedAtNanos <= 0L) {
            return null;
        }
        return new VideoOutputFormatEvidence(requestId, mediaSessionGeneration,
                decoderLifecycleGeneration, formatRevision, format, surfaceSubmittedAtNanos);
    }

    /**
     * Accepts only a non-null value of 1 to 128 characters with no ISO control characters and no
     * leading or trailing whitespace. Comparing with the trimmed value makes " a" fail, where
     * normalizeIdentity alone would accept it. The equals call cannot hit null, because a null
     * value already makes normalized null.
     */
    static boolean isValidToken(String value) {
        String normalized = normalizeIdentity(value, 128);
        return normalized != null && value.equals(value.trim());
    }

    /** Parses untrusted decoder format fields into one bounded, internally consistent tuple. */
    public static FormatCandidate parseFormat(String rawInputMimeType,
                                              String rawMimeType,
                                              String rawDecoderName,
                                              int codedWidth,
                                              int codedHeight,
                                              Integer cropLeft,
                                              Integer cropTop,
                                              Integer cropRight,
                                              Integer cropBottom) {
        // The decoder name is allowed 192 characters and each MIME string 128. A null, blank,
        // over-long or control-character value in any of the three makes the whole parse fail.
        String inputMimeType = normalizeIdentity(rawInputMimeType, 128);
        String mimeType = normalizeIdentity(rawMimeType, 128);
        String decoderName = normalizeIdentity(rawDecoderName, 192);
        if (inputMimeType == null || mimeType == null || decoderName == null
                || codedWidth <= 0 || codedHeight <= 0
                || codedWidth > MAX_DIMENSION || codedHeight > MAX_DIMENSION) {
            return null;
        }

        // Crop fields must be supplied all together or not at all.
        int supplied = (cropLeft == null ? 0 : 1) + (cropTop == null ? 0 : 1)
                + (cropRight == null ? 0 : 1) + (cropBottom == null ? 0 : 1);
        if (supplied != 0 && supplied != 4) return null;
        // With no crop supplied, the crop spans the whole coded frame; right and bottom are
        // inclusive, hence codedWidth - 1. The Integer arguments are unboxed only when all four
        // are present, so a null is never unboxed.
        int left = supplied == 0 ? 0 : cropLeft;
        int top = supplied == 0 ? 0 : cropTop;
        int right = supplied == 0 ? codedWidth - 1 : cropRight;
        int bottom = supplied == 0 ? codedHeight - 1 : cropBottom;
        // Keeps the crop inside the coded frame and at least one pixel in each direction; for
        // example, on a 640x480 frame, crop 0,0,639,479 passes but right 640 fails.
        if (left < 0 || top < 0 || right < left || bottom < top
                || right >= codedWidth || bottom >= codedHeight) {
            return null;
        }
        // Visible size adds 1 because both crop edges are inclusive: crop 0,0,1919,1079 on a
        // 1920x1088 frame gives 1920x1080.
        return new FormatCandidate(inputMimeType, mimeType, decoderName,
                codedWidth, codedHeight, left, top, right, bottom,
                right - left + 1, bottom - top + 1);
    }

    /**
     * Returns the trimmed string, or null when the input is null, empty after trimming, longer
     * than maximumLength, or contains any ISO control character. The length limit applies after
     * trimming.
     */
    private static String normalizeIdentity(String raw, int maximumLength) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || trimmed.length() > maximumLength) return null;
        for (int index = 0; index < trimmed.length(); index++) {
            if (Character.isISOControl(trimmed.charAt(index))) return null;
        }
        return trimmed;
    }

    /**
     * A validated format tuple. Its constructor is private and parseFormat is the only shown code
     * that builds one, so each instance has passed the size and crop checks.
     */
    public static final class FormatCandidate {
        public final String inputMimeType;
        public final String mimeType;
        public final String decoderName;
        public final int codedWidth;
        public final int codedHeight;
        public final int cropLeft;
        public final int cropTop;
        public final int cropRight;
        public final int cropBottom;
        public final int visibleWidth;
        public final int visibleHeight;

        private FormatCandidate(String inputMimeType,
                                String mimeType,
                                String decoderName,
                                int codedWidth,
                                int codedHeight,
                                int cropLeft,
                                int cropTop,
                                int cropRight,
                                int cropBottom,
                                int visibleWidth,
                                int visibleHeight) {
            this.inputMimeType = inputMimeType;
            this.mimeType = mimeType;
            this.decoderName = decoderName;
            this.codedWidth = codedWidth;
            this.codedHeight = codedHeight;
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
            this.cropRight = cropRight;
            this.cropBottom = cropBottom;
            this.visibleWidth = visibleWidth;
            this.visibleHeight = visibleHeight;
        }
    }
}
