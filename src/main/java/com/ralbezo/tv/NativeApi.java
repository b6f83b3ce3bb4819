package com.ralbezo.tv;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.getcapacitor.Bridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JavaScript interface exposed to the web app as `APNative`.
 */
class NativeApi {

    /** Keyboard visibility from the IME inset (API 30+), -1 until known. */
    static volatile int ime = -1;

    /** Last-seen status/navigation-bar insets (CSS px) as JSON, zero until the
     *  first insets pass. */
    static volatile String insets = "{\"t\":0,\"b\":0}";

    private final Context ctx;
    private final VideoPlayer video;
    private final Catalog catalog;
    private final Js js;
    private final Preloader preloader;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    NativeApi(Context ctx, VideoPlayer v, Catalog c, Js js, Preloader p) {
        this.ctx = ctx; this.video = v; this.catalog = c; this.js = js; this.preloader = p;
    }

    @JavascriptInterface public String version() { return "1"; }

    /** Stable device seed. Prefers ANDROID_ID (prefixed `aid:`), then the Widevine
     *  deviceUniqueId (prefixed `wv:`); empty when neither is available. */
    @JavascriptInterface
    public String deviceSeed() {
        try {
            String aid = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // Treat the well-known emulator/broken-build ANDROID_ID as unavailable.
            if (aid != null && !aid.isEmpty() && !"9774d56d682e549c".equals(aid)) return "aid:" + aid;
        } catch (RuntimeException ignored) {}
        // Fallback: MediaDrm Widevine deviceUniqueId.
        android.media.MediaDrm drm = null;
        try {
            java.util.UUID WIDEVINE = new java.util.UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            drm = new android.media.MediaDrm(WIDEVINE);
            byte[] id = drm.getPropertyByteArray("deviceUniqueId");
            if (id != null && id.length > 0) {
                StringBuilder sb = new StringBuilder("wv:");
                for (byte b : id) sb.append(String.format("%02x", b & 0xff));
                return sb.toString();
            }
        } catch (Exception ignored) {
        } finally {
            if (drm != null) drm.release();
        }
        return "";
    }

    /** Current clipboard text, read on the main thread (waits up to 1s);
     *  "" when the clipboard is empty or unavailable. */
    @JavascriptInterface
    public String clipboard() {
        final String[] out = { "" };
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        main.post(() -> {
            try {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                        ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData cd = cm == null ? null : cm.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    CharSequence t = cd.getItemAt(0).coerceToText(ctx);
                    if (t != null) out[0] = t.toString();
                }
            } catch (RuntimeException ignored) {}
            done.countDown();
        });
        try { done.await(1, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        return out[0];
    }

    @JavascriptInterface
    public void ready() { preloader.hide(); }

    /** True when MainActivity classifies the device as a phone. */
    @JavascriptInterface
    public boolean isPhone() { return MainActivity.isPhone(ctx); }

    /** User on/off switch for the block bypass. */
    @JavascriptInterface
    public void antiBlock(boolean on) { AntiBlock.INSTANCE.setUserOn(on); }

    /** Apply a remote bypass config given as JSON; invalid JSON is ignored. */
    @JavascriptInterface
    public void antiBlockConfig(String json) {
        try { AntiBlock.INSTANCE.setRemote(new JSONObject(json)); } catch (Exception ignored) {}
    }

    /** Bypass status snapshot as JSON. */
    @JavascriptInterface
    public String antiBlockStats() { return AntiBlock.INSTANCE.stats(); }

    /** True when MainActivity classifies the device as a TV. */
    @JavascriptInterface
    public boolean isTv() { return MainActivity.isTv(ctx); }

    /** Raw input-capability snapshot as JSON, "{}" on error. */
    @JavascriptInterface
    public String inputInfo() {
        try {
            android.content.res.Configuration cfg = ctx.getResources().getConfiguration();
            PackageManager pm = ctx.getPackageManager();
            return new JSONObject()
                .put("tv", MainActivity.isTv(ctx))
                .put("phone", MainActivity.isPhone(ctx))
                .put("uiTv", (cfg.uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                        == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
                .put("leanback", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK))
                .put("touchFeature", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
                .put("touchPanel", MainActivity.hasTouchPanel())
                .put("swDp", cfg.smallestScreenWidthDp)
                .put("sdk", Build.VERSION.SDK_INT)
                .toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Bring up the system keyboard for the WebView. The WebView must hold input
     *  focus first, so requestFocus() runs before showSoftInput. */
    @JavascriptInterface
    public void showKeyboard() {
        main.post(() -> {
            View wv = webView();
            if (wv == null) return;
            wv.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(wv, 0);
        });
    }

    /** Dismiss the system keyboard. */
    @JavascriptInterface
    public void hideKeyboard() {
        main.post(() -> {
            View wv = webView();
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (wv != null && imm != null) imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
        });
    }

    /** Whether an enabled input method offers a keyboard: one without subtypes,
     *  or one with a "keyboard" subtype. Returns true on error. */
    @JavascriptInterface
    public boolean hasIme() {
        try {
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return false;
            java.util.List<android.view.inputmethod.InputMethodInfo> methods = imm.getEnabledInputMethodList();
            for (android.view.inputmethod.InputMethodInfo imi : methods) {
                int n = imi.getSubtypeCount();
                if (n == 0) return true;  // no subtypes: counted as a keyboard
                for (int i = 0; i < n; i++) {
                    if ("keyboard".equals(imi.getSubtypeAt(i).getMode())) return true;
                }
            }
        } catch (RuntimeException ignored) { return true; }
        return false;
    }

    /** Keyboard visibility 1/0 from the IME window inset (API 30+), -1 if unknown. */
    @JavascriptInterface
    public int imeShown() { return ime; }

    /** The Capacitor WebView, or null. */
    private View webView() {
        if (ctx instanceof MainActivity) {
            Bridge b = ((MainActivity) ctx).getBridge();
            return b == null ? null : b.getWebView();
        }
        return null;
    }

    /** Set the screen orientation ("landscape" | "auto" | anything else = portrait).
      * Phones only — a no-op elsewhere. */
    @JavascriptInterface
    public void orientation(String mode) {
        if (!(ctx instanceof Activity) || !MainActivity.isPhone(ctx)) return;
        Activity a = (Activity) ctx;
        // "auto" follows the sensor while respecting the user's rotation lock.
        int target = "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                   : "auto".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                   : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        main.post(() -> {
            if (a.getRequestedOrientation() != target) a.setRequestedOrientation(target);
            MainActivity.videoFull = "landscape".equals(mode);
            if (a instanceof MainActivity) ((MainActivity) a).immersive();
        });
    }

    /** Get or set the window brightness (0.0–1.0). A value sets it (clamped to
     * [0.02, 1]); -1 reads the current value; -2 resets to the system brightness.
     * Returns 0.5 when there is no activity or the system brightness cannot be read. */
    @JavascriptInterface
    public float brightness(float v) {
        if (!(ctx instanceof Activity)) return 0.5f;
        final Activity a = (Activity) ctx;
        if (v == -1f) {
            // A negative window value means no override; fall back to the system
            // setting (0-255).
            float b = a.getWindow().getAttributes().screenBrightness;
            if (b >= 0f) return b;
            try {
                int sb = android.provider.Settings.System.getInt(a.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
                return sb / 255f;
            } catch (Exception ignored) {}
            return 0.5f;
        }
        // Window attributes must be changed on the UI thread.
        main.post(() -> {
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            lp.screenBrightness = (v == -2f)
                    ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                    : Math.max(0.02f, Math.min(1f, v));
            a.getWindow().setAttributes(lp);
        });
        return v;
    }

    /** Get or set the music-stream volume. Pass v in [0,1] to set; v<0 to read.
     * Returns the current level in [0,1]. */
    @JavascriptInterface
    public float volume(float v) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        if (v >= 0f) am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(Math.min(1f, v) * max), 0);
        return (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    /** Current status/navigation-bar insets in CSS px as JSON {t,b}; kept up to date
     *  by TvPlugin's window-insets listener. */
    @JavascriptInterface public String insets() { return insets; }

    /** Hands the saved football events (JSON) to FootballReminders. */
    @JavascriptInterface
    public void footballSchedule(String json) {
        FootballReminders.set(ctx, json);
    }

    /** Consume-once query left by a football reminder; empty when nothing is pending. */
    @JavascriptInterface
    public String footballLaunch() {
        String query = FootballReminders.pendingQuery; FootballReminders.pendingQuery = "";
        return query == null ? "" : query;
    }

    /**
     * Notification-permission state for football reminders: "granted" | "ask" |
     * "denied". On API 33+ without POST_NOTIFICATIONS it is "denied" once the user
     * was asked and no rationale is to be shown, otherwise "ask".
     */
    @JavascriptInterface
    public String notifyPermission() {
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < 33
                || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            return (nm != null && nm.areNotificationsEnabled()) ? "granted" : "denied";
        }
        boolean asked = ctx.getSharedPreferences("football", Context.MODE_PRIVATE)
                .getBoolean("asked", false);
        boolean rationale = ctx instanceof Activity && ((Activity) ctx)
                .shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
        return (asked && !rationale) ? "denied" : "ask";
    }

    /** Show the system notification-permission prompt (a no-op before API 33) and
     * remember that it was asked. The result is read back via notifyPermission(). */
    @JavascriptInterface
    public void askNotifyPermission() {
        if (Build.VERSION.SDK_INT < 33 || !(ctx instanceof Activity)) return;
        ctx.getSharedPreferences("football", Context.MODE_PRIVATE)
                .edit().putBoolean("asked", true).apply();
        main.post(() -> ((Activity) ctx).requestPermissions(
                new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, MainActivity.REQ_NOTIFY));
    }

    /** Player commands from the web; invalid JSON arguments are ignored. */
    @JavascriptInterface
    public void player(String cmd, String arg) {
        JSONObject a;
        try { a = new JSONObject(arg == null || arg.isEmpty() ? "{}" : arg); } catch (Exception e) { return; }
        main.post(() -> video.command(cmd, a));
    }

    /** Latest player state snapshot. */
    @JavascriptInterface
    public String playerState() { return video.snapshot; }

    /** Catalog proxy: load; "null" on error. */
    @JavascriptInterface
    public String catLoad(String arg) {
        try { return catalog.load(new JSONObject(arg)); } catch (Exception e) { return "null"; }
    }

    /** Catalog proxy: query; "null" on error. */
    @JavascriptInterface
    public String catQuery(String arg) {
        try { return catalog.query(new JSONObject(arg)); } catch (Exception e) { return "null"; }
    }

    /** Native GET on a 2-thread pool; the result is pushed to JS as an "http" event
     *  {id, ok, body} or {id, ok:false, err}. */
    @JavascriptInterface
    public void http(String id, String url) {
        io.submit(() -> {
            String env;
            try {
                String body = Net.get(url);
                env = "{\"id\":" + JSONObject.quote(id) + ",\"ok\":true,\"body\":" + JSONObject.quote(body) + "}";
            } catch (Exception e) {
                env = "{\"id\":" + JSONObject.quote(id) + ",\"ok\":false,\"err\":"
                      + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
            js.emit("http", env);
        });
    }
}
