/*
 * Keeps the latest accepted stream status for one host and one server instance, and classifies
 * each report as accepted, duplicate or rejected, along with the resets the caller must perform.
 * Every method is synchronized on the instance, so all state changes together under one lock. A
 * new host discards everything; a new server instance id retires the old id so it cannot return;
 * within one server, revisions must rise and generation may not fall inside the same session. At
 * most 64 ids are retired, after which further server changes are rejected until a host change
 * clears the set.
 */
package com.ixvetia.receiver;

import java.util.LinkedHashSet;
import java.util.Set;

public final class StreamStatusTracker {
  private static final int RETIRED_SERVER_CAPACITY = 64;

  private String currentHost;
  private String currentServerInstanceId;
  private StreamStatus current;
  private final Set<String> retiredServerInstanceIds = new LinkedHashSet<>();

  public synchronized Update apply(String host, String serverInstanceId, StreamStatus status) {
    if (!isValidHost(host) || !StreamStatus.isCanonicalUuid(serverInstanceId)
        || status == null) return Update.rejected();

    // Also taken on the first call, when currentHost is null; retired ids are cleared because they
    // belong to the old host.
    if (currentHost == null || !currentHost.equals(host)) {
      StreamStatus previous = current;
      retiredServerInstanceIds.clear();
      currentHost = host;
      currentServerInstanceId = serverInstanceId;
      current = status;
      return Update.accepted(true, true,
          hostMediaResetRequired(previous, status), true);
    }

    if (!serverInstanceId.equals(currentServerInstanceId)) {
      // A retired id is refused even with a newer revision, so an old server instance cannot come
      // back.
      if (retiredServerInstanceIds.contains(serverInstanceId)) return Update.rejected();
      if (current != null && generationDecreasedWithinSession(current, status)) {
        return Update.rejected();
      }
      if (currentServerInstanceId != null) {
        // Once full, the set is not evicted; instead, every server change is refused until the
        // host changes.
        if (retiredServerInstanceIds.size() >= RETIRED_SERVER_CAPACITY) {
          return Update.rejected();
        }
        retireServerInstanceId(currentServerInstanceId);
      }
      StreamStatus previous = current;
      currentServerInstanceId = serverInstanceId;
      current = status;
      return Update.accepted(true, false,
          !sameMediaIdentity(previous, status), true);
    }

    if (current == null) {
      current = status;
      return Update.accepted(true, false, hasMediaIdentity(status), false);
    }
    // Revisions are compared only within one server instance; a server change above accepts any
    // revision.
    if (status.revision < current.revision) return Update.rejected();
    if (status.revision == current.revision) {
      // Example: revision 5 arriving again with identical fields is a duplicate (accepted,
      // unchanged); revision 5 with any differing field is rejected.
      return status.equals(current) ? Update.duplicate() : Update.rejected();
    }
    // Example: same session with generation 3 then 2, or 3 then null, is rejected; a different
    // session may carry any generation.
    if (generationDecreasedWithinSession(current, status)) return Update.rejected();
    StreamStatus previous = current;
    current = status;
    return Update.accepted(true, false, !sameMediaIdentity(previous, status), false);
  }

  public synchronized String currentHost() {
    return currentHost;
  }

  public synchronized String currentServerInstanceId() {
    return currentServerInstanceId;
  }

  public synchronized StreamStatus current() {
    return current;
  }

  public synchronized StreamStatus currentForHost(String host) {
    // Returns null when asked about any host other than the current one.
    return isValidHost(host) && host.equals(currentHost) ? current : null;
  }

  private void retireServerInstanceId(String serverInstanceId) {
    retiredServerInstanceIds.add(serverInstanceId);
  }

  /**
   * Rejects empty, longer than 253 characters, or padded with leading or trailing whitespace or
   * control characters.
   */
  private static boolean isValidHost(String host) {
    return host != null && !host.isEmpty() && host.length() <= 253
        && host.equals(host.trim());
  }

  private static boolean generationDecreasedWithinSession(StreamStatus previous,
      StreamStatus candidate) {
    return previous.sessionId != null
        && previous.sessionId.equals(candidate.sessionId)
        && previous.generation != null
        && (candidate.generation == null || candidate.generation < previous.generation);
  }

  /**
   * False only when both statuses lack an identity, or when there is no previous and the new one
   * lacks an identity; for example, the same session and generation on both sides still returns
   * true.
   */
  private static boolean hostMediaResetRequired(StreamStatus previous, StreamStatus current) {
    if (previous == null) return hasMediaIdentity(current);
    if (!sameMediaIdentity(previous, current)) return true;
    return hasMediaIdentity(previous) || hasMediaIdentity(current);
  }

  private static boolean hasMediaIdentity(StreamStatus status) {
    return status != null && (status.sessionId != null || status.generation != null);
  }

  private static boolean sameMediaIdentity(StreamStatus previous, StreamStatus current) {
    // Two nulls count as the same identity; one null does not.
    if (previous == null || current == null) return previous == current;
    return equal(previous.sessionId, current.sessionId)
        && equal(previous.generation, current.generation);
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Every rejected or duplicate update has all change flags false; accepted updates always report
   * changed as true.
   */
  public static final class Update {
    public final boolean accepted;
    public final boolean changed;
    public final boolean hostReset;
    public final boolean mediaReset;
    public final boolean serverChanged;

    private Update(boolean accepted, boolean changed, boolean hostReset,
        boolean mediaReset, boolean serverChanged) {
      this.accepted = accepted;
      this.changed = changed;
      this.hostReset = hostReset;
      this.mediaReset = mediaReset;
      this.serverChanged = serverChanged;
    }

    private static Update accepted(boolean changed, boolean hostReset,
        boolean mediaReset, boolean serverChanged) {
      return new Update(true, changed, hostReset, mediaReset, serverChanged);
    }

    private static Update duplicate() {
      return new Update(true, false, false, false, false);
    }

    private static Update rejected() {
      return new Update(false, false, false, false, false);
    }
  }
}
