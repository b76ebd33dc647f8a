/*
 * Clips its children to a rounded outline and can draw a border along that outline. The corner
 * mode, radius, border width and color come from attributes, or from defaults when there are none.
 * onSizeChanged rebuilds a RoundRectShape at the content-box size. dispatchDraw draws the
 * children, then the border, then masks everything with a DST_IN fill of the same shape on the
 * view's hardware layer. No shape exists until a nonzero size has been reported, so the mask only
 * takes effect after the view has been measured.
 */
package me.jaldavan.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

import me.jaldavan.AppAttrs;
import me.jaldavan.util.DensityUtils;

/**
 * 定制一个自己的外边框，Layout
 */

public class ShapedLayout extends FrameLayout {
    
    /**
     * Corner mode: 0x01 rounds all corners, 0x02 the top ones, 0x03 the bottom ones, and 10 uses
     * half the shorter content side as radius. Any other value draws the children unmasked.
     */
    private int shapeMode = 0x01;
    private Paint fillPaint;
    private Paint strokePaint;
    
    private int strokeColor;
    private float strokeWidth;
    /**
     * Radius in pixels. setRadius only stores it, so a new value reaches the outline the next time
     * onSizeChanged rebuilds the shape.
     */
    private float radius;
    private Shape shape;
    
    public ShapedLayout(Context context) {
        super(context);
        initFromAttributes(null);
    }
    
    public ShapedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }
    
    public ShapedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs);
    }
    
    private void updateShape() {
        // RoundRectShape reads these as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so indexes 0 to 3 are the top corners and 4 to 7 the bottom ones. Entries
        // left at 0 give square corners.
        float[] radii = new float[8]; //四个边角的圆角弧度
        switch (shapeMode) {
            case 0x01://圆角
                Arrays.fill(radii, radius);
                break;
            case 0x02://上边圆角
                Arrays.fill(radii, 0, 4, radius);
                break;
            case 0x03://下边圆角
                Arrays.fill(radii, 4, 8, radius);
                break;
            case 10://圆形
                Arrays.fill(radii, radius);
                break;
            default:
                break;
        }
        shape = new RoundRectShape(radii, null, null);
        // The shape is sized to the view minus its padding, which is why dispatchDraw translates
        // by the left and top padding before drawing it.
        shape.resize(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
    }
    
    @SuppressWarnings("ResourceType")
    private void initFromAttributes(AttributeSet attrs) {
        // DST_IN blending works on an offscreen buffer; on this view's own layer the mask erases
        // only this view's pixels.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (attrs != null) {
            final TypedArray arr = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleable.ShapedImageView);
            
            shapeMode = arr.getInt(3, shapeMode); //0x01
            
            //圆角的弧度
            radius = arr.getDimension(2, DensityUtils.dpToPx(getContext(), 6f));
            //边框的宽 Dp
            strokeWidth = arr.getDimension(1, 0) * 2;
            //边框的颜色 color
            strokeColor = arr.getColor(0, Color.WHITE);
            
            arr.recycle();
        } else {//默认值
            //圆角的弧度
            radius = DensityUtils.dpToPx(getContext(), 6f);
            //边框的宽 Dp
            strokeWidth = 0;
            //边框的颜色 color
            strokeColor = Color.WHITE;
        }
        
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFilterBitmap(true);
        // DST_IN keeps drawn pixels only where this paint's alpha is nonzero, so an opaque color
        // keeps the inside of the shape fully and clears everything outside it.
        fillPaint.setColor(Color.BLACK);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }
    
    /**
     * Built lazily on the first bordered draw, so it takes the width and color held at that
     * moment.
     */
    private void createStrokePaint() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        //保存当前画布的状态
        int saveCount = canvas.save();
        //开始绘制子view
        super.dispatchDraw(canvas);
        // The shape is sized to the content box, so place it inside the padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        
        //先绘制边框
        if (strokeWidth > 0) {
            if (strokePaint == null) {
                createStrokePaint();
            }
            // The border is drawn before the mask so that the mask trims its outer half.
            shape.draw(canvas, strokePaint);
        }
        //根据边框重绘裁剪区域
        switch (shapeMode) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 10://这几种模式需要绘制裁剪区域
                break;
            default:
                // Modes without a mask stop here, and the restore also undoes the padding
                // translation.
                canvas.restoreToCount(saveCount);
                return;
        }
        if (shape != null) {
            //只是裁剪区域
            shape.draw(canvas, fillPaint);
        }
        //release
        canvas.restoreToCount(saveCount);
    }
    
    /**
     * {@link #onSizeChanged(int, int, int, int)}
     *
     * @param changed 发生了变化
     * @param left    left 距离父布局左边的距离
     * @param top     top 距离父布局顶部的距离
     * @param right   right 距离父布局左边和自身组成部分的距离
     * @param bottom  bottom 距离父布局顶部和自身组成部分的距离
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
    
    
    /**
     * Zero sizes are skipped, so a collapsed view keeps its previous shape. Circle mode recomputes
     * the radius first because updateShape reads it; for example, a 120x120 content box gives 60,
     * which makes a full circle.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            switch (shapeMode) {
                case 10:
                    radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f;
                    break;
            }
            updateShape();
        }
    }
    
    
    public void setRadius(float radius) {
        this.radius = radius;
    }
    
}
