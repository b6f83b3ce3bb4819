/*
 * Keeps a list of timed reminders in app preferences and drives one system alarm that always
 * points at the earliest reminder not yet marked done. set stores a new list and calls arm. When
 * the alarm broadcast arrives, onReceive marks every due reminder done, shows a notification for
 * those at most twenty minutes late while the app is not in front, saves the list and re-arms.
 * Boot and package-replaced broadcasts only re-arm. appVisible and pendingQuery are shared with
 * MainActivity.
 */
package com.ralbezo.tv;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class FootballReminders extends BroadcastReceiver {
    /**
     * Action of the alarm broadcast; onReceive ignores any action other than this and the boot and
     * update ones.
     */
    static final String ACTION = "com.ralbezo.tv.FOOTBALL_REMINDER";
    static final String EXTRA_QUERY = "football_q";
    private static final String PREFS = "football";
    private static final String KEY = "reminders";
    private static final String CHANNEL = "football";
    /**
     * 20 × 60 × 1000 = 1,200,000 ms; a due reminder older than this is still marked done but gets
     * no notification.
     */
    private static final long LATE_MS = 20L * 60L * 1000L;
    /**
     * Written by MainActivity in onResume and onPause; a reminder that fires while it is true is
     * consumed without a notification.
     */
    static volatile boolean appVisible = false;
    // Query of the reminder notification that opened the app
    static volatile String pendingQuery = "";

    /** Store the reminder list and (re)arm the next alarm. */
    static void set(Context context, String json) {
        // Input is normalised to a channel and an items array: null or empty json gives an empty
        // list, and a missing channel becomes "Football". Malformed json returns before saving or
        // re-arming, leaving the previous list and alarm as they were.
        try {
            JSONObject in = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            JSONArray items = in.optJSONArray("items");
            JSONObject value = new JSONObject()
                .put("channel", in.optString("channel", "Football"))
                .put("items", items == null ? new JSONArray() : items);
            prefs(context).edit().putString(KEY, value.toString()).apply();
        } catch (Exception ignored) { return; }
        arm(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty object when nothing was saved or the text cannot be parsed, so callers
     * treat both as no reminders.
     */
    private static JSONObject stored(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A fixed action and request code 0 make every call match the same PendingIntent, so arm's
     * cancel removes the alarm set earlier.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, FootballReminders.class).setAction(ACTION);
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Point the single alarm at the nearest pending reminder (or cancel it). */
    static void arm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent pending = alarmIntent(context);
        JSONArray items = stored(context).optJSONArray("items");
        // Example: reminders at 1000 (done), 5000 and 3000 give next = 3000; a missing "at" reads
        // as 0 and so counts as the earliest.
        long next = Long.MAX_VALUE;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject reminder = items.optJSONObject(i);
            if (reminder != null && !reminder.optBoolean("done") && reminder.optLong("at") < next)
                next = reminder.optLong("at");
        }
        // Always cancels first, so an empty or all-done list leaves no alarm.
        manager.cancel(pending);
        if (next == Long.MAX_VALUE) return;
        // A time already past is moved half a second ahead, so overdue reminders fire almost at
        // once.
        long fire = Math.max(next, System.currentTimeMillis() + 500L);
        try {
            // From API 31 exact alarms need permission; without it, or if the exact call throws
            // SecurityException, an inexact alarm is set instead.
            if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms())
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pending);
            else
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pending);
        } catch (SecurityException ignored) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            arm(context);
            return;
        }
        if (!ACTION.equals(action)) return;
        JSONObject value = stored(context);
        JSONArray items = value.optJSONArray("items");
        long now = System.currentTimeMillis();
        boolean changed = false;
        try {
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject reminder = items.optJSONObject(i);
                // A reminder is due up to one second early: at = now + 800 is handled now, at =
                // now + 1500 waits for the next alarm.
                if (reminder == null || reminder.optBoolean("done")
                        || reminder.optLong("at") > now + 1000L) continue;
                changed = true;
                // Marked done whether or not it is shown, so it never fires twice.
                reminder.put("done", true);
                if (now - reminder.optLong("at") <= LATE_MS && !appVisible)
                    show(context, value.optString("channel", "Football"), reminder);
            }
            // Saved before arm runs, because arm reads the stored list to pick the next time.
            if (changed)
                prefs(context).edit().putString(KEY, value.toString()).apply();
        } catch (Exception ignored) { }
        arm(context);
    }

    /**
     * Does nothing when notifications are not permitted on API 33 and up.
     */
    private static void show(Context context, String channel, JSONObject reminder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Creating a channel whose id already exists only updates its name, so this can run on
        // every call.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, channel,
                NotificationManager.IMPORTANCE_HIGH));
        String id = reminder.optString("id");
        Intent open = new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_QUERY, reminder.optString("q"));
        // The request code is the id's hash, so tap intents of differently hashed ids stay
        // separate and each carries its own q extra.
        PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notify_football)
            .setContentTitle(reminder.optString("title"))
            .setContentText(reminder.optString("text"))
            .setWhen(reminder.optLong("at"))
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(tap);
        if (Build.VERSION.SDK_INT < 26)
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // Reminders sharing the id part before the last ':' replace each other's notification.
        String group = id.contains(":") ? id.substring(0, id.lastIndexOf(':')) : id;
        // Example: "m12:kickoff" and "m12:half" both post under the hash of "m12"; an id without
        // ':' is its own group.
        try { manager.notify(group.hashCode(), builder.build()); }
        catch (RuntimeException ignored) { }
    }
}
