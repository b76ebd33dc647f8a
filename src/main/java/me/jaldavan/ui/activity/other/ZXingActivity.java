/*
 * Reads QR and barcodes, either live from the camera view or from an image picked through
 * PictureSelector, and then acts on the decoded text. The KEY_TYPE extra selects the outcome: 1
 * returns the text and format to the caller, and any other value opens the text in WebActivity.
 * The camera starts in onResume and stops in onPause and after each result. A picked image goes
 * through onActivityResult, handlePictureResult and decodePath into handleResult, the same path a
 * live scan takes.
 */
package me.jaldavan.ui.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.Result;

import java.io.File;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.jaldavan.R;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.service.audio.UiSoundPlayer;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.QrDecoder;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.widget.zxing.ZXingView;

/**
 * 扫描类
 */
public class ZXingActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private static final int REQUEST_CODE_PICTURE = 0x01;
    private ZXingView scanView;
    private View flashToggle;
    /**
     * Defaults to 2, which opens the result in WebActivity.
     */
    private int type = 2;

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The superclass result is ignored, so creation always continues.
        super.shouldAbortCreate(savedInstanceState);
        type = getIntent().getIntExtra("KEY_TYPE", 2);
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_zxing;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        scanView = (ZXingView) findViewById(R.id.zxing_view);
        scanView.setAutoFocus(true);
        flashToggle = findViewById(R.id.toggle_flash);
        View std = findViewById(R.id.scanf_photo);
        int scrHeight =  ViewUtils.getScreenHeightDefault();
        // The photo button is pushed 62.5% down the screen plus 50dp; on a 1920 px screen that is
        // 1200 px plus 50dp.
        std.setTranslationY((float) (scrHeight * 0.625 + DensityUtils.dp2px(50.0F)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICTURE) {
                handlePictureResult(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handlePictureResult(Intent data) {
        // Only the first picked item's compressed path is used. An empty list keeps the
        // processing-failed message, and an empty path switches it to the file-unavailable
        // message.
        List<PictureMedia> list = PictureSelector.obtainResult(data);
        String msg = "图片处理失败";
        if (list.size() > 0) {
            String path = list.get(0).getCompressPath();
            if (!FileUtils.isEmptyPath(path)) {
                decodePath(path);
                return;
            }
            msg = "文件不可用";
        }
        ToastManager.showErrorDelayed(msg, 500L);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        zoomOut();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flash is switched off so it does not stay lit after the screen closes.
        scanView.setFlash(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        scanView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanView.setResultHandler(this);
        // Each resume re-registers the handler, restarts the camera and resets both the flash and
        // its toggle to off, so they stay in step.
        scanView.startCamera();
        scanView.setFlash(false);
        flashToggle.setSelected(false);
    }

    public void scanfPhoto(View view) {
        // Clicks are briefly disabled so a double tap does not open two pickers.
        ViewUtils.disableClickTemporarily(view);
        new File(CacheUtil.getFilesCacheDir(activity).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
        PictureSelector.open(this, new PictureConfig.Builder()
                .setShowCamera(true).setLoadGif(true)
                .setCompress(true).setSelectMode(2).build(), REQUEST_CODE_PICTURE);
    }

    public void toggleFlash(View view) {
        // The toggle's selected state drives the flash, so a reset in onResume must also clear it.
        boolean select = !view.isSelected();
        view.setSelected(select);
        scanView.setFlash(select);
    }

    @Override
    public void handleResult(Result rawResult) {
        UiSoundPlayer.getInstance(this).play(UiSoundPlayer.UiSound.QC_FOUND, 0.9f);
        // The camera is stopped so no further results arrive while this one is handled.
        scanView.stopCamera();
        // Mode 1 returns the text and format on the launch intent; any other mode treats the text
        // as a URL to open, finishing without the zoomOut transition.
        if (type == 1) {
            Intent intent = getIntent();
            intent.putExtra("result", rawResult.getText());
            intent.putExtra("format", rawResult.getBarcodeFormat());
            setResult(RESULT_OK, intent);
            finish();
            zoomOut();
        } else {
            WebActivity.open(this, rawResult.getText(), "");
            finish();
        }
    }

    private void decodePath(String path) {
        Result result = QrDecoder.decodeQr(path);
        // A null decode result means no code was found in the image.
        if (result == null) {
            ToastManager.showErrorDelayed("未扫描到二维码", 500L);
            return;
        }
        handleResult(result);
    }
}
