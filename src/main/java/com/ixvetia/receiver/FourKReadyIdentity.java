/*
 * Immutable snapshot of a Ready stream status together with the control epoch, host and server
 * instance it came from. It lets callers tell whether two moments refer to the same accepted 4K
 * playback. capture validates its inputs and returns null rather than throwing. equals and matches
 * compare all four parts.
 */
package com.ixvetia.receiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Immutable accepted-profile evidence that an in-flight set cannot splice with a different Ready. */
public final class FourKReadyIdentity {
    private final long controlEpoch;
    @NonNull private final String host;
    @NonNull private final String serverInstanceId;
    @NonNull private final StreamStatus status;

    private FourKReadyIdentity(
            long controlEpoch,
            @NonNull String host,
            @NonNull String serverInstanceId,
            @NonNull StreamStatus status) {
        this.controlEpoch = controlEpoch;
        this.host = host;
        this.serverInstanceId = serverInstanceId;
        this.status = status;
    }

    @Nullable
    public static FourKReadyIdentity capture(
            long controlEpoch,
            @Nullable String host,
            @Nullable String serverInstanceId,
            @Nullable StreamStatus status) {
        // Rejected inputs include a negative epoch, a host that is empty, longer than 253
        // characters or padded with whitespace, and a non-canonical instance id. A phase other
        // than ready, a non-4K profile, or a missing session id or generation is also rejected.
        if (controlEpoch < 0L || host == null || host.length() == 0 || host.length() > 253
                || !host.equals(host.trim()) || !StreamStatus.isCanonicalUuid(serverInstanceId)
                || status == null || !"ready".equals(status.phase)
                || !FourKRuntimeGuard.isFourKProfile(status.profile)
                || status.sessionId == null || status.generation == null) {
            return null;
        }
        return new FourKReadyIdentity(
                controlEpoch, host, serverInstanceId, status);
    }

    @NonNull
    public String profile() {
        return status.profile;
    }

    public long revision() {
        return status.revision;
    }

    public boolean matches(
            long currentControlEpoch,
            @Nullable String currentHost,
            @Nullable String currentServerInstanceId,
            @Nullable StreamStatus currentStatus) {
        // Null current values never match, because each comparison is made on this object's
        // non-null field.
        return controlEpoch == currentControlEpoch
                && host.equals(currentHost)
                && serverInstanceId.equals(currentServerInstanceId)
                && status.equals(currentStatus);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof FourKReadyIdentity)) return false;
        FourKReadyIdentity that = (FourKReadyIdentity) other;
        // The comparison relies on StreamStatus equality for the status part, and hashCode
        // combines the same four parts so that equal identities hash alike.
        return controlEpoch == that.controlEpoch
                && host.equals(that.host)
                && serverInstanceId.equals(that.serverInstanceId)
                && status.equals(that.status);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + Long.hashCode(controlEpoch);
        result = 31 * result + host.hashCode();
        result = 31 * result + serverInstanceId.hashCode();
        return 31 * result + status.hashCode();
    }
}
