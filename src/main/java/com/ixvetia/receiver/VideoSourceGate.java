/*
 * Decides which source host may feed the receiver. An optional expected host filters candidates,
 * the first host that lockValidated accepts becomes the locked host, and a different host is
 * considered again only after the locked host has gone 1,500 ms without an accepted call. The
 * pre-validation queries read the same state that lockValidated updates, all under the gate's
 * monitor, and after stop() every query is false and lockValidated returns REJECTED.
 */
package com.ixvetia.receiver;

final class VideoSourceGate {
  private static final long SOURCE_TAKEOVER_SILENCE_MS = 1_500L;

  enum LockResult {
    REJECTED,
    ACCEPTED,
    LOCKED,
    REPLACEMENT_REQUIRED
  }

  private String expectedHost;
  private String lockedHost;
  /**
   * Long.MIN_VALUE means nothing has been accepted yet, and isSilentAt treats that as not silent.
   */
  private long lastAcceptedAtMs = Long.MIN_VALUE;
  private boolean stopped;

  VideoSourceGate(String expectedHost) {
    this.expectedHost = normalizeHost(expectedHost);
  }

  VideoSourceGate() {
    this(null);
  }

  synchronized boolean allowsBeforeValidation(String host) {
    return allowsBeforeValidation(host, monotonicNowMs());
  }

  synchronized boolean allowsBeforeValidation(String host, long nowMs) {
    String normalized = normalizeHost(host);
    return !stopped
        && isExpectedHost(normalized)
        && (lockedHost == null || lockedHost.equals(normalized) || isSilentAt(nowMs));
  }

  synchronized boolean requiresClaimValidation(String host) {
    return requiresClaimValidation(host, monotonicNowMs());
  }

  synchronized boolean requiresClaimValidation(String host, long nowMs) {
    String normalized = normalizeHost(host);
    return !stopped
        && isExpectedHost(normalized)
        && (lockedHost == null || !lockedHost.equals(normalized) && isSilentAt(nowMs));
  }

  synchronized boolean isTakeoverCandidate(String host, long nowMs) {
    String normalized = normalizeHost(host);
    return !stopped
        && isExpectedHost(normalized)
        && lockedHost != null
        && !lockedHost.equals(normalized)
        && isSilentAt(nowMs);
  }

  synchronized boolean isLockedTo(String host) {
    String normalized = normalizeHost(host);
    return !stopped && normalized != null && normalized.equals(lockedHost);
  }

  synchronized LockResult lockValidated(String host) {
    return lockValidated(host, monotonicNowMs());
  }

  synchronized LockResult lockValidated(String host, long nowMs) {
    String normalized = normalizeHost(host);
    if (stopped || !isExpectedHost(normalized)) {
      return LockResult.REJECTED;
    }
    if (lockedHost == null) {
      lockedHost = normalized;
      lastAcceptedAtMs = nowMs;
      // Clearing expectedHost after the first lock makes isExpectedHost accept any non-null host
      // from then on, so only the lock and the silence window still filter.
      expectedHost = null;
      return LockResult.LOCKED;
    }
    if (lockedHost.equals(normalized)) {
      lastAcceptedAtMs = nowMs;
      return LockResult.ACCEPTED;
    }
    // Example: locked host last accepted at 10,000 ms; another host at 11,000 ms gets REJECTED and
    // at 11,500 ms gets REPLACEMENT_REQUIRED, while lockedHost itself is left unchanged here.
    return isSilentAt(nowMs) ? LockResult.REPLACEMENT_REQUIRED : LockResult.REJECTED;
  }

  synchronized void stop() {
    stopped = true;
  }

  private boolean isSilentAt(long nowMs) {
    return lastAcceptedAtMs != Long.MIN_VALUE
        && nowMs >= lastAcceptedAtMs
        && nowMs - lastAcceptedAtMs >= SOURCE_TAKEOVER_SILENCE_MS;
  }

  private boolean isExpectedHost(String host) {
    return host != null && (expectedHost == null || expectedHost.equals(host));
  }

  private static long monotonicNowMs() {
    return System.nanoTime() / 1_000_000L;
  }

  private static String normalizeHost(String host) {
    if (host == null) {
      return null;
    }
    String trimmed = host.trim();
    // A blank or whitespace-only host becomes null, which isExpectedHost and isLockedTo both
    // reject.
    return trimmed.length() == 0 ? null : trimmed;
  }
}
