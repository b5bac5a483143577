package com.lanvafen.v8launcher.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.FolderInfo;

/**
 * One cell of the home screen: an app, a folder or a live cell. It is no View; its page draws it
 * into its own canvas through the draw* methods, each given the cell rect to fill.
 */
public class BaseWidget {
	protected Context context;
	protected AppItem item;
	/** The page (or other view) that draws this cell; invalidated when the cell changes. */
	protected View view;
	protected Workspace dragController;
	protected String title;
	/** The title cut to the cell width, cached until the title or the cell changes. */
	protected String displayName;
	protected Bitmap drawBitmap;
	/** The edit-mode delete badge, drawn at the icon's top-left corner. */
	protected Bitmap overlayBitmap;
	protected int itemWidth, itemHeight, textSize, badgeCount, pivotX, pivotY;
	/**
	 * Starts equal to noPageIndex, so a cell never given a page gets no delete badge in drawIcon.
	 */
	protected int pageIndex = -1;
	/** The page index of a cell that stands on no page (a folder preview): it gets no badge. */
	protected int noPageIndex = -1;
	protected int pressedIndex = -1;
	protected int enterAnim, exitAnim;
	protected Rect bounds = new Rect();
	protected Rect hitRect = new Rect();
	protected boolean hasMoved;
	protected Bitmap[] frameCache;
	/**
	 * Jiggle angles in degrees, one loop from -2 to 2 and back; frameCache has one bitmap per
	 * entry.
	 */
	protected float[] rotationAngles = {-2f, -1f, 0f, 1f, 2f, 1f, 0f, -1f};
	protected FolderInfo folderData;

	/**
	 * Shared by all cells and built once, from the title height at that time and at least 24 px.
	 */
	private static Bitmap deleteBadge;
	private Workspace workspace;
	private CellPage page;
	private int position = -1;
	private int frameIndex;
	private Rect rect = new Rect();
	private final Rect cellRect = new Rect();
	private final Rect dragRect = new Rect();
	boolean hovering;

	public BaseWidget(Context context, AppItem item) {
		this.context = context;
		this.item = item;
		title = item.title;
		drawBitmap = item.icon;
		position = item.position;
		initMetrics();
	}

	public BaseWidget(Context context, FolderInfo folder) {
		this.context = context;
		folderData = folder;
		// A folder is held as an AppItem whose package and activity are "folder", so code working
		// on AppItems can carry it; its folder data stays in folderData.
		item = new AppItem();
		item.packageName = "folder";
		item.activityName = "folder";
		item.title = folder.title;
		item.page = folder.page;
		item.position = folder.position;
		item.folderId = folder.folderId;
		// Rendered once and kept on the folder, so later widgets of the same folder reuse it.
		if (folder.icon == null) {
			folder.icon = folder.renderIcon(context);
		}
		title = folder.title;
		drawBitmap = folder.icon;
		position = folder.position;
		initMetrics();
	}

	/**
	 * The copy gets its own AppItem, so later position, page or title changes on it do not reach
	 * the source. It is never a folder, since folderData stays null.
	 */
	public BaseWidget(BaseWidget source) {
		this(source.context, copyItem(source.item));
		enterAnim = source.enterAnim;
		exitAnim = source.exitAnim;
	}

	/**
	 * These fields are set here in addition to what AppItem(source) takes over.
	 */
	private static AppItem copyItem(AppItem source) {
		AppItem copy = new AppItem(source);
		copy.itemType = source.itemType;
		copy.isBuiltIn = source.isBuiltIn;
		copy.marketPackageName = source.marketPackageName;
		copy.splashActivity = source.splashActivity;
		copy.playUrl = source.playUrl;
		return copy;
	}

	private void initMetrics() {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		textSize = LayoutMetrics.getScaledTextSize();
		if (deleteBadge == null) {
			int size = Math.max(LayoutMetrics.getTitleHeight(), 24);
			deleteBadge = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(deleteBadge);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(0xFF505050);
			c.drawCircle(size / 2f, size / 2f, size / 2f, p);
			p.setColor(Color.WHITE);
			p.setStrokeWidth(size / 10f);
			c.drawLine(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, p);
			c.drawLine(size * 0.7f, size * 0.3f, size * 0.3f, size * 0.7f, p);
		}
		overlayBitmap = deleteBadge;
	}

	/** The icon's rect inside a cell rect, as drawItem places it; the target of hit tests. */
	public static Rect adjustRect(Context context, Rect cell) {
		Paint paint = new Paint();
		paint.setTextSize(LayoutMetrics.getScaledTextSize());
		FontMetrics fm = paint.getFontMetrics();
		int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
		int iconW = LayoutMetrics.getScaledIconWidth();
		int iconH = LayoutMetrics.getScaledIconHeight();
		int x = cell.left + cell.width() / 2 - iconW / 2;
		int y = cell.top + (cell.height() - iconH - textHeight) / 2;
		return new Rect(x, y, x + iconW, y + iconH);
	}

	public Rect getRect() {
		return rect;
	}

	public void setRect(Rect rect) {
		// The caller's Rect is held as it is, not copied; cellRect gets a copy.
		this.rect = rect;
		cellRect.set(rect);
	}

	/** The cell this widget is laid out in, in its page's coordinates. */
	public Rect getCellRect() {
		// Taken from the page's cell list while the position is in range, else the last value
		// given to setRect.
		if (page != null && position >= 0 && position < page.cellRects.size()) {
			cellRect.set(page.cellRects.get(position));
		}
		return cellRect;
	}

	/** Where the drag layer draws the widget while it is dragged or dropped. */
	public Rect getDragRect() {
		return dragRect;
	}

	/** The draw rect in the workspace's coordinates (those of its full-size layers). */
	public Rect getLocationRect() {
		// E.g. a page at window x 1080 over a workspace at x 0 moves the rect 1080 px right.
		Rect r = new Rect(rect);
		if (page != null && workspace != null) {
			int[] pageLoc = new int[2];
			int[] spaceLoc = new int[2];
			page.getLocationInWindow(pageLoc);
			workspace.getLocationInWindow(spaceLoc);
			r.offset(pageLoc[0] - spaceLoc[0], pageLoc[1] - spaceLoc[1]);
		}
		return r;
	}

	public AppItem getData() {
		return item;
	}

	public AppItem getAppItem() {
		return item;
	}

	public boolean isFolder() {
		return folderData != null;
	}

	/** True once the cell has been drawn, so its jiggle frames can be built from its size. */
	public boolean hasPreview() {
		// bounds is set by every draw method, so it is empty only before the first draw.
		return bounds != null && !bounds.isEmpty();
	}

	public boolean isHovering() {
		return hovering;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Widget, folder and item positions move together, so the saved layout matches what is shown.
	 */
	public void setPosition(int position) {
		this.position = position;
		if (folderData != null) {
			folderData.position = position;
		}
		item.position = position;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		if (folderData != null) {
			folderData.page = pageIndex;
		}
		item.page = pageIndex;
	}

	public int getPage() {
		return pageIndex;
	}

	public void setPage(CellPage page) {
		this.page = page;
		// A null page leaves view as it was.
		if (page != null) {
			view = page;
		}
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
		dragController = workspace;
	}

	public void setAttrIds(int enterAnim, int exitAnim) {
		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
	}

	public void setTitle(String title) {
		this.title = title;
		item.title = title;
		if (folderData != null) {
			folderData.title = title;
		}
		refreshTitle();
	}

	public void setIcon(Bitmap icon) {
		drawBitmap = icon;
		item.icon = icon;
		// Dropped so the jiggle frames show the new icon.
		frameCache = null;
	}

	/** Drops what was drawn from the old title, so the next draw shows the new one. */
	public void refreshTitle() {
		displayName = null;
		frameCache = null;
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
		if (view != null) {
			view.postInvalidate();
		}
	}

	/** Asks the page the cell is drawn on for a new draw. */
	public void refreshView() {
		if (view != null) {
			view.postInvalidate();
		}
	}

	public void invalidateSelf() {
		refreshView();
	}

	public void stopShake() {
		frameIndex = 0;
		frameCache = null;
		pivotX = 0;
		pivotY = 0;
	}

	public void recordUsage() {
		AppLoader.getInstance().addRecent(item);
	}

	public void onClick(int x, int y) {
		// A tap while a drag is under way does nothing.
		if (dragController != null && dragController.isDragging()) {
			return;
		}
		if (isFolder()) {
			if (workspace != null) {
				workspace.openFolder(this);
			}
			return;
		}
		// While editing, a tap never launches anything. It counts as on the badge when it lies at
		// most one badge width right of the icon's left edge and one badge height below its top.
		if (workspace != null && workspace.isShaking()) {
			// While editing, the badge of an app the user installed asks to uninstall it.
			if (item.isSystem != 1 && !item.isBuiltIn && x <= hitRect.left + overlayBitmap.getWidth()
					&& y <= hitRect.top + overlayBitmap.getHeight()) {
				Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + item.packageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			return;
		}
		// Built-in items and types from TYPE_WEATHER up go through launchItem. Other apps start by
		// component and, when that activity is gone, by package.
		if (item.isBuiltIn || item.itemType >= AppItem.TYPE_WEATHER) {
			AppItem.launchItem(context, item);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(item.packageName, item.activityName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AppItem.launchPackage(context, item.packageName);
			}
		}
		// Must follow startActivity to affect that launch; used only when both animations are set
		// and the context is an activity.
		if (enterAnim != 0 && exitAnim != 0 && context instanceof Activity) {
			((Activity) context).overridePendingTransition(enterAnim, exitAnim);
		}
		if (dragController != null) {
			dragController.onItemClick(this);
		}
		// Recorded for every launch from this method, built-in ones too; folder taps and editing
		// taps return before this.
		recordUsage();
	}

	/** The title, cut with "..." to the width of the last drawn cell. */
	public String getDisplayName(Paint paint) {
		// Kept until refreshTitle clears it.
		if (displayName != null) {
			return displayName;
		}
		String name = title == null ? "" : title;
		int width = bounds.width();
		// Before the first draw the width is 0 and the title is not cut. E.g. a 100 px cell and a
		// 12 px "..." keep the characters that fit in 88 px, then "...".
		if (width > 0 && paint.measureText(name) > width) {
			int n = paint.breakText(name, true, width - paint.measureText("..."), null);
			name = name.substring(0, Math.max(n, 0)) + "...";
		}
		displayName = name;
		return name;
	}

	/**
	 * Gives the label paint the label colour chosen in the settings, keeping its alpha, and a
	 * shadow, so the title stays readable on any wallpaper.
	 */
	public void applyLabelStyle(Paint paint) {
		int alpha = paint.getAlpha();
		// Index into TEXT_COLORS from the preferences. The alpha is saved first because setColor
		// replaces it.
		paint.setColor(Color.parseColor(DisplaySettingsActivity.TEXT_COLORS[DeviceUtil.getIntPref(context,
				DisplaySettingsActivity.textColorKey, DisplaySettingsActivity.DEFAULT_TEXT_COLOR_INDEX)]));
		paint.setAlpha(alpha);
		paint.setShadowLayer(2f, 1f, 1f, 0x99000000);
	}

	private int textHeight(Paint paint) {
		FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	private Paint labelPaint(float size, int alpha) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(size);
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(alpha);
		return textPaint;
	}

	private void drawBitmapIn(Canvas canvas, Rect dst, int alpha) {
		if (drawBitmap == null || drawBitmap.isRecycled()) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setAlpha(alpha);
		canvas.drawBitmap(drawBitmap, new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()), dst, paint);
	}

	private void drawBadge(Canvas canvas, int iconRight, int iconTop, Paint textPaint) {
		// A count of zero or less draws no badge.
		if (badgeCount <= 0) {
			return;
		}
		int w = LayoutMetrics.getTitleHeight();
		// The circle's centre sits on the icon's right edge, w/6 below its top, so the badge
		// overlaps the top-right corner.
		int left = iconRight - w / 2;
		int top = iconTop - w / 3;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFFFF0000);
		canvas.drawCircle(left + w / 2, top + w / 2, w / 2, paint);
		Paint countPaint = labelPaint(w * 0.6f, 255);
		countPaint.setStyle(Style.FILL);
		// The baseline is a third of the text height below the centre, so the digits sit about
		// centred in the circle.
		canvas.drawText(String.valueOf(badgeCount), left + w / 2, top + w / 2 + textHeight(countPaint) / 3, countPaint);
	}

	/** The cell at rest: the icon, its badge and, if drawText, the title below it. */
	public void drawItem(Canvas canvas, Rect rect, boolean drawText) {
		// Kept for getDisplayName and for sizing the jiggle frames.
		bounds = rect;
		Paint textPaint = labelPaint(textSize, 255);
		int textH = textHeight(textPaint);
		int iconW = itemWidth;
		int iconH = itemHeight;
		int x = rect.left + rect.width() / 2 - iconW / 2;
		// Icon and title are centred as one block; adjustRect repeats this arithmetic.
		int y = rect.top + (rect.height() - iconH - textH) / 2;
		drawBitmapIn(canvas, new Rect(x, y, x + iconW, y + iconH), 255);
		if (hasMoved) {
			Paint p = new Paint();
			p.setARGB(100, 0, 0, 0);
			int round = LayoutMetrics.getIconRound();
			canvas.drawRoundRect(new RectF(x, y, x + iconW, y + iconH), round, round, p);
		}
		drawBadge(canvas, x + iconW, y, textPaint);
		if (drawText) {
			String display = getDisplayName(textPaint);
			applyLabelStyle(textPaint);
			// The baseline sits half a text height plus 20 px below the icon.
			canvas.drawText(display, rect.left + rect.width() / 2, y + iconH + textH / 2 + 20, textPaint);
		}
		// The icon's drawn area, used by the badge test in onClick and by drawOverlay.
		hitRect.set(x, y, x + iconW, y + iconH);
		pressedIndex = -1;
	}

	/** The lifted look: the icon 1.1 times larger and translucent, with its delete badge. */
	public void drawIcon(Canvas canvas, Rect rect) {
		bounds = rect;
		Paint textPaint = labelPaint(textSize * 1.1f, 180);
		int textH = textHeight(textPaint);
		int iconW = (int) (itemWidth * 1.1f);
		int iconH = (int) (itemHeight * 1.1f);
		int x = rect.left + rect.width() / 2 - iconW / 2;
		int y = rect.top + (rect.height() - iconH - textH) / 2;
		drawBitmapIn(canvas, new Rect(x, y, x + iconW, y + iconH), 180);
		String display = getDisplayName(textPaint);
		applyLabelStyle(textPaint);
		canvas.drawText(display, rect.left + rect.width() / 2, y + iconH + textH / 2 + 20, textPaint);
		// Unlike drawOverlay, this badge also shows on built-in apps and folders; only system apps
		// and cells on no page go without.
		if (pageIndex != noPageIndex && item.isSystem != 1) {
			int ow = (int) (LayoutMetrics.getTitleHeight() * 1.1f);
			int ox = x - ow / 2;
			int oy = y - ow / 3;
			canvas.drawBitmap(overlayBitmap, new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
					new Rect(ox, oy, ox + ow, oy + ow), null);
		}
		drawBadge(canvas, x + iconW, y, textPaint);
		hitRect.set(x, y, x + iconW, y + iconH);
	}

	/** The pressed look: the translucent icon without its title. */
	public void drawPressed(Canvas canvas, Rect rect) {
		bounds = rect;
		Paint textPaint = labelPaint(textSize, 180);
		int textH = textHeight(textPaint);
		int x = rect.left + rect.width() / 2 - itemWidth / 2;
		int y = rect.top + (rect.height() - itemHeight - textH) / 2;
		drawBitmapIn(canvas, new Rect(x, y, x + itemWidth, y + itemHeight), 180);
		hitRect.set(x, y, x + itemWidth, y + itemHeight);
	}

	/** One jiggle frame: the cell drawn turned by rotationAngles[idx], built once per angle. */
	protected Bitmap getFrameBitmap(int idx) {
		// Frames are built on demand, once per angle, and dropped by setIcon, refreshTitle,
		// stopShake and a change of cell size.
		if (frameCache == null) {
			frameCache = new Bitmap[rotationAngles.length];
		}
		if (frameCache[idx] == null) {
			// Drawn at 0,0 in a bitmap the size of the cell, so it can be drawn at the rect's
			// top-left corner.
			Rect cell = new Rect(0, 0, bounds.width(), bounds.height());
			Bitmap bmp = Bitmap.createBitmap(cell.width(), cell.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			// One pivot per shake, taken at random in the middle half of the cell so cells jiggle
			// out of step. stopShake sets it back to 0, so the next shake picks a new one.
			if (pivotX == 0 && pivotY == 0) {
				pivotX = cell.width() / 4 + (int) (cell.width() * Math.random() / 2);
				pivotY = cell.height() / 4 + (int) (cell.height() * Math.random() / 2);
			}
			c.rotate(rotationAngles[idx], pivotX, pivotY);
			// drawItem sets bounds to the frame's own rect, so the page rect is restored.
			Rect saved = bounds;
			drawItem(c, cell, true);
			bounds = saved;
			frameCache[idx] = bmp;
		}
		return frameCache[idx];
	}

	public void drawNormal(Canvas canvas, Rect rect) {
		draw(canvas, rect, true);
	}

	/** Used while a folder is open over the pages: the icons without their titles. */
	public void drawFolderIcon(Canvas canvas, Rect rect) {
		drawItem(canvas, rect, false);
	}

	/** Editing, first frame: the cell at rest; its size then serves to build the jiggle frames. */
	public void drawShakeStatic(Canvas canvas, Rect rect) {
		// Asks for the next draw so the shake can go on.
		drawItem(canvas, rect, true);
		drawOverlay(canvas);
		if (view != null) {
			view.postInvalidate();
		}
	}

	/** Editing: the next jiggle frame, and the next draw is asked for. */
	public void drawShakeActive(Canvas canvas, Rect rect) {
		// A new cell size makes every cached frame stale.
		if (rect.width() != bounds.width() || rect.height() != bounds.height()) {
			frameCache = null;
			bounds = rect;
		}
		// With a 60 ms delay, the eight frames make a cycle of about 480 ms.
		frameIndex = (frameIndex + 1) % rotationAngles.length;
		Bitmap frame = getFrameBitmap(frameIndex);
		canvas.drawBitmap(frame, rect.left, rect.top, null);
		bounds = rect;
		Paint textPaint = labelPaint(textSize, 255);
		int x = rect.left + rect.width() / 2 - itemWidth / 2;
		// Set again here because building a frame leaves hitRect in the frame's coordinates, not
		// the page's.
		int y = rect.top + (rect.height() - itemHeight - textHeight(textPaint)) / 2;
		hitRect.set(x, y, x + itemWidth, y + itemHeight);
		drawOverlay(canvas);
		if (view != null) {
			view.postInvalidateDelayed(60);
		}
	}

	private void drawOverlay(Canvas canvas) {
		// Only apps the user installed get the delete badge; system apps, built-ins and folders do
		// not.
		if (item.isSystem != 1 && !item.isBuiltIn && !isFolder()) {
			int ow = LayoutMetrics.getTitleHeight();
			int ox = hitRect.left - ow / 2;
			int oy = hitRect.top - ow / 3;
			canvas.drawBitmap(overlayBitmap, new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
					new Rect(ox, oy, ox + ow, oy + ow), null);
		}
	}

	public void drawDragging(Canvas canvas, Rect rect) {
		drawIcon(canvas, rect);
	}

	/** Held over another cell: a folder frame shows under the lifted icon. */
	public void drawHovering(Canvas canvas, Rect rect) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setAlpha(120);
		// A frame 1.3 times the icon, raised by half the text size to centre it on the icon rather
		// than the whole cell.
		int w = (int) (itemWidth * 1.3f);
		int h = (int) (itemHeight * 1.3f);
		int x = rect.left + rect.width() / 2 - w / 2;
		int y = rect.top + (rect.height() - h) / 2 - textSize / 2;
		int round = LayoutMetrics.getFolderBgRound();
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), round, round, p);
		drawIcon(canvas, rect);
	}

	public void drawDropping(Canvas canvas, Rect rect) {
		drawItem(canvas, rect, false);
	}

	public void draw(Canvas canvas, Rect rect, boolean drawText) {
		drawItem(canvas, rect, drawText);
	}
}
