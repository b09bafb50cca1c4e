package com.ixvetia.receiver;

/**
 * Adopts at most one ready status for the prepare that this gate was created for.
 */
final class InitialBootstrapReadyAdoptionGate {
    private boolean resolved;
    private final QualityControlClient.ReceiverPrepare expected;
    private final StreamStatus before;

    InitialBootstrapReadyAdoptionGate(QualityControlClient.ReceiverPrepare expected,
                                      StreamStatus before) {
        this.expected = expected;
        this.before = before;
    }

    /**
     * Consumes the first ready status delivered after this gate was created. Adoption needs a
     * successful start, the matching host and server instance, generation 1, and the expected
     * profile, codec, width, height and fps. When a pre-prepare snapshot exists, the status must
     * also be newer than it and belong to a different session.
     */
    boolean consumeReady(String remoteHost, String serverInstanceId, StreamStatus status,
                         boolean startSucceeded) {
        if (resolved) return false;
        if (status == null || !"ready".equals(status.phase)) return false;
        // Set before matching, so a ready status that fails the checks still uses up the gate.
        // Non-ready statuses do not.
        resolved = true;
        // A null width, height or fps on the status fails the match and does not throw.
        if (!startSucceeded || expected == null ||
                !expected.remoteAddress.getHostAddress().equals(remoteHost) ||
                !expected.serverInstanceId.equals(serverInstanceId) ||
                status.sessionId == null ||
                status.generation == null || status.generation.longValue() != 1L ||
                !expected.profile.equals(status.profile) ||
                !expected.codec.equals(status.codec) ||
                !Integer.valueOf(expected.width).equals(status.width) ||
                !Integer.valueOf(expected.height).equals(status.height) ||
                !Integer.valueOf(expected.fps).equals(status.fps)) {
            return false;
        }
        // Requires both a later revision and a new session ID compared to the pre-prepare snapshot.
        return before == null ||
                status.revision > before.revision &&
                !status.sessionId.equals(before.sessionId);
    }
}
