/*
 * Holds a row of CellPage children, each as wide as the container and pageGap pixels apart, and
 * moves between them by scrolling horizontally. dispatchTouchEvent turns horizontal drags into
 * applyScroll calls, which scroll the container and tell the visible pages how far they have
 * moved. On release, snapToFocusPage runs a Scroller toward focusIndex and computeScroll applies
 * each step. focusIndex is shared state: onScrollChanged moves it by scroll direction,
 * getFocusPage and computeScroll recompute it from scrollX, and the optional PageIndicator follows
 * it. Item and cell queries go to the focused page with this container's offset added.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.DropDownListener;

import java.util.ArrayList;
import java.util.List;

public class PageContainer extends FrameLayout {
    protected int gridColumns;
    protected int gridRows;
    int touchState;
    PageIndicator indicator;
    private boolean dragging;
    /**
     * Scroll position when the current snap began. The Scroller itself starts at 0, so
     * computeScroll adds this base to its offsets.
     */
    private int scrollStartX;
    private float downX, downY;
    private CellPage focusPage;
    private int focusIndex;
    /**
     * Once scrollConsumed is true, no further touch events reach the pages for the rest of the
     * gesture. needBg makes dispatchDraw paint a rounded background.
     */
    private boolean needBg, scrollConsumed;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;

    private List<CellPage> pages;

    private float lastX, lastY;
    private int totalContentWidth;
    private int animateDuration;
    private boolean scrollEnabled = true;


    /**
     * Copied into dragging at each ACTION_DOWN.
     */
    private boolean scrollable;

    private boolean animating;
    private DropDownListener dropListener;
    private final int MODE_NORMAL = 0, MODE_FOLDER = 1, MODE_SHAKING = 2;
    private Workspace workspace;
    /**
     * Pixels between pages; the pitch used for scroll positions is width + pageGap.
     */
    private int pageGap;
    private final String TAG = "PageContainer";
    /**
     * Quintic ease-out, (f - 1)^5 + 1: it starts fast and settles slowly, reaching 0.96875 at half
     * the duration.
     */
    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {

        @Override
        public float getInterpolation(float f) {
            f -= 1.0f;
            return (f * f * f * f * f + 1.0f);
        }
    };
    private Scroller scroller;

    public PageContainer(Context context) {
        super(context);
        pages = new ArrayList<CellPage>();
        animateDuration = 800;
        initScroller();
    }

    public PageContainer(Context context, AttributeSet attr) {
        super(context, attr);
        pages = new ArrayList<CellPage>();
        animateDuration = 800;
        initScroller();
    }

    public PageContainer(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        pages = new ArrayList<CellPage>();
        animateDuration = 800;
        initScroller();

    }

    /**
     * Turns scrollConsumed on the first time the horizontal distance since ACTION_DOWN exceeds the
     * cell padding, and tells every page it has moved. Once set, it stays set until the next
     * ACTION_DOWN.
     */
    private void updateDragState(int distX) {
        if (!scrollConsumed) {
            float distanceX = Math.abs(distX);
            if (distanceX <= LayoutMetrics.getCellPadding()) {
                scrollConsumed = false;
            } else {
                scrollConsumed = true;
                for (int i = 0; i < pages.size(); i++) {
                    pages.get(i).markMoved();
                }
            }
        }
    }

    /**
     * Splits x into a page index and a fraction using the width alone: at width 1000 and x 2300,
     * page 2 gets move distance -0.3 and page 3 gets 0.7. It then scrolls, keeping the current
     * scrollY and ignoring y, and passes the new offset to every page. It divides by getWidth(),
     * so the width must be nonzero.
     */
    private void applyScroll(int x, int y) {
        if (pages.size() > 0 && pages.size() > x / getWidth()) {
            pages.get(x / getWidth()).setMoveDistance(-(float) (x % getWidth()) / getWidth());
        }
        if (pages.size() > 0 && pages.size() > x / getWidth() + 1) {
            pages.get(x / getWidth() + 1).setMoveDistance(1 - (float) (x % getWidth()) / getWidth());
        }
        scrollTo(x, getScrollY());
        updatePageOffsets();
    }

    /**
     * Runs from every constructor, so all of them share the same interpolator and the 1 px gap.
     */
    private void initScroller() {
        scroller = new Scroller(getContext(), SCROLL_INTERPOLATOR);
        pageGap = 1;
    }

    private void updatePageOffsets() {
        int scrollOffsetX = getScrollX();
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setScrollOffsetX(scrollOffsetX);
        }
    }

    /**
     * Example: width 1000, focusIndex 2 and scrollX 1800 give a target of 2002 and a delta of 202;
     * computeScroll then applies 1800 + currX each frame. animating tells computeScroll to settle
     * focusIndex once the Scroller finishes.
     */
    private void snapToFocusPage() {
        int newX = getFocusPageScrollX();
        scrollStartX = getScrollX();
        int delta = newX - scrollStartX;
        scroller.startScroll(0, 0, delta, 0, animateDuration);
        animating = true;
        invalidate();
    }

    /**
     * Floors scrollX by the page pitch: 2002 / 1001 is page 2, and any position short of the next
     * pitch stays on the earlier page.
     */
    private void updateFocusIndex() {
        int w = getWidth();
        focusIndex = getScrollX() / (w + pageGap);
        if (indicator != null) {
            indicator.setActiveIndex(focusIndex);
        }

    }

    /**
     * Adds this container's left and top to the offsets. Like every query that goes through
     * getFocusPage, it needs at least one page, because getFocusPage returns null when there are
     * none.
     */
    public BaseWidget findItemAt(int x, int y, int offsetX, int offsetY) {
        return getFocusPage().findItemAt(x, y, getLeft() + offsetX, getTop() + offsetY);
    }

    /**
     * Returns null for an index past the end; a negative index reaches List.get and throws.
     */
    public CellPage getPage(int pageIndex) {
        if (pageIndex >= pages.size()) {
            return null;
        }
        return pages.get(pageIndex);
    }

    /**
     * The first page added becomes focusPage. layoutPages(false) places the new page without
     * moving the scroll, and the indicator receives the new count.
     */
    public CellPage addPage(CellPage cellPage) {
        pages.add(cellPage);
        addView(cellPage);

        if (pages.size() == 1) {
            focusPage = pages.get(0);
        }

        layoutPages(false);

        if (indicator != null) {
            indicator.setPageCount(pages.size());
            indicator.setActiveIndex(focusIndex);
        }
        return cellPage;
    }

    /**
     * Same as reloadPages, except that layoutPages(true) also scrolls back to the first page.
     */
    public void resetPages() {
        layoutPages(true);
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).recalcCells();
            pages.get(i).layoutItems(false);
        }
    }

    /**
     * Stored for pages that setShakingMode creates; existing pages keep their grid.
     */
    public void setGridSize(int cols, int rows) {
        this.gridColumns = cols;
        this.gridRows = rows;
    }

    /**
     * The index is not checked. Without animation it jumps with scrollTo, which runs
     * onScrollChanged and can reassign focusIndex from the scroll direction before the indicator
     * reads it.
     */
    public void setFocusIndex(int index, boolean needAnimate) {

        focusIndex = index;

        if (needAnimate) {
            snapToFocusPage();
        } else {
            scrollTo(getFocusPageScrollX(), getScrollY());
            if (indicator != null) {
                indicator.setActiveIndex(focusIndex);
            }
        }
    }

    public void setPageTitle(String pagename) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setContentDescription(pagename);
        }
    }

    /**
     * Pages are placed in place and through FrameLayout leftMargin, pitch width + pageGap.
     * totalContentWidth sums widths only, without the gaps. toZero resets the focus to the first
     * page and scrolls back to it.
     */
    public void layoutPages(boolean toZero) {
        int w = getWidth();
        int h = getHeight();
        int pwidth; // children width
        int pheight = h; // children height

        totalContentWidth = 0;
        int left = 0;
        CellPage page;
        for (int i = 0; i < pages.size(); i++) {
            page = pages.get(i);
            {
                pwidth = w;
                // Lays the page out at once and stores the same box in its FrameLayout params, so
                // the next layout pass keeps it. The page must already be a child for the cast to
                // FrameLayout params to hold.
                page.layout(left, 0, left + pwidth, h);
                LayoutParams lp = (LayoutParams) page.getLayoutParams();
                lp.width = pwidth;
                lp.height = pheight;
                lp.leftMargin = left;
                page.setLayoutParams(lp);
                // With width 1000 the pages start at 0, 1001 and 2002.
                left += (pwidth + pageGap);
            }

            totalContentWidth += pwidth;
            page.setPaddings(paddingLeft, paddingTop, paddingRight, paddingBottom);

        }
        if (toZero) {
            applyScroll(0, 0);
            focusIndex = 0;
            if (indicator != null) {
                indicator.setActiveIndex(focusIndex);
            }
        }
    }

    public int findCellIndex(int x, int y, int offsetX, int offsetY) {
        return getFocusPage().findCellIndex(x, y, getLeft() + offsetX, getTop() + offsetY);
    }

    /**
     * The index is read before removal so focus can follow the page it was on. With focus 2,
     * removing page 1 moves focus to 1, while removing page 3 leaves it unchanged. A page not in
     * the list gives index -1, which also steps focus back when focus is above 0. When the last
     * page is removed, the method returns before the indicator, focusPage or scroll are updated.
     */
    public CellPage removePage(CellPage page) {
        int index = pages.indexOf(page);
        pages.remove(page);

        removeView(page);

        layoutPages(false);

        if (pages.size() == 0) {
            return page;
        }

        if (indicator != null) {
            indicator.setPageCount(pages.size());

        }

        if (index <= focusIndex && focusIndex > 0) {
            focusIndex--;
        }

        if (indicator != null) {
            indicator.setActiveIndex(focusIndex);

        }

        // Scrolls to the corrected focus page's position in the new layout.
        focusPage = pages.get(focusIndex);
        applyScroll(getFocusPageScrollX(), 0);

        return page;
    }

    /**
     * Relays out pages and their items while keeping the current scroll position.
     */
    public void reloadPages() {
        layoutPages(false);
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).recalcCells();
            pages.get(i).layoutItems(false);
        }
    }

    public void goToPreviousPage() {
        if (focusIndex > 0) {
            setFocusIndex(focusIndex - 1, true);
        }
    }

    public BaseWidget findInsertTarget(int x, int y, int offsetX, int offsetY) {
        return getFocusPage().findItemAtCell(x, y, getLeft() + offsetX, getTop() + offsetY);
    }

    /**
     * While the Scroller runs, it applies scrollStartX plus the current offset and invalidates to
     * get another frame. startScroll began at (0, 0), so the y terms add nothing. The first call
     * after the Scroller finishes with animating still set recomputes focusIndex from the final
     * scrollX.
     */
    @Override
    public void computeScroll() {

        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                int oldX = scrollStartX;
                int oldY = scroller.getStartY();
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                applyScroll(oldX + x, oldY + y);
                invalidate();
            }
        } else if (animating) {
            updateFocusIndex();

            animating = false;
        }
    }

    public void goToNextPage() {
        if (focusIndex < pages.size() - 1) {
            setFocusIndex(focusIndex + 1, true);
        }
    }

    /**
     * Stored so that layoutPages gives the same padding to pages added later.
     */
    public void setPagePadding(int left, int top, int right, int bottom) {
        paddingTop = top;
        paddingBottom = bottom;
        paddingLeft = left;
        paddingRight = right;
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setPaddings(left, top, right, bottom);
        }
    }

    /**
     * The canvas is shifted by this container's scroll, so offsetting the rectangle by scrollX
     * keeps the background over the visible area while the pages slide beneath it. It is drawn
     * before the children, which appear on top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (needBg) {
            int scrollX = getScrollX();

            Paint mPaint = new Paint();

            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.WHITE);

            mPaint.setAlpha(AppConfig.pageSize());
            int roundSize = LayoutMetrics.getFolderBgRound();
            int paddingTB = 0;
            int paddingLR = 0;

            RectF rect = new RectF(paddingLR + scrollX, paddingTB, scrollX + getWidth() - paddingLR,
                    getHeight() - paddingTB);
            canvas.drawRoundRect(rect, roundSize, roundSize, mPaint);

        }
        super.dispatchDraw(canvas);

    }

    /**
     * Always returns true, so this container claims every gesture. The pages receive events only
     * while scrollConsumed is false; it becomes true once a drag passes the cell padding, or when
     * ACTION_DOWN interrupts a running snap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();

        float tempx = event.getX();
        float tempy = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                scrollConsumed = false;
                // A touch during a snap stops the snap where it is and keeps the whole gesture
                // from the pages.
                if (scroller != null && !scroller.isFinished()) {
                    scroller.abortAnimation();
                    scrollConsumed = true;
                }
                dragging = scrollable;


                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                lastY = event.getY();

                touchState = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // dX is the step since the previous event and drives the scroll; distX and distY
                // are measured from ACTION_DOWN and choose between a horizontal drag and a
                // downward pull.
                int dX = (int) (event.getX() - lastX);
                int distX = (int) (event.getX() - downX);
                int distY = (int) (event.getY() - downY);

                updateDragState(distX);

                // A mostly vertical move of more than 50 px downward reports its distance to the
                // drop-down listener on every move event.
                if (Math.abs(distX) > LayoutMetrics.getCellPadding() && Math.abs(distX) > Math.abs(distY)) {
                    dragging = true;
                } else if (dropListener != null && Math.abs(distX) < Math.abs(distY) && distY > 50) {
                    dropListener.onDropDown(distY);
                }
                if (dragging && scrollEnabled) {
                    int scrollx = getScrollX();

                    // resist scrolling past either end
                    if (scrollx < 0 || scrollx > totalContentWidth - getWidth()) {
                        // Example: past either end, a finger step of 30 px moves the content 10
                        // px.
                        dX = dX / 3;
                    }

                    // Scrolling is clamped at 0 on the left; on the right only the damping
                    // applies.
                    int x = getScrollX() - dX;
                    if (x < 0)
                        x = 0;

                    applyScroll(x, 0);

                }

                lastX = event.getX();
                lastY = event.getY();

                break;
            case MotionEvent.ACTION_UP:

                if (dropListener != null && !dragging) {
                    dropListener.onDropDownEnd(0);
                }

                // The remainder is nonzero when the content rests between pages, so a snap runs
                // even without a drag: 1500 with pitch 1001 leaves 499. The target is focusIndex
                // as onScrollChanged last set it, so after a rightward step the snap goes to the
                // page after the one the step started in.
                int remainder = getScrollX() % (getWidth() + pageGap);

                if (dragging || remainder != 0) {
                    snapToFocusPage();
                } else {
                    if (indicator != null) {
                        indicator.setActiveIndex(focusIndex);

                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                }
                break;
        }
        // Events reach the pages only while the gesture has not become a scroll.
        if (!scrollConsumed) {
            super.dispatchTouchEvent(event);
        }
        return true;

    }

    /**
     * Empties the list, removes every child view and leaves focusPage null; focusIndex is not
     * reset here.
     */
    public void clearPages() {
        scrollTo(0, getScrollY());
        pages.clear();

        if (indicator != null) {
            indicator.setPageCount(0);

            indicator.setActiveIndex(0);

        }

        focusPage = null;
        removeAllViews();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void releasePageItems() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).clearVacantAndLayout(true);
        }
    }

    /**
     * Unlike totalContentWidth, this counts the gaps: three pages of width 1000 give 3002. With no
     * pages it returns -pageGap.
     */
    public int getContentWidth() {
        return getWidth() * pages.size() + pageGap * pages.size() - pageGap ;
    }

    /**
     * Reads the Scroller position, scrollStartX plus currX, which equals the target after a snap.
     * It divides by the width alone, without pageGap, and returns null past the last page.
     */
    public CellPage getCurrentPage() {

        if (pages.size() > (scrollStartX + scroller.getCurrX()) / getWidth()) {
            return pages.get((scrollStartX + scroller.getCurrX()) / getWidth());
        }

        return null;
    }

    /**
     * Scans the pages in order and returns the first non-null first item, or null when every page
     * returns null.
     */
    public BaseWidget getFirstItem() {
        BaseWidget ret = null;
        for (int i = 0; i < pages.size(); i++) {
            ret = pages.get(i).getFirstItem();
            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Outside a snap, focusIndex is recomputed from scrollX as a side effect, so calling this
     * getter can change what getFocusIndex returns. The index is capped at the last page, and the
     * result is null when there are no pages.
     */
    public CellPage getFocusPage() {
        int w = getWidth();
        if (!animating) {
            focusIndex = getScrollX() / (w + pageGap);
        }

        if (pages.size() == 0) {
            return null;
        }


        if (focusIndex >= pages.size() && pages.size() > 0) {
            focusIndex = pages.size() - 1;
        }

        return pages.get(focusIndex);
    }

    public int getFocusPageIndex() {
        return 0;
    }

    /**
     * Scroll position that puts page focusIndex at the left edge: focusIndex × (width + pageGap),
     * e.g. 2 × 1001 = 2002.
     */
    public int getFocusPageScrollX() {
        return getWidth() * focusIndex + pageGap * focusIndex;
    }

    public int getInsertablePosition() {
        return getFocusPage().getInsertablePosition();
    }

    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < pages.size(); i++) {
            count += pages.get(i).getItemCount();
        }
        return count;
    }

    /**
     * Concatenates the pages' item lists in page order.
     */
    public ArrayList<BaseWidget> getItemList() {
        ArrayList<BaseWidget> items = new ArrayList<BaseWidget>();
        for (int i = 0; i < pages.size(); i++) {
            items.addAll(pages.get(i).getItemList());
        }
        return items;
    }

    /**
     * Moves the focused page's rectangle into the parent's coordinates by adding this container's
     * left and top; a null rectangle gives null.
     */
    public Rect getLastCellRect() {
        Rect cellRect = getFocusPage().getLastCellRect();
        if (cellRect == null) {
            return null;
        } else {
            return new Rect(cellRect.left + getLeft(), cellRect.top + getTop(), cellRect.right
                    + getLeft(), cellRect.bottom + getTop());
        }
    }

    public int getNextFocusIndex() {
        return focusIndex;
    }

    /**
     * The page after getCurrentPage's index, or null when there is none.
     */
    public CellPage getNextPage() {

        if (pages.size() > (scrollStartX + scroller.getCurrX()) / getWidth() + 1) {
            return pages.get((scrollStartX + scroller.getCurrX()) / getWidth() + 1);
        }
        return null;
    }

    public CellPage getPrePage() {
        if ((scrollStartX + scroller.getCurrX()) / getWidth() - 1 > 0) {
            return pages.get((scrollStartX + scroller.getCurrX()) / getWidth() - 1);
        }
        return null;
    }

    public int getTotalPages() {
        return pages.size();
    }

    /**
     * Same translation into parent coordinates as getLastCellRect.
     */
    public Rect getVacantRect() {
        Rect cellRect = getFocusPage().getVacantRect();
        if (cellRect == null) {
            return null;
        } else {
            return new Rect(cellRect.left + getLeft(), cellRect.top + getTop(), cellRect.right
                    + getLeft(), cellRect.bottom + getTop());
        }
    }

    public void invalidatePages() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets focusIndex from the direction of each scroll step, relative to the page the previous
     * position was in. With pitch 1001, moving from 1500 to 1510 gives page 2, and moving from
     * 1500 to 1400 gives page 1. A step with no horizontal change leaves focusIndex alone. The
     * result is capped at the last page, which makes it -1 when there are no pages.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int dx = l - oldl;
        int dy = t - oldt;
        int widthWithPadding = getWidth();
        int pageSize = widthWithPadding + pageGap;
        int focusIndexForSnap = (getScrollX() - dx) / pageSize;
        int nextFocusIndex = focusIndexForSnap + 1;
        if (dx > 0) {
            focusIndex = nextFocusIndex;
        } else if(dx < 0) {
            focusIndex = focusIndexForSnap;
        }
        if(focusIndex >= pages.size()) {
            focusIndex = pages.size() - 1;
        }
    }

    /**
     * Every size change relays out the pages and scrolls back to the first one.
     */
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPages(true);
    }

    public void setAnimateDuration(int animateDuration) {
        this.animateDuration = animateDuration;
    }

    public void setDropDownListener(DropDownListener listener) {
        dropListener = listener;
    }

    /**
     * The rounded background is drawn only outside folder icon mode.
     */
    public void setFolderIconMode(boolean isFolder) {
        setNeedBg(!isFolder);
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setFolderIconMode(isFolder);
        }
    }

    public void setIndicator(PageIndicator indicator) {
        this.indicator = indicator;
        if (this.indicator != null) {
            this.indicator.setPageCount(pages.size());
        }
    }

    public void setNeedBg(boolean needBg) {
        this.needBg = needBg;

    }

    /**
     * Each call with true appends one more empty page, built with the rows and columns from
     * setGridSize and numbered with the current page count. A call with false removes every page
     * holding no items, which can remove all of them.
     */
    public void setShakingMode(boolean isShaking) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setShakingMode(isShaking);
        }
        if (isShaking) {
            // append an empty page to drop items onto
            CellPage cellPage = new CellPage(getContext());
            cellPage.setGrid(gridRows, gridColumns);
            cellPage.setPageIndex(pages.size());
            cellPage.setWorkspace(workspace);
            cellPage.setShakingMode(true);
            addPage(cellPage);
            cellPage.layoutItems(false);


        } else {
            // drop pages left empty
            ArrayList<CellPage> remove = new ArrayList<CellPage>();
            // Empty pages are collected first and removed afterwards, because removePage changes
            // the list being scanned.
            for (int i = 0; i < pages.size(); i++) {

                CellPage page = pages.get(i);

                if (page.getItemCount() == 0) {
                    remove.add(page);
                }
            }
            for (CellPage cellPage : remove) {
                removePage(cellPage);
            }
        }
    }

    /**
     * Passed to the pages that setShakingMode creates.
     */
    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;

    }

}
