/*
 * Shows user cards in the load-more base adapter and handles the card's four actions: open
 * profile, play video, chat and heart. onBindDataViewHolder fills each card through the bind
 * helpers and attaches listeners that capture the bound user. A heart tap changes the user object
 * first, updates the check and counter found through view tags, and posts a HeartEvent. Only then
 * does it send the request. Network tasks are added to the hosting BaseActivity's requestTasks
 * after they start and removed when they finish, but only when the context is a BaseActivity.
 */
package me.jaldavan.ui.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.other.VideoPlayActivity;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.check.CheckStateView;
import me.jaldavan.widget.dialog.TipListDialog;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.EmojiTextView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class UserAdapter extends LoadMoreAdapter {
	/**
	 * The width to which emoji summaries are cut, set once in the constructor.
	 */
	private int maxTextWidth = -1;
	private List<User> users = null;
	/**
	 * Created lazily on the first chat tap, then reused.
	 */
	private MessageApi chatRequester;
	private UserApi heartRequester;
	private Context adapterContext;
	/**
	 * The name of the class passed to the constructor, sent with every HeartEvent from this
	 * adapter.
	 */
	private String className;

	public UserAdapter(Context ctx, RecyclerView recyclerView, List<User> users, Class<?> cls) {
		super(ctx, recyclerView);
		// Lets the recycled pool keep up to six views of view type 0.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 6);
		this.users = users;
		this.adapterContext = ctx;
		className = cls.getName();
		// For example, a 1080 px screen at density 3 gives 1080 − 360 = 720 px.
		maxTextWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(120.0F);
		heartRequester = new UserApi(adapterContext);
		setFlingEnabled(false);
	}

	private void openChat(final User user) {

		EventTracker.trackToTalk(App.appContext, EventTracker.ChatSource.LIST_TOP);
		if (chatRequester == null) {
			chatRequester = new MessageApi(adapterContext);
		}
		// The server decides whether a chat may start. A chat screen opens only when the result
		// says canChat; otherwise a limit dialog is shown.
		ApiTask task = chatRequester.checkCanChat(user.getUid()).startWithListener(new DefaultTaskListener() {
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				if (result.getBooleanWithDefault("canChat", false)) {
					Intent intent = new Intent(adapterContext, ChatActivity.class);
					intent.putExtra("user", user);
					adapterContext.startActivity(intent);
					((BaseActivity) adapterContext).applyOpenTransition();
				} else {
					List<String> tips = result.getStringList("tips");
					String title = result.getString("title");
					int maxTimes = result.getInt("maxTimes");
					// Missing server text falls back to local strings. The title is formatted with
					// maxTimes, so 3 becomes "3".
					if (TextUtils.isEmpty(title)) {
						title = adapterContext.getString(R.string.dialog_chat_times_limit_sub_text, maxTimes + "");
					}
					if (tips == null || tips.isEmpty()) {
						tips = new ArrayList<>();
						tips.add(adapterContext.getString(R.string.dialog_chat_times_limit_text));
					}
					new TipListDialog(adapterContext, title, tips).show();
				}
			}

			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				if (adapterContext instanceof BaseActivity) {
					((BaseActivity) adapterContext).requestTasks.remove(task);
				}
			}
		});
		// The task is registered after it starts, and the listener's onFinish removes it again.
		if (adapterContext instanceof BaseActivity) {
			((BaseActivity) adapterContext).requestTasks.add(task);
		}
	}

	/**
	 * 加载头像，图片被锁定时显示模糊的小图
	 */
	private void bindAvatar(UserHolder userView, User user, int position) {
		// A locked image state (0) loads a quarter-size image on each side, drawn with the blurred
		// shape.
		boolean isImgBlur = user.getImgUrlState() == 0;
		int size = ImageRequest.DEFAULT_WIDTH;
		if (isImgBlur) {
			size = size / 4;
		}
		ImageRequest request = new ImageRequest(user.getImgUrl(), size, size);
		userView.photo.setOptionsByName(isImgBlur ? ImageShape.TOP_ROUND_RECT_BLUR : ImageShape.TOP_ROUND_RECT);
		// The shape size and max size use the same size as the request, so the blurred case stays
		// small all the way through.
		userView.photo.getOptions().setCacheProcessedImageInDisk(true).setShapeSize(size, size).setMaxSize(size, size);
		userView.photo.setShowImageFrom(false);
		userView.photo.setClickRetryOnPauseDownload(true);
		userView.photo.displayImage(request.resolveUrl());
	}

	private void bindToSay(UserHolder holder, User user) {
		// Line breaks are removed so the summary reads as one line.
		String summary = user.getToSay().replaceAll("\n", "");
		String text;
		if (!TextUtils.isEmpty(summary)) {
			// Only summaries with emoji are cut by hand to maxTextWidth with an end ellipsis.
			// Plain text is set as it is.
			if (EmojiManager.getInstance(adapterContext).containsEmoji(summary)) {
				text = (String) TextUtils.ellipsize(summary, holder.toSay.getPaint(), maxTextWidth, TextUtils.TruncateAt.END);
			} else {
				text = summary;
			}
			holder.toSay.setText(text);
			holder.toSay.setVisibility(View.VISIBLE);
		} else {
			holder.toSay.setVisibility(View.GONE);
		}
	}

	private void bindNick(UserHolder holder, User user) {
		holder.nick.setText(user.getNick());
		// Passing null for non-members clears a badge left on a recycled row.
		Drawable right = user.isMember() ? adapterContext.getResources().getDrawable(R.drawable.ic_plus_v_new) : null;
		holder.nick.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
	}

	/**
	 * 显示认证信息，为空时隐藏
	 */
	private void bindVerifyInfo(UserHolder holder, User user) {
		String infoText = UserDataUtils.getVerifiedText(user);
		if (!TextUtils.isEmpty(infoText)) {
			holder.verifyInfo.setText(infoText);
			holder.verifyInfo.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike GONE in bindToSay, keeps the row's layout space.
			holder.verifyInfo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 对心跳状态位进状态修改
	 */
	private void toggleHeart(User user, View v) {
		// When offline, nothing changes, not even the local state.
		if (!NetworkUtils.isConnected(adapterContext)) {
			ToastManager.showErrorRes(R.string.str_net_error);
			return;
		}
		// The check and counter views come from tags set on the heart button, so the method only
		// needs the clicked view.
		Object heartCheckObject = v.getTag(R.id.check_heart);
		if (heartCheckObject == null || !(heartCheckObject instanceof CheckStateView)) return;
		CheckStateView check = (CheckStateView) heartCheckObject;
		int heartCount = user.getHeartCount();
		int heartState = user.getHeartState();
		// States move in pairs: 1↔0 and 3↔2. Leaving 1 or 3 takes one from the count, and any
		// other state gains one. For example, state 2 with count 5 becomes state 3 with count 6.
		if (heartState == 1) {
			heartCount--;
			user.setHeartState(0);
		} else if (heartState == 3) {
			heartCount--;
			user.setHeartState(2);
		} else if (heartState == 2) {
			heartCount++;
			user.setHeartState(3);
		} else {
			heartCount++;
			user.setHeartState(1);
		}

		user.setHeartCount(heartCount);
		heartState = user.getHeartState();
		heartCount = user.getHeartCount();
		// States 1 and 3 are the checked ones, the same rule used when binding.
		check.setCheckedAnimated(heartState == 1 || heartState == 3, true);
		Object heartCountObject = v.getTag(R.id.tv_heart_count);
		if (heartCountObject != null && heartCountObject instanceof ScrollNumberView) {
			ScrollNumberView number = (ScrollNumberView) heartCountObject;
			number.setNumber(heartCount, true);
		}
		// The event carries the new state and count after the local change, before the server has
		// answered.
		EventBus.getDefault().post(new HeartEvent(heartState, heartCount, user.getUid(), className));
		// The checked flag is read after setCheckedAnimated, so the request sends the new state.
		// Only the task bookkeeping happens on finish; a failure does not undo the local change.
		ApiTask task = heartRequester.setHeart(user.getUid(), check.isChecked(), false).startWithListener(new DefaultTaskListener() {
			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				if (adapterContext instanceof BaseActivity) {
					((BaseActivity) adapterContext).requestTasks.remove(task);
				}
			}
		});
		if (adapterContext instanceof BaseActivity) {
			((BaseActivity) adapterContext).requestTasks.add(task);
		}
	}

	/**
	 * 对视频位置进行判断显隐
	 */
	private void bindVideo(final UserHolder holder, final User user) {
		// The button shows only for a non-empty video whose state is 1. INVISIBLE keeps its space.
		if (StringUtils.isEmpty(user.getVideo()) || user.getVideoState() != 1) {
			holder.videoButton.setVisibility(View.INVISIBLE);
			return;
		}
		holder.videoButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示基本信息
	 */
	private void bindUserInfo(UserHolder holder, User user) {
		holder.userInfo.setText(UserDataUtils.getBasicInfo(user));
	}

	@Override
	public int getDataCount() {
		// Unlike getDataItemId's callers in the other adapters, this needs a non-null users list.
		return users.size();
	}

	@Override
	public long getDataItemId(int position) {
		int count = getDataCount();
		if (count == 0) {
			return super.getDataItemId(position);
		}
		// An objectId of 0 falls back to the base id for that position.
		long id = users.get(position).getObjectId();
		return id == 0 ? super.getDataItemId(position) : id;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.item_u_user, parent, false);
		return new UserHolder(itemView);
	}

	@Override
	protected void onBindDataViewHolder(RecyclerView.ViewHolder h, int position) {
		final UserHolder holder = (UserHolder) h;
		final User user = users.get(position);
		// A null entry returns before any view or listener is touched.
		if (user == null) return;
		holder.city.setText(UserDataUtils.getAddressText(user));
		holder.heartCount.setNumber(user.getHeartCount(), false);
		bindToSay(holder, user);
		bindNick(holder, user);
		bindUserInfo(holder, user);
		bindVerifyInfo(holder, user);
		bindAvatar(holder, user, position);
		bindVideo(holder, user);
		holder.videoButton.setOnClickListener(view -> onVideoClicked(user, view));
		holder.talkButton.setOnClickListener(view -> onChatClicked(user, view));
		// Binding sets the heart without animation; only a tap animates it.
		holder.heartCheck.setCheckedAnimated(user.getHeartState() == 1 || user.getHeartState() == 3, false);
		// The tags point at this holder's own views, so toggleHeart updates the row that was
		// tapped.
		holder.heartButton.setTag(R.id.check_heart, holder.heartCheck);
		holder.heartButton.setTag(R.id.tv_heart_count, holder.heartCount);
		holder.heartButton.setOnClickListener(view -> onHeartClicked(user, view));
		bindProfileClick(holder, user);
	}

	@Override
	protected void onHolderVisible(RecyclerView.ViewHolder holder) {
		super.onHolderVisible(holder);
		// Every UserHolder is a PhotoHolder, so each user row's image is refreshed when it becomes
		// visible.
		if (holder instanceof PhotoHolder) {
			PhotoHolder photoHolder = (PhotoHolder) holder;
			photoHolder.photo.refresh();
		}
	}

	private void bindProfileClick(final UserHolder holder, final User user) {
		holder.root.setOnClickListener(view -> openProfile(user, holder, view));
	}

	private void onChatClicked(User user, View view) {
		openChat(user);
	}

	private void onVideoClicked(User user, View view) {
		if (!NetworkUtils.isConnected(App.appContext)) {
			ToastManager.showErrorRes(R.string.toast_net_error);
			return;
		}
		// The cast assumes the adapter's context is a BaseActivity.
		VideoPlayActivity.launch((BaseActivity) adapterContext, user.getVideo(), user.getVideoThumbnail());
	}

	private void onHeartClicked(User user, View view) {
		ViewUtils.disableClickTemporarily(view);
		toggleHeart(user, view);
	}

	private void openProfile(User user, UserHolder holder, View view) {
		ViewUtils.disableClickTemporarily(view);
		Intent intent = new Intent(adapterContext, OthersCenterActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("isrefresh", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The shared-element photo transition is used only when the app flag is on and the device
		// runs Lollipop or later. The extra tells the profile screen that it was used.
		if (AppFlags.isFlagTwo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bundle bundle = ActivityOptions.makeSceneTransitionAnimation((Activity) adapterContext,
					new Pair<View, String>(holder.photo, adapterContext.getString(R.string.transition_photo))).toBundle();
			intent.putExtra("KEY_HAS_SHARE_ELEMENT", true);
			adapterContext.startActivity(intent, bundle);
		} else {
			// Otherwise the activity's own open transition runs after the start.
			adapterContext.startActivity(intent);
			((BaseActivity) adapterContext).applyOpenTransition();
		}
	}

	/**
	 * 持有头像视图的基础 ViewHolder
	 */
	private static class PhotoHolder extends RecyclerView.ViewHolder {
		View root;
		AdoreImageView photo;
		View photoLayout;

		public PhotoHolder(View itemView) {
			super(itemView);
			root = itemView;
			photo = (AdoreImageView) itemView.findViewById(R.id.iv_photo);
			photoLayout = itemView.findViewById(R.id.iv_photo_layout);
			// The item view's tag holds this holder, so code that has only the view can reach it.
			itemView.setTag(this);
		}
	}

	/**
	 * 用户
	 */
	private class UserHolder extends PhotoHolder {
		private TextView userInfo;
		private TextView verifyInfo;
		private TextView nick;
		private TextView city;
		private EmojiTextView toSay;
		private ImageView videoButton;
		private ImageView talkButton;
		private ScrollNumberView heartCount;
		private View heartButton;
		private CheckStateView heartCheck;

		public UserHolder(View itemView) {
			super(itemView);
			userInfo = (TextView) itemView.findViewById(R.id.tv_user_info);
			verifyInfo = (TextView) itemView.findViewById(R.id.tv_verify_info);
			nick = (TextView) itemView.findViewById(R.id.tv_nick);
			city = (TextView) itemView.findViewById(R.id.tv_city);
			toSay = (EmojiTextView) itemView.findViewById(R.id.tv_to_say);
			videoButton = (ImageView) itemView.findViewById(R.id.btn_video);
			talkButton = (ImageView) itemView.findViewById(R.id.btn_talk);
			heartCount = (ScrollNumberView) itemView.findViewById(R.id.tv_heart_count);
			heartButton = itemView.findViewById(R.id.btn_heart);
			heartCheck = (CheckStateView) itemView.findViewById(R.id.check_heart);
			// The same tags are set again on each bind, so toggleHeart always finds them.
			heartButton.setTag(R.id.check_heart, heartCheck);
			heartButton.setTag(R.id.tv_heart_count, heartCount);
			// Only the video and talk buttons get the default touch feedback.
			ViewUtils.setDefaultTouchFeedback(videoButton);
			ViewUtils.setDefaultTouchFeedback(talkButton);
		}
	}
}
