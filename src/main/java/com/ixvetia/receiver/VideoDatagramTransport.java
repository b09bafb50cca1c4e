package com.ixvetia.receiver;

/**
 * Bounded UDP ingress used by the video receiver.
 */
interface VideoDatagramTransport extends AutoCloseable {
    /**
     * The label appears in the selector's error messages.
     */
    enum Backend {
        NATIVE("native"),
        JAVA("java");

        final String label;

        Backend(String label) {
            this.label = label;
        }
    }

    /**
     * Supplies a native transport. Telemetry, validation, and ownership
     * publication remain outside this factory.
     */
    interface NativeFactory {
        /**
         * The selector falls back to Java after NativeUnavailableException, or after
         * NativeOpenException with cleanup confirmed. Any other failure, or a null return, ends
         * the open without fallback.
         */
        VideoDatagramTransport open(
                int port,
                int requestedReceiveBufferBytes,
                VideoTransportTelemetry telemetry)
                throws NativeUnavailableException, NativeOpenException;
    }

    interface JavaFactory {
        VideoDatagramTransport open(
                int port,
                int requestedReceiveBufferBytes,
                VideoTransportTelemetry telemetry)
                throws Exception;
    }

    /** The native path cannot be used in this process. */
    final class NativeUnavailableException extends Exception {
        NativeUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * cleanupConfirmed decides whether the selector may try the Java fallback. nativeStatus is
     * passed to telemetry.
     */
    final class NativeOpenException extends Exception {
        final int nativeStatus;
        final boolean cleanupConfirmed;

        NativeOpenException(
                String message,
                int nativeStatus,
                boolean cleanupConfirmed,
                Throwable cause) {
            super(message, cause);
            this.nativeStatus = nativeStatus;
            this.cleanupConfirmed = cleanupConfirmed;
        }
    }

    /**
     * Cleanup of a native handle could not be confirmed, so falling back to
     * another backend is not allowed.
     */
    final class NativeCleanupUnconfirmedException extends IllegalStateException {
        NativeCleanupUnconfirmedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Receives datagrams and transport events. The detailed discontinuity
     * callback forwards to the single-argument form by default.
     */
    interface DatagramHandler {
        void onDatagram(
                String sourceAddress,
                BorrowedVideoDatagram datagram,
                long monotonicArrivalNanos);

        default void onReceiveCompleted(long monotonicReceiveNanos) {
        }

        default void onDiscontinuity(Discontinuity kind) {
        }

        /**
         * By default the counts and epoch are dropped and only the kind is forwarded.
         */
        default void onDiscontinuity(
                Discontinuity kind,
                long kernelDatagrams,
                long kernelBytes,
                long ingressEvictionDatagrams,
                long ingressEvictionBytes,
                long transactionEpoch) {
            onDiscontinuity(kind);
        }

        default void onKernelSocketDropObserved(
                long datagrams,
                long bytes) {
        }
    }

    enum Discontinuity {
        LOCAL_INGRESS_EVICTION
    }

    int receive(
            int timeoutMs,
            DatagramHandler handler)
            throws Exception;

    Backend backend();

    /**
     * The selector rejects a transport that reports zero or a negative value here.
     */
    int effectiveReceiveBufferBytes();

    @Override
    void close() throws Exception;
}
