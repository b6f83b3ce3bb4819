/*
 * Launches the activity in each of its two modes and checks the window each gets. The false launch
 * has the Tv plugin and both JavaScript interfaces, the screen-on flag, and hidden bars. It also
 * has a preloader that lifts once the page reports ready. The true launch gets a portrait lock and
 * a transparent, still visible status bar.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void tvStartsTheBridgeWithTheNativeSideUnderThePreloader() throws Exception {
        MainActivity activity = App.launch(false).get();
        assertNotNull(activity.getBridge().getPlugin("Tv"));
        WebView web = App.web(activity);
        // A background of 0 is fully transparent.
        assertEquals(0, shadowOf(web).getBackgroundColor());
        assertTrue(shadowOf(web).getJavascriptInterface("APNative") instanceof NativeApi);
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidHost"));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Neither bar is requested visible, so the content fills the screen.
        assertEquals(0, ((android.view.InsetsController) activity.getWindow().getInsetsController())
            .getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));

        ViewGroup root = activity.findViewById(android.R.id.content);
        // The last child of the content view is drawn over the WebView, and being clickable it
        // takes the touches until it is removed.
        View preloader = root.getChildAt(root.getChildCount() - 1);
        assertTrue(preloader.isShown() && preloader.isClickable());
        App.api(activity).ready();
        // The removal runs on the main looper rather than inside ready(), so a second of virtual
        // time passes before checking the view is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(preloader.getParent());
    }

    @Test
    public void phoneIsHeldInPortraitWithTransparentBars() throws Exception {
        MainActivity activity = App.launch(true).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getNavigationBarColor());
        // Unlike the other launch, the status bar stays requested visible here.
        assertNotEquals(0, ((android.view.InsetsController) activity.getWindow().getInsetsController())
            .getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    }
}
