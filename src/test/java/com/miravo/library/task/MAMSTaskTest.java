/*
 * Runs MAMSTask against a JDK HttpServer on a free loopback port, then checks what reaches the
 * listener and what reaches the server. serve starts the server and returns the URL the task is
 * given. run executes the task, then pumps the main looper until the listener has collected the
 * expected number of results. The handler counts requests and records each query string, so a test
 * can tell how many requests the task made and what it sent. The server is stopped after each
 * test.
 */
package com.miravo.library.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.library.Iadapter.IMAMSModelCallback;
import com.miravo.library.LocalModel;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The configuration request, through the task's own HTTP code, against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMSTaskTest {

    private HttpServer mServer;
    private final AtomicInteger mHits = new AtomicInteger();
    /**
     * The server's handler threads write these while the test thread reads them, hence the
     * synchronized lists.
     */
    private final List<String> mQueries = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<String>());

    private String serve(final int status, final String body) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mHits.incrementAndGet();
            mQueries.add(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        // The context on "/" answers every path, so whatever the task puts in place of %s, the
        // same handler replies.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/applications/%s/settings?format=json";
    }

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop(0);
    }

    private void run(String url, int expectedResults) throws Exception {
        new MAMSTask(new IMAMSModelCallback() {
            @Override public void onMAMSApplicationResult(String result) { mResults.add(result); }
            // Exceptions are dropped, so a failure shows only as a missing result.
            @Override public void onMAMSApplicationException(Exception exception) { }
        }).execute("0", url);
        // Idles the main looper between short naps so that calls posted there can run. Nothing
        // fails on timeout: after 20 seconds the loop just ends, and the test's own checks fail on
        // the short result list.
        long end = System.currentTimeMillis() + 20000;
        while (mResults.size() < expectedResults && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void fetchesTheConfigurationAndHandsItToTheListener() throws Exception {
        run(serve(200, "{\"name\":\"Local\"}"), 1);

        assertEquals(Collections.singletonList("{\"name\":\"Local\"}"), mResults);
        String query = mQueries.get(0);
        assertTrue(query, query.startsWith("format=json&supported_features=fm_radio&last_message_id=&last_image_id=&http_accept_language="));
        assertTrue(LocalModel.getAuthorized());
    }

    @Test
    public void aServerErrorIsRetriedOnceThenFails() throws Exception {
        run(serve(500, "down"), 2);

        // The first task hands null on and starts the retry, which fails in turn.
        assertEquals(2, mHits.get());
        assertEquals(2, mResults.size());
        assertNull(mResults.get(0));
        assertNull(mResults.get(1));
    }

    @Test
    public void anUnauthorizedAnswerIsNotRetried() throws Exception {
        // Set first, so that the assertFalse below shows the 401 cleared it.
        LocalModel.setAuthorized(true);
        run(serve(401, "no"), 1);
        // Grace time for a retry to reach the server, had one been started; one hit afterwards
        // means none was.
        Thread.sleep(200);

        assertEquals(1, mHits.get());
        assertEquals(Collections.singletonList((String) null), mResults);
        assertFalse(LocalModel.getAuthorized());
    }
}
