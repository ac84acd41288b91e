/*
 * Tracks screen-on time until the phone is charged. It shows an ongoing notification with the
 * minutes left plus dismiss and snooze buttons. Once the required time is met, it arms
 * AlarmService each time the screen turns off and cancels it when the screen turns on. Plugging in
 * on AC or USB, or the dismiss button, stops the service; onDestroy then cancels the alarm and
 * notification and schedules ScheduledService for the next day. Counting and snoozing run on
 * worker threads that share the flag fields with the broadcast receivers and poll them once a
 * minute.
 */
package net.melvelia.plugmein.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import net.melvelia.plugmein.R;
import net.melvelia.plugmein.activity.MainActivity;
import net.melvelia.plugmein.other.CommonConstants;

public class PlugMeInService extends Service {

    /**
     * screenOnLongEnough turns true once the required minutes pass and then stays true, which
     * stops counting and lets screenOff arm the alarm. onDestroy also sets it to end the counter
     * thread.
     */
    private boolean screenOnLongEnough = false, screenOn = false;
    /**
     * Minutes left as shown in the notification; only countTime updates it.
     */
    private float remainingScreenOnTime = 0;
    private boolean snooze = false;
    /**
     * Incremented by each snooze; a snooze thread keeps running only while its number is the
     * latest.
     */
    private int snoozes = 0;
    private long remainingSnoozeTime = 0;
    /**
     * The elapsedRealtime base of the current screen-on count.
     */
    private long startTime;
    String runTime, screenOnTime, snoozeDuration, alarmDelay, repeatDelay, vibrateLength;
    boolean autoRun, vibrate, repeat;
    Set<String> dismissActions;
    /**
     * Set by onDestroy so worker threads that wake later don't post the notification again.
     */
    boolean end = false;
    NotificationManager notificationManager;
    BroadcastReceiver screenReceiver, usbReceiver;
    SharedPreferences defaultSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        start();
        // Reads the current screen state first, since countTime's loop runs only while screenOn is
        // true. If the service starts with the screen off, counting waits for the screen-on
        // broadcast.
        checkScreen();
        countTime();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(CommonConstants.ACTION_DISMISS)) {
            // Stopping the service leads to onDestroy, which cancels the alarm and schedules the
            // next day's start.
            stopSelf();
            Intent stopIntent = new Intent(getApplicationContext(), PlugMeInService.class);
            stopService(stopIntent);
        } else if (intent != null && intent.getAction() != null
                && intent.getAction().equals(CommonConstants.ACTION_SNOOZE)) {
            snooze();
        }
        // A snooze arrives as a new start command to the running instance, so the counters and
        // flags carry over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started; binding to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void snooze() {
        // Setting snooze ends countTime's loop at its next check and keeps screenOff from arming
        // the alarm.
        snooze = true;
        final int thisSnooze = ++snoozes;
        final long snoozeStartTime = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            public void run() {
                // Loop re-checks once a minute, so the snooze can overrun its duration by up to a
                // minute; a newer snooze replaces this one.
                while (snooze && thisSnooze == snoozes) {
                    // Minutes left, rounded up through integer division. A 10-minute snooze 30 s
                    // in gives -(-570 / 60) + 1 = 10, with the division truncating to -9.
                    long calculateRemainingTime = -(((SystemClock.elapsedRealtime() - (snoozeStartTime + (Integer.valueOf(snoozeDuration) * 60 * 1000))) / 1000) / 60) + 1;

                    // Past the snooze end the flag clears, which also ends this loop, and the
                    // notification goes back to the screen-on text.
                    if (SystemClock.elapsedRealtime() > (snoozeStartTime + (Integer.valueOf(snoozeDuration) * 60 * 1000))) {
                        snooze = false;
                        showNotification();
                        // Counting stopped for the snooze: resume it.
                        if (!screenOnLongEnough) countTime();
                    } else {
                        remainingSnoozeTime = calculateRemainingTime;
                        showNotification();
                    }

                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();
    }


    private void checkScreen() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();
    }

    private void countTime() {
        // Each call resets the base, so the required minutes must pass in one unbroken stretch
        // since the last screen-on or snooze end.
        startTime = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            public void run() {
                boolean first = true;
                // Exits when the screen turns off, the threshold is met or a snooze starts;
                // screenOn() or a snooze's end starts a new counter, which restarts startTime.
                while (screenOn && !screenOnLongEnough && !snooze) {
                    if (screenOn) {
                        // Same rounding as the snooze: with screenOnTime "10", 3.5 minutes in
                        // gives -(-390 / 60) + 1 = 7.
                        long calculateRemainingTime = -(((SystemClock.elapsedRealtime() - (startTime + (Integer.valueOf(screenOnTime) * 60 * 1000))) / 1000) / 60) + 1;

                        // The minute count is re-parsed on each pass, so a changed preference
                        // applies to the running count.
                        if (SystemClock.elapsedRealtime() > (startTime + (Integer.valueOf(screenOnTime) * 60 * 1000))) {
                            screenOnLongEnough = true;
                            showNotification();
                        } else if (first) {
                            first = false;
                            remainingScreenOnTime = calculateRemainingTime;
                            showNotification();
                        } else if (calculateRemainingTime != remainingScreenOnTime && screenOn) {
                            remainingScreenOnTime = calculateRemainingTime;
                            showNotification();
                        }
                    }
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }).start();

    }

    private void showNotification() {
        // Notification id 0 is shared by every post and by onDestroy's cancel.
        notificationManager.cancel(0);
        Intent dismiss = new Intent(this, PlugMeInService.class);
        dismiss.setAction(CommonConstants.ACTION_DISMISS);
        // Dismiss and snooze use the same request code but different actions, so the system keeps
        // them as separate PendingIntents.
        PendingIntent piDismiss = PendingIntent.getService(this, 0, dismiss, 0);
        Intent snoozeIntent = new Intent(this, PlugMeInService.class);
        snoozeIntent.setAction(CommonConstants.ACTION_SNOOZE);
        PendingIntent piSnooze = PendingIntent.getService(this, 0, snoozeIntent, 0);


        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentTitle(getString(R.string.app_name));
        // Snooze text wins over the countdown. Once the threshold is met and no snooze is running,
        // only the title is shown.
        if (snooze) {
            int remainingSnooze = Math.round(remainingSnoozeTime);
            if (remainingSnooze != 1)
                mBuilder.setContentText(remainingSnooze + " " + getString(R.string.minutes));
            else
                mBuilder.setContentText(remainingSnooze + " " + getString(R.string.minute));
        } else if (!screenOnLongEnough) {
            int remaining = Math.round(remainingScreenOnTime);
            if (remaining != 1)
                mBuilder.setContentText(getString(R.string.waiting) + " " + remaining + " " + getString(R.string.minutesOn));
            else
                mBuilder.setContentText(getString(R.string.waiting) + " " + remaining + " " + getString(R.string.minuteOn));
        }
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.ic_stat_icon);
        // Ongoing, so the user can't swipe it away and the buttons stay reachable.
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.addAction(R.drawable.ic_action_dismiss, getString(R.string.action_dismiss), piDismiss);
        mBuilder.addAction(R.drawable.ic_action_snooze, getString(R.string.action_snooze), piSnooze);
        mBuilder.setColor(getResources().getColor(R.color.primary));

        if (!end) {
            notificationManager.notify(0, mBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // end and screenOnLongEnough are set first so the worker threads stop posting and
        // counting.
        end = true;
        screenOnLongEnough = true;
        if (usbReceiver != null) unregisterReceiver(usbReceiver);
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmService.class);
        // Matches screenOff's PendingIntent by class and request code, so a pending or repeating
        // alarm is cancelled.
        PendingIntent pendingIntent = PendingIntent.getService(this, CommonConstants.ALARM_REQUEST_CODE, alarmIntent, 0);
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
        notificationManager.cancel(0);
        // scheduleTomorrow calls loadSettings, which registers the listener again, so the
        // unregister has to come after it.
        scheduleTomorrow();
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(myPrefListener);

    }

    /**
     * Assigned at construction, before onCreate's loadSettings registers it. Any preference change
     * reloads every setting, and the threads pick up new values on their next pass because they
     * parse the strings each time.
     */
    SharedPreferences.OnSharedPreferenceChangeListener myPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            loadSettings();
        }
    };

    public void start() {
        loadSettings();
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once, and
        // a phone already charging stops the service right away.
        listenForUSBConnect();
        listenForScreenOnOff();
    }

    public void listenForUSBConnect() {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 when the extra is missing. Only AC and USB stop the service; wireless and
                // other values don't.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    stopSelf();
                } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    stopSelf();
                }

            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(usbReceiver, batteryFilter);
    }

    public void listenForScreenOnOff() {
        final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOff();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn();
                }
            }
        };

        registerReceiver(screenReceiver, screenFilter);
    }

    public void screenOff() {
        // The alarm is armed only after the required screen time and never during a snooze.
        if (screenOnLongEnough && !snooze) {
            // Both values are seconds: the default "30" waits 30000 ms, and a repeating alarm
            // fires every 10000 ms.
            int delay = Integer.valueOf(alarmDelay) * 1000;
            int rDelay = Integer.valueOf(repeatDelay) * 1000;
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(this, AlarmService.class);
            // Uses the same class and request code as screenOn and onDestroy, so their cancels
            // reach this alarm and a new set replaces an older one.
            PendingIntent pendingIntent = PendingIntent.getService(this, CommonConstants.ALARM_REQUEST_CODE, alarmIntent, 0);

            if (repeat) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, rDelay, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
            }


        }
        // Clearing the flag ends countTime's loop at its next check.
        screenOn = false;
    }

    public void screenOn() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, CommonConstants.ALARM_REQUEST_CODE, alarmIntent, 0);
        // Turning the screen on cancels a pending or repeating alarm.
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);

        screenOn = true;
        // Counting restarts only until the threshold is met.
        if (!screenOnLongEnough) {
            countTime();
        }
    }

    public void loadSettings() {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(myPrefListener);

        autoRun = defaultSharedPreferences.getBoolean("pref_time_on", true);
        runTime = defaultSharedPreferences.getString("pref_time", "22:00");
        screenOnTime = defaultSharedPreferences.getString("pref_needed_time_on", "10");
        Set<String> defaultActions = new HashSet<>();
        dismissActions = defaultSharedPreferences.getStringSet("pref_dismiss_actions", defaultActions);
        vibrate = defaultSharedPreferences.getBoolean("alarm_vibrate", true);
        vibrateLength = defaultSharedPreferences.getString("alarm_vibrate_length", "5");
        alarmDelay = defaultSharedPreferences.getString("alarm_delay", "30");
        repeat = defaultSharedPreferences.getBoolean("alarm_repeat", false);
        // Fixed rather than read: the repeat interval is used as seconds in screenOff and the
        // snooze length as minutes in snooze.
        repeatDelay = "10";
        snoozeDuration = "10";

    }

    public void scheduleTomorrow() {
        loadSettings();

        // Same daily scheduling and request code as AutoStartUp, so whichever runs last leaves the
        // single pending start.
        if (autoRun) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent autoRunIntent = new Intent(this, ScheduledService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, CommonConstants.PLUG_REQUEST_CODE, autoRunIntent, 0);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            String hour = runTime.replaceAll(":.*", "");
            String min = runTime.replaceAll(".*:", "");

            int hours = Integer.valueOf(hour);
            int mins = Integer.valueOf(min);

            then.set(Calendar.HOUR_OF_DAY, hours);
            then.set(Calendar.MINUTE, mins);
            then.set(Calendar.SECOND, 0);

            if (now.getTime().after(then.getTime())) {
                then.add(Calendar.DAY_OF_MONTH, 1);
            }

            Long alarm = now.getTimeInMillis() - then.getTimeInMillis();
            if (alarm < 0)
                alarm = -alarm;
            pendingIntent = PendingIntent.getService(this, CommonConstants.PLUG_REQUEST_CODE, autoRunIntent, 0);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarm, pendingIntent);

        }
    }
}
