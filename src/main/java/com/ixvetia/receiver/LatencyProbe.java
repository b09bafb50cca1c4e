/*
 * Measures round-trip latency to one UDP host about once a second on a daemon worker thread, and
 * parses the sender telemetry that may ride along in each reply. start() mints a run token and
 * launches runProbeLoop, which calls probeOnce on a fixed one-second timeline. Each probe opens a
 * connected DatagramSocket and sends a JSON ping carrying t0Ns. If no matching reply has arrived
 * after 150 ms it sends a second ping without t0Ns, then waits until 750 ms after t0 for a pong
 * that echoes either request id. A matching pong is validated, fed to the ClockSyncEstimator and
 * handed to the Listener as a Sample, while silence or failure becomes onTimeout. close() advances
 * the token and closes the in-flight socket, so every later guarded step of the old run returns
 * early under the object's monitor.
 */
package com.ixvetia.receiver;

import android.os.SystemClock;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LatencyProbe {
    /**
     * Spacing between probe start times; the loop keeps a fixed timeline, so a probe that took 300
     * ms is followed by a 700 ms sleep rather than a full second.
     */
    private static final long PROBE_INTERVAL_MS = 1000L;
    /**
     * Total wait per probe, measured from t0; a reply to either the primary or the fallback ping
     * must be received before t0 plus this value or the probe reports a timeout.
     */
    private static final int RESPONSE_TIMEOUT_MS = 750;
    /**
     * Delay after t0 before the single fallback ping without t0Ns is sent, if no matching reply
     * has been accepted yet.
     */
    private static final int LEGACY_FALLBACK_DELAY_MS = 150;
    /**
     * Receive buffer size; a datagram that fills it completely is dropped as possibly truncated,
     * so a usable reply carries at most 4095 bytes.
     */
    private static final int RESPONSE_BUFFER_BYTES = 4096;
    /**
     * Written into every ping, and the only version value classifyExpectedResponse accepts in a
     * pong.
     */
    private static final int VERSION = 1;
    /**
     * Marks "no timestamp" in Sample and ClockExchange and is also the failure value of
     * parseCanonicalNanos; it cannot clash with a parsed value because those are never negative.
     */
    private static final long NO_TIMESTAMP_NS = -1L;
    /**
     * Outcome of classifyExpectedResponse: the reply matches neither ping and is skipped.
     */
    private static final int RESPONSE_ROUTE_NONE = 0;
    /**
     * The reply echoes the primary request id, so elapsed time is measured from t0.
     */
    private static final int RESPONSE_ROUTE_PRIMARY = 1;
    /**
     * The reply echoes the fallback request id, which only counts once the fallback ping was sent;
     * elapsed time is then measured from that send.
     */
    private static final int RESPONSE_ROUTE_FALLBACK = 2;

    /**
     * Callbacks run on the worker thread while it holds the probe's monitor, and any
     * RuntimeException they throw is swallowed; a probe of the current run ends with at most one
     * call, either onSample or onTimeout.
     */
    public interface Listener {
        void onSample(LatencyProbe probe, Sample sample);

        void onTimeout(LatencyProbe probe);
    }

    /**
     * Immutable snapshot of the "senderTelemetry" object in a pong. parse accepts an object only
     * if its key set exactly matches the announced protocol version and every number is an integer
     * within its range; otherwise it rejects the whole object. Fields that an older version lacks
     * are filled with zero, or with an unavailable pacer block.
     */
    public static final class SenderTelemetry {
        /**
         * Newest protocol string; PROTOCOL_V3 refers to the same value.
         */
        public static final String PROTOCOL = "tvgame-sender-rtp-telemetry/v3";
        public static final String PROTOCOL_V1 = "tvgame-sender-rtp-telemetry/v1";
        public static final String PROTOCOL_V2 = "tvgame-sender-rtp-telemetry/v2";
        public static final String PROTOCOL_V3 = PROTOCOL;
        /**
         * Required value of pacerAu.schema inside a v3 object.
         */
        public static final String PACER_AU_SCHEMA = "tvgame-pacer-au-telemetry/v1";

        /**
         * 2^53 − 1, the largest integer a JSON double can hold exactly; used as the upper bound
         * for open-ended counters and monotonic times.
         */
        private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
        /**
         * Sixty seconds in microseconds, the cap on each percentile field of a pacer summary.
         */
        private static final long MAX_PACER_DURATION_US = 60_000_000L;
        /**
         * Every pacer summary must carry exactly this many bucket counts.
         */
        private static final int PACER_BUCKET_COUNT = 7;
        /**
         * hasExactKeys requires an object to have exactly these keys, so a v1 object with any
         * extra or missing key is rejected.
         */
        private static final String[] KEYS_V1 = {
                "protocol", "sessionId", "generation", "sampleSequence", "windowMs",
                "mediaRtpPackets", "mediaRtpBytes", "markerAccessUnits",
                "retransmitPackets", "retransmitBytes", "fecPackets", "fecBytes"
        };
        /**
         * The v1 keys plus the forceKeyIdr fields.
         */
        private static final String[] KEYS_V2 = {
                "protocol", "sessionId", "generation", "sampleSequence", "windowMs",
                "mediaRtpPackets", "mediaRtpBytes", "markerAccessUnits",
                "retransmitPackets", "retransmitBytes", "fecPackets", "fecBytes",
                "forceKeyIdrMatchesTotal", "forceKeyIdrLastRequestCount", "forceKeyIdrLastRtpTimestamp",
                "forceKeyIdrLastFirstSequence", "forceKeyIdrLastResponseUs",
                "forceKeyIdrLastPackets", "forceKeyIdrLastBytes"
        };
        /**
         * The v2 keys plus the nested pacerAu object.
         */
        private static final String[] KEYS_V3 = {
                "protocol", "sessionId", "generation", "sampleSequence", "windowMs",
                "mediaRtpPackets", "mediaRtpBytes", "markerAccessUnits",
                "retransmitPackets", "retransmitBytes", "fecPackets", "fecBytes",
                "forceKeyIdrMatchesTotal", "forceKeyIdrLastRequestCount", "forceKeyIdrLastRtpTimestamp",
                "forceKeyIdrLastFirstSequence", "forceKeyIdrLastResponseUs",
                "forceKeyIdrLastPackets", "forceKeyIdrLastBytes", "pacerAu"
        };
        /**
         * Exact key set of the pacerAu object.
         */
        private static final String[] PACER_AU_KEYS = {
                "schema", "available", "accessUnitCount", "droppedSampleCount",
                "invalidSampleCount", "frameCadence", "stages", "worstCadenceSample"
        };
        /**
         * Exact key set of every pacer summary, whether it is frameCadence or one of the stages.
         */
        private static final String[] PACER_SUMMARY_KEYS = {
                "sampleCount", "buckets", "p50Us", "p95Us", "maxUs"
        };
        /**
         * Exact key set of the stages object; each value is a pacer summary.
         */
        private static final String[] PACER_STAGE_KEYS = {
                "ingressToReady", "readyToFirstDispatch",
                "firstDispatchToLastComplete", "ingressToLastComplete"
        };
        /**
         * Exact key set of worstCadenceSample.
         */
        private static final String[] PACER_WORST_SAMPLE_KEYS = {
                "ssrc", "payloadType", "rtpTimestamp", "firstSequence",
                "ingressMonotonicUs", "completeReadyMonotonicUs",
                "firstDispatchStartMonotonicUs", "lastDispatchCompleteMonotonicUs"
        };

        /**
         * Histogram-style summary. parsePacerSummary, not this constructor, enforces that
         * sampleCount equals the sum of the buckets, that p50Us ≤ p95Us ≤ maxUs, and that all
         * three percentiles are zero when there are no samples.
         */
        public static final class PacerSummary {
            public final long sampleCount;
            private final long[] buckets;
            public final long p50Us;
            public final long p95Us;
            public final long maxUs;

            private PacerSummary(
                    long sampleCount,
                    long[] buckets,
                    long p50Us,
                    long p95Us,
                    long maxUs) {
                this.sampleCount = sampleCount;
                // The array is cloned and kept private, so the caller's array cannot change a
                // summary afterwards; reads go through bucket().
                this.buckets = buckets.clone();
                this.p50Us = p50Us;
                this.p95Us = p95Us;
                this.maxUs = maxUs;
            }

            public int bucketCount() {
                return buckets.length;
            }

            /**
             * Gives read-only access to one bucket; an index outside 0..bucketCount()-1 throws
             * with a short message instead of exposing the array.
             */
            public long bucket(int index) {
                if (index < 0 || index >= buckets.length) {
                    throw new IndexOutOfBoundsException("bucket index");
                }
                return buckets[index];
            }

            /**
             * True only when the count, all three percentiles and every bucket are zero;
             * parsePacerAu requires this of every summary when the pacer block is unavailable.
             */
            private boolean isZero() {
                if (sampleCount != 0L || p50Us != 0L || p95Us != 0L || maxUs != 0L) {
                    return false;
                }
                for (final long bucket : buckets) {
                    if (bucket != 0L) {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * Timing of one access unit. A sample with every field zero means "no worst sample";
         * otherwise parsePacerWorstSample requires ingress ≤ ready ≤ first dispatch start ≤ last
         * dispatch complete.
         */
        public static final class PacerWorstCadenceSample {
            public final long ssrc;
            public final long payloadType;
            public final long rtpTimestamp;
            public final long firstSequence;
            public final long ingressMonotonicUs;
            public final long completeReadyMonotonicUs;
            public final long firstDispatchStartMonotonicUs;
            public final long lastDispatchCompleteMonotonicUs;

            private PacerWorstCadenceSample(
                    long ssrc,
                    long payloadType,
                    long rtpTimestamp,
                    long firstSequence,
                    long ingressMonotonicUs,
                    long completeReadyMonotonicUs,
                    long firstDispatchStartMonotonicUs,
                    long lastDispatchCompleteMonotonicUs) {
                this.ssrc = ssrc;
                this.payloadType = payloadType;
                this.rtpTimestamp = rtpTimestamp;
                this.firstSequence = firstSequence;
                this.ingressMonotonicUs = ingressMonotonicUs;
                this.completeReadyMonotonicUs = completeReadyMonotonicUs;
                this.firstDispatchStartMonotonicUs = firstDispatchStartMonotonicUs;
                this.lastDispatchCompleteMonotonicUs = lastDispatchCompleteMonotonicUs;
            }

            /**
             * Used as the absence marker: parsePacerAu compares it with frameCadence being empty,
             * and it bypasses the ordering check in parsePacerWorstSample.
             */
            private boolean isZero() {
                return ssrc == 0L
                        && payloadType == 0L
                        && rtpTimestamp == 0L
                        && firstSequence == 0L
                        && ingressMonotonicUs == 0L
                        && completeReadyMonotonicUs == 0L
                        && firstDispatchStartMonotonicUs == 0L
                        && lastDispatchCompleteMonotonicUs == 0L;
            }
        }

        /**
         * Pacer access-unit block of a v3 telemetry object; for v1 and v2 objects parse
         * substitutes unavailable().
         */
        public static final class PacerAuTelemetry {
            public final boolean available;
            public final long accessUnitCount;
            public final long droppedSampleCount;
            public final long invalidSampleCount;
            public final PacerSummary frameCadence;
            public final PacerSummary ingressToReady;
            public final PacerSummary readyToFirstDispatch;
            public final PacerSummary firstDispatchToLastComplete;
            public final PacerSummary ingressToLastComplete;
            public final PacerWorstCadenceSample worstCadenceSample;

            private PacerAuTelemetry(
                    boolean available,
                    long accessUnitCount,
                    long droppedSampleCount,
                    long invalidSampleCount,
                    PacerSummary frameCadence,
                    PacerSummary ingressToReady,
                    PacerSummary readyToFirstDispatch,
                    PacerSummary firstDispatchToLastComplete,
                    PacerSummary ingressToLastComplete,
                    PacerWorstCadenceSample worstCadenceSample) {
                this.available = available;
                this.accessUnitCount = accessUnitCount;
                this.droppedSampleCount = droppedSampleCount;
                this.invalidSampleCount = invalidSampleCount;
                this.frameCadence = frameCadence;
                this.ingressToReady = ingressToReady;
                this.readyToFirstDispatch = readyToFirstDispatch;
                this.firstDispatchToLastComplete = firstDispatchToLastComplete;
                this.ingressToLastComplete = ingressToLastComplete;
                this.worstCadenceSample = worstCadenceSample;
            }

            /**
             * All-zero block with available false, the same shape parsePacerAu accepts for an
             * unavailable v3 block; the five summary fields share one instance, which is possible
             * because PacerSummary cannot be changed after construction.
             */
            private static PacerAuTelemetry unavailable() {
                final PacerSummary zeroSummary = new PacerSummary(
                        0L,
                        new long[PACER_BUCKET_COUNT],
                        0L,
                        0L,
                        0L);
                return new PacerAuTelemetry(
                        false,
                        0L,
                        0L,
                        0L,
                        zeroSummary,
                        zeroSummary,
                        zeroSummary,
                        zeroSummary,
                        zeroSummary,
                        new PacerWorstCadenceSample(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
            }
        }

        /**
         * Fields mirror the JSON keys one for one; v1 objects leave the forceKeyIdr fields at zero
         * and v1 and v2 objects carry an unavailable pacerAu.
         */
        public final String sessionId;
        public final long generation;
        public final long sampleSequence;
        public final long windowMs;
        public final long mediaRtpPackets;
        public final long mediaRtpBytes;
        public final long markerAccessUnits;
        public final long retransmitPackets;
        public final long retransmitBytes;
        public final long fecPackets;
        public final long fecBytes;
        public final long forceKeyIdrMatchesTotal;
        public final long forceKeyIdrLastRequestCount;
        public final long forceKeyIdrLastRtpTimestamp;
        public final long forceKeyIdrLastFirstSequence;
        public final long forceKeyIdrLastResponseUs;
        public final long forceKeyIdrLastPackets;
        public final long forceKeyIdrLastBytes;
        public final PacerAuTelemetry pacerAu;

        private SenderTelemetry(
                String sessionId,
                long generation,
                long sampleSequence,
                long windowMs,
                long mediaRtpPackets,
                long mediaRtpBytes,
                long markerAccessUnits,
                long retransmitPackets,
                long retransmitBytes,
                long fecPackets,
                long fecBytes,
                long forceKeyIdrMatchesTotal,
                long forceKeyIdrLastRequestCount,
                long forceKeyIdrLastRtpTimestamp,
                long forceKeyIdrLastFirstSequence,
                long forceKeyIdrLastResponseUs,
                long forceKeyIdrLastPackets,
                long forceKeyIdrLastBytes,
                PacerAuTelemetry pacerAu) {
            this.sessionId = sessionId;
            this.generation = generation;
            this.sampleSequence = sampleSequence;
            this.windowMs = windowMs;
            this.mediaRtpPackets = mediaRtpPackets;
            this.mediaRtpBytes = mediaRtpBytes;
            this.markerAccessUnits = markerAccessUnits;
            this.retransmitPackets = retransmitPackets;
            this.retransmitBytes = retransmitBytes;
            this.fecPackets = fecPackets;
            this.fecBytes = fecBytes;
            this.forceKeyIdrMatchesTotal = forceKeyIdrMatchesTotal;
            this.forceKeyIdrLastRequestCount = forceKeyIdrLastRequestCount;
            this.forceKeyIdrLastRtpTimestamp = forceKeyIdrLastRtpTimestamp;
            this.forceKeyIdrLastFirstSequence = forceKeyIdrLastFirstSequence;
            this.forceKeyIdrLastResponseUs = forceKeyIdrLastResponseUs;
            this.forceKeyIdrLastPackets = forceKeyIdrLastPackets;
            this.forceKeyIdrLastBytes = forceKeyIdrLastBytes;
            this.pacerAu = pacerAu;
        }

        /**
         * Returns null when the reply has no telemetry or any part of it fails validation, never a
         * partly filled object. It requires string protocol and sessionId values, a sessionId
         * accepted by StreamStatus.isCanonicalUuid, a known protocol, an exact key set for that
         * protocol, and every number within its range. For example, a v2 object that also carries
         * "pacerAu" has 20 keys against the 19 expected and is rejected.
         */
        static SenderTelemetry parse(@Nullable JSONObject response) {
            if (response == null || !response.has("senderTelemetry")) {
                return null;
            }
            // has() passed, but the value may be JSON null or another type; only a nested object
            // is accepted.
            final Object value = response.opt("senderTelemetry");
            if (!(value instanceof JSONObject)) {
                return null;
            }
            final JSONObject telemetry = (JSONObject) value;
            final Object protocolValue = telemetry.opt("protocol");
            final Object sessionValue = telemetry.opt("sessionId");
            if (!(protocolValue instanceof String) || !(sessionValue instanceof String)) {
                return null;
            }
            final String sessionId = (String) sessionValue;
            // Checked before the protocol so an unusable session id rejects the object whatever
            // its version.
            if (!StreamStatus.isCanonicalUuid(sessionId)) {
                return null;
            }
            final boolean protocolV1 = PROTOCOL_V1.equals(protocolValue);
            final boolean protocolV2 = PROTOCOL_V2.equals(protocolValue);
            final boolean protocolV3 = PROTOCOL_V3.equals(protocolValue);
            // An unknown protocol string leaves keys null and the object is rejected at the next
            // check.
            final String[] keys = protocolV1 ? KEYS_V1
                    : protocolV2 ? KEYS_V2
                    : protocolV3 ? KEYS_V3 : null;
            if (keys == null || !hasExactKeys(telemetry, keys)) {
                return null;
            }

            final Long generation = strictInteger(telemetry, "generation", 1L, MAX_SAFE_INTEGER);
            final Long sampleSequence = strictInteger(telemetry, "sampleSequence", 1L, MAX_SAFE_INTEGER);
            // A window of 500–5000 ms keeps the divisor of encodedFps and mediaRtpMbps away from
            // zero.
            final Long windowMs = strictInteger(telemetry, "windowMs", 500L, 5_000L);
            final Long mediaRtpPackets = strictInteger(telemetry, "mediaRtpPackets", 0L, 2_000_000L);
            final Long mediaRtpBytes = strictInteger(telemetry, "mediaRtpBytes", 0L, 4_000_000_000L);
            final Long markerAccessUnits = strictInteger(telemetry, "markerAccessUnits", 0L, 10_000L);
            final Long retransmitPackets = strictInteger(telemetry, "retransmitPackets", 0L, 2_000_000L);
            final Long retransmitBytes = strictInteger(telemetry, "retransmitBytes", 0L, 4_000_000_000L);
            final Long fecPackets = strictInteger(telemetry, "fecPackets", 0L, 2_000_000L);
            final Long fecBytes = strictInteger(telemetry, "fecBytes", 0L, 4_000_000_000L);
            // v1 objects have none of the forceKeyIdr keys, so these fields default to zero
            // instead of being read.
            final Long forceKeyIdrMatchesTotal = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrMatchesTotal", 0L, MAX_SAFE_INTEGER);
            final Long forceKeyIdrLastRequestCount = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastRequestCount", 0L, 0xFFFF_FFFFL);
            final Long forceKeyIdrLastRtpTimestamp = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastRtpTimestamp", 0L, 0xFFFF_FFFFL);
            final Long forceKeyIdrLastFirstSequence = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastFirstSequence", 0L, 0xFFFFL);
            final Long forceKeyIdrLastResponseUs = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastResponseUs", 0L, MAX_SAFE_INTEGER);
            final Long forceKeyIdrLastPackets = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastPackets", 0L, 2_000_000L);
            final Long forceKeyIdrLastBytes = protocolV1
                    ? Long.valueOf(0L)
                    : strictInteger(telemetry, "forceKeyIdrLastBytes", 0L, 4_000_000_000L);
            // A v3 object must carry a valid pacerAu block or the whole object is rejected; older
            // versions get the unavailable placeholder.
            final PacerAuTelemetry parsedPacerAu;
            if (protocolV3) {
                parsedPacerAu = parsePacerAu(telemetry.opt("pacerAu"));
            } else {
                parsedPacerAu = PacerAuTelemetry.unavailable();
            }
            // Every field is parsed before this single check, so any one missing or out-of-range
            // value, including an invalid pacer block, rejects the object.
            if (generation == null || sampleSequence == null || windowMs == null
                    || mediaRtpPackets == null || mediaRtpBytes == null
                    || markerAccessUnits == null || retransmitPackets == null
                    || retransmitBytes == null || fecPackets == null
                    || fecBytes == null
                    || forceKeyIdrMatchesTotal == null
                    || forceKeyIdrLastRequestCount == null
                    || forceKeyIdrLastRtpTimestamp == null
                    || forceKeyIdrLastFirstSequence == null
                    || forceKeyIdrLastResponseUs == null
                    || forceKeyIdrLastPackets == null
                    || forceKeyIdrLastBytes == null
                    || parsedPacerAu == null) {
                return null;
            }
            return new SenderTelemetry(
                    sessionId,
                    generation,
                    sampleSequence,
                    windowMs,
                    mediaRtpPackets,
                    mediaRtpBytes,
                    markerAccessUnits,
                    retransmitPackets,
                    retransmitBytes,
                    fecPackets,
                    fecBytes,
                    forceKeyIdrMatchesTotal,
                    forceKeyIdrLastRequestCount,
                    forceKeyIdrLastRtpTimestamp,
                    forceKeyIdrLastFirstSequence,
                    forceKeyIdrLastResponseUs,
                    forceKeyIdrLastPackets,
                    forceKeyIdrLastBytes,
                    parsedPacerAu);
        }

        /**
         * Returns null unless the block passes every structural and consistency rule. Each stage
         * summary must count exactly accessUnitCount samples, and frameCadence at most that many.
         * An unavailable block must be zero throughout. An available block must have an empty
         * frameCadence exactly when the worst sample is all zero. For example, accessUnitCount 30,
         * four stages counting 30 and frameCadence counting 29 with a non-zero worst sample
         * passes, while a stage counting 31 fails.
         */
        @Nullable
        private static PacerAuTelemetry parsePacerAu(Object value) {
            if (!(value instanceof JSONObject)) return null;
            final JSONObject telemetry = (JSONObject) value;
            if (!hasExactKeys(telemetry, PACER_AU_KEYS)) return null;
            final Object schema = telemetry.opt("schema");
            final Object available = telemetry.opt("available");
            if (!(schema instanceof String)
                    || !PACER_AU_SCHEMA.equals(schema)
                    || !(available instanceof Boolean)) {
                // A missing schema, a different schema string or a non-Boolean available value
                // rejects the block before any number is read.
                return null;
            }

            // At most 128 access units may be reported in one block.
            final Long accessUnitCount = strictInteger(
                    telemetry,
                    "accessUnitCount",
                    0L,
                    128L);
            final Long droppedSampleCount = strictInteger(
                    telemetry,
                    "droppedSampleCount",
                    0L,
                    2_000_000L);
            final Long invalidSampleCount = strictInteger(
                    telemetry,
                    "invalidSampleCount",
                    0L,
                    2_000_000L);
            final PacerSummary frameCadence = parsePacerSummary(
                    telemetry.opt("frameCadence"));
            final Object rawStages = telemetry.opt("stages");
            // Read here but parsed only after the stage object has passed its key check.
            final Object rawWorstSample = telemetry.opt("worstCadenceSample");
            if (accessUnitCount == null || droppedSampleCount == null
                    || invalidSampleCount == null || frameCadence == null
                    || !(rawStages instanceof JSONObject)) {
                return null;
            }
            final JSONObject stages = (JSONObject) rawStages;
            if (!hasExactKeys(stages, PACER_STAGE_KEYS)) return null;
            final PacerSummary ingressToReady = parsePacerSummary(
                    stages.opt("ingressToReady"));
            final PacerSummary readyToFirstDispatch = parsePacerSummary(
                    stages.opt("readyToFirstDispatch"));
            final PacerSummary firstDispatchToLastComplete = parsePacerSummary(
                    stages.opt("firstDispatchToLastComplete"));
            final PacerSummary ingressToLastComplete = parsePacerSummary(
                    stages.opt("ingressToLastComplete"));
            final PacerWorstCadenceSample worstCadenceSample =
                    parsePacerWorstSample(rawWorstSample);
            if (ingressToReady == null || readyToFirstDispatch == null
                    || firstDispatchToLastComplete == null
                    || ingressToLastComplete == null
                    || worstCadenceSample == null) {
                return null;
            }
            // Ties every stage to the same access-unit count while letting frameCadence hold fewer
            // samples.
            final boolean legalCount = ingressToReady.sampleCount == accessUnitCount
                    && readyToFirstDispatch.sampleCount == accessUnitCount
                    && firstDispatchToLastComplete.sampleCount == accessUnitCount
                    && ingressToLastComplete.sampleCount == accessUnitCount
                    && frameCadence.sampleCount <= accessUnitCount;
            if (!legalCount) return null;
            // available was checked above to be a Boolean, so this unboxing cast cannot fail.
            final boolean isAvailable = (Boolean) available;
            if (!isAvailable) {
                // An unavailable block may carry no data at all: counts, every summary and the
                // worst sample must all be zero.
                final boolean zero = accessUnitCount == 0L
                        && droppedSampleCount == 0L
                        && invalidSampleCount == 0L
                        && frameCadence.isZero()
                        && ingressToReady.isZero()
                        && readyToFirstDispatch.isZero()
                        && firstDispatchToLastComplete.isZero()
                        && ingressToLastComplete.isZero()
                        && worstCadenceSample.isZero();
                if (!zero) return null;
            } else {
                // Both directions are enforced: cadence samples without a worst sample, or a worst
                // sample without cadence samples, reject the block.
                final boolean cadencePresenceMatchesWorst =
                        (frameCadence.sampleCount == 0L) == worstCadenceSample.isZero();
                if (!cadencePresenceMatchesWorst) return null;
            }
            return new PacerAuTelemetry(
                    isAvailable,
                    accessUnitCount,
                    droppedSampleCount,
                    invalidSampleCount,
                    frameCadence,
                    ingressToReady,
                    readyToFirstDispatch,
                    firstDispatchToLastComplete,
                    ingressToLastComplete,
                    worstCadenceSample);
        }

        /**
         * Returns null unless the object has exactly the summary keys, integer fields in range and
         * seven integer buckets that add up to sampleCount. For example, buckets [1,2,0,0,0,0,0]
         * with sampleCount 3 and p50Us 100, p95Us 900, maxUs 1200 passes; sampleCount 4 or p95Us
         * 1300 fails.
         */
        @Nullable
        private static PacerSummary parsePacerSummary(Object value) {
            if (!(value instanceof JSONObject)) return null;
            final JSONObject summary = (JSONObject) value;
            if (!hasExactKeys(summary, PACER_SUMMARY_KEYS)) return null;
            final Long sampleCount = strictInteger(
                    summary,
                    "sampleCount",
                    0L,
                    2_000_000L);
            final Long p50Us = strictInteger(
                    summary,
                    "p50Us",
                    0L,
                    MAX_PACER_DURATION_US);
            final Long p95Us = strictInteger(
                    summary,
                    "p95Us",
                    0L,
                    MAX_PACER_DURATION_US);
            final Long maxUs = strictInteger(
                    summary,
                    "maxUs",
                    0L,
                    MAX_PACER_DURATION_US);
            final Object rawBuckets = summary.opt("buckets");
            if (sampleCount == null || p50Us == null || p95Us == null
                    || maxUs == null || !(rawBuckets instanceof JSONArray)) {
                return null;
            }
            final JSONArray array = (JSONArray) rawBuckets;
            // The bucket array must have exactly seven entries, no more and no fewer.
            if (array.length() != PACER_BUCKET_COUNT) return null;
            final long[] buckets = new long[PACER_BUCKET_COUNT];
            long total = 0L;
            // Each bucket is at most 2,000,000, so seven of them sum to at most 14,000,000 and
            // total cannot overflow.
            for (int index = 0; index < buckets.length; index++) {
                // Uses the Object overload because array elements have no key.
                final Long bucket = strictInteger(
                        array.opt(index),
                        0L,
                        2_000_000L);
                if (bucket == null) return null;
                buckets[index] = bucket;
                total += bucket;
            }
            final boolean percentilesInRange =
                    p50Us <= p95Us && p95Us <= maxUs;
            // An empty summary must also report zero percentiles, not just zero buckets.
            if (total != sampleCount || !percentilesInRange
                    || (sampleCount == 0L
                    && (p50Us != 0L || p95Us != 0L || maxUs != 0L))) {
                return null;
            }
            return new PacerSummary(
                    sampleCount,
                    buckets,
                    p50Us,
                    p95Us,
                    maxUs);
        }

        /**
         * Returns null unless the object has exactly the worst-sample keys with integers in range;
         * the payload type is limited to 0–127, the seven-bit RTP payload type field.
         */
        @Nullable
        private static PacerWorstCadenceSample parsePacerWorstSample(Object value) {
            if (!(value instanceof JSONObject)) return null;
            final JSONObject sample = (JSONObject) value;
            if (!hasExactKeys(sample, PACER_WORST_SAMPLE_KEYS)) return null;
            final Long ssrc = strictInteger(sample, "ssrc", 0L, 0xFFFF_FFFFL);
            final Long payloadType = strictInteger(sample, "payloadType", 0L, 127L);
            final Long rtpTimestamp = strictInteger(
                    sample,
                    "rtpTimestamp",
                    0L,
                    0xFFFF_FFFFL);
            final Long firstSequence = strictInteger(
                    sample,
                    "firstSequence",
                    0L,
                    0xFFFFL);
            final Long ingress = strictInteger(
                    sample,
                    "ingressMonotonicUs",
                    0L,
                    MAX_SAFE_INTEGER);
            final Long ready = strictInteger(
                    sample,
                    "completeReadyMonotonicUs",
                    0L,
                    MAX_SAFE_INTEGER);
            final Long dispatchStart = strictInteger(
                    sample,
                    "firstDispatchStartMonotonicUs",
                    0L,
                    MAX_SAFE_INTEGER);
            final Long dispatchComplete = strictInteger(
                    sample,
                    "lastDispatchCompleteMonotonicUs",
                    0L,
                    MAX_SAFE_INTEGER);
            if (ssrc == null || payloadType == null || rtpTimestamp == null
                    || firstSequence == null || ingress == null
                    || ready == null || dispatchStart == null
                    || dispatchComplete == null) {
                return null;
            }
            final PacerWorstCadenceSample parsed = new PacerWorstCadenceSample(
                    ssrc,
                    payloadType,
                    rtpTimestamp,
                    firstSequence,
                    ingress,
                    ready,
                    dispatchStart,
                    dispatchComplete);
            // An all-zero sample passes as "absent"; otherwise the four monotonic times must not
            // decrease, and equal neighbours are allowed.
            final boolean ordered = parsed.isZero()
                    || (ready >= ingress
                    && dispatchStart >= ready
                    && dispatchComplete >= dispatchStart);
            if (!ordered) return null;
            return parsed;
        }

        /**
         * True only for a status in the "ready" phase whose session id and non-null generation
         * both equal this telemetry's; a null status never matches.
         */
        boolean matches(@Nullable StreamStatus status) {
            return status != null
                    && "ready".equals(status.phase)
                    && status.generation != null
                    && sessionId.equals(status.sessionId)
                    && generation == status.generation.longValue();
        }

        /**
         * Access units per second over the sender's window: 60 marker access units in a 1000 ms
         * window give 60.0, in a 2000 ms window 30.0.
         */
        double encodedFps() {
            return markerAccessUnits * 1_000d / windowMs;
        }

        /**
         * Bytes become bits, bits per millisecond are kilobits per second, and dividing by 1000
         * gives megabits per second: 1,250,000 bytes over 1000 ms give 10.0.
         */
        double mediaRtpMbps() {
            return mediaRtpBytes * 8d / windowMs / 1_000d;
        }

        /**
         * Equal size plus every listed key present means the key set is exactly the list, since
         * JSON object keys are unique and none of the key arrays repeats a name; a null object is
         * rejected.
         */
        private static boolean hasExactKeys(JSONObject object, String[] keys) {
            if (object == null || object.length() != keys.length) {
                return false;
            }
            for (final String key : keys) {
                if (!object.has(key)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads the key with opt, so a missing key yields null from the Object overload rather
         * than an exception.
         */
        @Nullable
        private static Long strictInteger(
                JSONObject object,
                String key,
                long minimum,
                long maximum) {
            return strictInteger(object.opt(key), minimum, maximum);
        }

        /**
         * Accepts only integral boxed types, so a Double such as 1.0, a numeric string, JSON null
         * or a missing value is rejected; an integer outside [minimum, maximum] is rejected as
         * well.
         */
        @Nullable
        private static Long strictInteger(Object value, long minimum, long maximum) {
            if (!(value instanceof Byte) && !(value instanceof Short)
                    && !(value instanceof Integer) && !(value instanceof Long)) {
                return null;
            }
            final long parsed = ((Number) value).longValue();
            if (parsed < minimum || parsed > maximum) {
                return null;
            }
            return parsed;
        }
    }

    /**
     * One accepted reply. t0Ns, t1Ns and t2Ns are the echoed exchange timestamps and t3Ns the
     * local receive time; all four are -1 when the reply had no clock fields. When
     * fallbackResponse is true, rttMs is measured from the fallback send rather than from t0.
     */
    public static final class Sample {
        public final long rttMs;
        @Nullable
        public final StreamStatus.Envelope envelope;
        @Nullable
        public final SenderTelemetry senderTelemetry;
        public final long t0Ns;
        public final long t1Ns;
        public final long t2Ns;
        public final long t3Ns;
        @Nullable
        public final ClockSyncEstimator.Estimate clockSync;
        public final boolean fallbackResponse;

        private Sample(
                long rttMs,
                @Nullable StreamStatus.Envelope envelope,
                @Nullable SenderTelemetry senderTelemetry,
                long t0Ns,
                long t1Ns,
                long t2Ns,
                long t3Ns,
                @Nullable ClockSyncEstimator.Estimate clockSync,
                boolean fallbackResponse) {
            this.rttMs = rttMs;
            this.envelope = envelope;
            this.senderTelemetry = senderTelemetry;
            this.t0Ns = t0Ns;
            this.t1Ns = t1Ns;
            this.t2Ns = t2Ns;
            this.t3Ns = t3Ns;
            this.clockSync = clockSync;
            this.fallbackResponse = fallbackResponse;
        }
    }

    /**
     * Host is trimmed once in the constructor and resolved again on every probe.
     */
    private final String host;
    private final int port;

    /**
     * Invoked only from deliverSample and deliverTimeout, both of which hold the monitor.
     */
    @GuardedBy("this")
    private final Listener listener;

    /**
     * Not guarded by the monitor; it is touched only from probeOnce, which clears it whenever a
     * reply cannot be bound to a modern server clock.
     */
    private final ClockSyncEstimator clockSyncEstimator = new ClockSyncEstimator();

    /**
     * Thread of the current run, or null when stopped; together with activeRunToken it decides
     * whether a run may still act.
     */
    @Nullable
    @GuardedBy("this")
    private Thread worker;

    /**
     * Token of the run allowed to act; close() replaces it with a fresh value so every check made
     * by the old run fails.
     */
    @GuardedBy("this")
    private long activeRunToken;

    /**
     * Counter behind advanceRunTokenLocked; it starts at 0 and the first token is 1, so 0 never
     * names a run and can mark an empty activeSocketRunToken.
     */
    @GuardedBy("this")
    private long nextRunToken;

    /**
     * Socket of the in-flight probe, registered so close() can close it and end a blocking
     * receive.
     */
    @Nullable
    @GuardedBy("this")
    private DatagramSocket activeSocket;

    /**
     * Run that registered activeSocket, or 0 when none is registered; sendIfCurrent and
     * detachSocket match on both this token and the socket.
     */
    @GuardedBy("this")
    private long activeSocketRunToken;

    /**
     * The host must contain non-whitespace text and the listener must be non-null; the port is not
     * range-checked here, and a bad port makes connect throw inside probeOnce, which reports it as
     * a timeout.
     */
    public LatencyProbe(String host, int port, Listener listener) {
        if (host == null || host.trim().length() == 0) {
            throw new IllegalArgumentException("host is required");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is required");
        }
        this.host = host.trim();
        this.port = port;
        this.listener = listener;
    }

    /**
     * Does nothing while a worker exists. worker is published under the lock before the thread
     * starts, so the first isRunCurrent check in runProbeLoop sees worker equal to the new thread;
     * the thread is started outside the lock.
     */
    public void start() {
        final Thread startedWorker;
        synchronized (this) {
            if (worker != null) return;
            final long runToken = advanceRunTokenLocked();
            activeRunToken = runToken;
            final Runnable body = new Runnable() {
                @Override
                public void run() {
                    runProbeLoop(runToken);
                }
            };
            startedWorker = new Thread(body, "tvgame-network-latency");
            startedWorker.setDaemon(true);
            worker = startedWorker;
        }
        startedWorker.start();
    }

    /**
     * Can be called repeatedly and from any thread, and start() may begin a fresh run afterwards.
     * Closing the socket outside the lock makes a blocking receive throw, and the interrupt wakes
     * a sleeping loop; both leave the old run with a stale token.
     */
    public void close() {
        final DatagramSocket socket;
        final Thread finishingWorker;
        synchronized (this) {
            activeRunToken = advanceRunTokenLocked();
            finishingWorker = worker;
            worker = null;
            socket = activeSocket;
            activeSocket = null;
            activeSocketRunToken = 0L;
        }
        if (socket != null) socket.close();
        if (finishingWorker != null) finishingWorker.interrupt();
    }

    /**
     * Probes on a fixed timeline: starting at 1000 ms, a probe that ends at 1300 ms leads to a 700
     * ms sleep and the next probe at 2000 ms. The finally block hands the worker slot back only if
     * this run still owns it.
     */
    private void runProbeLoop(long runToken) {
        final Thread current = Thread.currentThread();
        try {
        long nextProbeMs = SystemClock.elapsedRealtime();
        while (isRunCurrent(runToken, current)) {
            probeOnce(runToken, current);
            // A close() during the probe ends the loop before it sleeps.
            if (!isRunCurrent(runToken, current)) {
                return;
            }
            nextProbeMs += PROBE_INTERVAL_MS;
            long sleepMs = nextProbeMs - SystemClock.elapsedRealtime();
            // The probe ran past its slot, for example because name resolution was slow; the
            // timeline restarts from now and the next probe runs at once, so missed slots are not
            // made up in a burst.
            if (sleepMs <= 0L) {
                nextProbeMs = SystemClock.elapsedRealtime();
                continue;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag cleared by sleep before the loop exits.
                Thread.currentThread().interrupt();
                return;
            }
        }
        } finally {
            finishRun(runToken, current);
        }
    }

    /**
     * Runs one ping–pong exchange on its own socket. It returns silently whenever the run is no
     * longer current, so a closed probe never reports anything. Otherwise it ends with exactly one
     * deliverSample or deliverTimeout call, and the finally block unregisters and closes the
     * socket.
     */
    private void probeOnce(long runToken, Thread current) {
        if (!isRunCurrent(runToken, current)) return;
        DatagramSocket socket = null;
        try {
            // The two ids are forced to differ so classifyExpectedResponse can always tell which
            // ping a reply answers.
            final String requestId = UUID.randomUUID().toString();
            String fallbackRequestId;
            do {
                fallbackRequestId = UUID.randomUUID().toString();
            } while (requestId.equals(fallbackRequestId));
            // Resolution can block, so the run is checked again before a socket is opened.
            final InetAddress address = InetAddress.getByName(host);
            if (!isRunCurrent(runToken, current)) return;
            socket = new DatagramSocket();
            socket.connect(address, port);
            // Registers the socket so close() can close it; if the run went stale meanwhile, the
            // finally block still closes it.
            if (!attachSocket(runToken, current, socket)) return;
            if (!isRunCurrent(runToken, current)) return;
            // Both deadlines and the primary elapsed time are measured from this moment, taken
            // just before the ping is built and sent.
            final long t0Ns = SystemClock.elapsedRealtimeNanos();
            final JSONObject ping = new JSONObject();
            ping.put("version", VERSION);
            ping.put("type", "latency-ping");
            ping.put("requestId", requestId);
            // Sent as a decimal string; the reply must echo this exact canonical text for
            // parseClockExchange to accept its clock fields.
            ping.put("t0Ns", Long.toString(t0Ns));
            final byte[] bytes = ping.toString().getBytes(StandardCharsets.UTF_8);
            // The fallback ping carries no t0Ns, so a reply to it is used only as a plain
            // round-trip measurement.
            final JSONObject fallbackPing = new JSONObject();
            fallbackPing.put("version", VERSION);
            fallbackPing.put("type", "latency-ping");
            fallbackPing.put("requestId", fallbackRequestId);
            final byte[] fallbackBytes = fallbackPing.toString().getBytes(StandardCharsets.UTF_8);
            // Primary deadline t0 + 750,000,000 ns and fallback moment t0 + 150,000,000 ns.
            final long primaryDeadlineNs = deadlineAfter(t0Ns, RESPONSE_TIMEOUT_MS);
            final long fallbackDeadlineNs = deadlineAfter(t0Ns, LEGACY_FALLBACK_DELAY_MS);
            // Sent under the monitor, so a close() cannot slip between the currency check and the
            // send.
            if (!sendIfCurrent(
                    runToken,
                    current,
                    socket,
                    new DatagramPacket(bytes, bytes.length))) {
                return;
            }
            // Buffer and packet are reused for every receive in this probe.
            final byte[] responseBytes = new byte[RESPONSE_BUFFER_BYTES];
            final DatagramPacket responsePacket =
                    new DatagramPacket(responseBytes, RESPONSE_BUFFER_BYTES);
            long fallbackSentNs = NO_TIMESTAMP_NS;
            while (true) {
                if (!isRunCurrent(runToken, current)) return;
                final long nowNs = SystemClock.elapsedRealtimeNanos();
                // Deadlines are compared through a difference, so the test holds even if the
                // nanosecond clock values are large.
                if (primaryDeadlineNs - nowNs <= 0L) {
                    deliverTimeout(runToken, current);
                    return;
                }
                // The fallback ping is sent at most once per probe, on the first pass at or after
                // the 150 ms mark.
                if (fallbackSentNs == NO_TIMESTAMP_NS && fallbackDeadlineNs - nowNs <= 0L) {
                    if (!sendIfCurrent(
                            runToken,
                            current,
                            socket,
                            new DatagramPacket(fallbackBytes, fallbackBytes.length))) {
                        return;
                    }
                    // Stored as the fallback's send time; rttMs for a fallback reply is measured
                    // from here.
                    fallbackSentNs = nowNs;
                }
                // Before the fallback is sent, the receive wait ends at the 150 ms mark so the
                // loop can wake and send it; afterwards it runs to the primary deadline.
                final long waitDeadlineNs = fallbackSentNs == NO_TIMESTAMP_NS
                        ? Math.min(primaryDeadlineNs, fallbackDeadlineNs)
                        : primaryDeadlineNs;
                final int remainingTimeoutMs = remainingTimeoutMs(waitDeadlineNs, nowNs);
                // Zero means the wait deadline has already been reached; the loop repeats so the
                // checks above either send the fallback or time out, and setSoTimeout(0), which
                // would block without a limit, is never called.
                if (remainingTimeoutMs == 0) {
                    continue;
                }
                socket.setSoTimeout(remainingTimeoutMs);
                // receive shrinks the packet length to the datagram it got, so the full capacity
                // is restored before each receive.
                responsePacket.setLength(RESPONSE_BUFFER_BYTES);
                final int length;
                final long receivedNs;
                try {
                    socket.receive(responsePacket);
                    receivedNs = SystemClock.elapsedRealtimeNanos();
                    // A datagram arriving after the primary deadline ends the probe as a timeout
                    // even if it would have matched.
                    if (primaryDeadlineNs - receivedNs <= 0L) {
                        deliverTimeout(runToken, current);
                        return;
                    }
                    if (!isRunCurrent(runToken, current)) return;
                    // Datagrams not from the resolved host and port are ignored and the wait
                    // continues.
                    if (!address.equals(responsePacket.getAddress())
                            || responsePacket.getPort() != port) {
                        continue;
                    }
                    length = responsePacket.getLength();
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // 占满整个缓冲区的数据报可能已被截断，丢弃。
                if (length >= RESPONSE_BUFFER_BYTES) {
                    continue;
                }
                final JSONObject response;
                try {
                    // Any decoding or JSON error just skips this datagram and keeps waiting.
                    final String value = new String(
                            responsePacket.getData(),
                            responsePacket.getOffset(),
                            responsePacket.getLength(),
                            StandardCharsets.UTF_8);
                    response = new JSONObject(value);
                } catch (Exception ignored) {
                    continue;
                }
                final int responseRoute = classifyExpectedResponse(
                        response,
                        requestId,
                        fallbackRequestId,
                        fallbackSentNs != NO_TIMESTAMP_NS);
                if (responseRoute == RESPONSE_ROUTE_NONE) {
                    continue;
                }
                final boolean fallbackResponse = responseRoute == RESPONSE_ROUTE_FALLBACK;
                // A primary reply must echo t0Ns exactly. For a fallback reply the expected value
                // is -1, so a fallback reply that carries clock fields is either invalid or caught
                // by the check below.
                final ClockExchange clockExchange =
                        parseClockExchange(
                                response,
                                fallbackResponse ? NO_TIMESTAMP_NS : t0Ns);
                if (!clockExchange.valid) {
                    continue;
                }
                // fallback 请求不带 t0，带时钟字段的 fallback 应答不予采用。
                if (fallbackResponse && clockExchange.present) {
                    continue;
                }
                // Either result may be null; a reply without an envelope or telemetry still yields
                // a sample.
                final StreamStatus.Envelope envelope = StreamStatus.parseEnvelope(response);
                final SenderTelemetry senderTelemetry = SenderTelemetry.parse(response);
                if (!isRunCurrent(runToken, current)) return;
                // The estimator is reset when there is no modern envelope or bindClock returns
                // false, so samples from different server instances are never mixed.
                if (envelope == null || !envelope.modern || !clockSyncEstimator.bindClock(envelope.serverInstanceId)) {
                    clockSyncEstimator.clear();
                } else if (clockExchange.present) {
                    // 只有带时钟字段的应答才记录同步样本。
                    clockSyncEstimator.addSample(
                            envelope.serverInstanceId, requestId, clockExchange.t0Ns, clockExchange.t1Ns,
                            clockExchange.t2Ns, receivedNs);
                }
                // Elapsed time is taken from the send of the ping that was answered and clamped at
                // zero.
                final long elapsedNs = Math.max(
                        0L,
                        receivedNs - (fallbackResponse ? fallbackSentNs : t0Ns));
                // Snapshot taken at the receive time, after any sample added above.
                final ClockSyncEstimator.Estimate clockEstimate = clockSyncEstimator.snapshot(receivedNs);
                // Rounded to the nearest millisecond: 12,499,999 ns gives 12 ms and 12,500,000 ns
                // gives 13 ms.
                final Sample sample = new Sample(
                        Math.max(0L, Math.round(elapsedNs / 1_000_000.0d)),
                        envelope,
                        senderTelemetry,
                        clockExchange.present ? clockExchange.t0Ns : NO_TIMESTAMP_NS,
                        clockExchange.present ? clockExchange.t1Ns : NO_TIMESTAMP_NS,
                        clockExchange.present ? clockExchange.t2Ns : NO_TIMESTAMP_NS,
                        clockExchange.present ? receivedNs : NO_TIMESTAMP_NS,
                        clockEstimate,
                        fallbackResponse);
                // At most one reply is accepted per probe; later datagrams stay unread and the
                // socket is closed.
                deliverSample(runToken, current, sample);
                return;
            }
        } catch (Exception probeFailure) {
            // 探测失败按超时上报。
            deliverTimeout(runToken, current);
        } finally {
            // Unregisters only if the entry still belongs to this run and socket; after close() it
            // is already cleared, and closing an already closed DatagramSocket has no effect.
            detachSocket(runToken, socket);
            if (socket != null) socket.close();
        }
    }

    /**
     * present is true when the reply has any of the three clock fields. valid is true when none
     * are present, or when all three parse, t0 matches the expected value and t1 ≤ t2 with t1
     * non-negative.
     */
    private static final class ClockExchange {
        final boolean present;
        final boolean valid;
        final long t0Ns;
        final long t1Ns;
        final long t2Ns;

        private ClockExchange(
                boolean present, boolean valid, long t0Ns, long t1Ns, long t2Ns) {
            this.present = present;
            this.valid = valid;
            this.t0Ns = t0Ns;
            this.t1Ns = t1Ns;
            this.t2Ns = t2Ns;
        }
    }

    /**
     * A reply counts only with an integral version equal to VERSION, the type "latency-pong" and a
     * string requestId. The fallback id is honoured only after the fallback ping was sent, so a
     * reply to the primary id always wins.
     */
    private static int classifyExpectedResponse(
            JSONObject response,
            String primaryRequestId,
            String fallbackRequestId,
            boolean fallbackSent) {
        final Object rawVersion = response.opt("version");
        // A version sent as 1.0 is parsed as a Double and rejected, like any non-integral type.
        final boolean supportedVersion = rawVersion instanceof Byte
                || rawVersion instanceof Short
                || rawVersion instanceof Integer
                || rawVersion instanceof Long
                ? ((Number) rawVersion).longValue() == VERSION
                : false;
        final Object type = response.opt("type");
        final Object actualRequestId = response.opt("requestId");
        if (!supportedVersion
                || !(type instanceof String)
                || !"latency-pong".equals(type)
                || !(actualRequestId instanceof String)) {
            return RESPONSE_ROUTE_NONE;
        }
        final String responseRequestId = (String) actualRequestId;
        if (primaryRequestId.equals(responseRequestId)) return RESPONSE_ROUTE_PRIMARY;
        if (fallbackSent && fallbackRequestId.equals(responseRequestId)) {
            return RESPONSE_ROUTE_FALLBACK;
        }
        return RESPONSE_ROUTE_NONE;
    }

    /**
     * Examples: no clock fields gives present and valid; t0Ns and t1Ns without t2Ns gives present
     * but invalid. An echoed "123456789" matching the expected t0 with t1 5000 and t2 5200 is
     * valid, while t2 4900 is not.
     */
    private static ClockExchange parseClockExchange(JSONObject response, long expectedT0Ns) {
        final boolean hasT0 = response.has("t0Ns");
        final boolean hasT1 = response.has("t1Ns");
        final boolean hasT2 = response.has("t2Ns");
        if (!hasT0 && !hasT1 && !hasT2) {
            return new ClockExchange(
                    false,
                    true,
                    NO_TIMESTAMP_NS,
                    NO_TIMESTAMP_NS,
                    NO_TIMESTAMP_NS);
        }
        // A partial set of clock fields is rejected rather than filled in.
        if (!hasT0 || !hasT1 || !hasT2) {
            return new ClockExchange(true, false, NO_TIMESTAMP_NS, NO_TIMESTAMP_NS, NO_TIMESTAMP_NS);
        }

        final long t0Ns = parseCanonicalNanos(response.opt("t0Ns"));
        final long t1Ns = parseCanonicalNanos(response.opt("t1Ns"));
        final long t2Ns = parseCanonicalNanos(response.opt("t2Ns"));
        // An unparseable t1 or t2 becomes -1 and fails these bounds; an unparseable t0 fails
        // unless the caller expected -1.
        final boolean valid = t0Ns == expectedT0Ns
                && t1Ns >= 0L
                && t2Ns >= t1Ns;
        return new ClockExchange(true, valid, t0Ns, t1Ns, t2Ns);
    }

    /**
     * Accepts only a canonical non-negative decimal string: digits only, no sign, no leading zero
     * except for "0" itself, at most 19 characters, and no long overflow. For example "0" gives 0
     * and "007" gives -1.
     */
    private static long parseCanonicalNanos(Object value) {
        if (!(value instanceof String)) return NO_TIMESTAMP_NS;
        final String text = (String) value;
        if (text.length() == 0 || text.length() > 19
                || (text.length() > 1 && text.charAt(0) == '0')) {
            return NO_TIMESTAMP_NS;
        }
        long result = 0L;
        for (int index = 0; index < text.length(); index++) {
            final char ch = text.charAt(index);
            if (ch < '0' || ch > '9') return NO_TIMESTAMP_NS;
            final long digit = ch - '0';
            // Rejects before multiplying if the next step would pass Long.MAX_VALUE:
            // "9223372036854775807" is accepted, and "9223372036854775808" fails at its last
            // digit.
            if (result > (Long.MAX_VALUE - digit) / 10L) return NO_TIMESTAMP_NS;
            result = result * 10L + digit;
        }
        return result;
    }

    /**
     * Rounds the remaining time up to whole milliseconds, with at least 1 and at most
     * Integer.MAX_VALUE. For example 1 ns gives 1, 1,000,000 ns gives 1 and 1,000,001 ns gives 2.
     * It returns 0 only when the deadline has passed.
     */
    private static int remainingTimeoutMs(long deadlineNs, long nowNs) {
        final long remainingNs = deadlineNs - nowNs;
        if (remainingNs <= 0L) return 0;
        final long timeoutMs = Math.max(
                1L,
                Math.min((long) Integer.MAX_VALUE, ((remainingNs - 1L) / 1_000_000L) + 1L));
        return (int) timeoutMs;
    }

    /**
     * The currency check and the callback run under the monitor. close() therefore waits for a
     * callback in progress, and once close() returns no further callback from that run begins.
     */
    private synchronized void deliverSample(
            long runToken, Thread current, Sample sample) {
        if (!isRunCurrentLocked(runToken, current)) return;
        try {
            listener.onSample(this, sample);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Like deliverSample. Exceptions caused by close() closing the socket also end up here and are
     * dropped, because the run is no longer current.
     */
    private synchronized void deliverTimeout(
            long runToken, Thread current) {
        if (!isRunCurrentLocked(runToken, current)) return;
        try {
            listener.onTimeout(this);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Sends only if this run is current and the given socket is still the registered one;
     * IOExceptions from send propagate to probeOnce, which reports a timeout.
     */
    private synchronized boolean sendIfCurrent(
            long runToken, Thread current, DatagramSocket socket, DatagramPacket packet)
            throws java.io.IOException {
        if (!isRunCurrentLocked(runToken, current)
                || activeSocketRunToken != runToken || activeSocket != socket) {
            return false;
        }
        socket.send(packet);
        return true;
    }

    /**
     * Registration fails once the run is stale; the caller then returns and its finally block
     * closes the socket.
     */
    private synchronized boolean attachSocket(
            long runToken, Thread current, DatagramSocket socket) {
        if (!isRunCurrentLocked(runToken, current)) return false;
        activeSocket = socket;
        activeSocketRunToken = runToken;
        return true;
    }

    /**
     * Does not check whether the run is current, so a finishing probe of a superseded run still
     * clears an entry it owns; an entry that close() or another run replaced is left alone.
     */
    private synchronized void detachSocket(
            long runToken, @Nullable DatagramSocket socket) {
        if (activeSocketRunToken != runToken || activeSocket != socket) return;
        activeSocket = null;
        activeSocketRunToken = 0L;
    }

    /**
     * Locking wrapper for callers outside the monitor.
     */
    private synchronized boolean isRunCurrent(long runToken, Thread current) {
        return isRunCurrentLocked(runToken, current);
    }

    /**
     * A run is current only while both its token and its thread still hold the active slot, so a
     * new start() after close() never revives an old thread.
     */
    @GuardedBy("this")
    private boolean isRunCurrentLocked(long runToken, Thread current) {
        return activeRunToken == runToken && worker == current;
    }

    /**
     * Clears worker only if this run still owns it, so an old thread finishing late cannot erase a
     * newer run's worker; after an interrupt ends the loop, start() can launch a new run.
     */
    private synchronized void finishRun(long runToken, Thread current) {
        if (activeRunToken != runToken || worker != current) return;
        worker = null;
    }

    /**
     * Each call returns a larger token than any before it, so tokens of different runs never
     * repeat.
     */
    @GuardedBy("this")
    private long advanceRunTokenLocked() {
        nextRunToken += 1L;
        return nextRunToken;
    }

    /**
     * The int milliseconds are widened to long by the multiplication: t0 + 150 ms becomes t0 +
     * 150,000,000 ns.
     */
    private static long deadlineAfter(long startNs, int timeoutMs) {
        return startNs + timeoutMs * 1_000_000L;
    }
}
