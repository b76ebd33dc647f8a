/*
 * Shows an image decoded from the "filePath" extra and, on send, returns that path with the
 * bitmap's width and height as a RESULT_OK result, then closes with the bottom exit animation. If
 * decoding gives null, the screen finishes at once without setting a result.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;

/**
 * @effect 图片发送预览
 */
public class ImageSendPreviewActivity extends BaseActivity {
    private ImageView imageView;
    private Bitmap bitmap;
    private String filePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(2130903085);
        filePath = getIntent().getStringExtra("filePath");

        imageView = (ImageView) findViewById(R.id.imgSend_imageView);
        bitmap = BitmapUtils.decodeBitmap(filePath, null);
        if (bitmap == null) {
            finish();
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void send(View v) {
        ViewUtils.preventMultipleClicks(v);
        Intent intent = new Intent();
        // setResult must come before onBackPressed, which finishes the activity; the caller
        // receives the same path it sent plus the decoded bitmap's pixel size.
        intent.putExtra("filePath", filePath)
                .putExtra("width", bitmap.getWidth())
                .putExtra("height", bitmap.getHeight());
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBottomBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(2131624048), statusBarH);
    }
}
