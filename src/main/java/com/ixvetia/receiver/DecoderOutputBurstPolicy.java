/*
 * Counts output buffers dequeued in one drain batch against a fixed limit, and holds at most one
 * candidate frame, the latest one retained, along with its binding identity and flags. A caller
 * starts with beginBatch and checks canDequeue before each dequeue. It then calls retain for a
 * frame to keep, which replaces any earlier candidate and reports whether it did, or
 * recordDequeuedWithoutCandidate otherwise. The candidate survives beginBatch, which is how a
 * later retain learns it replaced a frame carried across a drain boundary. The candidate stays
 * until clearCandidate.
 */
package com.ixvetia.receiver;

/** Owns one bounded output-drain batch and its latest retained frame. */
final class DecoderOutputBurstPolicy {
    static final long NO_CANDIDATE_REVISION = -1L;
    static final int NO_OUTPUT_INDEX = -1;
    static final long NO_TRACE_HANDLE = 0L;

    private final int maximumDequeuedPerBatch;
    private int dequeuedInBatch;
    private int supersededInBatch;
    /**
     * Counts retains since the candidate was last absent. It is reset only by a retain that finds
     * no candidate and by clearCandidate, never by beginBatch.
     */
    private int currentBurstDepth;
    /**
     * Rises on every retain and wraps from Long.MAX_VALUE to 1. Starting from 0, a held
     * candidate's revision is never 0 or NO_CANDIDATE_REVISION.
     */
    private long candidateRevision;
    private boolean lastSupersedeWasAcrossDrain;
    /**
     * True while the current candidate was carried into this batch from an earlier one.
     */
    private boolean candidateCrossedDrainBoundary;

    private int candidateIndex = NO_OUTPUT_INDEX;
    private long candidatePresentationTimeUs;
    private long candidateTraceHandle = NO_TRACE_HANDLE;
    private boolean candidatePostRecoverySurfaceMarker;
    private Object candidateBinding;
    private Object candidateDecoderOwner;
    private long candidateMediaSessionGeneration = -1L;
    private long candidateDecoderLifecycleGeneration = -1L;
    private boolean candidateAllowsOutputEvidence;

    DecoderOutputBurstPolicy(int maximumDequeuedPerBatch) {
        if (maximumDequeuedPerBatch <= 0) {
            throw new IllegalArgumentException(
                    "decoder output batch budget must be positive");
        }
        this.maximumDequeuedPerBatch = maximumDequeuedPerBatch;
    }

    /** Starts a fresh drain batch while retaining the latest candidate. */
    void beginBatch() {
        dequeuedInBatch = 0;
        supersededInBatch = 0;
        // A candidate still held when a batch begins is marked as carried over, and the next
        // retain reads and clears that mark.
        candidateCrossedDrainBoundary = hasCandidate();
        lastSupersedeWasAcrossDrain = false;
    }

    boolean canDequeue() {
        return dequeuedInBatch < maximumDequeuedPerBatch;
    }

    /** Counts a dequeue that does not replace the current candidate. */
    void recordDequeuedWithoutCandidate() {
        // Unlike retain, which counts without checking, this throws once the batch limit has been
        // reached.
        if (!canDequeue()) {
            throw new IllegalStateException(
                    "decoder output batch budget is exhausted");
        }
        dequeuedInBatch++;
    }

    /**
     * Makes a newly dequeued frame the candidate. Returns true when it
     * superseded an existing candidate.
     */
    boolean retain(
            int newIndex,
            long newPresentationTimeUs,
            long newTraceHandle,
            Object newBinding,
            Object newDecoderOwner,
            long newMediaSessionGeneration,
            long newDecoderLifecycleGeneration) {
        return retain(newIndex, newPresentationTimeUs, newTraceHandle, false,
                newBinding, newDecoderOwner, newMediaSessionGeneration,
                newDecoderLifecycleGeneration);
    }

    boolean retain(
            int newIndex,
            long newPresentationTimeUs,
            long newTraceHandle,
            boolean newPostRecoverySurfaceMarker,
            Object newBinding,
            Object newDecoderOwner,
            long newMediaSessionGeneration,
            long newDecoderLifecycleGeneration) {
        if (newIndex < 0 || newBinding == null || newDecoderOwner == null
                || newMediaSessionGeneration < 0L
                || newDecoderLifecycleGeneration <= 0L) {
            throw new IllegalArgumentException(
                    "decoder output binding is invalid");
        }
        boolean superseded = hasCandidate();
        // The recovery marker carries forward while frames replace each other. If the predecessor
        // had it, a new frame with trace handle 7 keeps it, but one with handle 0 clears it.
        boolean predecessorWasRecoveryMarker = superseded
                && candidatePostRecoverySurfaceMarker;
        if (superseded) {
            supersededInBatch++;
        } else {
            // No candidate to supersede: a new burst starts.
            currentBurstDepth = 0;
        }
        // Taken from the predecessor's drain-boundary state before it is replaced.
        lastSupersedeWasAcrossDrain = superseded && candidateCrossedDrainBoundary;
        // The new candidate arrived in this batch, so it has not crossed a boundary yet.
        candidateCrossedDrainBoundary = false;
        candidateRevision = candidateRevision == Long.MAX_VALUE
                ? 1L : candidateRevision + 1L;
        candidateIndex = newIndex;
        candidatePresentationTimeUs = newPresentationTimeUs;
        candidateTraceHandle = newTraceHandle;
        candidatePostRecoverySurfaceMarker =
                (predecessorWasRecoveryMarker || newPostRecoverySurfaceMarker)
                        && newTraceHandle != NO_TRACE_HANDLE;
        candidateBinding = newBinding;
        candidateDecoderOwner = newDecoderOwner;
        candidateMediaSessionGeneration = newMediaSessionGeneration;
        candidateDecoderLifecycleGeneration = newDecoderLifecycleGeneration;
        // Each retained frame starts out allowing output evidence until
        // invalidateCandidateOutputEvidence turns it off.
        candidateAllowsOutputEvidence = true;
        dequeuedInBatch++;
        currentBurstDepth++;
        return superseded;
    }

    boolean hasCandidate() {
        // An index of -1 marks no candidate, and clearCandidate restores it.
        return candidateIndex >= 0;
    }

    int candidateIndex() {
        return candidateIndex;
    }

    long candidatePresentationTimeUs() {
        return candidatePresentationTimeUs;
    }

    long candidateTraceHandle() {
        return candidateTraceHandle;
    }

    boolean candidateIsPostRecoverySurfaceMarker() {
        return hasCandidate() && candidatePostRecoverySurfaceMarker;
    }

    long candidateRevision() {
        return hasCandidate() ? candidateRevision : NO_CANDIDATE_REVISION;
    }

    /** Whether the latest retain superseded a candidate kept from an earlier batch. */
    boolean lastSupersedeWasAcrossDrain() {
        return lastSupersedeWasAcrossDrain;
    }

    long candidateMediaSessionGeneration() {
        return candidateMediaSessionGeneration;
    }

    long candidateDecoderLifecycleGeneration() {
        return candidateDecoderLifecycleGeneration;
    }

    Object candidateBinding() {
        return candidateBinding;
    }

    Object candidateDecoderOwner() {
        return candidateDecoderOwner;
    }

    /**
     * Both are compared by reference, so an equal but distinct binding or owner object does not
     * match.
     */
    boolean matchesBinding(Object binding, Object decoderOwner) {
        return hasCandidate()
                && candidateBinding == binding
                && candidateDecoderOwner == decoderOwner;
    }

    void invalidateCandidateOutputEvidence() {
        if (hasCandidate()) {
            candidateAllowsOutputEvidence = false;
        }
    }

    boolean candidateAllowsOutputEvidence() {
        return hasCandidate() && candidateAllowsOutputEvidence;
    }

    int dequeuedInBatch() {
        return dequeuedInBatch;
    }

    int supersededInBatch() {
        return supersededInBatch;
    }

    int currentBurstDepth() {
        return currentBurstDepth;
    }

    boolean budgetExhausted() {
        return !canDequeue();
    }

    /**
     * Resets the candidate and burst depth, but not the batch counters or the revision, so the
     * next candidate's revision continues from the last value.
     */
    void clearCandidate() {
        candidateIndex = NO_OUTPUT_INDEX;
        candidatePresentationTimeUs = 0L;
        candidateTraceHandle = NO_TRACE_HANDLE;
        candidatePostRecoverySurfaceMarker = false;
        candidateBinding = null;
        candidateDecoderOwner = null;
        candidateMediaSessionGeneration = -1L;
        candidateDecoderLifecycleGeneration = -1L;
        candidateAllowsOutputEvidence = false;
        candidateCrossedDrainBoundary = false;
        lastSupersedeWasAcrossDrain = false;
        currentBurstDepth = 0;
    }
}
