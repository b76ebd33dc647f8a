/*
 * Lays out up to three banner views side by side in a horizontal row, driven by a BannerConfig
 * that is fetched once over the network and then cached on the view. loadConfig either starts that
 * request or reapplies the cached config. applyConfig creates, resizes, fills or removes each
 * banner according to its show flag, and places new banners in the order of their configured
 * positions. Banner views are kept in fields, so later applies reuse them rather than rebuilding
 * them. The row height is fixed from the screen width in onMeasure, and detaching from the window
 * cancels any running config request.
 */
package me.jaldavan.ui.view.banner;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;

import java.util.Date;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.BannerApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

/**
 * banner
 */
public class BannerContainerLayout extends LinearLayout {

    /**
     * Width given to each banner when one or two banners are shown; see layoutBannerView.
     */
    private int narrowWidth;
    /**
     * Width given to each banner when all three banners are shown.
     */
    private int wideWidth;

    /**
     * Last config received; once non-null it is never cleared, so later loadConfig calls reuse it
     * instead of fetching again.
     */
    private BannerConfig config;

    /**
     * Each banner field is null while that banner is not shown, and the same instance is reused
     * across applies while it is.
     */
    private MatchBannerView dateBanner;
    private EventBannerView eventBanner;
    private DivinationBannerView divinationBanner;

    public BannerContainerLayout(@NonNull Context context) {
        this(context, null);
    }

    public BannerContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerContainerLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.HORIZONTAL);

        // Padding is read here, after the superclass has applied the XML attributes, so padding
        // set after construction does not change the widths. Example at density 3 with 1080px
        // usable: narrowWidth = 540 - 18 = 522 and wideWidth = (int) (490.9 - 18) = 472.
        int validWidth = ViewUtils.getScreenWidth(context) - getPaddingLeft() - getPaddingRight();
        narrowWidth = validWidth / 2 - DensityUtils.dpToPx(context, 6.0F);
        wideWidth = (int) (validWidth / 2.2F - DensityUtils.dpToPx(context, 6.0F));

        // A transparent divider is drawn only between children, which spaces the banners apart.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerPadding(DensityUtils.dpToPx(context, 12.0F));
        setDividerDrawable(getResources().getDrawable(R.drawable.divider_transparent));

        // In the layout editor no request is made; a sample config with date and event banners
        // goes through the cached-config branch of loadConfig.
        if (isInEditMode()) {
            config = new BannerConfig();
            config.showEventBanner = true;
            config.eventTitle = "活动测试";
            config.showDateBanner = true;
            config.describe = "小黑屋描述";
            config.title = "小黑屋标题";

            loadConfig();
        }
    }

    /**
     * Receives the count of shown banners, not a slot index: with three banners (3 > 2) each gets
     * wideWidth, and with one or two each gets narrowWidth. The height fills the row, whose size
     * onMeasure fixes.
     */
    private void layoutBannerView(View bannerView, int position) {
        ViewUtils.setViewSize(bannerView, position > 2 ? wideWidth : narrowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A null config is ignored, and the current banners stay as they are.
     */
    private void applyConfig(BannerConfig config) {
        if (config == null) {
            return;
        }

        // Records the current layout, so the additions, removals and size changes below animate at
        // the next layout pass.
        TransitionManager.beginDelayedTransition(this, new AutoTransition());

        // number of banners to show
        int realPosition = 0;
        if (config.showDateBanner) {
            realPosition++;
        }
        if (config.showEventBanner) {
            realPosition++;
        }
        if (config.showDivinationBanner) {
            realPosition++;
        }

        // Indexed by each banner's configured position. A position outside 0..4 throws, and two
        // banners with the same position leave only the later one in the slot.
        View[] uiPositions = new View[5];

        // date banner
        if (config.showDateBanner) {
            addDateBanner(config, realPosition, uiPositions);
        } else if (dateBanner != null) {
            removeView(dateBanner);
            dateBanner = null;
        }

        // event banner
        if (config.showEventBanner) {
            addEventBanner(config, realPosition, uiPositions);
        } else if (eventBanner != null) {
            removeView(eventBanner);
            eventBanner = null;
        }

        // divination banner
        if (config.showDivinationBanner) {
            addDivinationBanner(config, realPosition, uiPositions);
        } else if (divinationBanner != null) {
            removeView(divinationBanner);
            divinationBanner = null;
        }

        // Only detached banners are appended, in slot order, after the existing children; a banner
        // already in the row keeps its place even if its position changed.
        for (View v : uiPositions) {
            if (v != null && v.getParent() == null) {
                addView(v);
            }
        }
    }

    /**
     * Creates the view on first use, then resizes it and pushes a freshly built bean, which
     * redraws its texts and cover.
     */
    private void addDivinationBanner(BannerConfig config, int realPosition, View[] uiPositions) {
        if (divinationBanner == null) {
            divinationBanner = new DivinationBannerView(getContext());
        }

        layoutBannerView(divinationBanner, realPosition);
        uiPositions[config.getDivinationPosition()] = divinationBanner;

        DivinationBannerView.BannerBean bannerBean = new DivinationBannerView.BannerBean.Builder()
                .setDetailUrl(config.getDivinationUrl())
                .setActionText(config.getLotReportUrl())
                .setTitle(config.getDivinationTitle())
                .setSubtitle(config.getSubtitle())
                .build();
        divinationBanner.setBannerData(bannerBean);
    }

    /**
     * A new event banner draws from whatever event data is already cached, while an existing one
     * asks the server for new events through the throttled checkNewEvent. Both paths then take a
     * slot and set the title.
     */
    private void addEventBanner(BannerConfig config, int realPosition, View[] uiPositions) {
        if (eventBanner == null) {
            eventBanner = new EventBannerView(getContext());
            layoutBannerView(eventBanner, realPosition);
            eventBanner.refreshViews();
        } else {
            layoutBannerView(eventBanner, realPosition);
            eventBanner.checkNewEvent();
        }
        uiPositions[config.getEventPosition()] = eventBanner;
        eventBanner.setTitle(config.eventTitle);
    }

    /**
     * Reuses or creates the date banner and copies the config's title and description onto it.
     */
    private void addDateBanner(BannerConfig config, int realPosition, View[] uiPositions) {
        if (dateBanner == null) {
            dateBanner = new MatchBannerView(getContext());
        }

        layoutBannerView(dateBanner, realPosition);
        uiPositions[config.getDatePosition()] = dateBanner;

        dateBanner.setBannerTitle(config.title);
        dateBanner.setBannerDescribe(config.describe);
    }

    private ApiTask configLoader;

    /**
     * Only one request runs at a time: a call made while configLoader is running does nothing.
     * Success with a config applies it and shows the row; a missing config or a failed request
     * hides the whole row with GONE.
     */
    public void loadConfig() {
        if (config == null) {
            if (configLoader == null || !configLoader.isRunning()) {
                configLoader = new BannerApi(App.appContext).getBannerConfig()
                        .startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                BannerConfig tmpConfig = (BannerConfig) result.getParcelable("config");
                                if (tmpConfig != null) {
                                    config = tmpConfig;
                                    applyConfig(config);
                                    setVisibility(View.VISIBLE);
                                } else {
                                    setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(ApiResult result, boolean isCancelled) {
                                super.onFailure(result, isCancelled);
                                setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            applyConfig(config);
        }
    }

    /**
     * Does nothing until a config that shows the date banner has been applied.
     */
    public void setDate(Date date) {
        if (dateBanner != null) {
            dateBanner.refreshByTime(date);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * Cancels the config request so its callbacks do not touch a view that is going away.
     */
    public void release() {
        if (configLoader != null && configLoader.isRunning()) {
            configLoader.cancelTask();
        }
    }

    /**
     * The height spec passed in is replaced, so the row is always exactly screen width / 4.1 tall,
     * e.g. 1080 / 4.1 gives 263px. The width still follows the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double w = ViewUtils.getScreenWidth(getContext());
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (w / 4.1), MeasureSpec.EXACTLY));
    }

    /**
     * Parcelable description of which banners to show, their texts and links, and the slot (0..4)
     * each banner takes in the row.
     */
    public static class BannerConfig implements Parcelable {

        private boolean showDateBanner;
        private String title;
        private String describe;
        private int datePosition;

        private boolean showEventBanner;
        private String eventTitle;
        private int eventPosition;

        private boolean showDivinationBanner;
        private String divinationTitle;
        private String divinationSubtitle;
        private String lotReportUrl;
        private String divinationUrl;
        private int divinationPosition;

        /**
         * The defaults place date, event and divination in slots 0, 1 and 2. All show flags start
         * false, so nothing appears until a flag is set.
         */
        public BannerConfig() {
            datePosition = 0;
            eventTitle = "活动";
            eventPosition = 1;
            divinationTitle = "占卜屋";
            divinationSubtitle = "测一测未来";
            lotReportUrl = "http://banner.example/lot-report";
            divinationUrl = "http://banner.example/zhen-ming-v2/";
            divinationPosition = 2;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * without the other misreads every later field.
         */
        protected BannerConfig(Parcel in) {
            // Booleans travel as a single byte, and any non-zero value means true.
            showDateBanner = in.readByte() != 0;
            title = in.readString();
            describe = in.readString();
            datePosition = in.readInt();

            showEventBanner = in.readByte() != 0;
            eventTitle = in.readString();
            eventPosition = in.readInt();

            showDivinationBanner = in.readByte() != 0;
            divinationTitle = in.readString();
            divinationSubtitle = in.readString();
            lotReportUrl = in.readString();
            divinationUrl = in.readString();
            divinationPosition = in.readInt();
        }

        public static final Parcelable.Creator<BannerConfig> CREATOR = new Parcelable.Creator<BannerConfig>() {
            @Override
            public BannerConfig createFromParcel(Parcel in) {
                return new BannerConfig(in);
            }

            @Override
            public BannerConfig[] newArray(int size) {
                return new BannerConfig[size];
            }
        };

        public String getSubtitle() {
            return divinationSubtitle;
        }

        /**
         * Setters return this, so calls can be chained.
         */
        public BannerConfig setDivinationSubtitle(String divinationSubtitle) {
            this.divinationSubtitle = divinationSubtitle;
            return this;
        }

        public String getLotReportUrl() {
            return lotReportUrl;
        }

        public BannerConfig setLotReportUrl(String lotReportUrl) {
            this.lotReportUrl = lotReportUrl;
            return this;
        }

        public String getDivinationTitle() {
            return divinationTitle;
        }

        public BannerConfig setDivinationTitle(String divinationTitle) {
            this.divinationTitle = divinationTitle;
            return this;
        }

        public String getDivinationUrl() {
            return divinationUrl;
        }

        public BannerConfig setDivinationUrl(String divinationUrl) {
            this.divinationUrl = divinationUrl;
            return this;
        }

        public BannerConfig setShowEventBanner(boolean show) {
            this.showEventBanner = show;
            return this;
        }

        public BannerConfig setShowDateBanner(boolean show) {
            this.showDateBanner = show;
            return this;
        }

        public BannerConfig setEventTitle(String eventTitle) {
            this.eventTitle = eventTitle;
            return this;
        }

        public BannerConfig setShowDivinationBanner(boolean show) {
            this.showDivinationBanner = show;
            return this;
        }

        public BannerConfig setTitle(String title) {
            this.title = title;
            return this;
        }

        public BannerConfig setDescribe(String describe) {
            this.describe = describe;
            return this;
        }

        public BannerConfig setDatePosition(int datePosition) {
            this.datePosition = datePosition;
            return this;
        }

        public BannerConfig setEventPosition(int eventPosition) {
            this.eventPosition = eventPosition;
            return this;
        }

        public BannerConfig setDivinationPosition(int divinationPosition) {
            this.divinationPosition = divinationPosition;
            return this;
        }

        public int getEventPosition() {
            return eventPosition;
        }

        public int getDatePosition() {
            return datePosition;
        }

        public int getDivinationPosition() {
            return divinationPosition;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order mirrors the Parcel constructor: the date group first, then the event
         * group, then the divination group.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeByte(showDateBanner ? (byte) 1 : 0);
            dest.writeString(title);
            dest.writeString(describe);
            dest.writeInt(datePosition);

            dest.writeByte(showEventBanner ? (byte) 1 : 0);
            dest.writeString(eventTitle);
            dest.writeInt(eventPosition);

            dest.writeByte(showDivinationBanner ? (byte) 1 : 0);
            dest.writeString(divinationTitle);
            dest.writeString(divinationSubtitle);
            dest.writeString(lotReportUrl);
            dest.writeString(divinationUrl);
            dest.writeInt(divinationPosition);
        }
    }
}
