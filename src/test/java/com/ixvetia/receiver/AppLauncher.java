package com.ixvetia.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Not part of the test run: start-app.sh runs it to start MainActivity under Robolectric in real
 * time. It does the host's part and no more: it runs the main looper at wall-clock pace, prints the
 * app's log and the screen's text on stdout, and turns the words up, down, left, right, ok, back and
 * menu read from stdin into key presses, a line "pad A RT=0.5" into a gamepad's events (see
 * Gamepad), and a line "broadcast kind=FULL requestId=r1" into the debug broadcast (see
 * broadcast). Robolectric's MediaCodec, MediaCodecList,
 * display, SurfaceView and AudioTrack shadows stand for the TV's decoders, screen and audio output:
 * it registers the decoders of a 4K TV and its display mode, creates the window's Surface, and
 * prints the frames presented and the audio received once a second.
 * -Dlauncher.seconds=N stops it after N seconds;
 * -Dlauncher.initialBootstrap=true launches it as the PC does for a PC-started pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final Map<String, Integer> KEYS = Map.of(
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN,
            "left", KeyEvent.KEYCODE_DPAD_LEFT, "right", KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK, "menu", KeyEvent.KEYCODE_MENU);

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        long seconds = Long.getLong("launcher.seconds", 0L);
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Gamepad pad = new Gamepad();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (Exception ignored) {
                // No console: the app runs without key input.
            }
        }, "launcher-stdin");
        input.setDaemon(true);
        input.start();

        Intent launch = new Intent().putExtra(MainActivity.EXTRA_INITIAL_BOOTSTRAP,
                Boolean.getBoolean("launcher.initialBootstrap"));
        registerDecoders();
        declareFourKTv();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        SurfaceHolder surface = showSurface(controller.get());
        long start = System.nanoTime();
        WallClock clock = new WallClock();
        long nextCount = start;
        String shown = "";
        while (seconds <= 0 || System.nanoTime() - start < seconds * 1_000_000_000L) {
            Thread.sleep(2);
            long now = System.nanoTime();
            clock.advance();
            for (String line; (line = lines.poll()) != null; ) {
                Integer key = KEYS.get(line);
                if (key != null) {
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                } else if (line.equals("pad") || line.startsWith("pad ")) {
                    pad.apply(controller.get(), line.substring(3));
                } else if (line.startsWith("broadcast ")) {
                    broadcast(line.substring(10));
                }
            }
            if (controller.get().isFinishing()) break;
            if (now >= nextCount) {
                nextCount += 1_000_000_000L;
                StatsModel stats = controller.get().stats;
                System.out.println("[device] frames presented: " + stats.videoFrames + ", audio: "
                        + stats.audioPackets + " packets, " + stats.audioBytes + " bytes");
            }
            StringBuilder screen = new StringBuilder();
            appendText(controller.get().getWindow().getDecorView(), screen);
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("---- screen ----\n" + shown + "----------------");
            }
        }
        controller.pause();
        destroySurface(controller.get(), surface);
        controller.stop().destroy();
    }

    /**
     * Runs the main looper on the wall clock. The looper's clock moves in whole milliseconds, so the
     * part of a millisecond it drops is carried to the next step instead of being lost.
     */
    static final class WallClock {
        private final long start = System.nanoTime();
        private long advancedMs;

        /** Frames wait for the clock, as a display's do, instead of moving it ahead of the wall. */
        WallClock() {
            ShadowChoreographer.setPaused(true);
        }

        void advance() {
            long dueMs = (System.nanoTime() - start) / 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dueMs - advancedMs));
            advancedMs = dueMs;
        }
    }

    /**
     * Sends the debug intent to the app's registered receivers as "adb shell am broadcast -a ACTION"
     * does, from a sender that holds DUMP as the shell does: EXTRA=VALUE with digits only is an int
     * extra (--ei), any other a string extra (--es).
     */
    static void broadcast(String extras) {
        Intent intent = new Intent(MainActivity.ACTION_DEBUG_QUALITY_PROFILE);
        for (String pair : extras.trim().split("\\s+")) {
            int at = pair.indexOf('=');
            if (at <= 0) {
                System.out.println("broadcast: expected EXTRA=VALUE, got " + pair);
                return;
            }
            String value = pair.substring(at + 1);
            if (value.matches("[0-9]{1,9}")) {
                intent.putExtra(pair.substring(0, at), Integer.parseInt(value));
            } else {
                intent.putExtra(pair.substring(0, at), value);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The HEVC decoder of a 4K TV, by the name its MediaCodecList gives. */
    static final String FOUR_K_DECODER = "c2.tv.hevc.decoder";

    /**
     * A decoder that takes any access unit and renders to its Surface; like a device's, it reports
     * raw frames of the configured size as its output format.
     */
    private static final ShadowMediaCodec.CodecConfig DECODER = new ShadowMediaCodec.CodecConfig(
            2 * 1024 * 1024, 0, new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer input, ByteBuffer output) {
                    input.position(input.limit());
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_RAW);
                }
            });

    /** The TV's H.264 and HEVC decoders. */
    static void registerDecoders() {
        for (String mime : new String[] {"video/avc", "video/hevc"}) {
            ShadowMediaCodec.addDecoder(mime, DECODER);
        }
    }

    /**
     * A 4K TV, as it reports itself: MediaCodecList lists a hardware HEVC decoder (Main profile,
     * level 5.1) whose performance point is 3840x2160 at 60 frames per second, and the display
     * (1920x1080 dp at xhdpi) runs a 3840x2160 mode at 60 Hz.
     */
    static void declareFourKTv() {
        MediaFormat capabilities = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        capabilities.setString("performance-point-3840x2160-range", "60-60");
        MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
        main.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        main.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(FOUR_K_DECODER)
                .setIsVendor(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(capabilities)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {main})
                        .setColorFormats(
                                new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(FOUR_K_DECODER, DECODER);
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp-xhdpi");
    }

    /** The window's Surface for the video layer, handed over as the device does once it shows. */
    static SurfaceHolder showSurface(MainActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(activity.videoSurface).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        "getSurface".equals(method.getName()) ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    static void destroySurface(MainActivity activity, SurfaceHolder holder) {
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(activity.videoSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : fake.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(holder);
        }
        holder.getSurface().release();
    }

    /**
     * The device's one gamepad (sources gamepad and joystick, trigger axes 0..1) and the events it
     * delivers. A line names the pad's whole state: "A RT=0.5" holds A and the right trigger half
     * way; buttons left out are released and triggers left out rest at 0.
     */
    static final class Gamepad {
        static final int ID = 7;
        private static final Map<String, Integer> BUTTONS = Map.of(
                "A", KeyEvent.KEYCODE_BUTTON_A, "B", KeyEvent.KEYCODE_BUTTON_B,
                "X", KeyEvent.KEYCODE_BUTTON_X, "Y", KeyEvent.KEYCODE_BUTTON_Y,
                "L1", KeyEvent.KEYCODE_BUTTON_L1, "R1", KeyEvent.KEYCODE_BUTTON_R1,
                "L3", KeyEvent.KEYCODE_BUTTON_THUMBL, "R3", KeyEvent.KEYCODE_BUTTON_THUMBR,
                "START", KeyEvent.KEYCODE_BUTTON_START, "SELECT", KeyEvent.KEYCODE_BUTTON_SELECT);
        private Set<Integer> held = new HashSet<>();

        void apply(MainActivity activity, String line) {
            InputManager inputs = activity.getSystemService(InputManager.class);
            if (inputs.getInputDevice(ID) == null) {
                shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(ID).setName("Gamepad")
                        .setExternal(true).setEnabled(true)
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                        .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f)
                        .addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f)
                        .build());
            }
            InputDevice device = inputs.getInputDevice(ID);
            Set<Integer> down = new HashSet<>();
            MotionEvent.PointerCoords triggers = new MotionEvent.PointerCoords();
            for (String word : line.trim().split("\\s+")) {
                if (word.startsWith("LT=") || word.startsWith("RT=")) {
                    triggers.setAxisValue(word.startsWith("LT") ? MotionEvent.AXIS_LTRIGGER : MotionEvent.AXIS_RTRIGGER,
                            Float.parseFloat(word.substring(3)));
                } else if (BUTTONS.containsKey(word)) {
                    down.add(BUTTONS.get(word));
                } else if (!word.isEmpty()) {
                    System.out.println("pad: unknown " + word + " (buttons " + BUTTONS.keySet() + ", LT=v, RT=v)");
                }
            }
            long now = SystemClock.uptimeMillis();
            for (int code : BUTTONS.values()) {
                if (down.contains(code) == held.contains(code)) continue;
                KeyEvent key = new KeyEvent(now, now, down.contains(code) ? KeyEvent.ACTION_DOWN
                        : KeyEvent.ACTION_UP, code, 0, 0, ID, 0, 0, InputDevice.SOURCE_GAMEPAD);
                // Robolectric's events find their device through the shadow, not the input manager.
                shadowOf(key).setDevice(device);
                activity.dispatchKeyEvent(key);
            }
            held = down;
            MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
            MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {triggers},
                    0, 0, 1f, 1f, ID, 0, InputDevice.SOURCE_JOYSTICK, 0);
            shadowOf(motion).setDevice(device);
            activity.dispatchGenericMotionEvent(motion);
            motion.recycle();
        }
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
