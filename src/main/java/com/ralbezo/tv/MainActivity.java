/*
 * Hosts the web app in a Capacitor bridge activity and adapts the window to phones or TVs. isTv
 * and isPhone decide the portrait lock, the transparent bars and whether immersive hides the
 * system bars. Hardware back and remote or media keys become named presses passed to the page's
 * AP.nav.press. A reminder tap arrives as a query extra stored in FootballReminders.pendingQuery
 * and, for a running activity, is also sent as a football event. Resume and pause set
 * FootballReminders.appVisible so reminders are not notified while the app is in front.
 */
package com.ralbezo.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * True while the web video is fullscreen; immersive() then hides the
     * system bars on phones too.
     */
    static volatile boolean videoFull = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phones are kept in portrait.
        if (isPhone(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Custom plugins must be registered BEFORE super.onCreate(), which starts the bridge.
        registerPlugin(TvPlugin.class);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From API 28 content may extend into short-edge display cutouts, matching the
        // edge-to-edge layout set by immersive.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        if (isPhone(this)) {
            // Paint the window the app's dark base instead of white behind the WebView.
            getWindow().getDecorView().setBackgroundColor(0xFF1F100E);
            // Transparent system bars over the window background.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) {
                getWindow().setStatusBarContrastEnforced(false);
                getWindow().setNavigationBarContrastEnforced(false);
            }
        }
        // Applied here once the window exists, and again on every focus gain in
        // onWindowFocusChanged.
        immersive();
        // Back always goes to the page; this callback never finishes the activity itself.
        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    press("back");
                }
            });
        // An ordinary launch stores "", clearing any earlier query.
        FootballReminders.pendingQuery = queryOf(getIntent());
    }

    private static String queryOf(Intent intent) {
        String query = intent == null ? null : intent.getStringExtra(FootballReminders.EXTRA_QUERY);
        return query == null ? "" : query;
    }

    /**
     * Only results with this request code are forwarded to the page by onRequestPermissionsResult.
     */
    static final int REQ_NOTIFY = 7301;

    /**
     * Unlike Js.emit, type is placed between single quotes unescaped, so it must be a plain word,
     * and the call runs directly, as activity callbacks do on the main thread.
     */
    private void emit(String type, String json) {
        if (getBridge() == null) return;
        getBridge().getWebView().evaluateJavascript(
            "window.__apn&&window.__apn('" + type + "'," + json + ")", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String query = queryOf(intent);
        // An empty query, as on a normal relaunch, keeps the earlier pendingQuery and sends no
        // event.
        if (!query.isEmpty()) FootballReminders.pendingQuery = query;
        if (!query.isEmpty())
            emit("football", "{\"type\":\"open\",\"q\":" + JSONObject.quote(query) + "}");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_NOTIFY) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        emit("football", "{\"type\":\"permission\",\"granted\":" + granted + "}");
    }

    @Override
    public void onResume() {
        super.onResume();
        FootballReminders.appVisible = true;
    }

    @Override
    public void onPause() {
        FootballReminders.appVisible = false;
        super.onPause();
    }

    private void press(String key) {
        if (getBridge() == null) return;
        getBridge().getWebView().evaluateJavascript(
            "window.AP&&AP.nav&&AP.nav.press&&AP.nav.press('" + key + "')", null);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    /**
     * Null until isTv first runs; volatile so every thread sees the cached answer.
     */
    private static volatile Boolean tv;

    /**
     * True for a living-room device: TV UI mode, a leanback/TV/Fire TV system
     * feature, or no usable touch screen. The result is cached after the first call.
     */
    static boolean isTv(Context context) {
        Boolean cached = tv;
        if (cached != null) return cached;
        boolean result = false;
        try {
            Configuration config = context.getResources().getConfiguration();
            PackageManager pm = context.getPackageManager();
            // Living-room device signals. Any of these means "TV".
            boolean tvSignal =
                (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                    || pm.hasSystemFeature("android.software.leanback")
                    || pm.hasSystemFeature("android.software.leanback_only")
                    || pm.hasSystemFeature("android.hardware.type.television")
                    || pm.hasSystemFeature("amazon.hardware.fire_tv");
            // A handheld both declares a touch screen and enumerates a real
            // touch panel (below); lacking either means TV.
            boolean phone = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && hasTouchPanel();
            // Example: a handset with the touchscreen feature, a real panel and no TV signal gives
            // false; a box without a touchscreen gives true even with no TV signal.
            result = tvSignal || !phone;
        } catch (RuntimeException ignored) {
            // Treat as not a TV when device detection fails.
        }
        // Cached even when detection threw, so a failure is not retried.
        tv = result;
        return result;
    }

    /**
     * True when a real touch panel is present: a non-virtual touchscreen input
     * device, independent of what the device reports via getSystemFeature().
     */
    static boolean hasTouchPanel() {
        // A device counts only if its sources include every touchscreen bit and it is not virtual.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            if ((s & InputDevice.SOURCE_TOUCHSCREEN)
                    == InputDevice.SOURCE_TOUCHSCREEN) return true;
        }
        return false;
    }

    /**
     * Needs both a smallest width under 600dp and a non-TV result; a large touch tablet is
     * neither, so immersive hides its bars as on a TV.
     */
    static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600
            && !isTv(context);
    }

    void immersive() {
        // The page draws under the system bars on every device; the controller then only decides
        // whether the bars are visible.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Phones outside fullscreen video show the system bars with light icons;
        // fullscreen video and TVs hide them, revealed transiently by a swipe.
        if (isPhone(this) && !videoFull) {
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // GUIDE and INFO both map to "info"; unmapped keys, and all keys before the bridge exists,
        // get default handling.
        String action = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                action = "menu";
                break;
            case KeyEvent.KEYCODE_GUIDE:
                action = "info";
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                action = "chup";
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                action = "chdown";
                break;
            case KeyEvent.KEYCODE_INFO:
                action = "info";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "playpause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = "ff";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = "rw";
                break;
        }
        if (action != null && getBridge() != null) {
            // Fires on ACTION_DOWN only; held keys repeat as further ACTION_DOWN events and press
            // again.
            if (event.getAction() == KeyEvent.ACTION_DOWN) press(action);
            // Consume both the down and the up event of mapped keys.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
