/*
 * Previews one local image picked for sending and, when the user confirms, returns its path, size
 * and GIF flag to the caller with RESULT_OK. A GIF is shown by path, while any other image is
 * decoded at screen size into previewBitmap, whose dimensions then become the reported size. A
 * missing path or a failed decode closes the screen at once.
 */
package me.jaldavan.ui.activity.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class ImageSendPreviewActivity extends BaseActivity {

    /**
     * Required extra; initData finishes the activity when it is absent, so later methods read it
     * as non-null.
     */
    private String filePath;
    private boolean isGif;
    /**
     * Null for GIFs; send uses that to choose between the decoded size and the file bounds.
     */
    private Bitmap previewBitmap;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_send_preview;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        filePath = getIntent().getStringExtra("filePath");
        if (filePath == null) {
            finish();
            return;
        }
        AdoreImageView imageView = findViewById(R.id.image_view);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        imageView.setSupportZoom(true);
        imageView.setSupportLargeImage(true);
        imageView.getImageZoomer().setZoomEnabled(true);

        isGif = GifUtils.isGifPath(filePath);
        if (isGif) {
            imageView.displayImage(filePath);
        } else {
            // The screen size is set on the view and also used as the decode target, so a large
            // photo is sampled down to roughly screen resolution.
            layoutParams.height = ViewUtils.getScreenHeightDefault();
            layoutParams.width = ViewUtils.getScreenWidthDefault();
            previewBitmap = BitmapUtils.decodeSampledBitmap(filePath, layoutParams.width, layoutParams.height);
            if (previewBitmap == null) {
                finish();
                return;
            }
            imageView.setImageBitmap(previewBitmap);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        FileUtils.ensureCacheFile(new File(filePath));

        exitToBottom();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    public void send(View view) {
        // Blocks repeated taps so one confirmation sends only one result.
        ViewUtils.disableClickTemporarily(view);

        // Read from the file every time, but only used when there is no decoded bitmap, which is
        // the GIF case.
        Rect bitmapBounds = BitmapUtils.getBitmapBounds(filePath);
        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        // For still images the reported size is that of the sampled bitmap, which can be smaller
        // than the original file's.
        if (previewBitmap != null) {
            intent.putExtra("width", previewBitmap.getWidth());
            intent.putExtra("height", previewBitmap.getHeight());
        } else {
            intent.putExtra("width", bitmapBounds.width());
            intent.putExtra("height", bitmapBounds.height());
        }
        intent.putExtra("isGif", isGif);
        setResult(RESULT_OK, intent);
        finish();
        exitToBottom();
    }

}
