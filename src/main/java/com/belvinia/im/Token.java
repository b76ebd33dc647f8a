/*
 * Reads and writes the IM token under key im_token, using MODE_MULTI_PROCESS so each read reloads
 * values written by another process; a missing token reads as "".
 */
package com.belvinia.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/*
 * token获取和存储
 */
public class Token {
    public static String getIMToken(Context context) {
        String token;
      token= context.getSharedPreferences("com.belvinia.im.preferences", Context.MODE_MULTI_PROCESS)
                .getString("im_token", "");
      Log.i("test","token loaded");
        return  token;
    }

    public static void saveIMToken(String token, Context context) {
        SharedPreferences.Editor mEditor = context.getSharedPreferences("com.belvinia.im.preferences",
                Context.MODE_MULTI_PROCESS).edit();
        mEditor.putString("im_token", token);
        // commit writes synchronously before returning, so a service started right after sees the
        // value.
        mEditor.commit();
    }
}
