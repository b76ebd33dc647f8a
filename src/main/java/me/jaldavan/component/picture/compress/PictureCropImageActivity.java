/*
 * Loads an image from the intent's "path" extra in the background, shows it in a pinch-zoom view
 * under a movable crop frame, and on submit maps the frame back to bitmap pixels and saves that
 * region to a result file. startCrop decodes with BitmapTask, stores the result in the shared
 * bitmap field and, after layout, sizes and shows the crop frame through updateImageSize.
 * dispatchTouchEvent drags the frame when a touch falls inside it and lets other touches reach the
 * zoom view, passing the displayed image area to the frame through updateMoveRect. submit can only
 * work once bitmap is set, and onDestroy recycles that bitmap.
 */
package me.jaldavan.component.picture.compress;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.task.BitmapTask;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.CropView;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.widget.image.PinchImageView;

public class PictureCropImageActivity extends BaseActivity {
    /*
     * 裁切框
     * */
    private CropView cropView;
    private String sourcePath;
    //目标位置
    private String resultPath;
    private PinchImageView imageView;
    private Bitmap bitmap;
    /**
     * Upper bound for either side of the saved file; a missing or zero extra becomes 1080.
     */
    private int targetSize = 1080;
    /**
     * Displayed image size in view pixels, refreshed from the image bound on each touch and
     * recomputed from the matrix in submit.
     */
    float imageWidth;
    float imageHeight;

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop_image;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        sourcePath = getIntent().getStringExtra("path");
        resultPath = getIntent().getStringExtra("resultPath");
        targetSize = getIntent().getIntExtra("targetSize", 1080);
        if (TextUtils.isEmpty(resultPath)) {
            resultPath = sourcePath;
        }
        if (targetSize == 0) {
            targetSize = 1080;
        }
        imageView = (PinchImageView) findViewById(R.id.image_view);
        cropView = (CropView) findViewById(R.id.crop_view);
        // Hidden until the bitmap is loaded and laid out, so no frame shows over an empty view.
        cropView.setVisibility(View.GONE);
        startCrop();
    }

    /**
     * Reads the fitted image bounds; with initCropView the frame size becomes the smallest of
     * displayed width, screen width and displayed height, e.g. a 1080x720 display on a 1080-wide
     * screen gives 720.
     */
    private void updateImageSize(boolean initCropView){
        if(imageView.getDrawable()!=null) {
            RectF rect = imageView.getImageBound(null);
            imageHeight = rect.height();
            imageWidth = rect.width();
        }
        if(bitmap!=null && initCropView){
            cropView.setSize((int)Math.min(Math.min(imageWidth,ViewUtils.getScreenWidthDefault()), imageHeight));
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
    }

    private void startCrop() {
        if (TextUtils.isEmpty(sourcePath)) {
            ToastManager.showErrorDelayed("图片裁切失败", 500L);
            finish();
            return;
        }
        showLoading();
        // Passed as both decode bounds and never below screen height or targetSize, e.g. screen
        // height 1920 and target 1080 give 1920.
        int maxSize = Math.max(ViewUtils.getScreenHeightDefault(), targetSize);
        BitmapTask task = new BitmapTask(getClass().getName(), new BitmapTask.BitmapParams(sourcePath, maxSize, maxSize));
        task.setCallback(new TaskCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                hideLoading();
                // A null or recycled result leaves the screen with an error instead of showing a
                // broken image.
                if (bitmap == null || bitmap.isRecycled()) {
                    onBackPressed();
                    ToastManager.showErrorDelayed("图片处理失败", 500L);
                    return;
                }
                PictureCropImageActivity.this.bitmap = bitmap;
                imageView.setImageBitmap(bitmap);
                imageView.setInfiniteNarrow(false);
                // Deferred until after layout so getImageBound returns the fitted size rather than
                // zero.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateImageSize(true);
                        cropView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                hideLoading();
                onBackPressed();
                ToastManager.showErrorDelayed("图片处理失败", 500L);
            }
        });
        TaskManager.getInstance().executePriority(task);
    }

    /**
     * ACTION_UP is handled before the hit test so a drag that ends outside the frame still resets.
     * Inside the frame, down starts a drag, move shifts the frame, a second finger stops the drag
     * so the pinch reaches the zoom view, and lifting it resumes dragging from the current point.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.dispatchTouchEvent(event);
        }
        boolean consumed = false;
        updateImageSize(false);

        if(event.getAction()== MotionEvent.ACTION_UP){
            lastTouchX = 0;
            lastTouchY = 0;
            touching = false;
            updateMoveRect();
            cropView.invalidate();
        }

        Rect cropRect = cropView.getCropRect();
        // Only touches inside the current frame are treated as frame drags; others go straight to
        // the views.
        if(cropRect!=null && event.getX() >= cropRect.left && event.getX() <= cropRect.right && event.getY() >= cropRect.top && event.getY() <= cropRect.bottom) {
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = (int) event.getX();
                    lastTouchY = (int) event.getY();
                    touching = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (touching) {
                        updateMoveRect();

                        // Shifts by the distance since the last event, e.g. last (100,200) and now
                        // (110,195) give an offset of (10,-5).
                        cropView.offset((int) (event.getX() - lastTouchX), (int) (event.getY() - lastTouchY));
                        lastTouchX = (int)event.getX();
                        lastTouchY = (int)event.getY();
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    lastTouchX = (int) event.getX();
                    lastTouchY = (int) event.getY();
                    touching = true;
                    updateMoveRect();
                    cropView.invalidate();
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    lastTouchX = 0;
                    lastTouchY = 0;
                    touching = false;
                    break;
                }
            }

            if (touching && event.getAction() == MotionEvent.ACTION_MOVE) {
                consumed = true;
            }

            // Short-circuit means consumed drag moves never reach super, so the image does not pan
            // while the frame moves.
            if(consumed == true || super.dispatchTouchEvent(event)){
                return true;
            }else{
                return false;
            }
        }else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Builds the on-screen area of the image assuming it is centered in the view; a side larger
     * than the view spans the whole view, e.g. a 720-wide image in a 1080-wide view gives left 180
     * and right 900.
     */
    private void updateMoveRect(){
        Rect moveRect = new Rect();
        if (imageWidth > imageView.getWidth()) {
            moveRect.left = 0;
            moveRect.right = imageView.getWidth();
        } else {
            moveRect.left = (int) ((imageView.getWidth() - imageWidth) / 2f);
            moveRect.right = (int) (moveRect.left + imageWidth);
        }
        if (imageHeight > imageView.getHeight()) {
            moveRect.top = 0;
            moveRect.bottom = imageView.getHeight();
        } else {
            moveRect.top = (int) ((imageView.getHeight() - imageHeight) / 2f);
            moveRect.bottom = (int) (moveRect.top + imageHeight);
        }
        cropView.setMoveRect(moveRect);
    }

    /**
     * Drag state shared by dispatchTouchEvent; zero and false mean no drag is in progress.
     */
    int lastTouchX;
    int lastTouchY;
    boolean touching;

    @SuppressWarnings("unused")
    @Keep
    public void submit(View view) {
        if (imageView == null || bitmap == null) {
            return;
        }
        ViewUtils.disableClickTemporarily(view);
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        // Scale and translation from the live matrix convert crop-frame coordinates into bitmap
        // pixels.
        final float[] values = new float[9];
        Matrix matrix = imageView.getCurrentImageMatrix(null);
        matrix.getValues(values);

        imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];


        // Image origin in view coordinates, with the view's scroll taken out.
        int worldTransX = (int) (values[Matrix.MTRANS_X] - imageView.getScrollX());
        int worldTransY = (int) (values[Matrix.MTRANS_Y] - imageView.getScrollY());

        Rect cropRect = cropView.getCropRect();
        // E.g. scale 0.5, origin 100 and frame left 300 give x = (300-100)/0.5 = 400 bitmap
        // pixels.
        int x = (int) ((cropRect.left - worldTransX) / values[Matrix.MSCALE_X]);
        int y = (int) ((cropRect.top - worldTransY) / values[Matrix.MSCALE_Y]);

        int width = (int) (cropRect.width() / values[Matrix.MSCALE_X]);
        int height = (int) (cropRect.height() / values[Matrix.MSCALE_Y]);

        // A frame hanging past the left or top edge loses the overhang, e.g. x -50 and width 600
        // become x 0 and width 550.
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (y < 0) {
            height += y;
            y = 0;
        }

        // Trims the region to the bitmap's right and bottom edges so createBitmap gets valid
        // bounds.
        if (y + height > bitmap.getHeight()) {
            height = bitmap.getHeight() - y;
        }

        if (x + width > bitmap.getWidth()) {
            width = bitmap.getWidth() - x;
        }

        // Happens when the frame lies wholly outside the image.
        if(width <= 0 || height <= 0){
            ToastManager.showError("图片裁切失败！");
            return;
        }

        Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        // Scaled only when a side exceeds targetSize; smaller crops are saved at their own size.
        if (cropedBitmap.getWidth() > targetSize || cropedBitmap.getHeight() > targetSize) {
            BitmapUtils.saveScaled(cropedBitmap, resultPath, targetSize);
        } else {
            BitmapUtils.saveToFile(cropedBitmap, new File(resultPath));
        }
        // Only the crop is recycled here; the source bitmap lives until onDestroy.
        BitmapUtils.recycle(cropedBitmap);

        // Reusing the incoming intent returns the caller's extras along with both paths.
        Intent intent = getIntent();
        intent.putExtra("path", sourcePath);
        intent.putExtra("resultPath", resultPath);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyExitTransition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycle(bitmap);
    }


    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }
}
