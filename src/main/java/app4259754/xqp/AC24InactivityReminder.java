/*
 * Schedules and posts a single inactivity notification a configured number of days after the last
 * recorded access. update reads the last access time ("fultacceso") and the day count ("nid") from
 * the "sh" preferences and turns them into a due time with dueAt. It then cancels everything,
 * drops only the alarm when that access was already notified, or arms one inexact alarm that
 * broadcasts to AC24ReminderReceiver. deliver rechecks the same values and re-arms if still early.
 * Otherwise it posts the notification and saves the access time it covered in its own preferences,
 * so a second notification for that same access is skipped.
 */
package app4259754.xqp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Date;

public final class AC24InactivityReminder {
    /**
     * Used as the notification tag with id 0, so clearNotification removes exactly this
     * notification and no other.
     */
    private static final String TAG = "ac24.inactivity";
    private static final String STATE = "ac24_inactivity_reminder";
    /**
     * Key in the STATE preferences holding the lastAccess value a notification was last posted
     * for; when it equals the current value, the user has not come back since.
     */
    private static final String POSTED_ACCESS = "notified_access";
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private AC24InactivityReminder() {}

    static String action(Context context) {
        return context.getPackageName() + ".AC24_INACTIVITY_REMINDER";
    }

    /**
     * Returns 0 to mean "no reminder" when no access is recorded, the day count is not positive,
     * or the sum would overflow a long. Example: lastAccess 1,000,000 with days 3 gives 1,000,000
     * + 3 × 86,400,000 = 260,200,000. DAY is a long, so days * DAY is computed in long arithmetic.
     */
    static long dueAt(long lastAccess, int days) {
        if (lastAccess <= 0L || days <= 0 || lastAccess > Long.MAX_VALUE - days * DAY) return 0L;
        return lastAccess + days * DAY;
    }

    /**
     * The action, data URI and request code 0 are the same on every call, so the FLAG_NO_CREATE
     * lookup in cancelAlarm matches the PendingIntent that arm created.
     */
    private static PendingIntent alarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, AC24ReminderReceiver.class);
        intent.setAction(action(context));
        intent.setData(Uri.parse("ac24-reminder://inactivity"));
        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static void cancelAlarm(Context context) {
        try {
            // With FLAG_NO_CREATE the lookup yields null when nothing was armed, so there is
            // nothing to cancel.
            PendingIntent intent = alarmIntent(context, PendingIntent.FLAG_NO_CREATE);
            if (intent == null) return;

            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) alarmManager.cancel(intent);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
            intent.cancel();
        } catch (Exception e) {
            Log.w("AC24Inactivity", "Could not cancel reminder", e);
        }
    }

    private static void clearNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(TAG, 0);
        }
    }

    private static void arm(Context context, long triggerAt) {
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) return;

        // A due time already in the past is pushed to one minute from now. setWindow with a
        // one-hour window lets the system deliver at any point up to an hour after safeTrigger.
        long safeTrigger = Math.max(triggerAt, System.currentTimeMillis() + 60000);
        alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                safeTrigger,
                60L * 60L * 1000L,
                alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        Log.d("AC24Inactivity", "Recordatorio programado para: " + new Date(safeTrigger));
    }

    public static synchronized void update(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("sh", Context.MODE_PRIVATE);
            long lastAccess = prefs.getLong("fultacceso", 0L);
            long dueAt = dueAt(lastAccess, prefs.getInt("nid", 0));
            // dueAt is 0 when reminders are off or no access is recorded, so any alarm and any
            // shown notification are removed.
            if (dueAt == 0L) {
                cancelAlarm(context);
                clearNotification(context);
                return;
            }

            SharedPreferences state =
                    context.getSharedPreferences(STATE, Context.MODE_PRIVATE);

            // This access was already notified. Only the alarm is dropped, and the posted
            // notification stays visible.
            if (state.getLong(POSTED_ACCESS, 0L) == lastAccess) {
                cancelAlarm(context);
                return;
            }

            // A newer access makes any shown notification stale, so it is removed before
            // re-arming. FLAG_UPDATE_CURRENT reuses the one PendingIntent, which replaces any
            // earlier alarm.
            clearNotification(context);
            arm(context, dueAt);
        } catch (Exception e) {
            Log.w("AC24Inactivity", "Could not update reminder", e);
            cancelAlarm(context);
        }
    }

    static synchronized void deliver(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("sh", Context.MODE_PRIVATE);
            SharedPreferences state =
                    context.getSharedPreferences(STATE, Context.MODE_PRIVATE);

            long lastAccess = prefs.getLong("fultacceso", 0L);
            long dueAt = dueAt(lastAccess, prefs.getInt("nid", 0));

            // Nothing is due, or it is already notified, so update does the matching cleanup.
            if (dueAt == 0L || state.getLong(POSTED_ACCESS, 0L) == lastAccess) {
                update(context);
                return;
            }

            // The stored access time may have moved forward after the alarm was armed, which
            // pushes dueAt into the future. In that case the alarm is re-armed instead of posting.
            if (System.currentTimeMillis() < dueAt) {
                arm(context, dueAt);
                return;
            }

            // When notifications are not permitted, the alarm is dropped without recording
            // anything, so a later update can arm it again.
            if (!AC24PluginReminders.allowed(context)) {
                cancelAlarm(context);
                return;
            }

            String message = prefs.getString("nim", "");

            if (message == null || message.trim().length() == 0) {
                message = context.getString(R.string.notif_inactiv_msg);
            } else {
                message = message.trim();
            }

            // withSound is 1 only when "avisos" is 0; a missing value defaults to 1 and so gives
            // 0. On O and later it is passed to config.crear_channel, and below O it turns on
            // default sound and lights.
            int withSound = prefs.getInt("avisos", 1) == 0 ? 1 : 0;

            Notification.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(
                        context,
                        config.crear_channel(context, withSound).getId()
                );
            } else {
                builder = new Notification.Builder(context);
            }

            Intent openIntent = new Intent(context, empezar.class);
            openIntent.setAction(context.getPackageName() + ".AC24_OPEN_INACTIVITY_REMINDER");

            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

            builder.setSmallIcon(R.drawable.notif)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            Bitmap largeIcon = config.ico_en_notif(context);

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && withSound == 1) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Returns without recording the access, so a later update or deliver can still post
            // for it.
            if (notificationManager == null) return;

            notificationManager.notify(TAG, 0, builder.build());
            // commit writes synchronously, so the record that blocks a repeat for this access is
            // saved before the alarm is dropped.
            state.edit()
                    .putLong(POSTED_ACCESS, lastAccess)
                    .commit();

            cancelAlarm(context);
        } catch (Exception e) {
            Log.w("AC24Inactivity", "Could not show reminder", e);
            cancelAlarm(context);
        }
    }
}
