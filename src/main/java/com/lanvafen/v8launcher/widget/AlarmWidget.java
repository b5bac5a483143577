/*
 * Paints a clock face into the cell's icon bitmap just before each resting or lifted draw.
 * refreshTime repaints at most once per minute, then uses theme hand widths and colours where the
 * theme sets them. Each draw also schedules its view to redraw at the next minute boundary, so the
 * drawing itself keeps the clock ticking.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ThemePackage;

import java.util.Calendar;

/**
 * The clock app's cell: its icon is a clock face showing the current time, with the theme's hand
 * widths and colours, redrawn each minute while it is shown.
 */
public class AlarmWidget extends BaseWidget {
	/**
	 * The value -1 never equals a real minute count, so the first draw always paints.
	 */
	private long shownMinute = -1;

	public AlarmWidget(Context context, AppItem app) {
		super(context, app);
	}

	private static int color(String value, int fallback) {
		return value == null ? fallback : Color.parseColor(value);
	}

	private void refreshTime() {
		long now = System.currentTimeMillis();
		long minute = now / 60000;
		if (view != null) {
			// The delay reaches the next whole minute: at now % 60000 = 45000 the redraw comes
			// 15000 ms later. It is scheduled even when no repaint is needed, which keeps the tick
			// going.
			view.postInvalidateDelayed(60000 - now % 60000);
		}
		if (minute == shownMinute && drawBitmap != null) {
			return;
		}
		shownMinute = minute;
		ThemeManager manager = ThemeManager.getInstance();
		ThemePackage theme = manager.getTheme(manager.getCurrentTheme());
		Bitmap bmp = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float cx = itemWidth / 2f, cy = itemHeight / 2f, r = Math.min(cx, cy);
		paint.setColor(0xFF202020);
		c.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.WHITE);
		c.drawCircle(cx, cy, r * 0.9f, paint);
		paint.setColor(0xFF202020);
		// Angle 0 points up and turns clockwise, because x uses sin and y uses minus cos; the
		// twelve dots sit 30 degrees apart at 0.78 of the radius.
		for (int i = 0; i < 12; i++) {
			double a = Math.PI * i / 6;
			c.drawCircle(cx + (float) Math.sin(a) * r * 0.78f, cy - (float) Math.cos(a) * r * 0.78f, r * 0.04f, paint);
		}
		Calendar cal = Calendar.getInstance();
		int minutes = cal.get(Calendar.MINUTE);
		// HOUR runs 0 to 11, and the minutes make the hour hand move smoothly: at 3:30 hours is
		// 3.5, giving an angle of pi times 3.5 over 6, or 105 degrees.
		float hours = cal.get(Calendar.HOUR) + minutes / 60f;
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A theme width of 0 counts as unset, so the width falls back to a share of the radius.
		int hourWidth = theme != null && theme.clockHourHandWidth != 0 ? theme.clockHourHandWidth : (int) (r * 0.1f);
		int minuteWidth = theme != null && theme.clockMinuteHandWidth != 0 ? theme.clockMinuteHandWidth : (int) (r * 0.06f);
		hand(c, paint, cx, cy, Math.PI * hours / 6, r * 0.5f, hourWidth,
				color(theme == null ? null : theme.clockHourHandColor, 0xFF202020));
		hand(c, paint, cx, cy, Math.PI * minutes / 30, r * 0.75f, minuteWidth,
				color(theme == null ? null : theme.clockMinuteHandColor, 0xFF202020));
		paint.setColor(color(theme == null ? null : theme.clockSecondHandColor, 0xFFFF9800));
		c.drawCircle(cx, cy, r * 0.06f, paint);
		drawBitmap = bmp;
		// Dropping the jiggle frames makes edit mode rebuild them from the new face.
		frameCache = null;
	}

	private static void hand(Canvas c, Paint paint, float cx, float cy, double angle, float length, int width, int color) {
		paint.setColor(color);
		paint.setStrokeWidth(width);
		c.drawLine(cx, cy, cx + (float) Math.sin(angle) * length, cy - (float) Math.cos(angle) * length, paint);
	}

	@Override
	public void drawItem(Canvas canvas, Rect rect, boolean drawText) {
		refreshTime();
		super.drawItem(canvas, rect, drawText);
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect) {
		refreshTime();
		super.drawIcon(canvas, rect);
	}
}
