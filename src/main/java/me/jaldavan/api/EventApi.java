/*
 * Fetches event data and drives a popup dialog that each user sees at most once per event. Two
 * static fields keep in-memory copies of the banner event and the dialog event. Each copy is
 * backed by a CacheManager entry keyed by the user id, and the getters fall back to that entry
 * when the copy is null. getDialogEvent starts a background refresh when the last fetch time
 * stored in prefs is older than the threshold. That refresh preloads the dialog image on the
 * request thread and then posts showDialog to the main thread for the current activity. showDialog
 * stores a per-event, per-user "showed" flag, and the image error callbacks remove it again.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.allaren.image.ImageEngine;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadResult;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.ui.activity.EventActivity;
import me.jaldavan.ui.activity.EventDetailActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.view.banner.EventBannerView;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.helper.ImageLoadTarget;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.dialog.BaseDialog;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class EventApi extends BaseApi {

	/**
	 * In-memory copies are shared by all instances; null means the next getter reads CacheManager
	 * again.
	 */
	private static EventBean cachedEvent;
	private static EventBean cachedDialogEvent;

	public EventApi(Context context) {
		super(context);
	}

	/**
	 * Returns the memory copy, else loads it from the uid-scoped cache entry; if nothing is cached
	 * the field stays null and the cache is read again on the next call.
	 */
	public static EventBean getEvent() {
		if (cachedEvent != null) {
			return cachedEvent;
		}
		String key = "EventApiNewEvent" + UserSession.getUid();
		return cachedEvent = CacheManager.getInstance().getObject(key, EventBean.class);
	}

	public static void showEventDialog(final BaseActivity activity) {
		final EventBean event = getDialogEvent();
		if (event == null) {
			return;
		}

		showDialog(activity, event);
	}

	public static EventBean getDialogEvent() {
		// The default of 0 makes the first call for a user always trigger a refresh.
		long getTime = PrefsUtils.getLong2("EventApi", "event_dialog_gettime" + UserSession.getUid(), 0L);
		long nowTime = ServerClock.getInstance().getServerTime();

		// Example: getTime 0 means any current time passes the check; getTime equal to now minus
		// 1,000,000 stays under 1,800,000, so no request is made.
		if (nowTime - getTime > 1000 * 60 * 30) {
			// The refresh runs in the background; this call still returns the value held now, and
			// the refresh may show the dialog itself once it completes.
			new EventApi(App.appContext).requestDialogEvent().start();
		}

		if (cachedDialogEvent != null) {
			return cachedDialogEvent;
		}
		String key = "EventApiDialogEvent" + UserSession.getUid();
		cachedDialogEvent = CacheManager.getInstance().getObject(key, EventBean.class);

		return cachedDialogEvent;
	}

	private static void showDialog(final BaseActivity activity, EventBean event) {
		if (activity == null || activity.isDestroyed()) {
			return;
		}

		// The flag key combines event id and uid, so a new event id or another account gets its
		// own flag.
		final String key = "event_dialog_showed" + event.getId() + UserSession.getUid();
		boolean showed = PrefsUtils.getBoolean2("EventApi", key, false);
		if (showed) {
			return;
		}

		if (event.getEventStatus() == 2) {
			return;
		}

		if (activity.isDestroyed()) {
			return;
		}
		// The dialog image uses 290 by 415 dp, the same size as the preload in requestDialogEvent.
		ImageRequest request = new ImageRequest(event.getDialog(), DensityUtils.dpToPx(290.0F), DensityUtils.dpToPx(415.0F));
		ImageEngine.with(activity).load(request.resolveUrl(), new ImageLoadTarget() {

			@Override
			public void onCompleted(LoadResult bitmapDrawable) {
				super.onCompleted(bitmapDrawable);
				final Bitmap bitmap = bitmapDrawable.getBitmap();

				if (bitmap == null || bitmap.isRecycled()) {
					return;
				}

				new BaseDialog(activity) {

					private void openEvent(EventBean event, BaseActivity activity, View v) {
						// With an empty link a tap only dismisses the dialog.
						if (!TextUtils.isEmpty(event.getLink())) {
							EventDetailActivity.start(activity, event);
						}
						dismiss();
					}

					@Override
					public View createContentView(ViewGroup rootView) {
						rootView.setBackgroundResource(R.color.transparent);
						ViewGroup parent = (ViewGroup)LayoutInflater.from(activity).inflate(
							R.layout.dialog_event_hint, rootView, false);

						ImageView image = (ImageView)parent.findViewById(R.id.image);
						image.setImageBitmap(bitmap);

						image.setOnClickListener(v -> openEvent(event, activity, v));
						return parent;
					}
				}.show();
			}

			@Override
			public void onError(ImageError error) {
				super.onError(error);
				// On error the activity's throttle time is reset and the showed flag is removed,
				// so a later call can try this event again.
				ClickThrottle.setActivityTime(activity, 0L, R.id.checkDislogEvent);
				PrefsUtils.remove("EventApi", key);
			}

			@Override
			public void onFailed(ImageLoadFailure error) {
				super.onFailed(error);
				ClickThrottle.setActivityTime(activity, 0L, R.id.checkDislogEvent);
				PrefsUtils.remove("EventApi", key);
			}
		}).commit();

		// The flag is written right after the load is committed, not when the dialog opens; the
		// error callbacks are what undo it.
		PrefsUtils.putBoolean("EventApi", key, true);
	}

	/**
	 * Only the memory copies are cleared; the cache entries and prefs remain, and the getters
	 * reload them under the uid in effect at that time.
	 */
	public static void clearCache() {
		cachedEvent = null;
		cachedDialogEvent = null;
	}

	private ApiTask requestDialogEvent() {
		String key = "event_dialog_gettime" + UserSession.getUid();
		// The fetch time is stored when the task is built, not on success, so further
		// getDialogEvent calls inside the window do not start more requests while this one is
		// pending.
		PrefsUtils.putLong("EventApi", key, ServerClock.getInstance().getServerTime());

		RequestOptions options = RequestOptions.create().setShowLoading(false);
		return new ApiTask(context, options) {

			private void showInCurrentActivity(EventBean event) {
				// The activity is looked up when the posted runnable runs, and showDialog returns
				// if it is null or destroyed.
				EventApi.showDialog(AppManager.getInstance().getCurrentActivity(), event);
			}

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				HttpResult res = newRequester(context).post(buildUrl("event/getEventDialog.json"), params);
				applyResponse(result, res);

				if (result.isSuccess()) {
					JSONObject data = res.getJson();

					if (data.has("event")) {
						String json = data.optJSONObject("event").toString();
						final EventBean event = JSON.parseObject(json, EventBean.class);
						result.putParcelable("event", event);

						if (event.getEventStatus() != 2 && event.getDialog() != null) {
							ImageRequest request = new ImageRequest(event.getDialog(), DensityUtils.dpToPx(290.0F),
								DensityUtils.dpToPx(415.0F));
							// sync() makes the image load on this request thread before the dialog
							// is scheduled.
							ImageEngine.with(context).load(request.resolveUrl(), new ImageLoadTarget()).sync().commit();

							// Showing a dialog touches views, so it is posted to the main thread
							// instead of running here.
							ThreadUtils.runOnMainThread(() -> showInCurrentActivity(event));
						}

						// The event is cached even when status is 2 or there is no dialog image;
						// showDialog applies the status check again when it is called later.
						CacheManager.getInstance().putString("EventApiDialogEvent" + UserSession.getUid(), json);
						cachedDialogEvent = event;
					}
				} else {
					String key = "event_dialog_gettime" + UserSession.getUid();
					// Removing the fetch time on failure lets the next getDialogEvent retry at
					// once instead of waiting out the window.
					PrefsUtils.remove("EventApi", key);
				}

				return result;
			}
		};
	}

	public ApiTask requestEventList() {
		RequestOptions options = RequestOptions.create().setShowLoading(false);
		return new ApiTask(context, options) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				HttpResult res = newRequester(context).post(buildUrl("event/getEventList.json"), params);
				applyResponse(result, res);

				if (result.isSuccess()) {
					JSONObject data = res.getJson();

					if (data.has("events")) {
						String json = data.optJSONArray("events").toString();
						List<EventBean> events = JSON.parseArray(json, EventBean.class);
						result.putParcelableList("events", DensityUtils.toArrayList(events));
						// Unlike the category list, a reply without "events" leaves the existing
						// cache entry in place.
						CacheManager.getInstance().putString(EventActivity.getCacheKey(), json);
					}
				}

				return result;
			}
		};
	}

	public ApiTask requestEvent() {
		RequestOptions options = RequestOptions.create().setShowLoading(false);
		return new ApiTask(context, options) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {

				HttpResult res = newRequester(context).post(buildUrl("event/getEvent.json"), params);
				applyResponse(result, res);

				if (result.isSuccess()) {
					JSONObject data = res.getJson();

					if (data.has("event")) {
						String json = data.optJSONObject("event").toString();
						EventBean event = JSON.parseObject(json, EventBean.class);
						result.putParcelable("event", event);

						// The event is cached before the cover preload, so a slow or failed image
						// load does not delay the cached copy.
						CacheManager.getInstance().putString("EventApiNewEvent" + UserSession.getUid(), json);

						if (event.getEventStatus() != 2 && event.getCover() != null) {
							ImageRequest request =
								new ImageRequest(event.getCover(), EventBannerView.halfWidth, EventBannerView.coverHeight);
							ImageEngine.with(context).load(request.resolveUrl(), new ImageLoadTarget()).sync().commit();
						}

						cachedEvent = event;
					}
				}

				return result;
			}
		};
	}
}
