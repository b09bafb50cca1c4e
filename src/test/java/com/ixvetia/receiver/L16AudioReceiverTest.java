package com.ixvetia.receiver;

import static com.ixvetia.receiver.MainActivityHomeTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The RTP rules the audio receiver plays by, fed hand-made L16 packets on loopback port 5006. */
@RunWith(RobolectricTestRunner.class)
public class L16AudioReceiverTest {
    private final StatsModel stats = new StatsModel();
    private final L16AudioReceiver receiver = new L16AudioReceiver(stats);
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private Thread thread;

    /**
     * Starts the receiver and waits until it listens: a payload shorter than one frame is dropped
     * before it binds a source or a sequence, so it can be resent until one arrives.
     */
    @Before
    public void startReceiver() throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        thread = new Thread(receiver, "tvgame-audio");
        thread.start();
        await(() -> rtp() != null && rtp().payloadTooShortDrops > 0, () -> send(packet(7, 0, 0, 2)));
    }

    @After
    public void stopReceiver() throws Exception {
        receiver.stop();
        thread.join(5000);
    }

    private AudioRtpContinuityTracker.Snapshot rtp() {
        StatsModel.AudioDiagnostics diagnostics = stats.audioDiagnostics;
        return diagnostics == null ? null : diagnostics.rtpContinuity;
    }

    /** PT 97; sample k of the payload is the big-endian value k + 1. */
    private static byte[] packet(int ssrc, int sequence, int timestamp, int payloadBytes) {
        ByteBuffer packet = ByteBuffer.allocate(12 + payloadBytes)
                .put((byte) 0x80).put((byte) 97).putShort((short) sequence).putInt(timestamp).putInt(ssrc);
        for (int k = 0; packet.remaining() >= 2; k++) packet.putShort((short) (k + 1));
        return packet.array();
    }

    private static void send(byte[]... packets) {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (byte[] packet : packets) {
                socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 5006));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The PC's new SSRC restarts sequence tracking: a handoff, not a gap, and it keeps playing. */
    @Test
    public void aNewSsrcMidStreamIsAHandoffThatKeepsPlaying() throws Exception {
        send(packet(1, 10, 0, 960), packet(1, 11, 240, 960), packet(2, 500, 90_000, 960), packet(2, 501, 90_240, 960));
        await(() -> rtp().acceptedPackets == 4, null);
        assertEquals(1L, rtp().sourceHandoffs);
        assertEquals(2L, rtp().activeSsrc);
        assertEquals(0L, rtp().forwardGapEvents);
        assertEquals(0L, rtp().timestampDiscontinuities);
        await(() -> stats.audioBytes == 4 * 960L && written.size() == 4, null);
    }

    /** A tail shorter than a frame is counted and cut; the whole frames reach the track little-endian. */
    @Test
    public void aPayloadThatIsNotWholeFramesIsCutToWholeFrames() throws Exception {
        send(packet(1, 10, 0, 962));
        await(() -> rtp().acceptedPackets == 1 && written.size() == 1, null);
        assertEquals(1L, rtp().payloadFormatAnomalyPackets);
        assertEquals(2L, rtp().truncatedPayloadBytes);
        byte[] played = written.get(0);
        assertEquals(960, played.length);
        assertArrayEquals(new byte[] {1, 0, 2, 0, 3, 0}, Arrays.copyOf(played, 6));
        assertEquals(2L, receiver.getDiagnosticsSnapshot().droppedBytes);
    }
}
