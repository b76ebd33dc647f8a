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
        android.support.v7.widget.RecyclerView list = phone.current().findViewById(me.jaldavan.R.id.recycler_view);
        list.getChildAt(0).performClick();
        screen = run("wait 1000", "screen");
        assertEquals(RegActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("#btn_area_code \"+852\""));
    }

    /** Logout from Settings after its confirmation: session gone, home screen in front. */
    @Test
    public void logoutFromSettings() throws Exception {
        verifiedMember("13911000011");
        startApp();
        String screen = openSettings();
        screen = run("tap item_logoff", "wait 500", "screen");
        assertTrue(screen, screen.contains("btn_confirm"));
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
        android.view.ViewGroup reasons = phone.current().findViewById(me.jaldavan.R.id.radio_group);
        reasons.getChildAt(1).performClick();
        run("tap submit", "wait 2000");
        assertEquals(1, me.jaldavan.stub.server.ApiServer.logLines().stream()
                .filter(l -> l.contains("disableAccount") && l.contains("\"reason\":\"1\"")).count());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(HomeActivity.class, phone.current().getClass());
    }

    /** Password change after the SMS-code check; the new password signs in, the old one no more. */
    @Test
    public void passwordChangedAfterThePhoneCodeCheck() throws Exception {
        verifiedMember("13911000014");
        startApp();
        openSettings();
        run("tap item_modify_password", "wait 1000", "tap btn_get_msg_code", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.self.PhoneAuthActivity.class, phone.current().getClass());
        run("type edit_auth_code " + codeFor("13911000014"), "tap btn_next", "wait 1500");
        assertEquals(me.jaldavan.ui.activity.self.PasswordSettingActivity.class, phone.current().getClass());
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

    /** A guest picks "girls" in the preview dialog; the first load shows sample member cards. */
    @Test
    public void guestPreviewsMembersBySex() throws Exception {
        startApp();
        String screen = run("wait 3500", "tap main_btnPreview", "wait 500", "tap home_prevG", "wait 2500", "screen");
        assertEquals(PreviewActivity.class, phone.current().getClass());
        assertTrue(screen, screen.contains("#tv_nick") && screen.contains("#tv_user_info"));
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
}
