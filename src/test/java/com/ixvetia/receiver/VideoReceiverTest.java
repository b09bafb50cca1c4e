/*
 * Tests the video receiver's parts one at a time. The RTP depacketizer must handle STAP-A, FU-A
 * and HEVC fragmentation units, including after a loss. The feedback channel must resend a
 * keyframe request until it is acknowledged, and give up after MAX_ATTEMPTS, against a loopback
 * socket that reads its JSON and answers. Further tests cover the stale-backlog threshold set from
 * the frame rate, the Java transport's receive timeout, which queued units are kept after a
 * decoder drop, and counting a repeated FEC parity datagram once.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetia.receiver.VideoAccessUnitClassifier.Analysis;
import com.ixvetia.receiver.VideoAccessUnitClassifier.Codec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the video receiver rests on: depacketizing, recovery feedback, and its wiring. */
@RunWith(RobolectricTestRunner.class)
public class VideoReceiverTest {

    /**
     * Builds a 12-byte RTP header with version 2, payload type 96 and the given big-endian
     * sequence, with zero timestamp and SSRC, followed by the payload.
     */
    private static RtpPacket packet(int sequence, int... payload) {
        byte[] data = new byte[12 + payload.length];
        data[0] = (byte) 0x80;
        data[1] = 96;
        data[2] = (byte) (sequence >> 8);
        data[3] = (byte) sequence;
        for (int i = 0; i < payload.length; i++) data[12 + i] = (byte) payload[i];
        return RtpPacket.parse(data, data.length);
    }

    /**
     * Prefixes the NAL bytes with the four-byte start code 00 00 00 01, the form the depacketizer
     * emits.
     */
    private static byte[] annexB(int... nal) {
        byte[] unit = new byte[4 + nal.length];
        unit[3] = 1;
        for (int i = 0; i < nal.length; i++) unit[4 + i] = (byte) nal[i];
        return unit;
    }

    @Test
    public void depacketizerSplitsStapAJoinsFuAAndDropsAFragmentedUnitAfterALoss() {
        VideoReceiver.RtpDepacketizer h264 = new VideoReceiver.RtpDepacketizer(Codec.H264);
        // 0x78 is STAP-A (type 24). Each NAL unit follows a two-byte size, 3 and then 2, so one
        // packet yields the SPS and the PPS.
        List<byte[]> sets = h264.depacketize(packet(1, 0x78, 0, 3, 0x67, 0x42, 0x1F, 0, 2, 0x68, 0xCE));
        assertEquals(2, sets.size());
        assertArrayEquals(annexB(0x67, 0x42, 0x1F), sets.get(0));
        assertArrayEquals(annexB(0x68, 0xCE), sets.get(1));
        // Sizes that do not tile the payload damage the unit.
        assertEquals(-1, h264.depacketize(packet(2, 0x78, 0, 4, 0x67, 0x42), (b, o, n) -> true));

        // FU-A: indicator NRI 3 type 28, headers S / - / E with type 5, rebuilt as 0x65.
        assertTrue(h264.depacketize(packet(10, 0x7C, 0x85, 1, 2, 3)).isEmpty());
        assertTrue(h264.depacketize(packet(11, 0x7C, 0x05, 4, 5, 6)).isEmpty());
        // The end bit 0x40 completes the unit. The rebuilt header keeps the indicator's F and NRI
        // bits, 0x7C & 0xE0 = 0x60, and adds type 5, giving 0x65.
        List<byte[]> idr = h264.depacketize(packet(12, 0x7C, 0x45, 7, 8));
        assertEquals(1, idr.size());
        assertArrayEquals(annexB(0x65, 1, 2, 3, 4, 5, 6, 7, 8), idr.get(0));

        // Sequence 21 is lost: the halves are never joined, and the next whole unit still passes.
        assertEquals(0, h264.depacketize(packet(20, 0x7C, 0x85, 1, 2), (b, o, n) -> true));
        // An end fragment whose start fragment was dropped after the loss emits nothing.
        assertTrue(h264.depacketize(packet(22, 0x7C, 0x45, 5, 6)).isEmpty());
        // A single NAL packet such as 0x41 passes through whole once the fragmented unit has been
        // discarded.
        List<byte[]> slice = h264.depacketize(packet(23, 0x41, 9, 9));
        assertArrayEquals(annexB(0x41, 9, 9), slice.get(0));

        // HEVC FU: the two-byte header is rebuilt with the fragment's type (19, IDR_W_RADL).
        VideoReceiver.RtpDepacketizer hevc = new VideoReceiver.RtpDepacketizer(Codec.HEVC);
        // 0x62 0x01 is HEVC type 49, a fragmentation unit, and 0x80 | 19 is a start fragment. The
        // rebuilt first byte is (0x62 & 0x81) | (19 << 1) = 0x26, and the second byte 0x01 is
        // kept.
        assertTrue(hevc.depacketize(packet(30, 0x62, 0x01, 0x80 | 19, 1, 2)).isEmpty());
        assertArrayEquals(annexB(0x26, 0x01, 1, 2, 3),
                hevc.depacketize(packet(31, 0x62, 0x01, 0x40 | 19, 3)).get(0));
    }

    @Test
    public void feedbackChannelResendsAPliUntilThePcAcksItAndGivesUpAfterFiveAttempts() throws Exception {
        // The socket named pc receives everything the channel sends; the 2 s timeout keeps a
        // missing message from hanging the test.
        try (DatagramSocket pc = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            pc.setSoTimeout(2000);
            VideoReceiver.FeedbackChannel channel = new VideoReceiver.FeedbackChannel(
                    new InetSocketAddress("127.0.0.1", pc.getLocalPort()),
                    MainActivityHomeTest.INSTANCE, MainActivityHomeTest.STUDY, 1L, () -> 0L,
                    new RecoveryEventTimeline(), 1L, new StatsModel());
            channel.start();
            // Keyframe requests are refused until a source commit has been acknowledged.
            assertFalse("no keyframe request before the PC granted recovery", channel.enqueuePli(0L));

            channel.commitSource(0x1234L);
            DatagramPacket source = receive(pc);
            JSONObject commit = json(source);
            assertEquals("source", commit.getString("kind"));
            assertEquals(0x1234L, commit.getLong("ssrc"));
            // An ok status for the source commit turns recovery on. That reply is handled on the
            // channel's own thread, so the next line waits for the policy to change.
            reply(pc, source, commit, "\"fec\":false,\"maxSequences\":16,\"reliableKeyframe\":false");
            MainActivityHomeTest.await(() -> channel.policy().isRecoveryActive(), null);

            // Unanswered, the same requestId is sent again with attempt raised from 1 to 2.
            assertTrue(channel.enqueuePli(0L));
            DatagramPacket first = receive(pc);
            JSONObject pli = json(first);
            assertEquals(1, pli.getInt("attempt"));
            JSONObject again = json(receive(pc));
            assertEquals(pli.getString("requestId"), again.getString("requestId"));
            assertEquals(2, again.getInt("attempt"));
            // Acknowledging the request by its requestId stops any further resends, which the 400
            // ms silence check confirms.
            reply(pc, first, pli, "\"rtpTimestamp\":9000,\"firstSequence\":7");
            assertSilent(pc);

            // A new request gets a fresh requestId and, without an answer, is sent exactly
            // MAX_ATTEMPTS times before the channel goes silent.
            assertTrue(channel.enqueuePli(0L));
            JSONObject unanswered = json(receive(pc));
            assertNotEquals(pli.getString("requestId"), unanswered.getString("requestId"));
            for (int attempt = 2; attempt <= VideoReceiver.FeedbackChannel.MAX_ATTEMPTS; attempt++) {
                assertEquals(attempt, json(receive(pc)).getInt("attempt"));
            }
            assertSilent(pc);

            // Revoking sends a revoke message, and from then on keyframe requests are refused.
            channel.revokeReceiver();
            assertEquals("revoke", json(receive(pc)).getString("kind"));
            assertFalse(channel.enqueuePli(0L));
        }
    }

    private static DatagramPacket receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        socket.receive(packet);
        return packet;
    }

    private static JSONObject json(DatagramPacket packet) throws Exception {
        return new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
    }

    private static void reply(DatagramSocket pc, DatagramPacket to, JSONObject request, String extra)
            throws Exception {
        // The status reply echoes the request's requestId and kind and appends fields given by the
        // caller.
        byte[] bytes = ("{\"version\":1,\"type\":\"media-feedback-status\",\"requestId\":\""
                + request.getString("requestId") + "\",\"kind\":\"" + request.getString("kind")
                + "\",\"ok\":true,\"generation\":1," + extra + "}").getBytes(StandardCharsets.UTF_8);
        pc.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    private static void assertSilent(DatagramSocket pc) throws Exception {
        // A shorter timeout keeps the silence check at 400 ms. Only a timeout restores 2 s; a
        // datagram that does arrive fails the test.
        pc.setSoTimeout(400);
        try {
            fail("unexpected " + json(receive(pc)));
        } catch (SocketTimeoutException expected) {
            pc.setSoTimeout(2000);
        }
    }

    /** The latest-frame controller's backlog estimator is sized by the stream's frame rate. */
    @Test
    public void receiverSizesTheStaleBacklogFromTheStreamFps() {
        // For example, at 30 fps: 1_000_000_000 / 30 = 33_333_333 ns, times 3 is 99_999_999,
        // divided by 1000 is 99_999 µs.
        for (int fps : new int[] {30, 60}) {
            VideoReceiver receiver = new VideoReceiver(new VideoReceiver.Config("127.0.0.1", 8790,
                    MainActivityHomeTest.INSTANCE, MainActivityHomeTest.STUDY, 1L, "h264", 1280, 720, fps,
                    1L, null), new StatsModel(), new VideoReceiver.Shared(), null, null);
            // Three frame periods: 100 ms at 30 fps, 50 ms at 60 fps.
            assertEquals(1_000_000_000L / fps * 3 / 1000, receiver.latest.snapshot().staleThresholdMicros);
        }
    }

    /** Receive's argument is a wait in milliseconds, so an idle transport returns 0 after it. */
    @Test
    public void receiveWaitsAtMostItsTimeout() throws Exception {
        // Port 0 binds an ephemeral port, so nothing sends to it and the receive can only time
        // out.
        VideoDatagramTransport transport = JavaVideoDatagramTransport.factory()
                .open(0, 64 * 1024, new VideoTransportTelemetry());
        try {
            long start = System.nanoTime();
            assertEquals(0, transport.receive(50, (host, datagram, arrival) -> fail()));
            long waitedMs = (System.nanoTime() - start) / 1_000_000L;
            // The lower bound of 40 ms allows for timer granularity; the upper bound of 2 s
            // catches a wait read as seconds.
            assertTrue("waited " + waitedMs + " ms", waitedMs >= 40 && waitedMs < 2000);
        } finally {
            transport.close();
        }
    }

    /**
     * After a decoder drop the two queued units are judged by their own media generation
     * and RTP timestamp against the dropped one.
     */
    @Test
    public void queuedUnitsAfterADecoderDropAreKeptByGenerationAndTimestamp() {
        // annexB adds a four-byte start code to the two NAL bytes, giving length 6.
        Analysis predicted = VideoAccessUnitClassifier.analyze(Codec.H264, annexB(0x41, 0x9A), 0, 6);
        Analysis idr = VideoAccessUnitClassifier.analyze(Codec.H264, annexB(0x65, 0x88), 0, 6);
        VideoLatestFrameController latest = new VideoLatestFrameController(60);
        // The drop of this predicted unit is accepted here, which sets up the recovery choices
        // below.
        assertTrue(latest.onDecoderDropBeforeQueue(predicted, 1000L, 1L));

        // The four cases: a predicted unit followed by an IDR keeps only the IDR, and an IDR
        // followed by a predicted unit in the same generation keeps both. A second unit in
        // generation 1 keeps only the first, and two units at timestamps 500 and 900, before the
        // dropped 1000, keep neither.
        assertEquals(VideoPendingRecoveryPolicy.KEEP_SECOND, latest.selectPendingRecoverySuffixAfterDrop(
                0L, 1000L, 0L, 2000L, predicted, 0L, 3000L, idr));
        assertEquals(VideoPendingRecoveryPolicy.KEEP_BOTH, latest.selectPendingRecoverySuffixAfterDrop(
                0L, 1000L, 0L, 2000L, idr, 0L, 3000L, predicted));
        assertEquals(VideoPendingRecoveryPolicy.KEEP_FIRST, latest.selectPendingRecoverySuffixAfterDrop(
                0L, 1000L, 0L, 2000L, idr, 1L, 3000L, predicted));
        assertEquals(VideoPendingRecoveryPolicy.KEEP_NONE, latest.selectPendingRecoverySuffixAfterDrop(
                0L, 1000L, 0L, 500L, idr, 0L, 900L, idr));
    }

    /** A network duplicate of a parity datagram already held counts as one FEC drop, not two. */
    @Test
    public void aRepeatedParityDatagramCountsOneFecDrop() {
        StatsModel stats = new StatsModel();
        FecRecoveryBuffer fec = new FecRecoveryBuffer(stats);
        fec.bind(1L, 7L, 0x1234L, 96);
        // A 64-byte header, a 12-byte parity body and a 4-byte CRC make 80 bytes.
        byte[] parity = new byte[64 + 12 + 4];
        ByteBuffer header = ByteBuffer.wrap(parity);
        header.put("TVGFEC01".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0)
                .putShort((short) 64).putLong(1L).putLong(7L).putInt(0x1234).putInt(90_000)
                .putShort((short) 100).put((byte) 4).put((byte) 96);
        // Four members of 12 bytes (binary 00000001100): 11-bit lengths packed from byte 40.
        for (int member = 0; member < 4; member++) {
            // Setting bits 7 and 8 of each 11-bit field gives binary 00000001100, which is 12. For
            // member 0, bit 7 is the 0x01 mask of byte 40 and bit 8 is the 0x80 mask of byte 41.
            for (int bit = 7; bit <= 8; bit++) {
                int at = 11 * member + bit;
                parity[40 + at / 8] |= (byte) (0x80 >> (at % 8));
            }
        }
        // The CRC covers every byte but the last four and is written big-endian into those four.
        CRC32 crc = new CRC32();
        crc.update(parity, 0, parity.length - 4);
        header.putInt(parity.length - 4, (int) crc.getValue());
        long now = System.nanoTime();

        // The first offer is held with no drop counted. The identical second offer adds exactly
        // one to mediaFecDrops.
        assertNull(fec.offerParity(parity, 0, parity.length, now));
        assertEquals(0L, stats.mediaFecDrops);
        assertNull(fec.offerParity(parity, 0, parity.length, now + 1L));
        assertEquals(1L, stats.mediaFecDrops);
    }
}
