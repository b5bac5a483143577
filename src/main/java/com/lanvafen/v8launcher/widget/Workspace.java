package com.lanvafen.v8launcher.widget;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.lanvafen.v8launcher.DropDownListener;
import com.lanvafen.v8launcher.FastBlur;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.FolderInfo;
import com.lanvafen.v8launcher.data.ViewCounter;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

/**
 * The home screen: the pages of cells with their indicator, the dock, the folder layer, the drag
 * layer, the quick-menu layer, the search page beside the first page and the pull-down search
 * page. It places the loaded items, keeps their places stored, sets badges, and runs the gestures:
 * a long press starts editing and drags a cell to another cell, page, the dock or onto another
 * cell to make a folder, or in an open folder to another cell of it or out onto the pages; a
 * double tap opens the cell's quick menu; a swipe right on the first page brings in the search
 * page, a swipe left puts it back; a pull down shows the search page.
 */
public class Workspace extends FrameLayout implements DropDownListener {
	/**
	 * Page number of the dock. Unlike page numbers 0 and up, and -1 for an item with no place yet,
	 * pageFor maps it to the dock.
	 */
	private static final int DOCK_PAGE = -2;
	private PageContainer pageContainer;
	private PageIndicator indicator;
	private BottomBar dock;
	private FolderLayer folderLayer;
	private DragingLayer dragLayer;
	private Touch3DLayer touch3DLayer;
	private SearchPageDragView searchView;
	private SearchPage searchPage;
	private int statusBarHeight;
	private boolean shaking;
	private boolean dragging;
	private boolean dropDownActive;
	private boolean swiped;
	private BaseWidget dragItem;
	private CellPage dragSource;
	private CellPage dropPage;
	private BaseWidget hoverTarget;
	private BaseWidget openFolderWidget;
	private MarketUpdateWidget adItem;
	/**
	 * downX and downY hold the ACTION_DOWN point. lastX and lastY hold the previous event, used as
	 * the base for drag offsets.
	 */
	private int downX, downY, lastX, lastY;
	private final int touchSlop;

	/**
	 * Posted on ACTION_DOWN with the long-press timeout. It is removed when the finger moves past
	 * the touch slop, lifts, or the screen pauses.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			onLongPress(downX, downY);
		}
	};
	/**
	 * Runs 600 ms after a dragging finger enters the outer tenth of the width; on a 1080 px wide
	 * view that means x < 108 or x > 972. The page left behind drops its held gap unless it is the
	 * drag source.
	 */
	private final Runnable pageFlip = new Runnable() {
		@Override
		public void run() {
			if (!dragging) {
				return;
			}
			CellPage old = pageContainer.getFocusPage();
			if (lastX < getWidth() / 10) {
				pageContainer.goToPreviousPage();
			} else if (lastX > getWidth() * 9 / 10) {
				pageContainer.goToNextPage();
			}
			if (old != null && old != dragSource) {
				old.clearVacantAndLayout(true);
				startFrames();
			}
		}
	};
	private int reorderIndex;
	/**
	 * Opens a gap at reorderIndex once the finger has rested 300 ms. onDragMove cancels it on
	 * every move.
	 */
	private final Runnable reorder = new Runnable() {
		@Override
		public void run() {
			if (dragging) {
				dropPage.reserveVacantPos(reorderIndex);
				dropPage.layoutItems(true);
				startFrames();
			}
		}
	};
	/**
	 * Steps each scrolling page about 60 times a second and stops once none is scrolling.
	 * startFrames removes any pending tick first, so only one chain runs.
	 */
	private final Runnable frameTicker = new Runnable() {
		@Override
		public void run() {
			boolean running = false;
			for (CellPage page : allPages()) {
				if (page.isScrolling()) {
					page.scheduleScrollFrame();
					running = true;
				}
			}
			if (running) {
				postDelayed(this, 16);
			}
		}
	};

	public Workspace(Context context) {
		this(context, null);
	}

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pageContainer = (PageContainer) findViewById(R.id.workspace_pages);
		indicator = (PageIndicator) findViewById(R.id.workspace_indicator);
		dock = (BottomBar) findViewById(R.id.dock);
		folderLayer = (FolderLayer) findViewById(R.id.folder_layer);
		dragLayer = (DragingLayer) findViewById(R.id.drag_layer);
		touch3DLayer = (Touch3DLayer) findViewById(R.id.touch3d_layer);
		searchView = (SearchPageDragView) findViewById(R.id.search_drag_page);
		searchPage = (SearchPage) findViewById(R.id.search_page);
		pageContainer.setIndicator(indicator);
		pageContainer.setWorkspace(this);
		pageContainer.setDropDownListener(this);
		// LayoutMetrics.getColumns() is the number of rows and getRows() the number of columns.
		pageContainer.setGridSize(LayoutMetrics.getRows(), LayoutMetrics.getColumns());
		// The dock is one row with getFolderColumns columns.
		dock.setGrid(1, LayoutMetrics.getFolderColumns());
		dock.setPageIndex(DOCK_PAGE);
		dock.setWorkspace(this);
		folderLayer.setWorkspace(this);
		dragLayer.setWorkspace(this);
		touch3DLayer.setWorkspace(this);
	}

	/** Sizes the dock from the icon metrics and leaves the rest above it to the pages. */
	public void updateLayout() {
		// Example: a 132 px icon and a 30 px title give a 202 px dock. The indicator sits on top
		// of the dock and the pages above both.
		int dockHeight = LayoutMetrics.getScaledIconHeight() + LayoutMetrics.getTitleHeight() + 40;
		int indicatorHeight = indicator.getLayoutParams().height;
		LayoutParams lp = (LayoutParams) dock.getLayoutParams();
		lp.height = dockHeight;
		dock.setLayoutParams(lp);
		lp = (LayoutParams) indicator.getLayoutParams();
		lp.bottomMargin = dockHeight;
		indicator.setLayoutParams(lp);
		lp = (LayoutParams) pageContainer.getLayoutParams();
		lp.bottomMargin = dockHeight + indicatorHeight;
		pageContainer.setLayoutParams(lp);
		pageContainer.setPagePadding(0, statusBarHeight, 0, 0);
	}

	public void setStatusBarHeight(int height) {
		statusBarHeight = height;
		pageContainer.setPagePadding(0, statusBarHeight, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The pages learn their new size in the layout pass that follows.
		post(new Runnable() {
			@Override
			public void run() {
				pageContainer.reloadPages();
				dock.relayout(false);
				invalidatePages();
			}
		});
	}

	/**
	 * Returns a new list each call: the pages, then the dock, then the open folder's page while a
	 * folder is open.
	 */
	private ArrayList<CellPage> allPages() {
		ArrayList<CellPage> pages = new ArrayList<CellPage>();
		for (int i = 0; i < pageContainer.getTotalPages(); i++) {
			pages.add(pageContainer.getPage(i));
		}
		pages.add(dock);
		if (openFolderWidget != null) {
			pages.add(folderLayer.getFocusPage());
		}
		return pages;
	}

	private ArrayList<BaseWidget> allWidgets() {
		ArrayList<BaseWidget> widgets = pageContainer.getItemList();
		widgets.addAll(dock.getItemList());
		return widgets;
	}

	private void invalidatePages() {
		pageContainer.invalidatePages();
		dock.invalidate();
	}

	private void startFrames() {
		removeCallbacks(frameTicker);
		post(frameTicker);
	}

	private CellPage createPage() {
		CellPage page = new CellPage(getContext());
		page.setGrid(LayoutMetrics.getColumns(), LayoutMetrics.getRows());
		page.setPageIndex(pageContainer.getTotalPages());
		page.setWorkspace(this);
		pageContainer.addPage(page);
		page.setShakingMode(shaking);
		return page;
	}

	/**
	 * Creates any missing pages up to index. An item stored on page 3 while only page 0 exists
	 * creates pages 1, 2 and 3.
	 */
	private CellPage pageFor(int index) {
		if (index == DOCK_PAGE) {
			return dock;
		}
		while (pageContainer.getTotalPages() <= index) {
			createPage();
		}
		return pageContainer.getPage(index);
	}

	/**
	 * When there are no pages, one is created.
	 */
	private CellPage lastPage() {
		if (pageContainer.getTotalPages() == 0) {
			return createPage();
		}
		return pageContainer.getPage(pageContainer.getTotalPages() - 1);
	}

	public void addPage() {
		createPage();
	}

	public void addItemToPage(AppItem item) {
		CellPage page = pageFor(item.page);
		// A null result means the page did not take the item; it then goes to the last page.
		if (page.addAppItem(item) == null) {
			addItemToLastPage(item);
		}
	}

	public void addFolderToPage(FolderInfo folder) {
		CellPage page = pageFor(folder.page);
		if (page.addFolder(folder) == null) {
			addFolderToLastPage(folder);
		}
	}

	public void addItemToLastPage(AppItem item) {
		// The place is cleared so the receiving page picks one. If the last page does not take the
		// item either, a new page does.
		item.page = -1;
		item.position = -1;
		if (lastPage().addAppItem(item) == null) {
			createPage().addAppItem(item);
		}
	}

	public void addFolderToLastPage(FolderInfo folder) {
		folder.page = -1;
		folder.position = -1;
		if (lastPage().addFolder(folder) == null) {
			createPage().addFolder(folder);
		}
	}

	/** All items are placed: lays the pages out and stores the places that changed. */
	public void onDataChanged() {
		for (CellPage page : allPages()) {
			page.relayout(false);
			page.updateAttrs();
		}
		// After loading, the first page is shown without animation.
		pageContainer.setFocusIndex(0, false);
		saveLayout();
		invalidatePages();
	}

	public void reloadItems() {
		for (CellPage page : allPages()) {
			page.relayout(true);
			page.updateAttrs();
		}
		startFrames();
		saveLayout();
	}

	public void removeItemByPackage(String packageName) {
		for (CellPage page : allPages()) {
			page.removePackage(packageName);
		}
		startFrames();
		if (adItem != null && packageName.equals(AppItem.getMarketPackage(getContext()))) {
			adItem.refreshIconFromOrigin();
		}
	}

	/** Stores each item and folder whose place differs from the stored one. */
	private void saveLayout() {
		Context context = getContext();
		for (BaseWidget widget : allWidgets()) {
			if (widget.isFolder()) {
				FolderInfo folder = widget.folderData;
				// After a write, the stored place is updated so the next saveLayout skips this
				// folder or item.
				if (folder.page != folder.originalPage || folder.position != folder.originalPosition) {
					FolderInfo.saveFolder(context, folder);
					folder.originalPage = folder.page;
					folder.originalPosition = folder.position;
				}
			} else {
				AppItem item = widget.getAppItem();
				if (item.page != item.storedPage || item.position != item.storedPosition) {
					// Every item stored from here is stored as outside any folder.
					item.folderId = -1;
					AppItem.saveItem(context, item);
					item.storedPage = item.page;
					item.storedPosition = item.position;
				}
			}
		}
	}

	public void updateBadgeByPackage(int count, String packageName) {
		for (BaseWidget widget : allWidgets()) {
			// A null packageName matches no cell.
			if (packageName != null && packageName.equals(widget.getAppItem().packageName)) {
				widget.setBadgeCount(count);
			}
		}
	}

	public void clearBadges() {
		// The stored counters are cleared too, not only the badges drawn.
		ViewCounter.getInstance().clearAll();
		for (BaseWidget widget : allWidgets()) {
			widget.setBadgeCount(0);
		}
	}

	private void setCountForType(int itemType, int count) {
		for (BaseWidget widget : allWidgets()) {
			if (!widget.isFolder() && widget.getAppItem().itemType == itemType) {
				widget.setBadgeCount(count);
			}
		}
	}

	/** Missed calls, on the dialer's cell (the one AppLoader types TYPE_DIALER). */
	public void setPhoneCallCount(int count) {
		setCountForType(AppItem.TYPE_DIALER, count);
	}

	/** Unread messages, on the messaging app's cell (the one AppLoader types TYPE_MESSAGING). */
	public void setMessageCount(int count) {
		setCountForType(AppItem.TYPE_MESSAGING, count);
	}

	public void refreshWeather() {
		for (BaseWidget widget : allWidgets()) {
			if (widget instanceof WeatherWidget) {
				((WeatherWidget) widget).updateWeather();
			}
		}
	}

	/** Gives the search page a blurred copy of the current wallpaper as its background. */
	public void refreshWallpaper() {
		if (searchView == null) {
			return;
		}
		// The blur runs off the UI thread and the result is posted back to it. A wallpaper that is
		// not a BitmapDrawable leaves the background unchanged, and errors are only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					Drawable wallpaper = WallpaperManager.getInstance(getContext()).getDrawable();
					if (wallpaper instanceof BitmapDrawable) {
						final Drawable blurred = FastBlur.blurToDrawable(((BitmapDrawable) wallpaper).getBitmap(), getContext());
						post(new Runnable() {
							@Override
							public void run() {
								searchView.setBlurBackground(blurred);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** On return to the home screen, a search page left open shows the apps just used. */
	public void updateDrawerState() {
		if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
			searchView.showRecentApps();
		}
		if (searchPage.getVisibility() == View.VISIBLE) {
			searchPage.onResume();
		}
	}

	public void showPreviousPage() {
		pageContainer.goToPreviousPage();
	}

	/** Back and home: close the topmost thing open, else stop editing, else go to the first page. */
	public void onBackPressed() {
		if (touch3DLayer.getVisibility() == View.VISIBLE) {
			touch3DLayer.hideMenu();
		} else if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
			searchView.dismiss();
		} else if (searchPage.getVisibility() == View.VISIBLE) {
			showSearchPage(false);
		} else if (openFolderWidget != null) {
			closeFolder();
		} else if (shaking) {
			setShaking(false);
		} else {
			pageContainer.setFocusIndex(0, true);
		}
	}

	public void onPause() {
		// Pending long-press and page-flip callbacks are dropped so they cannot fire after the
		// screen returns.
		removeCallbacks(longPress);
		removeCallbacks(pageFlip);
		searchPage.onPause();
	}

	public void onDestroy() {
		removeCallbacks(longPress);
		removeCallbacks(pageFlip);
		removeCallbacks(frameTicker);
		searchPage.onDestroy();
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean isShaking() {
		return shaking;
	}

	/** A cell was opened: its badge has been seen. */
	public void onItemClick(BaseWidget widget) {
		if (widget.badgeCount > 0) {
			ViewCounter.getInstance().removeCounters(widget.getAppItem().packageName);
			widget.setBadgeCount(0);
		}
	}

	/** The market cell: it checks once a day for the item the market offers. */
	public void setAdItem(final MarketUpdateWidget item) {
		adItem = item;
		// Posted, so the check runs on the UI thread after this call returns.
		post(new Runnable() {
			@Override
			public void run() {
				item.checkForUpdates(getContext().getApplicationContext());
			}
		});
	}

	/** A double tap shows the quick menu of the cell under the finger. */
	public void onDoubleClick(int x, int y) {
		if (shaking || dragging || openFolderWidget != null) {
			return;
		}
		BaseWidget widget = findWidgetAt(downX, downY);
		if (widget != null) {
			touch3DLayer.showFor(widget);
		}
	}

	public void openFolder(BaseWidget folder) {
		// Only one folder opens at a time, and none opens during a drag.
		if (openFolderWidget != null || dragging) {
			return;
		}
		openFolderWidget = folder;
		Rect r = folder.getLocationRect();
		folderLayer.refreshPages();
		folderLayer.setFolderInfo(folder.folderData);
		folderLayer.setShakingMode(shaking);
		folderLayer.openFolder(true, r.centerX(), r.centerY());
	}

	/** The folder's title was edited: the folder closes and is stored. */
	public void folderEditComplete() {
		closeFolder();
	}

	private void closeFolder() {
		final BaseWidget widget = openFolderWidget;
		// Ignored while the folder layer is still animating. Closing stores every member and the
		// folder, then updates the cell's title and icon.
		if (widget == null || folderLayer.isAnimating()) {
			return;
		}
		openFolderWidget = null;
		Rect r = widget.getLocationRect();
		folderLayer.closeFolder(true, r.centerX(), r.centerY());
		FolderInfo folder = widget.folderData;
		for (AppItem item : folder.items) {
			AppItem.saveItem(getContext(), item);
		}
		FolderInfo.saveFolder(getContext(), folder);
		widget.setTitle(folder.title);
		widget.setIcon(folder.icon);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// A folder opened within the 450 ms keeps the layer visible.
				if (openFolderWidget == null) {
					folderLayer.setVisibility(View.INVISIBLE);
				}
			}
		}, 450);
		invalidatePages();
	}

	@Override
	public void onDropDown(int distance) {
		// Ignored while editing, dragging or with a folder open. The first call of a gesture shows
		// the search view and cancels the long press; every call moves the header.
		if (searchView == null || shaking || dragging || openFolderWidget != null) {
			return;
		}
		if (!dropDownActive) {
			dropDownActive = true;
			removeCallbacks(longPress);
			if (searchView.getVisibility() != View.VISIBLE) {
				searchView.setVisibility(View.VISIBLE);
				searchView.hideHeader();
				searchView.showRecentApps();
			}
		}
		searchView.scrollHeaderBy(distance);
	}

	@Override
	public void onDropDownEnd(int distance) {
		if (dropDownActive) {
			dropDownActive = false;
			searchView.snapHeader();
		}
	}

	/** The search page slides in from the left of the first page, or goes away. */
	private void showSearchPage(boolean show) {
		if (show) {
			searchPage.setVisibility(View.VISIBLE);
			TranslateAnimation slide = new TranslateAnimation(-getWidth(), 0, 0, 0);
			slide.setDuration(250);
			searchPage.startAnimation(slide);
			searchPage.onShow();
		} else {
			searchPage.onHide();
			searchPage.setVisibility(View.GONE);
		}
	}

	/** A sideways swipe: right on the first page at rest shows the search page, left hides it. */
	private boolean onSwipe(int dx, int dy) {
		// A swipe must move at least three touch slops sideways and at least twice as far sideways
		// as vertically. With a slop of 24, dx must be at least 72; dx 100 with dy 60 does not
		// count.
		if (Math.abs(dx) < touchSlop * 3 || Math.abs(dx) < Math.abs(dy) * 2) {
			return false;
		}
		boolean shown = searchPage.getVisibility() == View.VISIBLE;
		// A scrollX of 0 means the first page is showing at rest.
		if (dx > 0 && !shown && pageContainer.getScrollX() == 0 && !shaking
				&& openFolderWidget == null && touch3DLayer.getVisibility() != View.VISIBLE
				&& (searchView == null || searchView.getVisibility() != View.VISIBLE)) {
			showSearchPage(true);
			return true;
		} else if (dx < 0 && shown) {
			showSearchPage(false);
			return true;
		}
		return false;
	}

	private void setShaking(boolean on) {
		// Setting the same state again does nothing. Only leaving edit mode renumbers the pages
		// and stores the places.
		if (shaking == on) {
			return;
		}
		shaking = on;
		pageContainer.setShakingMode(on);
		dock.setShakingMode(on);
		if (!on) {
			// Empty pages are gone: the others take their new numbers.
			for (int i = 0; i < pageContainer.getTotalPages(); i++) {
				CellPage page = pageContainer.getPage(i);
				page.setPageIndex(i);
				page.layoutItems(false);
			}
			saveLayout();
		}
		invalidatePages();
	}

	/** The cell under a point of this view, on the dock or on the page shown. */
	private BaseWidget findWidgetAt(int x, int y) {
		// The dock is tested first by its vertical band, with its own offset.
		if (y >= dock.getTop() && y < dock.getBottom()) {
			return dock.findItemAt(x, y, dock.getLeft(), dock.getTop());
		}
		if (pageContainer.getTotalPages() == 0) {
			return null;
		}
		return pageContainer.findItemAt(x, y, 0, 0);
	}

	private void onLongPress(int x, int y) {
		if (dragging || dropDownActive) {
			return;
		}
		BaseWidget widget;
		if (openFolderWidget != null) {
			// In an open folder the cell under the finger is picked up from the folder's page.
			folderLayer.setShakingMode(true);
			widget = folderLayer.getItemAtPoint(x, y, 0, 0);
			dragSource = folderLayer.getFocusPage();
		} else {
			widget = findWidgetAt(x, y);
			dragSource = y >= dock.getTop() && y < dock.getBottom() ? dock : pageContainer.getFocusPage();
		}
		// A long press on empty space still starts edit mode; dragging starts only when there is a
		// cell under the finger.
		setShaking(true);
		if (widget == null) {
			return;
		}
		Rect start = widget.getLocationRect();
		dragSource.moveItem(widget, 0, 0);
		// The drag starts from the cell's place, so the drag layer draws it where it was.
		widget.getDragRect().set(start);
		dragItem = widget;
		dropPage = dragSource;
		dragging = true;
		dragLayer.setDragItem(widget);
		dragSource.invalidate();
		dragLayer.invalidate();
		// The children stop following this gesture.
		MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_CANCEL, x, y, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private void setHoverTarget(BaseWidget target) {
		hoverTarget = target;
		dragItem.hovering = target != null;
	}

	private void onDragMove(int x, int y) {
		dragLayer.offsetDragItem(x - lastX, y - lastY);
		CellPage page;
		BaseWidget target = null;
		int index;
		if (openFolderWidget != null && folderLayer.isOutsideFolder(x, y)) {
			// Out of the folder: it closes without the cell, which goes on over the pages and is stored where it drops.
			closeFolder();
			dragItem.getAppItem().storedPage = -1;
			// If the place the cell is dropped on cannot take it, it falls back to the last page
			// rather than to the folder.
			dragSource = lastPage();
		}
		if (openFolderWidget != null) {
			page = dropPage;
			index = folderLayer.getDropPosition(x, y, 0, 0);
		} else if (y >= dock.getTop()) {
			page = dock;
			index = dock.findCellIndex(x, y, dock.getLeft(), dock.getTop());
			removeCallbacks(pageFlip);
		} else {
			page = pageContainer.getFocusPage();
			target = pageContainer.findInsertTarget(x, y, 0, 0);
			index = pageContainer.findCellIndex(x, y, 0, 0);
			if (x < getWidth() / 10 || x > getWidth() * 9 / 10) {
				removeCallbacks(pageFlip);
				postDelayed(pageFlip, 600);
			} else {
				removeCallbacks(pageFlip);
			}
		}
		if (page != dropPage) {
			// The page the drag leaves drops its gap, except the source, which keeps the dragged
			// cell's place.
			if (dropPage != dragSource) {
				dropPage.clearVacantAndLayout(true);
			}
			dropPage = page;
		}
		removeCallbacks(reorder);
		// Over the middle of another cell's icon, the dragged cell would join it in a folder.
		if (target != null && !dragItem.isFolder()) {
			Rect icon = BaseWidget.adjustRect(getContext(), target.getCellRect());
			// A quarter is inset on each side, leaving the central half of each dimension: a 120
			// px icon gives a 60 x 60 px zone. A folder never joins another cell.
			icon.inset(icon.width() / 4, icon.height() / 4);
			icon.offset(pageContainer.getLeft(), pageContainer.getTop());
			if (icon.contains(x, y)) {
				setHoverTarget(target);
				dragLayer.invalidate();
				return;
			}
		}
		setHoverTarget(null);
		// A page other than the source with every cell taken gets no gap. The source always has
		// room for the dragged cell.
		boolean full = page.getItemCount() >= page.cellCount && page != dragSource;
		if (index >= 0 && !full && index != page.getVacantPos()) {
			// The cells make room once the finger rests over a place, not while it passes by.
			reorderIndex = index;
			postDelayed(reorder, 300);
		}
		dragLayer.invalidate();
	}

	private void onDragEnd() {
		removeCallbacks(pageFlip);
		removeCallbacks(reorder);
		// Held over a cell: the cell animates onto it, and onDragItemDropped makes the folder.
		if (hoverTarget != null) {
			Rect dest = hoverTarget.getLocationRect();
			dragLayer.startDropAnimation(dest, true);
			return;
		}
		// A full page that is not the source cannot take the cell, so it goes back to the source.
		if (dropPage.getItemCount() >= dropPage.cellCount && dropPage != dragSource) {
			dropPage = dragSource;
		}
		Rect dest;
		if (dropPage == dock) {
			dest = dock.getVacantRect();
		} else {
			dest = new Rect(dropPage.getVacantRect());
			int[] pageLoc = new int[2];
			int[] loc = new int[2];
			dropPage.getLocationInWindow(pageLoc);
			getLocationInWindow(loc);
			// The page's vacant rect is moved into this view's coordinates through both window
			// locations. The dock's rect is used as it is.
			dest.offset(pageLoc[0] - loc[0], pageLoc[1] - loc[1]);
		}
		dragLayer.startDropAnimation(dest, true);
	}

	/** The drop animation is over: the cell joins its page, or a folder with the cell it was held on. */
	public void onDragItemDropped(BaseWidget item) {
		dragging = false;
		BaseWidget target = hoverTarget;
		setHoverTarget(null);
		if (target != null) {
			dropIntoFolder(item, target);
		} else if (dropPage.addItemAtVacant(item) == null && dragSource.addItemAtVacant(item) == null) {
			addItemToLastPage(item.getAppItem());
		}
		for (CellPage page : allPages()) {
			// Every page drops the gap it held and has its attributes updated.
			if (page.getVacantPos() != -1) {
				page.clearVacantAndLayout(true);
			}
			page.updateAttrs();
		}
		startFrames();
		dragItem = null;
		saveLayout();
		invalidatePages();
	}

	private void dropIntoFolder(BaseWidget item, BaseWidget target) {
		CellPage page = pageFor(target.getPage());
		FolderInfo folder = target.folderData;
		// A plain cell becomes a folder at the same place, holding the target first and the
		// dragged cell second. originalPage -1 differs from any page, so saveLayout also stores
		// it.
		if (folder == null) {
			folder = new FolderInfo();
			folder.folderId = System.currentTimeMillis() + FolderInfo.nextOffset(getContext());
			folder.addItem(target.getAppItem());
			int position = target.getPosition();
			page.removeItem(target);
			folder.page = target.getPage();
			folder.position = position;
			folder.originalPage = -1;
			BaseWidget folderWidget = new BaseWidget(getContext(), folder);
			page.addItemAt(folderWidget, position);
			target = folderWidget;
		}
		folder.addItem(item.getAppItem());
		if (folder.title == null) {
			// A new folder is named by the category most of its apps share.
			String category = folderLayer.getFolderCategroy(folder);
			// When the category is "unknow", the folder is named "New Folder".
			folder.title = "unknow".equals(category) ? "New Folder" : category;
			target.setTitle(folder.title);
		}
		for (AppItem member : folder.items) {
			AppItem.saveItem(getContext(), member);
		}
		// The icon is drawn after the members are added, so it shows the new cell.
		folder.icon = folder.renderIcon(getContext());
		target.setIcon(folder.icon);
		FolderInfo.saveFolder(getContext(), folder);
		page.relayout(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int action = ev.getActionMasked();
		// ACTION_DOWN starts a new gesture, so a previous swipe no longer swallows events.
		if (action == MotionEvent.ACTION_DOWN) {
			swiped = false;
		} else if (swiped) {
			// The rest of a swipe that showed or hid the search page goes nowhere.
			return true;
		}
		// During a drag the children see none of the events, and every event is consumed.
		if (dragging) {
			if (action == MotionEvent.ACTION_MOVE) {
				onDragMove(x, y);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				onDragEnd();
			}
			lastX = x;
			lastY = y;
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			if (touch3DLayer.getVisibility() == View.VISIBLE) {
				View menu = touch3DLayer.getChildAt(0);
				// A touch outside the quick menu closes it and goes no further.
				if (menu == null || x < menu.getLeft() || x > menu.getRight() || y < menu.getTop() || y > menu.getBottom()) {
					touch3DLayer.hideMenu();
					return true;
				}
			} else if (openFolderWidget != null && folderLayer.isOutsideFolder(x, y)) {
				closeFolder();
				return true;
			} else if ((searchView == null || searchView.getVisibility() != View.VISIBLE)
					&& searchPage.getVisibility() != View.VISIBLE) {
				// A long press is only armed while neither search page is showing.
				postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				removeCallbacks(longPress);
			}
			if (onSwipe(x - downX, y - downY)) {
				swiped = true;
				// Once a swipe is taken, the children get one ACTION_CANCEL so they drop the
				// press.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			break;
		}
		// Updated after handling, so the next move measures from this event.
		lastX = x;
		lastY = y;
		super.dispatchTouchEvent(ev);
		return true;
	}
}
