package com.ixvetia.receiver;

import static com.ixvetia.receiver.MainActivityHomeTest.await;
import static com.ixvetia.receiver.MainActivityHomeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandInPc;

/** Sessions with the stand-in PC on loopback, started from the home screen or by the PC. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySessionTest {
    private StandInPc pc;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (pc != null) pc.close();
    }

    private MainActivity startPcAndApp(StandInPc.Settings settings, Intent intent) throws Exception {
        settings.announceIntervalMs = 200;
        pc = new StandInPc(settings);
        pc.start();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        await(() -> activity.senderList.getChildCount() == 1, null);
        return activity;
    }

    private static String status(MainActivity activity) {
        return activity.statusLine.getText().toString();
    }

    private static String sessionStatus(MainActivity activity) {
        ReceiverHomeController.SessionState state = activity.home.snapshot().sessionState;
        return state == null ? null : state.status;
    }

    @Test
    public void startReachesReadyStopReturnsToIdleAndARestartRecoversTheSession() throws Exception {
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> "ready".equals(sessionStatus(activity)) && status(activity).endsWith("串流中"), null, 20);
        assertTrue(status(activity).matches("书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · (延迟 \\d+ 毫秒 · )?串流中"));
        assertTrue(activity.readyAdopted);
        assertTrue("confirmed bootstrap is closed", MainActivityDiagnosticsTest.logged("bootstrap confirmed active"));
        assertEquals("结束串流", activity.actionLabel.getText().toString());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity restarted = controller.get();
        await(() -> status(restarted).endsWith("串流中"), null, 10);
        assertTrue(restarted.home.snapshot().sessionState.recovered);

        press(restarted, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> sessionStatus(restarted) == null, null, 10);
        await(() -> MainActivityHomeTest.rowText(restarted, 0).endsWith("空闲"), null, 5);
        assertEquals("已结束串流", status(restarted));
        assertNull(restarted.home.persistedSession());
        assertNull(restarted.quality);
    }

    @Test
    public void pcStartedBootstrapIsCommittedAndConfirmed() throws Exception {
        Intent launch = new Intent().putExtra(MainActivity.EXTRA_INITIAL_BOOTSTRAP, true);
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), launch);
        pc.offerBootstrap("书房电脑", "h2641080p30");
        await(() -> activity.readyAdopted && status(activity).endsWith("串流中"), null, 20);
        assertTrue(activity.leaseCommitted);
        assertTrue(MainActivityDiagnosticsTest.logged("bootstrap confirmed active"));
        assertEquals(1L, (long) activity.tracker.current().generation);
        assertEquals("h2641080p30", activity.tracker.current().profile);
    }

    /**
     * The PC leaves out one datagram in seven: its video is still decoded onto the Surface frame
     * after frame, because FEC parity and NACK resends bring the lost datagrams back. A destroyed
     * Surface ends the receiver.
     */
    @Test
    public void videoIsDecodedOntoTheSurfaceAndLostDatagramsAreRecovered() throws Exception {
        AppLauncher.registerDecoders();
        StandInPc.Settings settings = new StandInPc.Settings();
        settings.dropEvery = 7;
        MainActivity activity = startPcAndApp(settings, null);
        SurfaceHolder screen = AppLauncher.showSurface(activity);
        try {
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            await(() -> activity.stats.videoFrames >= 120 && activity.stats.mediaFecRecovered > 0, null, 30);
        } finally {
            AppLauncher.destroySurface(activity, screen);
        }
        await(() -> activity.videoReceiver == null, null);
    }

    /** Another TV holds the PC: the start is answered busy, nothing is kept and a new start may begin. */
    @Test
    public void busyReplyEndsTheStartWithoutPersistingIt() throws Exception {
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        String request = "{\"version\":1,\"type\":\"session-request\",\"requestId\":\"" + UUID.randomUUID()
                + "\",\"operation\":\"start\",\"senderId\":\"" + StandInPc.senderIdFor("书房电脑")
                + "\",\"serverInstanceId\":\"" + pc.serverInstanceId()
                + "\",\"profile\":\"h264720p30\",\"bitrateKbps\":30000}";
        try (DatagramSocket otherTv = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            otherTv.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 8790));
            otherTv.setSoTimeout(2000);
            otherTv.receive(new DatagramPacket(new byte[4096], 4096));
        }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> "busy".equals(sessionStatus(activity)), null, 10);
        assertEquals("电脑正在为其他设备串流", status(activity));
        assertNull(activity.home.persistedSession());
        assertNull(activity.bootstrap);
        assertNull(activity.quality);
        assertEquals("开始串流", activity.actionLabel.getText().toString());
    }

    /**
     * The TV signs its Register with a key the PC does not hold: the PC never prepares, the TV's
     * exchange expires and is revoked, and the start fails.
     */
    @Test
    public void wrongProofLetsTheExchangeExpireAndRevoke() throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        settings.wrongInputToken = true;
        MainActivity activity = startPcAndApp(settings, null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The PC then fails the start and advertises idle; either one ends the session.
        await(() -> activity.bootstrap == null && (sessionStatus(activity) == null
                || "failed".equals(sessionStatus(activity))), null, 25);
        assertFalse(activity.readyAdopted);
        assertFalse(activity.leaseCommitted);
        assertNull(activity.home.persistedSession());
        assertNull(activity.quality);
    }

    /** The stand-in's audio reaches the AudioTrack while the session streams; the stop frees port 5006. */
    @Test
    public void streamingSessionPlaysThePcsAudioUntilItStops() throws Exception {
        AtomicLong written = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.stats.audioPackets >= 20 && written.get() > 0, null, 20);
        Thread audio = activity.audioThread;

        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> sessionStatus(activity) == null, null, 10);
        audio.join(5000);
        assertFalse(audio.isAlive());
        // Bound without SO_REUSEADDR, which fails while the receiver's socket is still open.
        new DatagramSocket(5006).close();
    }

    /** The stand-in took a pad state (its proof and sequence checked) with this right trigger. */
    private boolean pcTook(double rightTrigger) {
        Map<?, ?> taken = pc.lastInputState();
        return taken != null && Double.valueOf(rightTrigger).equals(((Number) taken.get("rightTrigger")).doubleValue());
    }

    @Test
    public void gamepadButtonAndTriggerReachThePcWhileStreaming() throws Exception {
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.input != null && activity.streamShown, null, 20);
        new AppLauncher.Gamepad().apply(activity, "A RT=0.5");
        await(() -> pcTook(0.5), null);
        assertEquals(1L, pc.lastInputState().get("buttons"));
        assertEquals(0L, pc.lastInputState().get("leftTrigger"));
        assertEquals("the pad's A went to the PC, not to the home screen", "ready", sessionStatus(activity));

        // The Activity stops with A and the trigger held: the PC takes the pad released.
        controller.pause().stop().destroy();
        controller = null;
        await(() -> pcTook(0), null);
        assertEquals(0L, pc.lastInputState().get("buttons"));
    }

    /**
     * A recovered session asks for an ordinary input session, but not while a bootstrap adopts its
     * credential; once the adoption ends it asks, and the pad plays with the key it got.
     */
    @Test
    public void ordinaryInputSessionWaitsWhileABootstrapAdoptsItsCredential() throws Exception {
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.input != null, null, 20);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity restarted = controller.get();
        // Begun before the Activity starts, so that no ready status can come first.
        synchronized (restarted.adoptionGate) {
            assertTrue(restarted.adoptionGate.begin());
        }
        controller.setup();
        await(() -> status(restarted).endsWith("串流中"), null, 10);
        assertFalse(restarted.inputRequested);
        assertNull(restarted.input);

        synchronized (restarted.adoptionGate) {
            restarted.adoptionGate.finish();
        }
        await(() -> restarted.input != null, null, 10);
        new AppLauncher.Gamepad().apply(restarted, "RT=1");
        await(() -> pcTook(1), null);
        assertEquals(restarted.input.inputSessionId, pc.lastInputState().get("inputSessionId"));
    }

    @Test
    public void remoteDpadMovesTheHomeScreenWhileStreaming() throws Exception {
        MainActivity activity = startPcAndApp(new StandInPc.Settings(), null);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.input != null && activity.streamShown, null, 20);
        String profile = activity.profileLabel.getText().toString();
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(profile, activity.profileLabel.getText().toString());
    }
}
