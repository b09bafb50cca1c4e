/*
 * Holds one immutable reading of ring-buffer occupancy and wait statistics, kernel drop counts and
 * receive error counters, plus a flag for native ingress. The shorter constructor delegates with
 * that flag set to false, and withNativeIngressAvailable yields a copy that differs only in the
 * flag, so a caller can mark availability without restating the other ten values.
 */
package com.ixvetia.receiver;

final class VideoTransportRealtimeSnapshot {
  final boolean nativeIngressAvailable;
  final int ringDepth;
  final int ringHighWater;
  final long ringFullEvents;
  final long ringWaitCount;
  final long ringWaitTotalNanos;
  final long ringWaitMaxNanos;
  final boolean kernelDropsSupported;
  final long kernelDrops;
  final long receiveErrors;
  final long truncatedPackets;

  VideoTransportRealtimeSnapshot(
      int ringDepth,
      int ringHighWater,
      long ringFullEvents,
      long ringWaitCount,
      long ringWaitTotalNanos,
      long ringWaitMaxNanos,
      boolean kernelDropsSupported,
      long kernelDrops,
      long receiveErrors,
      long truncatedPackets) {
    // Snapshots built without the flag report native ingress as unavailable.
    this(
        false,
        ringDepth,
        ringHighWater,
        ringFullEvents,
        ringWaitCount,
        ringWaitTotalNanos,
        ringWaitMaxNanos,
        kernelDropsSupported,
        kernelDrops,
        receiveErrors,
        truncatedPackets);
  }

  /**
   * Each argument is stored as given, with no range checks, so negative counts or a high-water
   * below depth are kept unchanged.
   */
  VideoTransportRealtimeSnapshot(
      boolean nativeIngressAvailable,
      int ringDepth,
      int ringHighWater,
      long ringFullEvents,
      long ringWaitCount,
      long ringWaitTotalNanos,
      long ringWaitMaxNanos,
      boolean kernelDropsSupported,
      long kernelDrops,
      long receiveErrors,
      long truncatedPackets) {
    this.nativeIngressAvailable = nativeIngressAvailable;
    this.ringDepth = ringDepth;
    this.ringHighWater = ringHighWater;
    this.ringFullEvents = ringFullEvents;
    this.ringWaitCount = ringWaitCount;
    this.ringWaitTotalNanos = ringWaitTotalNanos;
    this.ringWaitMaxNanos = ringWaitMaxNanos;
    this.kernelDropsSupported = kernelDropsSupported;
    this.kernelDrops = kernelDrops;
    this.receiveErrors = receiveErrors;
    this.truncatedPackets = truncatedPackets;
  }

  VideoTransportRealtimeSnapshot withNativeIngressAvailable(boolean available) {
    // When the flag already matches, the same instance is returned instead of a copy; since every
    // field is final, that instance can be shared by callers.
    return nativeIngressAvailable == available
        ? this
        : new VideoTransportRealtimeSnapshot(
            available,
            ringDepth,
            ringHighWater,
            ringFullEvents,
            ringWaitCount,
            ringWaitTotalNanos,
            ringWaitMaxNanos,
            kernelDropsSupported,
            kernelDrops,
            receiveErrors,
            truncatedPackets);
  }
}
