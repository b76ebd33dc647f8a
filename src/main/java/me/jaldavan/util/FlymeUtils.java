/*
 * Detects Flyme by whether android.os.Build has a hasSmartBar method. A found result is saved
 * under "Flyme" in the "Device" preferences, so later calls read it instead of using reflection.
 */
package me.jaldavan.util;

import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.Method;

public class FlymeUtils {

    public static boolean isFlyme() {

        SharedPreferences prefs = PrefsUtils.getPrefs("Device");
        if (prefs.contains("Flyme")) {
            return prefs.getBoolean("Flyme", false);
        }
        try {
            // getMethod throws when the method is absent, so that path returns false without
            // saving anything and runs the lookup again on the next call.
            Method method = Build.class.getMethod("hasSmartBar");
            prefs.edit()
                    .putBoolean("Flyme", method != null)
                    .apply();
            return method != null;
        } catch (Exception e) {
        }
        return false;
    }

}
