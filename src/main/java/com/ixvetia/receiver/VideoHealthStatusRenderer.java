/*
 * Chooses between health-owned status and the latest ordinary receiver status. The ordinary text
 * and color keep updating while health text is shown, so they reappear as soon as the override
 * ends; null text becomes an empty string, and all access goes through one lock.
 */
package com.ixvetia.receiver;

/**
 * Serializes health-owned status text around ordinary receiver status.
 */
final class VideoHealthStatusRenderer {
    static final class RenderedStatus {
        final String text;
        final int color;
        final boolean healthOverride;

        RenderedStatus(String text, int color, boolean healthOverride) {
            this.text = text;
            this.color = color;
            this.healthOverride = healthOverride;
        }
    }

    private String ordinaryText;
    private int ordinaryColor;

    VideoHealthStatusRenderer(String initialText, int initialColor) {
        ordinaryText = clean(initialText);
        ordinaryColor = initialColor;
    }

    synchronized void updateOrdinary(String text, int color) {
        ordinaryText = clean(text);
        ordinaryColor = color;
    }

    /**
     * Health text and color are used only when the selector says this state overrides; otherwise
     * the stored ordinary status is returned with healthOverride false.
     */
    synchronized RenderedStatus render(VideoHealthWatchdog.State state, String healthText, int healthColor) {
        if (VideoHealthPresentationSelector.overridesQuality(state)) {
            return new RenderedStatus(clean(healthText), healthColor, true);
        }
        return new RenderedStatus(ordinaryText, ordinaryColor, false);
    }

    synchronized String ordinaryText() {
        return ordinaryText;
    }

    synchronized int ordinaryColor() {
        return ordinaryColor;
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
