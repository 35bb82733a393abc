/*
 * Draws a horizontal slider on a Canvas and turns touches into an integer progress value. The
 * slider has a rounded gradient track, evenly spaced mark bitmaps, an optional filled segment up
 * to the thumb, a thumb bitmap, and an optional tag bubble above the thumb showing the tag text or
 * the progress. onMeasure settles default sizes and the track's vertical position. onDraw maps
 * progress to the thumb centre progressX and paints the layers, while onTouchEvent maps touch x
 * back to progress through calcProgress and notifies the listener. Both mappings inset each end of
 * the track by half the larger of the thumb width and the tag width. Most setters only store a
 * value, so refreshView is needed afterwards.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 直线滚动条
 * 
 * <pre>
 *  mSeekbar.setThumbImg(getResources().getDrawable(R.drawable.dst_rice));
 *    mSeekbar.setmProgressHeight(16);
 *  mSeekbar.setShowProgress(false);
 *    mSeekbar.setShowTag(true);
 *    mSeekbar.setTag("200");
 *    mSeekbar.setTagTextSize(20);
 *    mSeekbar.setShowTag(true);
 *    mSeekbar.setTagWidth(58);
 *    mSeekbar.setTagImg(getResources().getDrawable(R.drawable.tag_bg));
 *    mSeekbar.setMarkWidth(10);
 *    mSeekbar.setMarkHeight(10);
 * mSeekbar.setMark(getResources().getDrawable(R.drawable.back_mark), getResources().getDrawable(R.drawable.front_mark));
 *    mSeekbar.setTouchable(false);
 *    mSeekbar.setMode(1);
 *    mSeekbar.refreshView();
 * </pre>
 */
public class Seekbar extends View {
	
	/**
	 * onTouchEvent calls these: start on ACTION_DOWN with the progress from before the touch,
	 * changed on each ACTION_MOVE, and stop on ACTION_UP after progress is recomputed.
	 */
	public static interface OnLinearProgressChangeListener {
		/**
		 * 当进度被改变后回调。
		 * 
		 * @param seekbar SeekBar
		 * @param i 当前进度
		 */
		void onProgressChanged(Seekbar seekbar, int i);
		
		/**
		 * 当滑块接触式调用。
		 * 
		 * @param seekbar SeekBar
		 * @param i 当前进度
		 */
		void onStartTrackingTouch(Seekbar seekbar, int i);
		
		/**
		 * 当滑块离开时回调。
		 * 
		 * @param seekbar SeekBar
		 * @param i 当前进度
		 */
		void onStopTrackingTouch(Seekbar seekbar, int i);
	}
	
	/**
	 * 底图颜色
	 */
	private int[] bottomColor = { Color.parseColor("#d8d8d8"), Color.parseColor("#d8d8d8") };
	/**
	 * 底图画笔，进度作画笔
	 */
	private Paint bottomPaint;
	/**
	 * One rectangle reused for the track bounds; it is created in initObj and reset on every draw.
	 */
	private RectF bottomRecf;
	/**
	 * 底层进度图
	 */
	private LinearGradient bottomGradient;
	/**
	 * bottom 下标
	 */
	private float mBottomY;
	/**
	 * top 上标
	 */
	private float mTopY;
	/**
	 * 控件长度，取自测量宽度
	 */
	private float mWidth;
	/**
	 * 控件高度，取自测量高度
	 */
	private float mHeight;
	/**
	 * Progress in min..max units. Touch input also clamps it to moveMin..moveMax, but setProgress
	 * checks only min and max.
	 */
	private int progress;
	/**
	 * 小图标宽度，默认为进度条高度的两倍
	 */
	private float mThumbWidth;
	/**
	 * 小图标高度，默认为进度条高度的两倍
	 */
	private float mThumbHeight;
	/**
	 * 提示宽度，默认和小图标宽度相等
	 */
	private float tagWidth;
	/**
	 * 提示高度，默认和小图标高度相等
	 */
	private float tagHeight;
	/**
	 * 小图标中心点x坐标，初始值默认为mThumbWidth与tagWidth中较大者的一半
	 */
	private float progressX;
	private Paint progressPaint;
	/**
	 * Colours of the filled segment's gradient, which runs from the left end of the track to
	 * progressX.
	 */
	private int[] progressColor = { Color.parseColor("#33b5e5"), Color.parseColor("#33b5e5") };
	private LinearGradient progressGradient;
	private RectF progressRecf;
	private RectF thumbRecf;
	
	/**
	 * When null, no thumb is drawn, but the thumb size still shapes the layout.
	 */
	private Bitmap thumbImg;
	private Paint tagPaint;
	private Bitmap tagImg;
	private int tagTextSize = 22;
	/**
	 * When null or empty, drawTag shows the current progress number instead.
	 */
	private String tag;
	private RectF tagRecf;
	/**
	 * The value range spread across the track; max - min is used as a divisor in every mapping.
	 */
	private float max = 100;
	private float min = 0.0f;
	/**
	 * Sets both the snapping size for touch input and the spacing of the marks; it is an integer
	 * divisor in calcProgress and drawMark, so it must be positive.
	 */
	private int step = 1;
	private float mProgressHeight = 25;
	private boolean isShowProgress = true;
	private boolean isShowTag = false;
	private Bitmap backMark, frontMark;
	/**
	 * Visibility for the current gesture; drawTag needs both this and isShowTag to be true.
	 */
	private boolean isTempShowTag = false;
	/**
	 * Progress from calcProgress before truncation, used only by the snapping test.
	 */
	private float progressF;
	/**
	 * 刻度宽高
	 */
	private float mMarkWidth, mMarkHeight;
	
	/**
	 * Tag shown only while touching.
	 */
	private final int MODE1 = 0;
	
	/**
	 * Tag stays visible after the finger lifts.
	 */
	private final int MODE2 = 1;
	/**
	 * 提示的持久模式
	 */
	private int tagMode = MODE1;
	
	private boolean touchable = true;
	
	/**
	 * Limits on the progress a touch can reach; they can be narrower than min..max.
	 */
	private int moveMax = 100;
	
	private int moveMin = 0;
	
	public OnLinearProgressChangeListener listener;
	
	public Seekbar(Context context) {
		super(context);
		// Every constructor calls initObj, so the paints and rectangles exist before the first
		// draw.
		initObj();
	}
	
	public Seekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObj();
	}
	
	public Seekbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initObj();
	}
	
	/**
	 * 根据触摸位置计算进度，并按步长和移动范围取整
	 */
	private void calcProgress(float x) {
		// The larger of thumb and tag width sets the inset. Example: mWidth 500, both widths 50,
		// so the else branch runs; x 275 gives (250 * 100 / 450) = 55.55, so progress is 55 and
		// progressF is 55.55.
		if (mThumbWidth > tagWidth) {
			if (x < mThumbWidth / 2) {
				x = mThumbWidth / 2;
			} else if (x > mWidth - mThumbWidth / 2) {
				x = mWidth - mThumbWidth / 2;
			}
			progressX = x;
			progress = (int) (((progressX - mThumbWidth / 2) * (max - min) / (mWidth - mThumbWidth)) + min);
			progressF = ((progressX - mThumbWidth / 2) * (max - min) / (mWidth - mThumbWidth) + min);
		} else {
			if (x < tagWidth / 2) {
				x = tagWidth / 2;
			} else if (x > mWidth - tagWidth / 2) {
				x = mWidth - tagWidth / 2;
			}
			progressX = x;
			progress = (int) (((progressX - tagWidth / 2) * (max - min) / (mWidth - tagWidth)) + min);
			progressF = ((progressX - tagWidth / 2) * (max - min) / (mWidth - tagWidth) + min);
		}
		
		// Rounds to the nearest step, with halves going down. With step 5, 57 (remainder 2 ≤ 2)
		// becomes 55 and 58 becomes 60. With step 1, step / 2 is 0 and the value stays as it is. A
		// float within 0.0001 of the next integer rounds up.
		progress = ((progress % step <= step / 2)
				&& !(Math.abs(progressF - progress) > 0.9999) ? progress / step
				: progress / step + 1) * step;
		
		// The move limits apply after snapping. progressX keeps the raw x, but onDraw recomputes
		// it from progress, so the thumb lands on the snapped value.
		if (progress > moveMax) {
			progress = moveMax;
		}
		
		if (progress < moveMin) {
			progress = moveMin;
		}
	}
	
	private void drawBottom(Canvas canvas) {
		// 画彩色渐变的底层
		float singleX = tagWidth;
		// singleX is the full larger width; drawMark uses it so the marks share the track's inset.
		if (mThumbWidth > tagWidth) {
			singleX = mThumbWidth;
			bottomGradient = new LinearGradient(mThumbWidth / 2, mTopY, mWidth
					- mThumbWidth / 2, mBottomY, bottomColor, null, Shader.TileMode.MIRROR);
			bottomPaint.setShader(bottomGradient);
			bottomRecf.set(mThumbWidth / 2, mTopY, mWidth - mThumbWidth / 2, mBottomY);
			// A corner radius of half the track height gives rounded ends.
			canvas.drawRoundRect(bottomRecf, (mProgressHeight) / 2, (mProgressHeight) / 2,
					bottomPaint);
		} else {
			bottomGradient = new LinearGradient(tagWidth / 2, mTopY, mWidth
					- tagWidth / 2, mBottomY, bottomColor, null, Shader.TileMode.MIRROR);
			bottomPaint.setShader(bottomGradient);
			bottomRecf.set(tagWidth / 2, mTopY, mWidth - tagWidth / 2, mBottomY);
			canvas.drawRoundRect(bottomRecf, (mProgressHeight) / 2, (mProgressHeight) / 2,
					bottomPaint);
		}
		drawMark(canvas, singleX);
	}
	
	/**
	 * 画刻度图（均分）
	 */
	private void drawMark(Canvas canvas, float singleX) {
		// (int) applies to max - min before the integer division. Example: range 100, step 10
		// gives 11 marks, covering both ends.
		int count = (int) (max - min) / step + 1;
		float x, y;
		// A new rectangle is made on each draw and reused for every mark.
		RectF markRect = new RectF();
		for (int i = 0; i < count; i++) {
			// Centres mark i at value min + step * i. Example: i 5, step 10, range 100, mWidth
			// 500, singleX 50 gives 0.5 * 450 + 25 = 250, then shifts left by half the mark width.
			x = step * i / (max - min) * (mWidth - singleX) + singleX / 2 - mMarkWidth / 2;
			y = mTopY + mProgressHeight / 2 - mMarkHeight / 2;
			markRect.set(x, y, x + mMarkWidth, y + mMarkHeight);
			if (backMark != null) {
				canvas.drawBitmap(backMark, null, markRect, null);
			}
			// The front mark covers the back mark for every value at or below progress.
			if (frontMark != null && (step * i + min) <= progress) {
				canvas.drawBitmap(frontMark, null, markRect, null);
			}
		}
	}
	
	/**
	 * 画上层进度图
	 */
	private void drawProgress(Canvas canvas) {
		// 画上层进度图
		if (!isShowProgress) {
			return;
		}
		
		if (mThumbWidth > tagWidth) {
			// Skips the fill when its length is under half the track height, for example at
			// progress == min, where the length is zero.
			if (progressX < mThumbWidth / 2 + mProgressHeight / 2) {
				return;
			}
			progressGradient = new LinearGradient(mThumbWidth / 2, mTopY, progressX,
					mBottomY, progressColor, null, Shader.TileMode.MIRROR);
			progressPaint.setShader(progressGradient);
			progressRecf.set(mThumbWidth / 2, mTopY, progressX, mBottomY);
			canvas.drawRoundRect(progressRecf, mProgressHeight / 2, mProgressHeight / 2,
					progressPaint);
		} else {
			if (progressX < tagWidth / 2 + mProgressHeight / 2) {
				return;
			}
			progressGradient = new LinearGradient(tagWidth / 2, mTopY, progressX, mBottomY,
					progressColor, null, Shader.TileMode.MIRROR);
			progressPaint.setShader(progressGradient);
			progressRecf.set(tagWidth / 2, mTopY, progressX, mBottomY);
			canvas.drawRoundRect(progressRecf, mProgressHeight / 2, mProgressHeight / 2,
					progressPaint);
		}
	}
	
	/**
	 * 画tag
	 */
	private void drawTag(Canvas canvas) {
		// Needs tag display turned on and, through isTempShowTag, the current mode or gesture
		// allowing it.
		if (!isShowTag) {
			return;
		}
		if (!isTempShowTag) {
			return;
		}
		tagPaint.setTextSize(tagTextSize);
		if (tagImg != null) {
			// 画tagBg
			tagRecf.set(progressX - tagWidth / 2, mTopY + mProgressHeight / 2
					- mThumbHeight / 2 - tagHeight - 5, progressX + tagWidth / 2, mTopY
					+ mProgressHeight / 2 - mThumbHeight / 2 - 5);
			canvas.drawBitmap(tagImg, null, tagRecf, null);
		}
		// 画tag
		Paint.FontMetrics fm = tagPaint.getFontMetrics();
		int textHeight = (int) (Math.ceil(fm.descent - fm.ascent) + 2);
		// The text is centred horizontally because tagPaint uses CENTER alignment. Its baseline is
		// the bubble's middle plus a quarter of the text height, which roughly centres the text
		// vertically.
		canvas.drawText(TextUtils.isEmpty(tag) ? (progress + "") : tag, progressX, mTopY
				+ mProgressHeight / 2 - mThumbHeight / 2 - tagHeight / 2 - 5 + textHeight / 4,
				tagPaint);
	}
	
	/**
	 * 画thumbImg
	 */
	private void drawThumb(Canvas canvas) {
		if (thumbImg != null) {
			// The thumb is centred on progressX and on the track's vertical middle.
			thumbRecf.set(progressX - mThumbWidth / 2, mTopY + mProgressHeight / 2
					- mThumbHeight / 2, progressX + mThumbWidth / 2, mTopY + mProgressHeight
					/ 2 + mThumbHeight / 2);
			canvas.drawBitmap(thumbImg, null, thumbRecf, null);
		}
	}
	
	private void initObj() {
		// The null checks let a repeated call keep the existing paints.
		if (bottomPaint == null) {
			bottomPaint = new Paint();
			bottomPaint.setAntiAlias(true);
		}
		if (progressPaint == null) {
			progressPaint = new Paint();
			progressPaint.setAntiAlias(true);
		}
		if (tagPaint == null) {
			tagPaint = new Paint();
			tagPaint.setAntiAlias(true);
			tagPaint.setTextAlign(Paint.Align.CENTER);
			tagPaint.setColor(Color.WHITE);
		}
		
		bottomRecf = new RectF();
		progressRecf = new RectF();
		thumbRecf = new RectF();
		tagRecf = new RectF();
	}
	
	public float getMoveMax() {
		return moveMax;
	}
	
	public float getMoveMin() {
		return moveMin;
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Overwrites any progressX left by calcProgress. Example: progress 55, range 0..100,
		// mWidth 500, inset 25 gives 0.55 * 450 + 25 = 272.5.
		if (mThumbWidth > tagWidth) {
			progressX = (progress - min) / (max - min) * (mWidth - mThumbWidth) + mThumbWidth
					/ 2;
		} else {
			progressX = (progress - min) / (max - min) * (mWidth - tagWidth) + tagWidth / 2;
		}
		
		// Later layers paint over earlier ones: track and marks, then fill, then thumb, then tag.
		drawBottom(canvas);
		drawProgress(canvas);
		drawThumb(canvas);
		drawTag(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		
		// The thumb size comes from the track height, and the tag size comes from the thumb. Once
		// these are nonzero they persist across later measures. Example: track height 25 gives a
		// 50 × 50 thumb and a 50 × 50 tag.
		if (mThumbWidth == 0) {
			mThumbWidth = mProgressHeight * 2;
		}
		if (mThumbHeight == 0) {
			mThumbHeight = mProgressHeight * 2;
		}
		if (tagWidth == 0) {
			tagWidth = mThumbWidth;
		}
		if (tagHeight == 0) {
			tagHeight = mThumbHeight;
		}
		if (progressX == 0) {
			float singleW = mThumbWidth > tagWidth ? mThumbWidth : tagWidth;
			progressX = singleW / 2;
		}
		
		// Places the track's centre half a thumb above the view's bottom, so the thumb touches
		// that edge. Example: height 120, thumb 50, track 25 gives mBottomY 107.5 and mTopY 82.5.
		mBottomY = mHeight - mThumbHeight / 2 + mProgressHeight / 2;
		mTopY = mBottomY - mProgressHeight;
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event for other handlers.
		if (!touchable) {
			return false;
		}
		super.onTouchEvent(event);
		float x = event.getX();
		
		switch (event.getAction()) {
			// Only the tag flag changes here, and the method returns before invalidate, so the tag
			// shows at the next redraw.
			case MotionEvent.ACTION_DOWN:
				// Stops scrolling parents from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null) {
					listener.onStartTrackingTouch(this, progress);
				}
				isTempShowTag = true;
				return true;
			case MotionEvent.ACTION_MOVE:
				getParent().requestDisallowInterceptTouchEvent(true);
				calcProgress(x);
				if (listener != null) {
					listener.onProgressChanged(this, progress);
				}
				break;
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				calcProgress(x);
				if (listener != null) {
					listener.onStopTrackingTouch(this, progress);
				}
				// MODE1 hides the tag when the finger lifts; MODE2 keeps it visible.
				if (tagMode == MODE1) {
					isTempShowTag = false;
				} else if (tagMode == MODE2) {
					isTempShowTag = true;
				}
				break;
			// Other actions are consumed with no callback and no redraw.
			default:
				return true;
		}
		invalidate();
		
		return true;
	}
	
	public void refreshView() {
		invalidate();
	}
	
	public void setBottomColor(int[] colors) {
		this.bottomColor = colors;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling the view also turns off touch handling.
		this.setTouchable(enabled);
	}
	
	public void setMark(Drawable back, Drawable front) {
		if (back != null) {
			// Only BitmapDrawable is accepted; a null argument keeps the previous mark.
			backMark = ((BitmapDrawable) back).getBitmap();
		}
		if (front != null) {
			frontMark = ((BitmapDrawable) front).getBitmap();
		}
	}
	
	public void setMarkHeight(int markHeight) {
		// A zero argument uses the thumb height at call time minus 5; it is not recomputed later.
		mMarkHeight = markHeight == 0 ? (mThumbHeight - 5) : markHeight;
	}
	
	public void setMarkWidth(int markWidth) {
		mMarkWidth = markWidth == 0 ? (mThumbWidth - 5) : markWidth;
	}
	
	public void setMaxData(float max) {
		// Values of zero or below are ignored.
		if (max <= 0) {
			return;
		}
		this.max = max;
	}
	
	public void setMinData(float min) {
		this.min = min;
	}
	
	/**
	 * setMode. (mode == MODE1 Touch时才显示)<br>
	 * (mode == MODE2 一直显示)<br>
	 * 默认是MODE1模式
	 *
	 * @param mode 0:touch 时才显示,1:一直显示
	 */
	public void setMode(int mode) {
		// Values other than 0 and 1 are ignored. A valid mode also turns tag display on.
		if (mode != MODE1 && mode != MODE2) {
			return;
		}
		if (mode == MODE1) {
			isTempShowTag = false;
		} else if (mode == MODE2) {
			isTempShowTag = true;
		}
		isShowTag = true;
		tagMode = mode;
	}
	
	public void setMoveMax(int max) {
		this.moveMax = max;
	}
	
	public void setMoveMin(int min) {
		this.moveMin = min;
	}
	
	public void setOnLinearProgressChangeListener(OnLinearProgressChangeListener listener) {
		this.listener = listener;
	}
	
	public void setProgress(float progress) {
		// Out-of-range values are ignored and fractions are truncated; the move limits are not
		// applied here.
		if (progress < min) {
			return;
		} else if (progress > max) {
			return;
		}
		this.progress = (int) progress;
		invalidate();
	}
	
	public void setProgressColor(int[] colors) {
		this.progressColor = colors;
	}
	
	public void setShowProgress(boolean isShowProgress) {
		this.isShowProgress = isShowProgress;
	}
	
	/**
	 * setShowTag in drawTag.
	 *
	 * @param showTag boolean
	 */
	public void setShowTag(boolean showTag) {
		this.isShowTag = showTag;
	}
	
	public void setStep(int step) {
		this.step = step;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setTagHeight(float height) {
		this.tagHeight = height;
	}
	
	public void setTagImg(Drawable drawable) {
		// Requires a BitmapDrawable, and turns tag display on.
		tagImg = ((BitmapDrawable) drawable).getBitmap();
		isShowTag = true;
	}
	
	public void setTagTextSize(int tagTextSize) {
		this.tagTextSize = tagTextSize;
	}
	
	public void setTagWidth(float width) {
		this.tagWidth = width;
	}
	
	public void setThumbImg(Drawable drawable) {
		// A null argument keeps the previous thumb.
		if (drawable != null) {
			thumbImg = ((BitmapDrawable) drawable).getBitmap();
		}
	}
	
	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
	
	public void setmProgressHeight(float mProgressHeight) {
		// The track position is only recomputed in onMeasure, so a new height takes effect after
		// the next measure pass.
		this.mProgressHeight = mProgressHeight;
	}
	
	public void setmThumbHeight(float mThumbHeight) {
		this.mThumbHeight = mThumbHeight;
	}
	
	public void setmThumbWidth(float mThumbWidth) {
		this.mThumbWidth = mThumbWidth;
	}
	
}
