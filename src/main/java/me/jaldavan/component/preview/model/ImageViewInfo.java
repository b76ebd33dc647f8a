/*
 * Snapshot of an ImageView: its window rectangle, scale type, a width and height, and optionally
 * its drawable. Made parcelable so it can ride inside PreviewInfo and PreviewConfig. create reads
 * the view; the size is the image's own pixel size when the drawable reports one, otherwise the
 * view's size. The drawable is never parceled, so a copy read back from a Parcel always has a null
 * drawable.
 */
package me.jaldavan.component.preview.model;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.allaren.image.drawable.LoadingDrawable;
import com.allaren.image.drawable.SizedDrawable;
import com.allaren.image.util.DrawableUtils;

@SuppressWarnings("WeakerAccess")
public class ImageViewInfo implements Parcelable {

	private ImageView.ScaleType scaleType;

	private Rect rect;

	private int width;

	private int height;

	private Drawable drawable;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; -1 stands for a null scale type
	 * and otherwise indexes ScaleType.values().
	 */
	protected ImageViewInfo(Parcel in) {
		int tmpScaleType = in.readInt();
		scaleType = tmpScaleType == -1 ? null : ImageView.ScaleType.values()[tmpScaleType];
		rect = in.readParcelable(Rect.class.getClassLoader());
		width = in.readInt();
		height = in.readInt();
	}

	public ImageViewInfo(ImageView.ScaleType scaleType, Rect rect, int width, int height, Drawable drawable) {
		this.scaleType = scaleType;
		this.rect = rect;
		this.width = width;
		this.height = height;
		// A -1 in either dimension marks the size unknown, and both are then taken from the rect;
		// for example, rect (10,20,110,70) with width -1 gives 100x50.
		if (rect != null && (width == -1 || height == -1)) {
		    this.width = this.rect.width();
		    this.height = this.rect.height();
        }
		this.drawable = drawable;
	}

	@Nullable
	public static ImageViewInfo create(ImageView imageView) {
		return create(imageView, false);
	}

	@Nullable
	public static ImageViewInfo create(ImageView imageView, boolean holdDrawable) {
		if (imageView == null) {
			return null;
		}

		int w = imageView.getWidth();
		int h = imageView.getHeight();

		Drawable imageDrawable = DrawableUtils.getLastDrawable(imageView.getDrawable());
		int imageWidth;
		int imageHeight;
        // Only a SizedDrawable that is not a LoadingDrawable and has known intrinsic sizes
        // supplies the image's pixel size; anything else, including a null drawable, falls back to
        // the view's width and height.
        if (imageDrawable != null
                && !(imageDrawable instanceof LoadingDrawable)
                && (imageDrawable instanceof SizedDrawable)
                && imageDrawable.getIntrinsicHeight() != -1
                && imageDrawable.getIntrinsicWidth() != -1) {
		    SizedDrawable gif = (SizedDrawable) imageDrawable;
		    imageWidth = gif.getImageWidth();
		    imageHeight = gif.getImageHeight();
        } else {
		    imageWidth = w;
		    imageHeight = h;
        }

        // bounds of the view itself in window coordinates
        Rect rect = new Rect();
        // getLocationInWindow fills x then y; a 200x150 view at (40,300) yields rect
        // (40,300,240,450).
        final int[] two = new int[2];
        imageView.getLocationInWindow(two);
        rect.left = two[0];
        rect.top = two[1];
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;

        ImageView.ScaleType scaleType = imageView.getScaleType();

		// The drawable is kept only on request, and even then it survives only while the object is
		// not parceled.
		return new ImageViewInfo(scaleType, rect, imageWidth, imageHeight, holdDrawable ? imageDrawable : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Stores the enum ordinal, so the read side depends on ScaleType keeping the same constant
		// order.
		dest.writeInt(scaleType == null ? -1 : scaleType.ordinal());
		dest.writeParcelable(rect, flags);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<ImageViewInfo> CREATOR = new Creator<ImageViewInfo>() {
		public ImageViewInfo createFromParcel(Parcel source) {
			return new ImageViewInfo(source);
		}

		public ImageViewInfo[] newArray(int size) {
			return new ImageViewInfo[size];
		}
	};

	public Drawable getDrawable() {
		return drawable;
	}

	public int getHeight() {
		return height;
	}

	public Rect getRect() {
		return rect;
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	public int getWidth() {
		return width;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public ImageViewInfo setHeight(int height) {
		this.height = height;
		return this;
	}

	public ImageViewInfo setRect(Rect rect) {
		this.rect = rect;
		return this;
	}

	public ImageViewInfo setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		return this;
	}

	public ImageViewInfo setWidth(int width) {
		this.width = width;
		return this;
	}

}
