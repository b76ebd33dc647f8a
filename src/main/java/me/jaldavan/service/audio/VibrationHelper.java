/*
 * Process-wide vibration helper that ignores new requests while a vibration is still marked as
 * running. vibrate sets a flag and posts a delayed main-thread message that clears the flag 10 ms
 * after the requested length.
 */
package me.jaldavan.service.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import me.jaldavan.App;

public class VibrationHelper {

    private Vibrator vibrator;

    private boolean vibrating;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                vibrating = false;
            }
        }
    };

    private static VibrationHelper instance;

    /**
     * A null context falls back to App.appContext, and an Activity is swapped for its application
     * context; later calls ignore the argument. If getting the service throws, vibrator stays null
     * and vibrate does nothing.
     */
    public static VibrationHelper getInstance(Context context) {

        if (instance == null) {

            synchronized (VibrationHelper.class) {

                if (instance == null) {

                    if (context == null) {
                        context = App.appContext;
                    } else {
                        if (context instanceof Activity) {
                            context = context.getApplicationContext();
                        }
                    }

                    instance = new VibrationHelper();
                    try {
                        instance.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return instance;
    }

    public synchronized void vibrate(long millis) {

        if (vibrating) {
            return;
        }
        if (vibrator == null) {
            return;
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }

        vibrating = true;
        vibrator.vibrate(millis);

        // For vibrate(50), requests are dropped until the message with what 1000 clears the flag
        // after 60 ms.
        handler.sendEmptyMessageDelayed(1000, millis + 10);
    }
}
