/*
 * Shows one launcher page as a grid of BaseWidget items and handles its drawing, touch and
 * page-turn effects. recalcCells divides the view into rows×columns cell rectangles. layoutItems
 * gives each item a target cell in itemRects, skipping the reserved vacant cell. It either snaps
 * the item there at once or animates it there through a Scroller whose 0–1000 progress is applied
 * frame by frame from handler messages. onDraw concatenates a page-transition matrix chosen by
 * AppLoader.getDisplayMode() and scaled by moveDistance, and dispatchDraw then paints the items on
 * that canvas. dispatchTouchEvent splits taps into folder clicks, delayed single clicks and double
 * clicks.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.FolderInfo;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CellPage extends View {
	private String tag = "SlidePage";
	protected int rows;
	protected int columns;
	protected int cellCount;
	protected int cellWidth;
	protected int cellHeight;
	/**
	 * Fixed grid cells in row-major order, rebuilt by recalcCells; a cell index equals an item's
	 * slot position.
	 */
	protected ArrayList<Rect> cellRects = new ArrayList<Rect>();
	protected ArrayList<BaseWidget> items = new ArrayList<BaseWidget>();
	/**
	 * Target rectangle per item, kept at the same size as items so that index i in each list
	 * refers to the same item.
	 */
	protected ArrayList<Rect> itemRects = new ArrayList<Rect>();
	protected int paddingTop;
	protected int paddingBottom;
	protected int cellImgWidth;
	protected int cellImgHeight;
	protected Scroller scroller;
	protected boolean scrolling;
	DrawFilter drawFilter;
	private int pageIndex = -1;
	/**
	 * Cell kept empty during a drag; -1 means none, and layoutItems shifts every item at or after
	 * it one cell forward.
	 */
	protected int vacantPos = -1;
	private boolean shaking;
	private boolean folderIconMode;
	private int lastIndex = -1;
	/**
	 * Length in milliseconds of the animated relayout started in layoutItems.
	 */
	protected int scrollDuration = 1500;
	private int scrollOffsetX;
	private float downX;
	private float downY;
	private boolean hasMoved;
	private final int clickSlop = 60;
	private final Matrix matrix = new Matrix();
	private final Camera camera = new Camera();
	private final Matrix tempMatrix = new Matrix();
	private final Camera tempCamera = new Camera();
	private Workspace workspace;
	private float lastMoveDistance = 0.0f;
	private float moveDistance;
	BaseWidget dragItem;
	private int unusedFlag = 0;
	/**
	 * Quintic ease-out: with u = t - 1 it returns u^5 + 1, so t=0 gives 0, t=1 gives 1 and t=0.5
	 * already gives 0.96875, front-loading the motion.
	 */
	private static final Interpolator decelerateInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Moves each item's rect a progress/1000 fraction of the distance still left to its itemRects
	 * target, so each frame starts from where the last one stopped. Example: left 100, target 300,
	 * progress 500 gives 200; a later progress of 750 gives 200 + 100*750/1000 = 275. At 1000 the
	 * rect lands exactly on the target and the animation flag clears.
	 */
	private void applyScrollProgress(int progress) {
		for (int i = 0; i < items.size(); i++) {
			Rect rect = items.get(i).getRect();
			Rect base = itemRects.get(i);
			if (rect.left != base.left || rect.top != base.top) {
				int x = base.left - rect.left;
				int y = base.top - rect.top;
				rect.left = rect.left + (x * progress) / 1000;
				rect.top = rect.top + (y * progress) / 1000;
				// Width and height come from the target, so any size change also ends up on the
				// target rect.
				rect.right = rect.left + base.width();
				rect.bottom = rect.top + base.height();
			}
		}
		if (progress == 1000) {
			scrolling = false;
		}
	}

	private final int maxDelay = 2000;
	private final int scrollFrameMessage = 2;
	private final int singleClickMessage = 5;
	private final int clickGuardMessage = 10;
	/**
	 * Created with no Looper argument, so it delivers on the thread that built the view. It does
	 * not repost scrollFrameMessage, so a caller must call scheduleScrollFrame once per frame for
	 * the animation to advance.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// scrollFrameMessage drives the relayout animation one frame at a time;
			// scheduleScrollFrame posts it and removes any pending copy so frames do not pile up.
			case scrollFrameMessage:
				if (isOnScreen()) {
					invalidate();
				}
				if (scrolling) {
					if (!scroller.isFinished()) {
						if (scroller.computeScrollOffset()) {
							int offset = scroller.getCurrX();
							applyScrollProgress(offset);
						}
					} else {
						scrolling = false;
					}
				}
				break;
			// The delayed single-click message posted on ACTION_UP when no second tap arrives
			// within 300 ms.
			case singleClickMessage:
				Bundle data = msg.getData();
				int x = data.getInt("clickx");
				int y = data.getInt("clicky");
				Log.d("click", "single click111");
				onSingleClick(x, y);
				// clickGuardMessage is posted here for 500 ms; while it is pending, the next
				// ACTION_UP only removes it and fires no click.
				handler.sendEmptyMessageDelayed(clickGuardMessage, 500);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Hands the click to the item whose slot index matches the first cell containing the point. A
	 * hit on an empty cell ends the search without a click.
	 */
	private void clickAt(int x, int y) {
		for (int i = 0; i < cellRects.size(); i++) {
			Rect pos = cellRects.get(i);
			if (!pos.contains(x, y)) {
				continue;
			}
			if (i < items.size()) {
				BaseWidget item = items.get(i);
				item.onClick(x, y);
			}
			break;
		}
	}

	public CellPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimensions();
	}

	public CellPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions();
	}

	public CellPage(Context context) {
		super(context);
		initDimensions();
	}

	/**
	 * Shared by all three constructors; the Scroller uses the quintic ease-out so relayout moves
	 * slow down sharply near the end.
	 */
	private void initDimensions() {
		cellImgWidth = getResources().getDimensionPixelSize(R.dimen.cell_img_width);
		cellImgHeight = getResources().getDimensionPixelSize(R.dimen.cell_img_height);
		scroller = new Scroller(getContext(), decelerateInterpolator);
	}

	// tables are chosen by column count (4 or 5) and row count (4 to 6)
	private int[] cubeAttrIds(int rows, int columns) {
		// Any combination outside 4–5 columns and 4–6 rows falls back to the 4-column, 5-row
		// table.
		int[] attrIds = CellAnimTables.cubeCols4Rows5;
		if (columns == 4 && rows == 4) {
			attrIds = CellAnimTables.cubeCols4Rows4;
		} else if (columns == 4 && rows == 5) {
			attrIds = CellAnimTables.cubeCols4Rows5;
		} else if (columns == 4 && rows == 6) {
			attrIds = CellAnimTables.cubeCols4Rows6;
		} else if (columns == 5 && rows == 4) {
			attrIds = CellAnimTables.cubeCols5Rows4;
		} else if (columns == 5 && rows == 5) {
			attrIds = CellAnimTables.cubeCols5Rows5;
		} else if (columns == 5 && rows == 6) {
			attrIds = CellAnimTables.cubeCols5Rows6;
		}
		return attrIds;
	}

	/**
	 * Gives 1 for |f| up to 0.8 and then falls linearly to 0 at |f| = 1; for example, f = 0.9
	 * gives -4.5 + 5 = 0.5.
	 */
	private float scaleFor(float f) {
		float scaleX = 1.0f;

		if (Math.abs(f) > 0.8F) {
			scaleX = -5.0F * Math.abs(f) + 5.0F;
		}
		return scaleX;
	}

	/**
	 * Shrinks the page by 1 - |moveDistance| around a bottom pivot when moving one way and a top
	 * pivot when moving the other, and slides it by moveDistance widths. Example: w=1000, x=0.25
	 * gives v=250, scale 0.75 about (750, h), after a pre-shift of -250.
	 */
	private void applyZoomTransform(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float x = moveDistance;
		Matrix m = matrix;
		m.reset();

		float v = w * x;
		float scale = 1 - Math.abs(x);

		float px;
		if (x > 0) {
			px = w - v;
		} else {
			px = -v;
		}
		float py;
		if (x > 0) {
			py = h;
			m.setScale(scale, scale, px, py);
		} else if (x < 0) {
			py = 0;
			m.setScale(scale, scale, px, py);
		}
		if (x != 0) {
			m.preTranslate(-v, 0);
		}
		canvas.concat(m);
	}

	/**
	 * Tilts the page by 30 degrees per unit of moveDistance around a bottom corner. The pivot is
	 * the right corner for negative values and the left for positive, so x=0.5 rotates 15 degrees
	 * about (0, h).
	 */
	private void applyRotateTransform(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float x = moveDistance;
		Matrix m = matrix;
		m.reset();
		scaleFor(x);

		float py = h;
		float degrees = 30 * x;
		if (x < 0) {
			m.setRotate(degrees, w, py);
		} else if (x > 0) {
			m.setRotate(degrees, 0, py);
		}
		canvas.concat(m);
	}

	private int[] flipAttrIds(int rows, int columns) {
		// Any other grid size uses the 4×5 table, as in cubeAttrIds.
		int[] attrIds = CellAnimTables.flipCols4Rows5;
		if (columns == 4 && rows == 4) {
			attrIds = CellAnimTables.flipCols4Rows4;
		} else if (columns == 4 && rows == 5) {
			attrIds = CellAnimTables.flipCols4Rows5;
		} else if (columns == 4 && rows == 6) {
			attrIds = CellAnimTables.flipCols4Rows6;
		} else if (columns == 5 && rows == 4) {
			attrIds = CellAnimTables.flipCols5Rows4;
		} else if (columns == 5 && rows == 5) {
			attrIds = CellAnimTables.flipCols5Rows5;
		} else if (columns == 5 && rows == 6) {
			attrIds = CellAnimTables.flipCols5Rows6;
		}
		return attrIds;
	}

	private int[] rotateAttrIds(int rows, int columns) {
		int[] attrIds = CellAnimTables.rotateCols4Rows5;
		if (columns == 4 && rows == 4) {
			attrIds = CellAnimTables.rotateCols4Rows4;
		} else if (columns == 4 && rows == 5) {
			attrIds = CellAnimTables.rotateCols4Rows5;
		} else if (columns == 4 && rows == 6) {
			attrIds = CellAnimTables.rotateCols4Rows6;
		} else if (columns == 5 && rows == 4) {
			attrIds = CellAnimTables.rotateCols5Rows4;
		} else if (columns == 5 && rows == 5) {
			attrIds = CellAnimTables.rotateCols5Rows5;
		} else if (columns == 5 && rows == 6) {
			attrIds = CellAnimTables.rotateCols5Rows6;
		}
		return attrIds;
	}

	private int[] slideAttrIds(int rows, int columns) {
		int[] attrIds = CellAnimTables.slideCols4Rows5;
		if (columns == 4 && rows == 4) {
			attrIds = CellAnimTables.slideCols4Rows4;
		} else if (columns == 4 && rows == 5) {
			attrIds = CellAnimTables.slideCols4Rows5;
		} else if (columns == 4 && rows == 6) {
			attrIds = CellAnimTables.slideCols4Rows6;
		} else if (columns == 5 && rows == 4) {
			attrIds = CellAnimTables.slideCols5Rows4;
		} else if (columns == 5 && rows == 5) {
			attrIds = CellAnimTables.slideCols5Rows5;
		} else if (columns == 5 && rows == 6) {
			attrIds = CellAnimTables.slideCols5Rows6;
		}
		return attrIds;
	}

	/**
	 * Indexes at or past the table's length give 0 rather than an exception.
	 */
	public int getSlideAttrId(int index) {
		int[] ids = slideAttrIds(rows, columns);
		return index >= ids.length ? 0 : ids[index];
	}

	/**
	 * Subtracts the offset, then walks cells in order. It returns the first cell index at or past
	 * the item count, or the first occupied cell whose adjusted rect is right of the point and
	 * vertically holds it. Because no left edge is tested, a point anywhere left of a cell's right
	 * edge in that row matches the first such cell. -1 is returned only when items fill every cell
	 * and nothing matches.
	 */
	public int findCellIndex(int x, int y, int offsetX, int offsetY) {
		int rx = x - offsetX;
		int ry = y - offsetY;
		int itemSize = items.size();
		int i = 0;
		for (; i < cellRects.size(); i++) {
			if (i >= itemSize) {
				return i;
			}
			Rect pos = cellRects.get(i);
			Rect base = BaseWidget.adjustRect(getContext(), pos);

			if (rx < base.right && ry > base.top && ry < base.bottom) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null and changes nothing when the page is already full. Otherwise it builds the
	 * widget subclass that matches the item's activity or type.
	 */
	public BaseWidget addAppItem(AppItem appItem) {
		BaseWidget item = null;
		if (items.size() < cellCount) {
			if (appItem.activityName.equals(AppItem.boostId)) {
				item = new FolderItem(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_CALENDAR) {
				item = new CalendarWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_CLOCK) {
				item = new AlarmWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_WALLPAPER) {
				item = new RewardedAdWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_THEME) {
				item = new ThemeWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_SETTINGS) {
				item = new SettingWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_WEATHER) {
				item = new WeatherWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_MARKET) {
				item = new MarketWidget(getContext(), appItem);
			} else if (appItem.itemType == AppItem.TYPE_AD) {
				item = new MarketUpdateWidget(getContext(), appItem);
				// The ad widget is also handed to the workspace, which keeps its own reference to
				// it.
				workspace.setAdItem((MarketUpdateWidget) item);
			} else {
				item = new BaseWidget(getContext(), appItem);
			}
			item.setWorkspace(workspace);
			// Both fields at -1 marks a new item: it takes this page and the next free slot and is
			// appended.
			if (appItem.page == -1 && appItem.position == -1) {
				appItem.page = pageIndex;
				appItem.position = items.size();
				items.add(item);
				item.setPage(this);
			} else {
				boolean added = false;
				// A stored position puts the item before the first existing item with a larger
				// position, keeping the list sorted by slot. For example, position 3 among
				// positions 0, 1, 4 lands at index 2.
				for (int i = 0; i < items.size(); i++) {
					int position = items.get(i).getPosition();
					if (appItem.position < position) {
						items.add(i, item);
						item.setPage(this);
						added = true;
						break;
					}
				}
				if (!added) {
					items.add(item);
					item.setPage(this);
				}
			}
			// A blank target rect is added so itemRects stays as long as items; layoutItems fills
			// it in.
			itemRects.add(new Rect());
		}
		return item;
	}

	/**
	 * Works like addAppItem but always wraps the folder in a plain BaseWidget, and returns null
	 * when the page is full.
	 */
	public BaseWidget addFolder(FolderInfo folder) {
		BaseWidget item = null;
		if (items.size() < cellCount) {
			item = new BaseWidget(getContext(), folder);
			item.setWorkspace(workspace);
			if (folder.page == -1 && folder.position == -1) {
				folder.page = pageIndex;
				folder.position = items.size();
				items.add(item);
			} else {
				boolean added = false;
				for (int i = 0; i < items.size(); i++) {
					int position = items.get(i).getPosition();
					if (folder.position < position) {
						items.add(i, item);
						item.setPage(this);
						added = true;
						break;
					}
				}
				if (!added) {
					items.add(item);
					item.setPage(this);
				}
			}
			item.setPage(this);
			itemRects.add(new Rect());
		}
		return item;
	}

	/**
	 * Drops the matching target rect only when the index is above 0 and within itemRects, then
	 * removes the item and detaches it from this page.
	 */
	public BaseWidget removeItem(BaseWidget item) {
		int index = items.indexOf(item);
		if ((index > 0) && (index < itemRects.size())) {
			itemRects.remove(index);
		}
		items.remove(item);
		item.setPage(null);
		return item;
	}

	/**
	 * Takes the item off the page and reserves its old slot as the vacant cell. It then shifts
	 * both its draw rect and its cell rect by the drag delta so it keeps following the finger. The
	 * item reserveVacantPos may evict from a full page is not returned here.
	 */
	public BaseWidget moveItem(BaseWidget item, int moveX, int moveY) {
		removeItem(item);
		reserveVacantPos(item.getPosition());

		if (!item.isFolder()) {
			// A non-folder item lifted out is marked as belonging to no folder.
			item.getData().folderId = -1;
		}

		Rect rect = item.getRect();
		rect.left = rect.left + moveX;
		rect.right = rect.right + moveX;
		rect.top = rect.top + moveY;
		rect.bottom = rect.bottom + moveY;

		rect = item.getCellRect();
		rect.left = rect.left + moveX;
		rect.right = rect.right + moveX;
		rect.top = rect.top + moveY;
		rect.bottom = rect.bottom + moveY;

		return item;
	}

	/**
	 * Gives item i the i-th cube and flip animation ids, so the tables for the current grid need
	 * at least as many entries as there are items.
	 */
	public void updateAttrs() {
		int[] attrIds = cubeAttrIds(rows, columns);
		int[] flipAttrIds = flipAttrIds(rows, columns);
		for (int i = 0; i < items.size(); i++) {
			BaseWidget item = items.get(i);
			item.setAttrIds(attrIds[i], flipAttrIds[i]);
		}
	}

	/**
	 * Cell rectangles depend on the view size too, so this yields an empty grid until the view has
	 * been measured.
	 */
	public void setGrid(int rows, int cols) {
		this.rows = rows;
		columns = cols;
		cellCount = rows * columns;
		recalcCells();
	}

	/**
	 * Called from dispatchDraw after onDraw has applied any transition matrix. The draw filter
	 * turns on anti-aliasing and bitmap filtering for every item bitmap.
	 */
	public void drawItems(Canvas canvas) {
		if (drawFilter == null) {
			drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}
		canvas.setDrawFilter(drawFilter);
		super.dispatchDraw(canvas);
		// While shaking, a page that isOnScreen rejects skips all item drawing.
		if (!isOnScreen() && shaking) {
			Log.d(tag, "dispatchDraw  can not Reflesh left=" + getLeft() + ", scrollX=" + scrollOffsetX);
			return;
		}
		if (items.size() == 4) {
		}
		for (int i = 0; i < items.size(); i++) {
			BaseWidget item = items.get(i);
			// The item being dragged is left out here so it is not drawn in its old slot.
			if (dragItem != null && item == dragItem) {
				continue;
			}
			Rect rect = item.getRect();
			// A null rect stops the loop, leaving the remaining items undrawn for this frame.
			if (rect == null) {
				return;
			}
			if (shaking && getLeft() + rect.left <= scrollOffsetX + getWidth() && getLeft() + rect.right < scrollOffsetX) {
			}
			// Modes are checked in order: folder icon mode, then shaking, then the relayout
			// animation, then normal drawing.
			if (folderIconMode) {
				item.drawFolderIcon(canvas, rect);
			} else if (shaking) {
				if (item.hasPreview()) {
					item.drawShakeActive(canvas, rect);
				} else {
					item.drawShakeStatic(canvas, rect);
				}
			} else if (scrolling) {
				// During the animation a copy is drawn, so the drawing call cannot change the rect
				// that applyScrollProgress is moving.
				Rect copy = new Rect(item.getRect());
				item.drawNormal(canvas, copy);
			} else {
				item.drawNormal(canvas, rect);
			}
		}
	}

	/**
	 * A position inside the list inserts there. A position past the end but below cellCount
	 * appends, yet still records the requested position: with 3 items and position 7 the item sits
	 * at index 3 with position 7. A position at or past cellCount adds nothing.
	 */
	public void addItemAt(BaseWidget item, int position) {
		if (position < items.size()) {
			items.add(position, item);
			item.setPage(this);
			itemRects.add(new Rect());

		} else if (position < cellCount) {
			items.add(item);
			item.setPage(this);
			itemRects.add(new Rect());
		} else {
			return;
		}
		item.setPageIndex(pageIndex);
		item.setPosition(position);
		item.setWorkspace(workspace);
	}

	/**
	 * The redraw makes drawItems skip or show the item right away.
	 */
	public void setDragItem(BaseWidget item, boolean draging) {
		if (draging) {
			dragItem = item;
		} else {
			dragItem = null;
		}
		invalidate();
	}

	/**
	 * Folders prune matching entries from their own contents. Matching top-level items are first
	 * collected and then removed, because removing from items while its iterator is in use would
	 * throw ConcurrentModificationException.
	 */
	public void removePackage(String packageName) {
		ArrayList<BaseWidget> removeItems = new ArrayList<BaseWidget>();
		boolean relayout = false;
		Iterator<BaseWidget> it = items.iterator();
		while (it.hasNext()) {
			BaseWidget baseWidget = it.next();
			if (baseWidget.isFolder()) {
				baseWidget.folderData.removeItemsByPackage(packageName,
						getContext());
				continue;
			}
			if (baseWidget.getData().packageName.equals(packageName)) {
				removeItems.add(baseWidget);
				relayout = true;
			}
		}
		Iterator<BaseWidget> removeIterator = removeItems.iterator();
		while (removeIterator.hasNext()) {
			BaseWidget removeItem = removeIterator.next();
			items.remove(removeItem);
			removeItem.setPage(null);
			AppItem.deleteItemAt(getContext(), removeItem.getPage(), removeItem.getPosition(),
					removeItem.getData().folderId);
		}
		// The animated relayout runs only if at least one top-level item was removed.
		if (relayout) {
			layoutItems(true);
		}
	}

	/**
	 * Slot i normally maps to cell i, and items at or after vacantPos move one cell on. With
	 * vacantPos 2, items 0 and 1 take cells 0 and 1 and item 2 takes cell 3. cellRects must
	 * already hold a cell for the highest resulting slot.
	 */
	public void layoutItems(boolean animated) {
		boolean cellChanged = false;
		for (int i = 0; i < items.size(); i++) {
			int position = i;
			if (vacantPos >= 0 && vacantPos <= i && i < cellCount) {
				position++;
			}
			BaseWidget item = items.get(i);
			Rect rect = itemRects.get(i);
			Rect cellRect = cellRects.get(position);

			if (rect.left != cellRect.left
					|| rect.top != cellRect.top) {
				cellChanged = true;
			}

			rect.left = cellRect.left;
			rect.right = cellRect.right;
			rect.top = cellRect.top;
			rect.bottom = cellRect.bottom;
			item.setPageIndex(pageIndex);
			item.setPosition(position);
			// Without animation the item jumps straight to a copy of its target. With animation
			// its rect stays put and applyScrollProgress moves it.
			if (!animated) {
				item.setRect(new Rect(rect));
			}
			item.setPosition(position);
		}
		// The Scroller runs x from 0 to 1000 over scrollDuration; that value becomes the per-mille
		// progress read in the scrollFrameMessage handler.
		if (animated && cellChanged) {
			scroller.startScroll(0, 0, 1000, 0, scrollDuration);
			scrolling = true;
		}

	}

	public int getRotateAttrId(int index) {
		int[] ids = rotateAttrIds(rows, columns);
		return index >= ids.length ? 0 : ids[index];
	}

	/**
	 * Pushes the item to slot 0. If that overfills the page, the item now at index cellCount is
	 * removed and returned so the caller can place it elsewhere, and a null return means nothing
	 * overflowed. The layout then snaps without animation.
	 */
	public BaseWidget insertAtFront(BaseWidget item) {
		items.add(0, item);
		item.setPage(this);
		itemRects.add(new Rect());
		BaseWidget overflowItem = null;
		if ((items.size() > cellCount) && (cellCount > 0)) {
			overflowItem = items.get(cellCount);
			items.remove(overflowItem);
			overflowItem.setPage(null);
			itemRects.remove(cellCount);
		}
		item.setPageIndex(pageIndex);
		layoutItems(false);
		return overflowItem;
	}

	public void scheduleScrollFrame() {
		handler.removeMessages(scrollFrameMessage);
		handler.sendEmptyMessage(scrollFrameMessage);
	}

	/**
	 * hasMoved can be set after the tap by ACTION_MOVE or markMoved, which cancels a click still
	 * waiting on its 300 ms delay.
	 */
	public void onSingleClick(int x, int y) {
		if (!hasMoved) {
			clickAt(x, y);
		}
	}

	/**
	 * Only the top and bottom values are kept; they take effect at the next recalcCells.
	 */
	public void setPaddings(int left, int top, int right, int bottom) {
		paddingTop = top;
		paddingBottom = bottom;
	}

	/**
	 * Mode 0 and any value above 9 leave the canvas untransformed. The outer camera save/restore
	 * keeps a transform's camera changes from carrying into the next frame.
	 */
	public void applyTransform(Canvas canvas) {
		int animationMode = AppLoader.getDisplayMode();
		if (animationMode != 0) {
			camera.save();
			if (animationMode == 1) {
				applyCubeTransform(canvas);
			} else if (animationMode == 2) {
				applyZoomTransform(canvas);
			} else if (animationMode == 3) {
				applyRotateTransform(canvas);
			} else if (animationMode == 4) {
				applySlideTransform(canvas);
			} else if (animationMode == 5) {
				applyFadeTransform(canvas);
			} else if (animationMode == 6) {
				applyFlipTransform(canvas);
			} else if (animationMode == 7) {
				applyZoomFadeTransform(canvas);
			} else if (animationMode == 8) {
				applyFlip3dTransform(canvas);
			} else if (animationMode == 9) {
				applyCube3dTransform(canvas);
			}

			camera.restore();
		}
	}

	/**
	 * Rebuilds the cells first, because layoutItems copies cell rects into the item targets.
	 */
	public void relayout(boolean animated) {
		recalcCells();
		layoutItems(animated);
	}

	/**
	 * position must be a valid index into items, or get throws. The matching target rect is
	 * dropped only for indexes above 0.
	 */
	public BaseWidget removeItemAt(int position) {
		BaseWidget item = items.get(position);
		items.remove(item);
		item.setPage(null);
		if ((position > 0) && (position < itemRects.size())) {
			itemRects.remove(position);
		}
		return item;
	}

	/**
	 * Hit-tests the point, after subtracting the offsets, against each item's cell rect and
	 * returns the first item that holds it, or null.
	 */
	public BaseWidget findItemAt(int x, int y, int offsetX, int offsetY) {
		int rx = x - offsetX;
		int ry = y - offsetY;
		BaseWidget item = null;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			Rect pos = item.getCellRect();
			if (pos.contains(rx, ry)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Fills the reserved vacant slot when it lies inside the list, and otherwise appends. Either
	 * way it clears the reservation and snaps the layout. It returns null and adds nothing when
	 * the page is full.
	 */
	public BaseWidget addItemAtVacant(BaseWidget item) {
		int position = items.size();
		if (items.size() < cellCount) {
			if ((vacantPos != -1) && (vacantPos < items.size())) {
				position = vacantPos;
			}
			items.add(position, item);
			item.setPage(this);
			itemRects.add(position, new Rect());
			item.setWorkspace(workspace);
			item.setPageIndex(pageIndex);
			item.setPosition(position);
			vacantPos = -1;
			relayout(false);
		} else {
			item = null;
		}
		return item;
	}

	/**
	 * Lets another component mark the current gesture as a drag, so the pending tap does not
	 * click.
	 */
	public void markMoved() {
		hasMoved = true;
	}

	public void clearVacantAndLayout(boolean animated) {
		vacantPos = -1;
		layoutItems(animated);
	}

	/**
	 * Reserving the same slot again does nothing and returns null. A new reservation on a full
	 * page evicts and returns the last item so one cell is free for the gap.
	 */
	public BaseWidget reserveVacantPos(int position) {
		BaseWidget removeItem = null;
		if (vacantPos != position) {
			vacantPos = position;
			if (items.size() >= cellCount) {
				removeItem = removeItemAt(cellCount - 1);
			}
		}
		return removeItem;
	}

	public BaseWidget findItemAtCell(int x, int y, int offsetX, int offsetY) {
		int rx = x - offsetX;
		int ry = y - offsetY;
		BaseWidget item = null;
		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);
			Rect pos = item.getCellRect();
			if (pos.contains(rx, ry)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Leaves the cells unchanged until setGrid has given a non-zero size, which also avoids
	 * dividing by zero. Horizontal spacing is spread over columns + 1 gaps. Example: width 1080,
	 * image width 180, 4 columns gives spacing 72, cell width 252 and cells starting at 36, 288,
	 * 540 and 792, leaving a 36 px margin on each side.
	 */
	public void recalcCells() {
		if ((rows == 0) || (columns == 0)) {
			return;
		}
		int cellPadding = (getWidth() - cellImgWidth * columns) / (columns + 1);
		int basePadding = cellPadding / 2;
		cellWidth = cellPadding + cellImgWidth;
		cellHeight = (getHeight() - paddingTop - paddingBottom) / rows;
		cellRects.clear();
		for (int i = 0; i < cellCount; i++) {
			Rect rect = new Rect();
			int j = i / columns;
			int k = i % columns;
			rect.left = (cellWidth * k) + basePadding;
			rect.right = (rect.left + cellWidth);
			rect.top = (paddingTop + cellHeight * j);
			rect.bottom = (rect.top + cellHeight);
			cellRects.add(rect);
		}
	}

	/**
	 * When the page is full the item is silently not added.
	 */
	public void appendItem(BaseWidget item) {
		int position = items.size();
		if (items.size() < cellCount) {
			items.add(position, item);
			item.setPage(this);
			itemRects.add(position, new Rect());

			item.setWorkspace(workspace);
			item.setPageIndex(pageIndex);
			item.setPosition(position);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		drawItems(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			hasMoved = false;
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A pending singleClickMessage means a first tap is still waiting, so this up
			// completes a double click.
			if (!handler.hasMessages(singleClickMessage)) {
				// A pending guard means a single click has just fired, so this up only clears the
				// guard and clicks nothing.
				if (!handler.hasMessages(clickGuardMessage)) {
					Bundle data = new Bundle();
					data.putInt("clickx", (int) x);
					data.putInt("clicky", (int) y);
					// Folders open at once; any other tap waits 300 ms in case a second tap turns
					// it into a double click.
					if (!handleItemTouch((int) x, (int) y)) {
						Message message = new Message();
						message.what = singleClickMessage;
						message.setData(data);
						handler.sendMessageDelayed(message, 300);
					}
				} else {
					handler.removeMessages(clickGuardMessage);
				}
			} else {
				Log.d("click", "double click");
				handler.removeMessages(singleClickMessage);

				workspace.onDoubleClick((int) x, (int) y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (x - downX);
			int dy = (int) (y - downY);
			// Movement past the cell padding on either axis counts as a drag and blocks the click.
			if (Math.abs(dx) > LayoutMetrics.getCellPadding()
					|| Math.abs(dy) > LayoutMetrics.getCellPadding()) {
				Log.d(tag, "dispatchTouchEvent  ACTION_DOWN  mHaveMove=true");
				hasMoved = true;
			}
			break;
		}

		return true;
	}

	/**
	 * Returns true only when a folder's cell was hit and the folder was clicked. Any other hit, or
	 * a moved gesture, returns false so the caller schedules the delayed single click.
	 */
	private boolean handleItemTouch(int x, int y) {
		boolean isitem = false;
		if (!hasMoved) {

			for (int i = 0; i < cellRects.size(); i++) {
				Rect pos = cellRects.get(i);
				if (pos.contains(x, y)) {
					if (i < items.size()) {
						BaseWidget item = items.get(i);

						if (item.isFolder()) {
							item.onClick(x, y);
							return true;
						}
					}
					break;
				}
			}
		}
		return isitem;
	}

	/**
	 * Squeezes the page horizontally to 1 - |moveDistance| of its width about an edge pivot and
	 * slides it by the rounded offset. Example: w=1000, x=-0.3 gives v=-300 and scale 0.7 about
	 * (300, 0) after a pre-shift of +300.
	 */
	private void applySlideTransform(Canvas canvas) {
		int w = getWidth();
		float x = moveDistance;
		Matrix m = matrix;
		m.reset();

		float v = Math.round(w * x);
		float scale = 1 - Math.abs(x);
		scaleFor(x);
		if (x > 0) {
			m.setScale(scale, 1f, w - v, 0);
		} else {
			m.setScale(scale, 1f, -v, 0);
		}
		m.preTranslate(-v, 0);
		canvas.concat(m);
	}

	/**
	 * Turns the page about its vertical centre line by 180 degrees per unit offset, so offset 0.5
	 * shows it edge-on at 90 degrees, then shifts it sideways by offset widths.
	 */
	private void applyFlip3dTransform(Canvas canvas) {
		float offset = moveDistance;
		Camera c = camera;
		Matrix m = matrix;
		m.reset();
		int w = getWidth();
		int h = getHeight();

		float rotateY = 180 * offset;

		c.save();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// use viewport + camera
			c.setLocation(0, 0, -30);
		} else {
			// Older platforms push the page back along z by up to 0.375 of its width, with the
			// most depth halfway through the flip.
			c.translate(0, 0, (float) 0.75 * w
					* (float) Math.abs(0.5 * Math.sin(offset * 3.141593)));
		}
		c.rotateY(rotateY);
		c.getMatrix(m);
		c.restore();
		m.preTranslate(-w * 0.5f, -h * 0.5f);
		m.postTranslate(w * 0.5f, h * 0.5f);
		m.postTranslate(-offset * w, 0);

		canvas.concat(m);
	}

	/**
	 * Scales about the centre by |cos(offset·π/2)|^4. At offset 0.5 this is 0.7071^4 = 0.25, so
	 * the page is a quarter size as it slides half a width.
	 */
	private void applyZoomFadeTransform(Canvas canvas) {
		float offset = moveDistance;
		Camera c = camera;
		Matrix m = matrix;
		m.reset();
		int w = getWidth();
		int h = getHeight();

		c.getMatrix(m);

		float value = Math.abs((float) Math.cos(offset * 3.141593 / 2));
		value = (float) Math.pow(value, 4);
		m.preScale(value, value);
		m.preTranslate(w * -0.5f, h * -0.5f);
		m.postTranslate(w * 0.5f, h * 0.5f);
		m.postTranslate(-offset * w, 0);

		canvas.concat(m);
	}

	/**
	 * A page counts as visible while its left edge lies less than one width from the scroll
	 * offset. With width 1080, left 2160 and offset 1080 the distance is exactly 1080, so it does
	 * not count.
	 */
	private boolean isOnScreen() {
		int position = Math.abs(getLeft() - scrollOffsetX);
		return position < getWidth();
	}

	/**
	 * Like the zoom-fade but with the square: offset 0.5 scales to 0.5. Negative offsets get no
	 * matrix at all.
	 */
	private void applyFadeTransform(Canvas canvas) {
		float offset = moveDistance;
		Camera c = camera;
		Matrix m = matrix;
		m.reset();
		int w = getWidth();
		int h = getHeight();

		c.getMatrix(m);

		float value = Math.abs((float) Math.cos(offset * 3.141593 / 2));
		value = (float) Math.pow(value, 2);
		if (offset >= 0) {
			m.preScale(value, value);
			m.preTranslate(w * -0.5f, -0.5f * h);
			m.postTranslate(w * 0.5f, 0.5f * h);
			m.postTranslate(-offset * w, 0);

			canvas.concat(m);
		}
	}

	/**
	 * Rotates the page about the y axis by -30 degrees per unit offset. Example: w=1000, x=0.5
	 * gives -15 degrees, a pre-shift of -(1000+250)/2 = -625 and a post-shift of 500. At zero
	 * offset no shift is added.
	 */
	private void applyCubeTransform(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float x = moveDistance;
		Camera c = camera;
		Matrix m = matrix;

		m.reset();

		float yc = h / 2f;

		float a = -30 * x;

		float xc = -x * w / 2f;
		scaleFor(x);

		c.save();
		c.rotateY(a);
		c.getMatrix(m);
		c.restore();

		if (a < 0) {
			m.preTranslate(-(w - xc) / 2f, -yc);
			m.postTranslate(w / 2, yc);
		} else if (a > 0) {
			m.preTranslate(-(w - xc) / 2f, -yc);
			m.postTranslate(w / 2, yc);
		}
		canvas.concat(m);
	}

	/**
	 * Turns the page 90 degrees per unit offset, like a cube face, about its centre. On newer
	 * platforms this uses the camera location and a sideways shift; older ones use a camera
	 * translation and half the angle.
	 */
	private void applyCube3dTransform(Canvas canvas) {
		float offset = moveDistance;
		Camera c = camera;
		Matrix m = matrix;
		m.reset();
		int w = getWidth();
		int h = getHeight();

		float a = 90 * offset;
		float b = (float) Math.cos((float) (a / 180 * 3.141593));
		c.save();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// use viewport + camera
			c.rotateY(a);
			c.setLocation(0, 0, -30);
		} else {
			c.translate(-offset * w, 0, 0);
			c.rotateY(-45 * offset);
		}
		c.getMatrix(m);
		c.restore();

		m.preTranslate(w * -0.5f, -0.5f * h);
		m.postTranslate(w * 0.5f, 0.5f * h);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			m.postTranslate(-offset * w, 0);
		}

		canvas.concat(m);
	}

	/**
	 * Derives the y rotation from the page's offset and a fixed depth of 580, using the view
	 * height's one-third line as the vertical pivot. Example: w=1000, x=0.5 gives b = atan(1.16) ≈
	 * 0.859 and angle ≈ 0.859 - asin(0.757·0.5) ≈ 0.471 rad, about 27 degrees.
	 */
	private void applyFlipTransform(Canvas canvas) {
		float y = getHeight() / (float) 3;
		float x = moveDistance;
		Camera c = camera;
		Matrix m = matrix;
		m.reset();
		int w = getWidth();

		float degreeY = 0;

		float dis = 580;

		float b = 0;

		if (x > 0) {
			b = (float) Math.atan(dis / ((1 - x) * w));
			float angle = b - (float) Math.asin((Math.sin(b)) * (1 - x));
			degreeY = (float) (angle * 180 / 3.141593);
		} else if (x < 0) {
			b = (float) Math.atan(dis / ((1 + x) * w));
			float angle = (float) Math.asin((Math.sin(b)) * (1 + x)) - b;
			degreeY = (float) (angle * 180 / 3.141593);
		}

		c.save();
		c.rotateY(degreeY);
		c.getMatrix(m);
		c.restore();

		// Positive angles hinge on the left edge and the rest hinge on the right edge.
		if (degreeY > 0) {
			m.preTranslate(0, -y);
			m.postTranslate(0, y);
		} else {
			m.preTranslate(-w, -y);
			m.postTranslate(w, y);
		}

		canvas.concat(m);
	}

	/**
	 * Returns a copy of the first empty cell, or of the last cell when the page is full; cellRects
	 * must not be empty.
	 */
	public Rect getLastCellRect() {
		int index = items.size();
		if (index >= cellRects.size()) {
			index = cellRects.size() - 1;
		}
		return new Rect(cellRects.get(index));
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public BaseWidget getFirstItem() {
		return items.size() == 0 ? null : items.get(0);
	}

	/**
	 * Prefers a vacant slot inside the list, then the last cell when the page is full, and
	 * otherwise the slot just past the items. With 5 items in 20 cells and no reservation this
	 * gives 5.
	 */
	public int getInsertablePosition() {
		int position = -1;
		if ((vacantPos != -1) && (vacantPos < items.size())) {
			position = vacantPos;
		} else {
			if (items.size() == cellRects.size()) {
				position = cellRects.size() - 1;
			} else {
				position = items.size();
			}
		}
		return position;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the page's own list, so changes made through it bypass itemRects and the page
	 * bookkeeping.
	 */
	public ArrayList<BaseWidget> getItemList() {
		return items;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getVacantPos() {
		return vacantPos;
	}

	/**
	 * Without a reservation this returns a copy of the last cell rect; with one it returns the
	 * live cell rect itself.
	 */
	public Rect getVacantRect() {
		return vacantPos == -1 ? getLastCellRect() : cellRects.get(vacantPos);
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	/**
	 * View.draw calls onDraw and then dispatchDraw on the same canvas, so the matrix concatenated
	 * here also moves the items drawn in drawItems.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (AppLoader.getDisplayMode() == 0) {
			super.onDraw(canvas);
		} else {
			applyTransform(canvas);
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		recalcCells();
	}

	public void setCustomLayout(boolean enabled) {
	}

	public void setFolderIconMode(boolean enabled) {
		folderIconMode = enabled;
	}

	/**
	 * moveDistance is the page's offset in page widths that every transform reads; the invalidate
	 * redraws with the new offset.
	 */
	public void setMoveDistance(float distance) {
		moveDistance = distance;
		invalidate();
	}

	public void setPageIndex(int index) {
		pageIndex = index;
		Log.d(tag, "setPageIndex mPageIndex=" + pageIndex);
	}

	/**
	 * Read by isOnScreen to decide whether the page is within view.
	 */
	public void setScrollOffsetX(int scrollX) {
		scrollOffsetX = scrollX;
	}

	/**
	 * Leaving shaking mode reloads the per-item animation ids, ends any running relayout animation
	 * and stops each item's shake. postInvalidate is used so the redraw can be requested from any
	 * thread.
	 */
	public void setShakingMode(boolean enabled) {
		shaking = enabled;
		if (!shaking) {
			updateAttrs();
			scrolling = false;
			postInvalidate();
			for (int i = 0; i < items.size(); i++) {
				BaseWidget item = items.get(i);
				item.stopShake();
			}
		}
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
}
