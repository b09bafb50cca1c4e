/*
 * Lends byte arrays to callers and takes them back so frame assembly can reuse memory instead of
 * allocating each time. acquire hands out the smallest idle array that fits. If none fits, it
 * allocates a new one, grown by doubling from 64 KiB. release puts a leased array back into the
 * idle slots. All state changes happen under the instance lock, and the volatile counters let the
 * unsynchronized getters read the totals. release returns false for any array not currently
 * leased, including a second release of the same array.
 */
package com.ixvetia.receiver;

import java.util.IdentityHashMap;

/**
 * Thread-safe reusable byte buffers for encoded-frame assembly.
 *
 * <p>The pool keeps at most {@code idleCapacity} idle arrays. When no idle array is large enough
 * and the leased and idle arrays together fill that capacity, the smallest idle array is dropped
 * before a new one is allocated.</p>
 */
final class EncodedFrameBufferPool {
  private static final int INITIAL_BUFFER_SIZE = 64 * 1024;

  /**
   * Keyed by identity, so arrays with equal contents stay separate leases, and a lease ends only
   * when that exact array is released.
   */
  private final IdentityHashMap<byte[], Boolean> leasedBuffers = new IdentityHashMap<>();
  private final byte[][] idleBuffers;
  private final int maximumBufferSize;
  private int idleCount;
  private volatile long allocationCount;
  private volatile long currentOwnedBytes;
  private volatile long peakOwnedBytes;

  EncodedFrameBufferPool(int idleCapacity, int maximumBufferSize) {
    if (idleCapacity <= 0 || maximumBufferSize <= 0) {
      throw new IllegalArgumentException("encoded frame pool bounds are invalid");
    }
    idleBuffers = new byte[idleCapacity][];
    this.maximumBufferSize = maximumBufferSize;
  }

  synchronized byte[] acquire(int requestedLength) {
    if (requestedLength <= 0 || requestedLength > maximumBufferSize) {
      throw new IllegalArgumentException("encoded frame length is invalid");
    }
    // bestIdle tracks the smallest idle array that fits the request; smallestOwned tracks the
    // smallest idle array overall, which is the eviction candidate.
    int bestIdleIndex = -1;
    int bestIdleLength = Integer.MAX_VALUE;
    int smallestOwnedIndex = -1;
    int smallestOwnedLength = Integer.MAX_VALUE;
    for (int index = 0; index < idleCount; index++) {
      byte[] idleBuffer = idleBuffers[index];
      if (idleBuffer.length >= requestedLength && idleBuffer.length < bestIdleLength) {
        bestIdleIndex = index;
        bestIdleLength = idleBuffer.length;
      }
      if (idleBuffer.length < smallestOwnedLength) {
        smallestOwnedIndex = index;
        smallestOwnedLength = idleBuffer.length;
      }
    }
    byte[] buffer;
    if (bestIdleIndex >= 0) {
      buffer = idleBuffers[bestIdleIndex];
      idleCount--;
      // Removal moves the last idle entry into the freed slot, so the order of idle arrays is not
      // kept.
      idleBuffers[bestIdleIndex] = idleBuffers[idleCount];
      idleBuffers[idleCount] = null;
    } else {
      // Only idle arrays are evicted and leased arrays are never dropped, so the lease count alone
      // can grow past the capacity.
      if (idleCount > 0 && leasedBuffers.size() + idleCount >= idleBuffers.length) {
        byte[] evicted = idleBuffers[smallestOwnedIndex];
        idleCount--;
        idleBuffers[smallestOwnedIndex] = idleBuffers[idleCount];
        idleBuffers[idleCount] = null;
        currentOwnedBytes -= evicted.length;
      }
      // Start at the initial size and double until the request fits, capped at the maximum.
      int allocationLength = Math.min(INITIAL_BUFFER_SIZE, maximumBufferSize);
      // Example: with a 1 MiB maximum and a 200,000-byte request, the size goes from 65,536 to
      // 131,072, then to 262,144, where it stops.
      while (allocationLength < requestedLength && allocationLength < maximumBufferSize) {
        allocationLength = Math.min(maximumBufferSize, allocationLength * 2);
      }
      buffer = new byte[allocationLength];
      allocationCount++;
      currentOwnedBytes += allocationLength;
      peakOwnedBytes = Math.max(peakOwnedBytes, currentOwnedBytes);
    }
    leasedBuffers.put(buffer, Boolean.TRUE);
    return buffer;
  }

  synchronized boolean release(byte[] buffer) {
    if (buffer == null || leasedBuffers.remove(buffer) == null) {
      return false;
    }
    // When every idle slot is full, the array is dropped from the pool and its bytes no longer
    // count as owned.
    if (idleCount >= idleBuffers.length) {
      currentOwnedBytes -= buffer.length;
      return true;
    }
    idleBuffers[idleCount++] = buffer;
    return true;
  }

  synchronized int idleCount() { return idleCount; }
  synchronized int leasedCount() { return leasedBuffers.size(); }
  long allocationCount() { return allocationCount; }
  long currentOwnedBytes() { return currentOwnedBytes; }
  long peakOwnedBytes() { return peakOwnedBytes; }
}
