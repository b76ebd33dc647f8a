package me.jaldavan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.ui.activity.msg.MatchChatActivity;
import me.jaldavan.ui.activity.self.BlackActivity;

/**
 * Jobs 18-29: the tab host, recommended, filtered and curated members, the banners (daily match,
 * events, divination), another member's profile with heart, score, blacklist and report. The
 * members here are men (odd last digit), so the lists show the seeded women.
 */
public class MeetJobsTest extends JobTest {

    /** Jobs 18, 19, 21: the tab host with its badge, the recommended list, a curated category. */
    @Test
    public void tabsRecommendedAndCategory() throws Exception {
        verifiedMember("13900001201");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof MainActivity);
        assertTrue(screen, screen.contains("\"晓雨\"") && screen.contains("\"安然\""));
        assertFalse(screen, screen.contains("\"明远\""));
        assertTrue(screen, screen.matches("(?s).*TextView #iv_new_msg \"[1-9]\\d*\".*"));
        screen = run("tap tab_msg", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_notice_count"));
        screen = run("tap tab_category", "wait 1500", "tap tv_label 编辑推荐", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof CarefullyUserListActivitiy);
        assertTrue(screen, screen.contains("\"安然\""));
    }

    /** Job 20: a filter anyone may use, and the VIP-only ones asking a non-member to pay. */
    @Test
    public void filterSearchKeepsVipFiltersForMembers() throws Exception {
        verifiedMember("13900001203");
        startApp();
        run("wait 3000", "tap tab_u", "wait 1000");
        tapText("筛选");
        String screen = run("tap tv_filter_info", "wait 800", "tap layout_degree", "wait 300", "screen");
        assertTrue(screen, screen.contains("会员即可使用高级筛选"));
        screen = run("tap btn_cancel", "tap layout_has_video", "wait 300", "screen");
        assertTrue(screen, screen.contains("会员即可使用高级筛选"));
        assertFalse(screen, screen.contains("#check_has_video [checked]"));
        screen = run("tap btn_cancel", "tap layout_height", "tap btn_confirm", "tap btn_filter", "wait 2000", "screen");
        assertTrue(screen, screen.contains("\"140cm-145cm\"") && screen.contains("暂无符合该条件的人"));

        // A member (paid by test code) sets the video filter with no dialog.
        buyMembership();
        startApp();
        run("wait 3000", "tap tab_u", "wait 1000");
        tapText("筛选");
        screen = run("tap tv_filter_info", "wait 800", "tap layout_has_video", "wait 300", "screen");
        assertFalse(screen, screen.contains("会员即可使用高级筛选"));
        assertTrue(screen, screen.contains("#check_has_video [checked]"));
    }

    /** Jobs 25-28: a profile, heart and unheart, a score, the blacklist and taking her off it. */
    @Test
    public void profileHeartScoreAndBlacklist() throws Exception {
        verifiedMember("13900001205");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "tap tv_nick 晓雨", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);
        assertTrue(screen, screen.contains("#tv_title \"晓雨\"") && screen.contains("\"163cm\""));
        screen = run("tap check_heart", "wait 1000", "screen");
        assertTrue(screen, screen.contains("#check_heart [checked]") && screen.contains("心动成功"));
        screen = run("wait 600", "tap check_heart", "wait 1000", "screen");
        assertFalse(screen, screen.contains("#check_heart [checked]"));
        assertTrue(screen, screen.contains("已取消心动"));

        screen = run("tap btn_score", "tap bt_score_sure", "wait 300", "screen");
        assertFalse(screen, screen.contains("评分成功"));
        ((RatingBar) phone.current().findViewById(R.id.rating_bar)).setProgress(4);
        screen = run("wait 1500", "tap bt_score_sure", "wait 1000", "screen");
        assertTrue(screen, screen.contains("评分成功"));

        screen = run("tap btn_more", "tap tv_text 加入黑名单", "tap btn_confirm", "wait 1000", "screen");
        assertTrue(screen, screen.contains("已加入黑名单"));
        screen = run("back", "wait 500", "tap tab_m", "wait 1500", "tap btn_settings", "wait 1500",
                "tap item_black_list", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof BlackActivity);
        assertTrue(screen, screen.contains("\"晓雨\""));
        pressRow("晓雨");
        screen = run("wait 300", "screen");
        String item = screen.replaceAll("(?s).*\\[dialog\\].*?#tv_text \"([^\"]+)\".*", "$1");
        screen = run("tap tv_text " + item, "wait 1500", "screen");
        assertFalse(screen, screen.contains("\"晓雨\""));
        assertEquals(0, blacklistSize());
    }

    /** Job 29: the report screen takes a reason and a description, and refuses a report with no picture. */
    @Test
    public void reportMemberNeedsPicture() throws Exception {
        verifiedMember("13900001207");
        startApp();
        String screen = run("wait 3000", "tap tab_u", "wait 1000", "tap tv_nick 晓雨", "wait 1500", "tap btn_more",
                "tap tv_text 举报", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.ui.activity.other.ReportActivity);
        assertTrue(screen, screen.contains("广告骚扰"));
        long before = logCount("举报用户");
        screen = run("tap tv_text 广告骚扰", "type et_content 总是发广告", "tap submit", "wait 1000", "screen");
        assertTrue(screen, screen.contains("#tv_reason \"广告骚扰\"") && screen.contains("请上传举报图片"));
        assertEquals(before, logCount("举报用户"));
    }

    /** Jobs 22-24: the community banners open the daily match chat, the events and divination. */
    @Test
    public void bannersOpenMatchEventsAndDivination() throws Exception {
        verifiedMember("13900001209");
        startApp();
        run("wait 3000", "tap tab_community", "wait 2500");
        tapText("每晚9点");
        String screen = run("wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof MatchChatActivity);
        assertTrue(screen, screen.contains("后对话空间关闭"));
        assertEquals(1, logCount("每日匹配 " + me.jaldavan.data.cache.UserSession.getUid()));
        run("back", "wait 800");
        assertTrue(phone.current() instanceof MainActivity);
        tapText("活动");
        screen = run("wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof EventActivity);
        run("back", "wait 800");
        tapText("占卜屋");
        screen = run("wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof me.jaldavan.ui.activity.thirdparty.DivinationDetailActivity);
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

    /** A finger on a label with no id (a tab title, a banner): clicks what holds that text. */
    private void tapText(String text) {
        View v = findText(phone.current().getWindow().getDecorView(), text);
        assertTrue("no text " + text, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        run("wait 300");
    }

    /** A long press on the list row that shows the text. */
    private void pressRow(String text) {
        View v = findText(phone.current().getWindow().getDecorView(), text);
        assertTrue("no text " + text, v != null);
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
