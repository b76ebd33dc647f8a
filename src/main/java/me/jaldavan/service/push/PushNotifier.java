/*
 * Receives push payloads as JSON strings, parses them on a background thread and routes each one
 * by its numeric "type" to either chat handling or one of several system-notice handlers. Chat
 * messages are first preloaded (image or voice resources), then on another background hop are sent
 * to a match or ordinary chat handler. These handlers save the message through MessageDao, then
 * decide between vibrating, an in-app toast, or a system notification built by postNotification.
 * The static current-chat uid and tag, set by chat screens, are shared state that these handlers
 * read to suppress notifications for the open conversation. getInstance must run before any
 * instance method, since it fills the static context, notification manager and API helper.
 */
package me.jaldavan.service.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.allaren.image.ImageEngine;
import com.allaren.image.process.RoundCornerProcessor;
import com.allaren.image.request.DisplayOptions;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadResult;
import com.allaren.image.request.ScaleOptions;

import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MatchApi;
import me.jaldavan.api.MessageApi;
import me.jaldavan.app.EnterSource;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.component.FileDownloader;
import me.jaldavan.component.imageloader.BitmapCacheCallback;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRegionCalculator;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.ImageMessage;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.VoiceMessage;
import me.jaldavan.service.audio.VibrationHelper;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.community.PostNoticeActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.msg.HeartActivity;
import me.jaldavan.ui.activity.msg.MatchChatActivity;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ImageLoadTarget;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.toast.ToastManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理推送接收到的通知
 */
public class PushNotifier {

    /**
     * Lazily created singleton; the three static fields below are assigned in the same block, so
     * they stay null until the first getInstance call.
     */
    private static PushNotifier instance;

    /**
     * Used by createChannel, postNotification and the PendingIntent builders, which therefore
     * depend on getInstance having run first.
     */
    private static Context appContext;
    private static NotificationManager notificationManager;
    /**
     * Only dismissPopup uses this, to run the getUnreadRemind request.
     */
    private static MessageApi notifyHelper;

    /**
     * 记录当前聊天人的uid
     */
    private static String currentChatUid = "";
    /**
     * Simple class name of the screen that registered currentChatUid; clearCurrentChat resets both
     * values only when uid and tag both match, so a later screen that registered the same uid
     * keeps its registration when an earlier screen closes.
     */
    private static String currentChatTag = "";

    /**
     * Synchronized because parsePushMessage reaches this from a background thread, and two racing
     * callers could otherwise each build an instance and reassign the static fields.
     */
    public static synchronized PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
            appContext = App.appContext;
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyHelper = new MessageApi(appContext);
        }
        return instance;
    }

    /**
     * 设置震动，根据不同的类型来对应不同的是否开启震动
     */
    public static void vibrate(long milliseconds, int type) {
        // Only negative durations fall back to 200 ms; zero is passed on unchanged.
        if (milliseconds < 0) {
            milliseconds = 200;
        }

        // The type codes follow dispatchByType: 1 chat, 3 heart, 2 and 4 system, 5 community; any
        // other value skips every settings check and goes straight to the throttle.
        if (type == 1 && !SettingsManager.isChatNotify()) {
            return;
        }
        if (type == 3 && !SettingsManager.isHeartNotify()) {
            return;
        }

        if ((type == 4 || type == 2) && !SettingsManager.isSystemNotify()) {
            return;
        }

        if (type == 5 && !SettingsManager.isCommunityNotify()) {
            return;
        }

        // Throttled per top activity under the R.id.vibrate key with a 500 ms window; with no top
        // activity the throttle is skipped. This matters where a handler calls vibrate twice in a
        // row, as the foreground branches of handleIncomingMessage and handleMatchMessage can.
        Activity topActivity = AppManager.getInstance().getTopActivity();
        if (topActivity != null && ClickThrottle.isClickTooFast(topActivity, 500, R.id.vibrate)) {
            return;
        }

        VibrationHelper.getInstance(App.appContext).vibrate(milliseconds);
    }

    /**
     * The last caller wins; there is no stack of open chats, so only one conversation is ever
     * treated as current.
     */
    public static void setCurrentChat(String currentChatUid, String clsSimpleName) {
        PushNotifier.currentChatUid = currentChatUid;
        PushNotifier.currentChatTag = clsSimpleName;
    }

    public static void clearCurrentChat(String currentChatUid, String clsSimpleName) {
        // currentChatUid must be non-null because equals is called on it; a mismatch on either
        // value leaves the registration untouched.
        if (currentChatUid.equals(PushNotifier.currentChatUid)
                && PushNotifier.currentChatTag.equals(clsSimpleName)) {
            PushNotifier.currentChatUid = "";
            PushNotifier.currentChatTag = "";
        }
    }

    public static String getCurrentChatUid() {
        return currentChatUid;
    }

    /**
     * Removes every notification this app has posted, including ones from postNotification with
     * time-based ids.
     */
    public void cancelAll() {
        notificationManager.cancelAll();
    }

    /**
     * A null payload is dropped before the thread hop; parsing and everything after it then run
     * off the caller's thread.
     */
    public void handlePushMessage(String json) {
        if (json == null) {
            return;
        }
        ThreadUtils.runInBackground(() -> parsePushMessage(json));
    }

    /**
     * Malformed JSON is printed and dropped, and so is a payload whose "type" is missing or not
     * positive; "content" may be absent, in which case optJSONObject yields null and
     * dispatchByType returns.
     */
    private static void parsePushMessage(String json) {
        JSONObject rsJson;
        try {
            rsJson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            rsJson = null;
        }
        if (rsJson == null) {
            return;
        }
        // The default of 0 makes a missing "type" fall into the early return below.
        int type = rsJson.optInt("type", 0);
        if (type <= 0) {
            return;
        }
        // Going through getInstance here also initializes the static context fields when a push is
        // the first thing to touch this class.
        getInstance().dispatchByType(type, rsJson.optJSONObject("content"));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context, NotifyType type, int importance) {
        // Called before every notification on Android O and later; creating a channel whose id
        // already exists is allowed by the platform and does not reset the user's changes to that
        // channel.
        NotificationChannel channel = new NotificationChannel(type.channelId, type.channelName, importance);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Click handler for the in-app match toast; o is the User passed to ToastManager.showChat, and
     * the view is made unclickable so a second tap cannot start the chat twice.
     */
    private void onMatchClicked(Object o, View view) {
        if (o == null) {
            return;
        }
        view.setClickable(false);
        User user = (User) o;
        openMatchChat(user);
    }

    /**
     * Uses the current BaseActivity as launcher and does nothing when there is none. Setting
     * MainActivity.currentIndex to 2 also changes what handleMatchMessage sees, since it treats
     * index 2 as the user viewing the match page.
     */
    private void openMatchChat(User userForChat) {
        BaseActivity context = AppManager.getInstance().getCurrentActivity();
        if (context != null) {
            MainActivity.currentIndex = 2;
            if (context instanceof MainActivity) {
                ((MainActivity) context).switchToPage(2, false);
            }
            Intent intent = new Intent(context, MatchChatActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MatchChatActivity in the task instead
            // of stacking a new one; only the uid is passed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("uid", userForChat.getUid());
            context.startActivity(intent);

            // Must follow startActivity so the custom slide animation applies to this transition.
            context.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
        }
    }

    private void onChatClicked(Object user, View view) {
        if (user == null) {
            return;
        }
        view.setClickable(false);
        User userForChat = (User) user;
        openChat(userForChat);
    }

    /**
     * The argument is ignored; any tap on the heart toast opens the heart screen.
     */
    private void onHeartClicked(Object isFromNotification, View view) {
        view.setClickable(false);
        openHeart();
    }

    /**
     * Same pattern as openMatchChat but with page index 3 and the whole User object as the extra;
     * no flags are set, so each call pushes a new ChatActivity.
     */
    private void openChat(User userForChat) {
        BaseActivity context = AppManager.getInstance().getCurrentActivity();
        if (context != null) {
            MainActivity.currentIndex = 3;
            if (context instanceof MainActivity) {
                ((MainActivity) context).switchToPage(3, false);
            }
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("user", userForChat);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
        }
    }

    /**
     * Three cases decide the outcome. If the sender is the open chat, save and push the message
     * live. If the main screen's chat tab (index 3) is showing, save and refresh the list.
     * Otherwise save and possibly show a toast. Any branch that does not return early ends in
     * postChatIntent, which posts a system notification when chat notifications are enabled.
     */
    public void handleIncomingMessage(Message message, User userForChat) {

        // 如果用户在此人的聊天界面，或者在主界面的聊天，
        // 不弹通知显示
        if (userForChat.getUid().equals(PushNotifier.getCurrentChatUid())) {
            // The live update is only pushed for a non-negative result or exactly -10; any other
            // negative result skips it.
            long rs = MessageDao.saveMessage(message);
            if (rs >= 0 || rs == -10) {
                MessageDao.notifyNewMessage(message, true);
            }

            // When the app is in the background or the screen is locked or off, this branch falls
            // through to the system notification even though the chat is open.
            if (App.isAppOnForeground()) {// 应用在最前台
                if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                    // Type 3 messages from this one fixed uid return without vibrating.
                    if (message.getType() == 3 && message.getUser().getUid().equals("A6UNX8894302203621GD")) {
                        return;
                    }
                    vibrate(200, 1);
                    return;
                }
            }
        } else {
            // 主界面的聊天页
            if ((AppManager.getInstance().getCurrentActivity() instanceof MainActivity
                    || App.isActivityOnForeground(MainActivity.class))
                    && MainActivity.currentIndex == 3) {
                // The return value is not checked here; the whole list is refreshed regardless.
                MessageDao.saveMessage(message);
                MessageDao.notifyAllChanged(false);
                // 应用还在前台
                if (App.isAppOnForeground()) {
                    // Vibrates whenever the app is in the foreground, then returns only if the
                    // screen is unlocked and on, so a locked device still gets the system
                    // notification.
                    vibrate(200, 1);
                    if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                        // 未锁屏 不再发通知
                        return;
                    }
                }
            } else {
                // In the background the message is saved and always falls through to
                // postChatIntent.
                if (!App.isAppOnForeground()) {// 应用在后台
                    MessageDao.saveMessage(message);
                    MessageDao.notifyAllChanged(false);
                } else {// 在最前台
                    MessageDao.saveMessage(message);
                    MessageDao.notifyAllChanged(false);
                    if (SettingsManager.isChatNotify()) {// 如果开启了消息通知
                        // The toast is shown only when the screen is usable and the user is
                        // neither on the main chat tab nor in any ChatActivity.
                        if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn() && !(App.isActivityOnForeground(MainActivity.class) && MainActivity.currentIndex == 3) && !App.isActivityOnForeground(ChatActivity.class)) {// 非锁屏状态
                            // Types 3 and 101 get no toast, but the vibration below still runs.
                            if (message.getType() != 3
                                    && message.getType() != 101) {
                                // Posted to the main thread because this handler runs on the
                                // background thread started by handleMessageAsync.
                                ThreadUtils.runOnMainThread(() -> showChatNotice(message, userForChat));
                            }
                            vibrate(200, 1);
                        }
                    }
                    // Any foreground case with the screen unlocked and on ends here, so the system
                    // notification is posted only when the screen is locked or off.
                    if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                        vibrate(200, 1);
                        return;
                    }
                }
            }
        }
        // 发送聊天通知
        postChatIntent(message, userForChat);
    }

    /**
     * 发送点击后跳转到聊天页面的通知
     */
    private void postChatIntent(Message message, User userForChat) {
        // Type 3 messages and a null user never produce a notification, and neither does anything
        // when chat notifications are off in settings.
        if (SettingsManager.isChatNotify()
                && message.getType() != 3
                && userForChat != null) {
            // The uid alone decides the target screen; both screens receive the full User under
            // the "user" key.
            boolean isMatch = StringUtils.isMatchUid(userForChat.getUid());
            Intent intent;
            if (isMatch) {
                intent = new Intent(App.appContext, MatchChatActivity.class);
            } else {
                intent = new Intent(App.appContext, ChatActivity.class);
            }
            intent.putExtra("user", userForChat);
            intent.putExtra("random", Math.random());
            // Each chat notification gets its own request code with FLAG_ONE_SHOT, so each
            // PendingIntent keeps its own extras and can fire only once.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tags the launch so the opened screen can tell it came from a notification.
            intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_NOTIFICATION.getValue());
            // Built here but posted on the main thread, where showChatNotification starts the
            // image load.
            ThreadUtils.runOnMainThread(() -> showChatNotification(message, userForChat, isMatch, intent));
        }
    }

    /**
     * 显示现在的聊天信息提示
     */
    private void showChatNotification(Message message, User user, boolean isMatch, Intent intent) {
        // The match flavour hides the nickname. For example, nick "A" and notice text "hi" give
        // title "A" and ticker "A : hi", or "有缘人 : hi" for a match user.
        String content = message.getNoticeText();
        String nick = user.getNick();
        String title = isMatch ? "有缘人" : nick;
        String ticker = title + " : " + content;
        // Match users get a bundled avatar, chosen by the signed-in user's sex being 1, and post
        // at once. Everyone else waits for a 38 dp square avatar download.
        if (StringUtils.isMatchUid(user.getUid())) {
            User myselfUser = UserSession.getUser();
            Bitmap icon = BitmapFactory.decodeResource(App.appContext.getResources(),
                    myselfUser != null && myselfUser.getSex() == 1 ? R.drawable.ic_match_head_woman_small : R.drawable.ic_match_head_man_small);
            // The request code and the notification id are each taken from a separate
            // currentTimeMillis call and narrowed to int, so successive chat notifications get
            // different ids and stack instead of replacing each other.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
            postNotification((int) System.currentTimeMillis(), title, content, ticker, pendingIntent, icon, NotifyType.MATCH_CHAT);
        } else {
            ImageRequest request = new ImageRequest(user.getImgUrl(), DensityUtils.dp2px(38), DensityUtils.dp2px(38));
            ImageEngine.with(App.appContext)
                    .load(request.resolveUrl(),
                            new ImageLoadTarget() {
                                @Override
                                public void onCompleted(LoadResult tResource) {
                                    Bitmap bitmap = tResource.getBitmap();
                                    // A recycled bitmap is treated as missing, so postNotification
                                    // falls back to the app logo.
                                    if (bitmap != null && bitmap.isRecycled()) {
                                        bitmap = null;
                                    }
                                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, (int) System.currentTimeMillis(), intent
                                            , PendingIntent.FLAG_ONE_SHOT);

                                    postNotification((int) System.currentTimeMillis(), title, content, ticker, pendingIntent, bitmap, NotifyType.CHAT);
                                }

                                @Override
                                public void onFailed(ImageLoadFailure failure) {
                                    // Both failure callbacks post the same notification without an
                                    // avatar, so a failed download never loses the message
                                    // notification.
                                    onLoadError();
                                }

                                @Override
                                public void onError(ImageError cause) {
                                    onLoadError();
                                }

                                private void onLoadError() {
                                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);

                                    postNotification((int) System.currentTimeMillis(), title, content, ticker, pendingIntent, null, NotifyType.CHAT);
                                }
                            })
                    .setImageProcessor(new RoundCornerProcessor(DensityUtils.dp2px(2.5f)))
                    .setLowQuality(true)
                    .commit();
        }
    }

    /**
     * @param tip tip信息 标题、通知栏、以及右上角图标等显示的信息Tip
     */
    public void postNotification(int id, String title, String content, String tip, PendingIntent intent
            , Bitmap largeBm, @NonNull NotifyType type) {
        // api >= 26 创建通道并赋予
        NotificationCompat.Builder notification;
        // On O and later a channel id is mandatory, so the channel is created or refreshed first.
        // Older versions use the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建一个Notification Channel
            createChannel(appContext, type, NotificationManager.IMPORTANCE_DEFAULT);

            notification = new NotificationCompat.Builder(appContext, type.channelId);
        } else {
            notification = new NotificationCompat.Builder(appContext);
        }
        notification.setContentTitle(title);
        notification.setContentText(content);
        notification.setTicker(tip);
        notification.setAutoCancel(true);
        notification.setWhen(System.currentTimeMillis());
        // Only the default lights are used; vibration and sound are set explicitly below. On O and
        // later the channel's settings govern these instead of the builder.
        notification.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        // Pattern semantics follow the platform: wait 300 ms, then vibrate 300 ms.
        notification.setVibrate(new long[]{300, 300});
        notification.setSound(Uri.parse("android.resource://" + appContext.getPackageName()
                + "/2131492865"));
        notification.setSmallIcon(R.drawable.ic_notification_logo_small);
        // Decoded fresh on every post when no avatar was supplied.
        notification.setLargeIcon(largeBm == null ? BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.ic_notification_logo) : largeBm);
        notification.setContentIntent(intent);
        // Posting with an id already in use replaces that notification; callers pass time-based
        // ids, so they normally accumulate.
        notificationManager.notify(id, notification.build());
    }

    /**
     * Each constant is one channel: an id plus the name shown in system settings. CHAT and
     * MATCH_CHAT share a display name but have separate ids, so they appear as two channels.
     */
    private enum NotifyType {
        CHAT("chat","聊天"),
        MATCH_CHAT("matchChat","聊天"),
        HEART("heart","心动"),
        OTHER("other","其他"),
        FORUM("forum","讨论");

        String channelId;
        String channelName;
        NotifyType(String id,String name) {
            channelId = id;
            channelName = name;
        }
    }

    private static void showRemindToast(JSONObject rs) {
        ToastManager.show(rs.optString("content"));
    }

    /**
     * Runs the unread-remind request on every path where no system notification is posted: setting
     * off or app in the foreground.
     */
    private void dismissPopup() {
        notifyHelper.getUnreadRemind().execute();
    }

    private static void showOtherToast(JSONObject rs) {
        ToastManager.show(rs.optString("content"));
    }

    /**
     * With the system-notice setting off, only dismissPopup runs. In the foreground a toast is
     * shown. In the background a notification opens MainActivity in a fresh task on fragment index
     * 3.
     */
    private void showOtherNotification(JSONObject rs) {
        if (!SettingsManager.isSystemNotify()) {
            dismissPopup();
            return;
        }

        if (App.isAppOnForeground()) {
            dismissPopup();
            ThreadUtils.runOnMainThread(() -> showOtherToast(rs));
        } else {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_NOTIFICATION.getValue());
            intent.putExtra("initFragmentIndex", 3);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent
            // and creates one carrying these extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String content = rs.optString("content");
            postNotification((int) System.currentTimeMillis(), "通知消息", content, content, pendingIntent, null, NotifyType.OTHER);
        }
    }

    /**
     * Same flow as showOtherNotification, but the intent reuses an existing MainActivity through
     * CLEAR_TOP with SINGLE_TOP instead of clearing the task.
     */
    private void showRemindNotification(JSONObject rs) {
        if (!SettingsManager.isSystemNotify()) {
            dismissPopup();
            return;
        }

        if (App.isAppOnForeground()) {
            dismissPopup();
            ThreadUtils.runOnMainThread(() -> showRemindToast(rs));
        } else {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_NOTIFICATION.getValue());
            intent.putExtra("initFragmentIndex", 3);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String content = rs.optString("content");
            postNotification((int) System.currentTimeMillis(), "提醒消息", content, content, pendingIntent, null, NotifyType.OTHER);
        }
    }

    /**
     * Unlike the other system notices, the foreground case shows no toast at all; content is read
     * up front but only used for the background notification.
     */
    private void showForumNotification(JSONObject rs) {
        if (!SettingsManager.isCommunityNotify()) {
            dismissPopup();
            return;
        }

        String content = rs.optString("content");

        if (App.isAppOnForeground()) {
            dismissPopup();
        } else {
            // Tapping opens the post-notice screen directly, still with initFragmentIndex 3 in the
            // extras.
            Intent intent = new Intent(appContext, PostNoticeActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_NOTIFICATION.getValue());
            intent.putExtra("initFragmentIndex", 3);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            postNotification((int) System.currentTimeMillis(), "社区通知", content, content, pendingIntent, null, NotifyType.FORUM);
        }
    }

    /**
     * A top-of-screen toast whose tap leads to openHeart through onHeartClicked.
     */
    private void showHeartToast(JSONObject rs) {
        ToastManager.showTop(rs.optString("content"), (integer, view) -> onHeartClicked(integer, view), null, -1);
    }

    /**
     * Gated by the heart setting; otherwise the same foreground-toast or background-notification
     * split as the other system notices.
     */
    private void showHeartNotification(JSONObject rs) {
        if (!SettingsManager.isHeartNotify()) {
            dismissPopup();
            return;
        }

        if (App.isAppOnForeground()) {// 应用正处于最前台
            dismissPopup();
            ThreadUtils.runOnMainThread(() -> showHeartToast(rs));
        } else {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("KEY_ACTIVITY_FROM", EnterSource.FROM_NOTIFICATION.getValue());
            intent.putExtra("initFragmentIndex", 3);
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            String content = rs.optString("content");
            postNotification((int) System.currentTimeMillis(), "心动消息", content, content, pendingIntent, null, NotifyType.HEART);
        }
    }

    /**
     * Does nothing without a current activity. Otherwise MainActivity is switched to page 3 in
     * place, or brought forward with initFragmentIndex 3, before HeartActivity is started. This
     * order leaves HeartActivity on top with MainActivity beneath it.
     */
    private void openHeart() {
        BaseActivity context = AppManager.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }

        if (context instanceof MainActivity) {
            // currentIndex is set only in this branch; the other branch relies on the extra.
            MainActivity.currentIndex = 3;
            ((MainActivity) context).switchToPage(3, false);
        } else {
            Intent homeIntent = new Intent(context, MainActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            homeIntent.putExtra("initFragmentIndex", 3);

            context.startActivity(homeIntent);
        }

        context.startActivity(new Intent(context, HeartActivity.class));
        context.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
    }

    /**
     * Differs from showMatchNotice only in the click handler: this one opens ChatActivity.
     */
    private void showChatNotice(Message message, User user) {
        ToastManager.showChat(message.getNoticeText(), (integer, view) -> onChatClicked(integer, view), user);
    }

    private void showMatchNotice(Message message, User user) {
        ToastManager.showChat(message.getNoticeText(), (integer, view) -> onMatchClicked(integer, view), user);
    }

    /**
     * Ignores pushes while logged out and those with no content object; outer type codes other
     * than 1 to 5 fall through the switch and are ignored.
     */
    public void dispatchByType(int type, JSONObject rsJson) {
        if (!UserSession.isLoggedIn() || rsJson == null) {
            return;
        }

        switch (type) {
            case 1:// 普通聊天信息
                // This is the content object's own "type", the message kind, separate from the
                // outer push type handled by the switch.
                int t = rsJson.optInt("type", 0);
                // Serves only to find the Message subclass for this kind; an unknown kind yields
                // null and the push is dropped.
                Message msgObject = Message.getInstance(t);
                if (msgObject == null) {
                    return;
                }
                // The whole content object is re-parsed with fastjson into that subclass,
                // replacing the placeholder instance.
                msgObject = JSON.parseObject(rsJson.toString(), msgObject.getClass());
                User userForChat = msgObject.getUser();
                if (userForChat == null) {
                    return;
                }
                preloadMessage(msgObject, userForChat);// 预加载并显示聊天信息
                break;
            case 2:// 其他通知
                showOtherNotification(rsJson);
                break;
            case 3:// 心动
                showHeartNotification(rsJson);
                break;
            case 4:// 提醒消息
                showRemindNotification(rsJson);
                break;
            case 5:// 社区通知
                showForumNotification(rsJson);
                break;
        }
    }

    /**
     * 预加载图片和语音消息的资源，再在后台处理这条消息
     */
    public void preloadMessage(Message message, User user) {
        // Image messages of subtype 0 get a sized preload and return early after handling. Subtype
        // 2 gets an animated preload and falls through to the handling at the end. Voice messages
        // start a file download. Other kinds go straight to handling.
        if (message.getType() == 1) {
            ImageMessage imageMessage = (ImageMessage) message;
            int subType = imageMessage.getSubType();
            BitmapCacheCallback cacheCallback = null;
            if (subType == 0) {
                // Fits the reported image size into the chat bubble's region; the resulting
                // rectangle sizes the request, the resize and the maximum decode size.
                ImageRegionCalculator calculator = new ImageRegionCalculator(imageMessage.getWidth(),
                        imageMessage.getHeight());
                int width = calculator.getDstRect().width();
                int height = calculator.getDstRect().height();
                ImageRequest request = new ImageRequest(imageMessage.getUrl(), width, height)
                        .setSizeMode(true).setRowSize(imageMessage.getWidth(), imageMessage.getHeight());
                // Any exception is logged and swallowed so a preload failure never blocks the
                // message from being handled below.
                try {
                    DisplayOptions options = ImageLoader.createOptions(ImageShape.CHAT_LEFT)
                            .setResize(new ScaleOptions(width, height, ImageView.ScaleType.FIT_CENTER)).setMaxSize(width, height);
                    String url = request.resolveUrl();
                    // 正在和此人聊天时缓存图片
                    ImageEngine.with(App.appContext)
                            .load(url, user.getUid().equals(currentChatUid)
                                    ? new BitmapCacheCallback(App.appContext, url, options) : cacheCallback)
                            .setOptions(options).setCacheProcessedImageInDisk(true).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(String.format(Locale.getDefault(),
                            "聊天预加载错误：url:%s \n %s \n %s", imageMessage.getUrl(),
                            calculator.toString(), Integer.valueOf(R.id.url)));
                }
                // The early return keeps the message from being handled a second time by the call
                // at the end of the method.
                handleMessageAsync(imageMessage, user);
                return;
            }
            if (imageMessage.getSubType() == 2) {
                // Half the reported size is converted from dp to pixels and then bounded for
                // display; for example, a 200 by 100 image starts from dp2px(100) by dp2px(50).
                Rect rect = DensityUtils.getDisplayRect(DensityUtils.dp2px(imageMessage.getWidth() / 2.0F),
                        DensityUtils.dp2px(imageMessage.getHeight() / 2.0F));
                ImageRequest request = new ImageRequest(imageMessage.getUrl(), rect.width(), rect.height())
                        .setNoUrlRewrite(true).setForceOriginal(true)
                        .setRowSize(imageMessage.getWidth(), imageMessage.getHeight());
                try {
                    // Requests the original URL unchanged, with GIF decoding on, so the animation
                    // is cached at display size before the message is shown.
                    ImageEngine.with(App.appContext).load(request.resolveUrl(), null).setOptionsByName(ImageShape.RECT).setDecodeGif(true)
                            .setMaxSize(rect.width(), rect.height())
                            .setResize(rect.width(), rect.height(), ImageView.ScaleType.FIT_XY).setCacheProcessedImageInDisk(true).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(String.format(Locale.getDefault(),
                            "聊天Gif预加载错误：url:%s \n %s \n %s", imageMessage.getUrl(),
                            rect.toString(), Integer.valueOf(R.id.url)));
                }
            }
        } else if (message.getType() == 2) {
            String url = ((VoiceMessage) message).getUrl();
            // The voice file is fetched with the application context before the message is
            // handled.
            FileDownloader.downloadFile(appContext, url);
        } else {
            message.getType();
        }
        handleMessageAsync(message, user);
    }

    /**
     * Moves handling onto a background thread; both handlers then hop back to the main thread only
     * for toasts and notifications.
     */
    private void handleMessageAsync(Message message, User user) {
        ThreadUtils.runInBackground(() -> showMessageNotice(message, user));
    }

    private void showMessageNotice(Message message, User user) {
        // Match uids go to the match handler, which also checks the match window; everything else
        // goes to the ordinary chat handler.
        if (StringUtils.isMatchUid(user.getUid())) {
            handleMatchMessage(message, user);
        } else {
            handleIncomingMessage(message, user);
        }
    }

    private static void showNotice(Message message) {
        ToastManager.show(message.getNoticeText());
    }

    public void handleMatchMessage(Message message, User userForChat) {
        // With no cached match the message is dropped and a match reload is started; messages
        // arriving before the reload finishes are not replayed.
        MatchTimeBean currentMatch = MatchApi.getMatchTime();
        if (currentMatch == null) {
            new MatchApi(appContext).loadMatch(true);
            return;
        }

        // Only messages from the current match partner pass; any other match uid is silently
        // ignored.
        if (!userForChat.getUid().equals(currentMatch.getUid())) {
            return;
        }

        // Both bounds are inclusive in server time: with start 1000 and end 2000, a time of 2000
        // passes and 2001 is dropped.
        if (ServerClock.getInstance().getCurrentTime() < currentMatch.getStartTime()
                || ServerClock.getInstance().getCurrentTime() > currentMatch.getEndTime()) {
            return;
        }

        if (userForChat.getUid().equals(PushNotifier.getCurrentChatUid())) {// 当前和这个人的聊天界面处于在最前面
            // Same live-update rule as handleIncomingMessage: only a non-negative result or
            // exactly -10 pushes the message into the open chat.
            long rs = MessageDao.saveMessage(message);
            if (rs >= 0 || rs == -10) {
                MessageDao.notifyNewMessage(message, true);
            }

            if (App.isAppOnForeground()) {// 应用在最前面
                if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                    if (message.getType() == 3 && message.getUser().getUid().equals("A6UNX8894302203621GD")) {
                        return;
                    }
                    vibrate(200, 1);
                    return;
                }
            }
        } else {
            // 主界面的匹配页
            if ((AppManager.getInstance().getCurrentActivity() instanceof MainActivity
                    || App.isActivityOnForeground(MainActivity.class))
                    && MainActivity.currentIndex == 2) {
                // Here index 2, the match page, plays the role that the chat tab plays in
                // handleIncomingMessage, and list refreshes pass true instead of false.
                MessageDao.saveMessage(message);
                MessageDao.notifyAllChanged(true);
                // 应用还在前台
                if (App.isAppOnForeground()) {
                    vibrate(200, 1);
                    if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                        // 未锁屏 不再发通知
                        return;
                    }
                }
            } else {
                if (!App.isAppOnForeground()) {// 应用在后台
                    MessageDao.saveMessage(message);
                    MessageDao.notifyAllChanged(true);
                } else {// 在最前台
                    MessageDao.saveMessage(message);
                    MessageDao.notifyAllChanged(true);
                    if (SettingsManager.isChatNotify()) {// 如果开启了消息通知
                        if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                            // No toast appears while the match page or any MatchChatActivity is
                            // showing.
                            if (!(App.isActivityOnForeground(MainActivity.class)
                                    && MainActivity.currentIndex == 2)
                                    && !App.isActivityOnForeground(MatchChatActivity.class)) {
                                if (message.getType() != 3
                                        && message.getType() != 101) {
                                    ThreadUtils.runOnMainThread(() -> showMatchNotice(message, userForChat));
                                } else if (message.getType() == 101) {
                                    ThreadUtils.runOnMainThread(() -> showNotice(message));
                                }
                                vibrate(200, 1);
                            }
                        }
                    }
                    // As in handleIncomingMessage, a foreground app with the screen unlocked and
                    // on stops here, so the notification below is posted only in the background or
                    // when the screen is locked or off.
                    if (!DensityUtils.isScreenLocked() && DensityUtils.isScreenOn()) {
                        vibrate(200, 1);
                        return;
                    }
                }
            }
        }
        // 发送聊天通知
        postChatIntent(message, userForChat);
    }

}
