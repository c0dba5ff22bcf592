package alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.events.EventBase;

import app.support.AppLog;
import app.support.AppPrefs;

/**
 * Plays a rule's alarm sound until stopped. One sound plays at a time.
 *
 * The sound is the reminder ringtone (sound type 1: the notification sound), on the alarm stream
 * for an alarm and the notification stream otherwise. It loops unless the event says not to. The
 * stream is set to the event's volume (0 to 100) unless the event keeps the phone's volume, and is
 * put back on stop. A muted rule plays nothing; the phone vibrates when the event asks for it.
 */
public class AlarmSoundController {

    private static final String TAG = "AlarmSoundController";
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static AudioManager audioManager;
    private static int stream;
    private static int savedVolume = -1;

    public static synchronized void start(Context context, Rule rule, boolean isAlarm) {
        stop();
        EventBase event = rule.getEvent();
        Context appContext = context.getApplicationContext();
        if (event.isVibrateEnabled()) {
            vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, event.isSoundLoop() ? 0 : -1));
                } else {
                    vibrator.vibrate(VIBRATE_PATTERN, event.isSoundLoop() ? 0 : -1);
                }
            }
        }
        if (rule.getMute() >= 1 || event.getVolume() <= 0) {
            return;
        }
        String ringtone = event.getSoundType() == 1 ? AppPrefs.getNewMessageRingtone(appContext) : AppPrefs.getReminderRingtone(appContext);
        if (ringtone == null) {
            return;
        }
        stream = isAlarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_NOTIFICATION;
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        if (!event.isAlarmVolumeFromPhone()) {
            try {
                int volume = Math.min(100, event.getVolume()) * audioManager.getStreamMaxVolume(stream) / 100;
                int current = audioManager.getStreamVolume(stream);
                audioManager.setStreamVolume(stream, Math.max(1, volume), 0);
                savedVolume = current;
            } catch (SecurityException e) {
                // Do-not-disturb may forbid changing the volume; the sound then plays at the
                // phone's volume.
                AppLog.error(TAG, e.getMessage());
            }
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(isAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(appContext, Uri.parse(ringtone));
            player.setLooping(event.isSoundLoop());
            player.prepare();
            player.start();
        } catch (Exception e) {
            AppLog.error(TAG, "cannot play " + ringtone + ": " + e.getMessage());
            stop();
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                AppLog.error(TAG, e.getMessage());
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (audioManager != null && savedVolume >= 0) {
            try {
                audioManager.setStreamVolume(stream, savedVolume, 0);
            } catch (SecurityException e) {
                AppLog.error(TAG, e.getMessage());
            }
        }
        savedVolume = -1;
        audioManager = null;
    }
}
