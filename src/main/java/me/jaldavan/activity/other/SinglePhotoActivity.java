/*
 * Shows one image, taken from a resource id or a file, that grows from the thumbnail bounds in the
 * Intent and shrinks back on exit. computeOffsets turns those bounds into a scale and an offset
 * relative to the centred image. The single animatorListener plays the transition forwards on
 * enter and backwards on exit, where SinglePhotoExitListener is also attached. Taps on the image
 * go to ImageClickListener.
 */
package me.jaldavan.activity.other;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ZoomImageView;

public class SinglePhotoActivity extends BaseActivity {

    /**
     * Thumbnail width over screen width, the starting scale of the transition.
     */
    float scaleRatio;
    float offsetY;
    float offsetX;
    ImageView imageView;
    View bgView;
    ZoomImageView zoomImageView;
    /**
     * Shared by enter (0 to 1) and exit (1 to 0), so both follow the same path in reverse.
     */
    ValueAnimator.AnimatorUpdateListener animatorListener = new SinglePhotoEnterListener(this);
    private String filePath;
    private int resId;
    private int locationY;
    private int locationX;
    private int width;
    private int height;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_photo);

        imageView = (ImageView) findViewById(R.id.image_view);
        bgView = findViewById(R.id.bg_view);
        locationY = getIntent().getIntExtra("locationY", 0);
        locationX = getIntent().getIntExtra("locationX", 0);
        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);
        resId = getIntent().getIntExtra("resId", 0);
        filePath = getIntent().getStringExtra("filePath");

        // A resource id above 0 takes precedence over filePath; with neither, no image is set.
        if (resId > 0) {
            imageView.setImageResource(resId);
        } else if (StringUtils.isNotEmpty(filePath)) {
            Bitmap bitmap = BitmapUtils.decodeFile(filePath, null);
            imageView.setImageBitmap(bitmap);
        }

        imageView.setOnClickListener(new ImageClickListener(this));
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void restoreLayout() {
        super.restoreLayout();
        // computeOffsets reads the image view's size, so it must run before the animation starts.
        computeOffsets();
        playEnterAnimation();
    }

    @Override
    public void onBackPressed() {
        // Back plays the exit animation instead of finishing directly.
        playExitAnimation();
    }

    private void computeOffsets() {
        scaleRatio = width / (float) ViewUtils.getScreenWidth();
        // E.g. locationY 500, view height 1920 and image height 400 give 500 - 760 = -260.
        offsetY = locationY - (imageView.getHeight() - height) / 2;
        offsetX = locationX - (imageView.getWidth() - width) / 2;
    }

    private void playEnterAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(300L);
        animator.addUpdateListener(animatorListener);
        animator.start();
    }

    private void playExitAnimation() {
        // Same zoom stretch as the album viewers: zoom 2 maps to 1.5 and gives 450 ms, and the cap
        // is 600 ms.
        int duration = 300;
        if (zoomImageView != null) {
            float zoom = zoomImageView.getCurrentZoom();
            if (zoom > 1) {
                zoom = 1 + 0.5f * (zoom - 1);
            }
            duration *= (zoom > 2 ? 2 : zoom);
        }

        ValueAnimator animator = ValueAnimator.ofFloat(1F, 0F);
        animator.setDuration(duration);
        animator.addUpdateListener(animatorListener);
        animator.addListener(new SinglePhotoExitListener(this));
        animator.start();
    }
}
