/*
 * Checks the settings screen that MainActivity shows once the tutorial is done: which keys it
 * holds and in what order, the toggle that starts and stops PlugMeInService, and the daily
 * ScheduledService alarm armed from pref_time. openSettings keeps its ActivityController in a
 * field so later steps can pause and resume the activity. Daily alarms are read back from the
 * AlarmManager shadow as minutes from now.
 */
package net.melvelia.plugmein.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.melvelia.plugmein.R;
import net.melvelia.plugmein.activity.MainActivity;
import net.melvelia.plugmein.other.MyPreferenceCategory;
import net.melvelia.plugmein.service.PlugMeInService;
import net.melvelia.plugmein.service.ScheduledService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrefsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    /** Opens the settings as MainActivity does once the tutorial was done. */
    private PrefsFragment openSettings() {
        // commit() writes synchronously, so the flag is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return (PrefsFragment) controller.get().getFragmentManager().findFragmentById(R.id.container);
    }

    private static String hoursFromNow(int hours) {
        // Formats the local clock time shifted by the given hours and drops the seconds: at
        // 14:30:40, 1 gives "15:30" and -1 gives "13:30". Near midnight the result wraps, so 23:10
        // plus 1 gives "00:10".
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(hours)));
    }

    /** The daily alarms armed for ScheduledService, as delays in minutes from now. */
    private List<Long> dailyAlarmMinutes() {
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Every armed alarm must be an elapsed-realtime wakeup aimed at ScheduledService, so a
            // stray alarm of another kind fails the test instead of being counted.
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
            assertEquals(ScheduledService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The delay is truncated to whole minutes: a trigger 59 min 20 s ahead yields 59.
            minutes.add(TimeUnit.MILLISECONDS.toMinutes(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        }
        return minutes;
    }

    @Test
    public void screenHoldsEveryKeyAfterItsHeader() {
        PrefsFragment fragment = openSettings();
        for (String key : new String[] {"pref_start", "pref_needed_time_on", "pref_time_on", "pref_time", "alarm_delay",
                "alarm_repeat", "alarm_sound", "alarm_sound_headphones", "alarm_vibrate", "alarm_vibrate_length",
                "alarm_flashlight", "alarm_flashlight_length"}) {
            assertNotNull(key, fragment.findPreference(key));
        }

        List<String> order = new ArrayList<>();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Only the screen's direct children are walked, so the expected list shows that each
        // header sits beside its keys at the top level rather than containing them. Headers are
        // recorded by title.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            order.add(preference instanceof MyPreferenceCategory ? preference.getTitle().toString() : preference.getKey());
        }
        assertEquals(Arrays.asList("pref_start", "pref_needed_time_on", app.getString(R.string.pref_header_autorun),
                "pref_time_on", "pref_time", app.getString(R.string.pref_header_alarms),
                "alarm_delay", "alarm_repeat", app.getString(R.string.pref_header_notification),
                "alarm_sound", "alarm_sound_headphones", app.getString(R.string.pref_header_vibrate),
                "alarm_vibrate", "alarm_vibrate_length", app.getString(R.string.pref_header_flashlight),
                "alarm_flashlight", "alarm_flashlight_length"), order);
    }

    @Test
    public void startPreferenceStartsAndStopsTheNagService() {
        PrefsFragment fragment = openSettings();
        Preference start = fragment.findPreference("pref_start");
        assertEquals("Start Plug Me In", start.getTitle());

        // pref_start is the first row, position 0, as the order test shows; each click flips both
        // the service and the title.
        fragment.getListView().performItemClick(null, 0, 0);
        assertEquals(PlugMeInService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Stop Plug Me In", start.getTitle());

        fragment.getListView().performItemClick(null, 0, 0);
        assertEquals(PlugMeInService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start Plug Me In", start.getTitle());
    }

    @Test
    public void dailyRunIsArmedForTheNextStartTimeOrCancelled() {
        // pref_time is written before the activity opens, so the first arming already uses it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_time", hoursFromNow(1)).commit();
        openSettings();
        long minutes = dailyAlarmMinutes().get(0);
        // Dropping the seconds makes the real wait a little under an hour; for example, 14:30:40
        // to 15:30 is 59 min 20 s, read as 59. The lower bound leaves a minute of slack.
        assertTrue(minutes + " min", minutes >= 58 && minutes < 60);

        // A time already passed today runs tomorrow; pausing the screen re-arms from the settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_time", hoursFromNow(-1)).commit();
        controller.pause();
        // Re-arming replaces the earlier alarm rather than adding a second one.
        assertEquals(1, dailyAlarmMinutes().size());
        minutes = dailyAlarmMinutes().get(0);
        // Armed for tomorrow: 24 h minus about 1 h is just under 23 h, that is, 1378 or 1379
        // minutes.
        assertTrue(minutes + " min", minutes >= 22 * 60 + 58 && minutes < 23 * 60);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_time_on", false).commit();
        // An activity can only pause from the resumed state, hence resume() first; with the daily
        // run switched off, pausing leaves no alarm.
        controller.resume().pause();
        assertEquals(0, dailyAlarmMinutes().size());
    }
}
