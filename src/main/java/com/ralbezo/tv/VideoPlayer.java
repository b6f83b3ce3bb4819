/*
 * The native video player: Android's MediaPlayer draws into a SurfaceView placed behind the
 * transparent WebView, so the page draws its controls over the video. command takes the page's
 * player commands; snapshot is the current state as JSON, and each change is sent to the page as a
 * "player" event.
 */
package com.ralbezo.tv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;

import org.json.JSONObject;

class VideoPlayer {
    static final String UA = "RalbezoTV/1 (Android)";
    private static final long TICK_MS = 500;

    /** {"state", "url", "pos", "dur"} (plus "err" after an error); read from the page's thread. */
    volatile String snapshot;

    private final Activity activity;
    private final ViewGroup root;
    private final Js js;
    private final SurfaceView surface;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private MediaPlayer player;
    /** The video surface's holder while the surface exists. */
    private SurfaceHolder display;
    private String state = "idle";
    private String url = "";
    private int startPos;
    private boolean pausedByActivity;

    VideoPlayer(Activity activity, ViewGroup root, Js js) {
        this.activity = activity;
        this.root = root;
        this.js = js;
        surface = new SurfaceView(activity);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { show(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { show(null); }
        });
        root.addView(surface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));  // behind the page
        snapshot = json(null);
    }

    /** Keeps the page, not the video surface, holding the focus, so D-pad keys reach the page. */
    void setWebView(WebView web) {
        surface.setFocusable(false);
        web.requestFocus();
    }

    /** play {"url", "pos"}, pause, resume, seek {"pos"}, stop; anything else is ignored. */
    void command(String cmd, JSONObject arg) {
        if ("play".equals(cmd) && !arg.optString("url").isEmpty()) {
            play(arg.optString("url"), arg.optInt("pos"));
        } else if ("pause".equals(cmd) && "playing".equals(state)) {
            player.pause();
            set("paused", null);
        } else if ("resume".equals(cmd) && "paused".equals(state)) {
            player.start();
            set("playing", null);
        } else if ("seek".equals(cmd) && prepared()) {
            player.seekTo(arg.optInt("pos"));  // shown once the seek completes
        } else if ("stop".equals(cmd) && player != null) {
            free();
            url = "";
            set("idle", null);
        }
    }

    private void play(String u, int pos) {
        free();
        url = u;
        startPos = pos;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            if (startPos > 0) mp.seekTo(startPos);
            mp.start();
            set("playing", null);
        });
        player.setOnSeekCompleteListener(mp -> set(state, null));
        player.setOnCompletionListener(mp -> set("ended", null));
        player.setOnErrorListener((mp, what, extra) -> {
            set("error", "what " + what + ", extra " + extra);
            return true;
        });
        try {
            player.setDataSource(activity, Uri.parse(u), Collections.singletonMap("User-Agent", UA));
            player.setDisplay(display);
            player.prepareAsync();
            set("loading", null);
        } catch (Exception e) {
            set("error", String.valueOf(e.getMessage()));
        }
    }

    private void show(SurfaceHolder holder) {
        display = holder;
        if (player != null) player.setDisplay(holder);
    }

    void onPause() {
        if (!"playing".equals(state)) return;
        player.pause();
        pausedByActivity = true;
        set("paused", null);
    }

    void onResume() {
        if (!pausedByActivity) return;
        pausedByActivity = false;
        if ("paused".equals(state)) {
            player.start();
            set("playing", null);
        }
    }

    void release() {
        free();
        root.removeView(surface);
    }

    private void free() {
        main.removeCallbacks(tick);
        pausedByActivity = false;
        if (player != null) player.release();
        player = null;
    }

    private boolean prepared() {
        return "playing".equals(state) || "paused".equals(state) || "ended".equals(state);
    }

    private void set(String s, String err) {
        state = s;
        snapshot = json(err);
        js.emit("player", snapshot);
        main.removeCallbacks(tick);
        if ("playing".equals(s)) main.postDelayed(tick, TICK_MS);
    }

    private void tick() {
        snapshot = json(null);
        main.postDelayed(tick, TICK_MS);
    }

    private String json(String err) {
        boolean live = player != null && prepared();
        return "{\"state\":\"" + state + "\",\"url\":" + JSONObject.quote(url)
            + ",\"pos\":" + (live ? player.getCurrentPosition() : 0)
            + ",\"dur\":" + (live ? player.getDuration() : 0)
            + (err == null ? "" : ",\"err\":" + JSONObject.quote(err)) + "}";
    }
}
