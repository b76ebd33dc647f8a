package me.jaldavan.ui.activity.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;

/**
 * Jobs 30 and 31: the heart lists and the visitors (a non-member opens only the first rows; a
 * member, made one by test code, opens all). Three seeded women visit and heart the member first,
 * through the app's api classes.
 */
public class MeetListsJobsTest extends JobTest {

    /** Three seeded members view the member's profile and heart it; the member is logged in again. */
    private void visitedAndHearted(String phone) throws Exception {
        User me = verifiedMember(phone);
        UserApi api = new UserApi(App.appContext);
        for (String seed : new String[]{"13800000001", "13800000002", "13800000003"}) {
            call(api.loginByPassword(seed, "123456"));
            call(api.getUserInfo(me.getUid(), false));
            call(api.setHeart(me.getUid(), true, false));
        }
        call(api.loginByPassword(phone, "abc123"));
        startApp();
        run("wait 3000", "tap tab_msg", "wait 1500");
    }

    /**
     * Job 31: visitors, newest first, every row shown; a non-member opens the first, the last asks
     * for a membership (and its button leads to the membership page); a member opens the last.
     */
    @Test
    public void visitorsVipLimited() throws Exception {
        visitedAndHearted("13700012011");
        String screen = run("tap layout_visitor", "wait 2000", "screen");
        assertTrue(screen, phone.current() instanceof VisitorActivity);
        assertTrue(screen, screen.matches("(?s).*\"思琪\".*\"开通会员，查看全部记录\".*\"安然\".*\"晓雨\".*"));
        screen = run("tap tv_nick 晓雨", "wait 500", "screen");
        assertTrue(screen, screen.contains("会员即可查看全部访客") && phone.current() instanceof VisitorActivity);
        run("tap btn_confirm", "wait 1500");
        assertTrue(phone.current() instanceof PlusVActivity);
        screen = run("back", "wait 800", "tap tv_nick 思琪", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);

        buyMembership();
        screen = run("back", "wait 800", "back", "wait 800", "tap layout_visitor", "wait 2000", "screen");
        assertFalse(screen, screen.contains("开通会员，查看全部记录"));
        screen = run("tap tv_nick 晓雨", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity && screen.contains("#tv_title \"晓雨\""));
    }

    /** Job 30: who hearts me, every row shown; a non-member opens the first, not the last; a member opens the last. */
    @Test
    public void heartListsVipLimited() throws Exception {
        visitedAndHearted("13700012013");
        String screen = run("tap layout_heart", "wait 2000", "screen");
        assertTrue(screen, phone.current() instanceof HeartActivity);
        assertTrue(screen, screen.matches("(?s).*\"思琪\".*\"开通会员，查看全部记录\".*\"安然\".*\"晓雨\".*"));
        screen = run("tap tv_nick 晓雨", "wait 500", "screen");
        assertTrue(screen, screen.contains("会员即可查看谁对我心动") && phone.current() instanceof HeartActivity);
        screen = run("back", "tap tv_nick 思琪", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);

        buyMembership();
        screen = run("back", "wait 800", "back", "wait 800", "tap layout_heart", "wait 2000", "tap tv_nick 晓雨", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity && screen.contains("#tv_title \"晓雨\""));

        // Hearted back: she is in the second tab (both) and the third (mine); each tab is reached by its title.
        run("tap check_heart", "wait 1000", "back", "wait 800", "back", "wait 800", "tap layout_heart", "wait 2000");
        screen = run("taptext 相互心动", "wait 1000", "screen");
        assertEquals(1, page());
        assertTrue(screen, screen.contains("\"晓雨\"") && !screen.contains("还没有相互心动的人"));
        screen = run("taptext 我心动的", "wait 1000", "screen");
        assertEquals(2, page());
        assertTrue(screen, !screen.contains("还没有心动过别人"));
        run("taptext 心动我的", "wait 1000");
        assertEquals(0, page());
    }

    /** The heart list's page in front. */
    private int page() {
        return ((android.support.v4.view.ViewPager) phone.current().findViewById(me.jaldavan.R.id.viewpager)).getCurrentItem();
    }

    /** Pays a membership order by test code (the billing stand-in never does) for the logged-in member. */
    private static void buyMembership() throws Exception {
        PaymentApi pay = new PaymentApi(App.appContext);
        List<PayProductBean> products = call(pay.getMemberProducts()).getParcelableList("products");
        String orderNo = call(pay.getAlipayCharge(products.get(0).getId(), 0)).getString("orderNo");
        assertTrue(ApiServer.markOrderPaid(orderNo));
        call(pay.getOrderState(orderNo, false));
    }
}
