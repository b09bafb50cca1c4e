/*
 * Runs StandInPc and MainActivity together through a shared PcAndApp, which tearDown closes after
 * each test. streaming() waits for the single sender row, confirms it with DPAD_CENTER and then
 * waits for streamShown. awaitInRealTime advances the main looper on an AppLauncher.WallClock in 1
 * ms steps, while MainActivityHomeTest.await idles it in 50 ms steps. Debug broadcasts have no
 * return value, so logged() is how the tests see their outcomes: it matches a prefix against every
 * log line under MainActivity.TAG.
 */
package com.ixvetia.receiver;

import static com.ixvetia.receiver.MainActivityHomeTest.await;
import static com.ixvetia.receiver.MainActivityHomeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInPc;

/** The latency probe and the realtime overlay, and the debug broadcast, with the stand-in PC streaming. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDiagnosticsTest {
    /**
     * Built once per test instance; the third test fills its controller directly and never starts
     * a PC.
     */
    private final MainActivityVideoHealthTest.PcAndApp app = new MainActivityVideoHealthTest.PcAndApp();
    private final AppLauncher.WallClock clock = new AppLauncher.WallClock();

    @After
    public void tearDown() {
        app.close();
    }

    /** The stand-in PC streams to the app, which shows it on its Surface. */
    private MainActivity streaming() throws Exception {
        MainActivity activity = app.start(new StandInPc.Settings());
        // Waits for exactly one row, since only the one PC announces.
        awaitInRealTime(() -> activity.senderList.getChildCount() == 1, 10);
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        awaitInRealTime(() -> activity.streamShown, 20);
        return activity;
    }

    /**
     * Runs the main looper on the wall clock in small steps, as a device's runs: the probe times its
     * round trips and the PC's clock on it.
     */
    private void awaitInRealTime(BooleanSupplier condition, int seconds) throws Exception {
        // The L suffix keeps the product in long: 40 seconds is 40_000_000_000 ns, which would
        // overflow an int.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < deadline) {
            Thread.sleep(1);
            // The clock moves before each check, so the condition sees whatever the looper ran up
            // to now.
            clock.advance();
            if (condition.getAsBoolean()) return;
        }
        // Fails the test with a message instead of letting it hang.
        throw new AssertionError("condition not met in time");
    }

    static boolean logged(String prefix) {
        // A prefix match lets callers ignore trailing fields such as captureId, whose value the
        // test cannot know.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    @Test
    public void probeSyncsTheClockAndShowsTheRttAndMenuShowsTheRealtimeModel() throws Exception {
        MainActivity activity = streaming();
        // Both the valid clock sync and the sender telemetry arrive asynchronously; the probe can
        // take up to 40 s here.
        awaitInRealTime(() -> activity.stats.clockSync != null && activity.stats.clockSync.valid
                && activity.stats.senderTelemetry != null, 40);
        assertTrue(activity.stats.senderTelemetry.matches(activity.tracker.current()));
        assertTrue(activity.stats.senderTelemetry.encodedFps() > 0);
        String status = activity.statusLine.getText().toString();
        // The \d+ accepts any integer round trip, which changes from run to run.
        assertTrue(status, status.matches("书房电脑 · HEVC 1080p 60帧 · 60 帧/秒 · 延迟 \\d+ 毫秒 · 串流中"));

        // MENU toggles the overlay: the first press shows it and the second hides it.
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, activity.realtimeOverlay.getVisibility());
        // The overlay shows the visible state at once, but its text fills in later, so the test
        // waits up to 15 s.
        awaitInRealTime(() -> activity.realtimeOverlay.getText().toString().startsWith("发送端 正常"), 15);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, activity.realtimeOverlay.getVisibility());
    }

    @Test
    public void fullCaptureIsLoggedAndCompletedOnceAndARepeatedRequestIdIsRefused() throws Exception {
        MainActivity activity = streaming();
        // A random id keeps every run's request new to the registry, which refuses an id it has
        // already seen.
        String id = "capture-" + UUID.randomUUID();
        AppLauncher.broadcast("kind=FULL requestId=" + id);
        await(() -> logged("debug-diagnostics complete requestId=" + id), null);
        assertTrue(logged("debug-diagnostics capture kind=FULL requestId=" + id + " captureId="));
        assertTrue(logged("debug-diagnostics video-frame-stage-header kind=FULL requestId=" + id));
        assertTrue(logged("debug-diagnostics 4k-runtime-fallback schema="));
        // After completion the registry keeps the id in a terminal state instead of dropping it,
        // which is what lets the repeat below be refused.
        assertEquals(DiagnosticsRequestIdRegistry.State.TERMINAL_COMPLETE,
                activity.diagnosticsRegistry.snapshot(id).state);

        // The same id with another kind is still refused as a duplicate: the id alone decides.
        AppLauncher.broadcast("kind=LIGHTWEIGHT requestId=" + id);
        await(() -> logged("debug-diagnostics rejected reason=duplicate-request-id requestId=" + id), null);

        // The debug broadcast also carries quality changes; the wait ends only when the switch is
        // done and both the tracker and the receiver's codec agree on H.264.
        AppLauncher.broadcast("profile=h2641080p30 bitrateKbps=12000");
        await(() -> activity.qualitySwitch != null && activity.qualitySwitch.done
                && "h2641080p30".equals(activity.tracker.current().profile)
                && "h264".equals(activity.videoReceiver.config.codec), null, 20);
        assertEquals(MainActivity.QualitySource.DEBUG, activity.qualitySwitch.source);
    }

    @Test
    public void aSenderWithoutDumpInvalidProfileOrBitrateAndACaptureWhileHiddenAreRefused() throws Exception {
        // No PC runs here: the activity is built alone into app.controller.
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.controller.get();
        // The app itself holds no DUMP, unlike adb's shell: its broadcast does not reach the receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(MainActivity.ACTION_DEBUG_QUALITY_PROFILE).putExtra("profile", "h2641080p24"));
        // This call and the next each produce one invalid-profile-or-bitrate rejection, so the
        // count the wait checks is exactly 2.
        AppLauncher.broadcast("profile=hevc1080p45");
        AppLauncher.broadcast("profile=hevc1080p60 bitrateKbps=6500");
        await(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream().filter(item -> item.msg.startsWith(
                "debug-quality-profile rejected reason=invalid-profile-or-bitrate")).count() == 2, null);
        // The app's own broadcast leaves no rejection behind, which shows it never reached the
        // receiver.
        assertFalse(logged("debug-quality-profile rejected reason=invalid-profile-or-bitrate profile=h2641080p24"));

        // Pausing and stopping hides the activity; the request is then handed straight to
        // requestDebugQualityProfile, bypassing the broadcast.
        app.controller.pause().stop();
        String id = "hidden-" + UUID.randomUUID();
        activity.requestDebugQualityProfile(new Intent(MainActivity.ACTION_DEBUG_QUALITY_PROFILE)
                .putExtra("kind", "FULL").putExtra("requestId", id));
        // Checked without waiting: the refusal is logged during the call itself.
        assertTrue(logged("debug-diagnostics rejected reason=activity-not-visible"));
        // A refused request leaves no trace in the registry, so the same id could still be used
        // later.
        assertEquals(DiagnosticsRequestIdRegistry.State.ABSENT, activity.diagnosticsRegistry.snapshot(id).state);
        app.controller.destroy();
        // Cleared so that app.close() in tearDown does not destroy the activity a second time.
        app.controller = null;
    }
}
