/*
 * Shows a fixed grid of app cells and fills them from the sub-items of one VSList.VSItem. Each
 * cell has a white background, an icon, a two-line title, a download button and a rating bar. The
 * constructor checks the counts, works out the row count, creates the cells and adds each cell's
 * views directly as children of this group. It also routes clicks to the detail screen for the
 * item tagged on the clicked view. onMeasure sizes every piece from the column width and dimension
 * resources, and onLayout splits the bounds into equal slots that AppCell.layoutCell positions.
 * Layout reads measured sizes, so it depends on measure having run first.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

import hugo.weaving.DebugLog;

public class SubItemsView extends ViewGroup implements ItemAdapter.ItemBinder {
    private final String tag = getClass().getSimpleName();
    private View background;
    /**
     * Holds exactly appCount cells, fixed at construction, and bind fills them by index.
     */
    private final AppCell[] cells;
    private int appCount;
    private int appCountPerRow;
    /**
     * Rounded up so a partial last row still gets space: 7 apps at 3 per row gives 3 rows.
     */
    private int rowCount;

    /**
     * Groups the five views of one cell without a container of their own; they are siblings inside
     * SubItemsView, so this class positions them by hand. margin is assigned in onMeasure before
     * any layout.
     */
    protected static class AppCell implements ItemAdapter.ItemBinder {
        public View background;
        public int margin;
        public ImageView icon;
        public TextView title;
        public ImageView downloadButton;
        public VSRatingBar ratingBar;

        @DebugLog
        public AppCell(Context context) {
            background = new View(context);
            background.setBackgroundColor(Color.WHITE);
            icon = new ImageView(context);
            title = new TextView(context);
            ratingBar = new VSRatingBar(context);
            downloadButton = new ImageView(context);
            downloadButton.setImageResource(R.drawable.download_normal);
            styleTitle();
        }

        @DebugLog
        private void styleTitle() {
            // A fixed two-line height makes every title the same height, which lets onMeasure take
            // titleH from the first cell only.
            title.setLines(2);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(Color.BLACK);
            title.setGravity(Gravity.LEFT);
            title.setEllipsize(TextUtils.TruncateAt.END);
        }

        /**
         * The five views are separate children of the parent, so visibility has to be applied to
         * each one.
         */
        public void setVisibility(int visibility) {
            background.setVisibility(visibility);
            icon.setVisibility(visibility);
            title.setVisibility(visibility);
            ratingBar.setVisibility(visibility);
            downloadButton.setVisibility(visibility);
        }

        /**
         * Places the icon centred at the top, then the title centred below it, then the button and
         * rating bar in one row beneath. For a 120px-wide cell with an 87px icon, the icon spans
         * 16..103.
         */
        public void layoutCell(int l, int t, int r, int b) {
            int width = (r - l);
            int left = l;
            background.layout(l, t, r, b);
            int w = icon.getMeasuredWidth();
            int h = icon.getMeasuredHeight();
            l += ((width - w) >> 1);
            r = (l + w);
            t += margin;
            b = (t + h);
            icon.layout(l, t, r, b);
            w = title.getMeasuredWidth();
            h = title.getMeasuredHeight();
            l = left + ((width - w) >> 1);
            t = b;
            b = (t + h);
            title.layout(l, t, l + w, b);
            // r still holds the icon's right edge, so the download button lines up with the icon's
            // right side.
            l = r - downloadButton.getMeasuredWidth();
            t = b;
            b = t + downloadButton.getMeasuredHeight();
            downloadButton.layout(l, t, r, b);
            // The icon width minus the button and rating widths is the free space in that row. For
            // 87 - 30 - 40 = 17, the bar starts 8px in from the icon's left edge. If the space is
            // negative, the bar instead ends exactly where the button begins.
            w = icon.getMeasuredWidth() - downloadButton.getMeasuredWidth() - ratingBar.getMeasuredWidth();
            // rating bar starts from the icon's left edge
            l = (r - icon.getMeasuredWidth()) + (w > 0 ? w >> 1 : w);
            r = l + ratingBar.getMeasuredWidth();
            h = ratingBar.getMeasuredHeight();
            // b - t here is the button's height, so the difference halved centres the rating bar
            // vertically on the button.
            h = b - t - h;
            h = (h >> 1);
            t = t + h;
            b = t + ratingBar.getMeasuredHeight();
            ratingBar.layout(l, t, r, b);
        }

        /**
         * Order of addition sets drawing order, so background must come first to sit behind the
         * other four.
         */
        public void addTo(ViewGroup parent) {
            parent.addView(background);
            parent.addView(icon);
            parent.addView(title);
            parent.addView(ratingBar);
            parent.addView(downloadButton);
        }

        /**
         * The item is stored under R.id.tag_info on both clickable views so the shared click
         * listener can fetch it.
         */
        @Override
        public void bind(VSList.VSItem item) {
            Glide.with(icon.getContext()).load(item.icon).placeholder(new ColorDrawable(0xFFEAEAEA)).centerCrop().into(icon);
            title.setText(item.title);
            ratingBar.setRating(item.rating);
            background.setTag(R.id.tag_info, item);
            downloadButton.setTag(R.id.tag_info, item);
        }
    }

    @DebugLog
    public SubItemsView(Context context, int appCount, int appCountPerRow) {
        super(context);
        if (appCount < 0) {
            throw new IllegalArgumentException("appCount must not be negative");
        }
        if (appCountPerRow <= 0) {
            throw new IllegalArgumentException("appCountPerRow must be positive");
        }
        background = new View(context);
        background.setBackgroundColor(Color.WHITE);
        // Added before any cell, so this white background draws behind the whole grid.
        addView(background, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.appCount = appCount;
        this.appCountPerRow = appCountPerRow;
        this.rowCount = (int) Math.ceil((double) this.appCount / appCountPerRow);
        cells = createCells(context, this.appCount);
        // Goes through the override below, which needs cells, so this call must follow
        // createCells.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpActivity.openDetail(v.getContext(), (VSList.VSItem) v.getTag(R.id.tag_info));
            }
        });
    }

    /**
     * Takes only the size part of the spec and ignores its mode.
     */
    private int resolveSize(int measureSpec) {
        return MeasureSpec.getSize(measureSpec);
    }

    private AppCell[] createCells(Context context, int appCount) {
        AppCell[] cells = new AppCell[appCount];
        for (int i = 0; i < appCount; i++) {
            cells[i] = new AppCell(context);
            cells[i].addTo(this);
        }
        return cells;
    }

    /**
     * Fills cells from item.subs by index, so subs must be non-null and hold at least appCount
     * entries. A null item leaves the cells unchanged.
     */
    @Override
    public void bind(VSList.VSItem item) {
        if (item != null && item instanceof VSList.VSItem) {
            for (int i = 0; i < this.appCount; i++) {
                cells[i].setVisibility(VISIBLE);
                cells[i].bind(item.subs[i]);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Integer division drops the remainder: 1080px across 3 columns gives 360px slots.
        int w = (r - l) / appCountPerRow;
        int h = (b - t) / rowCount;
        background.layout(l, 0, r, b);
        for (int i = 0; i < appCount; i++) {
            int row = i / appCountPerRow;
            int column = i % appCountPerRow;
            // l and t are reused as cell origins in this group's own coordinates, starting at 0.
            l = 0 + column * w;
            t = 0 + row * h;
            cells[i].layoutCell(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is then measured explicitly below, and the final size is set at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources res = getResources();
        int resolvedWidth = resolveSize(widthMeasureSpec);
        int width = resolvedWidth / appCountPerRow;
        int spaceH = res.getDimensionPixelSize(R.dimen.common_margin);
        // The square icon takes 73% of a column: 1080px width at 3 per row gives 360px columns and
        // a 262px icon.
        int iconW = (int) (width * 0.73f);
        int buttonW = getResources().getDimensionPixelSize(R.dimen.circle_download_button);
        int ratingH = res.getDimensionPixelSize(R.dimen.ratingbar_height_home);
        int ratingW = res.getDimensionPixelSize(R.dimen.ratingbar_width_home);
        int titleH = -1;
        for (int i = 0; i < appCount; i++) {
            AppCell cell = cells[i];
            cell.margin = spaceH;
            cell.icon.measure(
                    MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY)
            );
            // The title may be narrower than the icon but never wider, and its height comes from
            // its two fixed lines.
            cell.title.measure(
                    MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            if (titleH == -1) {
                titleH = cell.title.getMeasuredHeight();
            }
            cell.ratingBar.measure(
                    MeasureSpec.makeMeasureSpec(ratingW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(ratingH, MeasureSpec.EXACTLY)
            );
            cell.downloadButton.measure(
                    MeasureSpec.makeMeasureSpec(buttonW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonW, MeasureSpec.EXACTLY)
            );
        }
        background.measure(widthMeasureSpec, heightMeasureSpec);
        // Height comes from content and ignores heightMeasureSpec: each row is two margins plus
        // icon, title and button heights, times rowCount.
        setMeasuredDimension(resolvedWidth, (2 * spaceH + iconW + titleH + buttonW) * rowCount);
    }

    /**
     * Does not call super, so the listener is attached to each cell's background and download
     * button rather than to this group. Both views carry the bound item as a tag.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        for (int i = 0; i < appCount; i++) {
            AppCell cell = cells[i];
            cell.background.setOnClickListener(l);
            cell.downloadButton.setOnClickListener(l);
        }
    }

}
