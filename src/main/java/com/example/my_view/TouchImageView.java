package com.example.my_view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that two fingers zoom (up to MAX_SCALE times) and one finger drags while zoomed. A
 * single tap is still a click. A new image starts unzoomed.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private ScaleType baseScaleType;
	private Matrix matrix = new Matrix();
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		baseScaleType = getScaleType();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scale > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// null while the ImageView constructor sets an image from the layout
		if (baseScaleType != null) {
			setScaleType(baseScaleType);
			scale = 1f;
		}
	}

	private void zoom(float factor, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		if (scale == 1f) {
			// start from the matrix the layout's scale type gives
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		if (newScale == 1f) {
			scale = 1f;
			setScaleType(baseScaleType);
			return;
		}
		matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		keepInView();
		setImageMatrix(matrix);
	}

	/** Moves the zoomed image so that it covers the view where it is large enough, else centres it. */
	private void keepInView() {
		RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = shift(rect.left, rect.right, getWidth());
		float dy = shift(rect.top, rect.bottom, getHeight());
		matrix.postTranslate(dx, dy);
	}

	private float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// while zoomed, a drag moves the image instead of the page around it
		if (scale > 1f && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}
}
