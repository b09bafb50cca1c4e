/*
 * Tracks at most one pending request to observe the decoder's output format, and turns it into a
 * VideoOutputFormatEvidence only while every generation still matches. The expected order is
 * request, then onDecoderStarted, then needsCapture and capture for an output buffer, then
 * onSurfaceSubmitted with the returned Capture. Release, media reset, stop and format-change
 * events in between clear or invalidate the request and evidence. Every method is synchronized on
 * the collector, so the counters, request and evidence are read and changed together.
 */
package com.ixvetia.receiver;

/**
 * Serializes one requested output-format observation against the active decoder lifecycle.
 *
 * <p>Only a buffer that has been submitted to the Surface of the matching decoder lifecycle and
 * media session can complete the request.</p>
 */
public final class VideoOutputFormatEvidenceCollector {

    private Request request;
    private VideoOutputFormatEvidence evidence;
    /**
     * -1 means no decoder is active. Lifecycle ids start at 1 because the counter begins at 0 and
     * is incremented before use, and the counter is never reset, so ids are not reused within one
     * collector.
     */
    private long activeDecoderLifecycle = -1L;
    private long decoderLifecycleCounter;
    private long mediaSessionGeneration;
    /**
     * Incremented on each output-format change of the active decoder and reset to 0 on decoder
     * start. A Capture stores this value, so a buffer captured before a later format change is
     * refused.
     */
    private long formatRevision;

    public synchronized boolean request(String requestId,
                                        long expectedMediaGeneration,
                                        long currentMediaGeneration) {
        // The earlier request and evidence are dropped even when this call returns false, so a
        // failed request also cancels the previous one.
        request = null;
        evidence = null;
        mediaSessionGeneration = currentMediaGeneration;
        if (!VideoOutputFormatEvidence.isValidToken(requestId)
                || expectedMediaGeneration < 0L
                || expectedMediaGeneration != currentMediaGeneration) {
            return false;
        }
        // Binds the request to the active decoder, or else to the next one to start. For example,
        // with the counter at 2 and no active decoder, the request expects lifecycle 3, which the
        // next onDecoderStarted assigns.
        long expectedLifecycle = activeDecoderLifecycle > 0L
                ? activeDecoderLifecycle : decoderLifecycleCounter + 1L;
        request = new Request(requestId, expectedMediaGeneration, expectedLifecycle);
        return true;
    }

    public synchronized long onDecoderStarted(long currentMediaGeneration) {
        decoderLifecycleCounter++;
        activeDecoderLifecycle = decoderLifecycleCounter;
        formatRevision = 0L;
        evidence = null;
        mediaSessionGeneration = currentMediaGeneration;
        // A request survives a start only if it expected this exact lifecycle and media
        // generation; a request bound to lifecycle 3 is dropped if the decoder restarts as 4.
        if (request != null) {
            if (request.expectedMediaGeneration != currentMediaGeneration
                    || request.expectedDecoderLifecycle != activeDecoderLifecycle) {
                request = null;
            }
        }
        return activeDecoderLifecycle;
    }

    public synchronized void onDecoderReleased(long generation) {
        // A release for a lifecycle that is no longer active is ignored, so a late release cannot
        // clear a newer decoder's request.
        if (generation != activeDecoderLifecycle) return;
        activeDecoderLifecycle = -1L;
        request = null;
        evidence = null;
    }

    public synchronized void onMediaSessionReset(long currentMediaGeneration) {
        mediaSessionGeneration = currentMediaGeneration;
        request = null;
        evidence = null;
    }

    public synchronized void onStopped() {
        // decoderLifecycleCounter is not reset here, so the next start still gets a fresh id.
        activeDecoderLifecycle = -1L;
        request = null;
        evidence = null;
    }

    public synchronized void onOutputFormatChanged(long mediaGeneration, long decoderGeneration) {
        if (decoderGeneration != activeDecoderLifecycle || mediaGeneration != mediaSessionGeneration) {
            return;
        }
        // Clearing the evidence reopens needsCapture for the same request, so a buffer in the new
        // format can complete it.
        formatRevision++;
        evidence = null;
    }

    public synchronized boolean needsCapture(long mediaGeneration, long decoderGeneration) {
        // Returns false once evidence exists, so a request yields one record until something
        // clears the evidence, such as a format change.
        return request != null && evidence == null
                && request.expectedMediaGeneration == mediaGeneration
                && mediaGeneration == mediaSessionGeneration
                && request.expectedDecoderLifecycle == decoderGeneration
                && decoderGeneration == activeDecoderLifecycle;
    }

    public synchronized Capture capture(VideoOutputFormatEvidence.FormatCandidate format,
                                        long mediaGeneration,
                                        long decoderGeneration) {
        if (format == null || !needsCapture(mediaGeneration, decoderGeneration)) return null;
        // The Capture keeps the current Request object and format revision for the identity and
        // revision checks in onSurfaceSubmitted.
        return new Capture(request, decoderGeneration, formatRevision, format);
    }

    public synchronized VideoOutputFormatEvidence onSurfaceSubmitted(Capture capture,
                                                                     long requestMediaGeneration,
                                                                     long mediaGeneration,
                                                                     long decoderGeneration,
                                                                     long submittedAtNanos) {
        // capture.request is never null, so passing the identity check means request is non-null
        // before its fields are read. Reference equality also rejects a capture from an earlier
        // request that has the same id.
        if (capture == null
                || capture.request != request
                || requestMediaGeneration < 0L
                || requestMediaGeneration != mediaGeneration
                || mediaGeneration != mediaSessionGeneration
                || request.expectedMediaGeneration != mediaGeneration
                || capture.decoderLifecycle != decoderGeneration
                || decoderGeneration != activeDecoderLifecycle
                || request.expectedDecoderLifecycle != decoderGeneration
                || capture.formatRevision != formatRevision
                || submittedAtNanos <= 0L) {
            return null;
        }
        VideoOutputFormatEvidence result = VideoOutputFormatEvidence.create(
                request.requestId, mediaGeneration, decoderGeneration, formatRevision,
                capture.format, submittedAtNanos);
        // Evidence is stored only when create accepts the values; a null result leaves the stored
        // evidence unchanged.
        if (result != null) evidence = result;
        return result;
    }

    public synchronized VideoOutputFormatEvidence snapshot() {
        return evidence;
    }

    public static final class Capture {
        private final Request request;
        private final long decoderLifecycle;
        private final long formatRevision;
        private final VideoOutputFormatEvidence.FormatCandidate format;

        private Capture(Request request,
                        long decoderLifecycle,
                        long formatRevision,
                        VideoOutputFormatEvidence.FormatCandidate format) {
            this.request = request;
            this.decoderLifecycle = decoderLifecycle;
            this.formatRevision = formatRevision;
            this.format = format;
        }
    }

    private static final class Request {
        private final String requestId;
        private final long expectedMediaGeneration;
        private final long expectedDecoderLifecycle;

        private Request(String requestId,
                        long expectedMediaGeneration,
                        long expectedDecoderLifecycle) {
            this.requestId = requestId;
            this.expectedMediaGeneration = expectedMediaGeneration;
            this.expectedDecoderLifecycle = expectedDecoderLifecycle;
        }
    }
}
