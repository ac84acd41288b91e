/*
 * Drives MainActivity under Robolectric, starting from the launcher intent. A fresh launch opens a
 * five-page pager with the action bar hidden, and its buttons move through the pages. The done
 * page switches the container to PrefsFragment, shows the action bar and stores first_time as
 * false, so a later launch opens the settings directly.
 */
package net.melvelia.plugmein.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import net.melvelia.plugmein.R;
import net.melvelia.plugmein.fragment.PrefsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the manifest's launcher intent for this package. */
    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest makes MainActivity the launcher entry, so the tests start the
        // app the way a user does.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // setup() runs create, start and resume; idling the main looper then runs anything the
        // activity posted, such as pending fragment transactions.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void freshLaunchShowsFirstTutorialPageWithoutActionBar() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Next", activity.nextButton.getText().toString());
        assertEquals("Skip", activity.skipButton.getText().toString());
    }

    @Test
    public void nextMovesOnePageAndSkipJumpsToDonePage() {
        MainActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        activity.nextButton.performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.skipButton.performClick();
        // Skip goes to the last index, 4 of 5 pages, rather than one step on from page 1.
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void donePageOpensSettingsAndLaterLaunchesSkipTheTutorial() {
        MainActivity activity = launch();
        activity.skipButton.performClick();
        // Idling lets the pager create the done page so that doneButton can be found.
        ShadowLooper.idleMainLooper();

        ((Button) activity.findViewById(R.id.doneButton)).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PrefsFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_time", true));

        // Shared preferences persist within a test, so this second activity reads first_time as
        // false and never builds the pager.
        MainActivity again = launch();
        assertTrue(again.getFragmentManager().findFragmentById(R.id.container) instanceof PrefsFragment);
        assertTrue(again.getSupportActionBar().isShowing());
        assertNull(again.findViewById(R.id.pager));
    }
}
