package com.ixvetia.receiver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Per-handoff video ingress gate bound to one IPv4 source. The source must be
 * armed before the gate can be opened; revocation closes it for good.
 */
final class PreparedVideoIngressGate {
    private final byte[] expectedSourceAddress;
    private final String expectedSourceHost;
    private boolean armed;
    private boolean open;
    private boolean revoked;
    private long openedAtNanos;

    /**
     * Null or IPv6 sources fail the instanceof test and are rejected. The four address bytes are
     * copied so the stored source cannot change later.
     */
    PreparedVideoIngressGate(InetAddress expectedSource) {
        if (!(expectedSource instanceof Inet4Address)) {
            throw new IllegalArgumentException("prepared ingress requires an IPv4 source");
        }
        expectedSourceAddress = expectedSource.getAddress().clone();
        expectedSourceHost = expectedSource.getHostAddress();
    }

    /**
     * Bytes are compared, not text. Arming again is allowed; after revoke it always fails.
     */
    synchronized boolean arm(InetAddress sourceAddress) {
        if (revoked
                || !(sourceAddress instanceof Inet4Address)
                || !Arrays.equals(expectedSourceAddress, sourceAddress.getAddress())) {
            return false;
        }
        armed = true;
        return true;
    }

    /**
     * Only the first successful call sets openedAtNanos. Later calls return true and do not move
     * it, so earlier datagrams stay rejected.
     */
    synchronized boolean commitOpen(InetAddress sourceAddress, long nowNanos) {
        if (revoked
                || !armed
                || !(sourceAddress instanceof Inet4Address)
                || nowNanos <= 0L
                || !Arrays.equals(expectedSourceAddress, sourceAddress.getAddress())) {
            return false;
        }
        if (!open) {
            open = true;
            openedAtNanos = nowNanos;
        }
        return true;
    }

    /**
     * A datagram is allowed only from the expected host and only if it was
     * received at or after the moment the gate was opened.
     */
    synchronized boolean allows(String sourceHost, long receivedElapsedNanos) {
        if (revoked
                || !open
                || openedAtNanos <= 0L
                || receivedElapsedNanos < openedAtNanos
                || sourceHost == null) {
            return false;
        }
        return expectedSourceHost.equals(sourceHost.trim());
    }

    /**
     * Permanent: no method clears revoked, so arm and commitOpen fail from here on.
     */
    synchronized void revoke() {
        revoked = true;
        armed = false;
        open = false;
        openedAtNanos = 0L;
    }
}
