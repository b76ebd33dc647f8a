/*
 * Lets the user forward content shared from another app to a recent contact. initData and
 * onNewIntent run parseShareIntent, which fills shareText or shareImages from an incoming
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent. Meanwhile the list shows recent message entries
 * loaded from MessageDao. Tapping an entry opens a confirm dialog built by showSendConfirm.
 * Confirming either passes the text straight to startChat, or compresses the images through a
 * CompressTask and then calls startChat with the compressed paths. startChat opens ChatActivity
 * with that content and finishes this screen.
 */
package me.jaldavan.ui.activity.other;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.picture.compress.CompressTask;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.MessageListItem;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.adapter.MessageAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class ShareReceiverActivity extends BaseStateListActivity {

    /**
     * Shared text; null when the intent carried none. When both are set, it takes precedence over
     * shareImages in showSendConfirm.
     */
    private String shareText;
    /**
     * Local paths of shared images, at most 9. It is reset to null on every parse, and
     * compressAndSend later overwrites it with compressed paths.
     */
    private ArrayList<String> shareImages;

    /**
     * Backing list passed to the MessageAdapter constructor in getMessageAdapter;
     * loadRecentContacts refills this same instance rather than assigning a new one.
     */
    private List<MessageListItem> messages = new ArrayList<>();

    /**
     * Latest confirm dialog, kept so parseShareIntent can dismiss it when new share content
     * arrives.
     */
    Dialog shareDialog;

    /**
     * Casts adapter to MessageAdapter, which holds because createListAdapter builds it through
     * getMessageAdapter. A tap reads the entry's user and opens the confirm dialog for that user.
     */
    private void setupAdapter() {
        ((MessageAdapter) adapter).setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<MessageListItem>() {
            @Override
            public void onClick(MessageListItem data, View view, int position) {
                User user = data.getUser();
                showSendConfirm(user);
            }
        });
    }

    /**
     * messages is private and only assigned at its declaration, so the null check always passes;
     * the list is cleared and refilled in place, then the adapter is notified.
     */
    private void loadRecentContacts() {
        //加载最近联系人列表
        if (messages != null) {
            messages.clear();
            messages.addAll(MessageDao.getMessageListItems());
        }

        if (adapter != null) {
            ((MessageAdapter) adapter).notifyDataSetChanged();
        }
    }

    private boolean isAppPrivateFileUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // Appending the separator keeps sibling directories out: with dataDir /data/data/app,
            // /data/data/app/files/a.jpg matches but /data/data/appx/a.jpg does not.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Fails only when text is null and the image list is null or empty, and then shows a delayed
     * toast; an empty shareText string still counts as content.
     */
    private boolean hasShareContent() {
        if (shareText == null && (shareImages == null || shareImages.size() == 0)) {
            ToastManager.showDelayed("\u5206\u4eab\u5931\u8d25", 100L);
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the share state from getIntent(), closing any open confirm dialog first so it
     * cannot send content from an earlier share.
     */
    private void parseShareIntent() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        // Cleared before any early return, so an intent with no type, or one reopened from
        // recents, leaves nothing to send.
        shareText = null;
        shareImages = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        int flag = intent.getFlags();

        if (type == null) {
            return;
        }
        // Android sets this flag when a task is relaunched from the recent-tasks list and
        // redelivers the old intent; ignoring it keeps the same content from being offered again.
        if ((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        if (Intent.ACTION_SEND.equals(action)) {//单一信息分享
            if (type.startsWith("image/")) {//图片
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    shareText = text;
                }
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                //从数据中获取地址
                if (imageUri == null) {
                    imageUri = intent.getData();
                }
                // Created even when nothing gets added, so after this branch the list is non-null
                // but may be empty.
                shareImages = new ArrayList<>();
                // The URI is checked both before and after resolving it to a path, because
                // getPathFromUri may turn a content URI into a file path inside the app's data
                // directory. The resolved path is wrapped with Uri.fromFile so the same
                // file-scheme check applies.
                if (!isAppPrivateFileUri(imageUri)) {
                    String imageUrl = FileUtils.getPathFromUri(ShareReceiverActivity.this, imageUri);
                    if (!FileUtils.isEmptyPath(imageUrl) && !isAppPrivateFileUri(Uri.fromFile(new File(imageUrl)))) {
                        shareImages.add(imageUrl);
                    }
                }
            } else if (type.startsWith("text/plain")) {//文本
                shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            if (type.startsWith("image/")) {
                ArrayList<Uri> imgUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // Created before the null check on imgUris, so a missing stream extra leaves an
                // empty, non-null list.
                shareImages = new ArrayList<>();
                if (imgUris == null) {
                    return;
                }
                for (Uri imgUri : imgUris) {
                    // Stops after 9 accepted images; URIs skipped as private or unresolvable do
                    // not count. For example, given 12 URIs where the second is private, the first
                    // and the third through tenth are kept.
                    if (shareImages.size() >= 9) {
                        return;
                    }
                    if (isAppPrivateFileUri(imgUri)) {
                        continue;
                    }
                    String imageUrl = FileUtils.getPathFromUri(ShareReceiverActivity.this, imgUri);
                    if (!FileUtils.isEmptyPath(imageUrl) && !isAppPrivateFileUri(Uri.fromFile(new File(imageUrl)))) {
                        shareImages.add(imageUrl);
                    }
                }
            }
        }
    }

    /**
     * hasShareContent guarantees that either shareText is non-null or shareImages holds at least
     * one path, so the image branches below index shareImages without a null check.
     */
    private void showSendConfirm(final User user) {
        if (!hasShareContent()) {
            return;
        }
        ConfirmDialog dialog;
        // Text wins even when an image came with it in the same ACTION_SEND; this dialog sends
        // only shareText.
        if (shareText != null) {
            dialog = new ConfirmDialog(this, shareText) {
                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_confirm_title;
                }

                @Override
                public View createContentView(ViewGroup parent) {
                    View v = super.createContentView(parent);
                    ((TextView) v.findViewById(R.id.tv_text_title)).setText(getString(R.string.share_send_target, user.getNick()));
                    setButtonTexts(R.string.str_send, R.string.str_cancel);
                    ((TextView) v.findViewById(R.id.tv_text)).setMaxLines(3);
                    return v;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    startChat(null, shareText, user);
                }

                @Override
                protected void onCancelClick(View v) {
                    super.onCancelClick(v);
                }
            };
        } else if (shareImages.size() == 1) {
            // One image: a preview dialog; an empty path aborts with the same delayed toast used
            // by hasShareContent.
            if (FileUtils.isEmptyPath(shareImages.get(0))) {
                ToastManager.showDelayed("\u5206\u4eab\u5931\u8d25", 100L);
                return;
            }
            dialog = new ConfirmDialog(this, getString(R.string.share_send_target, user.getNick())) {
                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_confirm_image;
                }

                @Override
                public View createContentView(ViewGroup parent) {
                    View v = super.createContentView(parent);
                    setButtonTexts(R.string.str_send, R.string.str_cancel);

                    AdoreImageView imageView = v.findViewById(R.id.iv_image);

                    String shareImagePath = shareImages.get(0);
                    Rect shareImageRect = BitmapUtils.getImageSize(shareImagePath);
                    // Measures the file with BitmapUtils.getImageSize and passes its height before
                    // its width, together with 150 dp and 240 dp in pixels, to scaleToFit. The
                    // returned Rect's height and width become the ImageView's layout size.
                    Rect target = DensityUtils.scaleToFit(DensityUtils.dp2px(150.0F), DensityUtils.dp2px(240.0F), shareImageRect.height(), shareImageRect.width());

                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    lp.height = target.height();
                    lp.width = target.width();
                    imageView.setLayoutParams(lp);
                    imageView.getOptions()
                            .setThumbnailMode(true)
                            .setLoadingImage(ImageLoader.loadingPlaceholder)
                            .setErrorImage(ImageLoader.loadingPlaceholder);
                    imageView.displayImage(shareImagePath);
                    return v;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    compressAndSend(user);
                }
            };
        } else {
            // Two or more images: no preview, only the share_send_whether text with the target's
            // nickname in the title.
            dialog = new ConfirmDialog(this, R.string.share_send_whether) {
                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_confirm_title;
                }

                @Override
                public View createContentView(ViewGroup parent) {
                    View v = super.createContentView(parent);
                    ((TextView) v.findViewById(R.id.tv_text_title)).setText(getString(R.string.share_send_target, user.getNick()));
                    setButtonTexts(R.string.str_send, R.string.str_cancel);
                    ((TextView) v.findViewById(R.id.tv_text)).setMaxLines(3);
                    return v;
                }

                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                    compressAndSend(user);
                }
            };
        }
        this.shareDialog = dialog;
        shareDialog.show();
    }

    /**
     * Does nothing without images. Otherwise it wraps each path in a PictureMedia, shows the
     * loading dialog, and runs the compression through TaskManager's executePriority; the callback
     * decides whether to open the chat.
     */
    private void compressAndSend(User user) {
        if (shareImages == null || shareImages.size() == 0) {
            return;
        }
        List<PictureMedia> medias = new ArrayList<>();
        for (String shareImage : shareImages) {
            medias.add(new PictureMedia(shareImage, 1));
        }
        showLoadingDialog(false);

        CompressTask compressTask = new CompressTask("\u56fe\u7247\u9009\u62e9\u7ed3\u679c\u538b\u7f29",
                new CompressTask.CompressOptions(medias, ImageRequest.THUMB_MAX_WIDTH, ImageRequest.THUMB_MAX_WIDTH, 1, true, 80));
        compressTask.setCallback(new TaskCallback<List<PictureMedia>>() {
            // Failure only hides the loading dialog; shareImages is unchanged, so picking a
            // contact again retries.
            @Override
            public void onError(Exception e) {
                super.onError(e);
                hideLoading();
            }

            // Replaces shareImages with the compressed paths and skips media whose compressPath is
            // null. An empty result, or one with no compressed paths, shows an error toast and
            // stays on this screen.
            @Override
            public void onSuccess(List<PictureMedia> pictureMedias) {
                super.onSuccess(pictureMedias);
                hideLoading();
                if (pictureMedias.size() == 0) {
                    ToastManager.showError("\u56fe\u7247\u5904\u7406\u5931\u8d25");
                    return;
                }
                shareImages.clear();
                for (PictureMedia pictureMedia : pictureMedias) {
                    if (pictureMedia.getCompressPath() != null) {
                        shareImages.add(pictureMedia.getCompressPath());
                    }
                }
                if (shareImages.size() == 0) {
                    ToastManager.showError("\u56fe\u7247\u5904\u7406\u5931\u8d25");
                    return;
                }
                startChat(shareImages, null, user);
            }
        });
        TaskManager.getInstance().executePriority(compressTask);
    }

    /**
     * From the callers in this class, exactly one of shareImages and shareText is non-null.
     * App.appContext only supplies the component, and the start goes through this activity, so no
     * new-task flag is needed. finish follows immediately, and exitTransition is called after it.
     */
    protected void startChat(ArrayList<String> shareImages, String shareText, User user) {
        Intent intent = new Intent(App.appContext, ChatActivity.class);
        intent.putExtra("shareImages", shareImages);
        intent.putExtra("shareText", shareText);
        intent.putExtra("user", user);
        startActivity(intent);
        finish();
        exitTransition();
    }

    /**
     * Sets the empty, error and network-error states; the last two use identical text and the same
     * gray icon, and isRetryEnabled turns retry off.
     */
    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("\u4f60\u8fd8\u6ca1\u6709\u6700\u8fd1\u8054\u7cfb\u4eba", "", R.drawable.ic_status_empty_gray);
        statusView.setErrorContent("\u7f51\u7edc\u72b6\u6001\u4e0d\u597d", "\u7a0d\u540e\u70b9\u51fb\u91cd\u8bd5", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("\u7f51\u7edc\u72b6\u6001\u4e0d\u597d", "\u7a0d\u540e\u70b9\u51fb\u91cd\u8bd5", R.drawable.ic_status_error_gray);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_receiver;
    }

    /**
     * Parses and checks the share content before the list is set up, so a missing payload shows
     * its toast while recent contacts still load. Refresh is disabled, matching the empty
     * onRefresh body.
     */
    @Override
    protected void initData(Bundle extra) {
        parseShareIntent();
        //判断分享结果
        hasShareContent();

        setupAdapter();
        getRecyclerView().setHasFixedSize(true);
        //加载最近联系人消息
        loadRecentContacts();
        updateStatus(false);
        setRefreshEnabled(false);

        PushNotifier.setCurrentChat("", toString());
    }

    @NonNull
    @Override
    protected EnterSource getDefaultSource() {
        return EnterSource.FROM_SHARE;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    protected boolean isRetryEnabled() {
        return false;
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getMessageAdapter();
    }

    /**
     * Creates the adapter on first call over the messages list and returns the same instance
     * afterwards.
     */
    protected MessageAdapter getMessageAdapter() {
        if (adapter == null) {
            adapter = new MessageAdapter(this, getRecyclerView(), messages);
        }
        return (MessageAdapter) adapter;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

    /**
     * Repeats initData's parse and check; parseShareIntent also closes a pending confirm dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseShareIntent();
        //判断分享结果
        hasShareContent();
    }

    /**
     * Once hidden, this screen does not remain: when AppManager has no main activity it starts
     * MainActivity via startWithIndex, otherwise it finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (AppManager.getInstance().getMainActivity() == null) {
            MainActivity.startWithIndex(this, 3, true);
        } else {
            finish();
        }
    }
}
