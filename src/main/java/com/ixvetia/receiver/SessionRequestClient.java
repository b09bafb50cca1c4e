package com.ixvetia.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Sends the home controller's session requests (start/stop) to the selected PC's control port and
 * hands each matching session-status back. One request runs at a time: a new one replaces it.
 * Each request uses a fresh socket and is resent unchanged until a final status.
 */
final class SessionRequestClient {
    interface Listener {
        /** Every matching reply, in order; the first one commits the optimistic request. */
        void onStatus(String operation, String requestId, String status, String message);

        /** No reply at all within NO_REPLY_MS, or the send failed: the request is undone. */
        void onNoReply(String operation, String requestId);

        /** Replies came, but no final status within GIVE_UP_MS, or the send failed after one. */
        void onGiveUp(String operation, String requestId);
    }

    static final int RESEND_INTERVAL_MS = 1000;
    static final int NO_REPLY_MS = 3000;
    /** Covers the PC's 16 s bootstrap and 16 s after its commit. */
    static final int GIVE_UP_MS = 40_000;
    private static final int RECEIVE_SLICE_MS = 100;
    private static final int MAX_REPLY_BYTES = 4096;
    private static final Set<String> STATUSES = new HashSet<>(Arrays.asList(
            "accepted", "starting", "ready", "failed", "busy"));
    private static final Set<String> REPLY_KEYS = new HashSet<>(Arrays.asList(
            "version", "type", "requestId", "operation", "serverInstanceId", "status", "message"));

    private final Executor callbackExecutor;
    private Request current;

    /** Listener calls run on callbackExecutor, never on the request thread. */
    SessionRequestClient(Executor callbackExecutor) {
        if (callbackExecutor == null) throw new NullPointerException("callbackExecutor");
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * A start carries the profile and bitrate; a stop names only the sender instance. The previous
     * request, if still running, is cancelled first and reports nothing more.
     */
    synchronized void send(String operation, String requestId,
            ReceiverHomeController.Selection selection, int bitrateKbps, Listener listener) {
        JSONObject request = new JSONObject();
        try {
            request.put("version", 1).put("type", "session-request").put("requestId", requestId)
                    .put("operation", operation).put("senderId", selection.senderId)
                    .put("serverInstanceId", selection.serverInstanceId);
            if ("start".equals(operation)) {
                request.put("profile", selection.profile).put("bitrateKbps", bitrateKbps);
            }
        } catch (org.json.JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        cancel();
        current = new Request(operation, requestId, selection, request, listener);
        Thread thread = new Thread(current, "tvgame-session-control");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void cancel() {
        if (current != null) current.cancelled = true;
        current = null;
    }

    private synchronized boolean isCurrent(Request request) {
        return current == request && !request.cancelled;
    }

    private void deliver(Request request, Runnable callback) {
        callbackExecutor.execute(() -> {
            if (isCurrent(request)) callback.run();
        });
    }

    private final class Request implements Runnable {
        final String operation;
        final String requestId;
        final ReceiverHomeController.Selection selection;
        final byte[] payload;
        final Listener listener;
        volatile boolean cancelled;

        Request(String operation, String requestId, ReceiverHomeController.Selection selection,
                JSONObject request, Listener listener) {
            this.operation = operation;
            this.requestId = requestId;
            this.selection = selection;
            this.payload = request.toString().getBytes(StandardCharsets.UTF_8);
            this.listener = listener;
        }

        @Override
        public void run() {
            boolean replied = false;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(RECEIVE_SLICE_MS);
                InetAddress target = InetAddress.getByName(selection.sourceIpv4);
                long start = System.nanoTime();
                long nextSend = start;
                byte[] buffer = new byte[MAX_REPLY_BYTES];
                while (!cancelled) {
                    long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                    if (!replied && elapsedMs >= NO_REPLY_MS) break;
                    if (elapsedMs >= GIVE_UP_MS) {
                        deliver(this, () -> listener.onGiveUp(operation, requestId));
                        return;
                    }
                    if (System.nanoTime() - nextSend >= 0L) {
                        socket.send(new DatagramPacket(payload, payload.length, target, selection.controlPort));
                        nextSend = System.nanoTime() + RESEND_INTERVAL_MS * 1_000_000L;
                    }
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException idle) {
                        continue;
                    }
                    // Only the exact address and port the request went to; a full buffer was cut.
                    if (reply.getLength() >= buffer.length || !target.equals(reply.getAddress())
                            || reply.getPort() != selection.controlPort) continue;
                    String[] status = parseReply(reply);
                    if (status == null) continue;
                    replied = true;
                    deliver(this, () -> listener.onStatus(operation, requestId, status[0], status[1]));
                    if (!"accepted".equals(status[0]) && !"starting".equals(status[0])) return;
                }
            } catch (Exception sendFailure) {
                // A request that got a reply gives up; one that never did is undone below.
                if (replied && !cancelled) deliver(this, () -> listener.onGiveUp(operation, requestId));
            }
            if (!replied && !cancelled) deliver(this, () -> listener.onNoReply(operation, requestId));
        }

        /** Returns {status, message}, or null unless the reply matches this request exactly. */
        private String[] parseReply(DatagramPacket reply) {
            try {
                JSONObject json = new JSONObject(new String(reply.getData(), reply.getOffset(),
                        reply.getLength(), StandardCharsets.UTF_8));
                if (json.length() != REPLY_KEYS.size()) return null;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    if (!REPLY_KEYS.contains(keys.next())) return null;
                }
                Object version = json.opt("version");
                Object status = json.opt("status");
                Object message = json.opt("message");
                if (!(version instanceof Integer || version instanceof Long)
                        || ((Number) version).longValue() != 1L
                        || !"session-status".equals(json.opt("type"))
                        || !requestId.equals(json.opt("requestId"))
                        || !operation.equals(json.opt("operation"))
                        || !selection.serverInstanceId.equals(json.opt("serverInstanceId"))
                        || !STATUSES.contains(status) || !(message instanceof String)) return null;
                return new String[] {(String) status, (String) message};
            } catch (Exception malformed) {
                return null;
            }
        }
    }
}
