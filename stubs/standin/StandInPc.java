// Stand-in for the PC streaming program, for development and tests only (not the real sender).
// It talks only to the TV address it is given (loopback 127.0.0.1 by default): it never sends to a
// broadcast address or to another host (see acceptsSource for the one loopback-only exception).
// It advertises its senders, accepts session start/stop, runs the receiver bootstrap with real
// proofs, answers input-auth, quality queries, 4K capability queries (allowed unless --deny-4k)
// and latency pings (while streaming, a pong carries the v1 sender telemetry of the last second's
// video datagrams it really sent). While a session streams it sends that session's video to the TV's UDP 5004:
// RTP with frames built per frame from a counter (an IDR with its parameter sets first and on each
// PLI, the parameter sets again once a second so a TV that starts late can join; an HEVC SPS holds
// real fields up to the profile's picture size, the rest are counter bytes), TVGFEC01 parity once
// the TV's source commit granted FEC, and it resends the datagrams a NACK names.
// --drop-every N leaves out one original datagram in N. --stall-after S stalls the video once, S
// seconds after it first started, while the session stays ready: one sequence number goes unsent
// (nothing repairs it) and PLIs go unanswered, so the TV gets packets but no picture; the stall
// ends with an IDR on the PLI of a receiver that committed its source during the stall (the TV
// restarted it), or after --stall-for S2 seconds. It honours a quality-set with receiver prepare
// (§5): it prepares the TV until its ACK, switches the stream to the new profile (codec, new SSRC,
// new session at generation + 1), reporting switching then ready, and replies; a quality-set
// without prepare is refused. A TV's start takes only startup profiles, so 4K (hevc2160p30/60)
// comes this way (or by a PC-started pairing); --slow-4k sends only one frame in three at 4K, as
// an encoder that cannot keep up. It also sends audio to that session's TV on UDP 5006 (a tone it
// computes per packet, see AudioSender).
// It takes a gamepad's input-state only under a key it issued (the bootstrap's or an ordinary
// input-auth one) and above the last sequence, logs the pad's buttons and triggers when they
// change, and logs and drops one with a bad proof.
// Protocol: /work/shared/design/protocols.md §0-§12.
// Run: java stubs/standin/StandInPc.java [--tv HOST] [--discovery-port N] [--control-port N]
//      [--bootstrap-port N] [--video-port N] [--name NAME]... [--interval-ms N] [--bootstrap PROFILE]
//      [--drop-every N] [--stall-after S [--stall-for S2]] [--deny-4k] [--slow-4k]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * One PC process. Several sender names are several advertised senders of this one process: they
 * share the serverInstanceId (one per run; protocols.md §1 says one "for each PC process") and the
 * control port. A session request names its sender by senderId; quality and latency requests name
 * none and describe the process's single stream. So the PC runs one session at a time: a start
 * from the TV address that owns the session replaces it, a start from another address gets "busy".
 */
public final class StandInPc implements AutoCloseable {

    /** Settings; public mutable fields with defaults. */
    public static final class Settings {
        public String tvHost = "127.0.0.1";
        public int discoveryPort = 8792;          // TV's discovery port
        public int controlPort = 8790;            // the PC's control port it binds (wildcard) and advertises; 0 = any free port
        public int bootstrapPort = 8791;          // TV's bootstrap port
        public int videoPort = 5004;              // TV's video port
        /** Leaves out every Nth original video datagram (0: none), so the TV's recovery runs. */
        public int dropEvery;
        public List<String> senderNames = List.of("书房电脑"); // one advertised sender per name
        public long announceIntervalMs = 1000;
        /** For tests of the TV's error path: input-auth hands out a token that is not the proof key. */
        public boolean wrongInputToken;
        /** The PC refuses 4K: capability queries are answered "denied". */
        public boolean deny4k;
        /** At 4K the PC sends only one frame in three (20 of 60 a second), so the TV falls back. */
        public boolean slow4k;
        /**
         * Seconds of streaming after which the video stalls once (0: never): one RTP sequence
         * number goes unsent, a loss no resend or parity repairs, and keyframe requests go
         * unanswered, so the TV receives packets but can show no picture.
         */
        public double stallAfterSeconds;
        /** Seconds after which a stall ends by itself (0: only a restarted receiver's PLI ends it). */
        public double stallForSeconds;
        /**
         * For tests of the TV's error path: a prepared quality change ends on this profile instead
         * of the one the TV was prepared for.
         */
        public String switchTo;
    }

    static final List<String> STARTUP_PROFILES = List.of(
            "hevc1080p60", "h2641080p60", "hevc1080p30", "h2641080p30", "h264720p60", "h264720p30");
    /** Profile → {codec, width, height, fps} (protocols.md §0); 4K is never a startup profile. */
    private static final Map<String, Object[]> PROFILES = Map.of(
            "h264720p30", new Object[] {"h264", 1280L, 720L, 30L},
            "h264720p60", new Object[] {"h264", 1280L, 720L, 60L},
            "h2641080p30", new Object[] {"h264", 1920L, 1080L, 30L},
            "h2641080p60", new Object[] {"h264", 1920L, 1080L, 60L},
            "hevc1080p30", new Object[] {"hevc", 1920L, 1080L, 30L},
            "hevc1080p60", new Object[] {"hevc", 1920L, 1080L, 60L},
            "hevc2160p30", new Object[] {"hevc", 3840L, 2160L, 30L},
            "hevc2160p60", new Object[] {"hevc", 3840L, 2160L, 60L});
    private static final String BOOTSTRAP_PROTOCOL = "tvgame-receiver-bootstrap/v1";
    private static final long BOOTSTRAP_TIMEOUT_NS = 16_000_000_000L;
    private static final long OFFER_INTERVAL_NS = 500_000_000L;
    private static final long TICK_MS = 250;
    private static final long CLOCK_BASE = System.nanoTime();
    private static final Set<String> REGISTER_KEYS = Set.of("version", "type", "requestId", "protocol", "offerId",
            "serverInstanceId", "inputSessionId", "proof", "target");
    private static final Set<String> CAPABILITY_KEYS = Set.of("version", "type", "requestId", "requestedProfile",
            "tvEligible", "decoder", "displayWidth", "displayHeight", "displayRefreshMilliHz", "hevc2160p60");
    private static final Set<String> READY_KEYS = Set.of("version", "type", "requestId", "protocol", "offerId",
            "bootstrapId", "serverInstanceId", "inputSessionId", "proof", "target");

    /** One advertised sender. */
    private static final class Sender {
        final String name;
        final String senderId;
        long revision;
        String state = "idle";

        Sender(String name) {
            this.name = name;
            this.senderId = senderIdFor(name);
        }
    }

    /** One session-request requestId: applied once; every copy gets the current status. */
    private static final class Request {
        final String requestId;
        final String operation;
        String status;
        String message = "";
        SocketAddress replyTo;

        Request(String requestId, String operation, SocketAddress replyTo) {
            this.requestId = requestId;
            this.operation = operation;
            this.replyTo = replyTo;
        }
    }

    /** The PC's one session: phase "offer", then "prepare" (Register verified), then "streaming" (Ready verified). */
    private final class Session {
        final Sender sender;
        final InetAddress tv;
        final Request start;
        /** The bootstrap's profile, then the stream's after each quality change. */
        String profile;
        final String offerId = UUID.randomUUID().toString();
        final String inputSessionId = UUID.randomUUID().toString();
        final byte[] key = new byte[32];
        String phase = "offer";
        String tvRequestId;
        String bootstrapId;
        SocketAddress bootstrapPeer;
        long deadlineNanos = System.nanoTime() + BOOTSTRAP_TIMEOUT_NS;
        long nextOfferNanos = System.nanoTime();
        ScheduledFuture<?> ticker;
        Video video;
        AudioSender audio;

        Session(Sender sender, InetAddress tv, Request start, String profile) {
            this.sender = sender;
            this.tv = tv;
            this.start = start;
            this.profile = profile;
            random.nextBytes(key);
        }
    }

    private final Settings settings;
    private final List<Sender> senders = new ArrayList<>();
    private final String serverInstanceId = UUID.randomUUID().toString();
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    private final Map<String, Request> requests = lru(16);
    private final Map<String, byte[]> cachedReplies = lru(64);
    private InetAddress tv;
    private DatagramSocket discoverySocket;
    private DatagramSocket controlSocket;
    /** RTP and FEC go out from this one socket (protocols.md §8). */
    private DatagramSocket videoSocket;
    private long originalDatagrams;
    private ScheduledExecutorService timer;
    private Thread receiver;
    private Session session;
    private long streamRevision;
    /** The ready stream's generation: 1 after the bootstrap, +1 with each quality change. */
    private long streamGeneration;
    private final Map<String, QualitySet> qualitySets = lru(16);
    /**
     * The run's one stall: when it began (0: not yet), whether a restarted receiver committed its
     * source since, and whether it is over.
     */
    private long stallStartedNanos;
    private boolean stallRestarted;
    private boolean stallOver;
    private Map<String, Object> stream = streamStatus("stopped", null, null);
    private boolean started;
    private volatile boolean closed;

    public StandInPc(Settings settings) {
        this.settings = settings;
        for (String name : settings.senderNames) {
            if (name == null || name.isEmpty() || name.length() > 64 || name.chars().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("sender name must be 1-64 chars without control characters: " + name);
            }
            senders.add(new Sender(name));
        }
        if (senders.isEmpty() || senders.size() > 64) throw new IllegalArgumentException("need 1-64 sender names");
    }

    /** The stable senderId advertised for a sender name. */
    public static String senderIdFor(String name) {
        return UUID.nameUUIDFromBytes(("standin-sender:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** This run's serverInstanceId, shared by all senders. */
    public String serverInstanceId() {
        return serverInstanceId;
    }

    /** The bound control port (useful when Settings.controlPort is 0). */
    public int controlPort() {
        synchronized (lock) {
            return controlSocket == null ? settings.controlPort : controlSocket.getLocalPort();
        }
    }

    public void start() throws IOException {
        synchronized (lock) {
            if (started || closed) throw new IllegalStateException("already started or closed");
            started = true;
            tv = InetAddress.getByName(settings.tvHost);
            controlSocket = new DatagramSocket(settings.controlPort);
            discoverySocket = new DatagramSocket();
            videoSocket = new DatagramSocket();
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-timer");
                t.setDaemon(true);
                return t;
            });
            log("control port " + controlSocket.getLocalPort() + ", serverInstanceId " + serverInstanceId
                    + "; advertising to " + tv.getHostAddress() + ":" + settings.discoveryPort
                    + " every " + settings.announceIntervalMs + " ms");
            for (Sender s : senders) log("sender \"" + s.name + "\" senderId " + s.senderId);
            for (Sender s : senders) announce(s);
        }
        long interval = Math.max(1, settings.announceIntervalMs);
        timer.scheduleAtFixedRate(this::announceAll, interval, interval, TimeUnit.MILLISECONDS);
        receiver = new Thread(this::receiveLoop, "standin-control");
        receiver.setDaemon(true);
        receiver.start();
    }

    @Override
    public void close() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            if (session != null && session.audio != null) session.audio.close();
            if (timer != null) timer.shutdownNow();
            if (controlSocket != null) controlSocket.close();
            if (discoverySocket != null) discoverySocket.close();
            if (videoSocket != null) videoSocket.close();
        }
        if (receiver != null) receiver.interrupt();
    }

    // ---- §1 discovery ----

    private void announceAll() {
        synchronized (lock) {
            for (Sender s : senders) announce(s);
        }
    }

    private void announce(Sender s) {
        send(discoverySocket, obj("version", 1, "type", "sender-advertisement", "protocol", "tvgame-sender-discovery/v1",
                "senderId", s.senderId, "serverInstanceId", serverInstanceId, "revision", s.revision,
                "senderName", s.name, "controlPort", controlSocket.getLocalPort(), "state", s.state,
                "startupProfiles", STARTUP_PROFILES), new InetSocketAddress(tv, settings.discoveryPort));
    }

    /** Changes the advertised state (revision +1) and announces it at once. */
    private void setState(Sender s, String state) {
        if (s.state.equals(state)) return;
        s.state = state;
        s.revision++;
        log(s.name + ": advertised state " + state + " (revision " + s.revision + ")");
        announce(s);
    }

    // ---- control socket ----

    private void receiveLoop() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            try {
                controlSocket.receive(p);
            } catch (IOException e) {
                if (!closed) log("control receive failed: " + e.getMessage());
                return;
            }
            long receivedNs = System.nanoTime() - CLOCK_BASE;
            if (p.getLength() >= 4096 || !acceptsSource(p.getAddress())) continue;
            Map<?, ?> m;
            try {
                Object v = Json.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (!(v instanceof Map)) continue;
                m = (Map<?, ?>) v;
            } catch (RuntimeException e) {
                continue;
            }
            if (!Long.valueOf(1).equals(m.get("version")) || !(m.get("type") instanceof String)
                    || !(m.get("requestId") instanceof String || "input-state".equals(m.get("type")))) continue;
            synchronized (lock) {
                if (closed) return;
                try {
                    dispatch(m, p.getAddress(), p.getSocketAddress(), receivedNs);
                } catch (RuntimeException e) {
                    log("error handling " + m.get("type") + ": " + e);
                }
            }
        }
    }

    /**
     * Only the configured TV address is answered. When it is a loopback address, the other
     * loopback addresses (127.0.0.2, ...) are answered too, so a test can play a second TV and
     * see "busy"; that traffic still never leaves the machine.
     */
    private boolean acceptsSource(InetAddress source) {
        return source.equals(tv) || (tv.isLoopbackAddress() && source.isLoopbackAddress());
    }

    private void dispatch(Map<?, ?> m, InetAddress from, SocketAddress source, long receivedNs) {
        String type = (String) m.get("type");
        switch (type) {
            case "session-request": onSessionRequest(m, from, source); return;
            case "receiver-bootstrap-register": onRegister(m, source); return;
            case "receiver-bootstrap-ready": onReady(m, source); return;
            case "media-feedback": onMediaFeedback(m, source); return;
            case "quality-receiver-ready": onQualityReceiverReady(m, source); return;
            case "input-state": onInputState(m); return;
            default: break;
        }
        // Other requests: one reply per requestId, sent again unchanged for a repeat.
        String cacheKey = type + ":" + m.get("requestId");
        byte[] reply = cachedReplies.get(cacheKey);
        if (reply == null) {
            Map<String, Object> message;
            switch (type) {
                case "input-auth-request": message = inputAuth(m, from); break;
                case "quality-query": message = qualityStatus(m, true); break;
                case "quality-set":
                    if (!m.containsKey("receiverPrepareProtocol")) {
                        message = qualityStatus(m, false);
                        break;
                    }
                    onQualitySet(m, from, source);
                    return;
                case "quality-capability-query": message = capabilityStatus(m); break;
                case "latency-ping": message = pong(m, receivedNs); break;
                default: return;
            }
            reply = Json.write(message).getBytes(StandardCharsets.UTF_8);
            cachedReplies.put(cacheKey, reply);
        }
        sendBytes(controlSocket, reply, source);
    }

    // ---- §2 session start/stop ----

    private void onSessionRequest(Map<?, ?> m, InetAddress from, SocketAddress source) {
        String requestId = (String) m.get("requestId");
        if (!canonicalUuid(requestId) || !(m.get("operation") instanceof String)) return;
        Request known = requests.get(requestId);
        if (known != null) {
            known.replyTo = source;
            sendStatus(known);
            return;
        }
        String operation = (String) m.get("operation");
        Request r = new Request(requestId, operation, source);
        requests.put(requestId, r);
        log("session-request " + operation + " " + requestId + " from " + source);
        Sender sender = null;
        for (Sender s : senders) if (s.senderId.equals(m.get("senderId"))) sender = s;
        boolean start = "start".equals(operation);
        Set<String> keys = start
                ? Set.of("version", "type", "requestId", "operation", "senderId", "serverInstanceId", "profile", "bitrateKbps")
                : Set.of("version", "type", "requestId", "operation", "senderId", "serverInstanceId");
        Object kbps = m.get("bitrateKbps");
        if (!start && !"stop".equals(operation)) {
            finish(r, "failed", "unknown operation");
        } else if (!m.keySet().equals(keys)) {
            finish(r, "failed", "malformed session request");
        } else if (!serverInstanceId.equals(m.get("serverInstanceId"))) {
            finish(r, "failed", "foreign server instance");
        } else if (sender == null) {
            finish(r, "failed", "unknown sender");
        } else if (session != null && !session.tv.equals(from)) {
            finish(r, "busy", "the PC is in a session with another TV");
        } else if (!start) {
            if (session != null && session.sender == sender) endSession("stopped by the TV", "stopped", true);
            finish(r, "accepted", "");
            finish(r, "ready", "");
        } else if (!STARTUP_PROFILES.contains(m.get("profile"))) {
            finish(r, "failed", "unsupported profile");
        } else if (!validKbps(kbps)) {
            finish(r, "failed", "unsupported bitrate");
        } else {
            // A start from the owning TV replaces its session; the sender never shows idle meanwhile.
            if (session != null) endSession("replaced by a new start", "stopped", session.sender != sender);
            Session s = new Session(sender, from, r, (String) m.get("profile"));
            session = s;
            setState(sender, "starting");
            setStream("starting", null, null);
            finish(r, "accepted", "");
            s.ticker = timer.scheduleAtFixedRate(() -> tick(s), 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** protocols.md §0: 6000-60000 kbps in steps of 1000. */
    private static boolean validKbps(Object kbps) {
        return kbps instanceof Long && (Long) kbps >= 6000 && (Long) kbps <= 60000 && (Long) kbps % 1000 == 0;
    }

    /** Sets a request's status and sends it to the request's latest source. */
    private void finish(Request r, String status, String message) {
        r.status = status;
        r.message = message;
        sendStatus(r);
    }

    private void sendStatus(Request r) {
        if (r.replyTo == null) return; // a PC-started pairing has no TV request to answer
        send(controlSocket, obj("version", 1, "type", "session-status", "requestId", r.requestId,
                "operation", r.operation, "serverInstanceId", serverInstanceId, "status", r.status,
                "message", r.message), r.replyTo);
        log("session-status " + r.operation + " " + r.status + (r.message.isEmpty() ? "" : " (" + r.message + ")"));
    }

    /** A PC-started pairing: offers the bootstrap for profile to the TV without a request from it. */
    public void offerBootstrap(String senderName, String profile) {
        synchronized (lock) {
            Sender sender = null;
            for (Sender candidate : senders) if (candidate.name.equals(senderName)) sender = candidate;
            if (sender == null || !PROFILES.containsKey(profile)) {
                throw new IllegalArgumentException("unknown sender or profile");
            }
            if (session != null) endSession("replaced by a PC-started pairing", "stopped", session.sender != sender);
            Request pairing = new Request(UUID.randomUUID().toString(), "start", null);
            pairing.status = "accepted";
            Session s = new Session(sender, tv, pairing, profile);
            session = s;
            setState(sender, "starting");
            setStream("starting", null, null);
            log("PC-started pairing " + profile + " → " + tv.getHostAddress() + ":" + settings.bootstrapPort);
            s.ticker = timer.scheduleAtFixedRate(() -> tick(s), 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends the session: the stream goes to streamPhase, a pending start fails, the sender may go idle. */
    private void endSession(String reason, String streamPhase, boolean idle) {
        Session s = session;
        session = null;
        if (s.ticker != null) s.ticker.cancel(false);
        if (s.video != null) s.video.ticker.cancel(false);
        if (s.audio != null) s.audio.close();
        inputSessions.clear();
        log("session ended: " + reason);
        setStream(streamPhase, null, null);
        if (idle) setState(s.sender, "idle");
        if (!"ready".equals(s.start.status)) finish(s.start, "failed", reason);
    }

    // ---- §3 receiver bootstrap ----

    /** Every 250 ms during the bootstrap: Offer every 500 ms until Register, then Prepare until Ready; 16 s limit each. */
    private void tick(Session s) {
        synchronized (lock) {
            if (closed || session != s || "streaming".equals(s.phase)) return;
            long now = System.nanoTime();
            if (now - s.deadlineNanos >= 0) {
                endSession("bootstrap timed out in phase " + s.phase, "failed", true);
            } else if ("prepare".equals(s.phase)) {
                send(controlSocket, prepare(s), s.bootstrapPeer);
            } else if (now - s.nextOfferNanos >= 0) {
                s.nextOfferNanos = now + OFFER_INTERVAL_NS;
                send(controlSocket, obj("version", 1, "type", "receiver-bootstrap-offer", "protocol", BOOTSTRAP_PROTOCOL,
                        "offerId", s.offerId, "serverInstanceId", serverInstanceId, "inputSessionId", s.inputSessionId,
                        "target", target(s.profile)), new InetSocketAddress(s.tv, settings.bootstrapPort));
                if ("accepted".equals(s.start.status)) {
                    log("offer " + s.offerId + " → " + s.tv.getHostAddress() + ":" + settings.bootstrapPort);
                    finish(s.start, "starting", "");
                }
            }
        }
    }

    private Map<String, Object> prepare(Session s) {
        return obj("version", 1, "type", "receiver-bootstrap-prepare", "requestId", s.tvRequestId,
                "protocol", BOOTSTRAP_PROTOCOL, "bootstrapId", s.bootstrapId, "serverInstanceId", serverInstanceId,
                "target", target(s.profile));
    }

    /** True if m has the exact keys and the live bootstrap's ids and target, and comes from the session's TV. */
    private boolean matchesBootstrap(Map<?, ?> m, Session s, Set<String> keys, SocketAddress source) {
        return ((InetSocketAddress) source).getAddress().equals(s.tv)
                && m.keySet().equals(keys)
                && BOOTSTRAP_PROTOCOL.equals(m.get("protocol"))
                && canonicalUuid(m.get("requestId"))
                && s.offerId.equals(m.get("offerId"))
                && serverInstanceId.equals(m.get("serverInstanceId"))
                && s.inputSessionId.equals(m.get("inputSessionId"))
                && target(s.profile).equals(m.get("target"));
    }

    private void onRegister(Map<?, ?> m, SocketAddress source) {
        Session s = session;
        if (s == null || "streaming".equals(s.phase) || !matchesBootstrap(m, s, REGISTER_KEYS, source)) return;
        String requestId = (String) m.get("requestId");
        if (!proofMatches(m.get("proof"), proof(s.key, "receiver-bootstrap-register", s.offerId, requestId, null,
                serverInstanceId, s.inputSessionId, s.profile))) {
            log("register with a bad proof ignored");
            return;
        }
        if ("offer".equals(s.phase)) {
            s.phase = "prepare";
            s.tvRequestId = requestId;
            s.bootstrapId = UUID.randomUUID().toString();
            s.bootstrapPeer = source;
            s.deadlineNanos = System.nanoTime() + BOOTSTRAP_TIMEOUT_NS;
            log("register verified; prepare " + s.bootstrapId + " → " + source);
        } else if (!requestId.equals(s.tvRequestId) || !source.equals(s.bootstrapPeer)) {
            return;
        }
        send(controlSocket, prepare(s), s.bootstrapPeer);
    }

    private void onReady(Map<?, ?> m, SocketAddress source) {
        Session s = session;
        if (s == null || s.bootstrapId == null || !source.equals(s.bootstrapPeer) || !matchesBootstrap(m, s, READY_KEYS, source)
                || !s.tvRequestId.equals(m.get("requestId")) || !s.bootstrapId.equals(m.get("bootstrapId"))) return;
        if (!proofMatches(m.get("proof"), proof(s.key, "receiver-bootstrap-ready", s.offerId, s.tvRequestId,
                s.bootstrapId, serverInstanceId, s.inputSessionId, s.profile))) {
            log("ready with a bad proof ignored");
            return;
        }
        // Accepted for the first Ready and again for every repeat.
        send(controlSocket, obj("version", 1, "type", "receiver-bootstrap-accepted", "requestId", s.tvRequestId,
                "protocol", BOOTSTRAP_PROTOCOL, "offerId", s.offerId, "bootstrapId", s.bootstrapId,
                "serverInstanceId", serverInstanceId, "inputSessionId", s.inputSessionId,
                "proof", proof(s.key, "receiver-bootstrap-accepted", s.offerId, s.tvRequestId, s.bootstrapId,
                        serverInstanceId, s.inputSessionId, s.profile),
                "target", target(s.profile)), source);
        if (!"streaming".equals(s.phase)) {
            s.phase = "streaming";
            s.ticker.cancel(false);
            String streamSessionId = UUID.randomUUID().toString();
            streamGeneration = 1;
            setStream("ready", streamSessionId, s.profile);
            log("ready verified; accepted sent; streaming " + s.profile);
            startVideo(s, streamSessionId, null);
            s.audio = new AudioSender(s.tv, random);
            setState(s.sender, "streaming");
            finish(s.start, "ready", "");
        }
    }

    /**
     * HMAC-SHA256 under the 32-byte token, base64url without padding, over the context line and
     * one "name:utf8ByteLength:value" line per field; a null bootstrapId is left out (Register).
     */
    static String proof(byte[] key, String type, String offerId, String requestId, String bootstrapId,
                        String instanceId, String inputSessionId, String profile) {
        Object[] row = PROFILES.get(profile);
        String[][] fields = {{"type", type}, {"offerId", offerId}, {"requestId", requestId},
                {"bootstrapId", bootstrapId}, {"serverInstanceId", instanceId}, {"inputSessionId", inputSessionId},
                {"profile", profile}, {"codec", (String) row[0]}, {"width", row[1].toString()},
                {"height", row[2].toString()}, {"fps", row[3].toString()}};
        return proof(key, "tvgame-receiver-bootstrap-proof/v1\n", fields);
    }

    /** HMAC-SHA256 of the context line and the fields' "name:utf8ByteLength:value" lines; null values are left out. */
    static String proof(byte[] key, String context, String[][] fields) {
        StringBuilder b = new StringBuilder(context);
        for (String[] f : fields) {
            if (f[1] == null) continue;
            b.append(f[0]).append(':').append(f[1].getBytes(StandardCharsets.UTF_8).length).append(':').append(f[1]).append('\n');
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(b.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean proofMatches(Object actual, String expected) {
        return actual instanceof String && MessageDigest.isEqual(
                ((String) actual).getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    // ---- §4 input auth ----

    /**
     * The bootstrap form (with offerId) gets the live Offer's inputSessionId and its 32-byte key K;
     * the plain form gets a fresh session and key, only for the TV that is streaming. The token is
     * base64url(K) without padding (43 ASCII bytes), RSA-OAEP-SHA-256 encrypted to the given key.
     */
    private Map<String, Object> inputAuth(Map<?, ?> m, InetAddress from) {
        Set<String> plain = Set.of("version", "type", "requestId", "algorithm", "publicKey");
        Set<String> bootstrap = Set.of("version", "type", "requestId", "algorithm", "publicKey",
                "protocol", "offerId", "serverInstanceId", "inputSessionId");
        Session s = session;
        PublicKey publicKey = null;
        String failure = null;
        String sessionId = null;
        byte[] key = null;
        if (!m.keySet().equals(plain) && !m.keySet().equals(bootstrap)) {
            failure = "malformed input-auth request";
        } else if (!"RSA-OAEP-256".equals(m.get("algorithm"))) {
            failure = "unsupported algorithm";
        } else if ((publicKey = rsaKey(m.get("publicKey"))) == null) {
            failure = "bad public key";
        } else if (m.keySet().equals(bootstrap)) {
            if (!BOOTSTRAP_PROTOCOL.equals(m.get("protocol")) || !serverInstanceId.equals(m.get("serverInstanceId"))) {
                failure = "foreign bootstrap";
            } else if (s == null || "streaming".equals(s.phase) || !s.tv.equals(from)
                    || !s.offerId.equals(m.get("offerId")) || !s.inputSessionId.equals(m.get("inputSessionId"))) {
                failure = "no live offer matches";
            } else {
                sessionId = s.inputSessionId;
                key = s.key;
            }
        } else if (s == null || !"streaming".equals(s.phase) || !s.tv.equals(from)) {
            failure = "no session with this TV";
        } else {
            sessionId = UUID.randomUUID().toString();
            key = new byte[32];
            random.nextBytes(key);
        }
        if (sessionId != null) inputSessions.put(sessionId, new InputSession(key));
        Map<String, Object> reply = obj("version", 1, "type", "input-auth-status", "requestId", m.get("requestId"));
        if (failure == null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                        MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                if (settings.wrongInputToken) {
                    key = new byte[32];
                    random.nextBytes(key);
                }
                byte[] token = Base64.getUrlEncoder().withoutPadding().encode(key);
                reply.putAll(obj("ok", true, "algorithm", "RSA-OAEP-256", "sessionId", sessionId,
                        "encryptedToken", Base64.getEncoder().encodeToString(cipher.doFinal(token)), "message", ""));
            } catch (Exception e) {
                failure = "encryption failed: " + e;
            }
        }
        if (failure != null) reply.putAll(obj("ok", false, "message", failure));
        log("input-auth " + (failure == null ? "ok, sessionId " + sessionId : "refused: " + failure));
        return reply;
    }

    private static PublicKey rsaKey(Object base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) base64)));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- §12 gamepad input state ----

    private static final List<String> INPUT_STATE_FIELDS = List.of("version", "type", "inputSessionId", "sequence",
            "buttons", "leftX", "leftY", "rightX", "rightY", "leftTrigger", "rightTrigger");
    private static final String[] PAD_BUTTONS = {"A", "B", "X", "Y", "L1", "R1", "L3", "R3", "START", "SELECT",
            "MODE", "UP", "DOWN", "LEFT", "RIGHT"};

    /** An input session the PC issued a key for: its key, the last sequence and pad state it took. */
    private static final class InputSession {
        final byte[] key;
        long sequence;
        String taken = "";

        InputSession(byte[] key) {
            this.key = key.clone();
        }
    }

    private final Map<String, InputSession> inputSessions = new LinkedHashMap<>();
    private Map<?, ?> lastInputState;

    /** The last input-state taken (proof and sequence checked), or null. */
    public Map<?, ?> lastInputState() {
        synchronized (lock) {
            return lastInputState;
        }
    }

    /** Takes an input-state signed with its session's key and above its last sequence; logs the pad when it changes. */
    private void onInputState(Map<?, ?> m) {
        InputSession in = inputSessions.get(m.get("inputSessionId"));
        if (in == null || m.size() != INPUT_STATE_FIELDS.size() + 1 || !(m.get("sequence") instanceof Long)
                || !(m.get("buttons") instanceof Long)) {
            log("input-state malformed or for an unknown input session dropped");
            return;
        }
        String[][] fields = new String[INPUT_STATE_FIELDS.size()][];
        for (int i = 0; i < fields.length; i++) {
            Object value = m.get(INPUT_STATE_FIELDS.get(i));
            // Numbers spelt as the TV's JSON text spells them: integers plain, others as Java's shortest decimal.
            fields[i] = new String[] {INPUT_STATE_FIELDS.get(i), value instanceof Number || value instanceof String ? value.toString() : ""};
        }
        if (!proofMatches(m.get("proof"), proof(in.key, "tvgame-input-state/v1\n", fields))) {
            log("input-state with a bad proof dropped");
            return;
        }
        long sequence = (Long) m.get("sequence");
        if (sequence <= in.sequence) {
            log("input-state " + sequence + " not above " + in.sequence + " dropped");
            return;
        }
        in.sequence = sequence;
        lastInputState = m;
        StringBuilder buttons = new StringBuilder();
        for (int bit = 0; bit < PAD_BUTTONS.length; bit++) {
            if (((Long) m.get("buttons") & 1L << bit) != 0) buttons.append(' ').append(PAD_BUTTONS[bit]);
        }
        String taken = "buttons" + (buttons.length() == 0 ? " none" : buttons) + ", LT " + m.get("leftTrigger")
                + ", RT " + m.get("rightTrigger");
        if (!taken.equals(in.taken)) log("input-state " + sequence + " taken: " + taken);
        in.taken = taken;
    }

    // ---- §5 quality and §7 latency ----

    /** A quality-status carrying the current stream. A quality-set without receiver prepare is refused. */
    private Map<String, Object> qualityStatus(Map<?, ?> m, boolean query) {
        boolean ok = query && m.size() == 3;
        return qualityStatus(m.get("requestId"), ok, ok ? "" : query ? "malformed quality-query"
                : "the stand-in switches only with receiver prepare (tvgame-receiver-prepare/v1)");
    }

    private Map<String, Object> qualityStatus(Object requestId, boolean ok, String message) {
        return obj("version", 1, "type", "quality-status", "requestId", requestId, "ok", ok,
                "message", message, "serverInstanceId", serverInstanceId, "stream", stream);
    }

    /**
     * One quality-set with receiver prepare (§5): the PC prepares the TV for the target stream
     * every 250 ms until its ACK (5 s at most), then switches and replies once to the set's source.
     */
    private final class QualitySet {
        final String requestId;
        final String profile;
        final Session session;
        final Map<String, Object> prepare;
        SocketAddress tv;
        long deadlineNanos = System.nanoTime() + 5_000_000_000L;
        ScheduledFuture<?> resend;
        boolean acked;
        byte[] reply;

        QualitySet(String requestId, String profile, Session session, SocketAddress tv) {
            this.requestId = requestId;
            this.profile = profile;
            this.session = session;
            this.tv = tv;
            prepare = obj("version", 1, "type", "quality-receiver-prepare", "requestId", requestId,
                    "transitionId", UUID.randomUUID().toString(), "serverInstanceId", serverInstanceId,
                    "from", obj("sessionId", stream.get("sessionId"), "generation", stream.get("generation")),
                    "target", target(profile));
        }
    }

    private static final Set<String> QUALITY_SET_KEYS = Set.of("version", "type", "requestId", "profile",
            "bitrateKbps", "receiverPrepareProtocol");

    /** A repeat gets the prepare again, or the final reply once there is one; a new set starts a prepare. */
    private void onQualitySet(Map<?, ?> m, InetAddress from, SocketAddress source) {
        String requestId = (String) m.get("requestId");
        QualitySet known = qualitySets.get(requestId);
        if (known != null) {
            known.tv = source;
            if (known.reply != null) {
                sendBytes(controlSocket, known.reply, source);
            } else if (!known.acked) {
                send(controlSocket, known.prepare, source);
            }
            return;
        }
        Session s = session;
        Object profile = m.get("profile");
        Object kbps = m.get("bitrateKbps");
        String failure = null;
        if (!QUALITY_SET_KEYS.containsAll(m.keySet())
                || !"tvgame-receiver-prepare/v1".equals(m.get("receiverPrepareProtocol"))
                || !canonicalUuid(requestId) || !PROFILES.containsKey(profile)) {
            failure = "malformed quality-set";
        } else if (kbps != null && !validKbps(kbps)) {
            failure = "unsupported bitrate";
        } else if (s == null || s.video == null || !s.tv.equals(from) || !"ready".equals(stream.get("phase"))) {
            failure = "no ready stream for this TV";
        }
        QualitySet q = new QualitySet(requestId, (String) profile, s, source);
        qualitySets.put(requestId, q);
        if (failure != null) {
            log("quality-set " + profile + " refused: " + failure);
            finishQualitySet(q, false, failure);
            return;
        }
        log("quality-set " + profile + ": preparing the TV, transition " + q.prepare.get("transitionId"));
        q.resend = timer.scheduleAtFixedRate(() -> {
            synchronized (lock) {
                if (closed || q.acked || q.reply != null) return;
                if (System.nanoTime() - q.deadlineNanos >= 0) {
                    log("quality-set " + q.profile + ": the TV never acknowledged the prepare; the stream stays");
                    finishQualitySet(q, false, "the TV did not prepare for the new stream");
                } else {
                    send(controlSocket, q.prepare, q.tv);
                }
            }
        }, 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** The TV's ACK echoes the prepare's seven keys; the first one starts the switch. */
    private void onQualityReceiverReady(Map<?, ?> m, SocketAddress source) {
        QualitySet q = qualitySets.get(m.get("requestId"));
        Map<String, Object> expected = q == null ? null : new LinkedHashMap<>(q.prepare);
        if (expected != null) expected.put("type", "quality-receiver-ready");
        // Compared as parsed JSON, where every integer is a Long.
        if (q == null || q.acked || q.reply != null || !Json.parse(Json.write(expected)).equals(m)) return;
        q.acked = true;
        q.resend.cancel(false);
        Session s = q.session;
        if (session != s || s.video == null) {
            finishQualitySet(q, false, "the session ended");
            return;
        }
        // Switching: the old stream ends now, the new one starts once the encoder has restarted.
        Video old = s.video;
        old.ticker.cancel(false);
        s.video = null;
        setStream("switching", null, null);
        String profile = settings.switchTo != null ? settings.switchTo : q.profile;
        log("TV prepared for " + q.profile + "; switching to " + profile);
        timer.schedule(() -> {
            synchronized (lock) {
                if (closed || session != s) return;
                s.profile = profile;
                String streamSessionId = UUID.randomUUID().toString();
                streamGeneration++;
                setStream("ready", streamSessionId, profile);
                startVideo(s, streamSessionId, old);
                finishQualitySet(q, true, "");
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /** Replies to the set (and to every later repeat) with the current stream. */
    private void finishQualitySet(QualitySet q, boolean ok, String message) {
        if (q.resend != null) q.resend.cancel(false);
        q.reply = Json.write(qualityStatus(q.requestId, ok, message)).getBytes(StandardCharsets.UTF_8);
        sendBytes(controlSocket, q.reply, q.tv);
        log("quality-status " + (ok ? "ok, streaming " + stream.get("profile") + " generation " + streamGeneration
                : "refused: " + message));
    }

    /**
     * §6: "failed" for a malformed query, "denied" when started with --deny-4k, otherwise "allowed"
     * (the stand-in has no encoder limit to weigh the TV's evidence against).
     */
    private Map<String, Object> capabilityStatus(Map<?, ?> m) {
        Object profile = m.get("requestedProfile");
        String status;
        String reason;
        if (!m.keySet().equals(CAPABILITY_KEYS) || !List.of("hevc2160p30", "hevc2160p60").contains(profile)
                || !(m.get("tvEligible") instanceof Boolean) || !(m.get("hevc2160p60") instanceof Boolean)) {
            status = "failed";
            reason = "malformed quality-capability-query";
        } else if (settings.deny4k) {
            status = "denied";
            reason = "4K is turned off on this PC (--deny-4k)";
        } else {
            status = "allowed";
            reason = "";
        }
        log("4K capability " + profile + ": " + status + (reason.isEmpty() ? "" : " (" + reason + ")"));
        return obj("version", 1, "type", "quality-capability-status", "requestId", m.get("requestId"),
                "requestedProfile", profile instanceof String ? profile : "", "ok", !"failed".equals(status),
                "profiles", "allowed".equals(status) ? List.of(profile) : List.of(), "reason", reason,
                "status", status);
    }

    /** A pong; the clock triple (monotonic ns since class load) only when the ping carries a valid t0Ns. */
    private Map<String, Object> pong(Map<?, ?> m, long receivedNs) {
        Map<String, Object> reply = obj("version", 1, "type", "latency-pong", "requestId", m.get("requestId"));
        Object t0 = m.get("t0Ns");
        if (t0 instanceof String && ((String) t0).matches("0|[1-9][0-9]{0,18}")) {
            reply.putAll(obj("t0Ns", t0, "t1Ns", Long.toString(receivedNs), "t2Ns", Long.toString(System.nanoTime() - CLOCK_BASE)));
        }
        reply.putAll(obj("serverInstanceId", serverInstanceId, "stream", stream));
        Video v = session == null ? null : session.video;
        if (v != null && "ready".equals(stream.get("phase"))) {
            Map<String, Object> telemetry = senderTelemetry(v);
            if (telemetry != null) reply.put("senderTelemetry", telemetry);
        }
        return reply;
    }

    /** Logs one video datagram the socket sent: kind 0 media RTP, 1 a resend, 2 FEC parity. */
    private static void sent(Video v, int kind, byte[] datagram, boolean marker) {
        long now = System.nanoTime();
        v.sentLog.addLast(new long[] {now, kind, datagram.length, marker ? 1 : 0});
        while (now - v.sentLog.peekFirst()[0] > 1_000_000_000L) v.sentLog.removeFirst();
    }

    /**
     * §7 v1 telemetry over the last second of the stream (its window is shorter while the stream is
     * younger, and none is given under 500 ms): the datagrams logged by sent().
     */
    private Map<String, Object> senderTelemetry(Video v) {
        long now = System.nanoTime();
        long windowMs = Math.min(1000L, (now - v.startedNanos) / 1_000_000L);
        if (windowMs < 500L) return null;
        long[] counts = new long[7]; // media packets, bytes, markers; resent packets, bytes; FEC packets, bytes
        for (long[] d : v.sentLog) {
            if (now - d[0] > windowMs * 1_000_000L) continue;
            int at = d[1] == 0 ? 0 : d[1] == 1 ? 3 : 5;
            counts[at]++;
            counts[at + 1] += d[2];
            if (d[1] == 0) counts[2] += d[3];
        }
        return obj("protocol", "tvgame-sender-rtp-telemetry/v1", "sessionId", v.streamSessionId,
                "generation", v.generation, "sampleSequence", ++v.telemetrySequence, "windowMs", windowMs,
                "mediaRtpPackets", counts[0], "mediaRtpBytes", counts[1], "markerAccessUnits", counts[2],
                "retransmitPackets", counts[3], "retransmitBytes", counts[4], "fecPackets", counts[5],
                "fecBytes", counts[6]);
    }

    /** Replaces the stream object, revision +1; a ready one carries the stream's generation. */
    private void setStream(String phase, String sessionId, String profile) {
        streamRevision++;
        stream = streamStatus(phase, sessionId, profile);
    }

    /** A ready stream names its codec's encoder. */
    private Map<String, Object> streamStatus(String phase, String sessionId, String profile) {
        Object[] row = profile == null ? new Object[4] : PROFILES.get(profile);
        return obj("schema", "tvgame-stream-status/v1", "revision", streamRevision, "phase", phase,
                "sessionId", sessionId, "generation", sessionId == null ? null : streamGeneration, "profile", profile,
                "codec", row[0], "width", row[1], "height", row[2], "fps", row[3],
                "encoder", profile == null ? null : "hevc".equals(row[0]) ? "nvh265enc" : "nvh264enc");
    }

    // ---- §8, §9, §11 video ----

    /** The streaming session's video: one SSRC, a random first sequence and timestamp. */
    private final class Video {
        final Session session;
        /** Where its datagrams go: the session's TV on the video port. */
        final InetSocketAddress tv;
        final String streamSessionId;
        final long generation = streamGeneration;
        /**
         * The stream this one replaced by a prepared switch, or null. A receiver prepared for the
         * switch knows only that stream until it sees the new one ready, so its feedback names it.
         */
        final Video replaced;
        final boolean hevc;
        final int width;
        final int height;
        final int fps;
        final int payloadType;
        final long ssrc = random.nextInt() & 0xFFFFFFFFL;
        final long firstTimestamp = random.nextInt() & 0xFFFFFFFFL;
        /** Sent datagrams by sequence & 1023, kept for NACKs. */
        final byte[][] sent = new byte[1024][];
        int sequence = random.nextInt(65536);
        long frame;
        boolean idrPending = true;
        /** Granted by the TV's source commit; the parity then carries its generation and tag. */
        boolean fec;
        /** The feedback tag of the TV receiver's latest source commit, and whether it revoked it. */
        String tag;
        boolean revoked;
        long feedbackTag;
        /** The generation that commit named, which the TV binds its parity to (§9). */
        long fecGeneration;
        ScheduledFuture<?> ticker;
        /** The last second's sent video datagrams, for the pong's telemetry: {nanos, kind, bytes, marker}. */
        final ArrayDeque<long[]> sentLog = new ArrayDeque<>();
        final long startedNanos = System.nanoTime();
        long telemetrySequence;

        Video(Session session, String streamSessionId, Video replaced) {
            this.session = session;
            this.tv = new InetSocketAddress(session.tv, settings.videoPort);
            this.streamSessionId = streamSessionId;
            this.replaced = replaced;
            Object[] row = PROFILES.get(session.profile);
            hevc = "hevc".equals(row[0]);
            width = ((Long) row[1]).intValue();
            height = ((Long) row[2]).intValue();
            fps = ((Long) row[3]).intValue();
            payloadType = hevc ? 98 : 96;
        }
    }

    private long firstVideoNanos;

    private void startVideo(Session s, String streamSessionId, Video replaced) {
        Video v = new Video(s, streamSessionId, replaced);
        if (firstVideoNanos == 0) firstVideoNanos = System.nanoTime();
        s.video = v;
        v.ticker = timer.scheduleAtFixedRate(() -> sendFrame(v), 0, 1_000_000L / v.fps, TimeUnit.MICROSECONDS);
        log("video → " + s.tv.getHostAddress() + ":" + settings.videoPort + " PT " + v.payloadType + " " + v.fps
                + " fps, ssrc " + v.ssrc + (settings.dropEvery > 0 ? ", dropping 1 original datagram in " + settings.dropEvery : "")
                + (slow(v) ? ", sending 1 frame in 3 (--slow-4k)" : ""));
    }

    /** Builds frame v.frame from the counter and sends its packets, then its parity. */
    private void sendFrame(Video v) {
        synchronized (lock) {
            if (closed || session != v.session || v.session.video != v) return;
            stallIfDue(v);
            // A stalled stream sends no keyframe, so the TV cannot recover by itself.
            boolean idr = v.idrPending && !stalling();
            // A slow 4K encoder: two frames in three are never sent (no sequence number is used).
            if (slow(v) && !idr && v.frame % 3 != 0) {
                v.frame++;
                return;
            }
            if (idr) v.idrPending = false;
            long timestamp = frameTimestamp(v);
            List<byte[]> payloads = new ArrayList<>();
            if (idr || v.frame % v.fps == 0) payloads.add(parameterSets(v));
            // 1 to 4 packets a frame, so some access units are large enough for parity.
            int size = idr ? 6000 : 700 + (int) (v.frame % 6) * 900;
            byte[] slice = v.hevc ? nal(v.frame, size, idr ? 0x26 : 0x02, 0x01) : nal(v.frame, size, idr ? 0x65 : 0x41);
            packetize(v, slice, payloads);
            List<byte[]> datagrams = new ArrayList<>();
            for (int i = 0; i < payloads.size(); i++) {
                byte[] d = rtp(v, payloads.get(i), timestamp, i == payloads.size() - 1);
                datagrams.add(d);
                v.sent[(v.sequence - 1) & 1023] = d;
                if (settings.dropEvery > 0 && ++originalDatagrams % settings.dropEvery == 0) continue;
                sendBytes(videoSocket, d, v.tv);
                sent(v, 0, d, i == payloads.size() - 1);
            }
            if (v.fec && !v.revoked) sendParity(v, datagrams, timestamp);
            v.frame++;
        }
    }

    /** --slow-4k applies to this stream. */
    private boolean slow(Video v) {
        return settings.slow4k && v.height == 2160;
    }

    /** Starts the run's one stall when it is due, and ends it after --stall-for. */
    private void stallIfDue(Video v) {
        long now = System.nanoTime();
        if (settings.stallAfterSeconds > 0 && stallStartedNanos == 0
                && now - firstVideoNanos >= (long) (settings.stallAfterSeconds * 1e9)) {
            stallStartedNanos = now;
            v.sequence = (v.sequence + 1) & 0xFFFF;
            log("video stalls: sequence " + ((v.sequence - 1) & 0xFFFF) + " is never sent and PLIs go unanswered");
        } else if (stallStartedNanos != 0 && !stallOver && settings.stallForSeconds > 0
                && now - stallStartedNanos >= (long) (settings.stallForSeconds * 1e9)) {
            endStall(v, "after --stall-for");
        }
    }

    private void endStall(Video v, String why) {
        stallOver = true;
        v.idrPending = true;
        log("video stall ends " + why + ": IDR next");
    }

    private boolean stalling() {
        return stallStartedNanos != 0 && !stallOver;
    }

    private static long frameTimestamp(Video v) {
        return (v.firstTimestamp + v.frame * 90_000L / v.fps) & 0xFFFFFFFFL;
    }

    /** One NAL unit: the header bytes, then non-zero bytes from the counter (no start code inside). */
    private static byte[] nal(long frame, int length, int... header) {
        byte[] unit = new byte[length];
        for (int i = 0; i < length; i++) {
            unit[i] = i < header.length ? (byte) header[i] : (byte) (1 + (frame * 31 + i) % 255);
        }
        return unit;
    }

    /** A STAP-A (SPS, PPS) or an AP (VPS, SPS, PPS). */
    private static byte[] parameterSets(Video v) {
        byte[][] units = v.hevc
                ? new byte[][] {nal(0, 16, 0x40, 0x01), hevcSps(v.width, v.height), nal(0, 6, 0x44, 0x01)}
                : new byte[][] {nal(0, 12, 0x67), nal(0, 6, 0x68)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (v.hevc) {
            out.write(48 << 1);
            out.write(0x01);
        } else {
            out.write(0x60 | 24);
        }
        for (byte[] unit : units) {
            out.write(unit.length >> 8);
            out.write(unit.length);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    /**
     * An HEVC SPS (H.265 §7.3.2.2) with real fields as far as the picture size: VPS 0, one
     * sub-layer, Main profile, progressive frames, level 5.1, SPS 0, 4:2:0, width and height, no
     * conformance window; padded to a byte, then counter bytes. Emulation prevention keeps 00 00 0x
     * out of it.
     */
    private static byte[] hevcSps(int width, int height) {
        String bits = "0000" + "000" + "1" + "00" + "0" + "00001" + "01100000000000000000000000000000"
                + "1001" + "0".repeat(44) + "10011001" + ue(0) + ue(1) + ue(width) + ue(height) + "0";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x42);
        out.write(0x01);
        int zeros = 0;
        for (int at = 0; at < bits.length(); at += 8) {
            int b = Integer.parseInt((bits + "1000000").substring(at, at + 8), 2);
            if (zeros == 2 && b <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        byte[] rest = nal(0, 8);
        out.write(rest, 0, rest.length);
        return out.toByteArray();
    }

    /** Exp-Golomb ue(v) as bits. */
    private static String ue(int value) {
        String code = Integer.toBinaryString(value + 1);
        return "0".repeat(code.length() - 1) + code;
    }

    /** A single NAL unit packet when it fits in 1388 payload bytes, else FU-A (H.264) or FU (HEVC). */
    private static void packetize(Video v, byte[] unit, List<byte[]> payloads) {
        if (unit.length <= 1388) {
            payloads.add(unit);
            return;
        }
        int header = v.hevc ? 2 : 1;
        int chunk = 1388 - header - 1;
        for (int at = header; at < unit.length; at += chunk) {
            int n = Math.min(chunk, unit.length - at);
            byte[] p = new byte[header + 1 + n];
            if (v.hevc) {
                p[0] = (byte) ((unit[0] & 0x81) | (49 << 1));
                p[1] = unit[1];
                p[2] = (byte) ((unit[0] >> 1) & 0x3F);
            } else {
                p[0] = (byte) ((unit[0] & 0xE0) | 28);
                p[1] = (byte) (unit[0] & 0x1F);
            }
            if (at == header) p[header] |= (byte) 0x80;
            if (at + n == unit.length) p[header] |= 0x40;
            System.arraycopy(unit, at, p, header + 1, n);
            payloads.add(p);
        }
    }

    private static byte[] rtp(Video v, byte[] payload, long timestamp, boolean marker) {
        byte[] d = new byte[12 + payload.length];
        ByteBuffer b = ByteBuffer.wrap(d);
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | v.payloadType)).putShort((short) v.sequence)
                .putInt((int) timestamp).putInt((int) v.ssrc).put(payload);
        v.sequence = (v.sequence + 1) & 0xFFFF;
        return d;
    }

    /** protocols.md §9: parity over groups of 4-16 packets of one access unit. */
    private void sendParity(Video v, List<byte[]> datagrams, long timestamp) {
        int n = datagrams.size();
        if (n < 4) return;
        int groups = (n + 15) / 16;
        for (int g = 0, first = 0; g < groups; g++) {
            int count = n / groups + (g < n % groups ? 1 : 0);
            List<byte[]> group = datagrams.subList(first, first + count);
            first += count;
            int max = 0;
            for (byte[] d : group) max = Math.max(max, d.length);
            byte[] p = new byte[64 + max + 4];
            ByteBuffer b = ByteBuffer.wrap(p);
            b.put("TVGFEC01".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).putShort((short) 64)
                    .putLong(v.fecGeneration).putLong(v.feedbackTag).putInt((int) v.ssrc).putInt((int) timestamp)
                    .put(group.get(0), 2, 2).put((byte) count).put((byte) v.payloadType);
            for (int i = 0; i < count; i++) {
                int length = group.get(i).length;
                for (int bit = 0; bit < 11; bit++) {
                    if ((length >> (10 - bit) & 1) != 0) {
                        int at = 11 * i + bit;
                        p[40 + at / 8] |= (byte) (0x80 >> (at % 8));
                    }
                }
            }
            for (byte[] d : group) {
                for (int i = 0; i < d.length; i++) p[64 + i] ^= d[i];
            }
            CRC32 crc = new CRC32();
            crc.update(p, 0, p.length - 4);
            b.putInt(p.length - 4, (int) crc.getValue());
            sendBytes(videoSocket, p, v.tv);
            sent(v, 2, p, false);
        }
    }

    /** §11 feedback from the streaming TV: source commit, NACK, PLI, recovery point, revoke. */
    private void onMediaFeedback(Map<?, ?> m, SocketAddress source) {
        Session s = session;
        Video v = s == null ? null : s.video;
        Object kind = m.get("kind");
        boolean valid = v != null && ((InetSocketAddress) source).getAddress().equals(s.tv)
                && serverInstanceId.equals(m.get("serverInstanceId"))
                && (names(m, v) || (v.replaced != null && names(m, v.replaced)));
        // Everything but a source commit must carry the tag of the latest one, not revoked since:
        // a restarted TV receiver commits again under a new tag.
        if (!"source".equals(kind)) {
            valid = valid && !v.revoked && m.get("feedbackTag") != null && m.get("feedbackTag").equals(v.tag);
        }
        if ("nack".equals(kind) || "recovery-point".equals(kind) || "revoke".equals(kind)) {
            if (!valid) return;
            if ("nack".equals(kind)) {
                resend(v, m);
            } else if ("recovery-point".equals(kind)) {
                v.idrPending = false;
            } else {
                v.revoked = true;
                v.fec = false;
                log("feedback revoked: no more FEC or resends under tag " + v.tag);
            }
            return;
        }
        if (!"source".equals(kind) && !"pli".equals(kind)) return;
        if (valid && stalling()) {
            if ("source".equals(kind) && !cachedReplies.containsKey("media-feedback:" + m.get("requestId"))) {
                stallRestarted = true;
            } else if ("pli".equals(kind) && stallRestarted) {
                endStall(v, "on the restarted receiver's PLI");
            } else if ("pli".equals(kind)) {
                log("PLI " + m.get("requestId") + " attempt " + m.get("attempt")
                        + " left unanswered: the video stalls");
                return;
            }
        }
        String cacheKey = "media-feedback:" + m.get("requestId");
        byte[] reply = cachedReplies.get(cacheKey);
        if (reply == null) {
            Map<String, Object> status = obj("version", 1, "type", "media-feedback-status", "requestId",
                    m.get("requestId"), "kind", kind, "ok", valid, "generation", v == null ? 0L : v.generation);
            if (valid && "source".equals(kind)) {
                Object max = m.get("maxSequences");
                long granted = max instanceof Long && (Long) max >= 1 && (Long) max <= 16 ? (Long) max : 16;
                v.fec = Boolean.TRUE.equals(m.get("fec")) && Long.valueOf(v.ssrc).equals(m.get("ssrc"))
                        && m.get("feedbackTag") instanceof String && ((String) m.get("feedbackTag")).matches("[1-9][0-9]{0,18}");
                if (v.fec) v.feedbackTag = Long.parseLong((String) m.get("feedbackTag"));
                v.fecGeneration = (Long) m.get("generation");
                v.tag = String.valueOf(m.get("feedbackTag"));
                v.revoked = false;
                status.putAll(obj("fec", v.fec, "maxSequences", granted, "reliableKeyframe",
                        Boolean.TRUE.equals(m.get("reliableKeyframe"))));
                log("source commit for ssrc " + m.get("ssrc") + ": " + (v.fec ? "FEC on, tag " + v.feedbackTag : "no FEC"));
            } else if (valid) {
                v.idrPending = true;
                status.putAll(obj("rtpTimestamp", frameTimestamp(v), "firstSequence", (long) v.sequence));
                log("PLI " + m.get("requestId") + " attempt " + m.get("attempt") + " answered: IDR at rtp "
                        + frameTimestamp(v) + ", sequence " + v.sequence);
            }
            reply = Json.write(status).getBytes(StandardCharsets.UTF_8);
            cachedReplies.put(cacheKey, reply);
        } else if ("pli".equals(kind)) {
            log("PLI " + m.get("requestId") + " attempt " + m.get("attempt") + " answered again (one IDR per request)");
        }
        sendBytes(controlSocket, reply, source);
    }

    /** The feedback names this stream's session and generation. */
    private static boolean names(Map<?, ?> m, Video v) {
        return v.streamSessionId.equals(m.get("sessionId")) && Long.valueOf(v.generation).equals(m.get("generation"));
    }

    /** Resends the stored datagrams a NACK names, unless its deadline has passed. */
    private void resend(Video v, Map<?, ?> m) {
        Object deadline = m.get("deadlineMs");
        if (!(m.get("sequences") instanceof List) || (deadline instanceof Long && (Long) deadline <= 0)) return;
        List<Object> resent = new ArrayList<>();
        for (Object seq : (List<?>) m.get("sequences")) {
            if (!(seq instanceof Long)) continue;
            byte[] d = v.sent[(int) ((Long) seq & 1023)];
            if (d == null || ((d[2] & 0xFF) << 8 | (d[3] & 0xFF)) != (Long) seq) continue;
            sendBytes(videoSocket, d, v.tv);
            sent(v, 1, d, false);
            resent.add(seq);
        }
        log("NACK " + m.get("sequences") + " answered: resent " + resent);
    }

    // ---- §10 audio ----

    /**
     * One streaming session's audio to the TV's port 5006: RTP version 2, PT 97, M=0, one random
     * SSRC, then 240 frames (5 ms) of 48 kHz stereo signed 16-bit big-endian PCM every 5 ms, with
     * the timestamp advancing by 240 and the sequence number by 1. The samples are a 440 Hz tone
     * computed for each packet's frames. It paces itself on its own thread, never under the lock.
     */
    static final class AudioSender implements AutoCloseable {
        private static final int PORT = 5006;
        private static final int FRAMES_PER_PACKET = 240;
        private static final int SAMPLE_RATE = 48_000;
        private final InetSocketAddress to;
        private final ScheduledExecutorService pace = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-audio");
            t.setDaemon(true);
            return t;
        });
        private final int ssrc;
        private final int firstSequence;
        private final int firstTimestamp;
        private DatagramSocket socket;
        private volatile long packets;

        AudioSender(InetAddress tv, SecureRandom random) {
            to = new InetSocketAddress(tv, PORT);
            ssrc = random.nextInt();
            firstSequence = random.nextInt();
            firstTimestamp = random.nextInt();
            try {
                socket = new DatagramSocket();
            } catch (IOException e) {
                log("audio socket failed: " + e.getMessage());
                return;
            }
            log("audio → " + to + " ssrc " + Integer.toUnsignedString(ssrc));
            pace.scheduleAtFixedRate(this::sendPacket, 0, 5, TimeUnit.MILLISECONDS);
        }

        private void sendPacket() {
            long n = packets;
            long firstFrame = n * FRAMES_PER_PACKET;
            ByteBuffer packet = ByteBuffer.allocate(12 + FRAMES_PER_PACKET * 4)
                    .put((byte) 0x80).put((byte) 97).putShort((short) (firstSequence + n))
                    .putInt((int) (firstTimestamp + firstFrame)).putInt(ssrc);
            for (long frame = firstFrame; frame < firstFrame + FRAMES_PER_PACKET; frame++) {
                short sample = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * frame / SAMPLE_RATE));
                packet.putShort(sample).putShort(sample);
            }
            packets = n + 1;
            try {
                socket.send(new DatagramPacket(packet.array(), packet.capacity(), to));
            } catch (IOException e) {
                if (!pace.isShutdown()) log("audio send failed: " + e.getMessage());
            }
        }

        @Override
        public void close() {
            pace.shutdownNow();
            if (socket != null) socket.close();
            log("audio stopped after " + packets + " packets");
        }
    }

    // ---- helpers ----

    private static Map<String, Object> target(String profile) {
        Object[] row = PROFILES.get(profile);
        return obj("profile", profile, "codec", row[0], "width", row[1], "height", row[2], "fps", row[3]);
    }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static boolean canonicalUuid(Object v) {
        try {
            return v instanceof String && UUID.fromString((String) v).toString().equals(v);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static <K, V> Map<K, V> lru(int max) {
        return new LinkedHashMap<K, V>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    private void send(DatagramSocket socket, Map<String, Object> message, SocketAddress to) {
        sendBytes(socket, Json.write(message).getBytes(StandardCharsets.UTF_8), to);
    }

    private void sendBytes(DatagramSocket socket, byte[] bytes, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            if (!closed) log("send to " + to + " failed: " + e.getMessage());
        }
    }

    private static void log(String message) {
        System.out.println("[standin] " + message);
    }

    /** Tiny JSON: objects (LinkedHashMap), arrays (List), strings, integers (Long), other numbers (Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing data");
            return v;
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private char next() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i++);
        }

        private boolean skip(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        private Object literal(String word, Object value) {
            if (!s.startsWith(word, i)) throw new IllegalArgumentException("bad literal at " + i);
            i += word.length();
            return value;
        }

        private Object value() {
            space();
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (skip('}')) return m;
                do {
                    expect('"');
                    String key = string();
                    expect(':');
                    if (m.containsKey(key)) throw new IllegalArgumentException("duplicate key " + key);
                    m.put(key, value());
                } while (skip(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (skip(']')) return l;
                do {
                    l.add(value());
                } while (skip(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            i--;
            if (c == 't') return literal("true", Boolean.TRUE);
            if (c == 'f') return literal("false", Boolean.FALSE);
            if (c == 'n') return literal("null", null);
            return number();
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c == '\\') {
                    c = next();
                    int at = "bfnrt\"\\/u".indexOf(c);
                    if (at < 0) throw new IllegalArgumentException("bad escape");
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = "\b\f\n\r\t\"\\/".charAt(at);
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        /** Integers become Long; anything with a fraction or exponent (or too big) becomes Double. */
        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (!t.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw new IllegalArgumentException("bad number");
            if (t.matches("-?[0-9]+") && t.length() <= 18) return Long.parseLong(t);
            return Double.parseDouble(t);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Long || v instanceof Integer || v instanceof Boolean) {
                b.append(v);
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map || v instanceof List) {
                boolean map = v instanceof Map;
                b.append(map ? '{' : '[');
                String sep = "";
                for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                    b.append(sep);
                    sep = ",";
                    if (map) {
                        write(b, ((Map.Entry<?, ?>) o).getKey());
                        b.append(':');
                        o = ((Map.Entry<?, ?>) o).getValue();
                    }
                    write(b, o);
                }
                b.append(map ? '}' : ']');
            } else {
                throw new IllegalArgumentException("unsupported JSON value: " + v.getClass());
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) {
        Settings s = new Settings();
        List<String> names = new ArrayList<>();
        String pairing = null;
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--help") || args[i].equals("-h")) {
                    usage();
                    return;
                }
                if (args[i].equals("--deny-4k") || args[i].equals("--slow-4k")) {
                    if (args[i].equals("--deny-4k")) s.deny4k = true; else s.slow4k = true;
                    continue;
                }
                if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
                String option = args[i];
                String v = args[++i];
                switch (option) {
                    case "--tv": s.tvHost = v; break;
                    case "--discovery-port": s.discoveryPort = port(v); break;
                    case "--control-port": s.controlPort = port(v); break;
                    case "--bootstrap-port": s.bootstrapPort = port(v); break;
                    case "--video-port": s.videoPort = port(v); break;
                    case "--drop-every": s.dropEvery = Integer.parseInt(v); break;
                    case "--name": names.add(v); break;
                    case "--interval-ms": s.announceIntervalMs = Long.parseLong(v); break;
                    case "--bootstrap": pairing = v; break;
                    case "--stall-after": s.stallAfterSeconds = Double.parseDouble(v); break;
                    case "--stall-for": s.stallForSeconds = Double.parseDouble(v); break;
                    default: throw new IllegalArgumentException("unknown option " + option);
                }
            }
            if (!names.isEmpty()) s.senderNames = List.copyOf(names);
            if (s.announceIntervalMs <= 0) throw new IllegalArgumentException("--interval-ms must be > 0");
            if (s.dropEvery < 0) throw new IllegalArgumentException("--drop-every must be >= 0");
            if (s.stallAfterSeconds < 0 || s.stallForSeconds < 0) {
                throw new IllegalArgumentException("--stall-after and --stall-for must be >= 0");
            }
            StandInPc pc = new StandInPc(s);
            pc.start();
            if (pairing != null) pc.offerBootstrap(s.senderNames.get(0), pairing);
            Runtime.getRuntime().addShutdownHook(new Thread(pc::close));
            Thread.sleep(Long.MAX_VALUE);
        } catch (IllegalArgumentException e) {
            System.err.println("error: " + e.getMessage());
            usage();
            System.exit(2);
        } catch (IOException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int port(String v) {
        int p = Integer.parseInt(v);
        if (p < 1 || p > 65535) throw new IllegalArgumentException("port out of range: " + v);
        return p;
    }

    private static void usage() {
        System.err.println("usage: java stubs/standin/StandInPc.java [--tv HOST] [--discovery-port N] [--control-port N]"
                + " [--bootstrap-port N] [--video-port N] [--name NAME]... [--interval-ms N] [--bootstrap PROFILE]"
                + " [--drop-every N] [--stall-after S [--stall-for S2]] [--deny-4k] [--slow-4k]");
    }
}
