/*
 * Turns periodic samples of packet and decoded-frame counts for one stream identity into a health
 * state plus at most one event per sample. Each observe call either rebinds (new identity, time
 * going backwards or counts dropping) or compares the sample with the last one. That comparison
 * finds packet and frame progress, sender starvation after senderStarvationMs without packets, and
 * frame stalls where packets keep arriving without frames for frameStallRestartMs. A restart
 * request disarms the watchdog, and after that three consecutive samples with frame progress are
 * needed before it reports HEALTHY and rearms. onReceiverRestart rebaselines counters around a
 * restart, and all state changes happen under one lock.
 */
package com.ixvetia.receiver;

/**
 * Tracks streaming health as pure state, independent of Android threads and callbacks.
 */
final class VideoHealthWatchdog {
    static final long DEFAULT_FRAME_STALL_RESTART_MS = 1_200L;
    static final long DEFAULT_SENDER_STARVATION_MS = 2_000L;
    /**
     * While disarmed, one sample without frame progress sets the count back to zero.
     */
    private static final int FRAME_RECOVERY_CONFIRMATION_SAMPLES = 3;

    enum State {
        INACTIVE, WAITING_FOR_PACKETS, HEALTHY, SENDER_STARVATION, FRAME_STALLED, RECOVERING, WAITING_FOR_FRAME_AFTER_RESTART
    }

    enum Event {
        NONE, IDENTITY_CHANGED, SENDER_STARVATION, RECOVERED, RESTART_RECEIVER, RECEIVER_RESTARTED, FRAME_RECOVERED, RESET
    }

    /**
     * Any field change in a sample makes observe rebind and start over.
     */
    static final class Identity {
        final long controlEpoch;
        final String host;
        final String serverInstanceId;
        final String sessionId;
        final long generation;

        /**
         * Rejects non-positive numbers and null, empty or whitespace-only strings, so equals and
         * hashCode can dereference every field.
         */
        Identity(long controlEpoch, String host, String serverInstanceId, String sessionId, long generation) {
            if (controlEpoch <= 0L || generation <= 0L || isBlank(host)
                    || isBlank(serverInstanceId) || isBlank(sessionId)) {
                throw new IllegalArgumentException("video health identity is incomplete");
            }
            this.controlEpoch = controlEpoch;
            this.host = host;
            this.serverInstanceId = serverInstanceId;
            this.sessionId = sessionId;
            this.generation = generation;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Identity)) {
                return false;
            }
            Identity that = (Identity) other;
            return controlEpoch == that.controlEpoch
                    && generation == that.generation
                    && host.equals(that.host)
                    && serverInstanceId.equals(that.serverInstanceId)
                    && sessionId.equals(that.sessionId);
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + (int) (controlEpoch ^ (controlEpoch >>> 32));
            result = 31 * result + host.hashCode();
            result = 31 * result + serverInstanceId.hashCode();
            result = 31 * result + sessionId.hashCode();
            result = 31 * result + (int) (generation ^ (generation >>> 32));
            return result;
        }

        String diagnosticKey() {
            return controlEpoch
                    + "/" + host
                    + "/" + serverInstanceId
                    + "/" + sessionId
                    + "/" + generation;
        }

        private static boolean isBlank(String value) {
            return value == null || value.trim().length() == 0;
        }
    }

    static final class Decision {
        final State state;
        final Event event;
        final boolean packetRecoveryEdge;
        final boolean frameRecoveryEdge;

        /**
         * observe uses the four-argument form instead, because one sample can carry both edges
         * while reporting only RECOVERED.
         */
        Decision(State state, Event event) {
            this(state, event, event == Event.RECOVERED, event == Event.FRAME_RECOVERED);
        }

        Decision(State state, Event event, boolean packetRecoveryEdge, boolean frameRecoveryEdge) {
            this.state = state;
            this.event = event;
            this.packetRecoveryEdge = packetRecoveryEdge;
            this.frameRecoveryEdge = frameRecoveryEdge;
        }

        boolean shouldRestartReceiver() {
            return event == Event.RESTART_RECEIVER;
        }
    }

    private final long senderStarvationMs;
    private final long frameStallRestartMs;
    private State state = State.INACTIVE;
    private Identity identity;
    private long lastPackets;
    private long lastFrames;
    private long lastPacketProgressAtMs;
    /**
     * -1 means no stall is being timed; otherwise it holds the time of the first current sample
     * with packets but no frames.
     */
    private long frameStallStartedAtMs = -1L;
    private long lastObservedAtMs = -1L;
    private boolean senderStarvationReported;
    /**
     * True while a stall may trigger RESTART_RECEIVER; set on bind and on frame recovery, cleared
     * when a restart is requested or reported.
     */
    private boolean receiverRestartArmed;
    private boolean packetSeenForIdentity;
    private int consecutiveFrameProgressSamples;

    VideoHealthWatchdog() {
        this(DEFAULT_SENDER_STARVATION_MS, DEFAULT_FRAME_STALL_RESTART_MS);
    }

    VideoHealthWatchdog(long senderStarvationMs, long frameStallRestartMs) {
        if (senderStarvationMs <= 0L || frameStallRestartMs <= 0L) {
            throw new IllegalArgumentException("video health thresholds must be positive");
        }
        this.senderStarvationMs = senderStarvationMs;
        this.frameStallRestartMs = frameStallRestartMs;
    }

    /**
     * Treats frame progress as current, so a lack of frames can age a stall.
     */
    Decision observe(Identity id, long packetCount, long decodedFrameCount, long monotonicNowMs) {
        return observe(id, packetCount, decodedFrameCount, monotonicNowMs, true);
    }

    synchronized Decision observe(Identity id, long packetCount, long decodedFrameCount,
                                  long monotonicNowMs, boolean frameProgressIsCurrent) {
        if (monotonicNowMs < 0) {
            throw new IllegalArgumentException("monotonic time must be non-negative");
        }
        // Negative counts are clamped to zero, so they compare like a counter reset.
        final long safePacketCount = Math.max(0L, packetCount);
        final long safeFrameCount = Math.max(0L, decodedFrameCount);
        // RESET is reported only if an identity or non-INACTIVE state was dropped.
        if (id == null) {
            boolean dropped = identity != null || state != State.INACTIVE;
            clear();
            return decision(dropped ? Event.RESET : Event.NONE);
        }

        // The first sample after construction or clear also lands here, because identity is null.
        if (!id.equals(identity)
                || monotonicNowMs < lastObservedAtMs
                || safePacketCount < lastPackets
                || safeFrameCount < lastFrames) {
            bind(id, safePacketCount, safeFrameCount, monotonicNowMs);
            return decision(Event.IDENTITY_CHANGED);
        }

        final boolean packetProgress = safePacketCount > lastPackets;
        final boolean frameProgress = safeFrameCount > lastFrames;
        Event event = Event.NONE;
        boolean packetRecoveryEdge = false;
        boolean frameRecoveryEdge = false;

        // lastPacketProgressAtMs is the reference point for starvation; a packet after a reported
        // starvation ends it with RECOVERED.
        if (packetProgress) {
            lastPacketProgressAtMs = monotonicNowMs;
            packetSeenForIdentity = true;
            if (senderStarvationReported) {
                senderStarvationReported = false;
                event = Event.RECOVERED;
                packetRecoveryEdge = true;
                state = State.RECOVERING;
            }
        }

        if (frameProgress) {
            // Disarmed means a restart was requested or reported. Example: frame progress at
            // samples 1 and 2 and none at 3 resets the count, so samples 4, 5 and 6 are needed
            // before HEALTHY.
            if (!receiverRestartArmed) {
                frameStallStartedAtMs = -1L;
                consecutiveFrameProgressSamples++;
                if (consecutiveFrameProgressSamples >= FRAME_RECOVERY_CONFIRMATION_SAMPLES) {
                    consecutiveFrameProgressSamples = 0;
                    senderStarvationReported = false;
                    receiverRestartArmed = true;
                    state = State.HEALTHY;
                    // RECOVERED from the packet branch keeps the event slot, but frameRecoveryEdge
                    // still marks the frame recovery.
                    if (event == Event.NONE) {
                        event = Event.FRAME_RECOVERED;
                    }
                    frameRecoveryEdge = true;
                } else {
                    state = event == Event.RECOVERED
                            ? State.RECOVERING
                            : State.WAITING_FOR_FRAME_AFTER_RESTART;
                }
            } else {
                consecutiveFrameProgressSamples = 0;
                // Read after the packet branch, so a packet recovery in this same sample (state
                // RECOVERING) also allows the edge; going from WAITING_FOR_PACKETS or HEALTHY to
                // HEALTHY gives no edge.
                boolean frameRecoveryAllowed = state == State.SENDER_STARVATION
                        || state == State.FRAME_STALLED
                        || state == State.RECOVERING
                        || state == State.WAITING_FOR_FRAME_AFTER_RESTART;
                senderStarvationReported = false;
                receiverRestartArmed = true;
                frameStallStartedAtMs = -1L;
                state = State.HEALTHY;
                if (frameRecoveryAllowed) {
                    if (event == Event.NONE) {
                        event = Event.FRAME_RECOVERED;
                    }
                    frameRecoveryEdge = true;
                }
            }
        } else {
            consecutiveFrameProgressSamples = 0;
            if (!frameProgressIsCurrent) {
                // Frame progress that is not current must not age a stall; timing restarts
                // from the next current sample.
                frameStallStartedAtMs = -1L;
            }
            if (receiverRestartArmed) {
                if (packetProgress && frameProgressIsCurrent) {
                    // The clock is not cleared by later samples without packets unless starvation
                    // is reached. Example: it starts at 1000 ms, and a sample at 2200 ms with
                    // packets and no frames gives 1200 ms, which meets the default and requests a
                    // restart.
                    if (frameStallStartedAtMs < 0L) {
                        frameStallStartedAtMs = monotonicNowMs;
                    }
                    if (monotonicNowMs - frameStallStartedAtMs >= frameStallRestartMs) {
                        receiverRestartArmed = false;
                        state = State.WAITING_FOR_FRAME_AFTER_RESTART;
                        // Replaces any RECOVERED event from this sample, though packetRecoveryEdge
                        // stays true.
                        event = Event.RESTART_RECEIVER;
                    } else {
                        state = event == Event.RECOVERED
                                ? State.RECOVERING
                                : State.FRAME_STALLED;
                    }
                } else if (packetProgress) {
                    state = event == Event.RECOVERED
                            ? State.RECOVERING
                            : State.FRAME_STALLED;
                } else if (monotonicNowMs - lastPacketProgressAtMs >= senderStarvationMs) {
                    frameStallStartedAtMs = -1L;
                    state = State.SENDER_STARVATION;
                    if (!senderStarvationReported) {
                        senderStarvationReported = true;
                        event = Event.SENDER_STARVATION;
                    }
                } else if (!packetSeenForIdentity) {
                    state = State.WAITING_FOR_PACKETS;
                }
            } else if (packetProgress) {
                state = State.WAITING_FOR_FRAME_AFTER_RESTART;
            } else if (monotonicNowMs - lastPacketProgressAtMs >= senderStarvationMs) {
                frameStallStartedAtMs = -1L;
                state = State.SENDER_STARVATION;
                if (!senderStarvationReported) {
                    senderStarvationReported = true;
                    event = Event.SENDER_STARVATION;
                }
            }
        }

        // Stored only on this path; bind stores its own baseline.
        lastPackets = safePacketCount;
        lastFrames = safeFrameCount;
        lastObservedAtMs = monotonicNowMs;
        return decision(event, packetRecoveryEdge, frameRecoveryEdge);
    }

    synchronized Decision reset() {
        boolean dropped = identity != null || state != State.INACTIVE;
        clear();
        return decision(dropped ? Event.RESET : Event.NONE);
    }

    /**
     * Rebaselines the counters after a receiver restart and clears the old frame stall; an armed
     * restart is disarmed until frames recover.
     */
    synchronized Decision onReceiverRestart(long packetCount, long decodedFrameCount, long monotonicNowMs) {
        if (monotonicNowMs < 0L) {
            throw new IllegalArgumentException("monotonic time must be non-negative");
        }
        if (identity == null) {
            return decision(Event.NONE);
        }
        final long safePacketCount = Math.max(0L, packetCount);
        final long safeFrameCount = Math.max(0L, decodedFrameCount);
        // Packet growth across the restart counts as progress, so starvation timing does not run
        // from an older time.
        if (safePacketCount > lastPackets) {
            lastPacketProgressAtMs = monotonicNowMs;
            packetSeenForIdentity = true;
        }
        // Counters are taken even if lower than before, so the next observe compares against the
        // post-restart values instead of rebinding.
        lastPackets = safePacketCount;
        lastFrames = safeFrameCount;
        lastObservedAtMs = monotonicNowMs;
        frameStallStartedAtMs = -1L;
        consecutiveFrameProgressSamples = 0;
        // If observe already returned RESTART_RECEIVER, the watchdog is disarmed and this call
        // only rebaselines and returns NONE.
        if (!receiverRestartArmed) {
            return decision(Event.NONE);
        }
        receiverRestartArmed = false;
        state = State.WAITING_FOR_FRAME_AFTER_RESTART;
        return decision(Event.RECEIVER_RESTARTED);
    }

    synchronized State state() {
        return state;
    }

    synchronized Identity identity() {
        return identity;
    }

    /**
     * Arms restarts at once and starts starvation timing from the bind time, so an identity that
     * never sends packets reaches SENDER_STARVATION after senderStarvationMs.
     */
    private void bind(Identity id, long packetCount, long decodedFrameCount, long monotonicNowMs) {
        identity = id;
        state = State.WAITING_FOR_PACKETS;
        lastPackets = packetCount;
        lastFrames = decodedFrameCount;
        lastPacketProgressAtMs = monotonicNowMs;
        frameStallStartedAtMs = -1L;
        lastObservedAtMs = monotonicNowMs;
        senderStarvationReported = false;
        receiverRestartArmed = true;
        packetSeenForIdentity = false;
        consecutiveFrameProgressSamples = 0;
    }

    /**
     * lastObservedAtMs of -1 lets any non-negative time pass the backwards-time check.
     */
    private void clear() {
        identity = null;
        state = State.INACTIVE;
        lastPackets = 0L;
        lastFrames = 0L;
        lastPacketProgressAtMs = 0L;
        frameStallStartedAtMs = -1L;
        lastObservedAtMs = -1L;
        senderStarvationReported = false;
        receiverRestartArmed = false;
        packetSeenForIdentity = false;
        consecutiveFrameProgressSamples = 0;
    }

    /**
     * Both helpers capture the state as it stands after the call's updates.
     */
    private Decision decision(Event event) {
        return new Decision(state, event);
    }

    private Decision decision(Event event, boolean packetRecoveryEdge, boolean frameRecoveryEdge) {
        return new Decision(state, event, packetRecoveryEdge, frameRecoveryEdge);
    }
}
