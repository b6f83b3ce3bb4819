/*
 * Drives the native video player through NativeApi, with Robolectric's ShadowMediaPlayer supplying
 * decoder behaviour so no stream is fetched. Each test sends player commands, advances the main
 * looper in virtual time and reads back the state JSON. It also checks that each command pushed a
 * player event to the page.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Nothing listens on port 8; these URLs only key the shadow media table.
     */
    private static final String URL = "http://127.0.0.1:8/live.m3u8";
    private static final String BROKEN = "http://127.0.0.1:8/broken.m3u8";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeApi api;

    /** The device's decoder: media info for each test URL, as the player opens it. */
    @Before
    public void start() throws Exception {
        for (String url : new String[] {URL, BROKEN}) {
            // Each stream reports a 60000 ms duration and takes 100 ms to prepare; the broken one
            // raises an error 50 ms into playback.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
            if (url.equals(BROKEN)) info.scheduleErrorAtOffset(50, 1, -1004);
            // Entries match on URL plus headers, so the player must open each URL with exactly
            // VideoPlayer.UA as User-Agent or no media info is found.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(url), Collections.singletonMap("User-Agent", VideoPlayer.UA)), info);
        }
        controller = App.launch(false);
        activity = controller.get();
        api = App.api(activity);
    }

    /**
     * Sends one command, lets ms of virtual time pass, then returns the state after checking that
     * the last script call was a player event.
     */
    private JSONObject run(String cmd, String arg, long ms) throws Exception {
        api.player(cmd, arg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        JSONObject state = new JSONObject(api.playerState());
        assertTrue(App.lastJs(activity).contains("__apn(\"player\","));
        return state;
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        JSONObject state = run("play", "{\"url\":\"" + URL + "\"}", 0);
        assertEquals(state.toString(), "loading", state.getString("state"));
        assertEquals(URL, state.getString("url"));
        // This pause is sent while still loading and does not hold playback: after 200 ms the 100
        // ms preparation is done and the video is playing.
        state = run("pause", "", 200);
        assertEquals("playing", state.getString("state"));
        assertEquals(60000, state.getInt("dur"));
        state = run("pause", "", 0);
        assertEquals("paused", state.getString("state"));
        assertTrue(App.lastJs(activity).contains("\"state\":\"paused\""));
        state = run("seek", "{\"pos\":30000}", 0);
        assertEquals(30000, state.getInt("pos"));
        assertEquals("playing", run("resume", "", 0).getString("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A second of virtual playback moves the position past the 30000 ms seek point.
        assertTrue(new JSONObject(api.playerState()).getInt("pos") > 30000);
        assertEquals("idle", run("stop", "", 0).getString("state"));
        assertEquals("idle", run("jump", "{}", 0).getString("state"));
    }

    @Test
    public void decoderErrorIsReported() throws Exception {
        // 500 ms covers the 100 ms preparation plus the error scheduled 50 ms into playback.
        JSONObject state = run("play", "{\"url\":\"" + BROKEN + "\"}", 500);
        assertEquals("error", state.getString("state"));
        assertTrue(state.has("err"));
    }

    @Test
    public void activityPauseAndResumeHoldTheVideo() throws Exception {
        run("play", "{\"url\":\"" + URL + "\"}", 200);
        // Pausing the activity pauses the video, and resuming the activity restarts it.
        controller.pause();
        assertEquals("paused", new JSONObject(api.playerState()).getString("state"));
        controller.resume();
        assertEquals("playing", new JSONObject(api.playerState()).getString("state"));
    }
}
