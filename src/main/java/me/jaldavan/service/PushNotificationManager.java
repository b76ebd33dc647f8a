/*
 * Routes incoming push payloads into chat caching, in-app banners, vibration or system
 * notifications, depending on the push type and on which screen is showing. Nothing happens unless
 * a user is logged in. For type 1, add parses a chat message and hands it to a worker thread,
 * which downloads media, stores the message through MsgManager and then picks the alert. Types 2
 * to 4 refresh unread notice counts and show a banner while the app is in the foreground, or post
 * a notification that opens MainActivity otherwise. The static context, NotificationManager and
 * Vibrator are set only inside getInstanse, so it must run before any instance method.
 */
package me.jaldavan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.Timer;
import java.util.TimerTask;

import me.jaldavan.App;
import me.jaldavan.activity.ChatActivity;
import me.jaldavan.activity.HeartActivity;
import me.jaldavan.activity.MainActivity;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.Settings;
import me.jaldavan.api.UserApi;
import me.jaldavan.cache.Cache;
import me.jaldavan.db.MsgManager;
import me.jaldavan.entity.User;
import me.jaldavan.entity.message.ImageMessage;
import me.jaldavan.entity.message.Message;
import me.jaldavan.entity.message.VoiceMessage;
import me.jaldavan.loader.FileDownLoader;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.helper.UIHelper;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.TopToastCarry;

import org.json.JSONObject;

public class PushNotificationManager {

	/**
	 * Single shared instance, created lazily by getInstanse.
	 */
	private static PushNotificationManager pushManager;
	private static NotificationManager notificationManager;
	private static Context context;
	private static Vibrator vibrator;

	/**
	 * Compared with each incoming sender's uid to decide whether the message belongs to the open
	 * chat; written only through setChattingUserId.
	 */
	private static String chattingUserId = "";

	/**
	 * Synchronized on the class so two callers cannot both see null and set up the shared services
	 * twice.
	 */
	public static synchronized PushNotificationManager getInstanse() {
		if (pushManager == null) {
			pushManager = new PushNotificationManager();

			context = App.appContext;
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		return pushManager;
	}

	/**
	 * Known type codes are 1 to 4; any other type, or any call while logged out, does nothing.
	 */
	public void add(int type, final JSONObject content) {
		if (UserApi.isLogin()) {
			switch (type) {
			case 1:
				// A missing "type" defaults to 0, and Message.getInstance picks the subclass that
				// fastjson fills in, which is why the ImageMessage and VoiceMessage casts below
				// hold for types 1 and 2.
				final int msgType = content.optInt("type", 0);
				final Message message = JSON.parseObject(content.toString(),
						Message.getInstance(msgType).getClass());
				final User user = message.getUser();
				// Messages without a sender are dropped.
				if (user != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Prepares a Looper so that new Handler() further down can be created
							// on this plain worker thread.
							Looper.prepare();
							if (message.getType() == 1) {
								// The image is fetched at size 900 before the message is stored,
								// and the local path is set only when the download reports
								// success.
								String url = StringUtils
										.getDownloadImageUrl(
												((ImageMessage) message).getUrl(),
												900);
								if (FileDownLoader.downLoad(context, url, true)) {
									((ImageMessage) message).setFilePath(Cache.getCachePath(
											context, url));
								}
							} else if (message.getType() == 2) {
								String url = ((VoiceMessage) message).getUrl();
								FileDownLoader.downLoad(context, url);
							}
							if (user.getUid().equals(chattingUserId)) {
								long msgId = MsgManager.cacheMessage(message);
								// A non-negative id or -10 still refreshes the open chat, and any
								// other negative result skips the refresh.
								if (msgId >= 0 || msgId == -10) {
									MsgManager.notifyChatting(message);
								}

								// In the background this always notifies, opening the chat itself.
								// In the foreground it notifies only when the screen is locked or
								// off and notices are enabled, and otherwise it just vibrates,
								// except for type 3 messages from that one uid.
								if (!App.isAppOnForeground()) {
									sendMessageNotification(message, user,
											true);
								} else {
									if ((Utils.isScreenLocked() || !Utils
											.isScreenOn()) && Settings.isNotice()) {
										sendMessageNotification(message, user,
												true);
									} else {
										if (message.getType() != 3
												|| !message.getUser()
														.getUid()
														.equals("A6UNX8894302203621GD")) {
											vibrate(200);
										}
									}
								}
							} else if (App.isActivityOnForeground(MainActivity.class)
									&& MainActivity.CUR_TAB == 1) {
								// This branch runs when the message list tab (CUR_TAB 1) is
								// showing. The list is refreshed, and a notification still goes
								// out when the app is backgrounded or the screen is locked.
								MsgManager.cacheMessage(message);
								MsgManager.notifyDataChange();

								if (App.isAppOnForeground()) {
									vibrate(200);
									if (Utils.isScreenLocked()
											|| !Utils.isScreenOn()) {
										sendMessageNotification(message, user);
									}
								} else {
									sendMessageNotification(message, user);
								}

							} else if (App.isAppOnForeground()) {
								// This branch runs on any other foreground screen: the message is
								// stored and the list refreshed.
								MsgManager.cacheMessage(message);
								MsgManager.notifyDataChange();

								// The banner appears only when the screen is on and unlocked, and
								// type 3 messages get vibration without a banner.
								if (!Utils.isScreenLocked()
										&& Utils.isScreenOn()) {
									// 不在消息列表页和聊天页时才弹出顶部提示
									if (!(App.isActivityOnForeground(MainActivity.class) && MainActivity.CUR_TAB == 1)
											&& !App.isActivityOnForeground(ChatActivity.class)) {
										if (message.getType() != 3) {
											// Shown on the UI thread, because this thread's looper quits below.
											UIHelper.runOnUiThread(new Runnable() {
												@Override
												public void run() {
											TopToastCarry
													.make("新消息  " + user.getNick()
															+ "："
															+ message.getSummary())
													.setData(user)
													.setOnClickListener(
															new TopToastCarry.OnClickListener<User>() {
																@Override
																public void onClick(
																		User data,
																		final View v) {
																	if (data != null) {
																		v.setClickable(false);
																		goToChatActivity(data);
																	}
																}
															}).show();
												}
											});
										}
										vibrate(200);
									}
								}

								if (Utils.isScreenLocked() || !Utils.isScreenOn()) {
									sendMessageNotification(message, user);
								} else {
									vibrate(200);
								}
							} else {
								// In the background the message is stored and a notification opens
								// MainActivity on tab 1.
								MsgManager.cacheMessage(message);
								MsgManager.notifyDataChange();
								sendMessageNotification(message, user);
							}
							// A quit is queued behind the work already posted, so loop() returns
							// once that work has run and the thread ends.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									Looper.myLooper().quit();
								}
							});
							Looper.loop();//消息循环
						}
					}).start();

				}
				break;
			case 2:
				if (App.isAppOnForeground()) {
					new MsgApi(context).getAllUnreadNoticeCount().exec();
					UIHelper.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TopToast.make(content.optString("content")).show();
						}
					});
				} else {
					if (Settings.isNotice()) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("initFragmentIndex", 1);
						// The notice id doubles as the request code, so each notice keeps its
						// own PendingIntent and taps on older notices still deliver this intent.
						int noticeId = (int) System.currentTimeMillis();
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, noticeId, intent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						String notiText = content.optString("content");
						notification(noticeId, "通知消息",
								notiText, notiText, contentIntent, null);
					}
				}
				break;
			case 3:
				if (App.isAppOnForeground()) {
					new MsgApi(context).getAllUnreadNoticeCount().exec();
					UIHelper.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TopToastCarry.make(content.optString("content"))
									.setOnClickListener(
											new TopToastCarry.OnClickListener<Object>() {
												@Override
												public void onClick(
														Object data,
														final View v) {
													v.setClickable(false);
													getToHeartActivity();
												}
									}).show();
						}
					});
				} else {
					if (Settings.isNotice()) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("initFragmentIndex", 1);
						// Request code 0 with FLAG_CANCEL_CURRENT means each new notice of this
						// kind replaces the PendingIntent held by earlier ones with the same
						// request code.
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, 0, intent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						String notiText = content.optString("content");
						// The id comes from the current millis cast to int, so separate notices
						// normally get separate entries.
						notification((int) System.currentTimeMillis(), "心动消息",
								notiText, notiText, contentIntent, null);
					}
				}
				break;
			case 4:
				if (App.isAppOnForeground()) {
					new MsgApi(context).getAllUnreadNoticeCount().exec();
					UIHelper.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TopToast.make(content.optString("content")).show();
						}
					});
				} else {
					if (Settings.isNotice()) {
						Intent intent = new Intent(context, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, 0, intent,
										PendingIntent.FLAG_CANCEL_CURRENT);
						String notiText = content.optString("content");
						notification((int) System.currentTimeMillis(), "提醒消息",
								notiText, notiText, contentIntent, null);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Brings MainActivity forward on tab 1, clearing activities above it, then opens HeartActivity
	 * on top, starting both from the current top activity.
	 */
	private void getToHeartActivity() {
		final BaseActivity activity = App.getInstance().mCutTopActivity;
		MainActivity.CUR_TAB = 1;
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

		Intent intentToHeart = new Intent(activity, HeartActivity.class);
		activity.startActivity(intentToHeart);
		activity.overridePendingTransition(2130968591, 2130968590);
	}

	/**
	 * Follows the same route as getToHeartActivity, but ends on ChatActivity for the given user.
	 */
	private void goToChatActivity(User user) {
		final BaseActivity activity = App.getInstance().mCutTopActivity;
		MainActivity.CUR_TAB = 1;
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

		Intent intentToChat = new Intent(activity, ChatActivity.class);
		intentToChat.putExtra("user", user);
		activity.startActivity(intentToChat);
		activity.overridePendingTransition(2130968591, 2130968590);
	}

	/**
	 * True from the start of a vibration until ms + 800 ms later, so overlapping alerts vibrate
	 * once.
	 */
	boolean isShaking;

	/**
	 * Example: vibrate(200) sets the flag, and a timer clears it after 1000 ms and then cancels
	 * its own thread; any call in between returns without vibrating.
	 */
	private void vibrate(long ms) {
		synchronized (PushNotificationManager.class) {
			boolean nowShake = isShaking;
			if (!nowShake) {
				isShaking = true;
				vibrator.vibrate(ms);
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						isShaking = false;
						timer.cancel();
					}
				}, ms + 800);
			}
		}
	}

	/**
	 * Nothing is posted when notices are off or the message is type 3. isChatting chooses between
	 * opening ChatActivity for the sender and opening MainActivity on tab 1.
	 */
	private void sendMessageNotification(Message message, User user,
			final boolean isChatting) {

		if (Settings.isNotice() && message.getType() != 3) {
			String summary = message.getSummary();
			String nick = user.getNick();
			String notiText = nick + " : " + summary;
			String title = nick;

			Intent notificationIntent;
			if (isChatting) {
				notificationIntent = new Intent(context, ChatActivity.class);
				notificationIntent.putExtra("user", user);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			} else {
				notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.putExtra("initFragmentIndex", 1);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			// The avatar is looked up at 38 dp in the disk cache. On a miss the original URL is
			// downloaded and the lookup retried, and if it is still null, notification falls back
			// to a bundled icon.
			String url = StringUtils.getDownloadImageUrl(user.getImgUrl(),
					Utils.d2p(38.0F));
			ImageLoader imageLoader = new ImageLoader(context);
			Bitmap btm = imageLoader.getBitmapFromDiskCache(Type.ROUND_RECTANGLE,
					url);

			if (btm == null) {
				FileDownLoader.downLoad(context, user.getImgUrl());
				btm = imageLoader.getBitmapFromDiskCache(Type.ROUND_RECTANGLE,
						url);
			}

			// The id doubles as the request code, and FLAG_ONE_SHOT lets the PendingIntent fire
			// only once.
			int notificationId = (int) System.currentTimeMillis();
			PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
					notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			notification(notificationId, title, summary,
					notiText, contentIntent, btm);
		}
	}

	private void sendMessageNotification(Message message, User user) {
		sendMessageNotification(message, user, false);
	}

	/**
	 * Builds an auto-cancelling notification with default lights, a custom sound, and a pattern
	 * that waits 300 ms and then vibrates for 300 ms. It is posted under notificationId, so
	 * reusing an id replaces the earlier entry.
	 */
	public void notification(int notificationId, String title, String content,
			String tickeContent, PendingIntent intent, Bitmap bitmap) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setTicker(tickeContent);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);// 使用默认指示灯
		mBuilder.setVibrate(new long[] { 300, 300 });

		Uri uri = Uri.parse("android.resource://" + context.getPackageName()
				+ "/2131099648");
		mBuilder.setSound(uri);

		mBuilder.setSmallIcon(2130837740);
		mBuilder.setLargeIcon(bitmap == null ? BitmapFactory.decodeResource(
				context.getResources(), 2130837739)
				: bitmap);
		mBuilder.setContentIntent(intent);
		notificationManager.notify(notificationId, mBuilder.build());

	}

	public static void setChattingUserId(String userId) {
		chattingUserId = userId;
	}

	/**
	 * Removes every notification this app has posted, not only those from this class.
	 */
	public void clearNotice() {
		notificationManager.cancelAll();
	}

}
