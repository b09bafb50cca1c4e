package com.ixvetia.receiver;

/**
 * Binds one visible receiver Activity and its owned resources to one monotonic
 * generation. Resources always start after the generation is published.
 */
final class VisibleSessionCoordinator {
  interface Resources {
    void start(long generation);
    void stop();
  }

  private final Resources resources;
  private final VisibleSessionState state = new VisibleSessionState();
  private boolean destroyed;
  private boolean resourcesRunning;

  VisibleSessionCoordinator(Resources resources) {
    if (resources == null) throw new NullPointerException("resources");
    this.resources = resources;
  }

  void onStart() {
    long generation;
    synchronized (this) {
      // Repeated onStart while running is a no-op. A destroyed coordinator never starts again.
      if (destroyed || resourcesRunning) return;
      generation = state.activate();
      // NO_GENERATION is returned only once the state has been destroyed.
      if (generation == VisibleSessionState.NO_GENERATION) return;
      resourcesRunning = true;
    }

    // Resource threads may immediately acquire the same lock to validate their
    // generation, so they must never be started while this coordinator lock is
    // held.
    try {
      resources.start(generation);
    } catch (RuntimeException | Error startFailure) {
      // The generation is retired and resourcesRunning cleared before stop(). Resource threads
      // that already started then see isCurrent(generation) as false. The original failure is
      // rethrown after cleanup.
      synchronized (this) {
        state.deactivate();
        resourcesRunning = false;
      }
      resources.stop();
      throw startFailure;
    }
  }

  void onStop() {
    final boolean stopResources;
    synchronized (this) {
      state.deactivate();
      // Clearing the flag in the same locked block means stop() runs at most once per successful
      // start. stop() is called outside the lock.
      stopResources = resourcesRunning;
      resourcesRunning = false;
    }
    if (stopResources) resources.stop();
  }

  void onDestroy() {
    final boolean stopResources;
    synchronized (this) {
      if (destroyed) return;
      destroyed = true;
      state.destroy();
      stopResources = resourcesRunning;
      resourcesRunning = false;
    }
    if (stopResources) resources.stop();
  }

  void onNewIntent() {
    // The current generation is kept unchanged on a new intent.
  }

  synchronized boolean isActive() {
    return resourcesRunning && state.isActive() && !destroyed;
  }

  synchronized boolean isCurrent(long generation) {
    return resourcesRunning && state.isCurrent(generation) && !destroyed;
  }

  synchronized long currentGeneration() {
    return isActive() ? state.currentGeneration() : VisibleSessionState.NO_GENERATION;
  }
}
