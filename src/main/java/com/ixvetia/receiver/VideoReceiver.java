/*
 * Receives one RTP video stream over UDP and shows it on a Surface. The ingress thread gates each
 * datagram by source and codec. It rebuilds lost packets from FEC parity, reorders by sequence and
 * depacketizes into Annex B access units, which go into a two-slot queue. A consumer thread takes
 * them into a MediaCodec and releases only the newest decoded output to the Surface, at a
 * scheduled time. FeedbackChannel's own worker sends NACK, keyframe and source messages to the
 * PC's control port and turns its replies into the policy the ingress thread reads. The volatile
 * mediaGeneration, written only by ingress, ties queued units, decoder bindings and feedback to
 * one SSRC session. The stopping flag, set by any side, ends both threads.
 */
package com.ixvetia.receiver;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * One video stream from one PC onto one Surface. An ingress thread receives UDP 5004 through the
 * transport selector (native first, Java fallback), rebuilds lost datagrams from FEC parity,
 * reorders by sequence, asks the PC for repairs and keyframes, and assembles access units into a
 * two-slot latest-frame queue; a consumer thread feeds a synchronous MediaCodec and releases its
 * output onto the Surface. A receiver runs once: MainActivity builds a new one for each start.
 *
 * <p>The media generation starts at 0 and advances when the PC switches SSRC; everything keyed on
 * it (latest-frame wait, latency traces, decoder binding) starts over with it.
 */
final class VideoReceiver implements VideoDatagramTransport.DatagramHandler {
    /** protocols.md §8: next to audio's 5006. */
    static final int VIDEO_PORT = 5004;
    private static final String TAG = MainActivity.TAG;
    /**
     * Longest receive wait in milliseconds when no reorder deadline is nearer; it also bounds how
     * long the ingress thread takes to notice stopping.
     */
    private static final int DEFAULT_RECEIVE_TIMEOUT_MS = 4;
    /**
     * Sequence-window capacity handed to the reorder buffer.
     */
    private static final int REORDER_PACKETS = 256;
    /**
     * How long the reorder buffer holds a gap open (8 ms) before giving up on the missing packets.
     */
    private static final long REORDER_DELAY_NANOS = 8_000_000L;
    /**
     * Hard cap on one assembled access unit and on the pool's buffer size; a unit that would pass
     * it is dropped as too large.
     */
    private static final int MAX_ACCESS_UNIT_BYTES = 8 * 1024 * 1024;
    /**
     * First buffer size taken for a new unit; appendNalUnit grows it by doubling as NAL units
     * arrive.
     */
    private static final int FIRST_ACCESS_UNIT_BYTES = 64 * 1024;
    /**
     * Default consumer queue wait; the coalescer may shorten it so that a held frame is released
     * on time.
     */
    private static final long CONSUMER_WAIT_NANOS = 4_000_000L;
    /**
     * Slice length, in microseconds, for each blocking dequeueInputBuffer call while the decoder
     * is backpressured.
     */
    private static final long INPUT_SLICE_MICROS = 2_000L;
    /**
     * Retry delay after the feedback channel refused a PLI, for example before the PC has granted
     * a policy.
     */
    private static final long PLI_RETRY_NANOS = 100_000_000L;
    /** A keyframe that has not ended the wait by then is asked for again. */
    private static final long PLI_REPEAT_NANOS = 1_000_000_000L;
    /**
     * Latency traces still open this long after a Surface release are expired; the check runs
     * every 100 presented frames.
     */
    private static final long TRACE_TIMEOUT_NANOS = 500_000_000L;

    /** What one receiver needs to know about the ready stream it shows. */
    static final class Config {
        final String host;
        final int controlPort;
        final String serverInstanceId;
        final String sessionId;
        /**
         * Sent as "generation" in every feedback message and used as the FEC binding's stream
         * generation.
         */
        final long streamGeneration;
        final String codec;
        final int width;
        final int height;
        /**
         * Sets the frame period: at 60 fps frameNanos is 1_000_000_000 / 60 = 16_666_666 ns; an
         * fps of 0 would make the constructor throw ArithmeticException.
         */
        final int fps;
        /** A 2160p stream: it decodes on the 4K profiler's decoder, whose output format is asked for. */
        final boolean fourK;
        /**
         * Labels this receiver's log lines and timeline records, and is passed to the feedback
         * channel's events.
         */
        final long receiverGeneration;
        /** The bootstrap's gate for the prepared PC address, or null when none was prepared. */
        final PreparedVideoIngressGate ingressGate;

        Config(String host, int controlPort, String serverInstanceId, String sessionId,
                long streamGeneration, String codec, int width, int height, int fps,
                long receiverGeneration, PreparedVideoIngressGate ingressGate) {
            this.host = host;
            this.controlPort = controlPort;
            this.serverInstanceId = serverInstanceId;
            this.sessionId = sessionId;
            this.streamGeneration = streamGeneration;
            this.codec = codec;
            this.width = width;
            this.height = height;
            this.fps = fps;
            // Derived from height alone: a 3840x2160 stream gives true, 2560x1440 false.
            this.fourK = height >= 2160;
            this.receiverGeneration = receiverGeneration;
            this.ingressGate = ingressGate;
        }
    }

    /**
     * The Activity's long-lived records that every receiver writes in turn: decoder lifecycle
     * numbers and output-format evidence must keep counting across receivers.
     */
    static final class Shared {
        final RecoveryEventTimeline timeline = new RecoveryEventTimeline();
        final VideoLatencyTracker latency = new VideoLatencyTracker();
        final VideoDecoderPipelineTelemetry pipeline = new VideoDecoderPipelineTelemetry();
        final VideoOutputFormatEvidenceCollector evidence = new VideoOutputFormatEvidenceCollector();
        /**
         * The HEVC decoder the 4K profiler chose, or null: a 2160p stream decodes on it, so its
         * output evidence names the decoder a certificate is kept for.
         */
        volatile String fourKDecoder;
    }

    /** What the receiver reports from its threads; MainActivity posts each call to main. */
    interface Listener {
        /**
         * Called once from the receiver's ingress thread after both threads have ended; fatal after
         * a decoder fault ended the consumer.
         */
        void onExit(VideoReceiver receiver, boolean fatal);

        /** The first frame of a media generation reached the Surface, at submittedNanos. */
        void onFirstSurfaceSubmit(VideoReceiver receiver, long mediaGeneration, long submittedNanos);

        /** The ingress thread committed an SSRC; sessionReset when it replaced the previous one. */
        void onClaim(VideoReceiver receiver, boolean sessionReset);

        /** Another host replaced the silent one; the receiver stops so that a new one starts. */
        void onStreamReplacement(VideoReceiver receiver);
    }

    /** One complete access unit in Annex B form, in a pooled buffer, on its way to the decoder. */
    static final class AccessUnit {
        /**
         * Pooled buffer, usually longer than length; whoever ends the unit hands it back to the
         * pool once, through drop or at the end of decode.
         */
        final byte[] data;
        final int length;
        final long rtpTimestamp;
        final long mediaGeneration;
        /**
         * Latency tracker handle of the unit's last RTP packet, carried through the decoder ledger
         * to the Surface release.
         */
        final long traceHandle;
        final VideoAccessUnitClassifier.Analysis analysis;
        /** Parameter sets the unit carries, as VideoDecoderConfigCache slot bits. */
        final int parameterSetMask;
        /** Queued as the recovery point that ends a recovery wait. */
        final boolean recovery;
        /**
         * Used to record how long the unit waited in the queue before the consumer took it.
         */
        final long enqueuedNanos;

        AccessUnit(byte[] data, int length, long rtpTimestamp, long mediaGeneration,
                long traceHandle, VideoAccessUnitClassifier.Analysis analysis,
                int parameterSetMask, boolean recovery, long enqueuedNanos) {
            this.data = data;
            this.length = length;
            this.rtpTimestamp = rtpTimestamp;
            this.mediaGeneration = mediaGeneration;
            this.traceHandle = traceHandle;
            this.analysis = analysis;
            this.parameterSetMask = parameterSetMask;
            this.recovery = recovery;
            this.enqueuedNanos = enqueuedNanos;
        }
    }

    final Config config;
    private final StatsModel stats;
    private final RecoveryEventTimeline timeline;
    private final VideoLatencyTracker latency;
    private final VideoDecoderPipelineTelemetry pipeline;
    private final VideoOutputFormatEvidenceCollector evidence;
    /** The decoder by name, or null to take the codec's default one. */
    private final String decoderName;
    private final Surface surface;
    private final Listener listener;
    private final VideoAccessUnitClassifier.Codec codec;
    private final String mime;
    private final int payloadType;
    private final long frameNanos;

    /**
     * Records transport and stage timings; its totals go into stats when the ingress thread exits.
     */
    final VideoTransportTelemetry transportTelemetry =
            new VideoTransportTelemetry(BuildConfig.TVGAME_KERNEL_DROP_PHASE_TELEMETRY);
    private final VideoDatagramTransportSelector selector;
    private final FecRecoveryBuffer fec;
    private final RtpReorderBuffer reorder = new RtpReorderBuffer(REORDER_PACKETS, REORDER_DELAY_NANOS);
    /**
     * One reusable result object: every offer or expire fills it, and emit must finish it before
     * the next call.
     */
    private final RtpReorderBuffer.Output reorderOutput = reorder.newOutput();
    private final VideoSourceGate sourceGate;
    private final VideoSourceClaimValidator claim = new VideoSourceClaimValidator();
    private final VideoCodecGate codecGate;
    private final VideoDecoderConfigCache configCache = new VideoDecoderConfigCache();
    final VideoLatestFrameController latest;
    /**
     * Four pooled buffers of up to MAX_ACCESS_UNIT_BYTES, shared by units being assembled and
     * units waiting for the decoder.
     */
    private final EncodedFrameBufferPool pool = new EncodedFrameBufferPool(4, MAX_ACCESS_UNIT_BYTES);
    /**
     * Two slots only, so a slow decoder makes new units fail to enqueue rather than build latency.
     */
    private final ArrayBlockingQueue<AccessUnit> queue = new ArrayBlockingQueue<>(2);
    private final RtpDepacketizer depacketizer;
    final FeedbackChannel feedback;
    /** This receiver's health counters, which MainActivity's tick samples through healthSnapshot. */
    private final VideoRuntimeHealthTracker health = new VideoRuntimeHealthTracker();

    /**
     * Ties decoder input to the current media session binding; flush and release run under its
     * write fence.
     */
    private final DecoderLifecycleGate lifecycleGate = new DecoderLifecycleGate();
    private final DecoderPresentationTimeline presentationTimeline = new DecoderPresentationTimeline();
    /**
     * Maps up to 16 queued presentation times to their binding and trace handle, so each decoder
     * output can be matched to its input.
     */
    private final DecoderInputBindingLedger ledger = new DecoderInputBindingLedger(16);
    private final DecoderInputBindingLedger.TakeResult ledgerTake =
            new DecoderInputBindingLedger.TakeResult();
    /**
     * Keeps at most one decoded output as the Surface candidate and bounds how many outputs one
     * drain takes.
     */
    private final DecoderOutputBurstPolicy burst = new DecoderOutputBurstPolicy(4);
    final DecoderSurfacePresentationScheduler scheduler;
    final DecoderSurfaceOutputCoalescer coalescer = new DecoderSurfaceOutputCoalescer(
            BuildConfig.TVGAME_SURFACE_OUTPUT_COALESCE_US * 1000L);
    /**
     * Lets exactly one unit per media generation start or flush the decoder.
     */
    private final MediaGenerationOneShot decoderGenerationStart = new MediaGenerationOneShot();
    /**
     * Reused for every dequeueOutputBuffer call; only the consumer thread touches it.
     */
    private final MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

    private final Thread ingressThread;
    /**
     * Set by requestStop, by either thread on exit, or on a stream replacement; both loops test it
     * every pass.
     */
    private volatile boolean stopping;
    /** Set by the consumer when a decoder fault ended it. */
    private volatile boolean fatal;
    /** Written by the ingress thread only. */
    private volatile long mediaGeneration;

    // Ingress thread only.
    private long ssrc = -1L;
    /**
     * Counts source commits for timeline records; it never resets within a receiver.
     */
    private long sourceEpoch;
    private long kernelDropSequence;
    /**
     * Compared by identity in pumpRecovery to spot a newly granted policy.
     */
    private MediaRecoveryFeedback.Policy boundPolicy;
    private boolean fecBound;
    /**
     * Assembly state of the one open access unit; auData belongs to this unit only while auOpen is
     * true.
     */
    private byte[] auData;
    private int auLength;
    private long auTimestamp;
    private long auTraceHandle;
    private int auParameterSets;
    private boolean auOpen;
    private boolean auDamaged;
    private boolean auTooLarge;

    // Consumer thread only.
    private MediaCodec decoder;
    private DecoderLifecycleGate.Binding binding;
    private long decoderGeneration;
    /**
     * Starts unbounded so the first unit is not rejected before any input buffer size is known;
     * decode updates it from each input buffer.
     */
    private int inputCapacity = Integer.MAX_VALUE;
    /**
     * Pending output-format observation, completed by the next Surface release.
     */
    private VideoOutputFormatEvidenceCollector.Capture formatCapture;
    private long presentedFrames;
    /**
     * -1 so that the first release of generation 0 already reports a first submit.
     */
    private long firstSubmitGeneration = -1L;

    VideoReceiver(Config config, StatsModel stats, Shared shared, Surface surface, Listener listener) {
        this.config = config;
        this.stats = stats;
        this.timeline = shared.timeline;
        this.latency = shared.latency;
        this.pipeline = shared.pipeline;
        this.evidence = shared.evidence;
        // A named decoder is used only for a 2160p stream and only when the profiler chose one;
        // otherwise the type's default decoder is made.
        this.decoderName = config.fourK ? shared.fourKDecoder : null;
        this.surface = surface;
        this.listener = listener;
        // Any codec string other than "hevc" is handled as H.264.
        boolean hevc = "hevc".equals(config.codec);
        codec = hevc ? VideoAccessUnitClassifier.Codec.HEVC : VideoAccessUnitClassifier.Codec.H264;
        mime = hevc ? "video/hevc" : "video/avc";
        // RTP payload types 96 and 98 are the same mapping onDatagram uses to read a packet's
        // codec.
        payloadType = hevc ? 98 : 96;
        frameNanos = 1_000_000_000L / config.fps;
        selector = new VideoDatagramTransportSelector(
                NativeVideoDatagramTransport.factory(), JavaVideoDatagramTransport.factory(),
                transportTelemetry);
        fec = new FecRecoveryBuffer(stats);
        sourceGate = new VideoSourceGate(config.host);
        codecGate = new VideoCodecGate(config.codec);
        latest = new VideoLatestFrameController(config.fps);
        depacketizer = new RtpDepacketizer(codec);
        feedback = new FeedbackChannel(new InetSocketAddress(config.host, config.controlPort),
                config.serverInstanceId, config.sessionId, config.streamGeneration,
                () -> mediaGeneration, timeline, config.receiverGeneration, stats);
        scheduler = new DecoderSurfacePresentationScheduler(config.fps,
                BuildConfig.TVGAME_SURFACE_PRESENTATION_LEAD_US * 1000L,
                BuildConfig.TVGAME_SURFACE_FUTURE_CAP_US * 1000L,
                BuildConfig.TVGAME_SURFACE_LATE_THRESHOLD_US * 1000L,
                BuildConfig.TVGAME_SURFACE_REANCHOR_CONFIRM_FRAMES);
        // Created but not started; start() may be called only once, as a Thread cannot start
        // twice.
        ingressThread = new Thread(this::runIngress, "tvgame-video-ingress");
        // Daemon, so a stuck receiver does not keep the process alive.
        ingressThread.setDaemon(true);
    }

    void start() {
        ingressThread.start();
    }

    /** Asks both threads to end; they notice within one receive or queue wait. */
    void requestStop() {
        stopping = true;
    }

    /** The counters of the current media session and decoder binding. */
    VideoRuntimeHealthSnapshot healthSnapshot() {
        return health.snapshot();
    }

    /** The ingress thread, which the prepared Surface handoff takes as this receiver's thread. */
    Thread thread() {
        return ingressThread;
    }

    long mediaGeneration() {
        return mediaGeneration;
    }

    /** Waits for the receiver to release its decoder and port, as a destroyed Surface needs. */
    boolean awaitExit(long timeoutMillis) throws InterruptedException {
        // The ingress thread ends only after it has joined the consumer, which releases the
        // decoder, and after it has closed the transport.
        ingressThread.join(timeoutMillis);
        return !ingressThread.isAlive();
    }

    // ---- ingress thread ----

    private void runIngress() {
        Thread consumer = null;
        try {
            // The selector tries the native transport and falls back to the Java one.
            VideoDatagramTransport transport =
                    selector.open(VIDEO_PORT, NativeUdpBatchReceiver.DEFAULT_RECEIVE_BUFFER_BYTES);
            // With no transport the finally block still runs, so the listener's onExit is called
            // with consumer still null.
            if (transport == null) return;
            Log.i(TAG, "video receiver " + config.receiverGeneration + " on " + transport.backend().label
                    + " port " + VIDEO_PORT + " for " + config.host);
            timeline.activateReceiver(config.receiverGeneration, mediaGeneration);
            // Arms the first recovery-point request before any packet arrives, so the first
            // picture decoded is a keyframe.
            startMediaGeneration();
            // Started before any source commit, so its worker is running by the time commitSource
            // queues a message.
            feedback.start();
            // Started after the open, which records the consumer priority the telemetry checks.
            consumer = new Thread(this::runConsumer, "tvgame-video-consumer");
            consumer.setDaemon(true);
            consumer.start();
            // Each pass receives with a bounded wait; when receive returns 0, buffered packets
            // whose reorder deadline passed are released or skipped.
            while (!stopping) {
                long now = System.nanoTime();
                // The argument is a wait in milliseconds, cut short by the reorder deadline.
                int timeoutMs = reorder.receiveTimeoutMillis(now, DEFAULT_RECEIVE_TIMEOUT_MS);
                if (transport.receive(timeoutMs, this) == 0) {
                    MediaRecoveryFeedback.Policy policy = feedback.policy();
                    long expired = System.nanoTime();
                    // Expiry follows the current feedback policy, so gaps are handled differently
                    // while recovery is active.
                    reorder.expire(expired, policy.isRecoveryActive(), policy.maxSequences,
                            reorderOutput);
                    emit(reorderOutput, expired);
                }
                // Runs after every receive pass, whether or not datagrams arrived.
                pumpRecovery();
            }
        } catch (Exception | Error failure) {
            // A failure after a stop request is expected from the closed transport, so only
            // earlier failures are logged.
            if (!stopping) Log.w(TAG, "video receiver " + config.receiverGeneration + " failed: " + failure);
        } finally {
            // Tells the consumer to leave its loop within one queue wait.
            stopping = true;
            sourceGate.stop();
            try {
                selector.close();
            } catch (Exception failure) {
                Log.w(TAG, "video transport close failed: " + failure);
            }
            reorder.close();
            // The consumer is joined before the queue is discarded, so it can no longer take a
            // unit whose buffer is being released.
            joinQuietly(consumer);
            // Returns the buffer of a unit still being assembled.
            if (auOpen) pool.release(auData);
            auOpen = false;
            PendingQueueDiscarder.discard(queue);
            latency.dropAllActive(VideoFrameDropReason.SESSION_STOPPED, System.nanoTime());
            // Sends a revoke when a source was committed and ends the feedback worker.
            feedback.revokeReceiver();
            transportTelemetry.publishTo(stats);
            Log.i(TAG, "video receiver " + config.receiverGeneration + " stopped");
            // Called last, after both threads are done, with fatal set only by a decoder fault.
            listener.onExit(this, fatal);
        }
    }

    @Override
    public void onDatagram(String host, BorrowedVideoDatagram datagram, long arrivalNanos) {
        // Counted before any gate, so rejected datagrams show up in the packet count too.
        stats.videoPackets++;
        health.recordUdpDatagram(mediaGeneration);
        PreparedVideoIngressGate gate = config.ingressGate;
        // The prepared-address gate, when present, is checked before the source gate; a datagram
        // either one refuses is silently ignored.
        if ((gate != null && !gate.allows(host, arrivalNanos)) || !sourceGate.allowsBeforeValidation(host)) {
            return;
        }
        long start = System.nanoTime();
        MediaRecoveryFeedback.Policy policy = feedback.policy();
        // Parity datagrams never enter the reorder buffer themselves; only a packet rebuilt from
        // them does, and never as a session switch.
        if (FecRecoveryBuffer.looksLikeFec(datagram)) {
            RtpPacket recovered = fec.offerParity(datagram, arrivalNanos);
            long parity = System.nanoTime();
            if (recovered != null) {
                health.recordMediaFecRecovered(mediaGeneration, 1L);
                reorder.offer(recovered, arrivalNanos, parity, false, policy.isRecoveryActive(),
                        policy.maxSequences, reorderOutput);
            }
            long offered = System.nanoTime();
            if (recovered != null) emit(reorderOutput, parity);
            long emitted = System.nanoTime();
            // Stages that did not run are recorded as -1; for parity without recovery only the
            // parity time is set.
            transportTelemetry.recordMediaStageSample(-1L, -1L, parity - start,
                    recovered == null ? -1L : offered - parity,
                    recovered == null ? -1L : emitted - offered, -1L, -1L, -1L);
            return;
        }
        RtpPacket packet;
        try {
            // A malformed packet counts as an unkeyed drop because it has no frame to attribute it
            // to.
            packet = RtpPacket.parseBorrowed(datagram).detachOwned();
        } catch (IllegalArgumentException malformed) {
            latency.onUnkeyedDrop(VideoFrameDropReason.PARSE_OR_VALIDATION);
            return;
        }
        long parsed = System.nanoTime();
        // The first packet from a host, and the first of a new SSRC, must carry parameter sets of
        // the stream's codec (protocols.md §8).
        boolean switching = reorder.requiresSessionAuthorization(packet.ssrc);
        // Payload types other than 96 and 98 map to null.
        String packetCodec = packet.payloadType == 96 ? "h264" : packet.payloadType == 98 ? "hevc" : null;
        // The codec must always match the stream; the full claim check is needed only for a new
        // SSRC or a host the gate has not yet validated.
        if (!codecGate.accepts(packetCodec)
                || ((switching || sourceGate.requiresClaimValidation(host))
                        && !claim.canClaim(packetCodec, packet))) {
            latency.onUnkeyedDrop(VideoFrameDropReason.PARSE_OR_VALIDATION);
            return;
        }
        VideoSourceGate.LockResult lock = sourceGate.lockValidated(host);
        // A new host replacing a silent one ends this receiver: the loop stops and the listener
        // starts a fresh one.
        if (lock == VideoSourceGate.LockResult.REPLACEMENT_REQUIRED) {
            Log.i(TAG, "video source " + host + " replaces the silent one; restarting the receiver");
            stopping = true;
            listener.onStreamReplacement(this);
            return;
        }
        if (lock == VideoSourceGate.LockResult.REJECTED) return;
        // A source packet may complete an FEC group and yield a rebuilt neighbour; the pair then
        // goes into the reorder buffer together.
        RtpPacket recovered = fec.offerOriginal(datagram, packet, arrivalNanos);
        long fecDone = System.nanoTime();
        if (recovered != null) {
            reorder.offerAdmittedFecPair(packet, recovered, arrivalNanos, fecDone,
                    policy.isRecoveryActive(), policy.maxSequences, reorderOutput);
        } else {
            reorder.offer(packet, arrivalNanos, fecDone, switching, policy.isRecoveryActive(),
                    policy.maxSequences, reorderOutput);
        }
        long offered = System.nanoTime();
        emit(reorderOutput, fecDone);
        long emitted = System.nanoTime();
        transportTelemetry.recordMediaStageSample(parsed - start, fecDone - parsed, -1L,
                offered - fecDone, emitted - offered, -1L, -1L, -1L);
    }

    @Override
    public void onDiscontinuity(VideoDatagramTransport.Discontinuity kind) {
        // The transport lost continuity, so what the reorder buffer held can no longer be trusted.
        reorder.discardForTransportDiscontinuity();
        // The three zero counts record an eviction with no packet details.
        timeline.recordLocalIngressEviction(config.receiverGeneration, mediaGeneration, ssrc, 0L, 0L, 0L);
    }

    @Override
    public void onKernelSocketDropObserved(long datagrams, long bytes) {
        // Each observation gets the next number of a per-receiver sequence, starting at 1.
        timeline.recordKernelSocketDropObserved(config.receiverGeneration, mediaGeneration, ssrc,
                ++kernelDropSequence, System.nanoTime());
    }

    /** Hands one published reorder result on: source commit, emissions, NACKs. */
    private void emit(RtpReorderBuffer.Output out, long offeredAtNanos) {
        try {
            // On a new SSRC the media generation advances first, so the source binding, the
            // feedback commit and the listener all see the new generation.
            if (out.sourceCommitted) {
                if (out.sessionReset) advanceMediaGeneration();
                ssrc = out.sourceSsrc;
                timeline.bindSource(config.receiverGeneration, ++sourceEpoch, ssrc);
                feedback.commitSource(ssrc);
                listener.onClaim(this, out.sessionReset);
            }
            for (int i = 0; i < out.emissionCount; i++) {
                // The mask reads the loss count as an unsigned 16-bit value, 0 to 65535.
                onEmission(out.emissionPackets[i], out.emissionLostBefore[i] & 0xFFFF,
                        out.emissionReceivedAtNanos[i]);
            }
            for (int i = 0; i < out.gapAdvanceCount; i++) {
                // Each skipped gap counts as a drop that no frame trace can be tied to.
                latency.onUnkeyedDrop(VideoFrameDropReason.REORDER_TIMEOUT_OR_SKIP);
            }
            if (out.nackSequenceCount > 0) {
                // Only an active gap gives the NACK a deadline; otherwise it has none.
                long deadline = out.activeGap ? out.activeGapDeadlineNanos : Long.MAX_VALUE;
                if (feedback.enqueueNack(mediaGeneration, out.snapshotNackSequences(), deadline)) {
                    health.recordMediaNackRequest(mediaGeneration);
                    // An accepted NACK marks those sequences as asked for; a refused one leaves
                    // them to be suggested again on a later pass.
                    reorder.markNackRequested(out.nackSsrc, out.nackSequences, out.nackSequenceCount);
                } else {
                    reorder.rearmNackSuggestions(out.nackSsrc, out.nackSequences, out.nackSequenceCount);
                }
            }
            transportTelemetry.recordReorderCallbackCorrelation(mediaGeneration, out.emissionCount,
                    out.gapAdvanceCount, System.nanoTime() - offeredAtNanos);
        } finally {
            // Finishing in a finally block keeps the shared output reusable even when a step
            // throws.
            out.finish();
        }
    }

    /** Adds one in-order packet to the access unit of its timestamp; the marker closes it. */
    private void onEmission(RtpPacket packet, int lostBefore, long receivedAtNanos) {
        // A packet with a new timestamp means the open unit lost its marker packet, so that unit
        // closes as incomplete.
        if (auOpen && auTimestamp != packet.timestamp) finishAccessUnit(false);
        // A gap means any half-assembled fragment cannot be continued.
        if (lostBefore > 0) depacketizer.reset();
        health.recordAcceptedRtpPacket(mediaGeneration, false);
        if (lostBefore > 0) health.recordVideoRtpLoss(mediaGeneration, lostBefore);
        if (!auOpen) {
            auOpen = true;
            auData = pool.acquire(FIRST_ACCESS_UNIT_BYTES);
            auLength = 0;
            auTimestamp = packet.timestamp;
            auParameterSets = 0;
            auDamaged = false;
            auTooLarge = false;
        }
        // Lost packets may have belonged to this unit or ended the previous one: either way this
        // unit cannot be trusted.
        if (lostBefore > 0) auDamaged = true;
        // Overwritten per packet, so a unit carries the handle of its last packet.
        auTraceHandle = latency.onRtpPacket(mediaGeneration, ssrc, packet.timestamp, receivedAtNanos);
        // A negative result means the payload damaged the unit; the rest of it is still collected
        // until it closes.
        if (depacketizer.depacketize(packet, this::appendNalUnit) < 0) auDamaged = true;
        if (packet.marker) finishAccessUnit(true);
    }

    private boolean appendNalUnit(byte[] buffer, int offset, int length) {
        // Room for the 4-byte start code plus the unit: with auLength 100 and a 50-byte NAL unit,
        // needed is 154.
        int needed = auLength + VideoRtpDepacketizer.ANNEX_B_START_CODE_LENGTH + length;
        // Returning false tells the depacketizer to stop delivering; the unit is then dropped when
        // it closes.
        if (needed > MAX_ACCESS_UNIT_BYTES) {
            auTooLarge = true;
            return false;
        }
        if (needed > auData.length) {
            // Grows to the larger of needed and double the old size, capped at the maximum: a 64
            // KiB buffer that needs 70 KiB becomes 128 KiB.
            byte[] larger = pool.acquire(
                    Math.min(MAX_ACCESS_UNIT_BYTES, Math.max(needed, auData.length * 2)));
            System.arraycopy(auData, 0, larger, 0, auLength);
            pool.release(auData);
            auData = larger;
        }
        // The Annex B start code 00 00 00 01 goes in front of each NAL unit.
        auData[auLength] = 0;
        auData[auLength + 1] = 0;
        auData[auLength + 2] = 0;
        auData[auLength + 3] = 1;
        System.arraycopy(buffer, offset, auData,
                auLength + VideoRtpDepacketizer.ANNEX_B_START_CODE_LENGTH, length);
        auLength = needed;
        // Records which parameter sets this unit carries, so decode knows which cached ones to
        // prepend.
        auParameterSets |= configCache.observeNalUnit(codec, buffer, offset, length);
        return true;
    }

    /** Classifies a finished unit and offers it to the latest-frame queue, or drops it. */
    private void finishAccessUnit(boolean marker) {
        auOpen = false;
        long now = System.nanoTime();
        long handle = auTraceHandle;
        // Too large is reported first, then damaged for a unit that got its marker, else
        // incomplete; an empty unit with a marker counts as damaged.
        if (!marker || auDamaged || auTooLarge || auLength == 0) {
            latency.onFrameDropped(handle, auTooLarge ? VideoFrameDropReason.ACCESS_UNIT_TOO_LARGE
                    : marker ? VideoFrameDropReason.ACCESS_UNIT_DAMAGED
                    : VideoFrameDropReason.ACCESS_UNIT_INCOMPLETE, now);
            health.recordDamagedOrIncompleteAccessUnit(mediaGeneration);
            // Tells the latest-frame controller, which may start a recovery wait.
            latest.onDamagedAccessUnit(auTimestamp, now);
            pool.release(auData);
            return;
        }
        VideoAccessUnitClassifier.Analysis analysis =
                VideoAccessUnitClassifier.analyze(codec, auData, 0, auLength);
        if (analysis.hasVcl) health.recordCompleteVclAccessUnit(mediaGeneration);
        // The controller decides from the unit's analysis whether it is dropped, queued normally
        // or queued as the recovery point.
        VideoLatestFrameController.AdmissionAction action =
                latest.decideAdmission(analysis, auTimestamp, now);
        if (action == VideoLatestFrameController.AdmissionAction.DROP_INCOMING) {
            latency.onFrameDropped(handle, VideoFrameDropReason.LATEST_INCOMING_REJECTED, now);
            pool.release(auData);
            return;
        }
        boolean recovery = action == VideoLatestFrameController.AdmissionAction.ENQUEUE_RECOVERY_PRIORITY;
        if (recovery) {
            // A recovery unit empties the queue first, so the decoder gets it next and nothing
            // older is decoded after the wait ends.
            int replaced = 0;
            for (AccessUnit old; (old = queue.poll()) != null; replaced++) {
                drop(old, VideoFrameDropReason.LATEST_QUEUE_REPLACED, now);
            }
            latest.onRecoveryQueueReplaced(replaced);
        }
        AccessUnit unit = new AccessUnit(auData, auLength, auTimestamp, mediaGeneration, handle,
                analysis, auParameterSets, recovery, now);
        health.recordDecoderQueueOffer(mediaGeneration);
        // Fails when both slots hold units the consumer has not taken yet.
        if (!queue.offer(unit)) {
            health.recordQueueDrops(mediaGeneration, 1L);
            latest.onPhysicalQueueFull(analysis, auTimestamp, now);
            drop(unit, VideoFrameDropReason.LATEST_QUEUE_FULL, now);
            return;
        }
        latest.onAdmissionAccepted();
        health.recordDecoderQueueAccepted(mediaGeneration);
        latency.onAccessUnitCompleted(handle, now, now);
        latest.recordQueueDepth(queue.size());
        // Only a queued recovery unit that the controller accepts as ending the wait completes the
        // keyframe request and is recorded.
        if (recovery && latest.onRecoveryFrameQueued(analysis, auTimestamp, now)) {
            feedback.completeRecoveryPoint(mediaGeneration);
            record(RecoveryEventTimeline.EVENT_RECOVERY_IDR_RTP, auTimestamp);
        }
    }

    /**
     * Once per receive pass: reports a new recovery wait, asks the PC for a keyframe when the
     * controller wants one, and follows the feedback policy with the FEC binding.
     */
    private void pumpRecovery() {
        long now = System.nanoTime();
        // The cause is consumed, so each recovery entry is recorded once.
        int cause = latest.consumeRecoveryEnterCauseForDiagnostics();
        if (cause != RecoveryEventTimeline.CAUSE_NONE) {
            timeline.record(RecoveryEventTimeline.EVENT_RECOVERY_ENTER, config.receiverGeneration,
                    mediaGeneration, sourceEpoch, ssrc, cause, 0,
                    RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP);
        }
        if (latest.consumeRecoveryPointRequest(now)) {
            // An accepted PLI is asked for again only after a second if no keyframe ends the wait;
            // a refused one is retried after 100 ms.
            if (feedback.enqueuePli(mediaGeneration)) {
                record(RecoveryEventTimeline.EVENT_PLI_ENQUEUED, RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP);
                latest.deferRecoveryPointRequest(now, PLI_REPEAT_NANOS);
            } else {
                latest.deferRecoveryPointRequest(now, PLI_RETRY_NANOS);
            }
        }
        MediaRecoveryFeedback.Policy policy = feedback.policy();
        // The FEC binding is redone when the PC grants a new policy object or FEC is switched on
        // or off.
        if (policy != boundPolicy || policy.isFecActive() != fecBound) {
            boundPolicy = policy;
            fecBound = policy.isFecActive();
            if (fecBound) {
                // Binds parity matching to the granted stream generation and tag, the committed
                // SSRC and this stream's payload type.
                fec.bind(policy.streamGeneration, policy.feedbackTag, ssrc, payloadType);
            } else {
                fec.clear();
            }
        }
    }

    /**
     * A new SSRC is a new media session: every per-session record starts over, and the decoder
     * is flushed when the consumer meets the first unit of the new generation.
     */
    private void advanceMediaGeneration() {
        // Incremented before anything resets, so every record that follows is keyed on the new
        // generation; the consumer then drops queued units of the old one.
        mediaGeneration++;
        if (auOpen) pool.release(auData);
        auOpen = false;
        depacketizer.reset();
        fec.clear();
        // Forces pumpRecovery to bind FEC again for the new source.
        boundPolicy = null;
        health.resetMediaSession(mediaGeneration);
        timeline.advanceMediaGeneration(config.receiverGeneration, mediaGeneration);
        evidence.onMediaSessionReset(mediaGeneration);
        startMediaGeneration();
    }

    /** The first picture of a media generation must be a recovery point, so one is asked for. */
    private void startMediaGeneration() {
        latest.reset(mediaGeneration, true);
        latest.rearmRecoveryPointRequest();
        latency.reset(mediaGeneration);
        // Forgets cached parameter sets, so none from the old session are prepended to the new
        // one's keyframes.
        configCache.reset(codec);
    }

    private void record(int event, long rtpTimestamp) {
        timeline.record(event, config.receiverGeneration, mediaGeneration, sourceEpoch, ssrc,
                RecoveryEventTimeline.CAUSE_NONE, 0, rtpTimestamp);
    }

    /**
     * Every unit that does not reach the decoder ends here, which returns its buffer to the pool.
     */
    private void drop(AccessUnit unit, VideoFrameDropReason reason, long nowNanos) {
        latency.onFrameDropped(unit.traceHandle, reason, nowNanos);
        pool.release(unit.data);
    }

    // ---- consumer thread ----

    private void runConsumer() {
        int requested = BuildConfig.TVGAME_VIDEO_CONSUMER_THREAD_PRIORITY;
        String failure = null;
        try {
            // The request may be refused; the outcome and the priority actually in effect are both
            // recorded.
            Process.setThreadPriority(requested);
        } catch (RuntimeException rejected) {
            failure = String.valueOf(rejected.getMessage());
        }
        transportTelemetry.recordVideoConsumerThreadPriorityResult(
                requested, Process.getThreadPriority(Process.myTid()), false, failure);
        try {
            while (!stopping) {
                long now = System.nanoTime();
                // The wait is 4 ms unless the coalescer needs to act sooner on a held frame.
                AccessUnit unit = queue.poll(coalescer.boundedWaitNanos(
                        mediaGeneration, now, CONSUMER_WAIT_NANOS), TimeUnit.NANOSECONDS);
                if (unit != null) {
                    decode(unit);
                } else if (decoder != null) {
                    drain(VideoDecoderPipelineTelemetry.SUBMIT_PATH_IDLE_LATEST_ONLY);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception | Error fault) {
            // A decoder fault ends the receiver as fatal; MainActivity starts a new one.
            Log.w(TAG, "video decoder failed: " + fault);
            health.recordFatalDecoderFault();
            fatal = true;
        } finally {
            stopping = true;
            releaseDecoder();
        }
    }

    private void decode(AccessUnit unit) throws IOException {
        long now = System.nanoTime();
        long generation = mediaGeneration;
        // A unit queued before an SSRC change belongs to a session the decoder no longer decodes.
        if (unit.mediaGeneration != generation) {
            drop(unit, VideoFrameDropReason.DECODER_GENERATION_MISMATCH, now);
            return;
        }
        // The first unit of each media generation (re)starts the decoder's media session.
        if (decoderGenerationStart.claim(unit.mediaGeneration, generation)) startDecoder(generation);
        // Only a reliable recovery point gets missing parameter sets prepended; the max clamps a
        // negative answer to 0.
        int prefixBytes = unit.analysis.reliableRecoveryPoint
                ? Math.max(0, configCache.missingPrefixBytes(codec, unit.parameterSetMask)) : 0;
        // Checked against the last input buffer's capacity, so a unit that would overflow it is
        // dropped before a buffer is taken.
        if (prefixBytes + unit.length > inputCapacity) {
            drop(unit, VideoFrameDropReason.ACCESS_UNIT_TOO_LARGE, now);
            return;
        }
        health.recordMediaCodecInputOffered(generation, decoderGeneration);
        pipeline.recordQueuedAccessUnitAge(generation, unit.enqueuedNanos, now);
        latency.onDecoderTake(unit.traceHandle, now);
        // A zero timeout asks without waiting.
        int index = decoder.dequeueInputBuffer(0);
        if (index < 0) {
            // Waits up to a frame period in 2 ms slices, draining outputs in between so that the
            // decoder can free input buffers.
            DecoderInputWaitBudget budget = new DecoderInputWaitBudget(frameNanos, INPUT_SLICE_MICROS);
            budget.startAfterImmediateMiss(now);
            while (index < 0 && !stopping) {
                drain(VideoDecoderPipelineTelemetry.SUBMIT_PATH_INPUT_BACKPRESSURE_LATEST_ONLY);
                long slice = budget.nextSliceTimeoutMicros(System.nanoTime());
                if (slice <= 0L) break;
                index = decoder.dequeueInputBuffer(slice);
            }
            if (index < 0) {
                budget.markTimedOut();
                dropBeforeDecoder(unit);
                return;
            }
            budget.markInputAcquired();
        }
        // Presentation time is derived from the generation and the RTP timestamp, and is the key
        // the ledger uses to match outputs.
        long pts = presentationTimeline.nextPresentationTimeUs(generation, unit.rtpTimestamp);
        // No slot when all 16 ledger entries are in use or the time cannot be recorded.
        int slot = ledger.availableSlot(pts);
        if (slot == DecoderInputBindingLedger.NO_SLOT || !lifecycleGate.acquireRead(binding)) {
            // The buffer goes back empty; the ledger knows no such output, so none is shown.
            decoder.queueInputBuffer(index, 0, 0, pts, 0);
            drop(unit, slot == DecoderInputBindingLedger.NO_SLOT
                    ? VideoFrameDropReason.DECODER_INPUT_REJECTED
                    : VideoFrameDropReason.DECODER_GENERATION_MISMATCH, now);
            return;
        }
        try {
            ByteBuffer input = decoder.getInputBuffer(index);
            input.clear();
            // Remembered for the size check on the next unit.
            inputCapacity = input.capacity();
            if (prefixBytes > 0) {
                // A keyframe without its parameter sets gets the cached ones in front.
                byte[] prefix = new byte[prefixBytes];
                configCache.copyMissingPrefix(codec, unit.parameterSetMask, prefix, 0);
                input.put(prefix);
            }
            input.put(unit.data, 0, unit.length);
            // The size is the buffer position after any prefix plus the unit.
            decoder.queueInputBuffer(index, 0, input.position(), pts, 0);
            // Recorded after queueing, so the ledger holds only input the decoder actually took.
            ledger.recordQueued(slot, pts, binding, unit.traceHandle, unit.recovery);
            health.recordMediaCodecInputQueued(generation, decoderGeneration);
            latency.onDecoderQueued(unit.traceHandle, pts, System.nanoTime());
            if (unit.recovery) {
                timeline.recordWithTrace(RecoveryEventTimeline.EVENT_RECOVERY_IDR_QUEUE_INPUT,
                        config.receiverGeneration, generation, RecoveryEventTimeline.UNKNOWN_SOURCE_EPOCH,
                        RecoveryEventTimeline.UNKNOWN_SSRC, RecoveryEventTimeline.CAUSE_NONE,
                        0, unit.rtpTimestamp, unit.traceHandle);
            }
        } finally {
            lifecycleGate.releaseRead();
        }
        // The data now sits in the decoder's buffer, so the pooled copy is returned.
        pool.release(unit.data);
        drain(VideoDecoderPipelineTelemetry.SUBMIT_PATH_POST_INPUT_LATEST_ONLY);
    }

    /** The decoder took no input in time: the unit is lost, and so may be what follows it. */
    private void dropBeforeDecoder(AccessUnit unit) {
        long now = System.nanoTime();
        drop(unit, VideoFrameDropReason.DECODER_INPUT_TIMEOUT, now);
        health.recordDecoderDrop(unit.mediaGeneration);
        // False means the controller keeps the queued units as they are.
        if (!latest.onDecoderDropBeforeQueue(unit.analysis, unit.rtpTimestamp, now)) return;
        // A snapshot, as the ingress thread may add units meanwhile; remove returns false for a
        // unit already gone, and only removed units are dropped.
        Object[] pending = queue.toArray();
        if (pending.length == 0) return;
        AccessUnit first = (AccessUnit) pending[0];
        AccessUnit second = pending.length > 1 ? (AccessUnit) pending[1] : null;
        // Each queued unit goes in with its own media generation and RTP timestamp.
        int keep = latest.selectPendingRecoverySuffixAfterDrop(unit.mediaGeneration, unit.rtpTimestamp,
                first.mediaGeneration, first.rtpTimestamp, first.analysis,
                second == null ? -1L : second.mediaGeneration,
                second == null ? 0L : second.rtpTimestamp,
                second == null ? null : second.analysis);
        int purged = 0;
        if ((keep & VideoPendingRecoveryPolicy.KEEP_FIRST) == 0 && queue.remove(first)) {
            drop(first, VideoFrameDropReason.LATEST_QUEUE_STALE, now);
            purged++;
        }
        if (second != null && (keep & VideoPendingRecoveryPolicy.KEEP_SECOND) == 0 && queue.remove(second)) {
            drop(second, VideoFrameDropReason.LATEST_QUEUE_STALE, now);
            purged++;
        }
        latest.onRecoveryQueuePurged(purged);
    }

    /** Creates the decoder on the first media generation, and flushes it for each later one. */
    private void startDecoder(long generation) throws IOException {
        if (decoder == null) {
            MediaFormat format = MediaFormat.createVideoFormat(mime, config.width, config.height);
            // Maximum input size is one byte per pixel: 1920 x 1080 gives 2,073,600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, config.width * config.height);
            MediaCodec created = decoderName != null ? MediaCodec.createByCodecName(decoderName)
                    : MediaCodec.createDecoderByType(mime);
            try {
                created.configure(format, surface, null, 0);
                created.start();
            } catch (RuntimeException failure) {
                created.release();
                throw failure;
            }
            decoder = created;
            // The decoder generation comes from the shared evidence collector, so it keeps
            // counting across receivers.
            decoderGeneration = evidence.onDecoderStarted(generation);
            binding = lifecycleGate.activate(generation, decoderGeneration, created);
            health.resetBinding(generation, decoderGeneration);
            Log.i(TAG, "video decoder " + mime + " " + config.width + "x" + config.height + " started");
        } else {
            // The binding advance, the flush and the clearing of the candidate and ledger happen
            // as one step under the fence; after a flush the old output indices and queued inputs
            // are gone.
            lifecycleGate.lockWriteFence();
            try {
                binding = lifecycleGate.advanceMediaGenerationUnderWriteFence(generation);
                decoder.flush();
                burst.clearCandidate();
                ledger.clear();
            } finally {
                lifecycleGate.unlockWriteFence();
            }
        }
        // Both pipeline telemetry and the coalescer start over for the new generation.
        pipeline.reset(generation);
        coalescer.reset(generation);
    }

    /** Takes what the decoder has finished and shows the newest frame, dropping older ones. */
    private void drain(int submitPath) {
        // Outputs are attributed to the binding's generation, not to the ingress thread's current
        // one.
        long generation = binding.mediaSessionGeneration();
        burst.beginBatch();
        while (burst.canDequeue()) {
            int index = decoder.dequeueOutputBuffer(outputInfo, 0);
            long now = System.nanoTime();
            // A format change yields no buffer, so the loop goes on dequeuing.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                observeOutputFormat(generation);
                continue;
            }
            // Any other negative index means no output is ready now.
            if (index < 0) break;
            health.recordDecoderOutput(generation, decoderGeneration);
            // Matched by presentation time; an unmatched output still gets a latency handle from
            // the time alone.
            boolean known = ledger.take(outputInfo.presentationTimeUs, ledgerTake);
            long handle = known
                    ? latency.onDecoderOutputByTraceHandle(ledgerTake.traceHandle(), now)
                    : latency.onDecoderOutput(outputInfo.presentationTimeUs, now);
            // An output with no ledger entry or from an earlier binding is released without
            // rendering.
            if (!known || !lifecycleGate.isCurrent(ledgerTake.binding())) {
                burst.recordDequeuedWithoutCandidate();
                decoder.releaseOutputBuffer(index, false);
                latency.onFrameDropped(handle, VideoFrameDropReason.DECODER_GENERATION_MISMATCH, now);
                continue;
            }
            // Each newer output replaces the retained one, which is released unrendered, so only
            // the newest frame of a burst is shown.
            if (burst.hasCandidate()) {
                decoder.releaseOutputBuffer(burst.candidateIndex(), false);
                latency.onFrameDropped(burst.candidateTraceHandle(),
                        VideoFrameDropReason.DECODER_OUTPUT_SUPERSEDED, now);
            }
            burst.retain(index, outputInfo.presentationTimeUs, handle,
                    ledgerTake.isPostRecoverySurfaceMarker(), ledgerTake.binding(), decoder,
                    generation, decoderGeneration);
            if (burst.lastSupersedeWasAcrossDrain()) coalescer.recordSupersededAcrossDrain(generation);
        }
        // Only the final candidate of the batch reaches the Surface.
        if (burst.hasCandidate()) present(submitPath);
    }

    private void observeOutputFormat(long generation) {
        evidence.onOutputFormatChanged(generation, decoderGeneration);
        // Reads the output format only when the evidence collector still wants a capture for this
        // generation and decoder.
        if (!evidence.needsCapture(generation, decoderGeneration)) return;
        MediaFormat format = decoder.getOutputFormat();
        formatCapture = evidence.capture(VideoOutputFormatEvidence.parseFormat(mime,
                format.getString(MediaFormat.KEY_MIME), decoder.getName(),
                format.getInteger(MediaFormat.KEY_WIDTH, 0), format.getInteger(MediaFormat.KEY_HEIGHT, 0),
                optionalInteger(format, "crop-left"), optionalInteger(format, "crop-top"),
                optionalInteger(format, "crop-right"), optionalInteger(format, "crop-bottom")),
                generation, decoderGeneration);
    }

    private static Integer optionalInteger(MediaFormat format, String key) {
        // Crop keys may be absent, and then null is passed on.
        return format.containsKey(key) ? format.getInteger(key) : null;
    }

    /** Releases the retained frame onto the Surface at its scheduled time, unless it is held. */
    private void present(int submitPath) {
        long generation = burst.candidateMediaSessionGeneration();
        long pts = burst.candidatePresentationTimeUs();
        long now = System.nanoTime();
        // The scheduler turns the presentation time into a target Surface time on the nanoTime
        // clock.
        long target = scheduler.scheduleTargetNanos(generation, decoderGeneration, pts, now);
        int action = coalescer.evaluateCandidate(generation, burst.candidateRevision(), now, target);
        // A held candidate stays retained; a later drain either supersedes it or presents it.
        if (action == DecoderSurfaceOutputCoalescer.ACTION_HOLD) return;
        boolean deadlineRelease = coalescer.deadlineReached(generation, now);
        // The frame is released for the planned target time or for immediate display.
        long releaseAt = action == DecoderSurfaceOutputCoalescer.ACTION_COMMIT_PLANNED_TARGET ? target : now;
        decoder.releaseOutputBuffer(burst.candidateIndex(), releaseAt);
        long released = System.nanoTime();
        pipeline.recordSurfaceRelease(generation, released - now, now);
        coalescer.recordRelease(generation, released, deadlineRelease);
        pipeline.recordSurfaceSubmission(generation, submitPath, released, pts, burst.currentBurstDepth());
        stats.videoFrames++;
        stats.recordSurfaceSubmit(released);
        health.recordSurfaceSubmitted(generation, generation, decoderGeneration, released);
        // The listener hears once per generation, on its first released frame.
        if (generation != firstSubmitGeneration) {
            firstSubmitGeneration = generation;
            listener.onFirstSurfaceSubmit(this, generation, released);
        }
        latency.onSurfaceSubmitted(burst.candidateTraceHandle(), released);
        // The first frame shown after a format change completes its one observation.
        if (evidence.onSurfaceSubmitted(formatCapture, generation, generation, decoderGeneration,
                released) != null) {
            formatCapture = null;
        }
        if (burst.candidateIsPostRecoverySurfaceMarker()) {
            timeline.recordWithTrace(RecoveryEventTimeline.EVENT_POST_RECOVERY_SURFACE_SUBMIT,
                    config.receiverGeneration, generation, RecoveryEventTimeline.UNKNOWN_SOURCE_EPOCH,
                    RecoveryEventTimeline.UNKNOWN_SSRC, RecoveryEventTimeline.CAUSE_NONE, 0,
                    RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP, burst.candidateTraceHandle());
            // Markers end with the first post-recovery frame that reaches the Surface.
            ledger.clearPostRecoverySurfaceMarkers();
        }
        burst.clearCandidate();
        // Every hundredth frame, traces older than 500 ms are expired.
        if (++presentedFrames % 100 == 0) latency.expireIncomplete(released, TRACE_TIMEOUT_NANOS);
    }

    private void releaseDecoder() {
        MediaCodec created = decoder;
        if (created == null) return;
        // Cleared first, so a repeated call returns at once.
        decoder = null;
        lifecycleGate.lockWriteFence();
        try {
            lifecycleGate.deactivate();
            burst.clearCandidate();
            try {
                // A decoder that failed may refuse stop, but it is released in any case.
                created.stop();
            } catch (RuntimeException alreadyBroken) {
                // Released below either way.
            }
            created.release();
        } finally {
            lifecycleGate.unlockWriteFence();
        }
        evidence.onDecoderReleased(decoderGeneration);
        // binding is set whenever a decoder was created, so it is present here.
        coalescer.recordLifecycleFlush(binding.mediaSessionGeneration(), System.nanoTime());
        ledger.clear();
    }

    private static void joinQuietly(Thread thread) {
        if (thread == null) return;
        boolean interrupted = false;
        // Waits until the thread has ended, even through interrupts, then restores the interrupt
        // status.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * H.264 (RFC 6184: single NAL unit, STAP-A, FU-A) and HEVC (RFC 7798: single NAL unit, AP,
     * FU; no DONL) into whole NAL units. A fragmented unit is kept only while sequence numbers
     * stay contiguous, so a lost fragment drops the partial unit instead of joining two halves.
     * Returns the units delivered, or -1 for a packet that damages its access unit.
     */
    static final class RtpDepacketizer implements VideoRtpDepacketizer {
        private final boolean hevc;
        private final int headerBytes;
        /**
         * Used only when a packet has no payload array.
         */
        private byte[] scratch = new byte[2048];
        /**
         * Holds the NAL unit being rebuilt from fragments; it grows by doubling when a unit
         * outgrows it.
         */
        private byte[] fragment = new byte[64 * 1024];
        /** -1 while no fragmented unit is in progress. */
        private int fragmentLength = -1;
        /**
         * Sequence number the next fragment must carry, wrapping at 16 bits.
         */
        private int nextSequence;

        RtpDepacketizer(VideoAccessUnitClassifier.Codec codec) {
            hevc = codec == VideoAccessUnitClassifier.Codec.HEVC;
            // The NAL header is two bytes in HEVC and one in H.264.
            headerBytes = hevc ? 2 : 1;
        }

        /** Forgets a partial unit, after a loss or at a new media session. */
        void reset() {
            fragmentLength = -1;
        }

        @Override
        public int depacketize(RtpPacket packet, BorrowedNalConsumer consumer) {
            byte[] payload = packet.payload;
            int length = packet.payloadLength;
            // Without a backing array, the payload is copied byte by byte into the scratch buffer.
            if (payload == null) {
                if (scratch.length < length) scratch = new byte[length];
                payload = scratch;
                for (int i = 0; i < length; i++) payload[i] = (byte) packet.payloadUnsignedByteAt(i);
            }
            // A payload no longer than its header, or with the forbidden (top) bit set, damages
            // the unit.
            if (length <= headerBytes || (payload[0] & 0x80) != 0) return damaged();
            // HEVC keeps the type in bits 1 to 6 of the first byte: 0x62 gives 49, a fragment;
            // H.264 keeps it in the low five bits: 0x7C gives 28, FU-A.
            int type = hevc ? (payload[0] >> 1) & 0x3F : payload[0] & 0x1F;
            if (type == (hevc ? 49 : 28)) return fragment(packet.sequenceNumber, payload, length, consumer);
            // A whole or aggregated unit between two fragments breaks the fragmented one.
            if (fragmentLength >= 0) return damaged();
            if (type == (hevc ? 48 : 24)) return aggregate(payload, length, consumer);
            // Single units are H.264 types 1 to 23 or HEVC types below 48; any other type damages
            // the unit.
            if (!isSingleType(type)) return damaged();
            consumer.onNalUnit(payload, 0, length);
            return 1;
        }

        private boolean isSingleType(int type) {
            return hevc ? type < 48 : type >= 1 && type <= 23;
        }

        private int damaged() {
            reset();
            return -1;
        }

        /** STAP-A / AP: 16-bit sizes and units that must tile the payload exactly. */
        private int aggregate(byte[] payload, int length, BorrowedNalConsumer consumer) {
            // Each unit must hold at least its header plus one byte: 3 bytes in HEVC, 2 in H.264.
            int minimum = hevc ? 3 : 2;
            int count = 0;
            // A first pass checks that every size and header is valid and that the units end
            // exactly at the payload end, before any is delivered.
            for (int at = headerBytes; at < length; count++) {
                if (length - at < 2) return damaged();
                // Sizes are big-endian: a STAP-A of 13 bytes holds its 1-byte header, size 5, five
                // bytes, size 3 and three bytes, so count is 2.
                int size = ((payload[at] & 0xFF) << 8) | (payload[at + 1] & 0xFF);
                at += 2;
                if (size < minimum || size > length - at || (payload[at] & 0x80) != 0
                        || !isSingleType(hevc ? (payload[at] >> 1) & 0x3F : payload[at] & 0x1F)) {
                    return damaged();
                }
                at += size;
            }
            int delivered = 0;
            for (int at = headerBytes; delivered < count; delivered++) {
                int size = ((payload[at] & 0xFF) << 8) | (payload[at + 1] & 0xFF);
                // A refused unit, such as one that would make the access unit too large, stops
                // delivery of the rest.
                if (!consumer.onNalUnit(payload, at + 2, size)) return delivered + 1;
                at += 2 + size;
            }
            return delivered;
        }

        /** FU-A / FU: the first fragment rebuilds the unit header, the last delivers the unit. */
        private int fragment(int sequence, byte[] payload, int length, BorrowedNalConsumer consumer) {
            // A fragment needs the payload header, the FU header and at least one byte of body.
            if (length < headerBytes + 2) return damaged();
            int fuHeader = payload[headerBytes] & 0xFF;
            boolean start = (fuHeader & 0x80) != 0;
            boolean end = (fuHeader & 0x40) != 0;
            int fuType = hevc ? fuHeader & 0x3F : fuHeader & 0x1F;
            // A fragment marked both start and end, or carrying a non-single type, damages the
            // unit.
            if ((start && end) || !isSingleType(fuType)) return damaged();
            boolean broken = false;
            if (start) {
                // A start while a unit is still open: the old unit is dropped and the new one
                // begins, but the result reports damage.
                broken = fragmentLength >= 0;
                if (hevc) {
                    // HEVC keeps the F bit and the top layer-id bit (0x81) and writes the type
                    // into bits 1 to 6; the second header byte is copied.
                    fragment[0] = (byte) ((payload[0] & 0x81) | (fuType << 1));
                    fragment[1] = payload[1];
                } else {
                    // H.264 keeps the F and NRI bits: indicator 0x7C with FU header 0x85 gives
                    // header 0x65, type 5.
                    fragment[0] = (byte) ((payload[0] & 0xE0) | fuType);
                }
                fragmentLength = headerBytes;
            } else if (fragmentLength < 0 || sequence != nextSequence) {
                return damaged();
            }
            // The body follows the payload header and the one-byte FU header.
            int body = length - headerBytes - 1;
            if (fragmentLength + body > fragment.length) {
                fragment = Arrays.copyOf(fragment, Math.max(fragment.length * 2, fragmentLength + body));
            }
            System.arraycopy(payload, headerBytes + 1, fragment, fragmentLength, body);
            fragmentLength += body;
            // Wraps at 16 bits, so 65535 is followed by 0.
            nextSequence = (sequence + 1) & 0xFFFF;
            if (broken) return -1;
            // Fragments before the end deliver nothing yet.
            if (!end) return 0;
            int unitLength = fragmentLength;
            fragmentLength = -1;
            consumer.onNalUnit(fragment, 0, unitLength);
            return 1;
        }
    }

    /**
     * Recovery feedback to the PC's control port (protocols.md §11) over one long-lived socket.
     * Callers only queue; a worker thread sends, resends the source commit and each PLI every
     * 100 ms up to five times until the PC answers, and builds the policy from the PC's grant.
     */
    static final class FeedbackChannel implements MediaRecoveryFeedback {
        static final long RESEND_NANOS = 100_000_000L;
        static final int MAX_ATTEMPTS = 5;
        /**
         * How many sequences per NACK the source message asks the PC for; the PC's grant sets the
         * real limit.
         */
        private static final int MAX_SEQUENCES = 16;
        /**
         * A reply that fills the buffer may be cut off, so the worker ignores it.
         */
        private static final int MAX_REPLY_BYTES = 4096;

        /** A request the PC answers, sent again until it does. */
        private static final class Pending {
            final String kind;
            /**
             * Per-request id that schedule writes into the message; a reply must name it to count.
             */
            final String requestId = UUID.randomUUID().toString();
            final JSONObject message;
            final long generation;
            int attempts;
            long nextAtNanos;
            boolean done;

            Pending(String kind, JSONObject message, long generation) {
                this.kind = kind;
                this.message = message;
                this.generation = generation;
            }
        }

        private final InetSocketAddress pc;
        private final String serverInstanceId;
        private final String sessionId;
        private final long streamGeneration;
        private final LongSupplier currentGeneration;
        private final RecoveryEventTimeline timeline;
        private final long receiverGeneration;
        private final StatsModel stats;
        /**
         * Source of the random feedback tags chosen at each source commit.
         */
        private final SecureRandom random = new SecureRandom();
        /**
         * Encoded messages waiting for the worker; it is guarded by this, like the fields below.
         */
        private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
        /**
         * Volatile, so the ingress thread reads it without taking the lock.
         */
        private volatile Policy policy = Policy.DISABLED;
        // Guarded by this.
        private DatagramChannel channel;
        private boolean revoked;
        private long ssrc = -1L;
        private long feedbackTag;
        private Pending source;
        private Pending pli;

        FeedbackChannel(InetSocketAddress pc, String serverInstanceId, String sessionId,
                long streamGeneration, LongSupplier currentGeneration,
                RecoveryEventTimeline timeline, long receiverGeneration, StatsModel stats) {
            this.pc = pc;
            this.serverInstanceId = serverInstanceId;
            this.sessionId = sessionId;
            this.streamGeneration = streamGeneration;
            this.currentGeneration = currentGeneration;
            this.timeline = timeline;
            this.receiverGeneration = receiverGeneration;
            this.stats = stats;
        }

        /** Opens the socket and starts the worker; without a socket, recovery stays disabled. */
        void start() {
            try {
                DatagramChannel opened = DatagramChannel.open();
                // Non-blocking, so the worker's receive returns null when no reply is waiting.
                opened.configureBlocking(false);
                // Binds to any free local port.
                opened.bind(null);
                synchronized (this) {
                    channel = opened;
                }
            } catch (IOException failure) {
                Log.w(TAG, "video feedback socket failed: " + failure);
                // Without a channel, admits is always false, so NACKs and PLIs are refused and no
                // policy is ever granted.
                return;
            }
            Thread worker = new Thread(this::run, "tvgame-video-feedback");
            worker.setDaemon(true);
            worker.start();
        }

        @Override
        public Policy policy() {
            return policy;
        }

        @Override
        public synchronized void commitSource(long sourceId) {
            if (revoked) return;
            // Kept as an unsigned 32-bit value.
            ssrc = sourceId & 0xFFFF_FFFFL;
            // The old grant no longer applies: FEC stops and recovery stays off until the PC
            // answers this commit.
            policy.deactivateFec();
            policy = Policy.DISABLED;
            // An unanswered keyframe request belongs to the old source and is dropped.
            pli = null;
            do {
                // A positive, nonzero tag; the loop draws again on 0.
                feedbackTag = random.nextLong() & Long.MAX_VALUE;
            } while (feedbackTag == 0L);
            JSONObject message = message("source");
            put(message, "ssrc", ssrc);
            put(message, "fec", true);
            put(message, "maxSequences", MAX_SEQUENCES);
            put(message, "reliableKeyframe", false);
            // Scheduled for sending at once and resent until the PC answers or five attempts are
            // used.
            source = schedule(new Pending("source", message, currentGeneration.getAsLong()));
        }

        @Override
        public synchronized boolean enqueueNack(long generation, List<Integer> missingSequences,
                long deadlineNanos) {
            // Remaining time at enqueue; a NACK whose deadline has passed is refused.
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (!admits(generation) || missingSequences.isEmpty() || remainingNanos <= 0L) {
                return false;
            }
            JSONObject message = message("nack");
            put(message, "ssrc", ssrc);
            // Cut to the granted count: 20 missing with a grant of 16 sends the first 16.
            put(message, "sequences", new JSONArray(missingSequences.subList(
                    0, Math.min(policy.maxSequences, missingSequences.size()))));
            // Sent in whole milliseconds: 7.5 ms left becomes 7.
            if (deadlineNanos != Long.MAX_VALUE) put(message, "deadlineMs", remainingNanos / 1_000_000L);
            queue(message);
            return true;
        }

        @Override
        public synchronized boolean enqueuePli(long generation) {
            if (!admits(generation)) return false;
            // One keyframe request at a time: a second ask joins the one still unanswered.
            if (pli == null || pli.done || pli.generation != generation) {
                pli = schedule(new Pending("pli", message("pli"), generation));
            }
            return true;
        }

        @Override
        public synchronized void completeRecoveryPoint(long generation) {
            // The keyframe arrived, so the request stops resending even if the PC never answered
            // it.
            if (pli != null) pli.done = true;
            if (admits(generation)) queue(message("recovery-point"));
        }

        @Override
        public synchronized void revokeReceiver() {
            if (revoked) return;
            // Queued before revoked is set, so the worker still sends it on its final pass.
            if (ssrc >= 0L && channel != null) queue(message("revoke"));
            revoked = true;
            policy.deactivateFec();
            policy = Policy.DISABLED;
            source = null;
            pli = null;
            // Wakes the worker, which sends what is queued and exits.
            notifyAll();
        }

        private boolean admits(long generation) {
            // Feedback passes only for the current media generation, with an open channel, before
            // revoke, and while a granted policy is active.
            return !revoked && channel != null && generation == currentGeneration.getAsLong()
                    && policy.isRecoveryActive();
        }

        private Pending schedule(Pending request) {
            put(request.message, "requestId", request.requestId);
            // Due now, so the worker's next pass sends the first attempt.
            request.nextAtNanos = System.nanoTime();
            notifyAll();
            return request;
        }

        private void queue(JSONObject message) {
            outbox.add(message.toString().getBytes(StandardCharsets.UTF_8));
            notifyAll();
        }

        private JSONObject message(String kind) {
            JSONObject message = new JSONObject();
            put(message, "version", 1);
            put(message, "type", "media-feedback");
            put(message, "requestId", UUID.randomUUID().toString());
            put(message, "kind", kind);
            put(message, "serverInstanceId", serverInstanceId);
            put(message, "sessionId", sessionId);
            put(message, "generation", streamGeneration);
            // The tag goes out as a decimal string; before the first source commit it is 0.
            put(message, "feedbackTag", Long.toString(feedbackTag));
            return message;
        }

        private static void put(JSONObject message, String key, Object value) {
            try {
                message.put(key, value);
            } catch (JSONException impossible) {
                throw new IllegalArgumentException(impossible);
            }
        }

        private void run() {
            ByteBuffer reply = ByteBuffer.allocate(MAX_REPLY_BYTES);
            try {
                while (true) {
                    byte[][] sends;
                    boolean last;
                    synchronized (this) {
                        // Resends are decided and the outbox emptied under the lock; the sends run
                        // outside it so callers are not blocked on I/O.
                        long now = System.nanoTime();
                        resendIfDue(source, now);
                        resendIfDue(pli, now);
                        sends = outbox.toArray(new byte[0][]);
                        outbox.clear();
                        last = revoked;
                    }
                    try {
                        for (byte[] send : sends) channel.send(ByteBuffer.wrap(send), pc);
                        // After a revoke, the last batch, which holds the revoke message, is sent
                        // and the worker ends.
                        if (last) return;
                        // Reads every waiting reply; only replies from the PC's address are
                        // handled.
                        for (SocketAddress from; (from = channel.receive(reply.clear())) != null; ) {
                            if (from.equals(pc) && reply.position() < MAX_REPLY_BYTES) {
                                onReply(new String(reply.array(), 0, reply.position(), StandardCharsets.UTF_8));
                            }
                        }
                    } catch (ClosedChannelException closed) {
                        // A closed channel cannot recover, so it ends the worker; other I/O
                        // failures only skip this pass.
                        throw closed;
                    } catch (IOException transientFailure) {
                        // Pending requests are sent again on their next resend.
                        Log.w(TAG, "video feedback send or receive failed: " + transientFailure);
                    }
                    synchronized (this) {
                        // Sleeps at most 5 ms; queue, schedule and revoke wake it sooner with
                        // notifyAll.
                        if (outbox.isEmpty() && !revoked) wait(5);
                    }
                }
            } catch (IOException | InterruptedException failure) {
                Log.w(TAG, "video feedback stopped: " + failure);
            } finally {
                synchronized (this) {
                    // Once the worker ends, no more feedback is admitted and recovery stays
                    // disabled.
                    revoked = true;
                    policy = Policy.DISABLED;
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                        // Nothing more to send.
                    }
                }
            }
        }

        private void resendIfDue(Pending request, long now) {
            // The difference test keeps working if nanoTime wraps.
            if (request == null || request.done || now - request.nextAtNanos < 0L) return;
            boolean isPli = request == pli;
            // A PLI already sent that is due again got no answer within 100 ms, which counts as an
            // ack timeout.
            if (isPli && request.attempts > 0) {
                stats.recordPliAckTimeout();
                event(RecoveryEventTimeline.EVENT_PLI_ACK_TIMEOUT, request.attempts,
                        RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP);
            }
            // Sent at 0, 100, 200, 300 and 400 ms; at 500 ms attempts is 5, so the request ends,
            // after five timeouts for a PLI.
            if (request.attempts == MAX_ATTEMPTS) {
                request.done = true;
                if (isPli) event(RecoveryEventTimeline.EVENT_PLI_EXHAUSTED, request.attempts,
                        RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP);
                return;
            }
            request.attempts++;
            request.nextAtNanos = now + RESEND_NANOS;
            if (isPli) {
                // Each PLI send names its attempt number.
                put(request.message, "attempt", request.attempts);
                event(RecoveryEventTimeline.EVENT_PLI_SENT, request.attempts,
                        RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP);
            }
            queue(request.message);
        }

        /** A media-feedback-status from the PC's control port for the request it names. */
        private synchronized void onReply(String text) {
            JSONObject reply;
            try {
                reply = new JSONObject(text);
            } catch (JSONException malformed) {
                return;
            }
            String requestId = reply.optString("requestId");
            // A reply counts only for the pending source or PLI whose requestId it names.
            Pending request = source != null && source.requestId.equals(requestId) ? source
                    : pli != null && pli.requestId.equals(requestId) ? pli : null;
            // Version must be the integer 1, the type a status, and the kind must match the
            // request.
            if (request == null || request.done || !Integer.valueOf(1).equals(reply.opt("version"))
                    || !"media-feedback-status".equals(reply.opt("type"))
                    || !request.kind.equals(reply.opt("kind"))) {
                return;
            }
            // Any matching reply ends resending, even a refusal.
            request.done = true;
            if (!Boolean.TRUE.equals(reply.opt("ok"))) return;
            if (request == pli) {
                event(RecoveryEventTimeline.EVENT_PLI_ACK, request.attempts,
                        reply.optLong("rtpTimestamp", RecoveryEventTimeline.UNKNOWN_RTP_TIMESTAMP));
                return;
            }
            Object granted = reply.opt("maxSequences");
            // Without an integer grant, the source reply leaves recovery disabled.
            if (!(granted instanceof Integer)) return;
            boolean reliable = Boolean.TRUE.equals(reply.opt("reliableKeyframe"));
            // The reply's fec flag chooses an FEC policy bound to this tag or a NACK-only one;
            // both carry the granted count and the reliable-keyframe flag.
            policy = Boolean.TRUE.equals(reply.opt("fec"))
                    ? Policy.fecEnabled((Integer) granted, streamGeneration, feedbackTag, reliable)
                    : Policy.enabled((Integer) granted, reliable);
        }

        private void event(int type, int attempt, long rtpTimestamp) {
            // Feedback events carry no media generation, so -1 is recorded.
            timeline.record(type, receiverGeneration, -1L, RecoveryEventTimeline.UNKNOWN_SOURCE_EPOCH,
                    RecoveryEventTimeline.UNKNOWN_SSRC, RecoveryEventTimeline.CAUSE_NONE, attempt,
                    rtpTimestamp);
        }
    }
}
