/*
 * An ImageView that paints a square crop frame over its image: everything outside the frame is
 * dimmed, and white corner marks, a border and a three-by-three grid are drawn. The square's side
 * comes from setSize and starts centred; offset shifts it, and invalidate clamps the shift so the
 * square stays inside the rectangle given by setMoveRect. onDraw rebuilds cropRect in view
 * coordinates on every pass, so getCropRect returns null before the first draw.
 */
package me.jaldavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.jaldavan.util.DensityUtils;

/**
 * 类说明：区域选择
 */
@SuppressLint("AppCompatCustomView")
public class CropView extends ImageView {

    /**
     * All four sizes are pixels converted from dp in each constructor.
     */
    int cornerWidth;//四个角的宽度
    int strokeWidth;//裁剪框线宽
    int cornerLength;//四个角的长度
    int size = 0;//正方形大小
    int offsetX;//正方形的横向偏移量
    int offsetY;//正方形的纵向偏移量
    /**
     * Recomputed in every onDraw; also used by invalidate for clamping.
     */
    Rect cropRect;
    Rect moveRect;
    int lineWidth;//网格线宽

    public CropView(Context context) {
        super(context);
        cornerWidth = DensityUtils.dp2px(3);
        cornerLength = DensityUtils.dp2px(15);
        strokeWidth = DensityUtils.dp2px(1.5f);
        lineWidth = DensityUtils.dp2px(0.5f);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerWidth = DensityUtils.dp2px(3);
        cornerLength = DensityUtils.dp2px(15);
        strokeWidth = DensityUtils.dp2px(1.5f);
        lineWidth = DensityUtils.dp2px(0.5f);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerWidth = DensityUtils.dp2px(3);
        cornerLength = DensityUtils.dp2px(15);
        strokeWidth = DensityUtils.dp2px(1.5f);
        lineWidth = DensityUtils.dp2px(0.5f);
    }

    /**
     * Offsets add up across calls, and the invalidate that follows clamps the sum.
     */
    public void offset(int dx, int dy) {
        offsetX = offsetX + dx;
        offsetY = offsetY + dy;
        invalidate();
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public int getSize() {
        return size;
    }

    /**
     * The offset is measured from the centred position, so keeping the crop square inside moveRect
     * limits it to plus or minus (move width − crop width) / 2. Example: moveRect 600 wide,
     * cropRect 400 wide gives offsetX within −100 to 100. Clamping uses cropRect from the previous
     * draw and is skipped until both rects exist.
     */
    @Override
    public void invalidate() {
        if (cropRect != null && moveRect != null) {
            if (offsetX < (cropRect.width() - moveRect.width()) / 2) {
                offsetX = (cropRect.width() - moveRect.width()) / 2;
            }
            if (offsetX > (moveRect.width() - cropRect.width()) / 2) {
                offsetX = (moveRect.width() - cropRect.width()) / 2;
            }
            if (offsetY < (cropRect.height() - moveRect.height()) / 2) {
                offsetY = (cropRect.height() - moveRect.height()) / 2;
            }
            if (offsetY > (moveRect.height() - cropRect.height()) / 2) {
                offsetY = (moveRect.height() - cropRect.height()) / 2;
            }
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The two translations move the origin to the square's top-left corner: the user offset
        // plus the centring gap. Example: view width 1080, size 800, offsetX 0 puts x at 140.
        canvas.translate(offsetX, offsetY);
        canvas.translate((getWidth() - size) / 2, (getHeight() - size) / 2);
        int x = offsetX + (getWidth() - size) / 2;
        int y = offsetY + (getHeight() - size) / 2;
        cropRect = new Rect(x, y, size + x, size + y);
        canvas.save();
        // Clipping away the area inside the border, inset by cornerWidth, lets the
        // semi-transparent black fill dim only what lies outside the frame.
        canvas.clipRect(new Rect(cornerWidth, cornerWidth, size - cornerWidth, size - cornerWidth), Region.Op.DIFFERENCE);
        canvas.drawColor(0x7F000000);
        canvas.restore();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Eight filled bars, two per corner, each cornerLength long and cornerWidth thick, forming
        // the L-shaped corner marks.
        canvas.drawRect(new Rect(0, 0, cornerLength, cornerWidth), paint);
        canvas.drawRect(new Rect(0, 0, cornerWidth, cornerLength), paint);
        canvas.drawRect(new Rect(size - cornerLength, 0, size, cornerWidth), paint);
        canvas.drawRect(new Rect(size - cornerWidth, 0, size, cornerLength), paint);
        canvas.drawRect(new Rect(0, size - cornerWidth, cornerLength, size), paint);
        canvas.drawRect(new Rect(0, size - cornerLength, cornerWidth, size), paint);
        canvas.drawRect(new Rect(size - cornerLength, size - cornerWidth, size, size), paint);
        canvas.drawRect(new Rect(size - cornerWidth, size - cornerLength, size, size), paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The stroked border sits on the same inset rectangle that bounded the dimmed area.
        canvas.drawRect(new Rect(cornerWidth, cornerWidth, size - cornerWidth, size - cornerWidth), paint);
        paint.setStrokeWidth(lineWidth);
        // Grid lines at one and two thirds of the side, truncated to whole pixels. Example: size
        // 900 places them at 300 and 600.
        canvas.drawLine(cornerWidth, (int) (size / 3.0F), size - cornerWidth, (int) (size / 3.0F), paint);
        canvas.drawLine(cornerWidth, (int) (size * 2 / 3.0F), size - cornerWidth, (int) (size * 2 / 3.0F), paint);
        canvas.drawLine((int) (size / 3.0F), cornerWidth, (int) (size / 3.0F), size - cornerWidth, paint);
        canvas.drawLine((int) (size * 2 / 3.0F), cornerWidth, (int) (size * 2 / 3.0F), size - cornerWidth, paint);
    }

    /**
     * Only used to bound the offset; it is not drawn.
     */
    public void setMoveRect(Rect rect) {
        this.moveRect = rect;
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

}
