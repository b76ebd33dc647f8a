/*
 * Shows one divination banner whose title, subtitle and cover come from a BannerBean passed in
 * through setBannerData, and opens a detail screen for that bean when tapped. Each new bean
 * redraws the views at once; an empty field hides its text view or falls back to a bundled cover
 * image. Taps go to an external listener when one was set with setOnClickListener; otherwise they
 * open the detail screen, but only for a web URL. BannerBean is parcelable, so it can be handed to
 * that screen, and it is built through its Builder.
 */
package me.jaldavan.ui.view.banner;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.ui.activity.thirdparty.DivinationDetailActivity;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class DivinationBannerView extends InflatingRelativeLayout {

    /**
     * Computed once per process from the default screen width and shared by all instances; used as
     * the cover's resize and shape size.
     */
    private static final int halfWidth = ViewUtils.getScreenWidthDefault() / 2;
    private static final int coverHeight = (int) (ViewUtils.getScreenWidthDefault() * 0.30f);

    /**
     * Field initializers run after the superclass constructor has inflated the layout, so these
     * lookups find the inflated children.
     */
    private TextView titleView = (TextView) findViewById(R.id.tv_banner_title);
    private TextView describeView = (TextView) findViewById(R.id.tv_banner_describe);
    private AdoreImageView coverView = (AdoreImageView) findViewById(R.id.iv_banner_cover);

    private BannerBean bannerData;

    public DivinationBannerView(@NonNull Context context) {
        this(context, null);
    }

    public DivinationBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DivinationBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Until a bean arrives, the cover uses the shared loading placeholder for both the loading
        // state and errors.
        coverView.setOptionsByName(ImageShape.RECT);
        coverView.getOptions()
                .setLoadingImage(ImageLoader.loadingPlaceholder)
                .setErrorImage(ImageLoader.loadingPlaceholder)
        ;
        coverView.getOptions().setImageDisplayer((com.allaren.image.display.ImageDisplayer) null);

        // The internal handler is registered through setOnItemClickListener, because
        // setOnClickListener here only stores an external listener.
        setOnItemClickListener(this::onItemClicked);
    }

    /**
     * Does nothing until a bean has been set.
     */
    private void refreshViews() {
        if (bannerData == null) {
            return;
        }

        if (TextUtils.isEmpty(bannerData.title)) {
            // Hidden views are made visible again when a later bean carries text.
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setText(bannerData.title);
            titleView.setVisibility(VISIBLE);
        }

        // An empty subtitle removes its view with GONE, while an empty title only goes INVISIBLE
        // and keeps its space.
        if (TextUtils.isEmpty(bannerData.subtitle)) {
            describeView.setVisibility(GONE);
        } else {
            describeView.setText(bannerData.subtitle);
            describeView.setVisibility(VISIBLE);
        }

        int w = halfWidth, h = coverHeight;
        coverView.getOptions()
                .setResize(w, h)
                .setShapeSize(w, h);
        // An empty cover shows the bundled drawable directly; otherwise the same drawable stands
        // in while the image loads and if it fails.
        if (TextUtils.isEmpty(bannerData.cover)) {
            coverView.setImageResource(R.drawable.bg_banner_divination);
        } else {
            coverView.getOptions().setLoadingImage(R.drawable.bg_banner_divination)
                    .setErrorImage(R.drawable.bg_banner_divination);
            coverView.displayImage(bannerData.cover);
        }
    }

    private void onItemClicked(View v) {
        // Briefly disables the view so that repeated taps are absorbed.
        ViewUtils.disableClickTemporarily(v);
        if (clickListener != null) {
            clickListener.onClick(v);
        } else {
            openDetail();
        }
    }

    private void openDetail() {
        // A null bean, an empty URL, or a URL that StringUtils does not accept as a web URL all
        // skip navigation without any message.
        if (bannerData == null || TextUtils.isEmpty(bannerData.detailUrl)
                || !StringUtils.isWebUrl(bannerData.detailUrl)) {
            return;
        }
        DivinationDetailActivity.start(AppManager.getInstance().getCurrentActivity(), bannerData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_banner_other;
    }

    /**
     * Replaces the bean and redraws; passing null leaves the views as they were.
     */
    public void setBannerData(BannerBean bannerData) {
        this.bannerData = bannerData;
        refreshViews();
    }

    /**
     * Fields are package-private; instances come from the Builder or from a Parcel.
     */
    public static class BannerBean implements Parcelable {

        String title;
        String subtitle;
        String cover;
        String detailUrl;
        String actionText;

        private BannerBean(Builder builder) {
            title = builder.title;
            subtitle = builder.subtitle;
            cover = builder.cover;
            detailUrl = builder.detailUrl;
            actionText = builder.actionText;
        }

        /**
         * Reads the five strings in the same order writeToParcel writes them.
         */
        protected BannerBean(Parcel in) {
            title = in.readString();
            subtitle = in.readString();
            cover = in.readString();
            detailUrl = in.readString();
            actionText = in.readString();
        }

        public static final Creator<BannerBean> CREATOR = new Creator<BannerBean>() {
            @Override
            public BannerBean createFromParcel(Parcel in) {
                return new BannerBean(in);
            }

            @Override
            public BannerBean[] newArray(int size) {
                return new BannerBean[size];
            }
        };

        public String getDetailUrl() {
            return detailUrl;
        }

        public String getActionText() {
            return actionText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(cover);
            dest.writeString(detailUrl);
            dest.writeString(actionText);
        }

        /**
         * Fields left unset stay null, and refreshViews treats null as empty.
         */
        public static final class Builder {

            private String title;
            private String subtitle;
            private String cover;
            private String detailUrl;
            private String actionText;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public BannerBean build() {
                return new BannerBean(this);
            }

            public Builder setSubtitle(String subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder setDetailUrl(String detailUrl) {
                this.detailUrl = detailUrl;
                return this;
            }

            public Builder setActionText(String actionText) {
                this.actionText = actionText;
                return this;
            }
        }
    }
}
