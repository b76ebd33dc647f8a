/*
 * Draws a square crop frame over an image: a translucent dark mask outside the frame, white corner
 * brackets, a border and a rule-of-thirds grid. The square has side size, is centred in the view
 * and is shifted by moveX and moveY through invalidateBy. invalidate clamps that shift, and onDraw
 * records the square's position in view coordinates as cropRect for getCropRect.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.jaldavan.util.Utils;

public class CropView extends ImageView {

    int size = 0;
    int cornerSize = Utils.d2p(3);
    int cornerLength = Utils.d2p(15);
    int frameSize = Utils.d2p(1.5F);
    int lineSize = Utils.d2p(0.5F);

    /**
     * Running offset of the square from the centre, accumulated by invalidateBy and clamped in
     * invalidate.
     */
    int moveX;
    int moveY;

    Rect moveRect;
    Rect cropRect;

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public void invalidateBy(int mX, int mY) {
        moveX += mX;
        moveY += mY;
        invalidate();
    }

    @Override
    public void invalidate() {
        if (cropRect != null && moveRect != null) {
            // Limits the offset to half the size difference: for example, moveRect 300 wide and
            // cropRect 200 wide allow moveX from -50 to 50. Only moveRect's size is used, and
            // nothing is clamped until the first onDraw has set cropRect.
            if (moveX < (cropRect.width() - moveRect.width()) / 2) {
                moveX = (cropRect.width() - moveRect.width()) / 2;
            }
            if (moveX > (moveRect.width() - cropRect.width()) / 2) {
                moveX = (moveRect.width() - cropRect.width()) / 2;
            }
            if (moveY < (cropRect.height() - moveRect.height()) / 2) {
                moveY = (cropRect.height() - moveRect.height()) / 2;
            }
            if (moveY > (moveRect.height() - cropRect.height()) / 2) {
                moveY = (moveRect.height() - cropRect.height()) / 2;
            }
        }
        super.invalidate();
    }

    public void setMoveRect(Rect moveRect) {
        this.moveRect = moveRect;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(moveX, moveY);
        // After both translations the square's top-left corner is the canvas origin, so everything
        // below draws in the range 0 to size.
        canvas.translate((getWidth() - size) / 2, (getHeight() - size) / 2);

        {
            // For example, view width 400, size 200 and moveX 30 give left = 30 + 100 = 130 and
            // right 330.
            int left = moveX + (getWidth() - size) / 2;
            int top = moveY + (getHeight() - size) / 2;
            cropRect = new Rect(left, top, left + size, top + size);
        }

        {
            canvas.save();
            {
                Rect area = new Rect(cornerSize, cornerSize, size - cornerSize, size - cornerSize);
                // Clipping out the inner square makes drawColor darken everything but that square;
                // restore removes the clip for the later drawing.
                canvas.clipRect(area, Region.Op.DIFFERENCE);
                canvas.drawColor(0x7f000000);
            }
            {
                canvas.restore();
            }
        }
        {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            // Each corner is two bars, one cornerLength by cornerSize and one cornerSize by
            // cornerLength, meeting at the corner.
            canvas.drawRect(new Rect(0, 0, cornerLength, cornerSize), paint);
            canvas.drawRect(new Rect(0, 0, cornerSize, cornerLength), paint);

            canvas.drawRect(new Rect(size - cornerLength, 0, size, cornerSize), paint);
            canvas.drawRect(new Rect(size - cornerSize, 0, size, cornerLength), paint);


            canvas.drawRect(new Rect(0, size - cornerSize, cornerLength, size), paint);
            canvas.drawRect(new Rect(0, size - cornerLength, cornerSize, size), paint);

            canvas.drawRect(new Rect(size - cornerLength, size - cornerSize, size, size), paint);
            canvas.drawRect(new Rect(size - cornerSize, size - cornerLength, size, size), paint);

            paint.setStrokeWidth(frameSize);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(new Rect(cornerSize, cornerSize, size - cornerSize, size - cornerSize), paint);

            paint.setStrokeWidth(lineSize);
            // Thirds lines, for example at 100 and 200 when size is 300, running between the
            // border insets.
            canvas.drawLine(cornerSize, (int) (size / 3f), size - cornerSize, (int) (size / 3f), paint);
            canvas.drawLine(cornerSize, (int) (2 * size / 3f), size - cornerSize, (int) (2 * size / 3f), paint);
            canvas.drawLine((int) (size / 3f), cornerSize, (int) (size / 3f), size - cornerSize, paint);
            canvas.drawLine((int) (2 * size / 3f), cornerSize, (int) (2 * size / 3f), size - cornerSize, paint);
        }
    }
}
