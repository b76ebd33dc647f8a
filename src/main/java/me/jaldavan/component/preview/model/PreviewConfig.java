/*
 * Parcelable bundle of preview settings: the pages, start position, delete support, translation
 * close, preview type and animation types. Builder fills a private PreviewParams, and build wraps
 * that same object without copying, so setters called on the builder after build still change the
 * built config. The page-adding methods append, so repeated calls pile up pages in call order.
 * PreviewConfig parcels the params as a single nested Parcelable and exposes it only through
 * getters.
 */
package me.jaldavan.component.preview.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PreviewConfig implements Parcelable {


	/**
	 * Defaults are previewType 0, translationClose true, position 0, both animation types 0, and a
	 * null page list until a builder page method runs.
	 */
	private static class PreviewParams implements Parcelable {
		private int previewType = 0;
		private boolean supportDelete;
		private boolean translationClose = true;
		private int position;
		private List<PreviewInfo> previewInfos;
		private int enterAnimType;
		private int exitAnimType;

		public PreviewParams() {
		}

		/**
		 * The read order must mirror writeToParcel field by field; booleans travel as single
		 * bytes.
		 */
		protected PreviewParams(Parcel in) {
			previewType = in.readInt();
			supportDelete = in.readByte() != 0;
			translationClose = in.readByte() != 0;
			position = in.readInt();
			// Pairs with writeTypedList, so a null list written on one side comes back as null
			// here.
			previewInfos = in.createTypedArrayList(PreviewInfo.CREATOR);
			enterAnimType = in.readInt();
			exitAnimType = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(previewType);
			dest.writeByte(supportDelete ? (byte) 1 : (byte) 0);
			dest.writeByte(translationClose ? (byte) 1 : (byte) 0);
			dest.writeInt(position);
			dest.writeTypedList(previewInfos);
			dest.writeInt(enterAnimType);
			dest.writeInt(exitAnimType);
		}

		public static final Parcelable.Creator<PreviewParams> CREATOR = new Creator<PreviewParams>() {
			public PreviewParams createFromParcel(Parcel source) {
				return new PreviewParams(source);
			}

			public PreviewParams[] newArray(int size) {
				return new PreviewParams[size];
			}
		};
	}

	public static class Builder {

		private final PreviewParams params = new PreviewParams();

		public Builder() {

		}

		/**
		 * Every page-adding method calls this first, so after any of them getPreviewInfos is
		 * non-null, even when that call then returned early without adding anything.
		 */
		private void checkPreviewInfos() {
			if (params.previewInfos == null) {
				params.previewInfos = new ArrayList<>();
			}
		}

		/**
		 * Hands over the live params object, which is why one Builder should not be reused for a
		 * second config.
		 */
		public PreviewConfig build() {
			return new PreviewConfig(params);
		}

		public Builder setEnterAnimType(int enterAnimType) {
			this.params.enterAnimType = enterAnimType;
			return this;
		}

		public Builder setExitAnimType(int exitAnimType) {
			this.params.exitAnimType = exitAnimType;
			return this;
		}

		public Builder setPosition(int position) {
			params.position = position;
			return this;
		}

		public Builder setPreviewInfo(String url, String thumb, ImageView imageView) {
			return setPreviewInfo(url, thumb, imageView, false, -1, -1);
		}

		public Builder setPreviewInfo(String url, String thumb, ImageView imageView, boolean isGif) {
			return setPreviewInfo(url, thumb, imageView, isGif, -1, -1);
		}

		public Builder setPreviewInfo(String url, String thumb, ImageView imageView, boolean isGif, int width, int height) {
			checkPreviewInfos();
			// A width or height of -1 means unknown; PreviewInfo then fills the size from the view
			// snapshot when it has one.
			PreviewInfo info = PreviewInfo.createByImageView(imageView, url, thumb, isGif, width, height);
			params.previewInfos.add(info);
			return this;
		}

		public Builder setPreviewInfo(String url, String thumb, ImageView imageView, boolean isGif, int width, int height, int rowWidth, int rowHeight) {
			checkPreviewInfos();
			PreviewInfo info = PreviewInfo.createByImageView(imageView, url, thumb, isGif, width, height);
			// The row size is applied after construction, so it overrides nothing that the
			// PreviewInfo constructor computed.
			info.setRowSize(rowWidth, rowHeight);
			params.previewInfos.add(info);
			return this;
		}

		public Builder setPreviewInfo(PreviewInfo previewInfo) {
			checkPreviewInfos();
			// A null info is skipped silently, but the list is still created.
			if (previewInfo != null) {
				params.previewInfos.add(previewInfo);
			}
			return this;
		}

		public Builder setPreviewInfos(List<PreviewInfo> previewInfos) {
			checkPreviewInfos();
			// addAll rejects a null argument with a NullPointerException.
			params.previewInfos.addAll(previewInfos);
			return this;
		}

		public Builder setPreviewInfos(List<PreviewPhotoBean> photoBeans, List<ImageView> imageViews, int position) {
			checkPreviewInfos();
			// An empty bean list, or a view list whose size differs from it, adds nothing and
			// leaves the position unchanged, with no error reported.
			if (photoBeans == null || photoBeans.isEmpty()) {
				return this;
			}
			if (imageViews != null && imageViews.size() != photoBeans.size()) {
				return this;
			}
			List<PreviewInfo> previewInfoList = new ArrayList<>();
			for (int i = 0; i < photoBeans.size(); i++) {
				PreviewPhotoBean photoBean = photoBeans.get(i);
				PreviewInfo info;
				// Beans and views are paired by index; without views every page gets a null
				// ImageViewInfo.
				info = PreviewInfo.createByImageView(imageViews == null ? null : imageViews.get(i), photoBean);
				previewInfoList.add(info);
			}
			// A negative position keeps whatever position was set earlier.
			if (position >= 0) {
				params.position = position;
			}
			params.previewInfos.addAll(previewInfoList);
			return this;
		}

		public Builder setPreviewInfos(List<String> urls, List<String> thumbs, List<ImageView> imageViews, int position, boolean loadRawImage) {
			checkPreviewInfos();
			// thumbs and imageViews are optional, but when given they must match urls in size; for
			// example, 3 urls with 2 thumbs returns with nothing added.
			if (urls == null || urls.isEmpty()) {
				return this;
			}
			if (thumbs != null && thumbs.size() != urls.size()) {
				return this;
			}
			if (imageViews != null && imageViews.size() != urls.size()) {
				return this;
			}
			List<PreviewInfo> previewInfoList = new ArrayList<>();
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				String thumb = thumbs == null ? null : thumbs.get(i);
				PreviewInfo info = PreviewInfo.createByImageView(imageViews == null ? null : imageViews.get(i), url, thumb);
				// The flag is only ever switched on here, never cleared.
				if (loadRawImage) {
					info.setLoadRawImage(true);
				}
				previewInfoList.add(info);
			}
			if (position >= 0) {
				params.position = position;
			}
			params.previewInfos.addAll(previewInfoList);
			return this;
		}

		public Builder setPreviewInfos(List<String> urls, List<String> thumbs, List<ImageView> imageViews, boolean loadRawImage) {
			// Passes -1 so the previously set position is kept.
			return setPreviewInfos(urls, thumbs, imageViews, -1, loadRawImage);
		}

		public Builder setPreviewInfos(List<String> urls, List<String> thumbs, boolean loadRawImage) {
			return setPreviewInfos(urls, thumbs, null, -1, loadRawImage);
		}

		public Builder setPreviewType(int type) {
			params.previewType = type;
			return this;
		}

		public Builder setSupportDelete(boolean supportDelete) {
			params.supportDelete = supportDelete;
			return this;
		}

		public Builder setTranslationClose(boolean translationClose) {
			params.translationClose = translationClose;
			return this;
		}


	}

	private PreviewParams previewParams;

	private PreviewConfig(PreviewParams previewParams) {
		this.previewParams = previewParams;
	}

	protected PreviewConfig(Parcel in) {
		// The class loader of PreviewParams lets readParcelable find its CREATOR.
		previewParams = in.readParcelable(PreviewParams.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(previewParams, flags);
	}

	public int getEnterAnimType() {
		return previewParams.enterAnimType;
	}

	public int getExitAnimType() {
		return previewParams.exitAnimType;
	}

	public int getPosition() {
		return previewParams.position;
	}

	/**
	 * Returns the internal list itself, or null if no page method was ever called on the builder.
	 */
	public List<PreviewInfo> getPreviewInfos() {
		return previewParams.previewInfos;
	}

	public int getPreviewType() {
		return previewParams.previewType;
	}

	public boolean isSupportDelete() {
		return previewParams.supportDelete;
	}

	public boolean translationClose() {
		return previewParams.translationClose;
	}

	public static final Parcelable.Creator<PreviewConfig> CREATOR = new Creator<PreviewConfig>() {

		@Override
		public PreviewConfig createFromParcel(Parcel source) {
			return new PreviewConfig(source);
		}

		@Override
		public PreviewConfig[] newArray(int size) {
			return new PreviewConfig[size];
		}
	};
}
