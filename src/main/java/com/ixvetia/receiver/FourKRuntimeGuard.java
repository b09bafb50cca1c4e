package com.ixvetia.receiver;

/**
 * Watches a 4K stream at runtime and asks for a fallback profile when it is not holding up.
 *
 * <p>For now this holds the 4K profile test and the value types that the quality-set coordinator
 * and the fallback journal exchange; the watching itself is added separately.
 */
final class FourKRuntimeGuard {
    private FourKRuntimeGuard() {}

    /**
     * Null-safe. Only the two 2160p HEVC profiles are 4K; the names match the ones the capability
     * client negotiates.
     */
    static boolean isFourKProfile(String profile) {
        return "hevc2160p30".equals(profile) || "hevc2160p60".equals(profile);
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
