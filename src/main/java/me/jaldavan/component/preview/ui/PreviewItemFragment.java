/*
 * Shows one image of a full-screen preview pager and plays its open and close transitions.
 * newInstance packs the preview info, enter mode, position and drag-close flag into arguments, and
 * onCreate reads them back. onViewCreated puts in a zoomable AdoreImageView and calls setupImage,
 * which starts loading and then shows the image at once, fades it in, or waits before showing a
 * placeholder. The load callback records the image size and calls dispatchEnterState, which picks
 * the fade, the thumbnail-to-full transform or no animation. Close and drag events go to the
 * hosting activity's OnPageShowListener, and every enter and close animation shares the one
 * animator field.
 */
package me.jaldavan.component.preview.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allaren.image.drawable.AnimatableImageDrawable;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.feature.zoom.ImageZoomer;
import com.allaren.image.process.BlurProcessor;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageDisplayCallback;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.ImageOrigin;
import com.allaren.image.request.Priority;
import com.allaren.image.state.OldStateImage;
import com.allaren.image.util.DrawableUtils;
import com.allaren.image.util.MatrixUtils;
import com.allaren.widget.layout.PullToFlingLayout;

import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageLoaderConfig;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.component.preview.model.ImageViewInfo;
import me.jaldavan.component.preview.model.PreviewInfo;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.image.AdoreImageView;

public class PreviewItemFragment extends VisibleHintFragment implements View.OnClickListener,
		ImageZoomer.LongPressListener, ImageZoomer.ZoomDragListener {

	/**
	 * Callback for the hosting activity; attachPageListener only picks it up when the activity
	 * implements it.
	 */
	public interface OnPageShowListener {

		/**
		 * handleTap plays the thumbnail close animation when this returns 0 and the plain fade
		 * close otherwise.
		 */
		int getStartIndex(int currentPosition);

		/**
		 * Alpha runs from 0 to 1 on entry, from 1 to 0 on close, and is 1 minus the drag fraction
		 * while dragging.
		 */
		void onPageScroll(float alpha, int currentPosition);

		void onPageClose(int currentPosition);
	}

	/**
	 * Milliseconds scheduleShow waits before showPlaceholder, so a load that finishes sooner
	 * settles first and no placeholder appears.
	 */
	public static final int THUMB_DELAY = 250;

	/**
	 * Argument keys that newInstance writes and onCreate reads back.
	 */
	public static final String LABEL_PATH = "path";
	public static final String LABEL_ENTER = "mEnterAnimator";
	public static final String LABEL_POSITION = "position";
	public static final String LABEL_TRANSLATION_CLOSE = "translationClose";

	/**
	 * Durations in milliseconds, used for the animator and for animateDisplayRect and
	 * animateToMatrix.
	 */
	private static final long DURATION_ENTER = 300;
	private static final long DURATION_CLOSE = 300;
	private static final long DURATION_ENTER_THUMB = 220;
	private static final long DURATION_CLOSE_THUMB = 220;

	/**
	 * Read from arguments in onCreate; later holds the loaded image size and the source view info
	 * from tryResolveImageViewInfo.
	 */
	private PreviewInfo info;

	//入场类型 0:缩放 , 1:渐变,  -1:无
	private int enterState = 0;
	//为true时不再显示加载占位
	boolean settled = true;
	//为true时跳过入场处理
	boolean suppressed = false;
	//是否支持拖动关闭
	private boolean translationClose;
	private OnPageShowListener pageListener;
	//当前位置
	private int position;
	private AdoreImageView imageView;
	/**
	 * Shared by all enter and close animations; each starter returns early while it runs, so a
	 * running animation is not replaced.
	 */
	ValueAnimator animator;
	//第一次加载,如果有缩略图,加载缩略图
	private ImageRequest request;
	/**
	 * True while the first request is for the thumbnail; both load callbacks clear it and then
	 * request the original URL.
	 */
	private boolean loadingThumb;
	ImageDisplayCallback loadListener = new ImageDisplayCallback() {

		@Override
		public void onCompleted(Drawable drawable, ImageOrigin from, ImageSourceInfo sourceInfo) {
			// -1 marks an unknown size; onImageSizeReady does not store negatives but still
			// dispatches the enter state.
			int width = -1;
			int heith = -1;
			if (drawable != null) {
				width = drawable.getIntrinsicWidth();
				heith = drawable.getIntrinsicHeight();
			}
			onImageSizeReady(width, heith);
			if (loadingThumb) {
				//如果第一次加载的是缩略图 , 重新加载原图
				loadingThumb = false;
				// Wraps the current loading and error images in OldStateImage before requesting
				// the original URL.
				imageView.getOptions().setLoadingImage(new OldStateImage(
						imageView.getOptions().getLoadingImage())).setErrorImage(new OldStateImage(imageView.getOptions().getErrorImage()));
				imageView.displayImage(request.resolveUrl());
			} else {
				//如果加载原图不需要点击
				imageView.setOnClickListener(null);
			}
			// Re-enables the root that setupImage disabled during a scale entry.
			rootView.setEnabled(true);
		}

		@Override
		public void onFailed(ImageLoadFailure failure) {

			// -1 means entry is already handled, so a failure changes nothing.
			if (enterState == -1) {
				return;
			}
			// With no image size there is no transform to compute, so a scale entry falls back to
			// the fade (1).
			if (enterState == 0) {
				enterState = 1;
			}
			dispatchEnterState();
			// A failed thumbnail still leads to a request for the original URL.
			if (loadingThumb) {
				loadingThumb = false;
				imageView.displayImage(request.resolveUrl());
			}
		}

		@Override
		public void onStarted() {

		}

		@Override
		public void onError(ImageError error) {
		}
	};
	/**
	 * 滚动事件
	 */
	ValueAnimator.AnimatorUpdateListener pageScrollListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			// The value is the animator's own float, 0 to 1 on entry or 1 to 0 on close.
			Float v = (Float) valueAnimator.getAnimatedValue();
			if (pageListener != null) {
				pageListener.onPageScroll(v, position);
			}
		}
	};

	private String url;
	/**
	 * 关闭
	 */
	Animator.AnimatorListener closeListener = new AnimationEndListener() {
		@Override
		public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			if (pageListener != null) {
				pageListener.onPageClose(position);
			}
		}
	};
	/**
	 * Added by the fade paths of entry and close to drive the image alpha.
	 */
	ValueAnimator.AnimatorUpdateListener alphaListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
			Float v = (Float) valueAnimator.getAnimatedValue();
			if (imageView != null) {
				imageView.setAlpha(v);
			}
		}
	};
	/**
	 * Set after a fade entry or showFinal; later size reports then call onImageSizeChanged.
	 */
	private boolean needsLayout;
	//加载中占位布局
	private View loadingLayout;
	/**
	 * Filled by computeThumbRects: thumbRect is the source thumbnail in this view's coordinates,
	 * viewRect is the whole view, and thumbMatrix maps between the two image placements.
	 */
	private RectF thumbRect;
	private Matrix thumbMatrix;
	private RectF viewRect;

	/**
	 * Only this factory sets the arguments that onCreate needs.
	 */
	public static PreviewItemFragment newInstance(PreviewInfo info, int enter, int pos,
			boolean translationClose) {
		PreviewItemFragment fragment = new PreviewItemFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(LABEL_PATH, info);
		bundle.putInt(LABEL_ENTER, enter);
		bundle.putInt(LABEL_POSITION, pos);
		bundle.putBoolean(LABEL_TRANSLATION_CLOSE, translationClose);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Unwraps with getLastDrawable; only an AnimatableImageDrawable gets the visibility.
	 */
	private void setDrawableFlags(Drawable drawable, boolean visible, boolean fromDisplayCompleted) {
		drawable = DrawableUtils.getLastDrawable(drawable);
		if (drawable == null) {
			return;
		}
		if (!(drawable instanceof AnimatableImageDrawable)) {
			return;
		}
		((AnimatableImageDrawable) drawable).followPageVisible(visible, fromDisplayCompleted);
	}

	/**
	 * 拖动
	 */
	private void onVerticalDrag(int x, int y) {
		if (pageListener != null) {
			// Example: a drag of y = -300 on a 1200-high root gives 0.25, so the listener gets
			// alpha 0.75; when |y| reaches the height the page closes.
			float palpha = (float) Math.abs(y) / (float) rootView.getHeight();
			if ((int) palpha >= 1) {
				pageListener.onPageClose(position);
			} else {
				pageListener.onPageScroll((1 - palpha), position);
			}
		}
	}

	/**
	 * Returns true only when the static click listener exists and finds a view for this URL and
	 * position; waitMeasure is passed on to ImageViewInfo.create.
	 */
	private boolean tryResolveImageViewInfo(boolean waitMeasure) {
		AdoreImagePreview.PreviewClickListener click = AdoreImagePreview.getClickListener();
		if (click != null) {
			ImageView view = click.findImageView(info.getUrl(), position);
			if (view != null) {
				info.setImageViewInfo(ImageViewInfo.create(view, waitMeasure));
				return true;
			}
		}
		return false;
	}

	/**
	 * Must run after imageView and loadingLayout exist.
	 */
	private void setupImage() {
		//初始
		this.settled = false;
		//缩放进场时为true,需要延迟等待
		boolean immediate = enterState == 0;
		if (immediate) {
			rootView.setEnabled(false);
		}
		if (info.isNeedBlur()) {
			imageView.getOptions().setImageProcessor(BlurProcessor.getInstance());
		}
		imageView.getOptions().setDecodeGif(true).setLoadingImage(R.drawable.bg_photo_placeholder)
				.setErrorImage(R.drawable.bg_photo_placeholder);
		imageView.setOnClickListener(this);
		request = new ImageRequest(info);
		LoadRequest task = null;
		String thumb = info.getThumb();
		String origin = request.resolveUrl();
		// Loads the thumbnail first only when it is non-empty, is not a prefix of the original
		// URL, and the original is not cached.
		if (!TextUtils.isEmpty(thumb) && !origin.startsWith(thumb) && !ImageLoader.isCached(origin)) {
			//有缩略图
			loadingThumb = true;
			task = imageView.displayImage(thumb);
		}
		if (!loadingThumb) {
			task = this.imageView.displayImage(origin);
		}
		if (task != null) {
			// A pending entry (enterState 0 or 1) loads at IMMEDIATE priority, an entry with no
			// animation (-1) at HIGH.
			task.setPriority(enterState == -1 ? Priority.HIGH : Priority.IMMEDIATE);
		}
		// Scale entry waits, -1 shows at once, and a fade entry dispatches straight away.
		if (immediate) {
			scheduleShow();
		} else {
			if (enterState == -1) {
				showFinal();
			} else {
				dispatchEnterState();
			}
		}
		// Kept for the long-press save.
		url = info.getUrl();
	}

	private void scheduleShow() {
		// Runs showPlaceholder on the main thread after THUMB_DELAY milliseconds.
		ThreadUtils.runOnMainThread(this::showPlaceholder, THUMB_DELAY);
	}

	private void showPlaceholder() {
		// settled is true once dispatchEnterState has run, so a finished load skips the
		// placeholder.
		if (settled) {
			return;
		}
		this.settled = true;
		// Without source view info there is no rectangle to scale from, so entry falls back to the
		// fade.
		if (!info.hasImageInfo() && !tryResolveImageViewInfo(
				false)) {
			// 当imageInfo为null强制进入默认方式
			enterState = 1; // 渐变
			dispatchEnterState();
			return;
		}
		// The placeholder copies the source rectangle, e.g. rect (40,100,240,300) gives a 200x200
		// layout moved to (40,100).
		final Rect rect = info.getRect();
		final ViewGroup.LayoutParams params = loadingLayout.getLayoutParams();
		params.width = rect.width();
		params.height = rect.height();
		loadingLayout.setLayoutParams(params);
		loadingLayout.setTranslationX(rect.left);
		loadingLayout.setTranslationY(rect.top);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from setupImage, showPlaceholder and both load callbacks; the entry runs once because
	 * each path sets enterState to -1.
	 */
	private void dispatchEnterState() {
		if (this.suppressed) {
			this.suppressed = true;
			return;
		}
		// Setting settled makes a pending showPlaceholder return, and the placeholder is hidden
		// before the image appears.
		this.settled = true;
		this.loadingLayout.setVisibility(View.GONE);
		if (imageView != null) {
			if (enterState == -1) {
				showFinal();
			} else if (enterState == 1) {
				animateEnter();
			} else if (enterState == 0) {
				animateEnterThumb();
			}
		}
	}

	/**
	 * Leaves pageListener null when the activity is missing or does not implement the interface.
	 */
	private void attachPageListener() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (!(activity instanceof OnPageShowListener)) {
			return;
		}
		pageListener = (OnPageShowListener) activity;
	}

	/**
	 * Posted from animateEnterThumb so the view is laid out. With a matrix it sets the display
	 * rect and matrix to the thumbnail at once, then animates to the full view and an identity
	 * matrix over 220 ms. Otherwise it fades.
	 */
	private void startEnterAnimation() {
		computeThumbRects();
		if (thumbMatrix == null) {
			animator.setDuration(DURATION_ENTER);
			animator.addUpdateListener(alphaListener);
		} else {
			imageView.setAlpha(1.0f);
			imageView.animateDisplayRect(thumbRect, 0);
			imageView.animateDisplayRect(viewRect, DURATION_ENTER_THUMB);
			imageView.getImageZoomer().animateToMatrix(thumbMatrix, 0);
			Matrix staticMatrix = new Matrix();
			imageView.getImageZoomer().animateToMatrix(staticMatrix, DURATION_ENTER_THUMB);
		}
		animator.start();
	}

	@Override
	public void onViewLongPress(View view, float x, float y) {
		// Saves the image at the URL setupImage stored.
		ViewUtils.saveImage(getActivity(), url);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// Pauses the large-image viewer whenever the page is not visible.
		if (this.imageView != null && this.imageView.isSupportLargeImage()) {
			this.imageView.getLargeImageViewer().setPause(!isVisibleToUser());
		}
		setDrawableFlags(this.imageView != null ? this.imageView.getDrawable() : null,
				this.isVisibleToUser(), false);
	}

	/**
	 * Returns true when entry is already done and nothing was dispatched; negative sizes are not
	 * stored.
	 */
	protected boolean onImageSizeReady(int width, int height) {
		if (info != null && width >= 0 && height >= 0) {
			info.setImageHeith(height);
			info.setImageWidth(width);
			if (needsLayout) {
				onImageSizeChanged();
			}
		}
		if (enterState == -1) {
			return true;
		}
		dispatchEnterState();
		setDrawableFlags(this.imageView != null ? this.imageView.getDrawable() : null,
				isVisibleToUser(), true);
		return false;
	}

	@Override
	protected void preInit() {
		super.preInit();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_preview;
	}

	/**
	 * 处理点击事件
	 */
	public void handleTap() {
		// Closes at once when the placeholder is still showing or no activity listener exists;
		// otherwise the start index picks the thumbnail or the fade close.
		this.imageView.getLargeImageViewer().setPause(true);
		if (loadingLayout.getVisibility() == View.VISIBLE
				|| pageListener == null) {
			closeWithoutAnimation();
			return;
		}
		// 判断当前状况
		if (pageListener.getStartIndex(position) == 0) {
			animateCloseThumb();
			return;
		}
		animateClose();
	}

	/**
	 * Cancels any running animation, reports the close, and hides the image.
	 */
	public void closeWithoutAnimation() {
		if (animator != null && animator.isRunning()) {
			//停止动画
			animator.cancel();
		}
		if (pageListener != null) {
			pageListener.onPageClose(position);
		}
		imageView.setAlpha(0.0f);
	}

	/**
	 * Fades the image and page alpha from 1 to 0 over 300 ms, then reports the close.
	 */
	public void animateClose() {
		if (animator != null && animator.isRunning()) {
			return;
		}
		animator = ValueAnimator.ofFloat(1.0f, 0.0f);
		animator.setDuration(DURATION_CLOSE);
		animator.addListener(closeListener);
		animator.addUpdateListener(pageScrollListener);
		animator.addUpdateListener(alphaListener);
		animator.start();
	}

	/**
	 * Reverses the thumbnail entry: from the full view back to the thumbnail rect and matrix. It
	 * falls back to a fade when thumbRect is null.
	 */
	public void animateCloseThumb() {
		if (animator != null && animator.isRunning()) {
			return;
		}
		animator = ValueAnimator.ofFloat(1.0f, 0.0f);
		animator.setDuration(DURATION_CLOSE_THUMB);
		animator.addListener(closeListener);
		animator.addUpdateListener(pageScrollListener);
		computeThumbRects();
		if (thumbRect == null) {
			animator.addUpdateListener(alphaListener);
		} else {
			imageView.animateDisplayRect(viewRect, 0);
			imageView.animateDisplayRect(thumbRect, DURATION_CLOSE_THUMB);
			imageView.getImageZoomer().animateToMatrix(thumbMatrix, DURATION_CLOSE_THUMB);
		}
		animator.start();
	}

	/**
	 * enterState becomes -1 before the running check, so entry counts as done even when the fade
	 * is skipped.
	 */
	public void animateEnter() {
		enterState = -1;
		if (animator != null && animator.isRunning()) {
			return;
		}
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(DURATION_ENTER);
		animator.addUpdateListener(pageScrollListener);
		animator.addUpdateListener(alphaListener);
		animator.start();
		needsLayout = true;
	}

	/**
	 * The page alpha listener is added now, but the animator starts only in the posted
	 * startEnterAnimation.
	 */
	public void animateEnterThumb() {
		enterState = -1;
		if (animator != null && animator.isRunning()) {
			return;
		}
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(DURATION_ENTER_THUMB);
		animator.addUpdateListener(pageScrollListener);
		imageView.post(
				this::startEnterAnimation);
	}

	//计算缩略图位置与全屏视图之间的变换
	protected void computeThumbRects() {
		// Refreshes the source view info first; a negative image size or an empty rect returns and
		// keeps the earlier fields.
		tryResolveImageViewInfo(false);
		int imageWidth = info.getImageWidth();
		int imageHeith = info.getImageHeith();
		if (imageWidth < 0 || imageHeith < 0) {
			return;
		}
		final Rect rect = info.getRect();
		if (rect == null || rect.isEmpty()) {
			return;
		}
		//如果已经缩放过了 取出来
		Matrix startMatrix = null;
		// When the user has zoomed, the current draw matrix is passed to the transform as its
		// starting point.
		if (imageView.getImageZoomer().isZoomed()) {
			startMatrix = imageView.getImageZoomer().getDrawMatrix();
		}

		Rect vr = new Rect();
		imageView.getGlobalVisibleRect(vr);
		// Moves the rect's top and bottom into the image view's coordinates by subtracting its
		// global top; left and right are unchanged.
		rect.top -= vr.top;
		rect.bottom -= vr.top;

		this.thumbRect = new RectF(rect);
		final int imgW = this.imageView.getWidth();
		final int imgH = this.imageView.getHeight();
		this.viewRect = new RectF(0, 0, imgW, imgH);
		// startRect is the image as drawn in the thumbnail with the source scale type, and endRect
		// is the image fitted inside the full view.
		final RectF startRect = new RectF();
		MatrixUtils
				.computeImageRect(this.thumbRect, imageWidth, imageHeith, info.getScaleType(), startRect);
		final RectF endRect = new RectF();
		MatrixUtils.computeImageRect(this.viewRect, imageWidth, imageHeith, ImageView.ScaleType.FIT_CENTER,
				endRect);
		if (this.thumbMatrix != null) {
			// The old matrix is recycled before a new one is built.
			MatrixUtils.recycle(this.thumbMatrix);
		}
		this.thumbMatrix = new Matrix();
		MatrixUtils.computeTransform(endRect, startRect, this.thumbMatrix, startMatrix);
	}

	@Override
	public void onRefreshView() {
		super.onRefreshView();
		// Lets subclasses re-layout on refresh through onImageSizeChanged.
		if (this.imageView != null) {
			onImageSizeChanged();
		}
	}

	@Override
	public void onClick(View view) {
		handleTap();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Relies on newInstance having set the arguments.
		info = bundle.getParcelable(LABEL_PATH);
		enterState = bundle.getInt(LABEL_ENTER);
		position = bundle.getInt(LABEL_POSITION);
		translationClose = bundle.getBoolean(LABEL_TRANSLATION_CLOSE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pageListener = null;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A root that is not a ViewGroup skips all setup, so no image is created.
		if (!(view instanceof ViewGroup)) {
			return;
		}
		attachPageListener();
		loadingLayout = findViewById(R.id.loading_layout);
		ViewGroup containerView = (ViewGroup) view;
		// The layout's image_view is replaced by a configured AdoreImageView, added at index 0
		// with the same id.
		View fv = containerView.findViewById(R.id.image_view);
		if (fv != null) {
			//	移除原有的view
			containerView.removeView(fv);
		}
		imageView = new AdoreImageView(view.getContext());
		imageView.setShowImageFrom(false);
		imageView.setShowDownloadProgressEnabled(new ImageLoaderConfig(imageView));
		//支持缩放
		imageView.setSupportZoom(true);
		//错误时,是否重试加载
		imageView.setClickRetryOnError(true);
		//支持大图加载
		imageView.setSupportLargeImage(true);
		//最小缩放比例为 1
		imageView.getImageZoomer().setReadMode(true);
		imageView.getImageZoomer().setMinZoomScale(1.0f);
		//设置属性
		imageView.getOptions().setInPreferQualityOverSpeed(true).setMaxSize(ViewUtils.getScreenWidthDefault(),
				ViewUtils.getScreenHeightDefault());
		//不可见时暂停大图浏览
		imageView.getLargeImageViewer().setPause(!isVisibleToUser());
		imageView.setId(R.id.image_view);

		// Starts transparent; the entry animations or showFinal raise the alpha.
		imageView.setAlpha(0f);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		imageView.setBackgroundColor(Color.TRANSPARENT);
		//单击事件
		imageView.getImageZoomer().setZoomDragListener(this);
		//长按事件
		imageView.getImageZoomer().setLongPressListener(this);

		//添加加载事件
		imageView.setDisplayListener(loadListener);
		containerView.addView(imageView, 0, params);
		// The drag-close option needs the root view to be a PullToFlingLayout.
		if (translationClose) {
			((PullToFlingLayout) rootView).setOnScrollListener((dx, dy) -> onVerticalDrag(dx, dy));
		}

		// Runs last because loading needs the view, the listeners and the placeholder in place.
		setupImage();
	}

	@Override
	public void onViewTap(View view, float x, float y) {
		handleTap();
	}

	/**
	 * Ends any running animation so its final values apply, then shows the image fully opaque.
	 */
	public void showFinal() {
		if (animator != null && animator.isRunning()) {
			animator.end();
		}
		imageView.setAlpha(1.0f);
		needsLayout = true;
	}

	/**
	 * Empty hook for subclasses, called on refresh and on size reports after needsLayout is set.
	 */
	protected void onImageSizeChanged() {
	}
}
