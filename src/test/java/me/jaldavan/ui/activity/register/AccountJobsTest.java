package me.jaldavan.ui.activity.register;

import org.junit.Test;

import me.jaldavan.JobTest;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.other.WebActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Account jobs the register tests leave out (area code, agreements, logout, disable...), each run
 * from the app's start against the API server stand-in.
 */
public class AccountJobsTest extends JobTest {

    private String webUrl() {
        android.webkit.WebView web = phone.current().findViewById(me.jaldavan.R.id.web_view);
        return org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl();
    }

    private String openSettings() {
        return run("wait 2000", "tap tab_m", "wait 1500", "tap btn_settings", "wait 1500", "screen");
    }

    /** The register screen opens the bundled user agreement and privacy policy. */
    @Test
    public void registerScreenOpensBothAgreements() throws Exception {
        startApp();
        run("wait 3500", "tap main_btnStart", "tap agreement", "wait 1500");
        assertEquals(WebActivity.class, phone.current().getClass());
        assertEquals("file:///android_asset/htm/user_agreement.html", webUrl());
        run("back", "wait 500", "tap priAgreement", "wait 1500");
        assertEquals(WebActivity.class, phone.current().getClass());
        assertEquals("file:///android_asset/htm/privacy_agreement.html", webUrl());
        String screen = run("screen");
        assertTrue(screen, screen.contains("#web_view [page 隐私政策: 隐私政策 我们重视您的隐私。"));
    }

    /** The area-code list shows, and a chosen code comes back to the register screen. */
    @Test
    public void areaCodeChosenComesBackToTheRegisterScreen() throws Exception {
        startApp();
        String screen = run("wait 3500", "tap main_btnStart", "tap btn_area_code", "wait 1000", "screen");
        assertEquals(AreaCodeActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("美国"));
        screen = run("type edit_search 852", "screen");
        assertFalse(screen, screen.contains("美国"));
        screen = run("taptext +852", "wait 1000", "screen");
        assertEquals(RegActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("#btn_area_code \"+852\""));
        // On the login screen a typed number stays while a code is chosen.
        screen = run("tap toLogin", "type edit_phone 13800000001", "tap btn_area_code", "wait 1000",
                "type edit_search 852", "taptext +852", "wait 1000", "screen");
        assertEquals(LoginActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("#edit_phone \"13800000001\""));
    }

    /**
     * Logout from Settings after its confirmation: session gone, home screen in front. A member with
     * no password is offered to set one first, and the confirmation follows the new password.
     */
    @Test
    public void logoutFromSettings() throws Exception {
        verifiedMember("13911000011");
        startApp();
        run("wait 2000");
        me.jaldavan.model.bean.RegStep step = UserSession.getRegStep();
        step.setPassword(false);
        UserSession.saveRegStep(step);
        String screen = openSettings();
        assertTrue(screen, screen.contains("\"设置密码\""));
        screen = run("tap item_logoff", "wait 500", "screen");
        assertTrue(screen, screen.contains("\"您还没有设置登录密码\""));
        run("tap btn_confirm 去设置", "wait 1000", "type edit_password xyz789", "type edit_password_auth xyz789",
                "tap btn_next", "wait 1500");
        screen = run("screen");
        assertEquals(me.jaldavan.ui.activity.setting.SettingsActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("[dialog]") && screen.contains("#btn_confirm") && screen.contains("\"修改密码\""));
        long unbinds = logCount("\"unbindDevice\"");
        run("tap btn_confirm", "wait 2000");
        assertFalse(UserSession.isLoggedIn());
        assertEquals(HomeActivity.class, phone.current().getClass());
        assertEquals(unbinds + 1, logCount("\"unbindDevice\""));
    }

    /** Disabling the account sends the reason, logs out and returns to the home screen. */
    @Test
    public void disableAccountSendsTheReasonAndLogsOut() throws Exception {
        verifiedMember("13911000012");
        startApp();
        openSettings();
        String screen = run("tap item_disable_account", "wait 1000", "screen");
        assertTrue(screen, screen.contains("暂时不想找了"));
        run("taptext 暂时不想找了", "tap submit", "wait 2000");
        assertEquals(1, me.jaldavan.stub.server.ApiServer.logLines().stream()
                .filter(l -> l.contains("disableAccount") && l.contains("\"reason\":\"1\"")).count());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    /**
     * Password change after the SMS-code check (a +86 number is offered a voice code too); the new
     * password signs in, the old one no more.
     */
    @Test
    public void passwordChangedAfterThePhoneCodeCheck() throws Exception {
        verifiedMember("+8613911000014");
        startApp();
        openSettings();
        String screen = run("tap item_modify_password", "wait 1000", "screen", "tap btn_get_msg_code", "wait 1500");
        assertTrue(screen, screen.contains("#btn_get_voice_code") && screen.contains("13911000014"));
        assertEquals(me.jaldavan.ui.activity.self.PhoneAuthActivity.class, phone.current().getClass());
        run("type edit_auth_code " + codeFor("13911000014"), "tap btn_next", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.self.PasswordSettingActivity.class, phone.current().getClass());
        screen = run("screen");
        assertTrue(screen, screen.contains("#tv_tip \"手机验证已通过，请设置新的登录密码\"\n"));
        run("type edit_password xyz789", "type edit_password_auth xyz789", "tap btn_next", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.setting.SettingsActivity.class, phone.current().getClass());
        me.jaldavan.api.UserApi users = new me.jaldavan.api.UserApi(org.robolectric.RuntimeEnvironment.getApplication());
        call(users.loginByPassword("13911000014", "xyz789"));
        assertFalse(((me.jaldavan.api.request.ApiResult) users.loginByPassword("13911000014", "abc123").start().get(20, java.util.concurrent.TimeUnit.SECONDS)).isSuccess());
    }

    /** The bound phone moves to a new number after its SMS code; that number then signs in. */
    @Test
    public void boundPhoneChangedToANewNumber() throws Exception {
        verifiedMember("13911000015");
        startApp();
        openSettings();
        run("tap item_modify_phone", "wait 1000", "tap onNext", "wait 1000",
                "type edit_phone 13911000016", "tap btn_get_msg_code", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.self.PhoneBindActivity.class, phone.current().getClass());
        run("type edit_auth_code " + codeFor("13911000016"), "tap btn_next", "wait 2000");
        String screen = run("screen");
        assertTrue(screen, screen.contains("当前手机号：13911000016"));
        me.jaldavan.api.UserApi users = new me.jaldavan.api.UserApi(org.robolectric.RuntimeEnvironment.getApplication());
        call(users.loginByPassword("13911000016", "abc123"));
    }

    /** A guest picks "girls" in the preview dialog; the first load shows member cards of the other sex, with their signs. */
    @Test
    public void guestPreviewsMembersBySex() throws Exception {
        startApp();
        String screen = run("wait 3500", "tap main_btnPreview", "wait 500", "tap home_prevG", "wait 2500", "screen");
        assertEquals(PreviewActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("#tv_nick") && screen.contains("#tv_user_info"));
        // The lists the screen loads: home_prevG sends sex 1 (a man looking), home_prevB 0.
        StringBuilder signs = new StringBuilder();
        for (int sex = 0; sex < 2; sex++) {
            me.jaldavan.api.UserApi users = new me.jaldavan.api.UserApi(phone.current());
            for (me.jaldavan.model.bean.User u : call(users.getPreviewList(sex, "preview" + sex))
                    .<me.jaldavan.model.bean.User>getParcelableList("users")) {
                assertEquals(u.getNick(), 1 - sex, u.getSex());
                signs.append(u.getNick()).append(me.jaldavan.util.UserDataUtils.getConstellationName(u.getConstellation()));
            }
        }
        for (String sign : new String[]{"晓雨金牛座", "安然处女座", "思琪射手座", "明远水瓶座", "子轩狮子座", "浩然天蝎座"}) {
            assertTrue(signs.toString(), signs.indexOf(sign) >= 0);
        }
    }

    /** A guest sends feedback from the register screen's menu; a member opens the service chat. */
    @Test
    public void feedbackFromRegisterAndServiceChatFromSettings() throws Exception {
        startApp();
        long sent = logCount("意见反馈 {");
        run("wait 3500", "tap main_btnStart", "tap btn_more", "wait 500", "tap tv_text 意见反馈", "wait 1000",
                "type edit_content 注册时收不到验证码", "type edit_contact_phone 13911000013",
                "type edit_contact 王先生", "tap submit", "wait 2000");
        assertEquals(sent + 1, logCount("意见反馈 {"));
        assertEquals(RegActivity.class, phone.current().getClass());
        verifiedMember("13911000017");
        startApp();
        openSettings();
        run("tap item_feedback", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.msg.ChatActivity.class, phone.current().getClass());
    }


    /**
     * Job 10: a paid member without a mainland ID applies with a passport (type, country, sex,
     * birth date, two album photos); the application waits for review, and only the staff's
     * review (test code in the server stand-in) lets the member on to Main.
     */
    @Test
    public void passportApplicationWaitsForReviewThenLeadsToMain() throws Exception {
        registeredMember("13700011001");
        me.jaldavan.api.PaymentApi pay = new me.jaldavan.api.PaymentApi(org.robolectric.RuntimeEnvironment.getApplication());
        me.jaldavan.model.bean.PayProductBean fee = call(pay.getAuthProduct(false)).getParcelable("product");
        String orderNo = call(pay.getAlipayCharge(fee.getId(), 0)).getString("orderNo");
        me.jaldavan.stub.server.ApiServer.markOrderPaid(orderNo);
        call(pay.getOrderState(orderNo, false));
        startApp();
        run("wait 2500");
        assertEquals(AuthIDActivity.class, phone.current().getClass());
        run("link btn_agreement 使用护照等证件认证", "wait 1000");
        assertEquals(PassportApplyActivity.class, phone.current().getClass());
        run("tap tv_passport_certificate", "tap btn_confirm", "tap tv_passport_country", "wait 1000", "taptext 美国",
                "wait 1000", "tap tv_sex", "tap btn_confirm", "tap tv_passport_birth", "tap btn_confirm",
                "type et_name JOHN SMITH", "type et_passport_number E12345678");
        for (String side : new String[]{"photo_left", "photo_right"}) {
            run("tap " + side, "wait 500", "tap tv_text 从相册选择", "wait 2000");
            ((android.view.View) phone.current().findViewById(me.jaldavan.R.id.picture).getParent()).performClick();
            run("wait 2000");
        }
        String screen = run("screen");
        assertTrue(screen, screen.contains("\"美国\"") && screen.contains("\"1990.01.01\"")
                && screen.contains("#delete_left \"删除\"\n") && screen.contains("#delete_right \"删除\"\n"));
        screen = run("tap onSubmit", "wait 3000", "screen");
        assertEquals(PassportApplyResultActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("正在审核中"));
        assertEquals(1, logCount("海外证件待审核 " + UserSession.getUid()));
        assertFalse(UserSession.getRegStep().isStepComplete());

        // The staff pass it; back on the screen the member sees it, then registration completes.
        assertTrue(me.jaldavan.stub.server.ApiServer.reviewPassport("13700011001", null));
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(phone.current());
        device.callActivityOnResume(phone.current());
        screen = run("wait 2000", "screen");
        assertTrue(screen, screen.contains("证件审核已通过") && screen.contains("#button \"完成\""));
        run("tap button", "wait 2000");
        assertEquals(RegCompleteActivity.class, phone.current().getClass());
        run("tap onClickEnd", "wait 2500");
        assertEquals(me.jaldavan.ui.activity.MainActivity.class, phone.current().getClass());
        assertTrue(UserSession.getRegStep().isStepComplete());
    }

    /**
     * Job 12: a member who lost the old phone appeals from the register screen's menu: the old
     * number's account is found and confirmed, the new number passes its SMS code, and the name,
     * ID and two ID photos go to the server with both numbers; then back to the start.
     */
    @Test
    public void accountAppealMovesToANewPhone() throws Exception {
        registeredMember("13700011002");
        UserSession.logout();
        startApp();
        run("wait 3500", "tap main_btnStart", "tap btn_more", "wait 500", "tap tv_text 账号申诉", "wait 1000");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealAuthPhoneActivity.class, phone.current().getClass());
        String screen = run("type edit_phone 13700011002", "tap btn_submit", "wait 1500", "screen");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealConfirmPhoneActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("137****1002"));
        screen = run("tap btn_cancel", "wait 500", "screen");
        assertTrue(screen, screen.contains("#check_education_box [checked]\n  TextView \"我已阅读并同意\"\n  TextView #btn_agreement \"《账号变更协议》\"\n"));
        screen = run("tap btn_confirm", "wait 1000", "screen");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealConfirmInfoActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("会员1002"));
        run("tap btn_sure", "wait 1000", "type edit_phone 13700011003", "tap btn_get_msg_code", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealSubmitPhoneActivity.class, phone.current().getClass());
        run("type edit_auth_code 0000", "tap btn_submit", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealSubmitPhoneActivity.class, phone.current().getClass());
        run("type edit_auth_code " + codeFor("13700011003"), "tap btn_submit", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealSubmitInfoActivity.class, phone.current().getClass());
        run("tap tv_passport_certificate", "tap btn_confirm", "type et_name 张伟",
                "type et_passport_number " + idNumber("13700011002"));
        for (String side : new String[]{"photo_left", "photo_right"}) {
            run("tap " + side, "wait 500", "tap tv_text 从相册选择", "wait 2000");
            ((android.view.View) phone.current().findViewById(me.jaldavan.R.id.picture).getParent()).performClick();
            run("wait 2000");
        }
        String shown = run("screen");
        assertTrue(shown, shown.contains("#delete_left \"删除\"\n") && shown.contains("#delete_right \"删除\"\n"));
        long appeals = logCount("账号申诉 {");
        run("tap onSubmit", "wait 3000");
        assertEquals(me.jaldavan.ui.activity.register.appeal.AppealSubmitResultActivity.class, phone.current().getClass());
        assertEquals(appeals + 1, logCount("账号申诉 {"));
        String sent = me.jaldavan.stub.server.ApiServer.logLines().stream().filter(l -> l.contains("账号申诉 {"))
                .reduce((a, b) -> b).get();
        assertTrue(sent, sent.contains("\"newPhone\":\"13700011003\"") && sent.contains("\"name\":\"张伟\"")
                && sent.contains(idNumber("13700011002")) && sent.matches(".*\"photos\":\\[\"[^\"]+\",\"[^\"]+\"\\].*"));
        run("tap buttonClick", "wait 1000");
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    /**
     * Job 16's banned notice: a member banned by the staff opens the app and the server's banned
     * answer shows the notice with the reason and the way to customer service; signing in again
     * is refused with the same notice.
     */
    @Test
    public void bannedMemberSeesTheBannedNotice() throws Exception {
        verifiedMember("13700011004");
        me.jaldavan.stub.server.ApiServer.ban("13700011004", "发布广告");
        startApp();
        String screen = run("wait 3000", "screen");
        assertTrue(screen, screen.contains("您的账号已被封禁") && screen.contains("#btn_sure \"申诉\""));
        // The notice (the newest: the launcher's went with it) asks for the reason once its window has
        // the focus, as the phone gives it.
        android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof me.jaldavan.ui.dialog.BannedDialog && d.isShowing()).reduce((a, b) -> b).get();
        screen = run("wait 1000", "screen");
        assertTrue(screen, screen.contains("发布广告"));
        run("tap btn_sure", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.msg.ChatActivity.class, phone.current().getClass());

        // The notice can't be closed; the app's process ends, and the member signs in anew.
        notice.dismiss();
        UserSession.logout();
        startApp();
        screen = run("wait 3500", "tap main_btnStart", "tap toLogin", "type edit_phone 13700011004",
                "type edit_password abc123", "tap btn_next", "wait 2000", "screen");
        assertEquals(LoginActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("您的账号已被封禁"));
        assertFalse(UserSession.isLoggedIn());
    }
}
