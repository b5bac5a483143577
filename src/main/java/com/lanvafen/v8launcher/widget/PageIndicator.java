/*
 * Draws pageCount dots centred across its width, repainting whenever the count or the active index
 * is set.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager, one per page, the active page's dot opaque.
 */
public class PageIndicator extends View {
	private int pageCount;
	private int activeIndex;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context) {
		super(context);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageCount(int count) {
		pageCount = count;
		invalidate();
	}

	public void setActiveIndex(int index) {
		activeIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Zero or one page draws nothing.
		if (pageCount <= 1) {
			return;
		}
		// The radius is a quarter of the height but at most 4 dp, and dots sit four radii apart.
		// For example, at density 3 and height 60 px: radius 12, step 48, and five pages on 1080
		// px start at x 444.
		float radius = Math.min(getHeight() / 4f, 4 * getResources().getDisplayMetrics().density);
		float step = radius * 4;
		float x = (getWidth() - step * (pageCount - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < pageCount; i++) {
			paint.setColor(i == activeIndex ? Color.WHITE : 0x80FFFFFF);
			canvas.drawCircle(x + step * i, y, radius, paint);
		}
	}
}
