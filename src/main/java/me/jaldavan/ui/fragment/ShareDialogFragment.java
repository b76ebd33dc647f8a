/*
 * Builds a share sheet: the subclass layout from getLayoutId on top, and below it a row of six
 * channel buttons created in code. Title, text and url come from newInstance; the image comes from
 * setIconResource or setImage before the dialog is shown. All of these live in plain fields, not
 * in arguments, so onSaveInstanceState writes them out and onCreate reads them back and rebuilds
 * the ShareImage. A tap on a channel sends one ShareRequest with the stored content. Results are
 * reported as toasts, and the dialog dismisses itself.
 */
package me.jaldavan.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import me.jaldavan.R;
import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;
import me.jaldavan.component.share.image.ShareImage;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 分享弹窗：列出分享渠道，点击后把标题、描述、链接和图标交给对应渠道分享
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Three parallel arrays, read with the same index in onCreateView: channel, label and view id.
     * They must keep the same order, and the other two may not be shorter than CHANNELS, or the
     * loop throws.
     */
    private static final ShareChannel[] CHANNELS = {ShareChannel.WEIXIN, ShareChannel.WEIXIN_CIRCLE,
            ShareChannel.QQ, ShareChannel.QZONE, ShareChannel.SINA, ShareChannel.SYSTEM};
    private static final String[] CHANNEL_NAMES = {"微信", "朋友圈", "QQ", "QQ空间", "微博", "更多"};
    private static final int[] CHANNEL_IDS = {R.id.share_weixin, R.id.share_weixin_circle, R.id.share_qq,
            R.id.share_qzone, R.id.share_sina, R.id.share_system};

    /**
     * Filled by newInstance or by a subclass; no arguments bundle backs them, so they survive
     * recreation only through the saved state.
     */
    protected String shareTitle;
    protected String shareText;
    protected String shareUrl;
    protected ShareImage shareImage;

    private static final String KEY_TITLE = "share_title";
    private static final String KEY_TEXT = "share_text";
    private static final String KEY_URL = "share_url";
    private static final String KEY_ICON_RES = "share_icon_res";
    private static final String KEY_IMAGE_FILE = "share_image_file";
    private static final String KEY_IMAGE_URL = "share_image_url";

    /**
     * These record how shareImage was built, so onCreate can build it again. iconResId 0 means no
     * resource icon.
     */
    private int iconResId;
    private File imageFile;
    private String imageUrl;

    /** Tells the person how the channel answered. */
    private static final ShareListener RESULT_LISTENER = new ShareListener() {
        // The listener is static and belongs to no dialog instance, so it can still report after
        // the dialog has dismissed itself.
        @Override
        public void onSuccess(ShareChannel channel) {
            ToastManager.show("分享成功");
        }

        @Override
        public void onFailure(ShareChannel channel, Throwable throwable) {
            // Shows the failure's own message when there is one. A null throwable or an empty
            // message falls back to the generic failure text.
            String message = throwable != null ? throwable.getMessage() : null;
            ToastManager.showError(TextUtils.isEmpty(message) ? "分享失败" : message);
        }

        @Override
        public void onCancel(ShareChannel channel) {
            ToastManager.show("已取消分享");
        }
    };

    public static ShareDialogFragment newInstance(String title, String url, String text) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.shareTitle = title;
        fragment.shareUrl = url;
        fragment.shareText = text;
        return fragment;
    }

    /**
     * 用资源图片作分享图标
     */
    public void setIconResource(Context context, @DrawableRes int resId) {
        // The third argument is built from the id, for example "share_icon_42" for id 42; onCreate
        // builds it the same way on restore.
        shareImage = new ShareImage(context, resId, "share_icon_" + resId);
        iconResId = resId;
        // Clearing the file fields keeps the saved state pointing only at the resource.
        imageFile = null;
        imageUrl = null;
    }

    /**
     * 用已下载的图片文件作分享图标，url 为它的地址
     */
    public void setImage(Activity activity, File file, String url) {
        shareImage = new ShareImage(activity, file, url);
        // Must be reset to 0: onCreate tries the resource first, so a leftover id would bring back
        // the old icon instead of this file.
        iconResId = 0;
        imageFile = file;
        imageUrl = url;
    }

    public void showDialog(FragmentManager manager) {
        // The tag is the runtime class's simple name, so a subclass is shown under its own name.
        show(manager, getClass().getSimpleName());
    }

    /**
     * Subclasses can override this to change the content shown above the channel row.
     */
    protected int getLayoutId() {
        return R.layout.fragment_post_share_layout;
    }

    /**
     * 弹窗显示后调用，子类可在此补充内容
     */
    protected void showShare() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on recreation. On first creation the values set by newInstance and the setters
        // are kept.
        if (savedInstanceState != null) {
            shareTitle = savedInstanceState.getString(KEY_TITLE);
            shareText = savedInstanceState.getString(KEY_TEXT);
            shareUrl = savedInstanceState.getString(KEY_URL);
            // getInt gives 0 when the key is missing, which skips the resource branch below.
            iconResId = savedInstanceState.getInt(KEY_ICON_RES);
            String path = savedInstanceState.getString(KEY_IMAGE_FILE);
            imageFile = path != null ? new File(path) : null;
            imageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
            // A resource icon wins over a file. With neither, shareImage stays null and the share
            // goes out without an image.
            if (iconResId != 0) {
                shareImage = new ShareImage(getContext(), iconResId, "share_icon_" + iconResId);
            } else if (imageFile != null) {
                shareImage = new ShareImage(getActivity(), imageFile, imageUrl);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, shareTitle);
        outState.putString(KEY_TEXT, shareText);
        outState.putString(KEY_URL, shareUrl);
        outState.putInt(KEY_ICON_RES, iconResId);
        // A Bundle cannot hold a File, so its path is stored; with no file, null is stored and
        // restores as null.
        outState.putString(KEY_IMAGE_FILE, imageFile != null ? imageFile.getPath() : null);
        outState.putString(KEY_IMAGE_URL, imageUrl);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root is a vertical LinearLayout built in code: the inflated layout first, then the
        // channel row.
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(inflater.inflate(getLayoutId(), root, false));
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 12dp in pixels, for example 36 at density 3; the cast truncates any fraction.
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < CHANNELS.length; i++) {
            TextView item = new TextView(inflater.getContext());
            item.setText(CHANNEL_NAMES[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            // The id comes from CHANNEL_IDS. The tag carries the channel, and onClick reads it
            // back from the tag.
            item.setId(CHANNEL_IDS[i]);
            item.setTag(CHANNELS[i]);
            item.setOnClickListener(this);
            // Width 0 with weight 1 gives each of the six buttons an equal share of the row.
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(row);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called only once the view exists, so subclass code in showShare can look up views.
        showShare();
    }

    @Override
    public void onClick(View v) {
        // Views without a channel tag are ignored, and so is a tap while the fragment has no
        // activity.
        if (!(v.getTag() instanceof ShareChannel) || getActivity() == null) {
            return;
        }
        // Any of the content fields may be null, for example when no image was set.
        new ShareRequest(getActivity())
                .setChannel((ShareChannel) v.getTag())
                .setTitle(shareTitle)
                .setDescription(shareText)
                .setUrl(shareUrl)
                .setImage(shareImage)
                .setListener(RESULT_LISTENER)
                .share();
        // Dismissing this way does not throw if the host's state has already been saved.
        dismissAllowingStateLoss();
    }
}
