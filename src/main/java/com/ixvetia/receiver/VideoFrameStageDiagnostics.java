/*
 * Renders a VideoFrameStageSnapshot as log text: one header line, then one row per metric, each
 * made of space-separated key=value fields tagged with the caller's kind and request id. Those two
 * tokens are cut to 128 characters and filtered to a small character set before use. Every
 * finished line is checked against the logcat bound before anything is returned.
 */
package com.ixvetia.receiver;

public final class VideoFrameStageDiagnostics {
    private static final int MAX_DIAGNOSTIC_TOKEN_CHARS = 128;
    /**
     * verifyLine throws IllegalStateException for a longer line instead of cutting it, so format
     * returns either every line whole or nothing.
     */
    private static final int MAX_LOGCAT_LINE_CHARS = 4095;

    private VideoFrameStageDiagnostics() {
    }

    /**
     * Returns METRIC_COUNT + 1 lines: index 0 is the header and index i + 1 is the row for metric
     * i. A null snapshot throws IllegalArgumentException, while a null kind or requestId prints as
     * an empty value, as in "kind= requestId=".
     */
    public static String[] format(VideoFrameStageSnapshot snapshot, String kind, String requestId) {
        if (snapshot == null) {
            throw new IllegalArgumentException("video frame stage snapshot is required");
        }
        // Each character outside the allowed set becomes '_', so "a b=c" turns into "a_b_c" and
        // cannot add key=value fields of its own.
        String safeKind = boundedDiagnosticToken(kind);
        String safeRequestId = boundedDiagnosticToken(requestId);
        String[] lines = new String[1 + VideoFrameStageSnapshot.METRIC_COUNT];
        lines[0] = verifyLine("debug-diagnostics video-frame-stage-header"
                + " kind=" + safeKind
                + " requestId=" + safeRequestId
                + " mediaGen=" + snapshot.mediaSessionGeneration
                + " rowCount=" + VideoFrameStageSnapshot.METRIC_COUNT
                + " sampleCapacity=" + VideoFrameStageSnapshot.SAMPLE_CAPACITY
                + " schema=v1");
        for (int index = 0; index < VideoFrameStageSnapshot.METRIC_COUNT; index++) {
            VideoFrameStageSnapshot.Metric metric = snapshot.metric(index);
            lines[index + 1] = verifyLine("debug-diagnostics video-frame-stage-row"
                    + " kind=" + safeKind
                    + " requestId=" + safeRequestId
                    + " mediaGen=" + snapshot.mediaSessionGeneration
                    + " metric=" + metric.name()
                    + " events=" + metric.eventCount
                    + " samples=" + metric.sampleCount
                    + " dropped=" + metric.droppedSampleCount
                    + " invalid=" + metric.invalidEventCount
                    + " p50Us=" + metric.p50Micros
                    + " p95Us=" + metric.p95Micros
                    + " maxUs=" + metric.maxMicros
                    + " le25ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_LE_25_MS)
                    + " gt25le35ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_25_TO_35_MS)
                    + " gt35le42ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_35_TO_42_MS)
                    + " gt42le50ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_42_TO_50_MS)
                    + " gt50le75ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_50_TO_75_MS)
                    + " gt75le100ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_75_TO_100_MS)
                    + " gt100ms=" + metric.bucketCount(VideoFrameStageSnapshot.BUCKET_GT_100_MS));
        }
        return lines;
    }

    /**
     * Null yields the empty string; longer input keeps only its first 128 characters, which are
     * then filtered one by one.
     */
    private static String boundedDiagnosticToken(String value) {
        if (value == null) {
            return "";
        }
        int length = Math.min(value.length(), MAX_DIAGNOSTIC_TOKEN_CHARS);
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            char current = value.charAt(index);
            builder.append(isSafeTokenCharacter(current) ? current : '_');
        }
        return builder.toString();
    }

    private static String verifyLine(String line) {
        if (line == null || line.length() > MAX_LOGCAT_LINE_CHARS) {
            throw new IllegalStateException("video frame stage diagnostics line exceeds bound");
        }
        return line;
    }

    /**
     * Allows only ASCII letters and digits plus '-', '_', '.' and ':'; spaces, '=' and non-ASCII
     * letters all fail.
     */
    private static boolean isSafeTokenCharacter(char value) {
        return value >= 'a' && value <= 'z'
                || value >= 'A' && value <= 'Z'
                || value >= '0' && value <= '9'
                || value == '-'
                || value == '_'
                || value == '.'
                || value == ':';
    }
}
