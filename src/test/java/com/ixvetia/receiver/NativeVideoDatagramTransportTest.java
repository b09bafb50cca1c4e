package com.ixvetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Runs with libtvgame_udp_batch on java.library.path (the pom builds it into target/native). */
public class NativeVideoDatagramTransportTest {

    @Test
    public void selectorPicksTheNativeTransportAndDeliversLoopbackDatagrams() throws Exception {
        int port = freePort();
        VideoTransportTelemetry telemetry = new VideoTransportTelemetry();
        VideoDatagramTransportSelector selector = new VideoDatagramTransportSelector(
                NativeVideoDatagramTransport.factory(),
                JavaVideoDatagramTransport.factory(),
                telemetry);
        VideoDatagramTransport transport =
                selector.open(port, NativeUdpBatchReceiver.DEFAULT_RECEIVE_BUFFER_BYTES);
        assertEquals(VideoDatagramTransport.Backend.NATIVE, transport.backend());
        List<String> delivered = new ArrayList<>();
        try (DatagramSocket sender = new DatagramSocket()) {
            // The 3000-byte datagram is truncated to its 2048-byte slot: counted, never delivered.
            for (int length : new int[] {12, 1400, 3000, 2048}) {
                byte[] payload = new byte[length];
                payload[0] = (byte) length;
                sender.send(new DatagramPacket(
                        payload, length, InetAddress.getLoopbackAddress(), port));
            }
        }
        int counted = 0;
        while (counted < 4) {
            int batch = transport.receive(5000, (source, datagram, arrivalNanos) -> delivered.add(
                    source + "/" + datagram.length() + "/" + datagram.unsignedByteAt(0)));
            assertTrue("datagrams must arrive", batch > 0);
            counted += batch;
        }
        assertEquals(4, counted);
        assertEquals(List.of("127.0.0.1/12/12", "127.0.0.1/1400/120", "127.0.0.1/2048/0"),
                delivered);
        assertEquals(0, transport.receive(50, (source, datagram, arrivalNanos) -> { }));

        CompletableFuture<Integer> blocked = CompletableFuture.supplyAsync(() -> {
            try {
                return transport.receive(60_000, (source, datagram, arrivalNanos) -> { });
            } catch (SocketException closed) {
                return -1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(200);
        selector.close();
        assertEquals(Integer.valueOf(-1), blocked.get(10, TimeUnit.SECONDS));
        assertTrue(selector.isFullyClosed());

        StatsModel stats = new StatsModel();
        telemetry.publishTo(stats);
        assertEquals("native", stats.videoTransportTelemetry.backend);
    }

    @Test
    public void receiverTakesManyDatagramsInBatchesAndCloseWakesABlockedReceive() throws Exception {
        NativeUdpBatchReceiver receiver = NativeUdpBatchReceiver.open(0);
        NativeUdpBatchReceiver.Batch batch = receiver.batch();
        assertEquals(NativeUdpBatchReceiver.STATUS_TIMEOUT, receiver.receiveBatch(0));
        int total = 2000;
        int received = 0;
        int largestBatch = 0;
        try (DatagramSocket sender = new DatagramSocket()) {
            for (int index = 0; index < total; index++) {
                byte[] payload = new byte[index == total - 1 ? 2049 : 100 + index % 900];
                payload[0] = (byte) index;
                sender.send(new DatagramPacket(payload, payload.length,
                        InetAddress.getLoopbackAddress(), receiver.localPort()));
            }
            while (received < total) {
                int count = receiver.receiveBatch(5000);
                assertTrue("status " + count, count > 0);
                largestBatch = Math.max(largestBatch, count);
                for (int index = 0; index < count; index++, received++) {
                    assertEquals(0x7f000001, batch.sourceIpv4Raw(index));
                    assertEquals(sender.getLocalPort(), batch.sourcePort(index));
                    boolean last = received == total - 1;
                    assertEquals(last ? 2048 : 100 + received % 900, batch.length(index));
                    assertEquals(last, batch.isTruncated(index));
                    assertEquals((byte) received, batch.payloadByte(index, 0));
                }
            }
        }
        System.out.println("largest batch " + largestBatch + " drops " + receiver.kernelSocketDropTotal()
                + " supported " + receiver.kernelSocketDropSupported() + " rcvbuf " + receiver.effectiveReceiveBufferBytes());
        assertTrue("batches of more than one datagram", largestBatch > 1);
        assertEquals(NativeUdpBatchReceiver.STATUS_TIMEOUT, receiver.receiveBatch(50));

        CompletableFuture<Integer> blocked =
                CompletableFuture.supplyAsync(() -> receiver.receiveBatch(60_000));
        Thread.sleep(200);
        receiver.close();
        assertEquals(Integer.valueOf(NativeUdpBatchReceiver.ERROR_CLOSED),
                blocked.get(10, TimeUnit.SECONDS));
    }

    private static int freePort() throws SocketException {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }
}
