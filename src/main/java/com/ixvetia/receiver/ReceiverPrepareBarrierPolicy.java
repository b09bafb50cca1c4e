/*
 * Decides whether status reports seen while a receiver prepares a stream change match what it
 * expected. An Expected holds the request, the transition, the IPv4 sender and the old and new
 * stream settings. matchesReady first checks the request id, the transition id and the sender
 * bytes, then hands off to matchesTargetObservation, which wants the target in phase "ready" with
 * a new session and the exact profile, codec, size and frame rate. matchesSource instead confirms
 * the old session is still ready at the expected generation. MutationGate pairs a fair read/write
 * lock with a cancellation flag.
 */
package com.ixvetia.receiver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class ReceiverPrepareBarrierPolicy {

    /**
     * Immutable record of one prepare request's expectations; the string fields are compared with
     * equals by the match methods below, while the remote is kept only as raw IPv4 bytes.
     */
    static final class Expected {
        final String host;
        final String requestId;
        final String transitionId;
        final String serverInstanceId;
        final String fromSessionId;
        final long fromGeneration;
        final String profile;
        final String codec;
        final int width;
        final int height;
        final int fps;
        private final byte[] remoteAddress;

        Expected(String host,
                 String requestId,
                 String transitionId,
                 InetAddress remoteAddress,
                 String serverInstanceId,
                 String fromSessionId,
                 long fromGeneration,
                 String profile,
                 String codec,
                 int width,
                 int height,
                 int fps) {
            // A null remote also fails instanceof, so both null and IPv6 addresses end in
            // IllegalArgumentException before any field is set.
            if (!(remoteAddress instanceof Inet4Address)) {
                throw new IllegalArgumentException("receiver prepare policy requires an IPv4 remote");
            }
            this.host = host;
            this.requestId = requestId;
            this.transitionId = transitionId;
            // The cloned four-byte array is owned by this object and is never exposed, so later
            // comparisons use exactly the bytes seen at construction.
            this.remoteAddress = remoteAddress.getAddress().clone();
            this.serverInstanceId = serverInstanceId;
            this.fromSessionId = fromSessionId;
            this.fromGeneration = fromGeneration;
            this.profile = profile;
            this.codec = codec;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        private boolean matchesRemote(InetAddress remoteAddress) {
            return remoteAddress instanceof Inet4Address
                    && Arrays.equals(this.remoteAddress, remoteAddress.getAddress());
        }
    }

    static boolean matchesReady(Expected expected,
                                String responseHost,
                                String serverInstanceId,
                                StreamStatus status,
                                String requestId,
                                String transitionId,
                                InetAddress remoteSource) {
        // A null expectation fails at once, and the request, transition and sender checks come
        // before the status checks, so a correct-looking status from another request or sender is
        // rejected.
        return expected != null
                && expected.requestId.equals(requestId)
                && expected.transitionId.equals(transitionId)
                && expected.matchesRemote(remoteSource)
                && matchesTargetObservation(expected, responseHost, serverInstanceId, status);
    }

    static boolean matchesTargetObservation(Expected expected,
                                            String statusHost,
                                            String serverInstanceId,
                                            StreamStatus status) {
        // Each boxed field is null-checked just before it is unboxed, so a partial status gives
        // false rather than a NullPointerException. The session must pass the UUID check and
        // differ from fromSessionId, so a report still naming the old session never counts as the
        // target.
        return expected != null
                && expected.host.equals(statusHost)
                && expected.serverInstanceId.equals(serverInstanceId)
                && status != null
                && "ready".equals(status.phase)
                && StreamStatus.isCanonicalUuid(status.sessionId)
                && !expected.fromSessionId.equals(status.sessionId)
                && status.generation != null
                && status.generation.longValue() > 0L
                && expected.profile.equals(status.profile)
                && expected.codec.equals(status.codec)
                && status.width != null
                && expected.width == status.width.intValue()
                && status.height != null
                && expected.height == status.height.intValue()
                && status.fps != null
                && expected.fps == status.fps.intValue();
    }

    static boolean matchesSource(Expected expected,
                                 String statusHost,
                                 String serverInstanceId,
                                 StreamStatus status) {
        // Unlike the target check, this wants the session to equal fromSessionId and the
        // generation to equal fromGeneration exactly; a missing generation gives false.
        return expected != null
                && expected.host.equals(statusHost)
                && expected.serverInstanceId.equals(serverInstanceId)
                && status != null
                && "ready".equals(status.phase)
                && expected.fromSessionId.equals(status.sessionId)
                && status.generation != null
                && expected.fromGeneration == status.generation.longValue();
    }

    /**
     * Callers must pair each lockRead with unlockRead and each lockWrite with unlockWrite. The
     * fair lock grants waiting threads in arrival order. The cancellation flag is volatile so a
     * set is seen without holding the lock, and nothing in this class clears it.
     */
    static final class MutationGate {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
        private volatile boolean cancellationRequested;

        void requestCancellation() {
            cancellationRequested = true;
        }

        boolean isCancellationRequested() {
            return cancellationRequested;
        }

        void lockRead() {
            lock.readLock().lock();
        }

        void unlockRead() {
            lock.readLock().unlock();
        }

        void lockWrite() {
            lock.writeLock().lock();
        }

        void unlockWrite() {
            lock.writeLock().unlock();
        }
    }

    private ReceiverPrepareBarrierPolicy() {
    }
}
