/*
 * Fans analytics calls out to two reporting back ends, Baidu's StatService and the com.b.a.b API,
 * behind one static switch. init configures both once, using the channel name read by PackerNg and
 * the current user's uid, and must run before events are sent. Event, page start and page end
 * calls are forwarded to both back ends, while onPause and onResume reach StatService only. Each
 * public method checks enabled first.
 */
package me.jaldavan.util.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.StatService;

import java.util.HashMap;

import me.jaldavan.App;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.PackerNg;
import me.jaldavan.util.DensityUtils;

/**
 * 该类不要手动混淆，直接加混淆配置keep住就行了
 */
public class Tracker {
    private static boolean enabled = true;

    /**
     * Any exception during setup is caught and printed, so a failing reporter cannot stop the
     * caller.
     */
    public static void init() {
        try {
            if (enabled) {
                // "10000" is passed to PackerNg.getMarket as the default channel.
                String channel = PackerNg.getMarket(App.appContext, "10000");
                com.baidu.mobstat.StatService.a(App.appContext, channel, true);
                com.baidu.mobstat.StatService.a(10);
                com.baidu.mobstat.StatService.b(120);
                com.baidu.mobstat.StatService.a(false);
                com.baidu.mobstat.StatService.a(App.appContext);
                Log.i("Tracker", "init__Tracker:" + channel);
                initUserTracking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the second back end and ties it to the logged-in user's uid, or to an empty
     * string when no user is stored in UserSession.
     */
    private static void initUserTracking() {
        com.b.a.b.a builder = new com.b.a.b.a()
                .a(false)
                .a(2)
                .b(true);
        builder.a(App.appContext, "YOUR_ANALYTICS_API_KEY");
        com.b.a.b.a(DensityUtils.getDisplayDensity(App.appContext));
        User user = UserSession.getUser();
        try {
            if (user != null) {
                com.b.a.b.d(user.getUid());
            } else {
                com.b.a.b.d("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Keep
    public static void onEvent(Context context, String event, String label) {
        if (enabled) {
            // A null context falls back to the application context here only; the calls to
            // com.b.a.b need no context.
            StatService.a(context == null ? App.appContext : context, event, label);
            // A non-empty label is sent to the second back end as a map with the single key
            // "type".
            if (TextUtils.isEmpty(label)) {
                com.b.a.b.b(event);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", label);
                com.b.a.b.a(event, map);
            }
        }
    }

    @Keep
    public static void onPageEnd(Context context, String tag) {
        if (enabled) {
            StatService.b(context, tag);
            com.b.a.b.c(tag);
        }
    }

    @Keep
    public static void onPageStart(Context context, String tag) {
        if (enabled) {
            StatService.a(context, tag);
            com.b.a.b.a(tag, true);
        }
    }

    @Keep
    public static void onPause(Activity context) {
        if (enabled) {
            StatService.b(context);
        }
    }

    @Keep
    public static void onResume(Activity context) {
        if (enabled) {
            StatService.a(context);
        }
    }
}
