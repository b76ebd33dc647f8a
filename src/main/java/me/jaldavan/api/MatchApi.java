/*
 * Keeps the current match in static state and stores per-match flags in preferences. requestMatch
 * posts to the match endpoint, parses a MatchTimeBean and passes it to handleMatch. handleMatch
 * ignores a null bean or one equal to the stored match. Otherwise it derives a match key from an
 * MD5 of uid plus start time, which wipes the prefs namespace when the key differs. It then prunes
 * guest messages, may send an opening tip, posts events, syncs the server clock and stores the
 * match. Each flag getter and setter reads and writes under the uid-based prefix, with the match
 * key prepended, so a new match starts from the defaults. loadMatch uses a static flag to skip
 * starting a request while one is running.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.event.MatchTimeEvent;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.MatchEndActivity;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.Md5Utils;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MatchApi extends BaseApi {

	/**
	 * Set once by the static block when the class loads; updatePrefix must be called after the
	 * session uid changes, or flags keep going to the previous user's namespace.
	 */
	public static String prefix;

	static {
		updatePrefix();
	}

	/**
	 * Holds the last match accepted by handleMatch; its targetUid is set to the session uid, so
	 * isMatchExpired treats a match kept from another account as expired.
	 */
	private static MatchTimeBean matchTime;
	// 避免多次触发请求
	private static boolean matchRequesting;
	/**
	 * Static, so whichever of requestMatch or loadMatch ran last decides whether handleMatch
	 * reloads unread messages.
	 */
	private static boolean showProgress;
	/**
	 * closeMatch sets it and handleMatch clears it, so the close toast and the tab switch happen
	 * once per match.
	 */
	private static boolean matchEnded;
	/**
	 * Created lazily in handleMatch and reused for later unread reloads from this instance.
	 */
	private MessageApi matchLoader;

	public MatchApi(Context context) {
		super(context);
	}

	public static void updatePrefix() {
		prefix = "MatchApi" + UserSession.getUid();
	}

	public static void greetUser(String uid) {
		if (!isFirstSendGoodImpress()) {
			return;
		}

		// The flag is cleared before the async lookup, so a failed lookup is not retried under the
		// same match key.
		setFirstSendGoodImpress(false);
		new UserApi(App.appContext).getSimpleUserInfo(StringUtils.normalize(uid), false).startWithListener(
			new DefaultTaskListener() {

				@Override
				public void onSuccess(ApiResult result) {
					User user = result.getParcelable("user");
					EventTracker.trackMatchSucceeded(App.appContext);
					// The greeting is stamped with server time so it orders with server-timed
					// messages.
					MessageApi.sendTextMessage(ServerClock.getInstance().getServerTime(), user, "你好，我就是那位有缘人。");
					MessageDao.notifyAllChanged(false);
				}
			});
	}

	private void sendMatchTip(MatchTimeBean matchTime, String text) {
		MessageApi.sendTipMessageToUser(matchTime.getStartTime(), matchTime.getUid(), text);
	}

	public static void closeMatch(BaseActivity activity, boolean sendTip) {
		// Only the first call per match sets the tab index and, when no tip is sent, shows the
		// toast; the activity is finished on every call.
		if (!matchEnded) {
			matchEnded = true;
			if (!sendTip) {
				ToastManager.showRes(R.string.match_close);
			}
			MainActivity.currentIndex = 3;
		}

		if (sendTip) {
			Intent intent = new Intent(activity, MatchEndActivity.class);
			activity.startActivity(intent);
			activity.fadeIn();
		}

		activity.finish();
	}

	public static void setOpenedMatch(boolean isOpenedMatch) {
		PrefsUtils.putBoolean(prefix, buildKey("isOpenedMatch"), isOpenedMatch);
	}

	public static boolean isMatchMessage(Message message) {
		User user = message.getUser();
		// Only messages from a match uid ("MC_...") can be stale match messages.
		if (user == null || !StringUtils.isMatchUid(user.getUid())) {
			return false;
		}

		MatchTimeBean matchTime = getMatchTime();
		if (matchTime != null) {
			// Example: with a match started at 1000, a match-uid message created at 900 returns
			// false here; one at 1200 from a different MC uid returns true below, and one from the
			// matched uid returns false.
			if (message.getCreateTime() < matchTime.getStartTime()) {
				return false;
			}
		}

		// With no live match, any match message counts. Otherwise it counts only when the sender
		// is not the matched uid.
		if (matchTime == null || !user.getUid().equals(matchTime.getUid())) {
			return true;
		}
		return false;
	}

	public static void setFirstReachGoodMatch(boolean isFirstReachGoodMatch) {
		PrefsUtils.putBoolean(prefix, buildKey("isFirstReachGoodMatch"), isFirstReachGoodMatch);
	}

	public static boolean isMatchExpired() {
		// Expired when there is no match, the server clock is past the end time, or the match was
		// stored for a different uid.
		return matchTime == null
			|| ServerClock.getInstance().getServerTime() > matchTime.getEndTime()
			|| !TextUtils.equals(matchTime.getTargetUid(), UserSession.getUid());
	}

	public static MatchTimeBean getMatchTime() {
		if (isMatchExpired()) {
			return null;
		}
		return matchTime;
	}

	public static void setFirstCloseTip(boolean isFirstCloseTip) {
		PrefsUtils.putBoolean(prefix, buildKey("isFirstCloseTip"), isFirstCloseTip);
	}

	public static void setGoodImpress(boolean isGoodImpress) {
		PrefsUtils.putBoolean(prefix, buildKey("isGoodImpress"), isGoodImpress);
	}

	public static boolean isOpenedMatch() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isOpenedMatch"), false);
	}

	/**
	 * 每个人的每个匹配同时拿的末尾Key, 做区分.
	 */
	private static String buildKey(String newKey) {
		// Example: with stored key K, "isGoodImpress" becomes "KisGoodImpress"; before any match
		// key is stored, every flag shares the "defaultKey" stem.
		String key = PrefsUtils.getString2(prefix, "key", "defaultKey");
		return key + newKey;
	}

	public static void setFirstGoodImpressSingle(boolean isFirstGoodImpressSingle) {
		PrefsUtils.putBoolean(prefix, buildKey("isFirstGoodImpressSingle"), isFirstGoodImpressSingle);
	}

	public static boolean isFirstReachGoodMatch() {
		// Flags named isFirst... default to true and the others to false, except isGoneToBottom,
		// which defaults to true; after a key change every flag is back at its default.
		return PrefsUtils.getBoolean2(prefix, buildKey("isFirstReachGoodMatch"), true);
	}

	public static void setGoodImpressSingle(boolean isGoodImpressSingle) {
		PrefsUtils.putBoolean(prefix, buildKey("isGoodImpressSingle"), isGoodImpressSingle);
	}

	public static boolean isFirstCloseTip() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isFirstCloseTip"), true);
	}

	private static boolean checkKeyChanged(String newKey) {
		boolean changed = false;
		String oldKey = PrefsUtils.getString2(prefix, "key", null);
		// The first key (no old value) does not clear anything; only a different existing key
		// wipes the namespace.
		if (oldKey != null && !oldKey.equals(newKey)) {
			changed = true;
		}

		if (changed) {
			PrefsUtils.clear(prefix);
		}

		// The new key is written after the clear, so it survives the wipe.
		PrefsUtils.putString(prefix, "key", newKey);
		return changed;
	}

	public static void setFirstGoodImpress(boolean isFirstGoodImpress) {
		PrefsUtils.putBoolean(prefix, buildKey("isFirstGoodImpress"), isFirstGoodImpress);
	}

	public static boolean isGoodImpress() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isGoodImpress"), false);
	}

	public static void setFirstSendGoodImpress(boolean isFirstSendGoodImpress) {
		PrefsUtils.putBoolean(prefix, buildKey("isFirstSendGoodImpress"), isFirstSendGoodImpress);
	}

	public static boolean isFirstGoodImpressSingle() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isFirstGoodImpressSingle"), true);
	}

	public static void setGoneToBottom(boolean isGoneToBottom) {
		PrefsUtils.putBoolean(prefix, buildKey("isGoneToBottom"), isGoneToBottom);
	}

	public static boolean isGoodImpressSingle() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isGoodImpressSingle"), false);
	}

	public static boolean isFirstGoodImpress() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isFirstGoodImpress"), true);
	}

	public static boolean isFirstSendGoodImpress() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isFirstSendGoodImpress"), true);
	}

	public static boolean isGoneToBottom() {
		return PrefsUtils.getBoolean2(prefix, buildKey("isGoneToBottom"), true);
	}

	public ApiTask requestMatch(boolean showLoading, boolean fromMatchUser) {
		// Stored before the task is built so handleMatch, which runs later, reads it.
		MatchApi.showProgress = fromMatchUser;
		RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
		return new ApiTask(context, options) {

			private void handleMatch(MatchTimeBean matchParcel) {
				// Repeated polling that returns the stored match leaves all state, messages and
				// flags untouched.
				if (matchParcel == null || matchParcel.equals(matchTime)) {
					return;
				}
				matchParcel.setTargetUid(UserSession.getUid());
				// The key depends only on uid and start time, so a new match with either value
				// changed resets the stored flags.
				String newKey = Md5Utils.md5(matchParcel.getUid() + matchParcel.getStartTime(), 16);
				checkKeyChanged(newKey);

				MessageDao.deleteGuestMessages(matchParcel.getStartTime() + 1L);

				// 提示
				if (MessageDao.countPendingMessages(matchParcel.getUid(), true) == 0) {
					sendMatchTip(matchParcel, "一种指向内心的精神交流，先忽略外在吧。如果对对方都有好感，就能见到TA，并且长期联系。");
				}

				MessageDao.postTotalUnreadChanged();
				EventBus.getDefault().post(new MatchTimeEvent(matchParcel));
				// 同步服务器时间
				ServerClock.getInstance().syncTime(matchParcel.getSystemTime());
				// Stored after the clock sync, so isMatchExpired compares the end time against the
				// synced clock.
				matchTime = matchParcel;

				if (showProgress) {
					if (matchLoader == null) {
						matchLoader = new MessageApi(context);
					}
					matchLoader.getUnreadChatMessageList(true).start();
				}
				// Reset so that closing this new match toasts again.
				matchEnded = false;
			}

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				HttpResult res = newRequester(context).post(buildUrl("match/matchUser.json"), params);
				applyResponse(result, res);

				// On failure the stored match and flags are left as they were.
				if (!result.isSuccess()) {
					return result;
				}

				MatchTimeBean matchBean = null;
				try {
					String json = res.getJson().toString();
					matchBean = JSON.parseObject(json, MatchTimeBean.class);
					result.putParcelable("MatchTimeBean", matchBean);
				} catch (Exception e) {
					e.printStackTrace();
				}

				handleMatch(matchBean);
				return result;
			}
		};
	}

	public ApiTask sendGoodImpress(String uid) {
		return new ApiTask(context) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				params.add(new NameValuePair("uid", StringUtils.normalize(uid)));
				HttpResult res = newRequester(context).post(buildUrl("match/sendGoodImpress.json"), params);
				applyResponse(result, res);

				if (!result.isSuccess()) {
					return result;
				}

				try {
					JSONObject data = res.getJson();

					// When the field is missing, the stored good-impress flag keeps its previous
					// value.
					if (data.has("isBothGoodImpress")) {
						boolean hasBoth = data.optBoolean("isBothGoodImpress", false);
						result.putBoolean("isBothGoodImpress", hasBoth);

						// Saved under the current match key, so a later match starts again from
						// false.
						MatchApi.setGoodImpress(hasBoth);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}
		};
	}

	public ApiTask sendTempBlank(String destUid) {
		return new ApiTask(context) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				// destUid is sent as given, without the normalize step that sendGoodImpress
				// applies.
				params.add(new NameValuePair("destUid", destUid));
				HttpResult res = newRequester(context).post(buildUrl("match/tempBlank.json"), params);
				applyResponse(result, res);

				return result;
			}
		};
	}

	public void loadMatch(boolean showProgress) {
		// Updated even when the request below is skipped, so an in-flight request's handleMatch
		// uses this latest value.
		MatchApi.showProgress = showProgress;

		// 避免重复触发此请求
		if (matchRequesting) {
			return;
		}
		requestMatch(false, showProgress).startWithListener(new DefaultTaskListener() {

			@Override
			public void onStart() {
				super.onStart();
				matchRequesting = true;
			}

			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				matchRequesting = false;
			}
		});
	}
}
