package com.ixvetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPc;

/** The TV's 4K capability query, answered by the stand-in PC on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FourKCapabilityClientTest {
    private static FourKCapabilityClient.Result ask(boolean deny4k, String profile) throws Exception {
        StandInPc.Settings settings = new StandInPc.Settings();
        settings.controlPort = 0;
        settings.deny4k = deny4k;
        try (StandInPc pc = new StandInPc(settings)) {
            pc.start();
            FourKCapabilityClient client = new FourKCapabilityClient("127.0.0.1", pc.controlPort());
            BlockingQueue<FourKCapabilityClient.Result> results = new ArrayBlockingQueue<>(1);
            String requestId = client.query(profile, new FourKCapabilityClient.Evidence(
                    true, "c2.example.hevc.decoder", 3840, 2160, 60000, true), results::add);
            FourKCapabilityClient.Result result = results.poll(20, TimeUnit.SECONDS);
            client.close();
            assertEquals(requestId, result.requestId);
            return result;
        }
    }

    @Test
    public void thePcAllowsTheRequestedProfileOrDeniesIt() throws Exception {
        FourKCapabilityClient.Result allowed = ask(false, "hevc2160p60");
        assertEquals("allowed", allowed.status);
        assertTrue(allowed.ok && allowed.hevc2160p60 && !allowed.hevc2160p30);

        FourKCapabilityClient.Result denied = ask(true, "hevc2160p30");
        assertEquals("denied", denied.status);
        assertTrue(denied.ok && !denied.hevc2160p30 && !denied.hevc2160p60);
    }
}
