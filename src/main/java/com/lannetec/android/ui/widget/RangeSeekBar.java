package com.lannetec.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannetec.android.R;

/**
 * A bar with two thumbs selecting an int range between a minimum and a maximum. Dragging a thumb
 * moves its bound in steps of the step size, never past the other thumb. Drawn on the canvas: the
 * bar line, the selected part in red and two round thumbs.
 */
public class RangeSeekBar extends View {

	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;

	private int minValue = 0;
	private int maxValue = 100;
	private int stepSize = 1;
	private int selectedMinValue = minValue;
	private int selectedMaxValue = maxValue;
	private boolean notifyWhileDragging;
	private int pressedThumb = THUMB_NONE;

	private OnRangeSeekBarChangeListener changeListener;
	private OnThumbMovedListener thumbMovedListener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;
	private final int selectedColor;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		selectedColor = ContextCompat.getColor(context, R.color.main_red);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setStepSize(int stepSize) {
		this.stepSize = stepSize;
	}

	/** Selects the whole range; call it after setting the minimum and maximum. */
	public void initialize() {
		selectedMinValue = minValue;
		selectedMaxValue = maxValue;
		invalidate();
	}

	/** Kept between the minimum and the selected maximum. */
	public void setSelectedMinValue(int value) {
		selectedMinValue = Math.max(minValue, Math.min(value, selectedMaxValue));
		invalidate();
	}

	/** Kept between the selected minimum and the maximum. */
	public void setSelectedMaxValue(int value) {
		selectedMaxValue = Math.min(maxValue, Math.max(value, selectedMinValue));
		invalidate();
	}

	public int getSelectedMinValue() {
		return selectedMinValue;
	}

	public int getSelectedMaxValue() {
		return selectedMaxValue;
	}

	/** When set, the change listener hears every step while dragging, not only at the release. */
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
		changeListener = listener;
	}

	public void setOnThumbMoveListener(OnThumbMovedListener listener) {
		thumbMovedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (thumbRadius * 16) : MeasureSpec.getSize(widthMeasureSpec);
		int height = resolveSize((int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = valueToX(selectedMinValue);
		float maxX = valueToX(selectedMaxValue);

		paint.setStrokeWidth(lineHeight);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(barLeft(), centerY, barRight(), centerY, paint);

		paint.setColor(selectedColor);
		canvas.drawLine(minX, centerY, maxX, centerY, paint);
		canvas.drawCircle(minX, centerY, thumbRadius, paint);
		canvas.drawCircle(maxX, centerY, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; where both are as near (they overlap), the side of the
			// touch decides, so overlapping thumbs can still be pulled apart.
			float minDistance = Math.abs(x - valueToX(selectedMinValue));
			float maxDistance = Math.abs(x - valueToX(selectedMaxValue));
			boolean takeMax = maxDistance < minDistance
					|| (maxDistance == minDistance && x > valueToX(selectedMaxValue));
			pressedThumb = takeMax ? THUMB_MAX : THUMB_MIN;
			setPressed(true);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (moveThumb(x) && notifyWhileDragging) {
				notifyChanged();
			}
			break;

		case MotionEvent.ACTION_UP:
			moveThumb(x);
			pressedThumb = THUMB_NONE;
			setPressed(false);
			notifyChanged();
			break;

		case MotionEvent.ACTION_CANCEL:
			pressedThumb = THUMB_NONE;
			setPressed(false);
			notifyChanged();
			break;
		}
		return true;
	}

	/**
	 * Moves the pressed thumb's bound to the step nearest x, within the range and not past the
	 * other bound. Returns whether the bound changed; the thumb-moved listener hears each change.
	 */
	private boolean moveThumb(float x) {
		if (pressedThumb == THUMB_NONE) {
			return false;
		}

		boolean isMaxThumb = pressedThumb == THUMB_MAX;
		int value = xToValue(x);
		if (isMaxThumb) {
			value = Math.max(value, selectedMinValue);
			if (value == selectedMaxValue) {
				return false;
			}
			selectedMaxValue = value;
		} else {
			value = Math.min(value, selectedMaxValue);
			if (value == selectedMinValue) {
				return false;
			}
			selectedMinValue = value;
		}
		invalidate();

		if (thumbMovedListener != null) {
			thumbMovedListener.onThumbMoved(valueToX(value), isMaxThumb);
		}
		return true;
	}

	private void notifyChanged() {
		if (changeListener != null) {
			changeListener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue);
		}
	}

	/** The thumbs' centres travel between barLeft and barRight, so the thumbs stay inside the view. */
	private float barLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private float barRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float valueToX(int value) {
		if (maxValue <= minValue) {
			return barLeft();
		}
		return barLeft() + (barRight() - barLeft()) * (value - minValue) / (maxValue - minValue);
	}

	private int xToValue(float x) {
		float width = barRight() - barLeft();
		float ratio = width <= 0 ? 0 : (x - barLeft()) / width;
		ratio = Math.max(0, Math.min(1, ratio));
		int steps = Math.round(ratio * (maxValue - minValue) / stepSize);
		return Math.min(maxValue, minValue + steps * stepSize);
	}

	public interface OnRangeSeekBarChangeListener {

		public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);
	}

	public interface OnThumbMovedListener {

		/** x is the thumb centre's x in pixels within the bar. */
		public void onThumbMoved(float x, boolean isMaxThumb);
	}
}
