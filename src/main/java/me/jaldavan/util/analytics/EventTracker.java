/*
 * Wraps each analytics event the app reports in a named static method, so callers never spell
 * event keys or labels themselves. Every method forwards to Tracker.onEvent with an event key and
 * a label; an empty label marks an event that carries no extra type. Related actions either share
 * one key and differ by label, as the two login methods do, or switch the key itself, as
 * trackHeart does. The nested enums hold fixed labels for entry points and a table of generic
 * events sent through trackEvent.
 */
package me.jaldavan.util.analytics;

import android.content.Context;

import me.jaldavan.App;

public class EventTracker {
    public static void trackLoginByCode(Context context) {
        // Shares the "login" key with trackLoginByPassword; only the label tells code login apart
        // from password login.
        Tracker.onEvent(context, "login", "验证码登录");
    }

    public static void trackViewCar(Context context) {
        Tracker.onEvent(context, "view_car", "");
    }

    public static void trackViewHouse(Context context) {
        Tracker.onEvent(context, "view_house", "");
    }

    public static void trackViewVideo(Context context) {
        Tracker.onEvent(context, "view_video", "");
    }

    public static void trackViewInfo(Context context) {
        Tracker.onEvent(context, "view_info", "");
    }

    public static void trackViewDegree(Context context) {
        Tracker.onEvent(context, "view_degree", "");
    }

    public static void trackCompleteInfo(Context context, boolean isRightNow) {
        // The boolean picks one of two fixed labels, so both outcomes land under the same event
        // key.
        Tracker.onEvent(context, "complete_info", isRightNow ? "立即" : "稍后");
    }

    public static void trackCommitFaceScore(Context context) {
        Tracker.onEvent(context, "commit_face_score", "");
    }

    public static void trackIdAuth(Context context, boolean isSuccess) {
        Tracker.onEvent(context, "id_auth", isSuccess ? "成功" : "失败");
    }

    public static void trackDegreeAuthWithId(Context context) {
        Tracker.onEvent(context, "degree_auth_with_id", "");
    }

    public static void trackPortraitUpload(Context context, boolean isSuccess) {
        Tracker.onEvent(context, "portrait_upload", isSuccess ? "成功" : "失败");
    }

    public static void trackLoginByPassword(Context context) {
        Tracker.onEvent(context, "login", "密码登录");
    }

    public static void trackStartService(Context context, boolean open) {
        Tracker.onEvent(context, "start_service", open ? "点击开启服务" : "关闭开启服务");
    }

    public static void trackHeart(Context context, boolean heartUser) {
        // Unlike the boolean methods above, this one changes the event key, "heart" or
        // "heart_cancel", and sends no label.
        Tracker.onEvent(context, heartUser ? "heart" : "heart_cancel", "");
    }

    public static void trackToTalk(Context context, ChatSource chatSource) {
        // chatSource must not be null, since its label is read directly.
        Tracker.onEvent(context, "to_talk", chatSource.getLabel());
    }

    public static void trackPayEnter(Context context, ProfileTab tab) {
        // tab must not be null; the reported label is the tab's fixed label string, not its enum
        // name.
        Tracker.onEvent(context, "pay_enter", tab.getLabel());
    }

    public static void trackPreview(Context context, boolean isMale) {
        Tracker.onEvent(context, "preview", isMale ? "男" : "女");
    }

    public static void trackMatchClickClock(Context context) {
        Tracker.onEvent(context, "match_click_clock", "");
    }

    public static void trackMatchClickChat(Context context) {
        Tracker.onEvent(context, "match_click_chat", "");
    }

    public static void trackMatchClickFavour(Context context) {
        Tracker.onEvent(context, "match_click_favour", "");
    }

    public static void trackMatchSucceeded(Context context) {
        Tracker.onEvent(context, "match_succeeded", "");
    }

    public static void trackGiftSendClick(Context context) { Tracker.onEvent(context, "gift_send_click",""); }

    public static void trackGiftBuySuccess(Context context) { Tracker.onEvent(context, "gift_buy_success",""); }

    /**
     * Null events are ignored. Uses the application context, so it can be called without a
     * Context; the label is sent only when isOptional() is true, otherwise an empty label is
     * reported.
     */
    public static void trackEvent(AnalyticsEvent event) {
        if (event == null) return;
        Tracker.onEvent(App.appContext, event.getKey(), event.isOptional() ? event.getLabel() : "");
    }

    /**
     * Each constant carries the label reported by trackPayEnter to say which screen led to
     * payment.
     */
    public enum ProfileTab {
        MINE("我的"), U("寻觅-更多推荐"), VISITOR("访客"), HEART_ME("心动我的"), CHAT("聊天次数"), NOTICE("通知-会员续费");

        ProfileTab(String label) {
            this.label = label;
        }

        private String label;

        public String getLabel() {
            return label;
        }
    }

    /**
     * Labels reported by trackToTalk to say where a chat was started.
     */
    public enum ChatSource {
        OTHER_CENTER("他人中心"), LIST_TOP("榜单");

        ChatSource(String source) {
            this.label = source;
        }

        private String label;

        public String getLabel() {
            return label;
        }
    }

    /**
     * 埋点事件
     * 1. KEY 为上报的事件名
     * 2. LABEL 为中文描述，仅当 optional 为 true 时才作为事件类型一并上报
     */
    public enum AnalyticsEvent {
        //--社区
        COMMUNITY_ENTER("community_enter", "进入社区页面"),

        COMMUNITY_PUBLISH_POST("community_publish_post", "发布图文帖子"),
        COMMUNITY_PUBLISH_VOTE("community_publish_vote", "发布投票帖子"),

        /**
         * The reported name is the key string, which may differ from the constant name, as here;
         * renaming a constant leaves the reported event unchanged, but editing a key string
         * changes it.
         */
        COMMUNITY_ENTER_POST_DETAIL("community_enter_post_d", "进入帖子详情"),
        COMMUNITY_POST_PRAISE("community_post_praise", "帖子点赞"),
        COMMUNITY_POST_COMMENT("community_post_comment", "帖子评论"),
        COMMUNITY_POST_COMMENT_A("community_post_comment_a", "匿名评论"),

        COMMUNITY_POST_SHARE("community_post_share", "列表帖子分享"),
        COMMUNITY_POST_DETAIL_S("community_post_detail_s", "帖子分享"),

        COMMUNITY_POST_REPORT("community_post_report", "列表帖子举报"),
        COMMUNITY_POST_DETAIL_R("community_post_detail_r", "帖子举报"),

        COMMUNITY_CLICK_MY_POST_LIST("community_click_my_post_list", "我的发布"),
        COMMUNITY_CLICK_DELETE_POST("community_click_delete_post", "删除我的帖子"),

        COMMUNITY_ENTER_NOTICE("community_enter_notice", "社区通知"),
        COMMUNITY_DELETE_C_NOTICE("community_delete_c_notice", "评论通知删除"),
        COMMUNITY_DELETE_P_NOTICE("community_delete_p_notice", "点赞通知删除"),

        COMMUNITY_ENTER_L_DETAIL("community_enter_l_detail", "进入标签详情"),

        MATCH_ENTER("match_enter", "进入匹配"),

        ACTIVITY_ENTER("activity_enter", "进入活动列表"),

        CHAT_CLICK_GIF("chat_click_gif", "聊天gif按钮点击"),

        SHARE_SUCCESS("share_success", "分享成功"),
        /**
         * Labels are not unique, this one matches COMMUNITY_POST_DETAIL_S, so only keys tell
         * events apart.
         */
        SHARE_APP("share_app", "帖子分享"),

        ;

        /**
         * The only constructor sets optional to false.
         */
        AnalyticsEvent(String key, String label) {
            this.key = key;
            this.label = label;
            this.optional = false;
        }

        //KEY
        private final String key;
        //中文描述
        private final String label;
        //是否随事件上报中文描述
        private final boolean optional;

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public boolean isOptional() {
            return optional;
        }
    }
}
