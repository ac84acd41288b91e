/*
 * Checks what one AlarmService run does: vibration, a notification sound played through
 * MediaPlayer, and the camera torch. Each part is switched off by its own preference, and by
 * default the sound plays only through wired headphones. Created media players are recorded
 * through ShadowMediaPlayer hooks. The torch, which changes over time, is polled with
 * PlugMeInServiceTest.await.
 */
package net.melvelia.plugmein.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // An empty MediaInfo for every source lets any data source be set without the shadow
        // player failing. The create listener collects each player so tests can count them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Runs one alarm as the alarm's intent does. */
    private void alarm() {
        // setupService creates the service, and onHandleIntent is then called directly on the test
        // thread, so vibration and sound are in place when it returns.
        Robolectric.setupService(AlarmService.class).onHandleIntent(new Intent(app, AlarmService.class));
    }

    private void headphones(boolean in) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
    }

    @Test
    public void alarmVibratesSoundsWithHeadphonesAndFlashesTheTorch() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_flashlight_length", "2").commit();
        Camera.Parameters torch = Camera.open().getParameters();
        headphones(true);
        alarm();

        // With default settings the vibration lasts 5000 ms.
        assertEquals(5000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, players.size());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), players.get(0).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A length of "2" keeps the torch on for about 2 s, within await's 5-second limit, so both
        // the on and the off state can be seen.
        PlugMeInServiceTest.await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(torch.getFlashMode()));
        PlugMeInServiceTest.await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(torch.getFlashMode()));
    }

    @Test
    public void headphoneOnlySoundWaitsForHeadphonesUnlessTurnedOff() {
        headphones(false);
        alarm();
        // Headphones are out and alarm_sound_headphones is on by default, so no player is created.
        assertTrue(players.isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_sound_headphones", false).commit();
        alarm();
        assertEquals(1, players.size());
    }

    /** A phone's camera: none facing back while noBackCamera is set; keeps the camera opened last. */
    @Implements(Camera.class)
    public static class ShadowPhoneCamera extends ShadowCamera {
        static boolean noBackCamera;
        static Camera opened;

        @Implementation
        protected static Camera open() {
            // The assignment inside the conditional records the camera only when one is actually
            // returned.
            return noBackCamera ? null : (opened = ShadowCamera.open());
        }
    }

    @Test
    @Config(shadows = ShadowPhoneCamera.class)
    public void flashlightLeavesAMissingCameraAloneAndReleasesItAfterZeroSeconds() throws InterruptedException {
        ShadowPhoneCamera.noBackCamera = true;
        // The alarm must cope with Camera.open() returning null and finish without throwing.
        alarm();

        ShadowPhoneCamera.noBackCamera = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_flashlight_length", "0").commit();
        alarm();
        // With a length of "0" the camera is released without any torch period, which await polls
        // for.
        PlugMeInServiceTest.await(() -> shadowOf(ShadowPhoneCamera.opened).isReleased());
    }

    @Test
    public void eachPartStaysOffWhenItsSettingIsOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_vibrate", false)
                .putBoolean("alarm_sound", false).putBoolean("alarm_flashlight", false).commit();
        // Camera 1 is opened first; the last opened id still being 1 afterwards shows that the
        // alarm opened no other camera.
        Camera.open(1);
        headphones(true);
        alarm();

        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(players.isEmpty());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
