/*
 * Lets the signed-in user record, replay, upload, reset or delete a voice clip, with layout driven
 * by state. STATE_START shows the hold-to-record view. STATE_END shows the saved voice with a
 * delete button. STATE_COMPLET shows a new take with a complete button. initViews picks the first
 * state from the session user's voice and, for a remote voice with no cache entry, downloads it.
 * The recorder callback moves the dialog to STATE_COMPLET once a take lasts at least 3 seconds.
 * voicePath and voiceDuration are shared by playback and upload. A timer polls AudioPlayer to
 * drive the play progress, and dismiss releases the recorder listener, timer, player and download.
 */
package me.jaldavan.ui.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.sound.player.PlayConfig;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.service.audio.AudioPlayer;
import me.jaldavan.service.audio.VoiceRecorder;
import me.jaldavan.service.listener.ChangeListener;
import me.jaldavan.service.listener.ErrorListener;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.CalendarUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.CountDownTimer;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.task.DownloadTask;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.PlayView;
import me.jaldavan.widget.RecordView;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 录音对话框
 * <p>
 */
public class RecordDialog extends BaseDialog implements View.OnClickListener, RecordView.RecordListener {
    /**
     * The three states are checked at compile time through the STATE_MODE annotation on state and
     * setState.
     */
    private static final int STATE_START = 0;
    private static final int STATE_END = 1;
    private static final int STATE_COMPLET = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_START, STATE_END, STATE_COMPLET})
    private @interface STATE_MODE {
    }
    /**
     * Called at most once, after a successful delete or upload, and then set to null.
     */
    private ChangeListener recordListener;
    private ErrorListener recordErrorListener;
    private TextView titleView;
    private RecordView recordView;
    private PlayView playView;
    private View recordedLayout;
    private TextView sureButton;
    private TextView resetButton;


    /**
     * Holds a local path, a cache path or a remote URL, and the URL stays in place until a
     * download succeeds. clearRecord sets it to null, and then playVoice does nothing and
     * submitRecord returns early.
     */
    private String voicePath;
    private long voiceDuration;

    @STATE_MODE
    private int state;

    private DownloadTask downloadTask;

    /**
     * The total is 360 days in milliseconds (31,104,000,000), which the l suffix keeps as a long
     * so the product does not overflow an int. With a tick every 20 ms it effectively never
     * finishes, so it must be stopped with cancel. While playView shows playing, each tick sets
     * progress to position over duration, for example 1500 / 6000 = 0.25. Once playView stops
     * showing playing, the timer cancels itself.
     */
    private CountDownTimer progressTimer = new CountDownTimer(360 * 24 * 60 * 60 * 1000l, 20) {

        @Override
        public void onTick(long millisUntilFinished) {
            if (playView.isPlaying()) {

                if (AudioPlayer.isPlaying()) {
                    currentPosition = AudioPlayer.getCurrentPosition();
                    playDuration = AudioPlayer.getDuration();
                    float newProg = (float) currentPosition / playDuration;
                    // The progress is only pushed to playView when it changes, which avoids
                    // redundant updates at a 20 ms rate.
                    if (playView.getProgress() != newProg) {
                        playView.setProgress(newProg);
                    }
                }
            } else {
                cancel();
            }
        }

        @Override
        public void onFinish() {

        }

    };

    /**
     * These hold the last polled playback values. They are reset to 0 on completion or error and
     * kept on a plain stop.
     */
    private int currentPosition;
    private int playDuration;

    /**
     * Registered with VoiceRecorder in onRecordStart and unregistered in dismiss.
     */
    VoiceRecorder.RecordListenerAdapter playerCallback = new VoiceRecorder.RecordListenerAdapter() {
        @Override
        public void onFinished(long duration, File file) {

            // 录音不足3秒视为无效
            if (duration >= 3000L) {
                // Stops any unfinished download of the old voice before voicePath is replaced.
                cancelDownload();
                titleView.setText(R.string.record_title);
                voicePath = file.getAbsolutePath();
                voiceDuration = duration;
                setState(STATE_COMPLET);
            } else {
                ToastManager.showErrorRes(R.string.record_limit);
                clearRecord();
                if (file != null && file.exists()) {
                    file.delete();
                }
            }

        }

        @Override
        public void onStop() {
            clearRecord();
        }

        @Override
        public void onAmplitude(int amplitude) {
            super.onAmplitude(amplitude);
            // The value passed here is shown in the title through CalendarUtils.formatDuration.
            titleView.setText(CalendarUtils.formatDuration(amplitude));
        }

        ;

        @Override
        public void onCancel() {
            // A cancel from the recorder resets the record view and shows the record_perssiom
            // error toast.
            clearRecord();
            ToastManager.showErrorRes(R.string.record_perssiom);
        }

        ;
    };

    public RecordDialog(Context context) {
        super(context);
    }

    @Override
    public View createContentView(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_record, parent, false);
        initViews(v);
        return v;
    }

    public RecordDialog setRecordErrorListener(ErrorListener recordErrorListener) {
        this.recordErrorListener = recordErrorListener;
        return this;
    }

    public RecordDialog setRecordListener(ChangeListener listener) {
        this.recordListener = listener;
        return this;
    }

    /**
     * Finds the views, then dismisses right away when no user is signed in. A saved voice opens in
     * STATE_END with its duration parsed from the path; no saved voice opens in STATE_START.
     */
    private void initViews(View v) {
        titleView = (TextView) v.findViewById(R.id.tv_title);
        recordView = (RecordView) v.findViewById(R.id.record_view);
        recordView.setListener(this);
        recordView.setText(R.string.record_hold_start);
        playView = (PlayView) v.findViewById(R.id.play_view);
        playView.setOnClickListener(this);

        recordedLayout = v.findViewById(R.id.layout_recorded);
        sureButton = (TextView) v.findViewById(R.id.btn_sure);
        sureButton.setOnClickListener(this);
        resetButton = (TextView) v.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);
        ViewUtils.setDefaultTouchFeedback(sureButton);
        ViewUtils.setDefaultTouchFeedback(resetButton);

        final User user = UserSession.getUser();
        if (null == user) {
            dismiss();
            return;
        }
        final String localPath = user.getVoice();
        if (!TextUtils.isEmpty(localPath)) {
            setState(STATE_END);
            voicePath = localPath;
            voiceDuration = StringUtils.parseVoiceDuration(voicePath);
            // A path that does not start with "http" is used as is, with no caching or download.
            if (!localPath.startsWith("http")) {
                return;
            }

            // A cached copy is used directly. Without one, the URL is downloaded into the cache
            // path, and playback uses the URL until the download succeeds.
            String cachePath = CacheUtil.getCacheFile(App.appContext, localPath);

            if (!FileUtils.isEmptyPath(cachePath)) {
                voicePath = cachePath;
            } else {

                // The loading indicator goes on the current activity and is hidden again on start,
                // on error or on success of the download.
                BaseActivity ac = AppManager.getInstance().getCurrentActivity();
                if (ac != null) {
                    ac.showLoading();
                }

                downloadTask = new DownloadTask(localPath, new DownloadTask.DownloadParams(localPath, cachePath));
                downloadTask.setPriority(3).setCallback(new TaskCallback<String>() {

                    private void hideLoading() {
                        BaseActivity ac = AppManager.getInstance().getCurrentActivity();
                        if (ac != null) {
                            ac.hideLoading();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        hideLoading();
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        hideLoading();
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        // A successful download swaps voicePath for the local file path.
                        voicePath = result;
                        hideLoading();
                    }

                });

                TaskManager.getInstance().executePriority(downloadTask);
            }
        } else {
            setState(STATE_START);

        }

    }

    /**
     * Cancels only a download that is still running and drops the reference to it; a finished task
     * is left alone.
     */
    private void cancelDownload() {
        if (null != downloadTask && !downloadTask.isDone()) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Only the three constants change the layout; any other value dismisses the dialog. STATE_END
     * also resets the progress to 0, while STATE_COMPLET leaves the progress as it is.
     */
    private void setState(@STATE_MODE int state) {
        this.state = state;
        if (state == STATE_START) {
            titleView.setText(R.string.record_title);
            recordedLayout.setVisibility(View.INVISIBLE);
            recordView.setVisibility(View.VISIBLE);
            recordView.setEnabled(true);
        } else if (state == STATE_END) {
            titleView.setText(R.string.record_title_self);
            recordedLayout.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.INVISIBLE);
            playView.setProgress(0f);
            sureButton.setText(R.string.str_delete);
            playView.setPlaying(false);

        } else if (state == STATE_COMPLET) {
            titleView.setText(R.string.record_title_self);
            recordedLayout.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.INVISIBLE);
            playView.setPlaying(false);
            sureButton.setText(R.string.str_complete);
        } else {
            dismiss();
        }
    }

    @Override
    public void onRecordStart() {
        recordView.setText(R.string.record_let_end);
        titleView.setText(R.string.record_preper);
        // The listener is set before recording starts, so callbacks from this take reach
        // playerCallback.
        VoiceRecorder.setListener(playerCallback);
        VoiceRecorder.startRecording(60, false);
    }

    @Override
    public void onRecordStop() {
        // The record view is disabled only when a take is in progress; clearRecord enables it
        // again. The recorder is cancelled either way.
        if (VoiceRecorder.isRecording()) {
            recordView.setEnabled(false);
        }
        VoiceRecorder.cancel();
    }

    /**
     * Returns the record view to idle and drops voicePath, so a discarded take cannot be played or
     * uploaded.
     */
    protected void clearRecord() {
        recordView.setEnabled(true);
        recordView.setText(R.string.record_hold_start);
        recordView.stop();
        titleView.setText(R.string.record_title);
        this.voicePath = null;

    }

    /**
     * 删除或上传语音
     */
    private void submitRecord() {
        // Stops playback before any request. In STATE_END the dialog closes at once and the remote
        // voice is deleted. In STATE_COMPLET with a usable path the take is uploaded and the
        // dialog closes only on success; on failure the dialog stays open and recordErrorListener
        // is told. Any other case returns without a request.
        AudioPlayer.stop();
        ApiTask task = null;
        DefaultTaskListener listener = null;
        if (state == STATE_END) {
            dismiss();
            task = new UserApi(AppManager.getInstance().getLastActivity()).deleteVoice();
            listener = new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    if (null != recordListener) {
                        recordListener.onChange();
                        recordListener = null;
                    }
                }
            };

        } else {
            if (state != STATE_COMPLET || FileUtils.isEmptyPath(voicePath)) {
                return;
            }
            task = new UserApi(AppManager.getInstance().getLastActivity()).uploadVoice(voicePath, voiceDuration);
            listener = new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    if (null != recordListener) {
                        recordListener.onChange();
                        recordListener = null;
                    }
                    dismiss();
                }

                @Override
                public void onFailure(ApiResult result, boolean afterProcess) {
                    super.onFailure(result, afterProcess);
                    if (null != recordErrorListener) {
                        recordErrorListener.onError();
                    }
                }
            };

        }
        task.startWithListener(listener);

    }

    /**
     * 重置录音
     */
    private void resetRecord() {
        AudioPlayer.stop();
        // Only the state changes here; voicePath stays set until clearRecord runs or a new take
        // finishes.
        setState(STATE_START);
    }

    /**
     * 播放音频
     */
    protected void playVoice() {
        // Toggles playback, and a null voicePath makes taps do nothing. The timer is started only
        // when it is not already running, so repeated plays never stack timers.
        if (null != voicePath) {
            if (!playView.isPlaying()) {
                playView.setPlaying(true);
                if (!progressTimer.isRunning()) {

                    progressTimer.start();
                }
                AudioPlayer.play(PlayConfig.newBuilder(voicePath).setStreamType(3).build(), true, new AudioPlayer.PlaybackCallback() {

                    private void showPlayError() {
                        ToastManager.showError("播放错误");
                    }

                    private void resetUi() {
                        titleView.setText(R.string.record_title_self);
                        playView.setPlaying(false);
                    }

                    // Cancels the timer in every case. isFinish is true for completion and error,
                    // which zero the polled position; a plain stop keeps it. The UI reset is
                    // posted through runOnMainThread, so views are touched on the main thread
                    // whichever thread sends the callback.
                    void finishPlayback(boolean isFinish) {
                        if (progressTimer.isRunning()) {
                            progressTimer.cancel();
                        }

                        if (isFinish) {
                            currentPosition = 0;
                            playDuration = 0;
                        }

                        ThreadUtils.runOnMainThread(() -> {
                            resetUi();
                        });
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {
                        finishPlayback(false);
                    }

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        finishPlayback(true);
                    }

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        finishPlayback(true);

                        ThreadUtils.runOnMainThread(() -> {
                            showPlayError();
                        });

                        return false;
                    }
                });

            } else {
                // A tap while playing stops playback; the callback's onStop then resets the title
                // and timer.
                playView.setPlaying(false);
                AudioPlayer.stop();
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void dismiss() {
        // After the parent closes the window, this unregisters the recorder callback, stops the
        // timer, stops the player when playView shows playing, and cancels any unfinished
        // download.
        super.dismiss();
        VoiceRecorder.setListener(null);
        if (progressTimer.isRunning()) {
            progressTimer.cancel();
        }
        if (playView.isPlaying()) {
            AudioPlayer.stop();
        }
        cancelDownload();
    }

    @Override
    public void onClick(View v) {
        // Blocks repeated taps, so one press cannot send two uploads or deletes.
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.btn_sure:
                submitRecord();
                break;
            case R.id.btn_reset:
                resetRecord();
                break;
            case R.id.play_view:
                playVoice();
                break;
            default:
                break;
        }
    }
}
