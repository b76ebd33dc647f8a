/*
 * Runs the app from its start through scripted `run` steps and checks five things: sharing from
 * Settings, the bundled web pages, zoom in the full-screen image viewer, the video page and voice
 * recording. Each test gets to its screen through `mineTab` or `startApp`. It then reads the
 * current activity, its views through Robolectric shadows, and the server log. `touch` sends raw
 * motion events for gestures that a `tap` step can't make, such as a double tap or press and hold.
 */
package me.jaldavan.ui.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;


import me.jaldavan.JobTest;
import me.jaldavan.widget.toast.ToastReset;
import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.audio.AudioPlayer;
import me.jaldavan.ui.activity.register.RegActivity;
import me.jaldavan.ui.activity.self.EditArtificialAuthActivity;
import me.jaldavan.ui.activity.self.VideoSubmitActivity;
import me.jaldavan.ui.activity.setting.SettingsActivity;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * Jobs 54, 55, 66, 67 and 69: sharing, the in-app web pages, the full-screen viewer, video
 * playback and the voice intro, each run from the app's start.
 */
public class MediaJobsTest extends JobTest {

    @Before
    public void noToastsLeft() {
        // Runs before each test, so toasts are reset before any screen text is read.
        ToastReset.reset();
    }

    private String mineTab(String phoneNumber) throws Exception {
        // Grants the permissions before the member is made and the app starts, so the recording
        // and album steps later in a test are not stopped by a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        verifiedMember(phoneNumber);
        startApp();
        // Returns the Mine tab's screen text; every caller goes on from that tab.
        return run("wait 2000", "tap tab_m", "wait 1500", "screen");
    }

    /**
     * Sends one touch at the view's centre. A gesture's DOWN and UP must share the same `downTime`
     * while `time` moves on, or the view treats them as separate gestures.
     */
    private static void touch(View view, int action, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    @Test
    public void shareTheApp() throws Exception {
        mineTab("13900015401");
        String sheet = run("tap btn_settings", "wait 1000", "tap item_share", "wait 500", "screen");
        assertTrue(phone.current() instanceof SettingsActivity);
        assertTrue(sheet, sheet.contains("#share_weixin \"微信\"") && sheet.contains("#share_system \"更多\""));

        // No WeChat or QQ app is present, so the app shows its not-installed messages, and the
        // Weibo share reports a cancel.
        String weixin = run("tap share_weixin", "wait 500", "screen");
        assertTrue(weixin, weixin.contains("你还没有安装微信"));
        String weibo = run("tap item_share", "wait 500", "tap share_sina", "wait 500", "screen");
        assertTrue(weibo, weibo.contains("已取消分享"));
        String qq = run("tap item_share", "wait 500", "tap share_qq", "wait 500", "screen");
        assertTrue(qq, qq.contains("你还没有安装QQ"));
        String system = run("tap item_share", "wait 500", "tap share_system", "wait 500");
        // The system share opens a chooser intent, which `run` reports as a request to an outside
        // app while Settings stays in front.
        assertTrue(system, system.contains("an outside app was asked for: Intent { act=android.intent.action.CHOOSER"));
        assertTrue(phone.current() instanceof SettingsActivity);
    }

    @Test
    public void webPages() throws Exception {
        startApp();
        run("wait 2500", "tap main_btnStart", "wait 500", "tap agreement", "wait 1000");
        assertTrue(phone.current() instanceof WebActivity);
        WebView web = phone.current().findViewById(R.id.web_view);
        // The agreement is a bundled asset; the next line checks that the file really exists in
        // the assets.
        assertEquals("file:///android_asset/htm/user_agreement.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("htm/user_agreement.html"));

        // a payment app's link goes to that app; the page's own "back" link closes the page
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // `true` means the client takes the `weixin:` link itself rather than loading it. The wait
        // then lets the VIEW intent show in `run`'s output.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        String handOff = run("wait 300");
        assertTrue(handOff, handOff.contains("outside app was asked for: Intent { act=android.intent.action.VIEW dat=weixin:"));
        client.shouldOverrideUrlLoading(web, "http://back/");
        run("wait 500");
        assertTrue(phone.current() instanceof RegActivity);
    }

    @Test
    public void fullScreenViewerZooms() throws Exception {
        mineTab("13900016601");
        run("tap btn_house", "wait 1000");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
        run("tap iv_example", "wait 1000");
        assertTrue(phone.current() instanceof SinglePhotoActivity);
        AdoreImageView image = phone.current().findViewById(R.id.image_view);
        assertNotNull(image.getDrawable());

        // Two taps make a double tap: the first runs from t to t+50, the second from t+150 to
        // t+200, with a 100 ms gap between them. The 600 ms wait lets the zoom finish before
        // `isZoomed` is read.
        long t = SystemClock.uptimeMillis();
        touch(image, MotionEvent.ACTION_DOWN, t, t);
        touch(image, MotionEvent.ACTION_UP, t, t + 50);
        touch(image, MotionEvent.ACTION_DOWN, t + 150, t + 150);
        touch(image, MotionEvent.ACTION_UP, t + 150, t + 200);
        run("wait 600");
        assertTrue("zoom " + image.getImageZoomer().getZoomScale(), image.getImageZoomer().isZoomed());

        run("back", "wait 600");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
    }

    @Test
    public void videoPagePlays() throws Exception {
        mineTab("13900016701");
        String screen = run("tap btn_video", "wait 1500", "screen");
        assertTrue(phone.current() instanceof VideoSubmitActivity);
        assertTrue(screen, screen.contains("#btn_add_video"));
        ShadowVideoView video = shadowOf((android.widget.VideoView) phone.current().findViewById(R.id.video_view));
        // The page's video view is given an .mp4 path and is left in the `START` state, so
        // playback begins as the page opens.
        assertTrue(video.getVideoPath(), video.getVideoPath().endsWith(".mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void voiceIntroAndChatVoice() throws Exception {
        mineTab("13900016901");
        String dialog = run("tap btn_start_record", "wait 800", "screen");
        assertTrue(dialog, dialog.contains("#record_view"));
        View record = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.record_view);
        long t = SystemClock.uptimeMillis();
        // The record view is held for about 3.6 s. The UP event reuses t as its `downTime`, so
        // both events form one press.
        touch(record, MotionEvent.ACTION_DOWN, t, t);
        run("wait 3600");
        touch(record, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
        String recorded = run("wait 800", "screen");
        assertTrue(recorded, recorded.contains("#btn_sure \"完成\"") && recorded.contains("\"我的语音介绍\""));
        run("tap play_view", "wait 300");
        // Tapping `play_view` plays the recording that was just made.
        assertTrue(AudioPlayer.isPlaying());

        String done = run("wait 500", "tap btn_sure", "wait 1500", "screen");
        // `logCount(".amr")` counts server log lines that name an .amr file. It is 1 after the
        // intro upload and 2 after the chat voice message.
        assertEquals(1, logCount(".amr"));
        assertTrue(done, !done.contains("#record_view"));
        assertTrue(UserSession.getUser().getVoice(), UserSession.getUser().getVoice().contains(".amr"));

        // a voice message in a chat, recorded on the same audio thread (one test: Robolectric
        // ends the app's audio thread with each test)
        String chat = run("tap btn_settings", "wait 1000", "tap item_feedback", "wait 1500", "tap btn_voice", "wait 500", "screen");
        assertTrue(chat, chat.contains("#btn_record \"按住 说话\""));
        View button = phone.current().findViewById(R.id.btn_record);
        t = SystemClock.uptimeMillis();
        // While the button is held, its label changes to the release-to-send text and the timer
        // shows. Letting go sends the voice and restores the label.
        touch(button, MotionEvent.ACTION_DOWN, t, t);
        String holding = run("wait 2000", "screen");
        assertTrue(holding, holding.contains("#btn_record \"松开 发送\"") && holding.contains("#tv_record_time"));
        touch(button, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis());
        String sent = run("wait 1500", "screen");
        assertTrue(sent, sent.contains("#tv_voice") && sent.contains("#btn_record \"按住 说话\""));
        assertEquals(2, logCount(".amr"));
    }
}
