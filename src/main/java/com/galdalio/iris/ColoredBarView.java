/*
 * Custom view drawing a rounded bar whose filled length and color track a value within [min, max],
 * with optional centered text and an XML-only shading bitmap. Colors, range and orientation come
 * from XML attributes or setters; each setter that changes state recomputes mColor through
 * ColorMixer and posts a redraw. onLayout caches the padded area, the outline and the text
 * position, and onDraw then sizes the filled part from the current value on every frame.
 */
package com.galdalio.iris;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public final class ColoredBarView extends View {

	private String mText = "";

	// Can be set manually
	private int mColorEmpty = 0xFFFF0000;
	private int mColorFull = 0xFF00FF00;
	private int mMinValue = 0;
	private int mMaxValue = 100;
	private int mCurrentValue = 100;
	private int mColor = 0xFF00FF00;
	private boolean mHorizontal = false;

	// Only via XML
	private Bitmap mShading = null;
	/**
	 * Left and top stay 0, while right and bottom are set to the bitmap size in onDraw, so the
	 * whole bitmap is the source.
	 */
	private final Rect mShadingRect = new Rect();
	private final RectF mValidRect = new RectF();

	// Layout
	private final RectF mOutlineRect = new RectF();
	private final RectF mFilledRect = new RectF();
	private final Paint mInnerPaint = new Paint();
	private final Paint mOuterPaint = new Paint();
	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private float mTextPosX = 0;
	private float mTextPosY = 0;
	private float mCornerRadius = 3;

	public ColoredBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public ColoredBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public ColoredBarView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Reads the XML attributes, with the same defaults as the field initializers, then runs the
	 * shared setup.
	 */
	private void initialize(AttributeSet attrs) {
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ColoredBarView);

		mColorEmpty = styledAttrs.getColor(R.styleable.ColoredBarView_colorEmpty, 0xFFFF0000);
		mColorFull = styledAttrs.getColor(R.styleable.ColoredBarView_colorFull, 0xFF00FF00);
		mMinValue = styledAttrs.getInt(R.styleable.ColoredBarView_minValue, 0);
		mMaxValue = styledAttrs.getInt(R.styleable.ColoredBarView_maxValue, 100);
		mCurrentValue = styledAttrs.getInt(R.styleable.ColoredBarView_value, 100);
		mHorizontal = styledAttrs.getBoolean(R.styleable.ColoredBarView_horizontal, false);

		Drawable d = styledAttrs.getDrawable(R.styleable.ColoredBarView_shading);
		if (d != null) {
			// The shading drawable must be a BitmapDrawable; any other drawable type fails this
			// cast.
			mShading = ((BitmapDrawable) d).getBitmap();
		}

		mTextPaint.setTextSize(styledAttrs.getDimensionPixelSize(R.styleable.ColoredBarView_textSize, 15));
		mTextPaint.setColor(styledAttrs.getColor(R.styleable.ColoredBarView_textColor, 0xFFFFFFFF));
		float shadowRadius = styledAttrs.getFloat(R.styleable.ColoredBarView_shadowRadius, 0f);
		int shadowColor = styledAttrs.getColor(R.styleable.ColoredBarView_shadowColor, 0x00000000);
		mTextPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

		mCornerRadius = styledAttrs.getDimension(R.styleable.ColoredBarView_cornerRadius, 3f);

		// The TypedArray must be recycled after all attributes are read and before the method
		// returns.
		styledAttrs.recycle();

		initialize();
	}

	private void initialize() {
		updateColor();

		mOuterPaint.setAntiAlias(true);
		mOuterPaint.setStyle(Paint.Style.STROKE);
		mOuterPaint.setStrokeWidth(2f);

		mInnerPaint.setAntiAlias(true);
		mInnerPaint.setStyle(Paint.Style.FILL);

		// Density is needed so the text paint scales text correctly on this screen.
		mTextPaint.density = getResources().getDisplayMetrics().density;
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Mixes the empty and full colors by how far the value is from min. Example: with range 0..100
	 * and value 25, the result is a quarter of the way from colorEmpty to colorFull.
	 */
	private void updateColor() {
		int range = mMaxValue - mMinValue;
		int value = mCurrentValue - mMinValue;
		mColor = ColorMixer.getMixedColor(mColorEmpty, mColorFull, value, range);
		mOuterPaint.setColor(mColor);
		mInnerPaint.setColor(mColor);
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * Null is stored as an empty string, and onDraw skips text drawing for it.
	 */
	public void setText(String text) {
		if (text == null)
			text = "";
		if (!mText.equals(text)) {
			mText = text;
			postInvalidate();
		}
	}

	/**
	 * Unchanged values return early, so there is no color mix and no redraw.
	 */
	public void setValue(int value) {
		if (mCurrentValue == value)
			return;
		mCurrentValue = value;
		updateColor();
		postInvalidate();
	}

	public void setRange(int minValue, int maxValue) {
		if ((mMinValue == minValue) && (mMaxValue == maxValue))
			return;
		mMinValue = minValue;
		mMaxValue = maxValue;
		updateColor();
		postInvalidate();
	}

	/**
	 * @param colorEmpty 0xAARRGGBB
	 * @param colorFull 0xAARRGGBB
	 */
	public void setColors(int colorEmpty, int colorFull) {
		if ((mColorEmpty == colorEmpty) && (mColorFull == colorFull))
			return;
		mColorEmpty = colorEmpty;
		mColorFull = colorFull;
		updateColor();
		postInvalidate();
	}

	public void setHorizontal(boolean horizontal) {
		if (mHorizontal == horizontal)
			return;
		mHorizontal = horizontal;
		// The whole padded rect is restored because onDraw only moves one edge: right when
		// horizontal, top when vertical. Without this, the other edge would keep the value from
		// the old orientation.
		mFilledRect.set(mValidRect); // Will be adjusted in onDraw
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mValidRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mFilledRect.set(mValidRect);
		// The outline is inset by 1px, half of the 2px stroke, so the stroke stays inside the
		// padded area.
		mOutlineRect.set(mValidRect.left + 1, mValidRect.top + 1, mValidRect.right - 1, mValidRect.bottom - 1);

		// Moves the baseline so the glyph box is centered vertically. Example: ascent -12 and
		// descent 4 give (12+4)/2-4 = 4px below the center.
		float yOffset = (-mTextPaint.ascent() + mTextPaint.descent()) * 0.5f - mTextPaint.descent();
		mTextPosX = mValidRect.centerX();
		mTextPosY = mValidRect.centerY() + yOffset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int range = mMaxValue - mMinValue;
		int value = mCurrentValue - mMinValue;
		if (mHorizontal) {
			// Example: a width of 200, value 30 and range 100 give right = left + 60.
			mFilledRect.right = mValidRect.left + mValidRect.width() * value / range;
		} else {
			// The bar fills upward from the bottom. Example: a height of 100 and value 30 of 100
			// give top = top + 70.
			mFilledRect.top = mValidRect.top + mValidRect.height() - mValidRect.height() * value / range;
		}

		canvas.drawColor(0x00000000);
		canvas.drawRoundRect(mOutlineRect, mCornerRadius, mCornerRadius, mOuterPaint);
		canvas.drawRoundRect(mFilledRect, mCornerRadius, mCornerRadius, mInnerPaint);

		if (mShading != null) {
			mShadingRect.right = mShading.getWidth();
			mShadingRect.bottom = mShading.getHeight();
			canvas.drawBitmap(mShading, mShadingRect, mValidRect, null);
		}

		String text = mText;
		if (text.length() > 0) {
			if (!mHorizontal) {
				// Vertical bars rotate the canvas a quarter turn about the center; the cached
				// position is the center, so the text stays centered along the bar.
				canvas.rotate(-90, mValidRect.centerX(), mValidRect.centerY());
			}
			canvas.drawText(text, mTextPosX, mTextPosY, mTextPaint);
		}
	}
}
