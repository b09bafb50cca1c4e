/*
 * Runs one background thread per start() that opens a UDP socket, parses each datagram into an
 * advertisement, feeds it to the shared catalog and runs expiry after every receive or timeout.
 * Each start creates a Run; that run may change the catalog or publish only while it is still
 * activeRun and active, checked under the client lock, so stop() cuts off an old thread even
 * before the thread notices. Each change stores a fresh snapshot on the run, and at most one
 * delivery task per run sits on the executor at a time; it hands the newest snapshot to the
 * listener outside the lock. Socket open and read failures are retried with doubling backoff from
 * 250 ms up to 5 s.
 */
package com.ixvetia.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Executor;

/** Owns one UDP listener and delivers an immutable catalog snapshot after each visible change. */
public final class SenderDiscoveryClient {
    public interface Listener {
        void onSendersChanged(List<SenderAdvertisement> snapshot);
    }

    /**
     * Socket read timeout; it bounds how long the loop goes between lifecycle checks and expiry
     * passes when no datagrams arrive.
     */
    static final int RECEIVE_POLL_MS = 500;
    static final long RETRY_MIN_MS = 250L;
    static final long RETRY_MAX_MS = 5000L;

    interface ReceiveSocket {
        void receive(DatagramPacket packet) throws Exception;
        void close();
    }

    interface SocketFactory {
        ReceiveSocket open() throws Exception;
    }

    interface RetryWaiter {
        void waitMillis(long milliseconds) throws InterruptedException;
    }

    /**
     * Called outside the lock just before each catalog accept or expire; the public constructor
     * passes a no-op.
     */
    interface BeforeCatalogMutation {
        void run();
    }

    /**
     * State for one start/stop cycle. active, worker and socket are volatile because stop() reads
     * them from another thread; latestSnapshot and deliveryQueued are read and written only under
     * the client lock.
     */
    private static final class Run {
        final long generation;
        volatile boolean active = true;
        volatile Thread worker;
        volatile ReceiveSocket socket;
        List<SenderAdvertisement> latestSnapshot;
        boolean deliveryQueued;

        Run(long generation) { this.generation = generation; }
    }

    private final SenderCatalog catalog;
    private final Executor deliveryExecutor;
    private final Listener listener;
    private final SocketFactory socketFactory;
    private final RetryWaiter retryWaiter;
    private final BeforeCatalogMutation beforeCatalogMutation;
    /**
     * Incremented on each start and used only to label the new Run.
     */
    private long generation;
    private volatile Run activeRun;

    public SenderDiscoveryClient(SenderCatalog catalog, Executor deliveryExecutor, Listener listener) {
        this(catalog, deliveryExecutor, listener, new SocketFactory() {
            public ReceiveSocket open() throws Exception {
                // Binds the discovery port on the wildcard address.
                final DatagramSocket datagramSocket = new DatagramSocket(null);
                // Reuse is set before bind, since it must be set on an unbound socket to take
                // effect.
                datagramSocket.setReuseAddress(true);
                datagramSocket.bind(new InetSocketAddress(8792));
                // The timeout makes receive throw SocketTimeoutException instead of blocking
                // forever.
                datagramSocket.setSoTimeout(RECEIVE_POLL_MS);
                return new ReceiveSocket() {
                    public void receive(DatagramPacket packet) throws Exception { datagramSocket.receive(packet); }
                    public void close() { datagramSocket.close(); }
                };
            }
        }, new RetryWaiter() {
            public void waitMillis(long milliseconds) throws InterruptedException { Thread.sleep(milliseconds); }
        }, new BeforeCatalogMutation() { public void run() {} });
    }

    /** Seam for injecting the socket factory and retry waiter. */
    SenderDiscoveryClient(SenderCatalog catalog, Executor deliveryExecutor, Listener listener,
            SocketFactory socketFactory, RetryWaiter retryWaiter) {
        this(catalog, deliveryExecutor, listener, socketFactory, retryWaiter, new BeforeCatalogMutation() {
            public void run() {}
        });
    }

    SenderDiscoveryClient(SenderCatalog catalog, Executor deliveryExecutor, Listener listener,
            SocketFactory socketFactory, RetryWaiter retryWaiter, BeforeCatalogMutation beforeCatalogMutation) {
        if (catalog == null) throw new NullPointerException("catalog");
        if (deliveryExecutor == null) throw new NullPointerException("deliveryExecutor");
        if (listener == null) throw new NullPointerException("listener");
        if (socketFactory == null) throw new NullPointerException("socketFactory");
        if (retryWaiter == null) throw new NullPointerException("retryWaiter");
        if (beforeCatalogMutation == null) throw new NullPointerException("beforeCatalogMutation");
        this.catalog = catalog;
        this.deliveryExecutor = deliveryExecutor;
        this.listener = listener;
        this.socketFactory = socketFactory;
        this.retryWaiter = retryWaiter;
        this.beforeCatalogMutation = beforeCatalogMutation;
    }

    /** @return false if an instance is already running. */
    public synchronized boolean start() {
        if (activeRun != null) return false;
        final Run run = new Run(++generation);
        Thread thread = new Thread(new Runnable() {
            public void run() { receiveLoop(run); }
        }, "TVGame sender discovery");
        // Daemon, so the discovery thread does not keep the JVM alive.
        thread.setDaemon(true);
        run.worker = thread;
        // activeRun is set before the thread starts so the worker's first isCurrent check passes.
        activeRun = run;
        thread.start();
        return true;
    }

    /** Stops and invalidates the owning run immediately so pending callbacks cannot publish to a restart. */
    public synchronized boolean stop() {
        Run run = activeRun;
        if (run == null) return false;
        // Clearing activeRun makes every later ownership check by the old worker or a queued
        // delivery fail, even if stop() and start() run again before the worker wakes.
        activeRun = null;
        run.active = false;
        // A delivery whose race was lost can no longer claim ownership, so its old snapshot cannot leak past stop.
        run.latestSnapshot = null;
        run.deliveryQueued = false;
        ReceiveSocket socket = run.socket;
        // Closing the socket ends a blocked receive, and the interrupt wakes a retry wait, so the
        // worker exits without waiting out a poll or backoff.
        if (socket != null) socket.close();
        if (run.worker != null) run.worker.interrupt();
        return true;
    }

    public synchronized boolean isRunning() { return activeRun != null; }

    private void receiveLoop(Run run) {
        // One byte beyond the maximum, so a datagram over the limit arrives with length
        // MAX_DATAGRAM_BYTES + 1 rather than cut to exactly the limit.
        byte[] buffer = new byte[SenderAdvertisement.MAX_DATAGRAM_BYTES + 1];
        long retryMs = RETRY_MIN_MS;
        try {
            while (isCurrent(run)) {
                ReceiveSocket socket = null;
                try {
                    socket = socketFactory.open();
                    // stop() may have run while the socket was opening; the new socket is closed
                    // instead of being attached to a dead run.
                    if (!isCurrent(run)) {
                        socket.close();
                        break;
                    }
                    run.socket = socket;
                    while (isCurrent(run) && run.socket == socket) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        boolean changed = false;
                        try {
                            socket.receive(packet);
                            // A working receive resets the retry backoff.
                            retryMs = RETRY_MIN_MS;
                            SenderAdvertisement advertisement = SenderAdvertisement.parse(
                                    packet.getData(), packet.getOffset(), packet.getLength(), packet.getAddress());
                            if (advertisement != null) changed = acceptIfCurrent(run, advertisement);
                        } catch (SocketTimeoutException expected) {
                            // Lets this run poll its lifecycle gate; stop()/close() owns shutdown.
                            retryMs = RETRY_MIN_MS;
                        }
                        if (!isCurrent(run)) break;
                        // Expiry runs after every datagram or timeout, so senders age out even
                        // when nothing arrives, at roughly RECEIVE_POLL_MS granularity.
                        if (expireIfCurrent(run)) changed = true;
                        if (changed) publishLatest(run);
                    }
                } catch (Exception expected) {
                    // Open/read failures fall through to the retry backoff.
                } finally {
                    if (socket != null) socket.close();
                    // Cleared only if it still refers to this socket.
                    if (run.socket == socket) run.socket = null;
                }
                // Backoff runs 250, 500, 1000, 2000, 4000, then stays at 5000 ms; any successful
                // receive or timeout resets it to 250.
                if (!isCurrent(run) || !waitBeforeRetry(run, retryMs)) break;
                retryMs = Math.min(retryMs * 2L, RETRY_MAX_MS);
            }
        } finally {
            // Cleared only when it is still this run, so a newer run started after stop() is
            // untouched, while a run that ended on its own lets start() succeed again.
            synchronized (this) { if (activeRun == run) activeRun = null; }
        }
    }

    private boolean waitBeforeRetry(Run run, long retryMs) {
        if (!isCurrent(run)) return false;
        try {
            retryWaiter.waitMillis(retryMs);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the worker's exit is still visible to callers.
            Thread.currentThread().interrupt();
            return false;
        }
        if (!isCurrent(run)) return false;
        // Expiry also runs during backoff, so senders keep aging out while the socket is down.
        if (expireIfCurrent(run)) publishLatest(run);
        return isCurrent(run);
    }

    private boolean isCurrent(Run run) {
        return run != null && run.active && activeRun == run;
    }

    private boolean acceptIfCurrent(Run run, SenderAdvertisement advertisement) {
        beforeCatalogMutation.run();
        // The ownership check and the catalog change share one lock hold, so a stop() between them
        // cannot let a stale run change the catalog.
        synchronized (this) {
            return isCurrentLocked(run) && catalog.accept(advertisement);
        }
    }

    private boolean expireIfCurrent(Run run) {
        // Hook invoked before the atomic ownership/catalog decision.
        beforeCatalogMutation.run();
        synchronized (this) {
            return isCurrentLocked(run) && catalog.expire();
        }
    }

    private boolean isCurrentLocked(Run run) { return run != null && run.active && activeRun == run; }

    private void publishLatest(final Run run) {
        synchronized (this) {
            if (!isCurrentLocked(run)) return;
            // Each change overwrites the stored snapshot; if a delivery is already queued it picks
            // up this newest one, so bursts of changes coalesce into one callback.
            run.latestSnapshot = catalog.snapshot();
            if (run.deliveryQueued) return;
            run.deliveryQueued = true;
        }
        try {
            deliveryExecutor.execute(new Runnable() {
                public void run() {
                    List<SenderAdvertisement> snapshot;
                    synchronized (SenderDiscoveryClient.this) {
                        // The run was stopped after this task was queued, so its snapshot is
                        // dropped rather than delivered.
                        if (!isCurrentLocked(run)) {
                            run.latestSnapshot = null;
                            run.deliveryQueued = false;
                            return;
                        }
                        snapshot = run.latestSnapshot;
                        run.latestSnapshot = null;
                        run.deliveryQueued = false;
                    }
                    if (snapshot == null) return;
                    // The listener runs outside the lock, so it may call back into this client
                    // without deadlocking.
                    try { listener.onSendersChanged(snapshot); }
                    catch (RuntimeException ignored) { /* listener faults are swallowed */ }
                }
            });
        } catch (RuntimeException ignored) {
            // The executor rejected the task: the flag is reset so the next change can queue
            // again, and this snapshot is dropped.
            synchronized (this) {
                if (isCurrentLocked(run)) {
                    run.latestSnapshot = null;
                    run.deliveryQueued = false;
                }
            }
        }
    }
}
