/*
 * Looks up bitrate bounds from parallel arrays indexed by the profile's position in PROFILES. A
 * null or unknown profile yields index -1, which makes every getter and clamp return 0 and isValid
 * return false. All eight profiles share a minimum of 6000, a maximum of 60000 and a step of 1000
 * kbps, and differ only in their defaults.
 */
package com.ixvetia.receiver;

/**
 * Startup and bound bitrates for the eight public stream profiles. Every profile ranges from
 * 6000 to 60000 kbps in 1000-kbps slider steps; defaults differ per profile.
 */
public final class StreamBitratePolicy {
    private static final String[] PROFILES = {
            "h264720p30",
            "h264720p60",
            "h2641080p30",
            "h2641080p60",
            "hevc1080p30",
            "hevc1080p60",
            "hevc2160p30",
            "hevc2160p60"
    };
    private static final int[] MIN = {6000, 6000, 6000, 6000, 6000, 6000, 6000, 6000};
    private static final int[] MAX = {60000, 60000, 60000, 60000, 60000, 60000, 60000, 60000};
    /**
     * Defaults line up with PROFILES by position, from 6000 for the first profile to 38000 for the
     * last.
     */
    private static final int[] DEFAULT = {
            6000,  10000, 10000, 18000, 10000, 20000, 22000, 38000
    };
    private static final int[] STEP = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};

    private StreamBitratePolicy() {}

    public static int minKbps(String profile) { return value(profile, MIN); }
    public static int maxKbps(String profile) { return value(profile, MAX); }
    public static int defaultKbps(String profile) { return value(profile, DEFAULT); }
    public static int stepKbps(String profile) { return value(profile, STEP); }

    public static boolean isValid(String profile, int kbps) {
        int i = indexOf(profile);
        // Steps are counted from the minimum; e.g. 10500 fails because (10500 - 6000) % 1000 is
        // 500.
        return i >= 0 && kbps >= MIN[i] && kbps <= MAX[i] && (kbps - MIN[i]) % STEP[i] == 0;
    }

    /** Clamps to the profile range and rounds to the nearest slider step. */
    public static int clamp(String profile, int requestedKbps) {
        int i = indexOf(profile);
        if (i < 0) return 0;
        int bounded = Math.max(MIN[i], Math.min(MAX[i], requestedKbps));
        // Example: 10499 gives 4499 / 1000 = 4.499, rounded to 4, so 10000; 10500 gives 4.5, which
        // Math.round rounds up to 5, so 11000; 70000 is first bounded to 60000.
        int stepIndex = Math.round((bounded - MIN[i]) / (float) STEP[i]);
        return MIN[i] + stepIndex * STEP[i];
    }

    private static int value(String profile, int[] values) {
        int i = indexOf(profile);
        return i < 0 ? 0 : values[i];
    }

    private static int indexOf(String profile) {
        if (profile == null) return -1;
        // Linear, case-sensitive match against the eight profile names.
        for (int i = 0; i < PROFILES.length; i++) if (PROFILES[i].equals(profile)) return i;
        return -1;
    }
}
