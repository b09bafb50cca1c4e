/*
 * Holds the per-stage latency metrics of one media session generation as a fixed table of
 * METRIC_COUNT Metric rows, one per index constant below. Indices 0 to 4 name inter-frame stages
 * and 5 to 9 same-trace spans between stages. Each row carries event and sample counts, p50, p95
 * and max in microseconds, and a seven-slot histogram. Both constructors are package-private,
 * check the shape of their input and copy the arrays they receive.
 */
package com.ixvetia.receiver;

public final class VideoFrameStageSnapshot {
    /**
     * Upper bound on Metric.sampleCount; the Metric constructor rejects a larger count, and the
     * diagnostics header prints this value.
     */
    public static final int SAMPLE_CAPACITY = 128;

    /**
     * The metric indices are both positions in the metrics array and cases of metricName; a new
     * index needs METRIC_COUNT raised and a name added, or the constructor and metricName reject
     * it.
     */
    public static final int INTER_FRAME_FIRST_PACKET = 0;
    public static final int INTER_FRAME_AU_COMPLETE = 1;
    public static final int INTER_FRAME_DECODER_INPUT = 2;
    public static final int INTER_FRAME_DECODER_OUTPUT = 3;
    public static final int INTER_FRAME_SURFACE_SUBMIT = 4;
    public static final int TRACE_FIRST_PACKET_TO_AU_COMPLETE = 5;
    public static final int TRACE_AU_COMPLETE_TO_DECODER_INPUT = 6;
    public static final int TRACE_DECODER_INPUT_TO_DECODER_OUTPUT = 7;
    public static final int TRACE_DECODER_OUTPUT_TO_SURFACE_SUBMIT = 8;
    public static final int TRACE_FIRST_PACKET_TO_SURFACE_SUBMIT = 9;
    public static final int METRIC_COUNT = 10;

    /**
     * Histogram slot indices for bucketCount; VideoFrameStageDiagnostics prints the slots in this
     * order, labelled le25ms through gt100ms.
     */
    public static final int BUCKET_LE_25_MS = 0;
    public static final int BUCKET_25_TO_35_MS = 1;
    public static final int BUCKET_35_TO_42_MS = 2;
    public static final int BUCKET_42_TO_50_MS = 3;
    public static final int BUCKET_50_TO_75_MS = 4;
    public static final int BUCKET_75_TO_100_MS = 5;
    public static final int BUCKET_GT_100_MS = 6;
    public static final int BUCKET_COUNT = 7;

    public final long mediaSessionGeneration;
    private final Metric[] metrics;

    /**
     * Requires exactly METRIC_COUNT non-null rows.
     */
    VideoFrameStageSnapshot(long mediaSessionGeneration, Metric[] metrics) {
        if (metrics == null || metrics.length != METRIC_COUNT) {
            throw new IllegalArgumentException("video frame stage metrics are invalid");
        }
        this.mediaSessionGeneration = mediaSessionGeneration;
        // Cloning before the null check means the check runs on the stored copy, so later writes
        // to the caller's array cannot slip a null in.
        this.metrics = metrics.clone();
        for (Metric metric : this.metrics) {
            if (metric == null) {
                throw new IllegalArgumentException("video frame stage metric is required");
            }
        }
    }

    public int metricCount() {
        return metrics.length;
    }

    /**
     * Rejects an index outside 0..METRIC_COUNT - 1 with IllegalArgumentException instead of
     * letting the array access throw.
     */
    public Metric metric(int metricIndex) {
        if (metricIndex < 0 || metricIndex >= metrics.length) {
            throw new IllegalArgumentException("video frame stage metric index is invalid");
        }
        return metrics[metricIndex];
    }

    /**
     * These strings fill the metric= field of each diagnostics row; an index outside 0..9 throws
     * IllegalArgumentException.
     */
    public static String metricName(int metricIndex) {
        switch (metricIndex) {
            case INTER_FRAME_FIRST_PACKET:
                return "interFrame.firstPacket";
            case INTER_FRAME_AU_COMPLETE:
                return "interFrame.auComplete";
            case INTER_FRAME_DECODER_INPUT:
                return "interFrame.decoderInput";
            case INTER_FRAME_DECODER_OUTPUT:
                return "interFrame.decoderOutput";
            case INTER_FRAME_SURFACE_SUBMIT:
                return "interFrame.surfaceSubmit";
            case TRACE_FIRST_PACKET_TO_AU_COMPLETE:
                return "sameTrace.firstPacketToAuComplete";
            case TRACE_AU_COMPLETE_TO_DECODER_INPUT:
                return "sameTrace.auCompleteToDecoderInput";
            case TRACE_DECODER_INPUT_TO_DECODER_OUTPUT:
                return "sameTrace.decoderInputToDecoderOutput";
            case TRACE_DECODER_OUTPUT_TO_SURFACE_SUBMIT:
                return "sameTrace.decoderOutputToSurfaceSubmit";
            case TRACE_FIRST_PACKET_TO_SURFACE_SUBMIT:
                return "sameTrace.firstPacketToSurfaceSubmit";
            default:
                throw new IllegalArgumentException("video frame stage metric index is invalid");
        }
    }

    /**
     * One metric row. Its constructor checks only the index range, sampleCount in
     * 0..SAMPLE_CAPACITY and a bucket array of length BUCKET_COUNT; counts and percentiles are
     * stored as given, negatives included.
     */
    public static final class Metric {
        public final int metricIndex;
        public final long eventCount;
        public final int sampleCount;
        public final long droppedSampleCount;
        public final long invalidEventCount;
        public final long p50Micros;
        public final long p95Micros;
        public final long maxMicros;
        private final long[] bucketCounts;

        Metric(
                int metricIndex,
                long eventCount,
                int sampleCount,
                long droppedSampleCount,
                long invalidEventCount,
                long p50Micros,
                long p95Micros,
                long maxMicros,
                long[] bucketCounts) {
            if (metricIndex < 0
                    || metricIndex >= METRIC_COUNT
                    || sampleCount < 0
                    || sampleCount > SAMPLE_CAPACITY
                    || bucketCounts == null
                    || bucketCounts.length != BUCKET_COUNT) {
                throw new IllegalArgumentException("video frame stage metric is invalid");
            }
            this.metricIndex = metricIndex;
            this.eventCount = eventCount;
            this.sampleCount = sampleCount;
            this.droppedSampleCount = droppedSampleCount;
            this.invalidEventCount = invalidEventCount;
            this.p50Micros = p50Micros;
            this.p95Micros = p95Micros;
            this.maxMicros = maxMicros;
            // Cloned so that later writes to the caller's array leave this row unchanged;
            // bucketCount is the only way to read it.
            this.bucketCounts = bucketCounts.clone();
        }

        public String name() {
            return metricName(metricIndex);
        }

        /**
         * Indices outside 0..BUCKET_COUNT - 1 throw IllegalArgumentException.
         */
        public long bucketCount(int bucketIndex) {
            if (bucketIndex < 0 || bucketIndex >= BUCKET_COUNT) {
                throw new IllegalArgumentException("video frame stage bucket index is invalid");
            }
            return bucketCounts[bucketIndex];
        }
    }
}
