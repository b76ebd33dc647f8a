/*
 * Emoji and sticker picker bound to an EditText. Categories are loaded lazily into a ViewPager
 * with a matching PagerSlidingTab the first time the panel becomes visible. Emoji taps replace the
 * editor's selection. The delete button, alone or repeated by a long press, sends backspace key
 * events. A long press creates an EmoticonPreview, and the host must feed touch events through
 * dispatchTouch: the floating preview is added to the activity's decor view, follows the finger
 * and is removed on up, on cancel or when the window hides. bindEditor supplies both the editor
 * and the activity, which insertion, deletion and preview need.
 */
package me.jaldavan.ui.view.other;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.image.state.DrawableStateImage;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppAttrs;
import me.jaldavan.R;
import me.jaldavan.model.bean.EmoticonPreview;
import me.jaldavan.service.audio.UiSoundPlayer;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.EmoticonPagerAdapter;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.LongPressRepeater;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.widget.PagerSlidingTab;
import me.jaldavan.widget.emoticon.EmojiManager;
import me.jaldavan.widget.emoticon.EmoticonPackageManager;
import me.jaldavan.widget.emoticon.model.EmojiBean;
import me.jaldavan.widget.emoticon.model.EmoticonBean;
import me.jaldavan.widget.emoticon.model.EmoticonCategoryBean;
import me.jaldavan.widget.emoticon.model.LargeEmoticonBean;
import me.jaldavan.widget.image.AdoreImageView;

public class EmoticonPanel extends LinearLayout implements View.OnClickListener, EmoticonPagerAdapter.OnEmoticonClickListener, LongPressRepeater.RepeatCallback {

	@DrawableRes
	private int previewBgRes;

	/**
	 * The index of the visible page in categories, kept current by the page listener. Long press
	 * uses it to choose the category for the preview.
	 */
	private int currentPage;
	/**
	 * panelHeight is the category tab plus 3.6 rows of emoji cells, each one-eighth of the panel
	 * width.
	 */
	private int panelWidth, panelHeight;

	private PagerSlidingTab categoryTab;
	private ViewPager viewPager;
	@LayoutRes
	private int layoutRes;

	/**
	 * In compact mode only the emoji category is loaded.
	 */
	private boolean compactMode;
	private View deleteButton;
	private EditText editText;

	private LongPressRepeater deleteRepeater;

	private OnEmoticonSelectListener selectListener;

	private EmoticonPagerAdapter adapter;

	private BaseActivity activity;
	private EmoticonPreview currentPreview;
	private AdoreImageView previewView;

	/**
	 * Visibility can change many times, so this flag keeps loadCategories to a single load.
	 */
	private boolean loaded;
	private View buttonLayout;
	private List<EmoticonCategoryBean> categories = new ArrayList<>();

	/**
	 * 0 selects the default layout and opaque tab colours. Any other value selects the red layout
	 * and translucent colours.
	 */
	private int theme = 0;
	/**
	 * A private copy of the last touch event, recycled whenever it is replaced, so a preview can
	 * be positioned before the next move arrives.
	 */
	private MotionEvent lastTouchEvent;

	public EmoticonPanel(Context context) {
		this(context, null);
	}

	public EmoticonPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmoticonPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	private void updatePreview(float x, float y) {
		currentPreview.updateLocal(x, y);
		// A preview view that is not yet attached slides in. One that is already shown just moves.
		boolean animate = previewView == null || (previewView.getParent() == null);

		ensurePreviewView();
		if (previewView == null) {
			return;
		}

		// When the finger leaves the page area, execution falls through to hide the preview.
		if (currentPreview.inParent(x, y)) {

			previewView.setVisibility(VISIBLE);

			EmoticonPreview.EmoticonLocal local = currentPreview.getCurrentEmoticonLocal();
			if (local != null) {

				// If the same resource is already on screen, the image is not loaded again.
				if (!animate && local.getEmoticonBean().getResource().equals(previewView.getTag(R.id.url))) {
					return;
				}

				ViewGroup.LayoutParams previewParams = previewView.getLayoutParams();

				// Centres the preview above the item. For an item at x=100, width 120, and a
				// preview 200 wide: 100+60-100 = 60. For y=500 and a preview 200 high, moveY =
				// 300.
				int moveX = local.getX() + local.getWidth() / 2 - previewParams.width / 2;
				int moveY = local.getY() - previewParams.height;

				// Clamps the preview to the screen. A moveX of 1000 with width 200 on a 1080 px
				// screen becomes 880.
				if (moveX < 0) {
					moveX = 0;
				} else if (moveX + previewParams.width > ViewUtils.getScreenWidthDefault()) {
					moveX = ViewUtils.getScreenWidthDefault() - previewParams.width;
				}

				if (animate) {
					previewView.setTranslationX(moveX);
					// The preview starts half its height lower, then slides up into place.
					previewView.setTranslationY(moveY + previewParams.height / 2);
					ViewUtils.slideTo(previewView, moveX, moveY, true);
				} else {
					ViewUtils.translateTo(previewView, moveX, moveY);
				}

				// Emoji previews are drawn as a local bitmap shrunk by 22dp. Stickers load through
				// the image view with GIF decoding and a default placeholder.
				if (categories.get(currentPage).getType() == EmoticonBean.EMOJI) {

					int previewSize = Math.min(local.getWidth(), local.getHeight()) - DensityUtils.dp(22);
					Bitmap previewBitmap = EmojiManager.getInstance(App.appContext)
							.loadBitmap(App.appContext, (EmojiBean) local.getEmoticonBean(), previewSize);

					if (previewBitmap != null) {
						previewView.setImageBitmap(previewBitmap);
					}

				} else {

					previewView.getOptions().setLoadingImage(new DrawableStateImage(
							R.drawable.ic_emoticon_default)).setDecodeGif(true);

					previewView.displayImage(local.getEmoticonBean().getResource());
				}

				// Records the shown resource for the repeat check above.
				previewView.setTag(R.id.url, local.getEmoticonBean().getResource());
				return;
			}
		}

		previewView.setVisibility(GONE);
	}

	private void selectCategory(int category) {
		ViewGroup tabsContainer = (ViewGroup) categoryTab.getChildAt(0);
		int count = tabsContainer.getChildCount();
		// Negative indexes are ignored.
		if (category < 0 || count < category) {
			return;
		}

		// Only the tab for the chosen category ends up selected.
		for (int i = 0; i < count; i++) {
			View tab = categoryTab.getTab(i);
			tab.setSelected(category == i);
		}

		// The delete button shows only on the emoji page. The tab strip gets right padding equal
		// to the button's width so that tabs do not scroll under it.
		if (categories.get(category).getType() == EmoticonBean.EMOJI) {
			categoryTab.setPadding(categoryTab.getPaddingLeft(), categoryTab.getPaddingTop(),
					deleteButton.getWidth(), categoryTab.getPaddingBottom());

			ViewUtils.slideInFromRight(buttonLayout, 200);

		} else {
			categoryTab.setPadding(categoryTab.getPaddingLeft(), categoryTab.getPaddingTop(), 0, categoryTab.getPaddingBottom());
			ViewUtils.slideOutToLeft(buttonLayout, 300);
		}
	}

	/**
	 * 初始化属性
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);

		if (attrs != null) {
			// Attribute index 1 holds the theme and index 0 the compact flag. Without attrs the
			// defaults are theme 0 and not compact.
			TypedArray ta = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.EmoticonPanel);
			theme = ta.getInt(1, 0);
			compactMode = ta.getBoolean(0, false);
			ta.recycle();
		}

		// Sizes must be known before initViews, because it sizes the pager from panelHeight.
		computeSizes();

		layoutRes = (theme == 0 ? R.layout.view_emoji_panel : R.layout.view_emoji_panel_red);
		initViews();
	}

	/**
	 * 计算尺寸
	 */
	private void computeSizes() {
		panelWidth = ViewUtils.getScreenWidth(getContext());
		// At 1080 px and 3x density: 46dp = 138, 1080/8 = 135 (integer division), 135*3.6 = 486,
		// total 624.
		panelHeight = DensityUtils.dp(getContext(), 46) + (int) (panelWidth / 8 * 3.6);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		inflate(getContext(), layoutRes, this);

		categoryTab = (PagerSlidingTab) findViewById(R.id.emoticon_category);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		// The pager gets everything except 40dp, which is the tab height used in setupTabs. In the
		// example above that is 624 - 120 = 504.
		LayoutParams params = new LayoutParams(panelWidth, panelHeight - DensityUtils.dp(getContext(), 40));
		viewPager.setLayoutParams(params);
		viewPager.setPageMargin(DensityUtils.dp(getContext(), 5));

		buttonLayout = findViewById(R.id.btn_layout);
		deleteButton = buttonLayout.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);
		// With the app's UI sounds on, the system click sound is turned off, because
		// deleteCharacter plays its own sound.
		if (UiSoundPlayer.isEnabled()) {
			deleteButton.setSoundEffectsEnabled(false);
		}

		// Repeated presses call shouldContinue, which deletes one character and returns false once
		// nothing is left to delete.
		deleteRepeater = new LongPressRepeater(deleteButton);
		deleteRepeater.setCallback(this);

		viewPager.setOffscreenPageLimit(1);
		// Keeps currentPage and the tab selection in step with swipes.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				currentPage = position;
				selectCategory(position);
			}
		});
	}

	/**
	 * 加载创建
	 */
	private void loadCategories() {
		// Skipped in the layout editor, and after the first load.
		if (isInEditMode()) return;
		if (loaded) return;

		loaded = true;
		// Emoji is always category 0, so the first page and the tab selected by default are emoji.
		EmoticonCategoryBean emojiCategory = new EmoticonCategoryBean<>(0,
				EmojiManager.getInstance(App.appContext).getEmojis());

		categories.add(emojiCategory);

		if (!compactMode) {
			List<EmoticonCategoryBean> stickerCategories = EmoticonPackageManager.getInstance().getCategories();
			if (stickerCategories != null && stickerCategories.size() > 0) {
				categories.addAll(stickerCategories);
			}
		}

		// Pages get the same height as the pager.
		adapter = new EmoticonPagerAdapter(getContext(), viewPager, categories,
				panelHeight - DensityUtils.dp(getContext(), 40));
		adapter.setOnItemClickListener(this);

		viewPager.setAdapter(adapter);

		setupTabs();
	}

	/**
	 * 设置标签
	 */
	private void setupTabs() {
		int tabHeight = DensityUtils.dp(getContext(), 40);
		int tabWidth = DensityUtils.dp(getContext(), 60);
		int iconPadding = DensityUtils.dp(getContext(), 10);

		LayoutParams iconParams = new LayoutParams(tabWidth, tabHeight);
		List<View> views = new ArrayList<>();

		// Adds one icon per category, in page order, so each tab index matches its page index.
		for (EmoticonCategoryBean category : categories) {
			ImageView iconView = new ImageView(getContext());
			iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iconView.setLayoutParams(iconParams);
			iconView.setPadding(0, iconPadding, 0, iconPadding);
			iconView.setSelected(category.getType() == EmoticonBean.EMOJI);
			views.add(iconView);

			// A sticker icon is scaled to the tab height. If it fails to load, and for emoji, the
			// default category icon is used.
			if (category.getType() != EmoticonBean.EMOJI) {
				Bitmap iconBitmap = BitmapUtils.loadScaledBitmap(category.getCategoryIconPath(), tabHeight, tabHeight);
				if (iconBitmap != null) {
					iconView.setImageBitmap(iconBitmap);
					continue;
				}
			}

			iconView.setImageResource(R.drawable.ic_emoji_category);
		}

		categoryTab.setDividerColor(theme == 0 ? 0xffecedf2 : 0x20ffffff);
		categoryTab.setUnderlineHeight(0);
		categoryTab.setIndicatorHeight(tabHeight);
		categoryTab.setIndicatorColor(theme == 0 ? 0xffecedf2 : 0x20ffffff);
		categoryTab.setViewPager(viewPager, views);

		// Moves to the emoji page without animation.
		viewPager.setCurrentItem(0, false);
	}

	private void ensurePreviewView() {
		// Nothing is built unless there is a current preview, a bound activity and an item under
		// the finger.
		if (currentPreview == null) {
			return;
		}

		ViewGroup parent = null;
		if (activity != null) {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		}
		if (parent == null) {
			return;
		}

		EmoticonPreview.EmoticonLocal local = currentPreview.getCurrentEmoticonLocal();
		if (local == null) {
			return;
		}

		int width = local.getWidth();
		int height = local.getHeight();

		int padding = DensityUtils.dp(18);

		// Emoji previews shrink by the padding. For a 120 px item and 54 px padding, emoji gives
		// 66 + 108 = 174 and a sticker gives 120 + 108 = 228.
		int size = local.getEmoticonBean().getType() == EmoticonBean.EMOJI ?
				Math.max(width, height) - padding : Math.max(width, height);

		if (previewView == null) {
			previewView = new AdoreImageView(activity);
			previewView.setScaleType(ImageView.ScaleType.FIT_XY);
			previewView.setPadding(padding, padding, padding, padding);
			previewView.setBackgroundResource(previewBgRes == 0 ? R.drawable.bg_emoticon_preview : previewBgRes);
		}

		ViewGroup.LayoutParams lp = previewView.getLayoutParams();
		int requireSize = size + padding * 2;

		if (lp == null) {
			lp = new ViewGroup.LayoutParams(requireSize, requireSize);
			previewView.setLayoutParams(lp);

		} else if (lp.width != requireSize && lp.height != requireSize) {
			lp.width = requireSize;
			lp.height = requireSize;
			previewView.setLayoutParams(lp);
		}

		// The view is created once and attached to the decor view only while it has no parent.
		if (previewView.getParent() == null) {
			parent.addView(previewView);
		}
	}

	private void dispatchMove() {
		if (lastTouchEvent != null && currentPreview != null) {
			updatePreview(lastTouchEvent.getRawX(), lastTouchEvent.getRawY());
		}
	}

	private void dismissPreview() {
		ViewGroup parent = null;
		if (activity != null) {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		}

		if (previewView != null && previewView.getParent() != null && parent != null) {
			final ViewGroup parent1 = parent;
			// Slides the preview down half its height and removes it from the decor view when the
			// animation ends.
			ViewUtils.slideToWithListener(previewView, previewView.getTranslationX(),
					previewView.getTranslationY() + previewView.getLayoutParams().height / 2,
					false, new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							if (previewView.getParent() != null) {
								parent1.removeView(previewView);
							}
						}
					});
		}

		if (currentPreview != null) {
			EmoticonPreview.EmoticonLocal local = currentPreview.getCurrentEmoticonLocal();
			// getCurrentEmoticonLocal may be null when no item is under the finger.
			View target = local != null ? local.getTargetView() : null;
			if (target != null) {
				target.setPressed(false);
			}
			// With no current preview, dispatchTouch stops consuming events until the next long
			// press.
			currentPreview = null;
		}
	}

	/**
	 * 回格
	 */
	private boolean deleteCharacter() {
		// Returns false when there is no editor or the text is empty, which also ends the
		// long-press repeat.
		if (editText == null) return false;
		if (editText.getText().length() == 0) return false;

		// A DEL key-down is sent to the editor so that it performs its normal backspace handling.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		UiSoundPlayer.getInstance(getContext()).play(UiSoundPlayer.UiSound.KEYBOARD_VOICE, .2f);
		return true;
	}

	// public interface

	/**
	 * 绑定表情的输入框
	 */
	public EmoticonPanel bindEditor(BaseActivity context, @NonNull EditText editor) {
		this.editText = editor;
		activity = context;
		return this;
	}

	@Override
	public void onEmoticonClick(EmoticonBean bean) {
		// With no bound editor an emoji tap returns early, so the listener is not told and no
		// sound plays.
		if (bean.getType() == EmoticonBean.EMOJI) {

			if (editText == null) return;

			int start = editText.getSelectionStart();
			int end = editText.getSelectionEnd();

			// Replacing the start..end range overwrites the selection. When the two are equal, the
			// emoji is inserted at the cursor.
			CharSequence content = EmojiManager.getInstance(App.appContext).hexToString(bean.getResource());
			editText.getText().replace(start, end, content);

		} else if (bean.getType() == EmoticonBean.LARGE_EMOTICON) {
			((LargeEmoticonBean) bean).getUrl();
		}

		if (selectListener != null) {
			selectListener.onEmoticonSelected(bean.getType(), bean);
		}
		UiSoundPlayer.getInstance(getContext()).play(UiSoundPlayer.UiSound.KEYBOARD_VOICE, .2f);
	}

	@Override
	public boolean shouldContinue() {
		return deleteCharacter();
	}

	public boolean dispatchTouch(MotionEvent ev) {
		// Every visible touch is copied, even with no preview, so a long press can place the
		// preview from the finger's last position.
		if (getVisibility() != VISIBLE) return false;

		if (lastTouchEvent != null) {
			lastTouchEvent.recycle();
		}
		lastTouchEvent = MotionEvent.obtain(ev);

		if (currentPreview == null) return false;

		if (activity == null) return false;
		if (activity.isDestroyed()) return false;

		// Returns true, consuming the event, only while a preview is active and the activity is
		// alive.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {

				dismissPreview();
			}
			break;

			case MotionEvent.ACTION_MOVE: {

				dispatchMove();
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onEmoticonLongClick(EmoticonBean bean, View itemLayout, int position) {

		ViewParent parent = itemLayout.getParent();
		// Only items that sit directly inside a RecyclerView page can start a preview.
		if (parent == null || !(parent instanceof RecyclerView)
				|| categories.size() == 0) {
			return false;
		}

		RecyclerView pager = (RecyclerView) parent;

		// A preview is created only when a select listener is set, but the long click is consumed
		// either way.
		if (selectListener != null) {
			currentPreview = new EmoticonPreview(pager, position, categories.get(currentPage));
			selectListener.onPreviewChanged(currentPreview);

			// When the item view is an ImageView, the preview is placed at once from the last
			// stored touch.
			if (itemLayout instanceof ImageView) {
				dispatchMove();
			}
		}

		return true;
	}

	public int getPanelHelght() {
		return panelHeight;
	}

	public int getPanelWidth() {
		return panelWidth;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_delete) {
			deleteCharacter();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (changedView == EmoticonPanel.this && visibility == VISIBLE) {
			loadCategories();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Hiding the window removes the preview so it is not left behind on the decor view.
		if (visibility != VISIBLE) {
			dismissPreview();
		}
	}

	public void setOnSelectEmoticon(OnEmoticonSelectListener selectLis) {
		this.selectListener = selectLis;
	}

	/**
	 * Also restyles an existing preview view. 0 means the default background is used for previews
	 * created later.
	 */
	public void setPreviewBgRes(@DrawableRes int resRes) {
		previewBgRes = resRes;
		if (previewView != null) {
			previewView.setBackgroundResource(resRes);
		}
	}

	/**
	 * 选中表情回调
	 */
	public interface OnEmoticonSelectListener {

		void onEmoticonSelected(int type, EmoticonBean bean);

		void onPreviewChanged(EmoticonPreview preview);
	}

}
