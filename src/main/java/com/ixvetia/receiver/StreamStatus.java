/*
 * Validates a JSON stream-status object against a strict shape and turns it into an immutable
 * value, returning null instead of throwing whenever any rule fails. parse requires exactly the
 * listed keys, the one known schema, a known phase and an integral revision, then checks the
 * optional session UUID and positive generation. Outside "ready" every media field must be JSON
 * null, while "ready" also needs an identity and media fields that agree with a fixed profile
 * table and a per-codec encoder list. parseEnvelope wraps a bridge object and decides whether it
 * is legacy, modern or authoritative. equals and hashCode cover every field, which lets
 * StreamStatusTracker recognise an identical repeat.
 */
package com.ixvetia.receiver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StreamStatus {
  public static final String SCHEMA = "tvgame-stream-status/v1";
  /**
   * 2^53 - 1, the largest integer a JSON double holds exactly; it is the inclusive upper bound for
   * revision and generation.
   */
  static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
  /**
   * hasExactStreamKeys demands exactly this key set, in any order; a missing or extra key rejects
   * the whole object.
   */
  private static final String[] STREAM_KEYS = {
      "schema",
      "revision",
      "phase",
      "sessionId",
      "generation",
      "profile",
      "codec",
      "width",
      "height",
      "fps",
      "encoder",
  };
  private static final Set<String> PHASES = new HashSet<>(Arrays.asList(
      "starting",
      "switching",
      "ready",
      "stopped",
      "failed",
      "legacy-running"));
  /**
   * Lowercase hex only, version digit 1-8 and variant nibble 8, 9, a or b, so an uppercase UUID is
   * rejected.
   */
  private static final Pattern CANONICAL_UUID = Pattern.compile(
      "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

  public final String schema;
  public final long revision;
  public final String phase;
  public final String sessionId;
  /**
   * Boxed so that JSON null maps to Java null; the six media fields below are non-null only in
   * phase "ready".
   */
  public final Long generation;
  public final String profile;
  public final String codec;
  public final Integer width;
  public final Integer height;
  public final Integer fps;
  public final String encoder;

  private StreamStatus(String schema, long revision, String phase, String sessionId, Long generation,
      String profile, String codec, Integer width, Integer height, Integer fps, String encoder) {
    this.schema = schema;
    this.revision = revision;
    this.phase = phase;
    this.sessionId = sessionId;
    this.generation = generation;
    this.profile = profile;
    this.codec = codec;
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.encoder = encoder;
  }

  /**
   * Returns null for every invalid input, including a null source; the catch turns any unexpected
   * runtime failure from org.json into null as well.
   */
  public static StreamStatus parse(JSONObject source) {
    try {
      if (!hasExactStreamKeys(source)) return null;
      String schema = strictString(source, "schema");
      Long revision = strictInteger(source, "revision", 0, MAX_SAFE_INTEGER);
      String phase = strictString(source, "phase");
      if (!SCHEMA.equals(schema) || revision == null || !PHASES.contains(phase)) return null;

      // nullableCanonicalUuid yields null both for JSON null and for a bad value, so the raw value
      // is checked to tell them apart: "sessionId": 5 gives sessionId null but a non-null raw
      // value, and is rejected.
      Object sessionValue = source.opt("sessionId");
      String sessionId = nullableCanonicalUuid(source, "sessionId");
      if (!isJsonNull(sessionValue) && sessionId == null) return null;
      Object generationValue = source.opt("generation");
      Long generation = nullablePositiveInteger(source, "generation");
      if (!isJsonNull(generationValue) && generation == null) return null;

      // Non-ready phases may carry an identity but no media; all six media fields must be JSON
      // null, and any present value rejects the object.
      if (!"ready".equals(phase)) {
        if (!hasNullActualFields(source)) {
          return null;
        }
        return new StreamStatus(schema, revision, phase, sessionId, generation, null, null, null, null, null, null);
      }
      // A ready stream must name both session and generation.
      if (sessionId == null || generation == null) return null;

      String profile = strictString(source, "profile");
      String codec = strictString(source, "codec");
      // These bounds keep every value inside int, so the intValue calls below never truncate.
      Long width = strictInteger(source, "width", 320, 7680);
      Long height = strictInteger(source, "height", 240, 4320);
      Long fps = strictInteger(source, "fps", 1, 240);
      String encoder = strictString(source, "encoder");
      if (profile == null || codec == null || width == null || height == null || fps == null
          || encoder == null) return null;

      int widthI = width.intValue();
      int heightI = height.intValue();
      int fpsI = fps.intValue();
      // Example: profile "hevc2160p60", codec "hevc", 3840x2160 at 60 fps with encoder "nvh265enc"
      // passes; the same with "nvh264enc" fails because the encoder must belong to the codec.
      if (!matchesProfile(profile, codec, widthI, heightI, fpsI) || !matchesEncoder(encoder, codec)) {
        return null;
      }
      return new StreamStatus(schema, revision, phase, sessionId, generation,
          profile, codec, widthI, heightI, fpsI, encoder);
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * A null bridge, or one with neither key, is legacy. If either key exists the envelope is modern
   * even when its values are invalid; it is authoritative only when both the server id and the
   * stream are valid. The server id is still reported without a valid stream, but the stream is
   * dropped unless authoritative.
   */
  public static Envelope parseEnvelope(JSONObject bridge) {
    if (bridge == null) return Envelope.legacy();
    boolean hasServerInstanceId = bridge.has("serverInstanceId");
    boolean hasStream = bridge.has("stream");
    if (!hasServerInstanceId && !hasStream) return Envelope.legacy();

    Object serverInstanceIdValue = bridge.opt("serverInstanceId");
    String serverInstanceId = serverInstanceIdValue instanceof String
        && isCanonicalUuid((String) serverInstanceIdValue)
        ? (String) serverInstanceIdValue
        : null;
    Object streamValue = bridge.opt("stream");
    StreamStatus stream = streamValue instanceof JSONObject
        ? parse((JSONObject) streamValue)
        : null;
    boolean authoritative = serverInstanceId != null && stream != null;
    return new Envelope(
        true,
        authoritative,
        serverInstanceId,
        authoritative ? stream : null);
  }

  static boolean isCanonicalUuid(String value) {
    return value != null && CANONICAL_UUID.matcher(value).matches();
  }

  private static boolean hasExactStreamKeys(JSONObject source) {
    // Equal size plus every expected key present means the sets match exactly, since JSONObject
    // keys are unique.
    if (source == null || source.length() != STREAM_KEYS.length) return false;
    for (String key : STREAM_KEYS) {
      if (!source.has(key)) return false;
    }
    return true;
  }

  private static boolean hasNullActualFields(JSONObject source) {
    return isJsonNull(source.opt("profile"))
        && isJsonNull(source.opt("codec"))
        && isJsonNull(source.opt("width"))
        && isJsonNull(source.opt("height"))
        && isJsonNull(source.opt("fps"))
        && isJsonNull(source.opt("encoder"));
  }

  private static boolean isJsonNull(Object value) {
    // Covers both an absent key, where opt returns Java null, and an explicit JSON null.
    return value == null || value == JSONObject.NULL || JSONObject.NULL.equals(value);
  }

  /**
   * No coercion: a number under this key yields null rather than its text.
   */
  static String strictString(JSONObject source, String key) {
    Object value = source.opt(key);
    return value instanceof String ? (String) value : null;
  }

  private static String nullableCanonicalUuid(JSONObject source, String key) {
    Object value = source.opt(key);
    if (isJsonNull(value)) return null;
    if (!(value instanceof String)) return null;
    String candidate = (String) value;
    return isCanonicalUuid(candidate) ? candidate : null;
  }

  private static Long nullablePositiveInteger(JSONObject source, String key) {
    Object value = source.opt(key);
    if (isJsonNull(value)) return null;
    return strictInteger(source, key, 1, MAX_SAFE_INTEGER);
  }

  /**
   * Only integral boxed types pass; a Double such as 30.0 or any other Number subtype returns
   * null. Both bounds are inclusive.
   */
  static Long strictInteger(JSONObject source, String key, long minimum, long maximum) {
    Object value = source.opt(key);
    if (!(value instanceof Byte || value instanceof Short || value instanceof Integer
        || value instanceof Long)) return null;
    long number = ((Number) value).longValue();
    return number >= minimum && number <= maximum ? Long.valueOf(number) : null;
  }

  /**
   * Each profile name pins one codec, resolution and frame rate; an unknown profile never matches.
   */
  private static boolean matchesProfile(String profile, String codec,
      int width, int height, int fps) {
    if ("h264720p30".equals(profile)) {
      return "h264".equals(codec) && width == 1_280 && height == 720 && fps == 30;
    }
    if ("h264720p60".equals(profile)) {
      return "h264".equals(codec) && width == 1_280 && height == 720 && fps == 60;
    }
    if ("h2641080p30".equals(profile)) {
      return "h264".equals(codec) && width == 1_920 && height == 1_080 && fps == 30;
    }
    if ("h2641080p60".equals(profile)) {
      return "h264".equals(codec) && width == 1_920 && height == 1_080 && fps == 60;
    }
    if ("hevc1080p30".equals(profile)) {
      return "hevc".equals(codec) && width == 1_920 && height == 1_080 && fps == 30;
    }
    if ("hevc1080p60".equals(profile)) {
      return "hevc".equals(codec) && width == 1_920 && height == 1_080 && fps == 60;
    }
    if ("hevc2160p30".equals(profile)) {
      return "hevc".equals(codec) && width == 3_840 && height == 2_160 && fps == 30;
    }
    if ("hevc2160p60".equals(profile)) {
      return "hevc".equals(codec) && width == 3_840 && height == 2_160 && fps == 60;
    }
    return false;
  }

  /**
   * Any codec other than "h264" or "hevc" has no accepted encoder.
   */
  private static boolean matchesEncoder(String encoder, String codec) {
    if ("h264".equals(codec)) {
      return "nvd3d11h264enc".equals(encoder) || "nvh264enc".equals(encoder)
          || "amfh264enc".equals(encoder) || "mfh264enc".equals(encoder);
    }
    if ("hevc".equals(codec)) {
      return "nvd3d11h265enc".equals(encoder) || "nvh265enc".equals(encoder)
          || "amfh265enc".equals(encoder) || "mfh265enc".equals(encoder);
    }
    return false;
  }

  @Override public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof StreamStatus)) return false;
    StreamStatus that = (StreamStatus) other;
    return revision == that.revision
        && equal(schema, that.schema)
        && equal(phase, that.phase)
        && equal(sessionId, that.sessionId)
        && equal(generation, that.generation)
        && equal(profile, that.profile)
        && equal(codec, that.codec)
        && equal(width, that.width)
        && equal(height, that.height)
        && equal(fps, that.fps)
        && equal(encoder, that.encoder);
  }

  @Override public int hashCode() {
    int result = 17;
    result = 31 * result + hash(schema);
    // Folds the 64-bit revision into an int the same way Long.hashCode does.
    result = 31 * result + (int) (revision ^ (revision >>> 32));
    result = 31 * result + hash(phase);
    result = 31 * result + hash(sessionId);
    result = 31 * result + hash(generation);
    result = 31 * result + hash(profile);
    result = 31 * result + hash(codec);
    result = 31 * result + hash(width);
    result = 31 * result + hash(height);
    result = 31 * result + hash(fps);
    return 31 * result + hash(encoder);
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  private static int hash(Object value) {
    return value == null ? 0 : value.hashCode();
  }

  /**
   * modern means the bridge had at least one of the two keys, and authoritative means both parsed;
   * stream is null unless authoritative.
   */
  public static final class Envelope {
    public final boolean modern;
    public final boolean authoritative;
    public final String serverInstanceId;
    public final StreamStatus stream;

    private Envelope(boolean modern, boolean authoritative,
        String serverInstanceId, StreamStatus stream) {
      this.modern = modern;
      this.authoritative = authoritative;
      this.serverInstanceId = serverInstanceId;
      this.stream = stream;
    }

    private static Envelope legacy() {
      return new Envelope(false, false, null, null);
    }
  }
}
