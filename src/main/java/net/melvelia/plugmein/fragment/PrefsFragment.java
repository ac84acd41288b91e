/*
 * Shows the settings as one preference screen built from six XML resources with category headers,
 * and keeps a start/stop entry in step with whether PlugMeInService is running. It also maintains
 * one wake-up alarm for ScheduledService. scheduleTomorrow reads the autorun flag and time from
 * default shared preferences and cancels any earlier alarm under PLUG_REQUEST_CODE. If autorun is
 * on, it then sets an alarm for the next occurrence of that time. The alarm is rebuilt in
 * onCreate, onPause and onDetach, so edits take effect when the user leaves the screen.
 */
package net.melvelia.plugmein.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Calendar;

import net.melvelia.plugmein.R;
import net.melvelia.plugmein.other.CommonConstants;
import net.melvelia.plugmein.other.MyPreferenceCategory;
import net.melvelia.plugmein.service.PlugMeInService;
import net.melvelia.plugmein.service.ScheduledService;

public class PrefsFragment extends PreferenceFragment {

    /**
     * Set to the host in onAttach and cleared in onDetach; onButtonPressed skips the call while it
     * is null.
     */
    private OnFragmentInteractionListener mListener;

    boolean autoRun;
    String runTime;

    Preference startPreference;

    /**
     * Holds the service state as this fragment last saw it. Clicks toggle from this flag instead
     * of querying the system, and onResume refreshes it.
     */
    boolean serviceRunning = false;

    public static PrefsFragment newInstance() {
        PrefsFragment fragment = new PrefsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public PrefsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        // Scheduling here lines the alarm up with the stored settings each time the fragment is
        // created.
        setupSimplePreferencesScreen();
        scheduleTomorrow();

    }


    private void setupSimplePreferencesScreen() {
        // Load each preference resource into the single screen, separated by category headers.

        addPreferencesFromResource(R.xml.pref_general);
        // Each header is appended after the previous resource's entries, so it sits above the
        // group loaded next: autorun heads pref_schedule, alarms heads pref_alarm, and so on.
        MyPreferenceCategory autorunCategory = new MyPreferenceCategory(getActivity().getApplicationContext());
        autorunCategory.setTitle(R.string.pref_header_autorun);
        getPreferenceScreen().addPreference(autorunCategory);

        addPreferencesFromResource(R.xml.pref_schedule);
        MyPreferenceCategory alarmsCategory = new MyPreferenceCategory(getActivity().getApplicationContext());
        alarmsCategory.setTitle(R.string.pref_header_alarms);
        getPreferenceScreen().addPreference(alarmsCategory);

        // add preference information
        addPreferencesFromResource(R.xml.pref_alarm);

        MyPreferenceCategory notificationCategory = new MyPreferenceCategory(getActivity().getApplicationContext());
        notificationCategory.setTitle(R.string.pref_header_notification);
        getPreferenceScreen().addPreference(notificationCategory);

        // add preference information
        addPreferencesFromResource(R.xml.pref_notification);

        MyPreferenceCategory vibrateCategory = new MyPreferenceCategory(getActivity().getApplicationContext());
        vibrateCategory.setTitle(R.string.pref_header_vibrate);
        getPreferenceScreen().addPreference(vibrateCategory);

        // add preference information
        addPreferencesFromResource(R.xml.pref_vibrate);

        MyPreferenceCategory flashlightCategory = new MyPreferenceCategory(getActivity().getApplicationContext());
        flashlightCategory.setTitle(R.string.pref_header_flashlight);
        getPreferenceScreen().addPreference(flashlightCategory);

        // add preference information
        addPreferencesFromResource(R.xml.pref_flashlight);

        // pref_start has to be declared in one of the loaded resources, or the calls on
        // startPreference below throw.
        startPreference = findPreference("pref_start");

        if(isMyServiceRunning(PlugMeInService.class)) {
            startPreference.setTitle("Stop Plug Me In");
            serviceRunning = true;
        } else {
            serviceRunning = false;
        }
        // start or stop the service from the start button
        startPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!serviceRunning) {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), PlugMeInService.class));
                    startPreference.setTitle("Stop Plug Me In");
                    serviceRunning = true;
                } else {
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), PlugMeInService.class));
                    startPreference.setTitle("Start Plug Me In");
                    serviceRunning = false;
                }


                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a service matches by its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public void loadSettings() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        autoRun = p.getBoolean("pref_time_on", true);
        // Defaults are autorun on and the time "22:00" in HH:MM form.
        runTime = p.getString("pref_time", "22:00");
    }

    public void scheduleTomorrow() {
        loadSettings();

        AlarmManager am = (AlarmManager)getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getActivity().getApplicationContext(), ScheduledService.class);
        PendingIntent pi = PendingIntent.getService(getActivity().getApplicationContext(), CommonConstants.PLUG_REQUEST_CODE,
                i, 0);
        // Cancelling both the alarm and the PendingIntent means that turning autorun off leaves no
        // alarm behind. The intent is obtained again below because a cancelled PendingIntent can
        // no longer be sent.
        am.cancel(pi);
        pi.cancel();
        if (autoRun) {
            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();


            // For "22:00", the first regex strips from the colon on, giving "22", and the second
            // strips up to the colon, giving "00". Integer.valueOf throws NumberFormatException if
            // either part is not numeric.
            String hour = runTime.replaceAll(":.*","");
            String min = runTime.replaceAll(".*:","");

            int hours = Integer.valueOf(hour);
            calendar.set(Calendar.HOUR_OF_DAY,hours);
            int mins = Integer.valueOf(min);
            calendar.set(Calendar.MINUTE, mins);
            calendar.set(Calendar.SECOND,0);

            // Example: at 23:30 with runTime 22:00, today's target has passed, so the target moves
            // to 22:00 tomorrow.
            if(now.getTime().after(calendar.getTime())) {
                calendar.add(Calendar.DATE, 1);
            }

            // After the date shift the target is never before now, so now minus target is at most
            // zero. The sign flip therefore yields the wait: 22.5 hours, or 81,000,000 ms, in the
            // example.
            Long dif = now.getTimeInMillis() - calendar.getTimeInMillis();
            if(dif < 0) {
                dif = -dif;
            }



            // Below we set the alarm to the time we want
            pi = PendingIntent.getService(getActivity().getApplicationContext(), CommonConstants.PLUG_REQUEST_CODE,
                    i, 0);

            // The wait is added to the time since boot, so the alarm wakes the device after that
            // interval regardless of wall-clock changes in between.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+dif,
                    pi);

        }




    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Rebuilds the alarm from the stored settings as the fragment goes away.
        scheduleTomorrow();

    }

    @Override
    public void onPause() {
        // Runs before super.onPause, so settings edited on this screen are applied to the alarm
        // whenever the fragment leaves the foreground.
        scheduleTomorrow();


        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-reads the service state, since the service may have started or stopped while the
        // fragment was paused, and sets both the title and the flag to match.
        if(isMyServiceRunning(PlugMeInService.class)) {
            startPreference.setTitle("Stop Plug Me In");
            serviceRunning = true;
        } else {
            startPreference.setTitle("Start Plug Me In");
            serviceRunning = false;
        }
        super.onResume();
    }

    /**
     * MainActivity implements this; onAttach throws ClassCastException for any host that does not.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
