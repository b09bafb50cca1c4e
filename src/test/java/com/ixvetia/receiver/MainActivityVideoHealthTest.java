/*
 * Checks video health and quality switches while StandInPc streams to an activity that has a real
 * Surface. PcAndApp owns the PC, the controller and the SurfaceHolder; stream() selects a profile
 * with the D-pad and waits for more than 30 decoded frames and an exact status line. The tests
 * then watch the activity's shared fields (videoReceiver, receiverGeneration, qualitySwitch,
 * stream, tracker) as a stall, a handoff, a revoked prepare or a 4K choice plays out. The last
 * test calls onFirstSurfaceSubmit directly to check the receiver-generation guard on the waiting
 * layer.
 */
package com.ixvetia.receiver;

import static com.ixvetia.receiver.MainActivityHomeTest.await;
import static com.ixvetia.receiver.MainActivityHomeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInPc;

/**
 * The video's health on screen, and quality changes while streaming, with the stand-in PC; on a
 * 4K TV, 4K chosen while streaming and the runtime fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityVideoHealthTest {
    /**
     * MainActivityDiagnosticsTest reuses this type, so it is package-private and static.
     */
    private final PcAndApp app = new PcAndApp();

    @After
    public void tearDown() {
        app.close();
    }

    /** The stand-in PC, announcing every 200 ms, and the app with a Surface; close() ends all three. */
    static final class PcAndApp {
        /**
         * These three fields are set in start() and released in close(), and they stay null if
         * start() is never called.
         */
        StandInPc pc;
        ActivityController<MainActivity> controller;
        SurfaceHolder screen;

        MainActivity start(StandInPc.Settings settings) throws Exception {
            // The decoders are registered before the activity is built, so its receivers can find
            // them.
            AppLauncher.registerDecoders();
            settings.announceIntervalMs = 200;
            pc = new StandInPc(settings);
            pc.start();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The Surface is shown only after setup(), on the activity that has just been built.
            screen = AppLauncher.showSurface(controller.get());
            return controller.get();
        }

        void close() {
            // The teardown runs in reverse order: first the Surface, then the activity, and last
            // the PC it was streaming from.
            if (screen != null) AppLauncher.destroySurface(controller.get(), screen);
            if (controller != null) controller.pause().stop().destroy();
            if (pc != null) pc.close();
        }
    }

    /** Starts the PC and the app with a Surface, and streams profile from the home screen. */
    private MainActivity stream(StandInPc.Settings settings, int profileMoves, String status)
            throws Exception {
        MainActivity activity = app.start(settings);
        await(() -> activity.senderList.getChildCount() == 1, null);
        // profileMoves counts RIGHT presses from the first profile: 0 keeps HEVC 1080p 60, and 1
        // reaches H.264 1080p 60.
        for (int i = 0; i < profileMoves; i++) press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait needs frames from the current receiver as well as the exact status, so a
        // receiver replaced during startup does not end it early.
        await(() -> framesOfCurrentReceiver(activity) > 30 && status(activity).equals(status), null, 30);
        return activity;
    }

    /** The status line without the probe's round trip, which changes from second to second. */
    private static String status(MainActivity activity) {
        // For example, "书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 延迟 12 毫秒 · 串流中" becomes the same line
        // without its latency segment.
        return activity.statusLine.getText().toString().replaceAll(" · 延迟 \\d+ 毫秒", "");
    }

    private static long framesOfCurrentReceiver(MainActivity activity) {
        VideoReceiver receiver = activity.videoReceiver;
        // With no receiver this returns 0, so the wait conditions stay false instead of throwing.
        return receiver == null ? 0 : receiver.healthSnapshot().decodedFrames;
    }

    @Test
    public void aStallShowsOnTheStatusLineRestartsTheReceiverAndFramesReturn() throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        // The PC stops sending after 4 s of streaming.
        settings.stallAfterSeconds = 4;
        MainActivity activity = stream(settings, 0, "书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 串流中");
        // The stalled receiver's generation is saved so the restart can be seen as a higher
        // number.
        long stalled = activity.receiverGeneration;
        // The stall has to show twice: as the status text and as the visible waiting layer.
        await(() -> "画面恢复中…".equals(status(activity))
                && activity.waitingLayer.getVisibility() == View.VISIBLE, null, 15);
        await(() -> activity.receiverGeneration > stalled, null, 10);
        await(() -> framesOfCurrentReceiver(activity) > 30
                && activity.waitingLayer.getVisibility() == View.GONE && status(activity).endsWith("串流中"),
                null, 15);
        // Exactly one receiver restart proves the watchdog did not restart again once frames
        // returned.
        assertEquals(1, activity.stats.videoHealthEventCount(VideoHealthWatchdog.Event.RESTART_RECEIVER));
        assertTrue("the stalled PC left keyframe requests unanswered", activity.stats.pliAckTimeouts > 0);
    }

    @Test
    public void okOnAnotherProfileSwitchesTheStreamThroughThePreparedHandoff() throws Exception {
        // The stream starts on H.264; LEFT then selects HEVC again, and CENTER asks for it.
        MainActivity activity = stream(new StandInPc.Settings(), 1, "书房电脑 · H.264 1080p 60帧 · 60 帧/秒 · 串流中");
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> activity.qualitySwitch != null && activity.qualitySwitch.done
                && "hevc".equals(activity.videoReceiver.config.codec)
                && framesOfCurrentReceiver(activity) > 30
                && status(activity).equals("书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 串流中"), null, 20);
        // Generation goes from 1 to 2 after one switch.
        assertEquals(2L, (long) activity.tracker.current().generation);
        assertEquals("the new stream came through the prepared gate", activity.qualitySwitch.lease.ingress,
                activity.preparedIngress);
        assertEquals("the session shows the new stream, not the restart of a stopped one",
                activity.qualitySwitch.target, activity.videoReceiver);
    }

    /**
     * The PC prepares the TV for H.264 1080p but ends on HEVC 1080p 30: the prepare is revoked, its
     * gate closes, and a receiver for what the PC streams takes over.
     */
    @Test
    public void aPrepareThatDoesNotMatchTheStreamTheTvGetsIsRevoked() throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        // The PC ends the switch on hevc1080p30, whatever profile the TV prepared for.
        settings.switchTo = "hevc1080p30";
        MainActivity activity = stream(settings, 0, "书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 串流中");
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Here 30 fps identifies the stream the PC actually sent, not the one the TV prepared for.
        await(() -> activity.qualitySwitch != null && activity.qualitySwitch.done
                && activity.videoReceiver != null && activity.videoReceiver.config.fps == 30
                && framesOfCurrentReceiver(activity) > 30, null, 20);
        MainActivity.QualitySwitch change = activity.qualitySwitch;
        // Even the largest timestamp is refused, which shows the revoked gate has closed for good.
        assertFalse(change.lease.ingress.allows("127.0.0.1", Long.MAX_VALUE));
        assertNotSame(change.lease.ingress, activity.preparedIngress);
        assertNotSame(change.target, activity.videoReceiver);
        assertEquals("书房电脑 · HEVC 1080p 30帧 · 30 帧/秒 · 串流中", status(activity));
    }

    /** On a 4K TV, streams hevc1080p60 and chooses HEVC 4K 60, listed after the PC's profiles. */
    private MainActivity chooseFourKWhileStreaming(StandInPc.Settings settings) throws Exception {
        // The 4K capability must be declared before the activity starts.
        AppLauncher.declareFourKTv();
        MainActivity activity = stream(settings, 0, "书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 串流中");
        // Two LEFT presses from HEVC 1080p 60 land on HEVC 4K 60, as the label assertion below
        // checks.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("HEVC 4K 60帧", activity.profileLabel.getText().toString());
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        return activity;
    }

    private static boolean streamsFourK(MainActivity activity) {
        // A 4K stream counts as running once the switch is done, the stream profile and the
        // receiver height are 2160p, and more than 10 frames are decoded.
        return activity.qualitySwitch != null && activity.qualitySwitch.done
                && "hevc2160p60".equals(activity.stream.profile) && activity.videoReceiver != null
                && activity.videoReceiver.config.height == 2160 && framesOfCurrentReceiver(activity) > 10;
    }

    @Test
    public void fourKChosenWhileStreamingSwitchesOnlyOnThePcsAllowedAnswerAndIsCertified() throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        settings.deny4k = true;
        MainActivity activity = chooseFourKWhileStreaming(settings);
        await(() -> activity.profileLabel.getText().toString().startsWith("HEVC 4K 60帧 · 电脑未允许 4K"),
                null, 20);
        // The denial is shown on the profile label, and no switch object is created.
        assertNull("a denied answer asks for no quality change", activity.qualitySwitch);
        assertEquals("hevc1080p60", activity.stream.profile);

        // deny4k is cleared, and CENTER asks again; this time the await expects both the 4K stream
        // and the certification for this capability.
        settings.deny4k = false;
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> streamsFourK(activity)
                && activity.certificates.isCertified(activity.fourKCapability, "hevc2160p60"), null, 30);
        assertEquals(AppLauncher.FOUR_K_DECODER, activity.video.evidence.snapshot().decoderName);
    }

    @Test
    public void aSlowFourKStreamFallsBackToHevc1080p60AndTheJournalHoldsTheEvent() throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        // The PC serves 4K too slowly, so the runtime health window falls back.
        settings.slow4k = true;
        MainActivity activity = chooseFourKWhileStreaming(settings);
        await(() -> streamsFourK(activity), null, 30);
        await(() -> activity.qualitySwitch.source == MainActivity.QualitySource.FALLBACK
                && activity.qualitySwitch.done && "hevc1080p60".equals(activity.stream.profile), null, 30);
        // The journal writes off the test thread; this waits up to 5000 ms for the writes to
        // finish before the file is read.
        assertTrue(activity.journal.awaitIdleForTesting(5000));
        String journal = new String(Files.readAllBytes(activity.journal.journalFileForTesting().toPath()),
                StandardCharsets.UTF_8);
        assertTrue(journal, journal.contains("\"reason\":\"runtime-window-health\"")
                && journal.contains("\"targetProfile\":\"hevc1080p60\"")
                && journal.contains("\"profile\":\"hevc2160p60\""));

        // The 4K stream's first frame certified this TV, which now asks for 4K without the PC's answer.
        settings.deny4k = true;
        // A certified TV asks for 4K at once, so the switch profile is checked right away, without
        // waiting.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("hevc2160p60", activity.qualitySwitch.profile);
    }

    @Test
    public void aStaleReceiverGenerationCannotHideTheWaitingLayer() {
        // No PC or Surface is involved: the activity is built alone.
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.controller.get();
        // Two receivers with generations 1 and 2; only the second is installed as current.
        VideoReceiver stale = receiver(1);
        VideoReceiver current = receiver(2);
        activity.videoReceiver = current;
        activity.waitingLayer.setVisibility(View.VISIBLE);
        // Tells the telemetry the layer is shown without recording a show event, so hideCount
        // starts at 0.
        activity.waitingTelemetry.observeWithoutEdge(true);

        // A first frame from a receiver that is not current leaves both the layer and the hide
        // count unchanged.
        activity.onFirstSurfaceSubmit(stale, 0L, System.nanoTime());
        assertEquals(View.VISIBLE, activity.waitingLayer.getVisibility());
        assertEquals(0, activity.waitingTelemetry.hideCount());

        activity.onFirstSurfaceSubmit(current, 0L, System.nanoTime());
        assertEquals(View.GONE, activity.waitingLayer.getVisibility());
        assertEquals(WaitingLayerVisibilityTelemetry.Reason.FIRST_SURFACE_SUBMIT,
                activity.waitingTelemetry.recentReason(0));
    }

    private static VideoReceiver receiver(long generation) {
        // Both receivers use the same loopback address, port, ids and HEVC 1920x1080 at 60 fps;
        // only the generation differs.
        return new VideoReceiver(new VideoReceiver.Config("127.0.0.1", 8790, MainActivityHomeTest.INSTANCE,
                MainActivityHomeTest.STUDY, 1L, "hevc", 1920, 1080, 60, generation, null),
                new StatsModel(), new VideoReceiver.Shared(), null, null);
    }
}
