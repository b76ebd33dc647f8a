package me.jaldavan.component.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.widget.toast.ToastReset;
import me.jaldavan.R;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.host.Gallery;
import me.jaldavan.host.MediaMaker;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.self.VideoSubmitActivity;

/**
 * Jobs 65 and 68: the picture picker with its album, crop and upload, and a picked video trimmed
 * to a clip and uploaded; the pictures and the video are the phone's (the host's gallery), the
 * album's permission request is allowed by the phone.
 */
public class PictureJobsTest extends JobTest {

    @Before
    public void device() {
        ToastReset.reset();
    }

    /** Taps the grid's first picture (the list's rows carry no id of their own). */
    private String tapFirstMedia() {
        ((View) phone.current().findViewById(R.id.picture).getParent()).performClick();
        return run("wait 1500", "screen");
    }

    @Test
    public void pickCropAndUploadAvatar() throws Exception {
        verifiedMember("13900016501");
        startApp();
        String grid = run("wait 2000", "tap tab_m", "wait 1500", "tap btn_camera", "wait 1500", "screen");
        assertTrue(grid, phone.current() instanceof PictureImageGridActivity);
        assertTrue(grid, grid.contains("\"所有图片\"") && grid.contains("AdoreImageView #picture"));
        // The phone's newest photo (1200x900), first in the grid.
        File photo = Gallery.files().stream().filter(f -> f.getName().endsWith(".jpg")).findFirst().get();

        String crop = tapFirstMedia();
        assertTrue(crop, crop.contains("#submit \"完成\""));
        // The crop frame takes its place when the screen is drawn.
        View decor = phone.current().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        run("tap submit", "wait 2000");

        assertTrue(phone.current() instanceof MainActivity);
        assertEquals(1, logCount("_crop_1080.jpg"));
        File[] cropped = photo.getParentFile().listFiles((d, n) -> n.endsWith("_crop_1080.jpg"));
        File result = cropped != null && cropped.length > 0 ? cropped[0]
                : new File(CacheUtil.getCachePath(App.appContext, photo.getPath(), "_crop_1080.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getPath(), bounds);
        assertEquals("a square crop", bounds.outWidth, bounds.outHeight);
        assertTrue(UserSession.getUser().getImgUrl().endsWith(".jpg"));
    }

    /** The first video of the grid, picked from the video page's "choose from album". */
    private void pickVideo() {
        run("tap btn_add_video", "wait 500");
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        items.performItemClick(items.getChildAt(1), 1, 1);
        run("wait 1500");
        assertTrue(phone.current() instanceof PictureImageGridActivity);
    }

    @Test
    public void videoOverFiveMinutesIsRefused() throws Exception {
        // A video of 5 min 1 s, filmed last: the newest in the phone's gallery.
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_LONG.mp4");
        Gallery.add(MediaMaker.video(video, 301));
        verifiedMember("13900016802");
        startApp();
        run("wait 2000", "tap tab_m", "wait 1500", "tap btn_video", "wait 1500");
        pickVideo();
        String screen = tapFirstMedia();
        assertTrue(screen, screen.contains("不能分享超过5分钟的视频"));
        assertTrue(phone.current() instanceof VideoSubmitActivity);
        assertEquals(0, logCount("VID_LONG"));
    }

    @Test
    public void trimAndUploadVideo() throws Exception {
        // The phone's 12-second video.
        verifiedMember("13900016801");
        startApp();
        run("wait 2000", "tap tab_m", "wait 1500", "tap btn_video", "wait 1500");
        assertTrue(phone.current() instanceof VideoSubmitActivity);
        pickVideo();
        String clip = tapFirstMedia();
        assertTrue(clip, clip.contains("#tv_duration \"10s\"") && clip.contains("#tv_end_time \"00:10\""));
        String back = run("tap submit", "wait 3000", "screen");

        assertTrue(back, phone.current() instanceof VideoSubmitActivity);
        assertEquals(1, logCount(".cache"));
        File[] clips = CacheUtil.getFilesCacheDir(App.appContext).listFiles((d, n) -> n.endsWith(".cache"));
        assertNotNull(clips);
        Movie cut = MovieCreator.build(clips[0].getPath());
        double seconds = (double) cut.getTracks().get(0).getDuration() / cut.getTracks().get(0).getTrackMetaData().getTimescale();
        assertTrue("clip of " + seconds + " s", seconds >= 3 && seconds < 12);
        String uploaded = UserSession.getUser().getVideo();
        assertTrue(uploaded, uploaded.endsWith(".cache"));
        // the page now plays the member's own video from the server (job 67)
        ShadowVideoView player = shadowOf((VideoView) phone.current().findViewById(R.id.video_view));
        String cached = CacheUtil.getCacheFile(App.appContext, uploaded);
        assertTrue(player.getVideoPath(), uploaded.equals(player.getVideoPath()) || cached.equals(player.getVideoPath()));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
