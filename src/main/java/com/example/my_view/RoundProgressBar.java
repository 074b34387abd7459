/*
 * Draws a grey full circle as the track and an orange arc over it, whose sweep is the share of
 * progress in MAX. setProgress stores the clamped value and posts a redraw, and onDraw reads that
 * value under the same lock.
 */
package com.example.my_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to MAX (300: 30 seconds in
 * tenths). setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
	public static final int MAX = 300;
	private static final int RING_COLOR = 0xffdcdce1;
	private static final int PROGRESS_COLOR = 0xffe8562a;

	private Paint paint;
	private RectF oval;
	private float ringWidth;
	private int progress = 0;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringWidth = 4 * context.getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		oval = new RectF();
	}

	public synchronized void setProgress(int progress) {
		// Only values above MAX are clamped. For example, 450 becomes 300, which draws a full
		// ring.
		if (progress > MAX) {
			progress = MAX;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the path, so the radius is pulled in by half the ring width to
		// keep the whole ring inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2;
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		oval.set(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
		paint.setColor(RING_COLOR);
		canvas.drawCircle(centreX, centreY, radius, paint);
		paint.setColor(PROGRESS_COLOR);
		// A start angle of -90 degrees is the top of the ring. For example, progress 75 sweeps 360
		// * 75 / 300 = 90 degrees, a quarter of the ring.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
	}
}
