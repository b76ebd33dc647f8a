/*
 * Shows a card for another user with nickname, district, age, height, constellation, sex icon and
 * avatar, plus a button that opens that user's profile page. initViews, called from
 * createContentView, sets up the avatar shape and finds the views. It then shows the button only
 * when the card user's sex differs from the signed-in user's, and calls bindUser and loadAvatar. A
 * tap outside the card closes it.
 */
package me.jaldavan.ui.dialog;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.shaper.CircleImageShaper;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * 自定义dialog显示头像以及基本信息，昵称，当前所在地，等等
 */
public class UserCardDialog extends BaseDialog implements View.OnClickListener {
    /**
     * A value of 0 or less makes loadAvatar work out the size from the screen width.
     */
    private int imageSize;
    private BaseActivity activity;
    private AdoreImageView avatarView;
    private TextView districtView;
    private TextView heightView;
    private TextView ageView;
    private TextView constellationView;
    private ImageView sexIcon;
    private TextView nickView;
    private TextView otherCenterButton;
    private User user;
    /**
     * Read from the session once, at construction. initViews reads its sex, so a signed-in user
     * must exist before the content view is built.
     */
    private User selfUser;

    public UserCardDialog(BaseActivity activity, @NonNull User user) {
        super(activity);
        this.activity = activity;
        this.user = user;
        this.selfUser = UserSession.getUser();
        setCanceledOnTouchOutside(true);
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_user_card, parent, false);
        initViews(v);
        return v;
    }

    private void bindUser() {

        nickView.setText(user.getNick());
        districtView.setText(UserDataUtils.getDistrictName(user.getAddress()));
        // Age goes through the unit_age string resource, and height is shown as the number
        // followed by "cm".
        ageView.setText(activity.getResources().getString(R.string.unit_age, String.valueOf(user.getAge())));
        heightView.setText(user.getHeight() + "cm");

        constellationView.setText(UserDataUtils.getConstellationName(user.getConstellation()));
        // Sex 0 gets the women icon; any other value gets the man icon.
        if (user.getSex() == 0) {
            sexIcon.setImageResource(R.drawable.ic_sex_women);
        } else {
            sexIcon.setImageResource(R.drawable.ic_sex_man);
        }

    }

    private void loadAvatar() {
        // A blurred avatar (imgUrlState 0) is requested at a quarter of the screen width, for
        // example 1080 px becomes 270 px; otherwise it uses the full width. When the URL for that
        // size has no cache entry, the request is cut to 90 dp in both width and height before the
        // URL shown is resolved.
        boolean isBlur = user.getImgUrlState() == 0;
        int size = imageSize;

        if (imageSize <= 0) {
            size = ViewUtils.getScreenWidthDefault();
            if (isBlur) {
                size = size / 4;
            }
        }
        ImageRequest imageRequest = new ImageRequest(user.getImgUrl(), size, size);
        if (null == ImageLoader.getCacheEntry(imageRequest.resolveUrl())) {
            imageRequest.setHeight(DensityUtils.dp2px(90)).setWidth(DensityUtils.dp2px(90));

        }
        avatarView.displayImage(imageRequest.resolveUrl());
    }

    private void openOthersCenter() {
        // The user and the "isrefresh" flag go as extras. FLAG_ACTIVITY_SINGLE_TOP makes an
        // OthersCenterActivity already on top receive the intent instead of stacking a new copy,
        // and the card is dismissed after the page starts.
        Intent intent = new Intent(activity, OthersCenterActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("isrefresh", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.enterFromRight();
        dismiss();
    }

    private void initViews(View v) {
        avatarView = (AdoreImageView) v.findViewById(R.id.iv_head);
        boolean isBlur = user.getImgUrlState() == 0;
        // Chooses a blurred circle when imgUrlState is 0 and a plain circle otherwise, then adds a
        // 2 dp stroke to the circle shaper.
        avatarView.setOptionsByName(isBlur ? ImageShape.CIRCLE_BLUR : ImageShape.CIRCLE);
        avatarView.getOptions().setImageShaper(new CircleImageShaper().setStroke(-1249551, DensityUtils.dp2px(2)));

        districtView = (TextView) v.findViewById(R.id.tv_district);
        heightView = (TextView) v.findViewById(R.id.tv_height);
        ageView = (TextView) v.findViewById(R.id.tv_age);
        constellationView = (TextView) v.findViewById(R.id.tv_constellation);
        sexIcon = (ImageView) v.findViewById(R.id.iv_sex);
        nickView = (TextView) v.findViewById(R.id.tv_nick);
        otherCenterButton = (TextView) v.findViewById(R.id.btn_other_center);

        // When the sexes match, the button is INVISIBLE, so it keeps its layout space, and it gets
        // no click listener.
        if (user.getSex() == selfUser.getSex()) {
            otherCenterButton.setVisibility(View.INVISIBLE);
        } else {
            otherCenterButton.setVisibility(View.VISIBLE);
            otherCenterButton.setOnClickListener(this);
        }

        bindUser();
        loadAvatar();

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Logs each touch action before the default dialog handling runs, which includes closing
        // on outside taps.
        Logger.debug("refreshHobby" + event.getAction());
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_other_center:
                openOthersCenter();
                break;
            default:
                break;
        }
    }

}
