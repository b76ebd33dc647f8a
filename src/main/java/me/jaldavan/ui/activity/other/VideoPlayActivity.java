/*
 * Plays one video full screen in a loop, preferring a cached copy of it. launch passes the URI and
 * an optional thumbnail. loadVideo shows the thumbnail over a background view until the player
 * reports that rendering has started. A playback error opens managed dialog 1, and dismissing it
 * leaves the screen through onBackPressed. onPause stores the position, onResume seeks back to it
 * before starting, and onDestroy releases the view.
 */
package me.jaldavan.ui.activity.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.allaren.widget.videoview.AdoreVideoView;

import java.io.File;

import me.jaldavan.R;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.image.AdoreImageView;

/**
 * <p>视频播放页面</p>
 *
 */
public class VideoPlayActivity extends BaseActivity {

    private View bgView;
    protected AdoreVideoView videoView;
    private AdoreImageView loadingImage;
    /**
     * Playback position saved in onPause; when it is 0, onResume starts without seeking.
     */
    private int savedPosition;

    private void onErrorDialogDismissed(DialogInterface dialog) {
        onBackPressed();
    }

    public static void launch(BaseActivity activity, String videoUri, String videoThumbnail) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        intent.putExtra("videoUri", videoUri);
        intent.putExtra("videoThumbnail", videoThumbnail);
        activity.startActivity(intent);
        activity.enterFromTop();
    }

    /**
     * Only the rendering-start event is handled, hiding the thumbnail and background; returning
     * false leaves the event unconsumed.
     */
    private boolean onVideoInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                bgView.setVisibility(View.INVISIBLE);
                loadingImage.setVisibility(View.INVISIBLE);
                break;
        }
        return false;
    }

    /**
     * Returning true marks the error as handled; for MediaPlayer a false return would also call
     * the completion listener, which here restarts playback.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        showDialog(1);
        return true;
    }

    /**
     * Schedules checkRegStep on the main thread 300 ms after preparation.
     */
    private static void onVideoPrepared(MediaPlayer mediaPlayer) {
        ThreadUtils.runOnMainThread(VideoPlayActivity::checkRegStep, 300L);
    }

    private static void checkRegStep() {
    }

    protected void loadVideo(String videoUri, String videoThumbnail) {
        String url = videoUri;
        if (videoThumbnail != null) {
            loadingImage.displayImage(StringUtils.buildThumbnailUrl(videoThumbnail, 1000, 1000, 70));
            loadingImage.setVisibility(View.VISIBLE);
        }
        bgView.setVisibility(View.VISIBLE);
        // CacheUtil maps the original URI to a cache file; a non-empty file there is played by its
        // absolute path instead of the URI.
        File fileCache = new File(CacheUtil.getCacheFile(activity, url));// 视频播放优先缓存播放
        if (!FileUtils.isEmptyFile(fileCache)) {
            url = fileCache.getAbsolutePath();
        }
        videoView.setVideoPath(url);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void initData(@Nullable Bundle extra) {
        videoView = findViewById(R.id.video_view);
        loadingImage = findViewById(R.id.loading_image);
        bgView = findViewById(R.id.layout_bg);
        videoView.setOnErrorListener(this::onVideoError);
        videoView.setOnPreparedListener(VideoPlayActivity::onVideoPrepared);
        videoView.setOnInfoListener(this::onVideoInfo);
        //循环播放
        videoView.setOnCompletionListener(MediaPlayer::start);

        loadFromIntent();
    }

    protected void loadFromIntent() {
        String videoUri = getIntent().getStringExtra("videoUri");
        String videoThumbnail = getIntent().getStringExtra("videoThumbnail");
        if (videoUri != null) {
            loadVideo(videoUri, videoThumbnail);
        }
    }

    /**
     * Leaves with exitToBottom, paired with the enterFromTop used in launch.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

    /**
     * Dialog 1 is the playback-error tip. Touches outside do not cancel it, and any dismissal goes
     * back; other ids fall through to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                TipDialog tipDialog = new TipDialog(activity,
                        getString(R.string.dialog_video_error),
                        getString(R.string.str_ok), null) {
                    @Override
                    public void onConfirmClick(View v) {
                        super.onConfirmClick(v);
                    }
                };
                tipDialog.setOnDismissListener(this::onErrorDialogDismissed);
                tipDialog.setCanceledOnTouchOutside(false);
                return tipDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy before initData assigned the view; the field is cleared
        // after release.
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        // The position is read after pausing and restored in onResume.
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks only to a positive saved position, then starts playback in either case, which also
        // resumes after a pause.
        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
        }
        videoView.start();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }
}
