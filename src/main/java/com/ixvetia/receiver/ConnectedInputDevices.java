package com.ixvetia.receiver;

import android.view.InputDevice;

/** Bit flags for the kinds of connected input devices. */
final class ConnectedInputDevices {
    static final int GAMEPAD = 1 << 0;
    static final int MOUSE = 1 << 1;
    static final int KEYBOARD = 1 << 2;
    static final int ALL = GAMEPAD | MOUSE | KEYBOARD;

    private ConnectedInputDevices() {}

    /** Only physical software-enabled devices are eligible after SDK-specific external filtering. */
    static int classify(int sources, int keyboardType, boolean virtual, boolean enabled,
            boolean externalEligible) {
        // Virtual, disabled or ineligible devices contribute no bits.
        if (virtual || !enabled || !externalEligible) return 0;

        // A gamepad or joystick is reported only as a gamepad.
        if (supports(sources, InputDevice.SOURCE_GAMEPAD)
                || supports(sources, InputDevice.SOURCE_JOYSTICK)) {
            // Returning early means a controller that also reports keyboard or mouse sources adds
            // only GAMEPAD.
            return GAMEPAD;
        }
        int kinds = 0;
        if (supports(sources, InputDevice.SOURCE_MOUSE)
                || supports(sources, InputDevice.SOURCE_MOUSE_RELATIVE)) {
            kinds |= MOUSE;
        }
        if (supports(sources, InputDevice.SOURCE_KEYBOARD)
                && keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            kinds |= KEYBOARD;
        }
        return kinds;
    }

    private static boolean supports(int sources, int source) {
        // Source constants share class bits, so every bit must match. Any overlap would let a
        // keyboard count as a gamepad.
        return (sources & source) == source;
    }
}
