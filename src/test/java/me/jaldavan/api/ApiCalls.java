package me.jaldavan.api;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.stub.server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs an app api task to its end (the request on its pool, then its main-thread
 * result handling) and makes accounts through the app's own code and login calls.
 */
public final class ApiCalls {

    private ApiCalls() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the task, waits for its request and runs the main-thread part; returns its result. */
    public static ApiResult exec(ApiTask task) throws Exception {
        task.start();
        ApiResult result = (ApiResult) task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** A new or known account logged in by SMS code; the app is left logged in as it. */
    public static User member(String phone) throws Exception {
        UserApi api = new UserApi(app());
        assertTrue(exec(api.sendAuthCode(phone, false, 1)).isSuccess());
        ApiResult login = exec(api.loginByCode(phone, lastCode(phone)));
        assertTrue(login.getMessage(), login.isSuccess());
        settle();
        return UserSession.getUser();
    }

    /** Lets the config request that a login starts in the background come back. */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A seed account (password 123456); the app is left logged in as it. */
    public static User seed(String phone) throws Exception {
        ApiResult login = exec(new UserApi(app()).loginByPassword(phone, "123456"));
        assertTrue(login.getMessage(), login.isSuccess());
        settle();
        return UserSession.getUser();
    }

    /** The last code the server's log shows for the phone. */
    public static String lastCode(String phone) {
        String code = null;
        Pattern pattern = Pattern.compile(Pattern.quote(phone) + " 验证码 (\\d+)");
        for (String line : ApiServer.logLines()) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
