/*
 * One page of a preview: the image url, an optional thumb, image and row sizes, gif, blur and
 * raw-load flags, and an optional ImageViewInfo taken from the source view. For a url that passes
 * the local-path checks, the gif flag and the size are read from the file itself. When the size is
 * still -1, the url-based constructors and setImageViewInfo copy it from the view snapshot.
 * Getters that read the snapshot fall back to 0, an empty Rect, FIT_CENTER or null when there is
 * none.
 */
package me.jaldavan.component.preview.model;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.StringUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PreviewInfo implements Parcelable {

	private int rowWidth = 0;

	private int rowHeight = 0;

	private String url;

	private String thumb;

	// -1 marks an unknown width; imageHeith uses the same convention.
	private int imageWidth = -1;

	private int imageHeith = -1;

	private boolean isGif = false;

	private boolean needBlur;

	private boolean loadRawImage;

	private ImageViewInfo imageViewInfo;

	public PreviewInfo(String url) {
		this(url, null, null);
	}

	public PreviewInfo(String url, String thumb, ImageViewInfo imageViewInfo) {
		this(url, thumb, imageViewInfo, false, -1, -1);
	}

	public PreviewInfo(String url, String thumb, ImageViewInfo imageViewInfo, boolean isGif, int imageWidth, int imageHeith) {
		this.url = url;
		// url must be non-null because equals is called on it; a thumb equal to the url is
		// dropped, so "a.jpg" with thumb "a.jpg" leaves thumb null.
		if (!this.url.equals(thumb)) {
			this.thumb = thumb;
		}
		this.imageViewInfo = imageViewInfo;
		this.isGif = isGif;

		this.imageWidth = imageWidth;
		this.imageHeith = imageHeith;
		// As in the bean constructor, a local file's own bounds replace the given sizes.
		initLocalFile();
		// Runs after initLocalFile, so a local file's bounds win, and the view's size is used only
		// when a dimension is still -1.
		refreshImageSize();
	}

	public PreviewInfo(String url, ImageViewInfo imageViewInfo) {
		this(url, null, imageViewInfo);
	}

	// Unlike the url constructors, this one keeps a thumb equal to the url, copies the bean's size
	// into the row size too, and never falls back to the view's size.
	public PreviewInfo(PreviewPhotoBean photoBean, ImageViewInfo imageViewInfo) {
		this.url = photoBean.getUri();
		this.thumb = photoBean.getThumb();
		this.imageWidth = photoBean.getWidth();
		this.imageHeith = photoBean.getHeight();
		this.rowWidth = photoBean.getWidth();
		this.rowHeight = photoBean.getHeight();
		this.isGif = photoBean.isGif();
		this.imageViewInfo = imageViewInfo;

		initLocalFile();
	}

	public static PreviewInfo createByImageView(@NonNull ImageView imageView, String url) {
		return createByImageView(imageView, url, null);
	}

	public static PreviewInfo createByImageView(ImageView imageView, String url, String thumb) {
		// ImageViewInfo.create returns null for a null view, so the page then has no image info.
		ImageViewInfo imageViewInfo = ImageViewInfo.create(imageView);
		return new PreviewInfo(url, thumb, imageViewInfo);
	}

	public static PreviewInfo createByImageView(ImageView imageView, String url, String thumb, boolean isGif, int width, int height) {
		ImageViewInfo imageViewInfo = ImageViewInfo.create(imageView);
		return new PreviewInfo(url, thumb, imageViewInfo, isGif, width, height);
	}

	public static PreviewInfo createByImageView(ImageView imageView, PreviewPhotoBean photoBean) {
		ImageViewInfo imageViewInfo = ImageViewInfo.create(imageView);
		return new PreviewInfo(photoBean, imageViewInfo);
	}

	private void initLocalFile() {
		String url = getUrl();
		// Only when both checks pass is the file read; its bounds and gif detection then overwrite
		// any size and gif flag given earlier.
		if (!StringUtils.isEmpty(url) && !FileUtils.isEmptyPath(url)) {
			isGif = GifUtils.isGifPath(url);
			Rect rect = BitmapUtils.getImageBounds(url);
			imageHeith = rect.height();
			imageWidth = rect.width();
		}
	}

	private void refreshImageSize() {
		// Either dimension unknown replaces both; for example, 800x-1 with a 200x150 snapshot
		// becomes 200x150.
		if ((imageWidth == -1 || imageHeith == -1) && imageViewInfo != null) {
			imageWidth = imageViewInfo.getWidth();
			imageHeith = imageViewInfo.getHeight();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor below.
		dest.writeString(url);
		dest.writeInt(rowWidth);
		dest.writeInt(rowHeight);
		dest.writeString(thumb);
		dest.writeInt(imageWidth);
		dest.writeInt(imageHeith);
		dest.writeByte(isGif ? (byte) 1 : (byte) 0);
		dest.writeByte(needBlur ? (byte) 1 : (byte) 0);
		dest.writeByte(loadRawImage ? (byte) 1 : (byte) 0);
		dest.writeParcelable(imageViewInfo, flags);
	}

	protected PreviewInfo(Parcel in) {
		this.url = in.readString();
		this.rowWidth = in.readInt();
		this.rowHeight = in.readInt();
		this.thumb = in.readString();
		this.imageWidth = in.readInt();
		this.imageHeith = in.readInt();
		this.isGif = in.readByte() != 0;
		this.needBlur = in.readByte() != 0;
		this.loadRawImage = in.readByte() != 0;
		// May come back null when none was written, and the snapshot's drawable is never carried
		// across.
		this.imageViewInfo = in.readParcelable(ImageViewInfo.class.getClassLoader());
	}

	public static final Parcelable.Creator<PreviewInfo> CREATOR = new Creator<PreviewInfo>() {
		public PreviewInfo createFromParcel(Parcel source) {
			return new PreviewInfo(source);
		}

		public PreviewInfo[] newArray(int size) {
			return new PreviewInfo[size];
		}
	};

	public Drawable getDrawable() {
		if (!hasImageInfo()) {
			return null;
		}
		return imageViewInfo.getDrawable();
	}

	public int getHeight() {
		if (!hasImageInfo()) {
			return 0;
		}
		return imageViewInfo.getHeight();
	}

	public int getImageHeith() {
		return imageHeith;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public Rect getRect() {
		if (!hasImageInfo()) {
			// Returns a fresh all-zero Rect, so callers may modify it without affecting this page.
			return new Rect();
		}
		return imageViewInfo.getRect();
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public int getRowWidth() {
		return rowWidth;
	}

	public ImageView.ScaleType getScaleType() {
		if (!hasImageInfo()) {
			return ImageView.ScaleType.FIT_CENTER;
		}
		return imageViewInfo.getScaleType();
	}

	public String getThumb() {
		return thumb;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		if (!hasImageInfo()) {
			return 0;
		}
		return imageViewInfo.getWidth();
	}

	public boolean hasImageInfo() {
		return imageViewInfo != null;
	}

	public boolean isGif() {
		return isGif;
	}

	public boolean isLoadRawImage() {
		return loadRawImage;
	}

	public boolean isNeedBlur() {
		return needBlur;
	}

	public PreviewInfo setGif(boolean gif) {
		isGif = gif;
		return this;
	}

	public PreviewInfo setImageHeith(int imageHeith) {
		this.imageHeith = imageHeith;
		return this;
	}

	public PreviewInfo setImageViewInfo(ImageViewInfo imageViewInfo) {
		this.imageViewInfo = imageViewInfo;
		// Refills the size from the new snapshot only while a dimension is still -1; sizes that
		// are already known stay.
		refreshImageSize();
		return this;
	}

	public PreviewInfo setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		return this;
	}

	public PreviewInfo setLoadRawImage(boolean loadRawImage) {
		this.loadRawImage = loadRawImage;
		return this;
	}

	public PreviewInfo setNeedBlur(boolean needBlur) {
		this.needBlur = needBlur;
		return this;
	}

	public PreviewInfo setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		return this;
	}

	public PreviewInfo setRowSize(int w, int h) {
		setRowWidth(w);
		setRowHeight(h);
		return this;
	}

	public PreviewInfo setRowWidth(int rowWidth) {
		this.rowWidth = rowWidth;
		return this;
	}

	public PreviewInfo setThumb(String thumb) {
		this.thumb = thumb;
		return this;
	}

	public PreviewInfo setUrl(String url) {
		this.url = url;
		// Re-reads a local file, which can overwrite sizes and the gif flag set earlier; the thumb
		// is not checked against the new url.
		initLocalFile();
		return this;
	}

}
