/*
 * Profile header showing a user's nickname and address text, with a member badge drawn after the
 * nickname. setUser stores the user and redraws, and a null user hides the header.
 */
package me.jaldavan.ui.view.center;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.jaldavan.R;
import me.jaldavan.model.bean.User;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.widget.font.TextView;

public class CenterUserInfoItem extends RelativeLayout {

    private final TextView locationView;
    private final TextView nickView;
    private User user;

    public CenterUserInfoItem(@NonNull Context context) {
        this(context, null);
    }

    public CenterUserInfoItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterUserInfoItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 15dp of padding on every side is set before inflating the layout.
        final int padding = DensityUtils.dpToPx(15);
        setPadding(padding, padding, padding, padding);
        inflate(context, getLayoutId(), this);

        locationView = (TextView) findViewById(R.id.tv_location);
        nickView = (TextView) findViewById(R.id.tv_nick);
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.widget_user_info;
    }

    private void refreshUserInfo() {
        if (user == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // The address text comes from UserDataUtils for this user.
        nickView.setText(user.getNick());
        locationView.setText(UserDataUtils.getAddressText(user));
        // Members get the badge at the end of the nickname. Non-members have all compound
        // drawables cleared, so an earlier member badge does not remain.
        if (user.isMember()) {
            nickView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_plus_v_new), null);
        } else {
            nickView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public void setUser(User user) {
        this.user = user;
        refreshUserInfo();
    }
}
