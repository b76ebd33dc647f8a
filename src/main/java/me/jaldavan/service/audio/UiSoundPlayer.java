/*
 * Plays short interface sounds from assets through one SoundPool on the ring stream. play checks
 * the global mute state, stops any sound still playing, loads the requested asset on first use,
 * and plays it only when no call is active and the ringer is in normal mode. Two SparseIntArrays
 * keyed by each sound's fixed id hold the SoundPool sound id and the last stream id.
 */
package me.jaldavan.service.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import java.io.IOException;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;

public class UiSoundPlayer {

    public enum UiSound {
        KEYBOARD_VOICE(3, "audio/keyboard_voice.m4a"),
        SWITCH_CHECK(4, "audio/switch_check.m4a"),
        WHEEL_PICKER(5, "audio/wheel_picker.m4a"),
        QC_FOUND(6, "audio/qrcode_found.wav");

        /**
         * The fixed key for this sound in both maps; each constant has its own value.
         */
        int soundId;
        String assetPath;

        UiSound(int soundId, String assetPath) {
            this.soundId = soundId;
            this.assetPath = assetPath;
        }
    }

    private static UiSoundPlayer instance;

    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private Context context;

    //id -> nativeid
    private SparseIntArray loadedIds = new SparseIntArray();

    //logicId -> streamId
    private SparseIntArray streamIds = new SparseIntArray();

    private SoundPool soundPool;

    private UiSoundPlayer(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Allows up to four simultaneous streams on the ring stream; the last argument is
        // SoundPool's source quality.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_RING, 0);
    }

    /**
     * Below 1, the value is a fraction of the current ring volume: 0.5 at ring level 4 of 7 gives
     * 0.5*4/7, about 0.29. Values of 1 or more are divided by 15, so 15 gives 1.0 and 3 gives 0.2.
     */
    private float computeVolume(float vol) {
        if (vol >= 1) { //如果vol大于1，说明是绝对值，转换为soundpool的0~1
            return vol / 15;
        }
        return vol * audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    /**
     * The player is built once from the context passed through DensityUtils.getAppContext; the
     * context argument of later calls is ignored.
     */
    public static UiSoundPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (UiSoundPlayer.class) {
                if (instance == null) {
                    Context appContext = DensityUtils.getAppContext(context);
                    instance = new UiSoundPlayer(appContext);
                }
            }
        }
        return instance;
    }

    private synchronized void loadSound(UiSound uiSound) throws IOException {
        // SparseIntArray returns 0 for an absent key, so 0 means the sound has not been loaded
        // yet.
        if (loadedIds.get(uiSound.soundId) != 0) {
            return;
        }

        AssetFileDescriptor descriptor = context.getAssets().openFd(uiSound.assetPath);
        int nid = soundPool.load(descriptor, 1);
        loadedIds.put(uiSound.soundId, nid);
        // -1 marks a sound with no active stream, and stopAll skips such entries.
        streamIds.put(uiSound.soundId, -1);
    }


    public static boolean isEnabled() {
        return !StatusBarUtils.isMuted();
    }

    private boolean canPlaySound() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
                && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private void stopAll() {
        // put on an existing key only replaces its value, so the size and index order stay fixed
        // during the loop.
        for (int i = 0, size = streamIds.size(); i < size; i++) {
            int key = streamIds.keyAt(i);
            int streamId = streamIds.get(key);
            if (streamId == -1) {
                continue;
            }
            streamIds.put(key, -1);
            soundPool.stop(streamId);
        }
    }

    public void play(@NonNull UiSound uiSound, @FloatRange(from = 0.01, to = 15) float volume) {
        if (!isEnabled()) {
            return;
        }

        // Any earlier sound is stopped first, even if this call then fails to load or is blocked
        // by the call or ringer state.
        stopAll();

        try {
            loadSound(uiSound);
        } catch (IOException e) {
            return;
        }

        if (!canPlaySound()) {
            return;
        }

        float vol = computeVolume(volume);
        int sid = soundPool.play(loadedIds.get(uiSound.soundId),
                vol, vol, 0, 0, 1);
        streamIds.put(uiSound.soundId, sid);
    }
}
