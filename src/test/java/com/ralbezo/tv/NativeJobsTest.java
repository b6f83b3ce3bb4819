/*
 * Launches MainActivity on TV-like and phone-like Robolectric devices and checks what the page
 * sees through NativeApi and the scripts run in the WebView. Key events go through
 * dispatchKeyEvent and are read back as AP.nav.press calls. Device kind and seed, clipboard,
 * keyboard, insets, orientation, brightness and volume are checked through the interface's answers
 * and the shadowed system services. Calls that post to the main thread are followed by idling the
 * main looper before any assert, or the posted work would not have run yet.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 3 to 7: keys, device info, clipboard, keyboard and insets, screen. */
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {
    /**
     * Returns whether the activity consumed the key, so a false means the system is left to handle
     * it.
     */
    private static boolean key(MainActivity activity, int action, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void keysArePressedInThePage() throws Exception {
        MainActivity activity = App.launch(false).get();
        // The guide key is consumed and pressed in the page as info.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertTrue(App.lastJs(activity).endsWith("AP.nav.press('info')"));
        // Back, down then up, is pressed in the page as back instead of finishing the activity.
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(App.lastJs(activity).endsWith("AP.nav.press('back')"));
        assertFalse(activity.isFinishing());
        // A media key's up is consumed and volume up is left to the system; neither runs a new
        // press, so the last script is still back.
        assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(App.lastJs(activity).endsWith("AP.nav.press('back')"));
    }

    @Test
    public void phoneAnswersAsAPhoneWithItsSeed() throws Exception {
        MainActivity activity = App.launch(true).get();
        NativeApi api = App.api(activity);
        // launch(true) adds a touch screen and a touch panel, which make the device answer as a
        // phone and not a TV.
        assertEquals("1", api.version());
        assertTrue(api.isPhone());
        assertFalse(api.isTv());
        JSONObject info = new JSONObject(api.inputInfo());
        assertTrue(info.getBoolean("phone") && info.getBoolean("touchPanel") && !info.getBoolean("tv"));
        // The seed is the ANDROID_ID with the prefix aid:.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        assertEquals("aid:5eed", api.deviceSeed());
        // With this ANDROID_ID the seed takes another form, without the aid: prefix.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertFalse(api.deviceSeed().startsWith("aid:"));
    }

    @Test
    @Config(qualifiers = "television")
    public void televisionModeIsATvEvenWithTouch() throws Exception {
        // Under the television UI mode the device counts as a TV although launch(true) gave it a
        // touch screen and panel.
        NativeApi api = App.api(App.launch(true).get());
        assertTrue(api.isTv());
        assertFalse(api.isPhone());
        assertTrue(new JSONObject(api.inputInfo()).getBoolean("uiTv"));
    }

    @Test
    public void clipboardGivesItsTextOrNothing() throws Exception {
        MainActivity activity = App.launch(false).get();
        NativeApi api = App.api(activity);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // An empty clipboard gives an empty string rather than null.
        assertEquals("", fromPage(api));
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "copied"));
        assertEquals("copied", fromPage(api));
    }

    /** Calls clipboard() from another thread, as the page does, while the main thread runs. */
    private static String fromPage(NativeApi api) throws Exception {
        // clipboard() runs on its own thread while this one keeps draining the main looper, so any
        // work the call hands to the main thread gets to run and the call can finish.
        FutureTask<String> call = new FutureTask<>(api::clipboard);
        new Thread(call).start();
        while (!call.isDone()) shadowOf(Looper.getMainLooper()).idle();
        return call.get();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void keyboardAndInsetsReachThePage() throws Exception {
        MainActivity activity = App.launch(true).get();
        NativeApi api = App.api(activity);
        WebView web = App.web(activity);
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // With no enabled input method hasIme is false; enabling one makes it true.
        assertFalse(api.hasIme());
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
            new InputMethodInfo("ime.pkg", "ime.Service", "Keys", null)));
        assertTrue(api.hasIme());
        // Show and hide are posted to the main thread, hence the idle before each check.
        api.showKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        api.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Pixel insets of 48 at the top and 96 at the bottom, with the keyboard visible.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build();
        ViewCompat.dispatchApplyWindowInsets(web, insets);
        // At xhdpi, two pixels per dp, 48 and 96 px become 24 and 48, and the same values are
        // pushed to the page through __apInsets.
        assertEquals("{\"t\":24,\"b\":48}", api.insets());
        assertEquals(1, api.imeShown());
        assertTrue(App.lastJs(activity).endsWith("__apInsets({\"t\":24,\"b\":48})"));
        // After a key press, dispatching the same insets again runs no new script, so the last one
        // stays the menu press.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        ViewCompat.dispatchApplyWindowInsets(web, insets);
        assertTrue(App.lastJs(activity).endsWith("AP.nav.press('menu')"));
    }

    @Test
    public void phoneScreenFollowsOrientationBrightnessAndVolume() throws Exception {
        MainActivity activity = App.launch(true).get();
        NativeApi api = App.api(activity);
        // landscape asks for sensor landscape and hides the status bars.
        api.orientation("landscape");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(0, ((android.view.InsetsController) activity.getWindow().getInsetsController())
            .getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        api.orientation("auto");
        shadowOf(Looper.getMainLooper()).idle();
        // auto follows the user's rotation setting; portrait uses the sensor and leaves videoFull
        // off.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        api.orientation("portrait");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(MainActivity.videoFull);

        // 5 is clamped to the top of the range, 1; -1 reads the value without setting it.
        api.brightness(5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, api.brightness(-1f), 0f);
        api.brightness(-2f);
        shadowOf(Looper.getMainLooper()).idle();
        // After -2 the read follows the system setting, scaled from 0 to 255: 51 / 255 = 0.2.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2f, api.brightness(-1f), 0.001f);

        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is a fraction of the music stream's maximum: 0.5 sets round(0.5 * max), and
        // -1 reads back the same fraction that was returned.
        float set = api.volume(0.5f);
        assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(set, api.volume(-1f), 0f);
    }

    @Test
    public void tvKeepsItsOrientation() throws Exception {
        MainActivity activity = App.launch(false).get();
        // On a TV-like device orientation requests are ignored, so the requested orientation stays
        // unspecified.
        App.api(activity).orientation("landscape");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
