/*
 * Checks the football reminders end to end with Robolectric's alarm and notification shadows. The
 * page hands a whole schedule to footballSchedule, which keeps a single alarm at the earliest
 * pending reminder. Firing that alarm notifies the due reminders only while the app is not in
 * front, then arms the next one. A tap on the notification brings the reminder's query back to the
 * page, whether the activity is running or starts cold. Re-arming after boot and the notification
 * permission flow, as the page sees them, are covered too.
 */
package com.ralbezo.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FootballTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private ActivityController<MainActivity> controller;
    private NativeApi api;
    private long now;

    @Before
    public void start() throws Exception {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        controller = App.launch(false);
        api = App.api(controller.get());
        now = System.currentTimeMillis();
    }

    /**
     * Builds one reminder item; at is an epoch-millisecond time, and q is the query a tap on its
     * notification opens.
     */
    private static String reminder(String id, long at, String q) {
        return "{\"id\":\"" + id + "\",\"at\":" + at + ",\"q\":\"" + q + "\",\"title\":\"Kick-off\"}";
    }

    /**
     * Replaces the whole schedule with these items under the channel Matches.
     */
    private void schedule(String... reminders) {
        api.footballSchedule("{\"channel\":\"Matches\",\"items\":[" + String.join(",", reminders) + "]}");
    }

    /**
     * Fires the earliest armed alarm, then drains the main looper so that work the receiver posts
     * runs before the asserts.
     */
    private void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleArmsOneAlarmAtTheEarliestPendingReminder() {
        // c is the soonest but is marked done, so the single alarm goes to b at now + 60 s rather
        // than a at now + 90 s.
        schedule(reminder("a", now + 90_000, "a"), reminder("b", now + 60_000, "b"),
            "{\"id\":\"c\",\"at\":" + (now + 30_000) + ",\"done\":true}");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // A schedule that is not JSON changes nothing; the alarm stays where it was.
        api.footballSchedule("{not json");
        assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // An empty item list cancels the alarm outright.
        schedule();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dueRemindersAreNotifiedOncePerGroupUnlessLate() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing puts the activity in the background, the only state in which notifications are
        // shown.
        controller.pause();
        // m1:kickoff and m1:goal are due and share the prefix m1, m2 is half an hour overdue and
        // is dropped as late, and m3 lies an hour ahead.
        schedule(reminder("m1:kickoff", now - 2000, "m1"), reminder("m1:goal", now - 1000, "m1 goal"),
            reminder("m2", now - 30 * 60_000, "m2"), reminder("m3", now + 3_600_000, "m3"));
        fire();
        // One notification for the m1 pair, keyed by the hash of m1; its tap carries m1 goal, the
        // query of the later of the two.
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification("m1".hashCode());
        assertEquals("Kick-off", shown.extras.getString(Notification.EXTRA_TITLE));
        // With the due reminders handled, the alarm moves on to m3.
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The tap opens the running activity with the query, sent to the page.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        // Delivered to the running activity, the tap sends an open event with the query straight
        // to the page.
        assertTrue(App.lastJs(controller.get()).contains("'football',{\"type\":\"open\",\"q\":\"m1 goal\"}"));
        // The launch query is handed out once; a second read is empty.
        assertEquals("m1 goal", api.footballLaunch());
        assertEquals("", api.footballLaunch());

        // A cold start from the tap leaves the query for the page.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // A fresh activity built from the tap intent still holds the query for the page's first
        // read.
        assertEquals("m1 goal", App.api(cold).footballLaunch());
    }

    @Test
    public void nothingIsNotifiedWhileTheAppIsInFront() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The app stays resumed, so the due reminder is spent without a notification and nothing
        // is left to arm.
        schedule(reminder("m1", now - 1000, "m1"));
        fire();
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootReArmsTheAlarm() {
        schedule(reminder("m1", now + 60_000, "m1"));
        // getNextScheduledAlarm takes the alarm out of the shadow's list, so the alarm seen after
        // the boot broadcast was armed anew from the kept schedule.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void permissionIsAskedAndTheAnswerSentToThePage() {
        MainActivity activity = controller.get();
        // Before any request the permission reads ask; after a request that was not granted it
        // reads denied.
        assertEquals("ask", api.notifyPermission());
        api.askNotifyPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.REQ_NOTIFY, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("denied", api.notifyPermission());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant result is passed in by hand, and the activity forwards it to the page as a
        // permission event.
        activity.onRequestPermissionsResult(MainActivity.REQ_NOTIFY,
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(App.lastJs(activity).endsWith("'football',{\"type\":\"permission\",\"granted\":true})"));
        assertEquals("granted", api.notifyPermission());
    }
}
