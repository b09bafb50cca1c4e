package com.ixvetia.receiver;

import static com.ixvetia.receiver.MainActivityHomeTest.INSTANCE;
import static com.ixvetia.receiver.MainActivityHomeTest.STUDY;
import static com.ixvetia.receiver.MainActivityHomeTest.advertisement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules an announcement must pass before the catalog and the home screen see it. */
@RunWith(RobolectricTestRunner.class)
public class SenderAdvertisementTest {
    private static SenderAdvertisement parse(String json, String source) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        return SenderAdvertisement.parse(bytes, 0, bytes.length, InetAddress.getByName(source));
    }

    @Test
    public void rejectsAnythingButTheExactStrictForm() throws Exception {
        String valid = advertisement(STUDY, "书房电脑", 7, "idle");
        SenderAdvertisement parsed = parse(valid, "192.0.2.7");
        assertEquals("192.0.2.7", parsed.sourceIpv4);
        assertEquals(Arrays.asList("hevc1080p60", "h2641080p60"), parsed.startupProfiles);

        assertNull(parse(valid.replace("}", ",\"extra\":1}"), "192.0.2.7"));
        assertNull(parse(valid.replace("\"version\":1", "\"version\":1.0"), "192.0.2.7"));
        assertNull(parse(valid.replace("\"revision\":7", "\"revision\":\"7\""), "192.0.2.7"));
        assertNull(parse(valid.replace(STUDY, STUDY.toUpperCase()), "192.0.2.7"));
        assertNull(parse(valid.replace("\"idle\"", "\"paused\""), "192.0.2.7"));
        assertNull(parse(valid.replace("\"controlPort\":8790", "\"controlPort\":70000"), "192.0.2.7"));
        assertNull(parse(valid.replace("书房电脑", "   "), "192.0.2.7"));
        assertNull(parse(valid.replace("书房电脑", "a\\u0007b"), "192.0.2.7"));
        // Source address: only IPv4, never taken from the payload.
        assertNull(parse(valid, "::1"));
        byte[] bytes = valid.getBytes(StandardCharsets.UTF_8);
        assertNull(SenderAdvertisement.parse(bytes, 0, bytes.length, null));
        assertNull(SenderAdvertisement.parse(bytes, 1, bytes.length, InetAddress.getByName("192.0.2.7")));
        // A datagram that filled the 1025-byte buffer was cut, and bad UTF-8 never decodes.
        byte[] full = new byte[1025];
        System.arraycopy(bytes, 0, full, 0, bytes.length);
        assertNull(SenderAdvertisement.parse(full, 0, full.length, InetAddress.getByName("192.0.2.7")));
        assertNull(SenderAdvertisement.parse(new byte[] {'{', (byte) 0xC3, '}'}, 0, 3,
                InetAddress.getByName("192.0.2.7")));
    }

    @Test
    public void startupProfilesAreNonEmptyDistinctAndStartable() throws Exception {
        String valid = advertisement(STUDY, "书房电脑", 7, "idle");
        String profiles = "[\"hevc1080p60\",\"h2641080p60\"]";
        assertNull(parse(valid.replace(profiles, "[]"), "192.0.2.7"));
        assertNull(parse(valid.replace(profiles, "[\"hevc1080p60\",\"hevc1080p60\"]"), "192.0.2.7"));
        assertNull(parse(valid.replace(profiles, "[\"hevc2160p60\"]"), "192.0.2.7"));
        assertNull(parse(valid.replace(profiles, "\"hevc1080p60\""), "192.0.2.7"));
        assertNotNull(parse(valid.replace(profiles, "[\"h264720p30\"]"), "192.0.2.7"));
    }

    /** The catalog keeps its stored copy on samePayload, so a moved address must not compare equal. */
    @Test
    public void catalogRefreshesOnlyTheSamePayloadAndDropsReplays() throws Exception {
        long[] now = {1_000L};
        SenderCatalog catalog = new SenderCatalog(() -> now[0]);
        String idle = advertisement(STUDY, "书房电脑", 7, "idle");
        assertTrue(catalog.accept(parse(idle, "192.0.2.7")));
        assertFalse(parse(idle, "192.0.2.7").samePayload(parse(idle, "192.0.2.8")));
        assertFalse(catalog.accept(parse(idle, "192.0.2.8")));
        assertFalse(catalog.accept(parse(advertisement(STUDY, "书房电脑", 7, "streaming"), "192.0.2.7")));
        assertFalse(catalog.accept(parse(advertisement(STUDY, "书房电脑", 6, "streaming"), "192.0.2.7")));
        assertTrue(catalog.accept(parse(advertisement(STUDY, "书房电脑", 8, "streaming"), "192.0.2.7")));
        assertEquals("streaming", catalog.snapshot().get(0).state);

        now[0] += SenderCatalog.TTL_MS - 1;
        assertFalse(catalog.accept(parse(advertisement(STUDY, "书房电脑", 8, "streaming"), "192.0.2.7")));
        now[0] += SenderCatalog.TTL_MS - 1;
        assertEquals(1, catalog.size());
        now[0] += 1;
        assertEquals(0, catalog.size());
        String restarted = advertisement(STUDY, "书房电脑", 0, "idle")
                .replace(INSTANCE, "b1c2d3e4-f5a6-4b7c-8d9e-f0a1b2c3d4e5");
        assertTrue(catalog.accept(parse(restarted, "192.0.2.7")));
        assertFalse(catalog.accept(parse(idle, "192.0.2.7")));
    }
}
