/*
 * Tracks foreground ownership as a counter that advances when activating from inactive, when
 * deactivating from active, and on the first destroy. A generation captured while active therefore
 * stops matching as soon as ownership ends, and once destroyed, activate always returns
 * NO_GENERATION.
 */
package com.ixvetia.receiver;

/** Tracks receiver foreground ownership as a monotonic generation. */
final class VisibleSessionState {
  static final long NO_GENERATION = 0L;

  private boolean active;
  private boolean destroyed;
  private long generation;

  synchronized long activate() {
    if (destroyed) return NO_GENERATION;
    if (!active) {
      generation = nextGeneration(generation);
      active = true;
    }
    return generation;
  }

  synchronized void deactivate() {
    if (!active) return;
    active = false;
    generation = nextGeneration(generation);
  }

  synchronized void destroy() {
    if (destroyed) return;
    active = false;
    destroyed = true;
    generation = nextGeneration(generation);
  }

  synchronized boolean isActive() {
    return active && !destroyed;
  }

  synchronized boolean isCurrent(long sessionGeneration) {
    return sessionGeneration != NO_GENERATION
        && active
        && !destroyed
        && sessionGeneration == generation;
  }

  synchronized long currentGeneration() {
    return isActive() ? generation : NO_GENERATION;
  }

  synchronized long generationForTest() {
    return generation;
  }

  private static long nextGeneration(long current) {
    // Wraps from Long.MAX_VALUE to 1 rather than 0, so NO_GENERATION is never issued as a live
    // generation.
    return current == Long.MAX_VALUE ? 1L : current + 1L;
  }
}
