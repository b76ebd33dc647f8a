package me.jaldavan.api.request;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.ApiCalls;
import me.jaldavan.api.UserApi;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.dialog.BannedDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * ApiTask's rules against the server stand-in: a success that carries newToken saves it, an
 * unknown or missing session logs out and opens the login screen, a ban opens the banned dialog,
 * and a failure shows the server's message.
 */
public class ApiTaskTest extends JobTest {

    /** Records what the task hands its listener. */
    private static class Recorder extends DefaultTaskListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(ApiResult data) {
            calls.add("success");
        }

        @Override
        public void onFailure(ApiResult data, boolean showLoading) {
            super.onFailure(data, showLoading);
            calls.add("failure " + data.getCode());
        }

        @Override
        public void onFinish(ApiTask task) {
            calls.add("finish");
        }
    }

    /** Lets the last top toast hide: the looper's queue does not outlive a test. */
    @After
    public void toastsHide() {
        if (phone != null) {
            run("wait 2000");
        }
    }

    /** Logs in, starts the app and lets its home screen route the member on (1.3 s). */
    private void onAScreenAs(String phoneNumber) throws Exception {
        ApiCalls.member(phoneNumber);
        startApp();
        run("wait 1500");
    }

    private ApiResult runOnScreen(ApiTask task, Recorder recorder) throws Exception {
        task.listener = recorder;
        return ApiCalls.exec(task);
    }

    @Test
    public void successSavesNewToken() throws Exception {
        ApiCalls.member("13900000701");
        String old = UserSession.getToken();
        UserApi api = new UserApi(ApiCalls.app());
        assertTrue(ApiCalls.exec(api.updatePassword("abc123", null)).isSuccess());
        String renewed = UserSession.getToken();
        assertNotEquals(old, renewed);
        assertTrue(ApiCalls.exec(api.getUserStep(false)).isSuccess());
        assertEquals(renewed, UserSession.getToken());
        // The password set there logs in (the app lower-cases it before hashing).
        assertTrue(ApiCalls.exec(api.loginByPassword("13900000701", "ABC123")).isSuccess());
    }

    @Test
    public void unknownOrMissingSessionGoesBackToLogin() throws Exception {
        onAScreenAs("13900000702");
        assertFalse(phone.current() instanceof RegActivity);
        UserSession.saveToken("0123456789abcdef");
        Recorder recorder = new Recorder();
        ApiResult result = runOnScreen(new UserApi(phone.current()).getUserStep(false), recorder);
        assertEquals(20007, result.getCode());
        String screen = run("wait 800", "screen");
        assertTrue(screen, screen.contains("登录已失效，请重新登录"));
        assertFalse(UserSession.isLoggedIn());
        assertTrue(String.valueOf(phone.current()), phone.current() instanceof RegActivity);
        assertTrue(recorder.calls.toString(), recorder.calls.isEmpty());

        // Without a session a task that needs one answers 20006 without calling the server; on
        // the login screen it stays there.
        long requests = logCount("请求失败");
        result = runOnScreen(new UserApi(phone.current()).getUserStep(false), recorder);
        assertEquals(20006, result.getCode());
        screen = run("wait 800", "screen");
        assertTrue(screen, screen.contains("请先登录"));
        assertTrue(phone.current() instanceof RegActivity);
        assertEquals(requests, logCount("请求失败"));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void banShowsTheBannedDialog() throws Exception {
        User other = ApiCalls.member("13900000703");
        onAScreenAs("13900000704");
        Recorder recorder = new Recorder();
        assertTrue(runOnScreen(new UserApi(phone.current()).checkUserState(other.getUid()), recorder).isSuccess());
        assertEquals("[success, finish]", recorder.calls.toString());

        ApiServer.ban("13900000703", "发布广告");
        recorder.calls.clear();
        assertEquals(21103, runOnScreen(new UserApi(phone.current()).checkUserState(other.getUid()), recorder).getCode());
        run("wait 300");
        assertEquals(R.string.banned_title_for_ta, bannedTitle());
        assertEquals("[failure 21103]", recorder.calls.toString());
        ShadowDialog.getLatestDialog().dismiss();

        ApiServer.ban("13900000704", "发布广告");
        recorder.calls.clear();
        assertEquals(21104, runOnScreen(new UserApi(phone.current()).getUserStep(false), recorder).getCode());
        run("wait 300");
        assertEquals(R.string.banned_title_for_me, bannedTitle());
        // When its window gets the focus the dialog asks whether the ban still holds, and why.
        ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
        String screen = run("wait 500", "screen");
        assertTrue(screen, screen.contains("发布广告"));
        assertEquals("[failure 21104]", recorder.calls.toString());
        assertTrue(UserSession.isLoggedIn());
        ShadowDialog.getLatestDialog().dismiss();
    }

    private static int bannedTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof BannedDialog && dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString();
        return title.equals(dialog.getContext().getString(R.string.banned_title_for_me))
                ? R.string.banned_title_for_me : R.string.banned_title_for_ta;
    }

    @Test
    public void failureShowsTheServerMessage() throws Exception {
        onAScreenAs("13900000705");
        ApiCalls.exec(new UserApi(ApiCalls.app()).sendAuthCode("13900000706", false, 1));
        Recorder recorder = new Recorder();
        ApiResult result = runOnScreen(new UserApi(phone.current()).checkCode("13900000706", "000000"), recorder);
        assertEquals(20009, result.getCode());
        String screen = run("wait 300", "screen");
        assertTrue(screen, screen.contains("验证码错误"));
        assertEquals("[failure 20009, finish]", recorder.calls.toString());

        // A task that showed no loading fails quietly: the screen that started it decides.
        result = runOnScreen(new UserApi(phone.current()).getUserInfo("U-none", false), recorder);
        assertFalse(result.isSuccess());
        screen = run("wait 300", "screen");
        assertFalse(screen, screen.contains(result.getMessage()));
    }
}
