/*
 * The DNS of Net's OkHttpClient. While the user's switch and the remote config's "on" are both
 * true, a host listed in the config resolves to its listed IP literals without a DNS query; every
 * other lookup goes to the system resolver. The user's switch is kept in app preferences; the remote
 * config, {"on": bool, "hosts": {"<host>": ["<ip>", ...]}}, lasts until the next one replaces it.
 */
package com.ralbezo.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Dns;

import org.json.JSONArray;
import org.json.JSONObject;

enum AntiBlock implements Dns {
    INSTANCE;

    private static final String PREFS = "antiblock";
    private static final String KEY_USER = "user";
    private SharedPreferences prefs;
    private volatile boolean userOn;
    private volatile JSONObject remote = new JSONObject();
    private final AtomicLong bypassed = new AtomicLong();
    private final AtomicLong system = new AtomicLong();

    /** Reads the user's saved switch; off until the user turns it on. */
    void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        userOn = prefs.getBoolean(KEY_USER, false);
    }

    void setUserOn(boolean on) {
        userOn = on;
        if (prefs != null) prefs.edit().putBoolean(KEY_USER, on).apply();
        Net.CLIENT.connectionPool().evictAll();  // pooled connections keep the old resolution
    }

    void setRemote(JSONObject config) {
        remote = config;
        Net.CLIENT.connectionPool().evictAll();
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        JSONObject config = remote;
        JSONObject hosts = config.optJSONObject("hosts");
        JSONArray listed = hosts == null ? null : hosts.optJSONArray(hostname);
        if (userOn && config.optBoolean("on") && listed != null && listed.length() > 0) {
            List<InetAddress> out = new ArrayList<>();
            // An IP literal is parsed, not looked up.
            for (int i = 0; i < listed.length(); i++) out.add(InetAddress.getByName(listed.optString(i)));
            bypassed.incrementAndGet();
            return out;
        }
        system.incrementAndGet();
        return Dns.SYSTEM.lookup(hostname);
    }

    String stats() {
        JSONObject hosts = remote.optJSONObject("hosts");
        return "{\"user\":" + userOn + ",\"remote\":" + remote.optBoolean("on")
            + ",\"hosts\":" + (hosts == null ? 0 : hosts.length())
            + ",\"bypassed\":" + bypassed.get() + ",\"system\":" + system.get() + "}";
    }
}
