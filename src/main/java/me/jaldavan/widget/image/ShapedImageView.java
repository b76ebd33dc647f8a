/*
 * An image view that masks its content to a rounded rectangle and can outline it with a stroke.
 * The attributes fix the shape type, corner radius, stroke width and stroke colour. onSizeChanged
 * builds the shape through updateShape, sized to the content area, and onDraw draws the stroke and
 * then the masking fill into the canvas shifted by the padding. Shape types 1 and 10 round all
 * corners, 2 the top two, 3 the bottom two, and 10 also sets the radius from the view size.
 */
package me.jaldavan.widget.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;

public class ShapedImageView extends AdoreImageView {

    private Shape shape;
    private float radius;

    private float strokeWidth;
    private Paint strokePaint;
    private int strokeColor;

    private Paint fillPaint;

    /**
     * The values handled are 1, 2, 3 and 10. Any other value gives square corners and skips the
     * fill pass in onDraw.
     */
    private int shapeType = 1;

    public ShapedImageView(Context context) {
        super(context);
        initAttributes(null);
    }

    public ShapedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ShapedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        int sdk_version = Build.VERSION.SDK_INT;
        if (sdk_version >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.ShapedImageView);
            shapeType = a.getInt(3, shapeType);
            radius = a.getDimension(2, DensityUtils.dp2px(getContext(), 6));
            // The stroke is centred on the outline, so doubling the dimension makes the half
            // inside the outline as wide as the given value.
            strokeWidth = a.getDimension(1, 0) * 2;
            strokeColor = a.getColor(0, Color.WHITE);
            a.recycle();
        } else {
            radius = DensityUtils.dp2px(getContext(), 6);
            strokeWidth = 0;
            strokeColor = Color.WHITE;
        }

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(Color.BLACK);
        // With DST_IN, the pixels already drawn under the shape are kept, scaled by the black
        // fill's full alpha.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    private void updateShape() {
        // RoundRectShape reads pairs of x and y radii in the order top-left, top-right,
        // bottom-right, bottom-left. Indices 0 to 3 are therefore the top corners and 4 to 7 the
        // bottom corners. Entries that are not filled stay 0, which gives square corners.
        float[] radii = new float[8];
        switch (shapeType) {
            case 10:
            case 1:
                Arrays.fill(radii, radius);
                break;

            case 2:
                Arrays.fill(radii, 0, 4, radius);
                break;
            case 3:
                Arrays.fill(radii, 4, 8, radius);
                break;
        }

        shape = new RoundRectShape(radii, null, null);
        // The size excludes padding, and onDraw shifts the canvas by the padding before drawing
        // the shape.
        shape.resize(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void initStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The count is taken before save(), so restoreToCount also undoes the padding translate on
        // every return path.
        int save = canvas.getSaveCount();
        canvas.save();
        super.onDraw(canvas);
        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (strokeWidth > 0) {
            if (strokePaint == null) {
                initStrokePaint();
            }
            // The stroke is drawn before the DST_IN fill, so the fill pass combines with both the
            // image and the stroke.
            shape.draw(canvas, strokePaint);
        }

        switch (shapeType) {
            case 1:
            case 2:
            case 3:
            case 10:
                break;

            default:
                canvas.restoreToCount(save);
                return;
        }

        if (shape != null) {
            shape.draw(canvas, fillPaint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size leaves the previous shape in place.
        if (w == 0 || h == 0) {
            return;
        }

        switch (shapeType) {
            case 10:
                // radius is half of the shorter content side
                radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f;
                break;
        }

        updateShape();
    }

    /**
     * The new radius is used only when updateShape next runs, which happens in onSizeChanged. For
     * type 10, that call replaces it with half the shorter content side.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }
}
