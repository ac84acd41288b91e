/*
 * Raises the alarm once per received intent. It rereads preferences, then runs vibration,
 * notification sound and flashlight blinking in that order on the IntentService worker thread.
 * Vibration and the sound player start and return, and the flashlight blinks on its own thread, so
 * the three effects overlap rather than wait for each other. Each effect checks its own preference
 * flag, and because settings are reread on every intent, changes apply to the next alarm.
 */
package net.melvelia.plugmein.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;

public class AlarmService extends IntentService {

    /**
     * Filled by loadSettings before each alarm; the lengths are seconds stored as strings.
     */
    boolean vibrate, flashlight, notifications, notifHeadphones;
    String vibrateLength, flashlightLength;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadSettings();
        alarm();
    }

    public void alarm() {
        vibrate();
        sound();
        flashlight();
    }

    public void loadSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        vibrate = defaultSharedPreferences.getBoolean("alarm_vibrate", true);
        vibrateLength = defaultSharedPreferences.getString("alarm_vibrate_length", "5");
        flashlight = defaultSharedPreferences.getBoolean("alarm_flashlight", true);
        flashlightLength = defaultSharedPreferences.getString("alarm_flashlight_length", "5");
        notifications = defaultSharedPreferences.getBoolean("alarm_sound", true);
        notifHeadphones = defaultSharedPreferences.getBoolean("alarm_sound_headphones", true);
    }

    public void vibrate() {
        try {
            Vibrator mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // The length is in seconds, e.g. "5" vibrates for 5000 ms. A non-numeric length throws
            // and is swallowed, so sound and flashlight still run.
            if (mVibrator.hasVibrator() && vibrate)
                mVibrator.vibrate(Integer.valueOf(vibrateLength) * 1000);
        } catch (Exception e) {
        }
    }

    public void sound() {
        // Plays only when sound is on and, if the headphone-only preference is set, only when a
        // wired headset is plugged in.
        if (notifications)
            if (headphones(notifHeadphones)) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                MediaPlayer mediaPlayer = new MediaPlayer();

                try {
                    mediaPlayer.setDataSource(this, soundUri);
                    // The stream type is set before prepare, as MediaPlayer requires, so playback
                    // follows the notification volume.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Released on completion, or in the catches below when it fails.
                            mp.release();
                        }
                    });
                    mediaPlayer.start();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                }
            }
    }

    /**
     * Returns true when the headphone restriction is off, so the caller needs only one check.
     */
    public boolean headphones(boolean headPhoneOnly) {
        if (headPhoneOnly) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager.isWiredHeadsetOn();
        } else
            return true;
    }

    public void flashlight() {
        // The probe skips the flashlight when another app holds the camera.
        if (flashlight && !isCameraUsebyApp()) {
            final Camera camera = Camera.open();
            // Null on a phone without a back-facing camera.
            if (camera == null) return;
            // Parameters are read once and reused for every toggle in the worker thread.
            final Camera.Parameters parameters = camera.getParameters();
            // Blinking runs on its own thread so onHandleIntent can return. The thread owns the
            // camera until it releases it.
            new Thread(new Runnable() {
                public void run() {
                    // on starts true, so the first step turns the torch off and later steps
                    // alternate. With "5", the torch is turned on at 1.0, 2.0, 3.0 and 4.0 s, each
                    // time for half a second.
                    boolean on = true;
                    boolean off = true;
                    // Each loop step is 0.5 s and toggles the torch; the step that lands exactly on
                    // the length turns it off, e.g. "5" reaches 5.0 after ten steps. The camera is
                    // released once the loop ends, whatever the length.
                    double flashSeconds = 0;


                    // A length that isn't a multiple of 0.5 never meets the equality check. For
                    // example, "1.2" stops after the 1.5 step, which turns the torch off.
                    while (flashSeconds < Double.valueOf(flashlightLength)) {
                        if (camera != null) {
                            flashSeconds = flashSeconds + 0.5;

                            try {
                                if (flashSeconds == Double.valueOf(flashlightLength)) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);
                                    camera.stopPreview();
                                } else if (on == true) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    camera.setParameters(parameters);
                                    camera.stopPreview();
                                    on = false;
                                } else if (on == false || off == true) {
                                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    camera.setParameters(parameters);
                                    camera.startPreview();
                                    on = true;
                                    off = false;
                                }
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    camera.release();
                }
            }).start();
        }
    }

    /**
     * Camera.open throws a RuntimeException when another client holds the camera, and that is read
     * as in use. The probe camera is released in finally so flashlight can open it again.
     */
    public boolean isCameraUsebyApp() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        } finally {
            if (camera != null) camera.release();
        }
        return false;
    }

}
