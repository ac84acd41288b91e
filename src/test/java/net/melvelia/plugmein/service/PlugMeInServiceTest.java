/*
 * Exercises PlugMeInService under Robolectric. It covers the boot broadcast that arms the daily
 * ScheduledService run, the ongoing notification counting screen-on minutes with dismiss and
 * snooze, stopping on a charger, and the AlarmService alarm armed on screen-off. The service posts
 * from background threads that sleep a minute between checks. So tests move the clock with
 * ShadowSystemClock, interrupt those threads with wake, and poll with await. Results are read back
 * from the NotificationManager and AlarmManager shadows.
 */
package net.melvelia.plugmein.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.melvelia.plugmein.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PlugMeInServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service's threads post from the background: wait a few seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s in all; the final assertTrue fails the test if
        // the condition is still false. It is package-private so AlarmServiceTest can reuse it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Notification notification() {
        // The service posts its notification under id 0; null means none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** The notification's text, "null" when it has none, "" while the service reposts it. */
    private String notificationText() {
        Notification shown = notification();
        // For a null CharSequence, String.valueOf takes the Object overload, which is how a
        // missing text becomes "null".
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static String target(ScheduledAlarm alarm) {
        // Names the component of the intent saved in the alarm's PendingIntent, that is, which
        // service the alarm would start.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    /** The service's threads started since earlier, which sleep a minute between checks. */
    private static List<Thread> serviceThreads(Set<Thread> earlier) {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Frames of PlugMeInService's nested or anonymous classes carry a "$" after the class
            // name. That picks out its worker threads even while they sleep, and threads from the
            // earlier snapshot are left out.
            if (!earlier.contains(thread) && Arrays.toString(thread.getStackTrace()).contains(PlugMeInService.class.getName() + "$")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Wakes only those on the advanced clock: an earlier test's threads could clear this test's notification. */
    private static void wake(Set<Thread> earlier) {
        for (Thread thread : serviceThreads(earlier)) {
            // Interrupting cuts a thread's minute-long sleep short, so it re-checks at once
            // against the advanced shadow clock.
            thread.interrupt();
        }
    }

    private ServiceController<PlugMeInService> startNag() throws InterruptedException {
        // startCommand(0, 1) passes no flags and start id 1; later commands use 2 and 3, so each
        // looks like a new start.
        ServiceController<PlugMeInService> nag = Robolectric.buildService(PlugMeInService.class).create().startCommand(0, 1);
        // The first notification comes from a background thread, so it is awaited rather than read
        // right away.
        await(() -> notification() != null);
        return nag;
    }

    /** Taps a notification action: the service gets the intent that the action carries. */
    private void tap(ServiceController<PlugMeInService> nag, int action) {
        // Replays the intent held by the action's PendingIntent as a new start command. Index 0 is
        // dismiss and 1 is snooze, as the notification test asserts.
        nag.withIntent(shadowOf(notification().actions[action].actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    @Test
    public void bootArmsTheDailyRunWhichStartsTheNagService() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms().size());
        assertEquals(ScheduledService.class.getName(), target(alarms().get(0)));

        Intent daily = shadowOf(alarms().get(0).operation).getSavedIntent();
        Robolectric.buildService(ScheduledService.class, daily).create().startCommand(0, 1);
        // ScheduledService is an IntentService, so onHandleIntent runs on its worker thread and
        // the started service appears only later.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(PlugMeInService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootArmsNothingWhenTheDailyRunIsOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_on", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void notificationCountsScreenMinutesBeforeAnyAlarmWithDismissAndSnooze() throws InterruptedException {
        ServiceController<PlugMeInService> nag = startNag();
        Notification shown = notification();

        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text reads as the waiting string, a minute count and the minutesOn string, separated
        // by spaces.
        assertTrue(notificationText(), notificationText().startsWith(app.getString(R.string.waiting) + " "));
        assertTrue(notificationText(), notificationText().endsWith(" " + app.getString(R.string.minutesOn)));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.action_dismiss), shown.actions[0].title.toString());
        assertEquals(app.getString(R.string.action_snooze), shown.actions[1].title.toString());

        // Before the screen was on long enough, screen-off arms no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms().isEmpty());

        tap(nag, 1);
        // After snooze the text ends in the plain minutes string instead of the screen-on wording.
        await(() -> notificationText().endsWith(" " + app.getString(R.string.minutes)));
        nag.destroy();
    }

    @Test
    public void aSecondSnoozeRunsItsWholeLengthPastTheEndOfTheFirst() throws InterruptedException {
        // Threads alive before this test are snapshotted, so only this test's service threads are
        // woken and counted.
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<PlugMeInService> nag = startNag();
        Intent snooze = shadowOf(notification().actions[1].actionIntent).getSavedIntent();

        nag.withIntent(snooze).startCommand(0, 2);
        // advanceBy moves Robolectric's clock; the service's threads see the new time when they
        // next wake.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        nag.withIntent(snooze).startCommand(0, 3);
        // 11 minutes in: the first 10-minute snooze is over and its thread ends; the second has 6 minutes left.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        wake(earlier);
        // Waits until exactly one new service thread remains, the second snooze's, and the text
        // shows its 6 minutes.
        await(() -> serviceThreads(earlier).size() == 1 && notificationText().equals("6 " + app.getString(R.string.minutes)));
        nag.destroy();
    }

    @Test
    public void dismissStopsTheServiceWhichClearsItsNotificationAndRearmsTheDailyRun() throws InterruptedException {
        ServiceController<PlugMeInService> nag = startNag();

        tap(nag, 0);
        // Dismiss makes the service call stopSelf. Clearing the notification and re-arming the
        // daily run are checked after nag.destroy() runs the service's teardown.
        assertTrue(shadowOf(nag.get()).isStoppedBySelf());
        nag.destroy();

        assertNull(notification());
        assertEquals(1, alarms().size());
        assertEquals(ScheduledService.class.getName(), target(alarms().get(0)));
    }

    @Test
    public void onlyAnAcOrUsbChargerStopsTheService() throws InterruptedException {
        for (int plugged : new int[] {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB}) {
            ServiceController<PlugMeInService> nag = startNag();
            // -1 is no charger value, so this battery change must not stop the service.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, -1));
            ShadowLooper.idleMainLooper();
            assertFalse(shadowOf(nag.get()).isStoppedBySelf());

            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(nag.get()).isStoppedBySelf());
            // Each pass starts and destroys its own service, so the USB pass does not see the
            // stopped state left by the AC pass.
            nag.destroy();
        }
    }

    @Test
    public void afterEnoughScreenTimeScreenOffArmsTheAlarmAndScreenOnCancelsIt() throws InterruptedException {
        // A needed screen time of "1" lets two simulated minutes pass the threshold.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_needed_time_on", "1").commit();
        Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<PlugMeInService> nag = startNag();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        wake(earlier);
        // Once enough screen time is counted the notification has no text, which notificationText
        // reports as "null".
        await(() -> notificationText().equals("null"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmService.class.getName(), target(alarm));
        // The shadow clock does not run on its own, so the trigger equals now plus exactly 30000
        // ms, a one-shot 30 s delay given interval 0.
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(alarms().isEmpty());

        // The service reads changed settings at once: a repeating alarm every 10 s.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_repeat", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(10000, alarms().get(0).interval);
        nag.destroy();
    }
}
