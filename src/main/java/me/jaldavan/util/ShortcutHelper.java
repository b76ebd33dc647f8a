/*
 * Manages the app's dynamic launcher shortcuts, which exist only on API 25 (N_MR1) and later.
 * Every add goes through `addIconShortcut`, which derives a stable id from the label and uid and
 * then updates or adds the shortcut. `pushMatchShortcuts` clears all dynamic shortcuts and, when
 * online, adds one match-screen shortcut chosen by the server time window. It then loads each
 * user's avatar and adds a chat shortcut as each image arrives. Every entry point catches and
 * reports platform exceptions rather than throwing.
 */
package me.jaldavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.allaren.image.ImageEngine;
import com.allaren.image.process.CircleProcessor;
import com.allaren.image.request.LoadResult;

import java.util.Collections;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MatchApi;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.msg.MatchActivity;
import me.jaldavan.ui.activity.msg.MatchChatActivity;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ImageLoadTarget;
import me.jaldavan.util.helper.Md5Utils;

/**
 * 设备应用桌面快捷方式帮助类
 */
public class ShortcutHelper {

    @NonNull
    private static String makeShortcutId(@NonNull String label, @NonNull String uid) {
        // The same uid and label always give the same id, so adding again replaces rather than
        // duplicates. For example, uid `42` and label `有缘人` give `42` followed by the label's MD5
        // digest.
        return uid + Md5Utils.md5(label);
    }

    public static void removeAllShortcuts(Context context) {
        if (context == null) {
            return;
        }
        // `ShortcutManager` does not exist below API 25, so the call becomes a no-op there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // Removes only dynamic shortcuts; pinned and manifest shortcuts are left alone.
            shortcutManager.removeAllDynamicShortcuts();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.reportException(e);
        }
    }

    /**
     * 添加资源Icon
     */
    public static void addResourceShortcut(Context context, @NonNull String shortLabel, @NonNull String longLabel, @DrawableRes int iconResId, @NonNull Intent intent, int rank, String uid) {
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        addIconShortcut(context, shortLabel, longLabel, Icon.createWithResource(context, iconResId), intent, rank, uid);
    }

    /**
     * 添加Bitmap icon
     */
    public static void addBitmapShortcut(Context context, @NonNull String shortLabel, @NonNull String longLabel, Bitmap bitmap, @NonNull Intent intent, int rank, String uid) {
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        addIconShortcut(context, shortLabel, longLabel, Icon.createWithBitmap(bitmap), intent, rank, uid);
    }

    /**
     * 添加图标
     */
    public static void addIconShortcut(Context context, @NonNull String shortLabel, @NonNull String longLabel, Icon icon, @NonNull Intent intent, int rank, String uid) {
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            // A null uid turns into the text `null` at the front of the id rather than throwing.
            String id = makeShortcutId(shortLabel, uid);
            List<ShortcutInfo> shortcutList = shortcutManager.getDynamicShortcuts();
            boolean contains = false;
            if (shortcutList != null) {
                for (ShortcutInfo shortcut : shortcutList) {
                    if (shortcut.getId().equals(id)) {
                        contains = true;
                        break;
                    }
                }
            }
            // The platform rejects shortcut intents without an action, so a missing one is set to
            // `ACTION_VIEW`. This changes the caller's intent object.
            if (intent.getAction() == null) {
                intent.setAction(Intent.ACTION_VIEW);
            }
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, id)
                    .setShortLabel(shortLabel)
                    .setLongLabel(longLabel)
                    .setIcon(icon)
                    .setRank(rank)
                    .setIntent(intent)
                    .build();
            // An existing id is updated in place, keeping its position. A new id is added, which
            // the platform refuses with an exception once the dynamic-shortcut limit is reached.
            if (contains) {
                shortcutManager.updateShortcuts(Collections.singletonList(shortcut));
            } else {
                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
            }
        } catch (Exception e) {
            // Failures such as exceeding the limit or rate limiting are printed and reported
            // through `ErrorLogger`, never passed to the caller.
            e.printStackTrace();
            ErrorLogger.reportException(e);
        }
    }

    /**
     * 推送最新匹配双方信息到应用快捷方式
     */
    public static void pushMatchShortcuts(List<User> users) {
        // A null or empty user list leaves the existing shortcuts untouched, because the early
        // return comes before the clear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || App.appContext == null || users == null || users.size() == 0) {
            return;
        }
        // Clearing happens before the network check, so when offline the user ends up with no
        // dynamic shortcuts at all.
        removeAllShortcuts(App.appContext);
        if (!NetworkUtils.isNetworkAvailable(App.appContext)) {
            return;
        }
        MatchTimeBean matchTime = MatchApi.getMatchTime();
        if (matchTime != null) {
            long startTime = matchTime.getStartTime();
            long endTime = matchTime.getEndTime();
            long currentTime = ServerClock.getInstance().getCurrentTime();
            Intent intent = null;
            // Picks the target from the server clock. Before the start it opens `MatchActivity`;
            // from start to end inclusive it opens `MatchChatActivity`; after the end there is no
            // match shortcut. For example, with start 1000 and end 2000, time 2000 opens the chat
            // and 2001 opens nothing.
            if (currentTime < startTime) {
                intent = new Intent(App.appContext, MatchActivity.class);
            } else if (currentTime >= startTime && currentTime <= endTime) {
                intent = new Intent(App.appContext, MatchChatActivity.class);
            }
            // A match shortcut also needs a logged-in user, because the icon depends on
            // `getSex()`.
            if (intent != null && UserSession.getUser() != null) {
                // Each intent carries a fresh random extra, and `FLAG_ACTIVITY_CLEAR_TOP` brings
                // an existing instance of the activity to the top instead of stacking a new one.
                intent.putExtra("random", Math.random());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_SHORTCUT.getValue());
                addResourceShortcut(AppManager.getInstance().getCurrentActivity(), "有缘人", "今夜有缘人",
                        UserSession.getUser().getSex() == 1 ? R.drawable.ic_match_head_woman_small : R.drawable.ic_match_head_man_small, intent, 0, matchTime.getUid());
            }
        }

        // One request object is reused for every user. `resolveUrl()` is read at call time, before
        // the next `setUrl`, so each load gets its own URL.
        ImageRequest imageRequest = new ImageRequest(null,
                DensityUtils.dp2px(38f), DensityUtils.dp2px(38f));
        for (int i = 0; i < users.size(); i++) {
            final User user = users.get(i);
            if (user == null) {
                continue;
            }
            // The rank follows list position, starting after the match shortcut's rank 0. A null
            // entry is skipped but still uses its position, so ranks can have gaps.
            final int rank = i + 1;
            imageRequest.setUrl(user.getImgUrl());
            ImageEngine.with(App.appContext)
                    .load(imageRequest.resolveUrl(), new ImageLoadTarget() {
                        @Override
                        public void onCompleted(LoadResult result) {
                            Bitmap bitmap = result.getBitmap();
                            if (bitmap != null && !bitmap.isRecycled()) {
                                Intent intent = createChatIntent(user);
                                // The context is the activity that is current when the image
                                // arrives; if there is none, `addBitmapShortcut` returns without
                                // adding anything.
                                addBitmapShortcut(AppManager.getInstance().getCurrentActivity(), user.getNick(), user.getNick(), bitmap, intent, rank, user.getUid());
                            }
                        }

                    })
                    .setLowQuality(true)
                    .setImageProcessor(new CircleProcessor())
                    .commit();
        }
    }

    @NonNull
    private static Intent createChatIntent(User user) {
        // The chat screen gets the user's nick, uid and avatar URL as extras, along with the same
        // random extra, flag and shortcut source marker as the match shortcut.
        Intent intent = new Intent(App.appContext, ChatActivity.class);
        intent.putExtra("nick", user.getNick());
        intent.putExtra("uid", user.getUid());
        intent.putExtra("imgUrl", user.getImgUrl());
        intent.putExtra("random", Math.random());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_SHORTCUT.getValue());
        return intent;
    }

}
