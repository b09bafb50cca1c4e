/*
 * Runs the receiver's half of a UDP pairing handshake on one daemon thread. It binds a port,
 * adopts the first well-formed Offer whose target matches a configured one, and asks the handler
 * to authorize it with a 32-byte session token. It then resends an HMAC-signed registration until
 * a matching Prepare arrives. The handler answers the Prepare with a lease, which the loop commits
 * before it first sends a signed Ready; Ready is resent until a verified Accepted or Cancel
 * arrives. Shared state sits under one lock, handler and lease callbacks run outside it, and
 * onRevoke is reported at most once.
 */
package com.ixvetia.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Receiver side of the UDP bootstrap exchange: selects an Offer, registers with
 * a session-token proof, handles the matching Prepare and commits Ready before
 * sending it.
 */
final class ReceiverBootstrapClient implements AutoCloseable {
    /**
     * Default UDP port bound by runExchange when the two-argument constructor is used.
     */
    static final int LISTEN_PORT = 8791;
    /**
     * Protocol string that every outbound message carries and every parser compares exactly.
     */
    static final String PROTOCOL = "tvgame-receiver-bootstrap/v1";
    /**
     * First line of every canonical proof input, so the MACs of this exchange are computed over
     * text that starts differently from proofs built under another context.
     */
    private static final String PROOF_CONTEXT = "tvgame-receiver-bootstrap-proof/v1\n";
    /**
     * Message version; strictLongEquals accepts it only as an integral JSON number, so 1.0 is
     * rejected.
     */
    private static final int VERSION = 1;
    /**
     * Receive buffer size; a datagram that fills the whole buffer is dropped because it may have
     * been truncated.
     */
    private static final int MAX_DATAGRAM_BYTES = 4096;
    /**
     * Default exchange budget, applied once from thread start until Ready is committed and again
     * from the commit until confirmation.
     */
    private static final int EXCHANGE_TIMEOUT_MS = 16_000;
    private static final int REGISTER_INTERVAL_MS = 250;
    private static final int READY_INTERVAL_MS = 250;
    /**
     * Socket receive timeout; keeps each receive short so the loop can recheck deadlines, flags
     * and resend timers roughly every 200 ms.
     */
    private static final int RECEIVE_SLICE_MS = 200;
    /**
     * Required token length; a zero-length array marks that no token is held, so length checks
     * double as presence checks.
     */
    private static final int SESSION_TOKEN_BYTES = 32;

    /**
     * Immutable stream format; the constructor rejects any combination validTarget does not list,
     * so every configured and matched target is one of the eight known profiles.
     */
    static final class Target {
        final String profile;
        final String codec;
        final int width;
        final int height;
        final int fps;

        Target(String profile, String codec, int width, int height, int fps) {
            if (!validTarget(profile, codec, width, height, fps)) {
                throw new IllegalArgumentException("invalid bootstrap target");
            }
            this.profile = profile;
            this.codec = codec;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /**
     * The pairing adopted from the first valid Offer datagram, together with the sender's address
     * and port, which later datagrams must also come from.
     */
    static final class Offer {
        final String offerId;
        final String serverInstanceId;
        final String inputSessionId;
        final Target target;
        final InetAddress remoteAddress;
        final int remotePort;
        /**
         * Fresh random id per Offer, sent in each registration; a Prepare is accepted only when it
         * echoes this value.
         */
        final String requestId = UUID.randomUUID().toString();

        Offer(String offerId, String serverInstanceId, String inputSessionId,
              Target target, InetAddress remoteAddress, int remotePort) {
            this.offerId = offerId;
            this.serverInstanceId = serverInstanceId;
            this.inputSessionId = inputSessionId;
            this.target = target;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
        }
    }

    /**
     * Built by parsePrepare from the selected Offer plus the server's bootstrapId;
     * responseDeadlineNanos is the bootstrap deadline from runExchange, not a value sent by the
     * server.
     */
    static final class Prepare {
        final String offerId;
        final String requestId;
        final String bootstrapId;
        final String serverInstanceId;
        final Target target;
        final InetAddress remoteAddress;
        final int remotePort;
        final long responseDeadlineNanos;

        private Prepare(String offerId, String requestId, String bootstrapId,
                        String serverInstanceId, Target target,
                        InetAddress remoteAddress, int remotePort,
                        long responseDeadlineNanos) {
            this.offerId = offerId;
            this.requestId = requestId;
            this.bootstrapId = bootstrapId;
            this.serverInstanceId = serverInstanceId;
            this.target = target;
            this.remoteAddress = remoteAddress;
            this.remotePort = remotePort;
            this.responseDeadlineNanos = responseDeadlineNanos;
        }
    }

    /**
     * Given to onAuthorize; the wrapper in dispatchAuthorization honours only the first call of
     * authorize or revoke.
     */
    interface Authorization {
        void authorize(String inputSessionId, byte[] sessionToken);
        void revoke();
    }

    /**
     * Given to onPrepare; only the first ready or revoke takes effect, and a lease passed to a
     * later ready is revoked at once.
     */
    interface Completion {
        /**
         * Supplies the lease armed for this Prepare. The client commits the
         * lease before the Ready acknowledgement is first sent.
         */
        void ready(ReadyLease lease);
        void revoke();
    }

    /**
     * Lease the handler arms for a Prepare; acquireForAck, release and revoke, used by this
     * client, are inherited from the parent interface.
     */
    interface ReadyLease extends QualityControlClient.ReceiverPrepareLease {
        /**
         * Called once, in commitReady, with the current nanoTime, after the Ready payload is built
         * and before readySent is set.
         */
        void commitBeforeReadySend(long nowNanos);
        /**
         * Asked by confirmActive; only a true result lets the client mark itself active.
         */
        boolean confirmActive();
        /**
         * Attempts to revoke a receiver-armed state whose server activation
         * might already have committed. Returns false unless the lease can
         * prove that activation is absent.
         */
        boolean revokeUnconfirmed();
    }

    /**
     * One-time credential handed to onCommitted; tokenBytes holds the unpadded Base64url text of
     * the 32-byte session token, which is 43 ASCII bytes.
     */
    static final class InputCredential {
        final String host;
        final String inputSessionId;
        private byte[] tokenBytes;

        private InputCredential(String host, String inputSessionId, byte[] tokenBytes) {
            this.host = host;
            this.inputSessionId = inputSessionId;
            this.tokenBytes = tokenBytes;
        }

        /**
         * Hands the caller the array itself and keeps an empty one, so a second call returns zero
         * bytes and the caller owns zeroing what it got.
         */
        synchronized byte[] takeTokenBytes() {
            byte[] out = tokenBytes;
            tokenBytes = new byte[0];
            return out;
        }

        /**
         * Zeroes whatever token is still held; after takeTokenBytes it only touches the empty
         * array.
         */
        synchronized void clear() {
            Arrays.fill(tokenBytes, (byte) 0);
            tokenBytes = new byte[0];
        }
    }

    /**
     * Callbacks run outside the client lock; onAuthorize, onPrepare and onCommitted come from the
     * exchange thread, while onRevoke may come from any thread and receives null if revocation
     * happens before a Prepare was taken.
     */
    interface PrepareHandler {
        void onAuthorize(Offer offer, Authorization authorization);
        void onPrepare(Prepare prepare, Completion completion);
        void onCommitted(Prepare prepare, InputCredential credential);
        void onRevoke(Prepare prepare);
    }

    private final int listenPort;
    private final int exchangeTimeoutMs;
    private final Target[] targets;
    private final PrepareHandler handler;
    /**
     * Guards every mutable field below; handler and lease calls are made outside it, and state is
     * rechecked afterwards.
     */
    private final Object lock = new Object();
    /**
     * Set once by start; a non-null thread makes later start calls no-ops.
     */
    private Thread thread;
    /**
     * Published by runExchange once bound so close and confirmActive can close it and unblock a
     * pending receive.
     */
    private DatagramSocket socket;
    /**
     * Set once from the first valid Offer and never replaced.
     */
    private Offer selectedOffer;
    /**
     * Set once, together with preparationStarted, when a matching Prepare arrives.
     */
    private Prepare selectedPrepare;
    /**
     * First lease accepted for selectedPrepare; later ones are revoked.
     */
    private ReadyLease readyLease;
    /**
     * Empty until authorization, then a private copy of the 32-byte token that keys registration
     * and Ready proofs; emptied when the credential is delivered at commit.
     */
    private byte[] sessionToken = new byte[0];
    /**
     * Copy of the session token taken at commit, the only key left for checking Accepted and
     * Cancel proofs once sessionToken has been handed over.
     */
    private byte[] confirmationToken = new byte[0];
    /**
     * Ready datagram built at commit and resent from this buffer until accepted.
     */
    private byte[] readyPayload = new byte[0];
    private boolean preparationStarted;
    /**
     * True once the lease is committed; from then on revokePending, revokeAuthorization and
     * revokeSelected do nothing and only revokeUnconfirmed can roll back.
     */
    private boolean readySent;
    /**
     * Set by a verified Accepted message; stops Ready resends.
     */
    private boolean accepted;
    /**
     * Set only by confirmActive; blocks any later revocation.
     */
    private boolean activeConfirmed;
    private boolean closed;
    private boolean revoked;
    /**
     * Ensures onRevoke runs at most once.
     */
    private boolean revocationReported;
    /**
     * Deadline measured from the commit time, replacing the initial exchange deadline.
     */
    private long postCommitDeadlineNanos;

    ReceiverBootstrapClient(Target[] targets, PrepareHandler handler) {
        this(LISTEN_PORT, EXCHANGE_TIMEOUT_MS, targets, handler);
    }

    ReceiverBootstrapClient(int listenPort, Target[] targets, PrepareHandler handler) {
        this(listenPort, EXCHANGE_TIMEOUT_MS, targets, handler);
    }

    /**
     * Rejects ports outside 1..65535, a non-positive timeout, a missing handler and an empty or
     * null-containing target list; the array is copied first so later changes by the caller do not
     * affect matching.
     */
    ReceiverBootstrapClient(int listenPort, int exchangeTimeoutMs,
                            Target[] targets,
                            PrepareHandler handler) {
        if (listenPort < 1 || listenPort > 0xffff
            || exchangeTimeoutMs < 1
            || targets == null || targets.length == 0 || handler == null) {
            throw new IllegalArgumentException("invalid bootstrap client");
        }
        this.listenPort = listenPort;
        this.exchangeTimeoutMs = exchangeTimeoutMs;
        this.targets = Arrays.copyOf(targets, targets.length);
        for (Target target : this.targets) {
            if (target == null) throw new IllegalArgumentException("bootstrap target is required");
        }
        this.handler = handler;
    }

    /**
     * Starts the exchange thread at most once; after close or a prior start it does nothing, and
     * as a daemon the thread does not keep the JVM alive.
     */
    void start() {
        synchronized (lock) {
            if (closed || thread != null) return;
            thread = new Thread(ReceiverBootstrapClient.this::runExchange,
                "tvgame-receiver-bootstrap");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * If activation was never confirmed and nothing was revoked yet, also revokes the lease with a
     * plain revoke and reports revocation. Closing the socket makes a blocked receive on the
     * exchange thread fail, which ends its loop.
     */
    @Override
    public void close() {
        DatagramSocket socketToClose;
        ReadyLease leaseToRevoke;
        boolean revokePending;
        synchronized (lock) {
            if (closed) return;
            // Computed before closed is set so that a client already confirmed or revoked is
            // closed without a second rollback.
            revokePending = !activeConfirmed && !revoked;
            closed = true;
            if (revokePending) {
                revoked = true;
            }
            socketToClose = socket;
            leaseToRevoke = readyLease;
        }
        if (socketToClose != null) socketToClose.close();
        // Before server activation is confirmed, roll back locally.
        if (revokePending && leaseToRevoke != null) leaseToRevoke.revoke();
        clearSecrets();
        if (revokePending) reportRevocation();
    }

    /**
     * Preconditions are read under the lock, the lease is asked outside it, then state and lease
     * identity are rechecked, since close or a revocation may run in between. Returns true
     * repeatedly once confirmed for the same server instance; a different id returns false even
     * after confirmation.
     */
    boolean confirmActive(String serverInstanceId) {
        ReadyLease lease;
        synchronized (lock) {
            if (selectedPrepare == null
                || !selectedPrepare.serverInstanceId.equals(serverInstanceId)) {
                return false;
            }
            if (activeConfirmed) return true;
            if (closed || revoked || !readySent) return false;
            lease = readyLease;
        }
        if (lease == null || !lease.confirmActive()) return false;
        DatagramSocket socketToClose;
        synchronized (lock) {
            if (activeConfirmed) return true;
            if (closed || revoked || readyLease != lease) return false;
            activeConfirmed = true;
            // Confirmation ends the exchange: closed stops the loop, and because activeConfirmed
            // is set in the same step no revocation or onRevoke follows.
            closed = true;
            socketToClose = socket;
        }
        if (socketToClose != null) socketToClose.close();
        clearSecrets();
        return true;
    }

    /**
     * True from the Ready commit until active confirmation, and it stays true if the client is
     * closed or revoked in between.
     */
    boolean hasCommittedIngress() {
        synchronized (lock) {
            return readySent && !activeConfirmed;
        }
    }

    /**
     * Binds the socket, then loops: snapshot state under the lock, enforce the deadline, commit a
     * newly supplied lease, resend Ready or registration when due, and wait up to 200 ms for one
     * datagram. Any exception rolls back through revokeUnconfirmed, and the socket, if created, is
     * closed on exit.
     */
    private void runExchange() {
        DatagramSocket activeSocket = null;
        try {
            activeSocket = new DatagramSocket(null);
            // Address reuse is turned off before binding; a bind failure lands in the catch and
            // revokes.
            activeSocket.setReuseAddress(false);
            activeSocket.bind(new InetSocketAddress(listenPort));
            activeSocket.setSoTimeout(RECEIVE_SLICE_MS);
            synchronized (lock) {
                // close may have run while binding; returning here leaves the finally to close the
                // socket that was never published.
                if (closed) return;
                socket = activeSocket;
            }

            // With the 16000 ms default this is start plus 16,000,000,000 ns; it bounds everything
            // until commit, including taking a Prepare and the commit itself.
            long deadline = deadlineAfter(System.nanoTime(), exchangeTimeoutMs);
            long registerAt = 0L;
            long readyAt = 0L;
            while (true) {
                long scheduledDeadline = deadline;
                ReadyLease leaseToCommit;
                Offer offer;
                boolean prepared;
                boolean hasToken;
                boolean readyAlreadyCommitted;
                boolean readyAlreadyAccepted;
                synchronized (lock) {
                    if (closed || revoked) return;
                    leaseToCommit = readyLease;
                    offer = selectedOffer;
                    prepared = preparationStarted;
                    hasToken = sessionToken.length == SESSION_TOKEN_BYTES;
                    readyAlreadyCommitted = readySent;
                    readyAlreadyAccepted = accepted;
                    // After Ready is committed, the post-commit deadline applies.
                    if (readyAlreadyCommitted) scheduledDeadline = postCommitDeadlineNanos;
                }
                long now = System.nanoTime();
                // Subtracting before comparing keeps the test correct even if nanoTime values
                // cross their sign; expiry rolls back only as far as the lease allows.
                if (scheduledDeadline - now <= 0L) {
                    revokeUnconfirmed();
                    return;
                }
                // A lease supplied since the last pass is committed here on the exchange thread;
                // every failure path in commitReady has already revoked, so the loop just ends.
                if (leaseToCommit != null && !readyAlreadyCommitted) {
                    if (!commitReady(leaseToCommit, deadline)) return;
                    readyAlreadyCommitted = true;
                    readyAlreadyAccepted = false;
                    now = System.nanoTime();
                    synchronized (lock) {
                        scheduledDeadline = postCommitDeadlineNanos;
                    }
                    readyAt = 0L;
                    if (scheduledDeadline - now <= 0L) {
                        revokeUnconfirmed();
                        return;
                    }
                }
                // Ready is resent every 250 ms until an Accepted confirmation arrives.
                if (readyAlreadyCommitted && !readyAlreadyAccepted
                    && now >= readyAt) {
                    sendReadyPayload(activeSocket);
                    readyAt = deadlineAfter(now, READY_INTERVAL_MS);
                }
                // Registration is resent every 250 ms while an Offer is selected, a token is held
                // and no Prepare has started.
                if (offer != null && hasToken && !prepared && now >= registerAt) {
                    sendRegistration(activeSocket, offer);
                    registerAt = deadlineAfter(now, REGISTER_INTERVAL_MS);
                }
                // Datagrams are filtered against the current deadline, while a new Prepare
                // receives the initial bootstrap deadline as its response deadline.
                receiveDatagram(activeSocket, scheduledDeadline, deadline);
            }
        } catch (Exception failure) {
            revokeUnconfirmed();
        } finally {
            synchronized (lock) {
                if (socket == activeSocket) socket = null;
            }
            if (activeSocket != null) activeSocket.close();
        }
    }

    /**
     * Handles at most one datagram per call. The first valid Offer selects the pairing; after that
     * only datagrams from the same address and port count, tried as a repeated Prepare or a
     * confirmation once Ready is committed, then as a repeated Offer, then as a new Prepare.
     */
    private void receiveDatagram(DatagramSocket activeSocket, long deadline,
                                 long preparationDeadline)
        throws IOException {
        byte[] buffer = new byte[MAX_DATAGRAM_BYTES];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try {
            activeSocket.receive(datagram);
        } catch (SocketTimeoutException ignored) {
            return;
        }
        // A datagram that arrived after the deadline is ignored; the loop expires on its next
        // pass.
        if (deadline - System.nanoTime() <= 0L) return;
        // Drops a datagram that filled the 4096-byte buffer, since it may be truncated, and any
        // non-IPv4 or port-0 sender.
        if (datagram.getLength() >= buffer.length
            || !(datagram.getAddress() instanceof Inet4Address)
            || datagram.getPort() < 1 || datagram.getPort() > 0xffff) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(new String(datagram.getData(), datagram.getOffset(),
                datagram.getLength(), StandardCharsets.UTF_8));
        } catch (Exception malformed) {
            return;
        }

        Offer selected;
        synchronized (lock) {
            selected = selectedOffer;
        }
        if (selected == null) {
            Offer offer = parseOffer(json, datagram.getAddress(), datagram.getPort());
            if (offer == null) return;
            synchronized (lock) {
                // Rechecked under the lock so only the first Offer to get here is kept, and none
                // after close or revocation.
                if (closed || revoked || selectedOffer != null) return;
                selectedOffer = offer;
            }
            // Authorization is requested outside the lock; the handler may answer now or later.
            dispatchAuthorization(offer);
            return;
        }
        // After selection, anything from another address or port is ignored, including another
        // server's Offer.
        if (!selected.remoteAddress.equals(datagram.getAddress())
            || selected.remotePort != datagram.getPort()) {
            return;
        }

        Prepare prepared;
        boolean reportedReady;
        boolean acknowledged;
        synchronized (lock) {
            prepared = selectedPrepare;
            reportedReady = readySent;
            acknowledged = accepted;
        }
        // After Ready is committed, a repeated Prepare is answered with the
        // stored Ready, and Accepted/Cancel confirmations are checked.
        if (reportedReady && prepared != null) {
            if (matchesPrepare(json, selected, prepared)) {
                // A repeated Prepare means the server may have missed Ready, so the stored payload
                // is resent unless Accepted was already seen.
                if (!acknowledged) sendReadyPayload(activeSocket);
                return;
            }
            Confirmation confirmation = parseConfirmation(json, selected, prepared);
            if (confirmation == Confirmation.ACCEPTED) {
                synchronized (lock) {
                    if (!closed && !revoked && readySent) accepted = true;
                }
                return;
            }
            if (confirmation == Confirmation.CANCEL) {
                // Cancel rolls back only if the lease can prove activation absent.
                revokeUnconfirmed();
                return;
            }
        }

        // A repeated Offer for the selected pairing is answered with the
        // registration while no Prepare has started.
        if (matchesOffer(json, selected)) {
            synchronized (lock) {
                // No registration can be signed before authorization, and none is sent once a
                // Prepare has been taken.
                if (preparationStarted || sessionToken.length != SESSION_TOKEN_BYTES) {
                    return;
                }
            }
            sendRegistration(activeSocket, selected);
            return;
        }

        // A new Prepare must echo this Offer's requestId, serverInstanceId and target.
        Prepare incoming = parsePrepare(json, selected, preparationDeadline);
        if (incoming == null) return;
        synchronized (lock) {
            // Only the first matching Prepare for the still-selected Offer is taken.
            if (closed || revoked || preparationStarted || selectedOffer != selected) {
                return;
            }
            preparationStarted = true;
            selectedPrepare = incoming;
        }
        dispatchPrepare(incoming);
    }

    /**
     * Wraps the handler callbacks so only the first of authorize or revoke acts; a handler that
     * throws is treated as a refusal.
     */
    private void dispatchAuthorization(Offer offer) {
        try {
            handler.onAuthorize(offer, new Authorization() {
                private boolean resolved;

                @Override
                public synchronized void authorize(String inputSessionId, byte[] sessionToken) {
                    if (resolved) return;
                    resolved = true;
                    // Runs while holding the wrapper's own monitor, not the client lock.
                    acceptAuthorization(offer, inputSessionId, sessionToken);
                }

                @Override
                public synchronized void revoke() {
                    if (resolved) return;
                    resolved = true;
                    revokeAuthorization(offer);
                }
            });
        } catch (RuntimeException callbackFailure) {
            revokeAuthorization(offer);
        }
    }

    /**
     * Keeps the token only if the client is live, the Offer is still selected, the input session
     * id matches and exactly 32 bytes arrive for the first time; the array is copied, so the
     * caller's array is not kept. Any mismatch revokes the pairing.
     */
    private void acceptAuthorization(Offer offer, String inputSessionId,
                                     byte[] token) {
        boolean accepted;
        synchronized (lock) {
            accepted = !closed
                && !revoked
                && selectedOffer == offer
                && offer.inputSessionId.equals(inputSessionId)
                && token != null
                && token.length == SESSION_TOKEN_BYTES
                && sessionToken.length == 0;
            if (accepted) sessionToken = Arrays.copyOf(token, token.length);
        }
        if (!accepted) revokeAuthorization(offer);
    }

    /**
     * Acts only for the selected Offer and before Ready is committed; an answer for a stale Offer
     * is ignored.
     */
    private void revokeAuthorization(Offer offer) {
        synchronized (lock) {
            if (selectedOffer != offer || readySent) return;
            revoked = true;
        }
        revokePending();
    }

    /**
     * Same one-shot wrapping for onPrepare; a lease passed to a second ready call is revoked so it
     * is not left armed, and a throwing handler revokes the Prepare.
     */
    private void dispatchPrepare(Prepare prepare) {
        try {
            handler.onPrepare(prepare, new Completion() {
                private boolean resolved;

                @Override
                public synchronized void ready(ReadyLease lease) {
                    if (resolved) {
                        if (lease != null) lease.revoke();
                        return;
                    }
                    resolved = true;
                    acceptReady(prepare, lease);
                }

                @Override
                public synchronized void revoke() {
                    if (resolved) return;
                    resolved = true;
                    revokeSelected(prepare);
                }
            });
        } catch (RuntimeException callbackFailure) {
            revokeSelected(prepare);
        }
    }

    /**
     * Adopts the lease only for the still-selected Prepare when none is held yet; the exchange
     * loop commits it on its next pass, and a rejected lease is revoked here.
     */
    private void acceptReady(Prepare prepare, ReadyLease lease) {
        boolean accepted;
        synchronized (lock) {
            accepted = !closed && !revoked
                && selectedPrepare == prepare
                && readyLease == null
                && lease != null;
            if (accepted) readyLease = lease;
        }
        if (!accepted && lease != null) lease.revoke();
    }

    /**
     * A signing failure, such as no token held, is rethrown as IOException, which ends the
     * exchange loop and revokes.
     */
    private void sendRegistration(DatagramSocket activeSocket, Offer offer)
        throws IOException {
        byte[] payload;
        try {
            payload = registrationJson(offer, proofForRegister(offer))
                .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception failure) {
            throw new IOException(failure);
        }
        activeSocket.send(new DatagramPacket(payload, payload.length,
            offer.remoteAddress, offer.remotePort));
    }

    /**
     * Steps run in this order: take the ack hold, snapshot Offer and Prepare, build the signed
     * payload, check the bootstrap deadline, commit the lease, record payload, confirmation key
     * and post-commit deadline under the lock, then hand over the credential. Once acquired the
     * hold is released on every path, and every path that does not reach committed revokes.
     */
    private boolean commitReady(ReadyLease lease, long bootstrapDeadline) {
        if (!lease.acquireForAck()) {
            revokePending();
            return false;
        }
        boolean committed = false;
        try {
            Prepare prepare;
            Offer offer;
            synchronized (lock) {
                if (closed || revoked || readyLease != lease
                    || selectedPrepare == null || selectedOffer == null) {
                    return false;
                }
                prepare = selectedPrepare;
                offer = selectedOffer;
            }
            byte[] payload;
            try {
                // The payload is built before commit, so a signing failure leaves the lease
                // uncommitted.
                payload = readyJson(offer, prepare, proofForReady(offer, prepare))
                    .toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception failure) {
                return false;
            }
            long now = System.nanoTime();
            if (bootstrapDeadline - now <= 0L) {
                // Never emit an acknowledgement after its bootstrap deadline.
                return false;
            }
            // The lease is committed before the Ready datagram is first sent.
            lease.commitBeforeReadySend(now);
            // A commit at time T with the 16000 ms default allows confirmation until T plus
            // 16,000,000,000 ns.
            long postCommitDeadline = deadlineAfter(now,
                exchangeTimeoutMs);
            synchronized (lock) {
                if (closed || revoked || readyLease != lease) return false;
                readyPayload = payload;
                // The session token is copied here because deliverCommittedCredential empties
                // sessionToken right after.
                confirmationToken = Arrays.copyOf(sessionToken, sessionToken.length);
                postCommitDeadlineNanos = postCommitDeadline;
                readySent = true;
                committed = true;
            }
            // Runs outside the lock; the handler receives the token as Base64url text.
            deliverCommittedCredential(offer, prepare);
            return true;
        } catch (Exception failure) {
            return false;
        } finally {
            lease.release();
            if (!committed) revokePending();
        }
    }

    /**
     * Resends the stored Ready from a private copy and zeroes that copy afterwards; nothing is
     * sent once secrets are cleared or the client is closed or revoked.
     */
    private void sendReadyPayload(DatagramSocket activeSocket) throws IOException {
        byte[] payload;
        Offer offer;
        synchronized (lock) {
            if (closed || revoked || !readySent || selectedOffer == null
                || readyPayload.length == 0) {
                return;
            }
            payload = Arrays.copyOf(readyPayload, readyPayload.length);
            offer = selectedOffer;
        }
        try {
            activeSocket.send(new DatagramPacket(payload, payload.length,
                offer.remoteAddress, offer.remotePort));
        } finally {
            Arrays.fill(payload, (byte) 0);
        }
    }

    /**
     * Revokes for a Prepare only while it is still selected and Ready is uncommitted.
     */
    private void revokeSelected(Prepare prepare) {
        synchronized (lock) {
            if (selectedPrepare != prepare || readySent) return;
            revoked = true;
        }
        revokePending();
    }

    /**
     * Rollback for any state before commit: marks revoked, revokes the lease if one was supplied,
     * wipes secrets and reports once.
     */
    private void revokePending() {
        ReadyLease leaseToRevoke;
        synchronized (lock) {
            // Once Ready is committed, this path no longer revokes.
            if (readySent) return;
            revoked = true;
            leaseToRevoke = readyLease;
        }
        if (leaseToRevoke != null) leaseToRevoke.revoke();
        clearSecrets();
        reportRevocation();
    }

    /**
     * Rollback that may follow commit: without a lease it behaves as revokePending; with one it
     * defers to the lease, and if activation cannot be ruled out nothing is marked revoked and
     * onRevoke is not called.
     */
    private void revokeUnconfirmed() {
        ReadyLease leaseToRevoke;
        synchronized (lock) {
            // Once Active is observed, later local errors must not revoke.
            if (activeConfirmed || revoked) return;
            leaseToRevoke = readyLease;
        }
        if (leaseToRevoke == null) {
            revokePending();
            return;
        }
        if (leaseToRevoke != null && !leaseToRevoke.revokeUnconfirmed()) {
            // The lease could not prove that activation is absent; keep it.
            return;
        }
        synchronized (lock) {
            if (activeConfirmed || revoked) return;
            revoked = true;
        }
        clearSecrets();
        reportRevocation();
    }

    /**
     * Not reported once activation is confirmed; the handler gets null if no Prepare had been
     * taken.
     */
    private void reportRevocation() {
        Prepare prepare;
        synchronized (lock) {
            if (activeConfirmed || revocationReported) return;
            revocationReported = true;
            prepare = selectedPrepare;
        }
        try {
            handler.onRevoke(prepare);
        } catch (RuntimeException ignored) {
            // Handler failures are ignored.
        }
    }

    /**
     * Accepts only an Offer with exactly these seven keys, integral version 1, the expected type
     * and protocol, canonical UUID ids, and a target equal to one of the configured ones.
     */
    private Offer parseOffer(JSONObject json, InetAddress remoteAddress, int remotePort) {
        if (!hasExactKeys(json, "version", "type", "protocol", "offerId",
            "serverInstanceId", "inputSessionId", "target")
            || !strictLongEquals(json.opt("version"), VERSION)
            || !"receiver-bootstrap-offer".equals(json.opt("type"))
            || !PROTOCOL.equals(json.opt("protocol"))
            || !(json.opt("offerId") instanceof String)
            || !(json.opt("serverInstanceId") instanceof String)
            || !(json.opt("inputSessionId") instanceof String)
            || !canonicalUuid((String) json.opt("offerId"))
            || !canonicalUuid((String) json.opt("serverInstanceId"))
            || !canonicalUuid((String) json.opt("inputSessionId"))
            || !(json.opt("target") instanceof JSONObject)) {
            return null;
        }
        // The first configured target that matches wins, and the Offer holds that configured
        // instance.
        Target target = matchingTarget((JSONObject) json.opt("target"));
        if (target == null) return null;
        return new Offer((String) json.opt("offerId"), (String) json.opt("serverInstanceId"),
            (String) json.opt("inputSessionId"), target, remoteAddress, remotePort);
    }

    /**
     * Recognises a resend of the selected Offer: every field must equal the stored one.
     */
    private static boolean matchesOffer(JSONObject json, Offer expected) {
        return hasExactKeys(json, "version", "type", "protocol", "offerId",
            "serverInstanceId", "inputSessionId", "target")
            && strictLongEquals(json.opt("version"), VERSION)
            && "receiver-bootstrap-offer".equals(json.opt("type"))
            && PROTOCOL.equals(json.opt("protocol"))
            && expected.offerId.equals(json.opt("offerId"))
            && expected.serverInstanceId.equals(json.opt("serverInstanceId"))
            && expected.inputSessionId.equals(json.opt("inputSessionId"))
            && json.opt("target") instanceof JSONObject
            && targetMatches((JSONObject) json.opt("target"), expected.target);
    }

    /**
     * The requestId must be the one this client generated for the Offer; the bootstrapId is new
     * from the server and only needs canonical UUID form.
     */
    private static Prepare parsePrepare(JSONObject json, Offer offer,
                                        long responseDeadlineNanos) {
        if (!hasExactKeys(json, "version", "type", "requestId", "protocol",
            "bootstrapId", "serverInstanceId", "target")
            || !strictLongEquals(json.opt("version"), VERSION)
            || !"receiver-bootstrap-prepare".equals(json.opt("type"))
            || !PROTOCOL.equals(json.opt("protocol"))
            || !offer.requestId.equals(json.opt("requestId"))
            || !(json.opt("bootstrapId") instanceof String)
            || !canonicalUuid((String) json.opt("bootstrapId"))
            || !offer.serverInstanceId.equals(json.opt("serverInstanceId"))
            || !(json.opt("target") instanceof JSONObject)
            || !targetMatches((JSONObject) json.opt("target"), offer.target)) {
            return null;
        }
        return new Prepare(offer.offerId, offer.requestId, (String) json.opt("bootstrapId"),
            offer.serverInstanceId, offer.target, offer.remoteAddress, offer.remotePort,
            responseDeadlineNanos);
    }

    /**
     * A resend must match the stored Prepare field for field, including the bootstrapId chosen the
     * first time.
     */
    private static boolean matchesPrepare(JSONObject json, Offer offer,
                                          Prepare expected) {
        return hasExactKeys(json, "version", "type", "requestId", "protocol",
            "bootstrapId", "serverInstanceId", "target")
            && strictLongEquals(json.opt("version"), VERSION)
            && "receiver-bootstrap-prepare".equals(json.opt("type"))
            && PROTOCOL.equals(json.opt("protocol"))
            && expected.requestId.equals(json.opt("requestId"))
            && expected.bootstrapId.equals(json.opt("bootstrapId"))
            && expected.serverInstanceId.equals(json.opt("serverInstanceId"))
            && offer.offerId.equals(expected.offerId)
            && json.opt("target") instanceof JSONObject
            && targetMatches((JSONObject) json.opt("target"), expected.target);
    }

    /**
     * Result of checking a post-Ready message; NONE covers anything that is not a verified
     * Accepted or Cancel.
     */
    private enum Confirmation {
        NONE, ACCEPTED, CANCEL
    }

    /**
     * Ids and target must match the stored exchange before the type is read; the proof is then
     * recomputed with the confirmation token and compared in constant time by
     * MessageDigest.isEqual. Without that token, recomputation throws and the result is NONE.
     */
    private Confirmation parseConfirmation(JSONObject json, Offer offer,
                                           Prepare prepare) {
        if (!hasExactKeys(json, "version", "type", "requestId", "protocol",
            "offerId", "bootstrapId", "serverInstanceId", "inputSessionId",
            "proof", "target")
            || !strictLongEquals(json.opt("version"), VERSION)
            || !PROTOCOL.equals(json.opt("protocol"))
            || !prepare.requestId.equals(json.opt("requestId"))
            || !prepare.offerId.equals(json.opt("offerId"))
            || !prepare.bootstrapId.equals(json.opt("bootstrapId"))
            || !prepare.serverInstanceId.equals(json.opt("serverInstanceId"))
            || !offer.inputSessionId.equals(json.opt("inputSessionId"))
            || !(json.opt("type") instanceof String)
            || !(json.opt("proof") instanceof String)
            || !(json.opt("target") instanceof JSONObject)
            || !targetMatches((JSONObject) json.opt("target"), prepare.target)) {
            return Confirmation.NONE;
        }
        String type = (String) json.opt("type");
        Confirmation result;
        if ("receiver-bootstrap-accepted".equals(type)) {
            result = Confirmation.ACCEPTED;
        } else if ("receiver-bootstrap-cancel".equals(type)) {
            result = Confirmation.CANCEL;
        } else {
            return Confirmation.NONE;
        }
        try {
            String expected = proofForConfirmation(type, offer, prepare);
            byte[] actual = ((String) json.opt("proof")).getBytes(StandardCharsets.US_ASCII);
            byte[] expectedBytes = expected.getBytes(StandardCharsets.US_ASCII);
            boolean valid = MessageDigest.isEqual(actual, expectedBytes);
            Arrays.fill(actual, (byte) 0);
            Arrays.fill(expectedBytes, (byte) 0);
            return valid ? result : Confirmation.NONE;
        } catch (Exception noProof) {
            return Confirmation.NONE;
        }
    }

    /**
     * Carries the same fields that proofForRegister signs, plus the proof.
     */
    private static JSONObject registrationJson(Offer offer, String proof)
        throws Exception {
        JSONObject json = new JSONObject();
        json.put("version", VERSION);
        json.put("type", "receiver-bootstrap-register");
        json.put("requestId", offer.requestId);
        json.put("protocol", PROTOCOL);
        json.put("offerId", offer.offerId);
        json.put("serverInstanceId", offer.serverInstanceId);
        json.put("inputSessionId", offer.inputSessionId);
        json.put("proof", proof);
        json.put("target", targetJson(offer.target));
        return json;
    }

    /**
     * Carries the same identifiers that proofForReady signs, plus the proof.
     */
    private JSONObject readyJson(Offer offer, Prepare prepare, String proof)
        throws Exception {
        JSONObject json = new JSONObject();
        json.put("version", VERSION);
        json.put("type", "receiver-bootstrap-ready");
        json.put("requestId", prepare.requestId);
        json.put("protocol", PROTOCOL);
        json.put("offerId", prepare.offerId);
        json.put("bootstrapId", prepare.bootstrapId);
        json.put("serverInstanceId", prepare.serverInstanceId);
        json.put("inputSessionId", offer.inputSessionId);
        json.put("proof", proof);
        json.put("target", targetJson(prepare.target));
        return json;
    }

    /**
     * Signs the registration fields in a fixed order with the session token; any change to a name,
     * value or order changes the MAC.
     */
    private String proofForRegister(Offer offer) throws Exception {
        return proof(canonicalProof(new String[][] {
            {"type", "receiver-bootstrap-register"},
            {"offerId", offer.offerId},
            {"requestId", offer.requestId},
            {"serverInstanceId", offer.serverInstanceId},
            {"inputSessionId", offer.inputSessionId},
            {"profile", offer.target.profile},
            {"codec", offer.target.codec},
            {"width", Integer.toString(offer.target.width)},
            {"height", Integer.toString(offer.target.height)},
            {"fps", Integer.toString(offer.target.fps)}
        }));
    }

    /**
     * The Ready proof adds bootstrapId after requestId, binding it to one Prepare.
     */
    private String proofForReady(Offer offer, Prepare prepare) throws Exception {
        return proof(canonicalProof(new String[][] {
            {"type", "receiver-bootstrap-ready"},
            {"offerId", offer.offerId},
            {"requestId", prepare.requestId},
            {"bootstrapId", prepare.bootstrapId},
            {"serverInstanceId", prepare.serverInstanceId},
            {"inputSessionId", offer.inputSessionId},
            {"profile", prepare.target.profile},
            {"codec", prepare.target.codec},
            {"width", Integer.toString(prepare.target.width)},
            {"height", Integer.toString(prepare.target.height)},
            {"fps", Integer.toString(prepare.target.fps)}
        }));
    }

    /**
     * Uses the received type string, so an Accepted proof cannot pass as a Cancel; keyed with the
     * confirmation token rather than the session token.
     */
    private String proofForConfirmation(String type, Offer offer,
                                        Prepare prepare) throws Exception {
        return proofWithConfirmationToken(canonicalProof(new String[][] {
            {"type", type},
            {"offerId", offer.offerId},
            {"requestId", prepare.requestId},
            {"bootstrapId", prepare.bootstrapId},
            {"serverInstanceId", prepare.serverInstanceId},
            {"inputSessionId", offer.inputSessionId},
            {"profile", prepare.target.profile},
            {"codec", prepare.target.codec},
            {"width", Integer.toString(prepare.target.width)},
            {"height", Integer.toString(prepare.target.height)},
            {"fps", Integer.toString(prepare.target.fps)}
        }));
    }

    /**
     * HMAC-SHA256 keyed with a copy of the session token, encoded as unpadded Base64url, so 32 MAC
     * bytes give 43 characters. The key copy and the caller's canonical bytes are zeroed
     * afterwards, so canonical must not be reused.
     */
    private String proof(byte[] canonical) throws Exception {
        byte[] key;
        synchronized (lock) {
            if (closed || revoked || sessionToken.length != SESSION_TOKEN_BYTES) {
                throw new IllegalStateException("bootstrap authority unavailable");
            }
            key = Arrays.copyOf(sessionToken, sessionToken.length);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(canonical));
        } finally {
            Arrays.fill(key, (byte) 0);
            Arrays.fill(canonical, (byte) 0);
        }
    }

    /**
     * Same MAC as proof but keyed with the confirmation token, and only after Ready is committed.
     */
    private String proofWithConfirmationToken(byte[] canonical) throws Exception {
        byte[] key;
        synchronized (lock) {
            if (closed || revoked || !readySent
                || confirmationToken.length != SESSION_TOKEN_BYTES) {
                throw new IllegalStateException("bootstrap confirmation unavailable");
            }
            key = Arrays.copyOf(confirmationToken, confirmationToken.length);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(canonical));
        } finally {
            Arrays.fill(key, (byte) 0);
            Arrays.fill(canonical, (byte) 0);
        }
    }

    private static byte[] canonicalProof(String[][] pairs) {
        return canonicalProof(PROOF_CONTEXT, pairs);
    }

    /** The same form under another context line; MainActivity's input-state proof uses it. */
    static byte[] canonicalProof(String context, String[][] pairs) {
        // After the context line, each pair becomes name, colon, UTF-8 byte length, colon, value,
        // newline: width 1280 yields width:4:1280, and type receiver-bootstrap-register yields
        // type:27:receiver-bootstrap-register. The length prefix keeps a value containing colons
        // or newlines from being read into the next field.
        StringBuilder out = new StringBuilder(context);
        for (String[] pair : pairs) {
            byte[] value = pair[1].getBytes(StandardCharsets.UTF_8);
            out.append(pair[0]).append(':').append(value.length)
                .append(':').append(pair[1]).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Moves the session token out of client state, encodes it and zeroes the raw bytes; if the
     * handler throws, the credential is cleared.
     */
    private void deliverCommittedCredential(Offer offer, Prepare prepare) {
        byte[] token;
        synchronized (lock) {
            token = sessionToken;
            sessionToken = new byte[0];
        }
        InputCredential credential;
        try {
            credential = new InputCredential(offer.remoteAddress.getHostAddress(),
                offer.inputSessionId, Base64.getUrlEncoder().withoutPadding().encode(token));
        } finally {
            Arrays.fill(token, (byte) 0);
        }
        try {
            handler.onCommitted(prepare, credential);
        } catch (RuntimeException failure) {
            // A failing handler must not keep the one-time secret.
            credential.clear();
        }
    }

    /**
     * Zeroes and drops all three secret buffers; afterwards proofs throw and Ready resends stop,
     * because each buffer is empty.
     */
    private void clearSecrets() {
        synchronized (lock) {
            Arrays.fill(sessionToken, (byte) 0);
            sessionToken = new byte[0];
            Arrays.fill(confirmationToken, (byte) 0);
            confirmationToken = new byte[0];
            Arrays.fill(readyPayload, (byte) 0);
            readyPayload = new byte[0];
        }
    }

    private static JSONObject targetJson(Target target) throws Exception {
        JSONObject json = new JSONObject();
        json.put("profile", target.profile);
        json.put("codec", target.codec);
        json.put("width", target.width);
        json.put("height", target.height);
        json.put("fps", target.fps);
        return json;
    }

    /**
     * Returns the first configured target equal to the JSON, or null.
     */
    private Target matchingTarget(JSONObject json) {
        for (Target target : targets) {
            if (targetMatches(json, target)) return target;
        }
        return null;
    }

    /**
     * Exact match: only these five keys, equal strings and integral numbers.
     */
    private static boolean targetMatches(JSONObject json, Target expected) {
        return hasExactKeys(json, "profile", "codec", "width", "height", "fps")
            && expected.profile.equals(json.opt("profile"))
            && expected.codec.equals(json.opt("codec"))
            && strictLongEquals(json.opt("width"), expected.width)
            && strictLongEquals(json.opt("height"), expected.height)
            && strictLongEquals(json.opt("fps"), expected.fps);
    }

    /**
     * An equal key count plus presence of every listed key means no extra keys are allowed.
     */
    private static boolean hasExactKeys(JSONObject json, String... keys) {
        if (json == null || json.length() != keys.length) return false;
        for (String key : keys) if (!json.has(key)) return false;
        return true;
    }

    /**
     * Only boxed integral types pass; a Double such as 30.0, a BigInteger or a numeric string
     * fails even when equal.
     */
    private static boolean strictLongEquals(Object value, long expected) {
        return (value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long)
            && ((Number) value).longValue() == expected;
    }

    /**
     * Round-trips through UUID so only the lowercase hyphenated form passes; an uppercase id
     * parses but prints differently and is rejected.
     */
    private static boolean canonicalUuid(String value) {
        if (value == null) return false;
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * The profile name must agree with codec, size and frame rate; eight combinations pass, for
     * example h264720p60 only with h264, 1280 by 720 at 60.
     */
    private static boolean validTarget(String profile, String codec,
                                       int width, int height, int fps) {
        if (profile == null || codec == null) return false;
        if ("h264720p30".equals(profile)) {
            return "h264".equals(codec) && width == 1280 && height == 720 && fps == 30;
        }
        if ("h264720p60".equals(profile)) {
            return "h264".equals(codec) && width == 1280 && height == 720 && fps == 60;
        }
        if ("h2641080p30".equals(profile)) {
            return "h264".equals(codec) && width == 1920 && height == 1080 && fps == 30;
        }
        if ("h2641080p60".equals(profile)) {
            return "h264".equals(codec) && width == 1920 && height == 1080 && fps == 60;
        }
        if ("hevc1080p30".equals(profile)) {
            return "hevc".equals(codec) && width == 1920 && height == 1080 && fps == 30;
        }
        if ("hevc1080p60".equals(profile)) {
            return "hevc".equals(codec) && width == 1920 && height == 1080 && fps == 60;
        }
        if ("hevc2160p30".equals(profile)) {
            return "hevc".equals(codec) && width == 3840 && height == 2160 && fps == 30;
        }
        return "hevc2160p60".equals(profile)
            && "hevc".equals(codec) && width == 3840 && height == 2160 && fps == 60;
    }

    /**
     * Widens to long before multiplying so large timeouts do not overflow int: 16000 ms gives
     * 16,000,000,000 ns, beyond the int range.
     */
    private static long deadlineAfter(long nowNanos, int millis) {
        return nowNanos + millis * 1_000_000L;
    }
}
