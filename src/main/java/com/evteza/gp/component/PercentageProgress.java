/*
 * Draws a horizontal rounded progress bar with a percentage label above the end of the fill and
 * tick bitmaps at the right end. XML attributes supply the colors, sizes, maximum and starting
 * progress, with resource defaults. setCurrentCount rounds the ratio to two decimals, caps it at
 * 1, and animates mCurrentProgress from its present value to the target. Every animation frame
 * invalidates the view. onDraw rebuilds the paints from the current progress and reads the padding
 * cached by onMeasure.
 */
package com.evteza.gp.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evteza.gp.R;

import java.text.DecimalFormat;

public class PercentageProgress extends View {
	/**
	 * 进度动画时长(毫秒)
	 */
	private int aniSpeed = 1000;
	private Paint mTextPaint;
	private Paint mRectPaint;
	/**
	 * 所有显示数值的百分比均为保留两位小数
	 */
	// A point as the decimal mark in every locale, so that Float.parseFloat reads what it writes.
	DecimalFormat df = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
	/**
	 * 字体大小 单位：px
	 */
	private float mTextSize;
	/**
	 * 开始的字体颜色
	 */
	private int mStartTextColor;
	/**
	 * 中间进度的字体颜色
	 */
	private int mCenterTextColor;
	/**
	 * 结束(满格)字体颜色
	 */
	private int mEndTextColor;

	/**
	 * 进度条背景色
	 */
	private int mProgressBgColor;
	/**
	 * 进度条前景色
	 */
	private int mProgressFrontColor;
	/**
	 * 进度条本身的宽度px（在此控件中 激活状态和非激活状态是等宽）
	 */
	private float mProgressWidth;
	/**
	 * 进度条左边留边距
	 */
	private float mProgressMarginLeft;
	/**
	 * 进度条右边边留边距
	 */
	private float mProgressMarginRight;
	/**
	 * 当前进度 取值在0~mMaxProgress间
	 */
	private float mCurrentProgress;
	/**
	 * 最大值
	 */
	private float mMaxProgress;
	/**
	 * 上一次进度值
	 */
	private float mLastProgress = 0;
	/**
	 * 进度和文本的相隔的距离
	 */
	private float mPaddingCenter;
	/**
	 * view的内边距
	 */
	private float mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;
	/**
	 * 动画
	 */
	private ValueAnimator mProgressAnimator;

	public PercentageProgress(Context context) {
		this(context, null);
	}

	public PercentageProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PercentageProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint = new Paint();
		mRectPaint = new Paint();
		initData(context, attrs, defStyle);
	}

	/**
	 * The centre text color falls back to the resolved end color, so unless it is set, partial and
	 * full progress share one text color. Both tick bitmaps are decoded once here and reused on
	 * every draw.
	 */
	private void initData(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.PercentageProgress, defStyle, 0);
		Resources resources = getResources();
		mPaddingCenter = ta.getDimension(
				R.styleable.PercentageProgress_paddingCenter,
				resources.getDimension(R.dimen.dp_4));
		mProgressMarginLeft = ta.getDimension(
				R.styleable.PercentageProgress_progressMarginLeft,
				resources.getDimension(R.dimen.dp_8));
		mProgressMarginRight = ta.getDimension(
				R.styleable.PercentageProgress_progressMarginRight,
				resources.getDimension(R.dimen.dp_8));
		mTextSize = ta.getDimension(
				R.styleable.PercentageProgress_textSize,
				resources.getDimension(R.dimen.text_size_12));
		mStartTextColor = ta.getColor(
				R.styleable.PercentageProgress_startTextColor,
				resources.getColor(R.color.editor_hint));
		mEndTextColor = ta.getColor(
				R.styleable.PercentageProgress_endTextColor,
				resources.getColor(R.color.theme_red));
		mCenterTextColor = ta.getColor(
				R.styleable.PercentageProgress_centerTextColor, mEndTextColor);
		mProgressBgColor = ta.getColor(
				R.styleable.PercentageProgress_progressBgColor,
				resources.getColor(R.color.theme_disable_red));
		mProgressFrontColor = ta.getColor(
				R.styleable.PercentageProgress_progressFrontColor,
				resources.getColor(R.color.theme_red));
		mProgressWidth = ta
				.getDimension(R.styleable.PercentageProgress_progressWidth,
						resources.getDimension(R.dimen.dp_5));
		mMaxProgress = ta.getFloat(R.styleable.PercentageProgress_maxProgress, 100);
		mCurrentProgress = ta.getFloat(R.styleable.PercentageProgress_currentProgress,
				0);
		ta.recycle();
		mBgTick = BitmapFactory.decodeResource(getResources(),
				R.mipmap.tick_bg);
		mFrontTick = BitmapFactory.decodeResource(getResources(),
				R.mipmap.tick_front);
	}

	private void initPaint() {

		/**
		 * 
		 * 文本颜色
		 */
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(1);
		// Exact float comparisons are used. The end color appears only when the animation finishes
		// exactly on mMaxProgress, which a capped ratio of 1 gives.
		if (mCurrentProgress == 0) {
			mTextPaint.setColor(mStartTextColor);
		} else if (mCurrentProgress == mMaxProgress) {
			mTextPaint.setColor(mEndTextColor);
		} else {
			mTextPaint.setColor(mCenterTextColor);
		}
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mRectPaint.setAntiAlias(true);
		mRectPaint.setColor(mProgressBgColor);

		mRectPaint.setStrokeWidth(1);
		mRectPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);


		// Cached here because onDraw reads these fields instead of calling the getters.
		mPaddingLeft = getPaddingLeft();
		mPaddingTop = getPaddingTop();
		mPaddingRight = getPaddingRight();
		mPaddingBottom = getPaddingBottom();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		initPaint();

		float realHeight = getHeight();
		float realWidth = getWidth();
		Paint.FontMetrics textMetrics  = mTextPaint.getFontMetrics();
		float textHeight =  textMetrics.descent - textMetrics.ascent;

		// Bar length is the width minus padding and margins. For example, width 300, padding 0 and
		// margins 8 and 8 give 284. At progress 25 of 100 the fill is 71.
		float proWidth = realWidth - mPaddingLeft - mProgressMarginLeft
				- mPaddingRight - mProgressMarginRight;
		float centerProgressWidth = proWidth * (mCurrentProgress / mMaxProgress);

		canvas.save();
		// After this translate, x 0 is the bar's left edge and y 0 is the label baseline, one text
		// height below the top padding.
		canvas.translate(mPaddingLeft + mProgressMarginLeft, mPaddingTop + textHeight);
		//x, y为字体最下面中间位置（除去字体中可能存在的下降框）
		canvas.drawText( (int) (100 * (mCurrentProgress / mMaxProgress)) + "%",
				(mCurrentProgress / mMaxProgress > 0.09) ? (centerProgressWidth - dipToPx(6)) : centerProgressWidth,
				0,
				mTextPaint);

		// Places the bar's top edge mPaddingCenter below the label baseline.
		canvas.translate(0, mPaddingCenter);

		/**
		 * 绘制阴影背景
		 */
		RectF bgRect = new RectF();
		bgRect.left = 0;
		bgRect.top = 0;
		bgRect.right = (int) (proWidth);
		bgRect.bottom = (int) (mProgressWidth);
		// A corner radius of half the bar thickness gives fully rounded ends.
		canvas.drawRoundRect(bgRect, mProgressWidth / 2, mProgressWidth / 2,
				mRectPaint);
		//画背景的勾
		canvas.drawBitmap(mBgTick,
				null,
				new RectF(proWidth - mBgTick.getWidth(),
						mProgressWidth / 2 - mBgTick.getHeight() / 2,
						proWidth,
						mProgressWidth / 2 + mBgTick.getHeight() / 2),
				null);

		/**
		 * 绘制前景色
		 */
		RectF frontRect = new RectF();
		frontRect.left = 0;
		frontRect.top = 0;
		frontRect.right = (int) (centerProgressWidth);
		frontRect.bottom = (int) (mProgressWidth);
		// This color stays on mRectPaint until initPaint resets it on the next draw.
		mRectPaint.setColor(mProgressFrontColor);
		canvas.drawRoundRect(frontRect, mProgressWidth / 2, mProgressWidth / 2,
				mRectPaint);

		// A white dot of radius 1dp sits 3dp inside the end of the fill and is skipped when there
		// is no progress.
		if(mCurrentProgress / mMaxProgress != 0){
			mRectPaint.setColor(getResources().getColor(R.color.white) );
			canvas.drawCircle( centerProgressWidth - dipToPx(3),
					mProgressWidth / 2,
					dipToPx(1),
					mRectPaint);
		}

		// The front tick covers the background tick only when the ratio is exactly 1.
		if(mCurrentProgress / mMaxProgress == 1){
			//画前景的勾
			canvas.drawBitmap(mFrontTick,
					null,
					new RectF(proWidth - mFrontTick.getWidth(),
							mProgressWidth / 2 - mFrontTick.getHeight() / 2,
							proWidth,
							mProgressWidth / 2 + mFrontTick.getHeight() / 2),
					null);
		}

		canvas.restore();
	}

	/**
	 * dip转pixel
	 * 
	 * @return pixel
	 */
	private int dipToPx(float dpValue) {
		// Rounds half away from zero. For example, 6dp at density 2.75 gives 16.5 + 0.5 = 17.
		return (int) (dpValue * getContext().getResources()
				.getDisplayMetrics().density + 0.5f * (dpValue >= 0 ? 1 : -1));
	}

	/**
	 * 设置当前值，取当前最大值
	 */
	public void setCurrentCount(float currentCount) {
		setCurrentCount(currentCount, mMaxProgress);
	}

	/**
	 * 设置当前值，以及最大值（为0时保留原最大值）
	 */
	public void setCurrentCount(float currentCount, float maxCount) {
		// A maxCount of 0 keeps the previous maximum.
		if (maxCount != 0) {
			mMaxProgress = maxCount;
		}

		// The ratio is rounded to two decimals through text. For example, 1 of 3 gives "0.33", so
		// the target is 33 when the maximum is 100. 150 of 100 gives 1.5, which is capped to 1 and
		// targets 100. Negative ratios are not raised to 0.
		float currentRatio = Float.parseFloat(df.format(currentCount
				/ mMaxProgress));
		float target = mMaxProgress
				* (currentRatio > 1 ? 1 : currentRatio);
		// The animation starts from the value shown now, even partway through an earlier
		// animation.
		mLastProgress = mCurrentProgress;
		setAnimation(mLastProgress, target, aniSpeed);

	}

	private void setAnimation(float start, float end, int duration) {
		// A new value takes over from one still moving.
		if (mProgressAnimator != null) mProgressAnimator.cancel();
		mProgressAnimator = ValueAnimator.ofFloat(start, end);
		mProgressAnimator.setDuration(duration);
		mProgressAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// postInvalidate requests a redraw from any thread. The redraw reads
						// mCurrentProgress in onDraw.
						mCurrentProgress = (float) animation
								.getAnimatedValue();
						postInvalidate();
					}
				});
		mProgressAnimator.start();
	}
	/**
	 * Decoded once in initData. onDraw reads their widths and heights on every frame to place the
	 * ticks.
	 */
	private Bitmap mBgTick;
	private Bitmap mFrontTick;
}
