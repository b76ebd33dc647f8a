package me.jaldavan.ui.activity.self;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.duanqu.qupai.projectclient.EditResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import me.jaldavan.component.picture.compress.PictureCropImageActivity;
import me.jaldavan.component.picture.ui.PictureImageGridActivity;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.api.UserApi;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.service.audio.AudioPlayer;
import me.jaldavan.ui.activity.MainActivity;

/** Jobs 37-48: the Mine tab, the own profile and its verifications, the VIP purchase. */
public class MineJobsTest extends JobTest {


    /** A member logged in, the app started and the Mine tab open; returns the tab's screen. */
    private String mineTab(String phone) throws Exception {
        verifiedMember(phone);
        startApp();
        return run("wait 2000", "tap tab_m", "wait 1500", "screen");
    }

    /** The own profile as the server holds it, read back through the app's api class. */
    private static User serverUser() throws Exception {
        call(new UserApi(App.appContext).getAuthInfo(false));
        return UserSession.getUser();
    }

    @Test
    public void mineTabShowsOwnProfile() throws Exception {
        String screen = mineTab("13900001401");
        assertTrue(screen, screen.contains("#tv_title \"会员1401\""));
        assertTrue(screen, screen.contains("#btn_plus_v \"开通会员\""));
        assertTrue(screen, screen.contains("\"170cm\""));
        // the tab's controls show, each with its word
        for (String control : new String[]{"#btn_camera \"设置头像\"", "#btn_user_info \"编辑个人资料\"",
                "#btn_video \"视频介绍\"", "#degree_layout", "#btn_degree \"学历认证\"", "#btn_house \"房产认证\"",
                "#btn_car \"车辆认证\"", "#btn_start_record \"开始录音\""}) {
            assertTrue(screen, screen.contains(control + "\n"));
        }
        assertTrue(phone.current() instanceof MainActivity);
    }

    @Test
    public void editBasicProfile() throws Exception {
        mineTab("13900001402");
        run("tap btn_user_info", "wait 1000", "type edit_nick 小林", "tap tv_marriage", "wait 300", "tap btn_confirm");
        String screen = run("screen", "tap submit", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_marriage \"未婚\""));
        assertTrue(screen, phone.current() instanceof MainActivity);
        assertEquals("小林", serverUser().getNick());
        assertEquals(0, serverUser().getMarriage());
    }

    @Test
    public void editIntroTexts() throws Exception {
        mineTab("13900001403");
        // The text items as the screen lists them: family, leisure, sign.
        String titles = run("tap btn_info:3", "wait 1000", "screen");
        assertTrue(phone.current() instanceof EditInfoActivity);
        run("type et_content 每天跑步", "tap submit", "wait 1500");
        titles += run("tap btn_info:1", "wait 1000", "screen", "type et_content 父母健康", "tap submit", "wait 1500");
        // the one editor's title bar and hint name the text it edits
        assertTrue(titles, titles.contains("#tv_title \"内心独白\"\n") && titles.contains("#tv_title \"家庭情况\"\n"));
        assertTrue(titles, titles.contains("#tv_hint \"填写家庭情况\""));
        String screen = run("tap btn_info:2", "wait 1000", "type et_content 喝茶下棋", "tap submit", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_info \"每天跑步\"") && screen.contains("#tv_info \"喝茶下棋\""));
        User user = serverUser();
        assertEquals("每天跑步", user.getToSay());
        assertEquals("父母健康", user.getFamilySituation());
        assertEquals("喝茶下棋", user.getFreeTime());
    }

    @Test
    public void editMateStandard() throws Exception {
        mineTab("13900001404");
        // The label items as the screen lists them: food, footmark, mate standard, pet, sport.
        // the age wheels (the minimum, then the maximum) turn under a finger's swipe
        String screen = run("tap btn_add_flow:3", "wait 1000", "tap tv_age", "wait 300", "scroll WheelPicker:1",
                "scroll WheelPicker:2", "tap btn_confirm", "screen", "tap submit", "wait 1500");
        int min = serverUser().getMateStandard().getMinAge();
        int max = serverUser().getMateStandard().getMaxAge();
        assertTrue(screen, screen.contains("#tv_age \"" + min + "岁-" + max + "岁\""));
        assertTrue(phone.current() instanceof MainActivity);
        assertTrue(min + "-" + max, min > 20 && max > min + 1);
    }

    @Test
    public void editInterestLabels() throws Exception {
        mineTab("13900001405");
        run("tap btn_add_flow:5", "wait 1000");
        assertTrue(phone.current() instanceof EditLabelInfoActivity);
        String screen = run("taptext 跑步", "wait 1000", "taptext 游泳", "wait 1000", "tap submit", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof MainActivity);
        assertTrue(screen, screen.contains("\"跑步\"") && screen.contains("\"游泳\""));
        assertEquals(2, serverUser().getMySportList().size());
    }

    @Test
    public void addHobbiesBySearch() throws Exception {
        mineTab("13900001406");
        run("tapin list_book 1", "wait 1000");
        assertTrue(phone.current() instanceof EditHobbyActivity);
        String screen = run("type et_keyword 活着", "tap btn_search", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_name \"活着\"") && !screen.contains("围城"));
        run("tap tv_name 活着", "wait 1000", "tapin list_music 1", "wait 1000");
        // More songs than one page: the second page loads as the list's end shows.
        screen = run("type et_keyword 周杰伦", "tap btn_search", "wait 1500", "scroll recycler_view end", "wait 1500",
                "scroll recycler_view end", "screen");
        assertTrue(screen, screen.contains("#tv_name \"红尘客栈\""));
        screen = run("type et_keyword 晴天", "tap btn_search", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_name \"晴天\""));
        run("tap tv_name 晴天", "wait 1000");
        assertTrue(phone.current() instanceof MainActivity);
        User user = serverUser();
        assertEquals("活着", user.getMyBookList().get(0).getName());
        assertEquals("晴天", user.getMyMusicList().get(0).getName());
    }

    /** Sends the picture in front from the crop screen ("完成"). */
    private String cropAndSubmit() {
        assertTrue(phone.current() instanceof PictureCropImageActivity);
        return run("tap submit", "wait 2000", "screen");
    }

    /** In the picker's grid (the phone's gallery), taps the first picture: it opens cropped. */
    private String pickFirstPhoto() {
        assertTrue(phone.current() instanceof PictureImageGridActivity);
        run("tap picture", "wait 1500");
        return cropAndSubmit();
    }

    /** The album's add (from the phone's gallery and its camera), view and delete; the avatar; the limit. */
    @Test
    public void albumUploadDeleteAvatarAndLimit() throws Exception {
        mineTab("13900001407");
        run("tapin user_album 1", "wait 1000", "tapin list_view 2", "wait 1000");
        pickFirstPhoto();
        assertTrue(phone.current() instanceof MainActivity);
        assertEquals(1, serverUser().getPhotos().size());
        // view and delete it
        String screen = run("tapin user_album 2", "wait 1500", "tap btn_delete", "wait 300", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(screen, serverUser().getPhotos().isEmpty());
        run("back", "wait 500");
        // set a new avatar
        String avatar = serverUser().getImgUrl();
        run("tap btn_camera", "wait 1500");
        pickFirstPhoto();
        assertTrue(!avatar.equals(serverUser().getImgUrl()));
        // a photo from the camera: the phone's camera app takes it, then it is cropped
        run("tapin user_album 1", "wait 1000", "tapin list_view 1", "wait 1000");
        cropAndSubmit();
        assertTrue(phone.current() instanceof MainActivity);
        assertEquals(1, serverUser().getPhotos().size());
        // a non-member stops at 9 photos: the add cell opens no source menu
        UserApi api = new UserApi(App.appContext);
        for (int i = 0; i < 8; i++) {
            File f = File.createTempFile("photo", ".png");
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
            call(api.uploadImage(f.getPath(), 2, false, null));
        }
        run("tap tab_u", "wait 500", "tap tab_m", "wait 1500");
        Dialog before = ShadowDialog.getLatestDialog();
        run("tapin user_album 1", "wait 1000");
        assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(9, serverUser().getPhotos().size());
    }

    @Test
    public void profileVideoRefusedLicenceAndReturnedClip() throws Exception {
        mineTab("13900001408");
        String screen = run("tap btn_video", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof VideoSubmitActivity);
        assertTrue(screen, screen.contains("#btn_add_video"));
        run("tap btn_add_video", "wait 500", "tapin list_view 1", "wait 1000");
        // The recorder (QupaiServiceImpl -> VideoActivity) ends at once: its licence is refused.
        assertTrue(phone.current() instanceof VideoSubmitActivity);
        assertFalse(com.duanqu.qupai.upload.a.getInstance().isAuthorized());
        assertEquals("", serverUser().getVideo() == null ? "" : serverUser().getVideo());
        // A clip as the recorder returns it, handed over by the test.
        File clip = me.jaldavan.host.MediaMaker.video(File.createTempFile("clip", ".mp4"), 3);
        File thumb = File.createTempFile("thumb", ".jpg");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", thumb);
        Bundle bundle = new Bundle();
        bundle.putString(EditResult.XTRA_PATH, clip.getPath());
        bundle.putStringArray(EditResult.XTRA_THUMBNAIL, new String[]{thumb.getPath()});
        ((VideoSubmitActivity) phone.current()).onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra(EditResult.RESULT_KEY, bundle));
        screen = run("wait 2000", "screen");
        assertTrue(serverUser().getVideo().endsWith(".mp4"));
        assertTrue(screen, screen.contains("#btn_change_video"));
        screen = run("tap btn_delete", "wait 300", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#btn_add_video"));
        assertTrue(serverUser().getVideo().isEmpty());
    }

    @Test
    public void vipPurchaseStaysUnpaid() throws Exception {
        mineTab("13900001409");
        String screen = run("tap btn_plus_v", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof PlusVActivity);
        assertTrue(screen, screen.contains("30天会员"));
        screen = run("taptext 1个月会员", "wait 500", "screen", "tap btn_confirm", "wait 2000", "screen");
        assertEquals(1, logCount("新订单（未支付）") - logCount("认证费 68.0"));
        assertFalse(serverUser().isMember());
    }

    /** The voice intro, recorded by holding the record button (the microphone as in the chat's test). */
    @Test
    public void voiceIntroRecordUploadPlayDelete() throws Exception {
        mineTab("13700015001");
        // a 1-second hold is too short (under 3 seconds); a 4-second one is kept, a clip of 4 seconds
        String screen = run("tap btn_start_record", "wait 1000", "hold record_view 1000", "screen");
        assertTrue(screen, screen.contains("录音时间太短"));
        screen = run("hold record_view 4000", "wait 1000", "screen");
        // the dialog's title and buttons show (no "[no size]" after them)
        assertTrue(screen, screen.contains("#tv_title \"我的语音介绍\"\n") && screen.contains("#btn_reset \"重录\"\n")
                && screen.contains("#btn_sure \"完成\"\n"));
        run("tap btn_sure", "wait 1500");
        User user = serverUser();
        assertTrue(user.getVoice(), user.getVoice().length() > 0);
        screen = run("tap tab_u", "wait 300", "tap tab_m", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#view_record") && !screen.contains("#btn_start_record"));
        // The saved voice plays from the Mine tab: the phone's player reads the clip kept for its URL.
        screen = run("tap view_record", "wait 500", "screen");
        assertTrue(screen, AudioPlayer.isPlaying() && !screen.contains("播放错误"));
        assertEquals(4, Math.round(AudioPlayer.getDuration() / 1000f));
        screen = run("tap btn_edit", "wait 1500", "screen");
        assertTrue(screen, screen.contains("#btn_sure \"删除\""));
        // Playing it reaches the phone's player with the clip the dialog downloaded.
        screen = run("tap play_view", "wait 500", "screen");
        assertTrue(screen, screen.contains("#play_view"));
        // delete it: the server no longer holds the voice and the item offers recording again
        screen = run("tap btn_sure", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof MainActivity);
        assertTrue(serverUser().getVoice(), serverUser().getVoice() == null || serverUser().getVoice().isEmpty());
        assertTrue(screen, screen.contains("#btn_start_record") && !screen.contains("#view_record"));
    }

    /**
     * On the proof editor: adds one photo, from the phone's camera (source 0) or the first of its
     * gallery (source 1), and sends the proof.
     */
    private String addProofAndSubmit(int source) throws Exception {
        run("tapin layout_imgs 1", "wait 500", "tapin list_view " + (source + 1), "wait 1000");
        if (source == 1) {
            assertTrue(phone.current() instanceof PictureImageGridActivity);
            run("tap picture");
        }
        run("wait 2000");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
        return run("tap submit", "wait 2000", "screen");
    }

    @Test
    public void degreeVerificationByProof() throws Exception {
        mineTab("13900001411");
        String screen = run("tap degree_layout", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof DegreeActivity);
        // The automatic check by ID finds no record (the registry is outside): it says so, one try is left,
        // and the app offers the manual proof.
        screen = run("tap btn_authdegree", "wait 500", "screen", "tap btn_confirm", "wait 1500", "screen");
        assertTrue(screen, screen.contains("您还有2次学历认证机会") && screen.contains("未查询到学历信息"));
        assertTrue(phone.current() instanceof DegreeResultActiivty);
        assertEquals(1, serverUser().getDegreeNumber());
        run("tap submit", "wait 1000");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
        assertEquals(3, phone.current().getIntent().getIntExtra("type", 0));
        run("type et_school 北京大学", "tap layout_degree", "wait 300", "tap btn_confirm");
        addProofAndSubmit(1);
        User user = serverUser();
        assertEquals("北京大学", user.getDegreeList().get(0).getSchool());
        assertEquals(0, user.getDegreeList().get(0).getState());
        while (!(phone.current() instanceof MainActivity)) {
            run("back", "wait 500");
        }
        screen = run("wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_degree \"认证中\""));
    }

    @Test
    public void houseAndCarVerification() throws Exception {
        mineTab("13900001412");
        String screen = run("tap btn_house", "wait 1000", "screen");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
        // no school or degree field on a house proof
        assertFalse(screen, screen.contains("#et_school") || screen.contains("#layout_degree"));
        addProofAndSubmit(1);
        run("tap btn_car", "wait 1000");
        assertTrue(phone.current() instanceof EditArtificialAuthActivity);
        screen = addProofAndSubmit(0);
        assertTrue(screen, phone.current() instanceof MainActivity);
        assertEquals(1, serverUser().getHouseList().size());
        assertEquals(1, serverUser().getCarList().size());
        screen = run("wait 1500", "screen");
        assertTrue(screen, screen.contains("#tv_house \"认证中\"") && screen.contains("#tv_car \"认证中\""));
        screen = run("tap btn_house", "wait 1000", "screen");
        assertTrue(screen, phone.current() instanceof HouseActivity);
    }

    /** Roses from two members and a chocolate: the Mine tab shows x2 and x1, the givers page both givers with their age and city. */
    @Test
    public void receivedRosesAndTheirGivers() throws Exception {
        String uid = verifiedMember("13900001413").getUid();
        for (String giver : new String[]{"13800000004", "13800000005"}) {
            me.jaldavan.stub.server.ApiServer.callAs(giver, "message/sendGift.json", "destUid", uid, "giftId", "1", "buyId", "-1");
        }
        // the chocolate is bought (paid here by the test) before it is sent
        String order = me.jaldavan.stub.server.ApiServer.callAs("13800000004", "alipayCharge.json", "productId", "2",
                "productType", "GIFT").getString("chargeOrderNo");
        me.jaldavan.stub.server.ApiServer.markOrderPaid(order);
        String buyId = me.jaldavan.stub.server.ApiServer.callAs("13800000004", "pay/getOrderState.json", "orderNo", order)
                .getJSONArray("usableGifts").getJSONObject(0).getJSONArray("buyIds").getString(0);
        me.jaldavan.stub.server.ApiServer.callAs("13800000004", "message/sendGift.json", "destUid", uid, "buyId", buyId);
        startApp();
        String screen = run("wait 2000", "tap tab_m", "wait 1500", "screen");
        assertTrue(screen, screen.matches("(?s).*#tv_title \"x2\"\n.*#tv_title \"x1\"\n.*"));
        screen = run("tapin recycler_view 1", "wait 1500", "screen");
        assertTrue(screen, phone.current() instanceof GiftDetailActivity && screen.contains("#tv_title \"2件\""));
        for (String[] g : new String[][]{{"明远", "1990-02-14"}, {"子轩", "1992-07-30"}}) {
            int age = java.time.Period.between(java.time.LocalDate.parse(g[1]), java.time.LocalDate.now()).getYears();
            assertTrue(screen, screen.matches("(?s).*#tv_age \"" + age + " 岁\"\n[^\n]*#tv_city \"北京\"\n[^\n]*#tv_nick \"" + g[0] + "\".*"));
        }
    }
}
