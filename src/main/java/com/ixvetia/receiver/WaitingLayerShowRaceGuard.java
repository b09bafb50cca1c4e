package com.ixvetia.receiver;

/**
 * Rechecks receiver freshness immediately around a waiting SHOW write. A layer
 * that is no longer stale before the write is not shown, and one that becomes
 * non-stale after setVisible is rolled back.
 */
final class WaitingLayerShowRaceGuard {
  interface NanoClock {
    long nowNanos();
  }

  interface FreshnessProbe {
    /** Samples the current freshness at the given clock reading. */
    Freshness sample(long clockBracketNanos);
  }

  enum Freshness {
    CURRENT_STALE,
    CURRENT_FRESH,
    OBSOLETE_BINDING
  }

  interface Layer {
    boolean isVisible();
    void setVisible(boolean visible);
  }

  enum Outcome {
    SHOWN,
    SUPPRESSED_BEFORE_SET,
    ROLLED_BACK_AFTER_SET,
    SHOW_WRITE_REJECTED,
    ROLLBACK_WRITE_REJECTED
  }

  static final NanoClock SYSTEM_NANO_CLOCK = new NanoClock() {
    @Override
    public long nowNanos() {
      return System.nanoTime();
    }
  };

  private WaitingLayerShowRaceGuard() {}

  static Outcome showIfStillStale(
      Layer layer,
      FreshnessProbe freshnessProbe,
      NanoClock clock) {
    if (layer == null || freshnessProbe == null || clock == null) {
      throw new IllegalArgumentException("waiting SHOW guard dependencies are required");
    }
    // Both CURRENT_FRESH and OBSOLETE_BINDING suppress the SHOW. Only CURRENT_STALE proceeds to
    // the write.
    if (freshnessProbe.sample(clock.nowNanos()) != Freshness.CURRENT_STALE) {
      return Outcome.SUPPRESSED_BEFORE_SET;
    }

    layer.setVisible(true);
    // Read the write back so a rejected SHOW is not reported as shown.
    if (!layer.isVisible()) {
      return Outcome.SHOW_WRITE_REJECTED;
    }
    // A second sample after the write catches freshness that arrived between the first sample and
    // setVisible.
    if (freshnessProbe.sample(clock.nowNanos()) == Freshness.CURRENT_STALE) {
      return Outcome.SHOWN;
    }
    layer.setVisible(false);
    // Reads back the HIDE as well, so a rejected rollback is reported instead of
    // ROLLED_BACK_AFTER_SET.
    if (layer.isVisible()) return Outcome.ROLLBACK_WRITE_REJECTED;
    return Outcome.ROLLED_BACK_AFTER_SET;
  }
}
