package me.jaldavan.ui.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.adapter.ChatAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * Chat screen with one user. The uid "A6UNX8894302203621GD" gets a fixed local avatar, a
 * service-info request instead of a user-state check, and no link to a profile.
 */
public class ChatActivity extends BaseChatActivity {

    private AdoreImageView headImage;
    protected User user;
    protected ChatAdapter messageAdapter;

    private void initViews() {
        titleView3.setText(user.getNick());
        // This uid shows a bundled drawable and never loads a remote avatar.
        if ("A6UNX8894302203621GD".equals(user.getUid())) {
            headImage.setImageBitmap(BitmapUtils.decodeResource(R.drawable.ic_msg_customer_service));
        } else {
            // The request size and the resize below both use 38dp, so the loaded bitmap matches
            // the view.
            ImageRequest imageRequest = new ImageRequest(user.getImgUrl(), DensityUtils.dp2px(38), DensityUtils.dp2px(38));
            headImage.setOptionsByName(ImageShape.CIRCLE);
            headImage.getOptions().setLoadingImage(R.drawable.ic_head_bg_circle).setErrorImage(R.drawable.ic_head_bg_circle).setResize(DensityUtils.dp2px(38), DensityUtils.dp2px(38));
            headImage.setClickRetryOnError(true);
            headImage.setClickRetryOnPauseDownload(true);
            headImage.displayImage(imageRequest.resolveUrl());
        }
    }

    private void refreshInputState() {
        // This runs on the background thread started in initChildViews, so the count is read off the
        // UI thread and only the view update is posted back.
        int unreadCount = MessageDao.countUnreadExcluding(user.getUid());
        // With zero unread messages the back button keeps whatever text it already has.
        if (unreadCount > 0) {
            ThreadUtils.runOnMainThread(() -> {
                scrollToLastDelayed(unreadCount);
            });
        }
    }

    private void scrollToLastDelayed(final int lastPosition) {
        loadMoreLocal(lastPosition);
    }

    private void handlePictureResult(Intent intent) {
        String shareText = intent.getStringExtra("shareText");
        ArrayList<String> shareImages = intent.getStringArrayListExtra("shareImages");
        if (shareText != null) {
            sendText(shareText);
        }
        if (shareImages != null && shareImages.size() > 0) {
            sendImages(shareImages);
        }
    }

    @Override
    protected void loadMoreLocal(int lastMessageIndex) {
        backButton.setText(lastMessageIndex > 0 ? "（" + lastMessageIndex + "）" : "");
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The result of super is ignored. A missing user is handled in initData rather than by
        // aborting here.
        super.shouldAbortCreate(savedInstanceState);
        user = getIntent().getParcelableExtra("user");
        // Without a parcelled User, all three of nick, uid and imgUrl must be present. If any one
        // is missing, user stays null.
        if (user == null) {
            String nick = getIntent().getStringExtra("nick");
            String uid = getIntent().getStringExtra("uid");
            String imgUrl = getIntent().getStringExtra("imgUrl");
            if (nick != null && uid != null && imgUrl != null) {
                user = new User(uid, nick, imgUrl);
            }
        }
        if (fromSource == EnterSource.FROM_NOTIFICATION.getValue()) {
            // A chat opened from a notification makes MainActivity show tab index 3.
            MainActivity.currentIndex = 3;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // This check has to run before super.initData, because the base setup and the requests
        // below both need a user with a uid.
        if (user == null || user.getUid() == null) {
            finish();
            return;
        }
        super.initData(savedInstanceState);
        ApiTask task;
        DefaultTaskListener listener;
        if ("A6UNX8894302203621GD".equals(user.getUid())) {
            task = chatService.requestServiceInfo();
            listener = new DefaultTaskListener() {
                @Override
                public void onFinish(ApiTask request) {
                    super.onFinish(request);
                    // A finished task leaves requestTasks whether it succeeded or failed.
                    requestTasks.remove(request);
                }
            };
        } else {
            task = new UserApi(this).checkUserState(user.getUid());
            listener = new DefaultTaskListener() {
                @Override
                public void onFinish(ApiTask request) {
                    super.onFinish(request);
                    requestTasks.remove(request);
                }
            };
        }
        // The handle returned by startWithListener is what gets tracked, and onFinish later
        // removes that same handle.
        ApiTask request = task.startWithListener(listener);
        requestTasks.add(request);
        // Shared text is sent before shared images. Both may be sent from one intent.
        handlePictureResult(getIntent());
    }

    @Override
    protected void initChildViews() {
        headImage = (AdoreImageView) findViewById(R.id.iv_head);
        headImage.setOnClickListener(this);
        ViewUtils.setSelectableBackground(headImage, true);
        ViewUtils.setDefaultTouchFeedback(headImage);
        initViews();
        ThreadUtils.runInBackground(() -> {
            refreshInputState();
        });
    }

    @Override
    protected BaseRecyclerAdapter createAdapter() {
        if (messageAdapter == null) {
            messageAdapter = new ChatAdapter(activity, recyclerView, messages);
            // Stable ids are turned off here.
            messageAdapter.setHasStableIds(false);
        }
        return messageAdapter;
    }

    @Override
    public User currentUser() {
        return user;
    }

    @Override
    public void onBackPressed() {
        if (!isSwipeBackEnabled()) {
            // When swipe-back is off, going back opens MainActivity on tab 3 instead of just
            // finishing.
            MainActivity.startWithIndex(this, 3, true);
        } else {
            super.onBackPressed();
        }
        enterFromLeft();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Tapping the avatar does nothing for the service uid.
        if (view.getId() == R.id.iv_head && !user.getUid().equals("A6UNX8894302203621GD")) {
            if (fromSource == EnterSource.FROM_OTHER_CENTER.getValue()) {
                // A chat opened from a profile page goes back to that page instead of opening a
                // second copy.
                onBackPressed();
                return;
            }
            ApiTask request = new UserApi(activity).getUserInfo(user.getUid(), true).startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult data) {
                    super.onSuccess(data);
                    Intent intent = new Intent(activity, OthersCenterActivity.class);
                    intent.putExtra("user", (User) data.getParcelable("user"));
                    startActivity(intent);
                    enterFromRight();

                }

                @Override
                public void onFinish(ApiTask request) {
                    super.onFinish(request);
                    requestTasks.remove(request);
                }
            });
            requestTasks.add(request);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance handles shares from the new intent the same way initData does.
        handlePictureResult(intent);
    }

    @NonNull
    @Override
    protected EnterSource getDefaultSource() {
        return EnterSource.FROM_CHAT;
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
    }
}
