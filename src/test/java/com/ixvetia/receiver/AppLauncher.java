package com.ixvetia.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not part of the test run: start-app.sh runs it to start MainActivity under Robolectric in real
 * time. It does the host's part and no more: it runs the main looper at wall-clock pace, prints the
 * app's log, the screen's text and once a second the audio received on stdout (Robolectric's
 * AudioTrack stands for the TV's audio output), and turns the words up, down, left, right, ok and back
 * read from stdin into key presses. -Dlauncher.seconds=N stops it after N seconds;
 * -Dlauncher.initialBootstrap=true launches it as the PC does for a PC-started pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK);

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.getLong("launcher.seconds", 0L);
        ConcurrentLinkedQueue<Integer> keys = new ConcurrentLinkedQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    Integer key = KEYS.get(line.trim());
                    if (key != null) keys.add(key);
                }
            } catch (Exception ignored) {
                // No console: the app runs without key input.
            }
        }, "launcher-stdin");
        input.setDaemon(true);
        input.start();

        Intent launch = new Intent().putExtra(MainActivity.EXTRA_INITIAL_BOOTSTRAP,
                Boolean.getBoolean("launcher.initialBootstrap"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        long start = System.nanoTime();
        long last = start;
        long nextSecond = start + 1_000_000_000L;
        String shown = "";
        while (seconds <= 0 || System.nanoTime() - start < seconds * 1_000_000_000L) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (now - nextSecond >= 0) {
                nextSecond += 1_000_000_000L;
                StatsModel stats = controller.get().stats;
                System.out.println("audio: " + stats.audioPackets + " packets, " + stats.audioBytes + " bytes");
            }
            for (Integer key; (key = keys.poll()) != null; ) {
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            }
            if (controller.get().isFinishing()) break;
            StringBuilder screen = new StringBuilder();
            appendText(controller.get().getWindow().getDecorView(), screen);
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("---- screen ----\n" + shown + "----------------");
            }
        }
        controller.pause().stop().destroy();
    }

    private static void appendText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
