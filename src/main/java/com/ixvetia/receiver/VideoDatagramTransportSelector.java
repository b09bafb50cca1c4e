/*
 * Runs a one-shot open through a state machine guarded by lock: NEW moves to OPENING, then to
 * OWNED on success, or to STOPPED or CLOSE_FAILED on failure. Factory calls and transport closes
 * run outside the lock, so close() from another thread can set stopRequested in the middle of an
 * open; open then returns null and closes anything it built itself. Telemetry records each native
 * attempt and its outcome, the Java fallback with its reason, and the requested and effective
 * buffer sizes of the transport that opens.
 */
package com.ixvetia.receiver;

/**
 * Owns exactly one ingress transport for a video session.
 *
 * The native factory is tried first and the Java factory is used as a
 * fallback. A returned transport is published as owner once its backend and
 * receive buffer are valid; an invalid candidate is closed immediately, and
 * close() closes only the published owner.
 */
final class VideoDatagramTransportSelector implements AutoCloseable {
    private enum State {
        NEW,
        OPENING,
        OWNED,
        CLOSING,
        STOPPED,
        CLOSE_FAILED
    }

    private final Object lock = new Object();
    private final VideoDatagramTransport.NativeFactory nativeFactory;
    private final VideoDatagramTransport.JavaFactory javaFactory;
    private final VideoTransportTelemetry telemetry;

    private State state = State.NEW;
    private boolean stopRequested;
    private VideoDatagramTransport owner;

    VideoDatagramTransportSelector(
            VideoDatagramTransport.NativeFactory nativeFactory,
            VideoDatagramTransport.JavaFactory javaFactory,
            VideoTransportTelemetry telemetry) {
        if (nativeFactory == null || javaFactory == null || telemetry == null) {
            throw new NullPointerException("transport selector dependencies are required");
        }
        this.nativeFactory = nativeFactory;
        this.javaFactory = javaFactory;
        this.telemetry = telemetry;
    }

    VideoDatagramTransport open(
            int port,
            int requestedReceiveBufferBytes)
            throws Exception {
        synchronized (lock) {
            // Only one open per selector: a second call, or a call after close(), fails without
            // touching either factory.
            if (state != State.NEW || stopRequested) {
                throw new IllegalStateException(
                        "video transport selector cannot open in " + state);
            }
            // While the state is OPENING, close() only sets stopRequested and returns, which
            // leaves cleanup of any new transport to this method.
            state = State.OPENING;
        }

        VideoDatagramTransport candidate = null;
        VideoDatagramTransport.Backend reportedBackend = VideoDatagramTransport.Backend.JAVA;
        String fallbackReason = null;
        // Stays true only when the native factory threw NativeUnavailableException, or
        // NativeOpenException with confirmed cleanup; a returned value, even null, clears it.
        boolean nativeRequested = true;

        telemetry.recordNativeOpenAttempt();
        try {
            candidate = nativeFactory.open(
                    port, requestedReceiveBufferBytes, telemetry);
            reportedBackend = VideoDatagramTransport.Backend.NATIVE;
            nativeRequested = false;
        } catch (VideoDatagramTransport.NativeUnavailableException error) {
            fallbackReason = messageOrType(error);
            telemetry.recordNativeUnavailable(fallbackReason);
        } catch (VideoDatagramTransport.NativeOpenException error) {
            fallbackReason = messageOrType(error);
            telemetry.recordNativeOpenFailure(error.nativeStatus, fallbackReason);
            if (!error.cleanupConfirmed) {
                // Falling back here could let the Java transport bind the
                // same port while a native handle may still own it.
                markUnresolvedNativeCleanupFailure();
                throw error;
            }
        } catch (VideoDatagramTransport.NativeCleanupUnconfirmedException error) {
            // Native ownership can no longer be proven: no fallback, no
            // published candidate, and no further cleanup attempt.
            telemetry.recordNativeOpenFailure(
                    VideoTransportTelemetry.NATIVE_STATUS_CONTRACT, messageOrType(error));
            markUnresolvedNativeCleanupFailure();
            throw error;
        } catch (RuntimeException error) {
            telemetry.recordNativeOpenFailure(
                    VideoTransportTelemetry.NATIVE_STATUS_CONTRACT, messageOrType(error));
            markStoppedAfterFailedOpen();
            throw error;
        } catch (Error error) {
            telemetry.recordNativeOpenFailure(
                    VideoTransportTelemetry.NATIVE_STATUS_CONTRACT, messageOrType(error));
            markStoppedAfterFailedOpen();
            throw error;
        }

        if (!nativeRequested) {
            return acceptCandidate(candidate, reportedBackend,
                    requestedReceiveBufferBytes);
        }

        // Checked again before the Java factory, so a close() that arrived during the native
        // attempt prevents a second bind; the selector ends STOPPED with nothing owned.
        synchronized (lock) {
            if (stopRequested) {
                state = State.STOPPED;
                return null;
            }
        }
        telemetry.recordJavaFallback(fallbackReason);

        VideoDatagramTransport fallback;
        try {
            fallback = javaFactory.open(
                    port, requestedReceiveBufferBytes, telemetry);
            reportedBackend = VideoDatagramTransport.Backend.JAVA;
        } catch (Exception | Error error) {
            // A Java factory failure is terminal: there is no retry, and the state goes from
            // OPENING to STOPPED.
            markStoppedAfterFailedOpen();
            throw error;
        }
        return acceptCandidate(
                fallback, reportedBackend, requestedReceiveBufferBytes);
    }

    /** Null means a concurrent stop won while the factory was running. */
    private VideoDatagramTransport acceptCandidate(
            VideoDatagramTransport candidate,
            VideoDatagramTransport.Backend expectedBackend,
            int requestedReceiveBufferBytes)
            throws Exception {
        // A factory that returns null breaks its contract; a native-side failure is recorded only
        // when the native factory returned the null.
        if (candidate == null) {
            if (expectedBackend == VideoDatagramTransport.Backend.NATIVE) {
                telemetry.recordNativeOpenFailure(
                        VideoTransportTelemetry.NATIVE_STATUS_CONTRACT,
                        "native factory returned null");
            }
            markStoppedAfterFailedOpen();
            throw new IllegalStateException(expectedBackend.label
                    + " factory returned null");
        }
        try {
            // Validation comes before publication: a backend mismatch or a non-positive SO_RCVBUF
            // closes the candidate and rethrows.
            VideoDatagramTransport.Backend actualBackend = candidate.backend();
            if (actualBackend != expectedBackend) {
                throw new IllegalStateException(expectedBackend.label
                        + " factory returned " + actualBackend);
            }
            int effectiveReceiveBufferBytes =
                    candidate.effectiveReceiveBufferBytes();
            if (effectiveReceiveBufferBytes <= 0) {
                throw new IllegalStateException(expectedBackend.label
                        + " transport reported invalid SO_RCVBUF "
                        + effectiveReceiveBufferBytes);
            }
            if (expectedBackend == VideoDatagramTransport.Backend.NATIVE) {
                telemetry.recordNativeOpenSuccess(
                        requestedReceiveBufferBytes, effectiveReceiveBufferBytes);
            } else {
                telemetry.recordJavaOpen(
                        requestedReceiveBufferBytes, effectiveReceiveBufferBytes);
            }
        } catch (RuntimeException | Error error) {
            if (expectedBackend == VideoDatagramTransport.Backend.NATIVE) {
                telemetry.recordNativeOpenFailure(
                        VideoTransportTelemetry.NATIVE_STATUS_CONTRACT, messageOrType(error));
            }
            // The candidate is briefly published as owner in CLOSING, so if its close fails it
            // stays retained in CLOSE_FAILED.
            closeCandidateAfterPostFactoryFailure(candidate, error);
            throw error;
        }

        // Publishing under the lock cannot interleave with close(); if a stop came in meanwhile,
        // the candidate is recorded as owner in CLOSING, closed below, and open returns null.
        synchronized (lock) {
            if (stopRequested) {
                owner = candidate;
                state = State.CLOSING;
            } else {
                owner = candidate;
                state = State.OWNED;
                return candidate;
            }
        }
        closeUnpublishedStoppedCandidate(candidate);
        return null;
    }

    private void closeUnpublishedStoppedCandidate(
            VideoDatagramTransport candidate) throws Exception {
        try {
            candidate.close();
        } catch (Exception | Error error) {
            finishCloseFailure(candidate);
            throw error;
        }
        finishCloseSuccess(candidate);
    }

    private void closeCandidateAfterPostFactoryFailure(
            VideoDatagramTransport candidate, Throwable cause) {
        synchronized (lock) {
            owner = candidate;
            state = State.CLOSING;
        }
        try {
            candidate.close();
        } catch (Exception | Error cleanupFailure) {
            finishCloseFailure(candidate);
            // Throwable.addSuppressed rejects an exception suppressing itself with
            // IllegalArgumentException, hence the identity check.
            if (cleanupFailure != cause) {
                cause.addSuppressed(cleanupFailure);
            }
            // The caller rethrows the original cause, which carries the cleanup failure as a
            // suppressed exception.
            return;
        }
        finishCloseSuccess(candidate);
    }

    private void markStoppedAfterFailedOpen() {
        synchronized (lock) {
            // Only an OPENING state is changed.
            if (state == State.OPENING) {
                state = State.STOPPED;
            }
        }
    }

    @Override
    public void close() throws Exception {
        VideoDatagramTransport candidate;
        synchronized (lock) {
            // stopRequested is set even on the early returns; a concurrent open reads this flag to
            // abandon its result.
            stopRequested = true;
            if (state == State.NEW) {
                state = State.STOPPED;
                return;
            }
            // OPENING leaves cleanup to open(), and CLOSING and STOPPED are already handled. OWNED
            // and CLOSE_FAILED fall through, so calling close() again after a failed close retries
            // the retained owner.
            if (state == State.OPENING || state == State.CLOSING
                    || state == State.STOPPED) {
                return;
            }
            candidate = owner;
            // After an unresolved native cleanup the owner is null, so nothing is closed.
            if (candidate == null) {
                return;
            }
            state = State.CLOSING;
        }

        try {
            candidate.close();
        } catch (Exception | Error error) {
            finishCloseFailure(candidate);
            throw error;
        }
        finishCloseSuccess(candidate);
    }

    private void finishCloseSuccess(VideoDatagramTransport candidate) {
        synchronized (lock) {
            // The owner is cleared only if it is still this candidate, while the state becomes
            // STOPPED either way.
            if (owner == candidate) {
                owner = null;
            }
            state = State.STOPPED;
        }
    }

    private void finishCloseFailure(VideoDatagramTransport candidate) {
        synchronized (lock) {
            // The failed transport stays referenced, so retainsOwnerForTesting reports it and a
            // later close() can retry it.
            owner = candidate;
            state = State.CLOSE_FAILED;
        }
    }

    private void markUnresolvedNativeCleanupFailure() {
        synchronized (lock) {
            // Ownership of the native handle is unknown: retain nothing and
            // stay in the terminal close-failed state.
            owner = null;
            state = State.CLOSE_FAILED;
        }
    }

    boolean retainsOwnerForTesting() {
        synchronized (lock) {
            return owner != null;
        }
    }

    boolean isFullyClosed() {
        synchronized (lock) {
            // CLOSE_FAILED, including the native-cleanup case with no owner, never counts as fully
            // closed.
            return state == State.STOPPED && owner == null;
        }
    }

    private static String messageOrType(Throwable error) {
        // Falls back to the simple class name when the message is null or blank; the result serves
        // as both the telemetry text and the fallback reason.
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message.trim();
    }
}
