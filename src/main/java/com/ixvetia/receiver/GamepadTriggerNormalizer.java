package com.ixvetia.receiver;

/**
 * Keeps trigger axes of different physical ranges on the same 0..1 scale.
 *
 * <p>A valid range is mapped linearly onto 0..1. An empty, inverted or non-finite range falls back to
 * simple clamping.
 */
final class GamepadTriggerNormalizer {
    /**
     * Noise floor applied after normalization so that a trigger resting slightly above its minimum reads as
     * zero.
     */
    private static final float DEFAULT_TRIGGER_DEADZONE = 0.02f;

    private GamepadTriggerNormalizer() {
    }

    /**
     * The dead zone is given in raw axis units and divided by the range, but never drops below the
     * default. Example: range 0..255 with triggerDeadZone 10 gives about 0.039.
     */
    static float normalize(float value, float minimum, float maximum, float triggerDeadZone) {
        float range = maximum - minimum;
        // An empty or inverted range would divide by zero or flip the scale, so it is only
        // clamped.
        if (!Float.isFinite(value) || !Float.isFinite(minimum) || !Float.isFinite(maximum) || !Float.isFinite(triggerDeadZone) || range <= 0f) {
            return clamp01(value);
        }
        float normalized = clamp01((value - minimum) / range);
        float deadZone = Math.max(DEFAULT_TRIGGER_DEADZONE, Math.max(0f, triggerDeadZone) / range);
        // A value exactly at the dead zone also reads as zero.
        return normalized <= deadZone ? 0f : normalized;
    }

    /**
     * Merges an advanced analog source with a fallback source, keeping the larger of the present values.
     * A source that is not present contributes nothing.
     */
    static float combineAnalog(boolean advancedPresent, float advancedValue,
            boolean fallbackPresent, float fallbackValue) {
        float combined = 0f;
        if (advancedPresent) {
            combined = Math.max(combined, clamp01(advancedValue));
        }
        if (fallbackPresent) {
            combined = Math.max(combined, clamp01(fallbackValue));
        }
        return combined;
    }

    /**
     * A missing source reads as 1 when neutral is wanted, otherwise as 0.
     */
    static float resolve(float value, boolean present, boolean neutralWhenMissing) {
        return present ? clamp01(value) : neutralWhenMissing ? 1f : 0f;
    }

    static boolean isCenteredRange(float minimum, float maximum) {
        return Float.isFinite(minimum) && Float.isFinite(maximum) && minimum < 0f && maximum > 0f;
    }

    private static float clamp01(float value) {
        // NaN and both infinities read as 0, never as 1.
        if (!Float.isFinite(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }
}
