package me.jaldavan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import javax.imageio.ImageIO;


import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.ApiCalls;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.host.Browser;
import me.jaldavan.host.Fonts;
import me.jaldavan.host.Microphone;
import me.jaldavan.host.Phone;
import me.jaldavan.host.Player;
import me.jaldavan.host.VideoScreen;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.service.audio.VoiceRecorder;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.stub.server.ApiServer;

/**
 * Base of the job tests: the API server stand-in on 127.0.0.1 with the app pointed at it, and the
 * app driven from its launcher as a person would, through the host's phone (tap, type, back,
 * screen, wait), the output of each step kept for the asserts. The phone's own parts are the
 * host's too: it allows permission requests, its gallery and camera app give the pictures and
 * videos ({@code me.jaldavan.host.Gallery}), and pushes reach the app through its push service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Microphone.class, Player.class, VideoScreen.class, Browser.class, Fonts.class})
public abstract class JobTest {

    protected Phone phone;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() {
        String base = ApiServer.start();
        System.setProperty("jaldavan.api.base", base);
        System.setProperty("jaldavan.web.base", base);
        System.setProperty("jaldavan.gif.base", base);
        System.setProperty("jaldavan.cdn.base", base);
    }

    /**
     * Each test starts logged out, as a new process: no activity, recorder listener or open tab
     * left by an earlier test, and no FileProvider roots kept from an earlier test's storage.
     */
    @Before
    public void loggedOut() throws Exception {
        UserSession.logout();
        AppManager.getInstance().getActivityStack().clear();
        VoiceRecorder.setListener(null);
        MainActivity.currentIndex = 0;
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Opens the launcher activity; returns the first screen. */
    protected String startApp() throws Exception {
        phone = new Phone(new ByteArrayInputStream(new byte[0]),
                new PrintStream(output, true, "UTF-8"));
        phone.start();
        return takeOutput();
    }

    /** Runs the commands one by one; returns what the phone printed for them. */
    protected String run(String... commands) {
        for (String command : commands) {
            phone.command(command);
        }
        return takeOutput();
    }

    private String takeOutput() {
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    /** The last SMS or voice code that the server sent to this phone number. */
    protected static String codeFor(String phoneNumber) {
        return ApiCalls.lastCode(phoneNumber);
    }

    /** The server log lines that contain the text. */
    protected static long logCount(String text) {
        List<String> lines = ApiServer.logLines();
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    /**
     * A registered, paid, identity-checked member made through the app's own api classes (code,
     * login, avatar, profile, password, the verification-fee order paid here by the test, the ID
     * check), left logged in as the app stores it, so that a following startApp() opens Main.
     */
    protected User verifiedMember(String phone) throws Exception {
        registeredMember(phone);
        android.content.Context c = RuntimeEnvironment.getApplication();
        PaymentApi pay = new PaymentApi(c);
        PayProductBean fee = call(pay.getAuthProduct(false)).getParcelable("product");
        String orderNo = call(pay.getAlipayCharge(fee.getId(), 0)).getString("orderNo");
        ApiServer.markOrderPaid(orderNo);
        call(pay.getOrderState(orderNo, false));
        call(new UserApi(c).updateIdCard("张伟", idNumber(phone), false, false));
        // the event's picture, shown once a member over Main, is taken as seen (MeetJobsTest shows it)
        me.jaldavan.util.PrefsUtils.putBoolean("EventApi", "event_dialog_showed1" + UserSession.getUid(), true);
        return UserSession.getUser();
    }

    /** A member with code login, avatar, profile and password (password "abc123"), not yet paid. */
    protected User registeredMember(String phone) throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        UserApi users = new UserApi(c);
        call(users.sendAuthCode(phone, false, 1));
        call(users.loginByCode(phone, codeFor(phone)));
        // the config request that login starts reaches the server before the password changes the token
        requestsBack();
        File avatar = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", avatar);
        call(users.uploadImage(avatar.getPath(), 1, false, null));
        User info = UserSession.getUser();
        info.setNick("会员" + phone.substring(phone.length() - 4));
        info.setHeight(170);
        info.setIncome(3);
        info.setAddress(110101);
        info.setIndustry(1);
        info.setProfession("工程师");
        call(users.updateUserInfo(info));
        call(users.updatePassword("abc123", null));
        return UserSession.getUser();
    }

    /** Waits (up to 10 s) until the app's api requests have all come back from the server. */
    protected static void requestsBack() throws Exception {
        java.lang.reflect.Field tasks = ApiTask.class.getDeclaredField("executor");
        tasks.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor running = (java.util.concurrent.ThreadPoolExecutor) tasks.get(null);
        for (long end = System.currentTimeMillis() + 10_000; running.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** Runs an api task to its end; fails the test when the server answers an error. */
    protected static ApiResult call(ApiTask task) throws Exception {
        ApiResult result = (ApiResult) task.start().get(20, TimeUnit.SECONDS);
        if (!result.isSuccess()) {
            throw new AssertionError(result.getCode() + " " + result.getMessage());
        }
        return result;
    }

    /** A valid mainland ID number, one for each phone number (birth date and sequence from it). */
    protected static String idNumber(String phone) {
        long n = Long.parseLong(phone.replaceAll("\\D", "")) % 10_000_000L;
        java.time.LocalDate born = java.time.LocalDate.of(1980, 1, 1).plusDays(n / 1000);
        String body = "110101" + born.toString().replace("-", "") + String.format("%03d", n % 1000);
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * weights[i];
        }
        return body + "10X98765432".charAt(sum % 11);
    }
}
