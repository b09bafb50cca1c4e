/*
 * Keeps a bounded newline-delimited JSON journal of automatic 4K runtime fallback events on disk
 * and turns it into diagnostic log lines. Callers fill an Event through its Builder, which
 * normalizes tokens and counters and keeps at most five health windows; record() then serializes
 * the event and hands the line to a single daemon writer thread. That thread first runs a
 * bootstrap that loads the tail of any existing file. For each write it appends the line to the
 * retained list, trims the list to 32 events and 512 KiB, rewrites the whole file through a synced
 * temp file and a rename, and publishes a new snapshot. The counters and the published snapshot
 * are shared under stateLock, so diagnosticLines() reads them without touching the disk; after
 * close() record() accepts nothing and queued writes are counted as dropped.
 */
package com.ixvetia.receiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Durable, bounded ledger of automatic 4K runtime fallback events. Writes are
 * serialized through one background worker and use an atomic temp-file rename.
 */
final class FourKRuntimeFallbackJournal implements AutoCloseable {
    /**
     * The temp file is this name plus ".tmp" in the same directory, so the final rename never
     * crosses directories.
     */
    static final String FILE_NAME = "four-k-runtime-fallback.ndjson";
    /**
     * Written as the first field of every event, and a line read back from disk is kept only if it
     * begins with this value, so changing it makes journals written under the old value disappear
     * at bootstrap.
     */
    static final String SCHEMA = "tvgame-4k-runtime-fallback/v1";
    /**
     * Applied before the byte cap in trimRetained, so oldest events go first once a 33rd arrives.
     */
    static final int MAX_EVENTS = 32;
    /**
     * FULL diagnostics export only the newest this many of up to MAX_EVENTS retained lines.
     */
    static final int MAX_FULL_EXPORT_EVENTS = 16;
    /**
     * 524,288 bytes: caps both the bytes read back at bootstrap and the serialized total of
     * retained lines, counting one newline per line.
     */
    static final int MAX_FILE_BYTES = 512 * 1024;
    /**
     * 32,768 UTF-8 bytes per line; larger events are dropped in record() and skipped when reading
     * the file back.
     */
    private static final int MAX_EVENT_BYTES = 32 * 1024;
    /**
     * Once this many tasks wait behind the running one, AbortPolicy rejects further writes and
     * record() counts them as dropped instead of blocking; the bootstrap task holds a slot until
     * it starts.
     */
    private static final int WRITER_QUEUE_CAPACITY = 8;

    /**
     * A null mode passed to diagnosticLines() is treated as LIGHTWEIGHT.
     */
    enum DiagnosticsMode { FULL, LIGHTWEIGHT }

    /** Test hook invoked on the serial writer before each write. */
    interface WriteHook {
        /**
         * If this throws InterruptedException the write is skipped, counted as dropped, and the
         * worker's interrupt flag is restored.
         */
        void beforeWrite() throws InterruptedException;
    }

    /** Single durable fallback transition. Reason/profile strings are ASCII tokens. */
    static final class Event {
        final long wallTimeMs;
        final long monotonicMs;
        final String reason;
        final String targetProfile;
        final long controlEpoch;
        final String sessionId;
        final long streamGeneration;
        final String profile;
        final long receiverGeneration;
        final long mediaSessionGeneration;
        final long decoderLifecycleGeneration;
        final boolean senderFailed;
        final String senderPhase;
        final boolean healthCurrent;
        final long receiverFailures;
        final long fatalDecoderFaults;
        final long decoderDrops;
        final boolean transportTotalsAvailable;
        final long rtpLossPackets;
        final long damagedAccessUnits;
        final long queueDrops;
        final boolean nativeIngressAvailable;
        final boolean kernelDropsSupported;
        final long nativeRingDepth;
        final long nativeRingHighWater;
        final long nativeRingFullEvents;
        final long nativeRingWaitCount;
        final long nativeRingWaitTotalNanos;
        final long nativeRingWaitMaxNanos;
        final long kernelDrops;
        final FourKRuntimeGuard.OutputEvidenceState outputEvidenceState;
        final boolean outputEvidenceBound;
        final boolean outputEvidencePresent;
        final String expectedDecoder;
        final String evidenceDecoder;
        final int evidenceVisibleWidth;
        final int evidenceVisibleHeight;
        final FourKRuntimeGuard.WindowHealth[] windows;

        static Builder builder(long wallTimeMs,
                               long monotonicMs,
                               FourKRuntimeGuard.Decision decision) {
            return new Builder(wallTimeMs, monotonicMs, decision);
        }

        /**
         * All normalization happens here rather than in the Builder setters: counters are clamped
         * to zero and text goes through safeToken with "unknown" as fallback, while epoch and
         * generation values are copied unchanged so their -1 "not supplied" default survives into
         * the JSON.
         */
        private Event(Builder builder) {
            wallTimeMs = nonNegative(builder.wallTimeMs);
            monotonicMs = nonNegative(builder.monotonicMs);
            reason = safeToken(builder.reason, "unknown");
            targetProfile = safeToken(builder.targetProfile, "unknown");
            controlEpoch = builder.controlEpoch;
            sessionId = safeToken(builder.sessionId, "unknown");
            streamGeneration = builder.streamGeneration;
            profile = safeToken(builder.profile, "unknown");
            receiverGeneration = builder.receiverGeneration;
            mediaSessionGeneration = builder.mediaSessionGeneration;
            decoderLifecycleGeneration = builder.decoderLifecycleGeneration;
            senderFailed = builder.senderFailed;
            senderPhase = safeToken(builder.senderPhase, "unknown");
            healthCurrent = builder.healthCurrent;
            receiverFailures = nonNegative(builder.receiverFailures);
            fatalDecoderFaults = nonNegative(builder.fatalDecoderFaults);
            decoderDrops = nonNegative(builder.decoderDrops);
            transportTotalsAvailable = builder.transportTotalsAvailable;
            rtpLossPackets = nonNegative(builder.rtpLossPackets);
            damagedAccessUnits = nonNegative(builder.damagedAccessUnits);
            queueDrops = nonNegative(builder.queueDrops);
            nativeIngressAvailable = builder.nativeIngressAvailable;
            kernelDropsSupported = builder.kernelDropsSupported;
            nativeRingDepth = nonNegative(builder.nativeRingDepth);
            nativeRingHighWater = nonNegative(builder.nativeRingHighWater);
            nativeRingFullEvents = nonNegative(builder.nativeRingFullEvents);
            nativeRingWaitCount = nonNegative(builder.nativeRingWaitCount);
            nativeRingWaitTotalNanos = nonNegative(builder.nativeRingWaitTotalNanos);
            nativeRingWaitMaxNanos = nonNegative(builder.nativeRingWaitMaxNanos);
            kernelDrops = nonNegative(builder.kernelDrops);
            // Defaulting a null state to PENDING lets toJson call name() without a null check.
            outputEvidenceState = builder.outputEvidenceState == null
                    ? FourKRuntimeGuard.OutputEvidenceState.PENDING
                    : builder.outputEvidenceState;
            outputEvidenceBound = builder.outputEvidenceBound;
            outputEvidencePresent = builder.outputEvidencePresent;
            expectedDecoder = safeToken(builder.expectedDecoder, "unknown");
            evidenceDecoder = safeToken(builder.evidenceDecoder, "unknown");
            evidenceVisibleWidth = Math.max(0, builder.evidenceVisibleWidth);
            evidenceVisibleHeight = Math.max(0, builder.evidenceVisibleHeight);
            FourKRuntimeGuard.WindowHealth[] source = builder.windows == null
                    ? new FourKRuntimeGuard.WindowHealth[0]
                    : builder.windows;
            // Keep only the most recent five windows.
            int count = Math.min(5, source.length);
            windows = new FourKRuntimeGuard.WindowHealth[count];
            // Copies the tail of the source array; for example eight windows give count 5 and copy
            // source[3..7]. The array is new, but the WindowHealth elements are the same objects
            // the builder held.
            System.arraycopy(source, source.length - count, windows, 0, count);
        }

        /**
         * Produces one JSON object with no raw line breaks, since appendString escapes control
         * characters. The schema must stay first because isValidEventLine tests the line's prefix,
         * and diagnosticLines finds wallTimeMs, reason, profile and targetProfile by a first-match
         * text search, so those keys must remain unique and their values free of quotes, which
         * safeToken guarantees.
         */
        String toJson() {
            // 4096 is only the initial capacity; the builder grows if windows push the line past
            // it.
            StringBuilder out = new StringBuilder(4096)
                    .append('{');
            appendString(out, "schema", SCHEMA);
            appendLong(out, "wallTimeMs", wallTimeMs);
            appendLong(out, "monotonicMs", monotonicMs);
            appendString(out, "reason", reason);
            appendString(out, "targetProfile", targetProfile);
            appendLong(out, "controlEpoch", controlEpoch);
            appendString(out, "sessionId", sessionId);
            appendLong(out, "streamGeneration", streamGeneration);
            appendString(out, "profile", profile);
            appendLong(out, "receiverGeneration", receiverGeneration);
            appendLong(out, "mediaSessionGeneration", mediaSessionGeneration);
            appendLong(out, "decoderLifecycleGeneration", decoderLifecycleGeneration);
            appendBoolean(out, "senderFailed", senderFailed);
            appendString(out, "senderPhase", senderPhase);
            appendBoolean(out, "healthCurrent", healthCurrent);
            appendLong(out, "receiverFailures", receiverFailures);
            appendLong(out, "fatalDecoderFaults", fatalDecoderFaults);
            appendLong(out, "decoderDrops", decoderDrops);
            appendBoolean(out, "transportTotalsAvailable", transportTotalsAvailable);
            appendLong(out, "rtpLossPackets", rtpLossPackets);
            appendLong(out, "damagedAccessUnits", damagedAccessUnits);
            appendLong(out, "queueDrops", queueDrops);
            appendBoolean(out, "nativeIngressAvailable", nativeIngressAvailable);
            appendBoolean(out, "kernelDropsSupported", kernelDropsSupported);
            appendLong(out, "nativeRingDepth", nativeRingDepth);
            appendLong(out, "nativeRingHighWater", nativeRingHighWater);
            appendLong(out, "nativeRingFullEvents", nativeRingFullEvents);
            appendLong(out, "nativeRingWaitCount", nativeRingWaitCount);
            appendLong(out, "nativeRingWaitTotalNanos", nativeRingWaitTotalNanos);
            appendLong(out, "nativeRingWaitMaxNanos", nativeRingWaitMaxNanos);
            appendLong(out, "kernelDrops", kernelDrops);
            appendString(out, "outputEvidenceState", outputEvidenceState.name());
            appendBoolean(out, "outputEvidenceBound", outputEvidenceBound);
            appendBoolean(out, "outputEvidencePresent", outputEvidencePresent);
            appendString(out, "expectedDecoder", expectedDecoder);
            appendString(out, "evidenceDecoder", evidenceDecoder);
            appendLong(out, "evidenceVisibleWidth", evidenceVisibleWidth);
            appendLong(out, "evidenceVisibleHeight", evidenceVisibleHeight);
            // windowCount repeats the array length so readers need not count the array entries.
            appendLong(out, "windowCount", windows.length);
            out.append(",\"windows\":[");
            for (int i = 0; i < windows.length; i++) {
                if (i != 0) out.append(',');
                appendWindow(out, i, windows[i]);
            }
            return out.append("]}")
                    .toString();
        }

        /**
         * Setters store raw values without checks; call order does not matter, later calls
         * overwrite earlier ones, and validation is deferred to the Event constructor.
         */
        static final class Builder {
            final long wallTimeMs;
            final long monotonicMs;
            final String reason;
            final String targetProfile;
            /**
             * The -1 defaults mark identity values never supplied through streamIdentity; Event
             * keeps them as they are.
             */
            long controlEpoch = -1L;
            String sessionId = "";
            long streamGeneration = -1L;
            String profile = "";
            long receiverGeneration = -1L;
            long mediaSessionGeneration = -1L;
            long decoderLifecycleGeneration = -1L;
            boolean senderFailed;
            String senderPhase = "";
            boolean healthCurrent;
            long receiverFailures;
            long fatalDecoderFaults;
            long decoderDrops;
            boolean transportTotalsAvailable;
            long rtpLossPackets;
            long damagedAccessUnits;
            long queueDrops;
            boolean nativeIngressAvailable;
            boolean kernelDropsSupported;
            long nativeRingDepth;
            long nativeRingHighWater;
            long nativeRingFullEvents;
            long nativeRingWaitCount;
            long nativeRingWaitTotalNanos;
            long nativeRingWaitMaxNanos;
            long kernelDrops;
            FourKRuntimeGuard.OutputEvidenceState outputEvidenceState =
                    FourKRuntimeGuard.OutputEvidenceState.PENDING;
            boolean outputEvidenceBound;
            boolean outputEvidencePresent;
            String expectedDecoder = "";
            String evidenceDecoder = "";
            int evidenceVisibleWidth;
            int evidenceVisibleHeight;
            final FourKRuntimeGuard.WindowHealth[] windows;

            /**
             * A null decision yields reason and target profile "unknown" and an empty window list.
             */
            private Builder(long wallTimeMs,
                            long monotonicMs,
                            FourKRuntimeGuard.Decision decision) {
                this.wallTimeMs = wallTimeMs;
                this.monotonicMs = monotonicMs;
                reason = decision == null ? "unknown" : decision.reason;
                targetProfile = decision == null ? "unknown" : decision.profile;
                // The array is kept as returned by windowHistory(); trimming to the last five
                // happens in the Event constructor.
                windows = decision == null
                        ? new FourKRuntimeGuard.WindowHealth[0]
                        : decision.windowHistory();
            }

            Builder streamIdentity(long controlEpoch,
                                   String sessionId,
                                   long streamGeneration,
                                   String profile,
                                   long receiverGeneration,
                                   long mediaSessionGeneration,
                                   long decoderLifecycleGeneration) {
                this.controlEpoch = controlEpoch;
                this.sessionId = sessionId;
                this.streamGeneration = streamGeneration;
                this.profile = profile;
                this.receiverGeneration = receiverGeneration;
                this.mediaSessionGeneration = mediaSessionGeneration;
                this.decoderLifecycleGeneration = decoderLifecycleGeneration;
                return this;
            }

            Builder sender(boolean senderFailed, String senderPhase) {
                this.senderFailed = senderFailed;
                this.senderPhase = senderPhase;
                return this;
            }

            Builder decoder(boolean healthCurrent,
                             long receiverFailures,
                             long fatalDecoderFaults,
                             long decoderDrops) {
                this.healthCurrent = healthCurrent;
                this.receiverFailures = receiverFailures;
                this.fatalDecoderFaults = fatalDecoderFaults;
                this.decoderDrops = decoderDrops;
                return this;
            }

            Builder transportTotals(boolean available,
                                     long rtpLossPackets,
                                     long damagedAccessUnits,
                                     long queueDrops) {
                transportTotalsAvailable = available;
                this.rtpLossPackets = rtpLossPackets;
                this.damagedAccessUnits = damagedAccessUnits;
                this.queueDrops = queueDrops;
                return this;
            }

            Builder nativeIngress(boolean available,
                                   boolean kernelDropsSupported,
                                   long ringDepth,
                                   long ringHighWater,
                                   long ringFullEvents,
                                   long ringWaitCount,
                                   long ringWaitTotalNanos,
                                   long ringWaitMaxNanos,
                                   long kernelDrops) {
                nativeIngressAvailable = available;
                this.kernelDropsSupported = kernelDropsSupported;
                nativeRingDepth = ringDepth;
                nativeRingHighWater = ringHighWater;
                nativeRingFullEvents = ringFullEvents;
                nativeRingWaitCount = ringWaitCount;
                nativeRingWaitTotalNanos = ringWaitTotalNanos;
                nativeRingWaitMaxNanos = ringWaitMaxNanos;
                this.kernelDrops = kernelDrops;
                return this;
            }

            Builder outputEvidence(FourKRuntimeGuard.OutputEvidenceState state,
                                    boolean bound,
                                    boolean present,
                                    String expectedDecoder,
                                    String evidenceDecoder,
                                    int visibleWidth,
                                    int visibleHeight) {
                outputEvidenceState = state;
                outputEvidenceBound = bound;
                outputEvidencePresent = present;
                this.expectedDecoder = expectedDecoder;
                this.evidenceDecoder = evidenceDecoder;
                evidenceVisibleWidth = visibleWidth;
                evidenceVisibleHeight = visibleHeight;
                return this;
            }

            /**
             * Each call normalizes the builder's current values into a new Event, so later setter
             * calls do not change an event already built.
             */
            Event build() { return new Event(this); }
        }
    }

    /**
     * Replaced as a whole on every change and never modified after publication, so a reader that
     * takes the reference under stateLock can use it outside the lock.
     */
    private static final class JournalSnapshot {
        final String[] events;
        final long fileBytes;

        JournalSnapshot(List<String> events, long fileBytes) {
            // The array is separate from the list, so appendLine's later work on its own list
            // cannot reach a published snapshot.
            this.events = events == null ? new String[0] : events.toArray(new String[0]);
            this.fileBytes = Math.max(0L, fileBytes);
        }
    }

    private final File directory;
    private final File journalFile;
    private final File temporaryFile;
    private final WriteHook writeHook;
    private final ThreadPoolExecutor writer;
    private final Object stateLock = new Object();
    /**
     * Starts empty, so diagnostics requested before bootstrap finishes report zero retained events
     * and flushComplete=false.
     */
    private JournalSnapshot publishedSnapshot = new JournalSnapshot(new ArrayList<>(), 0L);
    private boolean bootstrapComplete;
    private boolean closed;
    /**
     * Accepted WriteTasks that have not finished; it is raised before execute() so
     * awaitIdleForTesting never sees zero while a write is still queued or running.
     */
    private long pendingWrites;
    /**
     * Counts oversized events, rejected submissions, failed writes and writes discarded at close.
     */
    private long droppedWrites;
    /**
     * The part of droppedWrites discarded by close() while still queued.
     */
    private long shutdownDiscardedWrites;

    FourKRuntimeFallbackJournal(File directory) { this(directory, null); }

    FourKRuntimeFallbackJournal(File directory, WriteHook writeHook) {
        if (directory == null) throw new NullPointerException("directory");
        this.directory = directory;
        this.writeHook = writeHook;
        journalFile = new File(directory, FILE_NAME);
        temporaryFile = new File(directory, FILE_NAME + ".tmp");
        // One worker over a FIFO queue runs tasks one at a time in submission order, which is what
        // lets appendLine read and replace the snapshot without racing another append.
        writer = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(WRITER_QUEUE_CAPACITY),
                runnable -> {
                    Thread thread = new Thread(runnable, "tvgame-4k-fallback-journal");
                    // A daemon thread does not keep the JVM alive; the priority works out to
                    // NORM_PRIORITY - 1, that is 4, clamped to at least MIN_PRIORITY.
                    thread.setDaemon(true);
                    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Submitted before any record() call can enqueue, so with one worker the file is loaded
        // before any WriteTask runs and appendLine starts from the existing content.
        writer.execute(new BootstrapTask());
    }

    /**
     * Enqueues one complete event and returns without file I/O. Overload drops
     * are counted and visible through diagnostics instead of blocking the caller.
     */
    boolean record(Event event) {
        // A null event is refused without touching any counter.
        if (event == null) return false;
        String line = event.toJson();
        // Size is measured in UTF-8 bytes and checked before queuing, so an oversized event costs
        // no queue slot and is counted as dropped.
        if (line.getBytes(StandardCharsets.UTF_8).length > MAX_EVENT_BYTES) {
            synchronized (stateLock) { droppedWrites++; }
            return false;
        }
        WriteTask task = new WriteTask(line);
        // Checking closed and raising pendingWrites under one lock keeps close()'s counter
        // adjustment consistent with what was accepted.
        synchronized (stateLock) {
            if (closed) return false;
            pendingWrites++;
        }
        try {
            writer.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            synchronized (stateLock) {
                // Undoes the increment made before execute(), clamped at zero, and wakes
                // awaitIdleForTesting since pending may now be zero.
                pendingWrites = Math.max(0L, pendingWrites - 1L);
                droppedWrites++;
                stateLock.notifyAll();
            }
            return false;
        }
    }

    /**
     * Returns one summary line, optionally followed by bounded full event lines.
     * FULL caps export at 16 events; LIGHTWEIGHT exports only the summary.
     */
    String[] diagnosticLines(DiagnosticsMode mode, String extractionOutcome, String requestId) {
        DiagnosticsMode resolvedMode = mode == null ? DiagnosticsMode.LIGHTWEIGHT : mode;
        JournalSnapshot snapshot;
        long pending;
        long dropped;
        boolean ready;
        // Snapshot and counters are read in one locked step so the summary describes a single
        // consistent moment.
        synchronized (stateLock) {
            snapshot = publishedSnapshot;
            pending = pendingWrites;
            dropped = droppedWrites;
            // Ready only when the bootstrap has published and no accepted write is queued or
            // running.
            ready = bootstrapComplete && pending == 0L;
        }
        int retained = snapshot.events.length;
        // For example 20 retained events in FULL mode give exported 16 and first 4, so
        // events[4..19] are exported; LIGHTWEIGHT always exports 0.
        int exported = resolvedMode == DiagnosticsMode.FULL
                ? Math.min(MAX_FULL_EXPORT_EVENTS, retained)
                : 0;
        int first = retained - exported;
        // Missing or blank outcomes fall back to the mode name, such as "FULL".
        String safeOutcome = safeToken(extractionOutcome, resolvedMode.name());
        String safeRequestId = safeToken(requestId, "unknown");
        StringBuilder summary = new StringBuilder(384)
                .append("debug-diagnostics 4k-runtime-fallback")
                .append(" schema=").append(SCHEMA)
                .append(" mode=").append(resolvedMode.name())
                .append(" kind=").append(safeOutcome)
                .append(" requestId=").append(safeRequestId)
                .append(" retainedEvents=").append(retained)
                .append(" exportedEvents=").append(exported)
                .append(" flushComplete=").append(ready)
                .append(" pending=").append(pending)
                .append(" fileBytes=").append(snapshot.fileBytes)
                .append(" droppedWrites=").append(dropped);
        // The last element is the newest event; its fields are pulled out by scanning the stored
        // JSON text rather than parsing it.
        if (retained > 0) {
            String latest = snapshot.events[retained - 1];
            summary.append(" latestWallTimeMs=").append(extractLong(latest, "wallTimeMs", -1L))
                    .append(" latestReason=").append(extractString(latest, "reason", "unknown"))
                    .append(" latestProfile=").append(extractString(latest, "profile", "unknown"))
                    .append(" latestTargetProfile=")
                    .append(extractString(latest, "targetProfile", "unknown"));
        }
        // LIGHTWEIGHT stops here with the summary alone.
        if (resolvedMode == DiagnosticsMode.LIGHTWEIGHT) return new String[] { summary.toString() };
        String[] lines = new String[exported + 1];
        lines[0] = summary.toString();
        // eventIndex 0 is the oldest exported event, not the oldest retained one.
        for (int index = 0; index < exported; index++) {
            lines[index + 1] = "debug-diagnostics 4k-runtime-fallback-event"
                    + " schema=" + SCHEMA
                    + " mode=FULL"
                    + " kind=" + safeOutcome
                    + " requestId=" + safeRequestId
                    + " eventIndex=" + index
                    + " event=" + snapshot.events[first + index];
        }
        return lines;
    }

    File journalFileForTesting() { return journalFile; }

    /**
     * Waits until bootstrap has run and pendingWrites is zero, re-checking after every notifyAll.
     * The remaining time is split for wait(millis, nanos); for example 2,500,000 ns left gives
     * millis 2 and nanos 500,000. Returns false on timeout or interrupt.
     */
    boolean awaitIdleForTesting(long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMs));
        synchronized (stateLock) {
            while (!bootstrapComplete || pendingWrites != 0L) {
                long remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0L) return false;
                long millis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
                int nanos = (int) (remainingNanos - TimeUnit.MILLISECONDS.toNanos(millis));
                try {
                    stateLock.wait(millis, nanos);
                } catch (InterruptedException error) {
                    // The interrupt flag is restored so the caller still sees the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    long droppedWritesForTesting() {
        synchronized (stateLock) { return droppedWrites; }
    }

    long shutdownDiscardedWritesForTesting() {
        synchronized (stateLock) { return shutdownDiscardedWrites; }
    }

    @Override
    public void close() {
        // Repeated calls return here, so close() runs its cleanup once.
        synchronized (stateLock) {
            if (closed) return;
            closed = true;
        }
        long discarded = 0L;
        // shutdownNow() interrupts the running task and returns the tasks that never started; a
        // running WriteTask settles its own counters in its finally block.
        for (Runnable queued : writer.shutdownNow()) {
            // Only WriteTasks count; if the BootstrapTask was still queued it is discarded too,
            // and bootstrapComplete then stays false.
            if (queued instanceof WriteTask) discarded++;
        }
        if (discarded != 0L) {
            synchronized (stateLock) {
                pendingWrites = Math.max(0L, pendingWrites - discarded);
                droppedWrites += discarded;
                shutdownDiscardedWrites += discarded;
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Runs first on the writer thread and publishes whatever valid lines the existing file holds,
     * then wakes any waiter.
     */
    private final class BootstrapTask implements Runnable {
        @Override public void run() {
            List<String> retained = readLinesBounded();
            // The file length is capped at 512 KiB, so fileBytes can differ from the size of the
            // lines actually retained.
            long fileBytes = journalFile.isFile()
                    ? Math.max(0L, Math.min(MAX_FILE_BYTES, journalFile.length()))
                    : 0L;
            synchronized (stateLock) {
                publishedSnapshot = new JournalSnapshot(retained, fileBytes);
                bootstrapComplete = true;
                stateLock.notifyAll();
            }
        }
    }

    private final class WriteTask implements Runnable {
        private final String line;

        WriteTask(String line) {
            this.line = line;
        }

        /**
         * Counts the line as dropped unless appendLine returns normally.
         */
        @Override public void run() {
            boolean written = false;
            try {
                if (writeHook != null) writeHook.beforeWrite();
                appendLine(line);
                written = true;
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException ignored) {
                // Counted as a dropped write below.
            } finally {
                // The finally block also runs when an Error escapes, so pendingWrites always falls
                // back and waiters are always woken.
                synchronized (stateLock) {
                    pendingWrites = Math.max(0L, pendingWrites - 1L);
                    if (!written) droppedWrites++;
                    stateLock.notifyAll();
                }
            }
        }
    }

    /**
     * Read-modify-write of the whole journal: copy the published lines, add the new one, trim,
     * rewrite the file, then publish. Only the writer thread calls this, and the lock guards just
     * the snapshot reference.
     */
    private void appendLine(String line) throws IOException {
        List<String> events = new ArrayList<>();
        synchronized (stateLock) {
            for (String event : publishedSnapshot.events) events.add(event);
        }
        events.add(line);
        trimRetained(events);
        // If this throws, the published snapshot stays as it was and WriteTask counts the line as
        // dropped.
        writeAtomically(events);
        long retainedBytes = journalFile.isFile()
                ? Math.max(0L, Math.min(MAX_FILE_BYTES, journalFile.length()))
                : 0L;
        synchronized (stateLock) {
            publishedSnapshot = new JournalSnapshot(events, retainedBytes);
        }
    }

    /**
     * Loads at most the last 512 KiB of the file, keeps only valid event lines and trims them like
     * a write would. For example a 600 KiB file skips its first 88 KiB (90,112 bytes) and then
     * reads 524,288 bytes.
     */
    private List<String> readLinesBounded() {
        ArrayList<String> lines = new ArrayList<>();
        if (!journalFile.isFile()) return lines;
        try (FileInputStream input = new FileInputStream(journalFile)) {
            long fileLength = Math.max(0L, journalFile.length());
            long skip = Math.max(0L, fileLength - MAX_FILE_BYTES);
            skipFully(input, skip);
            ByteArrayOutputStream buffered = new ByteArrayOutputStream(
                    (int) Math.min(MAX_FILE_BYTES, Math.max(0L, fileLength - skip)));
            byte[] chunk = new byte[8 * 1024];
            int remaining = MAX_FILE_BYTES;
            // Reading stops at end of file or after MAX_FILE_BYTES, so bytes appended after the
            // length was taken cannot push the buffer past the cap.
            while (remaining > 0) {
                int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
                if (read < 0) break;
                buffered.write(chunk, 0, read);
                remaining -= read;
            }
            byte[] text = buffered.toByteArray();
            int start = 0;
            if (skip > 0L) {
                // Drop the partial line left over from skipping the head of the file.
                while (start < text.length && text[start] != '\n') start++;
                // Steps past the newline itself; if none was found, start equals text.length and
                // nothing is parsed.
                if (start < text.length) start++;
            }
            String content = new String(text, start, Math.max(0, text.length - start),
                    StandardCharsets.UTF_8);
            // split drops trailing empty strings, and blank or foreign lines fail
            // isValidEventLine, so only well-prefixed lines survive.
            for (String candidate : content.split("\\n")) {
                if (candidate.endsWith("\r")) candidate = candidate.substring(0, candidate.length() - 1);
                if (isValidEventLine(candidate)) lines.add(candidate);
            }
        } catch (IOException ignored) {
            // Any read failure starts the journal empty, and the next successful write then
            // replaces the file with new events only.
            return new ArrayList<>();
        }
        // 512 KiB of lines can still hold more than 32 events, so the same trim as on write
        // applies.
        trimRetained(lines);
        return lines;
    }

    private void writeAtomically(List<String> lines) throws IOException {
        // mkdirs() can fail because the directory appeared meanwhile, so isDirectory() is checked
        // again before giving up.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("cannot create 4K fallback diagnostics directory");
        }
        try (FileOutputStream output = new FileOutputStream(temporaryFile, false)) {
            for (String line : lines) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
                output.write('\n');
            }
            output.flush();
            // The temp file's bytes are forced to storage before the rename, so the renamed file
            // never exposes content that was not yet written out.
            output.getFD().sync();
        }
        try {
            try {
                // An atomic replace means readers of the journal see either the old or the new
                // file in full.
                Files.move(temporaryFile.toPath(), journalFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicUnavailable) {
                Files.move(temporaryFile.toPath(), journalFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // The temp file remains only when both moves failed; if deleting it also fails,
            // deletion is deferred to JVM exit.
            if (temporaryFile.isFile() && !temporaryFile.delete()) temporaryFile.deleteOnExit();
        }
    }

    /**
     * Drops oldest lines first, by count and then by bytes, each line counting its UTF-8 length
     * plus one newline. For example 32 lines of 20,000 bytes total 640,032 bytes; dropping six
     * leaves 26 lines totalling 520,026, under the 524,288 cap.
     */
    private static void trimRetained(List<String> lines) {
        while (lines.size() > MAX_EVENTS) lines.remove(0);
        int totalBytes = serializedBytes(lines);
        while (lines.size() > 1 && totalBytes > MAX_FILE_BYTES) {
            String removed = lines.remove(0);
            totalBytes -= removed.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        // A single line that alone exceeds the cap is removed, leaving the list empty.
        if (lines.size() == 1 && totalBytes > MAX_FILE_BYTES) lines.clear();
    }

    /**
     * The extra byte per line matches the newline writeAtomically writes after each line.
     */
    private static int serializedBytes(List<String> lines) {
        int total = 0;
        for (String line : lines) total += line.getBytes(StandardCharsets.UTF_8).length + 1;
        return total;
    }

    /**
     * The prefix is exactly what toJson emits first, since appendSeparator adds no comma right
     * after the opening brace.
     */
    private static boolean isValidEventLine(String line) {
        return line != null
                && line.startsWith("{\"schema\":\"" + SCHEMA + "\"")
                && line.getBytes(StandardCharsets.UTF_8).length <= MAX_EVENT_BYTES;
    }

    /**
     * skip() may return 0 without being at end of file, so one byte is read to tell a stall from
     * end of file; at end of file it returns early with nothing left to read.
     */
    private static void skipFully(FileInputStream input, long byteCount) throws IOException {
        long remaining = byteCount;
        while (remaining > 0L) {
            long skipped = input.skip(remaining);
            if (skipped > 0L) {
                remaining -= skipped;
            } else if (input.read() >= 0) {
                remaining--;
            } else {
                return;
            }
        }
    }

    /**
     * A null or unavailable window is written as just its index and available=false, with no other
     * fields.
     */
    private static void appendWindow(StringBuilder out, int index, FourKRuntimeGuard.WindowHealth health) {
        out.append('{');
        appendLong(out, "index", index);
        appendBoolean(out, "available", health != null && health.available);
        if (health != null && health.available) {
            appendLong(out, "elapsedMs", health.elapsedMs);
            appendLong(out, "decodedDelta", health.decodedDelta);
            appendLong(out, "droppedDelta", health.droppedDelta);
            appendDouble(out, "decodedFps", health.decodedFps);
            appendDouble(out, "dropRatio", health.dropRatio);
            appendBoolean(out, "bad", health.bad);
            appendString(out, "badReason", health.badReason);
            appendLong(out, "badWindows", health.badWindows);
            appendLong(out, "totalWindows", health.totalWindows);
        }
        out.append('}');
    }

    private static void appendString(StringBuilder out, String fieldName, String value) {
        appendSeparator(out);
        out.append('"').append(fieldName).append("\":\"");
        appendJsonEscaped(out, value == null ? "" : value);
        out.append('"');
    }

    private static void appendLong(StringBuilder out, String fieldName, long value) {
        appendSeparator(out);
        out.append('"').append(fieldName).append("\":").append(value);
    }

    private static void appendDouble(StringBuilder out, String fieldName, double value) {
        appendSeparator(out);
        // NaN and the infinities have no JSON form, so they are written as 0.0.
        out.append('"').append(fieldName).append("\":")
                .append(Double.isFinite(value) ? value : 0.0d);
    }

    private static void appendBoolean(StringBuilder out, String fieldName, boolean value) {
        appendSeparator(out);
        out.append('"').append(fieldName).append("\":").append(value);
    }

    /**
     * Adds a comma unless the object or array just opened or a comma already ends the text, which
     * is how the first field of each object gets none.
     */
    private static void appendSeparator(StringBuilder out) {
        int last = out.length() - 1;
        if (last < 0) return;
        char previous = out.charAt(last);
        if (previous != '{' && previous != '[' && previous != ',') out.append(',');
    }

    private static void appendJsonEscaped(StringBuilder out, String value) {
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (current < 0x20) {
                        out.append(String.format("\\u%04x", (int) current));
                    } else {
                        out.append(current);
                    }
                    break;
            }
        }
    }

    /**
     * Trims, keeps at most 128 characters and replaces anything outside letters, digits and "-_.:"
     * with "_"; for example "  hevc main 10 " becomes "hevc_main_10". Null or blank input returns
     * the fallback.
     */
    private static String safeToken(String candidate, String fallback) {
        String text = candidate == null ? "" : candidate.trim();
        if (text.length() == 0) return fallback;
        StringBuilder token = new StringBuilder(Math.min(128, text.length()));
        for (int index = 0;
             index < text.length() && token.length() < 128;
             index++) {
            char current = text.charAt(index);
            boolean accepted = (current >= 'a' && current <= 'z')
                    || (current >= 'A' && current <= 'Z')
                    || (current >= '0' && current <= '9')
                    || current == '-' || current == '_'
                    || current == '.' || current == ':';
            token.append(accepted ? current : '_');
        }
        return token.length() == 0 ? fallback : token.toString();
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * Finds the first occurrence of the key and ends the value at the next quote, which is correct
     * for values without escaped quotes such as the safeToken output written here.
     */
    private static String extractString(String line, String fieldName, String fallback) {
        String marker = "\"" + fieldName + "\":\"";
        int start = line.indexOf(marker);
        if (start < 0) return fallback;
        int first = start + marker.length();
        int last = line.indexOf('"', first);
        return last < first ? fallback : line.substring(first, last);
    }

    /**
     * Accepts an optional minus sign and then digits; a lone "-" or a value too large for a long
     * makes parseLong throw, and the fallback is returned.
     */
    private static long extractLong(String line, String fieldName, long fallback) {
        String marker = "\"" + fieldName + "\":";
        int start = line.indexOf(marker);
        if (start < 0) return fallback;
        int first = start + marker.length();
        int end = first;
        if (end < line.length() && line.charAt(end) == '-') end++;
        while (end < line.length()) {
            char digit = line.charAt(end);
            if (digit < '0' || digit > '9') break;
            end++;
        }
        if (end <= first) return fallback;
        try {
            return Long.parseLong(line.substring(first, end));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
