/*
 * Shows the device's images or videos in a grid grouped by folder, lets the user pick them, and
 * returns the picks to the caller under the "result" extra. initData starts a storage permission
 * request, and on grant loadFolders runs a LoadMediaFolderTask. Its result replaces folders, is
 * cached in AlbumHolder, and reaches PictureGridAdapter through updateFolderDisplay. The inherited
 * selectedMedias list drives the bottom bar. Camera, crop and preview screens report back through
 * onActivityResult with request codes 99, 100 and 101. Each path ends in finishWithResult,
 * sometimes after a CompressTask.
 */
package me.jaldavan.component.picture.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.BaseFileProvider;
import me.jaldavan.R;
import me.jaldavan.component.picture.adapter.PictureGridAdapter;
import me.jaldavan.component.picture.compress.CompressTask;
import me.jaldavan.component.picture.compress.PictureCropImageActivity;
import me.jaldavan.component.picture.loader.AlbumHolder;
import me.jaldavan.component.picture.loader.LoadMediaFolderTask;
import me.jaldavan.component.picture.model.IPicture;
import me.jaldavan.component.picture.model.PictureClassify;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.model.PictureMediaFolder;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.model.event.PayloadEvent;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.manager.FixGridLayoutManager;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;

public class PictureImageGridActivity extends BaseActivity2 implements View.OnClickListener, PictureGridAdapter.OnPictureSelectListener, PictureAlbumPopup.OnAlbumSelectListener {
    public final String TAG = PictureImageGridActivity.class.getSimpleName();
    /**
     * Name of the folder on screen, matched against PictureMediaFolder names; null or empty falls
     * back to the first folder and to the type's "all" label in the title.
     */
    private String folderName;
    /**
     * Absolute path of the temp file handed to the camera; set just before launching it, read back
     * in handleCameraResult, and kept in the saved state so it survives recreation while the
     * camera is open.
     */
    private String cameraPath;
    private TextView stickyHeaderView;
    private RecyclerView recyclerView;
    private RelativeLayout bottomLayout;
    private TextView titleView;
    private TextView okView;
    private View okLayout;
    private View previewView;
    private TextView imageNumView;
    private View arrowView;
    /**
     * Last folder scan; checked so only one scan runs at a time and cancelled when the activity is
     * destroyed.
     */
    private LoadMediaFolderTask loadTask;
    private PictureGridAdapter adapter;
    /**
     * Folder list on screen; index 0 is treated as the "all" folder by updateFolderDisplay's
     * fallback and by handleCameraResult.
     */
    private List<PictureMediaFolder> folders = new ArrayList<>();

    /**
     * Passes the permission executor to the confirm dialog so the dialog's answer decides whether
     * the request goes on.
     */
    private void showStorageRationale(Context context, List<String> permissions, RequestExecutor executor) {
        ViewUtils.showConfirmDialog(this, "需要存储卡读取权限才能读取相册", executor);
    }

    /**
     * Matches by the parent directory's simple name, not its full path. For example,
     * /sdcard/DCIM/Camera/a.jpg looks for a folder named "Camera". If none exists, a new one is
     * appended with that directory's absolute path and this file as its first image.
     */
    private PictureMediaFolder findOrCreateFolder(String path, List<PictureMediaFolder> targetFolders) {
        File imageFile = new File(path);
        File folderFile = imageFile.getParentFile();

        PictureMediaFolder targetFolder = null;

        for (PictureMediaFolder folder : targetFolders) {
            if (folder.getName().equals(folderFile.getName())) {
                targetFolder = folder;
                break;
            }
        }

        if (targetFolder == null) {
            targetFolder = new PictureMediaFolder();
            targetFolder.setName(folderFile.getName());
            targetFolder.setPath(folderFile.getAbsolutePath());
            targetFolder.setFirstImagePath(path);
            targetFolders.add(targetFolder);
        }

        return targetFolder;
    }

    /**
     * Expects the returned intent to carry the same "path" and "resultPath" keys that startCrop
     * sends. A missing key shows an error and leaves the screen open.
     */
    private void handleCropResult(Intent data) {
        if (data == null) {
            return;
        }
        String selectPath = data.getStringExtra("path");
        String cropPath = data.getStringExtra("resultPath");
        if (selectPath == null || cropPath == null) {
            ToastManager.showError("图片裁切失败！");
            return;
        }
        // Stores the crop path on the matching grid item when it is in the current list; otherwise
        // a new media is built just to carry the result.
        List<PictureMedia> medias = adapter.getMedias();
        PictureMedia selected = null;
        for (PictureMedia it : medias) {
            if (selectPath.equals(it.getPath())) {
                it.setCutPath(cropPath);
                selected = it;
                break;
            }
        }
        if (selected == null) {
            selected = new PictureMedia(selectPath, config.getType());
            selected.setCutPath(cropPath);
        }
        finishWithMedia(selected);
    }

    /**
     * Adds a placeholder "all" folder only when the list is empty, so handleCameraResult can call
     * folders.get(0). Type 1 gets the all-image label, type 2 the all-video label, and any other
     * type an empty name.
     */
    private void ensureAllFolder(List<PictureMediaFolder> localFolders) {
        if (localFolders.size() == 0) {
            PictureMediaFolder newFolder = new PictureMediaFolder();
            String folderName = "";
            switch (config.getType()) {
                case 1:
                    folderName = getString(R.string.picture_all_image);
                    break;
                case 2:
                    folderName = getString(R.string.picture_all_video);
                    break;
                default:
                    break;
            }
            newFolder.setName(folderName);
            newFolder.setPath("");
            newFolder.setFirstImagePath("");
            newFolder.setType(config.getType());
            localFolders.add(newFolder);
        }
    }

    /**
     * A null or empty list returns without finishing. Otherwise loading is shown and the
     * compressor runs with the config's height, width and flag. The success callback finishes with
     * the compressed list and then hides loading.
     */
    private void compressMedias(List<PictureMedia> medias) {
        if (medias == null || medias.size() == 0) {
            return;
        }
        showLoading(false);
        CompressTask compress = new CompressTask("图片选择结果压缩", new CompressTask.CompressOptions(medias, config.getCompressH(), config.getCompressW(), config.getCompressFlag()));
        compress.setCallback(new TaskCallback<List<PictureMedia>>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(List<PictureMedia> res) {
                super.onSuccess(res);
                finishWithResult(res);
                hideLoading();
            }
        });
        TaskManager.getInstance().executePriority(compress);
    }

    /**
     * Scanning starts only after storage access is granted.
     */
    private void onStorageGranted(List<String> permissions) {
        loadFolders();
    }

    /**
     * Permanent denial leads to a settings dialog; a one-time denial only shows a toast.
     */
    private void onStorageDenied(List<String> permissions) {
        // 是否有不再提示的权限。
        if (AndPermission.hasAlwaysDeniedPermission(PictureImageGridActivity.this, permissions)) {
            // 如果用户选择了不再提示并拒绝授权，那么根据需求来进行处理，例如弹窗解释权限的作用。
            ViewUtils.showPermissionSettingsDialog(this, "需要存储卡读取权限才能读取相册，去设置一下？", false);
        } else {
            ToastManager.showError("需要存储卡读取权限才能读取相册！");
        }
    }

    /**
     * Picks the folder named folderName and shows its media. The camera tile appears only when
     * that folder is first in the list and the config allows it. Example: with [All, Camera,
     * Screenshots] and folderName "Camera", the index is 1, so there is no camera tile.
     */
    private void updateFolderDisplay() {
        PictureMediaFolder targetFolder = null;
        boolean firstItem = true;
        int currentIndex = 0;
        for (PictureMediaFolder folder : folders) {
            if (folder.getName().equals(folderName)) {
                targetFolder = folder;
                firstItem = currentIndex == 0;
                break;
            }
            currentIndex++;
        }

        // An unknown or null name falls back to the first folder with the camera tile allowed.
        if (targetFolder == null && folders.size() > 0) {
            targetFolder = folders.get(0);
            firstItem = true;
        }

        if (folderName != null && !"".equals(folderName)) {
            titleView.setText(folderName);
        } else {
            switch (config.getType()) {
                case 1:
                    titleView.setText(getString(R.string.picture_all_image));
                    break;
                case 2:
                    titleView.setText(getString(R.string.picture_all_video));
                    break;
                default:
                    break;
            }
        }

        adapter.setShowCamera(firstItem && config.isShowCamera());
        if (targetFolder != null) {
            adapter.setMedias(targetFolder.getImages());
        }

        // AlbumHolder is a singleton that also holds the folder list across activity instances.
        AlbumHolder.getInstance().setCurrentFolder(targetFolder);
        recyclerView.scrollToPosition(0);
        // After scrolling to the top, the sticky header shows the date of the first item when that
        // item is a date group.
        IPicture media = adapter.getItems().get(0);
        if (media instanceof PictureClassify) {
            stickyHeaderView.setText(StringUtils.formatDate(media.getLastUpdateAtDay()));
        }
    }

    /**
     * The scanner broadcast asks the system to index the new file. In single mode (2) a photo goes
     * to crop, to compression or straight back, in that order of preference. Otherwise the capture
     * is inserted at the head of its folder and of the "all" folder, and is auto-selected if there
     * is room.
     */
    private void handleCameraResult() {
        File cameraFile = new File(cameraPath);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)));

        // select mode 2: single selection
        if (config.getSelectMode() == 2) {
            PictureMedia media = new PictureMedia(cameraPath, config.getType());
            if (config.isEnableCrop() && config.getType() == 1) {
                startCrop(media);
            } else if (config.isCompress() && config.getType() == 1) {
                compressMedias(DensityUtils.toMediaList(media));
            } else {
                finishWithResult(DensityUtils.toMediaList(media));
            }
        } else {
            // For video, duration is the metadata value in milliseconds; a bad source is caught
            // and leaves 0.
            int duration = 0;
            if (config.getType() == 2) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(cameraFile.getPath());
                    duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // For photos the field gets the first 10 digits of the millisecond clock, which
                // equals dividing by 1000 while that count has 13 digits.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                duration = Integer.parseInt(timeStamp.substring(0, 10));
            }

            // Must run before folders.get(0) below so an empty list still has an "all" folder.
            ensureAllFolder(folders);
            PictureMedia media = new PictureMedia(cameraFile.getPath(), System.currentTimeMillis(), duration, config.getType());

            // mediaFolder
            PictureMediaFolder cameraFolder = findOrCreateFolder(media.getPath(), folders);
            cameraFolder.getImages().add(0, media);
            cameraFolder.setImageNum(cameraFolder.getImageNum() + 1);
            cameraFolder.setFirstImagePath(media.getPath());
            cameraFolder.setType(config.getType());

            // The "all" folder drops its last entry once it holds 100 or more. Its images are then
            // replaced by the adapter's current list with the new item at the head, and its count
            // is taken from that list.
            PictureMediaFolder allFolder = folders.get(0);
            allFolder.setFirstImagePath(media.getPath());
            allFolder.setType(config.getType());
            List<PictureMedia> allMedias = allFolder.getImages();
            if (allMedias.size() >= 100) {
                int index = allMedias.size() - 1;
                allMedias.remove(index);
            }
            List<PictureMedia> temp = adapter.getMedias();
            temp.add(0, media);
            allFolder.setImages(temp);
            allFolder.setImageNum(allFolder.getImages().size());

            // adapter
            if (adapter.getSelectedMedias().size() < config.getMaxSelectNum()) {
                selectedMedias.add(media);
                adapter.renumberSelected();
            }
            adapter.setMedias(temp);
            onSelectionChanged(selectedMedias);
        }
    }

    /**
     * Turns the arrow from 180° back to 0° about its centre over 300 ms; fillAfter keeps the final
     * angle after the animation ends.
     */
    private void rotateArrowBack() {
        float start = 180f;
        float to = 0f;
        Animation animation = new RotateAnimation(start, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
    }

    @Override
    public void onCameraRequested() {
        requestCameraPermissions();
    }

    @Override
    public void onAlbumSelected(String name, List<PictureMedia> medias) {
        // Choosing the folder already shown does nothing. A switch moves the sticky header 200 px
        // up, out of sight, until the scroll listener places it again.
        if (folderName == null || !folderName.equals(name)) {
            folderName = name;
            updateFolderDisplay();
            stickyHeaderView.setTranslationY(-200);
        }
    }

    @Override
    public void onSelectionChanged(List<PictureMedia> medias) {
        updateBottomBar();
    }

    /**
     * An item that already has a crop path is returned at once. Otherwise the crop screen gets the
     * source path, a cache result path and the target size under request 100. Example: crop size
     * 600 gives the suffix "_crop_600.jpg".
     */
    protected void startCrop(PictureMedia media) {
        if (media.getCutPath() != null) {
            finishWithMedia(media);
            return;
        }
        // 进入单独的裁切界面
        Intent intent = new Intent(App.appContext, PictureCropImageActivity.class);
        intent.putExtra("path", media.getPath());
        int cropSize = config.getCropSize();
        String cropPath = CacheUtil.getCachePath(PictureImageGridActivity.this, media.getPath(), "_crop_" + cropSize + ".jpg");
        intent.putExtra("resultPath", cropPath);
        intent.putExtra("targetSize", cropSize);
        startActivityForResult(intent, 100);

        applyCropOpenTransition();
    }

    @Override
    public void onPreviewRequested(PictureMedia media, int position, View v) {
        adapter.getMedias();
        int mediaType = media.getType();
        switch (mediaType) {
            case 1:
                // 图片模式
                if (config.getSelectMode() == 2) {
                    if (config.isEnableCrop()) {
                        // 进入单独的裁切界面
                        startCrop(media);
                        return;
                    }
                    // Only the path and type are carried into the result item.
                    List<PictureMedia> singleList = DensityUtils.toMediaList(new PictureMedia(media.getPath(), mediaType));
                    if (config.isCompress()) {
                        compressMedias(singleList);
                    } else {
                        finishWithResult(singleList);
                    }
                    return;
                }
                // 预览模式
                Intent intent = new Intent(activity, PicturePreviewActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("function_config", config);
                startActivityForResult(intent, 101);
                break;
            case 2:
                // 视频模式
                if (config.getSelectMode() == 2) {
                    finishWithResult(DensityUtils.toMediaList(new PictureMedia(media.getPath(), mediaType)));
                    return;
                }

                // 预览视频
                Bundle mBundle = new Bundle();
                mBundle.putString("video_path", media.getPath());
                mBundle.putParcelable("function_config", config);
                startPage(PictureVideoPlayActivity.class, mBundle);
                break;
            default:
                return;
        }

        applyOpenTransition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picture_image_grid;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        stickyHeaderView = findViewById(R.id.stickeyHeader);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollingTouchSlop(10);
        bottomLayout = findViewById(R.id.rl_bottom);
        titleView = findViewById(R.id.tv_title);
        okView = findViewById(R.id.tv_ok);
        okLayout = findViewById(R.id.id_ll_ok);
        okLayout.setOnClickListener(this);
        previewView = findViewById(R.id.id_preview);
        imageNumView = findViewById(R.id.tv_img_num);
        arrowView = findViewById(R.id.iv_degree_arrow);
        previewView.setOnClickListener(this);
        findViewById(R.id.picture_left_back).setOnClickListener(this);

        // Restoring the path lets a camera result delivered after recreation find the captured
        // file.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("CameraPath");
        }
        // 图片选择
        AndPermission.with(this).runtime().permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").rationale((context, permissions, executor) -> {
            showStorageRationale(context, permissions, executor);
        }).onDenied((permissions) -> {
            onStorageDenied(permissions);
        }).onGranted((permissions) -> {
            onStorageGranted(permissions);
        }).start();

        // 读取内存中的缓存，防止重建数据
        folders = AlbumHolder.getInstance().getFolders();
        if (folders == null) {
            folders = new ArrayList<>();
        }
        // 开启预览方式
        if (config.isEnablePreview() && config.getSelectMode() == 1) {
            if (config.getType() != 2) {
                previewView.setVisibility(View.VISIBLE);
            } else {
                previewView.setVisibility(View.GONE);
            }
        } else if (config.getSelectMode() == 2) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            previewView.setVisibility(View.GONE);
        }
        // 当前打开的相片列表
        adapter = new PictureGridAdapter(this, recyclerView, config.isShowCamera(), config.getMaxSelectNum(), config.getSelectMode(), config.isEnablePreview(), config.isPreviewVideo(), checkDrawableRes, config.isCheckNumMode());
        adapter.setSelectedMedias(selectedMedias);
        adapter.setSelectListener(this);
        updateFolderDisplay();
        // Date headers (view type 3) take a full row, and other items take one cell. With span
        // count 4, a header uses all 4 cells.
        GridLayoutManager layoutManager = new FixGridLayoutManager(this, config.getImageSpanCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 3 is a date header spanning the whole row
                return adapter.getItemViewType(position) == 3 ? config.getImageSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Probe x, 20 dp in from the left, so it falls inside the first column.
            int touchX = DensityUtils.dpToPx(20.0F);

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Looks at the row just below the header. As a view tagged 0 nears the top, the
                // header slides up by top minus header height. Example: header height 40 and view
                // top 30 give a translation of -10. A top at or above 0, or a view tagged 1,
                // resets it to 0.
                View view = recyclerView.findChildViewUnder(touchX, stickyHeaderView.getMeasuredHeight() + 1);
                if (view != null && view.getTag() != null) {
                    final int position = (Integer) view.getTag();
                    int offset = view.getTop() - stickyHeaderView.getMeasuredHeight();
                    if (position == 0) {
                        if (view.getTop() > 0) {
                            stickyHeaderView.setTranslationY(offset);
                        } else {
                            stickyHeaderView.setTranslationY(0);
                        }
                    } else if (position == 1) {
                        stickyHeaderView.setTranslationY(0);
                    }
                }

                // The view near the very top carries its group's date as a long in its content
                // description. The header text changes only when that value differs from the one
                // kept in the header's tag.
                view = recyclerView.findChildViewUnder(touchX, 5);
                if (view != null && view.getContentDescription() != null) {
                    Long tag = Long.valueOf(String.valueOf(view.getContentDescription()));
                    Long temp = (Long) stickyHeaderView.getTag();
                    if (temp == null || temp.longValue() != tag.longValue()) {
                        stickyHeaderView.setText(StringUtils.formatDate(tag));
                        stickyHeaderView.setTag(tag);
                    }
                }
            }
        });
        updateBottomBar();
    }

    /**
     * Reuses the launching intent, puts the list under "result", sets RESULT_OK, then finishes
     * with the close transition.
     */
    public void finishWithResult(List<PictureMedia> medias) {
        Intent intent = getIntent();
        intent.putParcelableArrayListExtra("result", DensityUtils.toMediaList(medias));
        setResult(RESULT_OK, intent);
        finish();

        applyCloseTransition();
    }

    public void finishWithMedia(PictureMedia media) {
        finishWithResult(DensityUtils.toMediaList(media));
    }

    @Override
    public void onPermissionsReady() {
        switch (config.getType()) {
            case 1:
                openCamera();
                break;
            case 2:
                openVideoCamera();
            default:
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void loadFolders() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled()) {
            return;
        }
        showLoading();

        loadTask = new LoadMediaFolderTask(PictureImageGridActivity.this, config.getType(), config.isLoadGif()) {
            @Override
            protected void postResult(ArrayList<PictureMediaFolder> res) {
                super.postResult(res);
                hideLoading();
                if (res != null && res.size() > 0) {
                    folders = res;
                    updateFolderDisplay();
                    AlbumHolder.getInstance().setFolders(folders);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Enabled state, alpha and count follow selectedMedias. With 3 selected, the count reads "(3)"
     * and the button shows the config's text.
     */
    public void updateBottomBar() {
        boolean active = selectedMedias.size() != 0;
        if (active) {
            previewView.setAlpha(1.0f);
            okView.setEnabled(true);
            okLayout.setEnabled(true);
            okView.setAlpha(1.0f);
            previewView.setEnabled(true);

            imageNumView.setVisibility(View.VISIBLE);
            imageNumView.setText(String.format(Locale.getDefault(), "(%d)", selectedMedias.size()));
            okView.setText(config.getBtnText());
        } else {
            okView.setEnabled(false);
            okLayout.setEnabled(false);
            previewView.setAlpha(0.5f);
            previewView.setEnabled(false);

            okView.setAlpha(0.5f);
            imageNumView.setVisibility(View.GONE);
            okView.setText("请选择");
        }
    }

    /**
     * The popup height is screen height minus the parent's top y minus its height, so it fills
     * from under the bar to the bottom. Example: 1920 − 72 − 144 = 1704. The arrow turns to 180°
     * on open and back on dismiss.
     */
    public void showDirectory(View v) {
        PictureAlbumPopup popup = new PictureAlbumPopup(this, folders, selectedMedias, config.getType());
        int[] location = new int[2];
        ((View) v.getParent()).getLocationOnScreen(location);
        popup.setHeight(ViewUtils.getScreenHeightDefault() - location[1] - ((View) v.getParent()).getHeight());
        popup.setListener(this);
        popup.setOnDismissListener(() -> rotateArrowBack());
        float start = 0.0f;
        float to = 180f;
        Animation animation = new RotateAnimation(start, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        arrowView.startAnimation(animation);
        popup.showAsDropDown((View) v.getParent());
    }

    /**
     * Runs only if some app handles image capture. The output file's path is remembered first so
     * the 99 result can find it.
     */
    public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File imageFile = CacheUtil.getTempMediaFile(this, "", config.getType());
            cameraPath = imageFile.getAbsolutePath();

            // From API 23 the camera app gets read and write grants on the provider URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, BaseFileProvider.getUri(activity, imageFile));
            startActivityForResult(takePictureIntent, 99);
        }
    }

    /**
     * Same flow as openCamera, adding the config's duration limit and quality, under the same
     * request code 99.
     */
    public void openVideoCamera() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File videoFile = CacheUtil.getTempMediaFile(PictureImageGridActivity.this, "", config.getType());
            cameraPath = videoFile.getAbsolutePath();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, BaseFileProvider.getUri(activity, videoFile));
            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.getRecordVideoSecond());
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, config.getRecordVideoQuality());
            startActivityForResult(takeVideoIntent, 99);
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Clears the AlbumHolder cache, so a later instance of this screen starts from an empty folder
     * list. A scan still in progress is cancelled with interrupt.
     */
    protected void cancelLoadTask() {
        AlbumHolder.getInstance().clear();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Subscribe
    public void onActionEvent(PayloadEvent event) {
        if ("picture.app.action.refresh.data".equals(event.getName())) {
            List<PictureMedia> medias = (List<PictureMedia>) event.getPayload();
            if (medias == null) {
                return;
            }
            selectedMedias.clear();
            selectedMedias.addAll(medias);
            adapter.notifyDataSetChanged();
            updateBottomBar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            // 报错或取消
            return;
        }

        if (requestCode == 99) {
            handleCameraResult();
        } else if (requestCode == 100) {
            handleCropResult(data);
        } else if (requestCode == 101) {
            onClickOk();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        applyCloseTransition();
    }

    @Override
    public void onClick(View v) {
        // A brief disable keeps a double tap from starting a screen twice.
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.picture_left_back:
                onBackPressed();
                break;
            case R.id.id_preview: {
                // "preview_select" opens the preview on the selected items from position 0 under
                // request 101.
                Intent intentPreview = new Intent(activity, PicturePreviewActivity.class);
                intentPreview.putExtra("position", 0);
                intentPreview.putExtra("function_config", config);
                intentPreview.putExtra("preview_select", true);
                startActivityForResult(intentPreview, 101);
                applyOpenTransition();
                break;
            }
            case R.id.id_ll_ok: {
                onClickOk();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only images (type 1) are compressed. The OK control is disabled while nothing is selected,
     * and compressMedias ignores an empty list.
     */
    protected void onClickOk() {
        List<PictureMedia> medias = adapter.getSelectedMedias();
        if (config.isCompress() && config.getType() == 1) {
            compressMedias(medias);
        } else {
            finishWithResult(medias);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Runs before the superclass teardown so the scan stops before the activity is gone.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in initData under the same "CameraPath" key.
        outState.putString("CameraPath", cameraPath);
    }
}
