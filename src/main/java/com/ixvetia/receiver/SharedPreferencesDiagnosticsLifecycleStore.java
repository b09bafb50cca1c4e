/*
 * Persists diagnostics request records as string values in a private SharedPreferences file, one
 * key per request id under the "request." prefix. Every read and write holds one static lock
 * shared by all instances, so a writeExact's read, compare, write and readback never interleave
 * with another call through this class. writeExact works as a compare-and-set: it stores
 * replacement only when the current value equals expected, with null meaning no record, and its
 * result names which step failed.
 */
package com.ixvetia.receiver;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

final class SharedPreferencesDiagnosticsLifecycleStore implements DiagnosticsRequestIdRegistry.Store {
    private static final String PREFERENCES_NAME = "debug_diagnostics_lifecycle_v1";
    private static final String RECORD_KEY_PREFIX = "request.";
    /**
     * Static, so two instances over the same preferences file still serialize against each other.
     */
    private static final Object COMMIT_LOCK = new Object();
    private final SharedPreferences preferences;

    SharedPreferencesDiagnosticsLifecycleStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("diagnostics lifecycle context must be non-null");
        }
        // The application context is used so the store does not keep a shorter-lived context
        // reachable.
        preferences = context.getApplicationContext().getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Map<String, String> loadAll() {
        synchronized (COMMIT_LOCK) {
            // The whole preferences map is passed through requireExactStoreNamespace with the key
            // prefix; writeExact looks up its result by bare request id.
            return DiagnosticsRequestIdRegistry.requireExactStoreNamespace(
                    preferences.getAll(), RECORD_KEY_PREFIX);
        }
    }

    @Override
    public DiagnosticsRequestIdRegistry.WriteResult writeExact(String requestId, String expected, String replacement) {
        synchronized (COMMIT_LOCK) {
            String preferenceKey = RECORD_KEY_PREFIX + requestId;
            // Never overwrite an unreadable/malformed namespace: it may contain independent invalid
            // evidence and doing so would turn corruption into an apparently clean state.
            final Map<String, String> current;
            try {
                current = DiagnosticsRequestIdRegistry.requireExactStoreNamespace(
                        preferences.getAll(), RECORD_KEY_PREFIX);
            } catch (RuntimeException rejected) {
                return DiagnosticsRequestIdRegistry.WriteResult.CONFLICT;
            }
            final String currentValue = current.get(requestId);
            // Example: expected null with no stored record matches and creates the record;
            // expected "a" while "b" is stored gives CONFLICT.
            boolean matches = expected == null ? currentValue == null : expected.equals(currentValue);
            if (!matches) {
                return DiagnosticsRequestIdRegistry.WriteResult.CONFLICT;
            }
            boolean committed;
            try {
                // commit() writes synchronously and returns false on failure, unlike apply().
                committed = preferences.edit().putString(preferenceKey, replacement).commit();
            } catch (RuntimeException write) {
                return DiagnosticsRequestIdRegistry.WriteResult.COMMIT_FAILED;
            }
            if (!committed) {
                return DiagnosticsRequestIdRegistry.WriteResult.COMMIT_FAILED;
            }
            // COMMITTED only if a fresh read of the namespace holds exactly replacement for this
            // id; a different value or a rejected namespace gives READBACK_FAILED.
            try {
                // Independently observe durability instead of trusting the commit boolean alone.
                return replacement.equals(DiagnosticsRequestIdRegistry.requireExactStoreNamespace(
                        preferences.getAll(), RECORD_KEY_PREFIX).get(requestId))
                        ? DiagnosticsRequestIdRegistry.WriteResult.COMMITTED
                        : DiagnosticsRequestIdRegistry.WriteResult.READBACK_FAILED;
            } catch (RuntimeException readback) {
                return DiagnosticsRequestIdRegistry.WriteResult.READBACK_FAILED;
            }
        }
    }
}
