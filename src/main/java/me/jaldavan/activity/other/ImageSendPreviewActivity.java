/*
 * Previews an image file before it is sent and, on confirmation, returns its path and pixel size
 * to the caller; if the file cannot be decoded, the screen closes at once.
 */
package me.jaldavan.activity.other;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;

public class ImageSendPreviewActivity extends BaseActivity {

    private Bitmap bitmap;
    private String filePath;
    private ImageView imageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarMode(23);

        setContentView(R.layout.activity_image_send_preview);

        filePath = getIntent().getStringExtra("filePath");
        imageView = (ImageView) findViewById(R.id.image_view);

        bitmap = BitmapUtils.decodeFile(filePath, null);
        // A failed decode closes the screen without a result, so send never runs with a null
        // bitmap.
        if (bitmap == null) {
            finish();
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void applyTitleBarAlpha(int progress) {
        super.applyTitleBarAlpha(progress);
        ViewUtils.applyTitleBarAlpha(findViewById(R.id.title_bar), progress);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // releaseBitmap runs after super.onBackPressed on every back, including the one that send
        // triggers.
        releaseBitmap();
    }

    public void send(View view) {
        ViewUtils.preventRepeatClick(view);

        Intent intent = new Intent();
        intent.putExtra("filePath", filePath);
        // The dimensions are read before onBackPressed, because that call runs releaseBitmap.
        intent.putExtra("width", bitmap.getWidth());
        intent.putExtra("height", bitmap.getHeight());

        setResult(RESULT_OK, intent);
        onBackPressed();
    }
}
