package com.ixvetia.receiver;

/**
 * A borrowed view of a video datagram buffer.
 *
 * <p>The token-taking accessors check the activation token before every access
 * and throw {@link LeaseViolationException} once it no longer matches.
 */
interface BorrowedVideoDatagram {
    /**
     * These plain accessors do no token check.
     */
    int length();
    int unsignedByteAt(int offset);

    /** Copies a borrowed range to caller-owned storage. */
    void copyTo(int offset, byte[] destination, int destinationOffset, int length);

    /** Returns the token of the current activation. */
    default long activationToken() {
        // The default token is always 1, so an implementation that does not override it accepts
        // token 1 and no other.
        return 1L;
    }

    default int length(long activationToken) {
        requireActivationToken(activationToken);
        return length();
    }

    default int unsignedByteAt(long activationToken, int offset) {
        requireActivationToken(activationToken);
        return unsignedByteAt(offset);
    }

    default void copyTo(
            long activationToken,
            int offset,
            byte[] destination,
            int destinationOffset,
            int length) {
        requireActivationToken(activationToken);
        copyTo(offset, destination, destinationOffset, length);
    }

    final class LeaseViolationException extends IllegalStateException {
        LeaseViolationException(String message) {
            super(message);
        }
    }

    default void requireActivationToken(long activationToken) {
        // Zero and negative tokens are always rejected, whatever the current token is.
        if (activationToken <= 0L || activationToken() != activationToken) {
            throw new LeaseViolationException(
                    "borrowed datagram activation token is no longer valid");
        }
    }
}
