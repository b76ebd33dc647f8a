package me.jaldavan.ui.activity.msg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.api.UserApi;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.OthersCenterActivity;

/**
 * Jobs 30 and 31: the heart lists and the visitors (a non-member opens only the first two
 * rows). Three seeded women visit and heart the member first, through the app's api classes.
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

    /** Job 31: visitors, newest first; a non-member sees the pay prompt; the newest opens her profile. */
    @Test
    public void visitorsVipLimited() throws Exception {
        visitedAndHearted("13900001211");
        String screen = run("tap layout_visitor", "wait 2000", "screen");
        assertTrue(screen, phone.current() instanceof VisitorActivity);
        assertTrue(screen, screen.contains("\"思琪\"") && screen.indexOf("\"思琪\"") < screen.indexOf("\"安然\""));
        assertTrue(screen, screen.contains("开通会员，查看谁对我心动"));
        screen = run("tap tv_nick 思琪", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);
    }

    /** Job 30: who hearts me, newest first; the newest opens her profile. */
    @Test
    public void heartListsVipLimited() throws Exception {
        visitedAndHearted("13900001213");
        String screen = run("tap layout_heart", "wait 2000", "screen");
        assertTrue(screen, phone.current() instanceof HeartActivity);
        assertTrue(screen, screen.contains("\"思琪\""));
        assertFalse(screen, screen.contains("还没有人对你心动"));
        screen = run("tap tv_nick 思琪", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof OthersCenterActivity);
    }
}
