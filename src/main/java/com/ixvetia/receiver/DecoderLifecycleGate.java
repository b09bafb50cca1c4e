/*
 * Guards the active decoder binding with a fair read-write lock. Writers replace or clear the
 * binding, and readers check that a binding they captured is still the active one. activate and
 * deactivate take the write lock briefly. lockWriteFence holds it across a caller's transition,
 * during which advanceMediaGenerationUnderWriteFence can swap in a new media generation.
 * acquireRead and acquireReadForOwner keep the read lock only on a match, holding writers off
 * until releaseRead. Bindings are compared by identity, so a replaced binding stops being current
 * even when its values are equal.
 */
package com.ixvetia.receiver;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Fair readers-writer gate for the active host-media decoder generation. */
final class DecoderLifecycleGate {
    /** Exact media-session and decoder identities for one configured decoder. */
    static final class Binding {
        private final long mediaSessionGeneration;
        private final long decoderLifecycleGeneration;
        private final Object decoderOwner;

        /**
         * Only the gate creates bindings, so each Binding object stands for one activation or
         * generation change.
         */
        private Binding(
                long mediaSessionGeneration,
                long decoderLifecycleGeneration,
                Object decoderOwner) {
            this.mediaSessionGeneration = mediaSessionGeneration;
            this.decoderLifecycleGeneration = decoderLifecycleGeneration;
            this.decoderOwner = decoderOwner;
        }

        long mediaSessionGeneration() {
            return mediaSessionGeneration;
        }

        long decoderLifecycleGeneration() {
            return decoderLifecycleGeneration;
        }

        Object decoderOwner() {
            return decoderOwner;
        }
    }

    /**
     * Fair mode grants the lock roughly in arrival order, so a waiting writer is not held off
     * indefinitely by a stream of new readers.
     */
    private final ReentrantReadWriteLock lock =
            new ReentrantReadWriteLock(true);
    /**
     * Read and written only under the lock; null means no decoder is active.
     */
    private Binding activeBinding;

    Binding activate(
            long mediaSessionGeneration,
            long decoderLifecycleGeneration,
            Object decoderOwner) {
        // Validated before locking, so bad arguments throw without waiting on readers.
        validateBinding(mediaSessionGeneration, decoderLifecycleGeneration,
                decoderOwner);
        lock.writeLock().lock();
        try {
            activeBinding = new Binding(mediaSessionGeneration,
                    decoderLifecycleGeneration, decoderOwner);
            return activeBinding;
        } finally {
            lock.writeLock().unlock();
        }
    }

    void deactivate() {
        lock.writeLock().lock();
        try {
            activeBinding = null;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Holds the decoder write fence for a caller-owned transition. The caller
     * must pair it with unlockWriteFence().
     */
    void lockWriteFence() {
        lock.writeLock().lock();
    }

    void unlockWriteFence() {
        lock.writeLock().unlock();
    }

    /**
     * Replaces the active binding with one for a new media generation, keeping
     * the decoder lifecycle generation and owner.
     */
    Binding advanceMediaGenerationUnderWriteFence(long mediaSessionGeneration) {
        // Writes activeBinding without locking itself, so the current thread must already hold the
        // write fence.
        if (!lock.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException(
                    "decoder lifecycle write fence is not held");
        }
        if (mediaSessionGeneration < 0L) {
            throw new IllegalArgumentException("media generation is invalid");
        }
        if (activeBinding == null) {
            return null;
        }
        // A new object, so every earlier binding, including those captured by readers before the
        // fence, stops being current even though the lifecycle generation and owner are unchanged.
        activeBinding = new Binding(mediaSessionGeneration,
                activeBinding.decoderLifecycleGeneration, activeBinding.decoderOwner);
        return activeBinding;
    }

    Binding snapshot(
            long mediaSessionGeneration,
            long decoderLifecycleGeneration,
            Object decoderOwner) {
        lock.readLock().lock();
        try {
            Binding binding = activeBinding;
            // Returns the active binding only when both generations and the owner match, with the
            // owner compared by reference.
            return matches(binding, mediaSessionGeneration, decoderLifecycleGeneration,
                    decoderOwner) ? binding : null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Returns whether the given binding is still the active one. */
    boolean isCurrent(Binding binding) {
        lock.readLock().lock();
        try {
            return binding != null && activeBinding == binding;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Re-checks the current binding and keeps the fair read lock held when it
     * still matches. The caller must pair a true result with releaseRead().
     */
    boolean acquireRead(Binding binding) {
        lock.readLock().lock();
        // On true the read lock stays held and writers wait. On false it is released here, so the
        // caller must not call releaseRead.
        if (binding != null && activeBinding == binding) {
            return true;
        }
        lock.readLock().unlock();
        return false;
    }

    /**
     * Matches any active binding whose owner is this exact object, whatever its generations, so it
     * still succeeds after the media generation has advanced.
     */
    boolean acquireReadForOwner(Object decoderOwner) {
        lock.readLock().lock();
        Binding binding = activeBinding;
        if (decoderOwner != null
                && binding != null
                && binding.decoderOwner == decoderOwner) {
            return true;
        }
        lock.readLock().unlock();
        return false;
    }

    void releaseRead() {
        lock.readLock().unlock();
    }

    private static boolean matches(
            Binding binding,
            long mediaSessionGeneration,
            long decoderLifecycleGeneration,
            Object decoderOwner) {
        return binding != null
                && binding.mediaSessionGeneration == mediaSessionGeneration
                && binding.decoderLifecycleGeneration == decoderLifecycleGeneration
                && binding.decoderOwner == decoderOwner;
    }

    private static void validateBinding(
            long mediaSessionGeneration,
            long decoderLifecycleGeneration,
            Object decoderOwner) {
        // The media generation may be zero, but the lifecycle generation must be at least one.
        if (mediaSessionGeneration < 0L
                || decoderLifecycleGeneration <= 0L
                || decoderOwner == null) {
            throw new IllegalArgumentException(
                    "decoder lifecycle binding is invalid");
        }
    }
}
