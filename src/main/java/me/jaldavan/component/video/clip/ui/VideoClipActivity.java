/*
 * Lets the user pick a clip of at least three seconds from a local video and returns it as a
 * PictureMedia result. After validating the input it builds a horizontal strip of thumbnails with
 * a RangeSelector over it. It plays the video in a loop between startMs and endMs while an
 * indicator slides across the strip in step with playback. Scrolling the strip shifts the window
 * by offsetMs, and moving the selector handles changes the range inside that window. startMs,
 * endMs and offsetMs are shared by the scroll listener, the range listener and playback, and seeks
 * restart playback unless userDragging is set. submit cuts or copies the range off the main
 * thread, compresses it when its bitrate is high, and finishes with the path.
 */
package me.jaldavan.component.video.clip.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.widget.videoview.AdoreVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.video.clip.model.VideoThumbnailInfo;
import me.jaldavan.component.video.clip.thumbnail.ThumbnailExtractor;
import me.jaldavan.component.video.encode.MediaController;
import me.jaldavan.component.video.encode.Mp4Cutter;
import me.jaldavan.component.video.encode.VideoFrameExtractor;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.CalendarUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.toast.ToastManager;

public class VideoClipActivity extends BaseActivity implements ThumbnailExtractor.ThumbnailListener {

    public static final int thumbnailPadding = DensityUtils.dpToPx(22.5f); // Thumbnail padding in pixel
    /**
     * Ten thumbnails exactly fill the screen width minus the padding on both sides; for example, a
     * 1080 px screen with 68 px padding gives (1080 - 136) / 10 = 94 px each.
     */
    private static final int thumbnailWidth = (ViewUtils.getScreenWidthDefault() - thumbnailPadding * 2) / 10;
    private RecyclerView thumbnailList;
    private AdoreVideoView videoView;
    private ImageView indicatorView;
    private ValueAnimator indicatorAnimator;
    /**
     * Smallest change in scroll offset, from the last accepted position, that onScrolled treats as
     * a real move.
     */
    private int touchSlop;
    private int lastScrollOffset;
    private long offsetMs = 0; // Milliseconds the thumbnail list is scrolled past its start.
    /**
     * startMs and endMs are absolute video times, equal to the selector's values plus offsetMs;
     * durationMs is the whole video's length read during validation.
     */
    private long startMs, endMs, durationMs;
    private ThumbnailAdapter thumbnailAdapter;
    private ThumbnailExtractor extractor;
    private String videoPath;
    /**
     * pixelsPerMs maps time in the visible window to indicator pixels, and msPerPixel maps strip
     * scroll pixels to video time across the whole strip.
     */
    private float pixelsPerMs, msPerPixel;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView durationView;
    private RangeSelector rangeSelector;
    /**
     * seekPending is true after a scroll that moved at least touchSlop. userDragging stops
     * onSeekComplete from restarting playback while the user is still moving something.
     */
    private boolean seekPending;
    private boolean userDragging;
    private Handler handler = new Handler();
    /**
     * Polls once a second, so playback can run up to about a second past endMs before it loops
     * back to startMs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            restartIfPastEnd();
            handler.postDelayed(this, 1000);
        }
    };

    private void onPrepared(MediaPlayer mp) {
        // From here on, every completed seek resumes playback unless the user is dragging, which
        // is how the scroll, range and resume seeks restart the video.
        mp.setOnSeekCompleteListener(this::onSeekComplete);
    }

    private void updateIndicator(FrameLayout.LayoutParams lp, ValueAnimator animator){
        lp.leftMargin = (int) animator.getAnimatedValue();
        indicatorView.setLayoutParams(lp);
    }

    private void onSeekComplete(MediaPlayer mp){
        if (!userDragging){
            startPlayback();
        }
    }

    /**
     * Sends back the launching intent, so its original extras return too; a null path gives
     * RESULT_OK with no "result" extra.
     */
    private void finishWithResult(String path) {
        Intent intent = getIntent();
        if (path != null) {
            intent.putExtra("result", new PictureMedia(path, 2));
        }
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    /**
     * Checks run in order: a non-empty path, a duration of at most 300000 ms, then the file size.
     * Any failure shows a delayed toast, finishes, and leaves every view field unset. The size
     * check uses whole megabytes, so a 500.9 MB file passes as 500 and a 501 MB file fails.
     */
    private boolean validateInput() {
        videoPath = getIntent().getStringExtra("path");
        if (FileUtils.isEmptyPath(videoPath)) {
            ToastManager.showErrorDelayed("视频裁切错误", 300L);
            finish();
            return false;
        }

        VideoFrameExtractor extractor = new VideoFrameExtractor(videoPath);
        durationMs = extractor.readDuration();
        extractor.release();
        if (durationMs > 5 * 60 * 1000) {
            ToastManager.showErrorDelayed("不能分享超过5分钟的视频", 300L);
            finish();
            return false;
        }

        File videoFile = new File(videoPath);
        if (videoFile.length() / 1024 / 1024 > 500) {
            ToastManager.showErrorDelayed("不能编辑超过500M的视频", 300L);
            finish();
            return false;
        }

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        return true;
    }

    private void initViews(){
        videoView = findViewById(R.id.uVideoView);
        indicatorView = findViewById(R.id.iv_position);
        thumbnailList = findViewById(R.id.list_thumbnail);
        thumbnailList.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbnailList.addOnScrollListener(scrollListener);

        startTimeView = findViewById(R.id.tv_start_time);
        endTimeView = findViewById(R.id.tv_end_time);
        durationView = findViewById(R.id.tv_duration);
    }

    private void updateTimeLabels() {
        startTimeView.setText(CalendarUtils.formatDuration(startMs));
        endTimeView.setText(CalendarUtils.formatDuration(endMs));
        // Whole seconds only: a 9999 ms selection shows as "9s".
        durationView.setText(String.format(Locale.getDefault(), "%ds", (endMs - startMs) / 1000));
    }

    /**
     * Videos up to 10 s get 10 slots across the visible width. Longer videos fix the window at 10
     * s and add slots in proportion. Example: a 25 s video gives (int)(10 * 2.5) = 25 slots over a
     * strip 2.5 screens long. With a 944 px width, msPerPixel is 25000 / 2360 ≈ 10.6 and
     * pixelsPerMs is 944 / 10000.
     */
    private void setupThumbnails() {
        boolean longVideo = durationMs > 10000L;
        long duration = durationMs;
        int length = ViewUtils.getScreenWidth(this) - thumbnailPadding * 2;
        float range = length;
        int bucketCount = 10;
        if (longVideo) {
            duration = 10000L;
            bucketCount = (int) (10 * (durationMs * 1.0f / duration));
            range = (float) length * bucketCount / 10f;
        }

        List<VideoThumbnailInfo> items = new ArrayList<>(bucketCount);
        for (int i = 0; i < bucketCount; i++) {
            VideoThumbnailInfo item = new VideoThumbnailInfo();
            item.index = i;
            items.add(item);
        }

        thumbnailList.addItemDecoration(new ThumbnailSpacingDecoration(thumbnailPadding, items.size()));
        thumbnailAdapter = new ThumbnailAdapter(this, items, thumbnailWidth);
        thumbnailList.setAdapter(thumbnailAdapter);

        int rangeHeight = DensityUtils.dpToPx(this, 55f);

        // The selector always works in times relative to the scrolled window, from 0 up to 10 s or
        // the full duration; offsetMs is added later to make them absolute.
        if (longVideo) {
            rangeSelector = new RangeSelector(this, 0, 10000L, rangeHeight);
            rangeSelector.setStartMs(0L);
            rangeSelector.setEndMs(10000L);
        } else {
            rangeSelector = new RangeSelector(this, 0, durationMs, rangeHeight);
            rangeSelector.setStartMs(0L);
            rangeSelector.setEndMs(durationMs);
        }
        rangeSelector.setMinDuration(3 * 1000);
        rangeSelector.setRangeListener(rangeListener);
        LinearLayout layoutSeek = findViewById(R.id.layout_seek);
        layoutSeek.addView(rangeSelector);

        // One frame is requested per slot across the whole video, at the selector's height, so
        // slot i receives the frame with index i.
        extractor = new ThumbnailExtractor(thumbnailWidth, rangeHeight, this, videoPath, 0, durationMs, items.size());
        extractor.start();

        startMs = 0;
        if (longVideo) {
            endMs = 10000L;
        } else {
            endMs = durationMs;
        }
        msPerPixel = durationMs * 1.0f / range;
        pixelsPerMs = length * 1.0f / (endMs - startMs);
    }

    private void prepareVideo() {
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(this::onPrepared);
        // Playback starts before the player reports it is prepared; the loop and the indicator
        // start at once.
        startPlayback();
        updateTimeLabels();
    }

    /**
     * Assumes every slot has the same width and that a first visible view exists. With the strip
     * at rest, the first item's left edge sits at thumbnailPadding, so the result is
     * -thumbnailPadding, the value onScrolled treats as unscrolled.
     */
    private int getScrollOffset() {
        LinearLayoutManager manager = (LinearLayoutManager) thumbnailList.getLayoutManager();
        int firstItemPosition = manager.findFirstVisibleItemPosition();
        View firstItem = manager.findViewByPosition(firstItemPosition);
        return firstItemPosition * firstItem.getWidth() - firstItem.getLeft();
    }

    private void startIndicatorAnimation() {
        if (indicatorView.getVisibility() == View.GONE) {
            indicatorView.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
        // Example: with startMs equal to offsetMs, a 10 s window and a 944 px width, the indicator
        // moves from thumbnailPadding to thumbnailPadding + 944.
        indicatorAnimator = ValueAnimator.ofInt((int) (thumbnailPadding + (startMs - offsetMs) * pixelsPerMs), (int) (thumbnailPadding + (endMs - offsetMs) * pixelsPerMs));
        // The offsets cancel, so the animation lasts endMs - startMs milliseconds and keeps pace
        // with the video playing through the selection.
        indicatorAnimator.setDuration((endMs - offsetMs) - (startMs - offsetMs));
        indicatorAnimator.setInterpolator(new LinearInterpolator());
        indicatorAnimator.addUpdateListener(animator -> updateIndicator(lp, animator));
        indicatorAnimator.start();
    }

    /**
     * The old animator is cancelled and the polling callback removed before new ones start, so two
     * animations or two polling loops never run at once.
     */
    private void startPlayback() {
        videoView.start();
        indicatorView.clearAnimation();
        if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
            indicatorAnimator.cancel();
        }
        startIndicatorAnimation();
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void restartIfPastEnd() {
        if (videoView.getCurrentPosition() >= endMs) {
            videoView.seekTo((int) startMs);
            indicatorView.clearAnimation();
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }
            startIndicatorAnimation();
        }
    }

    /**
     * Polling stops only when the video was actually playing, but the indicator is hidden and its
     * animation stopped in every case.
     */
    private void pausePlayback() {
        userDragging = false;
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            handler.removeCallbacks(progressRunnable);
        }
        if (indicatorView.getVisibility() == View.VISIBLE) {
            indicatorView.setVisibility(View.GONE);
        }
        indicatorView.clearAnimation();
        if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
            indicatorAnimator.cancel();
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any non-idle state counts as dragging; playback is paused only when the last scroll
            // already counted as a seek.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                userDragging = false;
                if (videoView != null && !videoView.isPlaying()) {
                    videoView.seekTo((int) startMs);
                }
            } else {
                userDragging = true;
                if (seekPending) {
                    if (videoView != null && videoView.isPlaying()) {
                        pausePlayback();
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Moves below touchSlop are ignored, and lastScrollOffset changes only on accepted
            // moves, so several small moves add up until they pass the threshold.
            userDragging = false;
            int scrollOffset = getScrollOffset();
            if (Math.abs(lastScrollOffset - scrollOffset) < touchSlop) {
                seekPending = false;
                return;
            }
            seekPending = true;

            if (scrollOffset == -thumbnailPadding) {
                offsetMs = 0;
            } else {
                if (videoView != null && videoView.isPlaying()) {
                    pausePlayback();
                }

                userDragging = true;

                // Measures from the rest position, where scrollOffset is -thumbnailPadding.
                // Example: 236 px past rest at 10.6 ms per pixel gives offsetMs ≈ 2500.
                offsetMs = (long) (msPerPixel * (thumbnailPadding + scrollOffset));
            }
            startMs = rangeSelector.getStartMs() + offsetMs;
            endMs = rangeSelector.getEndMs() + offsetMs;
            // When the seek completes, onSeekComplete restarts playback only if userDragging has
            // been cleared by then.
            videoView.seekTo((int) startMs);
            updateTimeLabels();
            lastScrollOffset = scrollOffset;
        }
    };

    private final RangeSelector.RangeListener rangeListener = new RangeSelector.RangeListener() {
        @Override
        public void onRangeChanged(RangeSelector rangeBar, long startMs, long endMs, int action, boolean isMin, RangeSelector.Handle pressedThumb) {
            VideoClipActivity.this.startMs = startMs + offsetMs;
            VideoClipActivity.this.endMs = endMs + offsetMs;
            updateTimeLabels();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    userDragging = false;
                    pausePlayback();
                    break;
                case MotionEvent.ACTION_UP:
                    userDragging = false;
                    videoView.seekTo((int) VideoClipActivity.this.startMs);
                    break;
                case MotionEvent.ACTION_MOVE:
                    userDragging = true;
                    videoView.seekTo((int) (pressedThumb == RangeSelector.Handle.MIN ? VideoClipActivity.this.startMs : VideoClipActivity.this.endMs));
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_clip;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (validateInput()) {
            initViews();
            setupThumbnails();
            prepareVideo();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        releaseBackState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (indicatorAnimator != null) {
            indicatorAnimator.cancel();
        }
        if (videoView != null) {
            videoView.release();
        }
        if (thumbnailList != null) {
            thumbnailList.removeOnScrollListener(scrollListener);
        }
        if (extractor != null) {
            extractor.cancel();
        }
        // Removes the polling callback so it cannot run against the player after it has been
        // released.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Returns to the selection start on resume; the seek-complete listener then restarts
            // playback.
            videoView.seekTo((int) startMs);
        }
    }

    public void submit(View view) {
        showLoadingDialog(false);
        // The export runs off the main thread behind a non-cancelable loading dialog; exportClip
        // ends through onExported in every path.
        ThreadUtils.enqueueTask(this::exportClip);
    }

    private void exportClip() {
        String clipOutputPath = null;
        try {
            // Only a selection covering the entire video is copied as-is. Since the window is at
            // most 10 s, videos longer than 10 s are always cut.
            if ((endMs - startMs) < durationMs) {
                File clipFile = new File(CacheUtil.getFilesCacheDir(App.appContext).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".cache");
                String sourcePath = videoPath;
                String outputPath = clipFile.getAbsolutePath();
                new Mp4Cutter()
                        .setStartTime(startMs)
                        .setEndTime(endMs)
                        .setSourcePath(sourcePath)
                        .setOutputPath(outputPath)
                        .save();
                clipOutputPath = clipFile.getAbsolutePath();
            } else {
                File file = CacheUtil.getMediaFile(App.appContext, "", 2);
                boolean copySuccess = FileUtils.copyFile(new File(videoPath), file);
                clipOutputPath = copySuccess ? file.getAbsolutePath() : null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (clipOutputPath != null) {
            try {
                File clipFile = new File(clipOutputPath);
                // Bytes per millisecond, roughly KB/s
                float bitrate = clipFile.length() / (endMs - startMs);
                // Example: a 40 MB file over a 60000 ms duration gives 41943040 / 60000 = 699,
                // which triggers compression. Any exception, including division by a zero
                // duration, falls back to returning the uncompressed file.
                if (bitrate < 500) {
                    onExported(clipOutputPath);
                } else {
                    // Compress videos whose bitrate is too high.
                    String convertPath = MediaController.getInstance()
                            .compress(App.appContext,
                                    Uri.fromFile(new File(clipOutputPath)).toString(),
                                    CacheUtil.getFilesCacheDir(context).getAbsolutePath());
                    onExported(convertPath);
                    // The uncompressed intermediate is deleted only after compression returns a
                    // path.
                    clipFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onExported(clipOutputPath);
            }
        } else {
            onExported(null);
        }
    }

    protected void onExported(String clipVideoPath) {
        hideLoading();
        // Closing the screen with the result is moved to the main thread because onExported is
        // reached from the export task.
        ThreadUtils.runOnMainThread(() -> finishWithResult(clipVideoPath));
    }

    @Override
    public void onThumbnail(VideoThumbnailInfo thumbnailInfo) {
        // Thumbnails can arrive on the main thread after the screen is gone; those late ones are
        // dropped.
        if(isDestroyed()) return;
        if (thumbnailAdapter != null && thumbnailInfo != null) {
            thumbnailAdapter.addThumbnail(thumbnailInfo);
        }
    }
}
