/*
 * Drives FourKRuntimeGuard with Ready identities parsed from hand-built stream-status JSON and
 * with cumulative decode counters, checking when it decides to fall back from 2160p to 1080p. Each
 * test first gives the guard a baseline snapshot at 0 ms and then feeds observe() later ticks with
 * rising counters; windows() supplies one-second ticks. One test passes a decision through
 * FourKQualitySetRuntimeCoordinator, which must accept the set's Ready before it monitors, defers
 * the decision while the set is active and hands it back when the set completes. The last test
 * checks that FourKCapabilityProfiler accepts the TV that AppLauncher declares.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guard's rules on the per-tick snapshots a 4K stream produces, and the TV's 4K profile. */
@RunWith(RobolectricTestRunner.class)
public class FourKRuntimeGuardTest {
    /**
     * Every Ready built here uses the same server and session, so two identities differ only in
     * profile and generation.
     */
    private static final String SERVER = "5b0e7c1a-3d2f-4e8a-9b6c-1f2e3d4c5b6a";
    private static final String SESSION = "8c1d2e3f-4a5b-4c6d-8e7f-0a1b2c3d4e5f";

    /**
     * Revision and generation are both set to generation, and fps comes from the profile name:
     * "hevc2160p30" gives 30, and any name not ending in p30 gives 60.
     */
    private static FourKReadyIdentity ready(String profile, long generation) throws Exception {
        JSONObject stream = new JSONObject()
                .put("schema", StreamStatus.SCHEMA).put("revision", generation).put("phase", "ready")
                .put("sessionId", SESSION).put("generation", generation).put("profile", profile)
                .put("codec", "hevc").put("width", 3840).put("height", 2160)
                .put("fps", profile.endsWith("p30") ? 30 : 60).put("encoder", "nvh265enc");
        return FourKReadyIdentity.capture(1L, "127.0.0.1", SERVER, StreamStatus.parse(stream));
    }

    /** Cumulative counters of media session 1 under the given decoder lifecycle. */
    private static VideoRuntimeHealthSnapshot snapshot(long decoder, long decoded, long dropped, long faults) {
        // Only the decoder lifecycle and the decoded, dropped and fault counters vary; the media
        // session is always 1 and every other counter is 0.
        return new VideoRuntimeHealthSnapshot(1L, decoder, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                decoded, 0L, dropped, 0L, 0L, faults);
    }

    /** Ticks one-second windows from `second`, each decoding `fps` frames; returns the last result. */
    private static FourKRuntimeGuard.Decision windows(FourKRuntimeGuard guard, FourKReadyIdentity ready,
                                                      int second, int count, long[] decoded, int fps) {
        // decoded is a one-element array, so its running total carries over from one call to the
        // next and the counters keep rising the way a live stream's do.
        FourKRuntimeGuard.Decision last = null;
        for (int i = 1; i <= count; i++) {
            decoded[0] += fps;
            // Tick i lands at (second + i) * 1000 ms; for example, second 3 with count 1 ticks
            // once, at 4000 ms, after adding fps frames.
            last = guard.observe(ready, 1L, snapshot(1L, decoded[0], 0L, 0L), (second + i) * 1000L,
                    FourKRuntimeGuard.OutputEvidenceState.MATCHED);
            // Any decision before the last tick fails the test.
            if (i < count) assertNull(last);
        }
        return last;
    }

    @Test
    public void threeSlowWindowsOfFiveFallBackToTheSameRateAt1080pAndAHealthyWindowIsNotBad() throws Exception {
        FourKRuntimeGuard guard = new FourKRuntimeGuard();
        FourKReadyIdentity ready = ready("hevc2160p60", 1L);
        long[] decoded = {0L};
        // The baseline at 0 ms, with 0 frames decoded and evidence still pending, must not decide.
        assertNull(guard.observe(ready, 1L, snapshot(1L, 0L, 0L, 0L), 0L,
                FourKRuntimeGuard.OutputEvidenceState.PENDING));
        assertNull(windows(guard, ready, 0, 1, decoded, 60));
        // Windows ending at 2000 and 3000 ms decode 20 frames each, two bad windows after a
        // healthy 60.
        assertNull(windows(guard, ready, 1, 2, decoded, 20));
        // The window ending at 4000 ms is the third bad one of four, which is enough to decide.
        FourKRuntimeGuard.Decision decision = windows(guard, ready, 3, 1, decoded, 20);

        assertNotNull(decision);
        // The fallback keeps 60 fps and drops to 1080p.
        assertEquals("hevc1080p60", decision.profile);
        FourKRuntimeGuard.WindowHealth[] history = decision.windowHistory();
        assertEquals(4, history.length);
        assertFalse("60 fps at hevc2160p60 is healthy", history[0].bad);
        assertEquals(60.0, history[0].decodedFps, 0.01);
        assertTrue(history[3].bad);
        assertEquals(3, history[3].badWindows);
        assertEquals(4, history[3].totalWindows);
        // One decision per binding.
        assertNull(windows(guard, ready, 4, 1, decoded, 20));
    }

    @Test
    public void aFatalDecoderFaultDecidesAtOnceEvenAcrossTheDecoderRestart() throws Exception {
        FourKRuntimeGuard guard = new FourKRuntimeGuard();
        FourKReadyIdentity ready = ready("hevc2160p30", 1L);
        // Faults already stand at 2 in the baseline, and that alone does not decide.
        assertNull(guard.observe(ready, 1L, snapshot(1L, 300L, 0L, 2L), 0L,
                FourKRuntimeGuard.OutputEvidenceState.MATCHED));
        // The fault restarted the decoder before the next tick: lifecycle 2, frame counters at 0.
        FourKRuntimeGuard.Decision decision = guard.observe(ready, 1L, snapshot(2L, 0L, 0L, 3L), 250L,
                FourKRuntimeGuard.OutputEvidenceState.MATCHED);
        assertEquals("fatal-decoder-fault", decision.reason);
        assertEquals("hevc1080p30", decision.profile);
    }

    @Test
    public void windowsOfAnotherReadyDoNotCount() throws Exception {
        FourKRuntimeGuard guard = new FourKRuntimeGuard();
        long[] decoded = {0L};
        FourKReadyIdentity first = ready("hevc2160p60", 1L);
        guard.observe(first, 1L, snapshot(1L, 0L, 0L, 0L), 0L, FourKRuntimeGuard.OutputEvidenceState.MATCHED);
        // Two slow windows of generation 1 end at 1000 and 2000 ms.
        assertNull(windows(guard, first, 0, 2, decoded, 20));
        // A new stream generation on the same decoder, counters still rising: a fresh baseline.
        FourKReadyIdentity second = ready("hevc2160p60", 2L);
        // Ticks at 3000, 4000 and 5000 ms; the history length below shows that the first of them
        // restarts the baseline, which leaves two counted windows.
        assertNull(windows(guard, second, 2, 3, decoded, 20));
        FourKRuntimeGuard.Decision decision = windows(guard, second, 5, 1, decoded, 20);
        // The decision at 6000 ms holds only generation 2's windows: 4000, 5000 and 6000 ms.
        assertEquals(3, decision.windowHistory().length);
    }

    @Test
    public void aDecisionDuringAQualitySetIsDeferredAndDispatchedWhenItCompletes() throws Exception {
        FourKQualitySetRuntimeCoordinator fourK = new FourKQualitySetRuntimeCoordinator();
        FourKRuntimeGuard guard = new FourKRuntimeGuard();
        FourKReadyIdentity ready = ready("hevc2160p60", 1L);
        fourK.begin("quality-set-1", "hevc2160p60");
        assertFalse("not monitored before the set's Ready is accepted", fourK.shouldMonitor(ready));
        fourK.onAcceptedStatus(true, ready);

        assertTrue(fourK.shouldMonitor(ready));
        guard.observe(ready, 1L, snapshot(1L, 0L, 0L, 0L), 0L, FourKRuntimeGuard.OutputEvidenceState.PENDING);
        // A mismatch in output evidence decides after only 250 ms, without waiting for a full
        // window.
        FourKRuntimeGuard.Decision decision = guard.observe(ready, 1L, snapshot(1L, 5L, 0L, 0L), 250L,
                FourKRuntimeGuard.OutputEvidenceState.MISMATCHED);
        assertEquals("output-evidence-mismatch", decision.reason);
        assertTrue(fourK.isActive());
        // The same third argument is passed to defer and to complete, which ties the deferred
        // decision to this binding.
        assertTrue(fourK.defer(decision, ready, "1/1/1"));

        FourKQualitySetRuntimeCoordinator.Completion done = fourK.complete("quality-set-1", ready, "1/1/1");
        assertEquals(FourKQualitySetRuntimeCoordinator.CompletionOutcome.DISPATCH, done.outcome);
        // The very decision object that was deferred is handed back for dispatch.
        assertSame(decision, done.decision);
        assertFalse(fourK.isActive());
    }

    /** A context that has no display of its own, as the application's, reads the default one. */
    @Test
    public void theProfilerReadsTheDefaultDisplayForTheApplicationContext() {
        // Registers the 4K HEVC decoder and the 3840x2160 display mode with Robolectric's shadows
        // before the profiler reads them.
        AppLauncher.declareFourKTv();
        FourKCapabilityProfiler.Result result = FourKCapabilityProfiler.inspect(RuntimeEnvironment.getApplication());
        // The profiler's reason becomes the failure message if the TV is judged ineligible.
        assertTrue(result.reason, result.eligible);
    }
}
