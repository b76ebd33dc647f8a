package me.jaldavan.component.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.JobTest;
import me.jaldavan.widget.toast.ToastReset;
import me.jaldavan.R;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.self.VideoSubmitActivity;

/**
 * Jobs 65 and 68: the picture picker with its album, crop and upload, and a picked video trimmed
 * to a clip and uploaded; the pictures and the video are put on the device by the test.
 */
public class PictureJobsTest extends JobTest {

    /** The device's media store: the files the test put there, images and videos. */
    public static class Gallery extends ContentProvider {
        public static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean video = uri.getPath().contains("video");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                if (f.getName().endsWith(".mp4") != video) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "_data": row[i] = f.getPath(); break;
                        case "_display_name": row[i] = f.getName(); break;
                        case "date_added": row[i] = f.lastModified() / 1000; break;
                        case "mime_type": row[i] = video ? "video/mp4" : "image/png"; break;
                        case "_size": row[i] = f.length(); break;
                        case "duration": row[i] = 12000L; break;
                        default: row[i] = (long) files.indexOf(f);
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

    @Before
    public void device() {
        ToastReset.reset();
        camera.mkdirs();
        Gallery.files.clear();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    }

    /** Taps the grid's first picture (the list's rows carry no id of their own). */
    private String tapFirstMedia() {
        ((View) phone.current().findViewById(R.id.picture).getParent()).performClick();
        return run("wait 1500", "screen");
    }

    @Test
    public void pickCropAndUploadAvatar() throws Exception {
        File photo = new File(camera, "IMG_0001.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.files.add(photo);
        verifiedMember("13900016501");
        startApp();
        String grid = run("wait 2000", "tap tab_m", "wait 1500", "tap btn_camera", "wait 1500", "screen");
        assertTrue(grid, phone.current() instanceof PictureImageGridActivity);
        assertTrue(grid, grid.contains("\"所有图片\"") && grid.contains("AdoreImageView #picture"));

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
        File video = new File(camera, "VID_LONG.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1024]);
        }
        Gallery.files.add(video);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "301000");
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
        File video = new File(camera, "VID_0001.mp4");
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < 12; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, "第" + i + "秒"));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        Container mp4 = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(video)) {
            mp4.writeContainer(out.getChannel());
        }
        Gallery.files.add(video);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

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
