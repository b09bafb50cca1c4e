/*
 * Listens for input-device changes on the given handler and recomputes a mask of connected
 * gamepad, mouse and keyboard classes by ORing ConnectedInputDevices.classify over every device
 * the InputManager reports. The listener is called only when the mask differs from the last one
 * published.
 */
package com.ixvetia.receiver;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.InputDevice;

/** Publishes deduplicated classes of physical devices that Android currently classifies as enabled. */
final class ConnectedInputDeviceMonitor implements InputManager.InputDeviceListener {
    interface Listener {
        void onConnectedKindsChanged(int kindMask);
    }

    private final InputManager inputManager;
    private final Handler handler;
    private final Listener listener;
    private boolean started;
    private int lastKinds = -1;

    ConnectedInputDeviceMonitor(InputManager inputManager, Handler handler, Listener listener) {
        this.inputManager = inputManager;
        this.handler = handler;
        this.listener = listener;
    }

    void start() {
        // A null InputManager leaves the monitor permanently inactive, so refresh and stop do
        // nothing.
        if (started || inputManager == null) return;
        started = true;
        inputManager.registerInputDeviceListener(this, handler);
        // No real mask equals -1, so the first refresh after each start always publishes, even an
        // empty mask.
        lastKinds = -1;
        refresh();
    }

    void stop() {
        if (!started) return;
        started = false;
        inputManager.unregisterInputDeviceListener(this);
    }

    void refresh() {
        if (!started) return;
        int kinds = 0;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // A device removed between listing ids and looking it up comes back null and is
            // skipped.
            if (device == null) continue;
            // isExternal() exists only from API 29; older devices are treated as external.
            boolean externalEligible = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || device.isExternal();
            kinds |= ConnectedInputDevices.classify(
                    device.getSources(), device.getKeyboardType(), device.isVirtual(),
                    device.isEnabled(), externalEligible);
        }
        if (kinds != lastKinds) {
            lastKinds = kinds;
            listener.onConnectedKindsChanged(kinds);
        }
    }

    /**
     * Every add, remove or change event triggers a full rescan rather than tracking the single
     * device.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) { refresh(); }

    @Override
    public void onInputDeviceRemoved(int deviceId) { refresh(); }

    @Override
    public void onInputDeviceChanged(int deviceId) { refresh(); }
}
