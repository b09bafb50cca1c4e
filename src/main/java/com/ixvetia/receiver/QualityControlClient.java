/*
 * Exchanges JSON datagrams over UDP with a quality-control server to query or set the stream
 * quality profile and to pair input sessions, whose token comes back RSA-encrypted to a key pair
 * made per client. Each request gets a random UUID id and runs on a single daemon worker with a
 * four-slot queue. It opens its own socket and keeps only replies whose source, version, type and
 * id match. During a set, prepare datagrams can go to a caller handler, and once it reports ready
 * a second thread sends a ready ACK. Sends and callbacks run under one lock and only while the
 * generation captured at submission is current, so close() or cancellation stops both.
 */
package com.ixvetia.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

/**
 * All mutable client state (active socket, closed flag, generation, pending input requests and
 * their sockets) is changed under lifecycleLock, while the receive loops run without it, so
 * close() can take the lock and close a socket to unblock a receive in progress.
 */
public final class QualityControlClient {
    /**
     * Written into every request and ACK; a response is accepted only when its integral version
     * field equals this value.
     */
    private static final int VERSION = 1;
    /**
     * The worker runs one task at a time and holds at most four more; the next submission is
     * refused and answered on the caller's thread with a busy failure.
     */
    private static final int REQUEST_QUEUE_CAPACITY = 4;
    /**
     * A query is sent once and waits this long in total for its matching status.
     */
    private static final int QUERY_RESPONSE_TIMEOUT_MS = 2200;
    /**
     * Set timing: the request is sent up to five times, one second apart, within a 16 s overall
     * wait; with no reply the sends go out at about 0, 1, 2, 3 and 4 s and the last attempt waits
     * until the 16 s deadline.
     */
    private static final int SET_MAX_SEND_ATTEMPTS = 5;
    private static final int SET_RESPONSE_TIMEOUT_MS = 16000;
    private static final int SET_RETRY_INTERVAL_MS = 1000;
    /**
     * Input pairing resends the identical request every 500 ms until 3.5 s have passed, so a
     * silent server receives about seven copies, at roughly 0, 0.5 and so on up to 3.0 s.
     */
    private static final int INPUT_AUTH_RESPONSE_TIMEOUT_MS = 3500;
    private static final int INPUT_AUTH_RETRY_INTERVAL_MS = 500;
    /**
     * The receive loops drop datagrams of this size or larger, because a packet that fills the
     * buffer may have been truncated.
     */
    private static final int RESPONSE_BUFFER_BYTES = 4096;
    private static final int ACK_QUEUE_CAPACITY = 4;
    /**
     * Added to a set request only when the caller supplies a prepare expectation.
     */
    private static final String RECEIVER_PREPARE_PROTOCOL = "tvgame-receiver-prepare/v1";

    private final String host;
    private final int port;
    /**
     * Generated once in the constructor; its public key is sent with every pairing request and its
     * private key decrypts each returned token.
     */
    private final KeyPair inputAuthKeyPair;
    /**
     * Runs queries, sets and input pairing one after another on one thread, so at most one of
     * those exchanges owns a socket at a time and activeSocket can hold it.
     */
    private final ThreadPoolExecutor executor;
    /**
     * ACKs run on this separate thread because the quality worker stays inside the set receive
     * loop, on the same socket, until the set exchange ends.
     */
    private final ThreadPoolExecutor receiverReadyAckExecutor;
    /**
     * Guards closed, lifecycleGeneration, activeSocket, each pending input request's socket and
     * cancelled flag, and every callback delivery.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Pending pairing requests by request id; a request is current only while the map still holds
     * that exact object for its id, so removal alone makes a running request stale.
     */
    private final ConcurrentHashMap<String, InputAuthRequest> inputAuthRequests =
            new ConcurrentHashMap<>();
    /**
     * Socket of the exchange in progress, so close() can close it and unblock a receive;
     * sendIfCurrent refuses to send on any other socket.
     */
    private DatagramSocket activeSocket;
    private boolean closed;
    /**
     * Captured by each request at submission and incremented by close(), so a result whose
     * generation no longer matches is dropped instead of delivered.
     */
    private long lifecycleGeneration = 1L;

    /**
     * Target stream a set expects a receiver-prepare to announce; a prepare datagram is accepted
     * only when its source session, generation and target equal these fields exactly.
     */
    public static final class ReceiverPrepareExpectation {
        public final String serverInstanceId;
        public final String fromSessionId;
        public final long fromGeneration;
        public final String profile;
        public final String codec;
        public final int width;
        public final int height;
        public final int fps;

        public ReceiverPrepareExpectation(
                String serverInstanceId,
                String fromSessionId,
                long fromGeneration,
                String profile,
                String codec,
                int width,
                int height,
                int fps
        ) {
            // Rejects non-canonical ids, a non-positive generation, a blank profile, codecs other
            // than h264 and hevc, sizes outside 320x240 to 7680x4320, fps outside 1 to 240, and
            // combinations matchesPrepareTarget does not list; for example hevc2160p60 with hevc,
            // 3840, 2160 and 60 passes, while the same with fps 30 throws.
            if (!StreamStatus.isCanonicalUuid(serverInstanceId)
                    || !StreamStatus.isCanonicalUuid(fromSessionId)
                    || fromGeneration <= 0
                    || profile == null
                    || profile.trim().length() == 0
                    || !("h264".equals(codec) || "hevc".equals(codec))
                    || width < 320 || width > 7680
                    || height < 240 || height > 4320
                    || fps < 1 || fps > 240
                    || !matchesPrepareTarget(
                            profile.trim(),
                            codec,
                            width,
                            height,
                            fps
                    )) {
                throw new IllegalArgumentException(
                        "receiver prepare expectation is invalid"
                );
            }
            this.serverInstanceId = serverInstanceId;
            this.fromSessionId = fromSessionId;
            this.fromGeneration = fromGeneration;
            // Stored trimmed, matching the trimmed profile the setProfile overloads compare it
            // with.
            this.profile = profile.trim();
            this.codec = codec;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /**
     * Immutable prepare handed to the handler, combining the request id, the server's transition
     * id, the expectation's values and the IPv4 address the prepare came from.
     */
    public static final class ReceiverPrepare {
        public final String requestId;
        public final String transitionId;
        public final String serverInstanceId;
        public final String fromSessionId;
        public final long fromGeneration;
        public final String profile;
        public final String codec;
        public final int width;
        public final int height;
        public final int fps;
        public final InetAddress remoteAddress;
        public final long responseDeadlineNanos;

        private ReceiverPrepare(
                String requestId,
                String transitionId,
                ReceiverPrepareExpectation expectation,
                InetAddress remoteAddress,
                long responseDeadlineNanos
        ) {
            // Only IPv4 sources are accepted; onDatagram likewise ignores prepares from other
            // address families.
            if (!(remoteAddress instanceof Inet4Address)) {
                throw new IllegalArgumentException(
                        "receiver prepare requires an IPv4 remote"
                );
            }
            // The deadline is the set exchange's overall System.nanoTime deadline, which bounds
            // how long the receive loop keeps taking prepares; zero or negative values throw.
            if (responseDeadlineNanos <= 0L) {
                throw new IllegalArgumentException(
                        "receiver prepare requires a response deadline"
                );
            }
            this.requestId = requestId;
            this.transitionId = transitionId;
            this.serverInstanceId = expectation.serverInstanceId;
            this.fromSessionId = expectation.fromSessionId;
            this.fromGeneration = expectation.fromGeneration;
            this.profile = expectation.profile;
            this.codec = expectation.codec;
            this.width = expectation.width;
            this.height = expectation.height;
            this.fps = expectation.fps;
            this.remoteAddress = remoteAddress;
            this.responseDeadlineNanos = responseDeadlineNanos;
        }

        /**
         * Builds the prepare for the first bootstrap transition from the
         * receiver offer; the transition id also serves as the source
         * session id, at generation 1.
         */
        static ReceiverPrepare forInitialBootstrap(
                String requestId,
                String transitionId,
                String advertisedServerInstanceId,
                String offeredProfile,
                String offeredCodec,
                int offeredWidth,
                int offeredHeight,
                int offeredFps,
                InetAddress remoteAddress,
                long responseDeadlineNanos
        ) {
            // Uses this class's own canonical-UUID check for the three identities; the expectation
            // constructor then checks profile, codec, size and fps and throws
            // IllegalArgumentException on any mismatch.
            if (!QualityControlClient.isCanonicalUuid(requestId)
                    || !QualityControlClient.isCanonicalUuid(transitionId)
                    || !QualityControlClient.isCanonicalUuid(
                            advertisedServerInstanceId
                    )) {
                throw new IllegalArgumentException(
                        "initial receiver bootstrap identity is invalid"
                );
            }
            return new ReceiverPrepare(
                    requestId,
                    transitionId,
                    new ReceiverPrepareExpectation(
                            advertisedServerInstanceId,
                            transitionId,
                            1L,
                            offeredProfile,
                            offeredCodec,
                            offeredWidth,
                            offeredHeight,
                            offeredFps
                    ),
                    remoteAddress,
                    responseDeadlineNanos
            );
        }
    }

    /**
     * onPrepare runs on the quality-control worker inside the set receive loop, so no further
     * datagrams are read until it returns; the completion it gets may be called later from any
     * thread.
     */
    public interface ReceiverPrepareHandler {
        void onPrepare(
                ReceiverPrepare prepare,
                ReceiverPrepareCompletion completion
        );
    }

    /**
     * ready() counts once per completion and later calls are ignored; revoke() ends the
     * preparation permanently for this exchange, and a RuntimeException thrown from onPrepare has
     * the same effect.
     */
    public interface ReceiverPrepareCompletion {
        void ready(ReceiverPrepareLease lease);
        void revoke();
    }

    /**
     * Guards the ACK send: the exchange calls acquireForAck, then commitAckSend only if the
     * datagram went out, and release in every case after a successful acquire.
     */
    public interface ReceiverPrepareLease {
        /**
         * Called immediately before the ready ACK datagram is sent.
         * Returning false skips the ACK.
         */
        boolean acquireForAck();

        /**
         * Called after the ready ACK datagram send has been committed.
         */
        void commitAckSend(long ackCommittedNanos);

        /** Releases the ACK access guard without changing lifecycle state. */
        void release();
        /**
         * Called by the exchange when the preparation is revoked after this lease was accepted,
         * and on a lease passed to ready() that the exchange refuses.
         */
        void revoke();
    }

    /**
     * Attached to a set Result only when a ready ACK was committed and the matching status then
     * arrived, tying the result to the transition that was acknowledged.
     */
    public static final class ReceiverPrepareProvenance {
        public final String requestId;
        public final String transitionId;
        public final InetAddress remoteAddress;

        private ReceiverPrepareProvenance(
                String requestId,
                String transitionId,
                InetAddress remoteAddress
        ) {
            this.requestId = requestId;
            this.transitionId = transitionId;
            this.remoteAddress = remoteAddress;
        }
    }

    /**
     * Trims and requires the host, generates the pairing key pair, which throws
     * IllegalStateException if RSA is unavailable, and builds both single-thread executors; the
     * host name is resolved again on each exchange.
     */
    public QualityControlClient(String host, int port) {
        if (host == null || host.trim().length() == 0) {
            throw new IllegalArgumentException("host is required");
        }
        this.host = host.trim();
        this.port = port;
        this.inputAuthKeyPair = createInputAuthKeyPair();
        // Core and maximum size one with a bounded queue and AbortPolicy: when the queue is full,
        // execute throws RejectedExecutionException, which submit and
        // requestInputSessionForBootstrap turn into a busy failure.
        this.executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(REQUEST_QUEUE_CAPACITY),
                new ThreadPoolExecutor.AbortPolicy()
        );
        executor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "tvgame-quality-control");
                // Daemon threads, so pending quality work does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Same shape as the worker with its own four-slot queue; each exchange keeps at most one
        // ACK task queued at a time.
        this.receiverReadyAckExecutor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(ACK_QUEUE_CAPACITY),
                new ThreadPoolExecutor.AbortPolicy()
        );
        this.receiverReadyAckExecutor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(
                        runnable,
                        "tvgame-quality-ready-ack"
                );
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Sends one quality-query and waits up to 2.2 s for the matching quality-status; the returned
     * id names the request, but the callback never runs if the client is closed first.
     */
    public String query(final Callback callback) {
        return submit("quality-query", null, null, null, null, callback);
    }

    /**
     * Plain set with no bitrate and no prepare handshake; a blank profile throws before anything
     * is queued.
     */
    public String setProfile(String profile, final Callback callback) {
        if (profile == null || profile.trim().length() == 0) {
            throw new IllegalArgumentException("profile is required");
        }
        return submit("quality-set", profile.trim(), null, null, null, callback);
    }

    /**
     * The profile must be one of the eight known names, and the bitrate must lie on its 1000 kbps
     * grid from 6000 to 60000; for example 6500 or 61000 throws.
     */
    public String setProfile(
            String profile,
            int bitrateKbps,
            final Callback callback
    ) {
        if (profile == null || !isValidBitrate(profile.trim(), bitrateKbps)) {
            throw new IllegalArgumentException("valid profile bitrate is required");
        }
        return submit(
                "quality-set",
                profile.trim(),
                bitrateKbps,
                null,
                null,
                callback
        );
    }

    /**
     * A null expectation falls back to a plain set; otherwise a handler is required and the
     * trimmed profile must equal the expectation's profile, since prepare datagrams are matched
     * against that expectation.
     */
    public String setProfile(
            String profile,
            ReceiverPrepareExpectation expectation,
            ReceiverPrepareHandler prepareHandler,
            final Callback callback
    ) {
        if (profile == null || profile.trim().length() == 0) {
            throw new IllegalArgumentException("profile is required");
        }
        if (expectation == null) {
            return submit(
                    "quality-set",
                    profile.trim(),
                    null,
                    null,
                    null,
                    callback
            );
        }
        if (prepareHandler == null) {
            throw new IllegalArgumentException(
                    "receiver prepare handler is required"
            );
        }
        if (!profile.trim().equals(expectation.profile)) {
            throw new IllegalArgumentException(
                    "receiver prepare target profile does not match quality request"
            );
        }
        return submit(
                "quality-set",
                profile.trim(),
                null,
                expectation,
                prepareHandler,
                callback
        );
    }

    /**
     * Same rules as the overload above, combined with the bitrate check; both prepare failures
     * share one message.
     */
    public String setProfile(
            String profile,
            int bitrateKbps,
            ReceiverPrepareExpectation expectation,
            ReceiverPrepareHandler prepareHandler,
            final Callback callback
    ) {
        if (profile == null || !isValidBitrate(profile.trim(), bitrateKbps)) {
            throw new IllegalArgumentException("valid profile bitrate is required");
        }
        if (expectation == null) {
            return submit(
                    "quality-set",
                    profile.trim(),
                    bitrateKbps,
                    null,
                    null,
                    callback
            );
        }
        if (prepareHandler == null
                || !profile.trim().equals(expectation.profile)) {
            throw new IllegalArgumentException(
                    "receiver prepare target is invalid"
            );
        }
        return submit(
                "quality-set",
                profile.trim(),
                bitrateKbps,
                expectation,
                prepareHandler,
                callback
        );
    }

    /**
     * The callback runs on the quality-control worker thread, or on the
     * calling thread when the request queue rejects the request.
     */
    public String requestInputSession(final InputAuthCallback callback) {
        // Passes three nulls, so no bootstrap fields are added to the pairing request.
        return requestInputSessionForBootstrap(null, null, null, callback);
    }

    /**
     * Either all three ids are null, giving a plain pairing request, or all three must be
     * canonical UUIDs; a mix, such as an offer id alone, throws.
     */
    String requestInputSessionForBootstrap(
            String offerId,
            String serverInstanceId,
            String inputSessionId,
            final InputAuthCallback callback
    ) {
        if ((offerId != null
                || serverInstanceId != null
                || inputSessionId != null)
                && (!isCanonicalUuid(offerId)
                || !isCanonicalUuid(serverInstanceId)
                || !isCanonicalUuid(inputSessionId))) {
            throw new IllegalArgumentException(
                    "invalid bootstrap input authority"
            );
        }
        // The id is returned even when the client is already closed, in which case nothing is
        // queued and the callback never runs.
        final String requestId = UUID.randomUUID().toString();
        final InputAuthRequest request;
        boolean rejected;
        synchronized (lifecycleLock) {
            if (closed) {
                return requestId;
            }
            // Entered in the map before execute, under the same lock, so a cancel or close
            // arriving at any moment finds the request.
            request = new InputAuthRequest(
                    requestId,
                    callback,
                    lifecycleGeneration,
                    offerId,
                    serverInstanceId,
                    inputSessionId
            );
            inputAuthRequests.put(requestId, request);
            try {
                executor.execute(request);
                rejected = false;
            } catch (RejectedExecutionException exception) {
                // A refused request is removed and marked cancelled so it can never become
                // current; its failure is delivered after the lock is released, on the calling
                // thread, with an empty token.
                inputAuthRequests.remove(requestId, request);
                rejected = true;
                request.cancelled = true;
            }
        }
        if (rejected) {
            deliverInputAuth(
                    request.generation,
                    callback,
                    failedInputAuth(requestId, "输入安全配对请求繁忙")
            );
        }
        return requestId;
    }

    /**
     * Removes the request, marks it cancelled, closes its socket to unblock a running receive and
     * drops it from the queue if it has not started; a running task then finds itself stale and
     * clears its token instead of calling back. Null, empty or unknown ids do nothing.
     */
    public void cancelInputSessionRequest(String requestId) {
        if (requestId == null || requestId.length() == 0) {
            return;
        }
        synchronized (lifecycleLock) {
            InputAuthRequest request = inputAuthRequests.remove(requestId);
            if (request != null) {
                cancelInputAuthRequestLocked(request);
                // ThreadPoolExecutor.remove finds the task because the request object itself was
                // passed to execute.
                executor.remove(request);
            }
        }
    }

    /**
     * Idempotent. Incrementing the generation before closing sockets makes every in-flight result
     * fail the currency check in deliver, so no callback runs after close returns.
     */
    public void close() {
        synchronized (lifecycleLock) {
            if (closed) {
                return;
            }
            lifecycleGeneration++;
            closed = true;
            for (InputAuthRequest request : inputAuthRequests.values()) {
                cancelInputAuthRequestLocked(request);
                executor.remove(request);
            }
            inputAuthRequests.clear();
            DatagramSocket socket = activeSocket;
            activeSocket = null;
            if (socket != null) {
                socket.close();
            }
            // shutdownNow interrupts the running task and drops queued ones, so queued queries and
            // sets never call back, and later ACK submissions are rejected.
            executor.shutdownNow();
            receiverReadyAckExecutor.shutdownNow();
        }
    }

    /**
     * Returns the new id at once; the task runs sendAndReceive on the worker and delivers a
     * non-null result only while its generation is current. A null result means the exchange went
     * stale before sending, and no callback is made.
     */
    private String submit(
            final String type,
            final String profile,
            final Integer bitrateKbps,
            final ReceiverPrepareExpectation prepareExpectation,
            final ReceiverPrepareHandler prepareHandler,
            final Callback callback
    ) {
        final String requestId = UUID.randomUUID().toString();
        final long requestGeneration;
        boolean rejected;
        synchronized (lifecycleLock) {
            if (closed) {
                return requestId;
            }
            // Captured under the lock together with the closed check, so any request submitted
            // before close() carries a generation that close() invalidates.
            requestGeneration = lifecycleGeneration;
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Result result = sendAndReceive(
                                type,
                                requestId,
                                profile,
                                bitrateKbps,
                                prepareExpectation,
                                prepareHandler,
                                requestGeneration
                        );
                        if (result != null) {
                            deliver(requestGeneration, callback, result);
                        }
                    }
                });
                rejected = false;
            } catch (RejectedExecutionException exception) {
                rejected = true;
            }
        }
        // The busy failure is delivered outside the synchronized block, but deliver takes the lock
        // again, so it is still dropped if close() ran in between.
        if (rejected) {
            deliver(
                    requestGeneration,
                    callback,
                    failed(requestId, "画质请求队列繁忙")
            );
        }
        return requestId;
    }

    /**
     * Builds and sends the request, waits for the matching quality-status and reduces it to a
     * Result; returns null only when the socket could not be attached or the first send was
     * refused as stale. Timeouts, a socket closed by close(), resolution errors and JSON errors
     * all become failed results.
     */
    private Result sendAndReceive(
            String type,
            String requestId,
            String profile,
            Integer bitrateKbps,
            ReceiverPrepareExpectation prepareExpectation,
            ReceiverPrepareHandler prepareHandler,
            long generation
    ) {
        DatagramSocket socket = null;
        PreparedSetExchange preparation = null;
        try {
            JSONObject request = new JSONObject();
            request.put("version", VERSION);
            request.put("type", type);
            request.put("requestId", requestId);
            // Keys are added only when present: a query carries just version, type and requestId.
            if (profile != null) {
                request.put("profile", profile);
            }
            if (bitrateKbps != null) {
                request.put("bitrateKbps", bitrateKbps.intValue());
            }
            if (prepareExpectation != null) {
                request.put(
                        "receiverPrepareProtocol",
                        RECEIVER_PREPARE_PROTOCOL
                );
            }
            byte[] requestBytes = request
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Resolved per exchange; a failure throws UnknownHostException, which the generic
            // catch reports as a connection failure.
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // Registering before sending lets close() close this socket; if the client is already
            // stale the socket is closed in finally without sending.
            if (!attachSocketIfCurrent(generation, null, socket)) {
                return null;
            }
            // Sets use 16 s and queries 2.2 s; the deadline starts after attaching, so socket
            // creation does not count against it.
            final long deadlineNanos = deadlineAfter(
                    System.nanoTime(),
                    "quality-set".equals(type)
                            ? SET_RESPONSE_TIMEOUT_MS
                            : QUERY_RESPONSE_TIMEOUT_MS
            );
            DatagramPacket requestPacket = new DatagramPacket(
                    requestBytes,
                    requestBytes.length,
                    address,
                    port
            );
            if (!sendIfCurrent(generation, null, socket, requestPacket)) {
                return null;
            }

            JSONObject response;
            ReceiverPrepareProvenance preparationProvenance = null;
            // Only sets retransmit and can receive prepare datagrams; a query waits for one status
            // with no resend.
            if ("quality-set".equals(type)) {
                if (prepareExpectation != null) {
                    preparation = new PreparedSetExchange(
                            requestId,
                            prepareExpectation,
                            prepareHandler,
                            generation,
                            socket,
                            address,
                            port,
                            deadlineNanos
                    );
                }
                response = receiveMatchingSetResponse(
                        socket,
                        address,
                        port,
                        requestId,
                        deadlineNanos,
                        generation,
                        requestPacket,
                        preparation
                );
                if (preparation != null) {
                    // Provenance is read before close(), which clears the ready flag; close() runs
                    // again in finally and returns early because the exchange is already closed.
                    preparationProvenance = preparation.provenanceFor(response);
                    preparation.close();
                }
            } else {
                response = receiveMatchingResponse(
                        socket,
                        address,
                        port,
                        "quality-status",
                        requestId,
                        deadlineNanos
                );
            }
            if (response == null) {
                return failed(requestId, "电脑端响应超时");
            }
            Object ok = response.opt("ok");
            Object profileValue = response.opt("profile");
            Object streaming = response.opt("streaming");
            Object message = response.opt("message");
            // An ok, profile, streaming or message field of the wrong JSON type makes the whole
            // reply unrecognised.
            if (!(ok instanceof Boolean)
                    || !(profileValue == null || profileValue instanceof String)
                    || !(streaming == null || streaming instanceof Boolean)
                    || !(message == null || message instanceof String)) {
                return failed(requestId, "电脑返回了无法识别的画质响应");
            }
            StreamStatus.Envelope envelope =
                    StreamStatus.parseEnvelope(response);
            boolean modern = envelope.modern;
            // Replies without the modern envelope must carry both profile and streaming, since
            // those fields are then the only source of the reported state.
            if (!modern && (!(profileValue instanceof String)
                    || !(streaming instanceof Boolean))) {
                return failed(requestId, "电脑返回了无法识别的画质响应");
            }
            // A modern reply that is not authoritative is reported as not ok even when the server
            // said ok, and gets a default message when it has none.
            boolean effectiveOk = ((Boolean) ok)
                    && !(modern && !envelope.authoritative);
            String effectiveMessage = message instanceof String
                    ? (String) message
                    : "";
            if (modern && !envelope.authoritative
                    && effectiveMessage.length() == 0) {
                effectiveMessage = "电脑端返回的串流状态不可用";
            }
            String effectiveProfile = profileValue instanceof String
                    ? (String) profileValue
                    : "";
            boolean effectiveStreaming = false;
            // In modern replies the top-level profile is replaced: the result shows the stream's
            // profile only when the phase is ready, and streaming is true for ready or
            // legacy-running. For example, phase ready with profile hevc1080p60 gives that profile
            // and streaming true, while any other phase gives an empty profile.
            if (modern) {
                StreamStatus stream = envelope.stream;
                boolean ready = stream != null
                        && "ready".equals(stream.phase);
                effectiveProfile = ready && stream.profile != null
                        ? stream.profile
                        : "";
                effectiveStreaming = ready
                        || (stream != null
                                && "legacy-running".equals(stream.phase));
            } else {
                effectiveStreaming = ((Boolean) streaming).booleanValue();
            }
            return new Result(
                    requestId,
                    effectiveOk,
                    effectiveProfile,
                    effectiveStreaming,
                    effectiveMessage,
                    envelope,
                    preparationProvenance
            );
        } catch (SocketTimeoutException timeout) {
            // A receive timeout that escapes the loops reports the same timeout message as a null
            // response.
            return failed(requestId, "电脑端响应超时");
        } catch (Exception exception) {
            return failed(requestId, "无法连接电脑端画质服务");
        } finally {
            // The exchange is closed first so a queued ACK task finds it closed and does not send,
            // then the socket is detached only if it is still the active one, and closed.
            if (preparation != null) {
                preparation.close();
            }
            if (socket != null) {
                detachSocket(null, socket);
                socket.close();
            }
        }
    }

    /**
     * Each attempt listens until the next resend point, capped by the overall deadline, except the
     * fifth, which listens until the deadline itself; between attempts the same request packet is
     * resent through sendIfCurrent, and a stale client ends the loop with null.
     */
    private JSONObject receiveMatchingSetResponse(
            DatagramSocket socket,
            InetAddress expectedAddress,
            int expectedPort,
            String requestId,
            long deadlineNanos,
            long generation,
            DatagramPacket requestPacket,
            PreparedSetExchange preparation
    ) throws Exception {
        int attempt = 1;
        while (true) {
            long now = System.nanoTime();
            if (deadlineNanos - now <= 0L) {
                return null;
            }
            // Example with the 16 s deadline: attempts 1 to 4 each listen about 1 s from their
            // start, and attempt 5 listens for the remaining roughly 12 s.
            long attemptDeadline = attempt < SET_MAX_SEND_ATTEMPTS
                    ? Math.min(
                            deadlineNanos,
                            deadlineAfter(now, SET_RETRY_INTERVAL_MS))
                    : deadlineNanos;
            JSONObject response = receiveMatchingSetMessage(
                    socket,
                    expectedAddress,
                    expectedPort,
                    requestId,
                    attemptDeadline,
                    preparation
            );
            if (response != null) {
                return response;
            }
            // Checking the clock again here prevents a resend once the deadline passed while
            // receive was returning.
            if (deadlineNanos - System.nanoTime() <= 0L
                    || attempt >= SET_MAX_SEND_ATTEMPTS) {
                return null;
            }
            if (!sendIfCurrent(generation, null, socket, requestPacket)) {
                return null;
            }
            attempt++;
        }
    }

    /**
     * Reads datagrams until a quality-status for this request id arrives or the deadline passes;
     * every other valid JSON datagram from the server is passed to the prepare exchange, which may
     * start the handler or queue an ACK.
     */
    private JSONObject receiveMatchingSetMessage(
            DatagramSocket socket,
            InetAddress expectedAddress,
            int expectedPort,
            String requestId,
            long deadlineNanos,
            PreparedSetExchange preparation
    ) throws Exception {
        byte[] buffer = new byte[RESPONSE_BUFFER_BYTES];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true) {
            int remainingTimeoutMs =
                    remainingTimeoutMs(deadlineNanos, System.nanoTime());
            // remainingTimeoutMs returns 0 only once the deadline has passed, and returning here
            // matters because setSoTimeout(0) would mean waiting without limit.
            if (remainingTimeoutMs == 0) {
                return null;
            }
            socket.setSoTimeout(remainingTimeoutMs);
            // The length is reset before each receive, since receive shrinks it to the size of the
            // last datagram.
            packet.setLength(buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timeout) {
                // SO_TIMEOUT counts whole milliseconds, so it can fire before the nanosecond
                // deadline; the loop then receives again for the remainder.
                if (remainingTimeoutMs(deadlineNanos, System.nanoTime()) == 0) {
                    return null;
                }
                continue;
            }
            // A datagram arriving just past the deadline is discarded even if it would have
            // matched.
            if (deadlineNanos - System.nanoTime() <= 0L) {
                return null;
            }
            // Replies must come from the resolved server address and port; a datagram filling all
            // 4096 bytes is treated as possibly truncated and skipped.
            if (!expectedAddress.equals(packet.getAddress())
                    || packet.getPort() != expectedPort
                    || packet.getLength() >= buffer.length) {
                continue;
            }
            JSONObject response;
            try {
                response = new JSONObject(
                        new String(
                                packet.getData(),
                                packet.getOffset(),
                                packet.getLength(),
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception ignored) {
                continue;
            }
            if (isExpectedResponseHeader(
                    response,
                    "quality-status",
                    requestId
            )) {
                return response;
            }
            // Other messages from the server may be receiver-prepare requests.
            if (preparation != null) {
                preparation.onDatagram(response, packet.getAddress());
            }
        }
    }

    /**
     * Per-set state machine for the prepare handshake. The first matching prepare fixes the
     * transition, the handler is started once, ready() stores a lease and queues an ACK, a repeat
     * of the same prepare after ready queues the ACK again, revocation is permanent and close
     * stops everything. Fields are guarded by the exchange's own monitor, which is taken before
     * lifecycleLock when an ACK is sent.
     */
    private final class PreparedSetExchange {
        private final String requestId;
        private final ReceiverPrepareExpectation expectation;
        private final ReceiverPrepareHandler handler;
        private final long requestGeneration;
        private final DatagramSocket socket;
        private final InetAddress address;
        private final int port;
        private final long responseDeadlineNanos;
        private ReceiverPrepare prepare;
        private String transitionId;
        private ReceiverPrepareLease lease;
        /**
         * preparationStarted and revoked only ever become true, while revoke and close clear
         * preparationReady; ackQueued allows one ACK task at a time, and ackSendCommitted records
         * that an ACK actually went out.
         */
        private boolean preparationStarted;
        private boolean preparationReady;
        private boolean revoked;
        private boolean closed;
        private boolean ackQueued;
        private boolean ackSendCommitted;
        private boolean ackSendFailureReported;

        private PreparedSetExchange(
                String requestId,
                ReceiverPrepareExpectation expectation,
                ReceiverPrepareHandler handler,
                long requestGeneration,
                DatagramSocket socket,
                InetAddress address,
                int port,
                long responseDeadlineNanos
        ) {
            this.requestId = requestId;
            this.expectation = expectation;
            this.handler = handler;
            this.requestGeneration = requestGeneration;
            this.socket = socket;
            this.address = address;
            this.port = port;
            this.responseDeadlineNanos = responseDeadlineNanos;
        }

        /**
         * Called on the worker thread with a parsed datagram; prepares with a non-matching body, a
         * non-IPv4 source or a source other than the resolved server are ignored.
         */
        private void onDatagram(JSONObject response, InetAddress sourceAddress) {
            String matchedTransition =
                    parseMatchingReceiverPrepareTransition(response);
            if (matchedTransition == null
                    || !(sourceAddress instanceof Inet4Address)
                    || !address.equals(sourceAddress)) {
                return;
            }
            boolean sendReadyNow = false;
            ReceiverPrepare startedPrepare = null;
            synchronized (this) {
                if (closed) {
                    return;
                }
                // The first valid prepare fixes the transition id for the rest of the exchange; a
                // later prepare naming another transition is ignored.
                if (transitionId == null) {
                    transitionId = matchedTransition;
                    prepare = new ReceiverPrepare(
                            requestId,
                            transitionId,
                            expectation,
                            sourceAddress,
                            responseDeadlineNanos
                    );
                } else if (!transitionId.equals(matchedTransition)) {
                    return;
                }
                // A repeat of the same prepare after ready queues the ACK again; a repeat while
                // the handler is still working does nothing, and a repeat after revocation neither
                // restarts the handler nor acknowledges.
                if (preparationReady && !revoked) {
                    sendReadyNow = true;
                } else if (!preparationStarted) {
                    preparationStarted = true;
                    startedPrepare = prepare;
                }
            }
            if (sendReadyNow) {
                scheduleReadyAck();
                return;
            }
            if (startedPrepare == null) {
                return;
            }
            // The handler runs outside the exchange monitor, so its completion can call back into
            // this exchange from any thread, including synchronously inside onPrepare.
            try {
                final ReceiverPrepare preparingPrepare = startedPrepare;
                handler.onPrepare(startedPrepare, new ReceiverPrepareCompletion() {
                    private boolean readyDelivered;

                    @Override
                    public void ready(ReceiverPrepareLease readyLease) {
                        synchronized (this) {
                            // Only the first ready() on this completion reaches
                            // markPreparationReady; later calls return at once.
                            if (readyDelivered) return;
                            readyDelivered = true;
                        }
                        markPreparationReady(preparingPrepare, readyLease);
                    }

                    @Override
                    public void revoke() {
                        revokePreparation(preparingPrepare);
                    }
                });
            } catch (RuntimeException exception) {
                // A handler that throws is treated as a revocation of this preparation.
                revokePreparation(startedPrepare);
            }
        }

        /**
         * The lease is accepted only if the exchange is open, still on the same prepare, not
         * revoked, not already ready, and the lease is non-null; a refused non-null lease is
         * revoked at once.
         */
        private void markPreparationReady(
                ReceiverPrepare source,
                ReceiverPrepareLease readyLease
        ) {
            boolean shouldAck;
            synchronized (this) {
                shouldAck = !closed && prepare == source && !revoked
                        && !preparationReady && readyLease != null;
                if (shouldAck) {
                    preparationReady = true;
                    lease = readyLease;
                }
            }
            if (!shouldAck) {
                if (readyLease != null) readyLease.revoke();
                return;
            }
            scheduleReadyAck();
        }

        /**
         * The first revocation wins: it clears readiness so no further ACK is sent, and revokes
         * any accepted lease outside the monitor, so lease code never runs while this monitor is
         * held.
         */
        private void revokePreparation(ReceiverPrepare source) {
            ReceiverPrepareLease leaseToRevoke;
            synchronized (this) {
                if (prepare != source || revoked) {
                    return;
                }
                revoked = true;
                preparationReady = false;
                leaseToRevoke = lease;
            }
            if (leaseToRevoke != null) {
                leaseToRevoke.revoke();
            }
        }

        /**
         * Queues at most one ACK task; the flag is cleared when the task finishes, so a later
         * repeated prepare can queue another. A rejected submission, for example after close()
         * shut the ACK executor down, is logged as a send failure.
         */
        private void scheduleReadyAck() {
            synchronized (this) {
                if (closed || revoked || !preparationReady
                        || prepare == null || lease == null || ackQueued) {
                    return;
                }
                ackQueued = true;
            }
            try {
                QualityControlClient.this.receiverReadyAckExecutor.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendReadyOnAckExecutor();
                                } finally {
                                    synchronized (PreparedSetExchange.this) {
                                        ackQueued = false;
                                    }
                                }
                            }
                        }
                );
            } catch (RejectedExecutionException exception) {
                synchronized (this) {
                    ackQueued = false;
                }
                recordAckSendFailure(exception);
            }
        }

        /**
         * Runs on receiverReadyAckExecutor. The ACK is built and sent while
         * this exchange's state is still known to be ready.
         */
        private void sendReadyOnAckExecutor() {
            // The state is checked, the lease acquired outside the monitor, and the state checked
            // again for the same prepare and lease before sending, so a revoke or close during
            // acquireForAck stops the send.
            final ReceiverPrepare currentPrepare;
            final ReceiverPrepareLease currentLease;
            synchronized (this) {
                if (closed || revoked || !preparationReady
                        || prepare == null || lease == null) {
                    return;
                }
                currentPrepare = prepare;
                currentLease = lease;
            }
            if (!currentLease.acquireForAck()) {
                return;
            }
            try {
                synchronized (this) {
                    if (closed || revoked || !preparationReady
                            || prepare != currentPrepare || lease != currentLease) {
                        return;
                    }
                    // The ACK is built and sent while this monitor is held, so revokePreparation
                    // and close() cannot come between the final check and the send; sendIfCurrent
                    // also takes lifecycleLock.
                    byte[] bytes = QualityControlClient.receiverReadyJson(
                            currentPrepare
                    ).toString().getBytes(StandardCharsets.UTF_8);
                    if (!QualityControlClient.this.sendIfCurrent(
                            requestGeneration,
                            null,
                            socket,
                            new DatagramPacket(bytes, bytes.length, address, port)
                    )) {
                        recordAckSendFailure(
                                new IllegalStateException(
                                        "quality request is no longer current"
                                )
                        );
                        return;
                    }
                    // Commit is reported only after send returns, and ackSendCommitted then lets
                    // provenanceFor attach provenance to the result.
                    currentLease.commitAckSend(System.nanoTime());
                    ackSendCommitted = true;
                }
            } catch (Exception exception) {
                recordAckSendFailure(exception);
            } finally {
                // Runs after every successful acquire, including the early returns on changed
                // state or a stale client and on exceptions.
                currentLease.release();
            }
        }

        /**
         * Reports at most one failure per exchange, printing only the exception's class name to
         * standard error.
         */
        private void recordAckSendFailure(Exception exception) {
            synchronized (this) {
                if (ackSendFailureReported) return;
                ackSendFailureReported = true;
            }
            String reason = exception == null
                    ? "unknown"
                    : exception.getClass().getSimpleName();
            System.err.println(
                    "[TVGame quality] receiver-ready ACK send failed (" + reason + ")"
            );
        }

        /**
         * Provenance is returned only when an ACK was committed, the preparation was not revoked,
         * and the response is this request's quality-status; the method is synchronized with the
         * ACK path, so a commit and this check cannot interleave.
         */
        private synchronized ReceiverPrepareProvenance provenanceFor(
                JSONObject response
        ) {
            if (!ackSendCommitted
                    || revoked || prepare == null || response == null
                    || !QualityControlClient.isExpectedResponseHeader(
                            response,
                            "quality-status",
                            requestId
                    )) {
                return null;
            }
            return new ReceiverPrepareProvenance(
                    prepare.requestId,
                    prepare.transitionId,
                    prepare.remoteAddress
            );
        }

        private String parseMatchingReceiverPrepareTransition(
                JSONObject response
        ) {
            // Requires exactly these seven top-level keys and a quality-receiver-prepare header
            // for this request id.
            if (!hasExactKeys(
                    response,
                    "version",
                    "type",
                    "requestId",
                    "transitionId",
                    "serverInstanceId",
                    "from",
                    "target"
            ) || !QualityControlClient.isExpectedResponseHeader(
                    response,
                    "quality-receiver-prepare",
                    requestId
            )) {
                return null;
            }
            Object receivedTransitionId = response.opt("transitionId");
            Object receivedServerInstanceId = response.opt("serverInstanceId");
            Object from = response.opt("from");
            Object target = response.opt("target");
            // The transition id must be a canonical UUID, and the server instance must equal the
            // expected one.
            if (!(receivedTransitionId instanceof String)
                    || !StreamStatus.isCanonicalUuid(
                            (String) receivedTransitionId
                    )
                    || !(receivedServerInstanceId instanceof String)
                    || !expectation.serverInstanceId.equals(
                            receivedServerInstanceId
                    )
                    || !(from instanceof JSONObject)
                    || !(target instanceof JSONObject)) {
                return null;
            }
            JSONObject source = (JSONObject) from;
            JSONObject offeredTarget = (JSONObject) target;
            // from must hold exactly sessionId and generation, target exactly profile, codec,
            // width, height and fps, and each must equal the expectation; numbers must be integral
            // JSON values, so an fps of 30.0 or "30" fails.
            if (!hasExactKeys(source, "sessionId", "generation")
                    || !hasExactKeys(
                            offeredTarget,
                            "profile",
                            "codec",
                            "width",
                            "height",
                            "fps"
                    )
                    || !expectation.fromSessionId.equals(
                            source.opt("sessionId")
                    )
                    || !strictLongEquals(
                            source.opt("generation"),
                            expectation.fromGeneration
                    )
                    || !expectation.profile.equals(
                            offeredTarget.opt("profile")
                    )
                    || !expectation.codec.equals(
                            offeredTarget.opt("codec")
                    )
                    || !strictLongEquals(
                            offeredTarget.opt("width"),
                            expectation.width
                    )
                    || !strictLongEquals(
                            offeredTarget.opt("height"),
                            expectation.height
                    )
                    || !strictLongEquals(
                            offeredTarget.opt("fps"),
                            expectation.fps
                    )) {
                return null;
            }
            return (String) receivedTransitionId;
        }

        /**
         * Marks the exchange closed and not ready, so queued ACK tasks and later prepares do
         * nothing; it does not revoke or release the lease.
         */
        private void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                preparationReady = false;
            }
        }
    }

    /**
     * Mirrors the prepare's shape with type quality-receiver-ready, echoing the request and
     * transition ids and the from and target values; a prepare is accepted only when those equal
     * the expectation, so the ACK repeats what the server sent.
     */
    private static JSONObject receiverReadyJson(
            ReceiverPrepare prepare
    ) throws Exception {
        JSONObject ack = new JSONObject();
        ack.put("version", VERSION);
        ack.put("type", "quality-receiver-ready");
        ack.put("requestId", prepare.requestId);
        ack.put("transitionId", prepare.transitionId);
        ack.put("serverInstanceId", prepare.serverInstanceId);
        JSONObject from = new JSONObject();
        from.put("sessionId", prepare.fromSessionId);
        from.put("generation", prepare.fromGeneration);
        ack.put("from", from);
        JSONObject target = new JSONObject();
        target.put("profile", prepare.profile);
        target.put("codec", prepare.codec);
        target.put("width", prepare.width);
        target.put("height", prepare.height);
        target.put("fps", prepare.fps);
        ack.put("target", target);
        return ack;
    }

    /**
     * True only when the object has exactly as many keys as listed and every listed key is
     * present, so extra keys fail; null fails.
     */
    private static boolean hasExactKeys(
            JSONObject object,
            String... keys
    ) {
        if (object == null || object.length() != keys.length) {
            return false;
        }
        for (String key : keys) {
            if (!object.has(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts Byte, Short, Integer or Long holding the expected value; floating-point, big-number
     * or string forms fail even when numerically equal.
     */
    private static boolean strictLongEquals(Object value, long expected) {
        return (value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long)
                && ((Number) value).longValue() == expected;
    }

    /**
     * Fixed table mapping the eight profile names to codec and frame format, e.g. h2641080p60
     * requires h264 at 1920x1080 and 60 fps; any other name returns false.
     */
    private static boolean matchesPrepareTarget(
            String profile,
            String codec,
            int width,
            int height,
            int fps
    ) {
        if ("h264720p30".equals(profile)) {
            return "h264".equals(codec)
                    && width == 1280 && height == 720 && fps == 30;
        }
        if ("h264720p60".equals(profile)) {
            return "h264".equals(codec)
                    && width == 1280 && height == 720 && fps == 60;
        }
        if ("h2641080p30".equals(profile)) {
            return "h264".equals(codec)
                    && width == 1920 && height == 1080 && fps == 30;
        }
        if ("h2641080p60".equals(profile)) {
            return "h264".equals(codec)
                    && width == 1920 && height == 1080 && fps == 60;
        }
        if ("hevc1080p30".equals(profile)) {
            return "hevc".equals(codec)
                    && width == 1920 && height == 1080 && fps == 30;
        }
        if ("hevc1080p60".equals(profile)) {
            return "hevc".equals(codec)
                    && width == 1920 && height == 1080 && fps == 60;
        }
        if ("hevc2160p30".equals(profile)) {
            return "hevc".equals(codec)
                    && width == 3840 && height == 2160 && fps == 30;
        }
        if ("hevc2160p60".equals(profile)) {
            return "hevc".equals(codec)
                    && width == 3840 && height == 2160 && fps == 60;
        }
        return false;
    }

    /**
     * Builds the pairing request with the Base64 of the encoded public key, sends and resends it
     * until the matching input-auth-status arrives or 3.5 s pass, then validates the reply and
     * decrypts the token. Returns null only when the request went stale before a send; every other
     * outcome is a result, with a token only on success.
     */
    private InputAuthResult sendAndReceiveInputAuth(
            String requestId,
            InputAuthRequest ownedRequest
    ) {
        DatagramSocket socket = null;
        try {
            JSONObject request = new JSONObject();
            request.put("version", VERSION);
            request.put("type", "input-auth-request");
            request.put("requestId", requestId);
            request.put("algorithm", "RSA-OAEP-256");
            // getEncoded on an RSA public key gives the X.509 SubjectPublicKeyInfo form, sent here
            // in standard Base64.
            request.put(
                    "publicKey",
                    Base64.getEncoder().encodeToString(
                            inputAuthKeyPair.getPublic().getEncoded()
                    )
            );
            // Bootstrap ids are either all set or all null, so the offer id alone decides whether
            // the four bootstrap fields are added.
            if (ownedRequest.bootstrapOfferId != null) {
                request.put(
                        "protocol",
                        "tvgame-receiver-bootstrap/v1"
                );
                request.put("offerId", ownedRequest.bootstrapOfferId);
                request.put(
                        "serverInstanceId",
                        ownedRequest.bootstrapServerInstanceId
                );
                request.put(
                        "inputSessionId",
                        ownedRequest.bootstrapInputSessionId
                );
            }
            byte[] requestBytes = request
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // Attaching through the request lets cancelInputSessionRequest close this socket as
            // well as close().
            if (!attachSocketIfCurrent(ownedRequest.generation, ownedRequest, socket)) {
                return null;
            }
            long deadlineNanos = deadlineAfter(
                    System.nanoTime(),
                    INPUT_AUTH_RESPONSE_TIMEOUT_MS
            );
            JSONObject response = sendAndReceiveMatchingInputAuthResponse(
                    socket,
                    address,
                    port,
                    requestId,
                    requestBytes,
                    deadlineNanos,
                    ownedRequest
            );
            if (response == null) {
                return failedInputAuth(requestId, "电脑端输入安全配对响应超时");
            }
            Object ok = response.opt("ok");
            Object message = response.opt("message");
            Object algorithm = response.opt("algorithm");
            Object sessionId = response.opt("sessionId");
            Object encryptedToken = response.opt("encryptedToken");
            // ok must be Boolean and message a String if present; a false ok returns the server's
            // message or a default one.
            if (!(ok instanceof Boolean)
                    || !(message == null || message instanceof String)) {
                return failedInputAuth(requestId, "电脑端返回了无法识别的输入配对响应");
            }
            if (!((Boolean) ok).booleanValue()) {
                return failedInputAuth(
                        requestId,
                        message instanceof String
                                ? (String) message
                                : "电脑端拒绝了输入安全配对"
                );
            }
            if (!(algorithm instanceof String)
                    || !"RSA-OAEP-256".equals(algorithm)) {
                return failedInputAuth(requestId, "电脑端输入安全配对算法不匹配");
            }
            // A successful reply needs a canonical UUID session id and a non-empty encrypted
            // token.
            if (!(sessionId instanceof String)
                    || !(encryptedToken instanceof String)
                    || !isCanonicalUuid((String) sessionId)
                    || ((String) encryptedToken).length() == 0) {
                return failedInputAuth(requestId, "输入安全配对响应缺少有效会话");
            }
            byte[] tokenBytes = null;
            try {
                Cipher cipher =
                        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                // OAEP parameters are given explicitly so MGF1 uses SHA-256 and the default empty
                // label, rather than whatever the provider picks for this transformation name.
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        inputAuthKeyPair.getPrivate(),
                        new OAEPParameterSpec(
                                "SHA-256",
                                "MGF1",
                                MGF1ParameterSpec.SHA256,
                                PSource.PSpecified.DEFAULT
                        )
                );
                // Base64 decoding errors and decryption failures throw and are reported by the
                // generic catch as a pairing failure.
                tokenBytes = cipher.doFinal(
                        Base64.getDecoder().decode((String) encryptedToken)
                );
                if (!isValidSessionToken(tokenBytes)) {
                    return failedInputAuth(requestId, "输入安全配对令牌无效");
                }
                // The result gets its own copy; the decrypted buffer is zeroed in finally, both on
                // success and on an invalid token.
                return new InputAuthResult(
                        requestId,
                        true,
                        (String) sessionId,
                        Arrays.copyOf(tokenBytes, tokenBytes.length),
                        "输入安全配对成功"
                );
            } finally {
                if (tokenBytes != null) {
                    Arrays.fill(tokenBytes, (byte) 0);
                }
            }
        } catch (SocketTimeoutException timeout) {
            return failedInputAuth(requestId, "电脑端输入安全配对响应超时");
        } catch (Exception exception) {
            return failedInputAuth(requestId, "无法完成电脑端输入安全配对");
        } finally {
            if (socket != null) {
                detachSocket(ownedRequest, socket);
                socket.close();
            }
        }
    }

    /**
     * Current means the client is open and its generation equals the captured one; only close()
     * changes either.
     */
    private boolean isLifecycleCurrentLocked(long generation) {
        return !closed && lifecycleGeneration == generation;
    }

    /**
     * An input request also becomes stale once cancelled, or once the map no longer holds this
     * exact object for its id.
     */
    private boolean isInputAuthRequestCurrentLocked(
            InputAuthRequest request
    ) {
        return request != null
                && isLifecycleCurrentLocked(request.generation)
                && !request.cancelled
                && inputAuthRequests.get(request.requestId) == request;
    }

    /**
     * Publishes the socket as the active one, and as the request's socket for input pairing, only
     * if the owner is still current; otherwise the caller closes it unsent.
     */
    private boolean attachSocketIfCurrent(
            long ownerGeneration,
            InputAuthRequest inputRequest,
            DatagramSocket socket
    ) {
        synchronized (lifecycleLock) {
            boolean current = inputRequest == null
                    ? isLifecycleCurrentLocked(ownerGeneration)
                    : isInputAuthRequestCurrentLocked(inputRequest);
            if (!current) return false;
            activeSocket = socket;
            if (inputRequest != null) inputRequest.socket = socket;
            return true;
        }
    }

    /**
     * Checks currency and that this socket is still the active one, and still the request's socket
     * for pairing, then sends while holding the lock, so close() or cancel cannot act between
     * check and send.
     */
    private boolean sendIfCurrent(
            long ownerGeneration,
            InputAuthRequest inputRequest,
            DatagramSocket socket,
            DatagramPacket packet
    ) throws Exception {
        synchronized (lifecycleLock) {
            boolean current = inputRequest == null
                    ? isLifecycleCurrentLocked(ownerGeneration)
                    : isInputAuthRequestCurrentLocked(inputRequest);
            if (!current || activeSocket != socket
                    || (inputRequest != null
                            && inputRequest.socket != socket)) return false;
            socket.send(packet);
            return true;
        }
    }

    /**
     * Clears each reference only while it still points to this socket, so a newer socket is never
     * unregistered.
     */
    private void detachSocket(InputAuthRequest inputRequest, DatagramSocket socket) {
        synchronized (lifecycleLock) {
            if (activeSocket == socket) {
                activeSocket = null;
            }
            if (inputRequest != null && inputRequest.socket == socket) {
                inputRequest.socket = null;
            }
        }
    }

    /**
     * The caller holds lifecycleLock. Closing the socket makes a receive blocked on it throw,
     * ending that exchange promptly.
     */
    private void cancelInputAuthRequestLocked(InputAuthRequest request) {
        request.cancelled = true;
        DatagramSocket socket = request.socket;
        request.socket = null;
        if (activeSocket == socket) {
            activeSocket = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Callbacks run while lifecycleLock is held; a callback that calls back into this client
     * re-enters the lock on the same thread, which Java monitors allow.
     */
    private void deliver(long generation, Callback callback, Result result) {
        synchronized (lifecycleLock) {
            if (!isLifecycleCurrentLocked(generation)) return;
            // Invoked under lifecycleLock so close() cannot overlap a
            // callback that is already being delivered.
            if (callback != null) callback.onComplete(result);
        }
    }

    /**
     * Generation variant used for a refused submission: a stale result, or one with no callback,
     * has its token cleared here.
     */
    private void deliverInputAuth(
            long generation,
            InputAuthCallback callback,
            InputAuthResult result
    ) {
        synchronized (lifecycleLock) {
            if (!isLifecycleCurrentLocked(generation)) {
                result.clearToken();
                return;
            }
            if (callback != null) {
                callback.onComplete(result);
            } else {
                result.clearToken();
            }
        }
    }

    /**
     * Delivers only while the request is still current. Returning false
     * means close/cancellation already won and the caller must clear any token.
     */
    private boolean deliverInputAuth(
            InputAuthRequest request,
            InputAuthCallback callback,
            InputAuthResult result
    ) {
        // On the stale path the token is left for the caller to clear; here only the no-callback
        // case clears it.
        synchronized (lifecycleLock) {
            if (!isInputAuthRequestCurrentLocked(request)) {
                return false;
            }
            if (callback != null) {
                callback.onComplete(result);
            } else {
                result.clearToken();
            }
            return true;
        }
    }

    /**
     * Sends the request, then receives with a timeout that is the shorter of the time to the
     * overall deadline and the time to the next resend, in whole milliseconds rounded up and at
     * least 1; on timeout the loop returns to the top, where a due resend goes out through
     * sendIfCurrent.
     */
    private JSONObject sendAndReceiveMatchingInputAuthResponse(
            DatagramSocket socket,
            InetAddress expectedAddress,
            int expectedPort,
            String requestId,
            byte[] requestBytes,
            long deadlineNanos,
            InputAuthRequest ownedRequest
    ) throws Exception {
        byte[] buffer = new byte[RESPONSE_BUFFER_BYTES];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long identicalSendUntilNanos = 0L;
        while (true) {
            long now = System.nanoTime();
            if (remainingTimeoutMs(deadlineNanos, now) == 0) {
                return null;
            }
            // Zero marks that nothing has been sent yet.
            if (identicalSendUntilNanos == 0L
                    || now >= identicalSendUntilNanos) {
                DatagramPacket requestPacket = new DatagramPacket(
                        requestBytes,
                        requestBytes.length,
                        expectedAddress,
                        expectedPort
                );
                if (!sendIfCurrent(ownedRequest.generation, ownedRequest,
                        socket, requestPacket)) {
                    return null;
                }
                identicalSendUntilNanos = deadlineAfter(
                        now,
                        INPUT_AUTH_RETRY_INTERVAL_MS
                );
            }
            // Example: 2.3 ms until the next resend rounds up to 3 ms, and if the resend time has
            // already passed 1 ms is used.
            long retryNanos = identicalSendUntilNanos - System.nanoTime();
            long retryMsLong = retryNanos <= 0L
                    ? 1L
                    : Math.min(
                            Integer.MAX_VALUE,
                            (retryNanos + 999_999L) / 1_000_000L
                    );
            int receiveTimeout = Math.max(
                    1,
                    Math.min(
                            remainingTimeoutMs(deadlineNanos, System.nanoTime()),
                            (int) retryMsLong
                    )
            );
            socket.setSoTimeout(receiveTimeout);
            packet.setLength(buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timeout) {
                continue;
            }
            if (deadlineNanos - System.nanoTime() <= 0L) {
                return null;
            }
            if (!expectedAddress.equals(packet.getAddress())
                    || packet.getPort() != expectedPort
                    || packet.getLength() >= buffer.length) {
                continue;
            }
            JSONObject response;
            try {
                response = new JSONObject(
                        new String(
                                packet.getData(),
                                packet.getOffset(),
                                packet.getLength(),
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception ignored) {
                continue;
            }
            // Valid JSON datagrams with any other header are ignored; no other message types are
            // handled during pairing.
            if (isExpectedResponseHeader(
                    response,
                    "input-auth-status",
                    requestId
            )) {
                return response;
            }
        }
    }

    /**
     * 2048-bit RSA key pair made once per client; any failure becomes an IllegalStateException
     * from the constructor.
     */
    private static KeyPair createInputAuthKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "RSA input pairing is unavailable",
                    exception
            );
        }
    }

    /**
     * Parallel arrays indexed by profile: for every listed profile the bitrate must lie in 6000 to
     * 60000 kbps and be a whole number of 1000 steps above the minimum, so 7000 passes and 7500
     * fails; an unknown profile fails.
     */
    private static boolean isValidBitrate(String profile, int bitrateKbps) {
        String[] profiles = {
                "h264720p30",
                "h264720p60",
                "h2641080p30",
                "h2641080p60",
                "hevc1080p30",
                "hevc1080p60",
                "hevc2160p30",
                "hevc2160p60",
        };
        int[] minimums = {
                6_000, 6_000, 6_000, 6_000,
                6_000, 6_000, 6_000, 6_000,
        };
        int[] maximums = {
                60_000, 60_000, 60_000, 60_000,
                60_000, 60_000, 60_000, 60_000,
        };
        int[] steps = {
                1_000, 1_000, 1_000, 1_000,
                1_000, 1_000, 1_000, 1_000,
        };
        for (int index = 0; index < profiles.length; index++) {
            if (profiles[index].equals(profile)) {
                return bitrateKbps >= minimums[index]
                        && bitrateKbps <= maximums[index]
                        && (bitrateKbps - minimums[index]) % steps[index] == 0;
            }
        }
        return false;
    }

    /**
     * UUID.fromString also accepts forms such as uppercase hex; comparing with its toString keeps
     * only the lowercase canonical form, and null or malformed input gives false.
     */
    private static boolean isCanonicalUuid(String value) {
        try {
            return value != null
                    && UUID.fromString(value)
                    .toString().equals(value);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Accepts exactly 43 bytes, each a letter, digit, hyphen or underscore, which is the URL-safe
     * Base64 alphabet without padding.
     */
    private static boolean isValidSessionToken(byte[] tokenBytes) {
        if (tokenBytes == null || tokenBytes.length != 43) {
            return false;
        }
        for (byte value : tokenBytes) {
            int character = value & 0xff;
            if (!((character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '-' || character == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Query receive loop with the same source, size and header filtering as the set loop; it
     * discards every non-matching message and ends once the top-of-loop check finds the deadline
     * passed.
     */
    private static JSONObject receiveMatchingResponse(
            DatagramSocket socket,
            InetAddress expectedAddress,
            int expectedPort,
            String type,
            String requestId,
            long deadlineNanos
    ) throws Exception {
        byte[] buffer = new byte[RESPONSE_BUFFER_BYTES];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true) {
            int remainingTimeoutMs =
                    remainingTimeoutMs(deadlineNanos, System.nanoTime());
            if (remainingTimeoutMs == 0) {
                return null;
            }
            socket.setSoTimeout(remainingTimeoutMs);
            packet.setLength(buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timeout) {
                continue;
            }
            if (deadlineNanos - System.nanoTime() <= 0L) {
                return null;
            }
            if (!expectedAddress.equals(packet.getAddress())
                    || packet.getPort() != expectedPort
                    || packet.getLength() >= buffer.length) {
                continue;
            }
            JSONObject response;
            try {
                response = new JSONObject(
                        new String(
                                packet.getData(),
                                packet.getOffset(),
                                packet.getLength(),
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception ignored) {
                continue;
            }
            if (!isExpectedResponseHeader(response, type, requestId)) {
                continue;
            }
            return response;
        }
    }

    /**
     * The version must be an integral JSON number equal to VERSION, and type and requestId must be
     * strings equal to the expected ones; a version of 1.0 or "1" fails.
     */
    private static boolean isExpectedResponseHeader(
            JSONObject response,
            String type,
            String requestId
    ) {
        Object responseVersion = response.opt("version");
        Object responseType = response.opt("type");
        Object responseRequestId = response.opt("requestId");
        return (responseVersion instanceof Byte
                || responseVersion instanceof Short
                || responseVersion instanceof Integer
                || responseVersion instanceof Long)
                && ((Number) responseVersion).longValue() == VERSION
                && responseType instanceof String
                && type.equals(responseType)
                && responseRequestId instanceof String
                && requestId.equals(responseRequestId);
    }

    /**
     * Converts milliseconds to nanoseconds in long arithmetic; callers compare the result with
     * System.nanoTime readings by subtraction.
     */
    private static long deadlineAfter(long startNanos, int timeoutMs) {
        return startNanos + (timeoutMs * 1_000_000L);
    }

    /**
     * Rounds up to whole milliseconds and never returns 0 for a future deadline: 1 ns left gives
     * 1, 1.5 ms gives 2, exactly 2 ms gives 2; 0 means the deadline has passed.
     */
    private static int remainingTimeoutMs(long deadlineNanos, long nowNanos) {
        long remainingNanos = deadlineNanos - nowNanos;
        if (remainingNanos <= 0L) {
            return 0;
        }
        long remainingMs = (remainingNanos - 1L) / 1_000_000L + 1L;
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remainingMs));
    }

    /**
     * Failure results carry no envelope, so modern and authoritative are false and no provenance
     * is attached.
     */
    private static Result failed(String requestId, String message) {
        return new Result(requestId, false, "", false, message, null, null);
    }

    private static InputAuthResult failedInputAuth(
            String requestId,
            String message
    ) {
        // Empty token array, so clearing a failure's token changes nothing.
        return new InputAuthResult(requestId, false, "", new byte[0], message);
    }

    /**
     * Serves as both the queued Runnable and the map entry for one pairing request; cancellation
     * and currency checks compare this exact object.
     */
    private final class InputAuthRequest implements Runnable {
        private final String requestId;
        private final InputAuthCallback callback;
        private final long generation;
        private final String bootstrapOfferId;
        private final String bootstrapServerInstanceId;
        private final String bootstrapInputSessionId;
        /**
         * socket and cancelled are read and written only under lifecycleLock.
         */
        private DatagramSocket socket;
        private boolean cancelled;

        private InputAuthRequest(
                String requestId,
                InputAuthCallback callback,
                long generation,
                String bootstrapOfferId,
                String bootstrapServerInstanceId,
                String bootstrapInputSessionId
        ) {
            this.requestId = requestId;
            this.callback = callback;
            this.generation = generation;
            this.bootstrapOfferId = bootstrapOfferId;
            this.bootstrapServerInstanceId = bootstrapServerInstanceId;
            this.bootstrapInputSessionId = bootstrapInputSessionId;
        }

        @Override
        public void run() {
            InputAuthResult result = null;
            boolean delivered = false;
            try {
                result = QualityControlClient.this.sendAndReceiveInputAuth(
                        requestId,
                        this
                );
                if (result == null) {
                    return;
                }
                // Delivery fails if the request was cancelled or the client closed while the
                // exchange ran.
                delivered = QualityControlClient.this.deliverInputAuth(
                        this,
                        callback,
                        result
                );
            } finally {
                // Removes only this object's entry, then zeroes the token of any result that was
                // not handed to a callback.
                synchronized (lifecycleLock) {
                    inputAuthRequests.remove(requestId, this);
                }
                if (!delivered && result != null) {
                    result.clearToken();
                }
            }
        }
    }

    public interface Callback {
        void onComplete(Result result);
    }

    public interface InputAuthCallback {
        void onComplete(InputAuthResult result);
    }

    /**
     * ok, profile, streaming and message hold the effective values computed in sendAndReceive; the
     * remaining fields copy parts of the envelope and are null or false when it is absent.
     */
    public static final class Result {
        public final String requestId;
        public final boolean ok;
        public final String profile;
        public final boolean streaming;
        public final String message;
        public final StreamStatus.Envelope envelope;
        public final boolean modern;
        public final boolean authoritative;
        public final String serverInstanceId;
        public final StreamStatus stream;
        public final ReceiverPrepareProvenance receiverPrepareProvenance;

        private Result(
                String requestId,
                boolean ok,
                String profile,
                boolean streaming,
                String message,
                StreamStatus.Envelope envelope,
                ReceiverPrepareProvenance receiverPrepareProvenance
        ) {
            this.requestId = requestId;
            this.ok = ok;
            this.profile = profile;
            this.streaming = streaming;
            this.message = message;
            this.envelope = envelope;
            this.modern = envelope != null && envelope.modern;
            this.authoritative =
                    envelope != null && envelope.authoritative;
            this.serverInstanceId =
                    envelope == null ? null : envelope.serverInstanceId;
            this.stream = envelope != null ? envelope.stream : null;
            this.receiverPrepareProvenance = receiverPrepareProvenance;
        }
    }

    /**
     * Keeps the decrypted session token private; a receiver takes it with takeTokenBytes, or it is
     * cleared by clearToken.
     */
    public static final class InputAuthResult {
        public final String requestId;
        public final boolean ok;
        public final String sessionId;
        public final String message;
        private byte[] tokenBytes;

        private InputAuthResult(
                String requestId,
                boolean ok,
                String sessionId,
                byte[] tokenBytes,
                String message
        ) {
            this.requestId = requestId;
            this.ok = ok;
            this.sessionId = sessionId;
            this.tokenBytes = tokenBytes == null ? new byte[0] : tokenBytes;
            this.message = message;
        }

        /** Transfers the private bytes to the caller and clears this result. */
        public synchronized byte[] takeTokenBytes() {
            // After the swap, clearToken no longer reaches the returned array, so wiping it is up
            // to the caller.
            byte[] value = tokenBytes;
            tokenBytes = new byte[0];
            return value;
        }

        /**
         * Zeroes the current array before replacing it; after takeTokenBytes it only zeroes the
         * empty array.
         */
        public synchronized void clearToken() {
            Arrays.fill(tokenBytes, (byte) 0);
            tokenBytes = new byte[0];
        }
    }
}
