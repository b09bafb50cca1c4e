/*
 * Exercises the native batched UDP receive path over loopback. The first test has the selector
 * choose the native transport and deliver datagrams with their source and length; a datagram
 * longer than its slot is counted but not delivered, and a close wakes a blocked receive. The
 * second test sends a burst into a small kernel buffer and checks delivery order, batching and
 * drop accounting directly on NativeUdpBatchReceiver. The third test checks that a drop total read
 * without a drop event is not published until an event carries it.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs with libtvgame_udp_batch on java.library.path (the pom builds it into target/native), under
 * Robolectric as the app runs: a JVM loads the library into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoDatagramTransportTest {

    @Test
    public void selectorPicksTheNativeTransportAndDeliversLoopbackDatagrams() throws Exception {
        // A probe socket binds an ephemeral loopback port and is closed at once, so the transport
        // can bind that same free port.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // The selector reports which backend it chose, and any truncation, through this telemetry,
        // which is published into a StatsModel at the end.
        VideoTransportTelemetry telemetry = new VideoTransportTelemetry();
        VideoDatagramTransportSelector selector = new VideoDatagramTransportSelector(
                NativeVideoDatagramTransport.factory(), JavaVideoDatagramTransport.factory(), telemetry);
        VideoDatagramTransport transport =
                selector.open(port, NativeUdpBatchReceiver.DEFAULT_RECEIVE_BUFFER_BYTES);
        assertEquals(VideoDatagramTransport.Backend.NATIVE, transport.backend());
        try (DatagramSocket sender = new DatagramSocket()) {
            // The 3000-byte datagram is truncated to its 2048-byte slot: counted, never delivered.
            for (int length : new int[] {12, 1400, 3000, 2048}) {
                byte[] payload = new byte[length];
                // The first byte holds the low eight bits of the length, so the delivered values
                // are 12, 120 for 1400 (1400 - 1280) and 0 for 2048.
                payload[0] = (byte) length;
                sender.send(new DatagramPacket(payload, length, InetAddress.getLoopbackAddress(), port));
            }
        }
        List<String> delivered = new ArrayList<>();
        int counted = 0;
        // The four datagrams can come back over several receive calls, so the count is summed. The
        // count includes the truncated datagram, which is why four are counted but only three are
        // delivered.
        while (counted < 4) {
            int batch = transport.receive(5000, (source, datagram, arrivalNanos) -> delivered.add(
                    source + "/" + datagram.length() + "/" + datagram.unsignedByteAt(0)));
            assertTrue("datagrams must arrive", batch > 0);
            counted += batch;
        }
        assertEquals(4, counted);
        assertEquals(List.of("127.0.0.1/12/12", "127.0.0.1/1400/120", "127.0.0.1/2048/0"), delivered);
        // With nothing left queued, a 50 ms wait ends with 0 and the callback is not called.
        assertEquals(0, transport.receive(50, (source, datagram, arrivalNanos) -> { }));

        // A receive with a 60 s wait runs on another thread. Closing the selector must make it end
        // with a SocketException, which maps to "closed", well before that wait runs out.
        CompletableFuture<String> blocked = CompletableFuture.supplyAsync(() -> {
            try {
                return "returned " + transport.receive(60_000, (source, datagram, nanos) -> { });
            } catch (SocketException closed) {
                return "closed";
            } catch (Exception e) {
                return e.toString();
            }
        });
        // The pause gives the background receive time to block before the close.
        Thread.sleep(200);
        selector.close();
        assertEquals("closed", blocked.get(10, TimeUnit.SECONDS));
        assertTrue(selector.isFullyClosed());
        StatsModel stats = new StatsModel();
        telemetry.publishTo(stats);
        assertEquals("native", stats.videoTransportTelemetry.backend);
        // The single truncation comes from the 3000-byte datagram.
        assertEquals(1L, stats.videoTransportTelemetry.truncatedPackets);
    }

    /**
     * A burst into a small receive buffer: what the kernel keeps arrives in batches in order, with
     * its source, length and truncation flag, and SO_RXQ_OVFL accounts for every datagram dropped.
     */
    @Test
    public void receiverTakesBurstsInBatchesCountsKernelDropsAndWakesOnClose() throws Exception {
        // A 64 KiB receive buffer is small enough for the 3000-datagram burst to overflow it.
        try (NativeUdpBatchReceiver receiver = NativeUdpBatchReceiver.open(0, 64 * 1024);
                DatagramSocket sender = new DatagramSocket()) {
            // An empty socket ends a 50 ms wait with the timeout status, not 0.
            assertEquals(NativeUdpBatchReceiver.STATUS_TIMEOUT, receiver.receiveBatch(50));
            int sent = 3000;
            // The last sequence is held back so it can be sent once the buffer has drained.
            for (int sequence = 0; sequence < sent - 1; sequence++) {
                send(sender, receiver.localPort(), sequence);
            }
            int[] progress = {0, -1, 0}; // received, last sequence, largest batch
            // Drains until a 200 ms wait returns no datagrams, which leaves the kernel buffer
            // empty for the final send.
            while (drain(receiver, sender.getLocalPort(), progress, 200) > 0) {
            }
            // Sent into an empty buffer, the last datagram carries the kernel's final drop count.
            send(sender, receiver.localPort(), sent - 1);
            assertEquals(1, drain(receiver, sender.getLocalPort(), progress, 5000));
            assertEquals(sent - 1, progress[1]);
            assertTrue("batches of more than one datagram", progress[2] > 1);
            assertTrue(receiver.kernelSocketDropSupported());
            assertTrue("the burst overflows the buffer", receiver.kernelSocketDropTotal() > 0);
            // Each sent datagram is either received or counted as a kernel drop, so the two must
            // add up to exactly 3000.
            assertEquals(sent, progress[0] + receiver.kernelSocketDropTotal());

            // receiveBatch reports close as a status code rather than an exception, so the future
            // yields ERROR_CLOSED.
            CompletableFuture<Integer> blocked =
                    CompletableFuture.supplyAsync(() -> receiver.receiveBatch(60_000));
            Thread.sleep(200);
            long closeStartNanos = System.nanoTime();
            receiver.close();
            assertEquals(Integer.valueOf(NativeUdpBatchReceiver.ERROR_CLOSED),
                    blocked.get(10, TimeUnit.SECONDS));
            // The close must wake the blocked receive within 10 s, far less than its 60 s wait.
            assertTrue("the close wakes the receive", System.nanoTime() - closeStartNanos < 10_000_000_000L);
        }
    }

    /**
     * A drop total read outside a delivered batch, at a ring-full start or on a timeout, stores no
     * drop event; the published total waits for the next event, which carries it.
     */
    @Test
    public void aDropTotalWithoutADropEventStillPublishes() {
        VideoTransportTelemetry telemetry = new VideoTransportTelemetry();
        // Neither a ring-full start nor an update of the drop total records a drop event, so the
        // totals 3 and 5 are not published, and the published count stays 0.
        telemetry.recordNativeIngressRingFullStarted(1_000L, 1L, true, 3L);
        telemetry.updateNativeKernelSocketDrops(true, 5L);
        StatsModel stats = new StatsModel();
        telemetry.publishTo(stats);
        assertEquals(0L, stats.videoTransportTelemetry.nativeKernelSocketDrops);
        // A positive observation records an event (the call returns 1 here), and publishing then
        // shows its total, 7.
        assertEquals(1L, telemetry.recordPositiveNativeKernelSocketDropObservation(
                true, 0L, 7L, 2_000L, 2_001L, 2_002L, 1, 1L));
        telemetry.publishTo(stats);
        assertEquals(7L, stats.videoTransportTelemetry.nativeKernelSocketDrops);
    }

    /** Every seventh datagram is 3000 bytes; the others 100..999. The first two carry the sequence. */
    private static int lengthOf(int sequence) {
        // For example, sequence 3 or 10 gives 3000, sequence 0 gives 100, 899 gives 999 and 900
        // wraps back to 100.
        return sequence % 7 == 3 ? 3000 : 100 + sequence % 900;
    }

    private static void send(DatagramSocket sender, int port, int sequence) throws Exception {
        byte[] payload = new byte[lengthOf(sequence)];
        // The sequence is stored big-endian in two bytes; 2999 becomes 0x0B, 0xB7. This is why
        // every payload is at least two bytes long.
        payload[0] = (byte) (sequence >> 8);
        payload[1] = (byte) sequence;
        sender.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), port));
    }

    private static int drain(NativeUdpBatchReceiver receiver, int senderPort, int[] progress, int timeoutMs) {
        // A negative count is an error status, so it fails the assertion before the batch is read.
        int count = receiver.receiveBatch(timeoutMs);
        assertTrue("status " + count, count >= 0);
        NativeUdpBatchReceiver.Batch batch = receiver.batch();
        for (int index = 0; index < count; index++) {
            int sequence = batch.payloadUnsignedByte(index, 0) << 8 | batch.payloadUnsignedByte(index, 1);
            // Sequences only need to rise, because datagrams dropped by the kernel leave gaps.
            assertTrue("in order", sequence > progress[1]);
            assertEquals(0x7f000001, batch.sourceIpv4Raw(index));
            assertEquals(senderPort, batch.sourcePort(index));
            // Each slot holds 2048 bytes, so a 3000-byte datagram is delivered with length 2048
            // and its truncation flag set.
            assertEquals(Math.min(lengthOf(sequence), 2048), batch.length(index));
            assertEquals(lengthOf(sequence) > 2048, batch.isTruncated(index));
            progress[1] = sequence;
        }
        // progress[0] counts received datagrams and progress[2] keeps the largest batch seen.
        progress[0] += count;
        progress[2] = Math.max(progress[2], count);
        return count;
    }
}
