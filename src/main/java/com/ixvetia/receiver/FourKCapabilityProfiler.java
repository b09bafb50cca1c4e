/*
 * Decides whether the TV can both show and hardware-decode 3840×2160 HEVC at about 60 Hz. It
 * checks the current display mode first and searches the regular codec list only when the display
 * passes. Each stage returns a small evidence object holding a pass flag, a reason text and the
 * measured values. inspect stops at the first failing stage and copies that stage's evidence into
 * a public Result. Runtime exceptions from platform queries become failed evidence rather than
 * escaping to the caller.
 */
package com.ixvetia.receiver;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class FourKCapabilityProfiler {
    private static final String HEVC_MIME = "video/hevc";
    private static final int REQUIRED_WIDTH = 3840;
    private static final int REQUIRED_HEIGHT = 2160;
    /**
     * Refresh is compared in thousandths of a hertz, so a 59.94 Hz mode (59940) passes while a 50
     * Hz mode (50000) fails.
     */
    private static final int REQUIRED_REFRESH_MILLI_HZ = 59_000;

    private FourKCapabilityProfiler() {
    }

    @NonNull
    public static Result inspect(@Nullable Context context) {
        DisplayEvidence display = inspectDisplay(context);
        if (!display.eligible) {
            // Decoder inspection never runs when the display fails, so the decoder name here is
            // always empty.
            return new Result(false, display.reason, "",
                    display.width, display.height, display.refreshMilliHz, false);
        }
        DecoderEvidence decoder = inspectDecoder();
        if (!decoder.eligible) {
            return new Result(false, decoder.reason, decoder.name,
                    display.width, display.height, display.refreshMilliHz, false);
        }
        // Only this path sets both eligible and hevc2160p60 to true; every failure return sets
        // both to false.
        return new Result(true, "\u7535\u89c6 4K60 \u786c\u89e3\u4e0e\u663e\u793a\u80fd\u529b\u5df2\u901a\u8fc7",
                decoder.name, display.width, display.height, display.refreshMilliHz, true);
    }

    @NonNull
    private static DisplayEvidence inspectDisplay(@Nullable Context context) {
        // A null context yields zero width, height and refresh in the result.
        if (context == null) return new DisplayEvidence(false, "无法读取电视显示模式", 0, 0, 0);
        try {
            // Context.getDisplay exists only from API 30, and throws for a context without a
            // display of its own, such as the application's. Both go to the WindowManager default
            // display.
            Display display = null;
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    display = context.getDisplay();
                } catch (UnsupportedOperationException noDisplay) {
                    // Left null for the fallback below.
                }
            }
            if (display == null) {
                WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (manager != null) display = manager.getDefaultDisplay();
            }
            // The mode is checked for null before it is read again on the next line.
            if (display == null || display.getMode() == null) {
                return new DisplayEvidence(false, "电视未报告有效显示模式", 0, 0, 0);
            }
            Display.Mode mode = display.getMode();
            // The larger physical side is taken as width and the smaller as height, so a mode
            // reported as 2160×3840 still counts as 3840×2160.
            int width = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            int height = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            // The float rate is scaled to millihertz and rounded, so 59.94 becomes 59940; a
            // negative rate is clamped to 0.
            int refresh = Math.max(0, Math.round(mode.getRefreshRate() * 1_000f));
            boolean eligible = width >= REQUIRED_WIDTH && height >= REQUIRED_HEIGHT
                    && refresh >= REQUIRED_REFRESH_MILLI_HZ;
            return new DisplayEvidence(eligible, eligible ? ""
                    : "\u7535\u89c6\u5f53\u524d\u663e\u793a\u6a21\u5f0f\u672a\u8fbe\u5230 3840\u00d72160 @ 59Hz",
                    width, height, refresh);
        } catch (RuntimeException ignored) {
            // Any runtime failure while reading the display reports zero dimensions.
            return new DisplayEvidence(false, "读取电视显示模式失败", 0, 0, 0);
        }
    }

    @NonNull
    private static DecoderEvidence inspectDecoder() {
        // The hardware, software-only and alias queries used by the decoder filter exist only from
        // API 29, so older systems fail here outright.
        if (Build.VERSION.SDK_INT < 29) {
            return new DecoderEvidence(false, "Android 9 \u7f3a\u5c11\u4e25\u683c\u786c\u4ef6\u89e3\u7801\u5668\u8ba4\u8bc1\u63a5\u53e3\uff0c4K \u5df2\u5b89\u5168\u5173\u95ed", "");
        }
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            // Codecs are tried in list order, and the first one that passes supplies the decoder
            // name.
            for (MediaCodecInfo codec : codecs) {
                if (!isEligibleHardwareDecoder(codec)) continue;
                try {
                    MediaCodecInfo.CodecCapabilities capabilities =
                            codec.getCapabilitiesForType(HEVC_MIME);
                    MediaCodecInfo.VideoCapabilities video =
                            capabilities.getVideoCapabilities();
                    // A codec without video capabilities for HEVC, or one that rejects 2160p60, is
                    // skipped rather than ending the search.
                    if (video == null || !supports2160p60(video)) continue;
                    String name = safeDecoderName(codec.getName());
                    // A name that safeDecoderName reduces to empty counts as no match, and the
                    // search continues.
                    if (!name.isEmpty()) return new DecoderEvidence(true, "", name);
                } catch (RuntimeException ignored) {
                    // A vendor decoder exposing inconsistent capabilities cannot certify 4K.
                }
            }
        } catch (RuntimeException ignored) {
            // Only a failure to build or read the codec list itself ends the search early.
            return new DecoderEvidence(false, "\u8bfb\u53d6\u7535\u89c6 HEVC \u89e3\u7801\u80fd\u529b\u5931\u8d25", "");
        }
        // This is also the result when the list is empty.
        return new DecoderEvidence(false, "电视没有通过验证的 HEVC 4K60 硬件解码器", "");
    }

    private static boolean isEligibleHardwareDecoder(MediaCodecInfo codec) {
        // Encoders and names that are aliases of another codec are excluded before any capability
        // is queried.
        if (codec == null || codec.isEncoder() || Build.VERSION.SDK_INT < 29
                || codec.isAlias()) return false;
        // A codec must report hardware acceleration and must not be software-only.
        if (!codec.isHardwareAccelerated() || codec.isSoftwareOnly()) return false;
        String[] types = codec.getSupportedTypes();
        // The MIME type is compared case-insensitively against every supported type.
        for (String type : types) if (HEVC_MIME.equalsIgnoreCase(type)) return true;
        return false;
    }

    private static boolean supports2160p60(
            @NonNull MediaCodecInfo.VideoCapabilities capabilities) {
        boolean sizeAndRate = false;
        try {
            // The direct size-and-rate test at exactly 3840×2160 and 60 fps is tried first; if it
            // returns false or throws, performance points are consulted.
            sizeAndRate = capabilities.areSizeAndRateSupported(
                    REQUIRED_WIDTH, REQUIRED_HEIGHT, 60d);
            if (sizeAndRate) return true;
        } catch (RuntimeException ignored) {
            // Try the independent performance-point evidence below.
        }
        if (Build.VERSION.SDK_INT < 29) return false;
        try {
            List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points =
                    capabilities.getSupportedPerformancePoints();
            // A codec that publishes no performance points cannot pass by this route.
            if (points == null || points.isEmpty()) return false;
            MediaCodecInfo.VideoCapabilities.PerformancePoint required =
                    new MediaCodecInfo.VideoCapabilities.PerformancePoint(
                            REQUIRED_WIDTH, REQUIRED_HEIGHT, 60);
            for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : points) {
                // Any one published point that covers 3840×2160 at 60 fps is enough; null entries
                // are skipped.
                if (point != null && point.covers(required)) return true;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    @NonNull
    private static String safeDecoderName(@Nullable String rawName) {
        if (rawName == null) return "";
        // The name is trimmed, then cut to 192 characters, and rejected as a whole if any control
        // character remains.
        String name = rawName.trim();
        if (name.length() > 192) name = name.substring(0, 192);
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) return "";
        }
        return name;
    }

    /**
     * Immutable outcome returned to callers; the two string fields are never null.
     */
    public static final class Result {
        public final boolean hevc2160p60;
        @NonNull public final String decoder;
        public final int displayWidth;
        public final int displayHeight;
        public final int displayRefreshMilliHz;
        public final boolean eligible;
        @NonNull public final String reason;

        private Result(
                boolean eligible,
                @Nullable String reason,
                @Nullable String decoder,
                int displayWidth,
                int displayHeight,
                int displayRefreshMilliHz,
                boolean hevc2160p60) {
            this.eligible = eligible;
            // Null reason or decoder strings become empty strings.
            this.reason = reason == null ? "" : reason;
            this.decoder = decoder == null ? "" : decoder;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.displayRefreshMilliHz = displayRefreshMilliHz;
            this.hevc2160p60 = hevc2160p60;
        }
    }

    /**
     * Per-stage display result; width, height and refresh are zero whenever the mode could not be
     * read.
     */
    private static final class DisplayEvidence {
        final boolean eligible;
        final String reason;
        final int width;
        final int height;
        final int refreshMilliHz;

        DisplayEvidence(boolean eligible, String reason, int width, int height,
                int refreshMilliHz) {
            this.eligible = eligible;
            this.reason = reason;
            this.width = width;
            this.height = height;
            this.refreshMilliHz = refreshMilliHz;
        }
    }

    private static final class DecoderEvidence {
        final boolean eligible;
        final String name;
        final String reason;

        /**
         * Arguments are passed with the reason before the name, which differs from the field
         * order.
         */
        DecoderEvidence(boolean eligible, String reason, String name) {
            this.eligible = eligible;
            this.reason = reason;
            this.name = name;
        }
    }
}
