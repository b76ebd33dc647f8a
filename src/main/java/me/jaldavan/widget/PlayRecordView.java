/*
 * Draws a rounded audio bubble that plays the clip whose URL is held in the view tag, using the
 * shared AudioPlayer. A click runs onViewClicked and then togglePlayback, which stops playback,
 * plays the cached file, or downloads the clip first; playUrl then starts countdownTimer and calls
 * setPlaying(true). While playing, a repeating ValueAnimator calls updateBars on each frame to
 * move the bars and step a progress counter, which onDraw turns into a colour blend and an icon
 * fade. Stopping only clears animating, so the animator keeps running until progress falls back to
 * zero. Only then does cancelAnimator drop the animator and the bars.
 */
package me.jaldavan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.allaren.sound.player.PlayConfig;

import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.service.audio.AudioPlayer;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.CountDownTimer;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.task.DownloadTask;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.toast.ToastManager;

public class PlayRecordView extends View {

    private int cornerRadius;
    private Paint paint;
    /**
     * The primary colour fills the idle bubble and the left panel; while bars exist, the
     * background blends from primary toward secondary as progress rises.
     */
    private int primaryColor = 0xFFE8B866, secondaryColor = 0xFFF2DAAC;
    private RectF backgroundRect = new RectF();
    private RectF waveRect = new RectF();
    private float digitWidth;
    /**
     * The remaining or total seconds followed by a double-quote mark, drawn in the left panel; it
     * shows 60 until setDuration or the timer replaces it.
     */
    private String durationText = "60\"";
    /**
     * Half the font's full height (bottom minus top), set in onSizeChanged and used to push the
     * text baseline below the vertical centre.
     */
    private float textOffset;

    private int padding, barWidth, barSpacing;
    private int minBarHeight, maxBarHeight;
    /**
     * Frame counter between 0 and maxBarHeight. It rises while animating and falls after a stop,
     * and progress / maxBarHeight is the fade ratio used by onDraw.
     */
    private int progress;
    private ValueAnimator animator;
    /**
     * Whether bars should be rising into play; unlike playing, it is also what onVisibilityChanged
     * checks to restart the animation.
     */
    private boolean animating;
    private boolean playing;
    /**
     * Non-null exactly while an animation is built and not yet cancelled; onDraw switches between
     * the blended and plain layouts on this.
     */
    private Bar[] bars;
    private DownloadTask downloadTask;
    /**
     * Clip length in milliseconds reported by AudioPlayer, used by the timer and when resetting
     * the text after a stop.
     */
    private long duration;

    public PlayRecordView(Context context) {
        this(context, null);
    }

    public PlayRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Redraws at once, then starts the bars or lets them wind down; it returns this so calls can
     * be chained.
     */
    public PlayRecordView setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
        if (this.playing) {
            startAnimation();
        } else {
            stopAnimation();
        }
        return this;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setColor(primaryColor);
        paint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1.5f));
        paint.setTextSize(DensityUtils.spToPx(getContext(), 14f));

        cornerRadius = DensityUtils.dpToPx(getContext(), 5);
        barSpacing = DensityUtils.dpToPx(getContext(), 2);
        barWidth = DensityUtils.dpToPx(getContext(), 1);
        padding = DensityUtils.dpToPx(getContext(), 5);

        setOnClickListener(v -> onViewClicked(v));
    }

    private void updateRects() {
        backgroundRect.set(0, 0, PlayRecordView.this.getWidth(), PlayRecordView.this.getHeight());
        // The left third of the bubble holds the duration text; bars fill the width to its right.
        waveRect.set(0, 0, PlayRecordView.this.getWidth() / 3, PlayRecordView.this.getHeight());
        // For example, a 40 px tall view with 5 px padding gives bars at most 15 px on each side
        // of the centre line.
        maxBarHeight = getHeight() / 2 - padding;
        minBarHeight = DensityUtils.dpToPxNoContext(2);
    }

    public void startAnimation() {
        // A running animator is reused, so a repeated setPlaying(true) does not rebuild the bars.
        if (animator != null && animator.isRunning()) {
            return;
        }
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (cornerRadius == 0) {
            return;
        }
        animating = true;
        // The bar count is the width right of the panel, less padding on both sides, divided by
        // one bar plus one gap; for example, (300 − 100 − 10) / (1 + 2) = 63 bars. It depends on
        // getWidth, so before layout the result is zero or negative.
        bars = new Bar[(int) ((getWidth() - waveRect.width() - padding * 2) / (barWidth + barSpacing))];
        for (int i = 0; i < bars.length; i++) {
            // Each bar starts at a random height between min and max; growing starts false, so
            // every bar first shrinks toward the minimum.
            bars[i] = new Bar((int) (minBarHeight + Math.random() * (maxBarHeight - minBarHeight)));
        }
        // The animated values are never read; the infinite linear animator only serves as a
        // per-frame tick for updateBars.
        animator = ValueAnimator.ofInt(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(4000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> updateBars(animation));
        animator.start();
    }

    private void updateBars(ValueAnimator valueAnimator) {
        if (bars == null) {
            return;
        }
        boolean start = animating;
        for (int i = 0; i < bars.length; i++) {
            Bar b = bars[i];
            // The step size depends on the index: even indexes move 2, odd multiples of 3 move 3,
            // and other odd indexes move 1. For example, i = 0 or 6 moves 2, i = 3 or 9 moves 3,
            // and i = 5 moves 1, so neighbouring bars drift out of step.
            if (b.growing && start) {
                if (i % 2 == 0) {
                    b.height += 2;
                } else if (i % 3 == 0) {
                    b.height += 3;
                } else {
                    b.height += 1;
                }
                if (b.height >= maxBarHeight) {
                    b.growing = false;
                }
            } else {
                // Once animating is false, every bar only shrinks, whatever its growing flag says.
                if (i % 2 == 0) {
                    b.height -= 2;
                } else if (i % 3 == 0) {
                    b.height -= 3;
                } else {
                    b.height -= 1;
                }
                if (b.height <= minBarHeight) {
                    b.growing = true;
                }
            }
        }
        // The animator is cancelled only after a stop and once progress has fully drained, so the
        // colour and icon fade back before the bars vanish.
        if (!start && progress <= 0) {
            cancelAnimator();
        }
        if (start) {
            if (progress < maxBarHeight) {
                progress++;
            }
        } else {
            if (progress > 0) {
                progress--;
            }
        }
        invalidate();
    }

    /**
     * Does not touch the animator; updateBars notices the cleared flag on its next ticks and runs
     * the wind-down.
     */
    public void stopAnimation() {
        animating = false;
    }

    /**
     * Clearing bars makes onDraw fall back to the plain primary bubble with no bars.
     */
    private void cancelAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
            bars = null;
        }
    }

    private void onViewClicked(View view) {
        ViewUtils.disableClickTemporarily(view);
        if (isPlaying()) {
            // 点击停止播放
            togglePlayback();
            return;
        }
        // A click while the bars are still winding down after a stop is ignored, so play cannot
        // restart mid-fade.
        if (animator == null || !animator.isRunning()) {
            // 点击播放
            togglePlayback();
        }
    }

    private void togglePlayback() {
        // AudioPlayer is shared, so there are two cases. If this view is the one playing, the
        // click only stops it, and the player's stop callback resets the view. If another clip is
        // playing, it is stopped before this one starts.
        if (AudioPlayer.isPlaying()) {
            if (isPlaying()) {
                AudioPlayer.stop();
                return;
            }
            AudioPlayer.stop();
        }
        String url = (String) getTag();
        if (url == null) {
            return;
        }
        final String path = CacheUtil.getCacheFile(App.appContext, url);
        // A non-empty cache path is played directly; otherwise the clip is downloaded to that same
        // path and played from the result.
        if (!FileUtils.isEmptyPath(path)) {
            playUrl(path);
        } else {
            if (!NetworkUtils.isNetworkAvailable(App.appContext)) {
                ToastManager.showError("\u8bf7\u68c0\u67e5\u7f51\u7edc");
                return;
            }
            ((BaseActivity) getContext()).showLoading();
            downloadTask = new DownloadTask(url, new DownloadTask.DownloadParams(url, path));
            downloadTask.setRetryCount(3).setCallback(new TaskCallback<String>() {
                @Override
                public void onStart() {
                    // The loading indicator is hidden as soon as the task starts, not when the
                    // download ends.
                    super.onStart();
                    ((BaseActivity) getContext()).hideLoading();
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    ((BaseActivity) getContext()).hideLoading();
                    ToastManager.showError("\u64ad\u653e\u9519\u8bef");
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    playUrl(result);
                    ((BaseActivity) getContext()).hideLoading();
                }
            });
            TaskManager.getInstance().executePriority(downloadTask);
        }
    }

    private void playUrl(String file) {
        // The countdown timer and the bar animation start before the player reports that playback
        // has begun.
        countdownTimer.start();
        setPlaying(true);
        PlayConfig config = PlayConfig.newBuilder(file).setStreamType(3).build();
        AudioPlayer.play(config, true, new AudioPlayer.PlaybackCallback() {
            @Override
            public void onStart() {
                // The duration is read in the player callback and applied on the main thread; a
                // non-positive value keeps the previous text.
                final int duration = AudioPlayer.getDuration();
                ThreadUtils.runOnMainThread(() -> {
                    if (duration > 0) {
                        setDuration(duration);
                    }
                });
            }

            @Override
            public void onStop() {
                stopPlayback();
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopPlayback();
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                stopPlayback();
                ThreadUtils.runOnMainThread(() -> {
                    ToastManager.showError("\u64ad\u653e\u9519\u8bef");
                });
                return false;
            }

            // Shared by stop, completion and error: it halts the countdown and, on the main
            // thread, stops the bars and shows the full length in whole seconds again.
            void stopPlayback() {
                countdownTimer.cancel();
                ThreadUtils.runOnMainThread(() -> {
                    setPlaying(false);
                    PlayRecordView.this.setText((int) (duration / 1000));
                });
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any pending download keyed by the clip URL, stops audio only if this view
        // started it, and drops the animator so no ticks reach a detached view.
        String dataSource = (String) getTag();
        if (dataSource != null) {
            TaskManager.getInstance().cancelTask(dataSource);
        }
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        if (playing) {
            AudioPlayer.stop();
            countdownTimer.cancel();
        }
        cancelAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped to 0..1; for example, with progress 6 of a 12 px maximum the ratio is 0.5.
        float ratio = progress / (float) maxBarHeight;
        if (ratio > 1f) {
            ratio = 1f;
        } else if (ratio < 0f) {
            ratio = 0f;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
        if (bars != null) {
            paint.setColor(ratio != 1f ? DensityUtils.blendColor(ratio, primaryColor, secondaryColor) : secondaryColor);
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);
            paint.setColor(primaryColor);
            canvas.drawRoundRect(waveRect, cornerRadius, cornerRadius, paint);
            // Squares off the panel's right corners so it joins the bar area with a straight edge.
            canvas.drawRect(waveRect.right - cornerRadius, waveRect.top, waveRect.right, waveRect.bottom, paint);
        } else {
            paint.setColor(primaryColor);
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);
        }

        float centerX = waveRect.width();
        int centerY = PlayRecordView.this.getHeight() / 2;

        if (durationText != null) {
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is centred horizontally in the left panel; its baseline sits a quarter of
            // the font height below the centre line.
            canvas.drawText(durationText, centerX / 2, centerY + textOffset / 2, paint);
        }

        paint.setStrokeCap(Paint.Cap.ROUND);
        if (bars != null) {
            paint.setColor(primaryColor);
            // Bars start one gap after the panel and padding, then step by one gap plus one bar
            // width.
            int sx = (int) (padding + centerX + barSpacing);
            for (Bar b : bars) {
                int h = b.height;
                if (h < minBarHeight) {
                    h = minBarHeight;
                } else if (h > maxBarHeight) {
                    h = maxBarHeight;
                }
                canvas.drawLine(sx, centerY - h, sx, h + centerY, paint);
                sx += (barSpacing + barWidth);
            }
        }

        // While playing, the three-line icon fades out by ratio 0.5; after a stop it stays fully
        // visible until ratio 0.5 and then fades. For example, ratio 0.25 while playing gives 0.5,
        // and ratio 0.75 after a stop gives 0.5.
        float alpha = isPlaying() ? 1 - ratio * 2 : (1 - ratio) * 2;
        if (alpha > 1f) {
            alpha = 1f;
        }
        if (alpha > 0f) {
            paint.setColor(DensityUtils.applyAlpha(0xFFFFFFFF, alpha));
            // Three white lines at the panel edge, 3, 6 and 9 bar widths tall on each side, each
            // scaled by alpha.
            int h = 3 * barWidth;
            int x = (int) centerX;
            for (int i = 0; i < 3; i++) {
                canvas.drawLine(x, centerY - h * alpha, x, centerY + h * alpha, paint);
                h += (3 * barWidth);
                x += (barSpacing + 2 * barWidth);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float height = fontMetrics.bottom - fontMetrics.top;
        digitWidth = paint.measureText("0");
        textOffset = height / 2;
        updateRects();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // startAnimation refuses to run while the view is hidden, so this resumes the bars once
        // the view shows again during playback.
        if (animating && visibility == VISIBLE) {
            startAnimation();
        }
    }

    /**
     * Takes milliseconds and shows whole seconds; for example, 45300 shows 45.
     */
    public void setDuration(long dur) {
        duration = dur;
        setText((int) (duration / 1000));
    }

    private void setText(int num) {
        durationText = String.format(Locale.getDefault(), "%d\"", num);
        invalidate();
    }

    // Ticks every 500 ms while playing to show the remaining seconds
    private CountDownTimer countdownTimer = new CountDownTimer(360L * 24 * 60 * 60 * 1000, 500) {
        @Override
        public void onTick(long time) {
            if (AudioPlayer.isPlaying()) {
                int currPos = AudioPlayer.getCurrentPosition();
                // Shows the remaining whole seconds; for example, a 12500 ms clip at position 3000
                // shows 9. The 360-day total means the timer in effect runs until cancelled.
                PlayRecordView.this.setText((int) ((duration - currPos) / 1000));
            }
        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Height is a half-length drawn above and below the centre line; growing flips at the min and
     * max bounds in updateBars.
     */
    private static class Bar {
        public boolean growing;
        public int height;

        public Bar(int height) {
            this.height = height;
        }
    }

}
