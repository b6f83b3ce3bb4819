package com.ralbezo.tv;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.CookieHandler;

/**
 * Capacitor plugin that wires the native video player, the catalog and the
 * preloader into the WebView and exposes them to the page as `APNative`
 * (plus `AndroidHost`).
 */
@CapacitorPlugin(name = "Tv")
public class TvPlugin extends Plugin {

    private VideoPlayer video;
    private Catalog catalog;

    @Override
    public void load() {
        final WebView wv = getBridge().getWebView();
        AntiBlock.INSTANCE.init(getContext());
        wv.setBackgroundColor(Color.TRANSPARENT); // transparent WebView background
        wv.setVerticalScrollBarEnabled(false); wv.setHorizontalScrollBarEnabled(false);
        // Disable the overscroll edge effect.
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        ViewGroup root = getActivity().findViewById(android.R.id.content);
        Js emitter = new Js(wv);
        video = new VideoPlayer(getActivity(), root, emitter);
        video.setWebView(wv);
        catalog = new Catalog(getContext(), emitter);
        Preloader preloader = new Preloader(getActivity(), root);  // hides when the web calls ready()

        wv.addJavascriptInterface(new NativeApi(getActivity(), video, catalog, emitter, preloader), "APNative");
        wv.addJavascriptInterface(new AndroidHost(getActivity()), "AndroidHost");

        // Clear the process-wide default CookieHandler.
        new Handler(Looper.getMainLooper()).post(() -> CookieHandler.setDefault(null));

        // Track system-bar/cutout insets (in CSS px) and IME visibility; push changed
        // insets to the page via window.__apInsets.
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, wi) -> {
            Insets sb = wi.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                NativeApi.ime = wi.isVisible(WindowInsetsCompat.Type.ime()) ? 1 : 0;
            float density = v.getResources().getDisplayMetrics().density;
            String json = "{\"t\":" + Math.round(sb.top / density)
                        + ",\"b\":" + Math.round(sb.bottom / density) + "}";
            // Only push to the page when the value actually changed.
            if (!json.equals(NativeApi.insets)) {
                NativeApi.insets = json;
                wv.evaluateJavascript("window.__apInsets&&__apInsets(" + json + ")", null);
            }
            return wi;
        });
    }
    @Override protected void handleOnPause()   { if (video != null) video.onPause(); }
    @Override protected void handleOnResume()  { if (video != null) video.onResume(); }
    @Override protected void handleOnDestroy() {
        if (video != null) video.release();
        if (catalog != null) catalog.close();
    }
}
