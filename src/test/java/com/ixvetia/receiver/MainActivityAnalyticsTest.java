/*
 * Starts a local HTTP server as the analytics host, points the app at it through a system
 * property, and launches MainActivity. The test then flushes PostHog until a POST to /batch
 * arrives and checks that its body contains the launch event and the Android TV platform. The
 * server answers every request with 200 and "{}", and it queues only the bodies sent to /batch.
 */
package com.ixvetia.receiver;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.posthog.PostHog;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start sends its launch event to the analytics host. PostHog is set up once per
 * process, so this test runs in a JVM of its own (see the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAnalyticsTest {

    @Test
    public void launchEventIsSentToTheAnalyticsHost() throws Exception {
        BlockingQueue<String> batches = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back when the host URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets a successful reply so the client does not treat any request as failed;
        // only /batch bodies are queued for the test.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/batch")) {
                InputStream in = new ByteArrayInputStream(body);
                // Batches may be gzip-compressed, so the body is decompressed only when the
                // request header says so.
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                batches.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The property is set before the activity is built so that setup already sees the local
        // host.
        System.setProperty(MainActivity.POSTHOG_HOST_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            String batch = null;
            // The handler runs on the server's own thread, so each round flushes and then waits up
            // to one second, for at most 30 rounds.
            for (int i = 0; i < 30 && batch == null; i++) {
                PostHog.Companion.flush();
                batch = batches.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull("no POST /batch reached the analytics host", batch);
            assertTrue(batch, batch.contains("\"tv_app_started\""));
            assertTrue(batch, batch.contains("\"platform\":\"android_tv\""));
        } finally {
            // Runs even when an assertion fails, tearing down the activity and stopping the server
            // with no delay.
            controller.pause().stop().destroy();
            server.stop(0);
        }
    }
}
