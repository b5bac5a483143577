/*
 * Collects items from one or more VSList pages into a single list for a RecyclerView. Each item
 * row's view type is the item's css value, and the footer has a separate negative type. setData
 * replaces the items and addData appends them; both remember the newest page so hasFooter can ask
 * whether more pages remain. Rows are bound through interfaces rather than concrete classes.
 * addData calls no notify method, so appended items appear only after a notify, such as the one
 * setFooterState makes.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the market list: one view per item, made by ViewFactory from the item's css and bound
 * when it is an ItemBinder, then a footer. Footer state 2 shows a loading row while the last page
 * read has more pages after it; 1026 shows "load failed"; any other state shows no footer.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemBinder {
        void bind(VSList.VSItem item);
    }

    public static final int FOOTER_LOADING = 2;
    public static final int FOOTER_ERROR = 1026;
    /**
     * The footer's view type must differ from every item css value, or onCreateViewHolder would
     * build a FooterView for those items.
     */
    private static final int TYPE_FOOTER = -1026;

    private final Context context;
    private final List<VSList.VSItem> items = new ArrayList<VSList.VSItem>();
    /**
     * Stays null until the first setData or addData, so no loading footer can show before a page
     * arrives.
     */
    private VSList lastPage;
    private int footerState;

    public ItemAdapter(Context context) {
        this.context = context;
    }

    public void setData(VSList list) {
        items.clear();
        addData(list);
    }

    /**
     * Items are appended in page order, and positions of earlier items never shift.
     */
    public void addData(VSList list) {
        lastPage = list;
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getItem(i));
        }
    }

    public void setFooterState(int state) {
        footerState = state;
        notifyDataSetChanged();
    }

    /**
     * An error footer shows whatever the page state, but a loading footer also needs a page with a
     * non-null getPage() that has more to load. With state 2 on a final page, the count is just
     * the items.
     */
    private boolean hasFooter() {
        if (footerState == FOOTER_ERROR) {
            return true;
        }
        return footerState == FOOTER_LOADING && lastPage != null && lastPage.getPage() != null
                && lastPage.hasMoreToLoad();
    }

    @Override
    public int getItemCount() {
        // The footer is always last: 10 items plus a footer give 11 rows, with the footer at
        // position 10.
        return items.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? items.get(position).css : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_FOOTER) {
            view = new FooterView(context);
        } else {
            view = ViewFactory.createView(viewType, parent);
        }
        // The empty anonymous subclass exists only because RecyclerView.ViewHolder is abstract;
        // the row view carries all the state.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Item views that do not implement ItemBinder are shown exactly as ViewFactory built them.
        if (holder.itemView instanceof FooterView) {
            ((FooterView) holder.itemView).show(footerState == FOOTER_ERROR);
        } else if (holder.itemView instanceof ItemBinder) {
            ((ItemBinder) holder.itemView).bind(items.get(position));
        }
    }

    /** The footer row: a spinner while loading, a message after a failed load. */
    private static class FooterView extends android.widget.FrameLayout {
        private final ProgressBar progress;
        private final TextView message;

        FooterView(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int margin = getResources().getDimensionPixelSize(R.dimen.common_margin);
            setPadding(margin, margin, margin, margin);
            progress = new ProgressBar(context);
            addView(progress, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            message = new TextView(context);
            message.setText(R.string.load_more_failed);
            addView(message, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        void show(boolean error) {
            progress.setVisibility(error ? GONE : VISIBLE);
            message.setVisibility(error ? VISIBLE : GONE);
        }
    }
}
