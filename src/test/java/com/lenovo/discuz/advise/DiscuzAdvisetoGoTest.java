/*
 * Tests DiscuzAdvisetoGo.postAdvise against an in-process HTTP server on a free loopback port,
 * whose URL reaches the code under test through the advise.url system property. Before each post,
 * a test sets the shared static status and answer, and sometimes delay. The handler stores the
 * decoded form fields in the shared map, waits delay ms, then replies with that status and body.
 * The tests check the returned codes, the posted fields, that no descriptor stays open, and the
 * codes for a slow reply and a stopped server.
 */
package com.lenovo.discuz.advise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Runs in name order: networkFailures stops the forum. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DiscuzAdvisetoGoTest {
    /**
     * These statics are written by the test thread and read by the server's handler thread, which
     * is why they are volatile; delay starts at 0.
     */
    static HttpServer forum;
    static volatile int status = 200;
    static volatile String answer;
    static volatile long delay;
    /**
     * The map is never cleared, so each post overwrites the fields of the one before.
     */
    static final Map<String, String> form = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startForum() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        forum = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forum.createContext("/fankui.php", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (NameValuePair pair : URLEncodedUtils.parse(body, StandardCharsets.UTF_8))
                form.put(pair.getName(), pair.getValue());
            try {
                // The reply is held back here, so networkFailures can make the client wait.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII answers
            // are framed correctly.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        forum.start();
        // This is set only after start, because only then is the chosen port known.
        System.setProperty("advise.url", "http://127.0.0.1:" + forum.getAddress().getPort() + "/fankui.php");
    }

    static int post(int status, String answer) {
        DiscuzAdvisetoGoTest.status = status;
        DiscuzAdvisetoGoTest.answer = answer;
        return DiscuzAdvisetoGo.postAdvise(3, "标题", "内容");
    }

    @Test
    public void answers() {
        // A 200 reply of "0\n" is expected to give -1, a 404 to give 10, and a 500 to give 11.
        assertEquals(-1, post(200, "0\n"));
        assertEquals(10, post(404, "no"));
        assertEquals(11, post(500, "error"));
    }

    /** Open file descriptors, sockets among them. */
    static long fds() throws Exception {
        // This is Linux-only. The listing's own descriptor is counted each time, so two counts
        // still compare fairly.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    public void job() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, post(200, "0"));
        assertEquals("3", form.get("tid"));
        assertEquals("标题", form.get("subject"));
        assertEquals("内容" + DiscuzAdvisetoGo.ATTACH, form.get("message"));
        // Both values are epoch seconds, and up to 4 s of drift is allowed.
        assertTrue(Math.abs(Long.parseLong(form.get("dateline")) - now) < 5);
        long open = fds();
        assertEquals(1, post(200, "1"));
        // This polls for up to 50 × 20 ms = 1 s for the count to fall back to the first baseline.
        for (int i = 0; i < 50 && fds() > open; i++)
            Thread.sleep(20);
        assertTrue(fds() <= open);
    }

    @Test
    public void networkFailures() {
        // The 6000 ms delay is expected to give 14. The delay stays set afterwards, which is
        // harmless because this test runs last.
        delay = 6000;
        assertEquals(14, post(200, "0"));
        // stop(0) closes the server at once, so the next post is expected to give 16.
        forum.stop(0);
        assertEquals(16, post(200, "0"));
    }
}
