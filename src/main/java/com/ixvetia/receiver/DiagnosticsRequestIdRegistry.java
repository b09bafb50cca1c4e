/*
 * Keeps the lifecycle of diagnostics request ids: a primary request is accepted, then marked
 * terminal-complete or failed, and a terminal-complete one is closed by a separate fence request
 * that names it as target. Every state change is a compare-and-write to a Store keyed by request
 * id, and the in-memory map is updated only after the write commits. Any write that does not
 * commit sets persistenceHealthy to false, and nothing here sets it back, so from then on new work
 * is rejected or suppressed. Fences are two-phase: admitFence reserves the fence id, then
 * closeTarget either keeps the reservation on success or releases it. On construction, persisted
 * records are decoded and cross-checked, and any still ACCEPTED are rewritten as FAILED.
 */
package com.ixvetia.receiver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class DiagnosticsRequestIdRegistry {

    /**
     * Moves run ACCEPTED to TERMINAL_COMPLETE or FAILED, and TERMINAL_COMPLETE to CLOSED; no
     * method leaves FAILED or CLOSED. ABSENT is only built by snapshot for unknown ids, and decode
     * refuses it.
     */
    enum State {
        ABSENT,
        ACCEPTED,
        FAILED,
        TERMINAL_COMPLETE,
        CLOSED
    }

    /**
     * persist treats only COMMITTED as success; each of the other three results marks the registry
     * unhealthy.
     */
    enum WriteResult {
        COMMITTED,
        CONFLICT,
        COMMIT_FAILED,
        READBACK_FAILED
    }

    /**
     * writeExact is a compare-and-set on one id; persist passes null as expectedEncoded when
     * creating a record, which the in-memory store reads as "nothing stored yet".
     */
    interface Store {
        Map<String, String> loadAll();
        WriteResult writeExact(String requestId, String expectedEncoded, String desiredEncoded);
    }

    /**
     * First pipe-separated field of every encoded record; decode rejects records whose header
     * differs.
     */
    private static final String RECORD_SCHEMA = "tvgame-diagnostics-lifecycle/v1";
    /**
     * Ids with this prefix may only come from the local id path of resolveRequestId; supplied
     * request ids and fence ids must not use it.
     */
    private static final String LOCAL_PREFIX = "local-";
    /**
     * Allows 1 to 96 characters, the first a letter or digit. The set excludes '|', so a safe id
     * can never add a field to the encoded record.
     */
    private static final Pattern SAFE_ID = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{0,95}$");
    /**
     * One registry per scope key, guarded by the class lock that processOwned takes as a static
     * synchronized method.
     */
    private static final Map<String, DiagnosticsRequestIdRegistry> PROCESS_OWNERS =
        new LinkedHashMap<String, DiagnosticsRequestIdRegistry>();

    /**
     * Upper bound on stored records, checked at load and before each new acceptance.
     */
    private final int capacity;
    private final Store store;
    /**
     * Mirror of the committed store contents; entries are added or replaced only after persist
     * succeeds and are never removed here.
     */
    private final Map<String, LifecycleRecord> records = new LinkedHashMap<String, LifecycleRecord>();
    /**
     * Fence id to binding for admitted fences; not persisted, and a successful close leaves its
     * entry in place.
     */
    private final Map<String, FenceBinding> inFlightFences = new LinkedHashMap<String, FenceBinding>();
    /**
     * Cleared by a failed load, a failed write or poison; no code here sets it back to true.
     */
    private boolean persistenceHealthy = true;

    /**
     * A failed load does not throw; it leaves the registry constructed but unhealthy.
     */
    DiagnosticsRequestIdRegistry(int capacity, Store store) {
        if (capacity <= 0 || store == null) {
            throw new IllegalArgumentException("diagnostics lifecycle dependencies must be valid");
        }
        this.capacity = capacity;
        this.store = store;
        loadPersistedRecords();
    }

    DiagnosticsRequestIdRegistry(int capacity) {
        this(capacity, new InMemoryStore());
    }

    /**
     * The first call for a key builds the registry with the given store; later calls return that
     * same instance and ignore the store argument, but a different capacity throws.
     */
    static synchronized DiagnosticsRequestIdRegistry processOwned(String scopeKey, int capacity, Store store) {
        if (!isSafe(scopeKey)) {
            throw new IllegalArgumentException("diagnostics process owner key must be safe");
        }
        DiagnosticsRequestIdRegistry owner = PROCESS_OWNERS.get(scopeKey);
        if (owner == null) {
            owner = new DiagnosticsRequestIdRegistry(capacity, store);
            PROCESS_OWNERS.put(scopeKey, owner);
            return owner;
        }
        if (owner.capacity != capacity) {
            throw new IllegalStateException("diagnostics process owner capacity mismatch");
        }
        return owner;
    }

    /**
     * Checks run in a fixed order: id resolution, store health, existing record, fence reuse,
     * capture, kind, capacity. When the field is absent the local id is used. Example: a second
     * call with id "abc" whose record is ACCEPTED persists duplicateBeforeClose 0 to 1 and returns
     * rejected "duplicate-request-id"; that count later blocks closeTarget.
     */
    synchronized Resolution acceptPrimary(
        boolean fieldPresent,
        Object rawRequestId,
        String localRequestId,
        Object captureId,
        String requestedKind
    ) {
        String resolved = resolveRequestId(fieldPresent, rawRequestId, localRequestId);
        if (resolved == null) {
            // The id failed validation, so nothing is echoed back.
            return Resolution.rejected("", "", "invalid-request-id");
        }
        // With the store unhealthy, a caller-supplied id is suppressed while a local id is
        // rejected.
        if (!persistenceHealthy) {
            return fieldPresent
                ? Resolution.suppressed(resolved, safeString(captureId), "lifecycle-store-unavailable")
                : Resolution.rejected(resolved, safeString(captureId), "lifecycle-store-unavailable");
        }
        LifecycleRecord existing = records.get(resolved);
        if (existing != null) {
            // A closed id is suppressed without counting a duplicate or writing to the store.
            if (existing.state == State.CLOSED) {
                return Resolution.suppressed(existing);
            }
            LifecycleRecord updated = existing.withDuplicateCount(existing.duplicateBeforeClose + 1);
            if (!persist(existing, updated)) {
                return Resolution.rejected(updated, "lifecycle-persistence-failed");
            }
            records.put(resolved, updated);
            return Resolution.rejected(updated, "duplicate-request-id");
        }
        // Only fence ids committed on closed records are checked; a fence that is only in flight
        // does not block the id here.
        if (isUsedFenceId(resolved)) {
            return Resolution.rejected(resolved, safeString(captureId), "request-id-used-as-fence");
        }
        // Checked after the duplicate path, so duplicates report the stored capture id rather than
        // the supplied one.
        if (!(captureId instanceof String) || !isSafe((String) captureId)) {
            return Resolution.rejected(resolved, "", "invalid-capture-id");
        }
        String safeCapture = (String) captureId;
        if (!isSupportedPrimaryKind(requestedKind)) {
            return Resolution.rejected(resolved, safeCapture, "invalid-diagnostics-kind");
        }
        // Closed and failed records count too, and nothing removes records, so once full every new
        // id is rejected.
        if (records.size() >= capacity) {
            return Resolution.rejected(resolved, safeCapture, "lifecycle-capacity-full");
        }
        LifecycleRecord accepted = new LifecycleRecord(
            resolved,
            safeCapture,
            requestedKind,
            State.ACCEPTED,
            0,
            0,
            ""
        );
        // A null expected value requires that the store holds nothing for this id yet.
        if (!persist(null, accepted)) {
            return Resolution.rejected(accepted, "lifecycle-persistence-failed");
        }
        // Written to memory only after the commit, so memory never runs ahead of the store.
        records.put(resolved, accepted);
        return Resolution.accepted(accepted);
    }

    /**
     * Validates the triple and reserves the fence id in inFlightFences; the caller then either
     * calls closeTarget or cancelFenceAdmission.
     */
    synchronized FenceResolution admitFence(Object fenceId, Object targetRequestId, Object captureId, String safeTargetRequestId) {
        // Used only for reporting; an invalid fence id is reported as the caller's
        // safeTargetRequestId.
        String safeFenceId = fenceId instanceof String && isSafeSuppliedId((String) fenceId)
            ? (String) fenceId
            : safeTargetRequestId;
        String safeCaptureId = captureId instanceof String && isSafe((String) captureId)
            ? (String) captureId
            : "invalid";
        if (!(fenceId instanceof String) || !isSafeSuppliedId((String) fenceId)) {
            return FenceResolution.rejected(safeFenceId, "", safeCaptureId, "invalid-fence-request-id");
        }
        if (!(targetRequestId instanceof String) || !isSafe((String) targetRequestId)) {
            return FenceResolution.rejected(safeFenceId, "", safeCaptureId, "invalid-target-request-id");
        }
        if (!(captureId instanceof String) || !isSafe((String) captureId)) {
            return FenceResolution.rejected(safeFenceId, (String) targetRequestId, safeCaptureId, "invalid-capture-id");
        }
        String fence = (String) fenceId;
        String target = (String) targetRequestId;
        String capture = (String) captureId;
        // An unhealthy store suppresses rather than rejects, once the inputs are well formed.
        if (!persistenceHealthy) {
            return FenceResolution.suppressed(fence, target, capture, "lifecycle-store-unavailable");
        }
        // A fence id may not equal its target or any primary request id.
        if (fence.equals(target) || records.containsKey(fence)) {
            return FenceResolution.rejected(fence, target, capture, "fence-request-id-conflict");
        }
        FenceBinding binding = new FenceBinding(fence, target, capture);
        FenceBinding active = inFlightFences.get(fence);
        // The same triple admitted again is suppressed as "fence-in-flight", and so is one whose
        // close already succeeded, since that entry is kept; any other triple on the same fence id
        // conflicts.
        if (active != null) {
            if (active.sameBinding(binding)) {
                return FenceResolution.suppressed(fence, target, capture, "fence-in-flight");
            }
            return FenceResolution.rejected(fence, target, capture, "fence-request-id-conflict");
        }
        // Replay means the target is already CLOSED by this fence and capture. Example: target
        // "r1" closed with fence "f1" and capture "c1"; admitting ("f1", "r1", "c1") is accepted
        // with replay true, while ("f1", "r2", "c1") is rejected because "f1" is in use.
        LifecycleRecord committed = records.get(target);
        boolean replay = committed != null
            && committed.state == State.CLOSED
            && committed.fenceId.equals(fence)
            && committed.captureId.equals(capture);
        if (!replay && isUsedFenceId(fence)) {
            return FenceResolution.rejected(fence, target, capture, "fence-request-id-conflict");
        }
        // The reservation blocks other bindings on this fence id until it is released.
        inFlightFences.put(fence, binding);
        return FenceResolution.accepted(fence, target, capture, replay);
    }

    /**
     * Removes the reservation only when all three values match, so a call with a different target
     * or capture cannot release another caller's admission.
     */
    synchronized void cancelFenceAdmission(String fenceId, String targetRequestId, String captureId) {
        FenceBinding active = inFlightFences.get(fenceId);
        FenceBinding expected = new FenceBinding(fenceId, targetRequestId, captureId);
        if (active != null && active.sameBinding(expected)) {
            inFlightFences.remove(fenceId);
        }
    }

    /**
     * Only an ACCEPTED record with the same capture and kind can move on, and the line count must
     * be zero or more. A mismatch fails without touching the store or its health.
     */
    synchronized Transition markTerminalComplete(String requestId, String captureId, String kind, int dataLineCount) {
        if (!persistenceHealthy) {
            return Transition.failed("lifecycle-store-unavailable");
        }
        LifecycleRecord existing = records.get(requestId);
        if (existing == null
            || existing.state != State.ACCEPTED
            || !existing.captureId.equals(captureId)
            || !existing.kind.equals(kind)
            || dataLineCount < 0) {
            return Transition.failed("lifecycle-terminal-mismatch");
        }
        LifecycleRecord updated = existing.withTerminalDataLines(dataLineCount);
        if (!persist(existing, updated)) {
            return Transition.failed("lifecycle-persistence-failed");
        }
        records.put(requestId, updated);
        return Transition.succeeded(updated);
    }

    /**
     * Same preconditions as markTerminalComplete; the FAILED copy resets dataLines to 0 and keeps
     * the duplicate count.
     */
    synchronized Transition markFailed(String requestId, String captureId, String kind) {
        if (!persistenceHealthy) {
            return Transition.failed("lifecycle-store-unavailable");
        }
        LifecycleRecord existing = records.get(requestId);
        if (existing == null
            || existing.state != State.ACCEPTED
            || !existing.captureId.equals(captureId)
            || !existing.kind.equals(kind)) {
            return Transition.failed("lifecycle-failure-mismatch");
        }
        LifecycleRecord updated = existing.withFailedState();
        if (!persist(existing, updated)) {
            return Transition.failed("lifecycle-persistence-failed");
        }
        records.put(requestId, updated);
        return Transition.succeeded(updated);
    }

    /**
     * Replays succeed when the target is already CLOSED by the same fence and capture. Check order
     * matters: the CLOSED test runs before isUsedFenceId, which would otherwise reject the
     * replay's own fence id.
     */
    synchronized Transition closeTarget(String fenceId, String targetRequestId, String captureId) {
        // Successful closes (including replays) keep the fence admission; every other outcome releases it.
        boolean admissionRetained = false;
        try {
            if (!persistenceHealthy) {
                return Transition.failed("lifecycle-store-unavailable");
            }
            // isSafeSuppliedId and isSafe return false for null, so the equals call after them
            // cannot see a null fenceId.
            if (!isSafeSuppliedId(fenceId)
                || !isSafe(targetRequestId)
                || !isSafe(captureId)
                || fenceId.equals(targetRequestId)
                || records.containsKey(fenceId)) {
                return Transition.failed("fence-binding-invalid");
            }
            LifecycleRecord existing = records.get(targetRequestId);
            if (existing == null) {
                return Transition.failed("target-absent");
            }
            if (existing.state == State.CLOSED) {
                if (existing.fenceId.equals(fenceId)
                    && existing.captureId.equals(captureId)
                    && isSupportedPrimaryKind(existing.kind)) {
                    admissionRetained = true;
                    return Transition.succeeded(existing, true);
                }
                return Transition.failed("target-already-closed");
            }
            // A fence id already committed on another record cannot close a second target.
            if (isUsedFenceId(fenceId)) {
                return Transition.failed("fence-binding-invalid");
            }
            if (existing.state != State.TERMINAL_COMPLETE) {
                return Transition.failed("target-not-terminal-complete");
            }
            if (!existing.captureId.equals(captureId)) {
                return Transition.failed("target-capture-mismatch");
            }
            if (!isSupportedPrimaryKind(existing.kind)) {
                return Transition.failed("target-kind-unsupported");
            }
            // The duplicate count never decreases in this code, so a target that saw a duplicate
            // while open can never be closed.
            if (existing.duplicateBeforeClose != 0) {
                return Transition.failed("target-duplicate-before-close");
            }
            LifecycleRecord updated = existing.withClosedFence(fenceId);
            if (!persist(existing, updated)) {
                return Transition.failed("lifecycle-persistence-failed");
            }
            records.put(targetRequestId, updated);
            admissionRetained = true;
            return Transition.succeeded(updated);
        } finally {
            if (!admissionRetained) {
                cancelFenceAdmission(fenceId, targetRequestId, captureId);
            }
        }
    }

    /**
     * Unknown ids get an ABSENT placeholder with empty fields instead of null, and a null id
     * becomes an empty string in it.
     */
    synchronized LifecycleRecord snapshot(String requestId) {
        LifecycleRecord record = records.get(requestId);
        return record == null ? LifecycleRecord.absent(requestId) : record;
    }

    synchronized boolean isPersistenceHealthy() {
        return persistenceHealthy;
    }

    /**
     * Marks the store unusable and drops all reservations, so any later closeTarget fails on the
     * health check.
     */
    synchronized void poison() {
        persistenceHealthy = false;
        inFlightFences.clear();
    }

    /**
     * Any problem leaves records empty and the registry unhealthy. The store result must not be
     * null or hold more entries than capacity, each key must equal its record's id, and each fence
     * id must be unique and not a primary id.
     */
    private void loadPersistedRecords() {
        Map<String, String> persisted;
        try {
            persisted = store.loadAll();
        } catch (RuntimeException ex) {
            persistenceHealthy = false;
            return;
        }
        if (persisted == null || persisted.size() > capacity) {
            persistenceHealthy = false;
            return;
        }
        Map<String, LifecycleRecord> decoded = new LinkedHashMap<String, LifecycleRecord>();
        for (Map.Entry<String, String> entry : persisted.entrySet()) {
            LifecycleRecord record = LifecycleRecord.decode(entry.getValue());
            // The key check ties each stored value to the id it was written under.
            if (record == null || !entry.getKey().equals(record.requestId) || decoded.containsKey(record.requestId)) {
                persistenceHealthy = false;
                return;
            }
            decoded.put(record.requestId, record);
        }
        for (LifecycleRecord record : decoded.values()) {
            if (record.fenceId.length() == 0) {
                continue;
            }
            if (decoded.containsKey(record.fenceId)) {
                persistenceHealthy = false;
                return;
            }
            // The count includes the record itself, so 1 means unique. Example: two closed records
            // both fenced by "f1" give 2, and loading stops.
            int fenceClaims = 0;
            for (LifecycleRecord other : decoded.values()) {
                if (record.fenceId.equals(other.fenceId)) {
                    fenceClaims++;
                }
            }
            if (fenceClaims != 1) {
                persistenceHealthy = false;
                return;
            }
        }
        Map<String, LifecycleRecord> hydrated = new LinkedHashMap<String, LifecycleRecord>();
        for (LifecycleRecord record : decoded.values()) {
            // No record stays ACCEPTED across a load. Each one is written back as FAILED against
            // its loaded encoding, and a failed write returns before putAll, leaving records
            // empty.
            if (record.state == State.ACCEPTED) {
                LifecycleRecord failed = record.withFailedState();
                if (!persist(record, failed)) {
                    return;
                }
                record = failed;
            }
            hydrated.put(record.requestId, record);
        }
        records.putAll(hydrated);
    }

    /**
     * Strips a fixed key prefix from a raw map to give the id-to-encoding map loadAll returns.
     * Example: prefix "diag." turns key "diag.abc" into id "abc". Keys outside the prefix, a bare
     * prefix or non-String values throw. An IllegalStateException is a RuntimeException, so one
     * thrown inside loadAll is caught by loadPersistedRecords and turns into an unhealthy
     * registry.
     */
    static Map<String, String> requireExactStoreNamespace(Map<String, ?> raw, String namespacePrefix) {
        if (raw == null || namespacePrefix == null || namespacePrefix.length() == 0) {
            throw new IllegalStateException("diagnostics lifecycle namespace is unavailable");
        }
        Map<String, String> encodedById = new LinkedHashMap<String, String>();
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null
                || !key.startsWith(namespacePrefix)
                || key.length() == namespacePrefix.length()
                || !(value instanceof String)) {
                throw new IllegalStateException("diagnostics lifecycle namespace is corrupt");
            }
            String requestId = key.substring(namespacePrefix.length());
            if (encodedById.put(requestId, (String) value) != null) {
                throw new IllegalStateException("diagnostics lifecycle namespace is ambiguous");
            }
        }
        return encodedById;
    }

    /**
     * The record's own id is the store key and a null expected means create. Any result other than
     * COMMITTED, or any runtime exception from the store, marks the registry unhealthy. Once
     * unhealthy, the store is no longer called.
     */
    private boolean persist(LifecycleRecord expected, LifecycleRecord desired) {
        if (!persistenceHealthy) {
            return false;
        }
        WriteResult result;
        try {
            result = store.writeExact(
                desired.requestId,
                expected == null ? null : expected.encode(),
                desired.encode()
            );
        } catch (RuntimeException ex) {
            result = WriteResult.COMMIT_FAILED;
        }
        if (result != WriteResult.COMMITTED) {
            persistenceHealthy = false;
            return false;
        }
        return true;
    }

    /**
     * Linear scan over committed records only; callers pass validated non-empty ids, so the empty
     * fence ids of unclosed records never match.
     */
    private boolean isUsedFenceId(String fenceId) {
        for (LifecycleRecord record : records.values()) {
            if (fenceId.equals(record.fenceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the field absent, the local id must be safe and start with the local prefix. With it
     * present, the value must be a safe String without that prefix; "local-7" supplied in the
     * field resolves to null.
     */
    private static String resolveRequestId(boolean fieldPresent, Object rawRequestId, String localRequestId) {
        if (!fieldPresent) {
            return isSafe(localRequestId) && localRequestId.startsWith(LOCAL_PREFIX) ? localRequestId : null;
        }
        if (!(rawRequestId instanceof String) || !isSafeSuppliedId((String) rawRequestId)) {
            return null;
        }
        return (String) rawRequestId;
    }

    private static boolean isSupportedPrimaryKind(String kind) {
        return "FULL".equals(kind) || "LIGHTWEIGHT".equals(kind);
    }

    private static boolean isSafeSuppliedId(String value) {
        return isSafe(value) && !value.startsWith(LOCAL_PREFIX);
    }

    private static boolean isSafe(String value) {
        return value != null && SAFE_ID.matcher(value).matches();
    }

    /**
     * Unsafe or non-String values become an empty string, so only validated text is echoed in
     * results.
     */
    private static String safeString(Object value) {
        return value instanceof String && isSafe((String) value) ? (String) value : "";
    }

    /**
     * Default store: loadAll returns a copy of the map, and writeExact compares, writes, then
     * reads the value back, all under the store's own lock.
     */
    private static final class InMemoryStore implements Store {
        private final Map<String, String> values = new LinkedHashMap<String, String>();

        @Override
        public synchronized Map<String, String> loadAll() {
            return new LinkedHashMap<String, String>(values);
        }

        @Override
        public synchronized WriteResult writeExact(String requestId, String expectedEncoded, String desiredEncoded) {
            String current = values.get(requestId);
            // A null expected value matches only an id with nothing stored.
            boolean matches = expectedEncoded == null ? current == null : expectedEncoded.equals(current);
            if (!matches) {
                return WriteResult.CONFLICT;
            }
            values.put(requestId, desiredEncoded);
            return desiredEncoded.equals(values.get(requestId)) ? WriteResult.COMMITTED : WriteResult.READBACK_FAILED;
        }
    }

    /**
     * Immutable; each with-method returns a new copy. The terminal and failed copies clear the
     * fence id, and only withClosedFence sets one.
     */
    static final class LifecycleRecord {
        final String requestId;
        final String captureId;
        final String kind;
        final State state;
        final int dataLines;
        final int duplicateBeforeClose;
        final String fenceId;

        LifecycleRecord(
            String requestId,
            String captureId,
            String kind,
            State state,
            int dataLines,
            int duplicateBeforeClose,
            String fenceId
        ) {
            this.requestId = requestId;
            this.captureId = captureId;
            this.kind = kind;
            this.state = state;
            this.dataLines = dataLines;
            this.duplicateBeforeClose = duplicateBeforeClose;
            this.fenceId = fenceId;
        }

        static LifecycleRecord absent(String requestId) {
            return new LifecycleRecord(requestId == null ? "" : requestId, "", "", State.ABSENT, 0, 0, "");
        }

        LifecycleRecord withDuplicateCount(int count) {
            return new LifecycleRecord(requestId, captureId, kind, state, dataLines, count, fenceId);
        }

        LifecycleRecord withTerminalDataLines(int count) {
            return new LifecycleRecord(
                requestId,
                captureId,
                kind,
                State.TERMINAL_COMPLETE,
                count,
                duplicateBeforeClose,
                ""
            );
        }

        LifecycleRecord withFailedState() {
            return new LifecycleRecord(requestId, captureId, kind, State.FAILED, 0, duplicateBeforeClose, "");
        }

        LifecycleRecord withClosedFence(String newFenceId) {
            return new LifecycleRecord(
                requestId,
                captureId,
                kind,
                State.CLOSED,
                dataLines,
                duplicateBeforeClose,
                newFenceId
            );
        }

        /**
         * Eight pipe-separated fields, e.g.
         * "tvgame-diagnostics-lifecycle/v1|r1|c1|FULL|CLOSED|3|0|f1"; an unclosed record ends with
         * an empty fence field after the last pipe.
         */
        String encode() {
            return RECORD_SCHEMA
                + "|" + requestId
                + "|" + captureId
                + "|" + kind
                + "|" + state.name()
                + "|" + dataLines
                + "|" + duplicateBeforeClose
                + "|" + fenceId;
        }

        /**
         * Returns null instead of throwing for anything malformed.
         */
        static LifecycleRecord decode(String encoded) {
            if (encoded == null) {
                return null;
            }
            // The -1 limit keeps a trailing empty fence field; without it "…|0|" would split into
            // 7 fields and be rejected.
            String[] fields = encoded.split("\\|", -1);
            if (fields.length != 8 || !RECORD_SCHEMA.equals(fields[0])) {
                return null;
            }
            try {
                String id = fields[1];
                String capture = fields[2];
                String encodedKind = fields[3];
                State loadedState = State.valueOf(fields[4]);
                int terminalLines = Integer.parseInt(fields[5]);
                int duplicates = Integer.parseInt(fields[6]);
                String persistedFence = fields[7];
                // Keeps the state rules: ACCEPTED and FAILED carry no lines, only CLOSED carries a
                // fence, and a closed record needs a safe non-local fence different from its id
                // and no duplicates.
                if (!isSafe(id)
                    || !isSafe(capture)
                    || !isSupportedPrimaryKind(encodedKind)
                    || loadedState == State.ABSENT
                    || terminalLines < 0
                    || duplicates < 0
                    || (loadedState == State.ACCEPTED && terminalLines != 0)
                    || (loadedState == State.FAILED && terminalLines != 0)
                    || (loadedState != State.CLOSED && persistedFence.length() != 0)
                    || (loadedState == State.CLOSED
                        && (!isSafeSuppliedId(persistedFence)
                            || persistedFence.equals(id)
                            || duplicates != 0))) {
                    return null;
                }
                return new LifecycleRecord(
                    id,
                    capture,
                    encodedKind,
                    loadedState,
                    terminalLines,
                    duplicates,
                    persistedFence
                );
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    private static final class FenceBinding {
        final String fenceId;
        final String targetRequestId;
        final String captureId;

        FenceBinding(String fenceId, String targetRequestId, String captureId) {
            this.fenceId = fenceId;
            this.targetRequestId = targetRequestId;
            this.captureId = captureId;
        }

        /**
         * Equal only when fence, target and capture all match; a null argument never matches.
         */
        boolean sameBinding(FenceBinding other) {
            return other != null
                && fenceId.equals(other.fenceId)
                && targetRequestId.equals(other.targetRequestId)
                && captureId.equals(other.captureId);
        }
    }

    /**
     * Accepted and suppressed are never both true; when both are false the request was rejected,
     * and reason is empty only on acceptance.
     */
    static final class Resolution {
        final boolean accepted;
        final boolean suppressed;
        final String requestId;
        final String captureId;
        final String reason;

        private Resolution(boolean accepted, boolean suppressed, String requestId, String captureId, String reason) {
            this.accepted = accepted;
            this.suppressed = suppressed;
            this.requestId = requestId;
            this.captureId = captureId;
            this.reason = reason;
        }

        static Resolution accepted(LifecycleRecord record) {
            return new Resolution(true, false, record.requestId, record.captureId, "");
        }

        static Resolution suppressed(LifecycleRecord record) {
            return suppressed(record.requestId, record.captureId, "closed-request-id");
        }

        static Resolution suppressed(String requestId, String captureId, String reason) {
            return new Resolution(false, true, requestId, captureId, reason);
        }

        static Resolution rejected(LifecycleRecord record, String reason) {
            return rejected(record.requestId, record.captureId, reason);
        }

        static Resolution rejected(String requestId, String captureId, String reason) {
            return new Resolution(false, false, requestId, captureId, reason);
        }
    }

    /**
     * replay is true only on an accepted admission whose target is already closed by the same
     * fence and capture.
     */
    static final class FenceResolution {
        final boolean accepted;
        final boolean suppressed;
        final boolean replay;
        final String fenceId;
        final String targetRequestId;
        final String captureId;
        final String reason;

        private FenceResolution(
            boolean accepted,
            boolean suppressed,
            boolean replay,
            String fenceId,
            String targetRequestId,
            String captureId,
            String reason
        ) {
            this.accepted = accepted;
            this.suppressed = suppressed;
            this.replay = replay;
            this.fenceId = fenceId;
            this.targetRequestId = targetRequestId;
            this.captureId = captureId;
            this.reason = reason;
        }

        static FenceResolution accepted(String fenceId, String targetRequestId, String captureId, boolean replay) {
            return new FenceResolution(true, false, replay, fenceId, targetRequestId, captureId, "");
        }

        static FenceResolution suppressed(String fenceId, String targetRequestId, String captureId, String reason) {
            return new FenceResolution(false, true, false, fenceId, targetRequestId, captureId, reason);
        }

        static FenceResolution rejected(String fenceId, String targetRequestId, String captureId, String reason) {
            return new FenceResolution(false, false, false, fenceId, targetRequestId, captureId, reason);
        }
    }

    /**
     * record is null on failure, and replay is set only by the closed-target replay path in
     * closeTarget.
     */
    static final class Transition {
        final boolean succeeded;
        final boolean replay;
        final LifecycleRecord record;
        final String reason;

        private Transition(boolean succeeded, boolean replay, LifecycleRecord record, String reason) {
            this.succeeded = succeeded;
            this.replay = replay;
            this.record = record;
            this.reason = reason;
        }

        static Transition succeeded(LifecycleRecord record) {
            return succeeded(record, false);
        }

        static Transition succeeded(LifecycleRecord record, boolean replay) {
            return new Transition(true, replay, record, "");
        }

        static Transition failed(String reason) {
            return new Transition(false, false, null, reason);
        }
    }
}
