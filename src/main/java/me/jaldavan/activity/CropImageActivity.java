/*
 * Lets the user place a crop frame over the image named by the `path` extra, then writes the
 * cropped pixels back to that same file and returns `RESULT_OK`. The `ZoomBitImageView` draws the
 * image, and its image matrix, with scale and translation, maps the on-screen crop rectangle to
 * bitmap pixels. `dispatchTouchEvent` turns touches inside the frame into drags of the `CropView`
 * and passes all other touches on to the image. `readDrawableWH` keeps the displayed image size
 * current, and `setMoveRect` uses it to bound where the frame may go.
 */
package me.jaldavan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ZoomBitImageView;
import me.jaldavan.widget.CropView;

public class CropImageActivity extends BaseActivity {
    private ZoomBitImageView imageView;
    private CropView cropView;
    private Bitmap bitmap;
    private String path;

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_crop_img);
        // The same path is both the source image and the output file.
        path = getIntent().getStringExtra("path");
        imageView = (ZoomBitImageView) findViewById(R.id.imageView);
        cropView = (CropView) findViewById(R.id.crop_view);
        if (StringUtils.isNotEmpty(path)) {
            bitmap = BitmapUtils.decodeBitmap(path, 0, 0);
            // Bitmaps over 2000 px on either side are also given to the view by path, before the
            // decoded bitmap is set.
            if (bitmap.getHeight() > 2000 || bitmap.getWidth() > 2000) {
                imageView.setImagePath(path);
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Drag state: `downX`/`downY` hold the last touch point used to compute move deltas, and
     * `canMove` is true only while a single-finger drag is in progress.
     */
    int downX;
    int downY;
    boolean canMove;

    /**
     * The size of the image as drawn on screen, in pixels: intrinsic size times the matrix scale.
     * Refreshed by `readDrawableWH` on each touch and when the window becomes visible.
     */
    float drawableH, drawableW;

    public void submit(View v) {
        ViewUtils.disableClickTemporarily(v);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            drawableH = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            drawableW = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            int bitmapX = (int) (values[Matrix.MTRANS_X] - imageView.getScrollX());//图片左边距离屏幕左边距离
            int bitmapY = (int) (values[Matrix.MTRANS_Y] - imageView.getScrollY());//图片顶边距离屏幕顶边距离
            Rect cropRect = cropView.getCropRect();
            // Screen offsets are divided by the scale to get bitmap pixels. Example: crop left
            // 300, image left 100, scale 0.5 gives (300 − 100) / 0.5 = 400 px into the bitmap, and
            // a crop width of 500 on screen gives 1000 source pixels.
            int dis_x = (int) ((cropRect.left - bitmapX) / values[Matrix.MSCALE_X]);//裁剪图左边距离图片左边距离
            int dis_y = (int) ((cropRect.top - bitmapY) / values[Matrix.MSCALE_Y]);//裁剪图顶边距离图片顶边距离
            int sWidth = (int) (cropRect.width() / values[Matrix.MSCALE_X]);
            int sHeight = (int) (cropRect.height() / values[Matrix.MSCALE_Y]);
            int dWidth = 1000;//裁剪后图片的宽度
            float scale = dWidth / sWidth;
            Matrix matrix = new Matrix();
            if (scale < 1) {
                matrix.setScale(scale, scale);
            }
            Rect dstRect = new Rect(0, 0, Math.min(1000, sWidth), Math.min(1000, sWidth) * sHeight / sWidth);
            int dstWidth = dstRect.width() <= 0 ? 1 : dstRect.width();
            int dstHeight = dstRect.height() <= 0 ? 1 : dstRect.height();
            Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(dstBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Copies the source rectangle of the decoded bitmap into `dstRect` of the new bitmap,
            // scaling when the two sizes differ.
            canvas.drawBitmap(bitmap, new Rect(dis_x, dis_y, dis_x + sWidth, dis_y + sHeight), dstRect, paint);
            File file = new File(path);
            // Overwrites the original file at `path` with the cropped result.
            BitmapUtils.saveToFile(dstBitmap, file);
            setResult(Activity.RESULT_OK);
            onBackPressed();
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        readDrawableWH();
        // The frame is sized to the shorter displayed side, so it starts no larger than the image.
        // Example: a displayed image of 1080 × 720 gives a size of 720.
        cropView.setSize((int) Math.min(drawableW, drawableH));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Re-reads the displayed size first, so the frame's bounds follow any zoom the image
        // received from earlier touches.
        readDrawableWH();
        Rect cropRect = cropView.getCropRect();
        boolean handled;
        // Touches outside the frame go through normal dispatch, which lets the image handle its
        // own gestures.
        if (ev.getX() < cropRect.left
                || ev.getX() > cropRect.right
                || ev.getY() < cropRect.top
                || ev.getY() > cropRect.bottom) {
            // A drag released outside the frame ends here too, so the next move does not jump.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                canMove = false;
            }
            handled = super.dispatchTouchEvent(ev);
        } else {
            // DOWN starts a drag. A second finger (POINTER_DOWN) stops it, so a pinch is not read
            // as a frame drag. POINTER_UP restarts the drag from the current point. UP ends the
            // drag and re-bounds the frame.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    canMove = true;
                    break;
                case MotionEvent.ACTION_UP:
                    downX = 0;
                    downY = 0;
                    canMove = false;
                    setMoveRect();
                    cropView.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                    canMove = true;
                    setMoveRect();
                    cropView.invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    downX = 0;
                    downY = 0;
                    canMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (canMove) {
                        setMoveRect();
                        // Moves the frame by the delta since the last event and then resets the
                        // anchor, so deltas stay incremental. Example: anchor (200, 300), event at
                        // (215, 290) gives `offset(15, -10)`.
                        cropView.offset((int) (ev.getX() - downX), (int) (ev.getY() - downY));
                        downX = (int) ev.getX();
                        downY = (int) ev.getY();
                    }
                    break;
            }
            // Only a MOVE during a drag is consumed here; every other event inside the frame is
            // still passed on to the views.
            if (canMove && ev.getAction() == MotionEvent.ACTION_MOVE) handled = true;
            else handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    /**
     * Builds the area the frame may move in, taking the image as centred in the view. Along each
     * axis, an image larger than the view allows the whole view, and a smaller one allows only its
     * centred span. Example: view width 1080 and image width 720 give left 180 and right 900.
     */
    private void setMoveRect() {
        Rect moveRect = new Rect();
        if (drawableW > imageView.getWidth()) {
            moveRect.left = 0;
            moveRect.right = imageView.getWidth();
        } else {
            moveRect.left = (int) ((imageView.getWidth() - drawableW) / 2);
            moveRect.right = (int) (moveRect.left + drawableW);
        }
        if (drawableH > imageView.getHeight()) {
            moveRect.top = 0;
            moveRect.bottom = imageView.getHeight();
        } else {
            moveRect.top = (int) ((imageView.getHeight() - drawableH) / 2);
            moveRect.bottom = (int) (moveRect.top + drawableH);
        }
        cropView.setMoveRect(moveRect);
    }

    private void readDrawableWH() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            drawableH = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            drawableW = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the image view's `bitmaps` collection when the screen is destroyed.
        imageView.bitmaps.clear();
    }
}
