/*
 * Switches voice playback between the speaker and the earpiece based on the proximity sensor, but
 * only while the stored speaker-mode preference is on. The constructor looks up the default
 * proximity sensor, and register and unregister add and remove this listener, with the registered
 * flag keeping them balanced.
 */
package me.jaldavan.util.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import me.jaldavan.service.audio.VoiceMessagePlayer;
import me.jaldavan.util.PrefsUtils;

public class ProximitySensorListener implements SensorEventListener {
    private Sensor proximitySensor;
    private SensorManager sensorManager;

    private boolean registered;

    private boolean isSpeakerMode() {
        return PrefsUtils.getBoolean2("ChatActivity", "isSpeakerMode", true);
    }

    public void register() {
        if (registered || sensorManager == null) {
            return;
        }
        // Stores the result, so a failed registration leaves the flag false and a later call can
        // try again.
        registered = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregister() {
        if (sensorManager != null && registered) {
            sensorManager.unregisterListener(this, proximitySensor);
            registered = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The preference, true by default, is read on every event. A reading below the sensor's
        // maximum range counts as near and turns the speaker off, and any other reading turns it
        // on. When the preference is off, the speaker is left as it is.
        if (isSpeakerMode()) {
            // 有物体靠近时关闭扬声器
            if (event.values[0] < proximitySensor.getMaximumRange()) {
                VoiceMessagePlayer.setSpeakerOn(false);
            } else {
                VoiceMessagePlayer.setSpeakerOn(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public ProximitySensorListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }
}
