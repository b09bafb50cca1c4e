/*
 * Holds, under the object's monitor, the ready watchdog identity for the current visible session.
 * Starting or stopping a session, or calling clearAuthority, drops it.
 */
package com.ixvetia.receiver;

final class VideoHealthAuthorityGate {
    private boolean visible;
    private VideoHealthWatchdog.Identity readyIdentity;

    synchronized void onVisibleSessionStarted() {
        visible = true;
        readyIdentity = null;
    }

    synchronized void onVisibleSessionStopped() {
        visible = false;
        readyIdentity = null;
    }

    synchronized void clearAuthority() {
        readyIdentity = null;
    }

    /**
     * Outside a visible session, or when given null, a ready report clears any earlier identity
     * rather than keeping it.
     */
    synchronized void acceptReady(VideoHealthWatchdog.Identity identity) {
        if (visible && identity != null) {
            readyIdentity = identity;
        } else {
            readyIdentity = null;
        }
    }

    synchronized VideoHealthWatchdog.Identity currentReadyIdentity() {
        return visible ? readyIdentity : null;
    }
}
