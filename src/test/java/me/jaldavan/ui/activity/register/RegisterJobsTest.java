package me.jaldavan.ui.activity.register;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import me.jaldavan.JobTest;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registration and account jobs (launch routing, code and password login, the registration
 * profile, the fee, the ID check, passport, appeal, feedback, password, phone, logout, disable),
 * each run from the app's start against the API server stand-in.
 */
public class RegisterJobsTest extends JobTest {

    /**
     * The path from the Start: code login, profile with avatar (the album's permission request
     * allowed and a photo picked from the phone's gallery), the fee, which stays unpaid.
     */
    @Test
    public void guestRegistersUpToThePayStepWhichStaysUnpaid() throws Exception {
        long uploads = logCount("上传文件");
        long orders = logCount("新订单（未支付）");
        long paid = logCount("订单已支付");
        assertTrue(startApp().contains("main_btnStart"));
        run("wait 3500", "tap main_btnStart", "type edit_phone 13900002222", "tap btn_get_msg_code");
        requestsBack(); // the countdown starts when the code's reply comes back
        String screen = run("wait 2000", "screen");
        assertTrue(screen, screen.contains("#btn_get_msg_code \"5"));
        assertFalse(screen, screen.contains("\" [no size]")); // every button with words can be touched
        screen = run("type edit_auth_code " + codeFor("13900002222"), "tap nextStep", "wait 2000", "screen");
        assertTrue(screen, screen.contains("[me.jaldavan.ui.activity.register.EditRegInfoActivity]"));
        run("tap iv_photo", "tap tv_text 从相册选择", "wait 2000", "tap picture", "wait 2000", "tap submit", "wait 2000");
        assertEquals(uploads + 1, logCount("上传文件"));
        // the height and income wheels turn under a finger's swipe, away from 170cm and 3000-5000元
        run("tap tv_height", "scroll WheelPicker", "tap btn_confirm", "tap tv_location", "tap btn_confirm",
                "tap tv_occupation", "tap btn_confirm", "tap tv_income", "scroll WheelPicker", "tap btn_confirm",
                "tap tv_marriage", "tap btn_confirm", "type edit_nick 小明", "tap btn_next", "wait 2000");
        assertEquals(SubmitIDActivity.class, phone.current().getClass());
        call(new UserApi(RuntimeEnvironment.getApplication()).getAuthInfo(false));
        User saved = UserSession.getUser();
        assertTrue(saved.getHeight() + "cm, income " + saved.getIncome(), saved.getHeight() > 170 && saved.getIncome() > 1);
        assertTrue(UserSession.getRegStep().isUpdateInfo());
        run("type edit_name 张伟", "type edit_ID " + idNumber("13900002222"), "tap btn_ok", "wait 2000");
        screen = run("tap btn_ok", "wait 1000", "screen");
        assertTrue(screen, screen.contains("支付宝支付") && screen.contains("¥68.00"));
        run("tap pay_alipay", "tap btn_confirm", "wait 3000");
        assertEquals(orders + 1, logCount("新订单（未支付）"));
        assertEquals(paid, logCount("订单已支付"));
        assertEquals(PayActivity.class, phone.current().getClass());
        assertFalse(UserSession.getRegStep().isPay());
        // the bank's pay page is out of reach: the app says so, and the order stays unpaid
        screen = run("tap btn_ok", "wait 1000", "tap pay_cmb", "tap btn_confirm", "wait 1000", "screen");
        assertTrue(screen, screen.contains("[page can't load https://netpay.cmbchina.com/") && screen.contains("\"加载错误\""));
        assertEquals(paid, logCount("订单已支付"));
        assertFalse(UserSession.getRegStep().isPay());
    }

    /** HomeActivity routes a guest and a logged-in user as its rules say. */
    @Test
    public void homeActivityRoutesAGuestAndALoggedInUserAsItsRulesSay() throws Exception {
        String screen = startApp() + run("wait 3500", "screen");
        assertTrue(screen, screen.contains("随便走走") && screen.contains("开始"));
        assertEquals(HomeActivity.class, phone.current().getClass());

        // Registered but unpaid: the identity check screen sends it on to the fee, never to Main.
        registeredMember("13900003333");
        startApp();
        run("wait 2500");
        assertEquals(SubmitIDActivity.class, phone.current().getClass());

        verifiedMember("13900004444");
        assertTrue(UserSession.getRegStep().isStepComplete());
        startApp();
        run("wait 2500");
        assertEquals(MainActivity.class, phone.current().getClass());
    }

    /** Password login from the register screen; a dead session sends the user back to sign in. */
    @Test
    public void passwordLoginAndForcedReloginOnAnExpiredToken() throws Exception {
        verifiedMember("13900005555");
        UserSession.logout();
        startApp();
        String login = run("wait 3500", "tap main_btnStart", "tap toLogin", "type edit_phone 13900005555", "screen");
        assertFalse(login, login.contains("\" [no size]"));
        long refused = logCount("请求失败 passport/login.json -> 20003");
        run("type edit_password wrong1", "tap btn_next", "wait 2000");
        assertEquals(LoginActivity.class, phone.current().getClass());
        assertEquals(refused + 1, logCount("请求失败 passport/login.json -> 20003"));
        run("type edit_password abc123", "tap btn_next", "wait 2500");
        assertEquals(MainActivity.class, phone.current().getClass());

        // Another sign-in elsewhere ends this session: the next request answers 20007.
        UserSession.saveToken("expired");
        run("tap tab_m", "wait 2500");
        assertEquals(RegActivity.class, phone.current().getClass());
        assertFalse(UserSession.isLoggedIn());
    }

    /** Paid by the test: the ID check with a valid number, registration complete, then Main. */
    @Test
    public void paidMemberPassesTheIdCheckAndEntersMain() throws Exception {
        registeredMember("13900006666");
        PaymentApi pay = new PaymentApi(RuntimeEnvironment.getApplication());
        PayProductBean fee = call(pay.getAuthProduct(false)).getParcelable("product");
        String orderNo = call(pay.getAlipayCharge(fee.getId(), 0)).getString("orderNo");
        ApiServer.markOrderPaid(orderNo);
        call(pay.getOrderState(orderNo, false));
        startApp();
        run("wait 2500");
        assertEquals(AuthIDActivity.class, phone.current().getClass());
        // A number whose check digit is wrong is refused and costs a try.
        String id = idNumber("13900006666");
        String wrong = id.substring(0, 17) + (id.endsWith("0") ? "1" : "0");
        long refused = logCount("user/updateIdCardV2.json -> 21010");
        run("type edit_name 张伟", "type edit_ID " + wrong, "tap btn_ok", "wait 2000");
        assertEquals(AuthIDActivity.class, phone.current().getClass());
        assertEquals(refused + 1, logCount("user/updateIdCardV2.json -> 21010"));
        // Two tries left: the first tap on OK warns, a second one submits.
        run("type edit_ID " + id, "tap btn_ok", "tap btn_confirm", "tap btn_ok", "wait 2500");
        assertEquals(RegCompleteActivity.class, phone.current().getClass());
        run("tap onClickEnd", "wait 2500");
        assertEquals(MainActivity.class, phone.current().getClass());
        assertTrue(UserSession.getRegStep().isStepComplete());
    }
}
