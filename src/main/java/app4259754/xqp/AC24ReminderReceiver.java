package app4259754.xqp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of both reminders, and re-arms them after a reboot, when every alarm is
 * gone.
 */
public class AC24ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AC24InactivityReminder.action(context).equals(action)) {
            AC24InactivityReminder.deliver(context);
        } else if ((context.getPackageName() + ".AC24_PLUGIN_REMINDER").equals(action)) {
            AC24PluginReminders.deliver(context, intent.getIntExtra("section", 0));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            AC24PluginReminders.restore(context);
            AC24InactivityReminder.update(context);
        }
    }

}
