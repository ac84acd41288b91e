/*
 * Schedules a wake-up alarm that starts ScheduledService at the daily time stored in preferences.
 * onReceive keeps the Context in a field because loadSettings and scheduleTomorrow both read it,
 * so it must be set before either runs. Nothing is scheduled when the auto-run preference is off.
 */
package net.melvelia.plugmein.other;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.melvelia.plugmein.service.ScheduledService;

public class AutoStartUp extends BroadcastReceiver {

    String runTime, screenOnTime, snoozeDuration, alarmDelay, repeatDelay,  vibrateLength;
    boolean autoRun, vibrate, repeat;
    Set<String> dismissActions;
    Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        scheduleTomorrow();
    }

    public void loadSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        autoRun = defaultSharedPreferences.getBoolean("pref_time_on", true);
        // Parsed by scheduleTomorrow as hours before the colon and minutes after it, so the
        // default "22:00" means 22:00 on the 24-hour clock.
        runTime = defaultSharedPreferences.getString("pref_time", "22:00");
        screenOnTime = defaultSharedPreferences.getString("pref_needed_time_on", "10");
        Set<String> defaultActions = new HashSet<>();
        dismissActions = defaultSharedPreferences.getStringSet("pref_dismiss_actions", defaultActions);
        vibrate = defaultSharedPreferences.getBoolean("alarm_vibrate", true);
        vibrateLength = defaultSharedPreferences.getString("alarm_vibrate_length", "5");
        alarmDelay = defaultSharedPreferences.getString("alarm_delay", "30");
        repeat = defaultSharedPreferences.getBoolean("alarm_repeat", false);
        repeatDelay = "10";
        snoozeDuration = "10";

    }

    public void scheduleTomorrow() {
        loadSettings();

        if (autoRun) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent autoRunIntent = new Intent(context, ScheduledService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, CommonConstants.PLUG_REQUEST_CODE, autoRunIntent, 0);
            // Cancelling both the alarm and the PendingIntent leaves at most one start pending
            // under PLUG_REQUEST_CODE. The cancelled intent can't be reused, so a fresh one is
            // fetched before the alarm is set.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            // For example, "22:00" gives hour "22" and min "00", which parse to 22 and 0.
            String hour = runTime.replaceAll(":.*", "");
            String min = runTime.replaceAll(".*:", "");

            int hours = Integer.valueOf(hour);
            int mins = Integer.valueOf(min);

            then.set(Calendar.HOUR_OF_DAY, hours);
            then.set(Calendar.MINUTE, mins);
            then.set(Calendar.SECOND, 0);

            // If the time has passed today, aim for tomorrow: at 23:00 with "22:00", then becomes
            // 22:00 the next day.
            if (now.getTime().after(then.getTime())) {
                then.add(Calendar.DAY_OF_MONTH, 1);
            }

            // then is not before now here, so the difference is negated into a delay. In that
            // example it is 23 hours, added to elapsed realtime.
            Long alarm = now.getTimeInMillis() - then.getTimeInMillis();
            if (alarm < 0)
                alarm = -alarm;
            pendingIntent = PendingIntent.getService(context, CommonConstants.PLUG_REQUEST_CODE, autoRunIntent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarm, pendingIntent);

        }
    }
}
