/*
 * Draws a fixed column of index letters, each in an equal slice of the view's height, and turns
 * touches into letter changes. The touch's y position picks a slice, and the listener hears a
 * letter only when the slice differs from the one last reported. The pressed background stays
 * until the finger lifts or the touch is cancelled.
 */
package com.example.my_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The index bar beside the city list: 定 (located city), 自 (own location), 热 (hot cities), then A
 * to Z. Touching or sliding over it reports the letter under the finger each time it changes.
 */
public class MyLetterListView extends View {
	private static final String[] LETTERS = { "定", "自", "热", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };
	private static final int TEXT_COLOR = 0xff666666;
	private static final int PRESSED_COLOR = 0x40000000;

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private Paint paint;
	/**
	 * Index of the letter last reported in the current touch. It is reset to -1 between touches,
	 * so the first letter of a new touch is always reported.
	 */
	private int choose = -1;

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Sizes the letters to the screen: one letter is a 45th of the screen height.
	 */
	public void setScreenHeight(int screenHeight) {
		// Replaces the density-based size set in the constructor. For example, a 1800-pixel screen
		// gives letters 40 pixels high.
		paint.setTextSize(screenHeight / 45f);
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / LETTERS.length;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Centres each letter in its slice. Ascent is negative, so subtracting ascent and descent
		// and halving puts the baseline where the glyph sits in the middle of the slice.
		float baseline = (singleHeight - fontMetrics.ascent - fontMetrics.descent) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * i + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps y to a slice. With 29 letters on a 580-pixel view, y = 70 gives 70 / 580 * 29 =
		// 3.5, truncated to 3, which is "A". A finger far below the view gives 29 or more, which
		// changeLetter ignores.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(PRESSED_COLOR);
			changeLetter(index);
			break;
		case MotionEvent.ACTION_MOVE:
			changeLetter(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(0x00000000);
			choose = -1;
			break;
		default:
			break;
		}
		// The touch is always consumed, so the move and up events of the same gesture keep coming
		// here.
		return true;
	}

	private void changeLetter(int index) {
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
	}
}
