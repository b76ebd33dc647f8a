/*
 * Builds share dialogs for community posts, events and banners: each static factory fills the
 * title, link and description fields inherited from ShareDialogFragment, and this class supplies
 * the dialog layout and lets the user dismiss it.
 */
package me.jaldavan.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.ui.view.banner.DivinationBannerView;

public class ShareFragment extends ShareDialogFragment {

    /**
     * 文章分享弹窗，内容最多取前140个字
     */
    public static ShareFragment newPostShare(PostBean post) {
        ShareFragment fragment = new ShareFragment();
        // The trimmed post text becomes the title, with a fixed fallback when it is empty; text of
        // 140 or more characters keeps only its first 140, so a 200-character post gives 140.
        String postshareTitle = post.getContent().trim();
        if(TextUtils.isEmpty(postshareTitle)){
            postshareTitle = "分享自Heartly社区的一段内容，值得一看";
        } else if (postshareTitle.length() >= 140) {
            postshareTitle = postshareTitle.substring(0, 140);
        }
        fragment.shareTitle = postshareTitle;
        // The link path is the post id under share/, so id 42 gives share/42 passed to
        // buildSecureUrl.
        fragment.shareUrl = BaseApi.buildSecureUrl("share/" + post.getId());
        fragment.shareText = "来自Heartly（心遇）社区的内容，欢迎围观";
        return fragment;
    }

    /**
     * 活动分享
     */
    public static ShareFragment newEventShare(EventBean event) {
        ShareFragment fragment = new ShareFragment();
        // Concatenating with an empty string always yields a String, and a null title becomes the
        // text null.
        fragment.shareTitle = "" + event.getTitle();
        fragment.shareUrl = event.getLink();
        fragment.shareText = "Heartly心遇—高端实名婚恋发布的最新活动，快来报名参加。";
        return fragment;
    }


    public static ShareFragment newBannerShare(Activity activity, DivinationBannerView.BannerBean bannerBean) {
        ShareFragment fragment = new ShareFragment();
        String detailUrl = bannerBean.getDetailUrl();
        // This adds the inadore=0 parameter with the right separator, so page.html becomes
        // page.html?inadore=0 and page.html?x=1 becomes page.html?x=1&inadore=0.
        if (detailUrl.contains("?")) {
            fragment.shareUrl = detailUrl + "&inadore=0";
        } else {
            fragment.shareUrl = detailUrl + "?inadore=0";
        }
        fragment.shareTitle = "测测命中注定的TA是怎样的";
        fragment.shareText = "Heartly（心遇）APP——高端实名婚恋交友";

        // The icon uses the activity tracked by AppManager, not the activity argument.
        fragment.setIconResource(AppManager.getInstance().getCurrentActivity(), R.drawable.ic_community_share);
        return fragment;
    }

    /**
     * The empty body means this class adds nothing at this hook.
     */
    @Override
    protected void showShare() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_post_share_layout;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A cancelable dialog can be dismissed with the back button.
        setCancelable(true);
    }


}
