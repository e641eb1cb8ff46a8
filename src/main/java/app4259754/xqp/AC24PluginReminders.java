/*
 * Keeps at most one pending reminder per section and posts it through an AlarmManager broadcast to
 * AC24ReminderReceiver. Each reminder is stored under "section_<id>" as JSON holding the instance,
 * the time "at" and the message. schedule checks permission, the section-to-instance binding, the
 * time window and the message, then saves and arms. deliver checks the stored entry again and
 * delays it so posted reminders stay at least 12 hours apart, then posts and removes it. restore
 * re-arms every stored entry. A reminder stays valid only while its section's stored URL still
 * names the same plugin instance.
 */
package app4259754.xqp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import org.json.JSONObject;

public final class AC24PluginReminders {
    private static final String PREFS = "ac24_plugin_reminders";
    private static final String PREFIX = "section_";
    /**
     * Minimum spacing between any two posted reminders across all sections, measured from the
     * "last_posted" time.
     */
    private static final long APP_GAP = 12L * 60L * 60L * 1000L;
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final String HOST = "html.builder.example";

    private AC24PluginReminders() {}

    /**
     * Returns the instance_id only for an https URL to HOST on the default port with no user info,
     * the exact render path, and exactly one instance_id that is eight lowercase letters or
     * digits. Everything else returns "". Examples: a URL repeating instance_id, or one on port
     * 8443, gives "". Parse errors also give "".
     */
    static String instance(String url) {
        try {
            Uri u = Uri.parse(url);
            if (!"https".equalsIgnoreCase(u.getScheme())
                    || !HOST.equalsIgnoreCase(u.getHost())
                    || u.getUserInfo() != null
                    || (u.getPort() != -1 && u.getPort() != 443)
                    || !"/ac24_plugins/render.php".equals(u.getPath())
                    || u.getQueryParameters("instance_id").size() != 1) return "";

            String id = u.getQueryParameter("instance_id");
            return id != null && id.matches("[a-z0-9]{8}") ? id : "";
        } catch (Exception ignored) { return ""; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Example: due at 10:00 and last posted at 08:00 the same day gives 08:00 + 12 h = 20:00. If
     * the last post was the previous morning, the due time wins. With lastPosted 0, the due time
     * always wins.
     */
    static long deliveryAt(long due, long lastPosted) {
        return Math.max(due, lastPosted + APP_GAP);
    }

    /**
     * The section must appear in the comma-separated "idseccs" list, and its "s<id>_url" must
     * parse to the same instance. An empty instance never matches, so sections whose URL fails
     * instance() cannot match either.
     */
    static boolean matchesSection(Context c, int section, String instance) {
        if (section <= 0 || instance.length() == 0) return false;
        SharedPreferences p = c.getSharedPreferences("sh", Context.MODE_PRIVATE);
        for (String sid : p.getString("idseccs", "").split(",")) {
            if (sid.equals(String.valueOf(section))) {
                return instance.equals(instance(p.getString("s" + section + "_url", "")));
            }
        }
        return false;
    }

    /**
     * Uses logicalId when it matches. Otherwise every listed section is scanned, and the result is
     * 0 when none matches or more than one does. Example: with "3,7,9" where both 7 and 9 point at
     * the instance, the result is 0. Non-numeric entries are skipped.
     */
    static int findSection(Context c, int logicalId, String instance) {
        if (matchesSection(c, logicalId, instance)) return logicalId;
        int found = 0;
        for (String sid : c.getSharedPreferences("sh", Context.MODE_PRIVATE)
                .getString("idseccs", "").split(",")) {
            try {
                int id = Integer.parseInt(sid);
                if (matchesSection(c, id, instance)) {
                    if (found != 0) return 0;
                    found = id;
                }
            } catch (NumberFormatException ex) {}
        }
        return found;
    }

    /**
     * All four checks must pass: the receiver is declared (getReceiverInfo throws otherwise, which
     * gives false), "avisos" is below 2, POST_NOTIFICATIONS is granted on API 33 and later, and
     * notifications are enabled for the app.
     */
    static boolean allowed(Context c) {
        try {
            c.getPackageManager().getReceiverInfo(
                    new ComponentName(c, AC24ReminderReceiver.class), 0);

            if (c.getSharedPreferences("sh", Context.MODE_PRIVATE).getInt("avisos", 0) >= 2) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;

            return NotificationManagerCompat.from(c).areNotificationsEnabled();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns true only after the entry is saved and the alarm is armed. Any failure leaves no
     * entry for the section.
     */
    static synchronized boolean schedule(Context c, int section, String instance,
                                         long at, String message) {
        long now = System.currentTimeMillis();

        if (!allowed(c)
                || !matchesSection(c, section, instance)
                || !validTime(now, at)
                || message == null
                || message.trim().length() == 0
                || message.length() > 500) return false;

        SharedPreferences p = prefs(c);
        int count = 0;

        // The cap of 20 counts only "section_" keys and applies only to new sections. At the cap,
        // an existing section's reminder can still be replaced.
        for (String key : p.getAll().keySet()) {
            if (key.startsWith(PREFIX)) count++;
        }

        if (!p.contains(PREFIX + section) && count >= 20) return false;

        try {
            JSONObject o = new JSONObject();
            o.put("instance", instance);
            o.put("at", at);
            o.put("message", message.trim());

            if (!p.edit().putString(PREFIX + section, o.toString()).commit()) return false;
            // A saved entry with no alarm would never fire, so it is removed again.
            if (!arm(c, section, at)) {
                cancel(c, section);
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w("AC24Reminders", "Could not save reminder", e);
            cancel(c, section);
            return false;
        }
    }

    /**
     * The section is both the request code and part of the data URI, so each section gets its own
     * PendingIntent and cancelling one leaves the others alone.
     */
    private static PendingIntent alarmIntent(Context c, int section, int flags) {
        Intent i = new Intent(c, AC24ReminderReceiver.class);
        i.setAction(c.getPackageName() + ".AC24_PLUGIN_REMINDER");
        i.setData(Uri.parse("ac24-reminder://local/" + section));
        i.putExtra("section", section);
        return PendingIntent.getBroadcast(
                c,
                section,
                i,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The one-hour window means the broadcast can arrive up to an hour after the requested time.
     */
    private static boolean arm(Context c, int section, long at) {
        try {
            AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (a == null) return false;

            a.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    at,
                    60L * 60L * 1000L,
                    alarmIntent(c, section, PendingIntent.FLAG_UPDATE_CURRENT)
            );
            return true;
        } catch (Exception e) {
            Log.w("AC24Reminders", "Could not schedule reminder", e);
            return false;
        }
    }

    /**
     * Removes the stored entry, the pending alarm and any posted notification for the section. Ids
     * of 0 or below are ignored.
     */
    static synchronized void cancel(Context c, int section) {
        if (section <= 0) return;

        prefs(c).edit().remove(PREFIX + section).commit();

        try {
            PendingIntent i = alarmIntent(c, section, PendingIntent.FLAG_NO_CREATE);
            if (i != null) {
                AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                if (a != null) a.cancel(i);
                i.cancel();
            }

            NotificationManager n =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

            if (n != null) n.cancel("ac24.reminder." + section, 0);
        } catch (Exception e) {
            Log.w("AC24Reminders", "Could not cancel reminder", e);
        }
    }

    /**
     * Returns 0 when nothing is stored, since the "{}" default has no "at", or when the JSON fails
     * to parse.
     */
    static synchronized long scheduledAt(Context c, int section) {
        try {
            return new JSONObject(
                    prefs(c).getString(PREFIX + section, "{}")
            ).optLong("at", 0L);
        } catch (Exception ignored) { return 0L; }
    }

    static synchronized void deliver(Context c, int section) {
        SharedPreferences p = prefs(c);

        try {
            if (!p.contains(PREFIX + section)) return;

            JSONObject o = new JSONObject(p.getString(PREFIX + section, "{}"));
            long at = o.optLong("at", 0L);
            long now = System.currentTimeMillis();

            // The entry is dropped if permission was lost, the section no longer points at the
            // instance, "at" is missing, or delivery is more than three days late. Example: at
            // Monday 09:00 and now Thursday 09:01 is over 3 × DAY late, so it is cancelled.
            if (!allowed(c)
                    || !matchesSection(c, section, o.optString("instance"))
                    || at <= 0L
                    || now - at > 3L * DAY) {
                cancel(c, section);
                return;
            }

            long posted = p.getLong("last_posted", 0L);
            long show = deliveryAt(at, posted);

            // The spacing rule postpones delivery to show; the three-day limit above is still
            // measured from "at".
            if (now < show) {
                if (!arm(c, section, show)) cancel(c, section);
                return;
            }

            SharedPreferences prefs =
                    c.getSharedPreferences("sh", Context.MODE_PRIVATE);

            int withSound = prefs.getInt("avisos", 1) == 0 ? 1 : 0;

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(
                        c,
                        config.crear_channel(c, withSound).getId()
                );
            } else {
                b = new Notification.Builder(c);
            }

            // Uses the section's "s<id>_tit" as the title, falling back to the app label when
            // empty.
            String title = prefs.getString("s" + section + "_tit", "");

            if (title.length() == 0) {
                title = c.getApplicationInfo()
                        .loadLabel(c.getPackageManager())
                        .toString();
            }

            // The action and the request code both include the section, so each section's tap
            // intent stays distinct. "abrir_idsecc" carries the section id as a string.
            Intent open = new Intent(c, empezar.class);
            open.setAction(c.getPackageName() + ".AC24_OPEN_PLUGIN_REMINDER." + section);
            open.putExtra("abrir_idsecc", String.valueOf(section));

            PendingIntent content = PendingIntent.getActivity(
                    c,
                    section,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            b.setSmallIcon(R.drawable.notif)
                    .setContentTitle(title)
                    .setContentText(o.getString("message"))
                    .setStyle(new Notification.BigTextStyle().bigText(o.getString("message")))
                    .setContentIntent(content)
                    .setAutoCancel(true);

            Bitmap big = config.ico_en_notif(c);
            if (big != null) b.setLargeIcon(big);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && withSound == 1) {
                b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }

            NotificationManager n =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

            if (n == null) {
                cancel(c, section);
                return;
            }

            n.notify("ac24.reminder." + section, 0, b.build());

            // Removing the entry and setting last_posted happen in one commit. last_posted feeds
            // deliveryAt for the next reminder.
            p.edit()
                    .remove(PREFIX + section)
                    .putLong("last_posted", now)
                    .commit();
        } catch (Exception e) {
            Log.w("AC24Reminders", "Could not show reminder", e);
            cancel(c, section);
        }
    }

    /**
     * Each stored entry is either cancelled by the same rules deliver uses or re-armed no earlier
     * than one minute from now.
     */
    static synchronized void restore(Context c) {
        for (Map.Entry<String, ?> entry : prefs(c).getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX)) continue;

            try {
                int section = Integer.parseInt(
                        entry.getKey().substring(PREFIX.length())
                );

                JSONObject o = new JSONObject(String.valueOf(entry.getValue()));
                long at = o.optLong("at", 0L);
                long now = System.currentTimeMillis();

                if (!allowed(c)
                        || !matchesSection(c, section, o.optString("instance"))
                        || at <= 0L
                        || now - at > 3L * DAY) {
                    cancel(c, section);
                } else if (!arm(
                        c,
                        section,
                        Math.max(at, now + 60L * 1000L)
                )) {
                    cancel(c, section);
                }
            } catch (Exception ignored) {
                // A key whose suffix is not a number, or whose value is not valid JSON, is removed
                // on its own without touching the others.
                prefs(c).edit().remove(entry.getKey()).commit();
            }
        }
    }

    /**
     * True only for times from one minute ahead to 366 days ahead, both ends included.
     */
    static boolean validTime(long now, long at) {
        return at >= now + 60L * 1000L && at <= now + 366L * DAY;
    }
}
