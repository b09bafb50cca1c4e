/*
 * Receives one UDP datagram per call on a java.net DatagramSocket and passes it to a handler as a
 * borrowed view over one reusable buffer. The factory sets address reuse and the requested receive
 * buffer before binding, then records the buffer size the socket actually reports. Each receive
 * counts itself as in flight under a lifecycle lock, applies the timeout only when it changes, and
 * reports calls, timeouts, errors and batches to telemetry. Close moves OPEN to CLOSING, closes
 * the socket to wake a blocked receive, waits until no receive is in flight, then marks CLOSED;
 * the handler thread may not call close.
 */
package com.ixvetia.receiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class JavaVideoDatagramTransport implements VideoDatagramTransport {
    /**
     * Largest datagram handed to the handler. A 3000-byte datagram is cut to 2049 bytes, fills the
     * buffer and is counted but not delivered, while a 2048-byte one is delivered.
     */
    static final int MAX_ACCEPTED_PACKET_BYTES = 2048;

    private final DatagramSocket socket;
    private final VideoTransportTelemetry telemetry;
    /**
     * Read back after setting the size, so it can differ from the requested value.
     */
    private final int effectiveReceiveBufferBytes;
    // One spare byte so a datagram that fills the whole buffer can be recognised as oversized.
    private final byte[] packetBuffer = new byte[MAX_ACCEPTED_PACKET_BYTES + 1];
    /**
     * Shared by every receive call, so the handler's view is only valid while onDatagram runs.
     */
    private final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
    private final ArrayBorrowedDatagram borrowedDatagram = new ArrayBorrowedDatagram();
    private final Object lifecycleLock = new Object();
    /**
     * This field and the three after it are read and written under lifecycleLock.
     */
    private LifecycleState lifecycleState = LifecycleState.OPEN;
    /**
     * Close waits for this count to reach zero before marking the transport CLOSED.
     */
    private int receivesInFlight;
    /**
     * Set only while handler callbacks run, so close can detect a call made from inside the
     * handler.
     */
    private Thread deliveringHandlerThread;
    /**
     * Starts at -1, which receive never accepts as a timeout, so the first receive always calls
     * setSoTimeout.
     */
    private int appliedTimeoutMs = -1;
    /**
     * Caches the last sender and its text form, so a run of packets from one sender reuses one
     * string.
     */
    private InetAddress cachedSourceAddress;
    private String cachedSourceHost;

    private JavaVideoDatagramTransport(
            DatagramSocket socket,
            int effectiveReceiveBufferBytes,
            VideoTransportTelemetry telemetry
    ) {
        this.socket = socket;
        this.effectiveReceiveBufferBytes = effectiveReceiveBufferBytes;
        this.telemetry = telemetry;
    }

    static VideoDatagramTransport.JavaFactory factory() {
        return new VideoDatagramTransport.JavaFactory() {
            @Override
            @SuppressWarnings("resource")
            public VideoDatagramTransport open(
                    int port,
                    int requestedBufferBytes,
                    VideoTransportTelemetry telemetry
            ) throws Exception {
                // Created unbound so reuse and buffer options are set before bind, where they take
                // effect.
                DatagramSocket socket = new DatagramSocket(null);
                try {
                    socket.setReuseAddress(true);
                    socket.setReceiveBufferSize(requestedBufferBytes);
                    socket.bind(new InetSocketAddress(port));
                    return new JavaVideoDatagramTransport(
                            socket, socket.getReceiveBufferSize(), telemetry);
                } catch (Throwable failure) {
                    // Closes the half-configured socket on any failure, then rethrows the original
                    // failure.
                    socket.close();
                    throw failure;
                }
            }
        };
    }

    @Override
    public Backend backend() {
        return Backend.JAVA;
    }

    @Override
    public int effectiveReceiveBufferBytes() {
        return effectiveReceiveBufferBytes;
    }

    @Override
    public int receive(int timeoutMs, DatagramHandler handler) throws Exception {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs must be > 0");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        telemetry.recordReceiveCall();
        // Fails once closing has started, counting the call as a receive error.
        if (!beginReceive()) {
            telemetry.recordReceiveError();
            throw new SocketException("Socket closed");
        }
        try {
            try {
                if (appliedTimeoutMs != timeoutMs) {
                    socket.setSoTimeout(timeoutMs);
                    appliedTimeoutMs = timeoutMs;
                }
                // receive shrinks the length to the last datagram's size, so without this reset
                // later datagrams would be cut to that size.
                packet.setLength(packetBuffer.length);
                socket.receive(packet);
            } catch (SocketTimeoutException timeout) {
                telemetry.recordTimeout();
                // Zero tells the caller that no datagram arrived within the timeout.
                return 0;
            } catch (Exception | Error exception) {
                // A SocketException after close is the expected wake-up from close and is not
                // counted; any other failure, or one while still open, is.
                if (!(exception instanceof SocketException) || isOpen()) {
                    telemetry.recordReceiveError();
                }
                throw exception;
            }
            long receivedAtNanos = System.nanoTime();
            boolean maximumSizeReached = packet.getLength() == packetBuffer.length;
            telemetry.recordBatch(1, maximumSizeReached ? 1 : 0);
            // If close began after the datagram arrived, the handler is skipped but the datagram
            // still counts as received.
            if (!beginHandlerDelivery()) {
                return 1;
            }
            try {
                // Oversized datagrams skip onDatagram, but onReceiveCompleted still runs.
                if (!maximumSizeReached) {
                    borrowedDatagram.activate(
                            packetBuffer,
                            packet.getOffset(),
                            packet.getLength(),
                            Thread.currentThread());
                    try {
                        handler.onDatagram(
                                sourceHost(packet.getAddress()), borrowedDatagram, receivedAtNanos);
                    } finally {
                        // Done in finally so the view cannot be read after the handler returns or
                        // throws.
                        borrowedDatagram.invalidate(Thread.currentThread());
                    }
                }
                handler.onReceiveCompleted(receivedAtNanos);
            } finally {
                finishHandlerDelivery();
            }
            return 1;
        } finally {
            // Always runs, so close is never left waiting on a finished receive.
            finishReceive();
        }
    }

    @Override
    public void close() {
        boolean interrupted = false;
        synchronized (lifecycleLock) {
            // The handler runs inside a receive that is still in flight, so close would wait for
            // itself forever.
            if (deliveringHandlerThread == Thread.currentThread()) {
                throw new IllegalStateException(
                        "Java transport cannot close from its datagram handler");
            }
            // Another thread is closing; wait for it so this call returns only once fully closed.
            // An interrupt is recorded, the wait goes on, and the interrupt is restored on return.
            while (lifecycleState == LifecycleState.CLOSING) {
                try {
                    lifecycleLock.wait();
                } catch (InterruptedException waitInterrupted) {
                    interrupted = true;
                }
            }
            if (lifecycleState == LifecycleState.CLOSED) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            lifecycleState = LifecycleState.CLOSING;
            lifecycleLock.notifyAll();
        }
        // Done outside the lock so a blocked receive can wake with a SocketException and take the
        // lock in finishReceive.
        socket.close();
        synchronized (lifecycleLock) {
            // Includes any handler still running, since delivery happens inside a counted receive.
            while (receivesInFlight > 0) {
                try {
                    lifecycleLock.wait();
                } catch (InterruptedException waitInterrupted) {
                    interrupted = true;
                }
            }
            lifecycleState = LifecycleState.CLOSED;
            lifecycleLock.notifyAll();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This test hook and the next two always throw in this build.
     */
    boolean waitUntilReceivingForTesting(int timeoutMs) throws InterruptedException {
        throw new IllegalStateException(
                "Java transport receive wait requires Debug build");
    }

    boolean waitUntilClosingForTesting(int timeoutMs) throws InterruptedException {
        throw new IllegalStateException(
                "Java transport close wait requires Debug build");
    }

    int localPortForTesting() {
        throw new IllegalStateException("Java transport test port requires Debug build");
    }

    private boolean beginReceive() {
        synchronized (lifecycleLock) {
            if (lifecycleState != LifecycleState.OPEN) {
                return false;
            }
            receivesInFlight++;
            lifecycleLock.notifyAll();
            return true;
        }
    }

    private void finishReceive() {
        synchronized (lifecycleLock) {
            receivesInFlight--;
            lifecycleLock.notifyAll();
        }
    }

    private boolean isOpen() {
        synchronized (lifecycleLock) {
            return lifecycleState == LifecycleState.OPEN;
        }
    }

    private boolean beginHandlerDelivery() {
        synchronized (lifecycleLock) {
            if (lifecycleState != LifecycleState.OPEN) {
                return false;
            }
            deliveringHandlerThread = Thread.currentThread();
            return true;
        }
    }

    private void finishHandlerDelivery() {
        synchronized (lifecycleLock) {
            deliveringHandlerThread = null;
            lifecycleLock.notifyAll();
        }
    }

    private String sourceHost(InetAddress address) {
        if (address == null) {
            return null;
        }
        InetAddress cached = cachedSourceAddress;
        // InetAddress.equals compares the address, so a new object for the same sender keeps the
        // cached string.
        if (cached == null || !cached.equals(address)) {
            cachedSourceAddress = address;
            cachedSourceHost = address.getHostAddress();
        }
        return cachedSourceHost;
    }

    private enum LifecycleState {
        OPEN,
        CLOSING,
        CLOSED
    }

    private static final class ArrayBorrowedDatagram extends ThreadConfinedBorrowedDatagram {
        private byte[] buffer;
        private int offset;

        ArrayBorrowedDatagram() {
            super("Java datagram");
        }

        /**
         * Rejects a range that does not fit the buffer: offset 0 with length 100 fits a 2049-byte
         * buffer, while length 2050 throws.
         */
        void activate(byte[] buffer, int offset, int length, Thread ownerThread) {
            requireInactive();
            if (buffer == null || ownerThread == null) {
                throw new NullPointerException("Java datagram view activation");
            }
            if (offset < 0 || length < 0
                    || offset > buffer.length || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException(
                        "Java datagram view range is invalid");
            }
            activate(length, ownerThread);
            this.buffer = buffer;
            this.offset = offset;
        }

        @Override
        int sourceUnsignedByteAt(int index) {
            // Masking turns a signed byte such as -1 into 255, so values range from 0 to 255.
            return buffer[offset + index] & 0xFF;
        }

        @Override
        void copySource(int sourceIndex, byte[] destination, int destinationOffset, int length) {
            // Checks only the destination range; a negative length is left to System.arraycopy,
            // which throws IndexOutOfBoundsException.
            if (destinationOffset < 0 || destinationOffset > destination.length
                    || length > destination.length - destinationOffset) {
                throw new IndexOutOfBoundsException(
                        "destination range is outside array length");
            }
            System.arraycopy(buffer, offset + sourceIndex, destination, destinationOffset, length);
        }

        @Override
        void clearSource() {
            // Drops the reference to the shared receive buffer once the view is invalidated.
            buffer = null;
            offset = 0;
        }
    }
}
