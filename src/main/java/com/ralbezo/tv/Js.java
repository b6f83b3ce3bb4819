/*
 * Lets Java code on any thread call into the page of a WebView: emit invokes window.__apn with a
 * quoted event type and a JSON payload, and run evaluates any script. Both run at once on the main
 * thread or are posted to it.
 */
package com.ralbezo.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/** Minimal helper that runs events and scripts in the WebView on the main thread. */
class Js {
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());

    Js(WebView web) {
        this.web = web;
    }

    void emit(String type, String json) {
        // json is inserted unquoted, so it must already be a valid script expression.
        String js = "window.__apn&&window.__apn(" + JSONObject.quote(type) + "," + json + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(js, null);
        else main.post(() -> web.evaluateJavascript(js, null));
    }

    // Runs arbitrary JS in the WebView.
    void run(String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) web.evaluateJavascript(js, null);
        else main.post(() -> web.evaluateJavascript(js, null));
    }
}
