/*
 * An in-memory catalog: load streams a JSON catalog from a URL through Net.openCounted and FastJson,
 * keeping for each record only the values of the keys asked for, and query answers substring
 * searches over one key. A load that fails keeps the catalog loaded before.
 */
package com.ralbezo.tv;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Catalog {
    /** At most one "catalog" progress event per this many ns. */
    private static final long EVENT_NS = 250_000_000L;
    private final Js js;
    /** Guarded by this: the loaded key names and, for each record, their values. */
    private String[] keys = new String[0];
    private List<String[]> records = new ArrayList<>();

    Catalog(Context context, Js js) {
        this.js = js;
    }

    /** arg {"url", "keys": [..]}; returns {"count", "bytes", "ms", "readMs"}. */
    String load(JSONObject arg) throws IOException, JSONException {
        long start = System.nanoTime();
        JSONArray wanted = arg.getJSONArray("keys");
        String[] names = new String[wanted.length()];
        for (int i = 0; i < names.length; i++) names[i] = wanted.getString(i);
        byte[][] table = FastJson.keys(names);
        List<String[]> loaded = new ArrayList<>();
        Net.Conn conn = Net.openCounted(arg.getString("url"));
        FastJson json;
        try (InputStream in = conn.getInputStream()) {
            json = new FastJson(in);
            long lastEvent = start - EVENT_NS;
            while (json.nextObject()) {
                String[] record = new String[names.length];
                for (int k; (k = json.nextKey(table)) != -2; ) {
                    if (k >= 0) record[k] = json.value();
                    else json.skip();
                }
                loaded.add(record);
                long now = System.nanoTime();
                if (now - lastEvent >= EVENT_NS) {
                    lastEvent = now;
                    js.emit("catalog", "{\"received\":" + conn.received + ",\"size\":" + conn.size + "}");
                }
            }
        } finally {
            conn.disconnect();
        }
        synchronized (this) {
            keys = names;
            records = loaded;
        }
        return "{\"count\":" + loaded.size() + ",\"bytes\":" + conn.received
            + ",\"ms\":" + (System.nanoTime() - start) / 1_000_000 + ",\"readMs\":" + json.readNs / 1_000_000 + "}";
    }

    /** arg {"key", "q", "offset", "limit"}; returns {"total", "items": [{key: value, ..}, ..]}. */
    synchronized String query(JSONObject arg) throws JSONException {
        String[] names = keys;
        int key = Arrays.asList(names).indexOf(arg.optString("key"));
        String q = arg.optString("q").toLowerCase(Locale.ROOT);
        int offset = arg.optInt("offset"), limit = arg.optInt("limit", 50);
        JSONArray items = new JSONArray();
        int total = 0;
        for (String[] record : records) {
            if (!q.isEmpty() && (key < 0 || record[key] == null
                    || !record[key].toLowerCase(Locale.ROOT).contains(q))) continue;
            if (total++ < offset || items.length() >= limit) continue;
            JSONObject item = new JSONObject();
            for (int i = 0; i < names.length; i++) item.put(names[i], record[i]);
            items.put(item);
        }
        return new JSONObject().put("total", total).put("items", items).toString();
    }

    synchronized void close() {
        keys = new String[0];
        records = new ArrayList<>();
    }
}
