/*
 * Base class for the http tests. Before each test it starts a MockWebServer on a local port and
 * points master.urls at it, so the address list holds only that server. After each test it clears
 * the property and stops the server.
 */
package com.midevio.master.http;

import android.app.Activity;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An Activity and a local server on 127.0.0.1, whose address master.urls names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LocalServerTest {
    protected final MockWebServer server = new MockWebServer();
    protected Activity activity;
    protected String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so runs don't collide on a fixed one.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("master.urls", base);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("master.urls");
        server.shutdown();
    }
}
