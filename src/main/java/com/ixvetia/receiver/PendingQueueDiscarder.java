package com.ixvetia.receiver;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/** Drains and discards every pending element of a queue, returning how many were removed. */
final class PendingQueueDiscarder {

    private PendingQueueDiscarder() {
    }

    static int discard(BlockingQueue<?> queue) {
        Objects.requireNonNull(queue, "queue");
        int released = 0;
        // poll never blocks; elements added while draining may also be removed and counted.
        while (queue.poll() != null) {
            released++;
        }
        return released;
    }
}
