/*
 * Draws a list of strings as a wheel. Visible rows sit on a half circle and are squashed by the
 * sine of their angle, and the row that lies fully between two divider lines is drawn with the
 * highlight paint and becomes the current index. scrollY is the only scroll state: drags, flings
 * and the snap-back all change it, and onDraw turns it into a row offset from initIndex. Flings
 * and snaps run on a Timer that changes scrollY every 10 ms and sends messages to the Handler,
 * which redraws, snaps after a fling or reports the final index. Colour and text-size setters only
 * take effect if called before init first creates the paints.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WheelPicker extends View {

	OnChangeListener onChangeListener;
	/**
	 * Pixels, converted from dips by setTextSize; the constructor sets 16 dip.
	 */
	int textSize = 0;
	/**
	 * Positive values move toward later items, and one row equals lineSpacingMultiplier *
	 * maxTextHeight pixels of scroll.
	 */
	int scrollY = 0;// 滚动的y距离
	int change;// 改变的Item数目

	int itemColor = 0xffafafaf;// item文字颜色
	int currentColor = 0xff313131;// 中间选中文字颜色
	int lineColor = 0xffc5c5c5;// 分割线颜色

	Paint currentPaint;
	Paint itemPaint;
	Paint linePaint;

	/**
	 * A row's pitch is this multiplier times maxTextHeight.
	 */
	float lineSpacingMultiplier = 2.5F;// 行间距倍数
	int maxTextHeight;

	int width;

	int height;
	int radius;// 弧的半径
	private int currentIndex;// 选中的item
	List<String> values;// 显示的集合
	boolean isCyclic = true;// 是否循环
	/**
	 * Left at -1, init picks the middle item for cyclic lists or 0 otherwise.
	 */
	int initIndex = -1;// 初始位置索引
	int visibleItemCount = 9;// 设置显示的行数

	int centerTop;// 中间的第一条分割线
	int centerBottom;// 中间的第二条分割线
	int tHeight;// 半圆弧的总长度
	float downY = 0;
	float moveY = 0;
	float distanceY = 0;

	// 跟滚动有关系
	int preCurrentIndex;// 之前正在选中的Index
	/**
	 * The Timer of the running fling or snap, kept so a touch-down or reset can cancel it.
	 */
	Timer currentTimer;// 滚动的线程

	/**
	 * 重绘、回滚到中间及滚动结束的处理
	 */
	Handler handler = new Handler() {
		// Timer tasks send 1000 to redraw, 2000 to start a snap when a fling ends, and 3000 when a
		// snap finishes, so the snap and the listener call run on this handler's thread.
		public void handleMessage(final Message msg) {
			if (msg.what == 1000) {
				postInvalidate();
			} else if (msg.what == 2000) {
				scrollToCurrent();
			} else if (msg.what == 3000) {
				scrollFinish();
			}
			super.handleMessage(msg);
		}
	};

	Context context;

	private GestureDetector gestureDetector;

	public WheelPicker(final Context context) {
		super(context);
		this.context = context;
		// Set before any init, so the paints get this size.
		this.setTextSize(16);
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(final List<String> values) {
		this.values = values;
		// init runs again on every call, but the paints keep the colours and size they got when
		// first created.
		init();
		this.invalidate();
	}

	public void setLineSpacingMultiplier(final float lineSpacingMultiplier) {
		this.lineSpacingMultiplier = lineSpacingMultiplier;
	}

	public void setTextSize(final float size) {
		if (size > 0.0F) {
			this.textSize = dipToPixels(size);
		}
	}

	public void setItemColor(final int itemColor) {
		this.itemColor = itemColor;
	}

	public void setCurrentColor(final int currentColor) {
		this.currentColor = currentColor;
	}

	public void setLineColor(final int lineColor) {
		this.lineColor = lineColor;
	}

	public void setCyclic(final boolean isCyclic) {
		this.isCyclic = isCyclic;
		// Switching mode restarts at index 0 instead of the middle default.
		setInitIndex(0);
	}

	private void initPaint() {
		// The paints are built once, so later setter calls do not reach them.
		if (currentPaint == null) {
			itemPaint = new Paint();
			itemPaint.setColor(itemColor);
			itemPaint.setAntiAlias(true);
			itemPaint.setTypeface(Typeface.MONOSPACE);
			itemPaint.setTextSize(textSize);

			currentPaint = new Paint();
			currentPaint.setColor(currentColor);
			currentPaint.setAntiAlias(true);
			// The selected row is drawn slightly wider than the others.
			currentPaint.setTextScaleX(1.05F);
			currentPaint.setTypeface(Typeface.MONOSPACE);

			currentPaint.setTextSize(textSize);

			// 中间横线
			linePaint = new Paint();
			linePaint.setColor(lineColor);
			linePaint.setAntiAlias(true);
			linePaint.setTypeface(Typeface.MONOSPACE);

			linePaint.setTextSize(textSize);

		}

	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	private void init() {

		if (values == null) {
			return;
		}
		initPaint();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// With long press disabled, a finger held still before flicking can still produce onFling.
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);

		// 计算最大 Text的高度
		initMaxTextH();

		// The arc covers visibleItemCount - 1 row pitches. Treated as a half circle, it gives a
		// view height of tHeight*2/π and a radius of tHeight/π. Example: text height 40,
		// multiplier 2.5 and 9 rows give tHeight 800, height 509 and radius 254.
		tHeight = (int) (maxTextHeight * lineSpacingMultiplier
				* (visibleItemCount - 1));
		height = (int) (tHeight * 2 / Math.PI);
		radius = (int) (tHeight / Math.PI);
		// 计算两条横线 和 选中项画笔的基线Y位置
		centerTop = (int) ((height - lineSpacingMultiplier
				* maxTextHeight) / 2);
		centerBottom = (int) ((height + lineSpacingMultiplier
				* maxTextHeight) / 2);

		// 初始化显示的item的position
		if (initIndex == -1) {
			if (isCyclic) {
				// Example: 5 values give index 3, and 4 values give 2.
				initIndex = (values.size() + 1) / 2;
			} else {
				initIndex = 0;
			}
		}

		preCurrentIndex = initIndex;
		// The wheel shows the init item before its first draw picks the centred one.
		currentIndex = initIndex;
	}

	private void initMaxTextH() {
		final Rect rect = new Rect();
		// Row height comes from the bounds of a fixed two-character sample measured with the
		// highlight paint; maxTextHeight only grows.
		final String str = "星期";
		currentPaint.getTextBounds(str, 0, 2, rect);

		final int height = rect.height();
		if (height > maxTextHeight) {
			maxTextHeight = height;
		}
	}

	/**
	 * 设置初始化时显示的item
	 *
	 * @param initIndex
	 */
	public void setInitIndex(final int initIndex) {
		this.initIndex = initIndex;
	}

	/**
	 * Stops any running scroll and drops the scroll offset, so the wheel shows the init index
	 * again (callers follow it with setInitIndex).
	 */
	public void reset() {
		if (currentTimer != null) {
			currentTimer.cancel();
			currentTimer = null;
		}
		handler.removeCallbacksAndMessages(null);
		scrollY = 0;
		change = 0;
	}

	public void setVisibleItemCount(final int count) {
		this.visibleItemCount = count;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// init runs on every measure, so a changed row count or spacing resizes the wheel. The
		// height comes from init and ignores the spec, so with no values it stays 0.
		init();
		this.width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(this.width, this.height);
	}

	public int getCurrentIndex() {
		return currentIndex;

	}

	public String getCurrentValue() {

		// Needs values to be set and non-empty.
		return values.get(currentIndex);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (values == null) {
			super.onDraw(canvas);
			return;
		}
		// 可见项的数组
		final String[] newArr = new String[visibleItemCount];
		// 重新计算滚动了多少项
		computePreCurrentIndex();
		// j is the scroll inside the current row: scrollY 250 with pitch 100 gives change 2 and j
		// 50. Java's remainder keeps the sign, so scrolling upward gives a negative j.
		final int j = (int) (scrollY % (lineSpacingMultiplier * maxTextHeight));// 滚动出去的弧长

		/********** 重新给数组赋值start ********/
		for (int i = 0; i < visibleItemCount; i++) {
			// Offsets run from -4 to +4, so slot 4 is the selected row. A cyclic list wraps k as
			// many times as needed.
			int k = preCurrentIndex - (3 - i + 1);
			// 往下滚动
			if (isCyclic) {
				while (k < 0) {
					k += values.size();
				}
				while (k > values.size() - 1) {
					k -= values.size();
				}
				newArr[i] = values.get(k);
			} else if (k < 0) {// 往上滚动
				newArr[i] = "";
			} else if (k > values.size() - 1) {// 往下滚动
				newArr[i] = "";
			} else {
				newArr[i] = values.get(k);
			}
		}
		// 绘制中间两条横线
		canvas.drawLine(0.0F, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0.0F, centerBottom, width, centerBottom, linePaint);
		for (int i = 0; i < visibleItemCount; i++) {
			// item
			canvas.save();
			// 弧长 L = itemHeight * i - j
			final double L = maxTextHeight * i * lineSpacingMultiplier - j;

			// L1 is the row's angle on the half circle in radians: L 0 maps to 0, and L equal to
			// tHeight maps to π.
			final double L1 = Math.PI * L / tHeight;// L占半圆周长的比L1：1

			// The same angle in degrees, measured from the centre; rows at or beyond ±90 lie off
			// the ends of the arc and are skipped.
			final float rad = (float) (90 - L1 / Math.PI * 180);

			if (rad >= 90 || rad <= -90) {
				canvas.restore();
				continue;
			}

			// 求Y坐标
			final int translateY = (int) (radius - Math.cos(L1) * radius - (Math
					.sin(L1) * maxTextHeight) / 2D);

			canvas.translate(0.0F, translateY);
			// Rows are squashed vertically by sin(L1), so rows near the ends look tilted away.
			canvas.scale(1.0F, (float) Math.sin(L1));

			final int textWidth = getTextWidth(newArr[i]);
			final int drawStart = (width - textWidth) / 2;

			// 第一根线范围类，其他都是highlight
			if (translateY <= centerTop
					&& maxTextHeight + translateY >= centerTop) {
				// item
				canvas.save();
				canvas.clipRect(0, 0, width, centerTop - translateY);
				canvas.drawText(newArr[i], drawStart, maxTextHeight, itemPaint);
				canvas.restore();

				// current
				canvas.save();
				canvas.clipRect(0, centerTop - translateY, width,
						(int) (maxTextHeight * lineSpacingMultiplier));
				canvas.drawText(newArr[i], drawStart, maxTextHeight,
						currentPaint);
				canvas.restore();
			} else if (translateY <= centerBottom
					&& maxTextHeight + translateY >= centerBottom) {
				// current
				canvas.save();
				canvas.clipRect(0, 0, width, centerBottom - translateY);
				canvas.drawText(newArr[i], drawStart, maxTextHeight,
						currentPaint);
				canvas.restore();

				// item
				canvas.save();
				canvas.clipRect(0, centerBottom - translateY, width,
						(int) (maxTextHeight * lineSpacingMultiplier));
				canvas.drawText(newArr[i], drawStart, maxTextHeight, itemPaint);
				canvas.restore();
			} else if (translateY >= centerTop
					&& maxTextHeight + translateY <= centerBottom) {
				// text on
				canvas.clipRect(0, 0, width, (int) (maxTextHeight * lineSpacingMultiplier));
				canvas.drawText(newArr[i], drawStart, maxTextHeight, currentPaint);
				// 设置高亮
				final int index = values.indexOf(newArr[i]);
				if (currentIndex != index) {
					currentIndex = index;
					onCurrentIndexChange();
				}
			} else {
				canvas.clipRect(0, 0, width, (int) (maxTextHeight * lineSpacingMultiplier));
				canvas.drawText(newArr[i], drawStart, maxTextHeight, itemPaint);
			}
			canvas.restore();
		}

		super.onDraw(canvas);
	}

	private void onCurrentIndexChange() {
		if (onChangeListener != null) {
			// Posted instead of called directly, so the listener runs after the current draw
			// returns.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onChangeListener.onChange(currentIndex,
							values.get(currentIndex));
				}

			}, 0);
		}
	}

	private int getTextWidth(final String str) {
		final Rect rect = new Rect();
		currentPaint.getTextBounds(str, 0, str.length(), rect);
		return rect.width();
	}

	private void computePreCurrentIndex() {
		// change is whole rows, truncated toward zero. Example: 5 values, initIndex 3 and change 4
		// give 7, which a cyclic list wraps to 2.
		change = (int) (scrollY / (lineSpacingMultiplier * maxTextHeight));
		preCurrentIndex = initIndex + change % values.size();
		if (!isCyclic) {
			if (preCurrentIndex < 0) {
				preCurrentIndex = 0;
			}
			if (preCurrentIndex > values.size() - 1) {
				preCurrentIndex = values.size() - 1;
			}
		} else {
			if (preCurrentIndex < 0) {
				preCurrentIndex = values.size() + preCurrentIndex;
			}
			if (preCurrentIndex > values.size() - 1) {
				preCurrentIndex = preCurrentIndex - values.size();
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			moveY = event.getRawY();
			distanceY = downY - moveY;
			downY = moveY;
			scrollY = (int) (scrollY + distanceY);

			if (!isCyclic) {
				// Non-cyclic lists clamp scrollY so the centre stays between the first and last
				// value: with initIndex 2, 6 values and pitch 100 the range is -200 to 300.
				if (scrollY <= (int) (-initIndex * (lineSpacingMultiplier * maxTextHeight))) {
					// 滚到了最上边
					scrollY = (int) (-initIndex * (lineSpacingMultiplier * maxTextHeight));
				} else if (scrollY >= (int) ((values.size() - 1 - initIndex)
						* (lineSpacingMultiplier * maxTextHeight))) {
					scrollY = (int) ((values.size() - 1 - initIndex) * (lineSpacingMultiplier * maxTextHeight));
				}
			}

			invalidate();
			break;
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY();
			break;
		}

		// The detector sees every event; an ACTION_UP that it does not treat as a fling snaps to
		// the nearest row.
		final boolean flag = gestureDetector.onTouchEvent(event);
		if (!flag) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// 启动滚动
				scrollToCurrent();
				break;
			}
		}

		// Returns true on every path, so the view keeps receiving the whole gesture.
		return true;
	}

	private void scrollToCurrent() {
		// 弧长剩下的
		final int j = (int) (scrollY % (lineSpacingMultiplier * maxTextHeight));
		final Timer timer = new Timer();
		currentTimer = timer;
		timer.schedule(new TimerTask() {
			int willDistance = Integer.MAX_VALUE;
			int aTimeDistance = 0;

			@Override
			public void run() {
				// 当前值在中间线上方
				if (willDistance == Integer.MAX_VALUE) {
					// Decided on the first tick: past half a row the wheel moves on to the next
					// row, otherwise it moves back by j. With pitch 100, j 70 moves 30 and j 30
					// moves -30.
					if (j < 0) {
						if (-j > (lineSpacingMultiplier * maxTextHeight) / 2) {
							willDistance = (int) (-(lineSpacingMultiplier * maxTextHeight) - j);
						} else {
							// 在中间下方
							willDistance = -j;
						}
					} else {
						if (j > (lineSpacingMultiplier * maxTextHeight) / 2) {
							willDistance = (int) ((lineSpacingMultiplier * maxTextHeight) - j);
						} else {
							// 在中间下方
							willDistance = -j;
						}
					}
				}

				// Each tick covers a tenth of what remains, at least one pixel, so the motion
				// eases out: 30 moves 3, then 27 moves 2.
				aTimeDistance = (int) (willDistance * 0.1F);

				if (aTimeDistance == 0) {
					if (willDistance < 0) {
						aTimeDistance = -1;
					} else {
						aTimeDistance = 1;
					}
				}

				// Ends once less than a pixel remains and sends 3000 to report the index.
				if (Math.abs(willDistance) < 1) {
					timer.cancel();
					handler.sendEmptyMessage(3000);
				} else {// 如果慢慢滚动
					scrollY += aTimeDistance;
					handler.sendEmptyMessage(1000);
					willDistance -= aTimeDistance;
				}

			}
		}, 0, 10);

	}

	protected void fling(final float velocityY) {
		final Timer timer = new Timer();
		currentTimer = timer;
		timer.schedule(new TimerTask() {

			float velocity = Integer.MAX_VALUE;

			@Override
			public void run() {

				if (velocity == Integer.MAX_VALUE) {
					// Speed is capped at 2000 pixels per second in either direction.
					if (Math.abs(velocityY) > 2000F) {
						if (velocityY > 0.0F) {
							velocity = 2000F;
						} else {
							velocity = -2000F;
						}
					} else {
						velocity = velocityY;
					}
				}

				// At a speed of 20 or less the fling stops, and message 2000 snaps it to the
				// nearest row.
				if (Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F) {
					timer.cancel();
					handler.sendEmptyMessage(2000);
					return;
				}

				// Pixels covered in 10 ms: 20 at full speed. Speed drops by 20 per tick, so a
				// full-speed fling lasts about 100 ticks.
				final int i = (int) ((velocity * 10F) / 1000F);

				scrollY -= i;
				if (!isCyclic) {
					if (scrollY <= (int) (-initIndex
							* (lineSpacingMultiplier * maxTextHeight))) {
						// At either end, scrollY is clamped and the speed is set so it falls to 20
						// by the next tick, which ends the fling there.
						velocity = 40F;
						scrollY = (int) (-initIndex * (lineSpacingMultiplier * maxTextHeight));
					} else if (scrollY >= (int) ((values.size() - 1 - initIndex)
							* (lineSpacingMultiplier * maxTextHeight))) {
						scrollY = (int) ((values.size() - 1 - initIndex) * (lineSpacingMultiplier * maxTextHeight));
						velocity = -40F;
					}
				}

				if (velocity < 0.0F) {
					velocity += 20F;
				} else {
					velocity -= 20F;
				}

				handler.sendEmptyMessage(1000);

			}
		}, 0, 10);

	}

	protected void scrollFinish() {
		onCurrentIndexChange();
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(final MotionEvent e) {
			// 停止正在进行的滚动
			if (currentTimer != null) {
				currentTimer.cancel();
			}
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
			fling(velocityY);
			return true;
		}
	};

	public int dipToPixels(final float dip) {
		final DisplayMetrics metric = context.getResources()
				.getDisplayMetrics();
		// Example: density 2 makes 16 dip into 32 pixels.
		final int pixels = (int) (metric.density * dip);
		return pixels;
	}

	public void setOnChangeListener(final OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/**
	 * Gets the index and its string when drawing centres a different row and after each snap
	 * finishes.
	 */
	public interface OnChangeListener {
		public void onChange(int index, String value);
	}
}
