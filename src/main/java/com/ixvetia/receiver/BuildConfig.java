package com.ixvetia.receiver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvetia.receiver";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.2.0";
  public static final String POSTHOG_HOST = "https://us.i.posthog.com";
  public static final String POSTHOG_PROJECT_TOKEN = "YOUR_POSTHOG_PROJECT_TOKEN";
  public static final boolean TVGAME_KERNEL_DROP_PHASE_TELEMETRY = false;
  public static final long TVGAME_SURFACE_FUTURE_CAP_US = 8000L;
  public static final long TVGAME_SURFACE_LATE_THRESHOLD_US = 0L;
  public static final long TVGAME_SURFACE_OUTPUT_COALESCE_US = 0L;
  public static final long TVGAME_SURFACE_PRESENTATION_LEAD_US = 8000L;
  public static final int TVGAME_SURFACE_REANCHOR_CONFIRM_FRAMES = 1;
  public static final int TVGAME_VIDEO_CONSUMER_THREAD_PRIORITY = -4;
  public static final boolean TVGAME_EXPERIMENTAL_RTP_BORROWED_PAYLOAD = false;
  public static final int TVGAME_NATIVE_INGRESS_BATCH_SIZE = 32;
  public static final boolean TVGAME_NATIVE_INGRESS_EVICT_OLDEST_QUEUED = false;
  public static final int TVGAME_NATIVE_INGRESS_RING_SLOTS = 16;
  public static final int TVGAME_NATIVE_INGRESS_THREAD_PRIORITY = -4;
}
