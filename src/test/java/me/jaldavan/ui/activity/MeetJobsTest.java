package me.jaldavan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.UserApi;
import me.jaldavan.component.picture.ui.PictureImageGridActivity;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.host.MediaMaker;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.ui.activity.msg.MatchChatActivity;
import me.jaldavan.ui.activity.self.BlackActivity;
import me.jaldavan.widget.toast.ToastReset;

/**
 * Jobs 18-29: the tab host, recommended, filtered and curated members, the banners (daily match,
 * events, divination), another member's profile with heart, score, blacklist and report. The
 * members here are men (odd last digit), so the lists show the seeded women.
 */
public class MeetJobsTest extends JobTest {

    @Before
    public void noToastLeft() {
        ToastReset.reset();
    }

    /** Jobs 18, 19, 21: the tab host with its badge, the recommended list, a curated category. */
    @Test
    public void tabsRecommendedAndCategory() throws Exception {
        verifiedMember("13700012021");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof MainActivity);
        // a card with its picture fills the list: the others show as it scrolls
        String cards = screen + run("scroll recycler_view", "screen", "scroll recycler_view", "screen");
        assertTrue(cards, cards.contains("\"晓雨\"") && cards.contains("\"安然\""));
        assertFalse(cards, cards.contains("\"明远\""));
        assertTrue(screen, screen.matches("(?s).*TextView #iv_new_msg \"[1-9]\\d*\".*"));
        // Hearts the first card from the list; the card's heart and talk buttons have a size.
        assertFalse(screen, screen.matches("(?s).*#btn_(heart|talk)[^\n]*\\[no size\\].*"));
        screen = run("tap btn_heart", "wait 800", "screen");
        assertTrue(screen, screen.contains("#check_heart [checked]"));
        screen = run("tap tab_msg", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_notice_count"));
        screen = run("tap tab_category", "wait 1500", "tap tv_label 编辑推荐", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof CarefullyUserListActivitiy);
        assertTrue(screen, screen.contains("\"安然\""));
        // The cards show the name and details.
        assertTrue(screen, screen.matches("(?s).*#tv_nick \"(晓雨|安然)\".*") && screen.matches("(?s).*#tv_height \"1\\d\\dcm\".*"));
        assertFalse(screen, screen.matches("(?s).*#(iv_photo|tv_(nick|age|height|income))[^\n]*\\[no size\\].*"));
    }

    /** Job 20: a filter anyone may use, and the VIP-only ones asking a non-member to pay. */
    @Test
    public void filterSearchKeepsVipFiltersForMembers() throws Exception {
        verifiedMember("13700012023");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "taptext 筛选", "wait 300", "tap tv_filter_info", "wait 800", "tap layout_degree", "wait 300", "screen");
        assertTrue(screen, screen.contains("会员即可使用高级筛选"));
        screen = run("tap btn_cancel", "tap layout_has_video", "wait 300", "screen");
        assertTrue(screen, screen.contains("会员即可使用高级筛选"));
        assertFalse(screen, screen.contains("#check_has_video [checked]"));
        screen = run("tap btn_cancel", "tap layout_height", "tap btn_confirm", "tap btn_filter", "wait 2000", "screen");
        assertTrue(screen, screen.contains("\"140cm-145cm\"") && screen.contains("暂无符合该条件的人"));

        // A member (paid by test code) sets the video filter with no dialog.
        buyMembership();
        startApp();
        screen = run("wait 3000", "tap tab_u", "wait 1000", "taptext 筛选", "wait 300", "tap tv_filter_info", "wait 800", "tap layout_has_video", "wait 300", "screen");
        assertFalse(screen, screen.contains("会员即可使用高级筛选"));
        assertTrue(screen, screen.contains("#check_has_video [checked]"));
    }

    /**
     * Jobs 25-28, 34, 38, 67: a profile, her video and album photo, heart and unheart, a score, a
     * bought gift sent from her page, the blacklist and taking her off it.
     */
    @Test
    public void profileHeartScoreAndBlacklist() throws Exception {
        verifiedMember("13700012025");
        // 晓雨 sent a video from her phone (it is not in this phone's cache).
        UserApi users = new UserApi(App.appContext);
        call(users.loginByPassword("13800000001", "123456"));
        call(users.uploadVideo(MediaMaker.video(File.createTempFile("clip", ".mp4"), 12).getPath(), null));
        for (int i = 0; i < 3; i++) {
            File photo = File.createTempFile("photo", ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
            call(users.uploadImage(photo.getPath(), 2, false, null));
        }
        new File(CacheUtil.getCacheFile(App.appContext, UserSession.getUser().getVideo())).delete();
        call(users.loginByPassword("13700012025", "abc123"));
        // A chocolate bought (paid by test code): the gift panel may send it.
        int chocolate = ApiServer.callAs("13700012025", "gift/getGiftList.json").getJSONArray("list").stream()
                .map(g -> (com.alibaba.fastjson.JSONObject) g).filter(g -> "巧克力".equals(g.getString("name")))
                .findFirst().get().getIntValue("id");
        PaymentApi pay = new PaymentApi(App.appContext);
        assertTrue(ApiServer.markOrderPaid(call(pay.getAlipayCharge(chocolate, 1)).getString("orderNo")));
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "tap tv_nick 晓雨", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);
        assertTrue(screen, screen.contains("#tv_title \"晓雨\"") && screen.contains("\"163cm\""));
        assertFalse(screen, screen.matches("(?s).*#(check_heart|btn_score|btn_gift|bg_close|fix_talk)[^\n]*\\[no size\\].*"));
        assertFalse(screen, screen.contains("#btn_talk"));
        screen = run("tap btn_video", "wait 1500", "screen", "back", "wait 600");
        assertTrue(screen, screen.matches("(?s).*#video_view \\[playing \\w+\\.mp4 12s\\].*"));
        screen = run("tap check_heart", "wait 1000", "screen");
        assertTrue(screen, screen.contains("#check_heart [checked]") && screen.contains("心动成功"));
        screen = run("wait 600", "tap check_heart", "wait 1000", "screen");
        assertFalse(screen, screen.contains("#check_heart [checked]"));
        assertTrue(screen, screen.contains("已取消心动"));

        screen = run("tap btn_score", "wait 600", "screen");
        // The score panel shows (its close line, 取消评分, with it).
        assertTrue(screen, screen.contains("#layout_rating \"取消评分\"") && !screen.matches("(?s).*#layout_rating[^\n]*\\[no size\\].*"));
        screen = run("tap bt_score_sure", "wait 300", "screen");
        assertFalse(screen, screen.contains("评分成功"));
        screen = run("rate rating_bar 2", "wait 1500", "tap bt_score_sure", "wait 1000", "screen");
        assertTrue(screen, screen.contains("评分成功"));

        // The gift panel opens and closes by its background; talk opens the chat.
        screen = run("tap btn_gift", "wait 800", "tap bg_close", "wait 800", "screen");
        assertFalse(screen, screen.contains("#bg_close"));
        run("tap fix_talk", "wait 1500");
        assertTrue(phone.current() instanceof me.jaldavan.ui.activity.msg.ChatActivity);
        run("back", "wait 800");
        // Her third album photo opens the viewer, its picture with a size.
        screen = run("tapin user_album 3", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.component.preview.ui.PreviewCommonActivity);
        assertTrue(screen, screen.contains("#image_view") && !screen.matches("(?s).*#(viewpager|image_view)[^\n]*\\[no size\\].*"));
        // A finger's tap on the picture (its zoom view takes the touches) closes the viewer.
        run("tap image_view", "wait 1500");
        assertTrue(phone.current() instanceof OthersCenterActivity);
        run("tapin user_album 3", "wait 1500", "tap btn_back", "wait 1500");
        assertTrue(phone.current() instanceof OthersCenterActivity);
        // The bought chocolate, chosen in the gift panel, reaches her and opens the chat.
        screen = run("tap btn_gift", "wait 1000", "taptext 巧克力", "wait 300", "screen");
        assertTrue(screen, screen.contains("#tv_send_info \"送TA巧克力礼物一件\""));
        assertFalse(screen, screen.matches("(?s).*#(layout_gift|recycler_view|btn_send_gift)[^\n]*\\[no size\\].*"));
        run("tap btn_send_gift", "wait 1500");
        assertTrue(phone.current() instanceof me.jaldavan.ui.activity.msg.ChatActivity);
        String got = ApiServer.callAs("13800000001", "message/getUnreadMessages.json").toJSONString();
        assertTrue(got, got.contains("巧克力") && got.contains("\"type\":4"));
        run("back", "wait 800");
        screen = run("tap btn_more", "tap tv_text 加入黑名单", "tap btn_confirm", "wait 1000", "screen");
        assertTrue(screen, screen.contains("已加入黑名单"));
        screen = run("back", "wait 500", "tap tab_m", "wait 1500", "tap btn_settings", "wait 1500",
                "tap item_black_list", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof BlackActivity);
        assertTrue(screen, screen.contains("\"晓雨\""));
        screen = run("longtap tv_nick 晓雨", "wait 300", "screen");
        String item = screen.replaceAll("(?s).*\\[dialog\\].*?#tv_text \"([^\"]+)\".*", "$1");
        screen = run("tap tv_text " + item, "wait 1500", "screen");
        assertFalse(screen, screen.contains("\"晓雨\""));
        assertEquals(0, blacklistSize());
    }

    /** Job 29: the report screen refuses a report with no picture, then files it with one picked from the album. */
    @Test
    public void reportMemberWithPicture() throws Exception {
        verifiedMember("13700012001");
        // 晓雨 was on the app just now: her card comes first, the one the screen shows.
        ApiServer.callAs("13800000001", "message/getUnreadMessages.json");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "tap tv_nick 晓雨", "wait 1500", "tap btn_more",
                "tap tv_text 举报", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.ui.activity.other.ReportActivity);
        assertTrue(screen, screen.contains("广告骚扰"));
        long before = logCount("举报用户");
        screen = run("tap tv_text 广告骚扰", "type et_content 总是发广告", "tap submit", "wait 1000", "screen");
        assertTrue(screen, screen.contains("#tv_reason \"广告骚扰\"") && screen.contains("请上传举报图片"));
        assertEquals(before, logCount("举报用户"));

        ((RecyclerView) phone.current().findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        run("wait 1500");
        assertTrue(phone.current() instanceof PictureImageGridActivity);
        phone.current().findViewById(R.id.ll_check).performClick();
        run("tap id_ll_ok", "wait 2000");
        assertTrue(phone.current() instanceof me.jaldavan.ui.activity.other.ReportActivity);
        screen = run("tap submit", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);
        assertEquals(before + 1, logCount("举报用户"));
        String filed = ApiServer.logLines().stream().filter(l -> l.contains("举报用户")).reduce((a, b) -> b).get();
        assertTrue(filed, filed.contains("\"reason\":1") && filed.contains("总是发广告") && filed.matches(".*\"files\":\\[\"[^\"]+\"\\].*"));
    }

    /** Job 29: a post reported from the feed's menu, a seeded member's comment from the post's page, each with a reason. */
    @Test
    public void reportPostAndComment() throws Exception {
        verifiedMember("13700012003");
        UserApi users = new UserApi(App.appContext);
        PostRequestFactory posts = new PostRequestFactory(App.appContext);
        call(users.loginByPassword("13800000005", "123456"));
        List<PostBean> feed = call(posts.getForumList(0, 20, 0)).getParcelableList("postList");
        call(posts.createComment(feed.get(0).getId(), "一起出去走走吧", false));
        call(users.loginByPassword("13700012003", "abc123"));

        long before = logCount("举报内容");
        startApp();
        run("wait 3000", "tap tab_community", "wait 2500", "tap btn_more 更多", "wait 500", "tap tv_text 举报", "wait 500");
        String screen = run("tap tv_text 虚假资料", "wait 800", "screen");
        assertTrue(screen, screen.contains("举报成功"));
        screen = run("tap tv_content " + feed.get(0).getContent(), "wait 1500", "tap tv_content 一起出去走走吧", "wait 500",
                "tap tv_text 举报", "wait 500", "tap tv_text 欺诈骗钱", "wait 800", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.ui.activity.community.PostDetailsActivity);
        assertTrue(screen, screen.contains("举报成功"));
        String[] filed = ApiServer.logLines().stream().filter(l -> l.contains("举报内容")).skip(before).toArray(String[]::new);
        assertEquals(2, filed.length);
        assertTrue(filed[0], filed[0].contains("forumReport") && filed[0].contains("\"reason\":2")
                && filed[0].contains("\"postId\":" + feed.get(0).getId()));
        assertTrue(filed[1], filed[1].contains("commentReport") && filed[1].contains("\"reason\":3")
                && filed[1].contains("\"commentId\":"));
    }


    /** Jobs 22-24: the community banners open the daily match chat, the events and divination. */
    @Test
    public void bannersOpenMatchEventsAndDivination() throws Exception {
        verifiedMember("13700012029");
        me.jaldavan.util.PrefsUtils.remove("EventApi", "event_dialog_showed1" + UserSession.getUid());
        startApp();
        String screen = run("wait 3000", "screen");
        assertTrue(screen, screen.contains("[dialog]\n  ImageView #image"));
        screen = run("tap image", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof EventDetailActivity);
        screen = run("back", "wait 800", "tap tab_community", "wait 2500", "taptext 每晚9点", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof MatchChatActivity);
        assertTrue(screen, screen.contains("后对话空间关闭"));
        assertEquals(1, logCount("每日匹配 " + me.jaldavan.data.cache.UserSession.getUid()));
        run("back", "wait 800");
        assertTrue(phone.current() instanceof MainActivity);
        screen = run("taptext 活动", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof EventActivity);
        screen = run("tapin recycler_view 1", "wait 1500", "screen");
        assertTrue(screen, screen.matches("(?s).*#web_view \\[page [^:\n]+: [^\n]*报名时间截至活动开始前一天。\\].*"));
        run("back", "wait 800");
        run("back", "wait 800");
        screen = run("taptext 占卜屋", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.ui.activity.thirdparty.DivinationDetailActivity);
        assertTrue(screen, screen.contains("#btn_share \"分享\"") && screen.contains("#btn_calendar"));
        assertFalse(screen, screen.matches("(?s).*#btn_(share|calendar)[^\n]*\\[no size\\].*"));
        assertTrue(screen, screen.contains("#web_view [page 占卜屋: "));
        screen = run("tap btn_calendar", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#web_view [page 运势日历: "));
    }

    /**
     * Job 22: the daily match chat from the banner; a message reaches the matched member, the good
     * impression is refused before both sides wrote 15 messages, then reaches her.
     */
    @Test
    public void matchChatMessageAndGoodImpression() throws Exception {
        verifiedMember("13700012006");
        me.jaldavan.data.cache.UserSession.logout();
        User me = verifiedMember("13700012005");
        startApp();
        run("wait 3000", "tap tab_community", "wait 2500", "taptext 每晚9点", "wait 1500", "type et_content 你好，很高兴认识你", "tap btn_send", "wait 1000");
        assertTrue(phone.current() instanceof MatchChatActivity);
        String got = ApiServer.callAs("13700012006", "message/getUnreadMessages.json").toJSONString();
        assertTrue(got, got.contains("你好，很高兴认识你") && got.contains("MC_" + me.getUid()));
        String screen = run("tap btn_heart", "wait 300", "screen");
        assertTrue(screen, screen.contains("评价失败"));

        for (int i = 1; i <= 15; i++) {
            ApiServer.callAs("13700012006", "message/send.json", "destUid", "MC_" + me.getUid(), "type", "0",
                    "content", "{\"text\":\"她的第" + i + "句\"}");
        }
        run("back", "wait 800", "tap tab_msg", "wait 1500", "tap tab_community", "wait 1000", "taptext 每晚9点", "wait 300");
        for (int i = 2; i <= 15; i++) {
            run("type et_content 我的第" + i + "句", "tap btn_send", "wait 200");
        }
        screen = run("wait 1000", "tap btn_heart", "wait 1500", "screen");
        assertTrue(screen, screen.contains("默契还可以哦，对TA有好感吗？") && !screen.contains("评价失败"));
        assertTrue(ApiServer.callAs("13700012006", "match/sendGoodImpress.json", "uid", "MC_" + me.getUid())
                .getBooleanValue("isBothGoodImpress"));
    }

    /** Pays a membership order by test code (the billing stand-in never does) for the logged-in member. */
    private static void buyMembership() throws Exception {
        PaymentApi pay = new PaymentApi(App.appContext);
        List<PayProductBean> products = call(pay.getMemberProducts()).getParcelableList("products");
        String orderNo = call(pay.getAlipayCharge(products.get(0).getId(), 0)).getString("orderNo");
        assertTrue(ApiServer.markOrderPaid(orderNo));
        call(pay.getOrderState(orderNo, false));
    }

    private static int blacklistSize() throws Exception {
        List<User> users = call(new UserApi(App.appContext).getBlacklist(0, true)).getParcelableList("users");
        return users == null ? 0 : users.size();
    }
}
