/*
 * Renders the date face into drawBitmap, the bitmap the base widget draws. drawItem and drawIcon
 * check the day before delegating, and the face is repainted only when the day differs. Each
 * repaint builds a fresh ARGB bitmap of itemWidth by itemHeight and replaces the old one.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;

import java.util.Calendar;

/**
 * The calendar app's cell: its icon shows today's weekday and day of the month, in the theme's
 * calendar sizes and colours, and is redrawn when the day changes.
 */
public class CalendarWidget extends BaseWidget {
	/**
	 * Day of the year last painted; -1 forces the first paint.
	 */
	private int shownDay = -1;

	public CalendarWidget(Context context, AppItem app) {
		super(context, app);
	}

	private void refreshDate() {
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_YEAR);
		// Also repaints while drawBitmap is null, so a cleared bitmap comes back on the next draw.
		if (day == shownDay && drawBitmap != null) {
			return;
		}
		shownDay = day;
		ThemeManager theme = ThemeManager.getInstance();
		Bitmap bmp = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float round = LayoutMetrics.getIconRound();
		paint.setColor(Color.WHITE);
		c.drawRoundRect(new RectF(0, 0, itemWidth, itemHeight), round, round, paint);
		// The theme's sizes are given for a 165 px icon (a 1080 px wide screen).
		float scale = itemWidth / 165f;
		// The top 30% is the weekday band: a 165 px high icon gets a 49.5 px band.
		float band = itemHeight * 0.3f;
		c.save();
		// Clipping to the band and then drawing the full rounded rect leaves the band's top
		// corners round and its bottom edge straight.
		c.clipRect(0, 0, itemWidth, band);
		paint.setColor(0xFFE53935);
		c.drawRoundRect(new RectF(0, 0, itemWidth, itemHeight), round, round, paint);
		c.restore();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.parseColor(theme.getCalendarDayColor()));
		paint.setTextSize(theme.getCalendarDaySize() * scale);
		String weekday = DeviceUtil.getWeekdayName(now.get(Calendar.DAY_OF_WEEK));
		// Putting the baseline at the band's middle minus half of ascent plus descent centres the
		// text vertically.
		c.drawText(weekday, itemWidth / 2f, band / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
		paint.setColor(Color.parseColor(theme.getCalendarDateColor()));
		// The date's size is capped at the space below the band.
		paint.setTextSize(Math.min(theme.getCalendarDateSize() * scale, itemHeight - band));
		float dateY = band + (itemHeight - band) / 2f - (paint.ascent() + paint.descent()) / 2f
				+ theme.getCalendarDatePosition() * scale;
		c.drawText(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), itemWidth / 2f, dateY, paint);
		drawBitmap = bmp;
		frameCache = null;
	}

	@Override
	public void drawItem(Canvas canvas, Rect rect, boolean drawText) {
		refreshDate();
		super.drawItem(canvas, rect, drawText);
	}

	@Override
	public void drawIcon(Canvas canvas, Rect rect) {
		refreshDate();
		super.drawIcon(canvas, rect);
	}
}
