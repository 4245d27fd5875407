/*
 * Tests the low-level request runner against a local MockWebServer. A POST moves through the given
 * base addresses until one answers 200, and onCancel is reached once all of them fail. A GET goes
 * to the configured address with its parameters in the query. A cookie set by one reply goes out
 * on the next request. The cookie store is static and shared by every instance, so each test
 * clears it first.
 */
package com.midevio.master.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;

public class JSMasterAdAsyTaskTest extends LocalServerTest {
    @Before
    public void clearCookies() {
        // Without this, the sid cookie from the cookie test would ride along on later tests'
        // requests.
        JSMasterAdAsyTask.msCookieManager.getCookieStore().removeAll();
    }

    private Recorder<Void> post(String body, String... urls) throws InterruptedException {
        Recorder<Void> recorder = new Recorder<>();
        // The path is appended to each base, so base + "/one" becomes a request to /one/x.
        JSMasterAdAsyTask.newInstance().doPost(activity, "/x", body, new ArrayList<>(Arrays.asList(urls)), recorder);
        return recorder.await();
    }

    @Test
    public void doPostTriesTheNextAddressUntilOneAnswers200() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("second"));

        // The 500 from /one counts as a failure and the runner moves on, so the body delivered is
        // the one from /two.
        assertEquals("second", post("{\"a\":1}", base + "/one", base + "/two").response);
        RecordedRequest first = server.takeRequest();
        assertEquals("POST /one/x", first.getMethod() + " " + first.getPath());
        assertEquals("{\"a\":1}", first.getBody().readUtf8());
        assertEquals("/two/x", server.takeRequest().getPath());
    }

    @Test
    public void doPostReachesOnCancelWhenEveryAddressFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(404));

        // Both bases fail, with a 500 and then a 404. onCancel fires and onResponse never does.
        // Exactly two requests were made: one per address and no retries.
        Recorder<Void> recorder = post("", base + "/one", base + "/two");
        assertTrue(recorder.cancelled);
        assertNull(recorder.response);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void doGetSendsAGetWithItsParamsToTheConfiguredAddress() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));

        Recorder<Void> recorder = new Recorder<>();
        // doGET takes no address list; it uses the master.urls address, which is the server root
        // here.
        JSMasterAdAsyTask.newInstance().doGET("/g", Collections.<String, Object>singletonMap("id", 7), recorder);
        assertEquals("got", recorder.await().response);
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET /g?id=7", sent.getMethod() + " " + sent.getPath());
    }

    @Test
    public void aCookieSetByOneReplyIsSentOnTheNextRequest() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/").setBody("1"));
        server.enqueue(new MockResponse().setBody("2"));

        post("", base);
        assertEquals("2", post("", base).response);
        assertNull(server.takeRequest().getHeader("Cookie"));
        // The first request carries no cookie; the second carries the one set by the first reply.
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
    }
}
