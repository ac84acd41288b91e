/*
 * Hosts the app's single screen. On first launch it shows a five-page tutorial pager with Next and
 * Skip buttons and a circle indicator; otherwise it puts the preferences fragment in the
 * container. The "first_time" flag in default shared preferences decides the path, and
 * loadSettingsFragment clears that flag, so later launches go straight to settings.
 * ButterKnife.inject fills the button fields, so it has to run after setContentView and before the
 * listeners are attached.
 */
package net.melvelia.plugmein.activity;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.relex.circleindicator.CircleIndicator;

import net.melvelia.plugmein.R;
import net.melvelia.plugmein.fragment.PrefsFragment;
import net.melvelia.plugmein.fragment.tutorial.TutorialAlarmFragment;
import net.melvelia.plugmein.fragment.tutorial.TutorialDoneFragment;
import net.melvelia.plugmein.fragment.tutorial.TutorialPlugMeInFragment;
import net.melvelia.plugmein.fragment.tutorial.TutorialScheduleFragment;
import net.melvelia.plugmein.fragment.tutorial.TutorialScreenOnFragment;

public class MainActivity extends AppCompatActivity implements PrefsFragment.OnFragmentInteractionListener,
                                                               TutorialScreenOnFragment.OnFragmentInteractionListener,
                                                               TutorialScheduleFragment.OnFragmentInteractionListener,
                                                               TutorialPlugMeInFragment.OnFragmentInteractionListener,
                                                               TutorialAlarmFragment.OnFragmentInteractionListener,
                                                               TutorialDoneFragment.OnFragmentInteractionListener  {

    /**
     * Created only on the tutorial path; it stays null when settings load directly.
     */
    MyAdapter mCustomPagerAdapter;

    ViewPager mViewPager;

    /**
     * Filled by ButterKnife.inject in onCreate, and null before that call.
     */
    @InjectView(R.id.nextButton) Button nextButton;
    @InjectView(R.id.skipButton) Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.inject(this);

        // Defaults to true, so a fresh install with no stored flag shows the tutorial.
        Boolean firstTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("first_time",true);

        if(firstTime) {

            ActionBar mActionBar = getSupportActionBar();
            // The tutorial pages run without the action bar; loadSettingsFragment shows it again.
            mActionBar.hide();

            mCustomPagerAdapter = new MyAdapter(getSupportFragmentManager());
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mCustomPagerAdapter);
            CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circleIndicator);
           nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ViewPager clamps an index past the last page, so pressing Next on page 4
                    // leaves the pager there.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            });
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps to the last page (index 4, TutorialDoneFragment) rather than leaving
                    // the tutorial.
                    mViewPager.setCurrentItem(4);
                }
            });
            indicator.setViewPager(mViewPager);
        } else {
            loadSettingsFragment();
        }
    }

    /**
     * Serves the tutorial pages in a fixed order. A state pager adapter may destroy off-screen
     * pages and recreate them later through getItem.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TutorialPlugMeInFragment.newInstance();
                case 1:
                    return TutorialScheduleFragment.newInstance();
                case 2:
                    return TutorialScreenOnFragment.newInstance();

                case 3:
                    return TutorialAlarmFragment.newInstance();


                    case 4:
                        return TutorialDoneFragment.newInstance();
                }


            // Only reached for a position outside 0..4, which a count of 5 keeps the pager from
            // requesting.
            return new Fragment();
        }

    }

    /**
     * Stores first_time as false with a synchronous commit, then empties the container and places
     * PrefsFragment there. It uses the framework FragmentManager because PrefsFragment is a
     * framework PreferenceFragment, not a support fragment.
     */
    public void loadSettingsFragment() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        p.edit().putBoolean("first_time", false).commit();
        FrameLayout fl = (FrameLayout) findViewById(R.id.container);
        fl.removeAllViews();

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.show();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, PrefsFragment.newInstance()).commit();
    }

    /**
     * Left empty. Fragments reach it through their listener, as PrefsFragment does in
     * onButtonPressed, but the Uri is not used.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }


}
