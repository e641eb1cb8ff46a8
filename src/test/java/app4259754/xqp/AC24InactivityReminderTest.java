/*
 * Robolectric tests of the inactivity reminder, driven from a real start of the launcher activity
 * through EmpezarTest.start. Each test finds the reminder's alarm by its intent action, moves the
 * clock forward, then fires the alarm or calls deliver directly, and checks the notification
 * posted under tag "ac24.inactivity" with id 0. The tests cover the due time, the tap target,
 * single delivery, the custom message, early firing and the bounds of dueAt.
 */
package app4259754.xqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AC24InactivityReminderTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted in each setUp because the reminders refuse to post without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BillingClient.reset();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose saved intent carries the inactivity action, or null
     * when none is armed.
     */
    private ShadowAlarmManager.ScheduledAlarm inactivityAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (AC24InactivityReminder.action(app).equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    @Test
    public void remindsOnceNidDaysAfterTheVisitAndOpensTheApp() {
        EmpezarTest.start(null);
        long visit = app.getSharedPreferences("sh", Context.MODE_PRIVATE).getLong("fultacceso", 0L);
        ShadowAlarmManager.ScheduledAlarm alarm = inactivityAlarm();
        // Due exactly three days after the visit time that onCreate stored.
        assertEquals(visit + 3 * DAY, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        // The clock is moved before firing so that delivery sees the reminder as due.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        alarms.fireAlarm(alarm);
        // Lets the broadcast reach AC24ReminderReceiver on the main looper.
        ShadowLooper.idleMainLooper();

        Notification posted = shadowOf(notifications).getNotification("ac24.inactivity", 0);
        assertEquals(app.getString(R.string.notif_inactiv_msg),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(empezar.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Once delivered, the reminder arms no further alarm.
        assertNull(inactivityAlarm());

        // Sending the same intent again posts nothing: one visit yields one reminder.
        notifications.cancelAll();
        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void postsTheOwnMessageAndRearmsAnEarlyAlarm() {
        // A custom message with surrounding spaces; the posted text is expected trimmed.
        app.getSharedPreferences("sh", Context.MODE_PRIVATE).edit().putString("nim", " Vuelve pronto ").commit();
        EmpezarTest.start(null);
        // Delivering right away is earlier than the due time, so nothing is posted and the alarm
        // keeps its due time; four days later it is past due.
        long due = inactivityAlarm().triggerAtTime;

        // The visit moved later since the alarm was armed: it fires before the due time.
        AC24InactivityReminder.deliver(app);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(due, inactivityAlarm().triggerAtTime);

        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        AC24InactivityReminder.deliver(app);
        assertEquals("Vuelve pronto", shadowOf(notifications).getNotification("ac24.inactivity", 0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void dueAtRejectsMissingOrOverflowingInputs() {
        // dueAt returns 0 when the visit time is 0, when the day count is 0, or when the sum would
        // overflow a long, as with Long.MAX_VALUE - DAY plus two days.
        assertEquals(0L, AC24InactivityReminder.dueAt(0L, 3));
        assertEquals(0L, AC24InactivityReminder.dueAt(1000L, 0));
        assertEquals(0L, AC24InactivityReminder.dueAt(Long.MAX_VALUE - DAY, 2));
        // 1000 + 3 × 86,400,000 = 259,201,000.
        assertEquals(1000L + 3 * DAY, AC24InactivityReminder.dueAt(1000L, 3));
    }
}
