package com.ixvetia.receiver;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Watches a 4K stream at runtime and asks for a fallback profile when it is not holding up.
 *
 * <p>The app calls {@link #observe} once per tick with the tick's VideoRuntimeHealthSnapshot while
 * a 4K Ready is monitored. Counters are compared in windows of at least {@link #WINDOW_MS}: a
 * window is bad when its decoded frame rate is below {@link #MIN_FPS_FRACTION} of the profile's
 * rate, or when more than {@link #MAX_DROP_RATIO} of its frames were dropped (droppedFrames only;
 * queueDrops and decoderDrops are per-stage totals the journal reports on their own). A decision
 * comes when {@link #BAD_WINDOWS} of the last {@link #TALLY_WINDOWS} windows are bad, or at once
 * when the fatal decoder fault count rises or the output evidence is MISMATCHED. It targets
 * hevc1080p60 from hevc2160p60 and hevc1080p30 from hevc2160p30.
 *
 * <p>Like VideoHealthRestartGate, everything is bound to one identity: the Ready, the receiver
 * generation and the snapshot's media and decoder generations. A change of any of them, a counter
 * or clock going back, or invalid input rebaselines, so windows of another identity never count.
 * At most one decision is made per binding.
 */
final class FourKRuntimeGuard {
    /** The 4K profiles, 60 fps first as the home screen offers them. */
    static final List<String> PROFILES = Arrays.asList("hevc2160p60", "hevc2160p30");
    /** Shortest window; at the app's 250 ms tick a window closes every fourth tick. */
    static final long WINDOW_MS = 1000L;
    /** 45 fps at hevc2160p60, 22.5 fps at hevc2160p30. */
    static final double MIN_FPS_FRACTION = 0.75;
    static final double MAX_DROP_RATIO = 0.10;
    /** Three bad windows of the last five: two warm-up or hiccup windows are tolerated. */
    static final int BAD_WINDOWS = 3;
    static final int TALLY_WINDOWS = 5;

    private FourKReadyIdentity ready;
    private long receiverGeneration;
    private long mediaSessionGeneration;
    private long decoderLifecycleGeneration;
    /**
     * The tracker keeps fatal faults outside its per-binding counters, so only a new Ready or
     * receiver, or the count going back, rebaselines them.
     */
    private long fatalDecoderFaults;
    private long windowStartMs;
    private long windowDecoded;
    private long windowDropped;
    private final ArrayDeque<WindowHealth> windows = new ArrayDeque<>();
    private boolean decided;

    /**
     * One tick. Returns the decision, or null while the stream holds up, after a rebaseline, or
     * once this binding has decided. nowMs is a monotonic clock in milliseconds.
     */
    synchronized Decision observe(
            FourKReadyIdentity readyIdentity,
            long receiverGeneration,
            VideoRuntimeHealthSnapshot snapshot,
            long nowMs,
            OutputEvidenceState evidence) {
        if (readyIdentity == null || snapshot == null || receiverGeneration <= 0L
                || snapshot.mediaSessionGeneration < 0L || snapshot.decoderLifecycleGeneration <= 0L
                || snapshot.decodedFrames < 0L || snapshot.droppedFrames < 0L
                || snapshot.fatalDecoderFaults < 0L) {
            reset();
            return null;
        }
        boolean sameReceiver = readyIdentity.equals(ready)
                && receiverGeneration == this.receiverGeneration
                && snapshot.fatalDecoderFaults >= fatalDecoderFaults;
        boolean fatalFault = sameReceiver && snapshot.fatalDecoderFaults > fatalDecoderFaults;
        fatalDecoderFaults = snapshot.fatalDecoderFaults;
        if (!sameReceiver
                || snapshot.mediaSessionGeneration != mediaSessionGeneration
                || snapshot.decoderLifecycleGeneration != decoderLifecycleGeneration
                || snapshot.decodedFrames < windowDecoded
                || snapshot.droppedFrames < windowDropped
                || nowMs < windowStartMs) {
            ready = readyIdentity;
            this.receiverGeneration = receiverGeneration;
            mediaSessionGeneration = snapshot.mediaSessionGeneration;
            decoderLifecycleGeneration = snapshot.decoderLifecycleGeneration;
            startWindow(snapshot, nowMs);
            windows.clear();
            decided = false;
            // A fault raised just before a decoder restart still counts, against the new binding.
            return fatalFault ? decide("fatal-decoder-fault") : null;
        }
        if (decided) return null;
        if (fatalFault) return decide("fatal-decoder-fault");
        if (evidence == OutputEvidenceState.MISMATCHED) return decide("output-evidence-mismatch");
        long elapsedMs = nowMs - windowStartMs;
        if (elapsedMs < WINDOW_MS) return null;
        long decoded = snapshot.decodedFrames - windowDecoded;
        long dropped = snapshot.droppedFrames - windowDropped;
        double fps = decoded * 1000.0 / elapsedMs;
        double dropRatio = decoded + dropped == 0L ? 0.0 : (double) dropped / (decoded + dropped);
        String badReason = fps < MIN_FPS_FRACTION * profileFps(ready.profile())
                ? "decoded fps below " + MIN_FPS_FRACTION + " of the profile"
                : dropRatio > MAX_DROP_RATIO ? "drop ratio above " + MAX_DROP_RATIO : null;
        if (windows.size() == TALLY_WINDOWS) windows.removeFirst();
        int badWindows = badReason == null ? 0 : 1;
        for (WindowHealth window : windows) {
            if (window.bad) badWindows++;
        }
        windows.addLast(new WindowHealth(true, elapsedMs, decoded, dropped, fps, dropRatio,
                badReason != null, badReason, badWindows, windows.size() + 1));
        startWindow(snapshot, nowMs);
        return badWindows >= BAD_WINDOWS ? decide("runtime-window-health") : null;
    }

    /** Forgets the binding and its windows; the next observe starts a fresh baseline. */
    synchronized void reset() {
        // Without a Ready every next observe rebinds, which also resets the rest.
        ready = null;
        windows.clear();
    }

    private void startWindow(VideoRuntimeHealthSnapshot snapshot, long nowMs) {
        windowStartMs = nowMs;
        windowDecoded = snapshot.decodedFrames;
        windowDropped = snapshot.droppedFrames;
    }

    private Decision decide(String reason) {
        decided = true;
        String target = "hevc2160p30".equals(ready.profile()) ? "hevc1080p30" : "hevc1080p60";
        return new Decision(reason, target, windows.toArray(new WindowHealth[0]));
    }

    private static int profileFps(String profile) {
        return "hevc2160p30".equals(profile) ? 30 : 60;
    }

    /**
     * Null-safe. Only the two 2160p HEVC profiles are 4K; the names match the ones the capability
     * client negotiates.
     */
    static boolean isFourKProfile(String profile) {
        return PROFILES.contains(profile);
    }

    /**
     * How far the renderer's reported output matches a 4K decode. PENDING is the default until
     * the decoder reports an output format.
     */
    enum OutputEvidenceState {
        PENDING,
        /** Raw 3840x2160 output from the decoder the capability profiler chose. */
        MATCHED,
        /** Output arrived but its decoder, format or visible size contradicts a 4K decode. */
        MISMATCHED
    }

    /**
     * Health of one observation window, immutable so the journal can share it between events.
     * When available is false no window could be measured and the other fields carry no meaning.
     */
    static final class WindowHealth {
        final boolean available;
        final long elapsedMs;
        final long decodedDelta;
        final long droppedDelta;
        final double decodedFps;
        final double dropRatio;
        final boolean bad;
        /** Why the window was judged bad, or null. */
        final String badReason;
        /** Bad and total windows in the sliding tally at the end of this window. */
        final int badWindows;
        final int totalWindows;

        WindowHealth(
                boolean available,
                long elapsedMs,
                long decodedDelta,
                long droppedDelta,
                double decodedFps,
                double dropRatio,
                boolean bad,
                String badReason,
                int badWindows,
                int totalWindows) {
            this.available = available;
            this.elapsedMs = elapsedMs;
            this.decodedDelta = decodedDelta;
            this.droppedDelta = droppedDelta;
            this.decodedFps = decodedFps;
            this.dropRatio = dropRatio;
            this.bad = bad;
            this.badReason = badReason;
            this.badWindows = badWindows;
            this.totalWindows = totalWindows;
        }
    }

    /**
     * A request to leave 4K. It may be held across a quality-set request and dispatched later, so
     * it is immutable and keeps its own copy of the window history.
     */
    static final class Decision {
        /** Short ASCII token naming the cause. */
        final String reason;
        /** The profile to fall back to, not the 4K profile being left. */
        final String profile;
        private final WindowHealth[] windowHistory;

        Decision(String reason, String profile, WindowHealth[] windowHistory) {
            if (reason == null || profile == null) {
                throw new IllegalArgumentException("4K fallback reason and profile are required");
            }
            this.reason = reason;
            this.profile = profile;
            this.windowHistory = windowHistory == null
                    ? new WindowHealth[0]
                    : windowHistory.clone();
        }

        /** Oldest first; a new array on every call, so callers may trim or reorder it. */
        WindowHealth[] windowHistory() {
            return windowHistory.clone();
        }
    }
}
