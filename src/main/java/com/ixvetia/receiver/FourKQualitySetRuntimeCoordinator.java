/*
 * Tracks one in-flight quality-set request at a time and decides what happens to a fallback
 * decision that arrives while the request is pending. begin opens the request, and
 * onAcceptedStatus records the Ready identity whose profile equals the target. defer parks a
 * single fallback tied to that identity and a runtime session key. complete or reset closes the
 * request and reports whether the parked decision should be dispatched or abandoned. State is
 * mutable and unsynchronized, so callers must keep calls in order.
 */
package com.ixvetia.receiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Owns the overlap between a profile-negotiation request and an already accepted Ready
 * profile.
 */
public final class FourKQualitySetRuntimeCoordinator {
    /**
     * NOT_MATCHED leaves state untouched, and NONE means the request closed with nothing deferred.
     * DISPATCH and ABANDON carry the deferred decision.
     */
    public enum CompletionOutcome {
        NOT_MATCHED,
        NONE,
        DISPATCH,
        ABANDON
    }

    public static final class Completion {
        @NonNull public final CompletionOutcome outcome;
        @Nullable public final FourKRuntimeGuard.Decision decision;

        private Completion(
                @NonNull CompletionOutcome outcome,
                @Nullable FourKRuntimeGuard.Decision decision) {
            this.outcome = outcome;
            this.decision = decision;
        }

        @NonNull
        private static Completion notMatched() {
            return new Completion(CompletionOutcome.NOT_MATCHED, null);
        }

        @NonNull
        private static Completion none() {
            return new Completion(CompletionOutcome.NONE, null);
        }

        @NonNull
        private static Completion dispatch(@NonNull FourKRuntimeGuard.Decision decision) {
            return new Completion(CompletionOutcome.DISPATCH, decision);
        }

        @NonNull
        private static Completion abandon(@NonNull FourKRuntimeGuard.Decision decision) {
            return new Completion(CompletionOutcome.ABANDON, decision);
        }
    }

    private static final class DeferredFallback {
        @NonNull final FourKRuntimeGuard.Decision decision;
        @NonNull final FourKReadyIdentity readyIdentity;
        @NonNull final String runtimeSessionKey;

        private DeferredFallback(
                @NonNull FourKRuntimeGuard.Decision decision,
                @NonNull FourKReadyIdentity readyIdentity,
                @NonNull String runtimeSessionKey) {
            this.decision = decision;
            this.readyIdentity = readyIdentity;
            this.runtimeSessionKey = runtimeSessionKey;
        }
    }

    /**
     * While inactive, requestId and targetProfile are empty and both references are null.
     */
    private boolean active;
    @NonNull private String requestId = "";
    @NonNull private String targetProfile = "";
    @Nullable private FourKReadyIdentity acceptedReady;
    @Nullable private DeferredFallback deferredFallback;

    public void begin(@Nullable String requestId, @Nullable String targetProfile) {
        if (requestId == null || requestId.length() == 0) {
            throw new IllegalArgumentException("requestId is required");
        }
        if (targetProfile == null || targetProfile.length() == 0) {
            throw new IllegalArgumentException("targetProfile is required");
        }
        // Only one request may be open, so complete or reset must close the previous one before
        // begin is called again.
        if (active) {
            throw new IllegalStateException("quality-set is already active");
        }
        active = true;
        this.requestId = requestId;
        this.targetProfile = targetProfile;
        this.acceptedReady = null;
        this.deferredFallback = null;
    }

    public boolean isActive() {
        return active;
    }

    public boolean matchesRequest(@Nullable String candidateRequestId) {
        return active && candidateRequestId != null && requestId.equals(candidateRequestId);
    }

    public void onAcceptedStatus(
            boolean currentRequestBound,
            @Nullable FourKReadyIdentity readyIdentity) {
        // Statuses are ignored when no request is open or when the caller says the status is not
        // bound to this request.
        if (!active || !currentRequestBound) return;
        // A status for a different profile clears any earlier accepted identity instead of keeping
        // it.
        acceptedReady = readyIdentity != null && targetProfile.equals(readyIdentity.profile())
                ? readyIdentity
                : null;
    }

    public boolean shouldMonitor(@Nullable FourKReadyIdentity candidate) {
        // With no request open, every candidate is monitored. During a request, only the accepted
        // Ready identity is monitored, so nothing is monitored until a matching status arrives.
        return !active || acceptedReady != null && acceptedReady.equals(candidate);
    }

    public boolean defer(
            @Nullable FourKRuntimeGuard.Decision decision,
            @Nullable FourKReadyIdentity expectedReadyIdentity,
            @Nullable String runtimeSessionKey) {
        // Only the first deferral is kept. It also needs an accepted identity equal to the
        // expected one and a non-empty session key.
        if (!active || decision == null || acceptedReady == null || deferredFallback != null
                || runtimeSessionKey == null || runtimeSessionKey.length() == 0
                || !acceptedReady.equals(expectedReadyIdentity)) return false;
        deferredFallback = new DeferredFallback(
                decision, expectedReadyIdentity, runtimeSessionKey);
        return true;
    }

    /**
     * Dispatches the deferred fallback only when the accepted and deferred Ready identity and
     * the runtime session still match; otherwise the deferred fallback is abandoned.
     */
    @NonNull
    public Completion complete(
            @Nullable String responseRequestId,
            @Nullable FourKReadyIdentity currentReadyIdentity,
            @Nullable String currentRuntimeSessionKey) {
        if (!matchesRequest(responseRequestId)) return Completion.notMatched();
        // Both values are captured before clear wipes them; the request closes even when the
        // outcome is abandon.
        FourKReadyIdentity readyAtResponse = acceptedReady;
        DeferredFallback deferred = deferredFallback;
        clear();
        if (deferred == null) return Completion.none();

        // Dispatch requires the accepted identity at response time, the deferred identity and the
        // current identity to be equal, and the session key to be unchanged. Any difference, such
        // as a new control epoch, leads to abandon.
        boolean samePlaybackIdentity = readyAtResponse != null
                && readyAtResponse.equals(currentReadyIdentity)
                && deferred.readyIdentity.equals(currentReadyIdentity);
        boolean sameRuntimeSession = currentRuntimeSessionKey != null
                && deferred.runtimeSessionKey.equals(currentRuntimeSessionKey);
        return samePlaybackIdentity && sameRuntimeSession
                ? Completion.dispatch(deferred.decision)
                : Completion.abandon(deferred.decision);
    }

    @NonNull
    public Completion reset() {
        DeferredFallback deferred = deferredFallback;
        clear();
        return deferred == null ? Completion.none() : Completion.abandon(deferred.decision);
    }

    private void clear() {
        active = false;
        requestId = "";
        targetProfile = "";
        acceptedReady = null;
        deferredFallback = null;
    }
}
