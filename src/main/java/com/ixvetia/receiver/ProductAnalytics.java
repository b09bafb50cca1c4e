/*
 * Sends PostHog events tagged with platform and app version, plus the device MAC once
 * initializeDeviceProperties has run. capture drops blank event names and swallows any Throwable
 * from the client, so analytics never propagates an error to callers.
 */
package com.ixvetia.receiver;

import com.posthog.PostHog;

import java.util.HashMap;
import java.util.Map;

final class ProductAnalytics {
    /**
     * Volatile so that a value written by initializeDeviceProperties is visible to capture on
     * other threads; until then events carry no MAC.
     */
    private static volatile String deviceMac;

    private ProductAnalytics() {
    }

    static void initializeDeviceProperties() {
        deviceMac = DeviceMacAddress.resolve();
    }

    static void captureTvAppStarted() {
        capture("tv_app_started");
    }

    static void capture(String eventName) {
        if (eventName == null || eventName.trim().isEmpty()) return;
        Map<String, Object> properties = new HashMap<>();
        properties.put("platform", "android_tv");
        properties.put("app_version", "0.2.0");
        properties.put("$process_person_profile", false);
        String mac = deviceMac;
        if (mac != null && !mac.isEmpty()) properties.put("device_mac", mac);
        try {
            PostHog.Companion.capture(eventName, null, properties, null, null, null, null);
        } catch (Throwable ignored) {
            // Analytics failures are ignored.
        }
    }
}
