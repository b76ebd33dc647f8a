/*
 * Shows the session user's own video, or a sample clip when the user has none, and lets the user
 * add, replace or delete it. A bottom dialog offers two sources: the Qupai recorder (request code
 * 0), or the picture selector (code 1) followed by the clip launcher (code 2). onActivityResult
 * sends each code to its handler. Each upload or delete runs as an ApiTask that stays in
 * requestTasks while it runs. On success the user is re-read from UserSession, and loadFromIntent
 * resets the title, buttons, hint and player. The user field is set in shouldAbortCreate, and
 * every later method reads it.
 */
package me.jaldavan.ui.activity.self;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;
import java.util.List;

import me.jaldavan.app.AppFlags;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.video.VideoClipLauncher;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.VideoPlayActivity;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.QupaiInitializer;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

public class VideoSubmitActivity extends VideoPlayActivity implements View.OnClickListener {

    /**
     * Copy of the session user, replaced from UserSession after each successful upload or delete
     * so that loadFromIntent shows the current video and state.
     */
    private User user;
    /**
     * Created once in initData and reused for every delete, while each upload builds its own
     * UserApi.
     */
    private UserApi deleteRequest;

    private View deleteButton;
    private TextView addVideoButton;
    private TextView changeVideoButton;
    private TextView hintText;

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Reads the user before the layout is built; a null session user aborts creation, which
        // lets the later methods use user without null checks.
        user = UserSession.getUser();
        return user == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_submit_video;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        deleteRequest = new UserApi(activity);

        // loadFromIntent writes to these views, so they must be assigned before anything calls it,
        // including the upload and delete callbacks.
        hintText = (TextView) findViewById(R.id.tv_hint);
        addVideoButton = (TextView) findViewById(R.id.btn_add_video);
        deleteButton = findViewById(R.id.btn_delete);
        changeVideoButton = (TextView) findViewById(R.id.btn_change_video);
        setClickListeners(this, R.id.btn_add_video, R.id.btn_change_video, R.id.btn_delete);
        super.initData(savedInstanceState);
        // Runs before the user can reach launchRecorder, which builds its editor info through
        // QupaiInitializer.
        QupaiInitializer.init(getApplication());
    }

    /**
     * Opens this screen from another BaseActivity and plays that activity's enter-from-right
     * transition.
     */
    public static void start(BaseActivity context) {
        Intent intent = new Intent(context, VideoSubmitActivity.class);
        context.startActivity(intent);
        context.enterFromRight();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes with the left transition, the mirror of the enterFromRight used by start.
        enterFromLeft();
    }

    @Override
    protected void loadFromIntent() {
        String url;
        String thumbnailUrl;

        // Picks the play URL and thumbnail from user and sets the title, buttons and hint to
        // match; it is called again after each successful upload or delete.
        String video = user.getVideo();
        thumbnailUrl = user.getVideoThumbnail();
        if (StringUtils.isEmpty(video)) {
            // no own video yet: show the example video for the user's sex
            showHintText(null, false);
            setTitle(R.string.str_example_video);
            addVideoButton.setVisibility(View.VISIBLE);
            changeVideoButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // Sex 0 selects the first sample clip under the CDN base URL and any other value
            // selects the second; the thumbnail below uses the same split, so sex 0 also gets the
            // bg_video_default_woman asset.
            url = user.getSex() == 0 ? AppFlags.getCdnBaseUrl() + "media/f1dc089c34e6457ca93327dc454ce2ab.mp4"
                    : AppFlags.getCdnBaseUrl() + "media/969411c6ccb24a62a6d2503acc4c2248.mp4";
            thumbnailUrl = user.getSex() == 0 ? "asset://image/bg_video_default_woman.png"
                    : "asset://image/bg_video_default_man.png";
        } else {
            url = video;
            setTitle(R.string.user_title_video);
            // INVISIBLE rather than GONE keeps the add button's space in the layout while the
            // change button shows.
            addVideoButton.setVisibility(View.INVISIBLE);
            changeVideoButton.setVisibility(View.VISIBLE);
            int videoState = user.getVideoState();
            // State 2 hides delete and shows the video_auth_ing hint on the theme background, and
            // state 0 shows video_auth_fail on red. Any other state keeps delete visible with no
            // hint, so state 1, for example, shows delete and hides the hint.
            deleteButton.setVisibility(videoState == 2 ? View.GONE : View.VISIBLE);
            if (videoState == 2) {
                showHintText(getResources().getString(R.string.video_auth_ing), false);
            } else if (videoState == 0) { // 视频未通过
                showHintText(getResources().getString(R.string.video_auth_fail), true);
            } else {
                showHintText(null, false);
            }
        }
        loadVideo(url, thumbnailUrl);
    }

    private void showHintText(String hintContent, boolean isRed) {
        // A null or empty text hides the hint but keeps its space; otherwise isRed chooses between
        // the red and the theme background.
        if (TextUtils.isEmpty(hintContent)) {
            hintText.setVisibility(View.INVISIBLE);
            return;
        }
        hintText.setText(hintContent);
        hintText.setVisibility(View.VISIBLE);
        hintText.setBackgroundResource(isRed ? R.drawable.bg_red_corner : R.drawable.btn_bg_theme_corner);
    }

    public void showVideoSourceDialog() {
        BottomListDialog dialog = new BottomListDialog(this) {
            @Override
            protected int getLayoutId() {
                return R.layout.dialog_title_list;
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                TextView title = (TextView) contentView.findViewById(R.id.tv_title);
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.video_auth_hint);
            }
        };
        // Item order matters, because chooseVideoSource treats position 0 as recording and
        // position 1 as picking a file; any other position does nothing.
        dialog.setItems(getResources().getStringArray(R.array.select_video_source));
        dialog.setItemClickListener(position -> chooseVideoSource(position));
        dialog.show();
    }

    private void chooseVideoSource(int position) {
        switch (position) {
            case 0:
                // Recording needs both camera and microphone; a grant opens the recorder through
                // launchRecorder, and a denial goes to onCameraPermissionDenied.
                AndPermission.with(this)
                        .runtime()
                        .permission(
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO)
                        .rationale((context, data, executor) -> showCameraRationale(context, data, executor))
                        .onDenied(data -> onCameraPermissionDenied(data))
                        .onGranted(data -> onCameraPermissionGranted(data))
                        .start();
                break;
            case 1:
                // Opens the picker without a camera entry; request code 1 sends its result to
                // handlePictureResult.
                PictureSelector.open(this, new PictureConfig.Builder()
                         .setShowCamera(false)
                         .setType(2)
                         .setSelectMode(2)
                         .build(), 1);
                break;
        }
    }

    private void showCameraRationale(Context context, List<String> data, RequestExecutor executor) {
        // Passes the executor to the confirm dialog, so the user's answer continues or cancels the
        // pending permission request.
        ViewUtils.showConfirmDialog(this,
                "需要相机权限才能开始拍摄！", executor);
    }

    private void onCameraPermissionGranted(List<String> data) {
        launchRecorder();
    }

    private void onCameraPermissionDenied(List<String> data) {
        // A permission the user denied for good can only be granted in system settings, so a
        // settings dialog appears; after a one-off denial a toast is enough, and the next tap asks
        // again.
        boolean isDeclined = AndPermission.hasAlwaysDeniedPermission(this, data);
        if (isDeclined) {
            ViewUtils.showPermissionSettingsDialog(this,
                    "需要相机权限才能开始拍摄，去设置一下？", false);
        } else {
            ToastManager.showError("需要相机权限才能开始拍摄！");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results return here, so super.onActivityResult is not reached for them either.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                // Code 0 is the recorder output from launchRecorder; its path is uploaded with the
                // first thumbnail as the cover, or with an empty cover when no thumbnail came
                // back.
                com.duanqu.qupai.projectclient.EditResult result = new com.duanqu.qupai.projectclient.EditResult(data);
                String videoPath = result.getPath();
                String[] thumbnail = result.getThumbnail();
                String coverPath = thumbnail != null && thumbnail.length > 0 ? thumbnail[0] : "";
                ApiTask task = new UserApi(this)
                        .uploadVideo(videoPath, coverPath)
                        .startWithListener(new DefaultTaskListener() {

                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                // Re-reads the session user so that loadFromIntent sees the new
                                // video and its state.
                                user = UserSession.getUser();
                                loadFromIntent();
                            }

                            @Override
                            public void onFailure(ApiResult result, boolean isCanceled) {
                                super.onFailure(result, isCanceled);
                            }

                            @Override
                            public void onFinish(ApiTask task) {
                                super.onFinish(task);
                                // Removes the finished task from requestTasks, which holds each
                                // upload or delete while it runs.
                                requestTasks.remove(task);
                            }
                        });
                requestTasks.add(task);
                break;
            case 1:
                handlePictureResult(data);
                break;
            case 2:
                handleVideoResult(data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handlePictureResult(Intent data) {
        List<PictureMedia> result = PictureSelector.obtainResult(data);
        // Only the first selected item is used; an empty selection or a blank path falls through
        // to the error toast.
        if (result.size() > 0) {
            PictureMedia media = result.get(0);
            String videoPath = media.getPath();
            if (!FileUtils.isEmptyPath(videoPath)) {
                // Sends the chosen file to the clip launcher, whose result comes back as request
                // code 2.
                VideoClipLauncher.start(this, videoPath, 2);
                return;
            }
        }
        ToastManager.showError("视频处理失败");
    }

    private void handleVideoResult(Intent data) {
        // A null media or a blank path means clipping produced no file, and the method ends with
        // the error toast.
        PictureMedia media = VideoClipLauncher.getPictureResult(data);
        if (media != null) {
            String videoPath = media.getPath();
            if (!FileUtils.isEmptyPath(videoPath)) {
                ApiTask task = new UserApi(this)
                        .uploadVideo(videoPath, "")
                        .startWithListener(new DefaultTaskListener() {

                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                user = UserSession.getUser();
                                loadFromIntent();
                            }

                            @Override
                            public void onFinish(ApiTask task) {
                                super.onFinish(task);
                                requestTasks.remove(task);
                            }
                        });
                requestTasks.add(task);
                return;
            }
        }
        ToastManager.showError("视频处理失败");
    }

    @Override
    public void onClick(View v) {
        // Ignores repeated taps on the same view within the recent-click window of ViewUtils.
        if (ViewUtils.isRecentlyClicked(v)) return;
        switch (v.getId()) {
            case R.id.btn_add_video:
            case R.id.btn_change_video:
                showVideoSourceDialog();
                break;
            case R.id.btn_delete:
                // Dialog id 2 builds no dialog of its own; onCreateDialog opens the delete
                // confirmation directly.
                showDialog(2);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 returns a tip dialog with the dialog_video_error text. Id 2 opens showDeleteConfirm
        // and then, like any other id, returns whatever the base class returns.
        if (id == 1) {
            Dialog dialog = new TipDialog(activity,
                    getString(R.string.dialog_video_error),
                    getString(R.string.str_ok),
                    null) {
                @Override
                public void onConfirmClick(View v) {
                    super.onConfirmClick(v);
                }
            };
            return dialog;
        } else if (id == 2) {
            showDeleteConfirm();
        }
        return super.onCreateDialog(id);
    }

    private void launchRecorder() {
        // Both output files are named from the current time and placed in the files cache
        // directory: an .mp4 for the video and a .jpg for the thumbnail.
        File videoFile = new File(CacheUtil.getFilesCacheDir(this).getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".mp4");
        File imgFile = new File(CacheUtil.getFilesCacheDir(this).getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".jpg");
        // Opens the record page with request code 0, which onActivityResult handles as a finished
        // recording.
        new QupaiServiceImpl.Builder()
                .setEditorCreateInfo(QupaiInitializer.createEditorInfo(videoFile.getAbsolutePath(), imgFile.getAbsolutePath()))
                .build()
                .showRecordPage(this, 0);
    }

    private void showDeleteConfirm() {
        new ConfirmDialog(this, "确定删除？") {
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                // Runs the delete through the shared deleteRequest; on success the user is re-read
                // and loadFromIntent redraws the screen from it.
                ApiTask task = deleteRequest.deleteVideo().startWithListener(new DefaultTaskListener() {

                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        user = UserSession.getUser();
                        loadFromIntent();
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                });
                requestTasks.add(task);
            }
        }.show();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return true;
    }
}
