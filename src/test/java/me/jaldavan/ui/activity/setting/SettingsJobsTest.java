/*
 * Drives the app through its settings screens with the scripted phone and checks both what the
 * screens show and what the server or local state records afterwards. Each `run` call takes
 * commands such as tap, wait and screen, and returns the text dump of the last screen.
 * `phone.current()` gives the activity on top. Most tests first create a member with
 * `verifiedMember`, start the app and walk from the profile tab to settings, which `settings()`
 * packs into one call. `windowTexts` and `collect` read text from every window root, so a toast's
 * text can be checked outside the screen dump.
 */
package me.jaldavan.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.component.picture.ui.PictureImageGridActivity;
import me.jaldavan.model.bean.EmoticonPackage;
import me.jaldavan.model.bean.User;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.host.Gallery;
import me.jaldavan.stub.server.ApiServer;
import me.jaldavan.widget.emoticon.EmoticonPackageManager;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.ui.activity.other.ZXingActivity;
import me.jaldavan.data.cache.CacheUtil;

/** Jobs 49-53: settings, notification switches, invite code with QR, help guide, update check and emoticon packs. */
public class SettingsJobsTest extends JobTest {

    /** A member logged in, the app started, the settings screen open; returns its screen. */
    private String settings(String phone) throws Exception {
        verifiedMember(phone);
        startApp();
        // The waits let each screen load before the next tap. The caller gets the dump from the
        // final "screen" command.
        return run("wait 2000", "tap tab_m", "wait 1500", "tap btn_settings", "wait 1500", "screen");
    }

    @Test
    public void settingsShowAndClearCache() throws Exception {
        verifiedMember("13900001501");
        // The file is written before `startApp`, so the settings screen counts it when it first
        // shows the cache size.
        File junk = new File(CacheUtil.getFilesCacheDir(App.appContext), "junk.cache");
        // This writes 300 KB of zeros. With the pictures loaded so far, the shown size should fall
        // in the 3xx.xKB range that the pattern below expects.
        java.nio.file.Files.write(junk.toPath(), new byte[300 * 1024]);
        startApp();
        String screen = run("wait 2000", "tap tab_m", "wait 1500", "tap btn_settings", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof SettingsActivity);
        // the junk file and the pictures loaded so far
        assertTrue(screen, screen.matches("(?s).*清除缓存（3\\d\\d\\.\\dKB）.*"));
        // Any line for an item_ row that carries "[no size]" fails, so every settings row must be
        // laid out with a size.
        for (String line : screen.split("\n")) {
            assertFalse(line, line.contains("#item_") && line.contains("[no size]"));
        }
        // the rows by their titles
        String[][] rows = {{"黑名单", "BlackActivity"}, {"注销账号", "DisableAccountActivity"},
                {"更换手机号", "PhoneActivity"}, {"修改密码", "PhoneAuthActivity"}, {"用户协议", "WebActivity"},
                {"隐私政策", "WebActivity"}, {"意见反馈", "ChatActivity"}};
        // Rows are tapped by title in this order. "back" returns to settings before the next row,
        // so each row is tapped from the settings screen.
        for (String[] row : rows) {
            String page = run("taptext " + row[0], "wait 1000", "screen");
            assertEquals(row[0], row[1], phone.current().getClass().getSimpleName());
            // The check is `!isWeb || contains`, so only rows that open WebActivity are checked
            // for the page title shown in the web view's dump.
            assertTrue(page, !row[1].equals("WebActivity") || page.contains("#web_view [page " + row[0] + ": " + row[0] + " "));
            run("back", "wait 500");
        }
        // Tapping item_cache must delete the junk file itself, and the shown size must leave the
        // 3xx.xKB range.
        screen = run("tap item_cache", "wait 2000", "screen");
        assertFalse(junk.exists());
        assertFalse(screen, screen.matches("(?s).*清除缓存（3\\d\\d\\.\\dKB）.*"));
    }

    @Test
    public void notificationSwitchesReachServer() throws Exception {
        settings("13900001502");
        String screen = run("taptext 消息通知设置", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof SettingsNoticeActivity);
        assertTrue(screen, screen.contains("\"社区评论提醒\"") && screen.contains("\"心动消息提醒\"")
                && screen.contains("\"系统消息提醒\"") && !screen.contains("[no size]"));
        // The flag is read before the tap, so the assertion can compare against its opposite.
        boolean chat = SettingsManager.isChatNotify();
        run("taptext 聊天消息提醒", "wait 1500");
        // Fetching the client config again through `call` refreshes `SettingsManager` from the
        // server. A flipped flag afterwards shows the switch was stored on the server, not only in
        // the app.
        call(new AppApi(App.appContext).getClientConfig(false));
        assertEquals(!chat, SettingsManager.isChatNotify());
    }

    @Test
    public void inviteCodeFromQrPhoto() throws Exception {
        // The owner is created first; `settings` then logs in a second member, who enters the
        // owner's code.
        User owner = verifiedMember("13900001503");
        settings("13900001504");
        // The code is the owner's uid without its first character.
        String code = owner.getUid().substring(1);
        // A photo of the owner's invite QR code, the newest in the phone's gallery.
        File qr = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots/qrcode.png");
        // The parent folders are created first, because writing the PNG into a folder that does
        // not exist would fail.
        qr.getParentFile().mkdirs();
        // A 200 by 200 matrix is encoded from the invite link. Each set module becomes a black
        // pixel (0), and each other module a white one (0xFFFFFF).
        BitMatrix matrix = new QRCodeWriter().encode("http://www.datingapp.example/invite?code=" + code,
                BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", qr);
        // Registering the file with `Gallery` makes it the newest photo, so it appears in the
        // picture picker.
        Gallery.add(qr);
        // The invite code row opens its screen, toQR opens the scanner, and scanf_photo opens the
        // picture grid.
        run("taptext 邀请码", "wait 1000", "tap toQR", "wait 1000");
        assertTrue(phone.current() instanceof ZXingActivity);
        run("tap scanf_photo", "wait 1500");
        assertTrue(phone.current() instanceof PictureImageGridActivity);
        ((View) phone.current().findViewById(R.id.picture).getParent()).performClick();
        // Picking the photo makes the scanner decode it and hand the code to InviteCodeActivity.
        String screen = run("wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof InviteCodeActivity);
        // The decoded code must be filled into et_invite_code exactly as taken from the owner's
        // uid.
        assertTrue(screen, screen.contains("#et_invite_code \"" + code + "\""));
        run("tap onSubmit", "wait 1500");
        assertTrue(phone.current() instanceof SettingsActivity);
        // The server holds the binding: the code can't be given twice, and an unknown one is refused.
        AppApi api = new AppApi(App.appContext);
        // The same code sent again through the API must return 40003, and an unknown code must
        // return 40002.
        assertEquals(40003, ((ApiResult) api.setInvitationRecord(code).start().get()).getCode());
        assertEquals(40002, ((ApiResult) api.setInvitationRecord("000000000").start().get()).getCode());
    }

    @Test
    public void helpGuideOpensArticle() throws Exception {
        settings("13900001505");
        String screen = run("taptext 常见问题", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof QuestionGuideActivity);
        assertTrue(screen, screen.contains("#tv_title \"如何完成实名认证\""));
        screen = run("tap tv_title 如何完成实名认证", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof WebActivity);
        // The failure message joins the intent's data string and extras, so the actual link shows
        // when the FAQ path is missing.
        assertTrue(phone.current().getIntent().getDataString() + phone.current().getIntent().getExtras(),
                String.valueOf(phone.current().getIntent().getExtras()).contains("static/faq/index.html?id="));
        assertTrue(screen, screen.contains("[page 如何完成实名认证: 如何完成实名认证 在“我的”页面进入认证"));
        // Two backs return to settings, and the second guide row must open the same
        // QuestionGuideActivity.
        screen = run("back", "wait 500", "back", "wait 500", "taptext 新手指南", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof QuestionGuideActivity);
    }

    /** The texts of every window on the phone, the app's top toasts included. */
    private static String windowTexts() {
        StringBuilder sb = new StringBuilder();
        // `WindowManagerGlobal` lists each root view by name. Walking all of them reaches windows
        // outside the current activity.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            collect(windows.getRootView(name), sb);
        }
        return sb.toString();
    }

    /**
     * The walk is depth first. A TextView's text is appended with a newline, and views that are
     * neither a TextView nor a ViewGroup add nothing. Buttons are TextViews, so their labels are
     * included.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Job 53: the update check also fetches the server's emoticon packs; a chat's panel shows them. */
    @Test
    public void emoticonPacksDownloadedIntoChatPanel() throws Exception {
        // The first member stays on the server as the chat partner. The logout lets `settings` log
        // in the second member, 13700015002.
        verifiedMember("13700015003");
        UserSession.logout();
        settings("13700015002");
        // The longer wait gives the pack download time to finish.
        run("tap item_version", "wait 3000");
        StringBuilder names = new StringBuilder();
        // Names are joined with a trailing space each, so the expected string ends in a space and
        // depends on the order `loadPackages` returns.
        for (EmoticonPackage pack : EmoticonPackageManager.getInstance().loadPackages(true)) {
            names.append(pack.getName()).append(' ');
        }
        assertEquals("萌兔 小熊 ", names.toString());
        // The partner sends a type 0 message to the logged-in member, so a conversation exists to
        // open from the messages tab.
        ApiServer.callAs("13700015003", "message/send.json", "destUid", UserSession.getUser().getUid(),
                "type", "0", "content", "{\"text\":\"你好\"}");
        // "back" leaves settings. The first conversation row opens the chat, and btn_expression
        // opens the emoticon panel.
        String screen = run("back", "wait 500", "tap tab_msg", "wait 1500", "tap layout_item", "wait 1000",
                "tap btn_expression", "screen");
        assertTrue(screen, screen.contains("EmoticonPanel #layout_expression"));
        ViewGroup tabs = phone.current().findViewById(R.id.layout_expression).findViewById(R.id.emoticon_category);
        // the emoji tab and one tab for each downloaded pack
        assertEquals(3, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        // The first pack's tab, then its first sticker: it goes to the other member as a picture.
        run("tapin emoticon_category 2", "wait 1000", "tapin viewpager 1", "wait 2500");
        // The partner's unread messages must include one with type 1 and subType 1.
        String got = ApiServer.callAs("13700015003", "message/getUnreadMessages.json").toJSONString();
        assertTrue(got, got.contains("\"type\":1") && got.contains("\"subType\":1"));
    }

    @Test
    public void updateCheck() throws Exception {
        settings("13900001506");
        // The short wait keeps the check on the settings screen.
        String screen = run("tap item_version", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof SettingsActivity);
        assertFalse(screen, screen.contains("发现新版本"));
        // The toast is read from all windows. `windowTexts` is called a second time only to build
        // the failure message.
        assertTrue(windowTexts(), windowTexts().contains("已是最新版本"));
    }
}
