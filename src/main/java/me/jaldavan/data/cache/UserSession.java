/*
 * Keeps the signed-in user's session in static fields backed by the "UserApi" preferences store:
 * user object, uid, token, registration step, phone number and two resend cooldown stamps. Several
 * getters return the in-memory field when set and otherwise load it from preferences and cache it,
 * while setters update both memory and preferences. logout clears uid, user and token, drops the
 * cached step, then releases gift listeners, the database and the event cache. The registration
 * step is keyed by the uid, so the uid should be set before a step is saved or read.
 */
package me.jaldavan.data.cache;

import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import me.jaldavan.App;
import me.jaldavan.api.EventApi;
import me.jaldavan.data.db.base.BaseDao;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.Logger;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.ShortcutHelper;
import me.jaldavan.util.StringUtils;
import me.jaldavan.widget.gift.GiftManager;

public class UserSession {
    private static User user;
    private static RegStep regStep;
    private static String uid;
    private static Long authCodeTime;
    private static Long voiceCodeTime;

    /**
     * An empty or null string clears the user, and that value is still written to preferences. If
     * parsing fails, the previous in-memory user is kept but the raw string is still stored.
     */
    public static User loadUser(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                user = JSON.parseObject(result, User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            user = null;

        PrefsUtils.putString("UserApi", "user", result);
        return user;
    }

    /**
     * Serialized with fastjson so getUser can later rebuild it from the same "user" key.
     */
    public static User saveUser(@NonNull User currentUser) {
        user = currentUser;
        PrefsUtils.putString("UserApi", "user", JSON.toJSONString(currentUser));
        return user;
    }

    public static void logout() {
        UserSession.setUid("");
        UserSession.loadUser("");
        UserSession.saveToken("");
        regStep = null;

        GiftManager.getInstance().clearRefreshListeners();
        BaseDao.closeDatabase();
        EventApi.clearCache();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            ShortcutHelper.removeAllShortcuts(App.appContext);
    }

    @Nullable
    public static User getUser() {
        // A null field means not loaded yet, so preferences are read again until a user is found.
        if (user != null) return user;
        try {
            user = PrefsUtils.getObject("UserApi", "user", User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * An empty cached uid counts as unset, so preferences are re-read on each call until a
     * non-empty uid appears.
     */
    public static String getUid() {
        if (!TextUtils.isEmpty(UserSession.uid))
            return UserSession.uid;
        else
            return UserSession.uid = PrefsUtils.getString2("UserApi", "uid", null);
    }

    public static boolean isSameUser(User user) {
        User oldUser = getUser();
        return oldUser != null && user != null && oldUser.equals(user);
    }

    /**
     * Login state depends only on a non-empty stored token, not on the uid or the user object.
     */
    public static boolean isLoggedIn() {
        return StringUtils.isNotEmpty(getToken());
    }

    public static String getToken() {
        return PrefsUtils.getString2("UserApi", "token", null);
    }

    public static RegStep getRegStep() {
        if (regStep != null) return regStep;
        // Key example: uid "42" gives "step42". An empty uid gives the plain key "step".
        regStep = PrefsUtils.getObject("UserApi", "step" + getUid(), RegStep.class);
        if (regStep != null)
            return regStep;

        // The fresh default is not cached, so later calls read preferences again.
        return new RegStep();
    }

    public static void saveRegStep(RegStep regStep) {
        UserSession.regStep = regStep;
        try {
            PrefsUtils.putString("UserApi", "step" + getUid(), JSON.toJSONString(regStep));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void savePhoneNumber(@Nullable String phoneNumber) {
        // Example: "+86123" is stored as "123". Any other "+" prefix returns without saving, and
        // null stores "".
        if (phoneNumber == null)
            phoneNumber = "";
        else if (phoneNumber.startsWith("+86"))
            phoneNumber = phoneNumber.substring(3);
        else if (phoneNumber.startsWith("+"))
            return;

        PrefsUtils.putString("UserApi", "phoneNumber", phoneNumber);
    }

    @NonNull
    public static String getPhoneNumber() {
        return PrefsUtils.getString2("UserApi", "phoneNumber", "");
    }

    public static void setUid(String uid) {
        UserSession.uid = uid;

        // An empty or null uid removes the key rather than storing an empty value.
        if (!TextUtils.isEmpty(uid))
            PrefsUtils.putString("UserApi", "uid", uid);
        else
            PrefsUtils.remove("UserApi", "uid");
    }

    public static void saveToken(String token) {
        PrefsUtils.putString("UserApi", "token", token);
    }

    // Seconds left of the 60-second cooldown since the last auth code request
    public static int getAuthCodeRemaining() {
        // 0 means no cooldown is running.
        if (authCodeTime == null) authCodeTime = PrefsUtils.getLong2("UserApi", "authCode", 0L);
        if (authCodeTime == 0L) return 0;
        long diff = SystemClock.elapsedRealtime() - authCodeTime;
        // elapsedRealtime restarts at boot, so a stamp later than now means it came from before a
        // reboot. It is cleared.
        if (diff < 0L) {
            authCodeTime = 0L;
            PrefsUtils.remove("UserApi", "authCode");
            return 0;
        }
        else if (diff <= 60000L) {
            // Example: a diff of 1500 ms gives floor(1.5) = 1, so 59 seconds. A diff of 60000 ms
            // gives 0.
            return (int) (60.0 - (Math.floor(diff / 1000F)));
        } else {
            return 0;
        }
    }

    public static void startAuthCodeTimer() {
        // Boot-relative time is used, so changing the wall clock does not shift the countdown.
        authCodeTime = SystemClock.elapsedRealtime();
        PrefsUtils.putLong("UserApi", "authCode", authCodeTime);
    }

    // Seconds left of the 60-second cooldown since the last voice code request
    public static int getVoiceCodeRemaining() {
        // Same logic as the auth code, but with its own "voiceCode" key, so the two cooldowns run
        // independently.
        if (voiceCodeTime == null) voiceCodeTime = PrefsUtils.getLong2("UserApi", "voiceCode", 0L);
        if (voiceCodeTime == 0L) return 0;
        long diff = SystemClock.elapsedRealtime() - voiceCodeTime;
        if (diff < 0L) {
            voiceCodeTime = 0L;
            PrefsUtils.remove("UserApi", "voiceCode");
            return 0;
        }
        else if (diff <= 60000L) {
            return (int) (60.0 - (Math.floor(diff / 1000F)));
        } else {
            return 0;
        }
    }

    public static void startVoiceCodeTimer() {
        // Persisting the stamp keeps the cooldown across process restarts. It does not carry over
        // a reboot, as the negative-diff branch shows.
        voiceCodeTime = SystemClock.elapsedRealtime();
        PrefsUtils.putLong("UserApi", "voiceCode", voiceCodeTime);
    }
}
