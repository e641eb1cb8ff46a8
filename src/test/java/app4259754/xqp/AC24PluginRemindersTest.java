/*
 * Robolectric tests of the page-driven section reminders, talking to them the way the page does.
 * setUp opens section 1 and simulates a finished page load and the injected script's callback; the
 * shadow WebView then captures the init message and its port. call sends one JSON request through
 * that port and returns the last reply received on it. The tests cover scheduling, firing and
 * opening the section, cancelling, re-arming on boot, URL checks, the time window, the section
 * limit, the 12-hour gap, dropping stale entries, and refusal when notifications are off.
 */
package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AC24PluginRemindersTest.ShadowPostingWebView.class)
public class AC24PluginRemindersTest {
    private static final long HOUR = 60L * 60 * 1000;
    /**
     * The render URL that section 1 loads; instance() accepts it and returns the lowercase id.
     */
    static final String URL = "https://html.builder.example/ac24_plugins/render.php?instance_id=r4d10a01";

    /**
     * Robolectric's WebView posts no message; this one keeps the last, and its target origin.
     */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Static, so the test reaches the values without a shadow instance; each setUp overwrites
         * them with the new page's init message.
         */
        static WebMessage message;
        static Uri origin;

        @Implementation
        protected void postWebMessage(WebMessage message, Uri targetOrigin) {
            ShadowPostingWebView.message = message;
            origin = targetOrigin;
        }
    }

    private Application app;
    private empezar activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    private RoboWebMessagePort page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BillingClient.reset();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The extra "1" makes onCreate load section 1, whose bridges the tests drive.
        activity = EmpezarTest.start(new Intent(app, empezar.class).putExtra("abrir_idsecc", "1"));
        // The page finished loading and the injected client ran.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, URL);
        // The script result "null" is handed to the callback; after it the bridge posts its init
        // message.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // Port 0 of that message is the page's end of the channel; replies arrive on it.
        page = (RoboWebMessagePort) ShadowPostingWebView.message.getPorts()[0];
    }

    private JSONObject call(String action, long at, String message) throws Exception {
        // Every request has id 1. "at" and "message" are sent only for a nonzero time, so status
        // and cancel carry neither.
        JSONObject request = new JSONObject().put("id", 1).put("action", action);
        if (at != 0) request.put("at", at).put("message", message);
        page.postMessage(new WebMessage(request.toString()));
        // The reply is read right after posting, so the test expects it to have arrived
        // synchronously.
        return new JSONObject(page.getReceivedMessages().get(page.getReceivedMessages().size() - 1));
    }

    /**
     * Matches on the "section" extra; alarms without it read as 0 and never match section 1.
     */
    private ShadowAlarmManager.ScheduledAlarm sectionAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("section", 0) == 1) return alarm;
        return null;
    }

    private SharedPreferences stored() {
        // The preferences file that keeps one "section_<id>" entry per pending reminder, plus
        // "last_posted".
        return app.getSharedPreferences("ac24_plugin_reminders", Context.MODE_PRIVATE);
    }

    @Test
    public void pageSchedulesAReminderThatOpensItsSection() throws Exception {
        // The init message names the section, and it is posted only to the page's origin: scheme
        // and host, without path or query.
        assertEquals("AC24_REMINDERS_INIT_1", ShadowPostingWebView.message.getData());
        assertEquals(Uri.parse("https://html.builder.example"), ShadowPostingWebView.origin);
        long at = ShadowSystem.currentTimeMillis() + 2 * HOUR;

        assertTrue(call("schedule", at, "Hoy hay directo").getBoolean("ok"));
        JSONObject status = call("status", 0, null);
        assertTrue(status.getBoolean("can_notify"));
        assertEquals(at, status.getLong("scheduled_at"));
        // The alarm is armed at exactly the requested time, not rounded.
        assertEquals(at, sectionAlarm().triggerAtTime);

        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        alarms.fireAlarm(sectionAlarm());
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(notifications).getNotification("ac24.reminder.1", 0);
        // The section's title and the page's text become the notification's title and text.
        assertEquals("Radio", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hoy hay directo", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification opens the launcher with the section id as a string; starting
        // the activity with that intent loads the same render URL.
        assertEquals("1", open.getStringExtra("abrir_idsecc"));
        assertEquals(URL, shadowOf(EmpezarTest.start(open).webView).getLastLoadedUrl());
    }

    @Test
    public void cancelRemovesAndBootRearmsTheStoredReminder() throws Exception {
        long at = ShadowSystem.currentTimeMillis() + 5 * HOUR;
        call("schedule", at, "Uno");
        assertTrue(call("cancel", 0, null).getBoolean("ok"));
        assertEquals(0L, call("status", 0, null).getLong("scheduled_at"));
        assertNull(sectionAlarm());

        call("schedule", at, "Dos");
        // A reboot clears every alarm.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(sectionAlarm().operation);
        assertNull(sectionAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // On boot completed, restore re-arms from the stored entry at the original time.
        assertEquals(at, sectionAlarm().triggerAtTime);

        // Reopening the page drops the pending reminder.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, URL);
        // A new page finish for the same section drops its stored entry.
        assertFalse(stored().contains("section_1"));
    }

    @Test
    public void instanceAcceptsOnlyTheRenderUrlOfTheBuilderHost() {
        // Only exact https, the exact host, no user info, a single instance_id and a lowercase id
        // are accepted; every other variant yields "".
        assertEquals("r4d10a01", AC24PluginReminders.instance(URL));
        assertEquals("", AC24PluginReminders.instance(URL.replace("https", "http")));
        assertEquals("", AC24PluginReminders.instance(URL.replace("builder", "appmaker")));
        assertEquals("", AC24PluginReminders.instance(URL.replace("//", "//u@")));
        assertEquals("", AC24PluginReminders.instance(URL + "&instance_id=r4d10a01"));
        assertEquals("", AC24PluginReminders.instance(URL.replace("r4d10a01", "R4D10A01")));
    }

    @Test
    public void scheduleRefusesTimesOutsideOneMinuteTo366Days() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // 30 seconds ahead is under the one-minute minimum; 367 days is beyond the maximum, while
        // 366 days less one second is still allowed.
        assertFalse(call("schedule", now + 30_000L, "Pronto").getBoolean("ok"));
        assertFalse(call("schedule", now + 367L * 24 * HOUR, "Tarde").getBoolean("ok"));
        assertTrue(call("schedule", now + 366L * 24 * HOUR - 1000, "Justo").getBoolean("ok"));
    }

    @Test
    public void scheduleKeepsAtMost20Sections() throws Exception {
        SharedPreferences.Editor editor = stored().edit();
        // Twenty entries for sections 100 to 119 fill the limit, so a 21st section is refused.
        for (int i = 100; i < 120; i++) editor.putString("section_" + i, "{}");
        editor.commit();
        assertFalse(call("schedule", ShadowSystem.currentTimeMillis() + HOUR, "Uno más").getBoolean("ok"));
    }

    @Test
    public void deliveryWaits12HoursAfterTheLastPost() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // The last post is "now"; the reminder fires one hour later, yet it is re-armed for now +
        // 12 h, that is, 12 hours after the last post and not after the firing.
        stored().edit().putLong("last_posted", now).commit();
        call("schedule", now + HOUR, "Luego");
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        alarms.fireAlarm(sectionAlarm());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification("ac24.reminder.1", 0));
        assertEquals(now + 12 * HOUR, sectionAlarm().triggerAtTime);
    }

    @Test
    public void deliveryDropsAnEntryOlderThanThreeDays() throws Exception {
        call("schedule", ShadowSystem.currentTimeMillis() + HOUR, "Viejo");
        // Due at +1 h and delivered at +3 d 2 h, it is more than three days late, so it is dropped
        // unposted and removed from the store.
        ShadowSystemClock.advanceBy(Duration.ofDays(3).plusHours(2));
        AC24PluginReminders.deliver(app, 1);
        assertNull(shadowOf(notifications).getNotification("ac24.reminder.1", 0));
        assertFalse(stored().contains("section_1"));
    }

    @Test
    public void notificationsOffRefuseReminders() throws Exception {
        long at = ShadowSystem.currentTimeMillis() + HOUR;
        // With avisos set to 2, scheduling is refused and can_notify reads false; avisos 0 with
        // the permission denied is refused too, and granting it again allows scheduling.
        app.getSharedPreferences("sh", Context.MODE_PRIVATE).edit().putInt("avisos", 2).commit();
        JSONObject reply = call("schedule", at, "No");
        assertFalse(reply.getBoolean("ok"));
        assertFalse(reply.getBoolean("can_notify"));

        app.getSharedPreferences("sh", Context.MODE_PRIVATE).edit().putInt("avisos", 0).commit();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(call("schedule", at, "No").getBoolean("ok"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("schedule", at, "Sí").getBoolean("ok"));
    }
}
