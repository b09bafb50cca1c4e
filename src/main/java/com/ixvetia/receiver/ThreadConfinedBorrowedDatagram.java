package com.ixvetia.receiver;

/**
 * The activation lifecycle the video transports share for their borrowed views: a view is valid
 * only on the thread that activated it, and only for its current token. Subclasses hold the
 * bytes; every access here is checked before it reaches them.
 */
abstract class ThreadConfinedBorrowedDatagram implements BorrowedVideoDatagram {
    /** Starts each message, for example "Java datagram" or "native datagram". */
    private final String label;
    private int datagramLength;
    private Thread ownerThread;
    private volatile boolean active;
    private long activationSequence;
    private long currentActivationToken;

    ThreadConfinedBorrowedDatagram(String label) {
        this.label = label;
    }

    /** Returns the byte at index, already checked against the datagram length, as 0 to 255. */
    abstract int sourceUnsignedByteAt(int index);

    /** Copies a source range already checked against the datagram length. */
    abstract void copySource(int sourceIndex, byte[] destination, int destinationOffset, int length);

    /** Drops the subclass's reference to the bytes once the view is invalidated. */
    abstract void clearSource();

    final void requireInactive() {
        if (active) {
            throw new IllegalStateException(label + " view is already active");
        }
    }

    final void activate(int length, Thread ownerThread) {
        requireInactive();
        // Tokens start at 1, because 0 marks an inactive view, and the call refuses once the
        // counter would overflow.
        long next = activationSequence + 1L;
        if (next <= 0L) {
            throw new LeaseViolationException(label + " activation token exhausted");
        }
        activationSequence = next;
        currentActivationToken = next;
        datagramLength = length;
        this.ownerThread = ownerThread;
        active = true;
    }

    final void invalidate(Thread ownerThread) {
        // A view that is already inactive may be cleared from any thread.
        if (active && this.ownerThread != ownerThread) {
            throw new IllegalStateException(label + " view invalidated by another thread");
        }
        active = false;
        this.ownerThread = null;
        clearSource();
        datagramLength = 0;
        currentActivationToken = 0L;
    }

    @Override
    public long activationToken() {
        requireOwner(currentActivationToken);
        return currentActivationToken;
    }

    @Override
    public int length() {
        return length(activationToken());
    }

    @Override
    public int length(long activationToken) {
        requireOwner(activationToken);
        return datagramLength;
    }

    @Override
    public int unsignedByteAt(int index) {
        return unsignedByteAt(activationToken(), index);
    }

    @Override
    public int unsignedByteAt(long activationToken, int index) {
        requireOwner(activationToken);
        if (index < 0 || index >= datagramLength) {
            throw new IndexOutOfBoundsException(
                    "datagram byte " + index + " outside length " + datagramLength);
        }
        return sourceUnsignedByteAt(index);
    }

    @Override
    public void copyTo(int sourceIndex, byte[] destination, int destinationOffset, int length) {
        copyTo(activationToken(), sourceIndex, destination, destinationOffset, length);
    }

    @Override
    public void copyTo(
            long activationToken,
            int sourceIndex,
            byte[] destination,
            int destinationOffset,
            int length
    ) {
        requireOwner(activationToken);
        if (destination == null) {
            throw new NullPointerException("destination");
        }
        // Written as a subtraction so sourceIndex + length cannot overflow int.
        if (sourceIndex < 0 || length < 0
                || sourceIndex > datagramLength
                || length > datagramLength - sourceIndex) {
            throw new IndexOutOfBoundsException("source range is outside datagram length");
        }
        copySource(sourceIndex, destination, destinationOffset, length);
    }

    private void requireOwner(long activationToken) {
        if (!active) {
            throw new LeaseViolationException(label + " view is no longer active");
        }
        if (ownerThread != Thread.currentThread()) {
            throw new LeaseViolationException(label + " view belongs to another thread");
        }
        // A token held from an earlier activation no longer matches and is rejected, even on
        // the owning thread.
        if (activationToken <= 0L || currentActivationToken != activationToken) {
            throw new LeaseViolationException(label + " activation token is no longer valid");
        }
    }
}
