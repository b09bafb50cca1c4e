/*
 * Records show and hide transitions of a waiting layer. recordIfChanged compares each reported
 * visibility with the last one seen, counts SHOW and HIDE edges, and writes each edge's context
 * into a fixed-capacity ring made of parallel arrays that share one slot index. The first
 * observation after construction only sets the baseline; resetForActivity sets a baseline and
 * empties counters and ring, while observeWithoutEdge moves the baseline without recording.
 * Readers pass oldest-first indexes that ringIndex maps to slots, and three diagnostic methods
 * format the counters, the newest edge or the whole ring, all under the instance's monitor.
 */
package com.ixvetia.receiver;

final class WaitingLayerVisibilityTelemetry {
  /**
   * These -1 sentinels are not applied by recordIfChanged, which stores whatever generation and
   * age values the caller passes.
   */
  static final long UNKNOWN_GENERATION = -1L;
  static final long UNKNOWN_AGE_MS = -1L;
  /**
   * Each failure is a single bit, so several causes combine into one mask; appendFailureNames
   * prints them in declaration order, for example 0x300 prints SURFACE_MISSING|SURFACE_INVALID.
   */
  static final int FAILURE_NONE = 0;
  static final int FAILURE_ACTIVITY_DESTROYED = 1 << 0;
  static final int FAILURE_ACTIVITY_NOT_STARTED = 1 << 1;
  static final int FAILURE_ACTIVITY_NOT_RESUMED = 1 << 2;
  static final int FAILURE_RECEIVER_MISSING = 1 << 3;
  static final int FAILURE_RECEIVER_NOT_ACTIVE = 1 << 4;
  static final int FAILURE_RECEIVER_GENERATION_INVALID = 1 << 5;
  static final int FAILURE_RECEIVER_GENERATION_STALE = 1 << 6;
  static final int FAILURE_MEDIA_GENERATION_STALE = 1 << 7;
  static final int FAILURE_SURFACE_MISSING = 1 << 8;
  static final int FAILURE_SURFACE_INVALID = 1 << 9;
  static final int FAILURE_SURFACE_NOT_FRESH = 1 << 10;
  static final int FAILURE_STATE_CHANGED_DURING_EDGE = 1 << 11;

  enum Reason {
    INITIAL_OR_NOT_FRESH,
    SURFACE_FRESH,
    FIRST_SURFACE_SUBMIT
  }

  /**
   * Every array below has length capacity, and slot i of each array describes the same edge.
   */
  private final int capacity;
  private final long[] sequences;
  private final boolean[] visible;
  private final long[] elapsedRealtimeNanos;
  private final Reason[] reasons;
  private final int[] failureMasks;
  private final long[] decisionReceiverGenerations;
  private final long[] decisionMediaGenerations;
  private final long[] sampledReceiverGenerations;
  private final long[] sampledMediaGenerations;
  private final boolean[] generationChanged;
  private final long[] visibleSessionGenerations;
  private final long[] lastSurfaceAgeMs;

  private long showCount;
  private long hideCount;
  /**
   * Sequences start at 1, so the 0 printed for an empty ring cannot be mistaken for a recorded
   * edge.
   */
  private long nextSequence = 1L;
  private boolean initialized;
  private boolean currentVisible;
  /**
   * nextWriteIndex is the slot the next edge overwrites; ringSize counts filled slots and stops
   * growing at capacity.
   */
  private int nextWriteIndex;
  private int ringSize;

  WaitingLayerVisibilityTelemetry(int capacity) {
    if (capacity <= 0) {
      throw new IllegalArgumentException("waiting edge capacity must be positive");
    }
    this.capacity = capacity;
    sequences = new long[capacity];
    visible = new boolean[capacity];
    elapsedRealtimeNanos = new long[capacity];
    reasons = new Reason[capacity];
    failureMasks = new int[capacity];
    decisionReceiverGenerations = new long[capacity];
    decisionMediaGenerations = new long[capacity];
    sampledReceiverGenerations = new long[capacity];
    sampledMediaGenerations = new long[capacity];
    generationChanged = new boolean[capacity];
    visibleSessionGenerations = new long[capacity];
    lastSurfaceAgeMs = new long[capacity];
  }

  /**
   * Array contents are left in place; setting ringSize to 0 hides the old slots from every reader.
   */
  synchronized void resetForActivity(boolean currentVisible) {
    initialized = true;
    this.currentVisible = currentVisible;
    showCount = 0;
    hideCount = 0;
    nextSequence = 1L;
    ringSize = 0;
    nextWriteIndex = 0;
  }

  /**
   * Moves the baseline without counting an edge, so the next recordIfChanged compares against this
   * value.
   */
  synchronized void observeWithoutEdge(boolean currentVisible) {
    initialized = true;
    this.currentVisible = currentVisible;
  }

  synchronized boolean recordIfChanged(
      boolean currentVisible,
      long elapsedRealtimeNanos,
      Reason reason,
      int failureMask,
      long decisionReceiverGeneration,
      long decisionMediaGeneration,
      long sampledReceiverGeneration,
      long sampledMediaGeneration,
      long visibleSessionGeneration,
      long lastSurfaceAgeMs) {
    // The first observation only sets the baseline, so the initial visibility is never counted as
    // a SHOW or HIDE.
    if (!initialized) {
      this.currentVisible = currentVisible;
      initialized = true;
      return false;
    }
    if (this.currentVisible == currentVisible) {
      return false;
    }

    this.currentVisible = currentVisible;
    if (currentVisible) {
      showCount = incrementSaturated(showCount);
    } else {
      hideCount = incrementSaturated(hideCount);
    }

    sequences[nextWriteIndex] = nextSequence;
    visible[nextWriteIndex] = currentVisible;
    // Negative timestamps are clamped to 0.
    this.elapsedRealtimeNanos[nextWriteIndex] = Math.max(0L, elapsedRealtimeNanos);
    // A null reason is stored as INITIAL_OR_NOT_FRESH, so diagnostics never print null.
    this.reasons[nextWriteIndex] = reason == null ? Reason.INITIAL_OR_NOT_FRESH : reason;
    this.failureMasks[nextWriteIndex] = failureMask;
    this.decisionReceiverGenerations[nextWriteIndex] = decisionReceiverGeneration;
    this.decisionMediaGenerations[nextWriteIndex] = decisionMediaGeneration;
    this.sampledReceiverGenerations[nextWriteIndex] = sampledReceiverGeneration;
    this.sampledMediaGenerations[nextWriteIndex] = sampledMediaGeneration;
    // True when either generation moved between decision and sample, e.g. decision receiver
    // generation 4 and sampled 5 gives true even if the media generations match.
    generationChanged[nextWriteIndex] = decisionReceiverGeneration != sampledReceiverGeneration
        || decisionMediaGeneration != sampledMediaGeneration;
    visibleSessionGenerations[nextWriteIndex] = visibleSessionGeneration;
    this.lastSurfaceAgeMs[nextWriteIndex] = lastSurfaceAgeMs;
    // Saturates at Long.MAX_VALUE, so after that every edge repeats the maximum instead of
    // wrapping negative.
    nextSequence = incrementSaturated(nextSequence);

    // Example with capacity 3: edges go to slots 0, 1, 2, 0; after the fourth, ringSize stays 3
    // and nextWriteIndex is 1, which now holds the oldest edge.
    nextWriteIndex = (nextWriteIndex + 1) % capacity;
    if (ringSize < capacity) {
      ringSize++;
    }
    return true;
  }

  synchronized long showCount() {
    return showCount;
  }

  synchronized long hideCount() {
    return hideCount;
  }

  synchronized boolean isInitialized() {
    return initialized;
  }

  synchronized boolean isCurrentVisible() {
    return currentVisible;
  }

  synchronized int recentSize() {
    return ringSize;
  }

  /**
   * Index 0 is the oldest retained edge and recentSize() - 1 the newest; any other index throws
   * IndexOutOfBoundsException.
   */
  synchronized long recentSequence(int recentIndex) {
    return sequences[ringIndex(recentIndex)];
  }

  synchronized boolean recentVisible(int recentIndex) {
    return visible[ringIndex(recentIndex)];
  }

  synchronized Reason recentReason(int recentIndex) {
    return reasons[ringIndex(recentIndex)];
  }

  synchronized int recentFailureMask(int recentIndex) {
    return failureMasks[ringIndex(recentIndex)];
  }

  synchronized boolean recentGenerationChanged(int recentIndex) {
    return generationChanged[ringIndex(recentIndex)];
  }

  /** Short state summary with the latest recorded edge. */
  synchronized String lightweightDiagnosticLine() {
    // An empty ring is marked with -1, so the latest sequence and failure mask print as 0.
    int latestIndex = ringSize == 0 ? -1 : ringIndex(ringSize - 1);
    // Before any baseline, the current state prints UNKNOWN rather than the GONE that the default
    // false field would give.
    return new StringBuilder(160)
        .append("waitingInitialized=")
        .append(initialized)
        .append(" waitingCurrent=")
        .append(initialized ? visibilityName(currentVisible) : "UNKNOWN")
        .append(" waitingShowCount=")
        .append(showCount)
        .append(" waitingHideCount=")
        .append(hideCount)
        .append(" waitingLatestSeq=")
        .append(latestIndex < 0 ? 0L : sequences[latestIndex])
        .append(" waitingLatestFailureMask=0x")
        .append(Integer.toHexString(latestIndex < 0 ? 0 : failureMasks[latestIndex]))
        .toString();
  }

  synchronized String latestEdgeDiagnosticLine() {
    // The empty case reports seq=0, the value no recorded edge can have.
    if (ringSize == 0) {
      return "seq=0 edge=NONE";
    }
    int latestIndex = ringIndex(ringSize - 1);
    return new StringBuilder(384)
        .append("seq=")
        .append(sequences[latestIndex])
        .append(" edge=")
        .append(visible[latestIndex] ? "SHOW" : "HIDE")
        .append(" elapsedNs=")
        .append(elapsedRealtimeNanos[latestIndex])
        .append(" reason=")
        .append(reasons[latestIndex])
        .append(" failureMask=0x")
        .append(Integer.toHexString(failureMasks[latestIndex]))
        .append(" decisionReceiverGen=")
        .append(decisionReceiverGenerations[latestIndex])
        .append(" decisionMediaGen=")
        .append(decisionMediaGenerations[latestIndex])
        .append(" sampledReceiverGen=")
        .append(sampledReceiverGenerations[latestIndex])
        .append(" sampledMediaGen=")
        .append(sampledMediaGenerations[latestIndex])
        .append(" generationChanged=")
        .append(generationChanged[latestIndex])
        .append(" visibleGen=")
        .append(visibleSessionGenerations[latestIndex])
        .append(" surfaceAgeMs=")
        .append(lastSurfaceAgeMs[latestIndex])
        .toString();
  }

  synchronized String diagnosticLine() {
    StringBuilder builder = new StringBuilder(512);
    builder.append("initialized=")
        .append(initialized)
        .append(" current=")
        .append(initialized ? visibilityName(currentVisible) : "UNKNOWN")
        .append(" showCount=")
        .append(showCount)
        .append(" hideCount=")
        .append(hideCount)
        .append(" capacity=")
        .append(capacity)
        .append(" recentCount=")
        .append(ringSize)
        .append(" last=");
    // The newest edge is printed here and again as the final entry of the recent list.
    if (ringSize == 0) {
      builder.append("NONE");
    } else {
      appendEdge(builder, ringIndex(ringSize - 1));
    }
    builder.append(" recent=[");
    // Edges are listed oldest to newest, separated by semicolons.
    for (int i = 0; i < ringSize; i++) {
      if (i > 0) builder.append(';');
      appendEdge(builder, ringIndex(i));
    }
    return builder.append(']').toString();
  }

  private void appendEdge(StringBuilder builder, int index) {
    // The millisecond figure truncates, e.g. 2,500,000 ns prints elapsedMs:2.
    long elapsedNanos = elapsedRealtimeNanos[index];
    builder.append("seq:")
        .append(sequences[index])
        .append(",edge:")
        .append(visible[index] ? "SHOW" : "HIDE")
        .append(",elapsedNs:")
        .append(elapsedNanos)
        .append(",elapsedMs:")
        .append(elapsedNanos / 1_000_000L)
        .append(",reason:")
        .append(reasons[index])
        .append(",failures:");
    appendFailureNames(builder, failureMasks[index]);
    builder.append(",decisionReceiverGen:")
        .append(decisionReceiverGenerations[index])
        .append(",decisionMediaGen:")
        .append(decisionMediaGenerations[index])
        .append(",sampledReceiverGen:")
        .append(sampledReceiverGenerations[index])
        .append(",sampledMediaGen:")
        .append(sampledMediaGenerations[index])
        .append(",generationChanged:")
        .append(generationChanged[index])
        .append(",visibleGen:")
        .append(visibleSessionGenerations[index])
        .append(",lastSurfaceAgeMs:")
        .append(lastSurfaceAgeMs[index]);
  }

  private static void appendFailureNames(StringBuilder builder, int failureMask) {
    // A mask with no bits set prints NONE instead of an empty field.
    if (failureMask == FAILURE_NONE) {
      builder.append("NONE");
      return;
    }

    // appended records whether a name was already written, so '|' goes only between names.
    boolean appended = false;
    appended = appendFailure(
        builder, failureMask, FAILURE_ACTIVITY_DESTROYED, "ACTIVITY_DESTROYED", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_ACTIVITY_NOT_STARTED, "ACTIVITY_NOT_STARTED", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_ACTIVITY_NOT_RESUMED, "ACTIVITY_NOT_RESUMED", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_RECEIVER_MISSING, "RECEIVER_MISSING", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_RECEIVER_NOT_ACTIVE, "RECEIVER_NOT_ACTIVE", appended);
    appended = appendFailure(
        builder,
        failureMask,
        FAILURE_RECEIVER_GENERATION_INVALID,
        "RECEIVER_GENERATION_INVALID",
        appended);
    appended = appendFailure(
        builder,
        failureMask,
        FAILURE_RECEIVER_GENERATION_STALE,
        "RECEIVER_GENERATION_STALE",
        appended);
    appended = appendFailure(
        builder,
        failureMask,
        FAILURE_MEDIA_GENERATION_STALE,
        "MEDIA_GENERATION_STALE",
        appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_SURFACE_MISSING, "SURFACE_MISSING", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_SURFACE_INVALID, "SURFACE_INVALID", appended);
    appended = appendFailure(
        builder, failureMask, FAILURE_SURFACE_NOT_FRESH, "SURFACE_NOT_FRESH", appended);
    // The result is dropped because no later flag follows this one.
    appendFailure(
        builder,
        failureMask,
        FAILURE_STATE_CHANGED_DURING_EDGE,
        "STATE_CHANGED_DURING_EDGE",
        appended);
  }

  private static boolean appendFailure(
      StringBuilder builder, int failureMask, int bit, String name, boolean appended) {
    if ((failureMask & bit) == 0) {
      return appended;
    }
    if (appended) {
      builder.append('|');
    }
    builder.append(name);
    return true;
  }

  private int ringIndex(int recentIndex) {
    if (recentIndex < 0 || recentIndex >= ringSize) {
      throw new IndexOutOfBoundsException("waiting edge index");
    }
    // Once the ring is full, the oldest edge sits at nextWriteIndex, otherwise at slot 0; with
    // capacity 3 and nextWriteIndex 1, index 0 maps to slot 1 and index 2 maps to (1 + 2) % 3 = 0.
    int firstIndex = ringSize == capacity ? nextWriteIndex : 0;
    return (firstIndex + recentIndex) % capacity;
  }

  private static String visibilityName(boolean visible) {
    return visible ? "VISIBLE" : "GONE";
  }

  private static long incrementSaturated(long value) {
    // Saturating keeps the show and hide counters and sequences from wrapping to negative values.
    return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
  }
}
