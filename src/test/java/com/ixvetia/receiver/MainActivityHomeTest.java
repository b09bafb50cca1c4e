/*
 * Drives the home screen by sending JSON advertisements over UDP loopback and then polling with
 * await until the sender list shows them. The static helpers here (the fixed ids, advertisement,
 * send, await, rowText, marked and press) are imported by the other MainActivity test classes.
 * await interleaves three steps: it idles the main looper so posted work runs, checks the
 * condition, and runs an optional resend callback. The second test persists a confirmed session in
 * one activity and checks that a freshly built one recovers it.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home screen lists the PCs that announce themselves on the discovery port. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHomeTest {
    /**
     * Fixed ids: two sender ids, one per PC, and one server instance id that both advertisements
     * share.
     */
    static final String STUDY = "0f7c3c52-5f0e-4a57-9a43-1c2b3d4e5f60";
    static final String LIVING = "7a1e9d2c-3b4f-4c5d-8e6f-708192a3b4c5";
    static final String INSTANCE = "a0b1c2d3-e4f5-4a6b-9c8d-e0f1a2b3c4d5";

    /**
     * Stays null until a test builds the activity, so tearDown only tears down what exists.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Assembles the JSON by concatenation without escaping, so a name or id containing a quote
     * would break the datagram. The control port is always 8790, and the two startup profiles
     * always come in this order.
     */
    static String advertisement(String senderId, String name, long revision, String state) {
        return "{\"version\":1,\"type\":\"sender-advertisement\",\"protocol\":\"tvgame-sender-discovery/v1\","
                + "\"senderId\":\"" + senderId + "\",\"serverInstanceId\":\"" + INSTANCE + "\","
                + "\"revision\":" + revision + ",\"senderName\":\"" + name + "\",\"controlPort\":8790,"
                + "\"state\":\"" + state + "\",\"startupProfiles\":[\"hevc1080p60\",\"h2641080p60\"]}";
    }

    static void send(String... datagrams) throws Exception {
        // Sends every datagram of one call from a single ephemeral socket, in argument order;
        // try-with-resources closes that socket even if a send throws.
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String datagram : datagrams) {
                byte[] bytes = datagram.getBytes(StandardCharsets.UTF_8);
                // Each datagram goes to loopback port 8792, where the activity listens for
                // announcements.
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 8792));
            }
        }
    }

    /** Lets the main looper run what the receiver threads posted until the condition holds. */
    static void await(BooleanSupplier condition, Runnable resend) throws Exception {
        // Ten seconds is the default limit; slower flows call the three-argument form.
        await(condition, resend, 10);
    }

    /** The main looper's clock follows real time, so the app's delayed polls run too. */
    static void await(BooleanSupplier condition, Runnable resend, int seconds) throws Exception {
        // With the L suffix the nanosecond product is computed in long and cannot overflow.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < deadline) {
            // Each round idles the looper for 50 ms of its clock and runs any tasks that come due,
            // then checks, then resends, then sleeps 50 real ms so the socket threads can
            // progress. Ten seconds therefore allow fewer than 100 checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (resend != null) resend.run();
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    static String rowText(MainActivity activity, int index) {
        // Child 1 of each row is its label TextView; the index must name an existing row.
        return ((TextView) ((ViewGroup) activity.senderList.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    static boolean marked(MainActivity activity, int row, int child) {
        View icon = ((ViewGroup) activity.senderList.getChildAt(row)).getChildAt(child);
        // Tests pass child 0 for the focus mark and child 2 for the confirmation mark. The
        // instanceof check is also false for a missing child, so a row without that icon reads as
        // unmarked.
        return icon instanceof ImageView && icon.getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsAnnouncedSendersFollowsTheDpadAndDropsSilentOnes() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Before any advertisement arrives, only the empty state shows.
        assertEquals(View.VISIBLE, activity.emptyState.getVisibility());

        await(() -> activity.senderList.getChildCount() == 2, () -> {
            try {
                // The first datagram carries only version and type; the assertions that follow
                // show that only the two full advertisements become rows.
                send("{\"version\":1,\"type\":\"sender-advertisement\"}",
                        advertisement(STUDY, "书房电脑", 3, "idle"),
                        advertisement(LIVING, "客厅电脑", 1, "streaming"));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so a send failure is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        assertEquals(View.GONE, activity.emptyState.getVisibility());
        assertEquals("书房电脑 · 127.0.0.1 · 空闲", rowText(activity, 0));
        assertEquals("客厅电脑 · 127.0.0.1 · 串流中", rowText(activity, 1));
        assertTrue(marked(activity, 0, 0));
        // Before any RIGHT press, the label shows the first startup profile, hevc1080p60.
        assertEquals("HEVC 1080p 60帧", activity.profileLabel.getText().toString());

        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(!marked(activity, 0, 0) && marked(activity, 1, 0));
        // RIGHT moves to the next advertised profile, h2641080p60.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("H.264 1080p 60帧", activity.profileLabel.getText().toString());
        // CENTER confirms the focused row, which sets the confirmation icon on row 1 only.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(marked(activity, 1, 2) && !marked(activity, 0, 2));
        assertEquals("正在连接 客厅电脑…", activity.statusLine.getText().toString());
        // Wraps around: down from the last sender focuses the first, and drops the confirmation.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(marked(activity, 0, 0) && !marked(activity, 1, 2));

        // Advances the looper clock by the catalog's full TTL with no new advertisements, so both
        // senders can expire; the await then lets the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SenderCatalog.TTL_MS));
        await(() -> activity.senderList.getChildCount() == 0, null);
        assertEquals(View.VISIBLE, activity.emptyState.getVisibility());
    }

    @Test
    public void confirmedSessionIsRecoveredAfterARestart() throws Exception {
        // Reannounces STUDY as streaming at revision 4 on every await round, so the sender stays
        // listed in both activities.
        Runnable announce = () -> {
            try {
                send(advertisement(STUDY, "书房电脑", 4, "streaming"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        await(() -> first.senderList.getChildCount() == 1, announce);
        // Drives the session to ready without any PC: the request id passed to beginSessionRequest
        // must match the one in applySessionStatus.
        ReceiverHomeController.Selection selection = first.home.confirmLocally();
        assertTrue(first.home.beginSessionRequest("start", selection, "request-1"));
        assertTrue(first.home.applySessionStatus("start", "request-1", "ready"));
        // Runs the work the session update posted before the first activity is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = controller.get();
        await(() -> second.home.snapshot().sessionState != null, announce);
        ReceiverHomeController.SessionState recovered = second.home.snapshot().sessionState;
        assertTrue(recovered.recovered);
        assertEquals("ready", recovered.status);
        // The recovered selection holds hevc1080p60, the profile that was focused when
        // confirmLocally ran.
        assertEquals("hevc1080p60", recovered.selection.profile);
    }

    static void press(MainActivity activity, int keyCode) {
        // DOWN then UP makes one full key press; idling afterwards means the caller's assertions
        // see everything the press posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
