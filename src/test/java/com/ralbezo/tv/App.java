package com.ralbezo.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity as the device would, and reads the page's side of the WebView. */
final class App {
    private App() {}

    /** Launches MainActivity on a TV-like device, or a phone-like one (touch screen and panel). */
    static ActivityController<MainActivity> launch(boolean phone) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field tv = MainActivity.class.getDeclaredField("tv");
        tv.setAccessible(true);
        tv.set(null, null);
        MainActivity.videoFull = false;
        if (phone) {
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
            shadowOf(context.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(7).setName("touch").setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static NativeApi api(MainActivity activity) {
        return (NativeApi) shadowOf(web(activity)).getJavascriptInterface("APNative");
    }

    /** The last script run in the page once it holds text, waiting up to 10 s for other threads. */
    static String await(MainActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 1000 && !lastJs(activity).contains(text); i++) Thread.sleep(10);
        return lastJs(activity);
    }

    /** An HTTP server on this machine; each path answers with its status, body and encoding. */
    static HttpServer serve() throws java.io.IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static void answer(HttpServer server, String path, int status, byte[] body, String encoding) {
        server.createContext(path, exchange -> {
            if (encoding != null) exchange.getResponseHeaders().set("Content-Encoding", encoding);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** The last script the app ran in the page, after the main looper ran what was posted to it. */
    static String lastJs(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(web(activity)).getLastEvaluatedJavascript());
    }
}
