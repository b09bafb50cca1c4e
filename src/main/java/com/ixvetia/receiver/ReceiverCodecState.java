/*
 * Status handlers feed control epochs into this state. onControlEpoch and onStartingOrSwitching
 * arm a pending reset, and onReady or a second legacy status within one epoch marks it ready.
 * receiverStarted clears a ready reset once the running codec equals the desired one, and
 * shouldRebuild additionally requires a running receiver.
 */
package com.ixvetia.receiver;

/**
 * Tracks the codec requested by status updates against the codec the running
 * receiver was started with, and whether a receiver reset is pending.
 */
final class ReceiverCodecState {
    private String desiredCodec = "";
    private String runningCodec = "";
    private boolean receiverRunning;
    private boolean pendingReset;
    private boolean resetReady;
    /**
     * Long.MIN_VALUE makes the first legacy status start a fresh count.
     */
    private long legacyEpoch = Long.MIN_VALUE;
    private int legacyConfirmations;

    synchronized void onControlEpoch(long controlEpoch) {
        legacyEpoch = controlEpoch;
        legacyConfirmations = 0;
        pendingReset = true;
        resetReady = false;
    }

    synchronized void onModernStatus(long controlEpoch) {
        legacyEpoch = controlEpoch;
        legacyConfirmations = 0;
    }

    synchronized void onStartingOrSwitching(long controlEpoch) {
        onModernStatus(controlEpoch);
        pendingReset = true;
        resetReady = false;
    }

    synchronized void onReady(long controlEpoch, String codec, boolean configurationReset) {
        onModernStatus(controlEpoch);
        String normalized = normalizeCodec(codec);
        // Anything other than h264 or hevc, compared case-insensitively after trimming, is ignored
        // once the epoch bookkeeping is done.
        if (normalized.isEmpty()) return;
        boolean desiredChanged = !normalized.equals(desiredCodec);
        boolean runningChanged = !receiverRunning || !normalized.equals(runningCodec);
        desiredCodec = normalized;
        // A prior pending reset also makes it ready. With desired hevc, hevc running, no
        // configuration reset and nothing pending, nothing changes.
        if (configurationReset || desiredChanged || runningChanged || pendingReset) {
            pendingReset = true;
            resetReady = true;
        }
    }

    // Two legacy statuses within the same epoch clear the desired codec.
    synchronized void onLegacyStatus(long controlEpoch) {
        // A new epoch restarts the count, and so do modern statuses through onModernStatus; the
        // third and later legacy statuses in one epoch are ignored.
        if (legacyEpoch != controlEpoch) {
            legacyEpoch = controlEpoch;
            legacyConfirmations = 0;
        }
        if (legacyConfirmations >= 2) return;
        legacyConfirmations++;
        if (legacyConfirmations == 2) {
            desiredCodec = "";
            pendingReset = true;
            resetReady = true;
        }
    }

    synchronized void receiverStarted(String configuredCodec) {
        runningCodec = normalizeConfiguredCodec(configuredCodec);
        receiverRunning = true;
        // After legacy statuses set the desired codec to "", a null, blank or unrecognised
        // configured codec normalizes to "" and clears the reset.
        if (pendingReset && resetReady && runningCodec.equals(desiredCodec)) {
            pendingReset = false;
            resetReady = false;
        }
    }

    synchronized void receiverStopped() {
        receiverRunning = false;
        runningCodec = "";
    }

    synchronized String desiredCodec() {
        return desiredCodec;
    }

    synchronized String runningCodec() {
        return runningCodec;
    }

    synchronized boolean isReceiverRunning() {
        return receiverRunning;
    }

    synchronized boolean isPendingReset() {
        return pendingReset;
    }

    synchronized boolean isResetReady() {
        return resetReady;
    }

    synchronized boolean shouldApply() {
        return pendingReset && resetReady;
    }

    synchronized boolean shouldRebuild() {
        return receiverRunning && pendingReset && resetReady;
    }

    private static String normalizeConfiguredCodec(String value) {
        return value == null || value.trim().isEmpty() ? "" : normalizeCodec(value);
    }

    private static String normalizeCodec(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if ("h264".equalsIgnoreCase(trimmed)) return "h264";
        if ("hevc".equalsIgnoreCase(trimmed)) return "hevc";
        return "";
    }
}
