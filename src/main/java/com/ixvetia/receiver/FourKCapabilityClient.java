/*
 * Asks a host over UDP whether a requested 2160p HEVC profile may be used, and separately holds
 * one pending quality selection that must still match its stream context when the answer arrives.
 * query hands each request to a single daemon worker thread, with room for one more waiting. The
 * worker sends a JSON request built from the Evidence on its own socket, resending it until a
 * matching JSON reply arrives or a deadline passes. parseResponse checks the reply strictly, and
 * the Result goes to the callback while lifecycleLock is held. cancel and close share that lock
 * with the worker through the live and cancelled id sets, lifecycleGeneration and the active
 * socket, so a stopped request gets no callback and its blocked receive is woken by closing the
 * socket.
 */
package com.ixvetia.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks run while lifecycleLock is held, so cancel, close, query and the worker's checks wait
 * until a callback returns.
 */
public final class FourKCapabilityClient {
    private static final int VERSION = 1;
    /**
     * Total budget for one query, counted from just before the first send; with the 8-second retry
     * interval this gives about four sends, at roughly 0, 8, 16 and 24 seconds.
     */
    private static final int RESPONSE_TIMEOUT_MS = 32000;
    private static final int RETRY_INTERVAL_MS = 8000;
    /**
     * receive cuts longer datagrams down to the buffer size, so a reply that fills all 4096 bytes
     * is treated as possibly cut and skipped; usable replies are at most 4095 bytes.
     */
    private static final int RESPONSE_BUFFER_BYTES = 4096;
    /**
     * With one worker thread and one queue slot, one query can run and one can wait; a third
     * concurrent query is rejected and answered at once with a busy failure.
     */
    private static final int REQUEST_QUEUE_CAPACITY = 1;

    public interface Callback {
        void onComplete(Result result);
    }

    /**
     * Device facts copied field by field into the request JSON; a null decoder becomes an empty
     * string so the JSON always carries a string.
     */
    public static final class Evidence {
        public final boolean tvEligible;
        public final String decoder;
        public final int displayWidth;
        public final int displayHeight;
        public final int displayRefreshMilliHz;
        public final boolean hevc2160p60;
        public Evidence(boolean tvEligible, String decoder, int displayWidth, int displayHeight, int displayRefreshMilliHz, boolean hevc2160p60) {
            this.tvEligible = tvEligible;
            this.decoder = decoder == null ? "" : decoder;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.displayRefreshMilliHz = displayRefreshMilliHz;
            this.hevc2160p60 = hevc2160p60;
        }
    }

    /**
     * Failed results built by this class have ok false, both profile flags false and status
     * "failed"; requestedProfile, reason and status are never null.
     */
    public static final class Result {
        public final String requestId;
        public final String requestedProfile;
        public final boolean ok;
        public final boolean hevc2160p30;
        public final boolean hevc2160p60;
        public final String reason;
        public final String status;
        private Result(String requestId, String requestedProfile, boolean ok, boolean hevc2160p30, boolean hevc2160p60, String reason, String status) {
            this.requestId = requestId;
            this.requestedProfile = requestedProfile == null ? "" : requestedProfile;
            this.ok = ok;
            this.hevc2160p30 = hevc2160p30;
            this.hevc2160p60 = hevc2160p60;
            this.reason = reason == null ? "" : reason;
            this.status = status == null ? "" : status;
        }
    }

    /**
     * An empty requestId means nothing is armed; every public method synchronizes on the instance,
     * and clearLocked resets all fields to that unarmed state.
     */
    public static final class PendingQualitySelection {
        private String requestId = "";
        private String desiredProfile = "";
        private String authorityHost = "";
        private long controlEpoch;
        private String serverInstanceId = "";
        private String sessionId = "";
        private long generation;
        private String streamBinding = "";
        private long focusEpoch;

        public synchronized boolean arm(
                String requestId,
                String desiredProfile,
                String authorityHost,
                long controlEpoch,
                String serverInstanceId,
                String sessionId,
                long generation,
                String streamBinding,
                long focusEpoch) {
            // Clearing first means a rejected arm leaves nothing armed, not the previous
            // selection. controlEpoch and generation must be positive, while focusEpoch may be
            // zero; for example, generation 0 returns false and isArmed then returns false.
            clearLocked();
            if (!isFourKProfile(desiredProfile)
                    || !hasValue(requestId)
                    || !hasValue(authorityHost)
                    || controlEpoch <= 0L
                    || !hasValue(serverInstanceId)
                    || !hasValue(sessionId)
                    || generation <= 0L
                    || !hasValue(streamBinding)
                    || focusEpoch < 0L) {
                return false;
            }
            this.requestId = requestId;
            this.desiredProfile = desiredProfile;
            this.authorityHost = authorityHost;
            this.controlEpoch = controlEpoch;
            this.serverInstanceId = serverInstanceId;
            this.sessionId = sessionId;
            this.generation = generation;
            this.streamBinding = streamBinding;
            this.focusEpoch = focusEpoch;
            return true;
        }

        public synchronized void clear() {
            clearLocked();
        }

        /**
         * Clears only when the armed id equals the given one, so a late completion for an older
         * request cannot wipe a newer arming; an unarmed holder never matches.
         */
        public synchronized void clearForRequest(String expectedRequestId) {
            if (hasValue(this.requestId) && this.requestId.equals(expectedRequestId)) {
                clearLocked();
            }
        }

        /**
         * Returns false with no change when nothing is armed; otherwise the selection is kept only
         * if all six context values equal the armed ones, and any mismatch clears it. Profile and
         * focusEpoch are not compared here.
         */
        public synchronized boolean retainOnlyMatchingStream(
                String authorityHost,
                long controlEpoch,
                String serverInstanceId,
                String sessionId,
                long generation,
                String streamBinding) {
            if (!hasValue(requestId)) return false;
            boolean matches = authorityMatches(
                    authorityHost,
                    controlEpoch,
                    serverInstanceId,
                    sessionId,
                    generation,
                    streamBinding);
            if (!matches) {
                clearLocked();
            }
            return matches;
        }

        /**
         * A different or absent request id leaves the selection untouched and returns false. A
         * matching id always clears it, even when the result is false, so each arming is consumed
         * at most once. For example, if hevc2160p60 is armed at focusEpoch 3 and a matching ok
         * response for hevc2160p60 arrives with focusEpoch 4, the selection is cleared and false
         * is returned.
         */
        public synchronized boolean consumeIfMatches(
                String requestId,
                String desiredProfile,
                boolean currentHeroFocus,
                String authorityHost,
                long controlEpoch,
                String serverInstanceId,
                String sessionId,
                long generation,
                String streamBinding,
                long focusEpoch,
                String responseProfile,
                boolean responseOk) {
            if (!hasValue(this.requestId) || !this.requestId.equals(requestId)) {
                return false;
            }
            // The armed values are read, and the context compared, before clearLocked resets them.
            String armedProfile = this.desiredProfile;
            long armedFocusEpoch = this.focusEpoch;
            boolean authorityMatches = authorityMatches(
                    authorityHost,
                    controlEpoch,
                    serverInstanceId,
                    sessionId,
                    generation,
                    streamBinding);
            clearLocked();
            return responseOk
                    && armedProfile.equals(desiredProfile)
                    && armedProfile.equals(responseProfile)
                    && currentHeroFocus
                    && armedFocusEpoch == focusEpoch
                    && authorityMatches;
        }

        public synchronized boolean isArmed() {
            return hasValue(this.requestId);
        }

        /**
         * The caller must hold the instance lock. It calls equals on the armed strings, which are
         * non-empty after arm, so null arguments give false and do not throw.
         */
        private boolean authorityMatches(
                String authorityHost,
                long controlEpoch,
                String serverInstanceId,
                String sessionId,
                long generation,
                String streamBinding) {
            return this.authorityHost.equals(authorityHost)
                    && this.controlEpoch == controlEpoch
                    && this.serverInstanceId.equals(serverInstanceId)
                    && this.sessionId.equals(sessionId)
                    && this.generation == generation
                    && this.streamBinding.equals(streamBinding);
        }

        private void clearLocked() {
            requestId = "";
            desiredProfile = "";
            authorityHost = "";
            controlEpoch = 0L;
            serverInstanceId = "";
            sessionId = "";
            generation = 0L;
            streamBinding = "";
            focusEpoch = 0L;
        }

        private static boolean hasValue(String value) {
            return value != null && value.length() > 0;
        }
    }

    private final String host;
    private final int port;
    private final Object lifecycleLock = new Object();
    private final ThreadPoolExecutor executor;
    /**
     * Ids accepted by the executor and not yet finished; a worker may proceed or deliver only
     * while its id is here.
     */
    private final Set<String> liveRequestIds = new HashSet<>();
    /**
     * Ids marked by cancel; finishRequest or close removes them.
     */
    private final Set<String> cancelledRequestIds = new HashSet<>();
    /**
     * close increments this; each task captures the value at submission, so anything it produces
     * after close fails isCurrentLocked.
     */
    private long lifecycleGeneration = 1L;
    private boolean closed;
    /**
     * The socket and id of the request now sending or receiving, so cancel and close can close the
     * socket and wake a blocked receive.
     */
    private DatagramSocket activeSocket;
    private String activeRequestId = "";

    /**
     * The host is trimmed, but the port is not checked here; an out-of-range port makes the
     * DatagramPacket constructor throw, and sendAndReceive turns that into a failed Result.
     */
    public FourKCapabilityClient(String host, int port) {
        if (host == null || host.trim().length() == 0) throw new IllegalArgumentException("host is required");
        this.host = host.trim();
        this.port = port;
        // AbortPolicy throws RejectedExecutionException once the single thread is busy and the
        // one-slot queue is full; query catches it.
        this.executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(REQUEST_QUEUE_CAPACITY),
                new ThreadPoolExecutor.AbortPolicy());
        // Daemon threads, so an unfinished query does not keep the JVM alive.
        this.executor.setThreadFactory(new ThreadFactory() {
            @Override public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "tvgame-4k-capability");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Invalid arguments throw. Otherwise it returns a fresh random id that can be passed to
     * cancel. After close it returns an id without running anything or calling back, and a null
     * callback is allowed.
     */
    public String query(final String requestedProfile, final Evidence evidence, final Callback callback) {
        if (!isFourKProfile(requestedProfile)) throw new IllegalArgumentException("requestedProfile is invalid");
        if (evidence == null) throw new IllegalArgumentException("evidence is required");
        final String requestId = UUID.randomUUID().toString();
        final long generation;
        boolean busy = false;
        synchronized (lifecycleLock) {
            if (closed) return requestId;
            generation = lifecycleGeneration;
            // The id is added before execute so that a worker starting at once already sees its
            // request as current.
            liveRequestIds.add(requestId);
            try {
                executor.execute(new Runnable() {
                    @Override public void run() {
                        try {
                            Result result = sendAndReceive(requestId, requestedProfile, evidence, generation);
                            // A null result means the request stopped being current, so nothing is
                            // delivered. deliverTracked checks again under the lock, so a cancel
                            // that lands after the result is built still suppresses the callback.
                            if (result != null) deliverTracked(generation, requestId, callback, result);
                        } finally {
                            // Runs even if sendAndReceive or the callback throws, so the id always
                            // leaves both sets.
                            finishRequest(requestId);
                        }
                    }
                });
            } catch (RejectedExecutionException rejected) {
                liveRequestIds.remove(requestId);
                busy = true;
            }
        }
        // Delivered on the caller's thread after the lock is released; deliver takes it again and
        // drops the result if close ran in between. It checks only the generation because the id
        // is no longer live.
        if (busy) {
            deliver(
                    generation,
                    callback,
                    failed(requestId, requestedProfile, "4K 能力检测请求繁忙"));
        }
        return requestId;
    }

    /**
     * Returns true only the first time a live id is cancelled; it returns false for empty,
     * unknown, finished or already-cancelled ids and after close. Closing the active socket makes
     * a blocked receive throw; the failure that follows is then dropped by deliverTracked. A
     * queued request that was cancelled returns null at its first currency check.
     */
    public boolean cancel(String requestId) {
        if (requestId == null || requestId.length() == 0) return false;
        synchronized (lifecycleLock) {
            if (closed || !liveRequestIds.contains(requestId)) return false;
            boolean changed = cancelledRequestIds.add(requestId);
            if (requestId.equals(activeRequestId) && activeSocket != null) {
                activeSocket.close();
            }
            return changed;
        }
    }

    /**
     * Repeat calls do nothing. Setting closed and bumping the generation makes every later
     * currency check fail. shutdownNow interrupts the worker and drops a queued task, which then
     * never runs or calls back.
     */
    public void close() {
        synchronized (lifecycleLock) {
            if (closed) return;
            lifecycleGeneration += 1L;
            closed = true;
            DatagramSocket socket = activeSocket;
            activeSocket = null;
            activeRequestId = "";
            if (socket != null) {
                socket.close();
            }
            liveRequestIds.clear();
            cancelledRequestIds.clear();
            executor.shutdownNow();
        }
    }

    /**
     * Returns null only when the request stopped being current. Otherwise it returns a Result: a
     * timeout gives one failure reason, and any other exception, such as name lookup, socket or
     * send errors or a socket closed by cancel, gives the general failure.
     */
    private Result sendAndReceive(String requestId, String requestedProfile, Evidence evidence, long generation) {
        DatagramSocket socket = null;
        try {
            JSONObject request = new JSONObject();
            request.put("version", VERSION);
            request.put("type", "quality-capability-query");
            request.put("requestId", requestId);
            request.put("requestedProfile", requestedProfile);
            request.put("tvEligible", evidence.tvEligible);
            request.put("decoder", evidence.decoder);
            request.put("displayWidth", evidence.displayWidth);
            request.put("displayHeight", evidence.displayHeight);
            request.put("displayRefreshMilliHz", evidence.displayRefreshMilliHz);
            request.put("hevc2160p60", evidence.hevc2160p60);
            byte[] requestBytes = request.toString().getBytes(StandardCharsets.UTF_8);
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            // The currency check and the registration share one locked step, so cancel or close
            // either finds this socket and closes it, or the check fails and the method returns
            // null; there is no window in which a cancel misses the socket.
            synchronized (lifecycleLock) {
                if (!isRequestCurrentLocked(generation, requestId)) return null;
                activeSocket = socket;
                activeRequestId = requestId;
            }
            DatagramPacket packet = new DatagramPacket(requestBytes, requestBytes.length, address, port);
            long deadline = deadlineAfter(System.nanoTime(), RESPONSE_TIMEOUT_MS);
            while (true) {
                int remainingTimeout = remainingTimeoutMs(deadline, System.nanoTime());
                if (remainingTimeout <= 0) {
                    return failed(requestId, requestedProfile, "电脑端 4K 持续能力检测超时");
                }
                // The check and the send happen under one lock, so a request cancelled or closed
                // just before this point is never sent again; a cancel waits for the send to
                // finish.
                synchronized (lifecycleLock) {
                    if (!isRequestCurrentLocked(generation, requestId)
                            || activeSocket != socket
                            || !requestId.equals(activeRequestId)) {
                        return null;
                    }
                    // Resend the same request each retry interval until a matching response or the deadline.
                    socket.send(packet);
                }
                // Each receive window ends at the next retry point or the overall deadline,
                // whichever is earlier. For example, a window opened at 24 s is capped at the 32 s
                // deadline, after which the loop reports a timeout.
                long receiveDeadline = Math.min(
                        deadline,
                        deadlineAfter(System.nanoTime(), RETRY_INTERVAL_MS));
                JSONObject response =
                        receiveMatchingResponse(socket, address, port, requestId, receiveDeadline);
                // The first reply with a matching header ends the loop, even if parseResponse then
                // rejects its body; there is no retry after an invalid reply.
                if (response != null) {
                    return parseResponse(requestId, requestedProfile, response);
                }
            }
        } catch (SocketTimeoutException e) {
            return failed(requestId, requestedProfile, "电脑端 4K 持续能力检测超时");
        } catch (Exception e) {
            return failed(requestId, requestedProfile, "无法完成电脑端 4K 能力检测");
        } finally {
            // The active fields are cleared only if they still point at this socket, since close
            // may already have cleared them; the socket is closed in every case.
            if (socket != null) {
                synchronized (lifecycleLock) {
                    if (activeSocket == socket) {
                        activeSocket = null;
                        activeRequestId = "";
                    }
                }
                socket.close();
            }
        }
    }

    /**
     * Returns the first datagram from the expected address and port that parses as JSON and has a
     * matching header, skipping all others, and returns null at the deadline. Other socket errors
     * propagate to the caller.
     */
    private static JSONObject receiveMatchingResponse(
            DatagramSocket socket,
            InetAddress expectedAddress,
            int expectedPort,
            String requestId,
            long deadlineNanos) throws Exception {
        byte[] responseBytes = new byte[RESPONSE_BUFFER_BYTES];
        DatagramPacket packet = new DatagramPacket(responseBytes, responseBytes.length);
        while (true) {
            int timeout = remainingTimeoutMs(deadlineNanos, System.nanoTime());
            // remainingTimeoutMs returns at least 1 while any time remains, so 0 is never passed
            // to setSoTimeout, where it would mean wait forever.
            if (timeout == 0) return null;
            socket.setSoTimeout(timeout);
            // receive shrinks the packet length to the last datagram's size, so the length is
            // reset before each receive to allow a full buffer again.
            packet.setLength(responseBytes.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException timedOut) {
                return null;
            }
            // Datagrams from any address or port other than the resolved target are ignored.
            if (!expectedAddress.equals(packet.getAddress()) || packet.getPort() != expectedPort) {
                continue;
            }
            if (packet.getLength() >= responseBytes.length) continue;
            JSONObject response;
            try {
                response = new JSONObject(new String(
                        packet.getData(),
                        packet.getOffset(),
                        packet.getLength(),
                        StandardCharsets.UTF_8));
            } catch (RuntimeException ignored) {
                continue;
            }
            if (matchesHeader(response, requestId)) return response;
        }
    }

    /**
     * The version must be an integer type equal to VERSION, so 1.0 parsed as a Double fails. The
     * requestId must be a String, so a numeric id never matches.
     */
    private static boolean matchesHeader(JSONObject response, String requestId) {
        Object version = response.opt("version");
        Object type = response.opt("type");
        Object responseRequestId = response.opt("requestId");
        return isStrictInteger(version, VERSION)
                && "quality-capability-status".equals(type)
                && (responseRequestId instanceof String)
                && requestId.equals(responseRequestId);
    }

    /**
     * Malformed replies become failed Results and never exceptions. The reply needs exactly eight
     * keys, all of them named, then the right value types, then consistent values.
     */
    private static Result parseResponse(String requestId, String requestedProfile, JSONObject response) {
        if (response.length() != 8
                || !response.has("version")
                || !response.has("type")
                || !response.has("requestId")
                || !response.has("requestedProfile")
                || !response.has("ok")
                || !response.has("profiles")
                || !response.has("reason")
                || !response.has("status")) {
            return failed(requestId, requestedProfile, "电脑返回了无效的 4K 能力响应");
        }
        Object responseProfile = response.opt("requestedProfile");
        Object okValue = response.opt("ok");
        Object profilesValue = response.opt("profiles");
        Object reasonValue = response.opt("reason");
        Object statusValue = response.opt("status");
        if (!(responseProfile instanceof String)
                || !requestedProfile.equals(responseProfile)
                || !(okValue instanceof Boolean)
                || !(profilesValue instanceof JSONArray)
                || !(reasonValue instanceof String)) {
            return failed(requestId, requestedProfile, "电脑返回了无效的 4K 能力响应");
        }
        String reason = (String) reasonValue;
        if (!isSafeReason(reason) || !(statusValue instanceof String) || !isCapabilityStatus((String) statusValue)) {
            return failed(requestId, requestedProfile, "电脑返回了无效的 4K 能力响应");
        }
        JSONArray profiles = (JSONArray) profilesValue;
        // At most one known 4K profile may be reported.
        if (profiles.length() > 1) {
            return failed(requestId, requestedProfile, "电脑返回了无效的 4K 档位列表");
        }
        boolean hevc2160p30 = false;
        boolean hevc2160p60 = false;
        for (int i = 0; i < profiles.length(); i++) {
            Object profile = profiles.opt(i);
            if (!(profile instanceof String)) {
                return failed(requestId, requestedProfile, "电脑返回了无效的 4K 档位列表");
            }
            if ("hevc2160p30".equals(profile)) {
                hevc2160p30 = true;
            } else if ("hevc2160p60".equals(profile)) {
                hevc2160p60 = true;
            } else {
                return failed(requestId, requestedProfile, "电脑返回了无效的 4K 档位列表");
            }
        }
        boolean ok = (Boolean) okValue;
        // Any profile other than hevc2160p30 counts as hevc2160p60; query lets only those two
        // through.
        boolean hasRequestedProfile = "hevc2160p30".equals(requestedProfile)
                ? hevc2160p30
                : hevc2160p60;
        // A reported profile must be the requested one. For example, a request for hevc2160p60
        // answered with ["hevc2160p30"] fails as contradictory.
        if ((hevc2160p30 || hevc2160p60) && !hasRequestedProfile) {
            return failed(requestId, requestedProfile, "电脑返回了矛盾的 4K 能力响应");
        }
        if (!ok && (hevc2160p30 || hevc2160p60)) {
            return failed(requestId, requestedProfile, "电脑返回了矛盾的 4K 能力响应");
        }
        String status = (String) statusValue;
        // Status must agree with ok and the list: allowed needs ok and the requested profile
        // listed, denied needs ok with an empty list, and failed needs ok false with an empty
        // list. For example, denied with ok true and [] gives a Result with ok true, both flags
        // false and status "denied".
        if ("allowed".equals(status) && (!ok || !hasRequestedProfile)) {
            return failed(requestId, requestedProfile, "电脑返回了矛盾的 4K 能力响应");
        }
        if ("denied".equals(status) && (!ok || hevc2160p30 || hevc2160p60)) {
            return failed(requestId, requestedProfile, "电脑返回了矛盾的 4K 能力响应");
        }
        if ("failed".equals(status) && (ok || hevc2160p30 || hevc2160p60)) {
            return failed(requestId, requestedProfile, "电脑返回了矛盾的 4K 能力响应");
        }
        return new Result(
                requestId,
                requestedProfile,
                ok,
                ok && hevc2160p30,
                ok && hevc2160p60,
                reason,
                status);
    }

    /**
     * Checks only the generation; it is used for busy results whose id is not tracked.
     */
    private void deliver(long generation, Callback callback, Result result) {
        synchronized (lifecycleLock) {
            if (!isCurrentLocked(generation)) return;
            if (callback != null) callback.onComplete(result);
        }
    }

    /**
     * Also requires the id to be live and not cancelled.
     */
    private void deliverTracked(long generation, String requestId, Callback callback, Result result) {
        synchronized (lifecycleLock) {
            if (!isRequestCurrentLocked(generation, requestId)) return;
            if (callback != null) callback.onComplete(result);
        }
    }

    /**
     * activeRequestId is cleared here only when the socket was already released; sendAndReceive
     * normally clears both in its finally block.
     */
    private void finishRequest(String requestId) {
        synchronized (lifecycleLock) {
            liveRequestIds.remove(requestId);
            cancelledRequestIds.remove(requestId);
            if (requestId.equals(activeRequestId) && activeSocket == null) {
                activeRequestId = "";
            }
        }
    }

    /**
     * The caller must hold lifecycleLock; the same holds for isCurrentLocked.
     */
    private boolean isRequestCurrentLocked(long generation, String requestId) {
        return isCurrentLocked(generation)
                && liveRequestIds.contains(requestId)
                && !cancelledRequestIds.contains(requestId);
    }

    private boolean isCurrentLocked(long generation) {
        return !closed && lifecycleGeneration == generation;
    }

    /**
     * Floating-point and big-number values are refused even when they are numerically equal to
     * expected.
     */
    private static boolean isStrictInteger(Object value, long expected) {
        return (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() == expected;
    }

    /**
     * Allows at most 256 chars and rejects ISO control characters other than newline and tab; for
     * example, text containing a carriage return is refused.
     */
    private static boolean isSafeReason(String value) {
        if (value == null || value.length() > 256) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isISOControl(ch) && ch != '\n' && ch != '\t') return false;
        }
        return true;
    }

    private static boolean isFourKProfile(String value) {
        return "hevc2160p30".equals(value) || "hevc2160p60".equals(value);
    }

    private static boolean isCapabilityStatus(String value) {
        return "allowed".equals(value)
                || "denied".equals(value)
                || "failed".equals(value);
    }

    /**
     * Rounds up to whole milliseconds and caps the result at Integer.MAX_VALUE. For example, 1 ns
     * gives 1, 1,000,000 ns gives 1, and 1,500,000 ns gives (1,499,999 / 1,000,000) + 1 = 2.
     */
    private static int remainingTimeoutMs(long deadlineNanos, long nowNanos) {
        long remaining = deadlineNanos - nowNanos;
        if (remaining <= 0L) return 0;
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (remaining - 1L) / 1_000_000L + 1L));
    }

    /**
     * Multiplying by a long literal widens durationMs first, so the product cannot overflow int.
     */
    private static long deadlineAfter(long nowNanos, int durationMs) {
        return nowNanos + durationMs * 1_000_000L;
    }

    private static Result failed(String requestId, String requestedProfile, String reason) {
        return new Result(requestId, requestedProfile, false, false, false, reason, "failed");
    }
}
