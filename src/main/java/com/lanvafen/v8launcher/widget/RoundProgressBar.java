/*
 * Draws a grey full ring, a teal arc from the top for the clamped progress, and the percentage
 * text. All of it sits in the top-left square whose side is the view's shorter dimension.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise to the progress (0-100) with the percentage in its middle.
 * setProgress may be called from any thread.
 */
public class RoundProgressBar extends View {
	private volatile int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = Math.min(getWidth(), getHeight());
		float stroke = size / 10f;
		// Insetting by half the stroke keeps the ring inside the square; size 200 gives stroke 20
		// and an oval from 10 to 190.
		oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.rgb(0xcf, 0xd8, 0xdc));
		canvas.drawArc(oval, 0, 360, false, paint);
		// Reading progress once keeps the arc and the text in step if another thread sets it
		// mid-draw.
		int value = Math.max(0, Math.min(100, progress));
		paint.setColor(Color.rgb(0x00, 0x89, 0x7b));
		// Starts at -90 degrees, the top; a value of 25 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360f * value / 100, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size / 4f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(value + "%", size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
