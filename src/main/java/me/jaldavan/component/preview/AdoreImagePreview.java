/*
 * Static entry points that turn image URLs or photo beans into a PreviewConfig, start a preview
 * activity with it under the "previewConfig" extra, and then run the caller's transition
 * animation. Optionally, one listener is kept in a static weak reference, which the preview
 * screens can fetch through getClickListener. Each launcher sets the config's enter and exit
 * animation types to 0 when a listener is passed and to 1 when it is null. Each launcher except
 * showPreview also replaces any earlier listener, even with null.
 */
package me.jaldavan.component.preview;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.List;

import me.jaldavan.component.preview.model.PreviewConfig;
import me.jaldavan.component.preview.model.PreviewPhotoBean;
import me.jaldavan.component.preview.ui.PreviewBaseActivity;
import me.jaldavan.component.preview.ui.PreviewCommonActivity;
import me.jaldavan.component.preview.ui.PreviewLocalActivity;
import me.jaldavan.ui.activity.base.BaseActivity;

@SuppressWarnings("unused")
public class AdoreImagePreview {

	public interface PreviewClickListener {

		/**
		 * Called with the page index before and after a page change; does nothing by default.
		 */
		default void onPageChanged(int oldPosition, int newPosition) {
		}

		/**
		 * Implementations may return null, so any caller of this method must handle a missing
		 * view.
		 */
		@Nullable
		ImageView findImageView(String url, int pos);
	}

	public interface PreviewDeleteListener extends PreviewClickListener {

		/**
		 * Extends the click listener, so one object registered through any launcher can serve both
		 * roles.
		 */
		void onPhotoDeleted(String url, int pos);
	}

	/**
	 * The listener is held weakly, so this static field does not keep the caller alive.
	 * getClickListener returns null once the caller has been collected.
	 */
	private static WeakReference<PreviewClickListener> listenerRef = new WeakReference<>(null);

	/**
	 * Source retention means the annotation is dropped at compile time; it declares no members and
	 * has no runtime effect.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface PreviewType {
	}

	@Nullable
	public static PreviewClickListener getClickListener() {
		return listenerRef == null ? null : listenerRef.get();
	}

	private static PreviewConfig buildConfig(List<String> urls, List<String> thumbs, int position, boolean supportDeleteCurrPage,
			boolean translationClose, @Nullable PreviewClickListener pcl) {
		// The shared listener is overwritten before the config is built, so passing null here
		// drops whatever listener an earlier launch registered.
		listenerRef = new WeakReference<>(pcl);
		return new PreviewConfig.Builder()
				.setPreviewInfos(urls, thumbs, translationClose)
				.setPosition(position) // 打开预览图片时，所在的位置下标
				.setSupportDelete(supportDeleteCurrPage) // 是否支持删除预览图片
				.setEnterAnimType(pcl == null ? 1 : 0)
				.setExitAnimType(pcl == null ? 1 : 0)
				.build();
	}

	public static void showPhotoBeans(BaseActivity activity, List<PreviewPhotoBean> photoBeans, int position, boolean supportDeleteCurrPage,
			@Nullable PreviewClickListener pcl) {
		// No ImageViews are supplied, so every PreviewInfo here has no ImageViewInfo. The position
		// is set inside setPreviewInfos only when it is non-negative, and then unconditionally by
		// setPosition.
		PreviewConfig config = new PreviewConfig.Builder()
				.setPreviewInfos(photoBeans, null, position)
				.setPosition(position) // 打开预览图片时，所在的位置下标
				.setSupportDelete(supportDeleteCurrPage) // 是否支持删除预览图片
				.setEnterAnimType(pcl == null ? 1 : 0)
				.setExitAnimType(pcl == null ? 1 : 0)
				.build();
		launchActivity(activity, config, PreviewCommonActivity.class);
		// Unlike the URL launchers, this one stores the listener only after startActivity returns.
		listenerRef = new WeakReference<>(pcl);
	}

	public static void showUrls(BaseActivity activity, List<String> urls, List<String> thumbs, int position,
			@Nullable PreviewClickListener pcl) {
		// Defaults to no delete support and translationClose false.
		showUrlsWithOptions(activity, urls, thumbs, position, false, false, pcl);
	}

	public static void showLocalUrls(BaseActivity activity, List<String> urls, List<String> thumbs, int position, boolean supportDelete, @Nullable PreviewClickListener pcl) {
		// Local previews always pass translationClose false; only supportDelete is configurable.
		launchActivity(activity, buildConfig(urls, thumbs, position, supportDelete, false, pcl), PreviewLocalActivity.class);
	}

	public static void showUrlsWithOptions(BaseActivity activity, List<String> urls, List<String> thumbs, int position, boolean supportDeleteCurrPage,
			boolean translationClose, @Nullable PreviewClickListener pcl) {
		launchActivity(activity, buildConfig(urls, thumbs, position, supportDeleteCurrPage, translationClose, pcl), PreviewCommonActivity.class);
	}

	public static void showPreview(BaseActivity activity, PreviewConfig config) {
		launchActivity(activity, config, PreviewCommonActivity.class);
	}

	private static void launchActivity(BaseActivity activity, PreviewConfig config, Class<? extends PreviewBaseActivity> cls) {
		Intent intent = new Intent(activity, cls);
		// The config travels as a Parcelable, so the Drawable held by any ImageViewInfo is not
		// carried across; the key must match what the preview activities read.
		intent.putExtra("previewConfig", config);
		activity.startActivity(intent);
		// Runs right after the start request so the transition applies to this launch.
		activity.applyTransitionAnim();
	}

	public static void clearListener() {
		// Stores an empty reference rather than null, so getClickListener keeps returning null
		// without a null field.
		listenerRef = new WeakReference<>(null);
	}


}
