/*
 * Shows one photo full screen, opening and closing with an animation that starts from the
 * thumbnail's position and size passed in the intent. Once the view has its laid-out size,
 * onWindowVisible computes the starting scale and offsets. A 0-to-1 animator then drives the
 * shared update listener. Back runs the same listener from 1 to 0 and finishes the activity only
 * when that reverse run ends.
 */
package me.jaldavan.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseAnimatorListener;

public class SinglePhotoActivity extends BaseActivity {

    private ImageView imageView;
    private View bgView;

    /**
     * Progress x runs from 0 to 1: scale goes from initScale to 1, translation goes from the
     * initial offsets to 0, and the black background's alpha follows x. For example, initScale
     * 0.33 at x 0.5 gives 0.33 + 0.5 * 0.67 = 0.67.
     */
    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float x = (Float) animation.getAnimatedValue();
            float scale = initScale + x * (1 - initScale);
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);
            int color = Utils.setColorAlpha(0xFF000000, x);
            bgView.setBackgroundColor(color);
            imageView.setTranslationY(initTranslationY - x * initTranslationY);
            imageView.setTranslationX(initTranslationX - x * initTranslationX);
        }
    };

    private int locationY, locationX, width, height;
    private int resId;
    private String filePath;

    private float initScale;
    private float initTranslationY, initTranslationX;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_photo);
        imageView = (ImageView) findViewById(R.id.img_photo);
        bgView = findViewById(R.id.view_bg);

        locationY = getIntent().getIntExtra("locationY", 0);
        locationX = getIntent().getIntExtra("locationX", 0);

        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);

        resId = getIntent().getIntExtra("resId", 0);
        filePath = getIntent().getStringExtra("filePath");

        // A resource id above 0 takes priority over a file path; with neither, the image view
        // stays empty.
        if (resId > 0) {
            imageView.setImageResource(resId);
        } else if (StringUtils.isNotEmpty(filePath)) {
            Bitmap bitmap = BitmapUtils.decodeBitmap(filePath, null);
            imageView.setImageBitmap(bitmap);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        initAnimatorParams();
        startAnimator();
    }

    @Override
    public void onBackPressed() {
        // Does not call super; the activity finishes from the animation end instead, so the shrink
        // plays before the screen closes.
        endAnimator();
    }

    /**
     * Must run after layout because it reads the image view's size. The start scale is the
     * thumbnail width over the screen width, applied to both axes. The offsets move the centred
     * full-size view back onto the thumbnail: locationY 200, view height 1920 and thumbnail height
     * 360 give 200 - (1920 - 360) / 2 = -580.
     */
    private void initAnimatorParams() {
        // 相对于整个屏幕的比例
        float scaleW = (float) width / ViewUtils.getScreenWidth();

        // 保持比例
        initScale = scaleW;

        // imageView.getHeight() 放大的高度
        // 相对于填满屏幕，向上移动多高
        initTranslationY = locationY - (imageView.getHeight() - height) / 2;
        initTranslationX = locationX - (imageView.getWidth() - width) / 2;
    }

    private void startAnimator() {
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(300);
        anim.addUpdateListener(animatorUpdateListener);
        anim.start();
    }

    private void endAnimator() {
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(300);
        anim.addUpdateListener(animatorUpdateListener);
        anim.addListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Finishing and clearing the transition wait for the reverse animation, so the
                // photo visibly shrinks back before the screen goes away.
                finish();
                clearOverridePendingTransition();
            }
        });
        anim.start();
    }
}
