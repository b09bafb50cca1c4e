/*
 * Chooses how video health is presented: toneFor maps a watchdog state to a tone, and the health
 * text replaces the default text only when that tone is not NONE.
 */
package com.ixvetia.receiver;

final class VideoHealthPresentationSelector {
    enum Tone {
        NONE,
        MUTED,
        WARNING,
        ERROR
    }

    private VideoHealthPresentationSelector() {
    }

    static Tone toneFor(VideoHealthWatchdog.State state) {
        if (state == null) {
            return Tone.NONE;
        }
        switch (state) {
            case WAITING_FOR_PACKETS:
                return Tone.MUTED;
            case SENDER_STARVATION:
                return Tone.ERROR;
            case FRAME_STALLED:
            case RECOVERING:
            case WAITING_FOR_FRAME_AFTER_RESTART:
                return Tone.WARNING;
            // Any state not listed above, like a null state, gets NONE, so selectText keeps the
            // default text.
            default:
                return Tone.NONE;
        }
    }

    static boolean overridesQuality(VideoHealthWatchdog.State state) {
        return toneFor(state) != Tone.NONE;
    }

    static String selectText(
            VideoHealthWatchdog.State state,
            String healthText,
            String defaultText) {
        return overridesQuality(state) ? healthText : defaultText;
    }
}
