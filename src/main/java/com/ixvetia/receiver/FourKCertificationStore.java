/*
 * Remembers, in private shared preferences, each combination of app build, device fingerprint,
 * decoder, display mode and profile that has shown real 4K output. record stores the current time
 * under a SHA-256-derived key, but only after the supplied decoder output evidence passes every
 * check. isCertified only tests whether that key exists. Changing any input to the key produces a
 * different key, so earlier certificates stop matching.
 */
package com.ixvetia.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Receiver-local memory of real renderer output evidence, keyed by app build, device build,
 * decoder, display mode and profile.
 */
public final class FourKCertificationStore {
    private static final String PREFERENCES = "tvgame-4k-certificates-v3";
    private static final String KEY_PREFIX = "certificate-";
    /**
     * This text is hashed into every key, so changing it makes all stored certificates
     * unreachable.
     */
    private static final String CONTRACT_IDENTITY = "tvgame-real-output-certificate-v3";

    private final SharedPreferences preferences;
    @NonNull private final String appBuildIdentity;

    public FourKCertificationStore(@NonNull Context context) {
        if (context == null) throw new IllegalArgumentException("context is required");
        Context application = context.getApplicationContext();
        preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        appBuildIdentity = resolveAppBuildIdentity(application);
    }

    public boolean isCertified(
            @Nullable FourKCapabilityProfiler.Result result,
            @Nullable String profile) {
        String key = key(result, profile);
        // A null key, from an ineligible result or a non-4K profile, always reads as uncertified.
        return key != null && preferences.contains(key);
    }

    public boolean record(
            @Nullable FourKCapabilityProfiler.Result result,
            @Nullable String profile,
            @Nullable VideoOutputFormatEvidence evidence,
            long nowMillis) {
        String key = key(result, profile);
        // The timestamp must be positive and is stored as the value, although isCertified looks
        // only at whether the key is present.
        if (key == null || nowMillis <= 0L
                || !isValidRealOutputEvidence(result, evidence)) {
            return false;
        }
        // apply makes the entry visible in memory at once and writes it to disk asynchronously.
        preferences.edit().putLong(key, nowMillis).apply();
        return true;
    }

    /** Always rejected: a certificate requires real output evidence. */
    public boolean record(
            @Nullable FourKCapabilityProfiler.Result result,
            @Nullable String profile,
            long nowMillis) {
        return false;
    }

    private static boolean isValidRealOutputEvidence(
            @Nullable FourKCapabilityProfiler.Result result,
            @Nullable VideoOutputFormatEvidence evidence) {
        // The evidence must show HEVC input decoded to raw video by the same decoder named in the
        // Result, at a visible 3840×2160. It must also carry a valid request token, non-negative
        // session and format counters, a positive decoder lifecycle generation, a submission time
        // and a non-empty binding key.
        return result != null
                && evidence != null
                && "video/hevc".equalsIgnoreCase(evidence.inputMimeType)
                && "video/raw".equalsIgnoreCase(evidence.mimeType)
                && result.decoder.equals(evidence.decoderName)
                && evidence.hasVisibleSize(3840, 2160)
                && VideoOutputFormatEvidence.isValidToken(evidence.requestId)
                && evidence.mediaSessionGeneration >= 0L
                && evidence.decoderLifecycleGeneration > 0L
                && evidence.formatRevision >= 0L
                && evidence.surfaceSubmittedAtNanos > 0L
                && evidence.formatBindingKey().length() > 0;
    }

    @Nullable
    private String key(
            @Nullable FourKCapabilityProfiler.Result result,
            @Nullable String profile) {
        // No key exists for an ineligible result, a non-4K profile or an unnamed decoder.
        if (result == null || !result.eligible || !FourKRuntimeGuard.isFourKProfile(profile)
                || result.decoder.isEmpty()) return null;
        // The parts are joined with newlines; the display part looks like 3840x2160@59940.
        String material = CONTRACT_IDENTITY + "\n"
                + appBuildIdentity + "\n"
                + Build.FINGERPRINT + "\n"
                + result.decoder + "\n"
                + result.displayWidth + "x" + result.displayHeight
                + "@" + result.displayRefreshMilliHz + "\n"
                + profile;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(digest.length * 2);
            // Each digest byte becomes two lowercase hex digits, so the key is the prefix followed
            // by 64 characters.
            for (byte item : digest) {
                value.append(Character.forDigit((item >>> 4) & 0x0f, 16));
                value.append(Character.forDigit(item & 0x0f, 16));
            }
            return KEY_PREFIX + value;
        } catch (Exception ignored) {
            return null;
        }
    }

    @NonNull
    private static String resolveAppBuildIdentity(@NonNull Context application) {
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), 0);
            // The identity has the form package:versionCode, or package:unknown when the lookup
            // fails.
            return application.getPackageName() + ":" + info.getLongVersionCode();
        } catch (Exception ignored) {
            return application.getPackageName() + ":unknown";
        }
    }
}
