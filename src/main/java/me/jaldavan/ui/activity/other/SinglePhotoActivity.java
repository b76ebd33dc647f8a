/*
 * Shows one image full screen with a zoom-in from the thumbnail that was tapped. launch records
 * the screen position and displayed size of the thumbnail's picture. initData reads these back and
 * loads the resource or file. Once the image reports completion or an error, computeStartTransform
 * derives a start scale and offset, which animationUpdater interpolates toward the full view. Back
 * presses and zoom drags play the same animator in reverse and finish at its end; a vertical drag
 * on the fling layout fades the background and finishes once it reaches the layout's height.
 */
package me.jaldavan.ui.activity.other;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.ImageOrigin;
import com.allaren.widget.layout.PullToFlingLayout;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * <p>单张图片显示</p>
 *
 */
@Deprecated
public class SinglePhotoActivity extends BaseActivity {

    private View bgView;
    private AdoreImageView imageView;
    //动画变量
    //动画运行时的图像尺寸
    private int imageWidth, imageHeight;
    //起始绘制坐标
    private int locationY, locationX;
    //拖动返回
    private PullToFlingLayout flingLayout;
    //动画起始变量
    private float scaleStart = -1f;

    //初始变换量
    private float translateYStart;
    /**
     * Together with translateYStart, the offset that places the scaled image over the thumbnail at
     * animation value 0. Both stay 0 when computeStartTransform returns early.
     */
    private float translateXStart;

    /**
     * ratio is the vertical drag as a share of the layout height; the int cast fires finish only
     * once |dy| reaches the full height. For example, height 2000 and dy −500 give ratio 0.25, so
     * applyAlpha receives 0.75 for the black background.
     */
    private void onFlingProgress(int dx, int dy) {
        float ratio = (float) Math.abs(dy) / flingLayout.getHeight();
        if ((int) ratio >= 1) {
            finish();
        } else {
            int color = DensityUtils.applyAlpha(Color.BLACK, 1f - ratio);
            bgView.setBackgroundColor(color);
        }
    }

    /**
     * Any zoom drag the zoomer reports, whatever its offsets, starts the exit animation.
     */
    private void onZoomDrag(View v, float dx, float dy) {
        onBackPressed();
    }

    /**
     * Computes the on-screen box of the picture itself rather than of the ImageView, since a
     * scaled drawable may not fill the view. Displayed size is the intrinsic size times the matrix
     * scale; for example, a 400×300 drawable at scale 0.5 shows as 200×150. Without a drawable the
     * view size is used, and the centering offsets become 0.
     */
    private static void putThumbnailExtras(ImageView image, Intent intent) {
        int[] screenLocation = new int[2];
        image.getLocationOnScreen(screenLocation);

        //计算图片真实展示区域
        float[] imageMatrix = new float[9];
        //获取图片在ImageView上的变换量
        image.getImageMatrix().getValues(imageMatrix);

        Drawable d = image.getDrawable();
        int actualWidth;
        int actualHeight;
        if (d != null) {
            actualWidth = (int) (d.getIntrinsicWidth() * imageMatrix[Matrix.MSCALE_X]);
            actualHeight = (int) (d.getIntrinsicHeight() * imageMatrix[Matrix.MSCALE_Y]);
        } else {
            //传递ImageView尺寸
            actualWidth = image.getWidth();
            actualHeight = image.getHeight();
        }
        intent.putExtra("width", actualWidth);
        intent.putExtra("height", actualHeight);

        //得到图片实际展示的位置
        screenLocation[1] += (image.getHeight() - actualHeight) / 2;
        screenLocation[0] += (image.getWidth() - actualWidth) / 2;

        // Centers the displayed size in the view: a 200×200 view at (100, 500) holding a 200×150
        // picture yields locationY 525 and locationX 100.
        intent.putExtra("locationY", screenLocation[1]);
        intent.putExtra("locationX", screenLocation[0]);
    }

    /**
     * resId and filePath travel as extras, and initData prefers resId when it is positive.
     * clearTransition is called on the launching activity right after the start.
     */
    public static void launch(BaseActivity activity, String filePath, @DrawableRes int resId, ImageView image) {
        Intent intent = new Intent(activity, SinglePhotoActivity.class);
        intent.putExtra("resId", resId);
        intent.putExtra("filePath", filePath);

        //计算起始动画位置
        putThumbnailExtras(image, intent);

        activity.startActivity(intent);
        activity.clearTransition();
    }

    private void setImageListener() {
        imageView.setDisplayListener(new ImageDisplayCallback() {
            @Override
            public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo info) {
                //布局并更新，等待图片设置后才进行布局
                imageView.post(this::onImageLaidOut);
            }

            private void onImageLaidOut() {
                onImageReady();
            }

            @Override
            public void onStarted() {

            }

            // A display error still runs onImageReady, so the view is revealed by the same enter
            // animation.
            @Override
            public void onError(ImageError failure) {
                onImageReady();
            }

            // A load failure shows a delayed error toast and closes at once, skipping the exit
            // animation.
            @Override
            public void onFailed(ImageLoadFailure failure) {
                ToastManager.showErrorDelayed("\u56fe\u7247\u67e5\u770b\u5931\u8d25", 100L);
                finish();
                clearTransition();
            }
        });
    }

    /**
     * The start transform must be computed before the animator starts, because animationUpdater
     * reads scaleStart and the translations on every frame.
     */
    private void onImageReady() {
        hideLoading();
        computeStartTransform();
        playEnterAnimation();
    }

    /***
     * 起始动画运算
     */
    private void computeStartTransform() {
        // This local is the view's width, while this.imageWidth is the thumbnail width from the
        // extras.
        float imageWidth = this.imageView.getWidth();
        //未布局时还是零，此时还不能计算动画初始值，需等到调用的下一次再计算
        if (imageWidth == 0) {
            return;
        }
        // Only the widths set the scale, which applies to both axes; the height and width
        // differences use integer division. For example, a 1080×1920 view with a 200×150 thumbnail
        // at (100, 525) gives scaleStart ≈ 0.185, translateYStart 525 − (1920 − 150) / 2 = −360
        // and translateXStart 100 − (1080 − 200) / 2 = −340.
        this.scaleStart = (float) this.imageWidth / imageWidth;
        this.translateYStart = locationY - (this.imageView.getHeight() - this.imageHeight) / 2;
        this.translateXStart = locationX - (this.imageView.getWidth() - this.imageWidth) / 2;
    }

    private void playEnterAnimation() {
        ValueAnimator enterAnim = ValueAnimator.ofFloat(0, 1);
        enterAnim.setDuration(250);
        enterAnim.addUpdateListener(animationUpdater);
        enterAnim.start();
    }

    /**
     * Zoom is reset first so the reverse animation starts from the unzoomed view; the activity
     * finishes only when the animator ends.
     */
    private void playExitAnimation() {
        ValueAnimator exitAnim = ValueAnimator.ofFloat(1, 0);
        exitAnim.setDuration(250);
        imageView.getImageZoomer().resetZoom();
        exitAnim.addUpdateListener(animationUpdater);
        exitAnim.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
                clearTransition();
            }
        });
        exitAnim.start();
    }

    /***
     * 动画更新监听器
     */
    ValueAnimator.AnimatorUpdateListener animationUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Shared by the enter (0 to 1) and exit (1 to 0) animators. When scaleStart is still
            // −1 the image only fades. Otherwise scale runs linearly from scaleStart to 1 and the
            // translations run from their start values to 0; for example, scaleStart 0.2 at value
            // 0.5 gives scale 0.6. In both cases the black background's alpha follows the value.
            float animationValue = (float) animation.getAnimatedValue();
            if (scaleStart == -1f) {
                imageView.setAlpha(animationValue);
            } else {
                float scale = scaleStart + animationValue * (1 - scaleStart);
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                imageView.setTranslationY(translateYStart - translateYStart * animationValue);
                imageView.setTranslationX(translateXStart - translateXStart * animationValue);
                imageView.setAlpha(1f);
            }

            //背景
            int bgColor = DensityUtils.applyAlpha(Color.BLACK, animationValue);
            bgView.setBackgroundColor(bgColor);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_single_photo;
    }

    @Override
    protected void initData(@Nullable Bundle extra) {
        flingLayout = findViewById(R.id.layout_fling);
        flingLayout.setOnScrollListener(this::onFlingProgress);
        imageView = findViewById(R.id.image_view);
        imageView.setSupportZoom(true);
        imageView.setSupportLargeImage(true);
        //起始透明
        imageView.setAlpha(0f);
        bgView = findViewById(R.id.bg_view);

        // Missing extras default to 0; a zero thumbnail width makes scaleStart 0, so the picture
        // grows from nothing.
        locationY = getIntent().getIntExtra("locationY", 0);
        locationX = getIntent().getIntExtra("locationX", 0);
        imageWidth = getIntent().getIntExtra("width", 0);
        imageHeight = getIntent().getIntExtra("height", 0);
        int resId = getIntent().getIntExtra("resId", 0);
        String filePath = getIntent().getStringExtra("filePath");

        setImageListener();

        // A positive resId wins over filePath; with neither, nothing is displayed and the view
        // stays transparent.
        if (resId > 0) {
            imageView.displayResource(resId);
        } else {
            //获取图片地址
            if (StringUtils.isNotEmpty(filePath)) {
                imageView.displayImage(filePath);
            }
        }

        //拖动退出
        imageView.getImageZoomer().setZoomDragListener(this::onZoomDrag);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
    }

    /**
     * super is not called: the exit animation calls finish when it ends.
     */
    @Override
    public void onBackPressed() {
        //播放关闭动画
        playExitAnimation();
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    /**
     * Makes the status bar transparent on KitKat and above before answering false.
     */
    @Override
    protected boolean hasTitleBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.setTransparent(this);
        }
        return false;
    }
}
