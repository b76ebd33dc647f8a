/*
 * Lets the user pick a square region of an image file and overwrites that file with the cropped
 * result. The image sits in a zoomable ZoomImageView under a CropView frame. cropWidth and
 * cropHeight hold the image's current on-screen size and are refreshed from the image matrix
 * before use. dispatchTouchEvent drags the frame with one finger inside it and passes everything
 * else on, so the image can still zoom and pan. updateMoveRect tells the frame which area it may
 * move in. submit maps the frame from screen to bitmap coordinates, draws that part into a new
 * bitmap, saves it over the source path and returns RESULT_OK.
 */
package me.jaldavan.activity.other;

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

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.CropView;
import me.jaldavan.view.ZoomImageView;

public class CropImageActivity extends BaseActivity {

    private ZoomImageView imageView;
    private String imagePath;
    private Bitmap bitmap;
    private CropView cropView;

    /**
     * Last touch point of a drag, used to turn each move into a delta.
     */
    int lastX;
    int lastY;
    /**
     * Size of the image as displayed, which is the intrinsic size times the matrix scale; both
     * stay 0 until a drawable is present.
     */
    float cropWidth;
    float cropHeight;
    /**
     * True while one finger that went down inside the frame is moving it.
     */
    boolean dragging;

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void restoreLayout() {
        super.restoreLayout();

        // The frame side is the smaller displayed dimension, e.g. an image shown at 1080x720 gives
        // a 720 square.
        updateImageSize();
        int size = (int) Math.min(cropWidth, cropHeight);
        cropView.setSize(size);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        // The image is read from this path and later written back to it.
        imagePath = getIntent().getStringExtra("path");
        imageView = (ZoomImageView) findViewById(R.id.image_view);
        cropView = (CropView) findViewById(R.id.crop_view);

        if (StringUtils.isNotEmpty(imagePath)) {
            bitmap = BitmapUtils.decodeFile(imagePath, null);
            imageView.setImageBitmap(bitmap);
            // Caps zoom at 2.2; with no path the view stays empty and submit does nothing.
            imageView.setMaxZoom(2.2F);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void submit(View view) {
        ViewUtils.preventRepeatClick(view);

        // Without a drawable nothing is cropped and the activity stays open.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            cropHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            cropWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
            // Image offset on screen, which is the matrix translation minus the view's scroll.
            int imageMoveX = (int) (values[Matrix.MTRANS_X] - imageView.getScrollX());
            int imageMoveY = (int) (values[Matrix.MTRANS_Y] - imageView.getScrollY());

            // 得到需要剪切的图像
            Rect cropRect = cropView.getCropRect();
            // Screen to bitmap: subtract the image offset, then divide by the scale; frame left
            // 100, offset 20 and scale 0.5 give source x 160, and a 300 wide frame covers 600
            // bitmap pixels.
            int src_x = (int) ((cropRect.left - imageMoveX) / values[Matrix.MSCALE_X]);               // 区域左上角坐标
            int src_y = (int) ((cropRect.top - imageMoveY) / values[Matrix.MSCALE_Y]);
            int src_width = (int) (cropRect.width() / values[Matrix.MSCALE_X]);                       // 区域宽高
            int src_height = (int) (cropRect.height() / values[Matrix.MSCALE_Y]);

            final int dst_size = 1000;
            float scaleRatio = dst_size / src_width;
            Matrix matrix = new Matrix();
            if (scaleRatio < 1) {
                matrix.setScale(scaleRatio, scaleRatio);
            }

            Rect dstRect = new Rect(0, 0, Math.min(dst_size, src_width), Math.min(dst_size, src_height));
            Bitmap croppedBmp = Bitmap.createBitmap(dstRect.width() < 0 ? 1 : dstRect.width(), dstRect.height() < 0 ? 1 : dstRect.height(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(croppedBmp);

            Paint rectPaint = new Paint();
            rectPaint.setAntiAlias(true);

            // Source rect in bitmap coordinates, drawn scaled into dstRect of the new bitmap.
            Rect srcRect = new Rect(src_x, src_y, src_x + src_width, src_y + src_height);
            canvas.drawBitmap(bitmap, srcRect, dstRect, rectPaint);

            // Overwrites the original file at imagePath.
            BitmapUtils.saveToFile(croppedBmp, new File(imagePath));

            setResult(RESULT_OK);
            // Closes with the result set just above.
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 更新图片大小
        updateImageSize();

        // 判断是否在截取框内进行操作
        Rect cropRect = cropView.getCropRect();
        // Touches outside the frame go to the normal dispatch, so the image can be panned or
        // zoomed there.
        if (ev.getX() < cropRect.left || ev.getX() > cropRect.right
                || ev.getY() < cropRect.top || ev.getY() > cropRect.bottom) {
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                lastX = 0;
                lastY = 0;
                dragging = false;
            }
            return super.dispatchTouchEvent(ev);
        }

        boolean ret = true;
        // Masking strips the pointer index, so multi-touch actions match the cases below.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:                    // 第一个手指按下事件

                // A drag starts only when the first finger goes down inside the frame.
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                dragging = true;
                break;

            case MotionEvent.ACTION_MOVE:                    // 移动

                // The bounds are refreshed before each move, since the image may have been zoomed
                // after the drag began.
                if (dragging) {
                    // 更新限制矩形
                    updateMoveRect();

                    // 移动截取框
                    cropView.a((int) (ev.getX() - lastX), (int) (ev.getY() - lastY));
                    // Stores the new point, so the next move passes only the distance since this
                    // event.
                    lastX = (int) ev.getX();
                    lastY = (int) ev.getY();
                }
                break;

            case MotionEvent.ACTION_UP:                        // 第一个手指松开事件
                lastX = 0;
                lastY = 0;
                dragging = false;

                // 更新限制矩形
                updateMoveRect();

                // 重绘截取框
                cropView.invalidate();
                break;

            // A second finger ends the drag, so a pinch inside the frame reaches the image.
            case MotionEvent.ACTION_POINTER_DOWN:            // 其他手指按下
                lastX = 0;
                lastY = 0;
                dragging = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:                    // 其他手指松开事件

                // When the extra finger lifts, dragging resumes from this event's position, so the
                // next move does not jump.
                lastX = (int) ev.getX();
                lastY = (int) ev.getY();
                dragging = true;

                // 更新限制矩形
                updateMoveRect();

                // 重绘截取框
                cropView.invalidate();
                break;
        }

        // Only drag moves are consumed; downs, ups and moves without a drag still reach the views
        // below.
        if (dragging && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return ret;
        }

        return super.dispatchTouchEvent(ev);
    }

    private void updateMoveRect() {
        // 限制矩形
        Rect moveRect = new Rect();
        // The allowed area assumes the image is centred in the view: if the image is wider than
        // the view, the whole width is allowed, otherwise the centred strip, e.g. view 1080 and
        // cropWidth 800 give left 140 and right 940.
        if (cropWidth > imageView.getWidth()) {
            moveRect.left = 0;
            moveRect.right = imageView.getWidth();
        } else {
            moveRect.left = (int) ((imageView.getWidth() - cropWidth) / 2f);
            moveRect.right = (int) (moveRect.left + cropWidth);
        }
        // Same rule for the vertical bounds.
        if (cropHeight > imageView.getHeight()) {
            moveRect.top = 0;
            moveRect.bottom = imageView.getHeight();
        } else {
            moveRect.top = (int) ((imageView.getHeight() - cropHeight) / 2f);
            moveRect.bottom = (int) (moveRect.top + cropHeight);
        }
        cropView.setMoveRect(moveRect);
    }

    private void updateImageSize() {
        // Reads the current scale from the image matrix; with no drawable the previous sizes are
        // kept.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            cropHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
            cropWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        }
    }
}
