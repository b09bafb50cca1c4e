/*
 * Receives RTP datagrams on UDP port 5006 and plays their big-endian 16-bit PCM payloads through a
 * streaming stereo 48 kHz AudioTrack. run() binds the socket and loops: it services the startup
 * gate, adjusts the receive timeout, receives, parses, filters through the continuity tracker and
 * hands delivered packets to writePacket, which byte-swaps them and writes them to the track. The
 * track is built lazily with three fallback configurations; a failed write, play, partial-frame
 * write or resize drops it through invalidateAudioTrack, and ensureAudioTrack builds a new one on
 * a later packet. Policy objects choose buffer targets and startup actions; this class applies
 * their decisions and feeds a diagnostics accumulator, published to the stats model every 16
 * events or 250 ms unless forced. stop() may come from another thread and works only through the
 * volatile running flag and socket.
 */
package com.ixvetia.receiver;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * One-shot Runnable: the finally block of run() leaves running false, and run() returns at once
 * when running is false, so a stopped instance cannot be restarted.
 */
public final class L16AudioReceiver implements Runnable {
    private static final int AUDIO_PORT = 5006;
    /**
     * Sizes both the receive buffer and pcmBuffer, so any payload taken from one datagram fits
     * pcmBuffer; longer datagrams are truncated by DatagramPacket.
     */
    private static final int MAX_RTP_PACKET_SIZE = 1500;
    private static final int SAMPLE_RATE = 48000;
    /**
     * Fixed generation passed to every continuity-tracker call for the whole life of the receiver.
     */
    private static final long AUDIO_RTP_GENERATION = 1L;
    /**
     * Delay after a failed track build before ensureAudioTrack tries again.
     */
    private static final long TRACK_REBUILD_RETRY_MS = 250L;
    /**
     * Default upper bound on a blocking receive, so the loop still services startup and
     * diagnostics during silence; the startup gate may ask for a shorter value.
     */
    private static final int SOCKET_TIMEOUT_MS = 250;
    /**
     * Diagnostics are published when either this many events or DIAGNOSTIC_TIME_INTERVAL_MS has
     * passed since the last publish.
     */
    private static final int DIAGNOSTIC_EVENT_INTERVAL = 16;
    private static final long DIAGNOSTIC_TIME_INTERVAL_MS = 250L;

    private final StatsModel stats;
    private final AudioOutputDiagnostics diagnostics = new AudioOutputDiagnostics();
    /**
     * Estimates frames still queued in the track by comparing submitted frames with the playback
     * head; reset whenever a track is attached or dropped.
     */
    private final L16AudioOutputPolicy.PlaybackQueueTracker playbackQueueTracker =
            new L16AudioOutputPolicy.PlaybackQueueTracker();
    private final L16AudioOutputPolicy.AdaptiveBufferController adaptiveBufferController =
            new L16AudioOutputPolicy.AdaptiveBufferController();
    /**
     * Holds the flags and results of the latest write-then-play attempt; writePacket reads them
     * right after each perform call.
     */
    private final L16AudioOutputPolicy.OutputAttempt outputAttempt =
            new L16AudioOutputPolicy.OutputAttempt();
    private final AudioRtpContinuityTracker rtpContinuityTracker =
            new AudioRtpContinuityTracker();
    private final AudioStartupGateController startupGateController =
            new AudioStartupGateController();
    /**
     * A single instance that getTimestamp fills on each observation.
     */
    private final AudioTimestamp audioTimestamp =
            new AudioTimestamp();

    /**
     * Volatile so stop() on another thread sees the current socket and can close it to unblock
     * receive().
     */
    private volatile DatagramSocket socket;
    /**
     * Null between invalidateAudioTrack and the next successful ensureAudioTrack; outputDevice
     * reads it on every call.
     */
    private AudioTrack audioTrack;
    /**
     * Destination for byte-swapped samples, reused for every packet.
     */
    private final byte[] pcmBuffer = new byte[MAX_RTP_PACKET_SIZE];

    /**
     * Set once play succeeds on the current track, passed to each output attempt, and cleared when
     * the track is dropped.
     */
    private boolean trackPlaying;
    /**
     * Guards configureStartThreshold so the threshold is set only from the first packet written to
     * each track.
     */
    private boolean startThresholdConfigured;
    /**
     * Makes the next successful build record a rebuild success; set by a failed build or an
     * invalidation that asks for a rebuild.
     */
    private boolean rebuildingAfterFailure;
    private boolean currentTargetSizeAccepted;
    /**
     * elapsedRealtime before which ensureAudioTrack will not try a build; 0 allows an immediate
     * attempt.
     */
    private long nextTrackRebuildAttemptAtMs;
    /**
     * Both cached from the adaptive controller's snapshot and refreshed on attach, detach and each
     * diagnostics refresh.
     */
    private long currentTrackGeneration;
    private int currentTargetFrames;
    /**
     * Calls to refreshAndPublishDiagnostics since the last actual publish.
     */
    private int diagnosticEvents;

    private volatile boolean running = true;
    private long lastDiagnosticPublishAtMs;
    /**
     * -1 means the write or play did not complete in the current attempt; writePacket clears both
     * before each attempt.
     */
    private long lastAudioTrackWriteCompletedAtNanos = -1L;
    private long lastAudioTrackPlayCompletedAtNanos = -1L;
    /**
     * Tracks the timeout already on the socket so setSoTimeout is called only when the value
     * changes.
     */
    private int lastAppliedSocketTimeoutMs = SOCKET_TIMEOUT_MS;

    /**
     * Adapter through which outputAttempt reaches the track: it reads audioTrack on every call,
     * throws if the track was dropped, and stamps completion times for diagnostics.
     */
    private final L16AudioOutputPolicy.OutputDevice outputDevice =
            new L16AudioOutputPolicy.OutputDevice() {
                @Override
                public int write(byte[] bytes, int offset, int length) {
                    AudioTrack track = audioTrack;
                    if (track == null) {
                        throw new IllegalStateException("AudioTrack unavailable");
                    }
                    // Non-blocking, so the result may be fewer bytes than length, or zero, and the
                    // receive loop never stalls on a full track buffer.
                    int result = track.write(bytes, offset, length,
                            AudioTrack.WRITE_NON_BLOCKING);
                    lastAudioTrackWriteCompletedAtNanos = SystemClock.elapsedRealtimeNanos();
                    return result;
                }

                @Override
                public void play() {
                    AudioTrack track = audioTrack;
                    if (track == null) {
                        throw new IllegalStateException("AudioTrack unavailable");
                    }
                    track.play();
                    lastAudioTrackPlayCompletedAtNanos = SystemClock.elapsedRealtimeNanos();
                }
            };
    /**
     * Lets outputAttempt check the running flag; its stoppedBeforeWrite and stoppedBeforePlay
     * results are handled in writePacket.
     */
    private final L16AudioOutputPolicy.RunGate runGate = new L16AudioOutputPolicy.RunGate() {
        @Override
        public boolean isRunning() {
            return running;
        }
    };

    public L16AudioReceiver(StatsModel stats) {
        this.stats = stats;
    }

    @Override
    public void run() {
        // The repeated running checks during setup let a stop() issued mid-setup end run before
        // the next step.
        if (!running) return;
        // Must run on the receiving thread, because the priority call applies to the calling
        // thread.
        configureAudioThreadPriority();
        if (!running) return;
        try {
            rtpContinuityTracker.reset(AUDIO_RTP_GENERATION);
            // A failed build does not abort: it only schedules a retry, and writePacket tries
            // again when packets arrive.
            ensureAudioTrack();
            refreshAndPublishDiagnostics(true);
            if (!running) return;
            // Created unbound so SO_REUSEADDR can be set before bind, as Java requires for it to
            // take effect.
            socket = new DatagramSocket(null);
            if (!running) return;
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(AUDIO_PORT));
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            lastAppliedSocketTimeoutMs = SOCKET_TIMEOUT_MS;

            byte[] packetBuffer = new byte[MAX_RTP_PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

            while (running) {
                try {
                    // Done before every receive so playback progress and the startup-dependent
                    // timeout are handled even while packets keep arriving.
                    serviceAudioStartup(SystemClock.elapsedRealtime());
                    updateReceiveTimeoutForStartup(SystemClock.elapsedRealtime());
                    if (!running) break;
                    // receive() shrinks the packet length to the last datagram's size, so it is
                    // restored to the full buffer each time.
                    packet.setLength(packetBuffer.length);
                    socket.receive(packet);
                    if (!running) break;
                    // Arrival time is taken right after receive, before parsing and writing, for
                    // latency diagnostics.
                    long arrivedAtNanos = SystemClock.elapsedRealtimeNanos();
                    // Counted before parsing, so malformed datagrams are included in the datagram
                    // total.
                    rtpContinuityTracker.recordDatagram(AUDIO_RTP_GENERATION);

                    RtpPacket rtp;
                    try {
                        rtp = RtpPacket.parse(packet.getData(), packet.getLength());
                    } catch (IllegalArgumentException ex) {
                        // Malformed datagrams are counted and skipped; the loop goes on.
                        rtpContinuityTracker.recordMalformed(AUDIO_RTP_GENERATION);
                        refreshAndPublishDiagnostics(false);
                        continue;
                    }
                    if (!running) break;

                    // Packets the continuity tracker rejects are not played but still trigger a
                    // diagnostics refresh.
                    if (!rtpContinuityTracker.observe(AUDIO_RTP_GENERATION, rtp).shouldDeliver()) {
                        refreshAndPublishDiagnostics(false);
                        continue;
                    }

                    // Only delivered packets count toward the stats, whatever the outcome of the
                    // write.
                    stats.audioPackets++;
                    stats.lastAudioAtMs = System.currentTimeMillis();
                    writePacket(rtp, arrivedAtNanos);
                    refreshAndPublishDiagnostics(false);
                } catch (SocketTimeoutException ignored) {
                    serviceAudioStartup(SystemClock.elapsedRealtime());
                    updateReceiveTimeoutForStartup(SystemClock.elapsedRealtime());
                    refreshAndPublishDiagnostics(false);
                } catch (SocketException ex) {
                    return;
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Clearing running first makes invalidateAudioTrack skip scheduling a rebuild and
            // makes diagnostics report no queued frames; the publish after releaseResources
            // reports the released track.
            running = false;
            startupGateController.clear();
            rtpContinuityTracker.terminate();
            refreshAndPublishDiagnostics(true);
            releaseResources();
            refreshAndPublishDiagnostics(true);
        }
    }

    /**
     * Closing the socket unblocks a pending receive so run can exit, and a runtime snapshot with
     * zero queued frames is published right away instead of waiting for the receiving thread.
     */
    public void stop() {
        running = false;
        DatagramSocket currentSocket = socket;
        if (currentSocket != null) {
            currentSocket.close();
        }
        L16AudioOutputPolicy.AdaptiveObservation observation =
                adaptiveBufferController.snapshot();
        diagnostics.recordRuntime(observation.trackGeneration,
                observation.currentTrackUnderruns,
                observation.totalUnderruns,
                0L);
        publishDiagnosticsSnapshot(diagnostics.snapshot());
    }

    public AudioOutputDiagnostics.Snapshot getDiagnosticsSnapshot() {
        return diagnostics.snapshot();
    }

    /**
     * Records the requested and applied priority; Integer.MIN_VALUE as applied means setting or
     * reading it threw.
     */
    private void configureAudioThreadPriority() {
        int appliedPriority = Integer.MIN_VALUE;
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            appliedPriority = Process.getThreadPriority(Process.myTid());
        } catch (IllegalArgumentException | SecurityException ignored) {
        }
        diagnostics.recordThreadPriority(
                Process.THREAD_PRIORITY_AUDIO,
                appliedPriority);
    }

    /**
     * Tries three configurations in order and returns the first usable one: aggressive capacity
     * with low latency (strategy 1), minimum capacity with low latency (2), then creation capacity
     * without low latency (3). If all fail it throws, which ensureAudioTrack turns into a delayed
     * retry.
     */
    private ConfiguredAudioTrack createAudioTrack() {
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // Platform minimum for this format, from which the policy derives every candidate
        // capacity.
        int minimumBufferBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        L16AudioOutputPolicy.BufferPlan bufferPlan =
                L16AudioOutputPolicy.planBuffer(minimumBufferBytes);

        ConfiguredAudioTrack configured = tryBuildConfiguredTrack(
                attributes,
                audioFormat,
                bufferPlan,
                bufferPlan.aggressiveCapacityBytes,
                true,
                1);
        if (configured != null) return configured;

        configured = tryBuildConfiguredTrack(
                attributes,
                audioFormat,
                bufferPlan,
                bufferPlan.minimumCapacityBytes,
                true,
                2);
        if (configured != null) return configured;

        configured = tryBuildConfiguredTrack(
                attributes,
                audioFormat,
                bufferPlan,
                bufferPlan.creationCapacityBytes,
                false,
                3);
        if (configured != null) return configured;

        throw new IllegalStateException("No usable AudioTrack configuration");
    }

    /**
     * Builds one candidate, reads the performance mode the device actually granted, lets the
     * adaptive controller pick target frames for that mode and applies them. Returns null, after
     * releasing the track, when the resize outcome is unusable or any RuntimeException occurs,
     * including a failed build where track is still null.
     */
    private ConfiguredAudioTrack tryBuildConfiguredTrack(AudioAttributes attributes,
                                                         AudioFormat audioFormat,
                                                         L16AudioOutputPolicy.BufferPlan bufferPlan,
                                                         int bufferBytes,
                                                         boolean requestLowLatency,
                                                         int buildStrategy) {
        AudioTrack track = null;
        try {
            track = buildAudioTrack(attributes, audioFormat, bufferBytes, requestLowLatency);
            int actualPerformanceMode = safeGetPerformanceMode(track);
            int targetFrames = adaptiveBufferController.targetForTrack(actualPerformanceMode);
            L16AudioOutputPolicy.ResizeOutcome outcome =
                    configureTrackBuffer(track, bufferPlan, targetFrames);
            if (!outcome.candidateUsable) {
                releaseTrack(track);
                return null;
            }
            // The requested mode is taken from the flag, not the track, so diagnostics can compare
            // what was asked for with what was granted.
            return new ConfiguredAudioTrack(
                    track,
                    requestLowLatency
                            ? AudioTrack.PERFORMANCE_MODE_LOW_LATENCY
                            : AudioTrack.PERFORMANCE_MODE_NONE,
                    actualPerformanceMode,
                    bufferPlan.minimumFrames,
                    bufferPlan.minimumEstimated,
                    targetFrames,
                    safeGetBufferCapacityInFrames(track),
                    outcome.effectiveFrames,
                    outcome.targetSizeAccepted,
                    outcome.fallbackApplied,
                    buildStrategy);
        } catch (RuntimeException ex) {
            releaseTrack(track);
            return null;
        }
    }

    /**
     * Sets the target size first; if the policy judges that attempt insufficient, it tries the
     * plan's minimum frames instead. Integer.MIN_VALUE marks a setter that threw or was not
     * attempted, and the final assessment uses the size read back after both calls.
     */
    private static L16AudioOutputPolicy.ResizeOutcome configureTrackBuffer(
            AudioTrack track,
            L16AudioOutputPolicy.BufferPlan bufferPlan,
            int targetFrames) {
        int primary;
        int fallback = Integer.MIN_VALUE;
        try {
            primary = track.setBufferSizeInFrames(targetFrames);
        } catch (RuntimeException ex) {
            primary = Integer.MIN_VALUE;
        }

        boolean fallbackAttempted = L16AudioOutputPolicy.shouldAttemptMinimumFallback(
                targetFrames,
                primary,
                safeGetBufferSizeInFrames(track),
                bufferPlan.minimumFrames);
        if (fallbackAttempted) {
            try {
                fallback = track.setBufferSizeInFrames(bufferPlan.minimumFrames);
            } catch (RuntimeException ex) {
                fallback = Integer.MIN_VALUE;
            }
        }

        return L16AudioOutputPolicy.assessResize(
                bufferPlan,
                targetFrames,
                primary,
                fallback,
                fallbackAttempted,
                safeGetBufferSizeInFrames(track));
    }

    /**
     * Returns true when a track already exists; otherwise builds one unless the retry delay has
     * not passed. On success it resets all per-track state, attaches the track to the adaptive
     * controller and startup gate, and records its configuration.
     */
    private boolean ensureAudioTrack() {
        if (!running) return false;
        if (audioTrack != null) return true;
        long nowMs = SystemClock.elapsedRealtime();
        if (nowMs < nextTrackRebuildAttemptAtMs) return false;
        try {
            ConfiguredAudioTrack configuredTrack = createAudioTrack();
            // A stop during the build means the new track is released instead of installed.
            if (!running) {
                releaseTrack(configuredTrack.track);
                return false;
            }

            audioTrack = configuredTrack.track;
            trackPlaying = false;
            startThresholdConfigured = false;
            currentTargetSizeAccepted = configuredTrack.targetSizeAccepted;
            playbackQueueTracker.reset();

            long startedAtMs = SystemClock.elapsedRealtime();
            // The current underrun count is passed as a baseline, so underruns are counted per
            // track from this point.
            adaptiveBufferController.attachTrack(
                    configuredTrack.actualPerformanceMode,
                    configuredTrack.minimumBufferFrames,
                    configuredTrack.requestedTargetFrames,
                    safeGetUnderrunCount(configuredTrack.track),
                    startedAtMs);
            L16AudioOutputPolicy.AdaptiveObservation snapshot =
                    adaptiveBufferController.snapshot();
            // Generation and target come from the controller, not from the configured track, so
            // the later runtime checks use the same values.
            currentTrackGeneration = snapshot.trackGeneration;
            currentTargetFrames = snapshot.targetFrames;
            diagnostics.beginTrackGeneration(snapshot.trackGeneration);
            AudioStartupGateController.Decision startupDecision =
                    startupGateController.attachGeneration(
                            snapshot.trackGeneration,
                            Build.VERSION.SDK_INT,
                            snapshot.targetFrames);
            // Integer.MIN_VALUE stands for an effective size not yet measured at attach time.
            diagnostics.recordStartupDecision(
                    startupDecision,
                    Integer.MIN_VALUE,
                    snapshot.targetFrames);
            diagnostics.recordTrackConfiguration(
                    configuredTrack.requestedPerformanceMode,
                    configuredTrack.actualPerformanceMode,
                    L16AudioOutputPolicy.isLowLatencyActive(
                            configuredTrack.requestedPerformanceMode,
                            configuredTrack.actualPerformanceMode),
                    configuredTrack.minimumBufferFrames,
                    configuredTrack.minimumBufferEstimated,
                    snapshot.targetFrames,
                    configuredTrack.capacityBufferFrames,
                    configuredTrack.effectiveBufferFrames,
                    configuredTrack.targetSizeAccepted,
                    configuredTrack.minimumFallbackUsed,
                    configuredTrack.buildStrategy);
            diagnostics.recordRuntime(
                    snapshot.trackGeneration,
                    snapshot.currentTrackUnderruns,
                    snapshot.totalUnderruns,
                    0L);
            if (rebuildingAfterFailure) {
                diagnostics.recordTrackRebuildResult(true);
            }
            rebuildingAfterFailure = false;
            nextTrackRebuildAttemptAtMs = 0L;
            return true;
        } catch (RuntimeException ex) {
            diagnostics.recordTrackRebuildResult(false);
            rebuildingAfterFailure = true;
            nextTrackRebuildAttemptAtMs = nowMs + TRACK_REBUILD_RETRY_MS;
            return false;
        }
    }

    /**
     * Stream mode with the given byte capacity; a track that is built but not initialized is
     * released and reported by throwing, so callers see a single failure path.
     */
    private static AudioTrack buildAudioTrack(AudioAttributes attributes,
                                              AudioFormat audioFormat,
                                              int bufferBytes,
                                              boolean requestLowLatency) {
        AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(audioFormat)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferBytes);
        if (requestLowLatency) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        }
        AudioTrack track = builder.build();
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IllegalStateException("AudioTrack did not initialize");
        }
        return track;
    }

    /**
     * Runs the full path for one delivered packet: trim to whole frames, make sure a track exists,
     * set the start threshold, run the startup gate, byte-swap, write and maybe play, then
     * classify the outcome. Failures drop the track and count discarded data rather than throwing.
     */
    private void writePacket(RtpPacket rtp, long arrivedAtNanos) {
        if (!running) return;
        // Clearing the low bit drops a trailing odd byte (1443 becomes 1442) before the policy
        // trims to whole frames.
        int payloadLength = L16AudioOutputPolicy.frameAlignedPayloadBytes(
                rtp.payloadLength & ~1);
        // Too short for one frame: accounted as a zero-byte write and dropped.
        if (payloadLength <= 0) {
            diagnostics.recordWrite(L16AudioOutputPolicy.accountWrite(
                    rtp.payloadLength, 0, 0));
            return;
        }
        if (!ensureAudioTrack()) {
            diagnostics.recordWrite(L16AudioOutputPolicy.accountWrite(
                    rtp.payloadLength,
                    payloadLength,
                    AudioTrack.ERROR_INVALID_OPERATION));
            return;
        }

        AudioTrack track = audioTrack;
        // Captured before any step that could replace the track, so all later decisions refer to
        // the track this packet goes to.
        long trackGeneration = currentTrackGeneration;
        diagnostics.recordAcceptedRtp(trackGeneration, arrivedAtNanos);
        int incomingFrames = payloadLength / L16AudioOutputPolicy.BYTES_PER_FRAME;
        configureStartThreshold(track, incomingFrames);
        // Returns false when the gate's resize handling dropped the track, in which case the
        // packet is accounted as a failed write.
        if (!prepareAudioStartup(
                track,
                trackGeneration,
                incomingFrames,
                currentTargetFrames)) {
            diagnostics.recordWrite(L16AudioOutputPolicy.accountWrite(
                    rtp.payloadLength,
                    payloadLength,
                    AudioTrack.ERROR_INVALID_OPERATION));
            return;
        }
        int outputLength = bigEndianToLittleEndian(rtp.payload, payloadLength, pcmBuffer);
        // Head position before the write lets the startup gate judge whether playback had already
        // advanced.
        long headBeforeWrite = safeGetPlaybackHeadPosition(track);
        lastAudioTrackWriteCompletedAtNanos = -1L;
        lastAudioTrackPlayCompletedAtNanos = -1L;

        outputAttempt.perform(
                outputDevice,
                runGate,
                pcmBuffer,
                outputLength,
                trackPlaying,
                AudioTrack.ERROR_DEAD_OBJECT);

        // Nothing was written, so the packet counts as discarded and the track is left untouched.
        if (outputAttempt.stoppedBeforeWrite) {
            diagnostics.recordDiscardedOutput(0L, rtp.payloadLength);
            return;
        }

        // A thrown write is mapped to a negative error code so the accounting treats it like a
        // failed write.
        int writeResult = outputAttempt.writeException
                ? AudioTrack.ERROR_INVALID_OPERATION
                : outputAttempt.writeResultBytes;
        L16AudioOutputPolicy.WriteAccounting accounting =
                L16AudioOutputPolicy.accountWrite(
                        rtp.payloadLength, outputLength, writeResult);
        diagnostics.recordWrite(accounting);
        diagnostics.recordNonFrameAlignedWriteResult(writeResult);

        // Nothing usable was written, so the track is dropped with no extra discarded data and a
        // rebuild is scheduled.
        if (outputAttempt.writeException || outputAttempt.deadObject || writeResult < 0) {
            invalidateAudioTrack(true, 0L, 0L);
            return;
        }

        // Accepting part of a frame would leave the stream misaligned, so the track is rebuilt and
        // the accepted bytes count as discarded.
        if (writeResult > 0 && writeResult % L16AudioOutputPolicy.BYTES_PER_FRAME != 0) {
            invalidateAudioTrack(true,
                    accounting.acceptedBytes / L16AudioOutputPolicy.BYTES_PER_FRAME,
                    accounting.acceptedBytes);
            return;
        }

        // A full buffer that took nothing is reported to the gate as zero frames with no play.
        if (accounting.acceptedBytes <= 0) {
            handleStartupDecision(
                    track,
                    trackGeneration,
                    startupGateController.onFirstOutputResult(
                            trackGeneration,
                            0,
                            false,
                            headBeforeWrite,
                            SystemClock.elapsedRealtime(),
                            currentTargetFrames));
            return;
        }

        long acceptedFrames = accounting.acceptedBytes / L16AudioOutputPolicy.BYTES_PER_FRAME;
        diagnostics.recordAcceptedWrite(
                trackGeneration, lastAudioTrackWriteCompletedAtNanos);

        // Frames were written but play was never issued because stop came in between; the track is
        // dropped without a rebuild.
        if (outputAttempt.stoppedBeforePlay) {
            invalidateAudioTrack(false, acceptedFrames, accounting.acceptedBytes);
            return;
        }

        if (outputAttempt.playException) {
            diagnostics.recordPlayError();
            invalidateAudioTrack(true, acceptedFrames, accounting.acceptedBytes);
            return;
        }

        if (outputAttempt.playSucceeded) {
            trackPlaying = true;
            diagnostics.recordPlay(
                    trackGeneration, lastAudioTrackPlayCompletedAtNanos);
        }

        // Only bytes the track accepted count toward stats and the queue estimate; acceptedFrames
        // fits in int because it is at most outputLength divided by the frame size.
        stats.audioBytes += accounting.acceptedBytes;
        playbackQueueTracker.recordSubmittedFrames((int) acceptedFrames);
        AudioStartupGateController.Decision startupDecision =
                startupGateController.onFirstOutputResult(
                        trackGeneration,
                        (int) Math.min(Integer.MAX_VALUE, acceptedFrames),
                        outputAttempt.playSucceeded,
                        headBeforeWrite,
                        SystemClock.elapsedRealtime(),
                        currentTargetFrames);
        handleStartupDecision(track, trackGeneration, startupDecision);
        // Once the gate reports that playback started, it is serviced at once instead of on the
        // next loop pass.
        if (startupDecision.reason
                == AudioStartupGateController.Reason.PLAYBACK_STARTED) {
            serviceAudioStartup(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Gives the startup gate the first complete packet size; if it asks for a temporary resize,
     * applies it and reports the result, which may lead to an immediate restore. Returns whether
     * the track passed in is still the current one.
     */
    private boolean prepareAudioStartup(AudioTrack track,
                                        long trackGeneration,
                                        int packetFrames,
                                        int targetFrames) {
        AudioStartupGateController.Decision decision =
                startupGateController.onFirstCompletePacket(
                        trackGeneration, packetFrames);
        if (decision.reason != AudioStartupGateController.Reason.NONE) {
            diagnostics.recordStartupDecision(
                    decision,
                    Integer.MIN_VALUE,
                    targetFrames);
        }

        if (decision.action
                != AudioStartupGateController.Action.RESIZE_TEMPORARY) {
            return audioTrack == track;
        }

        // Stays Integer.MIN_VALUE when the setter throws, which the gate sees as a failed resize.
        int resizeResult = Integer.MIN_VALUE;
        try {
            resizeResult = track.setBufferSizeInFrames(decision.requestedFrames);
        } catch (RuntimeException ignored) {
        }
        int effectiveFrames = safeGetBufferSizeInFrames(track);
        AudioStartupGateController.Decision resizeDecision =
                startupGateController.onTemporaryResizeResult(
                        trackGeneration,
                        resizeResult,
                        effectiveFrames,
                        targetFrames);
        if (resizeDecision.reason != AudioStartupGateController.Reason.NONE) {
            diagnostics.recordStartupDecision(
                    resizeDecision,
                    effectiveFrames,
                    targetFrames);
        }
        if (resizeDecision.action
                == AudioStartupGateController.Action.RESTORE_TARGET) {
            return applyStartupRestore(track, trackGeneration, resizeDecision);
        }
        return audioTrack == track;
    }

    /**
     * A null decision means nothing to do; only RESTORE_TARGET changes the track, and the return
     * value says whether the track is still current.
     */
    private boolean handleStartupDecision(AudioTrack track,
                                          long trackGeneration,
                                          AudioStartupGateController.Decision decision) {
        if (decision == null) return audioTrack == track;
        if (decision.reason != AudioStartupGateController.Reason.NONE) {
            diagnostics.recordStartupDecision(
                    decision,
                    safeGetBufferSizeInFrames(track),
                    currentTargetFrames);
        }
        if (decision.action
                != AudioStartupGateController.Action.RESTORE_TARGET) {
            return audioTrack == track;
        }
        return applyStartupRestore(track, trackGeneration, decision);
    }

    /**
     * Restores the buffer to at least the current target; for example, a requested 480 frames with
     * a current target of 960 restores to 960. If the gate reports failure, or the size read back
     * is smaller (720 against 960, or Integer.MIN_VALUE when the read throws), the track is
     * dropped and rebuilt.
     */
    private boolean applyStartupRestore(AudioTrack track,
                                        long trackGeneration,
                                        AudioStartupGateController.Decision decision) {
        if (track == null || track != audioTrack) return false;
        int requestedFrames = Math.max(decision.requestedFrames, currentTargetFrames);
        int restoreResult = Integer.MIN_VALUE;
        try {
            restoreResult = track.setBufferSizeInFrames(requestedFrames);
        } catch (RuntimeException ignored) {
        }
        int effectiveFrames = safeGetBufferSizeInFrames(track);
        AudioStartupGateController.Decision restoreDecision =
                startupGateController.onRestoreResult(
                        trackGeneration,
                        restoreResult,
                        effectiveFrames);
        if (restoreDecision.reason != AudioStartupGateController.Reason.NONE) {
            diagnostics.recordStartupDecision(
                    restoreDecision,
                    effectiveFrames,
                    requestedFrames);
        }
        if (restoreDecision.reason
                == AudioStartupGateController.Reason.RESTORE_FAILED
                || effectiveFrames < requestedFrames) {
            invalidateAudioTrack(true, 0L, 0L);
            return false;
        }
        return audioTrack == track;
    }

    /**
     * Only meaningful once play has succeeded; a head above zero means frames have actually been
     * played, and the gate may respond with a restore decision.
     */
    private void serviceAudioStartup(long nowMs) {
        AudioTrack track = audioTrack;
        if (track == null || !trackPlaying) return;
        long head = safeGetPlaybackHeadPosition(track);
        if (head > 0L) {
            diagnostics.recordPlaybackHeadAdvance(
                    currentTrackGeneration,
                    SystemClock.elapsedRealtimeNanos());
        }
        AudioStartupGateController.Decision decision =
                startupGateController.observePlayback(
                        currentTrackGeneration,
                        head,
                        nowMs,
                        currentTargetFrames);
        handleStartupDecision(track, currentTrackGeneration, decision);
    }

    /**
     * The gate may shorten the receive timeout during startup; it is applied only when changed,
     * and a failed setSoTimeout leaves the old value recorded so the next call tries again.
     */
    private void updateReceiveTimeoutForStartup(long nowMs) {
        DatagramSocket currentSocket = socket;
        if (currentSocket == null || currentSocket.isClosed()) return;
        int timeoutMs = startupGateController.receiveTimeoutMs(
                currentTrackGeneration,
                nowMs,
                SOCKET_TIMEOUT_MS);
        if (timeoutMs == lastAppliedSocketTimeoutMs) return;
        try {
            currentSocket.setSoTimeout(timeoutMs);
            lastAppliedSocketTimeoutMs = timeoutMs;
        } catch (SocketException ignored) {
        }
    }

    /**
     * The startup window counts as active while the gate wants a timeout shorter than the default.
     */
    private boolean isStartupReceiveWindowActive(long trackGeneration, long nowMs) {
        return startupGateController.receiveTimeoutMs(
                trackGeneration,
                nowMs,
                SOCKET_TIMEOUT_MS) < SOCKET_TIMEOUT_MS;
    }

    /**
     * Set once per track from the first packet's frame count, at least 1, and only on Android 12
     * (S) and above. When the setter returns a non-positive value or throws, the threshold is read
     * back instead; Integer.MIN_VALUE records that none is known.
     */
    private void configureStartThreshold(AudioTrack track, int frameCount) {
        if (startThresholdConfigured) return;
        startThresholdConfigured = true;
        int requestedThresholdFrames = Math.max(1, frameCount);
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        int returned = Integer.MIN_VALUE;

        if (supported) {
            try {
                returned = track.setStartThresholdInFrames(requestedThresholdFrames);
                if (returned <= 0) {
                    returned = safeGetStartThresholdInFrames(track);
                }
            } catch (RuntimeException ignored) {
                returned = safeGetStartThresholdInFrames(track);
            }
        }

        diagnostics.recordStartThreshold(requestedThresholdFrames, returned, supported);
    }

    /**
     * Unless forced, publishes only after 16 calls or 250 ms since the last publish, so with
     * packets every few milliseconds the event count usually triggers first. While running with a
     * track it also refreshes the queue estimate, timestamps and underruns, and may grow the
     * buffer or drop the track.
     */
    private void refreshAndPublishDiagnostics(boolean force) {
        long nowMs = SystemClock.elapsedRealtime();
        diagnosticEvents++;
        if (!force
                && diagnosticEvents < DIAGNOSTIC_EVENT_INTERVAL
                && nowMs - lastDiagnosticPublishAtMs < DIAGNOSTIC_TIME_INTERVAL_MS) {
            return;
        }

        AudioTrack track = audioTrack;
        // With the receiver stopped, queued frames are reported as zero.
        long queuedFrames = running ? playbackQueueTracker.queuedFrames() : 0L;
        L16AudioOutputPolicy.AdaptiveObservation snapshot =
                adaptiveBufferController.snapshot();
        if (running && track != null) {
            long playbackHeadPosition = safeGetPlaybackHeadPosition(track);
            // A negative head means the read failed, so the tracker's previous estimate is kept.
            if (playbackHeadPosition >= 0L) {
                queuedFrames = playbackQueueTracker.updatePlaybackHead(
                        (int) playbackHeadPosition);
                if (playbackHeadPosition > 0L) {
                    diagnostics.recordPlaybackHeadAdvance(
                            snapshot.trackGeneration,
                            SystemClock.elapsedRealtimeNanos());
                }
            }
            diagnostics.recordQueueSample(
                    snapshot.trackGeneration,
                    queuedFrames);
            observeAudioTimestamp(track, snapshot.trackGeneration);
            // Feeding the latest underrun count lets the controller raise the target; the cached
            // generation and target are refreshed from its answer.
            snapshot = adaptiveBufferController.observe(
                    safeGetUnderrunCount(track),
                    nowMs);
            currentTrackGeneration = snapshot.trackGeneration;
            currentTargetFrames = snapshot.targetFrames;
            int effectiveFrames = safeGetBufferSizeInFrames(track);
            int capacityFrames = safeGetBufferCapacityInFrames(track);
            // Upgrades are deferred during the startup window so they do not interfere with the
            // gate's temporary sizing.
            boolean startupWindowActive =
                    isStartupReceiveWindowActive(
                            snapshot.trackGeneration,
                            nowMs);
            boolean resizePending = false;
            // Grows the buffer only when the controller has just upgraded, startup is over and the
            // current size is below the new target.
            if (snapshot.upgraded
                    && !startupWindowActive
                    && effectiveFrames < snapshot.targetFrames) {
                int resizeResult = Integer.MIN_VALUE;
                try {
                    resizeResult = track.setBufferSizeInFrames(
                            snapshot.targetFrames);
                } catch (RuntimeException ignored) {
                }
                int effectiveAfterResize = safeGetBufferSizeInFrames(track);
                int capacityAfterResize = safeGetBufferCapacityInFrames(track);
                // Uses the size read back when readable, else the setter's result; for example a
                // 1920-frame target that ends at 1440 marks a rebuild as pending.
                if (resizeResult <= 0
                        || (effectiveAfterResize > 0
                        ? effectiveAfterResize
                        : resizeResult) < snapshot.targetFrames) {
                    // The larger target could not be applied; rebuild the track.
                    effectiveFrames = effectiveAfterResize;
                    capacityFrames = capacityAfterResize;
                    resizePending = true;
                } else {
                    effectiveFrames = effectiveAfterResize;
                    capacityFrames = capacityAfterResize;
                    resizePending = false;
                }
            }
            // Never reported as accepted while the startup window is active.
            currentTargetSizeAccepted = !startupWindowActive
                    && L16AudioOutputPolicy.isRuntimeTargetAccepted(
                    effectiveFrames,
                    snapshot.targetFrames);
            diagnostics.recordBufferRuntime(
                    snapshot.targetFrames,
                    capacityFrames,
                    effectiveFrames,
                    currentTargetSizeAccepted);
            // Invalidation comes after the buffer figures are recorded so diagnostics show the
            // size that fell short; the snapshot is re-read because detaching changes it.
            if (resizePending) {
                invalidateAudioTrack(true, 0L, 0L);
                snapshot = adaptiveBufferController.snapshot();
                queuedFrames = 0L;
            }
        }

        diagnostics.recordRuntime(
                snapshot.trackGeneration,
                snapshot.currentTrackUnderruns,
                snapshot.totalUnderruns,
                queuedFrames);
        publishDiagnosticsSnapshot(diagnostics.snapshot());
        // Both counters restart only after an actual publish.
        diagnosticEvents = 0;
        lastDiagnosticPublishAtMs = nowMs;
    }

    private void publishDiagnosticsSnapshot(AudioOutputDiagnostics.Snapshot snapshot) {
        stats.publishAudioDiagnostics(
                snapshot,
                rtpContinuityTracker.snapshot());
    }

    /**
     * Immutable result of one successful build attempt, carrying what ensureAudioTrack needs to
     * attach the track and record its configuration.
     */
    private static final class ConfiguredAudioTrack {
        private final AudioTrack track;
        private final int requestedPerformanceMode;
        private final int actualPerformanceMode;
        private final int minimumBufferFrames;
        private final boolean minimumBufferEstimated;
        private final int requestedTargetFrames;
        private final int capacityBufferFrames;
        private final int effectiveBufferFrames;
        private final boolean targetSizeAccepted;
        private final boolean minimumFallbackUsed;
        private final int buildStrategy;

        private ConfiguredAudioTrack(AudioTrack track,
                                     int requestedPerformanceMode,
                                     int actualPerformanceMode,
                                     int minimumBufferFrames,
                                     boolean minimumBufferEstimated,
                                     int requestedTargetFrames,
                                     int capacityBufferFrames,
                                     int effectiveBufferFrames,
                                     boolean targetSizeAccepted,
                                     boolean minimumFallbackUsed,
                                     int buildStrategy) {
            this.track = track;
            this.requestedPerformanceMode = requestedPerformanceMode;
            this.actualPerformanceMode = actualPerformanceMode;
            this.minimumBufferFrames = minimumBufferFrames;
            this.minimumBufferEstimated = minimumBufferEstimated;
            this.requestedTargetFrames = requestedTargetFrames;
            this.capacityBufferFrames = capacityBufferFrames;
            this.effectiveBufferFrames = effectiveBufferFrames;
            this.targetSizeAccepted = targetSizeAccepted;
            this.minimumFallbackUsed = minimumFallbackUsed;
            this.buildStrategy = buildStrategy;
        }
    }

    /**
     * These getters turn a RuntimeException into the sentinel Integer.MIN_VALUE, so callers treat
     * it as unknown rather than failing.
     */
    private static int safeGetPerformanceMode(AudioTrack track) {
        try {
            return track.getPerformanceMode();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static int safeGetBufferCapacityInFrames(AudioTrack track) {
        try {
            return track.getBufferCapacityInFrames();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static int safeGetBufferSizeInFrames(AudioTrack track) {
        try {
            return track.getBufferSizeInFrames();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Also tolerates a null track, which invalidateAudioTrack may pass when no track was present.
     */
    private static long safeGetUnderrunCount(AudioTrack track) {
        if (track == null) return Integer.MIN_VALUE;
        try {
            return track.getUnderrunCount();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    private static int safeGetStartThresholdInFrames(AudioTrack track) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return Integer.MIN_VALUE;
        }
        try {
            return track.getStartThresholdInFrames();
        } catch (RuntimeException ex) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * The head counter is read as an unsigned 32-bit value so a wrapped count stays non-negative,
     * leaving -1 for a null track or a failed read.
     */
    private static long safeGetPlaybackHeadPosition(AudioTrack track) {
        if (track == null) return -1L;
        try {
            return Integer.toUnsignedLong(track.getPlaybackHeadPosition());
        } catch (RuntimeException ex) {
            return -1L;
        }
    }

    /**
     * Records the track's frame position and its timestamp together with the current monotonic
     * time; -1 marks both fields when no timestamp was available or the call threw.
     */
    private void observeAudioTimestamp(AudioTrack track, long trackGeneration) {
        boolean available = false;
        try {
            available = track.getTimestamp(audioTimestamp);
        } catch (RuntimeException ignored) {
        }
        long monotonicTimeNanos = System.nanoTime();
        diagnostics.recordAudioTimestamp(
                trackGeneration,
                available,
                available ? audioTimestamp.framePosition : -1L,
                available ? audioTimestamp.nanoTime : -1L,
                monotonicTimeNanos);
    }

    /**
     * Swaps each byte pair in place of copying, turning network-order samples into the
     * little-endian order ENCODING_PCM_16BIT uses; for example bytes 0x12 0x34 become 0x34 0x12.
     * The length is clamped to both arrays, made even and trimmed to whole frames, and the result
     * is the number of bytes written.
     */
    private static int bigEndianToLittleEndian(byte[] source, int length, byte[] dest) {
        int pairedLength = L16AudioOutputPolicy.frameAlignedPayloadBytes(
                Math.min(length & ~1, Math.min(source.length, dest.length)));
        for (int i = 0; i < pairedLength; i += 2) {
            dest[i] = source[i + 1];
            dest[i + 1] = source[i];
        }
        return pairedLength;
    }

    /**
     * The field is cleared before closing, and the track is dropped without scheduling a rebuild.
     */
    private void releaseResources() {
        DatagramSocket currentSocket = socket;
        socket = null;
        if (currentSocket != null) {
            currentSocket.close();
        }
        invalidateAudioTrack(false, 0L, 0L);
    }

    /**
     * Drops the current track: clears the field first so outputDevice sees null, counts queued
     * plus partly written data as discarded, resets per-track state, detaches the track from the
     * controller with its final underrun count and releases it last. A rebuild is allowed at once
     * only when requested and still running.
     */
    private void invalidateAudioTrack(boolean scheduleRebuild,
                                      long discardedWriteFrames,
                                      long discardedWriteBytes) {
        AudioTrack track = audioTrack;
        audioTrack = null;
        startupGateController.clearGeneration(currentTrackGeneration);
        long queuedFrames = playbackQueueTracker.queuedFrames();
        // The queue estimate is refreshed from the playback head only if the track was playing;
        // otherwise the submitted count stands.
        if (track != null && trackPlaying) {
            try {
                queuedFrames = playbackQueueTracker.updatePlaybackHead(
                        track.getPlaybackHeadPosition());
            } catch (RuntimeException ignored) {
            }
        }
        long discardedFrames = saturatedAdd(queuedFrames,
                Math.max(0L, discardedWriteFrames));
        long discardedBytes = saturatedAdd(framesToBytes(queuedFrames),
                Math.max(0L, discardedWriteBytes));
        diagnostics.recordDiscardedOutput(discardedFrames, discardedBytes);
        playbackQueueTracker.reset();
        trackPlaying = false;
        startThresholdConfigured = false;
        currentTargetSizeAccepted = false;
        L16AudioOutputPolicy.AdaptiveObservation snapshot =
                adaptiveBufferController.detachTrack(safeGetUnderrunCount(track));
        currentTrackGeneration = snapshot.trackGeneration;
        currentTargetFrames = snapshot.targetFrames;
        diagnostics.recordRuntime(
                snapshot.trackGeneration,
                snapshot.currentTrackUnderruns,
                snapshot.totalUnderruns,
                0L);
        releaseTrack(track);
        if (scheduleRebuild && running) {
            rebuildingAfterFailure = true;
            nextTrackRebuildAttemptAtMs = 0L;
        }
    }

    /**
     * Stop and release are guarded separately, so a failed stop still lets release run; a null
     * track is ignored.
     */
    private static void releaseTrack(AudioTrack track) {
        if (track == null) return;
        try {
            track.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            track.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Non-positive counts give 0 and products that would overflow saturate at Long.MAX_VALUE.
     */
    private static long framesToBytes(long frames) {
        if (frames <= 0L) return 0L;
        if (frames > Long.MAX_VALUE / L16AudioOutputPolicy.BYTES_PER_FRAME) return Long.MAX_VALUE;
        return frames * L16AudioOutputPolicy.BYTES_PER_FRAME;
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping; for example Long.MAX_VALUE - 1 plus 5 gives
     * Long.MAX_VALUE.
     */
    private static long saturatedAdd(long left, long right) {
        if (left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }
}
