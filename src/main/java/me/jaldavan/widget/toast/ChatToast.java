/*
 * Builds the chat banner that shows a user's avatar, nickname and message text in an inflated
 * layout. createForUser fills in the text and nickname and sets a 2000 ms duration. show picks the
 * avatar after the banner has been added: a gender-based local drawable for anonymous users, or a
 * 38 dp network image for everyone else. Message text that contains emoji is cut with an ellipsis
 * to fit the screen width minus 160 dp.
 */
package me.jaldavan.widget.toast;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.image.shaper.CircleImageShaper;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.font.EmojiTextView;
import me.jaldavan.widget.image.AdoreImageView;

public class ChatToast extends ActionToast {

    public static Bitmap placeholder;

    /**
     * The -1 initializer runs after TopToast's constructor has finished, so the constructor body
     * below always sees -1 and computes the width. Example: a 1080 px screen at density 3 gives
     * 1080 minus 480, which is 600 px.
     */
    private int maxWidth = -1;

    /**
     * These fields have no initializers, so the values set by createView during the superclass
     * constructor survive ChatToast's own field initialization.
     */
    private EmojiTextView nickView;
    private EmojiTextView contentView2;
    private AdoreImageView avatarView;

    public ChatToast() {

        if (maxWidth < 0) {
            maxWidth = ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(160);
        }

        if (placeholder == null) {
        }

    }

    /**
     * setText and setNick depend on the views that createView made in the constructor, and
     * setDuration turns the default 1500 ms into 2000 ms.
     */
    public static ChatToast createForUser(CharSequence text, @NonNull ActionListener listener, @NonNull User target) {
        ChatToast toast = new ChatToast();
        toast.setText(text);
        // For anonymous uids a fixed nickname takes the place of the user's own nick.
        toast.setNick(StringUtils.isAnonymousUid(target.getUid()) ? "有缘人" : target.getNick());
        toast.target = target;
        toast.setDuration(2000);
        toast.setListener(listener);
        return toast;
    }

    @Override
    protected int getType() {
        return TYPE_CHAT;
    }

    /**
     * The superclass constructor calls this override, so the base textView is never created here.
     * Because of that, the inherited getText returns null and the base setTextColor does nothing
     * for chat toasts.
     */
    @Override
    protected View createView(ViewGroup target) {
        View v = LayoutInflater.from(App.appContext).inflate(R.layout.view_chat_toast, target, false);
        nickView = (EmojiTextView) v.findViewById(R.id.tv_nick);
        contentView2 = (EmojiTextView) v.findViewById(R.id.tv_content);
        avatarView = (AdoreImageView) v.findViewById(R.id.iv_head);
        avatarView.setOptionsByName(ImageShape.CIRCLE);
        ((CircleImageShaper) avatarView.getOptions().getImageShaper()).setStroke(Color.WHITE, DensityUtils.dpToPx(1));
        return v;
    }

    @Override
    protected void setTextColor(int color) {
        super.setTextColor(color);
    }

    /**
     * The text is only truncated when it contains emoji, and then it is cut at the end to maxWidth
     * pixels using the content view's paint. Any other text is set unchanged and left to the
     * layout.
     */
    @Override
    protected void setText(CharSequence text) {


        CharSequence result = text;
        EmojiManager emojiManager = EmojiManager.getInstance(App.appContext);
        if (emojiManager.containsEmoji(result)) {
            result = (String) TextUtils.ellipsize(text, contentView2.getPaint(), maxWidth, TextUtils.TruncateAt.END);
        }
        contentView2.setText(result);
    }

    protected void setNick(String text) {
        nickView.setText(text);
    }

    /**
     * The avatar is resolved only after super.show has attached the view. For an anonymous user it
     * depends on the logged-in user's sex, where 1 selects the woman icon. If no user is logged
     * in, no avatar is set.
     */
    @Override
    public void show() {
        super.show();
        if (avatarView != null && target != null && target instanceof User) {
            User user = (User) target;
            if (StringUtils.isAnonymousUid(user.getUid())) {
                User currentUser = UserSession.getUser();
                if (currentUser != null) {
                    avatarView.displayResource(currentUser.getSex() == 1 ? R.drawable.ic_match_head_woman_small : R.drawable.ic_match_head_man_small);
                }
            } else {
                // The request asks for a 38 dp square image, and resolveUrl gives the sized URL
                // that is then handed to the view.
                ImageRequest loadParams = new ImageRequest(user.getImgUrl(), DensityUtils.dpToPx(38), DensityUtils.dpToPx(38));
                // 显示对方头像
                avatarView.displayImage(loadParams.resolveUrl());
            }
        }

    }
}
