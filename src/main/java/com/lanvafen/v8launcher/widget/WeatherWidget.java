/*
 * Draws a launcher icon that stacks the current weather icon on a themed background, labels it
 * with the temperature, and opens a weather screen when tapped. Weather data comes from
 * WeatherManager. initWeather and updateWeather refresh the title and set needRefresh, and
 * drawWeather then repaints the shared drawBitmap cache and scales it into the rectangle its
 * caller computed. drawItem, drawIcon, drawPressed and getFrameBitmap share the same centering
 * arithmetic, and the first three also rewrite bounds and hitRect. onClick passes handler and
 * updateMessage to requestWeather, so a finished request comes back through handleMessage into
 * updateWeather.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.activity.CityListActivity;
import com.lanvafen.v8launcher.activity.WeatherDetailActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.vsharelauncher.R;

public class WeatherWidget extends BaseWidget {

	protected static String logTag = WeatherWidget.class.getSimpleName();

	/**
	 * Themed background, painted into the cache under the weather icon on each refresh.
	 */
	private Bitmap weatherBitmap;
	/**
	 * Latest snapshot from WeatherManager. It is re-read in initWeather, updateWeather and every
	 * refreshing drawWeather, and it may be null.
	 */
	private WeatherManager.CityWeather weatherInfo;
	private boolean needRefresh;

	/**
	 * Created on the first cache repaint and reused for all later repaints.
	 */
	private DrawFilter cacheDrawFilter;

	/**
	 * The message code is a constant, so it can serve as the case label in handleMessage. It also
	 * ties a weather reply to this widget's handler.
	 */
	private final int updateMessage = 4;

	public WeatherWidget(Context context, AppItem appItem) {
		super(context, appItem);
		initWeather(context);
	}
	
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that builds the
	 * widget, and updateWeather runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case updateMessage:
				updateWeather();
				break;
			default: break;
			}
		}
	};

	/**
	 * Repaints the cache if needed, then stretches the whole cache into dstRect. It shares
	 * needRefresh, weatherInfo and drawBitmap with every draw path.
	 */
	private void drawWeather(Canvas canvas, Rect dstRect, int alpha, float scale) {
		Log.d(logTag, "drawWeather mNeedRefresh=" + needRefresh);
		
		// The cache is redrawn only while needRefresh is set; updateWeather and initWeather raise
		// it, and it drops once a weather icon has been painted, so later frames just blit
		// drawBitmap.
		if(this.needRefresh) {
			// Fetched again on each refresh, so an icon that arrives late is picked up on a later
			// frame without a new request.
			weatherInfo = WeatherManager.getInstance().getWeatherInfo(context);

			// Paints into the shared drawBitmap, so every caller sees the same cached image
			// regardless of the dstRect it passes; the alpha given on the first refresh is baked
			// into that cache.
			final Canvas cacheCanvas = new Canvas(drawBitmap);
			if(cacheDrawFilter == null) {
				cacheDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
			}
			cacheCanvas.setDrawFilter(cacheDrawFilter);

			Rect srcRect = new Rect(0,0,
					itemWidth, itemHeight);

			int drawWidth = (int) (itemWidth*scale);
			int drawHeight = (int) (itemHeight*scale);
			// srcRect starts at the origin, so drawLeft and drawTop always come out as 0. For
			// example, with itemWidth 97 the result is 0 + 48 - 48 = 0. Scaling therefore grows
			// the image right and down only.
			int drawLeft = srcRect.left+srcRect.width()/2 - itemWidth/2;
			int drawTop = srcRect.top + srcRect.height()/2 - itemHeight/2;
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.argb(alpha, 255, 255, 255));
			int iCornSize = LayoutMetrics.getIconCornerRadius();

			// The background goes first and the weather icon is laid over it in the same
			// rectangle. Both use the paint whose colour carries alpha, so both are faded alike.
			// With scale 1.1 and itemWidth 96, the target is 105 px wide and the part past the 96
			// px cache is not drawn.
			cacheCanvas.drawBitmap(weatherBitmap, new Rect(0,0, weatherBitmap.getWidth(),weatherBitmap.getHeight()),
					new Rect(drawLeft, drawTop, drawLeft+drawWidth, drawTop+drawHeight), paint);

			Bitmap bitmap = null;
			if(weatherInfo != null) {
				bitmap = weatherInfo.icon;
			}
			if(bitmap != null) {
				cacheCanvas.drawBitmap(bitmap, new Rect(0,0, bitmap.getWidth(),bitmap.getHeight()),
						new Rect(drawLeft, drawTop, drawLeft+drawWidth, drawTop+drawHeight), paint);
			}

			// keep redrawing the cache until the weather icon has arrived
			if(weatherInfo != null && weatherInfo.icon != null) {
				needRefresh = false;
			}

			Log.i("AdLoader", "needRefresh weather=>" + needRefresh);
		}

		// This alpha is applied again at blit time. When drawIcon triggers the refresh with 180,
		// the cache pixels already hold 180, so the result is about 180 * 180 / 255 ≈ 127.
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		canvas.drawBitmap(drawBitmap, 
				new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()),
				dstRect, paint);
	}
	
	/**
	 * Converts a whole-degree string to a label. A string that is not an integer makes parseInt
	 * throw NumberFormatException when Fahrenheit is chosen.
	 */
	private String formatTemperature(String temperature) {
		if(temperature == null) {
			return "N/A";
		}
		// unit 0 shows Fahrenheit, otherwise Celsius
		int unit = DeviceUtil.getIntPref(context, "temperature_unit", 1);
		if(unit == 0) {
			// The cast truncates toward zero. For example, 25 gives 77 and -3 gives 26.6, which
			// becomes 26.
			int f = (int) (Integer.parseInt(temperature)*1.8+32);
			return f+"\u2109";
		} else {
			return temperature+"\u2103";
		}
	}

	/**
	 * Runs from the constructor after super, so the icon size and background are set before any
	 * draw. The title falls back to the unknown-weather string when there is no info or no
	 * temperature.
	 */
	private void initWeather(Context context) {
		
		itemWidth = LayoutMetrics.getIconWidth();
		itemHeight = LayoutMetrics.getIconHeight();
		weatherBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.weather_bg);

		// The cache is recreated at icon size only if one already exists; when drawBitmap is null
		// it stays null here.
		if(drawBitmap != null) {
			drawBitmap.recycle();
			drawBitmap = Bitmap.createBitmap(itemWidth, itemHeight, Config.ARGB_8888);
			item.icon = drawBitmap;
		}

		needRefresh = true;
		// Reads through this.context rather than the parameter.
		weatherInfo = WeatherManager.getInstance().getWeatherInfo(this.context);
		if(weatherInfo != null && weatherInfo.temperature != null) {
			title = formatTemperature(weatherInfo.temperature);
		} else {
			title = this.context.getResources().getString(R.string.unkown_weather);
		}
	}
	
	/**
	 * Builds each rotated frame once per index and caches it, so later calls just return the
	 * stored bitmap. pos must be a valid index into rotationAngles.
	 */
	@Override
	protected Bitmap getFrameBitmap(int pos) {
		if(frameCache == null) {
			frameCache = new Bitmap[rotationAngles.length];
		}
		if(frameCache[pos] == null) {
			float rot = rotationAngles[pos];
			// This local shadows the field and copies only its size, so drawing starts at the
			// origin of the new bitmap.
			Rect bounds = new Rect(0, 0, this.bounds.width(), this.bounds.height());
			Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
			// The pivot is picked once and kept for all frames. It lands in the middle half of the
			// bounds: with width 200, rx is in [0,100) and pivotX is in [50,150).
			if(pivotX == 0 && pivotY == 0){
				int rx = (int)(bounds.width()*Math.random()/2);
				int ry = (int)(bounds.height()*Math.random()/2);
				pivotX = bounds.width()/4 + rx;
				pivotY = bounds.height()/4 + ry;
			}
			// The rotation applies to everything drawn on c after it, so both the icon and the
			// label turn about the pivot.
			c.rotate(rot, pivotX, pivotY);
	
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(textSize);
			FontMetrics fm = paint.getFontMetrics();
			float tHeight = (float) Math.ceil(fm.descent - fm.ascent);  

			paint.setColor(Color.WHITE);
			int bWidth = drawBitmap.getWidth();
			int bHeight = drawBitmap.getHeight();
			int textX = bounds.width()/2;
			// textY first holds the slack left after icon and text, and half of it is added to center
			// the label below the icon, plus a fixed 20 px gap.
			int textY = bounds.height()-bHeight-(int)tHeight;
			// With height 200, bHeight 96 and tHeight 30, the slack is 74, so textY = 96 + 15 + 20
			// + 37 = 168.
			textY = bHeight+(int)tHeight/2+20 + textY/2;
			int iconX = bounds.width()/2 - bWidth/2;
			int iconY = bounds.height()-bHeight-(int)tHeight;
			// This halves the same slack to center the icon vertically; in that example, iconY is
			// 37.
			iconY = iconY/2;
			
			int indW = LayoutMetrics.getIndicatorSize();
			int indH = LayoutMetrics.getIndicatorSize();
			int indX = iconX - indW/2;
			int indY = iconY - indH/3;
			Matrix matrix = new Matrix();
			matrix.setRotate(rot, bWidth/2, bHeight/2);
			matrix.postTranslate(iconX, iconY);
			Paint infoPaint = new Paint();
			infoPaint.setAntiAlias(true);
			
			infoPaint.setFilterBitmap(true);
			// Draws at full alpha and scale 1. If this call does the refresh, the cache is baked
			// opaque.
			drawWeather(c, new Rect(iconX, iconY, iconX+bWidth, iconY+bHeight), 0xff, 1.0f);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			String name = getDisplayName(paint);
			applyLabelStyle(paint);
			c.drawText(name, textX, textY, paint);
			frameCache[pos] = bitmap;
		}

		return frameCache[pos];
	}
	
	@Override
	public String getDisplayName(Paint paint) {
		String name = null;
		// The truncated name is computed once and reused until displayName is cleared by
		// updateWeather or a tap.
		if(displayName != null){
			name = displayName;
		}else {
			name = title;
			Rect r = new Rect();
			paint.getTextBounds(name, 0, name.length(), r);
			if(this.bounds.width() < r.width()){
				int tw = this.bounds.width();
				// For example, 10 characters measuring 120 px in bounds 80 px wide give w = 10 *
				// 80 / 120 = 6. The label then becomes 5 characters plus "...".
				int w = name.length()*tw/r.width();

				// When w is 0 the full title is returned but not cached, so it is measured again
				// on the next call. When w is 1, only "..." remains.
				if(w != 0){
					name = name.substring(0,w-1) + "...";
					displayName = name;
				}
			}else {  
				displayName = name;
			}
		}
		return name;
	}

	@Override
	public void onClick(int x, int y) {
		if(dragController.isDragging()) return;
		{
			LocationHelper.LocationInfo loc = LocationHelper.getInstance().getCurrentLocation(context);
			Log.d("Location", "city="+loc.city+"||country="+loc.country);
			WeatherManager.getInstance().requestWeather(context, this.handler, updateMessage);
			// An unknown city or country opens the city list, flagged to set the current city. A
			// known location opens the detail screen, clears the cached label and reports the
			// click.
			if(loc == null || loc.city.equals("Unknown") || loc.country.equals("Unknown")){
				Intent intent = new Intent(context, CityListActivity.class);
				intent.putExtra("SET_CURRENT_CITY", true);
				context.startActivity(intent);
			}else{
				Intent intent = new Intent(context, WeatherDetailActivity.class);
				context.startActivity(intent);
				displayName = null;
				dragController.onItemClick(this);
				StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "Weather");
			}
		}
	}

	@Override
	public void drawIcon(Canvas canvas, Rect bounds) {
		this.bounds = bounds;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize*1.1f);
		FontMetrics fm = paint.getFontMetrics();
		float tHeight = (float) Math.ceil(fm.descent - fm.ascent);  

		int bWidth = (int) (drawBitmap.getWidth()*1.1f);
		int bHeight = (int) (drawBitmap.getHeight()*1.1f);
		int textX = bounds.width()/2;
		int textY = bounds.height()-bHeight-(int)tHeight;
		textX += bounds.left;
		// bounds.left and bounds.top are added only after the centering math, which works in
		// bounds-relative units.
		textY = bounds.top + bHeight+(int)tHeight/2+20 + textY/2;
		int iconX = bounds.width()/2 - bWidth/2;
		int iconY = bounds.height()-bHeight-(int)tHeight;
		iconX += bounds.left;
		iconY = bounds.top + iconY/2;
		int indW = (int) (LayoutMetrics.getIndicatorSize()*1.1f);
		int indH = (int) (LayoutMetrics.getIndicatorSize()*1.1f);
		int indX = iconX - indW/2;
		int indY = iconY - indH/3;
		Matrix matrix = new Matrix();
		matrix.postScale(1.1f, 1.1f);
		matrix.postTranslate(iconX, iconY);
		Paint infoPaint = new Paint();
		infoPaint.setAntiAlias(true);
		infoPaint.setAlpha(180);
		drawWeather(canvas, new Rect(iconX, iconY, iconX+bWidth, iconY+bHeight), 180, 1.1f);
		paint.setColor(Color.WHITE);
		paint.setAlpha(180);
		String name = getDisplayName(paint);
		applyLabelStyle(paint);
		canvas.drawText(name, textX, textY, paint);
		// The indicator is drawn only when pageIndex differs from noPageIndex and the owner state is
		// not 1.
		if(pageIndex != noPageIndex && item.isSystem != 1){
			canvas.drawBitmap(overlayBitmap, 
					new Rect(0,0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
					new Rect(indX, indY, indX+indW, indY+indH), null);
		}
		// A positive badgeCount shows a red badge at the icon's top-right corner with the count.
		if(badgeCount > 0){
			int badgeW = LayoutMetrics.getIndicatorSize();
			int badgeH = LayoutMetrics.getIndicatorSize();
			// The badge straddles the icon's right edge and sits one third of its height above the
			// top. With size 30, the circle's center lies at the right edge, 5 px below iconY.
			int badgeX = iconX + bWidth - badgeW/2;
			int badgeY = iconY - badgeH/3;
			{
				Paint p = new Paint();
				p.setColor(Color.RED);
				p.setStyle(Paint.Style.FILL);
				canvas.drawCircle(badgeW/2+badgeX, badgeH/2+badgeY, badgeW/2, p);
			}
			{
				Paint p = new Paint();
				p.setTextSize(12);
				p.setAntiAlias(true);
				p.setTextAlign(Paint.Align.CENTER);
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				FontMetrics badgeMetrics = paint.getFontMetrics();
				float badgeTextHeight = (float) Math.ceil(badgeMetrics.descent - badgeMetrics.ascent);  
				// Adding a third of the text height moves the baseline down so the digits sit near
				// the circle's center.
				canvas.drawText(String.valueOf(badgeCount), badgeW/2+badgeX, badgeH/2+badgeY+badgeTextHeight/3, paint);
			}
		}

		// hitRect records the icon rectangle drawn in this frame.
		hitRect.left = iconX;
		hitRect.top = iconY;
		hitRect.right = hitRect.left + bWidth;
		hitRect.bottom = hitRect.top + bHeight;
	}
	
	@Override
	public void drawItem(Canvas canvas, Rect bounds, boolean drawName) {
		this.bounds = bounds;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		FontMetrics fm = paint.getFontMetrics();
		float tHeight = (float) Math.ceil(fm.descent - fm.ascent);  

		paint.setColor(Color.WHITE);
		int bWidth = LayoutMetrics.getIconWidth();
		int bHeight = LayoutMetrics.getIconHeight();
		int textX = bounds.width()/2;
		int textY = bounds.height()-bHeight-(int)tHeight;
		textX += bounds.left;
		textY = bounds.top + bHeight+(int)tHeight/2+20 + textY/2;
		int iconX = bounds.width()/2 - bWidth/2;
		int iconY = bounds.height()-bHeight-(int)tHeight;
		iconX += bounds.left;
		iconY = bounds.top + iconY/2;
		drawWeather(canvas, new Rect(iconX, iconY, iconX+bWidth, iconY+bHeight), 0xff, 1.f);
		if(this.hasMoved){
			int iCornSize = LayoutMetrics.getIconCornerRadius();
			Paint p = new Paint();
			p.setARGB(100, 0, 0, 0);
			canvas.drawRoundRect(new RectF(iconX, iconY, iconX+bWidth, iconY+bHeight), iCornSize, iCornSize, p);
		}
		if(badgeCount > 0){
			int indW = LayoutMetrics.getIndicatorSize();
			int indH = LayoutMetrics.getIndicatorSize();
			int indX = iconX + bWidth - indW/2;
			int indY = iconY - indH/3;
			{
				Paint p = new Paint();
				p.setColor(Color.RED);
				p.setStyle(Paint.Style.FILL);
				canvas.drawCircle(indW/2+indX, indH/2+indY, indW/2, p);
			}
			{
				Paint p = new Paint();
				p.setTextSize(12);
				p.setAntiAlias(true);
				p.setTextAlign(Paint.Align.CENTER);
				p.setColor(Color.WHITE);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				FontMetrics badgeMetrics = paint.getFontMetrics();
				float badgeTextHeight = (float) Math.ceil(badgeMetrics.descent - badgeMetrics.ascent);  
				canvas.drawText(String.valueOf(badgeCount), indW/2+indX, indH/2+indY+badgeTextHeight/3, paint);
			}
			if(this.hasMoved){
				int iCornSize = LayoutMetrics.getIconCornerRadius();
				Paint p = new Paint();
				p.setARGB(100, 0, 0, 0);
				canvas.drawCircle(indX + indW/2, indY + indH/2, indW/2, p);
			}
		}
		if(drawName){
			String name = getDisplayName(paint);
			applyLabelStyle(paint);
			canvas.drawText(name, textX, textY, paint);
		}

		hitRect.left = iconX;
		hitRect.top = iconY;
		hitRect.right = hitRect.left + bWidth;
		hitRect.bottom = hitRect.top + bHeight;
		// Drawing the normal view resets pressedIndex to -1.
		pressedIndex = -1;
	}

	/**
	 * True only when there is weather info and it has a temperature.
	 */
	public boolean hasWeather() {
		return weatherInfo != null && weatherInfo.temperature != null;
	}

	/**
	 * This is reached from handleMessage after a weather request. It clears the cached label so
	 * getDisplayName measures the new title. Info with a null temperature yields "N/A" here, while
	 * initWeather shows the unknown-weather string instead.
	 */
	public void updateWeather() {
		Log.d(logTag, "updateWeather");
		this.needRefresh = true;
		displayName = null;
		weatherInfo = WeatherManager.getInstance().getWeatherInfo(context);
		if(weatherInfo == null) {
			title = context.getResources().getString(R.string.unkown_weather);
		} else {
			title = formatTemperature(weatherInfo.temperature);
		}
		Log.d(logTag, "updateWeather  title=" + title);
		// Schedules a redraw, so the raised needRefresh takes effect on the next frame.
		this.invalidateSelf();
	}

	@Override
	public void drawPressed(Canvas canvas, Rect bounds) {
		this.bounds = bounds;
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize*1.f);
		FontMetrics fm = paint.getFontMetrics();
		float tHeight = (float) Math.ceil(fm.descent - fm.ascent);

		int bWidth = (int) (drawBitmap.getWidth()*1.f);
		int bHeight = (int) (drawBitmap.getHeight()*1.f);
		int textX = bounds.width()/2;
		int textY = bounds.height()-bHeight-(int)tHeight;
		textX += bounds.left;
		textY = bounds.top + bHeight+(int)tHeight/2+20 + textY/2;
		int iconX = bounds.width()/2 - bWidth/2;
		int iconY = bounds.height()-bHeight-(int)tHeight;
		iconX += bounds.left;
		iconY = bounds.top + iconY/2;
		Matrix matrix = new Matrix();
		matrix.postScale(1.f, 1.f);
		matrix.postTranslate(iconX, iconY);
		Paint infoPaint = new Paint();
		infoPaint.setAntiAlias(true);
		infoPaint.setAlpha(180);
		drawWeather(canvas, new Rect(iconX, iconY, iconX+bWidth, iconY+bHeight), 180, 1.f);
		paint.setColor(Color.WHITE);
		paint.setAlpha(180);
		hitRect.left = iconX;
		hitRect.top = iconY;
		hitRect.right = hitRect.left + bWidth;
		hitRect.bottom = hitRect.top + bHeight;
	}

}
