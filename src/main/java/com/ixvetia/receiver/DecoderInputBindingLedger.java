/*
 * Tracks decoder inputs between queueing and dequeue in parallel fixed-size arrays, one slot per
 * input, keyed by presentation timestamp. A caller picks a slot with availableSlot and fills it
 * with recordQueued. Later, take looks the timestamp up, copies the entry into a reusable
 * TakeResult and frees the slot. Timestamps stay unique among occupied slots, size counts the
 * occupied slots, and clear empties all of them at once.
 */
package com.ixvetia.receiver;

import java.util.Arrays;

/**
 * Fixed-capacity record of queued decoder inputs, keyed by presentation
 * timestamp, each with its decoder binding and trace handle.
 */
final class DecoderInputBindingLedger {
    /**
     * Zero means no trace, and a post-recovery surface marker is kept only alongside a non-zero
     * handle.
     */
    private static final long NO_TRACE_HANDLE = 0L;
    static final int NO_SLOT = -1;

    private final long[] presentationTimeUs;
    private final DecoderLifecycleGate.Binding[] bindings;
    private final long[] traceHandles;
    private final boolean[] postRecoverySurfaceMarkers;
    /**
     * Every lookup reads the other arrays only where this flag is true, so the zeroed values left
     * in freed slots never match a timestamp.
     */
    private final boolean[] occupied;
    private int size;

    DecoderInputBindingLedger(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException(
                    "decoder input ledger capacity must be positive");
        }
        presentationTimeUs = new long[capacity];
        bindings = new DecoderLifecycleGate.Binding[capacity];
        traceHandles = new long[capacity];
        postRecoverySurfaceMarkers = new boolean[capacity];
        occupied = new boolean[capacity];
    }

    /** Returns a free slot, or NO_SLOT when the ledger is full or the timestamp is already recorded. */
    int availableSlot(long queuedPresentationTimeUs) {
        // Scans every slot, so a matching occupied timestamp wins over any free slot. For example,
        // slots [free, occupied at 100] asked for 100 return NO_SLOT, not 0.
        int firstFree = NO_SLOT;
        for (int index = 0; index < occupied.length; index++) {
            if (occupied[index]) {
                if (presentationTimeUs[index] == queuedPresentationTimeUs) {
                    return NO_SLOT;
                }
            } else if (firstFree == NO_SLOT) {
                firstFree = index;
            }
        }
        return firstFree;
    }

    boolean recordQueued(
            int slot,
            long queuedPresentationTimeUs,
            DecoderLifecycleGate.Binding binding,
            long traceHandle) {
        return recordQueued(slot, queuedPresentationTimeUs, binding, traceHandle, false);
    }

    boolean recordQueued(
            int slot,
            long queuedPresentationTimeUs,
            DecoderLifecycleGate.Binding binding,
            long traceHandle,
            boolean postRecoverySurfaceMarker) {
        // Rejects an out-of-range or occupied slot, or a null binding, without changing any state.
        if (slot < 0 || slot >= occupied.length || occupied[slot] || binding == null) {
            return false;
        }
        // Rechecks the timestamp so that a slot chosen without availableSlot, or one chosen before
        // another entry was recorded, cannot create a duplicate key.
        for (int index = 0; index < occupied.length; index++) {
            if (occupied[index]
                    && presentationTimeUs[index] == queuedPresentationTimeUs) {
                return false;
            }
        }
        presentationTimeUs[slot] = queuedPresentationTimeUs;
        bindings[slot] = binding;
        traceHandles[slot] = traceHandle;
        // A marker requested with a zero trace handle is stored as false.
        postRecoverySurfaceMarkers[slot] = postRecoverySurfaceMarker
                && traceHandle != NO_TRACE_HANDLE;
        occupied[slot] = true;
        size++;
        return true;
    }

    boolean take(long dequeuedPresentationTimeUs, TakeResult result) {
        if (result == null) {
            throw new IllegalArgumentException(
                    "decoder input ledger destination is required");
        }
        // Cleared first, so a miss leaves isKnown false instead of the previous take's entry.
        result.clear();
        for (int index = 0; index < occupied.length; index++) {
            if (occupied[index]
                    && presentationTimeUs[index] == dequeuedPresentationTimeUs) {
                result.set(bindings[index], traceHandles[index],
                        postRecoverySurfaceMarkers[index]);
                // The freed slot goes back to its defaults, so one recorded timestamp satisfies at
                // most one take.
                occupied[index] = false;
                bindings[index] = null;
                traceHandles[index] = NO_TRACE_HANDLE;
                postRecoverySurfaceMarkers[index] = false;
                presentationTimeUs[index] = 0L;
                size--;
                return true;
            }
        }
        return false;
    }

    int size() {
        return size;
    }

    boolean hasCapacity() {
        return size < occupied.length;
    }

    int capacity() {
        return occupied.length;
    }

    /**
     * Drops only the markers; every queued entry stays recorded and can still be taken.
     */
    void clearPostRecoverySurfaceMarkers() {
        Arrays.fill(postRecoverySurfaceMarkers, false);
    }

    void clear() {
        Arrays.fill(occupied, false);
        Arrays.fill(bindings, null);
        Arrays.fill(traceHandles, NO_TRACE_HANDLE);
        Arrays.fill(postRecoverySurfaceMarkers, false);
        Arrays.fill(presentationTimeUs, 0L);
        size = 0;
    }

    /**
     * Reusable holder filled by take. Its setters are private, so only the ledger writes it, and
     * isKnown tells a hit from a miss.
     */
    static final class TakeResult {
        private boolean known;
        private DecoderLifecycleGate.Binding binding;
        private long traceHandle;
        private boolean postRecoverySurfaceMarker;

        boolean isKnown() {
            return known;
        }

        DecoderLifecycleGate.Binding binding() {
            return binding;
        }

        long traceHandle() {
            return traceHandle;
        }

        boolean isPostRecoverySurfaceMarker() {
            return postRecoverySurfaceMarker;
        }

        private void set(
                DecoderLifecycleGate.Binding source,
                long sourceTraceHandle,
                boolean sourcePostRecoverySurfaceMarker) {
            known = true;
            binding = source;
            traceHandle = sourceTraceHandle;
            postRecoverySurfaceMarker = sourcePostRecoverySurfaceMarker;
        }

        private void clear() {
            known = false;
            binding = null;
            traceHandle = NO_TRACE_HANDLE;
            postRecoverySurfaceMarker = false;
        }
    }
}
