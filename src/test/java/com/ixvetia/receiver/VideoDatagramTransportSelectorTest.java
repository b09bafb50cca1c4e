/*
 * Checks the fallback path when the native receive library cannot be loaded. The selector must
 * open the Java transport, and that transport must deliver a loopback datagram. Telemetry must
 * record one native open failure and one Java fallback with a reason. Closing the selector must
 * also close the transport it handed out.
 */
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

import org.junit.Assume;
import org.junit.Test;

public class VideoDatagramTransportSelectorTest {

    @Test
    public void missingNativeLibraryFallsBackToAWorkingJavaTransport() throws Exception {
        // The test is skipped wherever the native library loads, because the fallback cannot
        // happen there.
        Assume.assumeFalse(NativeUdpBatchReceiver.isNativeAvailable());
        int port;
        // Binds an ephemeral loopback port and frees it again, so the selector can open the
        // transport on that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        VideoTransportTelemetry telemetry = new VideoTransportTelemetry();
        VideoDatagramTransportSelector selector = new VideoDatagramTransportSelector(
                NativeVideoDatagramTransport.factory(),
                JavaVideoDatagramTransport.factory(),
                telemetry);

        VideoDatagramTransport transport = selector.open(port, 256 * 1024);
        try {
            assertEquals(VideoDatagramTransport.Backend.JAVA, transport.backend());
            List<String> received = new ArrayList<>();
            try (DatagramSocket sender = new DatagramSocket()) {
                byte[] payload = {1, 2, 3};
                sender.send(new DatagramPacket(
                        payload, payload.length, InetAddress.getLoopbackAddress(), port));
            }
            // unsignedByteAt(2) reads the third payload byte, 3, so the expected text is the
            // source, then the length 3, then the value 3.
            int count = transport.receive(2000, (source, datagram, arrivalNanos) -> received.add(
                    source + "/" + datagram.length() + "/" + datagram.unsignedByteAt(2)));
            assertEquals(1, count);
            assertEquals("127.0.0.1/3/3", received.get(0));

            StatsModel stats = new StatsModel();
            telemetry.publishTo(stats);
            StatsModel.TransportTelemetry published = stats.videoTransportTelemetry;
            assertEquals("java", published.backend);
            assertEquals(1L, published.nativeOpenFailures);
            assertEquals(1L, published.javaFallbacks);
            String reason = published.lastFallbackReason;
            // The fallback reason is passed as the failure message, so a mismatch shows the actual
            // text.
            assertTrue(reason, reason.contains("unavailable"));
        } finally {
            selector.close();
        }

        assertTrue(selector.isFullyClosed());
        // After the selector has closed, a receive on the transport must throw SocketException.
        try {
            transport.receive(10, (source, datagram, arrivalNanos) -> { });
            fail("the selector must close the transport it owns");
        } catch (SocketException expected) {
        }
    }
}
