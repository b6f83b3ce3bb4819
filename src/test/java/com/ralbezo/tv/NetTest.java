/*
 * Checks the native HTTP bridge and the host-override resolver against a local JDK HttpServer on
 * 127.0.0.1. Each test gets a fresh server and a launched activity. Replies arrive asynchronously
 * and are awaited by request id. Teardown resets the shared AntiBlock singleton so its switch and
 * config do not leak into later tests.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    private MainActivity activity;
    private NativeApi api;

    @Before
    public void start() throws Exception {
        server = App.serve();
        // Only /ok is registered, so /missing gets the server's default 404.
        App.answer(server, "/ok", 200, "hello".getBytes(StandardCharsets.UTF_8), null);
        activity = App.launch(false).get();
        api = App.api(activity);
    }

    @After
    public void stop() {
        server.stop(0);
        AntiBlock.INSTANCE.setUserOn(false);
        AntiBlock.INSTANCE.setRemote(new JSONObject());
    }

    @Test
    public void httpSendsTheBodyOrTheError() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        api.http("a", base + "/ok");
        assertTrue(App.await(activity, "\"a\"").contains("{\"id\":\"a\",\"ok\":true,\"body\":\"hello\"}"));
        api.http("b", base + "/missing");
        assertTrue(App.await(activity, "\"b\"").contains("{\"id\":\"b\",\"ok\":false,\"err\":\"HTTP 404\"}"));
    }

    @Test
    public void listedHostsResolveFromTheConfigOnlyWhileSwitchedOn() throws Exception {
        // A .invalid name never resolves through DNS, so this request can succeed only through the
        // configured address.
        String url = "http://tv.invalid:" + server.getAddress().getPort() + "/ok";
        api.antiBlockConfig("{\"on\":true,\"hosts\":{\"tv.invalid\":[\"127.0.0.1\"]}}");
        api.antiBlock(true);
        api.http("on", url);
        assertTrue(App.await(activity, "\"on\"").contains("\"ok\":true"));
        JSONObject stats = new JSONObject(api.antiBlockStats());
        // Both the user switch and the config's "on" flag must read true.
        assertTrue(stats.getBoolean("user") && stats.getBoolean("remote"));
        assertEquals(1, stats.getInt("hosts"));
        assertEquals(1, stats.getInt("bypassed"));
        // This system lookup count is a baseline: once switched off, the same URL takes normal
        // resolution one more time and fails.
        int system = stats.getInt("system");

        api.antiBlock(false);
        api.http("off", url);
        assertTrue(App.await(activity, "\"off\"").contains("\"ok\":false"));
        assertEquals(system + 1, new JSONObject(api.antiBlockStats()).getInt("system"));
    }
}
